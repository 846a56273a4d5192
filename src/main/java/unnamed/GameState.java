package unnamed;

import java.util.Random;

/**
 * Game flow of the SDK MIDlet: the loading steps, pause, level changes, the last level, scene and
 * target, the hub position, context menu lists and random helpers. map is the world.
 */
public final class GameState {
    public static TileMap2 map;
    public static Progress progress;

    public static final int LOAD_STEPS = 4;
    public static int loadStep = 0;
    public static boolean loaded = false;

    private static final Random random = new Random();

    private static int lastLevel = -1;
    private static int lastScene = 82;
    private static int hubX = 0;
    private static int hubY = 0;
    private static int targetId = -1;
    private static int targetX = 0;
    private static int targetY = 0;
    private static boolean inHub = false;

    /**
     * Runs one loading step per call; InputState calls it while its state is 0. After the last
     * step InputState goes to state 2, where keys are taken as they come.
     */
    public static void advanceLoading() {
        // The steps build on one another. Step 1 needs the canvas size. Step 2 needs the progress
        // from step 0 and the map from step 1. Step 3 loads level 0 into that map.
        switch (loadStep) {
            case 0:
                progress = Progress.load();
                break;
            case 1:
                map = new TileMap2();
                map.setViewSize(Engine.canvas.getWidth(), Engine.canvas.getHeight());
                break;
            case 2:
                map.resetObjects();
                progress.readObjects(map);
                break;
            case 3:
                enterLevel(0);
                // loaded is set before the state change, so the game clock in tick runs from the
                // first frame of state 2.
                loaded = true;
                InputState.setState(2);
                break;
        }
        // loadStep stops at LOAD_STEPS. Calls after loading match no case and change nothing.
        if (loadStep < LOAD_STEPS) loadStep++;
    }

    /** Per frame: input and loading, then the game clock while the game runs. */
    public static void tick(int ms) {
        InputState.tick();
        // The clock stands still during loading and while a pause is requested.
        if (loaded && !GameEngine.pauseRequested) progress.addTime(ms);
    }

    /** The game may be stopped while paused, so the progress is written now. */
    public static void enterPause() {
        save();
    }

    /** Writes the progress and the level-0 object list to the record store. */
    public static void save() {
        // Does nothing until loading steps 0 and 1 have run.
        if (progress != null && map != null) progress.save(map);
    }

    public static void enterLevel(int level) {
        // The units of the place left are dropped before the new map spawns its own.
        Keypad.clearUnits();
        inHub = false;
        lastLevel = level;
        // The hub and the scenes put their own map in place of the level's map and its walls.
        map.releaseResources();
        map.loadLevel(level);
    }

    /** The player's hub position is kept so that the hub puts the player back there. */
    public static void enterScene(int scene) {
        MapUnit player = Keypad.getPlayer();
        // This is read before clearUnits below, which takes the player with it. The position is
        // kept only when a scene is entered from the hub.
        if (inHub && player != null) {
            hubX = player.getPosX();
            hubY = player.getPosY();
        }
        Keypad.clearUnits();
        inHub = false;
        lastLevel = -1;
        // The catalogue of command 99 lists this scene's objects.
        lastScene = scene;
        map.loadScene(scene);
    }

    /** The player appears at the entrance of the level left, or at the stored hub position. */
    public static void enterHub() {
        Keypad.clearUnits();
        map.loadHub(false);
        inHub = true;
        lastLevel = -1;
        GameEngine.centerOn(Keypad.getPlayer());
    }

    public static int randomInRange(int lo, int hi) {
        // Both ends are inclusive: (2, 6) gives 2..6 from nextInt(5). hi must be at least lo, or
        // nextInt throws IllegalArgumentException.
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int randomPercent() {
        // Gives 0..99.
        return random.nextInt(100);
    }

    /** One signed byte; the byte 0x80 escapes a following big-endian short. */
    public static short readPackedShortF() {
        byte b = GameEngine.readByte();
        // 0x80 is -128 as a signed byte, so a single byte carries -127..127. 0xFB reads as -5.
        if (b == (byte) 0x80) return GameEngine.readShort();
        return b;
    }

    /** One byte 0..127, or with the top bit set 15 bits over two bytes. */
    public static short readPackedShortD() {
        byte b = GameEngine.readByte();
        if (b >= 0) return b;
        // The second byte is masked so it is not sign-extended. 0x81 0x02 gives (1 << 8) | 2 =
        // 258, and the largest value is 32767.
        return (short) (((b & 0x7f) << 8) | (GameEngine.readByte() & 0xff));
    }

    public static int getLastLevel() {
        return lastLevel;
    }

    public static int getLastScene() {
        return lastScene;
    }

    public static int getTargetId() {
        return targetId;
    }

    public static int getTargetX() {
        return targetX;
    }

    public static int getTargetY() {
        return targetY;
    }

    /** Keeps a character to bring back to the hub with the player; null clears it. */
    public static void setViewTarget(Target target) {
        if (target == null) {
            // Only the id is cleared. targetX and targetY keep their old values, so they count
            // only while targetId is not -1.
            targetId = -1;
        } else {
            targetId = target.getUnitId();
            targetX = target.getPosX();
            targetY = target.getPosY();
        }
    }

    public static int getHubX() {
        return hubX;
    }

    public static int getHubY() {
        return hubY;
    }

    /** menu[0] holds the item count, menu[1] the header, the items follow. */
    public static void initMenu(short[] menu, int header) {
        menu[0] = 0;
        menu[1] = (short) header;
    }

    public static void addListItem(short[] menu, int item) {
        // There is no bound check. A list holds menu.length - 2 items (10 in Keypad's menu), and
        // one more throws ArrayIndexOutOfBoundsException.
        menu[2 + menu[0]] = (short) item;
        menu[0]++;
    }

    /** Row of the scene in levelRewards. */
    public static int rewardRow(int scene) {
        switch (scene) {
            case 83: return 1;
            case 85: return 2;
            case 86: return 3;
        }
        // Scenes without a row of their own, such as 82 and 87, share row 0.
        return 0;
    }

    /** Character flag of the scenes that have rewards; 0 for the others. */
    public static int rewardFlag(int scene) {
        switch (scene) {
            case 83: return 0x20;
            case 86: return 0x40;
        }
        return 0;
    }

    /** Levels 1-4 draw visiting characters; each has its own character flag. */
    public static boolean hasVisitors(int level) {
        return level >= 1 && level <= 4;
    }

    public static int visitorFlag(int level) {
        // Level 1 gives 0x100 and level 4 gives 0x800.
        return hasVisitors(level) ? 0x100 << (level - 1) : 0;
    }

    public static StringBuffer getPlayerName() {
        // Needs the progress from loading step 0.
        return GameEngine.bufferFor(progress.getName(0));
    }
}
