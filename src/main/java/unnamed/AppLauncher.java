package unnamed;

import javax.microedition.midlet.MIDlet;

/** Global set-up before the canvas exists: the sound table. */
public final class AppLauncher {
    public static MIDlet midlet;

    // Effect sounds are /sdk/fx<id>.wav; ids without a file stay silent.
    private static final int[] EFFECTS = { 9, 10, 23 };
    /**
     * Indexed by sound id: ids 0..24 fit, and the largest effect id is 23.
     */
    private static boolean[] registered = new boolean[25];

    public static void init(MIDlet m) {
        midlet = m;
        SoundManager.init();
        // The loader learns the starting setting, so that the first switch reaches it too.
        SoundManager.applySetting();
        for (int i = 0; i < EFFECTS.length; i++) {
            int id = EFFECTS[i];
            if (GameEngine.readResource("fx" + id + ".wav") != null) {
                SoundManager.registerResource(id, "fx" + id, 6);
                registered[id] = true;
            }
        }
    }

    static boolean hasSound(int id) {
        // Negative or too large ids count as silent instead of throwing.
        return id >= 0 && id < registered.length && registered[id];
    }
}
