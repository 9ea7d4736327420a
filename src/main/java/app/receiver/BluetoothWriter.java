/*
 * Wraps one connected BluetoothSocket for outgoing data with a buffered DataOutputStream and a
 * bounded queue. startWriter starts the writer task, and close() stops everything.
 */
package app.receiver;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.jvm.functions.Function1;

import support.AppUtils;

public final class BluetoothWriter {
    public final BluetoothSocket socket;
    public final String name;
    public final String address;
    public final DataOutputStream output;
    /**
     * Holds at most 512 items. The output stream buffers 16384 bytes before writing to the socket.
     */
    public final LinkedBlockingQueue<byte[]> outgoing;
    public volatile boolean running;
    public Thread writerTask;

    public BluetoothWriter(BluetoothSocket socket, String address, String name) throws IOException {
        this.socket = socket;
        this.name = name;
        this.address = address;
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 16384));
        this.outgoing = new LinkedBlockingQueue<>(512);
        this.running = true;
    }

    public final void close() {
        // running is cleared and the task interrupted before the stream and socket close. Each
        // step swallows its own failure so the later steps still run.
        this.running = false;
        try {
            Thread thread = this.writerTask;
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception ignored) {
        }
        try {
            this.output.close();
        } catch (Exception ignored) {
        }
        try {
            this.socket.close();
        } catch (Exception ignored) {
        }
    }

    public final void startWriter(Function1 onFailure) {
        this.writerTask = AppUtils.startThread("mux-bt-write-".concat(this.name), new BackgroundTask(this, 2, onFailure));
    }
}
