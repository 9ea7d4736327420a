// Stand-in for the media player library internals this code touches
package h0;

public class g_2 {
    public int e;
    public int g;
}
