// Stand-in for the media player library internals this code touches
package B0;

public class v_2 {
    public int e;
    public long j;
}
