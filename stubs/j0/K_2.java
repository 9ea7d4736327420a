// Stand-in for the media player library internals this code touches
package j0;

public class K_2 {
}
