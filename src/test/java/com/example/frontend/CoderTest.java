/*
 * Checks the relay's ADPCM path and its resampler. sendAdpcm must split PCM into chunks of at most
 * 480 samples and queue each one as a frame on the registered writer, and decodeAdpcm must restore
 * each chunk closely. resamplePcm16 must downmix, average and repeat frames, and return nothing
 * for too-short input or a zero source rate.
 */
package com.example.frontend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import app.receiver.BluetoothWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** The ADPCM coder and the resampler that the relay rests on. */
@RunWith(RobolectricTestRunner.class)
public class CoderTest {
    /**
     * Packs the samples as 16-bit little-endian PCM, low byte first, which is the layout that the
     * coder and the resampler read.
     */
    static byte[] pcm(short... samples) {
        final ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) buffer.putShort(sample);
        return buffer.array();
    }

    @Test
    public void codedChunksDecodeBackCloseToTheirInput() throws IOException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered under address A, this writer collects sendAdpcm's frames in its outgoing
        // queue, where the test reads them back.
        final BluetoothWriter writer = new BluetoothWriter(Shadow.newInstanceOf(BluetoothSocket.class), "A", "a");
        activity.listeners.put("A", writer);
        // 60 ms at 12 kHz: one full 40 ms chunk of 480 samples, then 240, then a lone byte.
        final short[] samples = new short[720];
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (6_000 * Math.sin(2 * Math.PI * 300 * i / 12_000.0));
        // The copy appends one zero byte, 1441 bytes in all; that half sample makes no frame, so
        // only two frames come out.
        final byte[] input = Arrays.copyOf(pcm(samples), samples.length * 2 + 1);
        activity.sendAdpcm(input);

        assertEquals(2, writer.outgoing.size());
        int offset = 0;
        for (int count : new int[]{480, 240}) {
            final byte[] frame = writer.outgoing.poll();
            // Frame size is 5 + 5 + count / 2, with four bits per sample: 480 samples give 250
            // bytes and 240 give 130.
            assertEquals(5 + 5 + count / 2, frame.length);
            assertEquals(3, frame[4]);
            final byte[] packet = Arrays.copyOfRange(frame, 4, frame.length);
            final ByteBuffer decoded = ByteBuffer.wrap(activity.decodeAdpcm(packet, packet.length - 1))
                    .order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(count * 2, decoded.capacity());
            // The first decoded sample must match the input exactly, not just closely.
            assertEquals(samples[offset], decoded.getShort(0));
            long error = 0;
            for (int i = 0; i < count; i++) error += Math.abs(decoded.getShort(2 * i) - samples[offset + i]);
            // A mean absolute error under 300 is 5% of the tone's 6000 amplitude.
            assertTrue("mean error " + error / count, error / count < 300);
            offset += count;
        }
        assertEquals(0, activity.decodeAdpcm(new byte[4], 4).length);
    }

    @Test
    public void resamplerDownmixesAndAveragesSourceFrames() {
        // 48 kHz stereo to 12 kHz: a quarter of the frames, each the mean of four mono frames.
        final byte[] stereo = pcm((short) 100, (short) 300, (short) 200, (short) 200, (short) 0, (short) 0,
                (short) -40, (short) 40, (short) 1_000, (short) 3_000, (short) 5, (short) 6,
                (short) -7, (short) -8, (short) 9, (short) 10);
        // Two output frames. The first eight samples sum to 800, and 800 / 8 = 100. The next eight
        // sum to 4015, and 4015 / 8 = 501.875, expected as 501.
        assertArrayEquals(pcm((short) 100, (short) 501),
                MainActivity.resamplePcm16(48_000, 2, 12_000, stereo));
        // Upsampling repeats a source frame.
        assertArrayEquals(pcm((short) 7, (short) 7, (short) -9, (short) -9),
                MainActivity.resamplePcm16(8_000, 1, 16_000, pcm((short) 7, (short) -9)));
        // Three bytes are less than one 4-byte stereo frame.
        assertEquals(0, MainActivity.resamplePcm16(48_000, 2, 12_000, new byte[3]).length);
        assertEquals(0, MainActivity.resamplePcm16(0, 2, 12_000, stereo).length);
    }
}
