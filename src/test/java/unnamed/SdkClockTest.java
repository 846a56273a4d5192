package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the game clock - the well of a lot, once drawn from, stays so for a day (1440 ticks). */
public class SdkClockTest {

    @Test
    public void theWellIsBackAfterADay() throws Exception {
        SdkMidletTest.startMidlet();
        // what the hub entrance of lot 1 does
        GameState.enterLevel(1);
        final MapUnit well = Keypad.findByType(80);
        final Target player = (Target) Keypad.getPlayer();
        // the player first walks up to a visitor
        Thread.sleep(300);
        assertTrue(MidletHarness.waitFor(() -> !player.isWalking(), 15000));
        // (a visitor may be using the well's one slot for a while)
        for (int i = 0; i < 80 && player.unit != well; i++) {
            if (!player.isWalking())
                player.use(well);
            Thread.sleep(500);
        }
        assertTrue(player.unit == well && (well.isModeTwo() || well.isModeOne()));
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
