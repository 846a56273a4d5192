package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Visit a scene - characters with that scene's flag show up at its reward spots. */
public class SdkSceneTest {

    @Test
    public void rewardCharactersInScene83() throws Exception {
        SdkMidletTest.startMidlet();
        // scene 83 rewards characters with flag 0x20 (GameState.rewardFlag): neighbours 1 and 3 of a new save
        final int r1 = 2;
        final int r2 = 4;
        assertTrue(GameState.progress.hasUnitFlag(r1, 0x20) && GameState.progress.hasUnitFlag(r2, 0x20));
        ((Target) Keypad.getPlayer()).use(Keypad.findByCategory(10));
        assertTrue(MidletHarness.waitFor(() -> Keypad.findByType(101) != null && Keypad.getPlayer() != null, 15000));
        ((Target) Keypad.getPlayer()).use(Keypad.findByType(101));
        assertTrue(MidletHarness.waitFor(() -> Keypad.findByType(105) != null && Keypad.getPlayer() != null, 15000));
        // The reward characters come after the scene has loaded, so they get their own wait.
        assertTrue(MidletHarness.waitFor(() -> Keypad.findUnitById(r1) != null && Keypad.findUnitById(r2) != null, 5000));
        // the player goes to meet them
        assertTrue(((Target) Keypad.getPlayer()).isWalking());
    }
}
