// Stand-in for the androidx window library internals this code touches
package A2;

public class k_2 {
    public Object n;
    public Object o;
    public Object p;

    public void e(l2.g_2 entry) {
    }
}
