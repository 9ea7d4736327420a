// Stand-in for the media player library internals this code touches
package J1;

public class z_2 {
    public void a(Y0.a_2 item) {
    }
}
