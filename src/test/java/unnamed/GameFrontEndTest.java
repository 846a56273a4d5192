package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The game's front end played as a user: one session in test-name order, keys as the phone sends them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFrontEndTest {

    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class. Each test goes on from where the one before left the
        // session, so the name order is the play order.
        MidletHarness.start("unnamed.Spore2", "jad/Spore2.jad");
        waitLoaded();
    }

    static void waitLoaded() throws Exception {
        // The canvas before the call. A restart only counts as loaded once Spore2.canvas has
        // changed away from it.
        final GameScreen old = game;
        // Loaded means a canvas other than the one before the restart, with a menu page already
        // open. Every test after a restart goes on from this new canvas.
        assertTrue(MidletHarness.waitFor(() -> Spore2.canvas != null && Spore2.canvas != old && Spore2.canvas.menu != null
                && Spore2.canvas.menu.currentMenu != null, 20000));
        game = Spore2.canvas;
        // the last loading stage then loads the splash's level
        Thread.sleep(1500);
    }

    /** Presses and releases a key once update() has taken it (it clears keyAction). */
    static void press(int key) throws Exception {
        game.keyPressed(key);
        // keyAction back at 0 means update() has taken the press. The result of the wait is
        // ignored, so after 3 s the key is let go anyway.
        MidletHarness.waitFor(() -> game.keyAction == 0, 3000);
        game.keyReleased(key);
        // A short gap after the release, so the next press is a new one.
        Thread.sleep(60);
    }

    static void waitState(final int state) throws Exception {
        // state and gameMode must both equal the wanted state. The 200 ms after lets the new
        // screen's first frames run before keys come.
        assertTrue("state " + state, MidletHarness.waitFor(() -> game.state == state && game.gameMode == state, 20000));
        Thread.sleep(200);
    }

    /** Waits for play, closing the messages that open on the way. */
    static void play() throws Exception {
        // Closes at most ten messages. If neither play (3) nor a message (5) is reached within 20
        // s, the assertion fails.
        for (int i = 0; i < 10; i++) {
            assertTrue(MidletHarness.waitFor(() -> (game.state == 3 || game.state == 5) && game.gameMode == game.state, 20000));
            Thread.sleep(400);
            if (game.state == 3)
                return;
            // a soft key: a 5 let go on the nest would open the editor
            press(-6);
        }
    }

    /**
     * A fresh World read back from the store, so assertions see what was saved rather than
     * game.world in memory.
     */
    static World stored() {
        World w = new World(game);
        w.load();
        return w;
    }

    static String first() {
        return game.menu.currentMenu.options[0];
    }

    /** Opens entry `id` of the current main menu with down and select. */
    static void choose(int id) throws Exception {
        // Presses down ('8', code 56) at most 12 times until the highlighted entry reads
        // strings[id]. The assertion below fails if it never comes up.
        for (int i = 0; i < 12 && !game.menu.currentMenu.options[selected()].equals(game.strings[id]); i++)
            press(56);
        assertEquals(game.strings[id], game.menu.currentMenu.options[selected()]);
        // Select is '5' (code 53).
        press(53);
    }

    /**
     * The highlighted index of the menu. MenuScreen keeps it in a private field, so it is read by
     * reflection.
     */
    static int selected() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("selectedIndex");
        f.setAccessible(true);
        return f.getInt(game.menu);
    }

    /** Ends the MIDlet and starts it again; its JAD is jad/Spore2.jad plus the given "key: value" lines. */
    static void restart(String[] jad) throws Exception {
        File file = File.createTempFile("spore2", ".jad");
        file.deleteOnExit();
        // The base JAD comes first and the extra lines follow it, each ending in '\n'.
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(new File("jad/Spore2.jad").toPath()), "UTF-8"));
        for (int i = 0; i < jad.length; i++)
            text.append(jad[i]).append('\n');
        Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
        // The emulator takes the JAD location from its private propertiesJad field. Pointing that
        // field at the temporary file makes the next initMIDlet read the added attributes.
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        Field f = Common.class.getDeclaredField("propertiesJad");
        f.setAccessible(true);
        f.set(emulator, file.toURI().toString());
        // as Exit does: the loop ends, saves and calls notifyDestroyed
        game.running = false;
        // The old loop must be gone before a new MIDlet starts.
        assertTrue(MidletHarness.waitFor(() -> gameThread() == null, 5000));
        // from a fresh thread, whose MIDlet context the emulator's thread-local does not hold yet
        Thread starter = new Thread(() -> emulator.initMIDlet(true));
        starter.start();
        // join: initMIDlet has returned before waitLoaded starts polling for the new canvas.
        starter.join();
        waitLoaded();
    }

    /**
     * The game loop's thread, found by a stack that is inside GameScreen.run. Null when no thread
     * is in it.
     */
    static Thread gameThread() {
        // Eight spare slots, as threads can start between activeCount and enumerate. enumerate
        // fills no more slots than the array has.
        Thread[] all = new Thread[Thread.activeCount() + 8];
        int n = Thread.enumerate(all);
        for (int i = 0; i < n; i++) {
            StackTraceElement[] stack = all[i].getStackTrace();
            for (int k = 0; k < stack.length; k++)
                if (stack[k].getClassName().equals("unnamed.GameScreen") && stack[k].getMethodName().equals("run"))
                    return all[i];
        }
        return null;
    }

    @Test
    public void a1_startUpLoadsEnglishThenSplashThenLanguageMenu() throws Exception {
        // no saved setting, no JAD language or Force-Locale: English, and the language is asked first
        assertEquals("en", game.languageCode);
        assertNull(game.world.language);
        assertSame(game.menu.languageChoice, game.menu.currentMenu);
        // Select on the first entry keeps English.
        press(53);
        waitState(1);
    }

    @Test
    public void a2_languageChoiceSwitchesTheTableAndIsSaved() throws Exception {
        // One step down from English is French in this menu.
        press(56);
        press(53);
        assertEquals("fr", game.languageCode);
        assertEquals("fr", stored().language);
        assertSame(game.menu.soundPromptMenu, game.menu.currentMenu);
    }

    @Test
    public void a3_soundPromptYesTurnsSoundOnAndIsSaved() throws Exception {
        // The left soft key (-6) answers yes.
        press(-6);
        assertTrue(game.world.soundEnabled);
        assertTrue(stored().soundEnabled);
        assertSame(game.menu.logoMenu, game.menu.currentMenu);
    }

    @Test
    public void a4_titleRightSoftKeyOpensTheFrontEndMenuAndBackReturns() throws Exception {
        press(-7);
        // front end: New game, Options, Help, About, Exit (no More games without MG_* attributes)
        assertEquals(game.strings[12], first());
        // Five entries, matching the list in the comment above.
        assertEquals(5, game.menu.currentMenu.options.length);
        press(-7);
        Thread.sleep(300);
        assertSame(game.menu.logoMenu, game.menu.currentMenu);
        assertEquals(1, game.state);
    }

    @Test
    public void a5_aboutShowsTheMidletVersionAndHelpScrolls() throws Exception {
        press(-7);
        // About (strings[16]). Its first line carries the version.
        choose(16);
        assertTrue(first(), first().indexOf("1.0.0") >= 0);
        press(-7);
        choose(15);
        // Help (strings[15]) is longer than the screen. One press of down moves it by exactly one
        // step.
        assertTrue(game.menu.maxScroll > 0);
        press(56);
        assertEquals(1, game.menu.scrollOffset);
        press(-7);
        assertEquals(game.strings[12], first());
    }

    @Test
    public void a6_optionsToggleSoundAndVibrationAndSave() throws Exception {
        // Options (strings[13]). Its first entry is sound.
        choose(13);
        boolean sound = game.world.soundEnabled;
        // '6' toggles the highlighted setting, and the stored World shows it is saved at once.
        press(54);
        assertEquals(!sound, game.world.soundEnabled);
        assertEquals(!sound, stored().soundEnabled);
        // Toggled back, so the settings of later tests are unchanged. The same holds for vibration
        // below.
        press(54);
        press(56);
        boolean vibrate = game.world.vibrateOn;
        press(54);
        assertEquals(!vibrate, stored().vibrateOn);
        press(54);
        // language from Options: back to English, then Options again
        press(56);
        press(53);
        assertSame(game.menu.languageChoice, game.menu.currentMenu);
        press(53);
        assertEquals("en", game.languageCode);
        assertEquals("en", stored().language);
        assertEquals(game.strings[19], first());
        press(-7);
    }

    @Test
    public void a7_titleSelectStartsPlay() throws Exception {
        press(-7);
        assertSame(game.menu.logoMenu, game.menu.currentMenu);
        press(53);
        play();
        assertEquals(0, game.currentLevel);
    }

    @Test
    public void b1_hideAndShowBringUpThePauseMenuAndKeepTheTime() throws Exception {
        // a cooldown 5 s ahead stays 5 s ahead of the game's time across the pause
        game.player.cooldowns[7] = game.gameTime + 5000;
        // pauseApp and startApp as the platform calls them when the MIDlet is hidden and shown
        // again.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Thread.sleep(1500);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        waitState(1);
        // before the hub is reached the pause menu is the reduced one: Resume, New game, Options, ...
        assertSame(game.menu.reducedMenu, game.menu.currentMenu);
        Thread.sleep(300);
        // left stays between 4 and 5 s. Game time did not run over the 1.5 s while hidden, only
        // over the 300 ms since.
        long left = game.player.cooldowns[7] - game.gameTime;
        assertTrue("" + left, left > 4000 && left <= 5000);
        press(53);
        play();
    }

    @Test
    public void b2_pauseMenuStatisticsAndMyCreature() throws Exception {
        press(-7);
        waitState(1);
        assertSame(game.menu.reducedMenu, game.menu.currentMenu);
        choose(257);
        assertTrue(game.menu.currentMenu.style == 5);
        press(-7);
        assertSame(game.menu.reducedMenu, game.menu.currentMenu);
        press(-7);
        play();
    }

    @Test
    public void b3_fullPauseMenuStatisticsAndWorldMapTravel() throws Exception {
        // Not a first visit and level 2 visited: this time the pause menu is the full one.
        game.world.firstVisit = false;
        game.world.visitedLevels[2] = true;
        press(-7);
        waitState(1);
        assertSame(game.menu.fullPauseMenu, game.menu.currentMenu);
        choose(5);
        assertSame(game.menu.statsMenu, game.menu.currentMenu);
        assertTrue(first().length() > 0);
        press(-7);
        choose(193);
        assertSame(game.menu.mapMenu, game.menu.currentMenu);
        // Select is sent only after the map's banner has finished, or after 3 s at most.
        MidletHarness.waitFor(() -> game.menu.banner.complete, 3000);
        press(53);
        assertTrue(game.world.inputLocked);
        // levelOrder turns a map entry's index into its level. Presses down until the entry for
        // level 2 is highlighted.
        while (GameData.levelOrder[selected()] != 2)
            press(56);
        press(53);
        play();
        assertEquals(2, game.currentLevel);
    }

    @Test
    public void b4_levelFourteenGetsTheReducedPauseMenu() throws Exception {
        // currentLevel 14 on its own brings the reduced menu. It is set back to 2 before Resume,
        // so play goes on in level 2.
        game.currentLevel = 14;
        press(-7);
        waitState(1);
        assertSame(game.menu.reducedMenu, game.menu.currentMenu);
        game.currentLevel = 2;
        press(53);
        play();
    }

    @Test
    public void b5_newGameAfterConfirmationStartsAtTheNest() throws Exception {
        // Points above 0, so a reset to 0 proves the new game began.
        game.world.bonusPoints = 500;
        press(-7);
        waitState(1);
        choose(12);
        press(-6);
        play();
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.world.bonusPoints);
    }

    @Test
    public void b6_eraseProgressAfterConfirmationKeepsTheSettings() throws Exception {
        game.world.bonusPoints = 700;
        // Saved first, so the erase must clear the stored progress and not only the copy in
        // memory.
        game.world.saveState();
        press(-7);
        waitState(1);
        choose(13);
        // Three steps down from sound: the erase entry. Select opens the confirmation, and the
        // left soft key confirms it.
        press(56);
        press(56);
        press(56);
        press(53);
        press(-6);
        assertSame(game.menu.logoMenu, game.menu.currentMenu);
        World w = stored();
        assertEquals(0, w.bonusPoints);
        assertTrue(w.newGame);
        assertEquals("en", w.language);
    }

    @Test
    public void c1_exitSavesAndEndsAndARestartKeepsSettingsProgressAndCreature() throws Exception {
        // Values unlike a fresh start, so reading them back after the restart proves they were
        // saved.
        game.world.bonusPoints = 900;
        game.world.vibrateOn = false;
        // away from home (on the first visit a start rebuilds the creature), a part found in play
        // (what a pickup unlocks) and the creature as the editor's finish saves it
        game.world.firstVisit = false;
        game.unlockPart(9, 1, 2);
        game.player.loadPartImages(256, 1);
        game.player.addPart(256, 1, 0, -1);
        game.player.bodyColor = 3;
        game.world.saveCreature(game.player);
        // The creature as text, to compare with the player after the restart.
        String creature = GameEditorTest.parts(game.player);
        // a key that comes while the title's background level still loads is dropped: again then
        for (int i = 0; i < 5 && game.menu.currentMenu == game.menu.logoMenu; i++)
            press(-7);
        // Exit (strings[9]). The left soft key confirms it.
        choose(9);
        press(-6);
        // the loop ends, saves (world.flush) and calls notifyDestroyed
        assertTrue(MidletHarness.waitFor(() -> gameThread() == null, 5000));
        // The save reached the store before the restart.
        assertEquals(900, stored().bonusPoints);
        restart(new String[0]);
        // saved language: no language menu, the sound prompt comes first
        assertEquals("en", game.languageCode);
        assertSame(game.menu.soundPromptMenu, game.menu.currentMenu);
        assertFalse(game.world.vibrateOn);
        assertEquals(900, game.world.bonusPoints);
        // What unlockPart(9, 1, 2) recorded is read back after the restart.
        assertEquals(1, game.world.unlockedParts[9][2]);
        assertEquals(1, game.world.levelCounts[2][3]);
        // the prompt's no: sound off, saved
        press(53);
        waitState(1);
        press(-7);
        assertSame(game.menu.logoMenu, game.menu.currentMenu);
        assertFalse(stored().soundEnabled);
        // play: the saved creature is the player's again
        press(53);
        play();
        assertEquals(creature, GameEditorTest.parts(game.player));
    }

    @Test
    public void c2_languageComesFromTheSavedSettingThenTheJadLanguageThenForceLocale() throws Exception {
        // With no saved language, the JAD attributes decide.
        game.world.language = null;
        game.world.saveSettings();
        // A JAD "language" wins over Force-Locale.
        restart(new String[] {"Force-Locale: auto-de", "language: it"});
        assertEquals("it", game.languageCode);
        game.world.language = null;
        game.world.saveSettings();
        // With only Force-Locale, "auto-de" gives de.
        restart(new String[] {"Force-Locale: auto-de"});
        assertEquals("de", game.languageCode);
        game.world.language = "fr";
        game.world.saveSettings();
        // A saved language wins over both.
        restart(new String[] {"Force-Locale: de", "language: it"});
        assertEquals("fr", game.languageCode);
        // English is saved back for the tests after this one.
        game.world.language = "en";
        game.world.saveSettings();
    }

    @Test
    public void c3_moreGamesFromTheJadOpensTheChosenLinkAndEnds() throws Exception {
        // The MG_* attributes add the More games entry, as a4 notes.
        restart(new String[] {"MG_Impl: wap", "MG_PRODUCTS: PRODUCT1", "MG_BUYURI_PRODUCT1: http://example.com/buy"});
        press(53);
        waitState(1);
        press(-6);
        press(-7);
        // More games (strings[17]), a list page of style 2.
        choose(17);
        assertEquals(2, game.menu.currentMenu.style);
        choose(290);
        press(-6);
        // The chosen product's buy link is held in pendingName until the loop ends.
        assertEquals("http://example.com/buy", game.menu.pendingName);
        // the loop ends, the link goes to platformRequest and the MIDlet ends
        assertTrue(MidletHarness.waitFor(() -> gameThread() == null, 5000));
    }
}
