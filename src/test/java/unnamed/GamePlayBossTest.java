package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GamePlayTest.*;

import org.junit.Test;

/** Jobs of play: a boss falls and unlocks its part; the special ability on the left soft key. */
public class GamePlayBossTest {

    /** The centre of the level's first sprite of the type. */
    static Mover centre(int type) {
        // Callers read curX >> 8 as pixels.
        Sprite s = sprite(type);
        return new Mover(s.data[1] + (s.data[3] >> 1), s.data[2] + (s.data[4] >> 1));
    }

    /** Holds the player at (x, y) in the lair until its boss is beaten (col 4 rises), then waits for its part. */
    static void holdUntilBeaten(int x, int y, int part) throws Exception {
        // The live row of the level, so the loop sees the count change. Column 4 counts beaten
        // bosses.
        final short[] counts = g.world.levelCounts[g.currentLevel];
        // The points before the fight, put back at the end so a win's points do not reach later
        // tests.
        final int beaten = counts[4], points = g.world.bonusPoints;
        long end = System.currentTimeMillis() + 90000;
        while (counts[4] == beaten && System.currentTimeMillis() < end) {
            if (g.state == 5) {
                closeMessages();
            }
            // Put back at (x, y) once it has drifted more than 6 px (x plus y distance).
            if (Math.abs(x() - x) + Math.abs(y() - y) > 6) {
                put(g.player, x, y, 192);
            }
            Thread.sleep(300);
        }
        assertEquals("state " + g.state + " focus " + g.currentFocus + " health " + g.player.health, beaten + 1, counts[4]);
        // regionParts[part] holds the part's row and column. The unlock shows in column row[1] +
        // 1.
        final int[] row = KeyHandler.regionParts[part];
        assertTrue(MidletHarness.waitFor(() -> g.world.unlockedParts[row[0]][row[1] + 1] == 1, 3000));
        assertTrue(counts[3] >= 1);
        // The fight's focus has ended.
        assertEquals(0, g.currentFocus);
        closeMessages();
        g.world.bonusPoints = points;
    }

    @Test
    public void aBossFallsAndUnlocksItsPart() throws Exception {
        play();
        travel(15);
        // standing on the nest the guards come out of (type 52), in reach of the boss (currentFocus 3),
        // their blasts there hurt it, 1 of its 40 health each (~5 s apart); worn down to the last one here
        find(Spawner2.class).health = 256;
        Mover nest = centre(52);
        holdUntilBeaten(nest.curX >> 8, nest.curY >> 8, 0);
        // back in the lair, the beaten boss is not spawned any more
        travel(1);
        travel(15);
        assertNull(find(Spawner2.class));
        // the lair gets its boss back for the other tests
        g.world.creaturesLeft[5][15] = 1;
    }

    @Test
    public void theMonsterFallsWhenItChargesIntoAPillar() throws Exception {
        play();
        travel(17);
        // beyond the pillar (type 120) from the boss: it aims, winds up and charges into the pillar,
        // 12 of its 40 health a time; worn down to one charge here
        Creature boss = find(Monster.class);
        // 3072 = 12 * 256: exactly one charge.
        boss.health = 3072;
        Mover pillar = centre(120);
        // The pillar's centre mirrored away from the boss: 2 * pillar - boss puts the player
        // opposite it at the same distance. For example, pillar 200 and boss 150 give 250.
        holdUntilBeaten(2 * (pillar.curX >> 8) - (boss.position.curX >> 8), 2 * (pillar.curY >> 8) - (boss.position.curY >> 8), 3);
        g.world.creaturesLeft[14][17] = 1;
    }

    @Test
    public void theSentinelFallsUnderTheRocks() throws Exception {
        play();
        travel(18);
        // in the falling rocks' area (type 115) below the boss: the rocks that fall on it take 13 of
        // its 40 health each; worn down to one rock here
        find(Sentinel.class).health = 3328;
        Mover rocks = centre(115);
        holdUntilBeaten(rocks.curX >> 8, rocks.curY >> 8, 2);
        g.world.creaturesLeft[11][18] = 1;
    }

    @Test
    public void theLeftSoftKeyDoublesTheSpeedOnceTheSpeedStatIsAt6() throws Exception {
        play();
        // the hub: no creatures to bump into on the way
        travel(1);
        final Player2 p = g.player;
        // speed (stat 2) at 6, as legs v2 with tails v2 bring it; updateStats puts the fitted parts' stats back
        p.statLevels[2] = 6;
        p.hasMaxedStat = true;
        try {
            put(p, 40, 240, 0);
            // '6' is held, not tapped, so the creature keeps walking east until the finally block.
            g.keyPressed(54);
            // walking east at its own speed; the icon shows the ability ready (6)
            assertTrue(MidletHarness.waitFor(() -> g.leftSoftkeyIcon == 6 && p.speed > 300, 4000));
            // Walking speed lies below baseSpeed. Only the ability takes it above.
            assertTrue(p.speed < p.baseSpeed);
            // At most ten presses, until the ability's cooldown lies ahead of gameTime.
            for (int i = 0; i < 10 && p.cooldowns[5] < g.gameTime; i++) {
                press(-6, 100);
            }
            // cooldowns[5] ends the reuse wait, and cooldowns[7] ends the boost.
            final long cooldown = p.cooldowns[5], running = p.cooldowns[7];
            assertTrue(cooldown > g.gameTime);
            assertTrue(MidletHarness.waitFor(() -> p.speed > p.baseSpeed, 2000));
            // a second press within the 6 s cooldown does nothing
            press(-6, 100);
            assertEquals(cooldown, p.cooldowns[5]);
            assertEquals(running, p.cooldowns[7]);
            // 4 s after the press it walks at its own speed again (away from the east wall)
            assertTrue(MidletHarness.waitFor(() -> g.gameTime > running, 8000));
            put(p, 40, 240, 0);
            Thread.sleep(1000);
            assertTrue(p.speed > 300 && p.speed < p.baseSpeed);
        } finally {
            // The key is let go and the stats recomputed even when an assertion fails, so the
            // tests after this one do not start boosted.
            g.keyReleased(54);
            p.updateStats();
        }
    }

    @Test
    public void theWormFallsWhenItSurfacesAtARock() throws Exception {
        play();
        travel(16);
        // the worm surfaces at its spot: a rock (kind 19) lying there is taken in and hurts it, 1 of
        // its 40 health a rock (the rock moves on); worn down to one rock here
        Creature worm = find(Spawner.class);
        // 256 is the last of its 40 health.
        worm.health = 256;
        Creature rock = kind(19);
        int wx = worm.position.curX >> 8, wy = worm.position.curY >> 8;
        // The rock lies 40 px east of the worm, and the player is held 130 px east of it.
        put(rock, wx + 40, wy, 0);
        holdUntilBeaten(wx + 130, wy, 1);
        g.world.creaturesLeft[8][16] = 1;
    }
}
