// Stand-in for the media player library internals this code touches
package t0;

public class D_2 {
    public Object a;

    public boolean b() {
        return false;
    }
}
