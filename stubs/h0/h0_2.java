// Stand-in for the media player library internals this code touches
package h0;

public class h0_2 extends a0.T_2 {
    public Object[] i;
}
