// Stand-in for the web view plugin internals this code touches
package J2;

public class a_2 extends RuntimeException {
    public a_2(String code, String message, Object details) {
        super(message);
    }
}
