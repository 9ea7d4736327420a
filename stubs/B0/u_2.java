// Stand-in for the media player library internals this code touches
package B0;

public class u_2 extends D_2 {
    public u_2(long duration) {
    }
}
