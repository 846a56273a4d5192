package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends RegionScreen   implements GameConstants, Runnable {

    //___________________________________________________________________________________________
    // Properties

    MIDlet midlet;

    // flags
    boolean running;
    private boolean paused;

    PlayerData world;
    MenuScreen input;
    Sprite camera;
    
    // misc
    boolean busy;
    boolean showHelp;
    int state;
    int cursorX;
    int currentFocus;
    int coins;

    long lastTickTime;

    // keys
    long startTime;
    private boolean pointerDown;
    private boolean holdingKey;
    private int lastKey;
    private int keyRepeat;
    int pointerY;
    int bonus2;
    int pressY;

    private boolean demoMode;

    long gameTime;
    private long lastFrameTime;

    private long deadline;
    private int cityCount;
    private int armyCount;
    private int horseCount;
    private int mapCols;
    private int farmCount;
    private int roadCount;
    private int buildingCount;
    private int pixelHeight;
    private int bonusTimer;
    private int cursorIndex;
    private int dayIndex;
    private Image barImage;
    private short[][] tileMap;
    Player2 player;
    private Image[][] frameImages;
    Sprite[] sprites;
    Vector eventList;
    private Vector backLayer;
    private Vector backSprites;
    Vector[] pathLists;
    private short[][] elevationMap;
    Spritesheet defaultAnim;
    private Animation2 bonesMenu;
    private Animation2 alertAngry;
    private Animation2 alertFriendly;
    int currentLevel;
    Sprite bossSprite;
    private int controlMode;
    Vector pendingEvents;
    private int aimRange;
    static int screenWidth;
    static int screenHeight;
    SoundPlayer soundPlayer;



    //___________________________________________________________________________________________
    // Event Handling
    protected final void keyReleased(int keyCode) {
        long time = System.currentTimeMillis();
        // Returns only when the system clock reads before the epoch, so in practice every release
        // is handled.
        if (0 > time) return;

        switch (keyCode) {
            // number keys
            case KEY_NUM0: consumeKey(128); return;
            case KEY_NUM1: consumeKey(256); return;
            case KEY_NUM2: consumeKey(512); return;
            case KEY_NUM3: consumeKey(1024); return;
            case KEY_NUM4: consumeKey(2048); return;
            // The raw codes 53 to 57 are the MIDP values of KEY_NUM5 to KEY_NUM9. Code 35 is
            // KEY_POUND and 42 is KEY_STAR.
            case  53: consumeKey(4096); return;
            case  54: consumeKey(8192); return;
            case  55: consumeKey(16384); return;
            case  56: consumeKey(32768); return;
            case  57: consumeKey(65536); return;
            case  35: consumeKey(1048576); return;
            case  42: consumeKey(524288); return;
            case -6:
            case 6: consumeKey(131072); return;
            case -7:
            case 7: consumeKey(262144); return;
            default: {
                try {
                    // Only codes that are not number, star, pound or soft keys reach this point.
                    // getGameAction throws for codes it does not know, and the empty catch makes
                    // those keys do nothing.
                    switch (getGameAction(keyCode)) {
                        case Canvas.DOWN:  consumeKey(4);   break;
                        case Canvas.UP:    consumeKey(2);   break;
                        case Canvas.LEFT:  consumeKey(8);   break;
                        case Canvas.RIGHT: consumeKey(16);  break;
                        case Canvas.FIRE:  consumeKey(32);  break;
                    }
                } catch (Exception e) { }
            }
            break;
        }
    }

    // -----------------------------------------------------------------------------------
    protected final void pointerPressed(int pX, int pY) {

        // Any touch pushes lastTickTime two seconds into the future.
        lastTickTime = System.currentTimeMillis() + 2000;

        startTime = System.currentTimeMillis();
        pointerDown = true;
        // lastKey records the touch phase: 0 after a press, 1 while dragging, 2 after a release.
        lastKey = 0;

        // current pointer position
        keyRepeat = pX;
        pointerY = pY;

        // acts as the starting point for all touch events
        bonus2 = pX;
        pressY = pY;
    }

    protected final void pointerDragged(int pX, int pY) {

        lastTickTime = System.currentTimeMillis() + 2000;
        keyRepeat = pX;
        // absolute position
        pointerY = pY;

        // A drag counts only after a press, so stray drag events after a release leave lastKey at
        // 2.
        if (pointerDown)
            lastKey = 1;
    }

    protected final void pointerReleased(int pX, int pY) {

        lastKey = 2;

        // disable drag events until the next press
        pointerDown = false;
        keyRepeat = pX;

        // absolute position
        pointerY = pY;
    }

    //___________________________________________________________________________________________
    // Hide/Show

    protected final void hideNotify() {

        // Keys held while the display goes away would otherwise stay set after it returns.
        pressedKeys = 0;

        // remember that the display was hidden
        if (!paused) {
            System.out.println("HideNotify()");
            // The value -1 marks that the frame clock stopped while hidden. showNotify replaces it
            // with gameTime so the hidden interval is not counted as one long frame.
            lastFrameTime = -1;
            paused = true;
        }

        // if sound player exists, pause
        if (soundPlayer != null) {
            System.out.println("Pause sounds");
            soundPlayer.pauseAll();
        }
    }

    protected final void showNotify() {

        // resumeLevel runs only after a real hide, not on the first show.
        if (paused) {
            resumeLevel();
            System.out.println("ShowNotify()");
            if (lastFrameTime == -1)
                lastFrameTime = gameTime;
        }

        SoundPlayer sounds;
        // A sound left pending during the pause is restarted looped, then cleared so it plays
        // once. Nothing is played before world is ready.
        if (soundPlayer != null && world != null && world.ready && (sounds = soundPlayer).pendingSound != -1) {
            sounds.play(sounds.pendingSound, true);
            sounds.pendingSound = -1;
        }

        // The key and cursor state is cleared after resuming, so input from before the hide does
        // not carry over.
        pressedKeys = 0;
        cursorX = 0;
        firedKeys = 0;

        // flag as in non paused state
        paused = false;
    }


    //___________________________________________________________________________________________
    // Sound Player Control

    final void playSound(int sound, boolean loop) {
        // Sounds requested while paused or before the world is ready are dropped, not queued.
        if (this.world.ready && !paused) {
            soundPlayer.play(sound, loop);
        }
    }

    private void resumeLevel() {
        // Only state 3 is left for the menu state 1, and not while the demo runs with controlMode
        // 1. Level 14 and finished tutorials get the reduced menu.
        if (state == 3 && (!demoMode || controlMode != 1)) {
            if (currentFocus == 0)
                ((Creature) player).target = null;
            if (currentLevel == 14 || world.tutorialDone) {
                input.setMenu(input.reducedMenu);
            } else {
                input.setMenu(input.fullLanguageMenu);
            }

            busy = true;
            input.layoutPanels();
            state = 1;
        }
    }
    
    // -----------------------------------------------------------------------------------------
    // Vibrate

    final void vibrate() {
        if (world.vibrateOn)
            Spore2.display.vibrate(500);
    }

    /**
     * The .bin file layout is two ignored bytes, a tile size, a column count, a row count, then
     * rows × columns shorts. Any read failure is swallowed and leaves the fields partly set.
     */
    private void loadTileSet(String name, int[] palette) {
      
        try {
            barImage = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
            InputStream resource = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".bin").toString());
            DataInputStream stream = new DataInputStream(resource);
            // read 2 bytes, are ignored
            stream.readByte();
            stream.readByte();

            horseCount = stream.readShort();
            // This is the tile size in 8.8 fixed point. For example, 16 gives 4096.
            roadCount = horseCount << 8;
            mapCols = stream.readShort();
            farmCount = stream.readShort();

            // tile indices
            tileMap = new short[mapCols][];
            // tileMap is indexed [column][row]. The file stores tiles row by row, so the read loop
            // runs over rows on the outside.
            for (int i = 0; i < mapCols; i++) {
                tileMap[i] = new short[farmCount];
                tick();
            }
            for (int j = 0; j < farmCount; j++) {
                for (int i = 0; i < mapCols; i++) {
                    tileMap[i][j] = stream.readShort();
                    tick();
                }
            }

            // The multiplication binds before the shift, so this is the map width in fixed point.
            // For example, 20 columns of 16 px give 320 << 8 = 81920.
            buildingCount = mapCols * horseCount << 8;
            pixelHeight = farmCount * horseCount << 8;
            // This rounds up so a partly visible tile is still counted. For example, a width of
            // 240 with 16 px tiles gives 15, and 250 gives 16.
            cityCount = screenWidth % horseCount == 0 ? screenWidth / horseCount :  screenWidth / horseCount + 1;
            armyCount = screenHeight % horseCount == 0 ? screenHeight / horseCount : screenHeight / horseCount + 1;
        } catch (Exception e) {
        }
    }

    /**
     * Any read failure is swallowed, leaving sprites and the lists filled only up to the failing
     * entity.
     */
    private void loadEntities(String levelFile) {

        camera = null;
        cursorIndex = dayIndex = 0;

        SpriteData huskSprites = null;
        SpriteData huskShadowSprites = null;
        SpriteData quicksandSprites = null;

        Spritesheet animSheet = null;
        elevationMap = null;
        try {
            InputStream is = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(levelFile).append(".plc").toString());
            DataInputStream dataInputStream = new DataInputStream(is);

            // entity data columns
            byte entityDataColumns = dataInputStream.readByte();

            // entity data
            int entityDataRows;
            // Each row holds a kind, an x offset, a y offset, a width and a height. Only kind 0
            // reads a height. Other kinds keep a height of 0 and have their width halved.
            short[][] entityData = new short[entityDataRows = dataInputStream.readUnsignedShort()][];
            for (int i = 0; i < entityDataRows; i++) {

                entityData[i] = new short[5];

                entityData[i][0] = (short) dataInputStream.readUnsignedByte();

                // read sprite dimensions
                entityData[i][1] = (short) dataInputStream.readUnsignedShort();
                entityData[i][2] = (short) dataInputStream.readUnsignedShort();
                entityData[i][3] = (short) dataInputStream.readUnsignedShort();
                // only entries of kind 0 carry a height
                if (entityData[i][0] == 0)
                    entityData[i][4] = (short) dataInputStream.readUnsignedShort();
                else
                    entityData[i][3] >>= 1;

            }

            // sprite count
            int numSprites = dataInputStream.readUnsignedShort();
            // The 23 lists are indexed by effect code minus 30, with a few codes mapped elsewhere
            // below.
            pathLists = new Vector[23];
            for (int i = 0; i < pathLists.length; i++) {
                pathLists[i] = new Vector();
                tick();
            }

            pendingEvents = new Vector();

            if (currentLevel >= 2 && currentLevel <= 4) {
                animSheet = defaultAnim;
            } else if (currentLevel >= 5 && currentLevel <= 7) {

                Image image = Image.createImage("/gascloud.png");
                animSheet = new Spritesheet(image, 28);

            } else if (currentLevel >= 11 && currentLevel <= 13) {
                huskSprites = new SpriteData("husk", 32);
                huskShadowSprites = new SpriteData("husk_shadow", 33);
                quicksandSprites = new SpriteData("quicksand", 100);
            }

            bossSprite = null;
            // Rows are indexed by the entity id attrs[7], so ids must stay below 200. The column
            // is the variant plus one, so variant -1 uses slot 0.
            frameImages = new Image[200][];
            for (int i = 0; i < frameImages.length; i++)
                frameImages[i] = new Image[entityDataColumns + 1];

            sprites = new Sprite[numSprites];
            // Entry 0 is never filled. Each group preloads the listed ids into slot 0 for the
            // matching levels.
            elevationMap = new short[7][];
            if (currentLevel >= 2 && currentLevel <= 4 || currentLevel == 15) {
                elevationMap[1] = new short[] {14, 15, 16, 17};
                elevationMap[3] = new short[] {31, 32, 33, 34};
            }

            if (currentLevel >= 8 && currentLevel <= 10 || currentLevel == 18)
                elevationMap[5] = new short[] { 46, 47, 48 };

            if (currentLevel >= 11 && currentLevel <= 13 || currentLevel == 17)
                elevationMap[4] = new short[] { 65, 66, 67, 68 };

            if (currentLevel >= 5 && currentLevel <= 7 || currentLevel == 15)
                elevationMap[6] = new short[] { 83, 84, 85 };

            for (int i = 1; i < elevationMap.length; i++) {
                if (elevationMap[i] != null) {
                    for (int j = 0; j < elevationMap[i].length; j++) {
                        frameImages[elevationMap[i][j]][0] = loadImage(elevationMap[i][j]);
                        tick();
                    }
                }
            }

            for (int i = 0; i < sprites.length; i++) {

                Sprite obj = new Sprite();

                // starting position
                short posX = obj.attrs[5] = (short) readVarInt(dataInputStream);
                short posY = obj.attrs[6] = (short) readVarInt(dataInputStream);

                obj.attrs[7] = (short) readVarInt(dataInputStream);
                dataInputStream.readByte();

                // effect index
                obj.attrs[10] = (short) dataInputStream.readByte();

                // spritesheet index
                obj.attrs[8] = (short) dataInputStream.readByte();

                int placementFlags = (int) dataInputStream.readUnsignedByte();
                int transformFlags = (int) dataInputStream.readUnsignedByte();

                obj.flags[0] = (placementFlags & 1) != 0;
                obj.flags[1] = (transformFlags & 1) != 0;
                boolean noImage = (placementFlags & 2) != 0;

                // transform mirror/flip/none
                obj.transform = transformFlags >> 1 & 7;

                // sprite metrics
                obj.attrs[0] = entityData[obj.attrs[7]][0];
                obj.attrs[1] = (short) (posX + entityData[obj.attrs[7]][1]);
                obj.attrs[2] = (short) (posY + entityData[obj.attrs[7]][2]);
                obj.attrs[3] = entityData[obj.attrs[7]][3];
                obj.attrs[4] = entityData[obj.attrs[7]][4];

                // cursorIndex and dayIndex end up as the furthest right and bottom edges reached
                // by any entity.
                if (obj.attrs[1] + obj.attrs[3] >= cursorIndex)
                    cursorIndex = obj.attrs[1] + obj.attrs[3];
                if (obj.attrs[2] + obj.attrs[4] >= dayIndex)
                    dayIndex = obj.attrs[2] + obj.attrs[4];

                // An entry in levelEntries that matches level, effect and start position marks the
                // object with flags[4]. The flag then keeps it out of eventList.
                if (obj.attrs[10] == 111 || obj.attrs[10] == 122 || obj.attrs[10] == 103) {
                    for (int q = 0; q < world.levelEntries.size(); q++) {
                        int[] key = (int[]) world.levelEntries.elementAt(q);
                        if (currentLevel == key[0] &&
                                obj.attrs[10] == key[1] &&
                                obj.attrs[5] == key[2] &&
                                obj.attrs[6] == key[3]) {
                            obj.flags[4] = true;
                        }
                    }
                }
                if (obj.attrs[10] >= 13 && obj.attrs[10] <= 25) {
                    obj.effect = bonesMenu;
                    // Effects 13 to 25 map to slotTable rows 0 to 12.
                    int j3 = obj.attrs[10] - 13;
                    if (world.tileFlags[slotTable[j3][0]][slotTable[j3][1] + 1] == 1) {
                        obj.flags[4] = true;
                    }
                } else if (obj.attrs[10] == 103 || obj.attrs[10] == 105) {
                    if (obj.attrs[10] == 103)
                        obj.effect = new Animation2(animSheet, 67);
                    else
                        obj.effect = new Animation2(animSheet, 18);

                    obj.effect.animator.shallowCopy();
                    // Offsetting the start frame by the sprite index keeps neighbouring copies
                    // from animating in step.
                    obj.effect.animator.frame = i % obj.effect.animator.frames.length;
                } else if (obj.attrs[10] == 117) {
                    obj.anim = new Animation(quicksandSprites, 69);
                    obj.anim.setSequenceModeDelay(0, 2, 140);
                    obj.anim.frame = i % obj.anim.frameCount;
                } else if (obj.attrs[10] == 52) {
                    if (world.levelCounters[15][4] == 0) {
                        obj.effect = new Animation2(new Spritesheet("exploder_tail", 20), 13);
                        obj.effect.animator.shallowCopy();
                        obj.effect.animator.frame = i % obj.effect.animator.frames.length;
                    } else {
                        obj.flags[4] = true;
                    }
                } else if (obj.attrs[10] == 112 && world.unlocked) {
                    frameImages[obj.attrs[7]][obj.attrs[8] + 1] = loadImage(obj.attrs[7]);
                    obj.flags[4] = true;
                } else if (currentLevel != 14 && obj.attrs[10] == 113 && world.unlocked) {
                    SpriteData fireSprites = new SpriteData("fire", 22);
                    obj.anim = new Animation(fireSprites, 15);
                    obj.anim.setSequenceModeDelay(0, 2, 140);
                    obj.anim.frame = i % obj.anim.frameCount;
                    frameImages[obj.attrs[7]][obj.attrs[8] + 1] = loadImage(obj.attrs[7]);
                } else if (!noImage && frameImages[obj.attrs[7]][obj.attrs[8] + 1] == null) {

                    if (obj.attrs[8] == -1) {
                        if (obj.attrs[7] != 100) {
                            frameImages[obj.attrs[7]][obj.attrs[8] + 1] = loadImage(obj.attrs[7]);
                        }
                    } else {
                        Image[] images = frameImages[obj.attrs[7]];
                        int slot = obj.attrs[8] + 1;
                        short spriteId = obj.attrs[7];
                        short spriteVariant = obj.attrs[8];
                        // The recolor palette is read from /110.bin, using the variant as its
                        // selector. A null palette falls back to the plain image.
                        int[] recolor = readPalette(new StringBuffer().append("/").append(110).append(".bin").toString(), spriteVariant);
                        short id = spriteId;
                        Image image;
                        if (recolor == null) {
                            if ((image = loadImage(id)) == null) {
                                // The failed id is logged and a null image is stored. The
                                // transform step below calls getWidth on that image.
                                System.gc();

                                System.out.println(new StringBuffer().append("error: imageID: ").append(id).toString());
                            }
                        } else {
                            System.gc();
                            image = loadRecoloredImage(Integer.toString(id), recolor);
                        }
                        images[slot] = image;
                    }
                }
                // Entities sharing an id and variant share one Image instance.
                obj.image = frameImages[obj.attrs[7]][obj.attrs[8] + 1];

                if (currentLevel == 14 && obj.attrs[10] == 113) {
                    pathLists[0].addElement(obj);
                }

                // pickCorner works in 8.8 fixed point, hence roundDiv256. For kind 0, the smaller
                // of two transformed corners becomes the new top-left.
                if (obj.transform != 0) {
                    // make relative to starting position
                    short sx = entityData[obj.attrs[7]][1];
                    short sy = entityData[obj.attrs[7]][2];
                    short sw = entityData[obj.attrs[7]][3];
                    short sh = entityData[obj.attrs[7]][4];

                    int width = obj.image.getWidth();
                    int height = obj.image.getHeight();
                    if (obj.attrs[0] == 0) {
                        Mover corner1 = Mover.pickCorner(sx, sy, width, height, obj.transform);
                        Mover corner2 = Mover.pickCorner(sx + sw, sy + sh, width, height, obj.transform);

                        // adjust top-left origin
                        obj.attrs[1] = (short) (posX + Math.min(roundDiv256(corner1.curX), roundDiv256(corner2.curX)));
                        obj.attrs[2] = (short) (posY + Math.min(roundDiv256(corner1.curY), roundDiv256(corner2.curY)));
                    } else {
                        Mover corner1 = Mover.pickCorner(sx, sy, width, height, obj.transform);
                        obj.attrs[1] = (short) (posX + roundDiv256(corner1.curX));
                        obj.attrs[2] = (short) (posY + roundDiv256(corner1.curY));
                    }
                }

                if (obj.attrs[0] == 0) {

                    // swap w/ h for the frame
                    switch (obj.transform) {
                        // These transforms swap width and height in the stored box. The case has
                        // no break because it is the last one.
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            short t = obj.attrs[3];
                            obj.attrs[3] = obj.attrs[4];
                            obj.attrs[4] = t;
                    }

                }

                // object traits == button type
                if (obj.attrs[10] >= 1 && obj.attrs[10] <= 6) {
                    obj.attrs[9] = obj.attrs[10];
                } else if (obj.attrs[10] >= 30 && obj.attrs[10] <= 59) {
                    if (obj.attrs[10] == 40 || obj.attrs[10] == 43) {
                        pathLists[4].addElement(obj);
                    } else if (obj.attrs[10] == 51) {
                        if (state == 3 && !busy) {
                            Mover pos = new Mover(obj.attrs[5], obj.attrs[6]);
                            // pos2 is the same object as pos, so both edits apply to the one Mover
                            // that is queued.
                            Mover pos2 = pos;

                            // center horizontally
                            pos.curX += obj.image.getWidth() >> 1 << 8;

                            pos2.curY += obj.image.getHeight() << 8;
                            
                            if (world.levelCounters[18][4] <= 0 || currentLevel != 18)
                                pendingEvents.addElement(pos2);

                            // range
                            aimRange = frameImages[obj.attrs[7]][obj.attrs[8] + 1].getWidth() + Math.max(15, 25);
                        }
                    } else if (obj.attrs[10] == 39) {
                        obj.anim = new Animation(huskSprites, 20);
                        obj.anim2 = new Animation(huskShadowSprites, 21);

                        obj.anim.setSequenceModeDelay(1, 2, 140);                        
                        obj.anim.frame = i % obj.anim.frameCount;

                        obj.mode = 1;
                        obj.timeout = 2000;
                    } else {
                        int j3;
                        // Effect 46 joins list 3 along with effect 33. Every other code uses list
                        // effect minus 30.
                        if ((j3 = obj.attrs[10] - 30) == 16) {
                            pathLists[3].addElement(obj);
                        } else {
                            pathLists[j3].addElement(obj);
                        }

                        if (obj.attrs[10] == 35) {
                            obj.flags[4] = true;
                        }
                    }
                }

                // interaction flag
                if (!obj.flags[1] && !obj.flags[4] || obj.attrs[10] == 30) {
                    eventList.addElement(obj);
                }

                // flags[0], from bit 0 of the placement byte, picks the back layer.
                if (obj.flags[0]) {
                    backLayer.addElement(obj);
                } else {
                    backSprites.addElement(obj);
                }

                sprites[i] = obj;
                tick();

            }

        } catch (Exception exception) {
        }
    }

}
