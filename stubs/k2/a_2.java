// Stand-in for the video player plugin internals this code touches
package k2;

public class a_2 extends h0.i0_2 {
    public a_2(b_2 config) {
    }
}
