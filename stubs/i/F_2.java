// Stand-in for the androidx profile installer library internals this code touches
package i;

public class F_2 {
    public void a() {
    }
}
