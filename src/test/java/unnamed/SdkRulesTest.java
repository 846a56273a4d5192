/*
 * Starts the MIDlet through MidletHarness, waits for the world to load and pauses it, then every
 * test calls the world's methods directly from the test thread. Most tests first call
 * GameState.enterLevel(0) to rebuild level 0, so changes made by an earlier test do not carry
 * over. The last test saves, clears and reloads the object list instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * Rules of the SDK MIDlet's world, on the world the MIDlet loaded: placement, A*, the ways the
 * other characters leave free and the saved object list. The game is paused first so that only the
 * test changes the world.
 */
public class SdkRulesTest {

    static final int CHAIR = 22;

    @BeforeClass
    public static void startAndPause() throws Exception {
        MidletHarness.start("com.ea.sdk.SDKMIDlet", "jad/SDKMIDlet.jad");
        assertTrue(MidletHarness.waitFor(() -> GameState.loaded, 20000));
        SDKMIDlet.instance.pauseGame();
        Thread.sleep(300);
    }

    @Test
    public void anObjectCanOnlyBePlacedOnFreeFloor() {
        GameState.enterLevel(0);
        TileMap2 map = GameState.map;
        // 99 lies outside the searched range -31..30, so it marks "no free cell found", and the
        // loop conditions stop at the first cell whose placement mask is non-zero.
        int cx = 99;
        int cy = 0;
        for (int y = -31; y < 31 && cx == 99; y++)
            for (int x = -31; x < 31 && cx == 99; x++)
                if (map.getPlacementMask(CHAIR, x, y) != 0) {
                    cx = x;
                    cy = y;
                }
        assertTrue(cx != 99);
        // The test expects cell (40, 40), beyond the searched square, to give a mask of 0.
        assertEquals(0, map.getPlacementMask(CHAIR, 40, 40));
        // a placed chair takes its cell, removing it frees the cell again
        MapUnit chair = Keypad.spawnAtCell(CHAIR, cx, cy, 0, -1);
        assertEquals(0, map.getPlacementMask(CHAIR, cx, cy));
        chair.release();
        assertTrue(map.getPlacementMask(CHAIR, cx, cy) != 0);
    }

    @Test
    public void aPathGoesAroundAWall() {
        GameState.enterLevel(0);
        TileMap2 map = GameState.map;
        // Clears the flags of a 30 by 30 block from (-15, -15), then sets a one-cell-wide column
        // at x = 0 running 17 cells from y = -8 to y = 8, which the path from (-4, 0) to (4, 0)
        // has to go around.
        map.fillFlags(-15, -15, 30, 30, 0, 0);
        map.fillFlags(0, -8, 1, 17, 0xff, 128);
        int[] path = new int[200];
        // The path is written as pairs of fixed-point x and y values, so n counts ints and n / 2
        // is the number of steps.
        int n = map.computePath(TileMap2.toFixedCenter(-4), TileMap2.toFixedCenterAlt(0),
                TileMap2.toFixedCenter(4), TileMap2.toFixedCenterAlt(0), 0, path);
        int x = -4;
        int y = 0;
        for (int i = 0; i < n; i += 2) {
            int nx = TileMap2.fixedToTile(path[i]);
            int ny = TileMap2.fixedToTileAlt(path[i + 1]);
            // Each step must move exactly one cell up, down, left or right, and must land on a
            // walkable cell.
            assertEquals(1, Math.abs(nx - x) + Math.abs(ny - y));
            assertTrue(map.isWalkableFixed(path[i], path[i + 1]));
            x = nx;
            y = ny;
        }
        assertEquals(4, x);
        assertEquals(0, y);
        // 8 cells across plus 9 up and 9 down past the end of the wall
        assertTrue(n / 2 >= 26);
    }

    @Test
    public void othersLeaveTheMailboxFree() {
        GameState.enterLevel(0);
        Target[] all = Keypad.getTargets();
        // The player is type 0, so the other character is whichever of the first two targets is
        // not type 0.
        Target other = all[0].getType() != 0 ? all[0] : all[1];
        // Forty rounds: each resets the character and lets it wander, then ticks it in 50 ms
        // steps, at most 400 times, until it stops walking.
        for (int i = 0; i < 40; i++) {
            other.resetState();
            other.wander();
            for (int n = 0; n < 400 && other.isWalking(); n++)
                other.tick(50);
            assertTrue(other.usedObject != Keypad.findByCategory(10));
        }
    }

    @Test
    public void anObjectInUseHasNoRoomForOthers() {
        GameState.enterLevel(0);
        MapUnit[] all = Keypad.getEntities();
        MapUnit obj = null;
        // Takes the first object that is not a character, has none of the flag bits 0x600000, has
        // no slot claimed and whose type has at least one use slot.
        for (int i = 0; i < all.length && obj == null; i++)
            if (!Keypad.isCharacter(all[i].getType()) && !all[i].hasFlag(0x600000) && all[i].noSlotClaimed()
                    && GameState.map.getUseSlotCount(all[i].getType()) > 0)
                obj = all[i];
        assertTrue(obj.canTakeMoreSlots());
        // without slots of its own, one user takes the whole object
        assertTrue(obj.claimSlot(0));
        assertFalse(obj.canTakeMoreSlots());
        // Releasing the slot leaves the object as it was found.
        obj.releaseSlot(0);
    }

    @Test
    public void theObjectListIsSavedAndLoaded() {
        TileMap2 map = GameState.map;
        // addObject returns the slot index, and the word at that index in progress table 0 is set
        // so that it can be checked after the round trip.
        int slot = map.addObject(25, (byte) 5, (byte) -7, 1);
        GameState.progress.setWord(0, slot, 0x1234);
        GameState.save();
        // Clearing the list sets the slot's id to -1, so the values checked below can only come
        // from the loaded save.
        map.resetObjects();
        assertEquals(-1, map.objectIds[slot]);
        Progress loaded = Progress.load();
        loaded.readObjects(map);
        assertEquals(25, map.objectIds[slot]);
        assertEquals(5, map.objectXs[slot]);
        assertEquals(-7, map.objectYs[slot]);
        assertEquals(0x1234, loaded.getWord(0, slot));
    }
}
