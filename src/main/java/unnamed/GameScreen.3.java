package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends RegionScreen implements GameConstants, Runnable
{
    private static int[] animFrames;

    MIDlet midlet;

    private Graphics graphics;

    boolean running;
    private boolean paused;

    PlayerData world;
    MenuScreen input;
    Sprite camera;

    private boolean loaded;
    private boolean animating;
    boolean soundOn;
    boolean busy;
    boolean showHelp;
    int state;
    int gameMode;
    int cameraX;
    int selectedItem;

    private int actionCount;
    int cursorX;
    int currentFocus;
    int cursorX2;
    private int cursorY;
    private int bannerWidth;
    private int dragStartY;
    int score;
    private int missileAngle;
    int coins;
    long startTime;

    private boolean holdingKey;

    int bonus2;
    int advanceTimers;
    private String titleText;
    private String blinkOn;
    private String footerText;
    private String message;
    private boolean demoMode;
    boolean debugMode;

    long gameTime;
    private long lastFrameTime;
    private long nextSpawn;
    private long lastHitTime;
    private long endTime;
    private long lastSaveMillis;
    private long fpsLastMillis;
    long nextStepTime;

    int frameDelta;

    private int minCount;
    private int maxCount;

    private int menuSelection2;
    String[] strings;
    byte[][] levelData;

    TextRenderer fontBig;
    TextRenderer font;
    TextRenderer boldFont;
    TextRenderer fontMenu;
    TextRenderer fontInfo;

    private TextRenderer bannerFont;

    Random random;

    Spritesheet cityPanel;
    Spritesheet dialogSprite;
    private Spritesheet animation2;
    Spritesheet cursorSprite;

    Animation2 cityIcon;
    Animation2 buyMenu;

    Animation2 boats;
    Animation2 viewport;
    Animation2 grassTile;
    Animation2 waterTile;
    Animation2 forestTile;
    private Animation2 epicGlowEffect;
    Animation2 dodgeIcon;
    Animation2 cursor;

    Vector[][] cellsA;
    Vector[][] cellsB;

    private int cityCount;
    private int armyCount;
    private int horseCount;
    private int mapCols;
    private int farmCount;
    private int roadCount;
    private int buildingCount;
    private int pixelHeight;
    private int hpBarX;
    private int cropValue;
    private int spawnMargin;
    private int bonusTimer;
    private Image iconEarth;
    private Image barImage;
    private Image iconWheat;
    private Image attackIcon;
    private Image brainImage;
    Image altFont;
    Image editorBackground;

    private short[][] tileMap;
    Mover cameraPos;
    Player2 player;

    Vector actors;

    PartEditor animator;
    private Spritesheet softkeyIcons;
    Image imageArrow;

    private Image imageFlag;
    private Image imageBanner;
    private Image imageCoast;

    Spritesheet bubbleSprite;
    private Mover camera2;

    boolean regionsVisible;
    private Spritesheet brainBox;
    private Spritesheet bubbleBox;
    Animation2 boneShield;
    private Animation2 alertAngry;
    private Animation2 alertFriendly;
    Animation2 cityArea;
    private Spritesheet[] buttonsArray;

    int pendingAction;
    int menuSelection3;
    int currentLevel;

    boolean isMoving;
    int energy;
    private int bonusTime;

    int bonus;
    Sprite bossSprite;
    private int hoverIndex;
    String caption;
    Animation foodSprite;
    private Animation spikeAnim;
    Animation animation;
    private Vector queue;
    private int dragOffsetX;
    long idleTime;
    Creature activeBoss;
    private BannerBox colorScheme;
    private String overlayText;

    int difficulty;
    Vector pendingEvents;
    private Animation aimAnim;
    private int aimState;
    private int ageStage;

    static int screenWidth;
    static int screenHeight;
    int difficulty2;
    int nextSubState;
    int flashCount;
    boolean isWon;

    // Draws every layer whose bit is set in the mask.
    private void paintLayers(Graphics g, int layersBitmask)
    {
        // Bit 0x800 draws a black screen with a text line and two animations, then returns, so no
        // other layer in the mask is drawn on that frame.
        if ((layersBitmask & 0x800) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            font.drawText(g, blinkOn, screenWidth >> 2, 3 * screenHeight >> 3, 6);
            foodSprite.draw(g, 5 * screenWidth >> 3, 5 * screenHeight >> 3, foodSprite.frame, 0, 3);
            spikeAnim.draw(g, 3 * screenWidth >> 3, 5 * screenHeight >> 3, spikeAnim.frame, 0, 3);
            return;
        }

        // While isWon is set, nothing below this point is drawn, not even the menu or the soft
        // keys.
        if (isWon)
            return;

        if ((layersBitmask & 0x200000) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if ((layersBitmask & 0x02) != 0)
        {
            int axis1 = cameraPos.curX;
            int axis2 = cameraPos.curY;

            // wrap negative scroll positions into the map
            if (axis1 < 0)
                axis1 = buildingCount + (axis1 - buildingCount * (axis1 / buildingCount));

            if (axis2 < 0)
                axis2 = pixelHeight + (axis2 - pixelHeight * (axis2 / pixelHeight));

            // Positions carry 8 fractional bits and roadCount is in the same units, so tile1 is
            // the index of the first visible column. With axis1 = 5000 and roadCount = 4096: (5000
            // << 8) / 4096 = 312, and 312 >> 8 = 1.
            int tile1 = (axis1 << 8) / roadCount >> 8;
            int tile2 = (axis2 << 8) / roadCount >> 8;
            // Pixel offset of the first tile, which is zero or negative. With the same numbers the
            // remainder is 904, and -904 >> 8 = -4, because the arithmetic shift rounds toward
            // negative infinity.
            hpBarX = -(axis1 - roadCount * (axis1 / roadCount)) >> 8;
            cropValue = -(axis2 - roadCount * (axis2 / roadCount)) >> 8;
            // One past the last visible column and row. cityCount and armyCount give the tile span
            // of the screen.
            spawnMargin = tile1 + cityCount;
            bonusTimer = tile2 + armyCount;

            // A partly scrolled-in tile on the left or top means a partial tile also shows on the
            // far side, so one more column or row is drawn.
            if (hpBarX != 0)
                spawnMargin++;

            if (cropValue != 0)
                bonusTimer++;

            int px1 = hpBarX;
            int py1 = cropValue;

            for (int py2 = tile2; py2 < bonusTimer; py2++)
            {
                for (int px2 = tile1; px2 < spawnMargin; px2++)
                {
                    // The modulo wraps tile lookups so the map repeats in both directions. tileMap
                    // is indexed column first, then row.
                    int tileRow = py2 % farmCount;
                    int tileCol = px2 % mapCols;
                    // low 13 bits pick the tile, the top 3 bits its transform
                    int tileIndex = tileMap[tileCol][tileRow] & 0x1fff;
                    int transformIndex = (tileMap[tileCol][tileRow] & 0xe000) >> 13;
                    // Tiles are stacked vertically in barImage, so the region starts at tileIndex
                    // * horseCount. The clip keeps a transformed tile inside its own cell.
                    g.setClip(px1, py1, horseCount, horseCount);
                    int tileOffset = tileIndex * horseCount;
                    RegionScreen.drawImageRegion(g, barImage, 0, tileOffset, horseCount, horseCount, transformIndex, px1, py1, 20);
                    px1 += horseCount;
                }

                px1 = hpBarX;
                py1 += horseCount;
            }

            // The clip must be reset before the sprite layer, or later drawing would stay clipped
            // to the last tile cell.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawLayer(g, false);
        }
        else if ((layersBitmask & 0x40) != 0)
        {
            PartEditor editor = animator;
            int tabIndex = editor.currentTab.offsetY + editor.currentTab.offsetX;
            drawBackground(g, editor.game.editorBackground);
            g.setColor(3830675);
            g.fillRect(0, 0, screenWidth, 4);
            g.fillRect(0, screenHeight - 4, screenWidth, 4);
            int titleWidth = editor.game.font.measureFrom(editor.currentTab.title.toCharArray(), 0);
            // The number of title tiles is rounded up so that a partial tile still covers the
            // title width.
            int titleTiles = titleWidth / editor.titleText.spacing[0];

            if (titleWidth % editor.titleText.spacing[0] != 0)
            {
                titleTiles++;
            }

            // The loop runs one extra time (<=) so it can draw frame 1 as the closing end piece
            // after the body tiles.
            for (int tile = 0; tile <= titleTiles; tile++)
            {
                int tileFrame = tile == titleTiles ? 1 : 0;
                editor.titleText.draw(g, 4 + editor.titleText.spacing[1] * tile, editor.titlePos.curY >> 8, tileFrame, 20);
            }

            for (int j = 0; j < editor.mode; j++)
            {
                // Only the last tray row uses the end image, and only while neither placing nor
                // removing. Each row is drawn twice: anchored to the right edge, and mirrored at
                // the left edge.
                if (j == editor.mode - 1 && !editor.placing && !editor.removing)
                {
                    g.drawImage(editor.trayEndImage, screenWidth, editor.titleText.rowY[0] - 8 + 2 + j * 6, 24);
                    RegionScreen.drawImageRegion(g, editor.trayEndImage, 0, 0, editor.trayEndImage.getWidth(), editor.trayEndImage.getHeight(), 2, 0,
                            editor.titleText.rowY[0] - 8 + 2 + j * 6, 20);
                }
                else
                {
                    g.drawImage(editor.trayImage, screenWidth, editor.titleText.rowY[0] - 8 + 2 + j * 6, 24);
                    RegionScreen.drawImageRegion(g, editor.trayImage, 0, 0, editor.trayImage.getWidth(), editor.trayImage.getHeight(), 2, 0,
                            editor.titleText.rowY[0] - 8 + 2 + j * 6, 20);
                }
            }

            int labelWidth = editor.game.font.measureFrom(editor.currentTab.labels[tabIndex].toCharArray(), 0) + editor.categoryBar.padding;
            int labelHeight = editor.game.font.maxHeight + 4;
            // labelX and labelY are the centre of the label box, which sits 4 + 2 pixels in from
            // the right edge.
            int labelX = screenWidth - 4 - 2 - (labelWidth >> 1);
            int labelY = 6 + (labelHeight >> 1);

            // The colours and torsos tabs show no category label.
            if (!editor.currentTab.equals(editor.colorsTab) && !editor.currentTab.equals(editor.torsosTab))
            {
                editor.categoryBar.draw(g, labelX, labelY, labelWidth, labelHeight);
                editor.game.font.drawText(g, editor.currentTab.labels[tabIndex], labelX, labelY, 3);
            }

            if (!editor.placing && !editor.removing)
            {
                g.drawImage(editor.platformImage, (((Creature) editor.partBoard).position.curX >> 8) - 3, (((Creature) editor.partBoard).position.curY >> 8) + 4, 3);
                RegionScreen.drawImageRegion(g, editor.platformImage, 0, 0, editor.platformImage.getWidth(), editor.platformImage.getHeight(), 7,
                        (((Creature) editor.partBoard).position.curX >> 8) - 3, (((Creature) editor.partBoard).position.curY >> 8) + 4, 3);
            }
            else
            {
                g.drawImage(editor.platformTrayImage, (((Creature) editor.partBoard).position.curX >> 8) - 3, (((Creature) editor.partBoard).position.curY >> 8) + 4, 3);
                RegionScreen.drawImageRegion(g, editor.platformTrayImage, 0, 0, editor.platformTrayImage.getWidth(), editor.platformTrayImage.getHeight(), 7,
                        (((Creature) editor.partBoard).position.curX >> 8) - 3, (((Creature) editor.partBoard).position.curY >> 8) + 4, 3);
            }

            editor.game.font.drawText(g, editor.currentTab.title, 4, 2, 20);

            // Scroll arrows appear only when a tab holds more than four icons. The right arrow is
            // a mirrored copy of the left one.
            if (editor.currentTab.icons.length > 4)
            {
                if (tabIndex > 0)
                    g.drawImage(editor.arrowImage, 0, 100 + 6 * (editor.mode - 1), 20);

                if (editor.currentTab.offsetX <= 3 && tabIndex < editor.currentTab.icons.length - 1)
                    RegionScreen.drawImageRegion(g, editor.arrowImage, 0, 0, editor.arrowImage.getWidth(), editor.arrowImage.getHeight(), 2, screenWidth,
                            100 + 6 * (editor.mode - 1), 24);
            }

            for (int k = 0; k < editor.touchPoints.length; k++)
            {
                int slotIndex = editor.currentTab.offsetY + k;

                // slotIndex is the icon's absolute index. offsetY is the scroll offset of the
                // visible window and k is the position inside that window.
                if (editor.paused && editor.currentTab.visited[slotIndex])
                    g.drawImage(editor.glowImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);

                if (slotIndex >= editor.currentTab.headerStart && slotIndex <= editor.currentTab.headerEnd)
                {
                    // Header slots are drawn as frames of the header sprite instead of from the
                    // icons array.
                    int m = k - editor.currentTab.headerStart;
                    editor.currentTab.header.draw(g, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1),
                            editor.currentTab.offsetY + m, 3);
                }
                else
                {
                    g.drawImage(editor.currentTab.icons[slotIndex], editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);
                }

                if (editor.currentTab.selected > -1 && editor.currentTab.selected == slotIndex)
                    g.drawImage(editor.placedImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);

                if (editor.currentTab.locked[slotIndex])
                    g.drawImage(editor.lockoutImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);

                if (k == editor.currentTab.offsetX && !editor.removing && !editor.placing)
                {
                    // For these category and slot pairs the cursor uses frameImage instead of the
                    // normal selection image.
                    if (editor.currentTab.headerImage == 1 && (editor.selectedCategory == 8 && editor.currentTab.offsetX + editor.currentTab.offsetY == 3
                            || editor.selectedCategory == 5 && editor.currentTab.offsetX + editor.currentTab.offsetY == 1
                            || editor.selectedCategory == 1 && editor.currentTab.offsetX + editor.currentTab.offsetY == 3
                            || editor.selectedCategory == 7 && editor.currentTab.offsetX + editor.currentTab.offsetY == 2))
                        g.drawImage(editor.frameImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);
                    else
                        g.drawImage(editor.selectionImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.mode - 1), 3);
                }
            }

            if (editor.currentTab.counts[editor.currentTab.offsetX + editor.currentTab.offsetY] != 0)
            {
                int offset2 = editor.currentTab.offsetX + editor.currentTab.offsetY;
                TextRenderer countFont = editor.game.font;

                // On these tab and slot pairs the count text uses editor.fontRenderer instead of
                // the game font.
                if (editor.currentTab.equals(editor.legsTab) && offset2 == 3 || editor.currentTab.equals(editor.scalesTab) && offset2 == 1
                        || editor.currentTab.equals(editor.eyesTab) && offset2 == 3 || editor.currentTab.equals(editor.shellsTab) && offset2 == 2)
                    countFont = editor.fontRenderer;

                // The count text is clipped to keep 30 pixels clear at each side of the screen.
                g.setClip(30, 0, screenWidth - 60, screenHeight);
                countFont.drawText(g, editor.game.strings[editor.currentTab.counts[editor.currentTab.offsetX + editor.currentTab.offsetY]],
                        editor.sparklePoint.curX >> 8, editor.sparklePoint.curY >> 8, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (editor.slidePoint.curX >> 8 < screenWidth)
            {
                int xl = (editor.slidePoint.curX >> 8) + 6;
                int yt = (editor.slidePoint.curY >> 8) + (editor.game.cursorSprite.frameHeights[0] >> 1) + 6;
                int xr;

                // the bar width is kept to whole steps of 6 pixels
                if ((xr = editor.leftLabelX - 4 - editor.game.cursorSprite.frameWidths[0] - 6) % 6 != 0)
                    xr -= xr % 6;

                editor.game.drawPanel(g, xl, xr, yt, editor.slidePoint.curX >> 8, editor.slidePoint.curY >> 8, editor.leftLabelX, editor.touchRadius);

                if (!editor.currentTab.locked[editor.currentTab.offsetX + editor.currentTab.offsetY])
                {
                    int stepWidth = xr / 6;

                    // Each cursorSprite frame has one stat row. The filled part is stepWidth *
                    // slotCounts[cur], and slot counts are kept between 0 and 6 by the checks
                    // below.
                    for (int cur = 0; cur < editor.game.cursorSprite.frameCount; cur++)
                    {
                        int filledWidth = stepWidth * editor.partBoard.slotCounts[cur];
                        int radius3 = xl + editor.game.cursorSprite.frameWidths[cur] + 2 + filledWidth;
                        int slotOffset = Player2.slotOffset(editor.selectedCategory);

                        // A preview is drawn only when the highlighted item (introStep) differs
                        // from the currently selected one. slotValues rows are indexed from 1,
                        // which is why 1 is subtracted.
                        if (editor.introStep != editor.currentTab.selected)
                        {
                            if (editor.currentTab.selected > -1)
                            {
                                // If the candidate raises this stat, one step of barB is added
                                // past the current fill. This happens only while the count is
                                // below 6.
                                if (editor.partBoard.slotValues[slotOffset + editor.introStep - 1][cur] > editor.partBoard.slotValues[slotOffset + (editor.currentTab.selected - 1)][cur]
                                        && editor.partBoard.slotCounts[cur] < 6)
                                {
                                    int steps = stepWidth;

                                    for (int common2 = 0; common2 < steps; common2++)
                                    {
                                        g.drawImage(editor.barBImage, radius3, yt, 6);
                                        radius3 += editor.barBImage.getWidth();
                                    }
                                }
                                else if (editor.partBoard.slotValues[slotOffset + editor.introStep - 1][cur] < editor.partBoard.slotValues[slotOffset + (editor.currentTab.selected - 1)][cur]
                                        && editor.partBoard.slotCounts[cur] - Math.abs(editor.partBoard.slotValues[slotOffset + (editor.currentTab.selected - 1)][cur])
                                        - editor.partBoard.slotValues[slotOffset + editor.introStep - 1][cur] <= 6)
                                {
                                    int steps = stepWidth;

                                    for (int common2 = 0; common2 < steps; common2++)
                                    {
                                        g.drawImage(editor.barCImage, radius3 - steps, yt, 6);
                                        radius3 += editor.barCImage.getWidth();
                                    }
                                }
                            }
                            else
                            {
                                byte slotValue;

                                // With nothing selected, the candidate's own positive bonus is
                                // previewed, but only when the resulting count stays between 0 and
                                // 6.
                                if ((slotValue = editor.partBoard.slotValues[slotOffset + editor.introStep - 1][cur]) > 0
                                        && editor.partBoard.slotCounts[cur] + slotValue >= 0
                                        && editor.partBoard.slotCounts[cur] + slotValue <= 6)
                                {
                                    int steps = stepWidth * editor.partBoard.slotValues[slotOffset + editor.introStep - 1][cur];

                                    for (int common3 = 0; common3 < steps; common3++)
                                    {
                                        g.drawImage(editor.barBImage, radius3, yt, 6);
                                        radius3 += editor.barBImage.getWidth();
                                    }
                                }
                            }
                        }

                        // Each stat row moves down by the height of the first cursor frame,
                        // whatever frame is used for that row.
                        yt += editor.game.cursorSprite.frameHeights[0];
                    }
                }
            }

            editor.partBoard.draw(g, editor.bubblePoint);

            if (editor.locked)
                editor.cloud.draw(g, ((Creature) editor.partBoard).position.curX >> 8, ((Creature) editor.partBoard).position.curY >> 8, editor.cloud.frame, 0, 3);

            if (editor.placing || editor.removing)
            {
                int buttonFrame = 0;

                if (editor.removing)
                    buttonFrame = 1;

                editor.addRemoveButton.draw(g, screenWidth >> 1, screenHeight - editor.game.imageArrow.getHeight() + editor.margin, buttonFrame, 33);
            }

            if (editor.messageActive)
            {
                editor.textBar.draw(g, screenWidth >> 1, screenHeight >> 1, screenWidth - 8 - 10, editor.textHeight);

                if (editor.textBar.visible)
                {
                    if (editor.lineShift == 0)
                    {
                        editor.game.font.drawText(g, editor.statusText, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    else
                    {
                        // scrolled text with a scroll bar on the right
                        int textTop = (screenHeight >> 1) - (editor.firstLine * editor.game.font.lineStep >> 1);
                        g.setClip(0, textTop, screenWidth, editor.firstLine * editor.game.font.lineStep);
                        editor.game.font.drawText(g, editor.statusText, (screenWidth >> 1) - 3, textTop - editor.lineIndex * editor.game.font.lineStep, 17);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawRect(screenWidth - 4 - 5 - 4 - 2, textTop, 2, editor.firstLine * editor.game.font.lineStep);
                        // The thumb height is the window height divided by the number of scroll
                        // positions (lineShift + 1). For example, a 64-pixel window with lineShift
                        // 2 gives a 21-pixel thumb.
                        int thumbHeight = editor.firstLine * editor.game.font.lineStep / (editor.lineShift + 1);
                        int thumbY = textTop + editor.lineIndex * thumbHeight;

                        // At the last position the thumb is pinned to the bottom, so rounding
                        // cannot leave a gap. In the example, 2 * 21 = 42 would end at 63 instead
                        // of 64.
                        if (editor.lineIndex == editor.lineShift)
                            g.fillRect(screenWidth - 4 - 5 - 4 - 2, textTop + editor.firstLine * editor.game.font.lineStep - thumbHeight, 2, thumbHeight);
                        else
                            g.fillRect(screenWidth - 4 - 5 - 4 - 2, thumbY, 2, thumbHeight);
                    }
                }
            }
        }

        if ((layersBitmask & 0x10) != 0)
        {
            if (this.player != null && ((Creature) this.player).target != null)
            {
                Creature target = ((Creature) this.player).target;
                int px = target.position.curX - cameraPos.curX;
                int py = target.position.curY - cameraPos.curY;

                // target.paused is set further down when the target ring is drawn, and it is
                // cleared here. The alert therefore shows only on a frame after the ring was drawn
                // on the previous frame.
                if (target.paused && target.deathStage < 1 && currentFocus == 0)
                {
                    if (pendingAction != 0)
                    {
                        Animation2 aniTmp;

                        if (pendingAction == 2)
                        {
                            aniTmp = alertAngry;

                            // If the alert's state 1 has stopped playing, it is restarted before
                            // drawing. Otherwise the current animation keeps running.
                            if (!alertAngry.current.playing)
                            {
                                alertAngry.current = alertAngry.states[1];
                                alertAngry.current.shallowCopy();
                            }
                        }
                        else
                        {
                            aniTmp = alertFriendly;

                            if (!alertFriendly.current.playing)
                            {
                                alertFriendly.current = alertFriendly.states[1];
                                alertFriendly.current.shallowCopy();
                            }
                        }

                        aniTmp.position.curX = px;
                        aniTmp.position.curY = py - (target.range << 8) - 20;
                        aniTmp.draw(g, 33, -1);
                    }

                    target.paused = false;
                }
            }

            if (animation == null || animation.mode == 0)
            {
                // Actors are walked from last to first, so earlier entries in the vector are drawn
                // on top.
                for (int m = actors.size() - 1; m >= 0; m--)
                {
                    Creature creature;

                    if (!(creature = (Creature) actors.elementAt(m)).specialUsed && !creature.active)
                    {
                        creature.drawOverlay(g, cameraPos);

                        if ((currentFocus == 0 && bossSprite == null || currentFocus != 0) && player != null && ((Creature) player).target != null
                                && ((Creature) player).target == creature && creature.deathStage != 2 && !creature.invulnerable && creature.kindGroup != 3)
                        {
                            int angle = angleBetweenPoints(((Creature) player).position, ((Creature) ((Creature) player).target).position);
                            int headingDiff;

                            // Angles use 256 units per turn, and the 0xff mask wraps the
                            // difference. The ring shows only when the target lies within 64 units
                            // (a quarter turn) of the player's heading, or whenever currentFocus
                            // is not 0. For example, heading 10 and angle 250 give (10 - 250) &
                            // 0xff = 16, so the ring is shown.
                            if ((headingDiff = 0xff & player.targetHeading - angle) < 64 || headingDiff > 192 || currentFocus != 0)
                            {
                                int cpx = creature.position.curX - cameraPos.curX;
                                int cpy = creature.position.curY - cameraPos.curY;
                                drawOrbit(g, bubbleSprite, creature.range, cpx >> 8, cpy >> 8);
                                creature.paused = true;
                            }
                        }
                    }
                }
            }

            if (pendingEvents.size() > 0)
            {
                if (aimState != 0)
                {
                    Mover mover;
                    // ageStage selects which pending event the aim marker follows. It must be a
                    // valid index into pendingEvents.
                    int px = (mover = (Mover) pendingEvents.elementAt(ageStage)).curX - cameraPos.curX >> 8;
                    int py = mover.curY - cameraPos.curY >> 8;
                    aimAnim.draw(g, px, py, aimAnim.frame, 0, 33);
                }
            }

            drawLayer(g, true);

            if (this.player != null)
            {
                boneShield.update(frameDelta);

                // The shield animation is advanced every frame, but the shield and its caption are
                // drawn only while the animation plays.
                if (boneShield.current.playing)
                {
                    boneShield.position.curX = ((Creature) this.player).position.curX - cameraPos.curX;
                    boneShield.position.curY = ((Creature) this.player).position.curY - cameraPos.curY - (this.player.range << 8) - 8;
                    boneShield.draw(g, 33, -1);

                    int lineWidth = font.measureFrom(caption.toCharArray(), 0) + 8;
                    int lx = (screenWidth >> 1) - (lineWidth >> 1);
                    int ly = (input.headerImage.getHeight() >> 1) + 2 + (font.maxHeight >> 1);
                    g.setColor(3764628);
                    g.fillRoundRect(lx, ly, lineWidth, font.maxHeight, 10, 10);
                    int centerX = screenWidth >> 1;
                    font.drawText(g, caption, centerX, ly, 17);
                }

                if (currentFocus == 1)
                {
                    // currentFocus 1 expects the player to have a target. This code does not check
                    // for null here.
                    int targetX = ((Creature) ((Creature) this.player).target).position.curX - cameraPos.curX >> 8;
                    int targetY = ((Creature) ((Creature) this.player).target).position.curY - cameraPos.curY >> 8;

                    cityArea.update(frameDelta);
                    cityArea.sprite = buttonsArray[difficulty];

                    // The target's phase chooses the side, 25 pixels away, where the indicator
                    // appears. Each side uses its own anchor so the sprite points toward the
                    // target. Phase 5 centres it on the target.
                    switch (((Creature) this.player).target.phase)
                    {
                        case 1:
                            cityArea.position.curX = targetX << 8;
                            cityArea.position.curY = targetY - 25 << 8;
                            cityArea.draw(g, 33, 6);
                            break;

                        case 2:
                            cityArea.position.curX = targetX + 25 << 8;
                            cityArea.position.curY = targetY << 8;
                            cityArea.draw(g, 6, -1);
                            break;

                        case 3:
                            cityArea.position.curX = targetX << 8;
                            cityArea.position.curY = targetY + 25 << 8;
                            cityArea.draw(g, 17, 5);
                            break;

                        case 4:
                            cityArea.position.curX = targetX - 25 << 8;
                            cityArea.position.curY = targetY << 8;
                            cityArea.draw(g, 10, 3);
                            break;

                        case 5:
                            cityArea.position.curX = targetX << 8;
                            cityArea.position.curY = targetY << 8;
                            cityArea.draw(g, 3, -1);
                            break;

                        default:
                            break;
                    }

                    // The bar sits 50 pixels to the right of the target, level with the top of the
                    // indicator sprite.
                    targetX += 50;

                    if (difficulty == 2)
                    {
                        epicGlowEffect.position.curX = targetX << 8;
                        epicGlowEffect.position.curY = targetY - 12 - cityArea.sprite.frameHeights[0] << 8;
                        epicGlowEffect.draw(g, 3, -1);
                    }

                    // bar frame, then its fill clipped to the current percentage
                    g.drawImage(imageFlag, targetX, targetY - 12 - cityArea.sprite.frameHeights[0], 3);
                    // The fill is clipped to energy percent of the flag width minus 14 pixels.
                    // With a 114-pixel flag and energy 50 this is 50 pixels. Math.min stops the
                    // clip from exceeding the flag width.
                    g.setClip(targetX - (imageFlag.getWidth() >> 1), 0, Math.min(energy * (imageFlag.getWidth() - 14) / 100, imageFlag.getWidth()), screenHeight);
                    g.drawImage(imageBanner, targetX, targetY - 12 - cityArea.sprite.frameHeights[0], 3);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    if (this.player.actionState == 3)
                    {
                        // In action state 3 the bonus fill is clipped to whichever is smaller,
                        // bonusTime or energy, so it never extends past the energy fill.
                        g.setClip(targetX - (imageFlag.getWidth() >> 1), 0,
                                Math.min(bonusTime * (imageFlag.getWidth() - 14) / 100, energy * imageFlag.getWidth() / 100), screenHeight);
                        g.drawImage(imageCoast, targetX, targetY - 12 - cityArea.sprite.frameHeights[0], 3);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }

                // A health bar is shown only while the target is alive, has positive maxHealth,
                // and its first timer has not run out.
                if (((Creature) this.player).target != null && ((Creature) this.player).target.maxHealth > 0 && ((Creature) this.player).target.deathStage == 0
                        && ((Creature) this.player).target.timers[0] > gameTime)
                    ((Creature) this.player).target.drawHealthBar(g, cameraPos);

                if (activeBoss != null && activeBoss.deathStage == 0 && activeBoss.timers[0] > gameTime && !activeBoss.specialUsed)
                    activeBoss.drawHealthBar(g, cameraPos);

                if (currentFocus == 1)
                    drawBackground(g, iconWheat);
                else if (currentFocus >= 2)
                    drawBackground(g, attackIcon);

                // On level 0 the animation is drawn at the fixed world point (170, 302), converted
                // to screen space.
                if (currentLevel == 0 && animation != null && animation.mode != 0)
                    animation.drawFrame(g, 170 - (cameraPos.curX >> 8), 302 - (cameraPos.curY >> 8), animation.frame, 0, 20, 4);

                if (gameTime < this.player.cooldowns[8])
                {
                    bubbleBox.draw(g, (((Creature) this.player).position.curX - cameraPos.curX >> 8) + bubbleBox.cropWidths[7],
                            (((Creature) this.player).position.curY - cameraPos.curY >> 8) - bubbleBox.cropHeights[7], score, 3);

                    if (score == 7)
                        g.drawImage(brainImage, (((Creature) this.player).position.curX - cameraPos.curX >> 8) + bubbleBox.cropWidths[7],
                                (((Creature) this.player).position.curY - cameraPos.curY >> 8) - bubbleBox.cropHeights[7], 3);
                }
            }
        }

        if ((layersBitmask & 0x10000) != 0)
        {
            for (int m = 0; m < queue.size(); m++)
            {
                // Each queue entry is an Object[]: {Integer type, String text, Mover position,
                // TextRenderer font, Integer kind, Integer amount}.
                Object[] effect = (Object[]) queue.elementAt(m);
                int type = ((Integer) effect[0]).intValue();
                String time = (String) effect[1];
                Mover startX = (Mover) effect[2];
                TextRenderer textFont = (TextRenderer) effect[3];

                // On its last tick an entry is removed, and its amount is applied instead of
                // drawn. The m-- keeps the loop from skipping the entry that moves into this slot.
                if (startX.ticksLeft == 1)
                {
                    queue.removeElementAt(m--);
                    int angle = ((Integer) effect[4]).intValue();
                    int magnitude = ((Integer) effect[5]).intValue();

                    switch (angle)
                    {
                        case 1:
                            // Kind 1 adds the amount to dragOffsetX, capped at 100.
                            dragOffsetX = Math.min(dragOffsetX + magnitude, 100);
                            break;

                        default:
                            break;
                    }
                }
                else
                {
                    int anchor;

                    if (type == 0)
                    {
                        // Only the newest type 0 entry gets the suffix label. Its text must be a
                        // decimal number, or parseInt throws NumberFormatException. Values of 15
                        // or more get "!!".
                        if (m == queue.size() - 1)
                        {
                            String suffix = "";

                            if (Integer.parseInt(time) >= 15)
                                suffix = "!!";

                            time = time + " " + strings[180] + suffix;
                        }

                        time = "+" + time;
                        anchor = 36;
                    }
                    else
                    {
                        anchor = 3;
                    }

                    // Type 1 positions are in screen space. All other types are in world space and
                    // are offset by the camera.
                    if (type == 1)
                        textFont.drawText(g, time, startX.curX >> 8, startX.curY >> 8, anchor);
                    else
                        textFont.drawText(g, time, startX.curX - cameraPos.curX >> 8, startX.curY - cameraPos.curY >> 8, anchor);

                    startX.advanceTicks();
                }
            }
        }

        if (state == 3 && this.player.cooldowns[0] > gameTime && !animating && !busy)
        {
            // The 15 tiles get new random positions on every frame, so they flicker across the
            // screen while the first cooldown runs.
            hoverIndex += 32;

            for (int m = 0; m < 15; m++)
            {
                int px = randomBelow(screenWidth - forestTile.sprite.frameWidths[0]) + (forestTile.sprite.frameWidths[0] >> 1);
                int py = randomBelow(screenHeight - forestTile.sprite.frameHeights[0]) + (forestTile.sprite.frameHeights[0] >> 1);
                forestTile.sprite.draw(g, px, py, m % forestTile.sprite.frameCount, 3);
            }
        }

        if ((layersBitmask & 0x20) != 0)
        {
            // Frames advance every 50 ms through a full cycle, and this happens at most twice
            // (minCount < 2). After a cycle, lastSaveMillis is set 600 ms ahead, and the outer
            // check adds another 600 ms, so the animation rests about 1200 ms. After the second
            // cycle it stays on frame 0.
            if (gameTime - lastSaveMillis > 600L)
            {
                if (gameTime - endTime > 50L && minCount < 2)
                {
                    maxCount++;
                    endTime = gameTime;
                }

                if (maxCount >= animation2.frameCount)
                {
                    maxCount = 0;
                    lastSaveMillis = gameTime + 600L;
                    minCount++;
                }
            }

            g.drawImage(iconEarth, screenWidth >> 1, screenHeight >> 1, 3);
            animation2.draw(g, (screenWidth >> 1) + 54, (screenHeight >> 1) - 51, maxCount, 3);
        }

        if ((layersBitmask & 0x8000) != 0)
        {
            g.drawImage(null, 0, 0, 20);
        }

        if (demoMode && !showHelp)
        {
            colorScheme.draw(g, screenWidth >> 1, dragStartY, bannerWidth, cursorY);

            if (colorScheme.visible)
                font.drawText(g, titleText, screenWidth >> 1, dragStartY, 3);
        }

        // Once the dash ends in state 3, the help in demo mode is hidden and fpsLastMillis is set
        // 2000 ms ahead.
        if (demoMode && state == 3 && showHelp && gameTime > this.player.dashUntil)
        {
            fpsLastMillis = gameTime + 2000L;
            showHelp = false;
        }

        if ((layersBitmask & 0x400) != 0)
            input.paint(g);

        if ((layersBitmask & 0x2000) != 0)
        {
            int textX = camera2.curX >> 8;
            int textY = camera2.curY >> 8;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            char[] wrapped = font.wrapText(strings[1], screenWidth - 4);
            String wrappedText = new String(wrapped);
            font.measureWidth(wrappedText);
            font.drawText(g, wrappedText, textX, textY, 3);
        }

        // The red fill lasts exactly one frame, because the flag is cleared as soon as it has been
        // drawn.
        if (regionsVisible)
        {
            g.setColor(16711680);
            g.fillRect(0, 0, screenWidth, screenHeight);
            regionsVisible = false;
        }

        // A pending move reloads a level from inside paint. The player is then placed below the
        // spawn point, facing heading 64 (a quarter turn), and the game is paused.
        if (isMoving)
        {
            resetState();
            isMoving = false;

            if (menuSelection3 != 1)
            {
                currentLevel = 1;
                loadLevel(1, 61 + Math.max(menuSelection3 - 1, 0), 0, 0);
                ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
                Creature tmp = this.player;
                this.player.heading = 64;
                tmp.targetHeading = 64;

                // Only menu selection 0 shows text 131, centred on the screen in world
                // coordinates.
                if (menuSelection3 == 0)
                    showTextAt(131, (cameraPos.curX >> 8) + (screenWidth >> 1), (cameraPos.curY >> 8) + (screenHeight >> 1), 1);

                // menuSelection3 takes the level number, so the next move takes the else branch
                // and reloads the current level.
                menuSelection3 = currentLevel;
            }
            else
            {
                loadLevel(currentLevel, 61 + Math.max(currentLevel - 1, 0), 0, 0);
                ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
                Creature tmp = this.player;
                this.player.heading = 64;
                tmp.targetHeading = 64;
            }

            pause();
        }

        if ((layersBitmask & 8) != 0 && !animating)
        {
            if (currentLevel != 0 || currentFocus == 3)
                render(g);

            // The overlay text shows only while gameMode equals state and idleTime is still in the
            // future.
            if (gameMode == state && idleTime > gameTime)
            {
                g.setColor(3169400);
                g.fillRoundRect(2, 2, screenWidth - 4, font.maxHeight * 3, 10, 10);
                g.setColor(3764628);
                g.fillRoundRect(3, 3, screenWidth - 4 - 2, font.maxHeight * 3 - 2, 10, 10);
                font.drawText(g, overlayText, screenWidth >> 1, 2 + (font.maxHeight * 3 >> 1), 3);
            }
        }

        if (selectedItem == 1 && state == 3)
        {
            bubbleBox.draw(g, (((Creature) this.player).position.curX - cameraPos.curX >> 8) + bubbleBox.frameWidths[0] * 3 / 4,
                    (((Creature) this.player).position.curY - cameraPos.curY >> 8) - bubbleBox.frameHeights[0] * 3 / 4, score, 3);

            // Bubble frame 3 also draws the brain box at missileAngle. This is separate from the
            // frame 7 brain image drawn in the sprite layer.
            if (score == 3)
                brainBox.draw(g, (((Creature) this.player).position.curX - cameraPos.curX >> 8) + bubbleBox.frameWidths[0] * 3 / 4,
                        (((Creature) this.player).position.curY - cameraPos.curY >> 8) - bubbleBox.frameHeights[0] * 3 / 4, missileAngle, 3);
        }

        if ((layersBitmask & 0x200) != 0)
        {
            int num54 = camera2.curX >> 8;
            int num55 = camera2.curY >> 8;
            int num56 = font.measureHeight(strings[174].toCharArray());
            g.setColor(0);
            g.setColor(0);
            g.fillRect(0, (screenHeight >> 1) - ((num56 >> 1) + 6), screenWidth, num56 + 6 + 3);
            int num57 = font.measureWidth(strings[174]);
            font.drawText(g, strings[174], num54 + (screenWidth - num57 >> 1), num55, 6);
        }

        if ((layersBitmask & 0x1000) != 0)
        {
            g.drawImage(input.headerImage, screenWidth, input.headerPos.curY >> 8, 24);
            RegionScreen.drawImageRegion(g, input.headerImage, 0, 0, input.headerImage.getWidth(), input.headerImage.getHeight(), 2, 0, input.headerPos.curY >> 8, 20);
            fontBig.drawText(g, message, screenWidth >> 1, (input.headerPos.curY >> 8) + input.headerImage.getHeight() * 3 / 4 - 10, 3);

            // The footer normally sits just above the soft-key bar. When bonus is 154 or
            // menuSelection2 is not 0, it is centred on the screen instead.
            if (bonus != 154 && menuSelection2 == 0)
            {
                g.setColor(3830675);
                g.fillRoundRect((screenWidth - font.measureFrom(footerText.toCharArray(), 0) >> 1) - 4,
                        screenHeight - imageArrow.getHeight() - 8 - font.measureHeight(footerText.toCharArray()), font.measureFrom(footerText.toCharArray(), 0) + 8,
                        font.measureHeight(footerText.toCharArray()) + 8, 4, 4);
                font.drawText(g, footerText, screenWidth >> 1, screenHeight - imageArrow.getHeight() - 3, 33);
            }
            else
            {
                g.setColor(3830675);
                g.fillRoundRect((screenWidth - font.measureFrom(footerText.toCharArray(), 0) >> 1) - 4,
                        (screenHeight - font.measureHeight(footerText.toCharArray()) >> 1) - 4, font.measureFrom(footerText.toCharArray(), 0) + 8,
                        font.measureHeight(footerText.toCharArray()) + 8, 4, 4);
                font.drawText(g, footerText, screenWidth >> 1, screenHeight >> 1, 3);
            }
        }

        if ((layersBitmask & 0x80) != 0)
        {
            // icon index 9 means no soft key on that side
            int num58 = difficulty2;
            int num59 = nextSubState;

            // Menus of kind 2 show the left soft key only when there is more than one icon.
            // Otherwise the left key is hidden with index 9.
            if (input.currentMenu.kind == 2)
            {
                if (input.iconIds.size() > 1)
                    num58 = 3;
                else
                    num58 = 9;
            }

            // Outside state 3 a bar is drawn behind each visible soft key. The left bar is a
            // mirrored copy of the right one.
            if (state != 3)
            {
                if (num58 != 9)
                    RegionScreen.drawImageRegion(g, imageArrow, 0, 0, imageArrow.getWidth(), imageArrow.getHeight(), 2, 0, input.softkeyPos.curY >> 8, 20);

                if (num59 != 9)
                    g.drawImage(imageArrow, screenWidth, input.softkeyPos.curY >> 8, 24);
            }

            if (num58 != 9)
                softkeyIcons.draw(g, 2, (input.softkeyPos.curY >> 8) + (imageArrow.getHeight() - 8) - 2, num58, 36);

            if (num59 != 9)
                softkeyIcons.draw(g, screenWidth - 2, (input.softkeyPos.curY >> 8) + (imageArrow.getHeight() - 8) - 2, num59, 40);

            // In state 2 a 4-pixel border is drawn down both screen edges.
            if (state == 2)
            {
                g.setColor(3830675);
                g.fillRect(0, 0, 4, screenHeight);
                g.fillRect(screenWidth - 4, 0, 4, screenHeight);
            }
        }
    }
}
