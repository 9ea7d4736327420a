// Stand-in for the Flutter engine's method call: the method name and its named arguments.
package B2;

import java.util.Map;

public class n_2 {
    public final String a;
    public final Map<String, Object> b;

    public n_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.b = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return b == null ? null : (T) b.get(key);
    }
}
