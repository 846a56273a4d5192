package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Level object read from the level file. data: [0] shape (0 box, 1 circle), [1..4] collision
 * box x, y, w, h, [5] [6] placement, [7] entity id, [8] variant, [9] button/elevation,
 * [10] behaviour code. flags: [0] [1] placement bits, [2] touched, [3] event fired, [4] hidden.
 */
final class Sprite {

    /**
     * The arrays are sized to the indices listed above. A new field needs a larger array.
     */
    short[] data = new short[11];
    boolean[] flags = new boolean[5];
    int transform;
    Image image;
    Weapon effect;
    Animation animator;
    Animation shadow;
    // Husk: 1 while it can still open, 0 once spent.
    int mode;
    // ms left before the next event.
    int timer;

    Sprite() {
        // not an elevation tile until the reader says so
        data[9] = -1;
    }
}
