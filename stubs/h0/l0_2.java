// Stand-in for the media player library internals this code touches
package h0;

public interface l0_2 {
    i0_2[] m(android.os.Handler handler, A_2 first, A_2 second, A_2 third, A_2 fourth);
}
