package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * The modes of commands 98/99/100, pause, sound on and off, exit - the right soft key lists the home
 * catalogue, '#' the objects of the scene in focus, the left soft key with nothing in front the game
 * menu, whose items pause, switch the sound and end the MIDlet.
 */
public class SdkMenuTest {

    @Test
    public void cataloguesGameMenuSoundAndExit() throws Exception {
        SdkMidletTest.startMidlet();
        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        // The home catalogue never offers types 36 to 39.
        for (int i = 0; i < Keypad.catalogue.length; i++)
            assertTrue(Keypad.catalogue[i] < 36 || Keypad.catalogue[i] > 39);
        // The right soft key closes the catalogue it opened.
        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 0, 2000));
        // scene 82 is in focus until another scene is visited: its lantern
        SdkMidletTest.press(Canvas.KEY_POUND);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 2 && !InputState.pending, 2000));
        assertEquals(1, Keypad.catalogue.length);
        assertEquals(36, Keypad.catalogue[0]);
        SdkMidletTest.press(-7);
        assertTrue(MidletHarness.waitFor(() -> Keypad.mode == 0, 2000));

        // one step toward the door: nothing to use in front
        final Target player = (Target) Keypad.getPlayer();
        // KEY_NUM8 turns the player to facing 1 and takes a step. With nothing in front, the left
        // soft key then opens the game menu instead of an object menu.
        SdkMidletTest.press(Canvas.KEY_NUM8);
        assertTrue(MidletHarness.waitFor(() -> player.getFacing() == 1 && !player.isWalking(), 2000));
        // The sound item toggles, so using it twice leaves sound on as it started.
        SdkFurnishTest.choose(Keypad.ITEM_SOUND);
        assertTrue(!SoundManager.soundEnabled);
        SdkFurnishTest.choose(Keypad.ITEM_SOUND);
        assertTrue(SoundManager.soundEnabled);

        // pause from the game menu: the clock stands until a key, which does nothing else
        SdkFurnishTest.choose(Keypad.ITEM_PAUSE);
        assertTrue(GameEngine.pauseRequested);
        int ticks = GameState.progress.getTicks();
        // Under pause, 1500 ms pass without a single tick.
        Thread.sleep(1500);
        assertEquals(ticks, GameState.progress.getTicks());
        // KEY_NUM4 would turn the player. Facing still being 1 shows that the key only ended the
        // pause.
        SdkMidletTest.press(Canvas.KEY_NUM4);
        assertTrue(MidletHarness.waitFor(() -> !GameEngine.pauseRequested, 2000));
        assertEquals(1, player.getFacing());

        // exit saves and ends the frame loop
        SdkFurnishTest.choose(Keypad.ITEM_EXIT);
        // finished is a private field of SDKMIDlet, read by reflection; a rename makes this line
        // throw.
        final Field finished = SDKMIDlet.class.getDeclaredField("finished");
        finished.setAccessible(true);
        assertTrue(MidletHarness.waitFor(() -> {
            try {
                return finished.getBoolean(SDKMIDlet.instance);
            } catch (Exception e) {
                return false;
            }
        }, 2000));
        // With false the store is not created, so opening it fails unless exit has saved.
        RecordStore rs = RecordStore.openRecordStore("sdk", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
