// Stand-in for the media player library internals this code touches
package q0;

public class l_2 {
    public String b;

    public boolean c(a0.q_2 format, boolean flag) {
        return flag;
    }
}
