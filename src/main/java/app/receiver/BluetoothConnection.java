/*
 * Holds an accepted Bluetooth socket together with the peer's name and address as one immutable
 * value.
 */
package app.receiver;

import android.bluetooth.BluetoothSocket;

public final class BluetoothConnection {
    public final BluetoothSocket socket;
    public final String name;
    public final String address;

    public BluetoothConnection(BluetoothSocket socket, String address, String name) {
        this.socket = socket;
        this.name = name;
        this.address = address;
    }
}
