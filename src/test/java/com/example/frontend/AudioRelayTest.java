/*
 * Runs the audio relay between two simulated phones under Robolectric. A raw-PCM tone is
 * registered as an extractor track and started on the host through startAudioRelay, then passed
 * through a copying decoder. Every write to the listener's AudioTrack is captured by a data
 * listener. The tests compare the heard samples with the source and cover stopping, errors, a
 * listener accepted mid-track and audio-focus changes. They also check how the listener handles a
 * new audio_start while a playback is running or prefilling.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The main job: a track started on the host's channel is heard on the listener's AudioTrack. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRelayTest.TimedExtractor.class)
public class AudioRelayTest {
    static final int RATE = 48_000;
    static final int CHANNELS = 2;
    /**
     * AMPLITUDE is the tone's peak, and it also sets the allowed mean error of one twentieth of
     * it, which is 400.
     */
    static final int AMPLITUDE = 8_000;

    /** Robolectric's extractor, with each sample stamped by its place in the track. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Bytes of the samples already advanced past; getSampleTime turns this total into a
         * timestamp.
         */
        private long readBytes;
        private int lastRead;

        @Implementation
        @Override
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Kept so that advance can add the size just read. A negative result, at the end of
            // the track, adds nothing.
            lastRead = super.readSampleData(buffer, offset);
            return lastRead;
        }

        @Implementation
        @Override
        protected boolean advance() {
            readBytes += Math.max(0, lastRead);
            return super.advance();
        }

        @Implementation
        protected long getSampleTime() {
            // One second is 48,000 × 2 × 2 = 192,000 bytes. After one 7,680-byte buffer the time
            // is 7,680 × 1,000,000 / 192,000 = 40,000 µs.
            return readBytes * 1_000_000L / (RATE * CHANNELS * 2);
        }
    }

    /**
     * Every byte written to any AudioTrack. It is guarded by its own lock because the listener
     * runs on whichever thread writes the track.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final List<AudioFormat> formats = new ArrayList<>();
    TwoPhones phones;

    /**
     * 7,680 bytes hold 1,920 stereo 16-bit frames, which is 40 ms at 48 kHz, the same step the
     * extractor's timestamps take.
     */
    @Before
    public void setUp() {
        // A decoder that copies raw PCM through, 40 ms a buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(7_680, 7_680, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                formats.add(format);
            }
        });
        phones = new TwoPhones();
    }

    /** A 440 Hz tone, the same on both channels, 48 kHz stereo, stored as a file track. */
    static byte[] tone(String path, double seconds) {
        // Four seconds give 192,000 frames, or 768,000 bytes.
        final int frames = (int) (RATE * seconds);
        final ByteBuffer pcm = ByteBuffer.allocate(frames * CHANNELS * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            final short sample = (short) Math.round(AMPLITUDE * Math.sin(2 * Math.PI * 440 * i / RATE));
            // Both channels get the same sample, so reading one channel later equals the stereo
            // mean.
            for (int channel = 0; channel < CHANNELS; channel++) pcm.putShort(sample);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, RATE, CHANNELS), pcm.array());
        return pcm.array();
    }

    Phone.Reply relay(String path, long positionMs) {
        // The title, id and 4,000 ms duration are fixed. positionMs passes through, and
        // audio_started reports both numbers as longs.
        return phones.host.call("startAudioRelay", Map.of("url", "file://" + path, "title", "Tone", "id", "t1",
                "durationMs", 4_000, "positionMs", positionMs));
    }

    @Test
    public void relayedTrackPlaysOnTheListener() {
        phones.join();
        final byte[] source = tone("/music/tone.pcm", 4);
        assertNull(relay("/music/tone.pcm", 0).value);
        // The listener reports 12,000 Hz, a quarter of the 48,000 Hz source.
        assertEquals(Map.of("type", "audio_started", "title", "Tone", "id", "t1", "durationMs", 4_000L,
                "positionMs", 0L, "sampleRate", 12_000), phones.listener.await("audio_started"));
        // Waiting for audio_stopped means the whole track has been played before the bytes are
        // read.
        phones.listener.await("audio_stopped");

        final ByteBuffer heard;
        synchronized (played) {
            // Copied under the lock so that no write lands while the buffer is read.
            heard = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            for (AudioFormat format : formats) {
                // Every write is 12 kHz mono 16-bit, so the stereo source was downmixed and its
                // rate cut by four.
                assertEquals(12_000, format.getSampleRate());
                assertEquals(AudioFormat.CHANNEL_OUT_MONO, format.getChannelMask());
                assertEquals(AudioFormat.ENCODING_PCM_16BIT, format.getEncoding());
            }
        }
        // Each 12 kHz sample is the mean of four 48 kHz frames of the source.
        final ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        // 768,000 bytes / 4 bytes per frame = 192,000 frames, and / 4 = 48,000 expected samples.
        final int expected = source.length / (CHANNELS * 2) / 4;
        final int heardSamples = heard.capacity() / 2;
        // Up to a tenth fewer samples, at least 43,201, are allowed, but never more than 48,000.
        assertTrue("heard " + heardSamples + " of " + expected, heardSamples > expected * 0.9 && heardSamples <= expected);
        long error = 0;
        for (int i = 0; i < heardSamples; i++) {
            int mean = 0;
            // Reads the first channel of frames 4i to 4i+3. The mean is divided with integer
            // division below.
            for (int frame = 4 * i; frame < 4 * i + 4; frame++) mean += input.getShort(frame * CHANNELS * 2);
            error += Math.abs(heard.getShort(2 * i) - mean / 4);
        }
        // The mean absolute error must stay under 400, which is 5% of the 8,000 peak.
        assertTrue("mean error " + error / heardSamples, error / heardSamples < AMPLITUDE / 20);
    }

    @Test
    public void stopAudioRelayStopsTheListenerAndTheSending() {
        phones.join();
        // Ten seconds, so the relay is still running when the stop arrives.
        tone("/music/long.pcm", 10);
        relay("/music/long.pcm", 0);
        phones.listener.await("audio_started");
        assertNull(phones.host.call("stopAudioRelay").value);
        phones.listener.await("audio_stopped");
        // Stopping clears the listener's track and the host's active flag.
        assertNull(phones.listener.activity.audioTrack);
        assertFalse(phones.host.activity.audioActive);
        // The listener's frame count is unchanged after thirty Phone.tick calls, which shows the
        // host sends nothing more.
        final int sent = phones.toListener.size();
        for (int i = 0; i < 30; i++) Phone.tick();
        assertEquals(sent, phones.toListener.size());
    }

    @Test
    public void relayErrorsReachTheSink() {
        tone("/music/tone.pcm", 1);
        relay("/music/tone.pcm", 0);
        // Starting before any phone has joined reports a non-fatal no_listeners error.
        assertEquals(false, phones.host.awaitError("no_listeners").get("fatal"));
        phones.join();
        // A map without a url is answered with the invalid_url code on the call itself.
        assertEquals("invalid_url", phones.host.call("startAudioRelay", Map.of("title", "Tone")).code);
        // An http url with no audio fails later. relay_failed comes through the sink, the listener
        // still gets audio_stopped, and the host ends inactive.
        phones.host.call("startAudioRelay", Map.of("url", "http://localhost/no-audio"));
        assertEquals(false, phones.host.awaitError("relay_failed").get("fatal"));
        phones.listener.await("audio_stopped");
        assertFalse(phones.host.activity.audioActive);
    }

    @Test
    public void listenerAcceptedMidTrackGetsTheCurrentPosition() throws Exception {
        phones.join();
        tone("/music/long.pcm", 10);
        relay("/music/long.pcm", 2_000);
        // Waits until the first listener has been sent audio_start, then lets the track run for
        // fifty ticks.
        TwoPhones.awaitSent(phones.toListener, "\"action\":\"audio_start\"");
        for (int i = 0; i < 50; i++) Phone.tick();

        final String late = "12:34:56:78:9A:BC";
        // A second device connects to the host's server socket through the shadow. The host raises
        // listener_request, and acceptListener answers true.
        final BluetoothSocket lateSide = shadowOf(phones.host.activity.serverSocket)
                .deviceConnected(TwoPhones.device(late, "Late phone"));
        phones.host.await("listener_request");
        assertEquals(true, phones.host.call("acceptListener", Map.of("address", late)).value);
        // Reads what the host writes to the late phone's socket.
        final DataInputStream wire = new DataInputStream(shadowOf(lateSide).getOutputStreamSink());
        // The late phone's writer starts before its audio_start is sent, so audio frames (type 3) may come first.
        final byte[][] frame = new byte[1][];
        // Each frame is a four-byte big-endian length, then a payload whose first byte is its
        // type. Frames of other types are skipped until a type-1 frame arrives.
        Phone.until(() -> {
            try {
                if (wire.available() < 5) return false;
                frame[0] = new byte[wire.readInt()];
                wire.readFully(frame[0]);
                return frame[0][0] == 1;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, "a message frame for the late phone");
        // The rest of the type-1 payload, after the type byte, is UTF-8 JSON.
        final JSONObject start = new JSONObject(new String(frame[0], 1, frame[0].length - 1, StandardCharsets.UTF_8));
        assertEquals("audio_start", start.getString("action"));
        assertTrue(start.getBoolean("continuous"));
        assertEquals(25, start.getInt("startupFrames"));
        assertEquals("Tone", start.getString("title"));
        // continuous is true and the position is past the 2,000 ms start, so the late phone joins
        // where the track now is.
        assertTrue(start.toString(), start.getLong("positionMs") > 2_000);
        phones.host.call("stopAudioRelay");
    }

    @Test
    public void focusChangesPauseStopAndResumeTheListener() {
        phones.join();
        tone("/music/long.pcm", 10);
        relay("/music/long.pcm", 0);
        phones.listener.await("audio_started");
        final AudioTrack track = phones.listener.activity.audioTrack;
        // The listener that the listener phone registered with its last focus request.
        final AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(phones.listener.activity.audioManager).getLastAudioFocusRequest().listener;

        // A transient loss pauses the same track and emits focus_lost with reason transient.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("transient", phones.listener.await("focus_lost").get("reason"));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        // Regaining focus resumes that same track.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        phones.listener.await("focus_gained");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss queues audio_stopped before focus_lost and releases the track.
        assertEquals(List.of("audio_stopped", "focus_lost"), phones.listener.types());
        assertEquals("loss", phones.listener.await("focus_lost").get("reason"));
        assertNull(phones.listener.activity.audioTrack);
        phones.host.call("stopAudioRelay");
    }

    /** The host tells the listener a stream starts: 12 kHz, one second of startup buffer. */
    void announce(String title, boolean continuous) {
        // Broadcasts audio_start straight from the host activity, without startAudioRelay, so the
        // listener's handling can be driven alone. Only title and continuous vary.
        phones.host.activity.broadcastJson("{\"v\":2,\"action\":\"audio_start\",\"sampleRate\":12000,"
                + "\"startupFrames\":25,\"continuous\":" + continuous + ",\"title\":\"" + title + "\"}");
    }

    @Test
    public void trackStartedWhileTheLastOneIsPrefillingPlays() {
        phones.join();
        final MainActivity listener = phones.listener.activity;
        announce("First", false);
        // Waits for the first track before any audio is sent.
        Phone.until(() -> listener.audioTrack != null, "a first track");
        final AudioTrack first = listener.audioTrack;
        // Holding what the track hears keeps the first task inside a pre-fill write, as a full
        // track's blocking write would, while the second track starts.
        synchronized (played) {
            phones.host.activity.sendAdpcm(new byte[28_800]);
            // Waits until 29 frames are queued, the pre-fill point at which the first task is
            // held.
            Phone.until(() -> listener.frameQueue.size() == 29, "a pre-fill write");
            announce("Second", false);
            // The second start has to replace the track and set playing while the first task is
            // still held. Leaving the lock then lets the first task go on.
            Phone.until(() -> listener.audioTrack != first && listener.audioTrack != null && listener.playing,
                    "a second track");
        }
        // More data lets the second track start and report its own title.
        phones.host.activity.sendAdpcm(new byte[28_800]);
        assertEquals("Second", phones.listener.await("audio_started").get("title"));
    }

    @Test
    public void continuousStartEndsTheRunningPlayback() {
        phones.join();
        // Playback threads that existed before this test, so that only the new ones are counted.
        final Set<Thread> earlier = Phone.threads("mux-audio-playback");
        announce("First", false);
        phones.host.activity.sendAdpcm(new byte[28_800]);
        assertEquals("First", phones.listener.await("audio_started").get("title"));
        final Set<Thread> first = Phone.threads("mux-audio-playback");
        first.removeAll(earlier);
        // Exactly one playback thread belongs to the first track.
        assertEquals(1, first.size());
        final AudioTrack track = phones.listener.activity.audioTrack;

        announce("Second", true);
        phones.host.activity.sendAdpcm(new byte[28_800]);
        assertEquals("Second", phones.listener.await("audio_started").get("title"));
        // A continuous start keeps the same AudioTrack, and the first playback thread has ended.
        assertSame(track, phones.listener.activity.audioTrack);
        for (Thread thread : first) assertFalse(thread.isAlive());
    }
}
