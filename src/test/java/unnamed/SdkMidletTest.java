package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SDK MIDlet in the headless host: it loads level 0 and runs its frame loop. */
public class SdkMidletTest {

    /**
     * startMidlet is also called directly by the other test classes, so this flag keeps the MIDlet
     * from being started twice in one JVM.
     */
    private static boolean started;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (started)
            return;
        started = true;
        MidletHarness.start("com.ea.sdk.SDKMIDlet", "jad/SDKMIDlet.jad");
        // Waits up to 20 s for both the loaded flag and a player unit. The tests below assume both
        // exist.
        assertTrue("level 0 loaded", MidletHarness.waitFor(() -> GameState.loaded && Keypad.getPlayer() != null, 20000));
    }

    /**
     * The key stays down for 60 ms between press and release, so that a frame can see it held.
     */
    static void press(int keyCode) throws InterruptedException {
        Engine.canvas.keyPressed(keyCode);
        Thread.sleep(60);
        Engine.canvas.keyReleased(keyCode);
    }

    /**
     * Positions are fixed point with 19 fraction bits, so a cell is 2^19 units. For example,
     * 1572864 gives cell 3. The arithmetic shift rounds negatives down, so -1 gives cell -1.
     */
    static int cellX(MapUnit u) {
        return u.getPosX() >> 19;
    }

    static int cellY(MapUnit u) {
        return u.getPosY() >> 19;
    }

    @Test
    public void levelZeroIsBuiltAndDrawn() throws Exception {
        TileMap2 map = GameState.map;
        assertEquals(0, map.getLevel());
        assertNotNull(map.getMainMap());
        assertNotNull(map.getMainMap().buffer);
        // the objects of level 0 are units, their footprints block cells
        assertTrue(Keypad.getEntities().length > 10);
        // the player and the housemate of a new save
        assertEquals(2, Keypad.getTargets().length);
        MapUnit bed = Keypad.findByType(25);
        assertNotNull(bed);
        assertTrue(!map.isWalkableFixed(bed.getPosX(), bed.getPosY()));
        // frames keep coming: the buffer gets redrawn only on demand, so watch the clock of the units
        final MapUnit player = Keypad.getPlayer();
        assertEquals(0, player.getType());
        // The buffer is drawn by a frame within 2 s, so its redraw request is cleared.
        assertTrue(MidletHarness.waitFor(() -> !map.getMainMap().needsRedraw, 2000));
    }

    @Test
    public void arrowKeysWalkThePlayer() throws Exception {
        final MapUnit player = Keypad.getPlayer();
        final int x = cellX(player);
        final int y = cellY(player);
        // start object (-3, -3) in room 1: one cell to -x is free
        press(Canvas.KEY_NUM4);
        // Waits for the cell change and for the walk to end together. Facing 2 is what a step to
        // -x leaves.
        assertTrue(MidletHarness.waitFor(() -> cellX(player) == x - 1 && !((Target) player).isWalking(), 2000));
        assertEquals(y, cellY(player));
        assertEquals(2, player.getFacing());
        press(Canvas.KEY_NUM6);
        assertTrue(MidletHarness.waitFor(() -> cellX(player) == x && !((Target) player).isWalking(), 2000));
    }

    @Test
    public void fireUsesTheObjectInFront() throws Exception {
        final Target player = (Target) Keypad.getPlayer();
        final MapUnit obj = Keypad.front(player);
        assertNotNull(obj);
        press(Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> player.usedObject != null, 4000));
        assertTrue(obj == player.usedObject);
        assertTrue(!obj.noSlotClaimed());
        // a second FIRE on the same object lets it go (the housemate, wandering, may take it at once)
        press(Canvas.KEY_NUM5);
        final Target[] targets = Keypad.getTargets();
        // With two targets, the housemate is whichever one is not the player.
        final Target housemate = targets[0] == player ? targets[1] : targets[0];
        assertTrue(MidletHarness.waitFor(() -> player.usedObject == null && (obj.noSlotClaimed() || housemate.usedObject == obj), 4000));
    }
}
