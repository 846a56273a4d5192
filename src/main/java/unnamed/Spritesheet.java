/*
 * Loads sprite frame geometry from a packed resource and draws frames from a single image. load
 * reads, from the stream positioned by GameScreen.seekResource, a table of frame sizes, then named
 * cells with sizes and running offsets, then per-frame records. Each record either gives its own
 * source rectangle or reuses an earlier frame's rectangle with a transform code. drawFrame turns a
 * frame, an anchor and a transform into a top-left point, placing the trimmed crop inside the full
 * frame box by its stored margins. copy shares all geometry with a new instance but not the image,
 * which the caller must set.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spritesheet
    implements KeyHandler {

    Spritesheet() {}

    Spritesheet(Image sheetImage, int resourceIndex) {
        image = sheetImage;
        load(resourceIndex);
    }

    /**
     * The image path is built as "/" + name + ".png". Any exception from loading the image or the
     * data is swallowed, leaving whatever fields were not yet set.
     */
    Spritesheet(String name, int resourceIndex) {
        try {
            image = Image.createImage((new StringBuffer()).append("/").append(name).append(".png").toString());
            load(resourceIndex);
        } catch(Exception ex) { }
    }

    final Spritesheet copy() {
        Spritesheet result = new Spritesheet();
        result.frameCount = frameCount;
        // Only the array references are assigned, so both sheets read and write the same geometry
        // arrays.
        result.frameWidths = frameWidths;
        result.frameHeights = frameHeights;
        result.srcXs = srcXs;
        result.srcYs = srcYs;
        result.cropWidths = cropWidths;
        result.cropHeights = cropHeights;
        result.offsetYs = offsetYs;
        result.offsetXs = offsetXs;
        result.transforms = transforms;
        result.cellWidths = cellWidths;
        result.cellHeights = cellHeights;
        result.cellOffsets = cellOffsets;
        result.nameIndex = nameIndex;
        return result;
    }

    private void load(int resourceIndex) {
        try {
            int offset = 0;
            // Selects entry resourceIndex of /pck.bin; all later reads come from
            // GameScreen.resourceStream.
            GameScreen.seekResource("/pck.bin", resourceIndex);

            // Size table: a count, then a width and a height per entry, each a var int narrowed to
            // short.
            int sizeCount = GameScreen.readVarInt(GameScreen.resourceStream);
            short sizeWidths[] = new short[sizeCount];
            short sizeHeights[] = new short[sizeCount];
            for(int i = 0; i < sizeCount; i++) {
                sizeWidths[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                sizeHeights[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
            }
            // Cells with an empty name are not indexed, and each other name maps to its cell
            // position.
            int cellCount = GameScreen.readVarInt(GameScreen.resourceStream);
            nameIndex = new Hashtable(cellCount);
            cellWidths = new short[cellCount];
            cellHeights = new short[cellCount];
            cellOffsets = new short[cellCount];
            for(int i = 0; i < cellCount; i++) {
                String name = GameScreen.resourceStream.readUTF();
                if(name.length() != 0) nameIndex.put(name, new Integer(i));
                cellWidths[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                cellHeights[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                // Each offset is the running sum of the earlier cells' areas. Cells 4x3 and 2x5
                // put cell 1 at 12 and cell 2 at 22. Sums past 32767 wrap when narrowed to short.
                if(i > 0) {
                    offset += cellWidths[i - 1] * cellHeights[i - 1];
                    cellOffsets[i] = (short)offset;
                }
            }
            // The frame count is one unsigned byte, so a sheet holds at most 255 frames.
            frameCount = GameScreen.resourceStream.readUnsignedByte();
            frameWidths = new short[frameCount];
            frameHeights = new short[frameCount];
            srcXs = new short[frameCount];
            srcYs = new short[frameCount];
            cropWidths = new short[frameCount];
            cropHeights = new short[frameCount];
            offsetYs = new short[frameCount];
            offsetXs = new short[frameCount];
            transforms = new short[frameCount];
            for(int i = 0; i < frameCount; i++) {
                // Record header: bit 7 selects the record kind, and the low three bits carry a
                // transform for reused frames.
                int value = GameScreen.readVarInt(GameScreen.resourceStream);
                // bit 7 set: the frame reuses an earlier frame's region with a transform
                if(((value >> 7) & 1) == 0) {
                    // Plain record: a size-table index gives the frame box, followed by the source
                    // x, the source y and the crop size. Its transform keeps the array default of
                    // 0.
                    value = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                    frameWidths[i] = sizeWidths[value];
                    frameHeights[i] = sizeHeights[value];
                    srcXs[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                    srcYs[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                    cropWidths[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                    cropHeights[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                }
                else {
                    // The source frame must come earlier in the list, since only those entries are
                    // filled. A header of 0x85 has bit 7 set and gives transform 5.
                    int sourceFrame = GameScreen.readVarInt(GameScreen.resourceStream);
                    transforms[i] = (short)(value & 7);
                    frameWidths[i] = frameWidths[sourceFrame];
                    frameHeights[i] = frameHeights[sourceFrame];
                    srcXs[i] = srcXs[sourceFrame];
                    srcYs[i] = srcYs[sourceFrame];
                    cropWidths[i] = cropWidths[sourceFrame];
                    cropHeights[i] = cropHeights[sourceFrame];
                }
                // Both record kinds end with their own margins, read as Y then X.
                offsetYs[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
                offsetXs[i] = (short)GameScreen.readVarInt(GameScreen.resourceStream);
            }

            GameScreen.closeResourceStream();
        } catch(Exception ex) { }
    }

    final void draw(Graphics g, int x, int y, int frame, int anchor) {
        // Passing -1 makes drawFrame use the transform stored for the frame.
        drawFrame(g, x, y, frame, anchor, -1);
    }

    final void draw(Graphics g, int x, int y, int frame, int anchor, int transform) {
        drawFrame(g, x, y, frame, anchor, transform);
    }

    final void drawFrame(Graphics g, int x, int y, int frame, int anchor, int transform) {
        int width = frameWidths[frame];
        int height = frameHeights[frame];
        int cropWidth = cropWidths[frame];
        int cropHeight = cropHeights[frame];
        int drawTransform = transform;
        if(transform == -1) drawTransform = transforms[frame];
        int offsetX = offsetXs[frame];
        int offsetY = offsetYs[frame];
        // restX and restY are the margins right of and below the crop inside the frame box: width
        // 20, crop 12 and offsetX 3 give restX 5.
        int restX = width - (cropWidth + offsetX);
        int restY = height - (cropHeight + offsetY);
        // Transforms 4 to 7 swap the axes, so the box's width and height swap before anchoring.
        switch(drawTransform) {
        case 4:
        case 5:
        case 6:
        case 7:
            int swap = width;
            width = height;
            height = swap;
            break;
        }
        // HCENTER moves left by half the width and RIGHT by width - 1: x 100 with width 20 becomes
        // 90 or 81.
        if((anchor & Graphics.HCENTER) != 0) x -= width >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0) x -= width - 1;
        if((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
        else
        if((anchor & Graphics.BOTTOM) != 0) y -= height - 1;
        // With the stored transform, the plain offsets apply whatever that transform is; only an
        // explicit transform selects mapped margins below.
        if(transform == -1)
        {
            x += offsetX;
            y += offsetY;
        } else
        {
            // Each case chooses which margin lands on the left and which on the top after the
            // transform. Cases 4 to 7 take y margins for x and x margins for y because the axes
            // are swapped.
            switch(drawTransform) {
            case 0:
                x += offsetX;
                y += offsetY;
                break;

            case 1:
                x += offsetX;
                y += restY;
                break;

            case 2:
                x += restX;
                y += offsetY;
                break;

            case 3:
                x += restX;
                y += restY;
                break;

            case 4:
                x += offsetY;
                y += offsetX;
                break;

            case 5:
                x += restY;
                y += offsetX;
                break;

            case 6:
                x += offsetY;
                y += restX;
                break;

            case 7:
                x += restY;
                y += restX;
                break;
            }
        }
        // The point is already resolved to the top-left corner, so the region is always drawn with
        // anchor 20 (TOP | LEFT).
        RegionScreen.drawImageRegion(g, image, srcXs[frame], srcYs[frame], cropWidth, cropHeight, drawTransform, x, y, 20);
    }

    Image image;
    int frameCount;
    short frameWidths[];
    short frameHeights[];
    private short srcXs[];
    private short srcYs[];
    short cropWidths[];
    short cropHeights[];
    short offsetYs[];
    short offsetXs[];
    private short transforms[];
    private short cellWidths[];
    private short cellHeights[];
    private short cellOffsets[];
    private Hashtable nameIndex;
}
