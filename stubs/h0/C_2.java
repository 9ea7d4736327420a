// Stand-in for the media player library internals this code touches
package h0;

public class C_2 {
    public a0.T_2 b;
}
