// Stand-in for the video player plugin internals this code touches
package k2;

public class b_2 {
    public Object j_2;
}
