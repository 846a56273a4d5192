/*
 * Collects key presses and releases as bit masks between frames and folds them into
 * GameEngine.heldKeys and Keypad.pressed when beginFrame runs; init must run before paint draws
 * anything. Presses reach the engine only while Engine.enabled is set, but releases always clear
 * held keys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The SDK MIDlet's screen: hands its Graphics and its keys to the engine. */
public class GameCanvas2 extends Canvas {
    public Config config;

    // Keys pressed since the last frame, and keys let go since then.
    private int downKeys;
    private int upKeys;

    public void init() {
        config = new Config(this);
        GameEngine.screen = this;
    }

    /** Takes the keys of the last frame into the engine. */
    public synchronized void beginFrame() {
        // While a deferred command waits, new presses are dropped, so neither held keys nor
        // Keypad.pressed see them.
        if (Engine.enabled) {
            GameEngine.heldKeys |= downKeys;
            Keypad.pressed |= downKeys;
        }
        // Releases are applied after presses, so a key pressed and let go within one frame still
        // sets Keypad.pressed but is not left held.
        GameEngine.heldKeys &= ~upKeys;
        downKeys = 0;
        upKeys = 0;
    }

    public static void resume() {
        GameEngine.heldKeys = 0;
        if (Engine.canvas != null)
            Engine.canvas.repaint();
    }

    protected void paint(Graphics g) {
        if (config == null)
            return;
        GameEngine.paint(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        downKeys |= bit;
        // A new press cancels a release recorded earlier in the same frame, so press, release,
        // press leaves the key held.
        upKeys &= ~bit;
    }

    protected synchronized void keyReleased(int keyCode) {
        upKeys |= keyBit(keyCode);
    }

    /**
     * Maps a key code to one Keypad bit: soft keys -6 and -7 and the number keys first, then the
     * canvas game actions; any other code gives 0.
     */
    private int keyBit(int keyCode) {
        switch (keyCode) {
            case -6:
                return Keypad.K_SOFT1;
            case -7:
                return Keypad.K_SOFT2;
            case KEY_NUM2:
                return Keypad.K_UP;
            case KEY_NUM8:
                return Keypad.K_DOWN;
            case KEY_NUM4:
                return Keypad.K_LEFT;
            case KEY_NUM6:
                return Keypad.K_RIGHT;
            case KEY_NUM5:
                return Keypad.K_FIRE;
            case KEY_POUND:
                return Keypad.K_POUND;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return Keypad.K_UP;
            case DOWN:
                return Keypad.K_DOWN;
            case LEFT:
                return Keypad.K_LEFT;
            case RIGHT:
                return Keypad.K_RIGHT;
            case FIRE:
                return Keypad.K_FIRE;
        }
        return 0;
    }
}
