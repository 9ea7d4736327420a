// Stand-in for the media player library internals this code touches
package A2;

public class e_2 {
    public e_2(Object first, Object second, int kind) {
    }
}
