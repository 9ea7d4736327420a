// Stand-in for the audio player plugin internals this code touches
package n;

public class A1_2 {
    public void a() {
    }

    public void r(String method, int value) {
    }
}
