/*
 * Reacts to Android audio focus changes for one of two owners chosen by kind: a MainActivity whose
 * relay AudioTrack is ducked, paused, stopped or resumed, or an A1_2 object that is told about
 * every change. Each branch casts target without a check, so target must match kind.
 */
package app.receiver;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.example.frontend.MainActivity;

import n.A1_2;

import common.KeyValuePair;

import errors.Errors;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Selects the branch in onAudioFocusChange. 0 means target is a MainActivity, and every other
     * value means target is an A1_2.
     */
    public final int kind;
    public final Object target;

    public AudioFocusListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Kind 0 drives the activity's relay track; any other kind forwards to the audio manager.
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                // On a loss that allows ducking, the track keeps playing at a quarter volume and no
                // event is sent.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    try {
                        AudioTrack audioTrack = mainActivity.audioTrack;
                        if (audioTrack != null) {
                            audioTrack.setVolume(0.25f);
                            return;
                        }
                        return;
                    } catch (Throwable th) {
                        Errors.createFailure(th);
                        return;
                    }
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    try {
                        AudioTrack audioTrack = mainActivity.audioTrack;
                        if (audioTrack != null) {
                            audioTrack.pause();
                        }
                    } catch (Throwable th) {
                        Errors.createFailure(th);
                    }
                    mainActivity.sendEvent("focus_lost", new KeyValuePair<>("reason", "transient"));
                    return;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    mainActivity.stopAudio(true);
                    mainActivity.sendEvent("focus_lost", new KeyValuePair<>("reason", "loss"));
                    return;
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    try {
                        AudioTrack audioTrack = mainActivity.audioTrack;
                        if (audioTrack != null) {
                            audioTrack.setVolume(1.0f);
                        }
                        AudioTrack playTrack = mainActivity.audioTrack;
                        if (playTrack != null) {
                            playTrack.play();
                        }
                    } catch (Throwable th) {
                        Errors.createFailure(th);
                    }
                    mainActivity.sendEvent("focus_gained");
                    return;
                } else {
                    return;
                }
            default:
                A1_2 manager = (A1_2) target;
                // a() runs only on a permanent loss. r then receives the raw focus code for every
                // change.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    manager.a();
                }
                manager.r("onAudioFocusChanged", focusChange);
                return;
        }
    }
}
