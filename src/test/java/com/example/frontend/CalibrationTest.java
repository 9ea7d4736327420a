/*
 * Tests connection calibration on simulated phones. Calibration is refused until the host has an
 * accepted listener. Its calibration_complete message is shown on the host and sent unchanged to
 * the listener, and the sample rate it picks is carried by the next relayed track. A calibration
 * asked for while a track plays gets a non-fatal calibration_busy error and waits in
 * profileChangePending until the track is over. The kbps-to-rate thresholds are checked on
 * adjustProfile directly, and media reads go through AudioRelayTest's TimedExtractor shadow.
 */
package com.example.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** calibrateConnection measures the link between two phones and picks the sample rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRelayTest.TimedExtractor.class)
public class CalibrationTest {
    @Test
    public void calibrationNeedsAHostWithAListener() {
        final TwoPhones phones = new TwoPhones();
        assertEquals("not_host", phones.listener.call("calibrateConnection").code);
        // connect() leaves the listener waiting for acceptance, so the host still answers not_host
        // until join() accepts it.
        phones.connect();
        assertEquals("not_host", phones.host.call("calibrateConnection").code);
    }

    @Test
    public void calibrationPicksTheRateThatBothSinksAndTheNextTrackGet() throws Exception {
        final TwoPhones phones = new TwoPhones().join();
        phones.host.call("calibrateConnection");
        final JSONObject complete = new JSONObject((String) phones.host.await("message").get("message"));
        assertEquals("calibration_complete", complete.getString("action"));
        // 48 probes of 1029 bytes arrive within the app's clock's first ticks: far above 180 kbps.
        assertTrue(complete.getDouble("kbps") >= 180);
        assertEquals(16_000, complete.getInt("sampleRate"));
        assertEquals(3_000, complete.getInt("startupMs"));
        // The listener must receive the very same JSON text that the host reported.
        assertEquals(complete.toString(), phones.listener.await("message").get("message"));

        phones.host.call("startAudioRelay", Map.of("url", "http://localhost/next"));
        // Passes once the bytes sent to the listener hold the calibrated rate, so the next track
        // is announced at 16 kHz.
        TwoPhones.awaitSent(phones.toListener, "\"sampleRate\":16000");
    }

    @Test
    public void calibrationDuringATrackRunsAfterIt() throws Exception {
        // A raw-audio decoder that copies each input buffer to its output, so the track's samples
        // pass through unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
                new ShadowMediaCodec.CodecConfig(7_680, 7_680, (in, out) -> out.put(in)));
        AudioRelayTest.tone("/music/short.pcm", 1);
        final TwoPhones phones = new TwoPhones().join();
        phones.host.call("startAudioRelay", Map.of("url", "file:///music/short.pcm"));
        phones.host.call("calibrateConnection");
        assertEquals(false, phones.host.awaitError("calibration_busy").get("fatal"));
        // The calibration is queued, not dropped: this flag holds it until the track ends.
        assertTrue(phones.host.activity.profileChangePending);
        final JSONObject complete = new JSONObject((String) phones.host.await("message").get("message"));
        assertEquals("calibration_complete", complete.getString("action"));
        assertFalse(phones.host.activity.profileChangePending);
        assertFalse(phones.host.activity.audioActive);
    }

    @Test
    public void measuredKbpsPicksTheRateAtItsThresholds() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each kbps sits on or just below a threshold: 84.9 gives 8 kHz, 85 and 179.9 give 12 kHz,
        // and 180 gives 16 kHz.
        final double[] kbps = {84.9, 85, 179.9, 180};
        final int[] rates = {8_000, 12_000, 12_000, 16_000};
        for (int i = 0; i < kbps.length; i++) {
            activity.adjustProfile(kbps[i]);
            assertEquals(kbps[i] + " kbps", rates[i], activity.sampleRate);
        }
        // While a track is sent, another rate waits for the next track.
        activity.audioActive = true;
        // 50 kbps would pick 8 kHz, but the rate left by the 180 kbps step stays at 16 kHz and the
        // change is only marked pending.
        activity.adjustProfile(50);
        assertEquals(16_000, activity.sampleRate);
        assertTrue(activity.profileChangePending);
    }
}
