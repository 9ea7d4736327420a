// Stand-in for the media player library internals this code touches
package B0;

public class D_2 {
    public long k() {
        return 0L;
    }

    public boolean g() {
        return false;
    }
}
