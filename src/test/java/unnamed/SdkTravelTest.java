package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Go out - the mailbox leads to the hub map, its entrances into the other lots and scenes; the
 * player comes in to a lot through its door.
 */
public class SdkTravelTest {

    @Test
    public void mailboxToHubToSceneAndLot() throws Exception {
        SdkMidletTest.startMidlet();
        final Target player = (Target) Keypad.getPlayer();
        MapUnit mailbox = Keypad.findByCategory(10);
        assertNotNull(mailbox);
        // what FIRE does when the mailbox is in front
        player.use(mailbox);
        // use first sends the player walking. The level change comes only after the walk.
        assertTrue(player.isWalking());
        // The hub counts as loaded when entrance 62 exists and a player has been placed.
        assertTrue(MidletHarness.waitFor(() -> Keypad.findByType(62) != null && Keypad.getPlayer() != null, 15000));
        // The hub has no mailbox. A mailbox means a lot.
        assertEquals(null, Keypad.findByCategory(10));
        // the player comes out next to the entrance of home (level 0)
        MapUnit home = Keypad.findByType(60);
        MapUnit me = Keypad.getPlayer();
        // The player must be within one cell of the entrance on each axis.
        assertTrue(Math.abs((home.getPosX() >> 19) - (me.getPosX() >> 19)) <= 1);
        assertTrue(Math.abs((home.getPosY() >> 19) - (me.getPosY() >> 19)) <= 1);

        // a scene and back: entrance 101 is scene 83, the sign 105 there leads back to the hub
        ((Target) me).use(Keypad.findByType(101));
        assertTrue(MidletHarness.waitFor(() -> Keypad.findByType(105) != null && Keypad.getPlayer() != null, 15000));
        MapUnit arrival = Keypad.findByType(3);
        // Only the column of the arrival spot is compared.
        assertEquals(arrival.getPosX() >> 19, Keypad.getPlayer().getPosX() >> 19);
        // the scene's characters may send the player to meet them first: use the sign again once it stands
        final long[] next = {0};
        assertTrue(MidletHarness.waitFor(() -> {
            MapUnit sign = Keypad.findByType(105);
            Target p = (Target) Keypad.getPlayer();
            // The sign is used only while the player stands still, so a walk to meet the scene's
            // characters is not cut short.
            if (sign != null && p != null && !p.isWalking() && System.currentTimeMillis() > next[0]) {
                next[0] = System.currentTimeMillis() + 1000;
                p.use(sign);
            }
            return Keypad.findByType(62) != null && Keypad.getPlayer() != null;
        }, 30000));

        ((Target) Keypad.getPlayer()).use(Keypad.findByType(62));
        // Entrance 62 leads to level 2. A mailbox and a player show that the lot has finished
        // loading.
        assertTrue(MidletHarness.waitFor(() -> GameState.map.getLevel() == 2 && Keypad.findByCategory(10) != null
                && Keypad.getPlayer() != null, 15000));
        // the player comes in through the lot's door, which shows its notice
        assertTrue(MidletHarness.waitFor(() -> GameEngine.messages.contains(GameEngine.string(324)), 2000));
        assertNotNull(Keypad.findByType(24));
        // the lot's own map with its walls, not the hub's
        assertNotNull(GameState.map.getMainMap().overlay);
    }
}
