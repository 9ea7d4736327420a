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

public final class BluetoothHostTask implements W2.a_2 {

    public final MainActivity activity;
    public final long session;

    public BluetoothHostTask(MainActivity mainActivity, long session) {
        this.activity = mainActivity;
        this.session = session;
    }

    @Override
    public final Object c() {
        int zero = MainActivity.ZERO;
        MainActivity mainActivity = this.activity;
        long session = this.session;
        BluetoothServerSocket bluetoothServerSocket = null;
        try {
            mainActivity.getClass();
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            X2.h_2.b(defaultAdapter);
            BluetoothServerSocket listenUsingRfcommWithServiceRecord = defaultAdapter.listenUsingRfcommWithServiceRecord("MUX Audio Relay", mainActivity.serviceUuid);
            // Hosting may have stopped while the listener was being created. In that case the new
            // socket is closed at once and never stored on the activity.
            if (!mainActivity.hostMode || session != mainActivity.generation.get()) {
                try {
                    listenUsingRfcommWithServiceRecord.close();
                    return L2.g_2.a;
                } catch (Throwable th) {
                    o3.b_2.q(th);
                    return L2.g_2.a;
                }
            }
            bluetoothServerSocket = listenUsingRfcommWithServiceRecord;
            mainActivity.serverSocket = listenUsingRfcommWithServiceRecord;
            mainActivity.sendEvent("waiting");
            while (mainActivity.hostMode && session == mainActivity.generation.get()) {
                BluetoothSocket accept;
                try {
                    // accept() blocks until a client connects. If it throws, the loop ends, and
                    // the failure is logged only while hosting is still on.
                    accept = listenUsingRfcommWithServiceRecord.accept();
                } catch (Exception e) {
                    if (mainActivity.hostMode) {
                        Log.w("MuxRelay", "host accept ended: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                    break;
                }
                if (session == mainActivity.generation.get() && mainActivity.hostMode) {
                    X2.h_2.b(accept);
                    mainActivity.onIncomingSocket(accept);
                    continue;
                }
                // Hosting stopped while accepting: drop the late connection.
                try {
                    accept.close();
                } catch (Throwable th) {
                    o3.b_2.q(th);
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
                mainActivity.sendEvent("error", new L2.b_2("message", message), new L2.b_2("code", "host_failed"), new L2.b_2("fatal", Boolean.TRUE));
            }
        } finally {
            // The server socket is closed here only when the generation changed. A still-current
            // socket stays open and referenced from activity.serverSocket.
            if (bluetoothServerSocket != null && session != mainActivity.generation.get()) {
                try {
                    bluetoothServerSocket.close();
                } catch (Throwable th) {
                    o3.b_2.q(th);
                }
            }
        }
        return L2.g_2.a;
    }
}
