package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Turns loaded sound bytes into MMAPI players. ResourceLoader calls onStop with the id to stop
 * and onStart with the id just loaded, which starts playing.
 */
final class StubLoader extends ResourceLoader {

    protected Object decode(byte[] data) {
        if (data == null) return null;
        // Standard MIDI files begin with "MThd". Anything else of 4 or more bytes is assumed to be
        // WAV.
        String type = (data.length > 3 && data[0] == 'M' && data[1] == 'T') ? "audio/midi" : "audio/x-wav";
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
            p.realize();
            // The player is realized once here, so onStart only rewinds and starts it.
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    protected void onStart(int id) {
        Player p = (Player) getCached(id);
        if (p == null) return;
        try {
            // Rewinding lets a cached player replay from the beginning.
            p.setMediaTime(0);
            p.start();
            currentId = id;
        } catch (Exception e) {
        }
    }

    protected void onStop(int id) {
        Player p = (Player) getCached(id);
        if (p != null) {
            try {
                p.stop();
            } catch (Exception e) {
            }
        }
        // currentId is cleared only when the stopped sound is the current one.
        if (id == currentId) currentId = -1;
    }
}
