package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Grow - FIRE at the plot of the home lot plants it, the game clock grows it, FIRE harvests. */
public class SdkGardenTest {

    @Test
    public void plantGrowHarvest() throws Exception {
        SdkMidletTest.startMidlet();
        final MapUnit plot = Keypad.findByType(16);
        assertNotNull(plot);
        final int slot = plot.getLink();
        final Target player = (Target) Keypad.getPlayer();
        player.use(plot);
        // Planting replaces the plot's type 16 with a crop type from 17 to 21, and the map's
        // object id follows it.
        assertTrue(MidletHarness.waitFor(() -> plot.getType() != 16, 10000));
        int crop = plot.getType();
        assertTrue(crop >= 17 && crop <= 21);
        assertEquals(crop, GameState.map.objectIds[slot]);
        assertTrue(plot.isModeTwo());
        // The player is still in front of the plot, so the next FIRE acts on it.
        assertTrue(Keypad.front(player) == plot);

        // not ripe yet: FIRE only gets up, and FIRE again changes nothing
        SdkMidletTest.press(Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> player.usedObject == null, 2000));
        // the clock grows it stage by stage (non-tree crops have a middle stage, mode 3)
        for (int i = 0; i < 2 && !plot.isModeOne(); i++) {
            GameState.progress.addTime(Keypad.GROW_TICKS * 1000);
            final int stage = i;
            assertTrue(MidletHarness.waitFor(() -> !plot.isModeTwo() || stage > 0, 2000));
            Thread.sleep(100);
        }
        assertTrue(MidletHarness.waitFor(() -> plot.isModeOne(), 2000));
        assertEquals(1, GameState.progress.getWord(0, slot) & 0xffffff);

        SdkMidletTest.press(Canvas.KEY_NUM5);
        assertTrue(MidletHarness.waitFor(() -> !plot.isModeOne(), 4000));
        assertNotNull(Keypad.findByType(6));
        // trees go back to an empty plot, the other crops grow again
        if (crop >= 20)
            assertEquals(16, plot.getType());
        else
            assertEquals(crop, plot.getType());
        assertEquals(plot.getType(), GameState.map.objectIds[slot]);
    }
}
