/*
 * Reads length-prefixed packets from a BluetoothWriter's socket until its running flag clears or the
 * stream fails. Each packet is dispatched by its first byte to the activity as control text, a
 * protocol mismatch, compressed audio or a calibration frame. However the loop ends, any exception
 * is logged with the reader's name, and onFinished always runs in the finally block, so the caller
 * can release the link.
 */
package app.receiver;

import android.util.Log;

import com.example.frontend.MainActivity;

import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ReaderTask implements Function0 {
    public final MainActivity activity;
    public final Function0 onFinished;
    public final String name;
    public final BluetoothWriter listener;

    public ReaderTask(BluetoothWriter listener, MainActivity activity, String name, Function0 onFinished) {
        this.listener = listener;
        this.activity = activity;
        this.name = name;
        this.onFinished = onFinished;
    }

    @Override
    public final Object invoke() {
        try {
            DataInputStream in = new DataInputStream(listener.socket.getInputStream());
            while (listener.running) {
                // Each packet: 4-byte length, then a type byte followed by the body
                int length = in.readInt();
                // Lengths outside 1..65536 abort the reader. A zero length would leave no type
                // byte, and the cap bounds the array allocated next.
                if (1 > length || length >= 65537) {
                    throw new IllegalStateException("Paquete Bluetooth inv\u00e1lido");
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                // Unknown type bytes are skipped without error and reading continues with the next
                // packet.
                switch (payload[0]) {
                    case 1:
                        // The body after the type byte is decoded as text with the charset
                        // UTF-8.
                        activity.handleControlFrame(listener, new String(payload, 1, length - 1, StandardCharsets.UTF_8));
                        break;
                    case 2:
                        activity.handleProtocolMismatch(listener);
                        break;
                    case 3:
                        // Counts the full wire size, including the 4-byte length prefix: a
                        // 101-byte packet adds 105.
                        activity.bytesReceived += length + 4;
                        byte[] pcm = activity.decodeAdpcm(payload, length - 1);
                        activity.enqueueFrame(pcm, pcm.length);
                        activity.logStats();
                        break;
                    case 4:
                        // Only the body length is passed on; the calibration bytes themselves are
                        // not handed over.
                        activity.recordCalibrationPacket(listener, length - 1);
                        break;
                }
            }
        } catch (Exception e) {
            Log.w("MuxRelay", "reader ended (" + name + "): " + e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally {
            // This runs after an exception, after a normal exit when running clears, and after the
            // validation throw alike.
            onFinished.invoke();
        }
        return Unit.INSTANCE;
    }
}
