/*
 * Loads sprite animations from the "/anm.bin" resource, then steps through their frames over time
 * and draws them. loadData fills shared tables: for each sequence, a list of frames, where each
 * frame is a flat array of (part id, x, y) triplets and has a duration. setSequence resets the
 * frame window and direction. update moves frame by step once the delay has passed, and handles
 * overflow according to mode. drawFrame places every part of a frame using the sprite's part
 * rectangles and transforms, rotated by orientation. copy and shallowCopy share the loaded tables,
 * while each instance keeps its own playback state.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Sprite animation: holds a set of sequences (frame lists with per-frame delays) and steps through them based on elapsed game time.
public final class Animation
implements KeyHandler
{

    /**
     * Provides the part rectangles (four shorts per part), the per-part transforms and the image
     * that drawFrame reads.
     */
    SpriteData sprite;
    /**
     * frame is the index within the current sequence. The valid window runs from firstFrame to
     * maxFrame. lastFrame is where mode 1 jumps on overflow, and where playback rests when
     * loopsLeft runs out.
     */
    int        frame, sequence, lastFrame, firstFrame, frameCount, seqCount;
    private int maxFrame;
    /**
     * Milliseconds between steps when update is not told to use the stored durations. A value of 0
     * or less steps on every call.
     */
    int        delay;
    private long lastTick;
    /**
     * A positive loopsLeft counts overflows and switches to mode 0 when it reaches zero. mode 0
     * holds the frame, 1 jumps to lastFrame and 2 wraps to firstFrame. step is +1 or -1 as callers
     * set it.
     */
    int loopsLeft, mode, step, width, height;
    /**
     * Indexed as [sequence][frame]. Each entry holds 3 shorts per part, in the order part id, x,
     * y.
     */
    private short[][][] frames;
    short[][]           durations;

    /**
     * Used only by the copy methods, which fill every field that playback needs before calling
     * setSequence.
     */
    Animation() {
    }

    Animation(String fileName, int spriteOffset, int animId) {
        sprite = new SpriteData(fileName, spriteOffset);
        loadData(animId);
    }

    Animation(SpriteData sprite, int animId) {
        this.sprite = sprite;
        loadData(animId);
    }

    /**
     * Gives the copy its own SpriteData so its size fields can change independently, but it shares
     * the image and part arrays. frames must be assigned before setSequence(0), which reads them.
     * delay and loopsLeft start at 0.
     */
    final Animation copy() {
        Animation copy = new Animation();

        SpriteData sprite = this.sprite;
        copy.sprite = new SpriteData();
        copy.sprite.image = sprite.image;
        copy.sprite.count = sprite.count;
        copy.sprite.width = sprite.width;
        copy.sprite.partCount = sprite.partCount;
        copy.sprite.height = sprite.height;
        copy.sprite.partData = sprite.partData;
        copy.sprite.partTransforms = sprite.partTransforms;

        copy.frames = frames;
        copy.durations = durations;
        copy.width = width;
        copy.height = height;
        copy.seqCount = seqCount;
        copy.mode = mode;
        copy.setSequence(0);

        return copy;
    }

    /**
     * Shares the same SpriteData object and frame tables. Only playback fields belong to the copy.
     */
    final Animation shallowCopy() {
        Animation copy = new Animation();

        copy.sprite = sprite;

        copy.frames = frames;
        copy.durations = durations;
        copy.width = width;
        copy.height = height;
        copy.seqCount = seqCount;
        copy.mode = mode;
        copy.setSequence(0);

        return copy;
    }

    private void loadData(final int animId) {
        try {
            GameScreen.seekResource("/anm.bin", animId);
            DataInputStream in = GameScreen.resourceStream;
            width = in.readUnsignedShort();
            height = in.readUnsignedShort();

            sprite.width = width;
            sprite.count = height;
            seqCount = in.readUnsignedByte();
            frames = new short[seqCount][][];
            durations = new short[seqCount][];
            for (int seq = 0; seq < seqCount; seq++) {
                int frameCount = in.readUnsignedByte();
                frames[seq] = new short[frameCount][];
                durations[seq] = new short[frameCount];
                // Only the first frame of each sequence carries a flag byte. If the flag is 1, the
                // following byte times 10 becomes the duration of every frame (byte 14 gives 140).
                // Otherwise each frame reads its own duration byte.
                int isFirst = 1, hasUniformDuration = 0, uniformDuration = 100;
                for (int f = 0; f < frameCount; f++) {
                    int triplets = in.readUnsignedByte();
                    frames[seq][f] = new short[triplets * 3];
                    if (isFirst != 0) {
                        if (in.readUnsignedByte() == 1) {
                            uniformDuration = in.readUnsignedByte() * 10;
                            hasUniformDuration = 1;
                        } else {
                            hasUniformDuration = 0;
                        }
                        isFirst = 0;
                    }
                    if (hasUniformDuration == 0) durations[seq][f] = (short) (in.readUnsignedByte() * 10);
                    else                           durations[seq][f] = (short) uniformDuration;
                    for (int t = 0; t < triplets; t++) {
                        int base = t * 3;
                        frames[seq][f][base]     = (short) in.readUnsignedShort();
                        frames[seq][f][base + 1] = (short) in.readUnsignedShort();
                        frames[seq][f][base + 2] = (short) in.readUnsignedShort();
                    }
                }
            }

            // Loaded animations start on sequence 0, wrapping forward.
            frameCount = frames[0].length;
            firstFrame = 0;
            maxFrame = frameCount - 1;
            lastFrame = maxFrame;
            mode = 2;
            step = 1;
            GameScreen.closeResourceStream();
        }
        catch (Exception ex) {}
    }

    final void setSequenceModeDelay(int sequence, int mode, int delay) {
        setSequenceMode(sequence, mode);
        this.delay = delay;
    }

    final void setSequenceMode(int sequence, int mode) {
        setSequence(sequence);
        this.mode = mode;
    }

    /**
     * Resets the window to the whole sequence, frame 0 and forward direction, but leaves mode,
     * delay and loopsLeft unchanged.
     */
    final void setSequence(int sequence) {
        this.sequence = sequence;
        frameCount = frames[sequence].length;
        firstFrame = 0;
        maxFrame = frameCount - 1;
        lastFrame = maxFrame;
        frame = 0;
        step = 1;
    }

    /**
     * Example with delay 140 and lastTick 1000: gameTime 1140 returns with no step, and 1141 steps
     * and sets lastTick to 1141. With step -1, mode 1 and lastFrame 0, frame 0 goes to -1 and is
     * reset to 0, so reverse playback stops on the first frame.
     */
    final void update(long gameTime, boolean useStoredDuration) {
        int delay;
        if ((delay = useStoredDuration ? durations[sequence][frame] : this.delay) > 0) {
            if (gameTime - lastTick <= delay) return;
            lastTick = gameTime;
        }
        // mode 0 holds the current frame
        if (Animation.this.mode != 0) {
            Animation.this.frame += step;
        }
        if (Animation.this.frame < Animation.this.firstFrame || Animation.this.frame > Animation.this.maxFrame) {
            switch (Animation.this.mode) {
                case 1: {
                    Animation.this.frame = Animation.this.lastFrame;
                    break;
                }
                case 2: {
                    Animation.this.frame = Animation.this.firstFrame;
                    break;
                }
                default: {
                    break;
                }
            }
            // loopsLeft only counts calls where frame left the window, so each wrap or jump uses
            // up one loop.
            if (Animation.this.loopsLeft > 0 && --Animation.this.loopsLeft <= 0) {
                Animation.this.mode = 0;
                Animation.this.frame = Animation.this.lastFrame;
            }
        }
    }

    /**
     * rotationMode 8 means orientation packs a sequence offset in its low bit and a quarter turn
     * in the bits above it.
     */
    final void draw(final Graphics g, final int x, final int y, final int frameIndex, final int orientation, final int anchor) {
        this.drawFrame(g, x, y, frameIndex, orientation, anchor, 8);
    }

    // With rotationMode 8 the low bit of orientation selects the sequence offset and the remaining bits the quarter turn.
    final void drawFrame(final Graphics g, int x, int y, final int frameIndex, final int orientation, final int anchor, final int rotationMode) {
        // height serves as the horizontal extent and width as the vertical one, matching the
        // orientation cases below. For example, height 40 with HCENTER shifts x left by 20.
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x -= this.height >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x -= this.height - 1;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y -= this.width >> 1;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= this.width - 1;
        }
        // Example: orientation 5 draws sequence + 1, using quarter turn 5 >> 1 = 2.
        final int seq = (rotationMode == 8) ? (orientation % 2 + this.sequence) : this.sequence;
        // Triplets are drawn from last to first, so the first triplet is painted last.
        for (int i = this.frames[seq][frameIndex].length / 3 - 1; i >= 0; --i) {
            final int base = i * 3;
            final short partX = this.frames[seq][frameIndex][base + 1];
            final short partY = this.frames[seq][frameIndex][base + 2];
            final short partId = this.frames[seq][frameIndex][base];
            final int partOffset = partId << 2;
            short partWidth = this.sprite.partData[partOffset + 2];
            short partHeight = this.sprite.partData[partOffset + 3];
            final byte transform = this.sprite.partTransforms[partId];
            // Parts whose transform is 4 to 7 have their width and height exchanged, so the
            // rotated offsets use the size the part takes up on screen.
            if (transform >= 4 && transform <= 7) {
                final short swap = partWidth;
                partWidth = partHeight;
                partHeight = swap;
            }
            int offsetX = 0;
            int offsetY = 0;
            // Rotates the part's top-left offset inside the frame box. For quarter turn 2 with
            // height 40, partX 5 and partWidth 10, offsetX is 40 - 5 - 10 = 25.
            switch ((rotationMode == 8) ? (orientation >> 1) : orientation) {
                case 0: {
                    offsetX = partX;
                    offsetY = partY;
                    break;
                }
                case 1: {
                    offsetX = this.width - partY - partHeight;
                    offsetY = partX;
                    break;
                }
                case 2: {
                    offsetX = this.height - partX - partWidth;
                    offsetY = this.width - partY - partHeight;
                    break;
                }
                case 3: {
                    offsetX = partY;
                    offsetY = this.height - partX - partWidth;
                    break;
                }
            }
            final SpriteData sprite = this.sprite;
            final short part = partId;
            final int drawY = offsetY + y;
            final int drawX = offsetX + x;
            final Graphics gfx = g;
            int angle = 0;
            int mirrored = 0;
            final int regionOffset = part << 2;
            // The source rectangle keeps its unswapped size, because the transform does the
            // turning.
            short regionWidth = sprite.partData[regionOffset + 2];
            short regionHeight = sprite.partData[regionOffset + 3];
            byte drawTransform = 0;
            switch ((rotationMode == 8) ? (orientation >> 1) : orientation) {
                case 0: {
                    angle = 0;
                    drawTransform = 0;
                    break;
                }
                case 1: {
                    angle = 90;
                    drawTransform = 5;
                    break;
                }
                case 2: {
                    angle = 180;
                    drawTransform = 3;
                    break;
                }
                case 3: {
                    angle = 270;
                    drawTransform = 6;
                    break;
                }
            }
            // When the frame is rotated, the part's own transform is turned into an added angle
            // plus a mirror flag, and the total angle mod 360 is mapped back to a code. Example: a
            // quarter turn of 1 (90) with part transform 3 gives 270, not mirrored, so 6. With no
            // rotation, the part's transform is used as it is.
            if (sprite.partTransforms[part] != 0) {
                if (angle != 0) {
                    switch (sprite.partTransforms[part]) {
                        case 1: {
                            angle += 180;
                            mirrored = 1;
                            break;
                        }
                        case 2: {
                            mirrored = 1;
                            break;
                        }
                        case 3: {
                            angle += 180;
                            break;
                        }
                        case 4: {
                            angle += 270;
                            mirrored = 1;
                            break;
                        }
                        case 5: {
                            angle += 90;
                            break;
                        }
                        case 6: {
                            angle += 270;
                            break;
                        }
                        case 7: {
                            angle += 90;
                            mirrored = 1;
                            break;
                        }
                    }
                    switch (angle % 360) {
                        case 0: {
                            drawTransform = ((mirrored != 0) ? (byte)2 : 0);
                            break;
                        }
                        case 90: {
                            drawTransform = ((mirrored != 0) ? (byte)7 : 5);
                            break;
                        }
                        case 180: {
                            drawTransform = ((mirrored != 0) ? (byte)1 : 3);
                            break;
                        }
                        case 270: {
                            drawTransform = ((mirrored != 0) ? (byte)4 : 6);
                            break;
                        }
                    }
                }
                else {
                    drawTransform = sprite.partTransforms[part];
                }
            }
            final short srcX = sprite.partData[regionOffset];
            final short srcY = sprite.partData[regionOffset + 1];
            // 20 equals Graphics.TOP | Graphics.LEFT, matching drawX and drawY as top-left
            // corners.
            RegionScreen.drawImageRegion(gfx, sprite.image, srcX, srcY, regionWidth, regionHeight, drawTransform, drawX, drawY, 20);
        }
    }
}
