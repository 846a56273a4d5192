package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Meet people - on lots 1-4 visiting characters appear, the player walks up and they greet. */
public class SdkVisitTest {

    static int countVisitors() {
        int n = 0;
        Target[] t = Keypad.getTargets();
        for (int i = 0; i < t.length; i++)
            if (t[i].getType() == 1)
                n++;
        return n;
    }

    @Test
    public void visitorsGreetThePlayer() throws Exception {
        SdkMidletTest.startMidlet();
        Target player = (Target) Keypad.getPlayer();
        // Mailbox to the hub, where entrance 61 leads to level 1.
        player.use(Keypad.findByCategory(10));
        assertTrue(MidletHarness.waitFor(() -> Keypad.findByType(61) != null && Keypad.getPlayer() != null, 15000));
        // Cleared before the trip, so an old "Hello!" cannot pass the final check.
        GameEngine.messages.removeAllElements();
        ((Target) Keypad.getPlayer()).use(Keypad.findByType(61));
        assertTrue(MidletHarness.waitFor(() -> GameState.map.getLevel() == 1 && Keypad.findByCategory(10) != null
                && Keypad.getPlayer() != null, 15000));
        // the visitors are placed after the player, while the lot loads
        assertTrue(MidletHarness.waitFor(() -> countVisitors() >= 1, 5000));
        // a visitor waits for the player, who walks up; then it says hello
        assertTrue(MidletHarness.waitFor(() -> {
            for (int i = 0; i < GameEngine.messages.size(); i++)
                if (((String) GameEngine.messages.elementAt(i)).endsWith("Hello!"))
                    return true;
            return false;
        }, 15000));
    }
}
