package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One MMAPI player over a named resource or over raw bytes. setParams picks the content type of
 * raw bytes: 1 is MIDI, anything else WAV.
 */
public class AudioPlayer {
    private Player player;
    private PlayerListener listener;
    private Object[] items;
    private byte[] data;
    /**
     * Raw bytes are taken as MIDI until setParams picks another type.
     */
    private String type = "audio/midi";

    public void load(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) return;
        // The type comes from the file name: anything not ending in .wav is opened as MIDI.
        open(in, path.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
    }

    private void open(InputStream in, String contentType) {
        // Any earlier player is closed first, so an instance never holds two at once.
        stop();
        try {
            player = Manager.createPlayer(in, contentType);
            // The listener is added before start, so it also hears this player start.
            if (listener != null) player.addPlayerListener(listener);
            player.realize();
            player.start();
        } catch (Exception e) {
            // Any failure leaves no player, so isPlaying and isReady then return false.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public void setListener(PlayerListener l) {
        listener = l;
    }

    public void setItems(Object[] items) {
        this.items = items;
    }

    /** Byte i of the raw data last written, 0 past its end. */
    public byte readByte(int i) {
        return (data != null && i < data.length) ? data[i] : 0;
    }

    /** Plays raw bytes of the type set by setParams. */
    public void write(byte[] buff) {
        // The bytes are kept so readByte still sees them after playback ends.
        data = buff;
        open(new ByteArrayInputStream(buff), type);
    }

    public boolean isReady() {
        // MMAPI states rise from REALIZED through PREFETCHED to STARTED, so any of these counts as
        // ready.
        return player != null && player.getState() >= Player.REALIZED;
    }

    public void setParams(int type, int rate) {
        this.type = type == 1 ? "audio/midi" : "audio/x-wav";
    }
}
