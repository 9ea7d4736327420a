// Stand-in for the audio player plugin internals this code touches
package events;

public class IntentParser {
    public static android.content.Intent parse(android.content.Context context, android.content.Intent intent, Object attributes, Object routedDevice) {
        return intent;
    }
}
