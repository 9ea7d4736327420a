// Stand-in for the Flutter engine internals this code touches
package a0;

public class n_2 {
    public void d(boolean handled) {
    }
}
