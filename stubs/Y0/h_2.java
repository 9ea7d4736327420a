// Stand-in for the media player library internals this code touches
package Y0;

public class h_2 {
    public java.util.List<g_2> c;
    public long j;

    public void a(g_2 entry) {
    }
}
