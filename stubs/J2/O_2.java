// Stand-in for the web view plugin internals this code touches
package J2;

public class O_2 {
    public O_2(Object value) {
    }
}
