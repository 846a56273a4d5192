package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GamePlayTest.*;

import org.junit.Test;

/** Barriers that open with points, hazards, level 14's fire event. */
public class GamePlayBarrierTest {

    @Test
    public void aBarrierOpensWithPointsAndStaysOpen() throws Exception {
        play();
        g.world.bonusPoints = 0;
        travel(2);
        final Sprite barrier = sprite(111);
        // The creature starts 40 px left of (bx, by) and walks east with '6' in 0.5 s steps until
        // the message opens.
        final int bx = barrier.data[5], by = barrier.data[6] + 16;
        // closed below 850 points: walking into it stops the creature in front of it, and it says why
        g.world.messageShown[153 - 125] = false;
        put(g.player, bx - 40, by, 0);
        for (int i = 0; i < 10 && g.state != 5; i++) {
            press(54, 500);
        }
        // A state of 5 with x() still left of bx: stopped in front of the barrier.
        assertTrue(g.state == 5 && x() < bx);
        closeMessages();
        // open: FIRE in front dashes into it, the poof plays and it is gone
        g.world.bonusPoints = 850;
        putCreaturesAway();
        put(g.player, bx - 40, by, 0);
        assertTrue(fireUntil(() -> barrier.flags[4], 8000));
        // for good: loaded again, the level has it removed
        travel(3);
        travel(2);
        assertTrue(sprite(111).flags[4]);
        assertFalse(g.eventList.contains(sprite(111)));
        g.world.bonusPoints = 0;
    }

    @Test
    public void lavaHurtsOncePerPeriod() throws Exception {
        play();
        travel(8);
        final Sprite lava = sprite(116);
        final Player2 me = g.player;
        // only the lava hurts
        putCreaturesAway();
        // Three hurts of 1280 each. Each standOn waits for exactly one more.
        me.health = 3 * 1280;
        assertTrue(standOn(lava, () -> me.health == 2 * 1280));
        final long first = me.cooldowns[4];
        assertTrue(standOn(lava, () -> me.health == 1280));
        // the second hurt waited out the period: 1 s after the 400 ms flash of the first
        assertTrue(me.cooldowns[4] - first > 1400);
        put(me, 240, 240, 0);
        me.health = me.maxHealth;
    }

    /** Keeps the player on s (its push-back returns it to the same spot) until cond holds. */
    static boolean standOn(Sprite s, MidletHarness.Condition cond) throws Exception {
        // The centre of the sprite: its top-left (data[1], data[2]) plus half its size (data[3],
        // data[4]). For example, 16 wide at 80 gives 88.
        final int sx = s.data[1] + (s.data[3] >> 1), sy = s.data[2] + (s.data[4] >> 1);
        for (int i = 0; i < 40 && !cond.holds(); i++) {
            if (x() != sx || y() != sy) {
                put(g.player, sx, sy, 0);
                // lastPosition is set too, so the push-back returns the player to this same spot.
                g.player.lastPosition.setPosition(g.player.position);
            }
            Thread.sleep(250);
        }
        return cond.holds();
    }

    @Test
    public void theFirePitOfLevel14StartsTheEventAndItEnds() throws Exception {
        play();
        // level 14's own creatures are copies of the saved creature (saved with its legs, as the editor does)
        g.world.saveCreature(g.player);
        travel(14);
        Sprite pit = sprite(113);
        // FIRE held in front of it (from above the left corner, clear of the two creatures standing by
        // it): the creature steps into it and lights it
        for (int i = 0; i < 12 && !g.fireEventActive; i++) {
            put(g.player, pit.data[5] - 24, pit.data[6] - 20, 32);
            g.player.lastPosition.setPosition(g.player.position);
            press(-5, 400);
        }
        // it lasts 7 s (the creature cannot move meanwhile), then ends
        assertTrue(g.fireEventActive);
        Thread.sleep(4000);
        assertTrue(g.fireEventActive);
        assertTrue(MidletHarness.waitFor(() -> !g.fireEventActive, 8000));
        // play goes on: the creature walks away from the pit
        final int x0 = x();
        for (int i = 0; i < 5 && x() > x0 - 10; i++) {
            // '4' walks west. Each try closes messages first.
            walk(52, 500);
        }
        assertTrue(x() <= x0 - 10);
    }
}
