package unnamed;

/**
 * One frame track of a Weapon: sheet frames with a time per step, played once or looped.
 * visible is the track's active flag: an inactive track is still drawn by its Weapon but does not
 * advance; setting visible on a stopped track starts it at its next update, and a track played
 * once clears visible and playing when its last step ends (frame stays on the last step).
 */
final class Track {

    // Sheet frame index of each step (frames.length is the step count).
    short[] frames;
    // Step times in ms.
    private short[] durations;
    private boolean loop;
    // Step the track (re)starts from, set by setSequence.
    private int start;
    private int time;
    int frame;
    boolean visible;
    boolean playing;

    Track(short[] frames, short[] durations, boolean loop) {
        this.frames = frames;
        this.durations = durations;
        this.loop = loop;
        visible = true;
        playing = true;
    }

    final Track copy() {
        Track track = new Track(frames, durations, loop);
        track.start = start;
        track.time = time;
        track.frame = frame;
        track.visible = visible;
        track.playing = playing;
        return track;
    }

    final int currentFrame() {
        return frames[frame];
    }

    /** Starts the track from its first step. */
    final void play() {
        rewind();
        visible = true;
        playing = true;
    }

    final void restart() {
        play();
    }

    final void shallowCopy() {
        play();
    }

    /** Stops and deactivates the track where it is. */
    final void stop() {
        visible = false;
        playing = false;
    }

    /** Stops, deactivates and rewinds the track. */
    final void reset() {
        stop();
        rewind();
    }

    /** Back to the first step without changing the flags. */
    final void rewind() {
        frame = start;
        time = 0;
    }

    /** Plays from step n (the phase of one limb against the others). */
    final void setSequence(int n) {
        start = n % frames.length;
        play();
    }

    /** Advances by elapsed ms at rate/256 of the normal speed. */
    final void update(int elapsed, int rate) {
        if (!visible) {
            return;
        }
        if (!playing) {
            play();
        }
        time += elapsed * rate >> 8;
        while (time >= durations[frame]) {
            time -= durations[frame];
            if (frame + 1 < frames.length) {
                frame++;
            }
            else if (loop) {
                frame = 0;
            }
            else {
                time = 0;
                stop();
                return;
            }
        }
    }
}
