// Stand-in for the androidx core library internals this code touches
package A2;

public class a_2 extends G.d_2 {
    public Object k;

    public a_2(android.content.ClipData clip, int source) {
    }
}
