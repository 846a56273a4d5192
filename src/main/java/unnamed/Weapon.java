package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Animated sprite: a Spritesheet, its frame tracks from /anm.bin record animId, the track being
 * shown and a 24.8 fixed point position. Record layout: u8 trackCount, then per track u8 loop,
 * u8 stepCount and stepCount pairs of u8 sheet frame, u8 step time in tens of ms.
 */
final class Weapon {

    Spritesheet sheet;
    Mover position;
    Track[] tracks;
    Track currentTrack;

    Weapon(Spritesheet sheet, int animId) {
        this.sheet = sheet;
        position = new Mover(0, 0);
        try {
            // seekResource leaves resourceStream at the start of record animId.
            GameScreen.seekResource("/anm.bin", animId);
            DataInputStream in = GameScreen.resourceStream;
            Track[] loaded = new Track[in.readUnsignedByte()];
            for (int i = 0; i < loaded.length; i++) {
                boolean loop = in.readUnsignedByte() == 1;
                short[] frames = new short[in.readUnsignedByte()];
                short[] durations = new short[frames.length];
                for (int j = 0; j < frames.length; j++) {
                    frames[j] = (short) in.readUnsignedByte();
                    // A time of 0 becomes 1 ms because Track.update loops while time reaches the
                    // step time; e.g. a stored 5 gives 50 ms.
                    durations[j] = (short) Math.max(in.readUnsignedByte() * 10, 1);
                }
                loaded[i] = new Track(frames, durations, loop);
            }
            GameScreen.closeResourceStream();
            // tracks is set only after the whole record is read, so an exception partway leaves it
            // null and the fallback below applies.
            tracks = loaded;
        }
        catch (Exception ex) {}
        // A missing or broken record leaves one track showing frame 0.
        if (tracks == null || tracks.length == 0 || tracks[0].frames.length == 0) {
            tracks = new Track[] {new Track(new short[1], new short[] {100}, true)};
        }
        currentTrack = tracks[0];
    }

    private Weapon(Weapon other) {
        sheet = other.sheet;
        position = new Mover(0, 0);
        position.setPosition(other.position);
        tracks = new Track[other.tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            tracks[i] = other.tracks[i].copy();
            // The current track becomes the copy of other's current one, or tracks[0] if none
            // matches.
            if (other.tracks[i] == other.currentTrack || currentTrack == null) {
                currentTrack = tracks[i];
            }
        }
    }

    /** Same sheet, own position and own track states. */
    final Weapon copy() {
        return new Weapon(this);
    }

    final void update(int elapsed) {
        currentTrack.update(elapsed, 256);
    }

    /** Draws the current step at position >> 8; transform -1 uses the frame's own transform. */
    final void draw(Graphics g, int anchor, int transform) {
        // 24.8 fixed point: e.g. curX 4736 (18.5 px) draws at x 18.
        sheet.drawFrame(g, position.curX >> 8, position.curY >> 8, currentTrack.currentFrame(), anchor, transform);
    }
}
