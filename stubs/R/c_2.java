// Stand-in for the media player library internals this code touches
package R;

public class c_2 {
    public static Object k(Object first, Object second) {
        return first;
    }
}
