/*
 * Calls of newer Android APIs, kept apart so that the callers' version checks guard them.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class ApiCompat {
    private ApiCompat() {
    }

    public static AudioFocusRequest.Builder newFocusRequestBuilder() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * The app ducks itself on a transient loss (AudioFocusListener), so the system is told not to.
     */
    public static AudioFocusRequest.Builder configureFocusRequest(AudioFocusRequest.Builder builder) {
        return builder.setWillPauseWhenDucked(true);
    }

    public static int abandonFocusRequest(AudioManager manager, AudioFocusRequest request) {
        return manager.abandonAudioFocusRequest(request);
    }

    /**
     * API 33 and later want an export flag; the receiver listens for system broadcasts.
     */
    public static void registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
