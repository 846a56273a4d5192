package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Empty playerUpdate satisfies PlayerListener; media events are ignored.
 */
abstract class RegionScreen extends GameCanvasBase implements KeyHandler, PlayerListener {

    public void playerUpdate(Player player, String event, Object data) {
    }

    // Draw a region of an image onto the graphics context.
    // transform: Sprite.TRANS_NONE, TRANS_MIRROR, TRANS_ROT180, TRANS_MIRROR_ROT180,
    // TRANS_ROT90, TRANS_ROT270, TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT270
    public static void drawImageRegion(Graphics g, Image img, int srcX, int srcY,
                                       int w, int h, int transform, int destX, int destY, int anchor) {
        // Thin wrapper so callers share one entry point for region drawing with a transform and
        // anchor.
        g.drawRegion(img, srcX, srcY, w, h, transform, destX, destY, anchor);
    }
}
