// Stand-in for the Flutter engine's stream handler: told when the Dart side listens to an event
// stream, with the sink for its events, and when it cancels.
package bridge;

public interface StreamHandler {
    void onListen(Object arguments, RelayHelper events);

    void onCancel(Object arguments);
}
