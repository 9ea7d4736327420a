// Stand-in for the androidx core library internals this code touches
package G;

public class d_2 {
    public void h(android.net.Uri linkUri) {
    }

    public void c(android.os.Bundle extras) {
    }

    public Object b() {
        return null;
    }
}
