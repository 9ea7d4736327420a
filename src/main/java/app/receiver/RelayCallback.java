/*
 * Adapts three callbacks to one Function1, chosen by kind, and the target's type must match that
 * kind. Kind 0 removes the failed BluetoothWriter from the MainActivity target. Kind 1 disconnects
 * everything for that activity. Any other kind wraps the payload's j field in a new O_2 and passes
 * it to a wrapped Function1.
 */
package app.receiver;

import J2.O_2;

import com.example.frontend.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class RelayCallback implements Function1 {
    public final int kind;
    public final Object target;

    public RelayCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object payload) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                BluetoothWriter failed = (BluetoothWriter) payload;
                ((MainActivity) target).removeListener(failed);
                return unit;
            case 1:
                BluetoothWriter failedLink = (BluetoothWriter) payload;
                MainActivity mainActivity = (MainActivity) target;
                // The identity check lets a failure from a record that remoteLink no longer holds
                // pass without tearing down the newer link.
                if (mainActivity.remoteLink == failedLink) {
                    mainActivity.disconnectAll(true);
                }
                return unit;
            default:
                L2.d_2 result = (L2.d_2) payload;
                ((Function1) target).invoke(new O_2(result.j));
                return unit;
        }
    }
}
