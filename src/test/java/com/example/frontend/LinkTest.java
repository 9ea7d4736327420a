/*
 * Exercises the Bluetooth link between a host phone and a listener phone on Robolectric sockets,
 * with TwoPhones copying each side's written bytes into the other side's input. The tests cover
 * the host accepting and rejecting a pending listener, a second link from the same address, the
 * listener's connect errors, frame order and the hello answer, disconnects from either end, a peer
 * on another protocol version, remote commands, and ACL disconnect broadcasts. Each check reads
 * the events a Phone took from the app's event stream, or the bytes the radio copied.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.receiver.BluetoothWriter;

/** Links between a host and a listener phone, each started as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    static final String HOST = TwoPhones.HOST;
    static final String LISTENER = TwoPhones.LISTENER;

    /** A radio on which no socket can connect. */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * Every connect on a socket fails with an IOException, so the listener's connect reaches
         * its failure path.
         */
        @Implementation
        @Override
        protected void connect() throws IOException {
            throw new IOException("refused");
        }
    }

    @Test
    public void hostRejectsAndAcceptsListeners() throws IOException {
        final TwoPhones phones = new TwoPhones().connect();
        final Phone host = phones.host;
        // Rejecting the pending listener answers true, reports listener_rejected and closes the
        // host's end of that link.
        assertEquals(true, host.call("rejectListener", Map.of("address", LISTENER)).value);
        assertEquals(Map.of("type", "listener_rejected", "address", LISTENER), host.await("listener_rejected"));
        assertFalse(phones.hostSide.isConnected());
        // With no request pending any more, accepting the same address answers false.
        assertEquals(false, host.call("acceptListener", Map.of("address", LISTENER)).value);

        // A fresh incoming link from the same device raises a new listener_request, which
        // acceptListener can then take.
        shadowOf(host.activity.serverSocket).deviceConnected(TwoPhones.device(LISTENER, "Listener phone"));
        assertEquals(Map.of("type", "listener_request", "address", LISTENER, "name", "Listener phone"),
                host.await("listener_request"));
        assertEquals(true, host.call("acceptListener", Map.of("address", LISTENER)).value);
        assertEquals(Map.of("type", "listener_joined", "address", LISTENER, "name", "Listener phone"),
                host.await("listener_joined"));
        assertEquals(Map.of("type", "connected", "address", LISTENER, "name", "Listener phone", "listeners", 1),
                host.await("connected"));
        assertTrue(host.activity.listeners.containsKey(LISTENER));
    }

    @Test
    public void reopenedListenerOutlivesItsOldLink() throws Exception {
        final TwoPhones phones = new TwoPhones().connect();
        final Phone host = phones.host;
        final String readerName = "mux-bluetooth-host-read-" + LISTENER;
        // Threads of this name that already run are noted first, so the set difference below keeps
        // only the reader started by this accept.
        final Set<Thread> earlier = Phone.threads(readerName);
        host.call("acceptListener", Map.of("address", LISTENER));
        host.await("connected");
        final Set<Thread> oldReader = Phone.threads(readerName);
        oldReader.removeAll(earlier);
        assertEquals(1, oldReader.size());

        // The same listener opens a second link, then its old link ends.
        shadowOf(host.activity.serverSocket).deviceConnected(TwoPhones.device(LISTENER, "Listener phone"));
        host.await("connected");
        final BluetoothWriter reopened = host.activity.listeners.get(LISTENER);
        // Closing the feeder of the first link's host end ends the old reader's input stream.
        shadowOf(phones.hostSide).getInputStreamFeeder().close();
        // Joining the old reader ensures that it has finished before the map and the events are
        // checked.
        for (Thread reader : oldReader) reader.join(Phone.TIMEOUT_MS);
        assertSame(reopened, host.activity.listeners.get(LISTENER));
        // The end of the old link leaves the newer writer in place and reports no listener_left.
        assertFalse(host.types().contains("listener_left"));
    }

    @Test
    public void listenerConnectAnswersItsErrors() {
        final Phone listener = new Phone();
        // Without the permission grants and adapter switch of bluetoothReady, connect answers
        // not_ready.
        assertEquals("not_ready", listener.call("connect", Map.of("address", HOST)).code);
        Phone.bluetoothReady();
        assertEquals("invalid_device", listener.call("connect").code);
    }

    @Test
    @Config(shadows = RefusingSocket.class)
    public void refusedConnectSendsConnectFailed() {
        Phone.bluetoothReady();
        final Phone listener = new Phone();
        // The call itself answers null; the refusal arrives later as a non-fatal connect_failed
        // error event, and no remote link is kept.
        assertNull(listener.call("connect", Map.of("address", HOST)).value);
        final Map<String, Object> failed = listener.awaitError("connect_failed");
        assertEquals(false, failed.get("fatal"));
        assertNull(listener.activity.remoteLink);
    }

    @Test
    public void framesArriveInOrderAndHelloIsAnswered() throws Exception {
        final TwoPhones phones = new TwoPhones().join();
        for (int i = 0; i < 5; i++) {
            // Five numbered frames of protocol version 2 go out in a row.
            phones.host.activity.broadcastJson("{\"v\":2,\"action\":\"audio_ready\",\"n\":" + i + "}");
        }
        final List<String> messages = new ArrayList<>();
        for (int i = 0; i < 5; i++) messages.add((String) phones.listener.await("message").get("message"));
        // Frame i must carry n = i, so the listener saw the frames in the order they were sent.
        for (int i = 0; i < 5; i++) assertTrue(messages.get(i), messages.get(i).contains("\"n\":" + i));

        phones.host.activity.broadcastJson("{\"v\":2,\"action\":\"hello\"}");
        // The listener answers a hello with hello_ack, which shows up in the bytes copied toward
        // the host.
        TwoPhones.awaitSent(phones.toHost, "\"action\":\"hello_ack\"");
    }

    @Test
    public void listenerDisconnectDropsItOnTheHost() {
        final TwoPhones phones = new TwoPhones().join();
        assertNull(phones.listener.call("disconnect").value);
        phones.listener.await("disconnected");
        assertNull(phones.listener.activity.remoteLink);
        assertEquals(Map.of("type", "listener_left", "address", LISTENER, "name", "Listener phone"),
                phones.host.await("listener_left"));
        phones.host.await("waiting");
        assertTrue(phones.host.activity.listeners.isEmpty());
    }

    @Test
    public void hostDisconnectEndsTheListenersLink() {
        final TwoPhones phones = new TwoPhones().join();
        // The host's disconnect answers null, empties listeners and ends the listener's remote
        // link as well.
        assertNull(phones.host.call("disconnect").value);
        phones.host.await("disconnected");
        assertTrue(phones.host.activity.listeners.isEmpty());
        phones.listener.await("disconnected");
        assertNull(phones.listener.activity.remoteLink);
    }

    @Test
    public void otherProtocolVersionDropsThatPeer() {
        final TwoPhones phones = new TwoPhones().join();
        // Version 1 differs from the version 2 used by these phones, so the host reports a fatal
        // protocol_mismatch and drops the listener, and the listener then sees disconnected.
        phones.listener.activity.sendJson(phones.listener.activity.remoteLink, "{\"v\":1,\"action\":\"hello\"}");
        assertEquals(true, phones.host.awaitError("protocol_mismatch").get("fatal"));
        phones.host.await("listener_left");
        assertTrue(phones.host.activity.listeners.isEmpty());
        phones.listener.await("disconnected");
    }

    @Test
    public void remoteCommandsReachTheHost() {
        final TwoPhones phones = new TwoPhones().join();
        assertEquals(true, phones.listener.call("sendRemoteCommand",
                Map.of("command", "seek", "positionMs", 4200)).value);
        // The int 4200 comes back on the host as the long 4200L after crossing the link.
        assertEquals(Map.of("type", "remote_command", "command", "seek", "positionMs", 4200L),
                phones.host.await("remote_command"));
        // Sent from the host, the same call answers false.
        assertEquals(false, phones.host.call("sendRemoteCommand", Map.of("command", "pause")).value);
    }

    @Test
    public void aclDisconnectOfAKnownPeerSendsLinkLost() {
        final TwoPhones phones = new TwoPhones().join();
        final BluetoothDevice listenerDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LISTENER);
        // An ACL disconnect of an unknown address comes first and must raise no event.
        phones.host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, TwoPhones.device("12:34:56:78:9A:BC", "Stranger")));
        phones.host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, listenerDevice));
        assertEquals(Map.of("type", "link_lost", "address", LISTENER, "name", "Listener phone"),
                phones.host.await("link_lost"));
        // Only one link_lost was raised, the one for the listener, which was already taken above.
        assertFalse(phones.host.types().contains("link_lost"));
    }
}
