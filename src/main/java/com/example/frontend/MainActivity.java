/*
 * Runs a Bluetooth audio relay with two roles. As host it accepts RFCOMM links, cuts PCM into 40
 * ms chunks, codes each as a 4-bit ADPCM packet and queues it on every listener's BluetoothWriter.
 * As listener it buffers decoded frames in a bounded queue and feeds an AudioTrack. Peers exchange
 * JSON control frames stamped with protocol version 2, which handleControlFrame checks and
 * dispatches. Worker threads share state through volatile fields, atomic counters and concurrent
 * maps. disconnectAll and stopSending advance the generation and playbackToken counters, so values
 * handed to earlier background tasks become stale.
 */
package com.example.frontend;

import bridge.RelayHelper;
import bridge.StreamHandler;

import app.channel.ChannelHandler;

import app.receiver.AudioFocusListener;
import app.receiver.AudioPlaybackTask;
import app.receiver.AudioRelayTask;
import app.receiver.BackgroundTask;
import app.receiver.BluetoothConnectTask;
import app.receiver.BluetoothConnection;
import app.receiver.BluetoothWriter;
import app.receiver.DispatchRunnable;
import app.receiver.MultiplexReceiver;
import app.receiver.ReaderTask;
import app.receiver.RelayCallback;
import app.receiver.RelayStopTask;
import app.receiver.SocketFactoryTask;

import common.KeyValuePair;
import compat.ApiCompat;
import support.AppUtils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

import base.BaseActivity;

public final class MainActivity extends BaseActivity {
    /**
     * Request code for the runtime permission dialog; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQ_BT_PERMS = 901;
    /**
     * Request code matched in onActivityResult, which then reports whether the adapter ended up
     * enabled.
     */
    public static final int REQ_ENABLE_BT = 902;
    /**
     * Sent as "v" in every JSON control message. handleControlFrame rejects any other value, and a
     * message without "v" is read as version 1.
     */
    public static final int PROTOCOL = 2;
    /**
     * Starting sample rate. adjustProfile later replaces it with 8000, 12000 or 16000 Hz.
     */
    private static final int BASE_SAMPLE_RATE = 12_000;
    private static final int DEFAULT_STARTUP_FRAMES = 75; // ADPCM packet is one 40 ms window.
    private static final int QUEUE_CAPACITY = 100; // 4s bounded look-ahead on listener.
    /**
     * Probe packets announced by startCalibration. At 1024 bytes plus the 5-byte frame header, one
     * run moves 48 × 1029 = 49,392 bytes.
     */
    public static final int CALIBRATION_PACKETS = 48;
    /**
     * Names under which the start registers the Dart side's method channel and event stream.
     */
    public static final String METHOD_CHANNEL = "com.example.frontend/relay";
    public static final String EVENT_CHANNEL = "com.example.frontend/relay_events";

    public final UUID serviceUuid = UUID.fromString("cc10f442-9de6-42e8-b33e-7cc1d91d4f9e");
    /**
     * Host side: one writer per connected listener, keyed by Bluetooth address. Loops iterate over
     * a copied list of the values, so a removal during a loop does not disturb it.
     */
    public final ConcurrentHashMap<String, BluetoothWriter> listeners = new ConcurrentHashMap<>();
    /**
     * Incoming sockets from devices not yet accepted, keyed by address. disconnectAll closes these
     * sockets and clears the map.
     */
    public final ConcurrentHashMap<String, BluetoothConnection> pendingRequests =
            new ConcurrentHashMap<>();
    /**
     * True while acting as host; disconnectAll resets it to false. It decides whether a protocol
     * error drops one listener or tears down the whole connection.
     */
    public volatile boolean hostMode;
    public RelayHelper relayHelper;
    /**
     * Incremented by every disconnectAll. connectTo reads it after its own disconnectAll, so each
     * connect attempt receives a distinct value.
     */
    public final AtomicLong generation = new AtomicLong(0L);

    public BluetoothServerSocket serverSocket;
    /**
     * Listener side: the single link to the host, or null. startPlayback, broadcastJson and the
     * drift reports all check it before use.
     */
    public BluetoothWriter remoteLink;
    /**
     * True while this device is sending a track; stopSending clears it. Calibration and
     * sample-rate changes are deferred while it is set.
     */
    public volatile boolean audioActive;

    /**
     * Listener's look-ahead of PCM frames. enqueueFrame never blocks on it; when all 100 slots are
     * full it drops the oldest entry.
     */
    public final LinkedBlockingQueue<byte[]> frameQueue =
            new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    /**
     * Frames dropped from frameQueue since the last startReceiverAudio. Every 50th drop triggers a
     * link_drift report.
     */
    public final AtomicLong droppedFrames = new AtomicLong(0L);
    public volatile int sampleRate = BASE_SAMPLE_RATE;
    /**
     * Startup buffer counted in 40 ms frames. The default of 75 gives 3000 ms, which is reported
     * as startupMs in calibration_complete.
     */
    public volatile int startupFrames = DEFAULT_STARTUP_FRAMES;
    /**
     * Current listener track. stopAudio sets it to null before releasing the track, so writeTrack
     * loops that still hold the old instance stop.
     */
    public AudioTrack audioTrack;
    public volatile boolean playing;
    /**
     * The listener's playback thread, which startReceiverAudio ends before reusing its track.
     */
    public Thread playbackThread;
    /**
     * Rate of audioTrack, or 0 when there is none. startReceiverAudio reuses the track only when
     * this matches the requested rate.
     */
    public volatile int trackSampleRate;
    /**
     * Frames written to the track, advanced by writeTrack. Both counters are reset whenever
     * playback restarts or stops.
     */
    public volatile long playedFrames;
    public volatile long playedFramesMark;

    /**
     * Advanced by each stopSending and startPlayback, so the token given to an AudioRelayTask is
     * superseded by the next stop or start.
     */
    public final AtomicLong playbackToken = new AtomicLong(0L);
    /**
     * Receiver-side calibration state: probes still expected, arrival time of the first probe, and
     * bytes counted. calibration_start resets all three.
     */
    public int calibrationPacketsLeft;
    public long calibrationStartMs;
    public long calibrationBytes;
    // A measured profile only changes the sample rate between tracks.
    public volatile int profileRate;
    /**
     * Set when a new profile could not be applied because audio was active at the time.
     */
    public volatile boolean profileChangePending;
    public PowerManager.WakeLock wakeLock;
    public AudioManager audioManager;
    public AudioFocusRequest audioFocusRequest;
    public boolean receiverRegistered;

    // Throughput counters; the snapshot fields are guarded by statsLock.
    public final Object statsLock = new Object();
    /**
     * Only audio frame types add to bytesSent, counting 5 header bytes per frame. bytesSent
     * restarts per track in startPlayback, and bytesReceived restarts per stream in
     * startReceiverAudio.
     */
    public long bytesSent;
    public long bytesReceived;
    public long statsStartMs;
    public long statsBytesSentMark;
    public long statsBytesReceivedMark;

    /**
     * Metadata of the track being sent, used to prime listeners that join mid-track.
     * playbackStartMs is an elapsedRealtime stamp; a value of 0 leaves the reported position at
     * trackPositionMs.
     */
    public volatile String trackTitle = "";
    public volatile String trackId = "";
    public volatile long trackDurationMs;
    public volatile long trackPositionMs;
    public volatile long playbackStartMs;

    /**
     * Throws any Throwable, checked ones included, without declaring it. The cast to the inferred
     * type parameter is unchecked and erased, so the original object is thrown unchanged. The
     * method never returns; callers write "throw rethrow(x)" only so the compiler sees that path
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * Requires an adapter, the BLUETOOTH_CONNECT grant on API 31 and later, and the adapter
     * switched on. Below API 31 no runtime grant is checked.
     */
    public final boolean isBluetoothReady() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null
                && (Build.VERSION.SDK_INT < 31
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                && adapter.isEnabled();
    }

    /**
     * Asks only for grants still missing: the nearby-device permissions on API 31 and later, fine
     * location on older versions. No dialog appears when nothing is missing; the answer arrives in
     * onRequestPermissionsResult under REQ_BT_PERMS.
     */
    public final void requestBluetoothPermissions() {
        final List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_BT_PERMS);
        }
    }

    public final boolean startDiscovery() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        // The scan permission depends on the API level: fine location before 31, BLUETOOTH_SCAN
        // from 31.
        final boolean hasScanPermission = Build.VERSION.SDK_INT < 31
                ? checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED;
        // Without it, the request dialog is started, a non-fatal "permission" error event is sent,
        // and the method returns false without scanning.
        if (!hasScanPermission) {
            requestBluetoothPermissions();
            sendEvent(
                    "error",
                    new KeyValuePair<>("message",
                            "Para buscar dispositivos cercanos falta el permiso de ubicación o dispositivos cercanos."),
                    new KeyValuePair<>("code", "permission"),
                    new KeyValuePair<>("fatal", false)
            );
            return false;
        }
        // Cancelling first turns a call made during an ongoing scan into a restart; the result of
        // startDiscovery is returned as is.
        adapter.cancelDiscovery();
        return adapter.startDiscovery();
    }

    public final void connectTo(final String address) {
        // Existing links are torn down first. disconnectAll also increments generation, so the
        // value captured next belongs to this attempt only.
        disconnectAll(false);
        final long currentGeneration = generation.get();
        final BluetoothDevice device;
        try {
            // getRemoteDevice throws on a malformed address. That failure, like a missing adapter,
            // ends in a non-fatal invalid_device event.
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        } catch (Throwable ignored) {
            sendEvent(
                    "error",
                    new KeyValuePair<>("message", "Dirección Bluetooth inválida"),
                    new KeyValuePair<>("code", "invalid_device"),
                    new KeyValuePair<>("fatal", false)
            );
            return;
        }
        // The connection work runs on its own thread, so this call returns at once.
        AppUtils.startThread("mux-bluetooth-connect", new BluetoothConnectTask(this, device, currentGeneration, address));
    }

    /**
     * Builds one map per bonded device holding address, name, bonded=true and a phone flag from
     * isAudioCapable. Any failure reading the bonded set, including a missing adapter, yields an
     * empty list.
     */
    public static ArrayList<Map<String, Object>> pairedDevices() {
        Set<BluetoothDevice> bonded;
        try {
            bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        } catch (Throwable ignored) {
            bonded = null;
        }
        if (bonded == null) bonded = Collections.emptySet();
        final ArrayList<Map<String, Object>> devices = new ArrayList<>(bonded.size());
        for (final BluetoothDevice device : bonded) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("address", device.getAddress());
            entry.put("name", deviceName(device));
            entry.put("bonded", true);
            entry.put("phone", isAudioCapable(device));
            devices.add(entry);
        }
        return devices;
    }

    /**
     * Tries socket factories in order: secure, then insecure, then a candidate built from the
     * reflective createRfcommSocket(int), added only if that method is found. The first socket
     * whose connect succeeds is returned, and each failed socket is closed. If all candidates
     * fail, the last failure is rethrown unchanged; with none recorded, an IllegalStateException
     * is thrown.
     */
    public final BluetoothSocket connectRfcomm(final BluetoothDevice device) {
        final List<KeyValuePair<String, Function0>> factories = new ArrayList<>(
                Arrays.<KeyValuePair<String, Function0>>asList(
                        new KeyValuePair<>("secure", new SocketFactoryTask(device, this, 0)),
                        new KeyValuePair<>("insecure", new SocketFactoryTask(device, this, 1))
                )
        );
        try {
            final Method method = device.getClass().getMethod("createRfcommSocket", int.class);
            factories.add(new KeyValuePair<>("channel", new BackgroundTask(method, 0, device)));
        } catch (Throwable ignored) {
        }
        Throwable lastFailure = null;
        for (final KeyValuePair<String, Function0> entry : factories) {
            final String label = entry.key;
            try {
                // Building the socket can fail too; that counts as a failed candidate.
                final BluetoothSocket socket = (BluetoothSocket) entry.value.invoke();
                try {
                    socket.connect();
                    Log.i("MuxRelay", "rfcomm connected via " + label);
                    return socket;
                } catch (Exception failure) {
                    lastFailure = failure;
                    Log.w("MuxRelay", "rfcomm " + label + " failed: "
                            + failure.getClass().getSimpleName() + ": " + failure.getMessage());
                    try {
                        socket.close();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Exception factoryFailure) {
                lastFailure = factoryFailure;
            }
        }
        throw rethrow(lastFailure == null ? new IllegalStateException("No se pudo conectar") : lastFailure);
    }

    public final void openHostRelay(BluetoothSocket socket, final String address, final String name) {
        final BluetoothWriter writer;
        try {
            // If the writer cannot be built, the socket is closed and a non-fatal peer_failed
            // event is sent; no listener is added.
            writer = new BluetoothWriter(socket, address, name);
        } catch (Exception failure) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            sendEvent(
                    "error",
                    new KeyValuePair<>("message", "No se pudo abrir el canal con " + name + ": " + failure.getMessage()),
                    new KeyValuePair<>("code", "peer_failed"),
                    new KeyValuePair<>("fatal", false)
            );
            return;
        }
        // Registered before the writer starts and before any event fires, so the listener count
        // sent to the UI includes it. A second socket from the same address replaces the map
        // entry, and the replaced writer is closed.
        final BluetoothWriter replaced = listeners.put(address, writer);
        if (replaced != null) replaced.close();
        // If a wake lock is already held, acquireWakeLock leaves it unchanged.
        acquireWakeLock("host-relay");
        writer.startWriter(new RelayCallback(0, this));
        sendEvent("listener_joined", new KeyValuePair<>("address", address), new KeyValuePair<>("name", name));
        sendEvent(
                "connected",
                new KeyValuePair<>("name", name),
                new KeyValuePair<>("address", address),
                new KeyValuePair<>("listeners", listeners.size())
        );
        // Each listener gets its own reader thread, named after its address, and a RelayStopTask
        // for when reading ends.
        final String readerTag = "mux-bluetooth-host-read-" + address;
        AppUtils.startThread(
                readerTag,
                new ReaderTask(writer, this, readerTag, new RelayStopTask(this, writer, 0))
        );
        // A listener joining mid-track is told the current track and position.
        if (audioActive) {
            // Adds the time since playbackStartMs to the stored position. For example, 10,000 ms
            // stored with playback started 5,000 ms ago gives positionMs 15,000; a negative result
            // is clamped to 0.
            try {
                final long startedAt = playbackStartMs;
                long currentPosition = trackPositionMs;
                if (startedAt > 0L) currentPosition += SystemClock.elapsedRealtime() - startedAt;
                if (currentPosition < 0L) currentPosition = 0L;
                // The late joiner gets audio_start with continuous=true and startupFrames 25,
                // which is 1000 ms of buffering. If sending it fails, the failure is only logged.
                sendJson(writer, new JSONObject()
                        .put("v", PROTOCOL)
                        .put("action", "audio_start")
                        .put("sampleRate", sampleRate)
                        .put("startupFrames", 25)
                        .put("continuous", true)
                        .put("codec", "ima_adpcm")
                        .put("title", trackTitle)
                        .put("id", trackId)
                        .put("durationMs", trackDurationMs)
                        .put("positionMs", currentPosition)
                        .toString());
            } catch (Exception failure) {
                Log.w("MuxRelay", "could not prime late joiner: " + failure.getMessage());
            }
        }
    }

    /**
     * A socket with no readable remote address is closed at once. An address already in listeners
     * is reopened directly, without asking again. Any other device is parked in pendingRequests,
     * and the UI gets a listener_request event.
     */
    public final void onIncomingSocket(BluetoothSocket socket) {
        final BluetoothDevice device = socket.getRemoteDevice();
        final String address = device == null ? null : device.getAddress();
        if (address == null) {
            try {
                socket.close();
            } catch (Throwable ignored) {
            }
            return;
        }
        final String name = deviceName(device);
        if (listeners.containsKey(address)) {
            openHostRelay(socket, address, name);
            return;
        }

        pendingRequests.put(address, new BluetoothConnection(socket, address, name));
        sendEvent("listener_request", new KeyValuePair<>("address", address), new KeyValuePair<>("name", name));
    }

    /**
     * running works as a once-only guard: the first call clears it and reports a fatal
     * protocol_mismatch, and later calls for the same writer return at once. A host drops just
     * that listener; a listener drops everything, but only when the writer is its own remoteLink.
     */
    public final void handleProtocolMismatch(final BluetoothWriter writer) {
        if (!writer.running) return;
        writer.running = false;
        sendEvent(
                "error",
                new KeyValuePair<>(
                        "message",
                        "El otro teléfono usa una versión anterior de MUX. Actualízalo para compartir audio."
                ),
                new KeyValuePair<>("code", "protocol_mismatch"),
                new KeyValuePair<>("fatal", true)
        );
        if (hostMode) {
            removeListener(writer);
        } else if (remoteLink == writer) {
            disconnectAll(true);
        }
    }

    /**
     * The writer is closed even if it is no longer in the map, but listener_left fires only when
     * its own map entry was removed; a newer writer for the same address keeps its entry. When the
     * last listener leaves in host mode, the wake lock is released and a waiting event is sent.
     */
    public final void removeListener(final BluetoothWriter writer) {
        final boolean removed = listeners.remove(writer.address, writer);
        writer.close();
        if (removed) {
            sendEvent("listener_left", new KeyValuePair<>("address", writer.address), new KeyValuePair<>("name", writer.name));
        }
        if (hostMode && listeners.isEmpty()) {
            releaseWakeLock();
            sendEvent("waiting");
        }
    }

    /**
     * Setting statsStartMs to 0 makes the next logStats call open a new window instead of
     * reporting.
     */
    public final void resetStats() {
        synchronized (statsLock) {
            statsStartMs = 0L;
            statsBytesSentMark = bytesSent;
            statsBytesReceivedMark = bytesReceived;
        }
    }

    /**
     * The first call after a reset only records the window start and the byte marks. Calls less
     * than 1000 ms later return without logging. Otherwise the rate is bytes × 8000 / elapsed bits
     * per second: 25,000 bytes sent over 2000 ms gives 100,000 b/s, logged as tx_kbps=100.0. The
     * marks then move forward.
     */
    public final void logStats() {
        synchronized (statsLock) {
            final long now = SystemClock.elapsedRealtime();
            if (statsStartMs == 0L) {
                statsStartMs = now;
                statsBytesSentMark = bytesSent;
                statsBytesReceivedMark = bytesReceived;
                return;
            }
            final long elapsed = now - statsStartMs;
            if (elapsed < 1_000L) return;
            final long txBitsPerSecond = (bytesSent - statsBytesSentMark) * 8_000L / elapsed;
            final long rxBitsPerSecond = (bytesReceived - statsBytesReceivedMark) * 8_000L / elapsed;
            final int queuedFrames = frameQueue.size();
            final AtomicLong drops = droppedFrames;
            final int peers = listeners.size();
            statsStartMs = now;
            statsBytesSentMark = bytesSent;
            statsBytesReceivedMark = bytesReceived;
            Log.i("MuxRelay", "transport tx_kbps=" + (txBitsPerSecond / 1_000.0)
                    + " rx_kbps=" + (rxBitsPerSecond / 1_000.0)
                    + " queue_frames=" + queuedFrames
                    + " dropped=" + drops
                    + " peers=" + peers);
        }
    }

    /**
     * While a track is being sent, calibration is refused with a non-fatal calibration_busy event,
     * and profileChangePending is set instead.
     */
    public final void startCalibrationIfIdle() {
        if (audioActive) {
            sendEvent(
                    "error",
                    new KeyValuePair<>("message",
                            "Ya se está compartiendo audio; la optimización se aplicará en la siguiente canción."),
                    new KeyValuePair<>("code", "calibration_busy"),
                    new KeyValuePair<>("fatal", false)
            );
            profileChangePending = true;
            return;
        }
        startCalibration();
    }

    /**
     * Announces a run of CALIBRATION_PACKETS probes to every peer, then sends the probe packet
     * from a new thread. If building the announcement throws, a calibration_failed event is sent
     * and no thread starts.
     */
    public final void startCalibration() {
        // 1 KiB probe packet with a repeating byte pattern.
        final byte[] packet = new byte[1024];
        for (int i = 0; i < packet.length; i++) packet[i] = (byte) (i & 0x7f);
        try {
            broadcastJson(new JSONObject()
                    .put("v", PROTOCOL)
                    .put("action", "calibration_start")
                    .put("packets", CALIBRATION_PACKETS)
                    .toString());
            AppUtils.startThread("mux-link-calibration", new BackgroundTask(this, 1, packet));
        } catch (Exception failure) {
            sendEvent(
                    "error",
                    new KeyValuePair<>("message", "No se pudo calibrar Bluetooth: " + failure.getMessage()),
                    new KeyValuePair<>("code", "calibration_failed"),
                    new KeyValuePair<>("fatal", false)
            );
        }
    }

    public final void adjustProfile(double kbps) {
        // Thresholds: below 85 kbps gives 8000 Hz, below 180 kbps gives 12000 Hz, anything higher
        // gives 16000 Hz. For example, 120 kbps selects 12000 Hz.
        final int candidate = kbps < 85.0 ? 8_000 : kbps < 180.0 ? 12_000 : 16_000;
        // While sending, a different rate is only logged and flagged. Otherwise sampleRate takes
        // the candidate and startupFrames returns to 75.
        if (audioActive && candidate != sampleRate) {
            // The new rate applies from the next track.
            profileChangePending = true;
            Log.i("MuxRelay", "profile change deferred until next track: "
                    + sampleRate + "Hz -> " + candidate + "Hz at " + kbps + "kbps");
            return;
        }
        sampleRate = candidate;
        startupFrames = DEFAULT_STARTUP_FRAMES;
    }

    public final void startPlayback(
            final long preparedDurationMs,
            final long startPositionMs,
            final String source,
            final String trackTitle,
            final String trackId
    ) {
        // A host needs at least one listener and a listener needs its remoteLink. Otherwise a
        // no_listeners error is sent and no state changes.
        if ((hostMode && listeners.isEmpty()) || (!hostMode && remoteLink == null)) {
            sendEvent(
                    "error",
                    new KeyValuePair<>("message", "Conecta al menos un oyente antes de reproducir"),
                    new KeyValuePair<>("code", "no_listeners"),
                    new KeyValuePair<>("fatal", false)
            );
            return;
        }
        // Stops any current send without telling listeners. stopSending advances playbackToken,
        // and the increment below advances it again, so this track's token is held by no earlier
        // task.
        stopSending(false);
        this.trackTitle = trackTitle;
        this.trackId = trackId;
        trackDurationMs = preparedDurationMs;
        trackPositionMs = startPositionMs;
        final long token = playbackToken.incrementAndGet();
        // True only when a measured profile rate is set and equals the current sampleRate.
        final boolean staticRate = profileRate == sampleRate && profileRate != 0;
        audioActive = true;
        // Byte count and stats window restart so the throughput figures cover this track only.
        bytesSent = 0L;
        resetStats();
        acquireWakeLock("host-relay");
        AppUtils.startThread(
                "mux-audio-relay",
                new AudioRelayTask(
                        this,
                        staticRate,
                        trackTitle,
                        trackId,
                        preparedDurationMs,
                        startPositionMs,
                        source,
                        token
                )
        );
    }

    /**
     * Splits PCM into 40 ms chunks, codes each as a 4-bit ADPCM packet and queues it as frame type
     * 3 to every listener. At 12,000 Hz a chunk is 960 bytes, or 480 samples, and codes into 5 +
     * 240 = 245 bytes.
     */
    public final void sendAdpcm(final byte[] pcm) {
        // 40 ms of 16-bit mono PCM per packet.
        final int chunkBytes = Math.max(2, sampleRate * 80 / 1000);
        for (int offset = 0; offset < pcm.length; ) {
            int bytes = Math.min(chunkBytes, pcm.length - offset);
            // The length is forced even so no sample is split. A lone final byte leaves bytes at
            // 0, which ends the method.
            bytes &= ~1;
            if (bytes <= 0) return;
            AppUtils.checkRangeEnd(offset + bytes, pcm.length);
            final byte[] chunk = Arrays.copyOfRange(pcm, offset, offset + bytes);
            offset += bytes;
            final int samples = chunk.length / 2;
            final byte[] packet;
            if (samples == 0) {
                packet = new byte[0];
            } else {
                final ByteBuffer source = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                // The first sample is stored raw in the header and becomes the starting predictor,
                // so only samples − 1 differences are coded.
                int predictor = source.getShort();
                // Header: first sample (LE), step index, sample count (LE); then two nibbles per byte.
                final byte[] encoded = new byte[5 + samples / 2];
                encoded[0] = (byte) predictor;
                encoded[1] = (byte) (predictor >> 8);
                int index = 0;
                // The step index in the header is always 0, because each packet restarts the coder
                // at index 0.
                encoded[2] = (byte) index;
                encoded[3] = (byte) samples;
                encoded[4] = (byte) (samples >> 8);

                int pending = 0;
                boolean high = false;
                int outIndex = 5;
                // Each difference from the predictor is coded as sign bit 8 plus magnitude bits 4,
                // 2 and 1, tested against step, step/2 and step/4. estimate starts at step/8 and
                // rebuilds what the decoder will add. Example at index 0 (step 7), predictor 0,
                // input 10: bit 4 is set (diff 3, estimate 7), bit 2 is set since 3 ≥ 3 (estimate
                // 10), and bit 1 is clear. The nibble is 6, the predictor becomes 10 and the index
                // becomes 6.
                for (int sample = 1; sample < samples; sample++) {
                    final int input = source.getShort();
                    int step = stepSizeTable[index];
                    int diff = input - predictor;
                    int nibble = 0;
                    if (diff < 0) {
                        nibble = 8;
                        diff = -diff;
                    }

                    int estimate = step >> 3;
                    if (diff >= step) {
                        nibble |= 4;
                        diff -= step;
                        estimate += step;
                    }
                    if (diff >= step >> 1) {
                        nibble |= 2;
                        diff -= step >> 1;
                        estimate += step >> 1;
                    }
                    if (diff >= step >> 2) {
                        nibble |= 1;
                        estimate += step >> 2;
                    }

                    // The predictor follows the reconstructed estimate, not the true input, so
                    // encoder and decoder track the same value. It is clamped to the signed 16-bit
                    // range.
                    predictor = (nibble & 8) != 0 ? predictor - estimate : predictor + estimate;
                    if (predictor < Short.MIN_VALUE) predictor = Short.MIN_VALUE;
                    if (predictor > Short.MAX_VALUE) predictor = Short.MAX_VALUE;

                    // The index is clamped to 0–88, the valid positions in stepSizeTable.
                    index += indexAdjustTable[nibble];
                    if (index < 0) index = 0;
                    if (index > 88) index = 88;

                    // Nibbles are packed low half first. An odd count leaves a last byte holding
                    // only a low nibble.
                    if (!high) {
                        pending = nibble;
                        high = true;
                    } else {
                        encoded[outIndex++] = (byte) (pending | (nibble << 4));
                        high = false;
                    }
                }
                if (high) encoded[outIndex++] = (byte) pending;
                packet = encoded;
            }
            boolean delivered = false;
            // Iterates over a copy of the writers. delivered becomes true if any writer accepted
            // the packet.
            for (final BluetoothWriter writer : new ArrayList<>(listeners.values())) {
                delivered |= sendFrame(writer, 3, packet, true);
            }
            // Throws only when nothing was accepted and no peer of either kind remains; the
            // exception also ends chunking for the caller.
            if (!delivered && listeners.isEmpty() && remoteLink == null) {
                throw new IllegalStateException("No hay oyentes conectados");
            }
        }
    }

    public final boolean sendJson(final BluetoothWriter writer, final String json) {
        // JSON goes out as frame type 1 in UTF-8 and is not counted in bytesSent.
        return sendFrame(writer, 1, json.getBytes(StandardCharsets.UTF_8), false);
    }

    /**
     * Returns false when there is no remote link. The JSONException can only come from building
     * the message.
     */
    public final boolean sendRemoteCommand(final String command, final long positionMs)
            throws JSONException {
        final BluetoothWriter link = remoteLink;
        return link != null && sendJson(link, new JSONObject()
                .put("v", PROTOCOL)
                .put("action", "remote_command")
                .put("command", command)
                .put("positionMs", positionMs)
                .toString());
    }

    public final void broadcastJson(final String json) {
        // Goes to every listener and to the remote link if present. Each per-writer result is
        // ignored.
        for (final BluetoothWriter writer : new ArrayList<>(listeners.values())) sendJson(writer, json);
        final BluetoothWriter link = remoteLink;
        if (link != null) sendJson(link, json);
    }

    /**
     * The length field counts the type byte plus the payload: a 245-byte ADPCM packet gives length
     * 246 and a 250-byte array. A writer that is no longer running refuses the frame. A full queue
     * loses its oldest frame and the offer is retried once; the result is false if the retry also
     * fails.
     */
    public final boolean sendFrame(
            final BluetoothWriter writer,
            final int type,
            final byte[] payload,
            final boolean dropOldest
    ) {
        // Frame: 4-byte big-endian length (type + payload), type byte, payload.
        final ByteBuffer frame = ByteBuffer.allocate(4 + 1 + payload.length).order(ByteOrder.BIG_ENDIAN);
        frame.putInt(1 + payload.length);
        frame.put((byte) type);
        frame.put(payload);
        final byte[] bytes = frame.array();
        boolean accepted = true;
        if (!writer.running) {
            accepted = false;
        } else if (!writer.outgoing.offer(bytes)) {
            // A full queue gives up its oldest frame.
            if (dropOldest) {
                writer.outgoing.poll();
                accepted = writer.outgoing.offer(bytes);
            } else {
                writer.outgoing.poll();
                accepted = writer.outgoing.offer(bytes);
            }
        }
        // Only types 2 and 3 add to bytesSent, with 5 header bytes each, so control traffic stays
        // out of the throughput figures.
        if (type == 2 || type == 3) bytesSent += 5L + payload.length;
        return accepted;
    }

    public final void enqueueFrame(final byte[] pcm, final int bytes) throws JSONException {
        // Ignored when bytes ≤ 0 or no track is active. Only the first bytes of pcm are copied.
        if (bytes <= 0 || audioTrack == null) return;
        AppUtils.checkRangeEnd(bytes, pcm.length);
        final byte[] packet = Arrays.copyOfRange(pcm, 0, bytes);
        // A full queue drops its oldest frame instead of blocking the reader.
        if (!frameQueue.offer(packet)) {
            // The drop is counted before the oldest frame is removed. On every 50th drop,
            // latencyMs is estimated as queue length × 40 ms (a full queue of 100 gives 4000 ms).
            // The report goes to the UI and to remoteLink, and send errors are ignored.
            final long dropped = droppedFrames.incrementAndGet();
            frameQueue.poll();
            frameQueue.offer(packet);
            if (dropped % 50L == 0L) {
                final String health = new JSONObject()
                        .put("v", PROTOCOL)
                        .put("action", "link_drift")
                        .put("droppedFrames", dropped)
                        .put("latencyMs", frameQueue.size() * 40)
                        .toString();
                Log.w("MuxRelay", "receiver dropping frames: total=" + dropped
                        + " queued=" + frameQueue.size());
                sendEvent("message", new KeyValuePair<>("message", health));
                try {
                    final BluetoothWriter link = remoteLink;
                    if (link != null) sendJson(link, health);
                } catch (final Exception ignored) {
                }
            }
        }
    }

    /**
     * Counts probe bytes after calibration_start. The clock starts at the first probe, so the wait
     * before the run is not measured. When the count reaches zero, kbps = bytes × 8 / ms: for
     * example, 49,392 bytes over 2000 ms gives about 197.6 kbps. The result goes back on the
     * writer that delivered the last probe.
     */
    public final void recordCalibrationPacket(final BluetoothWriter writer, final int bytes) {
        if (calibrationPacketsLeft <= 0) return;
        if (calibrationStartMs == 0L) calibrationStartMs = SystemClock.elapsedRealtime();
        // Count the 5-byte frame header as well.
        calibrationBytes = bytes + 5L + calibrationBytes;
        if (--calibrationPacketsLeft != 0) return;
        long elapsed = SystemClock.elapsedRealtime() - calibrationStartMs;
        // Clamped to at least 1 ms, so a run that arrives within one clock tick does not divide by
        // zero.
        if (elapsed < 1L) elapsed = 1L;
        final double kbps = calibrationBytes * 8.0 / elapsed;
        try {
            sendJson(writer, new JSONObject()
                    .put("v", PROTOCOL)
                    .put("action", "calibration_result")
                    .put("kbps", kbps)
                    .toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the packet from index 1, so byte 0 is not part of it; the data bytes sit at indexes 6
     * through bytes. Fewer than 5 bytes gives an empty array.
     */
    public final byte[] decodeAdpcm(final byte[] source, final int bytes) {
        if (bytes < 5) return new byte[0];
        int predictor = (short) ((source[1] & 0xff) | ((source[2] & 0xff) << 8));
        // A header index outside 0–88 is clamped into table range.
        int index = Math.max(0, Math.min(88, source[3] & 0xff));
        // The sample count is the smaller of the header value and what the data can hold, and at
        // least 1. For example, 245 bytes can hold 1 + 240 × 2 = 481 samples, so a header value of
        // 480 wins.
        final int samples = Math.max(1, Math.min(1 + (bytes - 5) * 2,
                (source[4] & 0xff) | ((source[5] & 0xff) << 8)));
        final ByteBuffer decoded = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        decoded.putShort((short) predictor);

        for (int packetOffset = 6; packetOffset < bytes + 1; packetOffset++) {
            final int packed = source[packetOffset] & 0xff;
            // Low nibble first, matching the encoder. Once the buffer is full, a trailing padding
            // nibble is skipped.
            for (final int nibble : new int[]{packed & 0x0f, (packed & 0xff) >> 4}) {
                if (decoded.position() >= decoded.capacity()) break;
                // Rebuilds each sample with the same estimate, clamping and index steps as the
                // encoder, so both sides stay in step.
                int step = stepSizeTable[index];
                int estimate = step >> 3;
                if ((nibble & 4) != 0) estimate += step;
                if ((nibble & 2) != 0) estimate += step >> 1;
                if ((nibble & 1) != 0) estimate += step >> 2;
                predictor = (nibble & 8) != 0 ? predictor - estimate : predictor + estimate;
                if (predictor < Short.MIN_VALUE) predictor = Short.MIN_VALUE;
                if (predictor > Short.MAX_VALUE) predictor = Short.MAX_VALUE;
                index += indexAdjustTable[nibble];
                if (index < 0) index = 0;
                if (index > 88) index = 88;
                decoded.putShort((short) predictor);
            }
        }
        return decoded.array();
    }

    /**
     * Parses one JSON control message and dispatches on its action; unknown actions are ignored,
     * and parse or build errors are only logged. A version other than 2 sends a fatal
     * protocol_mismatch event and drops the writer (host) or the whole connection (listener, when
     * the writer is remoteLink).
     */
    public final void handleControlFrame(final BluetoothWriter writer, final String json) {
        try {
            final JSONObject message = new JSONObject(json);
            final int version = message.optInt("v", 1);
            if (version != PROTOCOL) {
                sendEvent(
                        "error",
                        new KeyValuePair<>(
                                "message",
                                "El otro teléfono usa una versión incompatible de MUX (protocolo v"
                                        + version + "). Actualízalo."
                        ),
                        new KeyValuePair<>("code", "protocol_mismatch"),
                        new KeyValuePair<>("fatal", true)
                );
                if (hostMode) {
                    removeListener(writer);
                } else if (remoteLink == writer) {
                    disconnectAll(true);
                }
                return;
            }
            final String action = message.optString("action");
            switch (action) {
                case "hello" -> {
                    // hello is answered with hello_ack on the same writer.
                    sendJson(writer, new JSONObject().put("v", PROTOCOL).put("action", "hello_ack").toString());
                }
                case "calibration_start" -> {
                    // The probe count is clamped to 0–128. Bytes and start time are reset, so
                    // recordCalibrationPacket begins fresh.
                    calibrationPacketsLeft = Math.max(0, Math.min(128, message.optInt("packets", 0)));
                    calibrationBytes = 0L;
                    calibrationStartMs = 0L;
                }
                case "calibration_result" -> {
                    // A missing kbps reads as 0.0, which adjustProfile maps to 8000 Hz. The ack
                    // reports the resulting sampleRate and the startup time in ms (75 frames →
                    // 3000 ms); it is broadcast to peers and shown locally.
                    final double kbps = message.optDouble("kbps", 0.0);
                    adjustProfile(kbps);
                    final JSONObject ack = new JSONObject()
                            .put("v", PROTOCOL)
                            .put("action", "calibration_complete")
                            .put("kbps", kbps)
                            .put("sampleRate", sampleRate)
                            .put("startupMs", startupFrames * 40);
                    broadcastJson(ack.toString());
                    sendEvent("message", new KeyValuePair<>("message", ack.toString()));
                }
                case "calibration_complete" ->
                        sendEvent("message", new KeyValuePair<>("message", json));
                case "audio_start" -> {
                    // Keep negotiated values inside the supported range.
                    final int requestedRate = Math.max(8_000, Math.min(16_000, message.optInt("sampleRate", sampleRate)));
                    final int requestedStartup = Math.max(25, Math.min(150, message.optInt("startupFrames", startupFrames)));
                    final boolean continuous = message.optBoolean("continuous", false);
                    startReceiverAudio(
                            requestedRate,
                            requestedStartup,
                            continuous,
                            message.optString("title", "audio"),
                            message.optString("id", ""),
                            message.optLong("durationMs", 0L),
                            message.optLong("positionMs", 0L)
                    );
                }
                case "audio_stop" -> stopAudio(true);
                case "audio_ready" -> sendEvent("message", new KeyValuePair<>("message", json));
                case "link_drift", "link_resumed", "link_rebuffer" ->
                        sendEvent("message", new KeyValuePair<>("message", json));
                case "remote_command" -> sendEvent("remote_command",
                        new KeyValuePair<>("command", message.optString("command")),
                        new KeyValuePair<>("positionMs", message.optLong("positionMs", 0L)));
                default -> {
                }
            }
        } catch (Exception failure) {
            // A malformed control frame is logged and ignored.
            Log.w("MuxRelay", "control frame rejected: "
                    + failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    /**
     * Prepares the listener's AudioTrack for a stream and starts the playback thread. Each
     * creation failure sends its own non-fatal error event and returns with no track.
     */
    public final void startReceiverAudio(
            final int requestedRate,
            final int requestedStartup,
            final boolean continuous,
            final String trackTitle,
            final String trackId,
            final long durationMs,
            final long positionMs
    ) {
        // A continuous stream at the same rate keeps the existing AudioTrack.
        final boolean reuseTrack = continuous && audioTrack != null && trackSampleRate == requestedRate;
        // For a new track, the old one is stopped without an event. A minimum buffer size of 0 or
        // less means the platform rejects this rate and format.
        if (!reuseTrack) {
            stopAudio(false);
            trackSampleRate = requestedRate;
            final int minimum = AudioTrack.getMinBufferSize(
                    requestedRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            if (minimum <= 0) {
                sendEvent(
                        "error",
                        new KeyValuePair<>("message", "Este teléfono no admite audio Bluetooth a " + requestedRate + " Hz."),
                        new KeyValuePair<>("code", "track_unsupported"),
                        new KeyValuePair<>("fatal", false)
                );
                return;
            }
            // At least 16 times the minimum and at least rate × 8 bytes, which is 4 s of mono
            // 16-bit audio; at 12,000 Hz that is 96,000 bytes or more.
            final int bufferSize = Math.max(minimum * 16, requestedRate * 8);
            final AudioTrack candidate;
            try {
                candidate = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(requestedRate)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } catch (final Exception failure) {
                sendEvent(
                        "error",
                        new KeyValuePair<>("message", "No se pudo iniciar el audio Bluetooth: " + failure.getMessage()),
                        new KeyValuePair<>("code", "track_failed"),
                        new KeyValuePair<>("fatal", false)
                );
                return;
            }
            // A built track can still be uninitialized; it is then released and reported.
            if (candidate.getState() != AudioTrack.STATE_INITIALIZED) {
                try { candidate.release(); } catch (Throwable ignored) {}
                sendEvent(
                        "error",
                        new KeyValuePair<>("message",
                                "El sistema de audio rechazó el enlace Bluetooth (" + requestedRate + " Hz)."),
                        new KeyValuePair<>("code", "track_uninitialized"),
                        new KeyValuePair<>("fatal", false)
                );
                return;
            }
            audioTrack = candidate;
        } else {
            // Reuse path: the running playback thread is interrupted and waited for, so only the
            // thread started below reads the queue. Queued frames and counters are cleared, and
            // the track is paused and flushed so no audio from the previous stream plays.
            final Thread previous = playbackThread;
            if (previous != null) {
                previous.interrupt();
                try {
                    previous.join();
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            frameQueue.clear();
            playedFrames = 0L;
            playedFramesMark = 0L;
            try {
                if (audioTrack != null) audioTrack.pause();
                if (audioTrack != null) audioTrack.flush();
            } catch (final Throwable ignored) {
            }
        }
        final AudioTrack activeTrack = audioTrack;
        if (activeTrack == null) return;

        // Per-stream counters and the stats window restart.
        bytesReceived = 0L;
        droppedFrames.set(0L);
        playedFrames = 0L;
        playedFramesMark = 0L;
        resetStats();
        acquireWakeLock("listener-audio");
        final AudioManager manager = audioManager;
        if (manager != null) {
            final int focusResult;
            // API 26 and later keep the AudioFocusRequest in audioFocusRequest so
            // abandonAudioFocus can return the same object; older versions use the listener-based
            // call. A refusal is only logged, and playback goes ahead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = ApiCompat.configureFocusRequest(ApiCompat.newFocusRequestBuilder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build())
                        .setOnAudioFocusChangeListener(audioFocusListener))
                        .build();
                focusResult = manager.requestAudioFocus(audioFocusRequest);
            } else {
                focusResult = manager.requestAudioFocus(
                        audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                );
            }
            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.w("MuxRelay", "audio focus not granted (" + focusResult
                        + "); relay audio may be ducked or interrupted");
            }
        }
        // Each startup frame is 40 ms of audio.
        final int requestedPrefillFrames = requestedStartup * requestedRate / 25;
        Log.i("MuxRelay", "receiver track rate=" + requestedRate
                + "Hz capacity_frames=" + activeTrack.getBufferSizeInFrames()
                + " prefill_frames=" + requestedPrefillFrames
                + " reuse=" + reuseTrack);
        // playing must be true before the thread starts, or writeTrack would exit at once.
        playing = true;
        playbackThread = AppUtils.startThread("mux-audio-playback", new AudioPlaybackTask(
                requestedRate,
                this,
                activeTrack,
                trackTitle,
                trackId,
                durationMs,
                positionMs,
                requestedPrefillFrames
        ));
    }

    /**
     * Writes pcm in blocking mode until all of it is written, the activity's track is replaced, or
     * playing is cleared. Returns true only when every byte was written. An exception, or a write
     * returning 0 or less, gives false.
     */
    public static final boolean writeTrack(
            final MainActivity activity,
            final AudioTrack track,
            final byte[] pcm
    ) {
        int offset = 0;
        while (offset < pcm.length && activity.audioTrack == track && activity.playing) {
            final int written;
            try {
                written = track.write(pcm, offset, pcm.length - offset, AudioTrack.WRITE_BLOCKING);
            } catch (Exception failure) {
                return false;
            }
            if (written <= 0) return false;
            offset += written;
            // One mono 16-bit frame is two bytes.
            activity.playedFrames += written / 2L;
        }
        return offset == pcm.length;
    }

    /**
     * Advancing the token and clearing audioActive happen even without notification. With
     * notifyListeners, audio_stop is broadcast and failures are ignored.
     */
    public final void stopSending(final boolean notifyListeners) {
        playbackToken.incrementAndGet();
        audioActive = false;
        if (!notifyListeners) return;
        try {
            broadcastJson(new JSONObject().put("v", PROTOCOL).put("action", "audio_stop").toString());
        } catch (Exception ignored) {
        }
    }

    public final void stopAudio(final boolean notifyEvent) {
        // Order matters here. playing is cleared and audioTrack set to null before release, so
        // writeTrack loops bound to the old track exit instead of writing to a released one.
        playing = false;
        frameQueue.clear();
        playedFrames = 0L;
        playedFramesMark = 0L;
        final AudioTrack track = audioTrack;
        audioTrack = null;
        trackSampleRate = 0;
        try {
            if (track != null) track.pause();
            if (track != null) track.flush();
            if (track != null) track.release();
        } catch (Throwable ignored) {
        }
        abandonAudioFocus();
        // The wake lock is released only if no send is active, since audioTrack is already null.
        releaseWakeLockIfIdle();
        if (notifyEvent) sendEvent("audio_stopped");
    }

    /**
     * On API 26 and later only a stored request can be abandoned, and the field is cleared either
     * way. Older versions abandon by listener.
     */
    public final void abandonAudioFocus() {
        final AudioManager manager = audioManager;
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioFocusRequest request = audioFocusRequest;
            if (request != null) {
                try {
                    ApiCompat.abandonFocusRequest(manager, request);
                } catch (Throwable ignored) {
                }
            }
            audioFocusRequest = null;
        } else {
            try {
                manager.abandonAudioFocus(audioFocusListener);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns early when a lock is already held, so the tag from the first acquisition stays. The
     * lock is not reference-counted, so one release frees it however often acquire ran. The 2-hour
     * timeout (7,200,000 ms) bounds it if it is never released.
     */
    public final void acquireWakeLock(final String reason) {
        final PowerManager.WakeLock current = wakeLock;
        if (current != null && current.isHeld()) return;
        final Object service = getSystemService(POWER_SERVICE);
        final PowerManager manager = service instanceof PowerManager ? (PowerManager) service : null;
        if (manager == null) return;
        try {
            final PowerManager.WakeLock lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mux:" + reason);
            lock.setReferenceCounted(false);
            lock.acquire(2L * 60L * 60L * 1000L);
            wakeLock = lock;
        } catch (Exception failure) {
            Log.w("MuxRelay", "wakelock unavailable: " + failure.getMessage());
        }
    }

    public final void releaseWakeLockIfIdle() { if (!audioActive && audioTrack == null) releaseWakeLock(); }

    /**
     * The field is cleared even if release throws.
     */
    public final void releaseWakeLock() {
        try {
            final PowerManager.WakeLock lock = wakeLock;
            if (lock != null && lock.isHeld()) lock.release();
        } catch (Exception ignored) {
        }
        wakeLock = null;
    }

    /**
     * Full teardown for both roles. generation is advanced first, so values held by running tasks
     * are stale before sockets close. Then sending and playback stop, discovery is cancelled, the
     * server socket, remote link, listeners and pending sockets are closed, and the maps are
     * cleared. The UI gets disconnected only when sendDisconnected is true.
     */
    public final void disconnectAll(final boolean sendDisconnected) {
        generation.incrementAndGet();
        hostMode = false;
        stopSending(false);
        stopAudio(false);
        try {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) adapter.cancelDiscovery();
        } catch (Throwable ignored) {
        }
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Throwable ignored) {
        }
        serverSocket = null;
        if (remoteLink != null) remoteLink.close();
        remoteLink = null;
        for (BluetoothWriter listener : new ArrayList<>(listeners.values())) listener.close();
        listeners.clear();
        for (BluetoothConnection pending : new ArrayList<>(pendingRequests.values())) {
            try {
                pending.socket.close();
            } catch (Exception ignored) {
            }
        }
        pendingRequests.clear();
        releaseWakeLock();
        abandonAudioFocus();
        if (sendDisconnected) sendEvent("disconnected");
    }

    /**
     * Builds a map holding type plus each pair whose value is not null; null-valued pairs are left
     * out. Dispatch goes through runOnUiThread, so any worker thread may call this.
     */
    public final void sendEvent(final String type, final KeyValuePair<String, ?>... values) {
        final Map<String, Object> event = new HashMap<>();
        event.put("type", type);
        for (final KeyValuePair<String, ?> value : values) {
            final Object rawValue = value.value;
            if (rawValue != null) event.put(value.key, rawValue);
        }
        runOnUiThread(new DispatchRunnable(this, 0, event));
    }

    /**
     * Falls back to a fixed placeholder when the name cannot be read, is null or is blank.
     */
    public static String deviceName(final BluetoothDevice device) {
        String name;
        try { name = device.getName(); } catch (Throwable ignored) { name = null; }
        if (name == null || name.isBlank()) name = "Dispositivo sin nombre";
        return name;
    }

    /**
     * True for phones and for handheld PC/PDA computers. Also true when the class cannot be read
     * or is null, so unknown devices are not filtered out.
     */
    public static boolean isAudioCapable(BluetoothDevice device) {
        final BluetoothClass deviceClass;
        try {
            deviceClass = device.getBluetoothClass();
        } catch (Throwable ignored) {
            return true;
        }
        if (deviceClass == null) return true;
        final int major = deviceClass.getMajorDeviceClass();
        return major == BluetoothClass.Device.Major.PHONE
                || (major == BluetoothClass.Device.Major.COMPUTER
                && deviceClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA);
    }

    /**
     * Downmixes interleaved 16-bit LE PCM to mono and converts from the source to the target rate
     * by averaging the source frames within each output frame's span. For example, 9,600 bytes of
     * stereo at 48,000 Hz is 2,400 frames; converted to 12,000 Hz it gives 600 frames, each the
     * mean of 4 source frames. Non-positive rates or channels, or input shorter than one frame,
     * give an empty array.
     */
    public static byte[] resamplePcm16(
            final int source,
            final int channels,
            final int target,
            final byte[] interleaved
    ) {
        if (source <= 0 || channels <= 0 || target <= 0) return new byte[0];
        final int sourceFrames = interleaved.length / (2 * channels);
        if (sourceFrames == 0) return new byte[0];
        final int targetFrames = (int) ((long) sourceFrames * target / source);
        if (targetFrames <= 0) return new byte[0];
        final ByteBuffer input = ByteBuffer.wrap(interleaved).order(ByteOrder.LITTLE_ENDIAN);
        final ByteBuffer output = ByteBuffer.allocate(targetFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int frame = 0; frame < targetFrames; frame++) {
            // start is clamped to the last source frame and end is at least start + 1, so
            // upsampling repeats a source frame instead of leaving an empty span.
            final int start = Math.max(0, Math.min(sourceFrames - 1, (int) ((long) frame * source / target)));
            final int end = Math.max(start + 1, Math.min(sourceFrames, (int) ((long) (frame + 1) * source / target)));
            int sum = 0;
            int count = 0;
            for (int candidate = start; candidate < end; candidate++) {
                int mono = 0;
                for (int channel = 0; channel < channels; channel++) {
                    mono += input.getShort((candidate * channels + channel) * 2);
                }
                // Each frame's channel sum is divided by the channel count before accumulating;
                // integer division truncates toward zero.
                sum += mono / channels;
                count++;
            }
            output.putShort((short) (count == 0 ? 0 : sum / count));
        }
        return output.array();
    }

    /**
     * Indexed by the 4-bit nibble. Both halves are equal, so the sign bit does not change the
     * step; magnitudes below 4 lower the index by 1.
     */
    public final int[] indexAdjustTable = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    /**
     * 89 entries at indexes 0–88, the range to which both coder loops clamp the index.
     */
    public final int[] stepSizeTable = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable-Bluetooth request is handled; it reports adapter_state with the current
        // enabled flag.
        if (requestCode != REQ_ENABLE_BT) return;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final boolean enabled = adapter != null && adapter.isEnabled();
        sendEvent("adapter_state", new KeyValuePair<>("enabled", enabled));
    }

    /**
     * Registered in onCreate for adapter and device broadcasts, and unregistered in onDestroy.
     */
    public final MultiplexReceiver bluetoothReceiver = new MultiplexReceiver(0, this);

    /**
     * The same instance is used to request and to abandon focus on older APIs, where abandoning
     * matches by listener.
     */
    public final AudioFocusListener audioFocusListener = new AudioFocusListener(0, this);

    /**
     * The start, called by the Flutter activity once created: method calls of the Dart side go to
     * ChannelHandler, and events reach the Dart side through relayHelper while it listens.
     */
    @Override
    public final void configureChannels() {
        setMethodCallHandler(METHOD_CHANNEL, new ChannelHandler(0, this));
        setStreamHandler(EVENT_CHANNEL, new StreamHandler() {
            @Override
            public void onListen(Object arguments, RelayHelper events) {
                relayHelper = events;
            }

            @Override
            public void onCancel(Object arguments) {
                relayHelper = null;
            }
        });
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Object audio = getSystemService(AUDIO_SERVICE);
        // Null when the service is not an AudioManager; focus requests and abandoning are then
        // skipped.
        audioManager = audio instanceof AudioManager ? (AudioManager) audio : null;
        // The flag prevents a second registration. API 33 and later register through ApiCompat.
        if (!receiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            if (Build.VERSION.SDK_INT >= 33) {
                ApiCompat.registerReceiverCompat(this, bluetoothReceiver, filter);
            } else {
                registerReceiver(bluetoothReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_BT_PERMS) return;
        // An empty result array, as after an interrupted dialog, counts as not granted.
        boolean granted = grantResults.length != 0;
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        sendEvent("permission_result", new KeyValuePair<>("granted", granted));
    }

    @Override
    public final void onDestroy() {
        // Teardown runs without a disconnected event. Unregister failures are ignored, and the
        // flag is cleared in either case.
        disconnectAll(false);
        if (receiverRegistered) {
            try { unregisterReceiver(bluetoothReceiver); } catch (Throwable ignored) {}
            receiverRegistered = false;
        }
        relayHelper = null;
        super.onDestroy();
    }
}
