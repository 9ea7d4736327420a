// Stand-in for the Flutter engine's method result: one answer a call, passed on to the result
// held in b when there is one.
package A2;

public class q_2 implements B2.p_2 {
    public final Object b;

    public q_2(Object b) {
        this.b = b;
    }

    public void success(Object result) {
        if (b instanceof q_2) ((q_2) b).success(result);
    }

    public void error(String code, String message, Object details) {
        if (b instanceof q_2) ((q_2) b).error(code, message, details);
    }

    public void notImplemented() {
        if (b instanceof q_2) ((q_2) b).notImplemented();
    }
}
