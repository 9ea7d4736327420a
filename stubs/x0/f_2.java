// Stand-in for the media player library internals this code touches
package x0;

public class f_2 {
    public void a(int code) {
    }
}
