// Stand-in for the media player library internals this code touches
package a0;

public class D_2 {
}
