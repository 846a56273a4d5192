package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

// Full-screen game canvas that tracks pressed keys and lets them be consumed
abstract class GameCanvasBase extends GameCanvas implements KeyHandler {
    GameCanvasBase() {
        super(false);
        setFullScreenMode(true);
    }

    // ----------------------------------------
    // Consume (remove) certain keys
    // ----------------------------------------
    final void consumeKey(int key) {
        if ((pressedKeys & key) != 0) {
            pressedKeys &= ~key;
            firedKeys = key;
        }
    }

    int pressedKeys;
    int firedKeys;
}
