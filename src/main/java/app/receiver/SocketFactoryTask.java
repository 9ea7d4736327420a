/*
 * Creates an RFCOMM socket to the device for the activity's serviceUuid. Kind 0 requests a secure,
 * authenticated socket; any other kind requests an insecure one. Checked exceptions from socket
 * creation are rethrown unchecked, because Function0.invoke declares none.
 */
package app.receiver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.example.frontend.MainActivity;

import kotlin.jvm.functions.Function0;

public final class SocketFactoryTask implements Function0 {
    public final int kind;
    public final BluetoothDevice device;
    public final MainActivity activity;

    public SocketFactoryTask(BluetoothDevice device, MainActivity activity, int kind) {
        this.kind = kind;
        this.device = device;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0:
                    // Creation only; connecting the returned socket is left to the caller.
                    return this.device.createRfcommSocketToServiceRecord(this.activity.serviceUuid);
                default:
                    BluetoothSocket socket = this.device.createInsecureRfcommSocketToServiceRecord(this.activity.serviceUuid);
                    return socket;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws; the throw statement here only satisfies Java's rule that
            // every path must return or throw.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
