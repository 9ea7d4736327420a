// Stand-in for the Flutter engine internals this code touches
package A2;

public class u_2 {
    public u_2(B2.f_2 messenger, String name, B2.m_2 codec, Object taskQueue) {
    }

    public void O(java.util.List message, B0.m_2 callback) {
    }
}
