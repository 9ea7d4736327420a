// Stand-in for the media player library internals this code touches
package d0;

public interface c_2 {
    Object get();
}
