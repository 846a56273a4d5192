package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of 16 by 8 pixel tiles (-1 = none) seen through a viewport. A buffered map keeps the
 * view in an off-screen image that wraps at offsetX/offsetY, so scrolling draws only the tiles
 * that come into view.
 */
public final class TileMap {
    public TileMap overlay;
    public byte[] tiles;
    public int width;
    public int height;
    public boolean needsRedraw;
    public boolean buffered;
    public short[] spawnPoints;
    public short[] animPoints;
    public int scrollX;
    public int scrollY;
    public int lastX;
    public int lastY;
    public int viewWidth;
    public int viewHeight;
    public Image buffer;
    public int offsetX;
    public int offsetY;
    public int screenX;
    public int screenY;

    private final TileSheet sheet;

    /**
     * An empty map: all tiles are 0, and spawnPoints and animPoints stay null.
     */
    public TileMap(int w, int h, TileSheet sheet) {
        this.sheet = sheet;
        width = w;
        height = h;
        tiles = new byte[w * h];
        needsRedraw = true;
    }

    /**
     * Map resource: width, height (shorts), the tiles (bytes, row by row), then the spawn points
     * and the animated points, each a count (short) and triples of shorts.
     */
    public TileMap(int mapResId, TileSheet sheet) {
        this.sheet = sheet;
        GameEngine.loadResource(mapResId);
        width = GameEngine.readShort();
        height = GameEngine.readShort();
        tiles = new byte[width * height];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = GameEngine.readByte();
        spawnPoints = readPoints();
        animPoints = readPoints();
        needsRedraw = true;
    }

    private static short[] readPoints() {
        // A count (short) is followed by three shorts per point, so a count of 0 gives an empty
        // array.
        short[] p = new short[GameEngine.readShort() * 3];
        for (int i = 0; i < p.length; i++)
            p[i] = GameEngine.readShort();
        return p;
    }

    public void setViewport(int x, int y, int w, int h) {
        screenX = x;
        screenY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * The buffer takes the viewport's size, so setViewport must come first; a later size change
     * needs a new buffer.
     */
    public void createBuffer() {
        buffer = Image.createImage(viewWidth, viewHeight);
        buffered = true;
        needsRedraw = true;
    }

    /**
     * Draws the map so that world pixel (wx, wy) lands on the view's top-left corner. Into the
     * buffer, (sx, sy, w, h) is a buffer rectangle; on screen it is a screen rectangle.
     */
    public void drawArea(boolean toBuffer, int wx, int wy, int sx, int sy, int w, int h) {
        if (toBuffer) {
            // The buffer holds the view from its own (0, 0), so buffer x sx shows world pixel wx +
            // sx.
            drawTiles(buffer.getGraphics(), wx + sx, wy + sy, sx, sy, w, h);
        } else {
            // On screen the view starts at screenX, so screen x sx shows world pixel wx + sx -
            // screenX; e.g. screenX 8 and sx 8 show world x wx.
            drawTiles(GameEngine.getGraphics(), wx + sx - screenX, wy + sy - screenY, sx, sy, w, h);
        }
    }

    /**
     * Draws the columns that came into view after a move of dx pixels and returns the new
     * offsetX of the wrapped buffer.
     */
    public int scrollColumns(int x, int offX, int offY, int dx, int lastX, int lastY) {
        if (dx > 0) {
            // Moving right, the buffer columns at offX (the old left edge) leave the view and take
            // the world columns just past the old right edge, lastX + viewWidth.
            drawWrapped(lastX + viewWidth, lastY, offX, offY, dx, viewHeight);
        } else if (dx < 0) {
            // Moving left, the new world columns from x go in just before offX, at offX + dx
            // (wrapped).
            drawWrapped(x, lastY, offX + dx, offY, -dx, viewHeight);
        }
        // The result is the buffer column now at the view's left edge.
        return wrap(offX + dx, viewWidth);
    }

    public int scrollRows(int y, int offY, int dy, int lastY, int x, int offX) {
        // Same scheme as scrollColumns, for rows.
        if (dy > 0) {
            drawWrapped(x, lastY + viewHeight, offX, offY, viewWidth, dy);
        } else if (dy < 0) {
            drawWrapped(x, y, offX, offY + dy, viewWidth, -dy);
        }
        return wrap(offY + dy, viewHeight);
    }

    private static int wrap(int v, int size) {
        // Java's % keeps the sign of v, so a negative rest is moved up; e.g. wrap(-3, 176) = 173.
        // size must be above 0.
        v %= size;
        return v < 0 ? v + size : v;
    }

    /** Draws world rectangle (wx, wy, w, h) into the buffer from (bx, by), wrapping at its edges. */
    private void drawWrapped(int wx, int wy, int bx, int by, int w, int h) {
        bx = wrap(bx, viewWidth);
        by = wrap(by, viewHeight);
        Graphics g = buffer.getGraphics();
        // The rectangle is split where it crosses the buffer's right and bottom edges, into up to
        // four pieces; e.g. viewWidth 176, bx 170 and w 16 give 6 pixels at x 170 and 10 at x 0.
        int w1 = Math.min(w, viewWidth - bx);
        int h1 = Math.min(h, viewHeight - by);
        drawTiles(g, wx, wy, bx, by, w1, h1);
        if (w1 < w)
            drawTiles(g, wx + w1, wy, 0, by, w - w1, h1);
        if (h1 < h)
            drawTiles(g, wx, wy + h1, bx, 0, w1, h - h1);
        if (w1 < w && h1 < h)
            drawTiles(g, wx + w1, wy + h1, 0, 0, w - w1, h - h1);
    }

    /** Draws world rectangle (wx, wy, w, h) at (dx, dy) of g; the base map clears it first. */
    private void drawTiles(Graphics g, int wx, int wy, int dx, int dy, int w, int h) {
        if (w <= 0 || h <= 0)
            return;
        // The clip stops tiles that stick out of the rectangle from drawing over the rest of the
        // target.
        g.setClip(dx, dy, w, h);
        // An overlay (no buffer of its own) draws over the map below it.
        if (buffered || overlay != null) {
            g.setColor(0);
            g.fillRect(dx, dy, w, h);
        }
        int tw = TileSheet.TILE_W;
        int th = TileSheet.TILE_H;
        // floorDiv, not /, because wx and wy go negative left of or above the map: -1 / 16 gives
        // column 0 instead of -1.
        int c0 = floorDiv(wx, tw);
        int c1 = floorDiv(wx + w - 1, tw);
        int r0 = floorDiv(wy, th);
        int r1 = floorDiv(wy + h - 1, th);
        // Columns and rows outside the map are skipped, so on a cleared target the black fill
        // shows there.
        if (c0 < 0)
            c0 = 0;
        if (r0 < 0)
            r0 = 0;
        if (c1 >= width)
            c1 = width - 1;
        if (r1 >= height)
            r1 = height - 1;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = tiles[c + r * width];
                // Tile bytes are signed: & 0xff turns -128..-2 into ids 128..254, and -1 (255)
                // means no tile.
                if (t != -1)
                    sheet.draw(g, t & 0xff, dx + c * tw - wx, dy + r * th - wy);
            }
        }
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward minus infinity for positive b; e.g. floorDiv(-17, 16) = -((17 + 15) / 16)
        // = -2.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }
}
