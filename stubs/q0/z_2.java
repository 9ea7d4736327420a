// Stand-in for the media player library internals this code touches
package q0;

public class z_2 {
    public static String b(a0.q_2 format) {
        return null;
    }
}
