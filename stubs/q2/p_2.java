// Stand-in for the Flutter engine internals this code touches
package q2;

public class p_2 {
    public Object a;
}
