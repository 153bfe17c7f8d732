package app.scanner;

import android.media.MediaPlayer;

// Releases the player once playback has ended
public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {

    @Override
    public final void onCompletion(MediaPlayer player) {
        player.stop();
        player.reset();
        player.release();
    }
}
