package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends RegionScreen implements GameConstants, Runnable {
   private static int[] animFrames;
   private Graphics graphics;
   boolean running;
   private boolean paused;
   PlayerData world;
   MenuScreen input;
   Sprite camera;
   private boolean loaded;
   boolean soundOn;
   boolean busy;
   boolean showHelp;
   int state;
   int gameMode;
   int cameraX;
   int cursorX;
   int currentFocus;
   int cursorX2;
   int score;
   long lastTickTime;
   private boolean holdingKey;
   int bonus2;
   int advanceTimers;
   private String message;
   private boolean demoMode;
   boolean debugMode;
   long gameTime;
   private long nextSpawn;
   private long animStartMillis;
   private long deadline;
   String[] strings;
   byte[][] levelData;
   TextRenderer font;
   TextRenderer boldFont;
   TextRenderer fontMenu;
   TextRenderer fontLabel;
   private TextRenderer bannerFont;
   TextRenderer bigFont;
   Spritesheet cursorSprite;
   Spritesheet hudBar;
   Animation2 forestTile;
   Animation2 dodgeIcon;
   Vector[][] cellsA;
   Vector[][] cellsB;
   private int cursorIndex;
   private Image barImage;
   private Image brainImage;
   private Image attributeBar;
   private Image ammoFill;
   private Image ammoFrame;
   Mover camera2;
   Player2 player;
   Sprite[] sprites;
   PartEditor animator;
   Image hudBackground;
   private Spritesheet healthPelletA;
   private Spritesheet healthPelletB;
   Mover groundPos;
   private Mover cameraPos;
   Spritesheet borderPanel;
   private Spritesheet brainBox;
   private Spritesheet bubbleBox;
   Spritesheet buttonPanel;
   Spritesheet defaultAnim;
   Animation2 boneShield;
   private Animation2 alertAngry;
   private Animation2 alertFriendly;
   Animation2 boomSprite;
   Animation2 mapArea;
   int pendingAction;
   long introEnd;
   int menuSelection3;
   int currentLevel;
   int energy;
   Animation animation;
   private int controlMode;
   private long animationMillis;
   static int screenWidth;
   static int screenHeight;
   int difficulty2;
   int nextSubState;
   SoundPlayer soundPlayer;
   boolean isWon;

   private void setGameState(final int state) {
      this.isWon = false;
      // Every state change starts from a reset state with no keys held, so a key pressed before
      // the switch cannot carry into the new state.
      this.resetState();
      this.pressedKeys = 0;
      switch(state) {
      case 0:
         this.loadLevel(13, 0, 0, 0);
         // The intro animation starts three seconds after this state is entered.
         this.animStartMillis = System.currentTimeMillis() + 3000L;
         break;
      case 1:
         if(this.gameMode != 2 && this.loaded) {
            if(this.busy && !this.input.currentMenu.equals(this.input.exitMenu)) {
               this.playSound(26, true);
            }

            if(!this.busy && this.gameMode != 0) {
               // The level id is 2 plus randomBelow(11), which keeps levels 0, 1 and 13 out of the
               // random pick.
               int levelId = 2 + this.randomBelow(11);
               if(this.gameMode == 0) {
                  levelId = 13;
               }

               this.loadLevel(levelId, 0, 0, 0);
            }
         }
         break;
      case 2:
         if(this.animator != null) {
            this.difficulty2 = 8;
            this.nextSubState = 1;
         } else {
            this.soundPlayer.stop();
            this.barImage = null;
            this.animator = new PartEditor(this);
            this.playSound(14, true);
         }
         break;
      case 3:
         // Sounds 26 and 14 are the loops that states 1 and 2 start, so they are stopped before
         // the game screen loads.
         if(this.soundPlayer.current != -1 && (this.soundPlayer.current == 26 || this.soundPlayer.current == 14)) {
            this.soundPlayer.stop();
         }

         // A null boldFont means the game assets have not been loaded yet, so this block runs once
         // per session. The tick() calls between groups of loads keep the screen updating during
         // the long load.
         if(this.boldFont == null) {
            this.resetState();

            try {
               this.tick();
               this.boldFont = new TextRenderer(this.font.glyphs, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", this.loadPalette(71));
               this.fontMenu = new TextRenderer(this.font.glyphs, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", this.loadPalette(85));
               this.tick();
               this.defaultAnim = new Spritesheet("poison", 98);
               this.mapArea = new Animation2(new Spritesheet("poof", 99), 68);
               this.brainBox = new Spritesheet(Image.createImage("/box_brain.png"), 7);
               this.bubbleBox = new Spritesheet(Image.createImage("/box_bubble.png"), 8);
               this.brainImage = Image.createImage("/box_ideas.png");
               this.tick();
               this.fontLabel = new TextRenderer("percentage_font", 54, "0123456789/", 1);
               this.bannerFont = new TextRenderer(this.fontLabel.glyphs, "percentage_font", "0123456789/", this.loadPalette(66));
               this.hudBar = new Spritesheet("hud_bar", 31);
               this.ammoFill = loadRecoloredImage("hud_fill", this.loadPalette(81));
               this.ammoFrame = loadRecoloredImage("hud_fill", this.loadPalette(82));
               // The ground sits one HUD bar height above the origin, because its y is the
               // negative height of the bar's first frame.
               this.groundPos = new Mover(0, -this.hudBar.frameHeights[0]);
               this.tick();
               this.cellsA = this.loadPlacements(0);
               this.cellsB = this.loadPlacements(45);
               // The player starts at the screen centre; with a 240-pixel-wide screen, x is 240 >>
               // 1 = 120.
               this.player = new Player2(this, screenWidth >> 1, screenHeight >> 1, true);
               this.world.setPlayer(this.player);
               // Attributes are rebuilt when the player has no saved actions, or always in debug
               // mode.
               if(this.player.actions.size() == 0 || this.debugMode) {
                  this.player.loadAttributes(false);
                  this.world.addPlayer(this.player);
                  this.world.clearPlayers();
               }

               this.player.init();
               this.forestTile = new Animation2(this.defaultAnim, 67);
               this.dodgeIcon = new Animation2(new Spritesheet("dodge", 14), 10);
               this.hudBackground = Image.createImage("/hud.png");
               this.tick();
               Image image = loadRecoloredImage("health_pellet", this.loadPalette(72));
               this.healthPelletA = new Spritesheet(image, 30);
               image = loadRecoloredImage("health_pellet", this.loadPalette(73));
               this.healthPelletB = new Spritesheet(image, 30);
               this.alertAngry = new Animation2(new Spritesheet("alert_angry", 0), 0);
               this.alertFriendly = new Animation2(new Spritesheet("alert_friendly", 1), 1);
               this.tick();
               image = loadRecoloredImage("bone_shield", this.loadPalette(68));
               this.boneShield = new Animation2(new Spritesheet("bone_shield", 5), 5);
               this.boneShield.sheet.image = image;
               this.boneShield.animation.reset();
               this.boomSprite = new Animation2(new Spritesheet("boom", 6), 6);
               this.tick();
               this.borderPanel = new Spritesheet("slug_slime", 107);
               this.attributeBar = Image.createImage("/editor_attribute_bar_a.png");
               this.cursorSprite = new Spritesheet("editor_attribute_icons", 16);
               this.buttonPanel = new Spritesheet("carcass", 9);
               this.tick();
            } catch (Exception ignored) {
            }
         }

         // positions are kept in 8-bit fixed point
         if(!this.soundOn && this.gameMode != 2 && this.gameMode != 5 && this.gameMode != 4) {
            if(this.world.hasProgress) {
               this.player.loadAttributes(false);
               this.menuSelection3 = 0;
               this.loadLevel(0, 0, 195, 312);
               // The shift binds looser than + and -, so the whole sum is scaled. With an
               // animation height of 40 and a screen width of 240: 170 + 20 - 120 = 70, and 70 <<
               // 8 = 17920.
               this.camera2.curX = 170 + (this.animation.height >> 1) - (screenWidth >> 1) << 8;
               this.camera2.curY = 302 + this.animation.width / 3 - (screenHeight >> 1) << 8;
               Creature creature = this.player;
               // Heading and target heading are set to the same value so the player does not turn
               // on the first frame.
               this.player.heading = 192;
               creature.targetHeading = 192;
               this.cameraX = 3;
               // The text is shown and state 5 entered only until part 0 is unlocked.
               if(!this.world.partUnlocked[0]) {
                  this.showTextAt(125, 170 + (this.animation.height >> 1), 302 + this.animation.width / 3, 0);
                  this.setGameState(5);
               }
            } else {
               this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
               ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
               Creature creature = this.player;
               this.player.heading = 64;
               creature.targetHeading = 64;
            }
         } else {
            if(this.gameMode != 2 && this.gameMode != 4) {
               this.player.checkCollisions(0);
            } else if(this.currentLevel != 1) {
               for(int i = 0; i < this.sprites.length; ++i) {
                  Sprite sprite;
                  // A sprite whose data[10] is 30 is the spawn marker. The player is centred on
                  // the first one found, and the loop stops there.
                  if((sprite = this.sprites[i]).data[10] == 30) {
                     ((Creature) this.player).position.curX = sprite.data[5] + (sprite.image.getWidth() >> 1) << 8;
                     ((Creature) this.player).position.curY = sprite.data[6] + (sprite.image.getHeight() >> 1) << 8;
                     // In debug mode on level 0, debug is switched off and level state reset
                     // before state 5 is entered, so this path runs only once.
                     if(this.debugMode && this.currentLevel == 0) {
                        this.debugMode = false;
                        this.resetLevelState();
                        this.cameraX = 3;
                        this.setGameState(5);
                        break;
                     }

                     if(this.player.hasMaxedStat) {
                        // Only the first of the ten stats at level 6 produces a message. Its
                        // strings come from offsets 46, 159 and 278 in the string table.
                        for(int stat = 0; stat < 10; ++stat) {
                           if(this.player.statLevels[stat] == 6) {
                              String text = this.fillPlaceholder(this.strings[275], this.strings[stat + 46]);
                              text = text + this.fillPlaceholder(this.strings[276], this.strings[stat + 159]);
                              this.showMessageAtCenter(stat + 159, text + this.fillPlaceholder(this.strings[277], this.strings[stat + 278]));
                              // stat + 159 - 125 maps the stat to its slot in partUnlocked, so
                              // stat 0 checks slot 34.
                              if(!this.world.partUnlocked[stat + 159 - 125]) {
                                 this.cameraX = 3;
                                 this.setGameState(5);
                              }
                              break;
                           }
                        }
                     }
                     break;
                  }
               }
            } else {
               this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
               ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
               Creature creature = this.player;
               this.player.heading = 64;
               creature.targetHeading = 64;
            }

            this.soundOn = false;
         }

         this.player.refreshLimbs();
         // difficulty2 and nextSubState are set together as the pending transition. Here that
         // transition is skipped when already in state 5, or in demo mode with control mode 1.
         if(this.state != 5 && (!this.demoMode || this.controlMode != 1)) {
            this.difficulty2 = 9;
            this.nextSubState = 1;
         }
         break;
      case 4: {
         this.currentFocus = 0;
         Creature creature = this.player;
         this.player.lastTarget = null;
         creature.target = null;
         // The camera starts one full screen to the left and slides to the centre over 6 steps.
         this.cameraPos = new Mover(-screenWidth, screenHeight >> 1);
         this.cameraPos.moveOver(screenWidth >> 1, screenHeight >> 1, 6);
         // A value of -1 means no spawn is scheduled.
         this.nextSpawn = -1L;
         this.difficulty2 = 3;
         this.nextSubState = 9;
         break;
      }
      case 5:
         if(this.gameMode == 3) {
            this.animationMillis = this.gameTime;
         }

         this.player.aiState = false;
         this.difficulty2 = 3;
         this.nextSubState = 9;
         break;
      case 6: {
         Creature creature = this.player;
         this.player.lastTarget = null;
         creature.target = null;
         this.cameraPos = new Mover(-screenWidth, screenHeight >> 1);
         this.cameraPos.moveOver(screenWidth >> 1, screenHeight >> 1, 6);
         // State 6 lasts four seconds of game time.
         this.deadline = this.gameTime + 4000L;
         break;
      }
      default:
         break;
      }

      // Every state change, including an unknown one, ends paused.
      this.pause();
   }

   final void handleAction(int code) {
      // Turning and bonus energy are cleared on every action, whatever the code.
      this.player.turning = false;
      this.player.bonusEnergy = 0;
      switch(code) {
      case 0:
         this.cursorX2 = -1;
         break;
      case 1:
         // At 100 energy or more the action succeeds. Case 1 reads the player's target without a
         // null check, so a target must be set before code 1 is sent.
         if(this.energy >= 100) {
            ++this.world.slotCounts[this.currentLevel][0];
            ++this.world.slotCounts[this.currentLevel][5];
            this.world.slotUsage[((Creature)this.player).target.kind][this.currentLevel]--;
            // Kind 1 targets give a bonus of 70, and all other kinds give 225.
            this.addBonus(((Creature)this.player).target.kind == 1?70:225);
            ((Creature)this.player).target.spawnDelay = 0;
            ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
            // Only the third success on this level, when the count is exactly 3, stops the shield
            // and starts a two-second end timer.
            if(this.world.slotCounts[this.currentLevel][0] == 3) {
               this.resetHud();
               this.showResourceCount(3, 168, screenHeight * 3 / 4);
               this.boneShield.animation.stop();
               this.introEnd = this.gameTime + 2000L;
            }

            ((Creature)this.player).target.invulnerable = true;
            this.showResourceCount(0, 165, screenHeight * 3 / 4);
            this.playSound(25, false);
         } else {
            ((Creature)this.player).target.lastEvent = this.gameTime + 30000L;
            ((Creature)this.player).target.spawnDelay = 1;
            ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
         }

         // Both sides leave idle mode and focus resets, whether the action succeeded or failed.
         this.player.idleFlag = false;
         ((Creature)this.player).target.idleFlag = false;
         this.currentFocus = 0;
         ((Creature)this.player).target.enterIdle();
         break;
      case 2:
         this.player.bonusEnergy = 0;
         if(((Creature)this.player).target != null) {
            ((Creature)this.player).target.enterIdle();
            Creature target = ((Creature)this.player).target;
            ((Creature)this.player).target.comboCount = 0;
            target.moveMode = 0;
         }
         break;
      default:
         break;
      }

      // The pending action is cleared after any code, so one request is handled only once.
      this.pendingAction = 0;
      this.player.aiState = false;
   }
}
