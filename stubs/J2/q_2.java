// Stand-in for the web view plugin internals this code touches
package J2;

public class q_2 {
    public q_2(k_2 registrar) {
    }
}
