package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs of the creature editor (state 2), opened from the nest of a new game and driven with keys.
 * The tests run in name order on one MIDlet: the first visit (tutorial) comes first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEditorTest {

    /**
     * Static because all tests share one MIDlet and its game, started by the first test.
     */
    static GameScreen g;
    static PartEditor e;

    static void key(int code) throws Exception {
        // pressed just after a frame's update, which clears a key that comes in while it runs
        final long frame = g.gameTime;
        assertTrue(MidletHarness.waitFor(() -> g.gameTime != frame, 10000));
        // A short wait after the frame changes, then a 90 ms press and 150 ms after the release,
        // so one update sees the key.
        Thread.sleep(10);
        g.keyPressed(code);
        Thread.sleep(90);
        g.keyReleased(code);
        Thread.sleep(150);
        // stepwise jobs (colour, torso images, randomize, reset, the glide back) end before the next key
        assertTrue(MidletHarness.waitFor(() -> e == null || e.resetStep == -1 && e.randomizeStep == -1 && e.partsLoadState == -1 && !e.returning, 5000));
    }

    static void keys(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(g.getKeyCode(action));
        }
    }

    /**
     * The index in the whole list: the cursor on screen plus the items scrolled away.
     */
    static int item() {
        return e.currentTab.cursor + e.currentTab.scroll;
    }

    /** Cursor to item n of the current tab, then fire. */
    static void select(int n) throws Exception {
        // At most 12 moves; if the cursor never gets there, the assertion message dumps the
        // editor's state.
        for (int i = 0; i < 12 && item() != n; i++) {
            keys(item() > n ? Canvas.LEFT : Canvas.RIGHT, 1);
        }
        assertEquals(e.currentTab.title + " " + e.messageShown + " " + e.message + " " + e.placing + e.removing + e.returning + " " + g.state, n, item());
        keys(Canvas.FIRE, 1);
    }

    /** New game on the first use, then from play on the nest: FIRE opens the editor. */
    static void openEditor() throws Exception {
        if (g == null) {
            // Started once; later calls reuse the running game.
            MidletHarness.start("unnamed.Spore2", "jad/Spore2.jad");
            assertTrue(MidletHarness.waitFor(() -> Spore2.canvas != null, 10000));
            g = Spore2.canvas;
        }
        // Up to 60 presses, 200 ms apart, take the game from its start screens or from play to the
        // editor (state 2).
        for (int i = 0; i < 60 && g.state != 2; i++) {
            keys(Canvas.FIRE, 1);
            Thread.sleep(200);
        }
        assertEquals(2, g.state);
        assertTrue(MidletHarness.waitFor(() -> g.partEditor != null, 5000));
        e = g.partEditor;
        // the key that opened it is let go and the loading ends
        Thread.sleep(500);
        assertTrue(e.currentTab == e.categoriesTab);
    }

    /** Finish: left soft key asks (164), fire confirms; play resumes. */
    static void finish() throws Exception {
        // a key released while a busy frame runs is lost, and a message left up takes the key:
        // ask while none is up, confirm while one is, until play resumes
        boolean asked = false;
        for (int i = 0; i < 8 && g.state == 2; i++) {
            boolean up = e.messageShown;
            // -6 is the left soft key, which asks to finish.
            key(up ? g.getKeyCode(Canvas.FIRE) : -6);
            asked |= !up && e.messageShown;
            // Not asserted, because the loop itself checks the state.
            MidletHarness.waitFor(() -> g.state == 3, 1000);
        }
        assertTrue(asked);
        // play may show its first-meeting message (135) at once: fire closes it
        if (g.state == 5) {
            key(g.getKeyCode(Canvas.FIRE));
            MidletHarness.waitFor(() -> g.state == 3, 1000);
        }
        assertEquals(3, g.state);
        e = null;
    }

    /**
     * Torso/body colour, then type:slot:index for each part; eye colour and part colours are left
     * out.
     */
    static String parts(Player2 p) {
        StringBuffer b = new StringBuffer().append(p.torsoVariant).append('/').append(p.bodyColor);
        for (int i = 0; i < p.parts.size(); i++) {
            PartSlot s = (PartSlot) p.parts.elementAt(i);
            b.append(' ').append(s.type).append(':').append(s.slot).append(':').append(s.index);
        }
        return b.toString();
    }

    @Test(timeout = 120000)
    public void a_firstVisitLoadsAndRunsTheTutorialToFittedLegs() throws Exception {
        openEditor();
        // loaded: the tabs, the editor's images, the creature on its platform; welcome message
        assertNotNull(e.platformImage);
        assertNotNull(e.legsTab);
        assertTrue(e.messageShown);
        assertEquals(0, e.tutorialStep);
        // 0x100 is the legs' flag. As with every category here, the flag is 1 << category (legs
        // are 8).
        assertEquals(0, g.player.partFlags & 0x100);
        // 181 welcome, 182 parts, 183 legs, 184 on the first legs, 185 on the next pair, 186 after keeping
        int[] steps = {1, 1, 2, 2, 3, 3, 4};
        for (int i = 0; i < steps.length; i++) {
            keys(Canvas.FIRE, 1);
            assertEquals(steps[i], e.tutorialStep);
        }
        assertTrue(e.placing);
        assertTrue((g.player.partFlags & 0x100) != 0);
        // After RIGHT while placing, two legs are fitted and a message is up again.
        keys(Canvas.RIGHT, 1);
        assertEquals(2, g.player.countParts(0x100));
        assertTrue(e.messageShown);
        keys(Canvas.FIRE, 2);
        assertFalse(e.placing);
        assertTrue(e.messageShown);
        keys(Canvas.FIRE, 1);
        assertEquals(-1, e.tutorialStep);
        finish();
    }

    @Test(timeout = 120000)
    public void b_coloursAndTorsoShape() throws Exception {
        openEditor();
        // Categories tab items: 0 colours, 1 parts, 2 randomize, 3 reset.
        select(0);
        assertTrue(e.currentTab == e.colorsTab);
        select(3);
        assertEquals(3, g.player.bodyColor);
        // -7 goes back one tab; on the categories tab it opens the pause menu instead (see f_).
        key(-7);
        select(1);
        // Item 0 of the parts tab is the torsos.
        select(0);
        assertTrue(e.currentTab == e.torsosTab);
        int legs = g.player.countParts(0x100);
        select(4);
        // the new torso (44 x 24) keeps the legs and sets the creature's size
        assertEquals(4, g.player.torsoVariant);
        assertEquals(legs, g.player.countParts(0x100));
        // Half of the 44-pixel torso width.
        assertEquals(22, g.player.range);
        key(-7);
        key(-7);
        assertTrue(e.currentTab == e.categoriesTab);
        finish();
    }

    @Test(timeout = 120000)
    public void c_browseFitMoveAndRemoveAPart() throws Exception {
        // a tail found in play (the pickup's unlock), slots 1 and 2
        g.unlockPart(9, 0, g.currentLevel);
        g.unlockPart(9, 1, g.currentLevel);
        openEditor();
        select(1);
        // Item n of the parts tab is category n - 1; here that is 9, the tails.
        select(10);
        assertTrue(e.currentTab.title.equals(g.strings[54]));
        int speed = g.player.statLevels[2];
        // In a category tab, item 0 removes and item k fits slot k.
        select(1);
        assertTrue(e.placing);
        keys(Canvas.FIRE, 1);
        assertFalse(e.placing);
        assertEquals(1, g.player.countParts(0x200));
        // The tail adds its slot number to statLevels[2]: 1 here and 2 after the move.
        assertEquals(speed + 1, g.player.statLevels[2]);
        // move: slot 2 takes the fitted tail (and offers one more, which back cancels)
        select(2);
        key(-7);
        assertEquals(1, g.player.countParts(0x200));
        // slot is zero-based, so 1 is slot 2.
        assertEquals(1, ((PartSlot) g.player.parts.elementAt(g.player.indexOfPart(0x200))).slot);
        assertEquals(speed + 2, g.player.statLevels[2]);
        // remove
        select(0);
        assertTrue(e.removing);
        keys(Canvas.FIRE, 1);
        assertEquals(0, g.player.partFlags & 0x200);
        assertFalse(e.removing);
        assertEquals(speed, g.player.statLevels[2]);
        key(-7);
        key(-7);
        finish();
    }

    @Test(timeout = 120000)
    public void d_randomizeThenResetToTheSavedCreature() throws Exception {
        openEditor();
        String saved = parts(g.player);
        // Randomize can give the same creature, so it gets up to five tries.
        for (int i = 0; i < 5 && parts(g.player).equals(saved); i++) {
            select(2);
        }
        assertFalse(parts(g.player).equals(saved));
        // Legs are kept through randomizing.
        assertTrue((g.player.partFlags & 0x100) != 0);
        select(3);
        assertTrue(e.messageShown);
        keys(Canvas.FIRE, 1);
        // Reset brings back the creature as it was when the editor opened.
        assertEquals(saved, parts(g.player));
        finish();
    }

    @Test(timeout = 120000)
    public void e_finishSavesAndPlayGoesOnWithTheNewStats() throws Exception {
        g.unlockPart(4, 0, g.currentLevel);
        openEditor();
        select(1);
        select(5);
        select(1);
        keys(Canvas.FIRE, 1);
        key(-7);
        key(-7);
        finish();
        // 0x10 is category 4, unlocked above.
        assertTrue((g.player.partFlags & 0x10) != 0);
        assertEquals(1, g.player.statLevels[1]);
        assertEquals(1, g.player.defense);
        // the store's creature record (torso, colour, eye colour, n x {type, slot, place, colour}) is the one in play
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(
                javax.microedition.rms.RecordStore.openRecordStore("save", false).getRecord(3)));
        StringBuffer stored = new StringBuffer().append(in.readByte()).append('/').append(in.readByte());
        in.readByte();
        for (int n = in.readByte(); n > 0; n--) {
            stored.append(' ').append(in.readShort()).append(':').append(in.readByte()).append(':').append(in.readByte());
            in.readByte();
        }
        assertEquals(parts(g.player), stored.toString());
    }

    @Test(timeout = 120000)
    public void f_pauseMenuAndBack() throws Exception {
        openEditor();
        key(-7);
        assertEquals(1, g.state);
        assertTrue(g.menu.currentMenu == g.menu.editorPauseMenu);
        key(-7);
        assertTrue(MidletHarness.waitFor(() -> g.state == 2, 3000));
        // Coming back from the pause menu returns to the same editor object.
        assertTrue(g.partEditor == e);
        finish();
    }

    @Test(timeout = 120000)
    public void g_aCategoryHoldsAsManyPartsAsItsTorsoHasPlaces() throws Exception {
        openEditor();
        select(1);
        select(9);
        // Removes legs until none are left.
        while (g.player.countParts(0x100) > 0) {
            select(0);
            keys(Canvas.FIRE, 1);
        }
        select(1);
        assertTrue(e.placing);
        // After three RIGHT presses, placing has ended.
        keys(Canvas.RIGHT, 3);
        assertFalse(e.placing);
        // The leg count equals half the number of leg places on the current torso.
        assertEquals(g.straightPlacements[g.player.torsoVariant][Player2.gridColumn(0x100)].size() / 2, g.player.countParts(0x100));
        key(-7);
        key(-7);
        finish();
    }

    @Test(timeout = 120000)
    public void h_aPartIsOfferedOnceItsCategoryAndSlotAreUnlocked() throws Exception {
        openEditor();
        select(1);
        // mouths (category 3) not found yet: the entry stays shut
        assertTrue(e.currentTab.locked[4]);
        select(4);
        assertTrue(e.currentTab.title.equals(g.strings[41]));
        key(-7);
        finish();
        g.unlockPart(3, 0, g.currentLevel);
        openEditor();
        select(1);
        select(4);
        assertTrue(e.currentTab.title.equals(g.strings[57]));
        // slot 2 of the category is still locked, slot 1 is fitted
        assertTrue(e.currentTab.locked[2]);
        select(2);
        // Firing a locked slot does not start placing.
        assertFalse(e.placing);
        select(1);
        assertTrue(e.placing);
        keys(Canvas.FIRE, 1);
        assertTrue((g.player.partFlags & 8) != 0);
        key(-7);
        key(-7);
        finish();
    }

    @Test(timeout = 120000)
    public void i_placementsPutPartsOnTheTorsoOutline() throws Exception {
        openEditor();
        for (int t = 0; t < 9; t++) {
            // Torso t's sheet, resource id 88 + t.
            Spritesheet torso = new Spritesheet("player_" + t + "_torso", 88 + t);
            // a and b are half the first frame's width and height.
            int a = torso.frameWidths[0] >> 1;
            int b = torso.frameHeights[0] >> 1;
            // east-facing offsets (bytes 2 and 11): legs on the sides, paired across; tail behind, mouth in front
            java.util.Vector legs = g.straightPlacements[t][Player2.gridColumn(0x100)];
            for (int i = 0; i < legs.size(); i++) {
                byte[] p = (byte[]) legs.elementAt(i);
                byte[] q = (byte[]) legs.elementAt(legs.size() - 1 - i);
                assertEquals(b, Math.abs(p[11]));
                assertEquals(p[11], -q[11]);
                assertTrue(Math.abs(p[2]) <= a);
            }
            // On byte 2, the first tail place is at -a (behind) and the first mouth place (flag 8)
            // is at +a (in front).
            assertEquals(-a, ((byte[]) g.straightPlacements[t][Player2.gridColumn(0x200)].elementAt(0))[2]);
            assertEquals(a, ((byte[]) g.straightPlacements[t][Player2.gridColumn(8)].elementAt(0))[2]);
        }
        finish();
    }

    static boolean allUnlocked() {
        for (int n = 0; n < g.world.unlockedParts.length; n++) {
            for (int k = 0; k < g.world.unlockedParts[n].length; k++) {
                if (g.world.unlockedParts[n][k] != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test(timeout = 120000)
    public void j_theUnlockKeysThenKey0OnTheNestUnlockEveryPart() throws Exception {
        openEditor();
        // Finish back to play, where the keys below are typed on the nest.
        finish();
        // * four times, broken by a wrong key: key 0 unlocks nothing
        int[] broken = {42, 42, 48, 42, 42, 48};
        for (int i = 0; i < broken.length; i++) {
            key(broken[i]);
        }
        assertFalse(allUnlocked());
        int[] typed = {42, 42, 42, 42, 48};
        for (int i = 0; i < typed.length; i++) {
            key(typed[i]);
        }
        assertTrue(allUnlocked());
    }

    @Test(timeout = 120000)
    public void k_aTapOnAnotherIconOfTheArcAndOnTheRightCorner() throws Exception {
        openEditor();
        // the cursor on parts (1); a quick tap (one frame) on the colours icon beside it chooses colours
        keys(Canvas.LEFT, 3);
        keys(Canvas.RIGHT, 1);
        assertEquals(1, item());
        // touchPoints hold 24.8 fixed point, so >> 8 gives pixels; entry 0 is the icon of item 0.
        int x = e.touchPoints[0].curX >> 8, y = e.touchPoints[0].curY >> 8;
        g.pointerPressed(x, y);
        g.pointerReleased(x, y);
        assertTrue(MidletHarness.waitFor(() -> e.currentTab == e.colorsTab, 3000));
        key(-7);
        // the bottom right corner is the right soft key: the pause menu, and back
        x = GameScreen.screenWidth - 4;
        y = GameScreen.screenHeight - 4;
        g.pointerPressed(x, y);
        g.pointerReleased(x, y);
        assertTrue(MidletHarness.waitFor(() -> g.state == 1, 3000));
        key(-7);
        assertTrue(MidletHarness.waitFor(() -> g.state == 2, 3000));
        finish();
    }

    @Test(timeout = 120000)
    public void l_scalesOnTheFirstPlaceDrawTheirCentrePieceFromTheDiagonalPlacesAtDiagonalFacings() throws Exception {
        // scales (category 5) found in play, slot 1
        g.unlockPart(5, 0, g.currentLevel);
        openEditor();
        select(1);
        select(6);
        select(1);
        keys(Canvas.FIRE, 1);
        PartSlot scales = (PartSlot) g.player.parts.elementAt(g.player.indexOfPart(32));
        assertEquals(0, scales.index);
        // the second copy and the centre piece: straight facings use the A grid, diagonal ones the B grid
        java.util.Vector straight = g.straightPlacements[g.player.torsoVariant][Player2.gridColumn(32)];
        java.util.Vector diagonal = g.diagonalPlacements[g.player.torsoVariant][Player2.gridColumn(32)];
        // The same array objects as in the placement lists, not equal copies.
        assertTrue(scales.offsetsD == diagonal.elementAt(1));
        assertTrue(scales.offsetsE == straight.elementAt(2));
        assertTrue(scales.offsetsF == diagonal.elementAt(2));
        key(-7);
        key(-7);
        finish();
    }

    @Test(timeout = 120000)
    public void m_aTorsoLeftBehindOffersAllItsPlacesAgain() throws Exception {
        g.unlockPart(5, 0, g.currentLevel);
        openEditor();
        select(1);
        select(0);
        select(4);
        key(-7);
        // scales on the first place of torso 4 hold its three scale places (the copy and the centre piece)
        if ((g.player.partFlags & 32) == 0) {
            select(6);
            select(1);
            keys(Canvas.FIRE, 1);
            key(-7);
        }
        assertEquals(0, ((PartSlot) g.player.parts.elementAt(g.player.indexOfPart(32))).index);
        select(0);
        select(5);
        assertEquals(5, g.player.torsoVariant);
        java.util.Vector places = g.straightPlacements[4][Player2.gridColumn(32)];
        for (int i = 0; i < places.size(); i++) {
            // Byte 1 of every scale place of torso 4 is 1 again once torso 5 is chosen.
            assertEquals("place " + i, 1, ((byte[]) places.elementAt(i))[1]);
        }
        key(-7);
        key(-7);
        finish();
    }
}
