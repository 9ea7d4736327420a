// Stand-in for the media player library internals this code touches
package f0;

public class n_2 {
    public n_2(Object context, int kind) {
    }

    public h0.i0_2[] m(android.os.Handler handler, h0.A_2 first, h0.A_2 second, h0.A_2 third, h0.A_2 fourth) {
        return new h0.i0_2[0];
    }
}
