// Stand-in for the media player library internals this code touches
package c0;

public class c_2 {
}
