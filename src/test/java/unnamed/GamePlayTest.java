package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs of play (state 3): moving, eating, fighting, befriending, the creatures, travel, points, hazards. */
public class GamePlayTest {

    static GameScreen g;
    static int startLevel = -1, startX, startY;

    /** Starts the MIDlet once and goes from the splash through the menus to a new game. */
    static GameScreen play() throws Exception {
        if (g == null) {
            MidletHarness.start("unnamed.Spore2", "jad/Spore2.jad");
            assertTrue(MidletHarness.waitFor(() -> Spore2.canvas != null, 10000));
            g = Spore2.canvas;
            for (int i = 0; i < 60 && g.state != 5; i++) {
                if (g.state <= 1) {
                    press(-5, 100);
                }
                Thread.sleep(500);
            }
            startLevel = g.currentLevel;
            startX = g.player.position.curX >> 8;
            startY = g.player.position.curY >> 8;
        }
        closeMessages();
        // the tutorial hints (shown once each) are marked as seen, so they do not stop the jobs below
        for (int i = 2; i < g.world.unlocked.length; i++) {
            g.world.unlocked[i] = true;
        }
        return g;
    }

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
        g.menuSelection3 = 1;
        g.currentLevel = level;
        g.isMoving = true;
        assertTrue(MidletHarness.waitFor(() -> !g.isMoving, 8000));
        Thread.sleep(1500);
        closeMessages();
    }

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
        assertTrue(x() > 245 && Math.abs(y() - 240) < 6);
        int x0 = x(), y0 = y();
        walk(51, 1200);
        assertTrue(x() > x0 && y() < y0);
        closeMessages();
        put(g.player, 240, 240, 0);
        Thread.sleep(500);
        // a tap near the left of the screen sets the point the creature walks to along the grid's path
        int sx = 40, sy = 130;
        g.pointerPressed(sx, sy);
        Thread.sleep(60);
        g.pointerReleased(sx, sy);
        assertTrue(MidletHarness.waitFor(() -> g.player.touchPoint != null, 2000));
        assertNotNull(g.collisionGrid.path);
    }

    @Test
    public void pathGoesAroundBlockedCells() throws Exception {
        play();
        travel(3);
        // level 3's grid has its border cells blocked: from the top-left corner toward a point
        // below along the wall, the first step is the free coarse cell off the wall, not the wall
        PathGrid grid = g.collisionGrid;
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
        g.addBonus(70);
        assertEquals(910, w.bonusPoints);
        assertEquals(3200, g.enemyTotal);
        g.addBonus(2300);
        assertEquals(5575, g.enemyTotal);
        w.bonusPoints = 7990;
        g.addBonus(225);
        assertEquals(8000, w.bonusPoints);
        g.addBonus(70);
        assertEquals(8000, w.bonusPoints);
        w.bonusPoints = 0;
    }
}
