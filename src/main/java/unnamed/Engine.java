package unnamed;

/** The canvas, and the deferred commands that InputState replays. */
public final class Engine {
    public static GameCanvas2 canvas;
    static boolean enabled = true;

    /** While a command waits for InputState, keys are not taken. */
    public static void setEnabled(boolean on) {
        enabled = on;
        // Held keys are cleared, so no key stays down while input is off.
        if (!on)
            GameEngine.heldKeys = 0;
    }

    /** Runs a deferred command, then ends InputState's command state. */
    public static void runCommand(int stage, int command) {
        Keypad.runCommand(stage, command);
        // The command runs before input comes back, so keys pressed while it waited are never
        // taken.
        InputState.setState(2);
        setEnabled(true);
    }
}
