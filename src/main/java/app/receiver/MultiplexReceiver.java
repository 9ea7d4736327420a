/*
 * Routes Android broadcasts to one of several handlers chosen by the kind number fixed at
 * construction, with target holding the object each branch casts and calls. Kind 0 turns Bluetooth
 * adapter and device intents into named events, sent as key/value pairs through
 * MainActivity.sendEvent. Kind 1 closes a WebViewActivity on a close action, and kind 2 maps the
 * active network to an integer code and hands it to a NetworkStateNotifier. Kind 3 forwards to
 * DeviceController.handleBroadcast, and any other kind parses the intent into an EventSink. Kind
 * and target must be paired correctly, because each branch casts target without checking its type.
 */
package app.receiver;

import controller.DeviceController;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.example.frontend.MainActivity;

import network.NetworkStateNotifier;
import network.NetworkTelephonyCallback;

import io.flutter.plugins.urllauncher.WebViewActivity;

import events.EventSink;
import events.IntentParser;

import common.KeyValuePair;
import core.Failure;

import errors.Errors;

import android.os.Build;

import java.util.Objects;

public final class MultiplexReceiver extends BroadcastReceiver {
    /**
     * Receives every callback; its runtime type must match what the branch for kind expects, or
     * the cast in onReceive throws ClassCastException.
     */
    public final Object target;
    /**
     * Selects the branch in onReceive: 0 to 3 have their own handling, and every other value takes
     * the EventSink path.
     */
    public final int kind;
    public MultiplexReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                // A null intent ends kind 0 handling without sending any event.
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action != null) {
                    MainActivity activity = (MainActivity) target;
                    // Switching on the action's hash code picks a candidate case, and each case
                    // then calls equals, so a different string with the same hash returns without
                    // sending anything. FOUND and NAME_CHANGED break out of the switch to share
                    // the peer_found code below; every other matched case sends its event and
                    // returns.
                    switch (action.hashCode()) {
                        case -1780914469:
                            if (!action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                                return;
                            }
                            activity.sendEvent("discovery_state", new KeyValuePair<>("discovering", false));
                            return;
                        case -1530327060:
                        {
                            if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                                return;
                            }
                            // Integer.MIN_VALUE is the default when the extra is missing; it
                            // matches neither the off states nor STATE_ON, so such an intent only
                            // reports enabled as false.
                            int adapterState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);

                            if (adapterState == BluetoothAdapter.STATE_OFF || adapterState == BluetoothAdapter.STATE_TURNING_OFF) {
                                // disconnectAll runs before the fatal adapter_off error event is
                                // sent, so the links are already handled when listeners get the
                                // error.
                                activity.disconnectAll(true);
                                activity.sendEvent("error", new KeyValuePair<>("message", "El Bluetooth se apagó durante la sesión."),
                                        new KeyValuePair<>("code", "adapter_off"), new KeyValuePair<>("fatal", true));
                            }
                            // Sent for every state change, including the off cases just handled;
                            // turning-on and missing states report enabled as false.
                            activity.sendEvent("adapter_state", new KeyValuePair<>("enabled", adapterState == BluetoothAdapter.STATE_ON));
                            return;
                        }
                        case 6759640:
                            if (!action.equals("android.bluetooth.adapter.action.DISCOVERY_STARTED")) {
                                return;
                            }
                            activity.sendEvent("discovery_state", new KeyValuePair<>("discovering", true));
                            return;
                        case 1167529923:
                            if (!action.equals("android.bluetooth.device.action.FOUND")) {
                                return;
                            }
                            break;
                        case 1821585647:
                        {
                            if (!action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
                                return;
                            }
                            // Without a device extra the disconnect is dropped, since there is no
                            // address to match.
                            BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (bluetoothDevice == null) {
                                return;
                            }
                            String address = bluetoothDevice.getAddress();
                            // A disconnect passes the filter when its address equals the current
                            // remoteLink's address or is a key in listeners; with remoteLink null
                            // the comparison is against null, leaving the listeners map to decide.
                            BluetoothWriter remoteLink = activity.remoteLink;
                            // Only report links this session knows about
                            if (!Objects.equals(remoteLink != null ? remoteLink.address : null, address)
                                    && !activity.listeners.containsKey(address)) {
                                return;
                            }
                            KeyValuePair<String, String> addressPair = new KeyValuePair<>("address", address);

                            KeyValuePair<String, String> namePair = new KeyValuePair<>(
                                    "name",
                                    MainActivity.deviceName(bluetoothDevice)
                            );
                            // Both the address and the name from MainActivity.deviceName are sent,
                            // so the receiver of the event can label the lost link.
                            activity.sendEvent("link_lost", addressPair, namePair);
                            return;
                        }
                        case 2047137119:
                            if (!action.equals("android.bluetooth.device.action.NAME_CHANGED")) {
                                return;
                            }
                            break;
                        case 2116862345:
                        {
                            if (!action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
                                return;
                            }
                            BluetoothDevice btDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                            if (btDevice == null) {
                                return;
                            }
                            // A missing extra defaults to BOND_NONE. BOND_BONDING maps to
                            // bonding, BOND_BONDED to bonded, and any other value, BOND_NONE
                            // included, falls through to none.
                            int state = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", BluetoothDevice.BOND_NONE);
                            KeyValuePair<String, String> addressPair = new KeyValuePair<>("address", btDevice.getAddress());
                            String bondState;
                            if (state == BluetoothDevice.BOND_BONDING) {
                                bondState = "bonding";
                            } else {
                                if (state != BluetoothDevice.BOND_BONDED) {
                                    bondState = "none";
                                }
                                else {
                                    bondState = "bonded";
                                }
                            }
                            KeyValuePair<String, String> statePair = new KeyValuePair<>("state", bondState);
                            activity.sendEvent("bond_state", addressPair, statePair);
                            return;
                        }
                        default:
                            return;
                    }
                    // Device found or renamed
                    BluetoothDevice foundDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Without a device extra nothing is sent for a found or renamed device.
                    if (foundDevice != null) {
                        // The name carried in the intent is preferred; the device itself is asked
                        // only when the intent has none.
                        String name = intent.getStringExtra("android.bluetooth.device.extra.NAME");
                        if (name == null) {
                            Object result;
                            // getName can throw, for example a SecurityException when the
                            // Bluetooth permission is missing; any Throwable becomes a Failure,
                            // which is then treated as no name.
                            try {
                                result = foundDevice.getName();
                            } catch (Throwable e) {
                                result = Errors.createFailure(e);
                            }
                            name = (String) (result instanceof Failure ? null : result);
                        }
                        KeyValuePair<String, String> addressPair = new KeyValuePair<>("address", foundDevice.getAddress());
                        String displayName;
                        // Null and blank names both fall back to the placeholder, so peer_found
                        // always carries a non-blank name.
                        if (name != null && !name.isBlank()) {
                            displayName = name;
                        } else {
                            displayName = "Dispositivo sin nombre";
                        }
                        KeyValuePair<String, String> namePair = new KeyValuePair<>("name", displayName);
                        // bonded is true only for BOND_BONDED; a device that is still bonding
                        // reports false.
                        KeyValuePair<String, Boolean> bondedPair = new KeyValuePair<>("bonded", foundDevice.getBondState() == BluetoothDevice.BOND_BONDED);
                        KeyValuePair<String, Boolean> phonePair = new KeyValuePair<>("phone", MainActivity.isAudioCapable(foundDevice));
                        activity.sendEvent("peer_found", addressPair, namePair, bondedPair, phonePair);
                    }
                }
                return;
            case 1:
                // Only an intent whose action is exactly "close action" finishes the activity;
                // other actions are ignored.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) target).finish();
                }
            return;
            case 2:
            {
                // A missing service or a SecurityException from getActiveNetworkInfo both leave
                // available false, which maps to code 0.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean available = connectivityManager != null;
                NetworkInfo networkInfo = null;
                if (available) {
                    try {
                        networkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException unused) {
                        available = false;
                    }
                }
                // Maps the active network to a network type code
                int networkType;
                if (!available) {
                    networkType = 0;
                } else if (networkInfo == null || !networkInfo.isConnected()) {
                    // Code 1 covers a service that answers but reports no connected network.
                    networkType = 1;
                } else {
                    // Wi-Fi, WiMAX and Ethernet map straight to 2, 5 and 7. The mobile types are
                    // refined by subtype below, and any other type gives 8.
                    int type = networkInfo.getType();
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        networkType = 2;
                    } else if (type == ConnectivityManager.TYPE_WIMAX) {
                        networkType = 5;
                    } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                        networkType = 7;
                    } else if (type != ConnectivityManager.TYPE_MOBILE && type != ConnectivityManager.TYPE_MOBILE_DUN
                            && type != ConnectivityManager.TYPE_MOBILE_HIPRI) {
                        networkType = 8;
                    } else {
                        // The subtype is a TelephonyManager network type: GPRS and EDGE give 3,
                        // the listed 3G types give 4, LTE gives 5, IWLAN gives 2, and unlisted
                        // values give 6.
                        switch (networkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                networkType = 3;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                networkType = 4;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = 5;
                                break;
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                                networkType = 2;
                                break;
                            case TelephonyManager.NETWORK_TYPE_NR:
                                // NR yields 9 only on SDK 29 or newer; earlier releases report 0.
                                networkType = Build.VERSION.SDK_INT >= 29 ? 9 : 0;
                                break;
                            default:
                                networkType = 6;
                                break;
                        }
                    }
                }
                NetworkStateNotifier notifier = (NetworkStateNotifier) target;
                // On SDK 31 and above, a code of 5 is not reported directly. Instead, a
                // NetworkTelephonyCallback bound to the notifier is registered on the main
                // executor and then unregistered. If either call throws a RuntimeException, 5 is
                // reported through updateNetworkType instead.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        NetworkTelephonyCallback callback = new NetworkTelephonyCallback(notifier);
                        telMgr.registerTelephonyCallback(context.getMainExecutor(), callback);
                        telMgr.unregisterTelephonyCallback(callback);
                    } catch (RuntimeException unused2) {
                        NetworkStateNotifier.updateNetworkType(5, notifier);
                    }
                } else {
                    // All other codes, and every code below SDK 31, go straight to the notifier.
                    NetworkStateNotifier.updateNetworkType(networkType, notifier);
                }
                return;
            }
            case 3:
                ((DeviceController) target).handleBroadcast();
                return;
            default:
                // isInitialStickyBroadcast is true while the receiver handles the sticky value
                // delivered at registration, so that replayed state is skipped and only later
                // broadcasts reach the EventSink.
                if (!isInitialStickyBroadcast()) {

                    ((EventSink) target).accept(
                            IntentParser.parse(
                                    context,
                                    intent,
                                    ((EventSink) target).attributes,
                                    ((EventSink) target).routedDevice
                            )
                    );
                }

        }
    }
}
