package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Framed box that opens from its centre over the first few draws after reset() or show().
 */
final class BannerBox {

    private static final int OPEN_STEPS = 4;

    // Room the frame takes inside the box (also the corner size).
    int padding;
    // Set once the box is fully open.
    boolean complete;
    boolean visible;
    private int fillColor;
    private int frameColor;
    private int step;

    BannerBox() {
        this(15, 0x3A7393, 0x76AEC0);
    }

    BannerBox(int padding, int fillColor, int frameColor) {
        this.padding = padding;
        this.fillColor = fillColor;
        this.frameColor = frameColor;
    }

    final void reset() {
        step = 0;
        complete = false;
        visible = false;
    }

    final void show() {
        reset();
    }

    /** Draws the box centred on (cx, cy), growing to w x h, one step per call. */
    final void draw(Graphics g, int cx, int cy, int w, int h) {
        if (step < OPEN_STEPS) {
            step++;
        }
        // The box grows a quarter per draw: with w = 100 it is 25, 50, 75, then 100 wide.
        int bw = w * step / OPEN_STEPS;
        int bh = h * step / OPEN_STEPS;
        int x = cx - (bw >> 1);
        int y = cy - (bh >> 1);
        // The arc is capped by the current size, so small early steps never get corners larger
        // than the box.
        int arc = Math.min(padding, Math.min(bw, bh));
        g.setColor(fillColor);
        g.fillRoundRect(x, y, bw, bh, arc, arc);
        g.setColor(frameColor);
        g.drawRoundRect(x, y, bw - 1, bh - 1, arc, arc);
        // A second outline one pixel inside makes a two-pixel frame; -3 because both edges move
        // in.
        g.drawRoundRect(x + 1, y + 1, bw - 3, bh - 3, arc, arc);
        // Both flags turn true only on the fourth draw after reset, and stay true until the next
        // reset.
        complete = step == OPEN_STEPS;
        visible = complete;
    }
}
