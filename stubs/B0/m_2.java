// Stand-in for the media player library internals this code touches
package B0;

public class m_2 {
    public m_2(int kind, Object target) {
    }
}
