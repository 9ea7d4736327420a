// Stand-in for the media player library internals this code touches
package h0;

public class f0_2 {
    public A a;
    public int d;
    public Object e;

    public void b(boolean processed) {
    }

    public interface A {
        void p(int what, Object payload);
    }
}
