/*
 * Three background jobs as one Function0, chosen by kind. Kind 0 builds an RFCOMM socket on
 * channel 1 through the reflective createRfcommSocket(int) held in owner, for the device in
 * payload. Kind 1 sends the calibration probe in payload CALIBRATION_PACKETS times as frame type 4
 * to every listener of the MainActivity owner. Kind 2 is the writer loop of the BluetoothWriter
 * owner: it writes queued frames in order and flushes when the queue runs empty; a write failure
 * while the writer still runs goes to the Function1 in payload, and close() ends the loop quietly.
 */
package app.receiver;

import com.example.frontend.MainActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BackgroundTask implements Function0 {
    public final Object owner;
    public final int kind;
    public final Object payload;

    public BackgroundTask(Object owner, int kind, Object payload) {
        this.owner = owner;
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                try {
                    return ((Method) this.owner).invoke(this.payload, 1);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException(failure.getCause() != null ? failure.getCause() : failure);
                }
            case 1:
                MainActivity activity = (MainActivity) this.owner;
                byte[] probe = (byte[]) this.payload;
                for (int sent = 0; sent < MainActivity.CALIBRATION_PACKETS; sent++) {
                    for (BluetoothWriter writer : new ArrayList<>(activity.listeners.values())) {
                        activity.sendFrame(writer, 4, probe, false);
                    }
                }
                return Unit.INSTANCE;
            default:
                BluetoothWriter writer = (BluetoothWriter) this.owner;
                try {
                    while (writer.running) {
                        writer.output.write(writer.outgoing.take());
                        if (writer.outgoing.isEmpty()) writer.output.flush();
                    }
                } catch (InterruptedException closed) {
                    // close() interrupts the loop; nothing is reported.
                } catch (Exception failure) {
                    if (writer.running) ((Function1) this.payload).invoke(writer);
                }
                return Unit.INSTANCE;
        }
    }
}
