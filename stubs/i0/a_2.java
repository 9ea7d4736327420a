// Stand-in for the media player library internals this code touches
package i0;

public class a_2 {
}
