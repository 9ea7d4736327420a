// Stand-in for the media player library internals this code touches
package a0;

public class T_2 {
    public boolean p() {
        return false;
    }

    public void g(Object uid, Q_2 period) {
    }
}
