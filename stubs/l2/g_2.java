// Stand-in for the androidx window library internals this code touches
package l2;

public class g_2 {
    public f_2 f;
    public Runnable e;
}
