// Stand-in for the media player library internals this code touches
package n0;

public class k_2 {
    public Object v;
}
