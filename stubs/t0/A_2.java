// Stand-in for the media player library internals this code touches
package t0;

public class A_2 {
    public Object a;
}
