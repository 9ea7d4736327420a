// Stand-in for the media player library internals this code touches
package Y0;

public class a_2 {
    public Object a;
    public long b;
    public Object c;
}
