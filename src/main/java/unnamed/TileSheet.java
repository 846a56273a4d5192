package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tiles of 16 by 8 pixels, 16 to a row of the image. */
public final class TileSheet {
    public static final int TILE_W = 16;
    public static final int TILE_H = 8;

    private final Image image;

    public TileSheet(Image image) {
        this.image = image;
    }

    /** Draws tile id (0..255) with its top-left corner at x, y. */
    public void draw(Graphics g, int id, int x, int y) {
        if (image == null)
            return;
        // The low four bits pick the column and the rest pick the row; e.g. id 37 reads from (80,
        // 16).
        int sx = (id & 15) * TILE_W;
        int sy = (id >> 4) * TILE_H;
        // Ids past the image's last full row draw nothing.
        if (sy + TILE_H > image.getHeight())
            return;
        g.drawRegion(image, sx, sy, TILE_W, TILE_H, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
