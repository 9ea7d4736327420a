// Stand-in for the media player library internals this code touches
package h0;

public class A_2 {
    public D_2 a;
}
