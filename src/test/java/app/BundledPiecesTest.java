/*
 * Checks library pieces against the Robolectric application context: PathHandler's reply for each
 * directory kind, EnumCodec's round trip, the network-type numbers that MultiplexReceiver leaves
 * in NetworkStateNotifier, and the close broadcast that finishes the web view. Each test drives
 * its class directly. Small static helpers capture a single reply, or install one active network
 * before a single connectivity broadcast.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import app.receiver.MultiplexReceiver;
import app.storage.EnumCodec;
import app.storage.PathHandler;
import app.storage.PathProvider;
import app.storage.PathType;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import messaging.ByteSink;

import network.NetworkStateNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The bundled library pieces that the first commit holds whole, on this app's context. */
@RunWith(RobolectricTestRunner.class)
public class BundledPiecesTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the value onMessage passes to its reply callback. The array is read right after the
     * call returns, so a reply that arrives later would come back as null.
     */
    static Object reply(PathHandler handler, Object message) {
        // A one-slot array, because the lambda can capture only effectively final locals and has
        // to write the reply somewhere.
        final Object[] answer = new Object[1];
        handler.onMessage(message, value -> answer[0] = value);
        return answer[0];
    }

    @Test
    public void pathHandlerAnswersEachDirectory() {
        final PathProvider provider = new PathProvider(context);
        final String cache = context.getCacheDir().getPath();
        // The int given to PathHandler picks the directory. Kinds 0 and 3 both answer the cache
        // directory, 1 the files directory and 4 the external files root. Kinds 5 and 6 wrap their
        // answer in an outer list.
        assertEquals(List.of(cache), reply(new PathHandler(provider, 0), null));
        assertEquals(List.of(context.getFilesDir().getPath()), reply(new PathHandler(provider, 1), null));
        final String flutter = (String) ((List<?>) reply(new PathHandler(provider, 2), null)).get(0);
        // Only the ending is checked, since the rest of this path depends on the app's data
        // directory.
        assertTrue(flutter, flutter.endsWith("app_flutter"));
        assertEquals(List.of(cache), reply(new PathHandler(provider, 3), null));
        assertEquals(List.of(context.getExternalFilesDir(null).getAbsolutePath()), reply(new PathHandler(provider, 4), null));
        assertEquals(List.of(List.of(context.getExternalCacheDir().getAbsolutePath())),
                reply(new PathHandler(provider, 5), null));
        // Kind 6 takes a mutable list of PathType as its message. The single inner path shows that
        // getExternalFilesDirs reports one volume in this context.
        assertEquals(List.of(List.of(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath())),
                reply(new PathHandler(provider, 6), new ArrayList<>(List.of(PathType.MUSIC))));

        // The wrapper forwards every call to the app context except getCacheDir, which throws, so
        // kind 3 fails while reading its directory.
        final PathProvider broken = new PathProvider(new ContextWrapper(context) {
            @Override
            public File getCacheDir() {
                throw new IllegalStateException("no cache");
            }
        });
        // The failure is not thrown to the caller; it comes back as the reply list built by
        // Errors.wrapError. Only the class name and toString are compared, because the third item
        // holds a stack trace.
        final List<?> error = (List<?>) reply(new PathHandler(broken, 3), null);
        assertEquals(List.of("IllegalStateException", "java.lang.IllegalStateException: no cache"), error.subList(0, 2));
    }

    @Test
    public void enumCodecCarriesPathTypesAndPassesOtherValuesOn() {
        // A PathType and a list holding a String and a Long go through the same writer and reader.
        // Equality of the value read back shows that the enum constant itself is restored and the
        // other value is passed through.
        for (Object value : new Object[]{PathType.DOWNLOADS, List.of("text", 7L)}) {
            // A fresh sink for each value, so every read sees only its own bytes.
            final ByteSink sink = new ByteSink();
            EnumCodec.INSTANCE.writeValue(sink, value);
            assertEquals(value, EnumCodec.INSTANCE.readValue(ByteBuffer.wrap(sink.toByteArray())));
        }
    }

    /**
     * Sets the shadow's active network, sends one CONNECTIVITY_ACTION to a kind-2 receiver, and
     * returns the number the receiver stored.
     */
    static int networkType(Context context, NetworkInfo active) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(active);
        final NetworkStateNotifier notifier = new NetworkStateNotifier();
        // Starts at -1, so a receiver that stores nothing shows up as -1 and fails the assertion.
        notifier.networkType = -1;
        new MultiplexReceiver(2, notifier).onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return notifier.networkType;
    }

    static NetworkInfo network(int type, int subtype, boolean connected) {
        // The available flag is always true, so only connected decides between the CONNECTED and
        // DISCONNECTED states.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected);
    }

    @Test
    public void networkReceiverReportsTheTypeOfTheActiveNetwork() {
        // No active network and a disconnected Wi-Fi both give 1. Connected Wi-Fi gives 2,
        // Ethernet 7 and Bluetooth 8; the mobile subtypes EDGE, UMTS and NR give 3, 4 and 9.
        assertEquals(1, networkType(context, null));
        assertEquals(1, networkType(context, network(ConnectivityManager.TYPE_WIFI, 0, false)));
        assertEquals(2, networkType(context, network(ConnectivityManager.TYPE_WIFI, 0, true)));
        assertEquals(7, networkType(context, network(ConnectivityManager.TYPE_ETHERNET, 0, true)));
        assertEquals(8, networkType(context, network(ConnectivityManager.TYPE_BLUETOOTH, 0, true)));
        assertEquals(3, networkType(context, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true)));
        assertEquals(4, networkType(context, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true)));
        assertEquals(9, networkType(context, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, true)));
        // LTE is told through the telephony callback, from the phone's current display info.
        shadowOf(context.getSystemService(TelephonyManager.class)).setTelephonyDisplayInfo(
                ShadowTelephonyManager.createTelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, 0));
        // The display info is set before this broadcast, and with it an LTE network gives 5.
        assertEquals(5, networkType(context, network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true)));
    }

    @Test
    public void closeActionFinishesTheWebView() {
        final WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Kind 1 binds the receiver to the web view activity that setup() has carried through its
        // lifecycle.
        final MultiplexReceiver receiver = new MultiplexReceiver(1, webView);
        receiver.onReceive(webView, new Intent("open action"));
        // An unrelated action leaves the activity running, which is checked before the close
        // action is sent.
        assertFalse(webView.isFinishing());
        receiver.onReceive(webView, new Intent("close action"));
        assertTrue(webView.isFinishing());
    }
}
