// Stand-in for the media player library internals this code touches
package d0;

public class m_2 {
    public int c() {
        return 0;
    }
}
