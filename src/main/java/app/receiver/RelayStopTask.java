/*
 * Zero-argument form of RelayCallback with the MainActivity and BluetoothWriter bound at
 * construction. Kind 0 removes the listener. Any other kind disconnects everything, but only while
 * that record is still remoteLink. BluetoothConnectTask passes kind 1 as a reader's onFinished
 * action.
 */
package app.receiver;

import com.example.frontend.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RelayStopTask implements Function0 {
    public final MainActivity activity;
    public final BluetoothWriter listener;
    public final int kind;

    public RelayStopTask(MainActivity activity, BluetoothWriter listener, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                activity.removeListener(listener);
                return unit;
            default:
                // A reader on a superseded link can end late; the reference comparison keeps that
                // from dropping the current one.
                if (activity.remoteLink == listener) {
                    activity.disconnectAll(true);
                }
                return unit;
        }
    }
}
