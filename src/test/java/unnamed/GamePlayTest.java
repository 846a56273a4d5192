package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Jobs of play (state 3): moving, eating, fighting, befriending, the creatures, travel, points, hazards. */
public class GamePlayTest {

    /**
     * Shared with the other play test classes through a static import. The MIDlet is started once
     * per JVM.
     */
    static GameScreen g;
    static int startLevel = -1, startX, startY;

    /** Starts the MIDlet once and goes from the splash through the menus to a new game. */
    static GameScreen play() throws Exception {
        // Only the first call starts the MIDlet. Later calls only close messages and mark the
        // hints as seen.
        if (g == null) {
            MidletHarness.start("unnamed.Spore2", "jad/Spore2.jad");
            assertTrue(MidletHarness.waitFor(() -> Spore2.canvas != null, 10000));
            g = Spore2.canvas;
            // Up to 30 s. In states 0 and 1, FIRE moves on through the splash and menus until a
            // new game's first message (state 5) opens.
            for (int i = 0; i < 60 && g.state != 5; i++) {
                if (g.state <= 1) {
                    press(-5, 100);
                }
                Thread.sleep(500);
            }
            // Recorded before any travel, for the start-position test.
            startLevel = g.currentLevel;
            startX = g.player.position.curX >> 8;
            startY = g.player.position.curY >> 8;
            // legs, as the editor at the nest fits them (PartEditor: loadPartImages, addPart)
            g.player.loadPartImages(256, 1);
            g.player.addPart(256, 1, 0, -1);
            g.player.refreshLimbs();
        }
        closeMessages();
        // the tutorial hints (shown once each) are marked as seen, so they do not stop the jobs below
        for (int i = 2; i < g.world.messageShown.length; i++) {
            g.world.messageShown[i] = true;
        }
        return g;
    }

    /**
     * Holds the key for ms. The 100 ms gap after the release lets the next press count as new.
     */
    static void press(int key, long ms) throws Exception {
        g.keyPressed(key);
        Thread.sleep(ms);
        g.keyReleased(key);
        Thread.sleep(100);
    }

    static void walk(int key, long ms) throws Exception {
        closeMessages();
        press(key, ms);
    }

    static void closeMessages() throws Exception {
        // At most ten rounds. Only a message (5) gets FIRE, and state 6 is only waited out. The
        // test fails if play does not return within 6 s.
        for (int i = 0; i < 10 && (g.state == 5 || g.state == 6); i++) {
            Thread.sleep(300);
            if (g.state == 5) {
                press(-5, 60);
            }
        }
        assertTrue(MidletHarness.waitFor(() -> g.state == 3, 6000));
    }

    /** Travels as a gate does: from the hub to level L (or back to the hub). */
    static void travel(int level) throws Exception {
        leaveFocus();
        // As a gate from the hub sets it.
        g.lastLevel = 1;
        g.currentLevel = level;
        // The game clears the flag once it has taken the move.
        g.levelMovePending = true;
        assertTrue(MidletHarness.waitFor(() -> !g.levelMovePending, 8000));
        // the level loads inside that frame; play goes on once frames count again
        final long t = g.gameTime;
        // Game time must run 1 s past the move, so the new level is running.
        assertTrue(MidletHarness.waitFor(() -> g.gameTime > t + 1000, 15000));
        closeMessages();
    }

    /** A fight or befriending left open (or begun by a creature that came by) ends as walking away ends it. */
    static void leaveFocus() throws Exception {
        if (g.currentFocus != 0) {
            // Zero, as walking away sets it. The game ends the focus itself.
            g.pendingFocus = 0;
            assertTrue(MidletHarness.waitFor(() -> g.currentFocus == 0, 2000));
        }
    }

    /** Puts the level's creatures far from the gates, barriers and hazards (they would take FIRE or hurt). */
    static void putCreaturesAway() {
        for (int i = 0; i < g.actors.size(); i++) {
            if (g.actors.elementAt(i) != g.player) {
                put((Creature) g.actors.elementAt(i), 60, 100, 0);
            }
        }
    }

    /**
     * Positions are 8.8 fixed point: pixel << 8, so 240 px is 61440. Speed 0 and both headings set
     * keep the creature still and facing heading.
     */
    static void put(Creature c, int x, int y, int heading) {
        c.position.curX = x << 8;
        c.position.curY = y << 8;
        c.speed = 0;
        c.heading = heading;
        c.targetHeading = heading;
    }

    static Creature find(Class cls) {
        for (int i = 0; i < g.actors.size(); i++) {
            Object a = g.actors.elementAt(i);
            // Exact class only. Subclasses do not match.
            if (a.getClass() == cls) {
                return (Creature) a;
            }
        }
        return null;
    }

    static int x() {
        return g.player.position.curX >> 8;
    }

    static int y() {
        return g.player.position.curY >> 8;
    }

    @Test
    public void newGameAtTheNestWalksWithKeysAndTaps() throws Exception {
        play();
        assertEquals(0, startLevel);
        assertEquals(195, startX);
        assertEquals(312, startY);
        travel(2);
        put(g.player, 240, 240, 0);
        walk(54, 1200);
        // '6' walks east: x grows and y stays within 6 px.
        assertTrue(x() > 245 && Math.abs(y() - 240) < 6);
        int x0 = x(), y0 = y();
        // '3' moves east and north together.
        walk(51, 1200);
        assertTrue(x() > x0 && y() < y0);
        closeMessages();
        put(g.player, 240, 240, 0);
        Thread.sleep(500);
        // a tap 100 px beside the creature (another 60 px path cell): it walks there along the grid's path
        int px = x() - (g.camera.curX >> 8), sy = y() - (g.camera.curY >> 8);
        // 100 px to the side that stays on screen: left when the creature is past 120.
        int sx = px > 120 ? px - 100 : px + 100;
        g.pointerPressed(sx, sy);
        Thread.sleep(60);
        g.pointerReleased(sx, sy);
        assertTrue(MidletHarness.waitFor(() -> g.player.tapPoint != null, 2000));
        assertNotNull(g.collisionGrid.path);
        final int tx = g.player.tapPoint.curX >> 8, ty = g.player.tapPoint.curY >> 8;
        final int d0 = Math.abs(x() - tx) + Math.abs(y() - ty);
        assertTrue(d0 > 60);
        // The creature must come 25 px closer to the tap point within 6 s.
        boolean ok = MidletHarness.waitFor(() -> Math.abs(x() - tx) + Math.abs(y() - ty) < d0 - 25, 6000);
        assertTrue(ok);
    }

    @Test
    public void pathGoesAroundBlockedCells() throws Exception {
        play();
        travel(3);
        // level 3's grid has its border cells blocked: from the top-left corner toward a point
        // below along the wall, the first step is the free coarse cell off the wall, not the wall
        PathGrid grid = g.collisionGrid;
        // From (30, 30) toward (30, 300), the single step is (90, 90), the centre of the second 60
        // px cell on both axes.
        grid.findPath(new Mover(30, 30), new Mover(30, 300), true);
        assertEquals(1, grid.path.size());
        Mover step = (Mover) grid.path.elementAt(0);
        assertEquals(90, step.curX >> 8);
        assertEquals(90, step.curY >> 8);
    }

    @Test
    public void pointsStopAt8000AndCrossTheGrowthThresholds() throws Exception {
        play();
        World w = g.world;
        w.bonusPoints = 840;
        // 840 + 70 = 910 passes a threshold, and the next target is 3200.
        g.addBonus(70);
        assertEquals(910, w.bonusPoints);
        assertEquals(3200, g.bonusTarget);
        // 910 + 2300 = 3210 passes 3200, and the target becomes 5575.
        g.addBonus(2300);
        assertEquals(5575, g.bonusTarget);
        w.bonusPoints = 7990;
        // 7990 + 225 = 8215 is held at 8000, and later adds stay at 8000.
        g.addBonus(225);
        assertEquals(8000, w.bonusPoints);
        g.addBonus(70);
        assertEquals(8000, w.bonusPoints);
        // Points reset for the other tests.
        w.bonusPoints = 0;
    }

    /** Holds FIRE until cond holds (the dash goes for the target ahead), at most ms. */
    static boolean fireUntil(MidletHarness.Condition cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.holds() && System.currentTimeMillis() < end) {
            press(-5, 250);
        }
        return cond.holds();
    }

    /** The level's first sprite of the given type (data[10]). */
    static Sprite sprite(int type) {
        for (int i = 0; i < g.sprites.length; i++) {
            if (g.sprites[i].data[10] == type) {
                return g.sprites[i];
            }
        }
        return null;
    }

    /**
     * The first living actor (deathStage 0) of the kind, or null.
     */
    static Creature kind(int kind) {
        for (int i = 0; i < g.actors.size(); i++) {
            Creature a = (Creature) g.actors.elementAt(i);
            if (a.kind == kind && a.deathStage == 0) {
                return a;
            }
        }
        return null;
    }

    /** Dashes at c from 30 px to its left (FIRE) until cond holds. */
    static boolean dashAt(Creature c, MidletHarness.Condition cond) throws Exception {
        return engage(c, 30, cond);
    }

    /** Presses FIRE dist px beside c, facing it, until cond holds. */
    static boolean engage(Creature c, int dist, MidletHarness.Condition cond) throws Exception {
        for (int i = 0; i < 12 && !cond.holds(); i++) {
            leaveFocus();
            // a dash (FIRE that met no creature) runs out before the next try
            MidletHarness.waitFor(() -> g.gameTime > g.player.dashUntil, 2000);
            faceFromLeft(c, dist);
            press(-5, 300);
        }
        return cond.holds();
    }

    /**
     * Holds c still in the open middle of an area (clear of its nest, gate, pickup, barriers and
     * hazards, the other creatures put away, as the player would take one of them on first) and
     * puts the player dist px to its left, facing it.
     */
    static void faceFromLeft(Creature c, int dist) {
        putCreaturesAway();
        // anchored keeps c in place. Callers clear it once the fight or befriending has begun.
        c.anchored = true;
        put(c, 280, 300, c.heading);
        put(g.player, 280 - dist, 300, 0);
    }

    @Test
    public void dashEatsFoodCrittersAndFruit() throws Exception {
        play();
        travel(4);
        final short[] counts = g.world.levelCounts[4];
        final int food = counts[1], fruit = counts[2];
        // Tried twice, as one run of dashes may miss.
        assertTrue(dashAt(kind(3), () -> counts[1] == food + 1) || dashAt(kind(3), () -> counts[1] == food + 1));
        final Creature apple = find(Marker.class);
        boolean ok = dashAt(apple, () -> counts[2] == fruit + 1);
        assertTrue(ok);
    }

    @Test
    public void fightAtCloseRangeAndCharge() throws Exception {
        play();
        travel(3);
        final Creature enemy = find(Enemy.class);
        // Focus 2 is combat.
        assertTrue(engage(enemy, 40, () -> g.currentFocus == 2));
        enemy.anchored = false;
        // in combat FIRE is a charge at the enemy, untouchable for 750 ms
        assertTrue(fireUntil(() -> g.player.lungeUntil > g.gameTime, 2000));
        // a charge that meets it in its attack stance hits it (~13 hits from full health, worn down to 1 here);
        // it dies and the area's count rises
        enemy.health = 256;
        final short[] counts = g.world.levelCounts[3];
        final int kills = counts[0];
        long end = System.currentTimeMillis() + 60000;
        // Up to 60 s. Every fourth pass in combat puts the two side by side again.
        for (int i = 0; counts[0] == kills && System.currentTimeMillis() < end; i++) {
            if (g.currentFocus == 2) {
                // back beside it now and then, should the charges have carried the two apart
                if (i % 4 == 3) {
                    faceFromLeft(enemy, 40);
                    enemy.anchored = false;
                }
                press(-5, 250);
            } else {
                engage(enemy, 40, () -> g.currentFocus == 2);
            }
        }
        assertEquals(kills + 1, counts[0]);
    }

    @Test
    public void theBurrowersStrikeLaysItsRocksInRings() throws Exception {
        play();
        // level 12's burrower (type 1): at the end of a strike sixteen rocks, one in the middle and rings of eight around it
        travel(12);
        final Creature c = find(Chaser2.class);
        assertTrue(engage(c, 40, () -> g.currentFocus == 2));
        c.anchored = false;
        // An array, so the lambda can write the count.
        final int[] rocks = new int[1];
        boolean laid = MidletHarness.waitFor(() -> {
            rocks[0] = 0;
            for (int i = 0; i < g.actors.size(); i++) {
                if (g.actors.elementAt(i) instanceof Cursor) {
                    rocks[0]++;
                }
            }
            return rocks[0] >= 16;
        }, 20000);
        assertTrue(laid);
        java.util.Vector spots = new java.util.Vector();
        // Every spot in slimeTrail is a distinct pixel position, given as "x,y".
        for (int i = 0; i < g.slimeTrail.length; i++) {
            Mover p = g.slimeTrail[i].position;
            String spot = (p.curX >> 8) + "," + (p.curY >> 8);
            assertTrue(spot, !spots.contains(spot));
            spots.addElement(spot);
        }
        leaveFocus();
    }

    @Test
    public void befriendThroughTheRhythmGame() throws Exception {
        play();
        travel(2);
        final int friends = g.world.levelCounts[2][5];
        // a round ended (a key held for a second) below 100 energy is lost: unfriendly for 30 s
        final Creature first = kind(1);
        assertTrue(engage(first, 70, () -> g.currentFocus == 1));
        assertTrue(g.energy <= 0);
        // '4' held 1.3 s ends the round, over the one second it needs.
        press(52, 1300);
        assertTrue(MidletHarness.waitFor(() -> g.currentFocus == 0, 2000));
        // lastEvent lies more than 25 s ahead: the 30 s unfriendly spell.
        assertTrue(first.lastEvent > g.gameTime + 25000);
        assertEquals(friends, g.world.levelCounts[2][5]);
        // Moved aside, so it is not engaged again.
        put(first, 100, 150, 0);
        // the cue keys bring energy to 100 and the round is won
        final Creature enemy = kind(1) == first ? (Creature) g.actors.elementAt(g.actors.lastIndexOf(first) + 1) : kind(1);
        assertTrue(engage(enemy, 70, () -> g.currentFocus == 1));
        // The key for each cue phase 1 to 5 ('2', '6', '8', '4', '5'). Slot 0 is unused.
        int[] keys = {0, 50, 54, 56, 52, 53};
        long end = System.currentTimeMillis() + 20000;
        while (g.energy < 100 && System.currentTimeMillis() < end) {
            int phase = enemy.phase;
            // One key per cue: after an answer the next phase is awaited.
            if (phase >= 1 && phase <= 5 && !g.player.answered) {
                press(keys[phase], 60);
            }
            Thread.sleep(30);
        }
        assertTrue(g.energy >= 100);
        press(52, 1300);
        assertTrue(MidletHarness.waitFor(() -> g.world.levelCounts[2][5] == friends + 1, 3000));
        assertEquals(0, g.currentFocus);
    }

    @Test
    public void theCreaturesOfEveryAreaAct() throws Exception {
        play();
        // each area's own creature (what the others eat or befriend is not respawned) and the lair bosses
        Class[] classes = {Enemy.class, Chaser.class, Turret.class, Chaser2.class};
        Class[] bosses = {Spawner2.class, Spawner.class, Monster.class, Sentinel.class};
        // Levels 2 to 13 come in groups of three, one class each: (level - 2) / 3, so level 7
        // gives Chaser. Level 14 is not checked, and 15 to 18 have one boss each.
        for (int level = 2; level <= 18; level++) {
            travel(level);
            final long t = g.gameTime;
            Thread.sleep(4000);
            // Game time must run while in the level, not only the loop.
            assertTrue("level " + level, g.gameTime > t + 2000);
            assertEquals(level, g.currentLevel);
            if (level <= 13) {
                assertNotNull("level " + level, find(classes[(level - 2) / 3]));
            } else if (level >= 15) {
                assertNotNull("level " + level, find(bosses[level - 15]));
            }
        }
    }

    @Test
    public void aTurretsFireballThatHitsThePlayerPlaysItsHitThenGoes() throws Exception {
        play();
        travel(9);
        Missile fireball = new Missile(g, x(), y(), 1, 0);
        fireball.onHit(g.player);
        // Ticked by hand in 30 ms steps, at most 100 of them (3 s of game time).
        for (int i = 0; i < 100 && !fireball.removed; i++) {
            Thread.sleep(30);
            fireball.tick(30);
        }
        assertTrue(fireball.removed);
    }

    /** Faces the gate whose top-left is (gx, gy) from below and presses FIRE until play is on level `level`. */
    static void enterGate(int gx, int gy, final int level) throws Exception {
        for (int i = 0; i < 8 && g.currentLevel != level; i++) {
            closeMessages();
            leaveFocus();
            putCreaturesAway();
            // pressed against it, as a walk into it leaves the creature
            put(g.player, gx + 6, gy + 38, 192);
            // lastPosition matches, so no push-back moves the creature off the gate.
            g.player.lastPosition.setPosition(g.player.position);
            press(-5, 100);
            MidletHarness.waitFor(() -> g.currentLevel == level, 3000);
        }
        assertTrue(MidletHarness.waitFor(() -> g.currentLevel == level && !g.levelMovePending, 8000));
        final long t = g.gameTime;
        assertTrue(MidletHarness.waitFor(() -> g.gameTime > t + 1000, 15000));
    }

    @Test
    public void fireAtAGateTravelsThroughTheHub() throws Exception {
        play();
        travel(2);
        // level 2's gate (type 62) leads to the hub, and the hub's gate 63 to level 3
        enterGate(224, 24, 1);
        enterGate(184, 24, 3);
    }

    @Test
    public void deathScreenThenBackOnTheNestWithFullHealth() throws Exception {
        play();
        travel(3);
        g.player.health = 0;
        // State 4 is the death screen. FIRE leaves it.
        assertTrue(MidletHarness.waitFor(() -> g.state == 4, 3000));
        for (int i = 0; i < 8 && g.state == 4; i++) {
            Thread.sleep(400);
            press(-5, 100);
        }
        assertTrue(MidletHarness.waitFor(() -> g.state == 3, 5000));
        assertEquals(3, g.currentLevel);
        assertTrue(g.player.health > g.player.maxHealth / 2);
        // level 3's nest (50 x 20 at 40, 420)
        assertTrue(Math.abs(x() - 65) < 15 && Math.abs(y() - 430) < 15);
    }

    @Test
    public void theNestHeals() throws Exception {
        play();
        travel(0);
        final Creature me = g.player;
        // Half health, so healing can show.
        me.health = me.maxHealth >> 1;
        final int hurt = me.health;
        put(me, 195, 312, 192);
        assertTrue(MidletHarness.waitFor(() -> me.health > hurt, 6000));
    }

    @Test
    public void fireOnATeleporterWarpsToTheOtherOne() throws Exception {
        play();
        travel(0);
        putCreaturesAway();
        // level 0's pair (16 x 16 at 80, 400 and 380, 240): FIRE let go on one puts the creature on the other
        put(g.player, 88, 408, 0);
        // bossSprite holding type 119 means the player is standing on a teleporter.
        assertTrue(MidletHarness.waitFor(() -> g.bossSprite != null && g.bossSprite.data[10] == 119, 2000));
        press(-5, 100);
        assertTrue(MidletHarness.waitFor(() -> x() == 380 && y() == 240, 4000));
    }

    @Test
    public void aTeleporterOnTheSameColumnAsItsPartnerWarpsToIt() throws Exception {
        play();
        travel(0);
        putCreaturesAway();
        // level 0's second teleporter moved below the first one (80, 240): the pair share a column
        Sprite other = null;
        for (int i = 0; i < g.sprites.length; i++) {
            // The second teleporter is told apart by its x of 380.
            if (g.sprites[i].data[10] == 119 && g.sprites[i].data[1] == 380) {
                other = g.sprites[i];
            }
        }
        short x0 = other.data[1], y0 = other.data[2];
        other.data[1] = 80;
        other.data[2] = 240;
        try {
            put(g.player, 88, 408, 0);
            assertTrue(MidletHarness.waitFor(() -> g.bossSprite != null && g.bossSprite.data[10] == 119, 2000));
            press(-5, 100);
            assertTrue(MidletHarness.waitFor(() -> x() == 80 && y() == 240, 4000));
        } finally {
            // Its place is put back even on failure, since the level stays loaded.
            other.data[1] = x0;
            other.data[2] = y0;
        }
    }

    @Test
    public void aMessageOpensOnceAndATapClosesIt() throws Exception {
        play();
        // Slot 4 is message 129 (129 - 125).
        g.world.messageShown[129 - 125] = false;
        // what the barrier before the nest does for a creature without legs
        g.showTextAt(129, x(), y(), 0);
        assertTrue(MidletHarness.waitFor(() -> g.state == 5, 2000));
        Thread.sleep(500);
        g.pointerPressed(120, 130);
        Thread.sleep(100);
        g.pointerReleased(120, 130);
        assertTrue(MidletHarness.waitFor(() -> g.state == 3, 2000));
        assertTrue(g.world.messageShown[129 - 125]);
        // Already shown: play stays in state 3.
        g.showTextAt(129, x(), y(), 0);
        Thread.sleep(300);
        assertEquals(3, g.state);
    }

    @Test
    public void twoNeighboursRemovedInOneTickBothLeaveTheList() throws Exception {
        play();
        travel(2);
        // the frame loop held (as hideNotify holds it), one pass of the actors run by hand
        Field paused = GameScreen.class.getDeclaredField("paused");
        paused.setAccessible(true);
        Method updateActors = GameScreen.class.getDeclaredMethod("updateActors");
        updateActors.setAccessible(true);
        // Holding paused stops the loop, so only the pass run by hand below touches the actors.
        paused.setBoolean(g, true);
        try {
            Thread.sleep(300);
            int i = g.actors.size() - 1;
            // Both taken actors must not be the player. If either of the last two is the player,
            // the pair two lower is used.
            if (g.actors.elementAt(i) == g.player || g.actors.elementAt(i - 1) == g.player)
                i -= 2;
            Creature upper = (Creature) g.actors.elementAt(i), lower = (Creature) g.actors.elementAt(i - 1);
            // both eaten or killed in the same tick
            upper.removed = true;
            lower.removed = true;
            // A single pass must drop both neighbours.
            updateActors.invoke(g);
            assertFalse(g.actors.contains(upper));
            assertFalse(g.actors.contains(lower));
        } finally {
            paused.setBoolean(g, false);
        }
    }

    @Test
    public void aLevelSpriteWithEffectCode55DoesNotStopTheRestLoading() throws Exception {
        play();
        // level 3 with its fourth sprite (a wall, effect 0) given effect code 55, beside its own grid
        InputStream in = GamePlayTest.class.getResourceAsStream("/level3.plc");
        byte[] b = new byte[in.available()];
        new DataInputStream(in).readFully(b);
        in.close();
        // Past a 3-byte header whose bytes 1 and 2 hold the record count (big-endian). A record is
        // 9 bytes when its first byte is 0, else 7.
        int p = 3;
        for (int r = ((b[1] & 0xff) << 8) | (b[2] & 0xff); r > 0; r--)
            p += b[p] == 0 ? 9 : 7;
        // Two more bytes, then the sprites.
        p += 2;
        for (int s = 0; s < 4; s++) {
            // x, y and id are base-128 numbers, then a byte, the effect code and three more bytes
            for (int v = 0; v < 3; v++)
                while ((b[p++] & 0x80) != 0);
            p++;
            // The byte before the effect code is skipped. For the first three sprites, the effect
            // code and three bytes more (4) are skipped too.
            if (s < 3)
                p += 4;
        }
        // The fourth sprite's effect code is 0 before the change.
        assertEquals(0, b[p]);
        b[p] = 55;
        File dir = new File(GamePlayTest.class.getResource("/unnamed/GamePlayTest.class").toURI()).getParentFile();
        // The .plc goes to the resource root (the parent of the class folder), and the .grid
        // beside the classes, as the originals lie.
        FileOutputStream out = new FileOutputStream(new File(dir.getParentFile(), "level3e55.plc"));
        out.write(b);
        out.close();
        in = GamePlayTest.class.getResourceAsStream("/unnamed/level3.grid");
        byte[] grid = new byte[in.available()];
        new DataInputStream(in).readFully(grid);
        in.close();
        out = new FileOutputStream(new File(dir, "level3e55.grid"));
        out.write(grid);
        out.close();
        // The level's file name. It is set back in finally so later travels load the real level 3.
        GameData.levelFiles[3][1] = "level3e55";
        try {
            travel(3);
            // The last sprite was loaded, so loading went on past the changed one.
            assertNotNull(g.sprites[g.sprites.length - 1]);
            assertEquals(55, g.sprites[3].data[10]);
        } finally {
            GameData.levelFiles[3][1] = "level3";
        }
    }
}
