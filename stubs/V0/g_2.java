// Stand-in for the androidx core library internals this code touches
package V0;

public class g_2 {
    public void e(android.graphics.Typeface typeface) {
    }
}
