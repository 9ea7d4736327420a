// Stand-in for the Flutter engine's event sink: the Dart side's end of an event stream.
package bridge;

public interface RelayHelper {
    void a(Object event);
}
