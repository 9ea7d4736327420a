// Stand-in for the media player library internals this code touches
package q0;

public interface y_2 {
    int e(Object target);
}
