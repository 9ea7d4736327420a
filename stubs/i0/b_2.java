// Stand-in for the media player library internals this code touches
package i0;

public class b_2 {
    public b_2(int kind) {
    }
}
