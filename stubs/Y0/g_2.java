// Stand-in for the media player library internals this code touches
package Y0;

public class g_2 {
    public g_2(long time, Object value) {
    }
}
