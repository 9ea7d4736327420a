// Stand-in for the media player library internals this code touches
package t0;

public class N {
    public O0.b_2 B;
    public B0.D_2 J;
    public long K;
    public boolean Q;
    public boolean L;
    public int M;
    public boolean F;
    public P p;

    public void v() {
    }

    public interface P {
        void u(long duration, boolean seekable, boolean live);
    }
}
