// Stand-in for the connectivity plugin internals this code touches
package network;

public class NetworkTelephonyCallback extends android.telephony.TelephonyCallback
        implements android.telephony.TelephonyCallback.DisplayInfoListener {
    public final NetworkStateNotifier notifier;

    public NetworkTelephonyCallback(NetworkStateNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onDisplayInfoChanged(android.telephony.TelephonyDisplayInfo displayInfo) {
        NetworkStateNotifier.updateNetworkType(5, notifier);
    }
}
