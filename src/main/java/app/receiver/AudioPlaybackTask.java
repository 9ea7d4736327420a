/*
 * Plays one AudioTrack from the activity's shared frameQueue in three phases. First it waits until
 * enough audio is queued, then it pre-writes minFrames into the still-paused track, then it starts
 * the track and streams. Each loop rechecks that activity.audioTrack is still this track and that
 * activity.playing is set, so replacing the track or clearing the flag elsewhere ends the task; an
 * interrupt ends it too, without clearing the flag.
 * While streaming, an empty queue with half a second or less left in the track triggers a
 * rebuffer: pause, flush, refill to minFrames and restart. link_rebuffer and link_resumed notices
 * go to the UI and the remote link. A frame is counted as two bytes throughout.
 */
package app.receiver;

import android.media.AudioTrack;
import android.util.Log;

import com.example.frontend.MainActivity;

import java.util.concurrent.TimeUnit;

import common.KeyValuePair;

import core.Failure;

import errors.Errors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class AudioPlaybackTask implements Function0 {
    public final String id;
    public final int minFrames;
    public final MainActivity activity;
    public final String title;
    public final int sampleRate;
    public final AudioTrack track;
    public final long durationMs;
    public final long positionMs;

    public AudioPlaybackTask(int sampleRate, MainActivity activity, AudioTrack track, String title, String id, long durationMs, long positionMs, int minFrames) {
        this.sampleRate = sampleRate;
        this.activity = activity;
        this.track = track;
        this.title = title;
        this.id = id;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.minFrames = minFrames;
    }

    @Override
    public final Object invoke() {
        try {
            // Half a second of audio: below this the link is considered starved
            long rebufferFrames = this.sampleRate / 2;
            long waitedMs = 0L;
            Unit unit;
            // This loop repeats only while priming; every other path leaves through the break at
            // its end.
            while (true) {
                AudioTrack current = activity.audioTrack;
                unit = Unit.INSTANCE;
                if (current == track && activity.playing) {
                    int queued = 0;
                    // The live queue is iterated without removing anything; LinkedBlockingQueue's
                    // iterator is weakly consistent, so frames offered concurrently may or may not
                    // be counted.
                    for (byte[] frame : activity.frameQueue) {
                        queued = frame.length / 2 + queued;
                    }
                    // Polls every 10 ms. After more than 20000 ms (about 2000 polls) it gives up,
                    // and control reaches the code that clears playing.
                    if (queued < this.minFrames) {
                        Thread.sleep(10L);
                        waitedMs += 10L;
                        if (waitedMs > 20000L) {
                            Log.w("MuxRelay", "receiver priming timed out after " + waitedMs + "ms");
                            break;
                        }
                        continue;
                    }
                }
                // This is reached with enough audio queued or after the track changed or playing
                // cleared; only the first case proceeds to pre-fill.
                if (activity.audioTrack == track && activity.playing) {
                    while (true) {
                        long written = activity.playedFrames;
                        long targetFrames = this.minFrames;
                        // Pre-fill keeps writing until activity.playedFrames reaches minFrames. A
                        // poll that returns nothing after 500 ms just retries, and a false result
                        // from writeTrack abandons playback.
                        if (written < targetFrames && activity.audioTrack == track && activity.playing) {
                            byte[] frame = activity.frameQueue.poll(500L, TimeUnit.MILLISECONDS);
                            if (frame == null || MainActivity.writeTrack(activity, track, frame)) {
                                continue;
                            }
                            break;
                        }
                        long primedFrames = activity.playedFrames;
                        int queuedFrames = 0;
                        for (byte[] frame : activity.frameQueue) {
                            queuedFrames += frame.length / 2;
                        }
                        Log.i("MuxRelay", "receiver track primed frames=" + primedFrames + " queued_frames=" + queuedFrames);
                        if (activity.audioTrack == track && activity.playing) {
                            try {
                                BluetoothWriter link = activity.remoteLink;
                                if (link != null) {
                                    // Tells the remote side the receiver is primed. Send failures
                                    // are ignored so that local playback still starts.
                                    String ready = new JSONObject().put("v", MainActivity.PROTOCOL).put("action", "audio_ready").toString();
                                    activity.sendJson(link, ready);
                                }
                            } catch (Exception e) {
                            }
                            // The playback head is an unsigned 32-bit counter stored in an int;
                            // masking reads it unsigned, so a raw -1 becomes 4294967295. This
                            // value is the baseline for measuring consumption.
                            activity.playedFramesMark = track.getPlaybackHeadPosition() & 0xffffffffL;
                            try {
                                // A failure to start is not rethrown; streaming still begins.
                                track.play();
                            } catch (Throwable e) {
                                Errors.createFailure(e);
                            }
                            activity.sendEvent("audio_started", new KeyValuePair<>("title", this.title), new KeyValuePair<>("id", this.id), new KeyValuePair<>("durationMs", this.durationMs), new KeyValuePair<>("positionMs", this.positionMs), new KeyValuePair<>("sampleRate", this.sampleRate));
                            while (activity.audioTrack == track && activity.playing) {
                                byte[] chunk;
                                try {
                                    // The short 50 ms poll lets a drained queue be noticed
                                    // quickly. An interrupt returns without clearing playing.
                                    chunk = activity.frameQueue.poll(50L, TimeUnit.MILLISECONDS);
                                } catch (InterruptedException e) {
                                    return unit;
                                }
                                if (chunk == null) {
                                    // Frames the track has played since the baseline; a negative
                                    // value is clamped to 0.
                                    long consumed = (track.getPlaybackHeadPosition() & 0xffffffffL) - activity.playedFramesMark;
                                    if (consumed < 0L) {
                                        consumed = 0L;
                                    }
                                    // Buffered frames are those written minus those played. With
                                    // playedFrames 30000 and 10000 consumed, 20000 remain; at
                                    // 48000 Hz the threshold is 24000, so this case rebuffers.
                                    long buffered = activity.playedFrames - consumed;
                                    if (buffered < 0L) {
                                        buffered = 0L;
                                    }
                                    if (buffered <= rebufferFrames) {
                                        String rebufferMessage = new JSONObject().put("v", MainActivity.PROTOCOL).put("action", "link_rebuffer").toString();
                                        Log.w("MuxRelay", "receiver rebuffer: app_frames=" + activity.frameQueue.size());
                                        activity.sendEvent("message", new KeyValuePair<>("message", rebufferMessage));
                                        try {
                                            BluetoothWriter link = activity.remoteLink;
                                            if (link != null) {
                                                activity.sendJson(link, rebufferMessage);
                                            }
                                        } catch (Exception e) {
                                        }
                                        // playing is false only around pause and flush, then set
                                        // again, if the track is still the activity's, so the wait
                                        // and refill loops below can run. A stop during the flush
                                        // or any outside clear after it aborts the rebuffer.
                                        activity.playing = false;
                                        try {
                                            track.pause();
                                            track.flush();
                                        } catch (Throwable e) {
                                            Errors.createFailure(e);
                                        }
                                        // flush discards what was written, so the write counter
                                        // restarts at zero.
                                        activity.playedFrames = 0L;
                                        activity.playing = activity.audioTrack == track;
                                        // Uses the same 10 ms poll and 20 s limit as the initial
                                        // priming, but a timeout here still proceeds to refill
                                        // instead of ending playback.
                                        long waited = 0L;
                                        while (activity.playing) {
                                            int queuedAgain = 0;
                                            for (byte[] queuedChunk : activity.frameQueue) {
                                                queuedAgain += queuedChunk.length / 2;
                                            }
                                            if (queuedAgain >= this.minFrames) {
                                                break;
                                            }
                                            Thread.sleep(10L);
                                            waited += 10L;
                                            if (waited > 20000L) {
                                                break;
                                            }
                                        }
                                        refill:
                                        while (activity.playedFrames < targetFrames && activity.playing) {
                                            byte[] refillChunk;
                                            try {
                                                refillChunk = activity.frameQueue.poll(500L, TimeUnit.MILLISECONDS);
                                            } catch (InterruptedException e) {
                                                return unit;
                                            }
                                            if (refillChunk == null) {
                                                continue;
                                            }
                                            int offset = 0;
                                            while (offset < refillChunk.length && activity.playing) {
                                                int write;
                                                try {
                                                    // A zero or negative result, or an exception,
                                                    // leaves the whole refill through the label.
                                                    write = track.write(refillChunk, offset, refillChunk.length - offset, AudioTrack.WRITE_BLOCKING);
                                                    if (write <= 0) {
                                                        break refill;
                                                    }
                                                } catch (Exception e) {
                                                    break refill;
                                                }
                                                offset += write;
                                                // Bytes are converted to frames: a 960-byte write
                                                // adds 480.
                                                activity.playedFrames = write / 2L + activity.playedFrames;
                                            }
                                            // A partly written chunk means playing was cleared
                                            // mid-chunk, so refilling stops.
                                            if (offset != refillChunk.length) {
                                                break;
                                            }
                                        }
                                        if (activity.playing) {
                                            // A new baseline is taken after the flush, so frames
                                            // played before the rebuffer are not subtracted from
                                            // the new playedFrames count.
                                            activity.playedFramesMark = track.getPlaybackHeadPosition() & 0xffffffffL;
                                            String resumed = new JSONObject().put("v", MainActivity.PROTOCOL).put("action", "link_resumed").toString();
                                            Object result;
                                            try {
                                                track.play();
                                                result = unit;
                                            } catch (Throwable e) {
                                                result = Errors.createFailure(e);
                                            }
                                            // If the value produced from the caught play failure
                                            // is a Failure, playing is cleared and the continue
                                            // re-tests the streaming loop, which then exits.
                                            if (result instanceof Failure) {
                                                activity.playing = false;
                                                continue;
                                            }
                                            activity.sendEvent("message", new KeyValuePair<>("message", resumed));
                                            try {
                                                BluetoothWriter link = activity.remoteLink;
                                                if (link != null) {
                                                    activity.sendJson(link, resumed);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                    // After a rebuffer, or when enough is still buffered, go back
                                    // to polling.
                                    continue;
                                }
                                // A false result from writeTrack ends the task without clearing
                                // playing.
                                if (!MainActivity.writeTrack(activity, track, chunk)) {
                                    return unit;
                                }
                            }
                            return unit;
                        }
                        break;
                    }
                }
                break;
            }
            // This is reached after a priming timeout, a failed pre-write, or the track changing
            // before start. Only the first two clear playing: a track that replaced this one
            // keeps it.
            if (activity.audioTrack == track) activity.playing = false;
            return unit;
        } catch (InterruptedException interrupted) {
            // An interrupted sleep or poll ends the task, as in the streaming loop.
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // JSONObject.put's exception is checked; it is rethrown unchecked through the
            // Function0 signature.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
