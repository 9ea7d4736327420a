// Stand-in for the media player library internals this code touches
package h0;

public class I_2 {
    public int a;
    public boolean c;
    public int d;
    public Object e;
}
