package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A host and a listener phone in one JVM, each started as the app starts. Robolectric's sockets are
 * the radio: the bytes that one side's socket writes are copied into the other side's socket.
 */
final class TwoPhones {
    static final String HOST = "00:11:22:33:44:55";
    static final String LISTENER = "66:77:88:99:AA:BB";

    final Phone host;
    final Phone listener;
    /** The host's end of the link, as its server socket accepted it. */
    BluetoothSocket hostSide;
    /** Every byte that the host sent to the listener, and the listener to the host. */
    final ByteArrayOutputStream toListener = new ByteArrayOutputStream();
    final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    TwoPhones() {
        Phone.bluetoothReady();
        host = new Phone();
        listener = new Phone();
    }

    static BluetoothDevice device(String address, String name) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The host waits, the listener connects and the host is asked to accept it. */
    TwoPhones connect() {
        host.call("startHost");
        host.await("waiting");
        device(HOST, "Host phone");
        listener.call("connect", Map.of("address", HOST));
        assertEquals(1, listener.await("connected").get("listeners"));
        hostSide = shadowOf(host.activity.serverSocket).deviceConnected(device(LISTENER, "Listener phone"));
        copy(listener.activity.remoteLink.socket, hostSide, toHost);
        copy(hostSide, listener.activity.remoteLink.socket, toListener);
        host.await("listener_request");
        return this;
    }

    /** connect(), and the host accepts the listener. */
    TwoPhones join() {
        connect();
        host.call("acceptListener", Map.of("address", LISTENER));
        host.await("connected");
        return this;
    }

    /** Copies what one socket writes into the other's input until the writing side closes. */
    static void copy(BluetoothSocket from, BluetoothSocket to, ByteArrayOutputStream seen) {
        final InputStream in = shadowOf(from).getOutputStreamSink();
        final OutputStream out = shadowOf(to).getInputStreamFeeder();
        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[4096];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (seen) {
                        seen.write(buffer, 0, n);
                    }
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
                // The other end is gone.
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }, "test-radio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits until the bytes sent one way hold this text. */
    static void awaitSent(ByteArrayOutputStream seen, String text) {
        Phone.until(() -> {
            synchronized (seen) {
                return new String(seen.toByteArray(), StandardCharsets.ISO_8859_1).contains(text);
            }
        }, "sent: " + text);
    }
}
