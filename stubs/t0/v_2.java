// Stand-in for the media player library internals this code touches
package t0;

public class v_2 {
}
