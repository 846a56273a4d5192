package unnamed;

/**
 * One frame track of a Weapon: sheet frames with a time per step, played once or looped.
 * active is the track's run flag: an inactive track is still drawn by its Weapon but does not
 * advance; setting active on a stopped track starts it at its next update, and a track played
 * once clears active and playing when its last step ends (it stays on the last step).
 */
final class Track {

    // Sheet frame index of each step (frames.length is the step count).
    short[] frames;
    // Step times in ms.
    private short[] durations;
    private boolean loop;
    // Step the track (re)starts from, set by playFrom.
    private int start;
    private int time;
    int step;
    boolean active;
    boolean playing;

    Track(short[] frames, short[] durations, boolean loop) {
        this.frames = frames;
        this.durations = durations;
        this.loop = loop;
        active = true;
        playing = true;
    }

    /**
     * The copy shares the frames and durations arrays; only the play state is its own.
     */
    final Track copy() {
        Track track = new Track(frames, durations, loop);
        track.start = start;
        track.time = time;
        track.step = step;
        track.active = active;
        track.playing = playing;
        return track;
    }

    final int currentFrame() {
        return frames[step];
    }

    /** Starts the track from its first step. */
    final void play() {
        rewind();
        active = true;
        playing = true;
    }

    final void restart() {
        play();
    }

    final void replay() {
        play();
    }

    /** Stops and deactivates the track where it is. */
    final void stop() {
        active = false;
        playing = false;
    }

    /** Stops, deactivates and rewinds the track. */
    final void reset() {
        stop();
        rewind();
    }

    /** Back to the first step without changing the flags. */
    final void rewind() {
        step = start;
        time = 0;
    }

    /** Plays from step firstStep (the phase of one limb against the others). */
    final void playFrom(int firstStep) {
        // Wraps past the last step; e.g. 5 with 4 steps starts at step 1.
        start = firstStep % frames.length;
        play();
    }

    /** Advances by elapsed ms at rate/256 of the normal speed. */
    final void update(int elapsed, int rate) {
        if (!active) {
            return;
        }
        // A track that was stopped and then set active again restarts here from its start step.
        if (!playing) {
            play();
        }
        // Rate 256 is normal speed; e.g. 40 ms at rate 128 adds 20.
        time += elapsed * rate >> 8;
        // A long frame can pass several steps. Every duration must be above 0, or this loop never
        // ends.
        while (time >= durations[step]) {
            time -= durations[step];
            if (step + 1 < frames.length) {
                step++;
            }
            else if (loop) {
                // Looping goes back to step 0, not to the start step set by playFrom.
                step = 0;
            }
            else {
                time = 0;
                stop();
                return;
            }
        }
    }
}
