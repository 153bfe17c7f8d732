package app.scanner;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * On a playback error, logs the codes, then stops, resets and releases the player; returning true
 * marks the error handled.
 */
public final class BeepErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        Log.w("h", "Failed to beep " + what + ", " + extra);
        player.stop();
        player.reset();
        player.release();
        return true;
    }
}
