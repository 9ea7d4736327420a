/*
 * Runs the Bluetooth host side. It opens an RFCOMM server socket under the activity's service
 * UUID, publishes it on the activity, sends a waiting event and hands each accepted
 * BluetoothSocket to onIncomingSocket. session is compared with activity.generation throughout.
 * Once hosting is off or the generation moves on, the loop ends, late connections are closed and
 * the server socket is closed in finally.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.example.frontend.MainActivity;

import common.KeyValuePair;

import errors.Errors;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BluetoothHostTask implements Function0 {

    public final MainActivity activity;
    public final long session;

    public BluetoothHostTask(MainActivity mainActivity, long session) {
        this.activity = mainActivity;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        BluetoothServerSocket bluetoothServerSocket = null;
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            Objects.requireNonNull(defaultAdapter);
            BluetoothServerSocket server = defaultAdapter.listenUsingRfcommWithServiceRecord("MUX Audio Relay", mainActivity.serviceUuid);
            // Hosting may have stopped while the listener was being created. In that case the new
            // socket is closed at once and never stored on the activity.
            if (!mainActivity.hostMode || session != mainActivity.generation.get()) {
                try {
                    server.close();
                    return Unit.INSTANCE;
                } catch (Throwable th) {
                    Errors.createFailure(th);
                    return Unit.INSTANCE;
                }
            }
            bluetoothServerSocket = server;
            mainActivity.serverSocket = server;
            mainActivity.sendEvent("waiting");
            while (mainActivity.hostMode && session == mainActivity.generation.get()) {
                BluetoothSocket socket;
                try {
                    // accept() blocks until a client connects. If it throws, the loop ends, and
                    // the failure is logged only while hosting is still on.
                    socket = server.accept();
                } catch (Exception e) {
                    if (mainActivity.hostMode) {
                        Log.w("MuxRelay", "host accept ended: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                    break;
                }
                if (session == mainActivity.generation.get() && mainActivity.hostMode) {
                    Objects.requireNonNull(socket);
                    mainActivity.onIncomingSocket(socket);
                    continue;
                }
                // Hosting stopped while accepting: drop the late connection.
                try {
                    socket.close();
                } catch (Throwable th) {
                    Errors.createFailure(th);
                }
                break;
            }
        } catch (Exception e) {
            // Setup failures are reported as a fatal host_failed error, but only for a current
            // session. An exception without a message gets a default text.
            if (mainActivity.hostMode && session == mainActivity.generation.get()) {
                String message = e.getMessage();
                if (message == null) {
                    message = "No se pudo esperar la conexión";
                }
                mainActivity.sendEvent("error", new KeyValuePair<>("message", message), new KeyValuePair<>("code", "host_failed"), new KeyValuePair<>("fatal", true));
            }
        } finally {
            // The server socket is closed here only when the generation changed. A still-current
            // socket stays open and referenced from activity.serverSocket.
            if (bluetoothServerSocket != null && session != mainActivity.generation.get()) {
                try {
                    bluetoothServerSocket.close();
                } catch (Throwable th) {
                    Errors.createFailure(th);
                }
            }
        }
        return Unit.INSTANCE;
    }
}
