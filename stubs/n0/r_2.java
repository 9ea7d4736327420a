// Stand-in for the media player library internals this code touches
package n0;

public class r_2 {
    public m0.c_2 l;
}
