package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: furnish the home lot - place from the catalogue, sell from the object's menu, meet the build goal. */
public class SdkFurnishTest {

    @Test
    public void placeFromCatalogueThenSell() throws Exception {
        SdkMidletTest.startMidlet();
        final TileMap2 map = GameState.stats;
        final Target player = (Target) Keypad.getPlayer();
        final int px = player.getPosX() >> 19;
        final int py = player.getPosY() >> 19;
        assertEquals(0, player.getFacing());

        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        assertEquals(map.countAvailable(), Keypad.catalogue.length);
        // the garden plot, then the furniture
        assertEquals(16, Keypad.catalogue[0]);
        assertEquals(22, Keypad.catalogue[1]);
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> Keypad.cursor == 1, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 0, 2000));
        final int fx = TileMap2.toFixedCenter(px + 1);
        final int fy = TileMap2.toFixedCenterAlt(py);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(22, fx, fy) != null, 2000));
        MapUnit chair = Keypad.findUnit(22, fx, fy);
        assertTrue(!map.isWalkableFixed(fx, fy));
        int slot = chair.getLink();
        assertEquals(22, map.objectIds[slot]);

        SdkMidletTest.press(-6);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 1 && !InputState.pending, 2000));
        int sell = -1;
        for (int i = 0; i < Keypad.menu[0]; i++)
            if (Keypad.menu[2 + i] == 0x11f)
                sell = i;
        assertTrue(sell >= 0);
        for (int i = 0; i < sell; i++)
            SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> Keypad.cursor == 0 || Keypad.menu[2 + Keypad.cursor] == 0x11f, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(22, fx, fy) == null, 2000));
        assertEquals(-1, map.objectIds[slot]);
        assertTrue(map.isWalkableFixed(fx, fy));
        assertNotNull(Keypad.findByType(6));
        assertNull(Keypad.findUnit(22, fx, fy));

        // the build goal of the data is a table (type 24); placing one completes it
        assertEquals(3, map.getBuildSize());
        assertEquals(GameEngine.nameText(24).value, map.getBuildLabel().value);
        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> Keypad.cursor == 3, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(24, fx, fy) != null, 2000));
        assertEquals(-1, map.getBuildSize());
    }
}
