// Stand-in for the androidx profile installer library internals this code touches
package i;

public class m_2 implements Runnable {
    public m_2(android.content.Context context, int kind) {
    }

    @Override
    public void run() {
    }
}
