// Stand-in for the media player library internals this code touches
package B0;

public interface g_2 {
    long d(long time);
}
