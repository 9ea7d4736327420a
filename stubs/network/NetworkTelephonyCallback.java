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
        switch (displayInfo.getOverrideNetworkType()) {
            case android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA:
            case android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE:
            case android.telephony.TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED:
                NetworkStateNotifier.updateNetworkType(9, notifier);
                break;
            default:
                NetworkStateNotifier.updateNetworkType(5, notifier);
                break;
        }
    }
}
