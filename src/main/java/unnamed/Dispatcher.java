/*
 * Forwards every call unchanged to the one AudioPlayer each Dispatcher creates for itself,
 * returning whatever that player returns.
 */
package unnamed;

import javax.microedition.media.PlayerListener;

// Delegates audio calls to an AudioPlayer
public class Dispatcher {
    // Load audio from the given path
    public final void load(String path) {
        player.load(path);
    }

    // Stop playback
    public final void stop() {
        player.stop();
    }

    public final boolean isPlaying() {
        return player.isPlaying();
    }

    // Set callback listener
    public final void setListener(PlayerListener listener) {
        player.setListener(listener);
    }

    public final void setItems(Object[] items) {
        player.setItems(items);
    }

    public final byte readByte(int i) {
        return player.readByte(i);
    }

    public final void write(byte[] buff) {
        player.write(buff);
    }

    public final boolean isReady() {
        return player.isReady();
    }

    public final void setParams(int type, int rate) {
        player.setParams(type, rate);
    }

    /**
     * Created with the Dispatcher and never reassigned, so every call reaches the same player.
     */
    private AudioPlayer player = new AudioPlayer();
}
