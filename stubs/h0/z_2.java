// Stand-in for the media player library internals this code touches
package h0;

public class z_2 {
    public z_2(a0.c0_2 value) {
    }
}
