// Stand-in for the Flutter engine's method-call handler.
package B2;

public interface c_2 {
    void onMethodCall(n_2 call, p_2 result);
}
