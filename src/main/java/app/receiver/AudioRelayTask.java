/*
 * Decodes one audio source with MediaExtractor and MediaCodec and relays it in real time through
 * the MainActivity. It announces the stream with an audio_start JSON message, resamples each
 * decoded PCM buffer toward activity.sampleRate, waits until the buffer is due and passes it to
 * sendAdpcm. Every loop pass and cleanup step compares session with activity.playbackToken, so a
 * newer playback or a cleared audioActive stops this task without touching state a later task
 * owns. Cleanup always frees the codec and extractor.
 */
package app.receiver;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.example.frontend.MainActivity;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Objects;

import common.KeyValuePair;

import errors.Errors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class AudioRelayTask implements Function0 {
    public final MainActivity activity;
    /**
     * When true, the start message asks for 25 startup frames instead of activity.startupFrames.
     */
    public final boolean continuous;
    public final String title;
    public final String mediaId;
    public final long durationMs;
    public final long positionMs;
    public final String source;
    /**
     * Playback token captured at creation. The task is current only while this equals
     * activity.playbackToken.get().
     */
    public final long session;

    public AudioRelayTask(MainActivity activity, boolean continuous, String title, String mediaId, long durationMs,
                          long positionMs, String source, long session) {
        this.activity = activity;
        this.continuous = continuous;
        this.title = title;
        this.mediaId = mediaId;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.source = source;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            String startJson = new JSONObject()
                    .put("v", MainActivity.PROTOCOL)
                    .put("action", "audio_start")
                    .put("sampleRate", activity.sampleRate)
                    .put("startupFrames", continuous ? 25 : activity.startupFrames)
                    .put("continuous", continuous)
                    .put("codec", "ima_adpcm")
                    .put("title", title)
                    .put("id", mediaId)
                    .put("durationMs", durationMs)
                    .put("positionMs", positionMs)
                    .toString();

            // The start message goes out before the source is opened, so a failure while opening
            // still ends with audio_stop for a current session.
            activity.broadcastJson(startJson);
            extractor = new MediaExtractor();

            // A file URI is opened by its local path. Any other string is handed to the extractor
            // as a remote source with a request header.
            Uri parsed = Uri.parse(source);
            if (Objects.equals(parsed.getScheme(), "file")) {
                String path = parsed.getPath();
                if (path == null) {
                    throw new IllegalArgumentException("Ruta local de audio inválida");
                }
                extractor.setDataSource(path);
            } else {
                extractor.setDataSource(source, Collections.singletonMap("User-Agent", "Mozilla/5.0 (Android)"));
            }

            // Only the first track whose MIME type starts with audio/ is decoded. If there is
            // none, -1 remains and becomes an IllegalStateException.
            int firstAudioTrack = -1;
            for (int idx = 0; idx < extractor.getTrackCount(); idx++) {
                String mime = extractor.getTrackFormat(idx).getString("mime");
                if (mime != null && mime.startsWith("audio/")) {
                    firstAudioTrack = idx;
                    break;
                }
            }

            if (firstAudioTrack < 0) {
                throw new IllegalStateException("La fuente no contiene audio");
            }

            MediaFormat format = extractor.getTrackFormat(firstAudioTrack);
            String mime = format.getString("mime");
            if (mime == null) {
                throw new IllegalStateException("Codec de audio desconocido");
            }
            extractor.selectTrack(firstAudioTrack);

            // The extractor seeks in microseconds, so 1500 ms becomes 1,500,000 and lands on the
            // nearest sync sample. A failed seek does not abort the relay.
            if (positionMs > 0) {
                try {
                    extractor.seekTo(positionMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } catch (Throwable th) {
                    Errors.createFailure(th);
                }
            }

            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            int inRate = format.getInteger("sample-rate");
            int inChannels = format.getInteger("channel-count");
            long startRealtimeMs = SystemClock.elapsedRealtime();
            activity.playbackStartMs = startRealtimeMs;

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean inputEos = false;
            boolean outputEos = false;
            // Presentation time of the first decoded buffer, used as time zero for pacing. It
            // stays null until a non-empty buffer arrives.
            Long firstPts = null;

            // Runs until the decoder reports end of stream or this session stops being current.
            // Each pass feeds at most one input buffer and drains at most one output buffer, and
            // each waits up to 10 ms.
            while (activity.audioActive && session == activity.playbackToken.get() && !outputEos) {
                if (!inputEos) {
                    int inIndex = codec.dequeueInputBuffer(10_000L);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = codec.getInputBuffer(inIndex);
                        Objects.requireNonNull(inputBuffer);
                        int sizeRead = extractor.readSampleData(inputBuffer, 0);
                        // A negative read means the extractor has no more samples. An empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush, and no input is queued
                        // after that.
                        if (sizeRead < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEos = true;
                        } else {
                            long pts = extractor.getSampleTime();
                            codec.queueInputBuffer(inIndex, 0, sizeRead, pts, 0);
                            extractor.advance();
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(bufferInfo, 10_000L);
                // A format change carries no buffer, so nothing is released. The new rate and
                // channel count feed later resampling calls.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    Objects.requireNonNull(outFormat, "getOutputFormat(...)");
                    inRate = outFormat.getInteger("sample-rate");
                    inChannels = outFormat.getInteger("channel-count");
                    continue;
                }

                if (outIndex < 0) {
                    continue;
                }

                if (bufferInfo.size > 0) {
                    ByteBuffer outBuffer = codec.getOutputBuffer(outIndex);
                    Objects.requireNonNull(outBuffer);

                    outBuffer.position(bufferInfo.offset);
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] pcm = new byte[bufferInfo.size];
                    outBuffer.get(pcm);

                    // The decoder's current rate and channel count go into resamplePcm16 along
                    // with activity.sampleRate. Its result is what sendAdpcm receives.
                    byte[] out = MainActivity.resamplePcm16(inRate, inChannels, activity.sampleRate, pcm);

                    long baseFirstPts;
                    if (firstPts == null) {
                        baseFirstPts = bufferInfo.presentationTimeUs;
                        firstPts = baseFirstPts;
                    } else {
                        baseFirstPts = firstPts;
                    }

                    // Pace output in real time against the first decoded timestamp.
                    long targetMs = activity.playbackStartMs
                            + Math.max(0L, (bufferInfo.presentationTimeUs - baseFirstPts) / 1000L);
                    // Example: with a start of 1000 ms, a first pts of 5,000,000 µs and this pts
                    // of 5,020,000 µs, the target is 1020 ms. At 1012 ms the thread sleeps 8 ms,
                    // while a late buffer is sent at once.
                    long waitMs = targetMs - SystemClock.elapsedRealtime();
                    if (waitMs > 0L) {
                        Thread.sleep(waitMs);
                    }

                    // Checked again because playback may have stopped or been replaced during the
                    // sleep.
                    if (activity.audioActive && session == activity.playbackToken.get()) {
                        activity.sendAdpcm(out);
                    }
                }

                // The end flag is read before the buffer is released. Every dequeued buffer is
                // released, empty or not.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEos = true;
                }
                codec.releaseOutputBuffer(outIndex, false);
            }
        } catch (Exception e) {
            // Errors, including an interrupted sleep, are reported only for a current session, so
            // a stop or replacement that breaks decoding raises no event. The reported error is
            // non-fatal.
            if (activity.audioActive && session == activity.playbackToken.get()) {
                Log.w("MuxRelay", "relay failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                activity.sendEvent("error",
                        new KeyValuePair<>("message", "No se pudo retransmitir esta canción: " + e.getMessage()),
                        new KeyValuePair<>("code", "relay_failed"),
                        new KeyValuePair<>("fatal", false));
            }
        } finally {
            // Only the current session may clear audioActive, so a superseded task cannot switch
            // off the playback that replaced it.
            if (session == activity.playbackToken.get()) {
                activity.audioActive = false;
            }
            activity.profileRate = activity.sampleRate;
            if (codec != null) {
                try {
                    try {
                        codec.stop();
                    } finally {
                        codec.release();
                    }
                } catch (Exception ignored) {
                }
            }
            if (extractor != null) {
                try {
                    extractor.release();
                } catch (Exception ignored) {
                }
            }

            // audio_stop and the wake-lock release happen only for a still-current session, after
            // the codec and extractor are freed.
            if (session == activity.playbackToken.get() && !activity.audioActive) {
                try {
                    String stopJson = new JSONObject()
                            .put("v", MainActivity.PROTOCOL)
                            .put("action", "audio_stop")
                            .toString();
                    activity.broadcastJson(stopJson);
                } catch (Exception ignored) {
                }
                activity.releaseWakeLockIfIdle();
            }

            // A deferred profile change starts calibration only when nothing is playing, hosting
            // is on and at least one listener exists. The flag is cleared first, so calibration
            // starts only once.
            if (activity.profileChangePending
                    && !activity.audioActive
                    && activity.hostMode
                    && !activity.listeners.isEmpty()) {
                activity.profileChangePending = false;
                activity.startCalibration();
            }
        }

        return Unit.INSTANCE;
    }
}
