/*
 * Draws and measures bitmap text whose glyphs are frames of a Spritesheet; a glyph's frame index
 * is its character's position in the charset string. Character 0xB6 (the pilcrow) ends a line.
 * wrapText inserts it at spaces to fit a width and caches its last result. measureLine and
 * measureHeight size a line or a block, and drawText uses them to anchor text while skipping lines
 * and glyphs outside the current clip. init derives shared metrics from the sheet, so the glyphs
 * must be loaded first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextRenderer
    implements KeyHandler {

    TextRenderer(String name, int resourceIndex, String chars, int spacing) {
        glyphs = new Spritesheet(name, resourceIndex);
        init(chars, spacing);
    }

    TextRenderer(String name, String chars, int colors[]) {
        // Glyph geometry comes from resource entry 25 with the recolored image, and glyph spacing
        // is 1.
        glyphs = new Spritesheet(GameScreen.loadRecoloredImage(name, colors), 25);
        init(chars, 1);
    }

    /**
     * Reuses another sheet's geometry with a different image, recolored when colors are given. If
     * createImage throws, the copy has no image.
     */
    TextRenderer(Spritesheet source, String path, String chars, int colors[]) {
        glyphs = source.copy();
        if(colors != null) glyphs.image = GameScreen.loadRecoloredImage(path, colors);
        else
            try {
                glyphs.image = Image.createImage(path);
            } catch(Exception ex) { }
        init(chars, 1);
    }

    private void init(String chars, int spacing) {
        for(int i = 0; i < glyphs.frameCount; i++) {
            // maxHeight is the largest offsetY + cropHeight over all glyphs. spaceWidth is half
            // the largest offsetX + cropWidth, so a widest glyph of 3 + 7 gives a space of 5.
            // lineStep leaves one pixel between lines.
            maxHeight = Math.max(maxHeight, glyphs.offsetYs[i] + glyphs.cropHeights[i]);
            spaceWidth = Math.max(spaceWidth, glyphs.offsetXs[i] + glyphs.cropWidths[i]);
        }
        charset = chars;
        charSpacing = spacing;
        lineStep = maxHeight + 1;
        spaceWidth >>= 1;
    }

    final void drawText(Graphics graphics,
                               String text, int x, int y, int anchor)
   {
        char chars[] = text.toCharArray();
        Graphics g = graphics;
        TextRenderer renderer = this;
        int length = chars.length;
        int penX = x;
        int penY = y;
        int advance = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        // Vertical anchors use the whole block height. Three lines at lineStep 9 are 27 high, so
        // VCENTER at y 100 starts at 87, and BASELINE adds maxHeight back to the BOTTOM position.
        if((anchor & Graphics.VCENTER) != 0)
            penY = y - (renderer.measureHeight(chars) >> 1);
        else
        if((anchor & Graphics.BOTTOM) != 0)
            penY = y - renderer.measureHeight(chars);
        else
        if((anchor & Graphics.BASELINE) != 0)
            penY = (y - renderer.measureHeight(chars)) + renderer.maxHeight;
        // After the skip loop, j points just past the last separator consumed, so horizontal
        // anchoring measures from the first visible line.
        int j;
        // skip the lines above the clip area
        for(j = 0; penY + renderer.maxHeight < clipY && j < length; j++)
            if(chars[j] == 0xb6)
                penY += renderer.lineStep;

        if((anchor & Graphics.HCENTER) != 0)
            penX = x - (renderer.measureLine(chars, j) >> 1);
        else
        if((anchor & Graphics.RIGHT) != 0)
            penX = x - renderer.measureLine(chars, j);
        int lines = 1;
        while(j < length)  {
            char ch;
            if((ch = chars[j]) != 0xb6) {
                // A space only moves the pen by spaceWidth and draws nothing.
                if(ch == ' ')
                    advance = renderer.spaceWidth;
                else
                if(penX < clipRight) {
                    int glyph;
                    if((glyph = renderer.indexOfChar(ch)) >= 0) {
                        int shift = 0;
                        advance = renderer.glyphs.cropWidths[glyph];
                        // With LEFT (bit 4) set, the glyph is drawn offsetX further left, which
                        // the sheet adds back, so crops pack tightly. Otherwise offsetX counts as
                        // part of the advance.
                        if((anchor & 4) != 0) {
                            shift = renderer.glyphs.offsetXs[glyph];
                        } else {
                            advance += renderer.glyphs.offsetXs[glyph];
                        }
                        // Glyphs lying wholly left of the clip are skipped, but the pen still
                        // moves past them.
                        if(penX > -advance && penX + advance > clipX)
                            renderer.glyphs.draw(g, penX - shift, penY, glyph, 20);
                    }
                }
                else {
                    // the rest of the line lies past the clip edge
                    for(; j + 1 < length && chars[j + 1] != 0xb6; j++);
                }
                // A character missing from the charset draws nothing but still moves the pen by
                // the previous advance.
                penX += advance + renderer.charSpacing;
            }
            else {
                // Stops once more lines have been started than can show in the clip height, a
                // partly visible one at the top and at the bottom included.
                if(++lines > clipHeight / renderer.lineStep + 2) break;
                penX = x;
                // Drawing stops once the next line would start below the clip's bottom edge.
                if((penY += renderer.lineStep) > clipBottom) break;
                // Each new line is re-anchored by measuring from the character after its
                // separator.
                if((anchor & Graphics.HCENTER) != 0)
                    penX = x - (renderer.measureLine(chars, j + 1) >> 1);
                else
                if((anchor & Graphics.RIGHT) != 0)
                    penX = x - renderer.measureLine(chars, j + 1);
            }
            j++;
        }
        // Restores the clip read at the start, so any clip change made while glyphs were drawn
        // does not carry over to the caller.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    final char[] wrapText(String text, int maxWidth) {
        // The same text at the same width returns the cached array itself, so a caller that
        // changes it also changes the cache.
        if(text.equals(cachedText) && cachedWidth == maxWidth) return wrappedChars;
        int length = text.length();
        int lineWidth = 0;
        char chars[] = text.toCharArray();
        for(int i = 0; i < length; i++) {
            if(chars[i] == ' ') {
                // measure the following word to see whether it still fits on the line
                int next = i + 1;
                int wordWidth = 0;
                // Measuring stops once the word already overflows, which is enough to decide the
                // break.
                while(next < length && chars[next] != ' ' && chars[next] != '\266' && lineWidth + wordWidth <= maxWidth) {
                    int index;
                    // Characters missing from the charset are measured as glyph 0.
                    wordWidth += glyphs.cropWidths[(index = indexOfChar(chars[next])) >= 0 ? index : 0] + charSpacing;
                    next++;
                }

                if(lineWidth + wordWidth + spaceWidth + charSpacing > maxWidth) {
                    chars[i] = 182; // '\266'
                } else {
                    lineWidth += spaceWidth + charSpacing;
                }
            }
            // Any separator, inserted or already in the text, resets the running line width to 0.
            int glyph;
            if(chars[i] != 0xb6 && chars[i] != ' ') {
                glyph = indexOfChar(chars[i]);
                lineWidth += glyphs.cropWidths[glyph >= 0 ? glyph : 0] + charSpacing;
            }
            else
            if(chars[i] == 0xb6) lineWidth = 0;
        }

        cachedText = text;
        wrappedChars = chars;
        cachedWidth = maxWidth;
        return chars;
    }

    /**
     * Returns the widest line from start to the end, and the last character adds no trailing
     * spacing: glyphs 5 and 6 wide with spacing 1 give 12.
     */
    final int measureFrom(char chars[], int start) {
        int lineWidth = 0;
        int widest = 0;
        while(start < chars.length)  {
            int advance;
            char ch;
            if((ch = chars[start++]) == ' ')
                advance = spaceWidth;
            else
            if(ch == 0xb6) {
                widest = Math.max(widest, lineWidth);
                lineWidth = 0;
                continue;
            }
            else {
                int index;
                index = indexOfChar(ch);
                advance = glyphs.cropWidths[index >= 0 ? index : 0];
            }
            // Only the final character of the array skips charSpacing, so lines that end at a
            // separator keep their trailing spacing.
            if(start >= chars.length)
                lineWidth += advance;
            else
                lineWidth += advance + charSpacing;
        }
        return Math.max(widest, lineWidth);
    }

    /**
     * Measures up to the first separator, and every character adds charSpacing: the same two
     * glyphs give 13.
     */
    private int measureLine(char chars[], int start) {
        int lineWidth = 0;
        while(start < chars.length)  {
            int advance;
            char ch;
            if((ch = chars[start++]) == ' ')
                advance = spaceWidth;
            else
            if(ch == 0xb6)
                break;
            else {
                int index;
                index = indexOfChar(ch);
                advance = glyphs.cropWidths[index >= 0 ? index : 0];
            }
            lineWidth += advance + charSpacing;
        }
        return lineWidth;
    }

    final int measureWidth(String text) {
        return measureLine(text.toCharArray(), 0);
    }

    /**
     * The height is lineStep times one more than the number of separators, so empty text is one
     * lineStep high.
     */
    final int measureHeight(char chars[]) {
        int length = chars.length;
        int height = lineStep;
        for(int i = 0; i < length; i++)
            if(chars[i] == 0xb6)
                height += lineStep;

        return height;
    }

    /**
     * Tries an exact match first, then the other case: 'a' finds 'A' when only 'A' is in the
     * charset. Returns -1 when neither is found.
     */
    private int indexOfChar(char ch) {
        int index;
        if((index = charset.indexOf(ch)) >= 0) return index;
        if(Character.isLowerCase(ch)) return charset.indexOf(Character.toUpperCase(ch));
        if(Character.isUpperCase(ch)) return charset.indexOf(Character.toLowerCase(ch));
        else
            return index;
    }


    Spritesheet glyphs;
    private int spaceWidth;
    int maxHeight;
    private String charset;
    private int charSpacing;
    int lineStep;
    private String cachedText;
    private char wrappedChars[];
    private int cachedWidth;
}
