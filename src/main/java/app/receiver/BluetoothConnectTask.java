/*
 * Makes one outgoing Bluetooth connection attempt, tagged with the connectionId that was current
 * when it was scheduled. After the RFCOMM socket opens, the id is compared with
 * activity.generation. On a mismatch the socket is closed; on a match it becomes remoteLink, a
 * wake lock is taken, the writer starts, a "connected" event goes out and a reader is launched.
 * Failures are reported as a non-fatal error event only while the attempt is still current.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.example.frontend.MainActivity;

import common.KeyValuePair;

import errors.Errors;

import support.AppUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BluetoothConnectTask implements Function0 {
    public final String address;
    public final MainActivity activity;
    public final long connectionId;
    public final BluetoothDevice device;

    public BluetoothConnectTask(MainActivity activity, BluetoothDevice device, long connectionId, String address) {
        this.activity = activity;
        this.device = device;
        this.connectionId = connectionId;
        this.address = address;
    }

    @Override
    public final Object invoke() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null) {
                // Discovery is cancelled before connecting, since an active scan on the adapter
                // slows RFCOMM connection setup.
                defaultAdapter.cancelDiscovery();
            }
            BluetoothSocket socket = activity.connectRfcomm(device);
            // A newer connection attempt has started meanwhile: drop this socket
            if (connectionId != activity.generation.get()) {
                try {
                    socket.close();
                } catch (Throwable th) {
                    Errors.createFailure(th);
                }
            } else {
                String deviceName = MainActivity.deviceName(device);
                // The record is built only after the generation check passes, so a superseded
                // attempt never touches remoteLink.
                BluetoothWriter link = new BluetoothWriter(socket, address, deviceName);
                activity.remoteLink = link;
                activity.acquireWakeLock("listener-relay");
                // Writer failures go through RelayCallback kind 1, which disconnects only if link
                // is still remoteLink.
                link.startWriter(new RelayCallback(1, activity));
                // The event always reports a single listener for this outgoing link.
                activity.sendEvent("connected", new KeyValuePair<>("name", deviceName), new KeyValuePair<>("address", address), new KeyValuePair<>("listeners", 1));
                // The reader's onFinished is RelayStopTask kind 1, so when reading ends for any
                // reason, the activity disconnects as long as link is still remoteLink.
                AppUtils.startThread("mux-bluetooth-client-read", new ReaderTask(link, activity, "mux-bluetooth-client-read", new RelayStopTask(activity, link, 1)));
            }
        } catch (Exception e) {
            // Errors from an attempt that a newer one has superseded are swallowed, so they cannot
            // report a failure over the live connection.
            if (connectionId == activity.generation.get()) {
                Log.w("MuxRelay", "connect failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                String message = e.getMessage();
                // The fixed text is used when the exception carries no message. fatal is always
                // false here, so the receiver can retry rather than treat this as terminal.
                activity.sendEvent("error", new KeyValuePair<>("message", message == null ? "No se pudo conectar" : message),
                        new KeyValuePair<>("code", "connect_failed"), new KeyValuePair<>("fatal", false));
            }
        }
        return Unit.INSTANCE;
    }
}
