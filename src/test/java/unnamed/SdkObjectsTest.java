package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Use objects - the TV is on while in use, the bed brings its rug and shows its sleeper, the
 * gate opens for a character and closes behind it, and an object's idle action is seen to by using it.
 */
public class SdkObjectsTest {

    /**
     * Returns -1 when the slot is empty, or when a slot other than 0 has stopped. Slot 0 reports
     * its id even when stopped, so an object's resting look stays readable.
     */
    static int anim(MapUnit u, int slot) {
        AnimationPlayer a = u.getSlot(slot);
        return a == null || !a.isAnimating() && slot != 0 ? -1 : a.animId;
    }

    @Test
    public void onOffLinkedDoorAndIdleAction() throws Exception {
        SdkMidletTest.startMidlet();
        final Target player = (Target) Keypad.getPlayer();

        // on/off: what FIRE does at the TV, then FIRE again
        final MapUnit tv = Keypad.findByType(29);
        assertEquals(1029, anim(tv, 0));
        player.use(tv);
        assertTrue(MidletHarness.waitFor(() -> player.usedObject == tv, 5000));
        assertEquals(1229, anim(tv, 0));
        assertTrue(tv.hasState(0x4000));
        assertTrue(Keypad.front(player) == tv);
        SdkMidletTest.press(Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> player.usedObject == null, 2000));
        assertEquals(1029, anim(tv, 0));

        // linked pair: the bed has its rug; in use its second look plays on slot 2
        final MapUnit bed = Keypad.findByType(25);
        final MapUnit rug = bed.getLinked();
        assertNotNull(rug);
        assertEquals(46, rug.getType());
        // the housemate may be in the bed or on the way: ask again until the player lies in it
        for (int i = 0; i < 8 && player.usedObject != bed; i++) {
            player.use(bed);
            MidletHarness.waitFor(() -> player.usedObject == bed, 5000);
        }
        assertTrue(player.usedObject == bed);
        assertEquals(1225, anim(bed, 2));
        player.use(bed);
        assertTrue(MidletHarness.waitFor(() -> player.usedObject == null && anim(bed, 2) == -1, 4000));

        // the gate (category 10) opens for the housemate and closes when it walks on; closed, its
        // cell carries the door flag 0x20
        final MapUnit gate = Keypad.findByCategory(10);
        final Target mate = (Target) Keypad.findUnitById(1);
        final TileMap2 map = GameState.map;
        final int gx = gate.getPosX() >> 19;
        final int gy = gate.getPosY() >> 19;
        // Only the door bit is tested. Other flag bits of the cell may be anything.
        assertEquals(0x20, map.getFlags(gx, gy) & 0x20);
        mate.use(gate);
        assertTrue(MidletHarness.waitFor(() -> mate.usedObject == gate, 15000));
        assertEquals(1210, anim(gate, 0));
        assertEquals(0, map.getFlags(gx, gy) & 0x20);
        mate.use(gate);
        assertTrue(MidletHarness.waitFor(() -> mate.usedObject == null, 2000));
        assertEquals(1010, anim(gate, 0));
        assertEquals(0x20, map.getFlags(gx, gy) & 0x20);

        // idle action: the TV's stored idle count is near its end; the next idle step (4 s) starts
        // the action, and using the TV ends it
        GameState.progress.setWord(0, tv.getLink(), 300);
        GameState.enterLevel(0);
        // Entering the level rebuilds the units, so the TV and the player are looked up again.
        final MapUnit tv2 = Keypad.findByType(29);
        assertTrue(MidletHarness.waitFor(() -> tv2.hasState(256), 6000));
        assertEquals(85, anim(tv2, 1));
        // Bit 0x1000000 of the stored word marks the idle action as running. Using the TV clears
        // it.
        assertTrue((GameState.progress.getWord(0, tv2.getLink()) & 0x1000000) != 0);
        final Target me = (Target) Keypad.getPlayer();
        me.use(tv2);
        assertTrue(MidletHarness.waitFor(() -> me.usedObject == tv2, 5000));
        assertTrue(!tv2.hasState(256));
        assertEquals(0, GameState.progress.getWord(0, tv2.getLink()) & 0x1000000);
    }
}
