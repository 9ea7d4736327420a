// Stand-in for the media player library internals this code touches
package o0;

public class b_2 {
    public boolean r;

    public void c(boolean flag) {
    }

    public void d(android.net.Uri uri) {
    }
}
