/*
 * Builds a 64 by 64 TileMap with a fixed tile pattern and a 100 by 80 buffer, then draws it once
 * at (200, 150). It then moves the view through eight offsets, scrolling the buffer in place each
 * time, and compares every pixel with a new map that is fully drawn at the same position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The wrapped scroll buffer of TileMap shows what a full redraw at the same place shows. */
public class SdkTileMapTest {

    static TileMap map(TileSheet sheet) {
        TileMap m = new TileMap(64, 64, sheet);
        for (int i = 0; i < m.tiles.length; i++)
            m.tiles[i] = (byte) (i % 7 == 0 ? -1 : (i * 13 + i / 64) % 28);
        m.setViewport(0, 0, 100, 80);
        m.createBuffer();
        return m;
    }

    static int[] pixels(Image img, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    @Test
    public void scrolledBufferMatchesFullRedraw() throws Exception {
        SdkMidletTest.startMidlet();
        TileSheet sheet = GameEngine.loadTileSheet(69);
        TileMap m = map(sheet);
        int x = 200;
        int y = 150;
        m.drawArea(true, x, y, 0, 0, 100, 80);
        m.lastX = x;
        m.lastY = y;
        // The moves go both ways on each axis; both the move of 99 by 79, nearly a whole viewport,
        // and the move of -40 by -30 force the scroll to wrap.
        int[][] moves = { { 5, 3 }, { -17, 0 }, { 0, -9 }, { 33, 21 }, { -40, -30 }, { 1, -1 }, { 99, 79 }, { -3, 12 } };
        for (int k = 0; k < moves.length; k++) {
            x += moves[k][0];
            y += moves[k][1];
            // the same steps as TileMap2.draw
            int nextX = m.scrollColumns(x, m.offsetX, m.offsetY, x - m.lastX, m.lastX, m.lastY);
            m.offsetX = nextX;
            m.offsetY = m.scrollRows(y, m.offsetY, y - m.lastY, m.lastY, x, nextX);
            m.lastX = x;
            m.lastY = y;
            int[] got = pixels(m.buffer, 100, 80);
            // A new map each time, so the reference carries no scroll state from earlier moves.
            TileMap ref = map(sheet);
            ref.drawArea(true, x, y, 0, 0, 100, 80);
            int[] want = pixels(ref.buffer, 100, 80);
            // The buffer wraps, so screen pixel (i, j) is stored at ((offsetX + i) % 100, (offsetY
            // + j) % 80); with offsetX at 95, screen column 10 is read from buffer column 5.
            for (int j = 0; j < 80; j++)
                for (int i = 0; i < 100; i++)
                    assertEquals("move " + k + " at " + i + "," + j, want[i + j * 100],
                            got[(m.offsetX + i) % 100 + ((m.offsetY + j) % 80) * 100]);
        }
    }
}
