// Stand-in for the media player library internals this code touches
package d0;

public class a_2 {
    public static void h(boolean condition) {
    }

    public static void m(String tag, String message, Throwable error) {
    }
}
