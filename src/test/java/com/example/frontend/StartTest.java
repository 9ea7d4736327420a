/*
 * Starts one phone as the app starts and checks its package name and target SDK. Then prepare
 * reports ready while Bluetooth is on. After the adapter is switched off and a state change is
 * broadcast, prepare reports ready false with reason disabled, and an adapter_state event with
 * enabled false is emitted.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensTheChannelAndTheEventStream() {
        Phone.bluetoothReady();
        final Phone phone = new Phone();
        assertEquals("com.example.frontend", phone.activity.getPackageName());
        assertEquals(34, phone.activity.getApplicationInfo().targetSdkVersion);

        assertEquals(Map.of("ready", true), phone.call("prepare").value);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(Map.of("ready", false, "reason", "disabled"), phone.call("prepare").value);
        assertEquals(false, phone.await("adapter_state").get("enabled"));
    }
}
