// Stand-in for the media player library internals this code touches
package d0;

public class t_2 {
    public static long k(long value, long min, long max) {
        return value;
    }
}
