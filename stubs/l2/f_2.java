// Stand-in for the androidx window library internals this code touches
package l2;

public class f_2 {
    public J2.j a;
    public Runnable b;

    public Object a() {
        return null;
    }
}
