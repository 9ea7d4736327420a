// Stand-in for the web view plugin internals this code touches
package J2;

public class g_2 {
    public g_2(int kind) {
    }
}
