// Stand-in for the media player library internals this code touches
package a0;

public class M_2 {
    public void y(D_2 value) {
    }

    public void h(e_2 value) {
    }

    public void d(c0.c_2 value) {
    }

    public void f(G_2 value) {
    }

    public void n(java.util.List<?> value) {
    }
}
