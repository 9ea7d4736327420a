/*
 * Drives MainActivity's Bluetooth jobs through its method channel and event sink, using
 * Robolectric's adapter, device, application and activity shadows. The tests cover prepare in each
 * adapter state, the bonded-device list, discovery and name changes, pairing and bond states, and
 * system broadcasts such as the adapter turning off and permission results. Helpers build remote
 * devices with a shadowed name and class and send device broadcasts to a phone's activity. Each
 * test reads replies from Phone.call and events from await and types.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** The device jobs of the Bluetooth radio, through the channel and the event sink. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest {
    static final String PHONE = "00:11:22:33:44:55";
    static final String HEADSET = "66:77:88:99:AA:BB";

    /**
     * The device class decides the phone flag in replies: a smartphone class gives true, a headset
     * false.
     */
    static BluetoothDevice device(String address, String name, int deviceClass) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    static void broadcast(Phone phone, String action, BluetoothDevice device) {
        phone.activity.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void prepareAnswersEachStateOfTheAdapter() {
        final Phone phone = new Phone();
        // Without BLUETOOTH_CONNECT, prepare answers not ready for permission reasons and asks for
        // permissions under request code 901.
        assertEquals(Map.of("ready", false, "reason", "permission"), phone.call("prepare").value);
        final ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
        assertEquals(901, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With permission but the adapter off, prepare answers disabled and starts
        // ACTION_REQUEST_ENABLE for a result under code 902.
        assertEquals(Map.of("ready", false, "reason", "disabled"), phone.call("prepare").value);
        final ShadowActivity.IntentForResult enable = shadowOf(phone.activity).getNextStartedActivityForResult();
        assertEquals(902, enable.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(Map.of("ready", true), phone.call("prepare").value);

        // Checked last, with the adapter enabled, so unsupported wins over the ready answer.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(Map.of("ready", false, "reason", "unsupported"), phone.call("prepare").value);
    }

    @Test
    public void bondedDevicesListsEachBondedDevice() {
        final Phone phone = new Phone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(
                device(PHONE, "Pixel", BluetoothClass.Device.PHONE_SMART),
                device(HEADSET, " ", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        // Before Phone.bluetoothReady, the answer is empty even though two devices are bonded.
        assertEquals(List.of(), phone.call("bondedDevices").value);

        Phone.bluetoothReady();
        // Compared as a set because the adapter's bonded set has no fixed order. The blank name "
        // " is replaced by the fallback name.
        assertEquals(Set.of(
                        Map.of("address", PHONE, "name", "Pixel", "bonded", true, "phone", true),
                        Map.of("address", HEADSET, "name", "Dispositivo sin nombre", "bonded", true, "phone", false)),
                new HashSet<>((List<?>) phone.call("bondedDevices").value));
    }

    @Test
    public void discoveryScansAndReportsWhatTheAdapterFinds() {
        Phone.bluetoothReady();
        final Phone phone = new Phone();
        assertEquals(true, phone.call("startDiscovery").value);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // The discovery_state events come from the adapter's broadcasts, not from the call.
        phone.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(true, phone.await("discovery_state").get("discovering"));
        final BluetoothDevice found = device(PHONE, "Pixel", BluetoothClass.Device.PHONE_SMART);
        broadcast(phone, BluetoothDevice.ACTION_FOUND, found);
        assertEquals(Map.of("type", "peer_found", "address", PHONE, "name", "Pixel", "bonded", false, "phone", true),
                phone.await("peer_found"));
        // A name change for a found device emits another peer_found carrying the new name.
        phone.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, found).putExtra(BluetoothDevice.EXTRA_NAME, "Kitchen"));
        assertEquals("Kitchen", phone.await("peer_found").get("name"));
        phone.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(false, phone.await("discovery_state").get("discovering"));

        assertEquals(true, phone.call("stopDiscovery").value);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // With BLUETOOTH_SCAN denied, startDiscovery answers false, reports a non-fatal permission
        // error and leaves the adapter idle.
        assertEquals(false, phone.call("startDiscovery").value);
        assertEquals(false, phone.awaitError("permission").get("fatal"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void pairBondsAndReportsBondStates() {
        Phone.bluetoothReady();
        final Phone phone = new Phone();
        final BluetoothDevice bonded = device(PHONE, "Pixel", BluetoothClass.Device.PHONE_SMART);
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        // A device that is already bonded answers true.
        assertEquals(true, phone.call("pair", Map.of("address", PHONE)).value);
        final BluetoothDevice other = device(HEADSET, "Buds", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        // The shadow's createBond fails until setCreatedBond(true), so the same call first answers
        // false, then true.
        assertEquals(false, phone.call("pair", Map.of("address", HEADSET)).value);
        shadowOf(other).setCreatedBond(true);
        assertEquals(true, phone.call("pair", Map.of("address", HEADSET)).value);
        // A missing address and a malformed one both answer false.
        assertEquals(false, phone.call("pair").value);
        assertEquals(false, phone.call("pair", Map.of("address", "not an address")).value);

        // Three bond-state broadcasts become three bond_state events, in order, named bonding,
        // bonded and none.
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE}) {
            phone.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, other).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        }
        for (String state : new String[]{"bonding", "bonded", "none"}) {
            assertEquals(Map.of("type", "bond_state", "address", HEADSET, "state", state), phone.await("bond_state"));
        }
    }

    @Test
    public void systemEventsReachTheSink() {
        Phone.bluetoothReady();
        final Phone phone = new Phone();
        // Turning off during a session queues three events in order: disconnected, a fatal
        // adapter_off error, and adapter_state with enabled false.
        phone.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertEquals(List.of("disconnected", "error", "adapter_state"), phone.types());
        phone.await("disconnected");
        assertEquals(Map.of("type", "error", "code", "adapter_off", "fatal", true,
                "message", "El Bluetooth se apagó durante la sesión."), phone.await("error"));
        assertEquals(false, phone.await("adapter_state").get("enabled"));

        final String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        // Two results for code 901: all granted gives true, one denial gives false. Code 7 emits
        // nothing, which the empty types check confirms.
        phone.activity.onRequestPermissionsResult(901, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        phone.activity.onRequestPermissionsResult(901, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        phone.activity.onRequestPermissionsResult(7, asked, new int[0]);
        assertEquals(true, phone.await("permission_result").get("granted"));
        assertEquals(false, phone.await("permission_result").get("granted"));
        assertEquals(List.of(), phone.types());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // prepare with the adapter off starts the enable request. Its RESULT_OK, after the adapter
        // is enabled, yields adapter_state enabled true.
        phone.call("prepare");
        final ShadowActivity.IntentForResult enable = shadowOf(phone.activity).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(phone.activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(true, phone.await("adapter_state").get("enabled"));
    }
}
