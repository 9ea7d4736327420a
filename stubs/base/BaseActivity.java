// Stand-in for the Flutter engine's activity: no engine or Dart side runs here. It keeps the
// channel handlers that the app registers, by channel name, and calls the app's configure method
// from onCreate, where the engine would hand the app its channels.
package base;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import bridge.StreamHandler;

public abstract class BaseActivity extends Activity {
    public final Map<String, B2.c_2> methodCallHandlers = new HashMap<>();
    public final Map<String, StreamHandler> streamHandlers = new HashMap<>();

    public final void setMethodCallHandler(String channel, B2.c_2 handler) {
        methodCallHandlers.put(channel, handler);
    }

    public final void setStreamHandler(String channel, StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    public abstract void configureChannels();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }
}
