/*
 * Runs the frame loop over GameState and Keypad, drawing a loading screen until the level is
 * loaded and otherwise the map, the message strip and the pause text. Resources are read front to
 * back through one shared byte array and cursor, so loadResource and the read methods work on one
 * resource at a time, and loadAnimations reuses that cursor. The animation bank, the text table
 * and the tile sheets are each loaded on first use and kept. Drawing helpers use the Graphics that
 * paint last stored, so they need paint to have run first.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The engine under the SDK MIDlet: the frame loop, a sequential reader over the numbered
 * resources, the animation bank, the shared Graphics, array and fixed-point helpers and text.
 */
public final class GameEngine {
    public static Object screen;
    public static int heldKeys;
    public static boolean pauseRequested;

    private static long lastTime;

    // Resource id n is /sdk/n.bin, read front to back.
    private static byte[] data;
    private static int pos;

    private static Graphics gfx;

    // Animation bank: per id, 8 shorts per frame (duration, image x, y, w, h, anchor x, y, point
    // count) and the frame's points as pairs in animPoints.
    private static short[][] animFrames;
    private static byte[][][] animPoints;
    private static Image sprites;

    private static Hashtable sheets = new Hashtable();
    private static Hashtable texts;

    static Vector messages = new Vector();
    private static int messageTime;
    private static int shownCount;
    private static StringBuffer scratchBuffer = new StringBuffer();

    private static final int TEXT_LOADING = 292;
    private static final int TEXT_PAUSED = 293;

    public static void start() {
        lastTime = System.currentTimeMillis();
        loadAnimations();
    }

    public static void update() {
        long now = System.currentTimeMillis();
        // Elapsed time is clamped to 0..100 ms, so a clock step backwards or a long stall advances
        // the game by at most 100 ms in one frame.
        int dt = (int) (now - lastTime);
        lastTime = now;
        if (dt < 0)
            dt = 0;
        if (dt > 100)
            dt = 100;
        GameState.tick(dt);
        // Until loading finishes, input, camera and messages are not processed.
        if (!GameState.loaded)
            return;
        if (pauseRequested) {
            // Any key leaves the pause screen; it does nothing else, even while held.
            if (Keypad.pressed != 0) {
                pauseRequested = false;
                // Held keys are cleared so a key still down when leaving the pause does not act at
                // once.
                heldKeys = 0;
            }
        } else {
            Keypad.update(dt);
            MapUnit focus = Keypad.focus();
            if (focus != null)
                follow(focus);
        }
        if (messages.size() > 0) {
            messageTime += dt;
            // Each message stays for 2500 ms of frame time, then the next one in the queue starts
            // its own 2500 ms.
            if (messageTime > 2500) {
                messages.removeElementAt(0);
                messageTime = 0;
            }
        }
        // Cleared after every update, so each press is seen by one update only.
        Keypad.pressed = 0;
    }

    /** Draws the frame into the canvas Graphics. */
    public static void paint(Graphics g) {
        gfx = g;
        int w = Engine.canvas.getWidth();
        int h = Engine.canvas.getHeight();
        g.setClip(0, 0, w, h);
        TileMap2 map = GameState.map;
        if (!GameState.loaded || map == null || map.getMainMap() == null) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffffff);
            g.drawString(string(TEXT_LOADING), w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);
            g.drawRect(w >> 2, (h >> 1) + 8, w >> 1, 6);
            // Bar width is half the screen times loadStep / LOAD_STEPS; with w = 240 and step 3 of
            // 6 it is 120 * 3 / 6 = 60 pixels.
            g.fillRect(w >> 2, (h >> 1) + 8, (w >> 1) * GameState.loadStep / GameState.LOAD_STEPS, 6);
            return;
        }
        map.draw();
        // Restores the full-screen clip before drawing the overlays over the map.
        g.setClip(0, 0, w, h);
        Font f = Font.getDefaultFont();
        if (messages.size() > 0) {
            String s = (String) messages.elementAt(0);
            int th = f.getHeight() + 4;
            g.setColor(0);
            g.fillRect(0, h - th, w, th);
            g.setColor(0xffffff);
            g.drawString(s, w >> 1, h - th + 2, Graphics.HCENTER | Graphics.TOP);
        }
        Keypad.paint(g, w, h);
        if (pauseRequested) {
            g.setColor(0xffffff);
            g.drawString(string(TEXT_PAUSED), w >> 1, h >> 1, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /** Moves the camera a quarter of the way to the unit each frame, keeping the map in view. */
    private static void follow(MapUnit unit) {
        TileMap2 map = GameState.map;
        TileMap tiles = map.getMainMap();
        // The clamped pixel centre is shifted left 16 to match the 16.16 scroll values.
        int tx = clamp(map.isoPixelX(unit.getPosX(), unit.getPosY()), map.getViewWidth(),
                tiles.width * TileSheet.TILE_W) << 16;
        int ty = clamp(map.isoPixelY(unit.getPosX(), unit.getPosY()), map.getViewHeight(),
                tiles.height * TileSheet.TILE_H) << 16;
        // Closing a quarter of the gap per frame: with scroll 0 and target 1000 the first frame
        // moves to 250, the next to 437.
        map.setScrollX(map.getScrollX() + ((tx - map.getScrollX()) >> 2));
        map.setScrollY(map.getScrollY() + ((ty - map.getScrollY()) >> 2));
    }

    /** A view centre within half a view of both ends of the map (the middle if the map is smaller). */
    private static int clamp(int centre, int view, int size) {
        if (size <= view)
            return size >> 1;
        return Math.max(view >> 1, Math.min(size - (view >> 1), centre));
    }

    public static void centerOn(MapUnit unit) {
        TileMap2 map = GameState.map;
        // Unlike follow, jumps at once and is not kept within the map.
        map.setScrollX(map.isoPixelX(unit.getPosX(), unit.getPosY()) << 16);
        map.setScrollY(map.isoPixelY(unit.getPosX(), unit.getPosY()) << 16);
    }

    public static void loadResource(int id) {
        // Replaces the shared data and rewinds the cursor.
        data = readResource(id + ".bin");
        pos = 0;
    }

    public static byte readByte() {
        return data[pos++];
    }

    public static short readShort() {
        // Big-endian; the high byte keeps its sign and the low byte is masked to 0..255.
        int hi = data[pos++];
        return (short) ((hi << 8) | (data[pos++] & 0xff));
    }

    public static int readInt() {
        int hi = readShort();
        return (hi << 16) | (readShort() & 0xffff);
    }

    /** Whole content of /sdk/name, or null when there is none. */
    public static byte[] readResource(String name) {
        InputStream in = GameEngine.class.getResourceAsStream("/sdk/" + name);
        if (in == null)
            return null;
        try {
            byte[] buf = new byte[1024];
            int len = 0;
            int n;
            // The loop ends when read reports no more bytes; the buffer doubles each time it
            // fills, 1024 to 2048 and so on.
            while ((n = in.read(buf, len, buf.length - len)) > 0) {
                len += n;
                if (len == buf.length) {
                    byte[] more = new byte[len * 2];
                    System.arraycopy(buf, 0, more, 0, len);
                    buf = more;
                }
            }
            in.close();
            // Trimmed to the bytes actually read.
            byte[] out = new byte[len];
            System.arraycopy(buf, 0, out, 0, len);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    public static short[][] packRows(short[][] rows) {
        // Returns the same array unchanged.
        return rows;
    }

    public static byte[][] packRows(byte[][] rows) {
        return rows;
    }

    /**
     * /sdk/anims.bin: count:short, then per animation id:short, frames:byte, and per frame
     * duration, image x, y, w, h (shorts), anchor x, y and point count (bytes), then the points
     * as x, y bytes. The images are rectangles of /sdk/sprites.png.
     */
    private static void loadAnimations() {
        // The bank is loaded once; later calls do nothing.
        if (animFrames != null)
            return;
        data = readResource("anims.bin");
        pos = 0;
        // A first pass only finds the largest id, skipping 12 bytes of each frame's fixed fields
        // and its point pairs, so the tables can be sized max + 1; ids absent from the file stay
        // null.
        int count = readShort();
        int max = 0;
        int start = pos;
        for (int i = 0; i < count; i++) {
            int id = readShort();
            if (id > max)
                max = id;
            int frames = readByte();
            for (int f = 0; f < frames; f++) {
                pos += 12;
                int points = readByte();
                pos += points * 2;
            }
        }
        animFrames = new short[max + 1][];
        animPoints = new byte[max + 1][][];
        // The second pass rereads from just after the count.
        pos = start;
        for (int i = 0; i < count; i++) {
            int id = readShort();
            int frames = readByte();
            short[] fr = new short[frames * 8];
            byte[][] pts = new byte[frames][];
            for (int f = 0; f < frames; f++) {
                for (int k = 0; k < 5; k++)
                    fr[f * 8 + k] = readShort();
                // Anchor offsets and point coordinates are signed bytes.
                fr[f * 8 + 5] = readByte();
                fr[f * 8 + 6] = readByte();
                int n = readByte();
                fr[f * 8 + 7] = (short) n;
                pts[f] = new byte[n * 2];
                for (int k = 0; k < n * 2; k++)
                    pts[f][k] = readByte();
            }
            animFrames[id] = fr;
            animPoints[id] = pts;
        }
        try {
            sprites = Image.createImage("/sdk/sprites.png");
        } catch (Exception e) {
            // Without the image, drawAt draws nothing while frame timing still works.
            sprites = null;
        }
    }

    private static short[] frames(int anim) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length)
            return null;
        return animFrames[anim];
    }

    public static int frameCount(int anim) {
        short[] fr = frames(anim);
        // An unknown id counts as one frame.
        return fr == null ? 1 : fr.length >> 3;
    }

    public static int frameDuration(int anim, int frame) {
        short[] fr = frames(anim);
        // An unknown id or frame lasts 1000 ms.
        if (fr == null || frame < 0 || frame >= fr.length >> 3)
            return 1000;
        return fr[frame << 3];
    }

    public static void drawAt(int anim, int frame, int x, int y) {
        short[] fr = frames(anim);
        if (fr == null || sprites == null || frame < 0 || frame >= fr.length >> 3)
            return;
        // Each frame has 8 shorts, so frame 2 starts at index 16.
        int b = frame << 3;
        // The anchor offset moves the image's top-left from (x, y).
        gfx.drawRegion(sprites, fr[b + 1], fr[b + 2], fr[b + 3], fr[b + 4], 0, x + fr[b + 5], y + fr[b + 6],
                Graphics.TOP | Graphics.LEFT);
    }

    /** Writes point number point of the frame into out[0..1]; false when the frame has none. */
    public static boolean getPoint(int[] out, int anim, int frame, int point) {
        short[] fr = frames(anim);
        // The point index is checked against the frame's point count before the points are read.
        if (fr == null || frame < 0 || frame >= fr.length >> 3 || point < 0 || point >= fr[(frame << 3) + 7])
            return false;
        byte[] p = animPoints[anim][frame];
        out[0] = p[point << 1];
        out[1] = p[(point << 1) + 1];
        return true;
    }

    public static int countPoints(int anim, int frame) {
        short[] fr = frames(anim);
        if (fr == null || frame < 0 || frame >= fr.length >> 3)
            return 0;
        return fr[(frame << 3) + 7];
    }

    /** Where v lies between lo and hi, as a 16.16 fraction. */
    public static int fractionOf(int lo, int hi, int v) {
        if (hi == lo)
            return 0;
        // The difference is widened to long before the shift so large spans do not overflow; lo 0,
        // hi 200, v 50 gives 16384, a quarter.
        return (int) (((long) (v - lo) << 16) / (hi - lo));
    }

    /** 16.16 multiply. */
    public static int fixedMul(int a, int b) {
        // 1.5 (0x18000) times 2 (0x20000) is 0x30000, that is 3.0.
        return (int) (((long) a * b) >> 16);
    }

    public static void fill(byte[] a, int v) {
        for (int i = 0; i < a.length; i++)
            a[i] = (byte) v;
    }

    public static void fill(short[] a, int v) {
        for (int i = 0; i < a.length; i++)
            a[i] = (short) v;
    }

    public static int indexOf(int v, byte[] a) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    public static int indexOf(int v, short[] a) {
        return indexOf(v, a, 0);
    }

    public static int indexOf(int v, short[] a, int from) {
        for (int i = from; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    public static int indexOfWrapped(int v, short[] a, int start) {
        for (int i = 0; i < a.length; i++) {
            // Starting at 3 in an array of 5 checks indices 3, 4, 0, 1, 2.
            int k = (start + i) % a.length;
            if (a[k] == v)
                return k;
        }
        return -1;
    }

    /**
     * Returns the index of the n-th entry, counted from 0, that differs from skip; -1 when there
     * are not enough.
     */
    public static int indexOfNth(int n, short[] a, int skip) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] != skip) {
                if (n == 0)
                    return i;
                n--;
            }
        }
        return -1;
    }

    public static int count(int v, short[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                n++;
        return n;
    }

    public static int countFlags(int mask, int[] a) {
        int n = 0;
        for (int i = 0; i < a.length; i++)
            if ((a[i] & mask) != 0)
                n++;
        return n;
    }

    /**
     * Same counting as indexOfNth, over entries sharing at least one bit with mask.
     */
    public static int indexOfFlags(int n, int[] a, int mask) {
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & mask) != 0) {
                if (n == 0)
                    return i;
                n--;
            }
        }
        return -1;
    }

    public static int getClipX() {
        // These helpers use the Graphics stored by the last paint.
        return gfx.getClipX();
    }

    public static int getClipY() {
        return gfx.getClipY();
    }

    public static int getClipWidth() {
        return gfx.getClipWidth();
    }

    public static int getClipHeight() {
        return gfx.getClipHeight();
    }

    public static void setClip(int x, int y, int w, int h) {
        gfx.setClip(x, y, w, h);
    }

    public static void drawImage(Image img, int x, int y) {
        gfx.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static Graphics getGraphics() {
        return gfx;
    }

    public static StringBuffer bufferFor(Object item) {
        StringBuffer b = new StringBuffer();
        b.append(String.valueOf(item));
        return b;
    }

    public static StringBuffer newTextBuffer() {
        // Each call empties and returns the one shared buffer, so text built by an earlier caller
        // is lost.
        scratchBuffer.setLength(0);
        return scratchBuffer;
    }

    public static void setCount(int value) {
        shownCount = value;
    }

    /** Draws the buffer from start; an empty buffer shows the count given to setCount. */
    public static void drawBuffer(StringBuffer buf, int start, int x, int y, int anchor) {
        String s = buf.toString().substring(start);
        // An empty remainder shows the count set by setCount, for example "+3".
        if (s.length() == 0)
            s = "+" + shownCount;
        gfx.setColor(0xffffff);
        gfx.drawString(s, x, y, anchor);
    }

    /** Queues a message: text textId with {0} replaced by arg. */
    public static void queueText(int kind, int textId, StringBuffer arg) {
        String s = string(textId);
        // Only the first {0} is replaced; a null arg leaves it empty.
        int i = s.indexOf("{0}");
        if (i >= 0)
            s = s.substring(0, i) + (arg == null ? "" : arg.toString()) + s.substring(i + 3);
        messages.addElement(s);
    }

    public static void queueTextPair(int kind, StringBuffer a, StringBuffer b) {
        messages.addElement(a.toString() + ", " + b.toString());
    }

    public static String nameText(int id) {
        return string(id);
    }

    public static String infoText(int id) {
        return String.valueOf(id);
    }

    /** Text id of /sdk/text.txt, whose lines are "id text"; "#id" when it has none. */
    static String string(int id) {
        // The table is parsed on first use; lines split at newlines are trimmed, so a trailing
        // carriage return goes, and lines without a space are skipped; a later line with the same
        // id replaces an earlier one.
        if (texts == null) {
            texts = new Hashtable();
            byte[] b = readResource("text.txt");
            if (b != null) {
                String all;
                try {
                    // Falls back to the platform's default encoding when UTF-8 decoding throws.
                    all = new String(b, "UTF-8");
                } catch (Exception e) {
                    all = new String(b);
                }
                int s = 0;
                for (int i = 0; i <= all.length(); i++) {
                    if (i == all.length() || all.charAt(i) == '\n') {
                        String line = all.substring(s, i).trim();
                        int sp = line.indexOf(' ');
                        if (sp > 0)
                            texts.put(line.substring(0, sp), line.substring(sp + 1));
                        s = i + 1;
                    }
                }
            }
        }
        String t = (String) texts.get(String.valueOf(id));
        // Missing ids show as "#" plus the number, for example "#292".
        return t != null ? t : "#" + id;
    }

    /** Tile sheet id n is /sdk/tiles<n>.png, 16 by 8 pixel tiles, 16 per row. */
    public static TileSheet loadTileSheet(int id) {
        Integer key = new Integer(id);
        TileSheet sheet = (TileSheet) sheets.get(key);
        // Sheets are cached per id; a missing image still caches a sheet built with a null image.
        if (sheet == null) {
            Image img = null;
            try {
                img = Image.createImage("/sdk/tiles" + id + ".png");
            } catch (Exception e) {
                img = null;
            }
            sheet = new TileSheet(img);
            sheets.put(key, sheet);
        }
        return sheet;
    }

    public static void releaseCache() {
        // Later loads build new sheets from the images again.
        sheets.clear();
    }
}
