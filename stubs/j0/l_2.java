// Stand-in for the media player library internals this code touches
package j0;

public class l_2 implements Runnable {
    public l_2(Object owner, Object payload, int kind) {
    }

    @Override
    public void run() {
    }
}
