package unnamed;

// Plays a frame animation
// Stores an animation ID, current frame, time elapsed, and playback flags
public final class AnimationPlayer {
    public AnimationPlayer() {
        animId = -1;
        frame = 0;
        time = 0;
        flags = 0;
    }

    /*
     * Advance time by the elapsed amount; returns true if the frame changed
     */
    public final boolean advance(int elapsed) {
        // Flag bits: 0b10 animating, 0b100 loop, 0b1000 reverse, 0b10000 restart on play.
        if ((flags & 0b10) == 0)
            return false; // Not animating

        time += elapsed;

        if (time > GameEngine.frameDuration(animId, frame)) {
            if ((flags & 0b1000) != 0) {
                // Animate in reverse
                time -= GameEngine.frameDuration(animId, frame);
                if (time < 0)
                    time = 0;
                frame--;

                // In reverse, stepping past frame 0 counts as the end, as stepping past the last
                // frame does forwards.
                if (frame < 0) {
                    if ((flags & 0b100) != 0)
                        frame = GameEngine.frameCount(animId) - 1; // Loop back to the end
                    else {
                        frame = 0; // Stay at the first frame
                        flags &= ~0b10; // Stop animating
                    }
                }
                return true; // Changed frames
            }
            // Animate normally
            time -= GameEngine.frameDuration(animId, frame);
            if (time < 0)
                time = 0;
            frame++;

            if (frame >= GameEngine.frameCount(animId)) {
                if ((flags & 0b100) != 0)
                    frame = 0; // Loop back to the beginning
                else {
                    frame = GameEngine.frameCount(animId) - 1; // Stay at the last frame
                    flags &= ~0b10; // Stop animating
                }
            }
            return true;
        }
        return false; // No change in frame
    }

    // Set animation number and animation flags. Use bitwise OR (|) for the flags
    // parameter.
    public final void play(int animID, int flags) {
        // Restarts only for a new animation or when forced; otherwise the frame is just wrapped
        // back into range.
        if ((flags & 0b10000) != 0 || this.animId != animID) {
            this.animId = animID;
            if ((flags & 0b1000) != 0)
                this.frame = GameEngine.frameCount(this.animId) - 1;
            else
                this.frame = 0;
            time = 0;
        } else {
            if (frame >= GameEngine.frameCount(this.animId))
                frame = 0; // Wrap around forwards
            else if (frame < 0)
                frame = GameEngine.frameCount(this.animId) - 1; // Wrap around backwards
        }
        this.flags = 0b11 | (flags & 0b1100); // Animate, keeping the requested loop and reverse flags
    }

    public final void drawAt(int x, int y) {
        if (animId >= 0)
            GameEngine.drawAt(animId, frame, x, y);
    }

    public final boolean getPoint(int[] out, int point) {
        return GameEngine.getPoint(out, animId, frame, point);
    }

    public final boolean isAnimating() {
        if ((flags & 0b10) != 0)
            return true;
        else
            return false;
    }

    public final void stop() {
        flags &= ~0b10;
    }

    public final void skipToEnd() {
        // Jumps to the last frame, or 0 when there is no animation, and stops unless looping.
        frame = Math.max(0, ((animId == -1) ? 0 : GameEngine.frameCount(animId)) - 1);
        if ((flags & 0b100) == 0)
            stop();
    }

    public final String toString() {
        return new StringBuffer().append("animID: ").append(animId).append(", frame=").append(frame).append(", time=").append(time)
                .append(", animating=").append((flags & 0b10) != 0).append(", loop=").append((flags & 0b100) != 0).append(", reverse=")
                .append((flags & 0b1000) != 0).toString();
    }

    public int animId = -1;
    int frame = 0;
    private int time = 0;
    private int flags; // Animation flags
}
