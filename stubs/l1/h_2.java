// Stand-in for the androidx core library internals this code touches
package l1;

public class h_2 {
    public static android.os.Handler a(android.os.Looper looper) {
        return new android.os.Handler(looper);
    }
}
