package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Build - furnish the home lot - place from the catalogue, sell from the object's menu, meet the build goal. */
public class SdkFurnishTest {

    /** Left soft key: the menu of the object in front; the cursor goes to the item and FIRE runs it. */
    static void choose(final int item) throws Exception {
        SdkMidletTest.press(-6);
        // Keypad.mode 1 is the object menu. The wait on InputState.pending keeps the next key from
        // reaching the previous screen.
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 1 && !InputState.pending, 2000));
        int at = -1;
        // menu[0] holds the item count. The item ids start at menu[2].
        for (int i = 0; i < Keypad.menu[0]; i++)
            if (Keypad.menu[2 + i] == item)
                at = i;
        assertTrue(at >= 0);
        // This counts on the menu opening with the cursor on the first item: one KEY_NUM8 per step
        // down. The wait below confirms the landing.
        for (int i = 0; i < at; i++)
            SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> Keypad.menu[2 + Keypad.cursor] == item, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 0, 2000));
    }

    @Test
    public void placeFromCatalogueThenSell() throws Exception {
        SdkMidletTest.startMidlet();
        final TileMap2 map = GameState.map;
        final Target player = (Target) Keypad.getPlayer();
        // Positions are fixed point with a cell of 1 << 19; shifting by 19 gives the cell. For
        // example, (3 << 19) + 5 gives cell 3.
        final int px = player.getPosX() >> 19;
        final int py = player.getPosY() >> 19;
        // Facing 0 is what puts the chair at (px + 1, py), the cell in front of the player.
        assertEquals(0, player.getFacing());

        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        assertEquals(map.countAvailable(), Keypad.catalogue.length);
        // the garden plot, then the furniture
        assertEquals(16, Keypad.catalogue[0]);
        assertEquals(22, Keypad.catalogue[1]);
        final int fx = TileMap2.toFixedCenter(px + 1);
        final int fy = TileMap2.toFixedCenterAlt(py);
        // the placement marker stands where the highlighted chair would go
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        // Type 8 is the placement marker. It is gone once the piece is placed, as the next wait
        // checks.
        assertTrue(MidletHarness.waitFor(() -> Keypad.cursor == 1 && Keypad.findUnit(8, fx, fy) != null, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 0, 2000));
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(22, fx, fy) != null && Keypad.findByType(8) == null, 2000));
        final MapUnit chair = Keypad.findUnit(22, fx, fy);
        assertTrue(!map.isWalkableFixed(fx, fy));
        // The link is the chair's slot in the map's object arrays; selling sets the id there to
        // -1.
        int slot = chair.getLink();
        assertEquals(22, map.objectIds[slot]);

        // turn it through the four facings
        for (int i = 1; i <= 4; i++) {
            choose(0x121);
            // Four turns go through facings 1, 2, 3 and back to 0.
            final int f = i % 4;
            assertTrue(MidletHarness.waitFor(() -> chair.getFacing() == f, 2000));
        }

        choose(0x11f);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(22, fx, fy) == null, 2000));
        assertEquals(-1, map.objectIds[slot]);
        assertTrue(map.isWalkableFixed(fx, fy));
        assertNotNull(Keypad.findByType(6));
        assertNull(Keypad.findUnit(22, fx, fy));

        // the build goal of the data is a table (type 24); placing one completes it
        assertEquals(3, map.getBuildSize());
        assertEquals(GameEngine.nameText(24), map.getBuildLabel());
        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        // Three steps down reach cursor 3, which has to be the table (type 24) in this catalogue.
        // It goes on the cell the sold chair freed.
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> Keypad.cursor == 3, 2000));
        SdkMidletTest.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(24, fx, fy) != null, 2000));
        assertEquals(-1, map.getBuildSize());

        // move: to the free spot of its size, the arrival cell (-5, -4) once the housemate is away
        final MapUnit table = Keypad.findUnit(24, fx, fy);
        // Unit id 1 is the housemate. While it stands on the arrival cell, the move would not go
        // there.
        Keypad.removeUnit(Keypad.findUnitById(1));
        choose(0x120);
        final int sx = TileMap2.toFixedCenter(-5);
        final int sy = TileMap2.toFixedCenterAlt(-4);
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnit(24, sx, sy) != null, 2000));
        assertTrue(Keypad.findUnit(24, fx, fy) == null && map.isWalkableFixed(fx, fy));
        // objectXs and objectYs hold cell numbers, not fixed-point positions.
        assertEquals(-5, map.objectXs[table.getLink()]);
        assertEquals(-4, map.objectYs[table.getLink()]);
    }
}
