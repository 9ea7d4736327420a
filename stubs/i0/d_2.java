// Stand-in for the media player library internals this code touches
package i0;

public class d_2 {
    public M m;

    public a_2 F(t0.D_2 mediaId) {
        return null;
    }

    public void J(a_2 eventTime, int code, Object event) {
    }

    public static class M {
        public Object e;
    }
}
