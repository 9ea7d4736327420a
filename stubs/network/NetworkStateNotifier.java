// Stand-in for the connectivity plugin internals this code touches
package network;

public class NetworkStateNotifier {
    public int networkType;

    public static void updateNetworkType(int networkType, NetworkStateNotifier notifier) {
        notifier.networkType = networkType;
    }
}
