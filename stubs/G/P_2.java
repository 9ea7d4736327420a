// Stand-in for the androidx core library internals this code touches
package G;

public class P_2 {
    public static Object g(n.v_2 view, Object payload) {
        return null;
    }
}
