// Stand-in for the media player library internals this code touches
package h0;

public class c0_2 {
    public a0.T_2 a;
    public t0.D_2 b;
    public long d;
    public long s;
}
