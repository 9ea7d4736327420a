// Stand-in for the media player library internals this code touches
package j0;

public class n_2 {
    public android.os.Handler a;
    public h0.A_2 b;
}
