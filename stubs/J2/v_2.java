// Stand-in for the web view plugin internals this code touches
package J2;

public class v_2 {
    public k_2 b;

    public v_2(String channelName, k_2 registrar) {
        this.b = registrar;
    }
}
