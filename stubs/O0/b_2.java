// Stand-in for the media player library internals this code touches
package O0;

public class b_2 {
}
