// Stand-in for the media player library internals this code touches
package d0;

public interface h_2 {
    void b(Object target);
}
