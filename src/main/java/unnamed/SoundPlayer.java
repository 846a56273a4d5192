package unnamed;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays sound id n from /snd<n>.mid, one sound at a time. Nothing plays while sound is off in
 * the settings; a missing or unplayable file is skipped.
 */
final class SoundPlayer {

    // Id of the last sound started, -1 after stop().
    int currentSound = -1;
    // Looped sound interrupted by pauseAll(), -1 for none.
    int pendingSound = -1;
    private Player player;
    private boolean looping;

    SoundPlayer() {
    }

    final void play(int id, boolean loop) {
        // Stopping first keeps only one player alive. It also leaves currentSound at -1 when sound
        // is off.
        stop();
        if (!Spore2.canvas.world.soundEnabled) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/snd" + id + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats until stopped.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
            currentSound = id;
            looping = loop;
        }
        catch (Exception ex) {
            // A half-built player is closed here and the sound counts as not started.
            stop();
        }
    }

    final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    final void stop() {
        Player p = player;
        // The field is cleared before stopping, so a throwing stop or close still leaves no
        // player.
        player = null;
        if (p != null) {
            try {
                p.stop();
                p.close();
            }
            catch (Exception ex) {}
        }
        currentSound = -1;
    }

    final void stopAll() {
        stop();
    }

    /** Stops for a pause; a looped sound is kept in pendingSound to be restarted. */
    final void pauseAll() {
        // Only a looped sound that is still playing is remembered; a one-shot is dropped.
        if (isPlaying() && looping) {
            pendingSound = currentSound;
        }
        stop();
    }

    final void resume() {
        if (pendingSound != -1) {
            int id = pendingSound;
            // Cleared first, so if sound is now off the loop is dropped rather than kept for a
            // later resume.
            pendingSound = -1;
            play(id, true);
        }
    }

    final void release() {
        pendingSound = -1;
        stop();
    }
}
