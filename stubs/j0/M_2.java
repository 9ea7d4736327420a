// Stand-in for the media player library internals this code touches
package j0;

public class M_2 {
    public n_2 O0;
}
