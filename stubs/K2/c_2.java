// Stand-in for the Flutter engine internals this code touches
package K2;

public interface c_2 {
    boolean c(android.view.View view);
}
