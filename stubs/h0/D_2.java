// Stand-in for the media player library internals this code touches
package h0;

public class D_2 {
    public int D;
    public int E;
    public boolean F;
    public c0_2 Z;
    public int a0_3;
    public long b0;
    public java.util.List<Object> o;
    public a0.Q_2 n;
    public i0.d_2 q;
    public a0.D_2 K;
    public L l;

    public void N(c0_2 info, int reason, boolean changed, int discontinuity, long position, int index, boolean flag) {
    }

    public interface L {
        void e(int code, Object event);
    }
}
