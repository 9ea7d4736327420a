// Stand-in for the media player library internals this code touches
package h0;

public class L_2 {
}
