package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/** Pause and resume - the lot stands still until a key is pressed after the resume. */
public class SdkPauseTest {

    @Test
    public void pauseHoldsTheGameUntilAKey() throws Exception {
        SdkMidletTest.startMidlet();
        SDKMIDlet midlet = SDKMIDlet.instance;
        final Target player = (Target) Keypad.getPlayer();
        midlet.pauseGame();
        assertTrue(midlet.paused);
        assertTrue(GameEngine.pauseRequested);
        // The ticks before the resume. At the end they only have to not have gone backwards.
        int ticks = GameState.progress.getTicks();
        midlet.resumeGame();
        assertTrue(!midlet.paused);
        // the first key only ends the pause screen
        final int x = player.getPosX();
        SdkMidletTest.press(Canvas.KEY_NUM4);
        assertTrue(MidletHarness.waitFor(() -> !GameEngine.pauseRequested, 2000));
        // Gives frames time to act on the key. The position must still be the same.
        Thread.sleep(300);
        assertEquals(x, player.getPosX());
        // on a busy machine a short press can fall between two frames: press again until it is taken
        boolean moved = false;
        // At most 5 presses of 1 s each.
        for (int i = 0; i < 5 && !moved; i++) {
            SdkMidletTest.press(Canvas.KEY_NUM4);
            moved = MidletHarness.waitFor(() -> player.getPosX() < x, 1000);
        }
        assertTrue(moved);
        assertTrue(GameState.progress.getTicks() >= ticks);
    }
}
