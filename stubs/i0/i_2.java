// Stand-in for the media player library internals this code touches
package i0;

public class i_2 {
    public int x;
    public int y;
    public a0.J_2 n;
    public Object v;
}
