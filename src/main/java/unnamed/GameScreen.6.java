package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends RegionScreen implements KeyHandler, Runnable {
    private static int[] animFrames;
    MIDlet midlet;
    private Graphics graphics;
    boolean running;
    private boolean paused;
    World world;
    InputState input;
    Hazard camera;
    boolean soundOn;
    boolean busy;
    boolean showHelp;
    private boolean levelDone;
    int state;
    int gameMode;
    int cameraX;
    int cursorX;
    
    int currentFocus;
    int score;
    int coins;
    long lastTickTime;
    long startTime;
    
    private boolean holdingKey;
    int pointerY;
    
    int bonus2;
    int pendingCount;
    private String titleText;
    
    long gameTime;
    private long deadline;
    
    private long fpsLastMillis;
    int frameDelta;
    String[] strings;
    byte[][] levelData;
    SpriteSheet cityPanel;
    SpriteSheet armyPanel;
    Weapon mapView;
    
    private Weapon epicGlowEffect;
    Weapon cursor;
    private int bonusTimer;
    private int cursorIndex;
    private int dayIndex;
    private Image barImage;
    private Image iconWheat;
    private Image attackIcon;
    Image altFont;
    Image arcticChillFrame45;
    private short[][] tileMap;
    Point camera2;
    Player2 player;
    private Actor effectPlayer;
    private Image[][] frameImages;
    Hazard[] sprites;
    Vector eventList;
    private Vector backLayer;
    private Vector backSprites;
    Vector actors;
    private Image imageFlag;
    private Image imageBanner;
    private Image imageCoast;
    Image enemyLifeBar1;
    Image enemyLifeBar2;
    Image epicLifeBar1;
    Image epicLifeBar2;
    Image epicLifeBarIcon;
    SpriteSheet bubbleSprite;
    private SpriteSheet barStart;
    private short[][] elevationMap;
    SpriteSheet regionPanel;
    SpriteSheet eggSprite;
    SpriteSheet fireballSprite;
    SpriteSheet dirtMoundSprite;
    SpriteSheet dialogPanel;
    AnimData cityLabel;
    AnimData enemySpider;
    AnimData armyLabel;
    AnimData enemyShell;
    AnimData enemySpike;
    private AnimData enemyChomp;
    private AnimData enemyCharger;
    private AnimData enemyBomb;
    AnimData ambushData;
    private AnimData dateLabel;
    private AnimData chargerData;
    private AnimData crusherData;
    private SpriteData gameState;
    private Weapon weaponA;
    private Weapon weaponB;
    Weapon headSpinEffect;
    Weapon mapArea;
    Weapon cityArea;
    Weapon armyArea;
    private SpriteSheet[] buttonsArray;
    int menuSelection3;
    int currentLevel;
    boolean hasBeachSplash;
    Hazard bossSprite;
    AnimData animation;
    Actor activeBoss;
    int difficulty;
    Image imageLogo;
    boolean bossSpawned;
    private Missile dashAttack;
    private AnimData aimAnim;
    static int screenWidth;
    static int screenHeight;
    int difficulty2;
    int nextSubState;
   
    Cursor[] spawnedItems;
    int selectedSprite;
    Missile[] effectList;
    PathGrid collisionGrid;
    
    // Positions are 24.8 fixed point.
    private void drawLayer(Graphics g, boolean isFrontLayer)
    {
        
        // The flag name is inverted relative to the fields: true draws backSprites, false draws
        // backLayer.
        Vector v = (isFrontLayer)
            ? backSprites
            : backLayer;
        
        for(int i = 0; i < v.size(); i++)
        {
            Hazard s = (Hazard)v.elementAt(i);
            
            // Sprites with flags[4] set are consumed or activated; they are skipped, but flags[2]
            // is still cleared so it never carries into the next frame.
            if(s.flags[4])
            {
                s.flags[2] = false;
                continue;
            }
            
            // A negative data[9] marks a plain sprite; zero or more indexes elevationMap and
            // selects the layered parallax path below.
            if(s.data[9] < 0)
            {
                int x = s.data[5];
                int y = s.data[6];
                
                // World coordinates are whole pixels; shifting into 24.8 lets the fixed-point
                // camera be subtracted before shifting back to screen pixels.
                x = (x << 8);
                x -= camera2.x;
                
                x = (x >> 8);
                y = (y << 8);
                y -= camera2.y;
                
                y = (y >> 8);
                
                // Type 100 draws a solid 120x120 black square and skips the activation logic
                // below.
                if(s.data[7] == 100)
                {
                    g.setColor(0);
                    g.fillRect(x, y, 120, 120);
                    continue;
                }
                else
                {
                    // Size comes from the animator first, then the image, then frame 0 of the
                    // effect sheet; the culling test and the camera overlay both use it.
                    int w;
                    int h;
                    if(s.animator != null)
                    {
                        w = s.animator.width;
                        h = s.animator.height;
                    }
                    else
                    if(s.effect == null)
                    {
                        w = s.image.getWidth();
                        h = s.image.getHeight();
                    }
                    else
                    {
                        w = s.effect.sheet.frameWidths[0];
                        h = s.effect.sheet.frameHeights[0];
                    }
                    
                    // Transforms 4 and above swap axes, so width and height swap before the
                    // on-screen test.
                    if(s.transform >= 4)
                    {
                        //swap
                        int temp = w;
                        w = h;
                        h = temp;
                    }
                    
                    // The camera sprite is always processed even off screen, so its activation
                    // sequence still finishes.
                    if((x + w >= 0 && x <= screenWidth) &&
                       (y + h >= 0 && y <= screenHeight) || s.equals(camera))
                    {
                        if(s.animator != null)
                        {
                            // update is always called with false here; the constant keeps the call
                            // sites alike.
                            final boolean advanceAnim = true;
                            if(s.data[10] == 117 || s.data[10] == 113)
                            {
                                // While busy the animation is frozen for these types, but it is
                                // still drawn below.
                                if(!busy)
                                {
                                    s.animator.update(gameTime, !advanceAnim);
                                }
                                
                            }
                            else
                            if(s.data[10] == 39)
                            {
                                if(!busy)
                                {
                                    if(player != null)
                                    {
                                        s.animator.update(gameTime, !advanceAnim);
                                        s.timer = Math.max(s.timer - frameDelta, 0);
                                        // Distance is in whole pixels; the player position is
                                        // shifted down from 24.8 to match data[5] and data[6].
                                        int dist_from_sprite = approxDistance(s.data[5], s.data[6], ((Actor)player).position.x >> 8, ((Actor)player).position.y >> 8);
                                        // The trigger radius is half the sprite width, plus the
                                        // player radius, plus half the screen width, so the event
                                        // starts just before the sprite is fully in view.
                                        boolean playerInEvent = dist_from_sprite < (s.animator.width >> 1) + player.radius + (screenWidth >> 1);
                                        
                                        // Opening needs mode 1, an expired timer, no earlier
                                        // spawn, the player in range, and focus not 1; player
                                        // state 6 blocks it only until timers[7] passes.
                                        if(s.mode == 1 && s.timer <= 0 && !s.flags[3] && playerInEvent && ((player.states[3] != 6 || gameTime >= player.timers[7]) && (currentFocus != 1)))
                                        {
                                            s.animator.setSequenceMode(0, 1);
                                            s.timer = 2000;
                                        }
                                        
                                        // Spawn three chargers once.
                                        if(s.mode == 1 && s.animator.sequence == 0 && s.animator.frame == s.animator.endFrame && !s.flags[3])
                                        {
                                            s.flags[3] = true;
                                            for( int zz = 0; zz < 3; zz++)
                                            {
                                                Actor charger2 = new ChargerBoss(this, s.data[5] + (s.animator.width >> 1), s.data[6] + (s.animator.height >> 1), 9, enemyCharger, 1);
                                                // Headings 0, 85 and 170 spread the three chargers
                                                // roughly a third of a turn apart.
                                                charger2.heading = charger2.targetHeading = zz * 85;
                                                // lastPosition matches position so the first
                                                // movement step sees no jump from the origin.
                                                charger2.lastPosition.set(charger2.position);
                                                charger2.summoned = true;
                                                actors.addElement(charger2);
                                            }
                                        }
                                        
                                        if(currentFocus != 1)
                                        {
                                            // Once open and the timer has expired, the animation
                                            // plays backwards to frame 0.
                                            if(s.animator.sequence == 0 && s.animator.frame == s.animator.endFrame && s.animator.direction == 1 && s.timer <= 0 && !s.flags[2])
                                            {
                                                s.animator.direction = -1;
                                                s.animator.endFrame = 0;
                                                s.animator.step = 1;
                                            }
                                        }
                                        
                                        // Reaching frame 0 while reversed ends the event: mode
                                        // drops to 0 so it cannot reopen, and sequence 1 starts
                                        // with a fresh 2000 ms timer.
                                        if(s.animator.direction == -1 && s.animator.frame == s.animator.endFrame)
                                        {
                                            if(s.mode == 1)
                                            {
                                                s.mode = 0;
                                            }
                                            
                                            //Start the end animation sequence.
                                            s.animator.setSequenceMode(1, 2);
                                            s.timer = 2000;
                                        }
                                    }
                                }
                                
                                // The overlay follows the animator's sequence and frame, so it
                                // must be drawn after the animator updates.
                                s.overlay.sequence = s.animator.sequence;
                                s.overlay.drawFrame(g, x, y, s.animator.frame, 0, 20, 4);
                            }
                            else
                            {
                                s.animator.update(gameTime, !advanceAnim);
                                
                                if(s.animator.frame == s.animator.endFrame)
                                {
                                    // Sequences cycle in order; sequence 0 holds each frame 1200
                                    // ms and the others 100 ms.
                                    s.animator.setSequenceMode((s.animator.sequence + 1) % s.animator.sequenceCount, 1);
                                    s.animator.frameDelay = (s.animator.sequence == 0) ? 1200 : 100;
                                }
                            }
                            
                            s.animator.drawFrame(g, x, y, s.animator.frame, 0, 20, 4);
                            
                            // In mode 2 the effect plays centred on the sprite only while sequence
                            // 0 rests on its last frame.
                            if(s.mode == 2 && s.animator.sequence == 0 && s.animator.frame == s.animator.endFrame)
                            {
                                s.effect.update(frameDelta);
                                // The effect position is in 24.8 screen space, not world space,
                                // because x and y are already camera-relative.
                                s.effect.position.x = (x << 8)+ ((s.animator.width >> 1) << 8);
                                s.effect.position.y = (y << 8)+ ((s.animator.height >> 1) << 8);
                                s.effect.draw(g, 3, -1);
                            }
                        }
                        else if(s.effect == null)
                        {
                            Image _i = s.image;
                            int _w = _i.getWidth();
                            int _h = _i.getHeight();
                            
                            // Types 123, 124 and 125 fill a column of colour from 52 px below the
                            // top down one screen height; 123 offsets it 30 px right and 125
                            // narrows it by 30 px.
                            if(s.data[10] == 123)
                            {
                                g.setColor(0x305073);
                                g.fillRect(x + 30, y + (52), _w, screenHeight);
                            }
                            else
                            if(s.data[10] == 124)
                            {
                                g.setColor(0x305073);
                                g.fillRect(x, y + (52), _w, screenHeight);
                            }
                            
                            if(s.data[10] == 125)
                            {
                                g.setColor(0x305073);
                                g.fillRect(x, y + (52), _w - 30, screenHeight);
                            }
                            
                            drawImageRegion(g, _i, 0, 0, _w, _h, s.transform, x, y, 20);
                        }
                        else
                        {
                            // While busy the effect is frozen but still drawn.
                            if(!busy)
                            {
                                s.effect.update(frameDelta);
                            }
                            
                            s.effect.position.x = (x << 8);
                            s.effect.position.y = (y << 8);
                            
                            s.effect.draw(g, 20, -1);
                        }
                        
                        if(camera != null)
                        {
                            if(s.equals(camera))
                            {
                                // While the mapArea animation plays, it is drawn three times:
                                // centred, and 10 px up-left and up-right.
                                if(mapArea.animation.playing)
                                {
                                    mapArea.update( frameDelta );
                                    mapArea.position.x = ((x + (w >> 1) - 10) << 8);
                                    mapArea.position.y = ((y + (h >> 1) - 10) << 8);
                                    mapArea.draw(g, 3, -1);

                                    mapArea.position.x = ((x + (w >> 1)) << 8);
                                    mapArea.position.y = ((y + (h >> 1)) << 8);
                                    mapArea.draw(g, 3, -1);

                                    mapArea.position.x = ((x + (w >> 1) + 10) << 8);
                                    mapArea.position.y = ((y + (h >> 1) - 10) << 8);
                                    mapArea.draw(g, 3, -1);
                                }
                                else
                                {
                                    // When the animation ends the camera sprite is consumed,
                                    // except type 113, which stays live.
                                    if(s.data[10] != 113)
                                    {
                                        s.flags[4] = true;
                                        
                                        // Types 111 and 122 are recorded as [level, type, x, y] so
                                        // activation survives reloading the level.
                                        if(s.data[10] == 111 || s.data[10] == 122)
                                        {
                                            //Add it to the active list.
                                            int[] data = new int[4];

                                            data[0] = currentLevel;
                                            data[1] = s.data[10];
                                            data[2] = s.data[5];
                                            data[3] = s.data[6];

                                            world.activatedSprites.addElement(data);
                                            
                                            if(s.data[10] == 122)
                                            {
                                                // Type 122 also consumes the nearest live type-103
                                                // sprite. If none exists, linkedSpr stays null and
                                                // the next access throws.
                                                int minDist = Integer.MAX_VALUE;
                                                Hazard linkedSpr = null;
                                                for(int j = 0; j < sprites.length; j++)
                                                {
                                                    Hazard s2 = sprites[j];

                                                    if(s2.data[10] == 103 && !s2.flags[4])
                                                    {
                                                        int dist = approxDistance(s.data[5], s.data[6], s2.data[5], s2.data[6]);

                                                        if(dist < minDist)
                                                        {
                                                            linkedSpr = s2;
                                                            minDist = dist;
                                                        }
                                                    }
                                                }

                                                linkedSpr.flags[4] = true;
                                                //Add it to the active list.
                                                int[] data2 = new int[4];

                                                data2[0] = currentLevel;
                                                data2[1] = linkedSpr.data[10];
                                                data2[2] = linkedSpr.data[5];
                                                data2[3] = linkedSpr.data[6];

                                                world.activatedSprites.addElement(data2);
                                            }
                                        }
                                    }

                                    // The camera is cleared in every branch once the animation has
                                    // ended, so this runs only once per activation.
                                    camera = null;
                                }
                            }
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            else
            {
                int originX = s.data[5];
                int originY = s.data[6];
                
                // elevationMap[z] lists frame indexes: entry 0 is the base image, and later
                // entries are stacked layers that shift with depth.
                short[] tiles = elevationMap[s.data[9]];
                int z = s.data[9];
                
                int width = frameImages[tiles[0]][0].getWidth();
                int height = frameImages[tiles[0]][0].getHeight();
                
                int x = (originX << 8);
                x -= camera2.x;
                
                // x and y are moved to the image centre, because drawing uses anchor 3 (centred).
                x += (width >> 1) << 8;
                
                int y = (originY << 8);
                y -= camera2.y;
                
                y += (height >> 1) << 8;
                
                int drawX = (x >> 8);
                int drawY = (y >> 8);
                
                if((drawX + (width >> 1)) >= 0 && (drawX - (width >> 1)) <= screenWidth &&
                   (drawY + (height >> 1)) >= 0 && (drawY - (height >> 1)) <= screenHeight)
                {
                    g.drawImage(frameImages[tiles[0]][0], drawX, drawY, 3);

                    int fundx = 0;
                    int fundy = 0;
                    // fractionY is the signed offset from screen centre in 8-bit fixed point, 256
                    // at one half-screen. For a 240 px screen, y = 240 gives 256 and then -256
                    // after the sign flip.
                    int fractionY = ((y - ((screenHeight >> 1) << 8)) << 8) / ((screenHeight >> 1) << 8);
                    fractionY = -fractionY;

                    int fractionX = ((x - ((screenWidth >> 1) << 8)) << 8) / ((screenWidth >> 1) << 8);
                    fractionX = -fractionX;

                    for( int i1 = 1; i1 < tiles.length; i1++)
                    {
                        int scale = GameData.scales[z];

                        // Each layer adds its own scaled size, so the offset grows with stack
                        // height; scales[z] is 8-bit fixed, and 256 means unscaled.
                        fundx += (frameImages[tiles[i1]][0].getWidth() << 8) * scale >> 8;
                        scale = GameData.scales[z];

                        fundy += (frameImages[tiles[i1]][0].getHeight() << 8) * scale >> 8;

                        // Each layer shifts away from the screen centre in proportion to its
                        // accumulated height, which fakes perspective.
                        int xi = fundx * fractionX >> 8;
                        int yi = fundy * fractionY >> 8;

                        g.drawImage(frameImages[tiles[i1]][0],
                                drawX - (xi >> 8),
                                drawY - (yi >> 8),
                                3);
                    }
                }
            }
            
            s.flags[2] = false;
        }
       
        
        if(bossSprite != null)
        {
            // A boss of type 30 shows its orbit only while focus is 0 or negative.
            if(bossSprite.data[10] != 30 || currentFocus <= 0)
            {
                if(!bossSpawned)
                {
                    int x = bossSprite.data[5] - (camera2.x >> 8);
                    int y = bossSprite.data[6] - (camera2.y >> 8);
                    
                    int w;
                    int h;
                    if(bossSprite.animator != null)
                    {
                        w = bossSprite.animator.width;
                        h = bossSprite.animator.height;
                    }
                    else
                    if(bossSprite.effect == null)
                    {
                        w = bossSprite.image.getWidth();
                        h = bossSprite.image.getHeight();
                    }
                    else
                    {
                        w = bossSprite.effect.sheet.frameWidths[0];
                        h = bossSprite.effect.sheet.frameHeights[0];
                    }

                    // The bubble orbit is centred on the boss with a radius of half its larger
                    // side.
                    drawOrbit(g, bubbleSprite, Math.max(w, h) >> 1, x + (w >> 1), y + (h >> 1));
                }
            }
        }
        
    }
    
    /**
     * sprName > 0 places the player at the centre of the first sprite of that type; otherwise x
     * and y are pixel coordinates. tick() runs between heavy loads.
     */
    final void loadLevel(int id, int sprName, int x, int y)
    {
        tick();
        
        // Old level assets are released before new ones load, so both levels are never held in
        // memory together.
        tileMap = null;
        animation = null;
        activeBoss = null;
        frameImages = null;
        barImage = null;
        sprites = null;
        bossSprite = null;
        
        spawnedItems = null;
        effectList = null;
        
        eventList.removeAllElements();
        backLayer.removeAllElements();
        backSprites.removeAllElements();
        
        // menuSelection3 is read before currentLevel changes and passed later to tryUnlock.
        int previousLevel = menuSelection3;
        
        currentLevel = id;
        
        currentFocus = 0;
        
        // Only the player may survive as effectPlayer across levels; any other actor belonged to
        // the old actor list.
        if(effectPlayer != null)
        {
            if(effectPlayer != player)
            {
                effectPlayer = null;
            }
        }
        
        if(actors != null)
        {
            actors.removeAllElements();
        }
        
        cityLabel = null;
        enemySpider = null;
        armyLabel = null;
        enemyShell = null;
        dirtMoundSprite = null;
        enemyChomp = null;
        enemyCharger = null;
        enemyBomb = null;
        ambushData = null;
        dateLabel = null;
        chargerData = null;
        crusherData = null;
        aimAnim = null;
        gameState = null;
        armyPanel = null;
        imageLogo = null;
        dialogPanel = null;
        armyArea = null;
        regionPanel = null;
        dashAttack = null;
        altFont = null;
        arcticChillFrame45 = null;
        
        // A fresh actors Vector is created even though the old one was just emptied, so other
        // holders keep a separate, empty list.
        actors = new Vector();
        camera2 = new Point(0, 0);
        
        bossSpawned = false;
        loadEntities(GameData.levelFiles[id][1]);
                
        try
        {
            Image egg = null; 
            
           // Each level range loads its own enemy and palette; the palette index advances with id
           // within the range.
           if(id >= 2 && id <= 4)
            {
                egg = loadRecoloredImage("egg_anim", loadPalette(89));
                
                tick();
                
                tick();
                dialogPanel = new SpriteSheet("spike_attack", 113);
                SpriteData sprData = new SpriteData("spike", loadPalette(91 + (id - 2)), 112);		
                enemySpike = new AnimData(sprData, 79);
                effectList = new Missile[2];
                for( int i = 0; i < effectList.length; i++)
                {
                    effectList[i] = new Missile(this, 0, 0, 4, 0);
                }
            }
            else if(id >= 5 && id <= 7)
            {
                egg = loadRecoloredImage("egg_anim", loadPalette(88));
                
                 tick();
                
                
                SpriteData sprData = new SpriteData("spider", loadPalette(89 + 5 + (id - 5)), 111);		
                enemySpider = new AnimData(sprData, 78);
                tick();
                
                Image fruits = loadRecoloredImage("fruit", loadPalette(65));
                armyPanel = new SpriteSheet(fruits, 27);
                altFont = Image.createImage("/arcticchill0.png");
                arcticChillFrame45 = Image.createImage("/arcticchill45.png");
            }
            else if(id >= 11 && id <= 13)
            {
                egg = loadRecoloredImage("egg_anim", loadPalette(64));
                
                tick();
                
                if(player != null)
                {
                    enemyCharger = new AnimData("charger", 10, 7);
                    Image boom = loadRecoloredImage("boom", loadPalette(87));
                    armyArea = new Weapon(new SpriteSheet(boom, 6), 6);
                }
                tick();		
                SpriteData sprData = new SpriteData("sally", loadPalette(100 + (id - 11)), 104);		
                crusherData = new AnimData(sprData, 73);
                
                
                if(player != null)
                {
                    dirtMoundSprite = new SpriteSheet("dirt_mound_strip", 13);
                    
                    spawnedItems = new Cursor[16];
                    selectedSprite = 0;
                    for(int i = 0; i < spawnedItems.length; i++)
                    {
                        spawnedItems[i] = new Cursor(this);
                    }
                }
            }
            else if(id >= 8 && id <= 10)
            {
                egg = loadRecoloredImage("egg_anim", loadPalette(90));
                tick();
                imageLogo = Image.createImage("/rock_toss.png");				
                gameState = new SpriteData("rock_tentacle", 103);
                aimAnim = new AnimData(gameState, 72);
                dashAttack = 	new Missile(this, 0, 0, 3, 0);
                tick();
                SpriteData ss = new SpriteData("chomp", loadPalette(90 + 7 + (id - 8)), 12);
                enemyChomp = new AnimData(ss, 9);
                fireballSprite = new SpriteSheet("fireball", 23);
                
            }else if (id == 18){
                
                imageLogo = Image.createImage("/rock_toss.png");				
                gameState = new SpriteData("rock_tentacle", 103);
                aimAnim = new AnimData(gameState, 72);
                dashAttack = 	new Missile(this, 0, 0, 3, 0);
                
            }else if (id == 16){
                
                Image paniFruits = loadRecoloredImage("fruit", loadPalette(65));
                armyPanel = new SpriteSheet(paniFruits, 27);
                
            }
            
            
            if(egg != null)
            {
                eggSprite = new SpriteSheet(egg, 18);
            }
            
            tick();
            
            // The tile set must load before spawnEnemies and before the sprite lookup below, since
            // those read sprites and map sizes.
            loadTileSet(GameData.levelFiles[id][0], null);
            
            tick();
            
            if(player != null)
            {
                player.setActive(false);
                player.radius =
                    Math.max(mapView.sheet.boxWidths[0] >> 1, mapView.sheet.boxHeights[0] >> 1);
                
                
                ((Actor) player).position.y = ((Actor) player).position.x =
                    Integer.MAX_VALUE;
                
                this.camera2.y = this.camera2.x = Integer.MAX_VALUE;
                
                ((Actor) player).lastPosition.set(((Actor) player).position);
               
                player.nearestDistance = Integer.MAX_VALUE;
                
                // The player joins actors only in state 3 or while busy; only then does the level
                // count as visited.
                if(state == 3 || busy)
                {
                    actors.addElement(player);
                    effectPlayer = player;
                    
                     this.world.visitedLevels[this.currentLevel] = true;
                }
            }
            
            spawnEnemies(id);
            
            if(player != null)
            {
                if(sprName > 0)
                {
                    boolean found = false;
                    for(int i = 0; i < sprites.length; i++)
                    {
                        Hazard s = sprites[i];
                        
                        if(s.data[10] == sprName)
                        {
                            found = true;
                            
                            // Image centre in world pixels, converted to 24.8. This assumes the
                            // matching sprite has an image.
                            x = s.data[5] + (s.image.getWidth() >> 1);
                            y = s.data[6] + (s.image.getHeight() >> 1);
                            
                            x <<= 8;
                            y <<= 8;
                            
                            ((Actor) player).position.x = x;
                            ((Actor) player).position.y = y;
                            
                            break;
                            
                        }
                    }
                    
                    // If no sprite of that type exists, the player falls back to twice the screen
                    // size in pixels, in 24.8.
                    if(!found)
                    {
                        ((Actor) player).position.x = (screenWidth << 1) << 8;
                        ((Actor) player).position.y = (screenHeight << 1) << 8;
                    }
                }
                else
                {
                    ((Actor) player).position.x = x << 8;
                    ((Actor) player).position.y = y << 8;
                }
            }
            
            if(id == 0 && this.world.beachEvent)
            {
                animation = new AnimData("beach_splash", 3, 3);
                
                animation.setSequence(0, 1, 120);
                animation.loopCount = 1;
                
                hasBeachSplash = true;
            }
            else
            {
                hasBeachSplash = false;
            }
            
            // Outside play states the camera starts on a random actor, or a random map spot when
            // there are none. The map spot comes from cursorIndex and dayIndex less half a screen.
            if(state > 1 || busy)
            {
                // Centre the camera on the player.
                camera2.x = ((Actor) player).position.x - ((screenWidth >> 1) << 8);
                camera2.y = ((Actor) player).position.y - ((screenHeight >> 1) << 8);
            }
            else
            
            {
                int pi = Math.abs(randomBelow(actors.size()));
                
                if(actors.size() > 0)
                {
                    this.effectPlayer = (Actor) actors.elementAt(pi);
                    
                    camera2.x = ((Actor) effectPlayer).position.x - ((screenWidth >> 1) << 8);
                    camera2.y = ((Actor) effectPlayer).position.y - ((screenHeight >> 1) << 8);
                }
                else
                {
                    // No actors: random camera position.
                    camera2.x = randomBelow(this.cursorIndex - (screenWidth >> 1))
                        << 8;
                    
                    camera2.y = randomBelow(this.dayIndex - (screenHeight >> 1))
                        << 8;
                }
            }
            
            tick();
            
            if(player != null)
            {
                player.moving = false;
                player.attacking = false;
                
                if(id == 1){
                    // Reaching 7950 experience on level 1 shows text 158 and queues mode 3 until
                    // achievement 33 is set.
                    if(world.experience >= 7950)
                    {
                        showCenteredText(158, 1);
                        if(!this.world.achievements[33])
                        {
                            this.cameraX = 3;
                            this.gameMode = 3;
                            this.difficulty2 = 3;			
                            this.nextSubState = 9;
                            
                        }				
                    }
                }
                
                // World criteria
                
                if(state > 1 || busy)
                {
                    if(id >= 2 && id <= 4){
                        
                        // Counts visited levels 2 to 4; the second and third visits each show
                        // their own message.
                        int count = 0;
                        for( int i = 2; i < 5; i++)
                        {
                            if(world.visitedLevels[i])
                            {
                                count++;
                            }
                            
                        }						
                        
                        if(count == 2)
                        {						
                            showCenteredText(132, 1);
                            
                        }else if(count == 3){
                            showCenteredText(133, 1);
                            
                        }
                    }
                    
                }
                if(tryUnlock(previousLevel))
                {
                    this.cameraX = 3;			
                    this.gameMode = 3;
                   
                }
                if(state > 1)
                {
                    int soundToPlay = -1;
                    
                    if(this.currentLevel == 1)
                    {
                        soundToPlay = 11;
                    }
                    else
                    if(this.currentLevel >= 2 &&
                       this.currentLevel <= 4)
                    {
                        soundToPlay = 13;
                    }
                    else
                    
                     if(this.currentLevel >= 5 &&
                           this.currentLevel <= 7)
                        {
                            
                            soundToPlay = 7;
                            
                    }else  if(this.currentLevel >= 11 &&
                        this.currentLevel <= 13)
                    {
                        soundToPlay = 12;
                        
                    }else    if(this.currentLevel >= 8 &&
                               this.currentLevel <= 10)
                        {
                            
                            soundToPlay = 21;
                            
                        }else if(this.currentLevel == 0 || this.currentLevel == 14){
                            soundToPlay = 13;
                            
                        }
                    
                    if(soundToPlay != -1)
                    {
                        this.playSound(soundToPlay, false);
                    }
                }
            }
            
            if(buttonsArray == null && this.state == 3)
            {
                if( this.currentLevel != 0 &&   this.currentLevel != 1){
                   
                    try
                    {
                        
                        tick();
                        
                        // The first colour, 0xff00ff, is kept at index 0 in both palettes,
                        // matching its position in the source palette.
                        int[] newPal = {0xff00ff, 0xd70000, 0xd70000 };
                        int[] palRed = {0xff00ff, 0x295f00, 0x295f00 };
                        buttonsArray = new SpriteSheet[3];
                        buttonsArray[0] = new SpriteSheet("sonicrings", 110);
                        buttonsArray[1] = buttonsArray[0].copy();
                        buttonsArray[2] = buttonsArray[0].copy();
                      
                        buttonsArray[1].image = loadRecoloredImage("sonicrings", newPal);
                        buttonsArray[2].image = loadRecoloredImage("sonicrings", palRed);
                    
                        tick();
                        
                        cityArea = new Weapon(buttonsArray[0], 77);
                        difficulty = 0;
                        
                        iconWheat = Image.createImage("/social.png");
                        attackIcon  = Image.createImage("/attack.png");
                        
                        cityPanel = new SpriteSheet("winlose", 114);
                        
                        barStart = new SpriteSheet("social_icons_hud", 109);
                        
                        tick();
                        enemyLifeBar1 = loadRecoloredImage("enemylifebar", this.loadPalette(79));
                        enemyLifeBar2 = loadRecoloredImage("enemylifebar", this.loadPalette(80));
                        
                        epicLifeBar1 = loadRecoloredImage("epiclifebar", this.loadPalette(83));						
                        epicLifeBar2 = loadRecoloredImage("epiclifebar", this.loadPalette(84));
                        epicLifeBarIcon = Image.createImage("/epiclifebar_icon.png");
                        
                        tick();
                        headSpinEffect = new Weapon(new SpriteSheet("headspin",29), 19);
                        
                        tick();
                        
                        imageFlag = loadRecoloredImage("socialmeter", this.loadPalette(77));
                        imageBanner = loadRecoloredImage("socialmeter", this.loadPalette(78));
                        imageCoast = loadRecoloredImage("socialmeter", this.loadPalette(86));
                        
                        epicGlowEffect = new Weapon(new SpriteSheet("social_epicglow", 108), 76);
                    }
                    
                    catch(Exception e){}
                    
                }
               
            }
            
        }
        catch(Exception e)
        {
        }
        // Collection runs before the path grid is allocated, to free the previous level's assets
        // first.
        System.gc();
        
        // The grid is sized by cursorIndex and dayIndex and built outside the try, so it is
        // rebuilt even if asset loading failed.
        collisionGrid = new PathGrid(cursorIndex, dayIndex);
        collisionGrid.loadGrid(GameData.levelFiles[id][1] + ".grid");
    }
   
}
