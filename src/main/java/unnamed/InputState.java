package unnamed;

public final class InputState {
    private static int state = 0;
    private static int ticks = 0; // ticks since the state was set, counted while the state is 1
    private static byte savedMode;
    private static byte savedTargetMode;

    public static boolean pending = false;

    /**
     * State 0 keeps loading; in state 1 the saved key is applied on the third tick and again on
     * every later tick while the state remains 1.
     */
    public static void tick() {
        if(state == 0) {
            GameState.advanceLoading();
        }
        else if(state == 1) {
            Engine.setEnabled(false);
            ticks++;
            if(ticks >= 3) {
                pending = false;
                if(Keypad.stage == 0) {
                    // Restores the mode and target that setState overrode.
                    Keypad.mode = savedMode;
                    Keypad.targetMode = savedTargetMode;
                }
                Engine.runCommand(Keypad.stage, Keypad.command);
                Keypad.clearCommand();
            }
        }
    }

    public static void setState(int newState) {
        state = newState;
        ticks = 0;
        // save the current mode so tick() can restore it three ticks later
        if(state == 1 && Keypad.stage == 0)
        {
            pending = true;
            savedMode = Keypad.mode;
            savedTargetMode = Keypad.targetMode;
            // The previous mode becomes the target, and commands 98, 99 and 100 choose mode 2, 2 or 1
            // in place of mode 0.
            Keypad.targetMode = Keypad.mode;
            Keypad.mode = 0;
            
            if (Keypad.command == Keypad.CMD_SCENE_CATALOGUE)
            {
                Keypad.targetMode = savedMode;
                Keypad.mode = 2;
            }
            else if (Keypad.command == Keypad.CMD_CATALOGUE)
            {
                Keypad.targetMode = savedMode;
                Keypad.mode = 2;
            }
            else if (Keypad.command == Keypad.CMD_MENU)
            {
                Keypad.targetMode = savedMode;
                Keypad.mode = 1;
            }
        }
    }

    public static void reset(){
        pending = false;
    }
}
