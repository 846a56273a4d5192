package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game clock - the well of a lot, once drawn from, stays so for a day (1440 ticks). */
public class SdkClockTest {

    @Test
    public void theWellIsBackAfterADay() throws Exception {
        SdkMidletTest.startMidlet();
        // what the hub entrance of lot 1 does
        GameState.enterLevel(1);
        final MapUnit well = Keypad.findByType(80);
        final Target player = (Target) Keypad.getPlayer();
        // without the visitors, who greet the player and use the well too
        Target[] t = Keypad.getTargets();
        for (int i = 0; i < t.length; i++)
            if (t[i] != player)
                Keypad.removeUnit(t[i]);
        // a visitor's last frame may still send the player to meet it: use the well again once it stands
        player.use(well);
        // Use is issued again only while the player stands, so a walk the player was sent on is
        // not cut short.
        assertTrue(MidletHarness.waitFor(() -> {
            if (player.usedObject != well && !player.isWalking())
                player.use(well);
            return player.usedObject == well;
        }, 20000));
        // Right after the use, the well may still be drawing (mode two) or already drawn from
        // (mode one).
        assertTrue(player.usedObject == well && (well.isModeTwo() || well.isModeOne()));
        assertTrue(MidletHarness.waitFor(() -> well.isModeOne(), 3000));

        // back on the lot half a day later: still drawn from (loading the lot stamps the state again)
        GameState.progress.addTime(720 * 1000);
        GameState.enterLevel(1);
        assertTrue(Keypad.findByType(80).isModeOne());
        // a day after that it is new again
        GameState.progress.addTime(1441 * 1000);
        GameState.enterLevel(1);
        final MapUnit fresh = Keypad.findByType(80);
        assertTrue(!fresh.isModeOne() && !fresh.isModeTwo());
    }
}
