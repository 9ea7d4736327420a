// Stand-in for the androidx core library internals this code touches
package I;

public class h_2 {
    public void t() {
    }

    public Object o() {
        return null;
    }

    public android.content.ClipDescription getDescription() {
        return null;
    }

    public android.net.Uri q() {
        return null;
    }

    public android.net.Uri A() {
        return null;
    }
}
