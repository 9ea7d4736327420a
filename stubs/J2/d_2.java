// Stand-in for the web view plugin internals this code touches
package J2;

public class d_2 {
    public void a(long identifier, Object instance) {
    }
}
