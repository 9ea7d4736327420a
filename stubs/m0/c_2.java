// Stand-in for the media player library internals this code touches
package m0;

public class c_2 {
    public Object j_2;
}
