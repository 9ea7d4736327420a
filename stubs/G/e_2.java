// Stand-in for the androidx core library internals this code touches
package G;

public class e_2 extends d_2 {
    public android.content.ClipData k;
    public int l;
}
