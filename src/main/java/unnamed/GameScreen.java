/*
 * Runs the game as one canvas and one thread: run() loads assets over its first six passes, then
 * each frame turns the newest touch into key or screen events, calls update with the frame's key,
 * applies any state change through setGameState after freeing what the old state held, and paints
 * through paintLayers with a layer bitmask chosen by state. The Canvas callbacks only record input
 * in fields (pressedKeys, keyAction, pointerPhase) or set pause flags, which the loop reads and
 * clears. A level is built by loadLevel, which clears the old one, reads sprites with loadEntities
 * and tiles with loadTileSet, spawns actors through spawnEnemies and placeActor, and places the
 * player and camera; updateActors then moves, collides and engages those actors each frame.
 * Positions carry 8 fractional bits and angles use 256 steps per turn with table lookups. The
 * world object holds saved progress, and the texts, fonts and sheets loaded here are shared by
 * every screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is also the game thread: run() drives loading, input dispatch, update and painting,
 * while the Canvas callbacks (keyPressed, pointerPressed, hideNotify and the rest) only store
 * input or pause flags for that loop to pick up on its next pass. The static tables tanTable,
 * sinTable and keyNames are read through KeyHandler.
 */
public final class GameScreen extends RegionScreen implements KeyHandler, Runnable {

	/**
	 * CRC-32 lookup table for PNG chunks. It is built on the first call to loadRecoloredImage, and
	 * because it is static every later call reuses it.
	 */
	private static int[] crcTable;
	MIDlet midlet;
	/**
	 * The Graphics object passed to the first paint call. run() waits until it is set, and all
	 * drawing, including the loading screen painted from tick(), goes through this stored object
	 * rather than through paint.
	 */
	private Graphics graphics;
	/**
	 * Clearing it stops the main loop; run() then saves the world, releases sound and destroys the
	 * MIDlet.
	 */
	boolean running;
	/**
	 * Set by hideNotify and cleared by showNotify. While it is set the loop only sleeps, and
	 * playSound drops its requests.
	 */
	private boolean paused;
	World world;
	MenuScreen menu;
	/**
	 * Sprite whose poof animation is playing. drawLayer draws poofEffect over it and consumes it
	 * once the animation ends.
	 */
	Sprite poofedSprite;
	private boolean loaded;
	/**
	 * True between startLoading and endLoading. tick repaints the loading screen only while it is
	 * set, paintLayers skips the HUD, and touches made during loading are discarded.
	 */
	private boolean animating;
	/**
	 * In setGameState(3), a false value with gameMode other than 2, 4 or 5 means play is entered
	 * afresh, so the starting level is loaded; that branch clears it again at its end.
	 */
	boolean soundOn;
	/**
	 * True while a level is paused under the menu; resumeLevel sets it. It stops setGameState(1)
	 * from loading a backdrop level and lets loadLevel add the player as an actor.
	 */
	boolean busy;
	boolean showHelp;
	private boolean levelDone;
	/**
	 * The requested state. Any code may set it; the next pass of run() sees it differ from
	 * gameMode and calls setGameState. States handled here: 0 logo, 1 menu, 2 part editor, 3 play,
	 * 4 sliding text screen, 5 message, 6 timed sliding text, and 7.
	 */
	int state;
	/**
	 * The state the loop last entered. run() copies state into it on every pass, so a difference
	 * from state means a change is pending. loadLevel sets it to 3 on purpose, so that a message
	 * opened there returns to play.
	 */
	int gameMode;
	/**
	 * State to return to after a message (5) or a timed slide (6). run() sets it to the state
	 * being left just before calling setGameState.
	 */
	int lastState;
	/**
	 * -1 until loading ends. Above -1, render draws the score with bannerFont and shows the level
	 * meter; value 1 draws the thought bubble over the player, and value 3 adds an extra empty
	 * pellet frame.
	 */
	int selectedItem;
	/**
	 * Raw code of the last key pressed; cleared on every pass.
	 */
	private int lastKeyCode;
	int levelIndex;
	private int animFrame;
	int danceResult;
	/**
	 * -1 means no change is pending. Any other value is applied after painting: handleAction
	 * closes the current focus, then currentFocus takes this value, with negatives clamped to 0.
	 */
	int pendingFocus;
	private int messageBoxHeight;
	private int lastCommand;
	/**
	 * Frame of the thought bubble drawn over the player; advanceStage steps it from 4 up to 7.
	 */
	int bubbleFrame;
	private int messageY;
	private int cameraIndex;
	/**
	 * Frame of softkeyIcons drawn at the bottom left; 9 means none. In play, a 9 also lets touches
	 * on the bar reach the creature.
	 */
	int leftSoftkeyIcon;
	private int menuSize;
	private int brainBoxFrame;
	/**
	 * Whole health pellets drawn by render in the last frame.
	 */
	int filledPellets;
	/**
	 * Pushed two seconds ahead by every press or drag.
	 */
	long touchActiveUntil;
	long pressTime;
	private boolean pointerDown;
	private boolean holdingKey;
	/**
	 * -1 when no touch is waiting for the loop.
	 */
	private int pointerPhase;
	private int pointerX;
	int pointerY;
	/**
	 * Where the current touch began. A soft-key hit needs both this point and the current one in
	 * the same corner.
	 */
	int pressX;
	int pressY;
	private String messageText;
	private String loadingText;
	private String footerText;
	private String message;
	/**
	 * Set by showMessage and cleared by tick. While it is set, paintLayers draws messageBox with
	 * messageText.
	 */
	private boolean demoMode;
	boolean debugMode;
	/**
	 * Game clock in milliseconds. Only frameDelta advances it in run(), so it ends each pass equal
	 * to the timestamp taken in the previous pass, and it does not move while paused.
	 */
	long gameTime;
	/**
	 * Wall-clock time taken at the start of each pass. It is -1 after hideNotify until showNotify
	 * resets it.
	 */
	private long lastFrameTime;
	/**
	 * End time of state 6; update returns to lastState once gameTime passes it.
	 */
	private long deadline;
	private long nextSpawn;
	long lastHitTime;
	private long animStartMillis;
	private long eyeRestStart;
	private long fpsLastMillis;
	long fireEventEnd;
	private long bestTimeMillis;
	long eyeFrameTime;
	long nextStepTime;
	int bonusTarget;
	private int eyeCycles;
	private int eyeFrame;
	int enemyTotalCount;
	private int minimumCount;
	/**
	 * Localised texts loaded by loadStrings. Entry 0 also serves as a marker: passing it as the
	 * text to setMessage means "use the text of the message id".
	 */
	String[] strings;
	/**
	 * Rows by part category: slot 0 flags the category as having something new, and slot variant+1
	 * flags that variant.
	 */
	byte[][] newParts;
	TextRenderer fontBig;
	TextRenderer font;
	TextRenderer damageFont;
	TextRenderer poisonFont;
	TextRenderer highlightFont;
	TextRenderer percentFont;
	private TextRenderer bannerFont;
	TextRenderer creatureFont;
	Random random;
	Spritesheet winLoseIcons;
	Spritesheet fruitSheet;
	Spritesheet poisonFruitSheet;
	private Spritesheet eaLogoEyes;
	Spritesheet attributeIcons;
	Spritesheet hudBar;
	Weapon shell;
	Weapon pointy;
	Weapon mouth;
	Weapon rightScale;
	Weapon centreScale;
	Weapon rightHorn;
	Weapon rightEar;
	Weapon torso;
	Weapon torsoShadow;
	Weapon eyes;
	Weapon poisonEffect;
	private Weapon epicGlowEffect;
	Weapon dodgeIcon;
	Weapon plusEffect;
	Weapon minusEffect;
	Weapon slashEffect;
	/**
	 * Placement tables read from part_placements_0 and part_placements_45, each laid out by
	 * loadPlacements as 9 rows of 10 blueprint lists.
	 */
	Vector[][] straightPlacements;
	Vector[][] diagonalPlacements;
	/**
	 * Number of tiles that cover the screen width, rounded up; screenRows does the same for the
	 * height.
	 */
	private int screenCols;
	private int screenRows;
	/**
	 * Tile edge in pixels; tileSizeFixed holds the same value shifted left by 8.
	 */
	private int tileSize;
	private int mapCols;
	private int mapRows;
	private int tileSizeFixed;
	/**
	 * Map size in fixed point, used to wrap negative scroll positions into the map.
	 */
	private int mapWidthFixed;
	private int mapHeightFixed;
	/**
	 * Pixel offset of the first visible tile column, zero or negative.
	 */
	private int tileOffsetX;
	private int tileOffsetY;
	private int endCol;
	private int endRow;
	/**
	 * Furthest right and bottom edges reached by any entity box, as measured by loadEntities.
	 * placeActor keeps spawns inside them, and the collision grid is sized by them.
	 */
	private int levelWidth;
	private int levelHeight;
	private Image eaLogo;
	private Image tileImage;
	private Image socialBackground;
	private Image attackIcon;
	private Image ideasBox;
	Image arcticChillFrame0;
	Image arcticChillFrame45;
	Image editorBackground;
	private Image attributeBar;
	private Image levelMeterFill;
	private Image levelMeterBack;
	/**
	 * Indexed [column][row].
	 */
	private short[][] tileMap;
	/**
	 * Top-left of the view in world coordinates, with 8 fractional bits.
	 */
	Mover camera;
	Player2 player;
	/**
	 * Creature the camera tracks. Only the player keeps this role across a level change.
	 */
	private Creature followedCreature;
	/**
	 * Indexed [image id][palette variant + 1]; column 0 holds plain images and stack layers.
	 */
	private Image[][] frameImages;
	/**
	 * Every placed object of the current level, in file order.
	 */
	Sprite[] sprites;
	/**
	 * Objects the player can interact with. backLayer and frontLayer are drawn under and over the
	 * actors respectively.
	 */
	Vector eventList;
	private Vector backLayer;
	private Vector frontLayer;
	Vector actors;
	/**
	 * Lists of sprites used as spawn points for each creature kind, indexed by effect code minus
	 * 30.
	 */
	Vector[] pathLists;
	/**
	 * 23 rows of 10 ints; the first eight columns are read from creatures.ai.
	 */
	int[][] enemyStats;
	private int messageStyle;
	PartEditor partEditor;
	private Spritesheet softkeyIcons;
	Image hudBackground;
	Image softkeyBar;
	private Image socialMeter;
	private Image socialMeterFill;
	private Image socialMeterBonusFill;
	Image enemyLifeBar1;
	Image enemyLifeBar2;
	Image epicLifeBar1;
	Image epicLifeBar2;
	Image epicLifeBarIcon;
	Spritesheet lockArrows;
	Spritesheet levelSelectArrows;
	private Spritesheet socialIcons;
	private Spritesheet healthPellets;
	private Spritesheet emptyPellets;
	Mover hudBarPos;
	private Mover slideTextPos;
	/**
	 * For sprites whose data[9] is 0 or more: the frame image ids drawn as a base plus stacked
	 * layers.
	 */
	private short[][] imageStacks;
	/**
	 * Start counts read from population.bin, indexed [kind][level].
	 */
	byte[][] populations;
	int streak;
	boolean redFlash;
	Spritesheet wormSpitSheet;
	Spritesheet slugSlimeSheet;
	Spritesheet eggSprite;
	private Spritesheet brainBox;
	private Spritesheet bubbleBox;
	Spritesheet fireballSprite;
	Spritesheet dirtMoundSprite;
	Spritesheet spikeAttackSheet;
	Spritesheet carcassSheet;
	Spritesheet poisonSheet;
	Animation enemySlug;
	Animation enemySpider;
	Animation enemyExplonest;
	Animation enemyExploder;
	Animation enemySpike;
	private Animation enemyChomp;
	private Animation enemyCharger;
	private Animation enemyIceWorm;
	Animation enemyAmbush;
	private Animation enemyRocktopus;
	private Animation enemyChargerBoss;
	private Animation enemySally;
	private SpriteData rockTentacleSprites;
	private Weapon bonesEffect;
	Weapon boneShield;
	private Weapon alertAngry;
	private Weapon alertFriendly;
	Weapon headSpinEffect;
	Weapon boomSprite;
	Weapon poofEffect;
	Weapon sonicRings;
	Weapon recoloredBoom;
	/**
	 * Three versions of the ring sheet, the plain one and two recoloured copies, chosen by
	 * danceResult.
	 */
	private Spritesheet[] sonicRingSheets;
	/**
	 * 0 for none, 1 for the friendly alert and 2 for the angry alert shown over the target.
	 */
	int pendingAction;
	long rewardEnd;
	int lastLevel;
	int currentLevel;
	/**
	 * Picked up in paintLayers, which then loads the next level.
	 */
	boolean levelMovePending;
	/**
	 * Fill of the social meter from 0 to 100. handleAction treats 100 or more as a success.
	 */
	int energy;
	private int bonusTime;
	private long lastActionMillis;
	boolean hasBeachSplash;
	int messageId;
	Sprite bossSprite;
	private int hoverIndex;
	String caption;
	private Animation loadingFood;
	private Animation loadingSpike;
	Animation foodSpriteSelected;
	Animation beachSplash;
	Animation[] foodSprites;
	/**
	 * Object[] entries added by queueMessage; paintLayers draws and retires them.
	 */
	private Vector floatingTexts;
	int countdown;
	private int dragOffsetX;
	long idleTime;
	int levelIndex2;
	/**
	 * Creature whose health bar is drawn while its timers[0] lies ahead.
	 */
	Creature activeBoss;
	private BannerBox messageBox;
	private String overlayText;
	private int controlMode2;
	int comboStepIndex;
	int difficultyLevel;
	Vector historyList;
	Image rockTossImage;
	boolean bossSpawned;
	long gameStartMillis;
	/**
	 * Six counters for each level 0 to 18, built in the constructor. Columns 0 to 4 are the
	 * targets that world.levelCounts is compared with.
	 */
	short[][] limits;
	private long animationMillis;
	private Missile rockToss;
	/**
	 * Aim points of effect-51 sprites, stored as Movers.
	 */
	Vector pendingEvents;
	private Animation aimAnim;
	private int aimState;
	private int ageStage;
	private int animIndex;
	private int aimAngle;
	private int aimRange;
	private long lastAutosaveMillis;
	private Mover aimPos;
	boolean introActive;
	boolean fireEventActive;
	/**
	 * Entries are Object[]{Integer sound, Boolean loop}. run() plays the head of the queue when
	 * nothing is playing.
	 */
	Vector soundQueue;
	boolean cheatMatched;
	/**
	 * Position reached in unlockKeys; cheatDeadline is the time by which the next key must arrive.
	 */
	private int cheatIndex;
	private long cheatDeadline;
	/**
	 * Screen size, set in the first loading pass of run(). lookAhead is 20% of the width.
	 */
	static int screenWidth;
	static int screenHeight;
	static int lookAhead;
	/**
	 * The key for the current pass, which is handed to update.
	 */
	int keyAction;
	private int previousKeyAction;
	/**
	 * 0 for free play, 1 for a social encounter, 2 for an attack, and 3 when engaged with a
	 * creature whose formState is 2.
	 */
	int currentFocus;
	int lastTick;
	boolean hintsEnabled;
	boolean tutorialPending;
	/**
	 * One row per product key: buy URI, catalogue URI and the key, read from MG_BUYURI_ and
	 * MG_CATURI_ properties.
	 */
	String[][] productTable;
	String languageCode;
	/**
	 * Locale chosen from the Force-Locale property or from the device during the first loading
	 * pass.
	 */
	private String bgmName;
	SoundPlayer soundPlayer;
	/**
	 * Stream shared by seekResource and closeResourceStream.
	 */
	static DataInputStream resourceStream;
	boolean inputLocked;
	long comboStepEnd;
	boolean isWon;
	/**
	 * 16 Cursor actors, created for levels 11 to 13 once a player exists.
	 */
	Cursor[] slimeTrail;
	int nextSlime;
	/**
	 * Two missiles, created for levels 2 to 4.
	 */
	Missile[] spikeAttacks;
	/**
	 * Counts the loading passes 0 to 5; from 6 on, loading is done and the loop runs frames.
	 */
	private int frameDelay;
	PathGrid collisionGrid;
	/**
	 * Used as index 0 of a newParts or unlockedParts row, the slot that belongs to the whole
	 * category.
	 */
	private static final byte ONE_PIXEL=0;
	/**
	 * Message id shown once five parts have been collected.
	 */
	private static final short SWATCH=156;
	/**
	 * Length of the previous pass in milliseconds.
	 */
	int frameDelta;
	private int messageBoxWidth;
	private int messageLayout;
	int rightSoftkeyIcon;
	int flashCount;
	private int dotCount;
	private int upgradeAccumulator;
	private long nextDotTime;
	private long buyDelay;
	private int playFrames;
	private long timerStart;
	boolean isLoading;
	boolean isSaving;
	long totalPlayTime;
	private int cursorMode;
	private long messageTime;
	int bannerFrame;
	private int extraTime;
	int hitCount;
	Vector comboSteps;
	boolean recentering;
	private long messageEndTime;
	private String statusText;
	/**
	 * Sum of world.levelCounts column 3 over all levels. unlockPart recomputes it until it reaches
	 * 5.
	 */
	private int partsCollected;

	/**
	 * Divides by 256 and rounds to the nearest value, with halves going away from zero, because
	 * Java division truncates toward zero. 384 gives (384 + 128) / 256 = 2, and -384 gives -512 /
	 * 256 = -2. Used to turn fixed-point corners into pixels.
	 */
	private static int roundDiv256(int value) {
		return (value + (value >= 0 ? 128 : -128)) / 256;
	}

	// Fixed-point square root by Newton iteration
	private static int sqrtFixed(int value) {
		// Starts from (value*256 + 256)/2 and runs eight Newton steps on x = sqrt(value*65536), so the
		// result is sqrt(value) with 8 fractional bits; value = 4 converges near 512. Done in long so the
		// shifted value cannot overflow int.
		long root = ((long) value << 8) + 256L >> 1;
		for (int step = 0; step < 8; step++)
			root = (root + (((long) value << 8) << 8) / root) >> 1;

		// Callers shift the result right by 8 to get whole units; for example sqrtFixed(25) is
		// about 1280, and 1280 >> 8 = 5.
		return (int) root;
	}

	/**
	 * Returns the tanTable index (0 to 63, a quarter turn) whose value is closest to |ratio|,
	 * where ratio has 8 fractional bits. The scan stops at the first entry whose difference does
	 * not shrink, so it depends on tanTable rising with the index.
	 */
	private static int nearestAngleIndex(int ratio) {
		int best = 0;
		int bestDiff = 0x7fffffff;
		int target = Math.abs(ratio);
		for (int a = 0; a < 64; a++) {
			int diff;
			if ((diff = Math.abs(target - KeyHandler.tanTable[a])) < bestDiff) {
				bestDiff = diff;
				best = a;
			} else {
				return best;
			}
		}

		return best;
	}

	/**
	 * Angles use 256 steps per turn. Masking with 0xff wraps any int, so -1 reads entry 255 and
	 * 300 reads entry 44.
	 */
	static int sinFromTable(int angle) {
		return KeyHandler.sinTable[0xff & angle];
	}

	/**
	 * Cosine taken as sine a quarter turn (64 steps) away: cos(a) = sin(64 - a). Angle 0 reads
	 * entry 64, and angle 64 reads entry 0.
	 */
	static int cosFromTable(int angle) {
		return KeyHandler.sinTable[0xff & (64 - angle)];
	}

	/**
	 * Accepts the five language codes and also "menu". run() turns a forced "menu" locale into no
	 * choice at all, which brings up the language menu.
	 */
	private static boolean isLanguageCode(String code) {
		if (code == null)
			return false;
		if (!code.equals("en") && !code.equals("fr") && !code.equals("it") && !code.equals("de") && !code.equals("es")
				&& !code.equals("menu"))
			return false;
		return true;
	}

	/**
	 * Loads "/<id>.png"; id 46, for example, reads /46.png. It collects garbage first to make
	 * room. On failure it prints the id and returns null, which loadEntities checks for.
	 */
	private static Image loadImage(int id) {
		System.gc();
		Image image = null;
		try {
			image = Image.createImage((new StringBuffer()).append("/").append(id).append(".png").toString());
		} catch (Exception exception) {
			System.gc();
			System.out.println((new StringBuffer()).append("createImage ").append(id).append(": ").append(exception)
					.toString());
		}
		return image;
	}

	/**
	 * Reads resource "/<name>.png" into an array of exactly its size. The stream is opened twice
	 * because its length is not known in advance: the first pass counts bytes, the second fills
	 * the array. Any exception, or running out of memory, gives null.
	 */
	private static byte[] readResourceBytes(String name) {
		try {
			InputStream inputstream = Spore2.canvas.midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(name).append(".png").toString());
			int size = 0;
			// First pass only measures the resource length
			while (inputstream.read() != -1)
				size++;
			inputstream.close();

			inputstream = Spore2.canvas.midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(name).append(".png").toString());

			byte bytes[] = new byte[size];
			new DataInputStream(inputstream).readFully(bytes);
			inputstream.close();

			return bytes;
		} catch (Exception exception) {
			System.out.println(exception);
		} catch (OutOfMemoryError outofmemoryerror) {
			return null;
		}
		return null;
	}

	// Replaces the PNG's PLTE chunk colours and recomputes the chunk CRC
	static Image loadRecoloredImage(String name, int palette[]) {
		System.gc();
		byte png[] = readResourceBytes(name);
		if (png == null)
			return null;
		// Ends up at the 4-byte length field that comes before the chunk type found by the search
		// below.
		int chunkStart = 0;

		// Looks for the four type bytes of the palette chunk; the chunk's length field starts 4
		// bytes before them.
		for (int j = 0; j < png.length - 4; j++)
			if (png[j] == 80 && png[j + 1] == 76 && png[j + 2] == 84 && png[j + 3] == 69) {
				chunkStart = j - 4;
				break;
			}

		// Big-endian chunk length. pos is the first palette byte, after 4 length bytes and 4 type
		// bytes, and crcPos is the 4-byte CRC that follows the data.
		int chunkLength = (png[chunkStart] << 24) + (png[chunkStart + 1] << 16) + (png[chunkStart + 2] << 8) + png[chunkStart + 3];
		int pos = chunkStart + 8;
		int crcPos = pos + chunkLength;

		// Overwrites the first palette.length entries, 3 bytes each as R, G, B taken from 0xRRGGBB
		// ints. Entries past palette.length keep their colours, so the palette must not have more
		// entries than the chunk.
		for (int c = 0; c < palette.length; c++) {
			int p = pos + c * 3;
			int colour = palette[c];
			png[p++] = (byte) (colour >> 16);
			png[p++] = (byte) (colour >> 8);
			png[p] = (byte) colour;
		}

		// A PNG CRC covers the chunk type as well as the data, so the span grows by 4 bytes and
		// starts 4 bytes earlier, at the type.
		chunkLength += 4;
		pos -= 4;
		int crc = -1;

		// Standard reflected CRC-32 table with polynomial 0xedb88320, as PNG uses. It is built
		// once and kept in crcTable.
		if (crcTable == null) {
			crcTable = new int[256];

			for (int f = 0; f < 256; f++) {
				int entry = f;
				for (int bit = 8; bit > 0; bit--) {
					if ((entry & 1) == 1)
						entry = entry >>> 1 ^ 0xedb88320;
					else
						entry >>>= 1;
				}

				crcTable[f] = entry;
			}
		}

		// Table-driven CRC: it starts from all ones, folds in one byte per step, and is inverted
		// afterwards.
		for (; chunkLength-- != 0; crc = crcTable[(crc ^ png[pos++]) & 0xff] ^ crc >>> 8) {
		}

		crc = ~crc;
		// Written back most significant byte first, as PNG stores it.
		png[crcPos] = (byte) (crc >> 24);
		png[crcPos + 1] = (byte) (crc >> 16);
		png[crcPos + 2] = (byte) (crc >> 8);
		png[crcPos + 3] = (byte) crc;

		Image image;
		// If decoding fails, image stays null; the caller receives null and a message is printed.
		if ((image = createImageFromBytes(png)) == null) {
			System.gc();
			System.out.println((new StringBuffer()).append("error: ").append(name).toString());
		}

		return image;
	}

	/**
	 * Wraps Image.createImage so that a bad byte array gives null instead of an exception.
	 */
	private static Image createImageFromBytes(byte png[]) {
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns the direction from location1 to location2 in 256 steps per turn: 0 along +x, 64
	 * along +y (down the screen), 128 along -x and 192 along -y. A first-quadrant angle is found
	 * from |dy|/|dx| and then mirrored into the correct quadrant.
	 */
	static int angleBetweenPoints(Mover location1, Mover location2) {
		int x1 = location1.curX;
		int y1 = location1.curY;
		int x2 = location2.curX;
		int y2 = location2.curY;
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		// Vertical or coincident points: a point below gives 64, the same y gives 0, and a point
		// above gives 192.
		if (dx == 0) {
			if (y2 > y1)
				return 64;
			return y2 >= y1 ? 0 : 192;
		}
		int angle = 0xff & nearestAngleIndex((dy << 8) / dx);
		// From the base angle a: up-right gives 256 - a, up-left gives a + 128, down-left gives
		// 128 - a, and down-right keeps a. For a = 32, a point up and to the right comes out as
		// 224.
		if (x2 >= x1 && y2 <= y1)
			angle = 0xff & (256 - angle);
		else if (x2 < x1 && y2 <= y1)
			angle = 0xff & (angle + 128);
		else if (x2 < x1 && y2 > y1)
			angle = 0xff & (128 - angle);
		return angle;
	}

	/**
	 * Drops the 8 fractional bits before squaring so the sum of squares fits in an int; sqrtFixed
	 * then puts 8 fractional bits back. dx = 3<<8 and dy = 4<<8 give sqrtFixed(25), about 5<<8.
	 */
	private static int vectorLength(int dx, int dy) {
		return sqrtFixed((dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8));
	}

	/**
	 * Direction of the vector (dx, dy), with the same angle convention as angleBetweenPoints. A
	 * zero dx gives 192 for a negative dy and 64 otherwise, including the zero vector.
	 */
	private static int angleOfRatio(int dx, int dy) {
		int angle;
		if (dx != 0) {
			angle = 0xff & nearestAngleIndex((dy << 8) / dx);
			if (dx > 0 && dy <= 0)
				angle = 0xff & (256 - angle);
			else if (dx < 0 && dy <= 0)
				angle = 0xff & (angle + 128);
			else if (dx < 0 && dy > 0)
				angle = 0xff & (128 - angle);
		} else if (dy < 0)
			angle = 192;
		else
			angle = 64;
		return angle;
	}

	// Octagonal distance approximation using shifts only
	static int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int min;
		int max;
		// Picks the longer side as max and the shorter as min.
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		// Works out max·246/256 + min·102/256 using only shifts, as max·(256+8−16−2) and
		// min·(128−32+8−2). From (0,0) to (3,4): 4·246 + 3·102 = 1290, and 1290 >> 8 = 5.
		return ((max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;
	}

	/**
	 * Drops the fractional bits first, so the distance is in whole pixels.
	 */
	static int pointDistance(Mover location1, Mover location2) {
		return approxDistance(location1.curX >> 8, location1.curY >> 8, location2.curX >> 8, location2.curY >> 8);
	}

	/**
	 * Replaces only the first '%' in text with value; text without a '%' comes back unchanged. "A
	 * %" with "3" gives "A 3".
	 */
	static String fillPlaceholder(String text, String value) {
		int pos;
		if ((pos = text.indexOf('%')) >= 0)
			return (new StringBuffer()).append(text.substring(0, pos)).append(value).append(text.substring(pos + 1)).toString();
		else
			return text;
	}

	/**
	 * Reads a little-endian base-128 integer: each byte gives 7 bits, the low group comes first,
	 * and a set high bit means another byte follows. Bytes 0x96 0x01 give 0x16 | (1 << 7) = 150.
	 * If the stream ends or fails, the bits read so far are returned.
	 */
	static int readVarInt(DataInputStream in) {
		int value = 0;
		int shift = 0;
		int b = 0;

		try {
			while (((b = in.readByte()) & 0x80) != 0) {
				value |= (b & 0x7f) << shift;
				shift += 7;
			}
		} catch (Exception exception) {
			return value;
		}
		// The final byte has its high bit clear, so it is added as a non-negative value.
		value |= b << shift;
		return value;
	}

	/**
	 * Opens a packed resource and leaves resourceStream at the start of entry index, for the
	 * caller to read and then release with closeResourceStream.
	 */
	static void seekResource(String path, int index) {
		try {
			InputStream inputstream = Spore2.canvas.getClass().getResourceAsStream(path);
			resourceStream = new DataInputStream(inputstream);
			resourceStream.readUnsignedShort();
			// Header is a 2-byte count followed by a 3-byte offset per entry; this reads entry index's
			// offset, skips the next entry's offset, then skips to the data start, taking into
			// account the 8 + 3*index bytes already consumed.
			resourceStream.skipBytes(index * 3);
			int dataOffset = resourceStream.readUnsignedShort() << 8 | resourceStream.readUnsignedByte();
			resourceStream.readUnsignedShort();
			resourceStream.readUnsignedByte();
			resourceStream.skipBytes(dataOffset - (8 + index * 3));
			System.gc();
		} catch (IOException ioexception) {
			return;
		}
	}

	/**
	 * Closes and drops the shared stream. Any failure is ignored, including the case where no
	 * stream is open.
	 */
	static void closeResourceStream() {
		try {
			resourceStream.close();
			resourceStream = null;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Builds the per-level limits from population.bin, then loads or prepares saved progress
	 * through World and creates the per-session collections. Drawing assets are loaded later, in
	 * run() and in setGameState(3).
	 */
	GameScreen(MIDlet midlet1) {
		midlet = midlet1;
		Display.getDisplay(midlet);

		running = true;
		int i = 0;

		// The SoundPlayer exists before World is loaded, so later calls to playSound have a
		// player.
		soundPlayer = new SoundPlayer();
		try {
			InputStream inputstream = midlet.getClass().getResourceAsStream("/population.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			limits = new short[19][];
			// Each of the 19 rows keeps six counters, filled below from the 23 x 19 population bytes.
			// Column 3 starts at 1 for rows below 14, except row 1, so later division by it never
			// hits zero there.
			for (i = 0; i < limits.length; i++)
				limits[i] = new short[6];

			populations = new byte[23][];
			// populations[kind][level]. For each positive count: kinds listed in
			// GameData.countedKinds add to column 0 and column 3; kinds 3 and 16 add to column 1,
			// and kind 17 adds three times its count there; kinds 5, 8, 11 and 14 add to column 4
			// and column 3; kind 2 adds to column 2.
			for (i = 0; i < 23; i++) {
				populations[i] = new byte[19];
				boolean listed = isListed(i);
				for (int level = 0; level < 19; level++) {
					if (limits[level][3] == 0 && level != 1 && level < 14)
						limits[level][3] = 1;
					populations[i][level] = datainputstream.readByte();
					if (populations[i][level] > 0) {
						if (listed) {
							limits[level][0] += populations[i][level];
							limits[level][3]++;
						}
						if (i == 3 || i == 16)
							limits[level][1] += populations[i][level];
						if (i == 17)
							limits[level][1] += populations[i][level] * 3;
						if (i == 5 || i == 8 || i == 11 || i == 14) {
							limits[level][4] += populations[i][level];
							limits[level][3]++;
						}
						if (i == 2)
							limits[level][2] += populations[i][level];
					}
				}

			}
			datainputstream.close();

		} catch (Exception exception) {
		}
		world = new World(this);

		world.load();
		if (!world.soundEnabled)
			world.prepare();
		if (world.newGame) {
			debugMode = true;
			// newParts is only populated by the world calls above, so this assumes load or
			// prepare allocated row 8.
			newParts[8][0] = 1;
			newParts[8][1] = 1;
		}
		world.begin();
		random = new Random();
		running = true;
		// gameTime and lastFrameTime start equal, so the first frame delta in run() is close to
		// zero.
		gameTime = System.currentTimeMillis();
		lastFrameTime = System.currentTimeMillis();
		new Mover(0, 0);

		aimPos = new Mover(0, 0);
		floatingTexts = new Vector();
		eventList = new Vector();
		backLayer = new Vector();
		frontLayer = new Vector();
		caption = "";
		soundQueue = new Vector();

		loaded = true;
		// -1 means no touch is waiting.
		pointerPhase = -1;
	}

	/**
	 * Reads 293 UTF strings from "/<language>.bin", such as /fr.bin. String 18 gets the
	 * MIDlet-Version property in place of its '%'. Any read error is ignored and leaves the table
	 * partly filled, but languageCode is set either way.
	 */
	final void loadStrings(String language) {
		try {
			InputStream inputstream = midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(language).append(".bin").toString());
			DataInputStream datainputstream = new DataInputStream(inputstream);
			strings = new String[293];

			for (int i = 0; i < strings.length; i++)
				strings[i] = datainputstream.readUTF();
			datainputstream.close();

			strings[18] = fillPlaceholder(strings[18], midlet.getAppProperty("MIDlet-Version"));
		} catch (Exception exception) {
		}
		languageCode = language;
	}

	/**
	 * Palette index from /pals.bin as 0xRRGGBB ints, or null on error.
	 */
	final int[] loadPalette(int index) {
		return readPalette("/pals.bin", index);
	}

	private int[] readPalette(String path, int index) {
		try {
			InputStream inputstream = midlet.getClass().getResourceAsStream(path);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			int j = 0;

			// Palette file is a sequence of entries, each a count byte followed by that many RGB
			// triples; earlier palettes are skipped to reach entry index.
			for (j = 0; j < index; j++)
				datainputstream.skipBytes(datainputstream.readUnsignedByte() * 3);

			// Reads the count byte and then the colours; bytes 0x12 0x34 0x56, for example, pack
			// to 0x123456.
			j = datainputstream.readUnsignedByte();
			int palette[] = new int[j];

			for (int k = 0; k < j; k++)
				palette[k] = datainputstream.readUnsignedByte() << 16 | datainputstream.readUnsignedByte() << 8
						| datainputstream.readUnsignedByte();
			datainputstream.close();

			return palette;
		} catch (Exception exception) {
			System.out
					.println((new StringBuffer()).append("palette error: ").append(index).append(" ").append(exception).toString());
		}
		return null;
	}

	/**
	 * True when s equals one of KeyHandler.keyNames. Product keys from MG_PRODUCTS are kept only
	 * if they pass this test.
	 */
	private static boolean isKnownKey(String s) {
		for (int i = 0; i < KeyHandler.keyNames.length; i++)
			if (s.equals(KeyHandler.keyNames[i]))
				return true;

		return false;
	}

   /**
    * Sets up the state just entered. run() calls it when state differs from gameMode, after
    * releasing what the old state held. It runs between startLoading and endLoading, so the loads
    * here repaint the loading screen through tick(). It also clears held and fired keys, so a key
    * from the previous screen does not carry over.
    */
   private void setGameState(final int state) {
      this.isWon = false;
      this.startLoading();
      this.pressedKeys = 0;
      this.firedKeys = 0;
      switch(state) {
      // Logo state: level 13 loads as the scene behind the logo, and animStartMillis is set 3 s
      // ahead.
      case 0:
         this.loadLevel(13, 0, 0, 0);
         this.animStartMillis = System.currentTimeMillis() + 3000L;
         break;
      case 1:
         // Menu: coming from a paused level (busy) plays sound 26 looped, unless the exit menu is
         // showing. With no level paused and gameMode not 0, a random level from 2 to 12 (2 plus
         // 0..10) loads behind the menu.
         if(this.gameMode != 2 && this.loaded) {
            if(this.busy && !this.menu.currentMenu.equals(this.menu.exitMenu)) {
               this.playSound(26, true);
            }

            if(!this.busy && this.gameMode != 0) {
               int levelId = 2 + this.randomBelow(11);
               if(this.gameMode == 0) {
                  levelId = 13;
               }

               this.loadLevel(levelId, 0, 0, 0);
            }
         }
         break;
      case 2:
         // Editor: a repeat entry only restores the soft keys. The first entry stops sound and
         // drops tileImage before creating PartEditor; run() reloads the tiles when the editor is
         // left for any state other than 1.
         if(this.partEditor != null) {
            this.leftSoftkeyIcon = 8;
            this.rightSoftkeyIcon = 1;
         } else {
            this.soundPlayer.stop();
            this.tileImage = null;
            this.partEditor = new PartEditor(this);
            this.playSound(14, true);
         }
         break;
      case 3:
         // Editor and menu music (sounds 14 and 26) stops before play starts.
         if(this.soundPlayer.currentSound != -1 && (this.soundPlayer.currentSound == 26 || this.soundPlayer.currentSound == 14)) {
            this.soundPlayer.stop();
         }

         // A null damageFont means the game assets have not been loaded yet, so this block runs once
         // per session. The tick() calls between groups of loads keep the screen updating during
         // the long load.
         if(this.damageFont == null) {
            this.startLoading();

            try {
               this.tick();
               this.damageFont = new TextRenderer(this.font.glyphs, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", this.loadPalette(71));
               this.poisonFont = new TextRenderer(this.font.glyphs, "font_sm", "!\"#$%&\'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", this.loadPalette(85));
               this.tick();
               this.poisonSheet = new Spritesheet("poison", 98);
               this.poofEffect = new Weapon(new Spritesheet("poof", 99), 68);
               this.brainBox = new Spritesheet(Image.createImage("/box_brain.png"), 7);
               this.bubbleBox = new Spritesheet(Image.createImage("/box_bubble.png"), 8);
               this.ideasBox = Image.createImage("/box_ideas.png");
               this.tick();
               this.percentFont = new TextRenderer("percentage_font", 54, "0123456789/", 1);
               this.bannerFont = new TextRenderer(this.percentFont.glyphs, "percentage_font", "0123456789/", this.loadPalette(66));
               this.hudBar = new Spritesheet("hud_bar", 31);
               this.levelMeterFill = loadRecoloredImage("hud_fill", this.loadPalette(81));
               this.levelMeterBack = loadRecoloredImage("hud_fill", this.loadPalette(82));
               this.hudBarPos = new Mover(0, -this.hudBar.frameHeights[0]);
               this.tick();
               // Placement tables for the straight and the 45-degree part layouts.
               this.straightPlacements = this.loadPlacements(0);
               this.diagonalPlacements = this.loadPlacements(45);
               // The player is built at the screen centre and then filled in from the saved
               // creature.
               this.player = new Player2(this, screenWidth >> 1, screenHeight >> 1, true);
               this.world.loadCreature(this.player);
               // Attributes are rebuilt when the player has no saved parts, or always in debug
               // mode.
               if(this.player.parts.size() == 0 || this.debugMode) {
                  this.player.clearParts(false);
                  this.world.saveCreature(this.player);
                  this.world.resetProgress();
               }

               this.player.init();
               this.poisonEffect = new Weapon(this.poisonSheet, 67);
               this.dodgeIcon = new Weapon(new Spritesheet("dodge", 14), 10);
               this.hudBackground = Image.createImage("/hud.png");
               this.tick();
               Image image = loadRecoloredImage("health_pellet", this.loadPalette(72));
               this.healthPellets = new Spritesheet(image, 30);
               image = loadRecoloredImage("health_pellet", this.loadPalette(73));
               this.emptyPellets = new Spritesheet(image, 30);
               this.alertAngry = new Weapon(new Spritesheet("alert_angry", 0), 0);
               this.alertFriendly = new Weapon(new Spritesheet("alert_friendly", 1), 1);
               this.tick();
               image = loadRecoloredImage("bone_shield", this.loadPalette(68));
               this.boneShield = new Weapon(new Spritesheet("bone_shield", 5), 5);
               this.boneShield.sheet.image = image;
               this.boneShield.currentTrack.reset();
               this.boomSprite = new Weapon(new Spritesheet("boom", 6), 6);
               this.tick();
               this.slugSlimeSheet = new Spritesheet("slug_slime", 107);
               this.attributeBar = Image.createImage("/editor_attribute_bar_a.png");
               this.attributeIcons = new Spritesheet("editor_attribute_icons", 16);
               this.carcassSheet = new Spritesheet("carcass", 9);
               this.tick();
            } catch (Exception ignored) {
            }
         }

         // positions are kept in 8-bit fixed point
         if(!this.soundOn && this.gameMode != 2 && this.gameMode != 5 && this.gameMode != 4) {
            // A first visit starts on level 0 at (195, 312) with no parts. The camera is centred
            // on (170 + splash height/2, 302 + splash width/3) as computed here, and the player
            // faces 192 (up). Message 125 then opens over play, once only.
            if(this.world.firstVisit) {
               this.player.clearParts(false);
               this.lastLevel = 0;
               this.loadLevel(0, 0, 195, 312);
               this.camera.curX = 170 + (this.beachSplash.height >> 1) - (screenWidth >> 1) << 8;
               this.camera.curY = 302 + this.beachSplash.width / 3 - (screenHeight >> 1) << 8;
               Creature creature = this.player;
               this.player.heading = 192;
               creature.targetHeading = 192;
               this.lastState = 3;
               if(!this.world.messageShown[0]) {
                  this.showTextAt(125, 170 + (this.beachSplash.height >> 1), 302 + this.beachSplash.width / 3, 0);
                  this.setGameState(5);
               }
            } else {
               // Otherwise play starts on level 1 at the first sprite of type 61 (61 + max(-1,
               // 0)). The player is moved down by 50 + range + 2 pixels and faces 64 (down).
               this.loadLevel(1, 61 + Math.max(-1, 0), 0, 0);
               ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
               Creature creature = this.player;
               this.player.heading = 64;
               creature.targetHeading = 64;
            }
         } else {
            // Back from the editor (gameMode 2) or the slide screen (4): on any level except 1,
            // the player is put on the centre of the first sprite with effect code 30. Entries
            // from gameMode 5, or with soundOn set, only run the player's sprite pass.
            if(this.gameMode != 2 && this.gameMode != 4) {
               this.player.checkCollisions(0);
            } else if(this.currentLevel != 1) {
               for(int i = 0; i < this.sprites.length; ++i) {
                  Sprite sprite;
                  if((sprite = this.sprites[i]).data[10] == 30) {
                     ((Creature) this.player).position.curX = sprite.data[5] + (sprite.image.getWidth() >> 1) << 8;
                     ((Creature) this.player).position.curY = sprite.data[6] + (sprite.image.getHeight() >> 1) << 8;
                     // On level 0 after a new game (debugMode), reaching that sprite clears
                     // debugMode and the engagement, sets lastState to 3 and runs the setup for
                     // state 5.
                     if(this.debugMode && this.currentLevel == 0) {
                        this.debugMode = false;
                        this.clearTransientState();
                        this.lastState = 3;
                        this.setGameState(5);
                        break;
                     }

                     // When a stat has reached 6, the first such stat gets a message built from
                     // strings 275, 276 and 277, filled with its entries at 46, 159 and 278 plus
                     // the stat index, and stored under id 159 + stat.
                     if(this.player.hasMaxedStat) {
                        for(int stat = 0; stat < 10; ++stat) {
                           if(this.player.statLevels[stat] == 6) {
                              String text = this.fillPlaceholder(this.strings[275], this.strings[stat + 46]);
                              text = text + this.fillPlaceholder(this.strings[276], this.strings[stat + 159]);
                              this.showMessageAtCenter(stat + 159, text + this.fillPlaceholder(this.strings[277], this.strings[stat + 278]));
                              // messageShown is indexed from 125, so id 159 + stat uses slot stat
                              // + 34.
                              if(!this.world.messageShown[stat + 159 - 125]) {
                                 this.lastState = 3;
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

            // Cleared so that the next entry into play counts as a fresh one again.
            this.soundOn = false;
         }

         this.player.refreshLimbs();
         // No left soft key (icon 9) and the pause key (icon 1) on the right, except when already
         // in state 5, or in demo mode with control mode 1.
         if(this.state != 5 && (!this.demoMode || this.messageStyle != 1)) {
            this.leftSoftkeyIcon = 9;
            this.rightSoftkeyIcon = 1;
         }
         break;
      case 4: {
         // Slide screen: the engagement ends, the text slides in from the left to the centre over
         // 6 steps, and nextSpawn is set to -1.
         this.currentFocus = 0;
         Creature creature = this.player;
         this.player.lastTarget = null;
         creature.target = null;
         this.slideTextPos = new Mover(-screenWidth, screenHeight >> 1);
         this.slideTextPos.moveOver(screenWidth >> 1, screenHeight >> 1, 6);
         this.nextSpawn = -1L;
         this.leftSoftkeyIcon = 3;
         this.rightSoftkeyIcon = 9;
         break;
      }
      case 5:
         // In gameMode 3, the time of entry is kept in animationMillis.
         if(this.gameMode == 3) {
            this.animationMillis = this.gameTime;
         }

         // Any charge in progress is dropped while the message is up.
         this.player.charging = false;
         this.leftSoftkeyIcon = 3;
         this.rightSoftkeyIcon = 9;
         break;
      case 6: {
         // Timed slide: like state 4, but update leaves it for lastState 4 s later.
         Creature creature = this.player;
         this.player.lastTarget = null;
         creature.target = null;
         this.slideTextPos = new Mover(-screenWidth, screenHeight >> 1);
         this.slideTextPos.moveOver(screenWidth >> 1, screenHeight >> 1, 6);
         this.deadline = this.gameTime + 4000L;
         break;
      }
      default:
         break;
      }

      this.endLoading();
   }

   /**
    * Closes the focus being left; run() calls it with currentFocus just before switching to
    * pendingFocus. Code 1 ends a social encounter with the player's target, scored by energy, and
    * assumes a target exists. Code 2 ends an attack encounter.
    */
   final void handleAction(int code) {
      this.player.recoiling = false;
      this.player.lunging = 0;
      switch(code) {
      case 0:
         this.pendingFocus = -1;
         break;
      case 1:
         // On success, level counters 0 and 5 rise, one creature of the target's kind is taken off
         // this level's remaining count, and 70 points (kind 1) or 225 are added; the target shows
         // icon 0 for 4 s and stays invulnerable. On failure, it shows icon 1 for 4 s and its
         // lastEvent moves 30 s ahead.
         if(this.energy >= 100) {
            ++this.world.levelCounts[this.currentLevel][0];
            ++this.world.levelCounts[this.currentLevel][5];
            this.world.creaturesLeft[((Creature)this.player).target.kind][this.currentLevel]--;
            this.addBonus(((Creature)this.player).target.kind == 1?70:225);
            ((Creature)this.player).target.resultIcon = 0;
            ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
            // The third success on a level also unlocks that level's intro part, shows the column
            // 3 count and stops the bone shield track.
            if(this.world.levelCounts[this.currentLevel][0] == 3) {
               this.showLevelIntro();
               this.showResourceCount(3, 168, screenHeight * 3 / 4);
               this.boneShield.currentTrack.stop();
               this.rewardEnd = this.gameTime + 2000L;
            }

            ((Creature)this.player).target.invulnerable = true;
            this.showResourceCount(0, 165, screenHeight * 3 / 4);
            this.playSound(25, false);
         } else {
            ((Creature)this.player).target.lastEvent = this.gameTime + 30000L;
            ((Creature)this.player).target.resultIcon = 1;
            ((Creature)this.player).target.timers[1] = this.gameTime + 4000L;
         }

         // In both cases the player and the target are released, and the target goes back to
         // wandering.
         this.player.anchored = false;
         ((Creature)this.player).target.anchored = false;
         this.currentFocus = 0;
         ((Creature)this.player).target.startWandering();
         break;
      case 2:
         this.player.lunging = 0;
         // The target ends its attack sequence and returns to wandering with moveMode 0.
         if(((Creature)this.player).target != null) {
            ((Creature)this.player).target.startWandering();
            Creature target = ((Creature)this.player).target;
            ((Creature)this.player).target.attackStep = 0;
            target.moveMode = 0;
         }
         break;
      default:
         break;
      }

      // Any alert is cleared together with charging.
      this.pendingAction = 0;
      this.player.charging = false;
   }

    // Draws every layer whose bit is set in the mask.
    private void paintLayers(Graphics g, int layersBitmask)
    {
        // Loading screen: black background, text and two animations. Nothing else is drawn while
        // this bit is set.
        if ((layersBitmask & 0x800) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            font.drawText(g, loadingText, screenWidth >> 2, 3 * screenHeight >> 3, 6);
            loadingFood.draw(g, 5 * screenWidth >> 3, 5 * screenHeight >> 3, loadingFood.frame, 0, 3);
            loadingSpike.draw(g, 3 * screenWidth >> 3, 5 * screenHeight >> 3, loadingSpike.frame, 0, 3);
            return;
        }

        // After a win, nothing below this point is drawn.
        if (isWon)
            return;

        if ((layersBitmask & 0x200000) != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        // Tile map layer, followed by the back sprite layer.
        if ((layersBitmask & 0x02) != 0)
        {
            int scrollX = camera.curX;
            int scrollY = camera.curY;

            // wrap negative scroll positions into the map
            if (scrollX < 0)
                scrollX = mapWidthFixed + (scrollX - mapWidthFixed * (scrollX / mapWidthFixed));

            if (scrollY < 0)
                scrollY = mapHeightFixed + (scrollY - mapHeightFixed * (scrollY / mapHeightFixed));

            // Positions carry 8 fractional bits and tileSizeFixed is in the same units, so startCol is
            // the index of the first visible column. With scrollX = 5000 and tileSizeFixed = 4096: (5000
            // << 8) / 4096 = 312, and 312 >> 8 = 1.
            int startCol = (scrollX << 8) / tileSizeFixed >> 8;
            int startRow = (scrollY << 8) / tileSizeFixed >> 8;
            // With scrollX 5000 and tileSizeFixed 4096, the remainder is 904 and -904 >> 8 = -4,
            // so the first column starts 4 px left of the screen.
            tileOffsetX = -(scrollX - tileSizeFixed * (scrollX / tileSizeFixed)) >> 8;
            tileOffsetY = -(scrollY - tileSizeFixed * (scrollY / tileSizeFixed)) >> 8;
            // One past the last visible column and row. screenCols and screenRows give the tile span
            // of the screen.
            endCol = startCol + screenCols;
            endRow = startRow + screenRows;

            // A partly visible first column or row means one more is needed to cover the far edge.
            if (tileOffsetX != 0)
                endCol++;

            if (tileOffsetY != 0)
                endRow++;

            int tileX = tileOffsetX;
            int tileY = tileOffsetY;

            for (int row = startRow; row < endRow; row++)
            {
                for (int col = startCol; col < endCol; col++)
                {
                    // The modulo wraps the map, so scrolling past its end repeats it.
                    int tileRow = row % mapRows;
                    int tileCol = col % mapCols;
                    // low 13 bits pick the tile, the top 3 bits its transform
                    int tileIndex = tileMap[tileCol][tileRow] & 0x1fff;
                    int transformIndex = (tileMap[tileCol][tileRow] & 0xe000) >> 13;
                    // Tiles are stacked vertically in tileImage, so the region starts at tileIndex
                    // * tileSize. The clip keeps a transformed tile inside its own cell.
                    g.setClip(tileX, tileY, tileSize, tileSize);
                    int tileOffset = tileIndex * tileSize;
                    RegionScreen.drawImageRegion(g, tileImage, 0, tileOffset, tileSize, tileSize, transformIndex, tileX, tileY, 20);
                    tileX += tileSize;
                }

                tileX = tileOffsetX;
                tileY += tileSize;
            }

            // The clip is reset after the per-tile clips.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawLayer(g, false);
        }
        else if ((layersBitmask & 0x40) != 0)
        {
            // Editor layer: background, side bars, title, trays, category label, platform, icon
            // slots, description, stat panel, creature and any message.
            PartEditor editor = partEditor;
            int tabIndex = editor.currentTab.scroll + editor.currentTab.cursor;
            drawBackground(g, editor.game.editorBackground);
            g.setColor(3830675);
            g.fillRect(0, 0, screenWidth, 4);
            g.fillRect(0, screenHeight - 4, screenWidth, 4);
            int titleWidth = editor.game.font.measureFrom(editor.currentTab.title.toCharArray(), 0);
            // Enough title pieces of cropWidths[0] to cover the title, rounded up, followed by an
            // end piece (frame 1). A 50 px title over 16 px pieces needs 4 pieces plus the end
            // piece.
            int titleTiles = titleWidth / editor.titleBar.cropWidths[0];

            if (titleWidth % editor.titleBar.cropWidths[0] != 0)
            {
                titleTiles++;
            }

            for (int tile = 0; tile <= titleTiles; tile++)
            {
                int tileFrame = tile == titleTiles ? 1 : 0;
                editor.titleBar.draw(g, 4 + editor.titleBar.cropWidths[1] * tile, editor.titlePoint.curY >> 8, tileFrame, 20);
            }

            // One tray strip per depth level, each 6 px below the one before. The deepest uses the
            // select image unless a part is being placed or removed. Each strip is drawn at the
            // right edge with anchor TOP|RIGHT and again at the left through drawImageRegion with
            // transform 2.
            for (int j = 0; j < editor.depth; j++)
            {
                if (j == editor.depth - 1 && !editor.placing && !editor.removing)
                {
                    g.drawImage(editor.traySelectImage, screenWidth, editor.titleBar.cropHeights[0] - 8 + 2 + j * 6, 24);
                    RegionScreen.drawImageRegion(g, editor.traySelectImage, 0, 0, editor.traySelectImage.getWidth(), editor.traySelectImage.getHeight(), 2, 0,
                            editor.titleBar.cropHeights[0] - 8 + 2 + j * 6, 20);
                }
                else
                {
                    g.drawImage(editor.trayImage, screenWidth, editor.titleBar.cropHeights[0] - 8 + 2 + j * 6, 24);
                    RegionScreen.drawImageRegion(g, editor.trayImage, 0, 0, editor.trayImage.getWidth(), editor.trayImage.getHeight(), 2, 0,
                            editor.titleBar.cropHeights[0] - 8 + 2 + j * 6, 20);
                }
            }

            // The label box is the text plus padding, right-aligned with a 6 px margin, and labelX
            // is its centre. The colours and torsos tabs show no label.
            int labelWidth = editor.game.font.measureFrom(editor.currentTab.labels[tabIndex].toCharArray(), 0) + editor.categoryBar.padding;
            int labelHeight = editor.game.font.maxHeight + 4;
            int labelX = screenWidth - 4 - 2 - (labelWidth >> 1);
            int labelY = 6 + (labelHeight >> 1);

            if (!editor.currentTab.equals(editor.colorsTab) && !editor.currentTab.equals(editor.torsosTab))
            {
                editor.categoryBar.draw(g, labelX, labelY, labelWidth, labelHeight);
                editor.game.font.drawText(g, editor.currentTab.labels[tabIndex], labelX, labelY, 3);
            }

            // Platform under the creature, 3 px left of and 4 px below its centre.
            if (!editor.placing && !editor.removing)
            {
                g.drawImage(editor.platformImage, (((Creature) editor.creature).position.curX >> 8) - 3, (((Creature) editor.creature).position.curY >> 8) + 4, 3);
                RegionScreen.drawImageRegion(g, editor.platformImage, 0, 0, editor.platformImage.getWidth(), editor.platformImage.getHeight(), 7,
                        (((Creature) editor.creature).position.curX >> 8) - 3, (((Creature) editor.creature).position.curY >> 8) + 4, 3);
            }
            else
            {
                g.drawImage(editor.platformTrayImage, (((Creature) editor.creature).position.curX >> 8) - 3, (((Creature) editor.creature).position.curY >> 8) + 4, 3);
                RegionScreen.drawImageRegion(g, editor.platformTrayImage, 0, 0, editor.platformTrayImage.getWidth(), editor.platformTrayImage.getHeight(), 7,
                        (((Creature) editor.creature).position.curX >> 8) - 3, (((Creature) editor.creature).position.curY >> 8) + 4, 3);
            }

            editor.game.font.drawText(g, editor.currentTab.title, 4, 2, 20);

            // Scroll arrows appear only when a tab has more than 4 icons: the left one when not at
            // the first icon, the right one while the cursor is in the first four slots and not on
            // the last icon.
            if (editor.currentTab.icons.length > 4)
            {
                if (tabIndex > 0)
                    g.drawImage(editor.arrowImage, 0, 100 + 6 * (editor.depth - 1), 20);

                if (editor.currentTab.cursor <= 3 && tabIndex < editor.currentTab.icons.length - 1)
                    RegionScreen.drawImageRegion(g, editor.arrowImage, 0, 0, editor.arrowImage.getWidth(), editor.arrowImage.getHeight(), 2, screenWidth,
                            100 + 6 * (editor.depth - 1), 24);
            }

            // touchPoints are the visible slots. Every slot drawing is pushed 6 px down per extra
            // depth level, like the trays.
            for (int k = 0; k < editor.touchPoints.length; k++)
            {
                int slotIndex = editor.currentTab.scroll + k;

                // slotIndex is the icon's absolute index. scroll is the scroll offset of the
                // visible window and k is the position inside that window.
                if (editor.glowOn && editor.currentTab.isNew[slotIndex])
                    g.drawImage(editor.glowImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);

                if (slotIndex >= editor.currentTab.headerStart && slotIndex <= editor.currentTab.headerEnd)
                {
                    // The header frame is scroll + k - headerStart, which equals slotIndex -
                    // headerStart.
                    int m = k - editor.currentTab.headerStart;
                    editor.currentTab.header.draw(g, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1),
                            editor.currentTab.scroll + m, 3);
                }
                else
                {
                    g.drawImage(editor.currentTab.icons[slotIndex], editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);
                }

                // Marks the item already placed on the creature.
                if (editor.currentTab.placedItem > -1 && editor.currentTab.placedItem == slotIndex)
                    g.drawImage(editor.placedImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);

                if (editor.currentTab.locked[slotIndex])
                    g.drawImage(editor.lockoutImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);

                if (k == editor.currentTab.cursor && !editor.removing && !editor.placing)
                {
                    // For these category and slot pairs the cursor uses epicFrameImage instead of the
                    // normal selection image.
                    if (editor.currentTab.slotTab == 1 && (editor.selectedCategory == 8 && editor.currentTab.cursor + editor.currentTab.scroll == 3
                            || editor.selectedCategory == 5 && editor.currentTab.cursor + editor.currentTab.scroll == 1
                            || editor.selectedCategory == 1 && editor.currentTab.cursor + editor.currentTab.scroll == 3
                            || editor.selectedCategory == 7 && editor.currentTab.cursor + editor.currentTab.scroll == 2))
                        g.drawImage(editor.epicFrameImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);
                    else
                        g.drawImage(editor.selectionImage, editor.touchPoints[k].curX >> 8, (editor.touchPoints[k].curY >> 8) + 6 * (editor.depth - 1), 3);
                }
            }

            if (editor.currentTab.descriptionIds[editor.currentTab.cursor + editor.currentTab.scroll] != 0)
            {
                int item = editor.currentTab.cursor + editor.currentTab.scroll;
                TextRenderer countFont = editor.game.font;

                // On these tab and slot pairs the count text uses editor.smallFont instead of
                // the game font.
                if (editor.currentTab.equals(editor.legsTab) && item == 3 || editor.currentTab.equals(editor.scalesTab) && item == 1
                        || editor.currentTab.equals(editor.eyesTab) && item == 3 || editor.currentTab.equals(editor.shellsTab) && item == 2)
                    countFont = editor.smallFont;

                // The description is clipped to a band 30 px in from each side.
                g.setClip(30, 0, screenWidth - 60, screenHeight);
                countFont.drawText(g, editor.game.strings[editor.currentTab.descriptionIds[editor.currentTab.cursor + editor.currentTab.scroll]],
                        editor.labelPoint.curX >> 8, editor.labelPoint.curY >> 8, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (editor.panelPoint.curX >> 8 < screenWidth)
            {
                // Example: with leftDialoguePosition 100 and 16 px icons, 100 - 4 - 16 - 6 = 74,
                // which rounds down to 72, so each of the 6 steps is 12 px.
                int barLeft = (editor.panelPoint.curX >> 8) + 6;
                int rowY = (editor.panelPoint.curY >> 8) + (editor.game.attributeIcons.frameHeights[0] >> 1) + 6;
                int barWidth;

                // the bar width is kept to whole steps of 6 pixels
                if ((barWidth = editor.leftDialoguePosition - 4 - editor.game.attributeIcons.frameWidths[0] - 6) % 6 != 0)
                    barWidth -= barWidth % 6;

                editor.game.drawPanel(g, barLeft, barWidth, rowY, editor.panelPoint.curX >> 8, editor.panelPoint.curY >> 8, editor.leftDialoguePosition, editor.panelHeight);

                if (!editor.currentTab.locked[editor.currentTab.cursor + editor.currentTab.scroll])
                {
                    int stepWidth = barWidth / 6;

                    // Each attributeIcons frame has one stat row. The filled part is stepWidth *
                    // slotCounts[cur], and slot counts are kept between 0 and 6 by the checks
                    // below.
                    for (int cur = 0; cur < editor.game.attributeIcons.frameCount; cur++)
                    {
                        // The stat's filled width; barX starts just after it, where a preview step
                        // would go.
                        int filledWidth = stepWidth * editor.creature.statLevels[cur];
                        int barX = barLeft + editor.game.attributeIcons.frameWidths[cur] + 2 + filledWidth;
                        // attributeRow gives the first attributeTable row for this category.
                        int slotOffset = Player2.attributeRow(editor.selectedCategory);

                        // A preview is drawn only when the highlighted item (previewSlot) differs
                        // from the currently selected one. slotValues rows are indexed from 1,
                        // which is why 1 is subtracted.
                        if (editor.previewSlot != editor.currentTab.placedItem)
                        {
                            if (editor.currentTab.placedItem > -1)
                            {
                                // If the candidate raises this stat, one step of gainBar is added
                                // past the current fill. This happens only while the count is
                                // below 6.
                                if (editor.creature.attributeTable[slotOffset + editor.previewSlot - 1][cur] > editor.creature.attributeTable[slotOffset + (editor.currentTab.placedItem - 1)][cur]
                                        && editor.creature.statLevels[cur] < 6)
                                {
                                    int steps = stepWidth;

                                    for (int step = 0; step < steps; step++)
                                    {
                                        g.drawImage(editor.gainBarImage, barX, rowY, 6);
                                        barX += editor.gainBarImage.getWidth();
                                    }
                                }
                                else if (editor.creature.attributeTable[slotOffset + editor.previewSlot - 1][cur] < editor.creature.attributeTable[slotOffset + (editor.currentTab.placedItem - 1)][cur]
                                        && editor.creature.statLevels[cur] - Math.abs(editor.creature.attributeTable[slotOffset + (editor.currentTab.placedItem - 1)][cur])
                                        - editor.creature.attributeTable[slotOffset + editor.previewSlot - 1][cur] <= 6)
                                {
                                    int steps = stepWidth;

                                    for (int step = 0; step < steps; step++)
                                    {
                                        g.drawImage(editor.lossBarImage, barX - steps, rowY, 6);
                                        barX += editor.lossBarImage.getWidth();
                                    }
                                }
                            }
                            else
                            {
                                byte slotValue;

                                if ((slotValue = editor.creature.attributeTable[slotOffset + editor.previewSlot - 1][cur]) > 0
                                        && editor.creature.statLevels[cur] + slotValue >= 0
                                        && editor.creature.statLevels[cur] + slotValue <= 6)
                                {
                                    int steps = stepWidth * editor.creature.attributeTable[slotOffset + editor.previewSlot - 1][cur];

                                    for (int step = 0; step < steps; step++)
                                    {
                                        g.drawImage(editor.gainBarImage, barX, rowY, 6);
                                        barX += editor.gainBarImage.getWidth();
                                    }
                                }
                            }
                        }

                        // Each stat row moves down by the height of the first icon frame,
                        // whatever frame is used for that row.
                        rowY += editor.game.attributeIcons.frameHeights[0];
                    }
                }
            }

            editor.creature.draw(g, editor.camera);

            if (editor.loading)
                editor.cloud.draw(g, ((Creature) editor.creature).position.curX >> 8, ((Creature) editor.creature).position.curY >> 8, editor.cloud.frame, 0, 3);

            if (editor.placing || editor.removing)
            {
                int buttonFrame = 0;

                if (editor.removing)
                    buttonFrame = 1;

                // Add/remove button above the soft-key bar; frame 1 is shown while removing.
                editor.addRemoveButton.draw(g, screenWidth >> 1, screenHeight - editor.game.softkeyBar.getHeight() + editor.margin, buttonFrame, 33);
            }

            if (editor.messageShown)
            {
                editor.messageBox.draw(g, screenWidth >> 1, screenHeight >> 1, screenWidth - 8 - 10, editor.messageHeight);

                if (editor.messageBox.visible)
                {
                    // Text that fits is centred. Otherwise a window of visibleLines lines is
                    // shown, shifted up by scrollOffset lines.
                    if (editor.scrollMax == 0)
                    {
                        editor.game.font.drawText(g, editor.message, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                    else
                    {
                        // scrolled text with a scroll bar on the right
                        int textTop = (screenHeight >> 1) - (editor.visibleLines * editor.game.font.lineStep >> 1);
                        g.setClip(0, textTop, screenWidth, editor.visibleLines * editor.game.font.lineStep);
                        editor.game.font.drawText(g, editor.message, (screenWidth >> 1) - 3, textTop - editor.scrollOffset * editor.game.font.lineStep, 17);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(16777215);
                        g.drawRect(screenWidth - 4 - 5 - 4 - 2, textTop, 2, editor.visibleLines * editor.game.font.lineStep);
                        // Example: 5 visible lines of 12 px with scrollMax 2 give a 20 px thumb
                        // moving 20 px per step. At the last step it is pinned to the bottom so no
                        // rounding gap is left.
                        int thumbHeight = editor.visibleLines * editor.game.font.lineStep / (editor.scrollMax + 1);
                        int thumbY = textTop + editor.scrollOffset * thumbHeight;

                        if (editor.scrollOffset == editor.scrollMax)
                            g.fillRect(screenWidth - 4 - 5 - 4 - 2, textTop + editor.visibleLines * editor.game.font.lineStep - thumbHeight, 2, thumbHeight);
                        else
                            g.fillRect(screenWidth - 4 - 5 - 4 - 2, thumbY, 2, thumbHeight);
                    }
                }
            }
        }

        // Sprite layer: target alert, actors with lock ring, aim tentacle, front sprites, and the
        // overlays tied to the player.
        if ((layersBitmask & 0x10) != 0)
        {
            if (this.player != null && ((Creature) this.player).target != null)
            {
                Creature target = ((Creature) this.player).target;
                // Target position relative to the camera, still in fixed point.
                int px = target.position.curX - camera.curX;
                int py = target.position.curY - camera.curY;

                // target.ringShown is set further down when the target ring is drawn, and it is
                // cleared here. The alert therefore shows only on a frame after the ring was drawn
                // on the previous frame.
                if (target.ringShown && target.deathStage < 1 && currentFocus == 0)
                {
                    if (pendingAction != 0)
                    {
                        Weapon aniTmp;

                        if (pendingAction == 2)
                        {
                            aniTmp = alertAngry;

                            if (!alertAngry.currentTrack.playing)
                            {
                                alertAngry.currentTrack = alertAngry.tracks[1];
                                alertAngry.currentTrack.replay();
                            }
                        }
                        else
                        {
                            aniTmp = alertFriendly;

                            if (!alertFriendly.currentTrack.playing)
                            {
                                alertFriendly.currentTrack = alertFriendly.tracks[1];
                                alertFriendly.currentTrack.replay();
                            }
                        }

                        aniTmp.position.curX = px;
                        aniTmp.position.curY = py - (target.range << 8) - 20;
                        aniTmp.draw(g, 33, -1);
                    }

                    target.ringShown = false;
                }
            }

            if (beachSplash == null || beachSplash.mode == 0)
            {
                // Actors are drawn from the end of the list back; removed or active ones are
                // skipped here.
                for (int m = actors.size() - 1; m >= 0; m--)
                {
                    Creature creature;

                    if (!(creature = (Creature) actors.elementAt(m)).removed && !creature.active)
                    {
                        creature.draw(g, camera);

                        // Outside an encounter, the lock ring needs no bossSprite and the player
                        // facing within a quarter turn of its target; during an encounter it
                        // always shows. Targets that are dying (deathStage 2), invulnerable or of
                        // kindGroup 3 get none.
                        if ((currentFocus == 0 && bossSprite == null || currentFocus != 0) && player != null && ((Creature) player).target != null
                                && ((Creature) player).target == creature && creature.deathStage != 2 && !creature.invulnerable && creature.kindGroup != 3)
                        {
                            int angle = angleBetweenPoints(((Creature) player).position, ((Creature) ((Creature) player).target).position);
                            int headingDiff;

                            // headingDiff is the turn from angle to targetHeading, wrapped into
                            // 0..255. Under 64 or over 192 means within 64 steps either way.
                            if ((headingDiff = 0xff & player.targetHeading - angle) < 64 || headingDiff > 192 || currentFocus != 0)
                            {
                                int cpx = creature.position.curX - camera.curX;
                                int cpy = creature.position.curY - camera.curY;
                                drawOrbit(g, lockArrows, creature.range, cpx >> 8, cpy >> 8);
                                creature.ringShown = true;
                            }
                        }
                    }
                }
            }

            // Aim tentacle over the aim point chosen by ageStage, while aimState is not 0.
            if (pendingEvents.size() > 0)
            {
                if (aimState != 0)
                {
                    Mover mover;
                    int px = (mover = (Mover) pendingEvents.elementAt(ageStage)).curX - camera.curX >> 8;
                    int py = mover.curY - camera.curY >> 8;
                    aimAnim.draw(g, px, py, aimAnim.frame, 0, 33);
                }
            }

            // The front layer is drawn over the actors.
            drawLayer(g, true);

            if (this.player != null)
            {
                // The bone shield plays above the player's head. While it plays, the caption set
                // by a part unlock appears in a rounded box under the menu header.
                boneShield.update(frameDelta);

                if (boneShield.currentTrack.playing)
                {
                    boneShield.position.curX = ((Creature) this.player).position.curX - camera.curX;
                    boneShield.position.curY = ((Creature) this.player).position.curY - camera.curY - (this.player.range << 8) - 8;
                    boneShield.draw(g, 33, -1);

                    int lineWidth = font.measureFrom(caption.toCharArray(), 0) + 8;
                    int lx = (screenWidth >> 1) - (lineWidth >> 1);
                    int ly = (menu.headerImage.getHeight() >> 1) + 2 + (font.maxHeight >> 1);
                    g.setColor(3764628);
                    g.fillRoundRect(lx, ly, lineWidth, font.maxHeight, 10, 10);
                    int centerX = screenWidth >> 1;
                    font.drawText(g, caption, centerX, ly, 17);
                }

                // Social encounter: rings around the target, placed by its phase (above, right,
                // below, left or centred), in the sheet chosen by danceResult.
                if (currentFocus == 1)
                {
                    int targetX = ((Creature) ((Creature) this.player).target).position.curX - camera.curX >> 8;
                    int targetY = ((Creature) ((Creature) this.player).target).position.curY - camera.curY >> 8;

                    sonicRings.update(frameDelta);
                    sonicRings.sheet = sonicRingSheets[danceResult];

                    switch (((Creature) this.player).target.phase)
                    {
                        case 1:
                            sonicRings.position.curX = targetX << 8;
                            sonicRings.position.curY = targetY - 25 << 8;
                            sonicRings.draw(g, 33, 6);
                            break;

                        case 2:
                            sonicRings.position.curX = targetX + 25 << 8;
                            sonicRings.position.curY = targetY << 8;
                            sonicRings.draw(g, 6, -1);
                            break;

                        case 3:
                            sonicRings.position.curX = targetX << 8;
                            sonicRings.position.curY = targetY + 25 << 8;
                            sonicRings.draw(g, 17, 5);
                            break;

                        case 4:
                            sonicRings.position.curX = targetX - 25 << 8;
                            sonicRings.position.curY = targetY << 8;
                            sonicRings.draw(g, 10, 3);
                            break;

                        case 5:
                            sonicRings.position.curX = targetX << 8;
                            sonicRings.position.curY = targetY << 8;
                            sonicRings.draw(g, 3, -1);
                            break;

                        default:
                            break;
                    }

                    // The meter and the glow sit 50 px to the right of the target.
                    targetX += 50;

                    if (danceResult == 2)
                    {
                        epicGlowEffect.position.curX = targetX << 8;
                        epicGlowEffect.position.curY = targetY - 12 - sonicRings.sheet.frameHeights[0] << 8;
                        epicGlowEffect.draw(g, 3, -1);
                    }

                    // bar frame, then its fill clipped to the current percentage
                    g.drawImage(socialMeter, targetX, targetY - 12 - sonicRings.sheet.frameHeights[0], 3);
                    // Example: a 114 px meter at energy 50 shows 50 · 100 / 100 = 50 px of fill,
                    // never more than the image width.
                    g.setClip(targetX - (socialMeter.getWidth() >> 1), 0, Math.min(energy * (socialMeter.getWidth() - 14) / 100, socialMeter.getWidth()), screenHeight);
                    g.drawImage(socialMeterFill, targetX, targetY - 12 - sonicRings.sheet.frameHeights[0], 3);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    // Ability 3 overlays the bonus fill, limited by both bonusTime and energy.
                    if (this.player.ability == 3)
                    {
                        g.setClip(targetX - (socialMeter.getWidth() >> 1), 0,
                                Math.min(bonusTime * (socialMeter.getWidth() - 14) / 100, energy * (socialMeter.getWidth() - 14) / 100), screenHeight);
                        g.drawImage(socialMeterBonusFill, targetX, targetY - 12 - sonicRings.sheet.frameHeights[0], 3);
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }

                // Health bars show while timers[0] lies ahead.
                if (((Creature) this.player).target != null && ((Creature) this.player).target.maxHealth > 0 && ((Creature) this.player).target.deathStage == 0
                        && ((Creature) this.player).target.timers[0] > gameTime)
                    ((Creature) this.player).target.drawHealthBar(g, camera);

                if (activeBoss != null && activeBoss.deathStage == 0 && activeBoss.timers[0] > gameTime && !activeBoss.removed)
                    activeBoss.drawHealthBar(g, camera);

                // Encounter frame: socialBackground at focus 1, attackIcon at focus 2 or 3.
                if (currentFocus == 1)
                    drawBackground(g, socialBackground);
                else if (currentFocus >= 2)
                    drawBackground(g, attackIcon);

                // Beach splash over level 0 at world position (170, 302).
                if (currentLevel == 0 && beachSplash != null && beachSplash.mode != 0)
                    beachSplash.drawFrame(g, 170 - (camera.curX >> 8), 302 - (camera.curY >> 8), beachSplash.frame, 0, 20, 4);

                // Thought bubble while cooldowns[8] lies ahead; ideasBox is added at frame 7.
                if (gameTime < this.player.cooldowns[8])
                {
                    bubbleBox.draw(g, (((Creature) this.player).position.curX - camera.curX >> 8) + bubbleBox.cropWidths[7],
                            (((Creature) this.player).position.curY - camera.curY >> 8) - bubbleBox.cropHeights[7], bubbleFrame, 3);

                    if (bubbleFrame == 7)
                        g.drawImage(ideasBox, (((Creature) this.player).position.curX - camera.curX >> 8) + bubbleBox.cropWidths[7],
                                (((Creature) this.player).position.curY - camera.curY >> 8) - bubbleBox.cropHeights[7], 3);
                }
            }
        }

        if ((layersBitmask & 0x10000) != 0)
        {
            for (int m = 0; m < floatingTexts.size(); m++)
            {
                // Each floatingTexts entry is an Object[]: {Integer type, String text, Mover position,
                // TextRenderer font, Integer kind, Integer amount}.
                Object[] effect = (Object[]) floatingTexts.elementAt(m);
                int type = ((Integer) effect[0]).intValue();
                String time = (String) effect[1];
                Mover startX = (Mover) effect[2];
                TextRenderer textFont = (TextRenderer) effect[3];

                // An entry whose mover is on its last tick is removed, and m steps back so the
                // next entry is not skipped. A kind 1 entry then adds its amount to dragOffsetX,
                // up to 100.
                if (startX.ticksLeft == 1)
                {
                    floatingTexts.removeElementAt(m--);
                    int kind = ((Integer) effect[4]).intValue();
                    int amount = ((Integer) effect[5]).intValue();

                    switch (kind)
                    {
                        case 1:
                            dragOffsetX = Math.min(dragOffsetX + amount, 100);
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
                        // Type 0 text must be a plain number, since it is parsed. Only the newest
                        // entry gets the label from strings[180], with "!!" added at 15 or more.
                        // Every type 0 entry gets a leading "+" and is anchored BOTTOM|LEFT (36).
                        if (m == floatingTexts.size() - 1)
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

                    // Type 1 positions are screen coordinates; all others are world coordinates
                    // offset by the camera.
                    if (type == 1)
                        textFont.drawText(g, time, startX.curX >> 8, startX.curY >> 8, anchor);
                    else
                        textFont.drawText(g, time, startX.curX - camera.curX >> 8, startX.curY - camera.curY >> 8, anchor);

                    startX.advanceTicks();
                }
            }
        }

        // Poison: while cooldowns[0] lies ahead in play, 15 poison frames are scattered at random
        // each frame, kept half a frame inside the screen edges.
        if (state == 3 && this.player.cooldowns[0] > gameTime && !animating && !busy)
        {
            hoverIndex += 32;

            for (int m = 0; m < 15; m++)
            {
                int px = randomBelow(screenWidth - poisonEffect.sheet.frameWidths[0]) + (poisonEffect.sheet.frameWidths[0] >> 1);
                int py = randomBelow(screenHeight - poisonEffect.sheet.frameHeights[0]) + (poisonEffect.sheet.frameHeights[0] >> 1);
                poisonEffect.sheet.draw(g, px, py, m % poisonEffect.sheet.frameCount, 3);
            }
        }

        if ((layersBitmask & 0x20) != 0)
        {
            // Frames advance every 50 ms through a full cycle, and this happens at most twice
            // (eyeCycles < 2). After a cycle, eyeRestStart is set 600 ms ahead, and the outer
            // check adds another 600 ms, so the animation rests about 1200 ms. After the second
            // cycle it stays on frame 0.
            if (gameTime - eyeRestStart > 600L)
            {
                if (gameTime - eyeFrameTime > 50L && eyeCycles < 2)
                {
                    eyeFrame++;
                    eyeFrameTime = gameTime;
                }

                if (eyeFrame >= eaLogoEyes.frameCount)
                {
                    eyeFrame = 0;
                    eyeRestStart = gameTime + 600L;
                    eyeCycles++;
                }
            }

            // Logo centred on the screen, with its eyes drawn 54 px right and 51 px up from the
            // centre.
            g.drawImage(eaLogo, screenWidth >> 1, screenHeight >> 1, 3);
            eaLogoEyes.draw(g, (screenWidth >> 1) + 54, (screenHeight >> 1) - 51, eyeFrame, 3);
        }

        if ((layersBitmask & 0x8000) != 0)
        {
            g.drawImage(null, 0, 0, 20);
        }

        // Message box from showMessage, hidden while help is shown.
        if (demoMode && !showHelp)
        {
            messageBox.draw(g, screenWidth >> 1, messageY, messageBoxWidth, messageBoxHeight);

            if (messageBox.visible)
                font.drawText(g, messageText, screenWidth >> 1, messageY, 3);
        }

        // In demo play with help shown, help closes once dashUntil has passed, and fpsLastMillis
        // is set 2 s ahead.
        if (demoMode && state == 3 && showHelp && gameTime > this.player.dashUntil)
        {
            fpsLastMillis = gameTime + 2000L;
            showHelp = false;
        }

        if ((layersBitmask & 0x400) != 0)
            menu.paint(g);

        // Slide layer: black screen with strings[1] wrapped to width - 4, drawn at slideTextPos.
        if ((layersBitmask & 0x2000) != 0)
        {
            int textX = slideTextPos.curX >> 8;
            int textY = slideTextPos.curY >> 8;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            char[] wrapped = font.wrapText(strings[1], screenWidth - 4);
            String wrappedText = new String(wrapped);
            font.measureWidth(wrappedText);
            font.drawText(g, wrappedText, textX, textY, 3);
        }

        // The red flash covers one frame only, because the flag is cleared after drawing.
        if (redFlash)
        {
            g.setColor(16711680);
            g.fillRect(0, 0, screenWidth, screenHeight);
            redFlash = false;
        }

        // A level change queued by levelMovePending runs here, in the middle of this paint, under
        // a loading screen.
        if (levelMovePending)
        {
            startLoading();
            levelMovePending = false;

            // From any level but 1, the move goes to level 1 at start sprite 61 + max(lastLevel -
            // 1, 0); lastLevel 3 gives type 63. From level 1, the current level reloads with its
            // own start type.
            if (lastLevel != 1)
            {
                currentLevel = 1;
                loadLevel(1, 61 + Math.max(lastLevel - 1, 0), 0, 0);
                ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
                Creature tmp = this.player;
                this.player.heading = 64;
                tmp.targetHeading = 64;

                if (lastLevel == 0)
                    showTextAt(131, (camera.curX >> 8) + (screenWidth >> 1), (camera.curY >> 8) + (screenHeight >> 1), 1);

                // lastLevel takes the level number, so the next move takes the else branch
                // and reloads the current level.
                lastLevel = currentLevel;
            }
            else
            {
                loadLevel(currentLevel, 61 + Math.max(currentLevel - 1, 0), 0, 0);
                ((Creature) this.player).position.curY += 50 + this.player.range + 2 << 8;
                Creature tmp = this.player;
                this.player.heading = 64;
                tmp.targetHeading = 64;
            }

            endLoading();
        }

        // HUD: render skips level 0 except at focus 3. The overlay box shows overlayText while
        // idleTime lies ahead.
        if ((layersBitmask & 8) != 0 && !animating)
        {
            if (currentLevel != 0 || currentFocus == 3)
                render(g);

            if (gameMode == state && idleTime > gameTime)
            {
                g.setColor(3169400);
                g.fillRoundRect(2, 2, screenWidth - 4, font.maxHeight * 3, 10, 10);
                g.setColor(3764628);
                g.fillRoundRect(3, 3, screenWidth - 4 - 2, font.maxHeight * 3 - 2, 10, 10);
                font.drawText(g, overlayText, screenWidth >> 1, 2 + (font.maxHeight * 3 >> 1), 3);
            }
        }

        // When selectedItem is 1 in play, the bubble is drawn over the player.
        if (selectedItem == 1 && state == 3)
        {
            bubbleBox.draw(g, (((Creature) this.player).position.curX - camera.curX >> 8) + bubbleBox.frameWidths[0] * 3 / 4,
                    (((Creature) this.player).position.curY - camera.curY >> 8) - bubbleBox.frameHeights[0] * 3 / 4, bubbleFrame, 3);

            // Bubble frame 3 also draws the brain box at brainBoxFrame. This is separate from the
            // frame 7 brain image drawn in the sprite layer.
            if (bubbleFrame == 3)
                brainBox.draw(g, (((Creature) this.player).position.curX - camera.curX >> 8) + bubbleBox.frameWidths[0] * 3 / 4,
                        (((Creature) this.player).position.curY - camera.curY >> 8) - bubbleBox.frameHeights[0] * 3 / 4, brainBoxFrame, 3);
        }

        // Banner with strings[174], centred on a black band across the middle and moving with
        // slideTextPos.
        if ((layersBitmask & 0x200) != 0)
        {
            int textX = slideTextPos.curX >> 8;
            int textY = slideTextPos.curY >> 8;
            int textHeight = font.measureHeight(strings[174].toCharArray());
            g.setColor(0);
            g.setColor(0);
            g.fillRect(0, (screenHeight >> 1) - ((textHeight >> 1) + 6), screenWidth, textHeight + 6 + 3);
            int textWidth = font.measureWidth(strings[174]);
            font.drawText(g, strings[174], textX + (screenWidth - textWidth >> 1), textY, 6);
        }

        // Message layer: the header image across the top with the title, and the footer text in a
        // rounded box.
        if ((layersBitmask & 0x1000) != 0)
        {
            g.drawImage(menu.headerImage, screenWidth, menu.headerPos.curY >> 8, 24);
            RegionScreen.drawImageRegion(g, menu.headerImage, 0, 0, menu.headerImage.getWidth(), menu.headerImage.getHeight(), 2, 0, menu.headerPos.curY >> 8, 20);
            fontBig.drawText(g, message, screenWidth >> 1, (menu.headerPos.curY >> 8) + menu.headerImage.getHeight() * 3 / 4 - 10, 3);

            // The footer normally sits just above the soft-key bar. When messageId is 154 or
            // messageLayout is not 0, it is centred on the screen instead.
            if (messageId != 154 && messageLayout == 0)
            {
                g.setColor(3830675);
                g.fillRoundRect((screenWidth - font.measureFrom(footerText.toCharArray(), 0) >> 1) - 4,
                        screenHeight - softkeyBar.getHeight() - 8 - font.measureHeight(footerText.toCharArray()), font.measureFrom(footerText.toCharArray(), 0) + 8,
                        font.measureHeight(footerText.toCharArray()) + 8, 4, 4);
                font.drawText(g, footerText, screenWidth >> 1, screenHeight - softkeyBar.getHeight() - 3, 33);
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
            int leftIcon = leftSoftkeyIcon;
            int rightIcon = rightSoftkeyIcon;

            // Menus of style 2 show the left key only when there is more than one icon.
            if (menu.currentMenu.style == 2)
            {
                if (menu.iconIds.size() > 1)
                    leftIcon = 3;
                else
                    leftIcon = 9;
            }

            // In play the bar backgrounds are left out, but the icons still show.
            if (state != 3)
            {
                if (leftIcon != 9)
                    RegionScreen.drawImageRegion(g, softkeyBar, 0, 0, softkeyBar.getWidth(), softkeyBar.getHeight(), 2, 0, menu.footerPos.curY >> 8, 20);

                if (rightIcon != 9)
                    g.drawImage(softkeyBar, screenWidth, menu.footerPos.curY >> 8, 24);
            }

            if (leftIcon != 9)
                softkeyIcons.draw(g, 2, (menu.footerPos.curY >> 8) + (softkeyBar.getHeight() - 8) - 2, leftIcon, 36);

            if (rightIcon != 9)
                softkeyIcons.draw(g, screenWidth - 2, (menu.footerPos.curY >> 8) + (softkeyBar.getHeight() - 8) - 2, rightIcon, 40);

            // The editor gets 4 px borders on both sides.
            if (state == 2)
            {
                g.setColor(3830675);
                g.fillRect(0, 0, 4, screenHeight);
                g.fillRect(screenWidth - 4, 0, 4, screenHeight);
            }
        }
    }

    // starts the animated loading text
    final void startLoading()
    {
        // Resets the loading text to strings[2] with no dots, and makes the next tick repaint
        // straight away. Setting idleTime to 0 hides the overlay box.
        animating = true;
        loadingText = strings[2];
        dotCount = 0;
        nextDotTime = gameTime;
        idleTime = 0L;
    }

    // advances the loading animation while resources are being loaded
    final void tick()
    {
        // Called by loading code between heavy steps, not on a timer. It advances the two loading
        // animations. Every 100 ms while animating, it adds " ." up to three times before starting
        // over, paints the loading layer (0x800) into the stored Graphics, and forces it to the
        // screen with serviceRepaints.
        demoMode = false;
        loadingFood.update(System.currentTimeMillis(), false);
        loadingSpike.update(System.currentTimeMillis(), false);
        if(animating && System.currentTimeMillis() > nextDotTime)
        {
            if(++dotCount > 3)
            {
                loadingText = strings[2];
                dotCount = 0;
            } else
            {
                loadingText = new StringBuffer().append(loadingText).append(" .").toString();
            }
            paintLayers(graphics, 2048);
            repaint();
            serviceRepaints();
            nextDotTime = System.currentTimeMillis() + 100L;
        }
    }

    // ends the loading animation
    final void endLoading()
    {
        // Sound is resumed only if the pause is still recorded and sound is enabled.
        animating = false;
        if(paused && soundPlayer != null)
        {
            if(world.soundEnabled)
                soundPlayer.resume();
        }
        // Clearing pointerPhase drops any touch recorded while loading was animated.
        pointerPhase = -1;
    }

	/**
	 * Main loop. The first six passes load assets in steps (frameDelay 0 to 5), and the last of
	 * them enters state 0. Later passes pace the frame, handle the newest touch, call update, run
	 * any state change, paint, apply a pending focus and play queued sound, until running is
	 * cleared.
	 */
	public final void run()
	{
		System.out.println("Enter RUN()");
		paused = false;
		// Loading paints through graphics, which only the first paint() call provides; the host
		// may start this thread before that call.
		while(graphics == null)
		{
			try
			{
				Thread.sleep(20L);
			}
			catch(Exception exception) { }
		}
		do
		{
			if(!running)
				break;
			// loading is spread over several passes of the loop
			if(frameDelay < 6)
			{
				try
				{
					if(frameDelay == 0)
					{
						// lookAhead is 20% of the width: 240 * 20 / 100 = 48.
						screenWidth = 240;
						screenHeight = 260;
						lookAhead = (screenWidth * 20) / 100;
						// A saved language that is not a known code is discarded.
						if(!isLanguageCode(world.language))
							world.language = null;
						// Order of choice: the saved language; then the Force-Locale property,
						// where "auto-xx" tries the device locale and falls back to xx, and "menu"
						// asks the player; then the "language" property; and finally English.
						languageCode = midlet.getAppProperty("language");
						if(languageCode == null && world.language == null)
						{
							bgmName = midlet.getAppProperty("Force-Locale");
							String forcedLocale = bgmName;
							if(bgmName != null && bgmName.startsWith("auto-"))
							{
								bgmName = System.getProperty("microedition.locale");
								if(bgmName != null)
									bgmName = bgmName.substring(0, 2);
								if(!isLanguageCode(bgmName))
								{
									bgmName = forcedLocale;
									bgmName = bgmName.substring(5);
								}
							}
							if(!isLanguageCode(bgmName))
								bgmName = null;
							if(bgmName == null)
							{
								bgmName = System.getProperty("microedition.locale");
								if(bgmName != null)
									bgmName = bgmName.substring(0, 2);
							} else
							if(bgmName.equals("menu"))
								bgmName = null;
							if(!isLanguageCode(bgmName))
								bgmName = null;
							if(bgmName != null)
								bgmName = bgmName.substring(0, 2);
						}
						if(isLanguageCode(world.language))
							loadStrings(world.language);
						else
						if(isLanguageCode(bgmName))
							loadStrings(bgmName);
						else
						if(isLanguageCode(languageCode))
							loadStrings(languageCode);
						else
							loadStrings("en");
						isLoading = false;
						isSaving = false;
						flashCount = 0;
						// MG_Impl values "static", "wap" and "wapstatic" set isLoading and
						// isSaving; any other value skips product setup.
						productSetup:
						{
							String implName;
							if((implName = midlet.getAppProperty("MG_Impl")) != null)
							{
								if(implName.equals("static"))
								{
									isSaving = false;
									isLoading = true;
								} else
								if(implName.equals("wap"))
								{
									isSaving = true;
									isLoading = false;
								} else
								if(implName.equals("wapstatic"))
								{
									isSaving = true;
									isLoading = true;
								} else
									break productSetup;
								String products = midlet.getAppProperty("MG_PRODUCTS");
								Vector vector = new Vector();
								if(products != null)
								{
									// Splits MG_PRODUCTS on commas. At the last character, pos is
									// pushed one past the end so the final key is included. "a, b"
									// gives "a" and "b" after trimming; unknown keys are dropped,
									// and flashCount counts the ones kept.
									char buffer[] = products.toCharArray();
									int start = 0;
									for(int pos = 0; pos < buffer.length; pos++)
									{
										if(buffer[pos] == ',' || pos + 1 == buffer.length)
										{
											if(pos + 1 == buffer.length)
												pos++;
											String productKey = (new String(buffer, start, pos - start)).trim();
											start = pos + 1;
											if(isKnownKey(productKey))
											{
												vector.addElement(productKey);
												flashCount += 1;
											}
										}
									}

								}
								if(flashCount > 0)
								{
									// One row per kept key: buy URI, catalogue URI and the key
									// itself. Blank URIs become null.
									productTable = new String[flashCount][];
									for(int k = 0; k < vector.size(); k++)
									{
										String productKey = (String)vector.elementAt(k);
										productTable[k] = new String[3];
										productTable[k][0] = midlet.getAppProperty("MG_BUYURI_" + productKey);
										productTable[k][1] = midlet.getAppProperty("MG_CATURI_" + productKey);
										productTable[k][2] = productKey;
										if(productTable[k][0] != null && productTable[k][0].trim().length() == 0)
											productTable[k][0] = null;
										if(productTable[k][1] != null && productTable[k][1].trim().length() == 0)
											productTable[k][1] = null;
									}

								}
							}
						}
						// Base font; the other small fonts reuse its glyphs with other palettes.
						font = new TextRenderer("font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", loadPalette(69));
						foodSprites = new Animation[5];
						Image image = loadRecoloredImage("food", loadPalette(21));
						foodSprites[0] = new Animation(new SpriteData(image), 17);
						// The loading screen's food and spike animations are copies with their own
						// sequence and delay.
						loadingFood = foodSprites[0].shallowCopy();
						loadingFood.setSequence(0);
						loadingFood.delay = 100;
						enemySpike = new Animation("spike", 112, 79);
						loadingSpike = enemySpike.shallowCopy();
						loadingSpike.setSequenceModeDelay(10, 2, 100);
					} else
					if(frameDelay == 1)
					{
						startLoading();
						fontBig = new TextRenderer("font", 24, "ABCDEFGHIJKLMNOPQRSTUVWXYZ!ÀÁÄÈÉÍÓÖÜ", -1);
						highlightFont = new TextRenderer(font.glyphs, "font_sm", "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]¹²_abcdefghijklmnopqrstuvwxyz¼½`¡°¿ÀÁÄÈÉÊÍÓÖÜßàáäçèéêìíîñòóôöùúûü{}©®™âï", loadPalette(70));
						creatureFont = new TextRenderer("creaturefont", 116, "acdeijklnrstuwé", 0);
						tick();
						softkeyBar = Image.createImage("/hud_softkeys.png");
						softkeyIcons = new Spritesheet("menu_softkey_icons", 39);
						eaLogo = Image.createImage("/ea_logo.png");
						eaLogoEyes = new Spritesheet("ea_logo_eyes", 15);
						tick();
						menu = new MenuScreen(this);
						menu.buildMenus();
					} else
					if(frameDelay == 2)
					{
						tick();
						fruitSheet = new Spritesheet("fruit", 27);
						lockArrows = new Spritesheet("lock_arrows", 35);
						Image image = loadRecoloredImage("lock_arrows", loadPalette(63));
						levelSelectArrows = new Spritesheet(image, 35);
						// Food animations 1 to 4 are copies of the first with palettes 22 to 25;
						// the selected one uses palette 26.
						for(int l = 1; l < foodSprites.length; l++)
						{
							tick();
							foodSprites[l] = foodSprites[0].copy();
							foodSprites[l].sprite.image = loadRecoloredImage("food", loadPalette(l + 21));
						}

						foodSpriteSelected = foodSprites[0].copy();
						foodSpriteSelected.sprite.image = loadRecoloredImage("food", loadPalette(26));
						foodSpriteSelected.setSequence(2);
						tick();
						loadEnemyStats();
					} else
					{
						if(frameDelay == 3)
						{
							tick();
							tick();
							bonesEffect = new Weapon(new Spritesheet("bones", 4), 4);
							tick();
						} else
						if(frameDelay == 5)
						{
							tick();
							editorBackground = Image.createImage("/editor_bg.png");
							Image.createImage("/background.png");

							tick();
							// With no forced locale and no saved language, the language menu
							// opens; otherwise the sound prompt does.
							if(bgmName == null && (world.language == null || world.language.compareTo("") == 0))
								menu.setMenu(menu.languageChoice);
							else
								menu.setMenu(menu.soundPromptMenu);
							buyDelay = -1L;
							upgradeAccumulator = 7;
							menu.layoutPanels();
							messageBox = new BannerBox(30, 3169400, 3764628);
							selectedItem = -1;
							// state, gameMode and lastState are all 0, so the first frame sees no
							// change; setGameState(0) is called directly instead.
							state = 0;
							gameMode = 0;
							lastState = 0;
							endLoading();
							setGameState(state);
							pendingFocus = -1;
						}
					}
				}
				catch(Exception exception) { }
				// Each pass does one step. An exception skips the rest of that step, but loading
				// still goes on.
				frameDelay++;
				continue; 
			}
			// While hidden, the loop only sleeps.
			if(paused)
			{
				try
				{
					Thread.sleep(40L);
					continue;
				}
				catch(Exception exception)
				{
					continue; 
				}
			}
			// frameDelta is the length of the previous pass: lastFrameTime still holds that pass's
			// start, and gameTime was made equal to the start of the pass before it. When it is
			// under 41 ms, this pass sleeps the difference.
			frameDelta = (int)(lastFrameTime - gameTime);
			lastFrameTime = System.currentTimeMillis();
			if(frameDelta < 41 && frameDelta > 0)
			{
				try
				{
					Thread.sleep(41 - frameDelta);
				}
				catch(Exception exception) { }
			}
			// gameTime now equals the start of the previous pass, so it trails the clock by one
			// pass.
			gameTime += frameDelta;
			if(pointerPhase >= 0)
			{
				int x = pointerX;
				int y = pointerY;
				int action = pointerPhase;
				pointerHandling:
				{
					// A touch during loading only cancels the player's walk toward a tap.
					if(animating)
					{
						if(player != null)
						{
							player.walkingToTap = false;
							player.tapPoint = null;
							player.pathStart = null;
						}
					} else
					{
						// touches on the soft key bar at the bottom of the screen
						if(softkeyBar != null && y > screenHeight - softkeyBar.getHeight() && pressY > screenHeight - softkeyBar.getHeight())
						{
							// Left corner: a release presses the left soft key (-6) and stops tap
							// walking.
							if(x < softkeyBar.getWidth() && pressX < softkeyBar.getWidth())
							{
								if(action == 2)
								{
									keyPressed(-6);
									if(player != null)
										player.walkingToTap = false;
								}
							} else
							if(x > screenWidth - softkeyBar.getWidth() && pressX > screenWidth - softkeyBar.getWidth())
							{
								if(action == 2)
								{
									keyPressed(-7);
									if(player != null)
										player.walkingToTap = false;
								}
								break pointerHandling;
							}
							// A touch in the bar that hits neither corner is dropped, except in
							// state 3 with leftSoftkeyIcon == 9: there no left soft key is shown, so a
							// touch in the bar, the left corner's too, goes on to the creature.
							if(leftSoftkeyIcon != 9 || state != 3)
								break pointerHandling;
						}
						switch(state)
						{
						// Menu of style 4: once menu.nextInputTime has passed and input is not
						// locked, any release acts as fire. Other menus get the raw touch.
						case 1: // '\001'
							if(menu != null)
								if(menu.currentMenu.style == 4 && !world.inputLocked && gameTime > menu.nextInputTime && action == 2)
								{
									keyPressed(getKeyCode(8));
									keyReleased(getKeyCode(8));
								} else
								{
									menu.pointerEvent(x, y, action);
								}
							break;

						case 2: // '\002'
							// Editor: a release while its message is showing closes the message
							// with fire.
							if(partEditor != null)
								if(partEditor.messageShown && action == 2)
								{
									keyPressed(getKeyCode(8));
									keyReleased(getKeyCode(8));
								} else
								{
									partEditor.handleTouch(x, y, action);
								}
							break;

						case 3: // '\003'
							// Demo message in style 1: a release acts as the left soft key when
							// its icon is 3, and as fire otherwise.
							if(demoMode && !showHelp && messageStyle == 1)
							{
								if(action == 2)
									if(leftSoftkeyIcon == 3)
									{
										keyPressed(-6);
										keyReleased(-6);
									} else
									{
										keyPressed(getKeyCode(8));
										keyReleased(getKeyCode(8));
									}
							} else
							if(player != null)
								player.onPointer(x, y, action);
							break;

						case 5: // '\005'
							// Message: a press arms holdingKey and only the release that follows
							// fires, so a release left over from before the message opened is
							// ignored.
							if(action == 2 && holdingKey)
							{
								keyPressed(getKeyCode(8));
								keyReleased(getKeyCode(8));
								holdingKey = false;
							} else
							if(action == 0)
								holdingKey = true;
							break;
						default:
							break;
						}
					}
				}
				// Only the latest touch is handled each frame; resetting pointerPhase stops it from
				// being replayed.
				pointerPhase = -1;
			}
			update(keyAction, System.currentTimeMillis(), frameDelta);
			if(!running)
				break;
			// State change: the old state's resources are released first, then setGameState sets
			// up the new one.
			if(state != gameMode)
			{
				// lastState records the state being left, which is where a message returns to.
				lastState = gameMode;
				int previousState = gameMode;
				// pendingFocus > -1 marks a pending focus change. A negative target is clamped to 0,
				// and pendingFocus is set back to -1 so it runs only once.
				if(pendingFocus > -1)
				{
					handleAction(currentFocus);
					currentFocus = pendingFocus;
					if(currentFocus < 0)
						currentFocus = 0;
					pendingFocus = -1;
				}
				// release what the state being left no longer needs
				switch(previousState)
				{
				case 0: // '\0'
					eaLogo = null;
					eaLogoEyes = null;
					break;

				case 2: // '\002'
					// Leaving the editor for anything but the menu drops it and reloads the
					// current level's tiles, which setGameState(2) had dropped.
					if(state != 1)
					{
						partEditor = null;
						System.gc();
						loadTileSet(GameData.levelFiles[currentLevel][0], null);
					}
					break;

				case 3: // '\003'
					// Leaving play for anything except a message (and not from a paused level)
					// resets the heal animation.
					if(!busy && state != 5)
						player.healSprite.currentTrack.reset();
					break;

				case 5: // '\005'
				{
					// messageId is a text index starting at 125, so messageId - 125 is the unlock slot;
					// 125 unlocks slot 0.
					world.messageShown[messageId - 125] = true;
					int nextText = -1;
					// Message 125 on the beach, once the splash has ended, is followed by message
					// 126 at the player.
					if(beachSplash != null && beachSplash.mode == 0 && messageId == 125)
					{
						showTextAt(126, ((Creature) player).position.curX >> 8, ((Creature) player).position.curY >> 8, 0);
						lastState = 3;
					}
					// Chained messages: closing one of these opens the next, with play as the
					// state to return to.
					if(messageId == 136)
						nextText = 137;
					else
					if(messageId == 137)
						nextText = 138;
					else
					if(messageId == 138)
						nextText = 139;
					else
					if(messageId == 141)
						nextText = 142;
					else
					if(messageId == 145)
						nextText = 146;
					else
					if(messageId == 151)
						nextText = 152;
					else
					if(messageId == 149)
						nextText = 150;
					else
					{
						// Closing 142 adds the time since timerStart to totalPlayTime. Closing 127
						// unlocks KeyHandler.extraPart[0] and shows its caption. The world is
						// flushed when it is not saved.
						if(messageId == 142)
							totalPlayTime += gameTime - timerStart;
						else
						if(messageId == 127)
						{
							unlockPart(KeyHandler.extraPart[0][0], KeyHandler.extraPart[0][1], currentLevel);
							boneShield.currentTrack.restart();
							rewardEnd = gameTime + 2000L;
							caption = (new StringBuffer(String.valueOf(strings[KeyHandler.extraPart[0][2]]))).append(": ").append(strings[KeyHandler.extraPart[0][3]]).toString();
							showResourceCount(3, 168, (screenHeight * 3) / 4);
						}
						if(!world.saved)
							world.flush();
					}
					// showCenteredText sets state 5 again, so the chain continues on the next
					// pass.
					if(nextText >= 0)
					{
						showCenteredText(nextText, 0);
						lastState = 3;
					}
					if(messageId == 127)
					{
						boneShield.currentTrack.restart();
						rewardEnd = gameTime + 2000L;
					}
					// Closing 155 starts 1.5 s of the poison effect and plays sound 6.
					if(messageId == 155)
					{
						player.cooldowns[0] = gameTime + 1500L;
						playSound(6, false);
					}
					break;
				}
				default:
					break;
				}
				setGameState(state);
			}
			// Recorded after any setup, so the next pass sees no change.
			gameMode = state;
			keyAction = 0;
			lastKeyCode = 0;
			// Layer masks per state. Play uses 196766 (0x3009E), which includes tiles and back
			// sprites (0x2), the HUD (0x8), actors and front sprites (0x10), soft keys (0x80) and
			// floating texts (0x10000).
			switch(state)
			{
			case 0: // '\0'
				paintLayers(graphics, 54);
				break;

			case 1: // '\001'
				// The menu over the editor draws 0x4C0 (editor, soft keys, menu); otherwise the
				// menu uses 0x496, the level, actors and soft keys under the menu.
				if(!loaded)
					paintLayers(graphics, 1152);
				else
				if(lastState == 2 && !menu.currentMenu.equals(menu.logoMenu))
				{
					if(lastState == 2)
						paintLayers(graphics, 1216);
				} else
				{
					paintLayers(graphics, 1174);
				}
				break;

			case 5: // '\005'
				// 4246 (0x1096) draws the level, actors and soft keys under the message layer
				// 0x1000.
				paintLayers(graphics, 4246);
				break;

			case 2: // '\002'
				paintLayers(graphics, 1441984);
				break;

			case 6: // '\006'
				paintLayers(graphics, 16902);
				break;

			case 3: // '\003'
				paintLayers(graphics, 196766);
				break;

			case 7: // '\007'
				paintLayers(graphics, 32768);
				break;

			case 4: // '\004'
				paintLayers(graphics, 8192);
				break;
			}
			// A focus change requested during this pass, for example by updateActors, is applied
			// after painting.
			if(pendingFocus > -1)
			{
				handleAction(currentFocus);
				currentFocus = pendingFocus;
				if(currentFocus < 0)
					currentFocus = 0;
				pendingFocus = -1;
			}
			// play the next queued sound once the player is free
			if(soundQueue.size() > 0 && !soundPlayer.isPlaying())
			{
				// One queued sound per pass, and only when nothing is playing.
				Object entry[] = (Object[])soundQueue.elementAt(0);
				Boolean loop = (Boolean)entry[1];
				playSound(((Integer)entry[0]).intValue(), loop.booleanValue());
				soundQueue.removeElementAt(0);
			}
			repaint();
			try
			{
				// A fixed 40 ms sleep on top of the frame pacing above.
				Thread.sleep(40L);
				Thread.yield();
			}
			catch(Exception exception) { }
			if(state == 3)
				playFrames++;
		} while(true);

		// After the loop: progress is saved, any pending platform request (menu.pendingName) is
		// made, sound is released and the MIDlet ends.
		world.flush();

		try {
			if(menu.pendingName != null)
			{
				midlet.platformRequest(menu.pendingName);
			}
		} catch(Exception exception1){}
		soundPlayer.release();
		midlet.notifyDestroyed();
	}

	/**
	 * Drawing is done by run() into the stored object; paint only records it.
	 */
	public final void paint(Graphics g)
	{
		this.graphics = g;
	}

    /**
     * Records the key for the next pass and tracks the unlockKeys sequence. Nothing is handled
     * here directly.
     */
    protected final void keyPressed(int keyCode)
    {
        if(0L > System.currentTimeMillis())
        {
            return;
        }
        else
        {
            lastKeyCode = keyCode;
            // Each key of unlockKeys must come within two seconds of the one before; a wrong or
            // late key starts the sequence again.
            long now = System.currentTimeMillis();
            if(keyCode != unlockKeys[cheatIndex] || now > cheatDeadline)
                cheatIndex = 0;
            if(keyCode == unlockKeys[cheatIndex])
            {
                cheatDeadline = now + 2000L;
                if(++cheatIndex == unlockKeys.length)
                {
                    cheatMatched = true;
                    cheatIndex = 0;
                }
            }
            // Digits, * and # set their own bits: digit n sets 0x80 << n, so '3' sets 0x400. Soft
            // keys -6/6 and -7/7 set 0x20000 and 0x40000. Other keys are mapped through
            // getGameAction.
            switch(keyCode)
            {
            case 48: // '0'
                pressedKeys |= 0x80;
                break;

            case 49: // '1'
                pressedKeys |= 0x100;
                break;

            case 50: // '2'
                pressedKeys |= 0x200;
                break;

            case 51: // '3'
                pressedKeys |= 0x400;
                break;

            case 52: // '4'
                pressedKeys |= 0x800;
                break;

            case 53: // '5'
                pressedKeys |= 0x1000;
                break;

            case 54: // '6'
                pressedKeys |= 0x2000;
                break;

            case 55: // '7'
                pressedKeys |= 0x4000;
                break;

            case 56: // '8'
                pressedKeys |= 0x8000;
                break;

            case 57: // '9'
                pressedKeys |= 0x10000;
                break;

            case 42: // '*'
                pressedKeys |= 0x80000;
                break;

            case 35: // '#'
                pressedKeys |= 0x100000;
                break;

            default:
                // A key that comes after another in the same frame keeps the first one for the
                // editor (a tap on its arc moves the cursor, then fires).
                previousKeyAction = keyAction;
                try
                {
                    // Canvas game actions: DOWN (6) sets 0x4, UP (1) sets 0x2, RIGHT (5) sets
                    // 0x10, LEFT (2) sets 0x8 and FIRE (8) sets 0x20.
                    switch(keyAction = getGameAction(keyCode))
                    {
                    case 6: // '\006'
                        pressedKeys |= 4;
                        break;

                    case 1: // '\001'
                        pressedKeys |= 2;
                        break;

                    case 5: // '\005'
                        pressedKeys |= 0x10;
                        break;

                    case 2: // '\002'
                        pressedKeys |= 8;
                        break;

                    case 8: // '\b'
                        pressedKeys |= 0x20;
                        break;

                    default:
                        break;
                    }
                }
                catch(Exception exception) { }
                break;

            case -6: // left soft key
            case 6: // '\006'
                pressedKeys |= 0x20000;
                break;

            case -7: // right soft key
            case 7: // '\007'
                pressedKeys |= 0x40000;
                break;
            }
            // keyAction keeps the game action, or the raw key code if no action is mapped. It is
            // passed to update and cleared each frame.
            if(keyAction == 0)
                keyAction = keyCode;
            return;
        }
    }

    //___________________________________________________________________________________________
    // Event Handling
    protected final void keyReleased(int keyCode) {
        // Each release passes consumeKey the same bit that keyPressed set for that key.
        long time = System.currentTimeMillis();
        if (0 > time) return;

        switch (keyCode) {
            // number keys
            case KEY_NUM0: consumeKey(128); return;
            case KEY_NUM1: consumeKey(256); return;
            case KEY_NUM2: consumeKey(512); return;
            case KEY_NUM3: consumeKey(1024); return;
            case KEY_NUM4: consumeKey(2048); return;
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

        // Any touch pushes touchActiveUntil two seconds into the future.
        touchActiveUntil = System.currentTimeMillis() + 2000;

        pressTime = System.currentTimeMillis();
        pointerDown = true;
        // pointerPhase records the touch phase: 0 after a press, 1 while dragging, 2 after a release.
        pointerPhase = 0;

        // current pointer position
        pointerX = pX;
        pointerY = pY;

        // acts as the starting point for all touch events
        pressX = pX;
        pressY = pY;
    }

    /**
     * Updates the current point and pushes touchActiveUntil ahead, as a press does.
     */
    protected final void pointerDragged(int pX, int pY) {

        touchActiveUntil = System.currentTimeMillis() + 2000;
        pointerX = pX;
        // absolute position
        pointerY = pY;

        // A drag counts only after a press, so stray drag events after a release leave pointerPhase at
        // 2.
        if (pointerDown)
            pointerPhase = 1;
    }

    /**
     * The release is recorded as phase 2, and run() handles it on its next pass.
     */
    protected final void pointerReleased(int pX, int pY) {

        pointerPhase = 2;

        // disable drag events until the next press
        pointerDown = false;
        pointerX = pX;

        // absolute position
        pointerY = pY;
    }

    //___________________________________________________________________________________________
    // Hide/Show

    protected final void hideNotify() {

        // Held keys are dropped, so none stays pressed while the display is hidden.
        pressedKeys = 0;

        // remember that the display was hidden
        if (!paused) {
            System.out.println("HideNotify()");
            // -1 tells showNotify to restart frame timing from gameTime.
            lastFrameTime = -1;
            paused = true;
        }

        // if sound player exists, pause
        if (soundPlayer != null) {
            System.out.println("Pause sounds");
            soundPlayer.pauseAll();
        }
    }

    /**
     * When the display returns during play, resumeLevel opens the pause menu. Frame timing
     * restarts, so the next frameDelta is 0 instead of the hidden time.
     */
    protected final void showNotify() {

        if (paused) {
            resumeLevel();
            System.out.println("ShowNotify()");
            if (lastFrameTime == -1)
                lastFrameTime = gameTime;
        }

        SoundPlayer sounds;
        // A sound requested while hidden now plays, looped.
        if (soundPlayer != null && world != null && world.soundEnabled && (sounds = soundPlayer).pendingSound != -1) {
            sounds.play(sounds.pendingSound, true);
            sounds.pendingSound = -1;
        }

        pressedKeys = 0;
        keyAction = 0;
        firedKeys = 0;

        // flag as in non paused state
        paused = false;
    }


    //___________________________________________________________________________________________
    // Sound Player Control

    final void playSound(int sound, boolean loop) {
        // Requests made while sound is off or the display is hidden are dropped, not queued.
        if (this.world.soundEnabled && !paused) {
            soundPlayer.play(sound, loop);
        }
    }

    /**
     * Puts play behind the pause menu by setting state 1.
     */
    private void resumeLevel() {
        // Only state 3 is left for the menu state 1, and not while the demo runs with messageStyle
        // 1. Level 14 and finished tutorials get the reduced menu.
        if (state == 3 && (!demoMode || messageStyle != 1)) {
            // Outside an encounter, the target is dropped.
            if (currentFocus == 0)
                ((Creature) player).target = null;
            if (currentLevel == 14 || world.firstVisit) {
                menu.setMenu(menu.reducedMenu);
            } else {
                menu.setMenu(menu.fullPauseMenu);
            }

            busy = true;
            menu.layoutPanels();
            state = 1;
        }
    }
    
    // -----------------------------------------------------------------------------------------
    // Vibrate

    final void vibrate() {
        // Vibrates for 500 ms when the setting is on.
        if (world.vibrateOn)
            Spore2.display.vibrate(500);
    }

    /**
     * Loads "/<name>.png" as a vertical strip of tiles and "/<name>.bin" as the map.
     */
    private void loadTileSet(String name, int[] palette) {
      
        try {
            tileImage = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
            InputStream resource = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".bin").toString());
            DataInputStream stream = new DataInputStream(resource);
            // read 2 bytes, are ignored
            stream.readByte();
            stream.readByte();

            // After two skipped bytes, the header gives tile size, columns and rows as shorts. The
            // cells follow row by row and are stored column first.
            tileSize = stream.readShort();
            tileSizeFixed = tileSize << 8;
            mapCols = stream.readShort();
            mapRows = stream.readShort();

            // tile indices
            tileMap = new short[mapCols][];
            for (int i = 0; i < mapCols; i++) {
                tileMap[i] = new short[mapRows];
                tick();
            }
            for (int j = 0; j < mapRows; j++) {
                for (int i = 0; i < mapCols; i++) {
                    tileMap[i][j] = stream.readShort();
                    tick();
                }
            }
            stream.close();

            mapWidthFixed = mapCols * tileSize << 8;
            mapHeightFixed = mapRows * tileSize << 8;
            // Ceiling division: 260 px over 16 px tiles is 16.25, so 17 rows.
            screenCols = screenWidth % tileSize == 0 ? screenWidth / tileSize :  screenWidth / tileSize + 1;
            screenRows = screenHeight % tileSize == 0 ? screenHeight / tileSize : screenHeight / tileSize + 1;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the level's placement file "/<levelFile>.plc" into sprites. For each sprite it fills
     * the path lists, interaction list, layers and images, and it measures levelWidth and
     * levelHeight.
     */
    private void loadEntities(String levelFile) {

        poofedSprite = null;
        levelWidth = levelHeight = 0;

        SpriteData huskSprites = null;
        SpriteData huskShadowSprites = null;
        SpriteData quicksandSprites = null;

        Spritesheet animSheet = null;
        imageStacks = null;
        try {
            InputStream is = midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(levelFile).append(".plc").toString());
            DataInputStream dataInputStream = new DataInputStream(is);

            // entity data columns
            byte entityDataColumns = dataInputStream.readByte();

            // entity data
            int entityDataRows;
            // Templates: a kind byte, then x offset, y offset and size. Kind 0 has a separate
            // height and forms a box; any other kind halves its size, which placeActor uses as a
            // radius.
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
            // The 30 lists are indexed by effect code minus 30, with a few codes mapped elsewhere
            // below.
            pathLists = new Vector[30];
            for (int i = 0; i < pathLists.length; i++) {
                pathLists[i] = new Vector();
                tick();
            }

            pendingEvents = new Vector();

            // Level groups 2 to 4, 5 to 7 and 11 to 13 each load their own effect or husk sheets.
            if (currentLevel >= 2 && currentLevel <= 4) {
                animSheet = poisonSheet;
            } else if (currentLevel >= 5 && currentLevel <= 7) {

                Image image = Image.createImage("/gascloud.png");
                animSheet = new Spritesheet(image, 28);

            } else if (currentLevel >= 11 && currentLevel <= 13) {
                huskSprites = new SpriteData("husk", 32);
                huskShadowSprites = new SpriteData("husk_shadow", 33);
                quicksandSprites = new SpriteData("quicksand", 100);
            }

            bossSprite = null;
            // frameImages rows cover image ids 0 to 199, with one column per palette variant plus
            // column 0.
            frameImages = new Image[200][];
            for (int i = 0; i < frameImages.length; i++)
                frameImages[i] = new Image[entityDataColumns + 1];

            sprites = new Sprite[numSprites];
            // Stack image ids per stack index; effect codes 1 to 6 select these through data[9].
            imageStacks = new short[7][];
            if (currentLevel >= 2 && currentLevel <= 4 || currentLevel == 15) {
                imageStacks[1] = new short[] {14, 15, 16, 17};
                imageStacks[3] = new short[] {31, 32, 33, 34};
            }

            if (currentLevel >= 8 && currentLevel <= 10 || currentLevel == 18)
                imageStacks[5] = new short[] { 46, 47, 48 };

            if (currentLevel >= 11 && currentLevel <= 13 || currentLevel == 17)
                imageStacks[4] = new short[] { 65, 66, 67, 68 };

            if (currentLevel >= 5 && currentLevel <= 7 || currentLevel == 15)
                imageStacks[6] = new short[] { 83, 84, 85 };

            for (int i = 1; i < imageStacks.length; i++) {
                if (imageStacks[i] != null) {
                    for (int j = 0; j < imageStacks[i].length; j++) {
                        frameImages[imageStacks[i][j]][0] = loadImage(imageStacks[i][j]);
                        tick();
                    }
                }
            }

            // Per sprite: varint position and template, a skipped byte, then effect code, palette
            // variant and two flag bytes.
            for (int i = 0; i < sprites.length; i++) {

                Sprite obj = new Sprite();

                // starting position
                short posX = obj.data[5] = (short) readVarInt(dataInputStream);
                short posY = obj.data[6] = (short) readVarInt(dataInputStream);

                obj.data[7] = (short) readVarInt(dataInputStream);
                dataInputStream.readByte();

                // effect index
                obj.data[10] = (short) dataInputStream.readByte();

                // spritesheet index
                obj.data[8] = (short) dataInputStream.readByte();

                int placementFlags = (int) dataInputStream.readUnsignedByte();
                int transformFlags = (int) dataInputStream.readUnsignedByte();

                // flags[0] puts the sprite on the back layer. Placement bit 2 means no image is
                // loaded for it. transform takes bits 1 to 3 of the second byte.
                obj.flags[0] = (placementFlags & 1) != 0;
                obj.flags[1] = (transformFlags & 1) != 0;
                boolean noImage = (placementFlags & 2) != 0;

                // transform mirror/flip/none
                obj.transform = transformFlags >> 1 & 7;

                // sprite metrics
                obj.data[0] = entityData[obj.data[7]][0];
                // The collision box origin is the position plus the template offset.
                obj.data[1] = (short) (posX + entityData[obj.data[7]][1]);
                obj.data[2] = (short) (posY + entityData[obj.data[7]][2]);
                obj.data[3] = entityData[obj.data[7]][3];
                obj.data[4] = entityData[obj.data[7]][4];

                // levelWidth and levelHeight end up as the furthest right and bottom edges reached
                // by any entity.
                if (obj.data[1] + obj.data[3] >= levelWidth)
                    levelWidth = obj.data[1] + obj.data[3];
                if (obj.data[2] + obj.data[4] >= levelHeight)
                    levelHeight = obj.data[2] + obj.data[4];

                // An entry in openedBarriers that matches level, effect and start position marks the
                // object with flags[4]. The flag then keeps it out of eventList.
                if (obj.data[10] == 111 || obj.data[10] == 122 || obj.data[10] == 103) {
                    for (int q = 0; q < world.openedBarriers.size(); q++) {
                        int[] key = (int[]) world.openedBarriers.elementAt(q);
                        if (currentLevel == key[0] &&
                                obj.data[10] == key[1] &&
                                obj.data[5] == key[2] &&
                                obj.data[6] == key[3]) {
                            obj.flags[4] = true;
                        }
                    }
                }
                // Collectibles 13 to 25 map through slotTable; one that is already unlocked is
                // hidden.
                if (obj.data[10] >= 13 && obj.data[10] <= 25) {
                    obj.effect = bonesEffect;
                    int collectible = obj.data[10] - 13;
                    if (world.unlockedParts[slotTable[collectible][0]][slotTable[collectible][1] + 1] == 1) {
                        obj.flags[4] = true;
                    }
                } else if (obj.data[10] == 103 || obj.data[10] == 105) {
                    // Codes 103 and 105 animate, each starting at frame (sprite index mod track
                    // length), so neighbouring sprites are out of step.
                    if (obj.data[10] == 103)
                        obj.effect = new Weapon(animSheet, 67);
                    else
                        obj.effect = new Weapon(animSheet, 18);

                    obj.effect.currentTrack.replay();
                    obj.effect.currentTrack.step = i % obj.effect.currentTrack.frames.length;
                } else if (obj.data[10] == 117) {
                    obj.animator = new Animation(quicksandSprites, 69);
                    obj.animator.setSequenceModeDelay(0, 2, 140);
                    obj.animator.frame = i % obj.animator.frameCount;
                } else if (obj.data[10] == 52) {
                    // Code 52 shows its tail only while levelCounts[15][4] is 0; otherwise it is
                    // hidden.
                    if (world.levelCounts[15][4] == 0) {
                        obj.effect = new Weapon(new Spritesheet("exploder_tail", 20), 13);
                        obj.effect.currentTrack.replay();
                        obj.effect.currentTrack.step = i % obj.effect.currentTrack.frames.length;
                    } else {
                        obj.flags[4] = true;
                    }
                } else if (obj.data[10] == 112 && world.weaponEquipped) {
                    // With a weapon equipped, code 112 is hidden and code 113 burns with a fire
                    // animation outside level 14. Both keep their image loaded.
                    frameImages[obj.data[7]][obj.data[8] + 1] = loadImage(obj.data[7]);
                    obj.flags[4] = true;
                } else if (currentLevel != 14 && obj.data[10] == 113 && world.weaponEquipped) {
                    SpriteData fireSprites = new SpriteData("fire", 22);
                    obj.animator = new Animation(fireSprites, 15);
                    obj.animator.setSequenceModeDelay(0, 2, 140);
                    obj.animator.frame = i % obj.animator.frameCount;
                    frameImages[obj.data[7]][obj.data[8] + 1] = loadImage(obj.data[7]);
                } else if (!noImage && frameImages[obj.data[7]][obj.data[8] + 1] == null) {

                    // Otherwise each id and variant is loaded once: variant -1 is plain (id 100
                    // has no image, and drawLayer paints it as a black square), and other variants
                    // are recoloured with that entry of /110.bin.
                    if (obj.data[8] == -1) {
                        if (obj.data[7] != 100) {
                            frameImages[obj.data[7]][obj.data[8] + 1] = loadImage(obj.data[7]);
                        }
                    } else {
                        Image[] images = frameImages[obj.data[7]];
                        int slot = obj.data[8] + 1;
                        short spriteId = obj.data[7];
                        short spriteVariant = obj.data[8];
                        int[] recolor = readPalette(new StringBuffer().append("/").append(110).append(".bin").toString(), spriteVariant);
                        short id = spriteId;
                        Image image;
                        if (recolor == null) {
                            if ((image = loadImage(id)) == null) {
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
                obj.image = frameImages[obj.data[7]][obj.data[8] + 1];

                // On level 14, code 113 sprites are the path points that kind 0 faces.
                if (currentLevel == 14 && obj.data[10] == 113) {
                    pathLists[0].addElement(obj);
                }

                // Transformed sprites get their box origin recomputed from the transformed
                // template corners. For boxes, the smaller of two opposite corners gives the
                // top-left.
                if (obj.transform != 0) {
                    // make relative to starting position
                    short sx = entityData[obj.data[7]][1];
                    short sy = entityData[obj.data[7]][2];
                    short sw = entityData[obj.data[7]][3];
                    short sh = entityData[obj.data[7]][4];

                    int width = obj.image.getWidth();
                    int height = obj.image.getHeight();
                    if (obj.data[0] == 0) {
                        Mover corner1 = Mover.pickCorner(sx, sy, width, height, obj.transform);
                        Mover corner2 = Mover.pickCorner(sx + sw, sy + sh, width, height, obj.transform);

                        // adjust top-left origin
                        obj.data[1] = (short) (posX + Math.min(roundDiv256(corner1.curX), roundDiv256(corner2.curX)));
                        obj.data[2] = (short) (posY + Math.min(roundDiv256(corner1.curY), roundDiv256(corner2.curY)));
                    } else {
                        Mover corner1 = Mover.pickCorner(sx, sy, width, height, obj.transform);
                        obj.data[1] = (short) (posX + roundDiv256(corner1.curX));
                        obj.data[2] = (short) (posY + roundDiv256(corner1.curY));
                    }
                }

                // Transforms 4 to 7 exchange box width and height, as drawLayer also assumes.
                if (obj.data[0] == 0) {

                    // swap w/ h for the frame
                    switch (obj.transform) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            short t = obj.data[3];
                            obj.data[3] = obj.data[4];
                            obj.data[4] = t;
                    }

                }

                // object traits == button type
                if (obj.data[10] >= 1 && obj.data[10] <= 6) {
                    // Codes 1 to 6 become stack indexes for drawLayer.
                    obj.data[9] = obj.data[10];
                } else if (obj.data[10] >= 30 && obj.data[10] <= 59) {
                    // Codes 30 to 59 feed pathLists at code minus 30, with these exceptions: 40
                    // and 43 go to list 4, 46 goes to list 3, and 51 and 39 are handled
                    // separately.
                    if (obj.data[10] == 40 || obj.data[10] == 43) {
                        pathLists[4].addElement(obj);
                    } else if (obj.data[10] == 51) {
                        // Code 51 in play adds an aim point at the sprite's bottom centre, unless
                        // this is level 18 and its counter 4 is above 0. aimRange becomes the
                        // image width plus 25.
                        if (state == 3 && !busy) {
                            Mover pos = new Mover(obj.data[5], obj.data[6]);
                            Mover pos2 = pos;

                            // center horizontally
                            pos.curX += obj.image.getWidth() >> 1 << 8;

                            pos2.curY += obj.image.getHeight() << 8;
                            
                            if (world.levelCounts[18][4] <= 0 || currentLevel != 18)
                                pendingEvents.addElement(pos2);

                            // range
                            aimRange = frameImages[obj.data[7]][obj.data[8] + 1].getWidth() + Math.max(15, 25);
                        }
                    } else if (obj.data[10] == 39) {
                        // Code 39 gets an animator and a shadow. It starts in mode 1 with a 2000
                        // ms timer and a start frame staggered by sprite index.
                        obj.animator = new Animation(huskSprites, 20);
                        obj.shadow = new Animation(huskShadowSprites, 21);

                        obj.animator.setSequenceModeDelay(1, 2, 140);                        
                        obj.animator.frame = i % obj.animator.frameCount;

                        obj.mode = 1;
                        obj.timer = 2000;
                    } else {
                        int pathIndex;
                        if ((pathIndex = obj.data[10] - 30) == 16) {
                            pathLists[3].addElement(obj);
                        } else {
                            pathLists[pathIndex].addElement(obj);
                        }

                        if (obj.data[10] == 35) {
                            obj.flags[4] = true;
                        }
                    }
                }

                // interaction flag
                if (!obj.flags[1] && !obj.flags[4] || obj.data[10] == 30) {
                    eventList.addElement(obj);
                }

                if (obj.flags[0]) {
                    backLayer.addElement(obj);
                } else {
                    frontLayer.addElement(obj);
                }

                sprites[i] = obj;
                tick();

            }
            dataInputStream.close();

        } catch (Exception exception) {
        }
    }

    // Positions are 24.8 fixed point.
    private void drawLayer(Graphics g, boolean isFrontLayer)
    {
        
        // true draws frontLayer, false draws backLayer.
        Vector v = (isFrontLayer)
            ? frontLayer
            : backLayer;
        
        // Hidden sprites (flags[4]) are skipped. flags[2] is cleared for every sprite visited.
        for(int i = 0; i < v.size(); i++)
        {
            Sprite s = (Sprite)v.elementAt(i);
            
            if(s.flags[4])
            {
                s.flags[2] = false;
                continue;
            }
            
            // A negative data[9] marks a plain sprite; zero or more indexes imageStacks and
            // selects the layered parallax path below.
            if(s.data[9] < 0)
            {
                int x = s.data[5];
                int y = s.data[6];
                
                // World to screen pixels through fixed point: x = ((data[5] << 8) - camera.curX)
                // >> 8.
                x = (x << 8);
                x -= camera.curX;
                
                x = (x >> 8);
                y = (y << 8);
                y -= camera.curY;
                
                y = (y >> 8);
                
                // Image id 100 is drawn as a 120 px black square.
                if(s.data[7] == 100)
                {
                    g.setColor(0);
                    g.fillRect(x, y, 120, 120);
                    continue;
                }
                else
                {
                    // Size comes from the animator first, then the image, then frame 0 of the
                    // effect sheet; the culling test and the poof overlay both use it.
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
                    
                    if(s.transform >= 4)
                    {
                        //swap
                        int temp = w;
                        w = h;
                        h = temp;
                    }
                    
                    // The poofed sprite is always processed even off screen, so its activation
                    // sequence still finishes.
                    if((x + w >= 0 && x <= screenWidth) &&
                       (y + h >= 0 && y <= screenHeight) || s.equals(poofedSprite))
                    {
                        if(s.animator != null)
                        {
                            final boolean advanceAnim = true;
                            // Quicksand (117) and fire (113) animate only when no menu is up.
                            if(s.data[10] == 117 || s.data[10] == 113)
                            {
                                if(!busy)
                                {
                                    s.animator.update(gameTime, !advanceAnim);
                                }
                                
                            }
                            else
                            if(s.data[10] == 39)
                            {
                                // Husk (39): its timer counts down by frameDelta. It opens when
                                // the player is within half a screen plus half its width plus the
                                // player's range, and no social encounter is running; with stat 3
                                // at 6 it also waits for timers[7].
                                if(!busy)
                                {
                                    if(player != null)
                                    {
                                        s.animator.update(gameTime, !advanceAnim);
                                        s.timer = Math.max(s.timer - frameDelta, 0);
                                        int playerDistance = approxDistance(s.data[5], s.data[6], ((Creature)player).position.curX >> 8, ((Creature)player).position.curY >> 8);
                                        boolean playerInEvent = playerDistance < (s.animator.width >> 1) + player.range + (screenWidth >> 1);
                                        
                                        if(s.mode == 1 && s.timer <= 0 && !s.flags[3] && playerInEvent && ((player.statLevels[3] != 6 || gameTime >= player.timers[7]) && (currentFocus != 1)))
                                        {
                                            s.animator.setSequenceMode(0, 1);
                                            s.timer = 2000;
                                        }
                                        
                                        // Spawn three chargers once.
                                        if(s.mode == 1 && s.animator.sequence == 0 && s.animator.frame == s.animator.lastFrame && !s.flags[3])
                                        {
                                            s.flags[3] = true;
                                            for( int n = 0; n < 3; n++)
                                            {
                                                Creature charger = new Monster(this, s.data[5] + (s.animator.width >> 1), s.data[6] + (s.animator.height >> 1), 9, enemyCharger, 1);
                                                // Headings 0, 85 and 170 spread the three chargers
                                                // about a full turn.
                                                charger.heading = charger.targetHeading = n * 85;
                                                charger.lastPosition.setPosition(charger.position);
                                                charger.aggressive = true;
                                                actors.addElement(charger);
                                            }
                                        }
                                        
                                        if(currentFocus != 1)
                                        {
                                            if(s.animator.sequence == 0 && s.animator.frame == s.animator.lastFrame && s.animator.step == 1 && s.timer <= 0 && !s.flags[2])
                                            {
                                                s.animator.step = -1;
                                                s.animator.lastFrame = 0;
                                                s.animator.step = 1;
                                            }
                                        }
                                        
                                        // After playing backward to its end, mode drops to 0 and
                                        // sequence 1 loops with the timer at 2000.
                                        if(s.animator.step == -1 && s.animator.frame == s.animator.lastFrame)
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
                                
                                // The shadow follows the husk's sequence and frame and is drawn
                                // first.
                                s.shadow.sequence = s.animator.sequence;
                                s.shadow.drawFrame(g, x, y, s.animator.frame, 0, 20, 4);
                            }
                            else
                            {
                                // Other animators step through their sequences; sequence 0 runs
                                // with a 1200 ms delay and the others with 100 ms.
                                s.animator.update(gameTime, !advanceAnim);
                                
                                if(s.animator.frame == s.animator.lastFrame)
                                {
                                    s.animator.setSequenceMode((s.animator.sequence + 1) % s.animator.seqCount, 1);
                                    s.animator.delay = (s.animator.sequence == 0) ? 1200 : 100;
                                }
                            }
                            
                            s.animator.drawFrame(g, x, y, s.animator.frame, 0, 20, 4);
                            
                            // In mode 2, the effect plays at the centre once sequence 0 is on its
                            // last frame.
                            if(s.mode == 2 && s.animator.sequence == 0 && s.animator.frame == s.animator.lastFrame)
                            {
                                s.effect.update(frameDelta);
                                s.effect.position.curX = (x << 8)+ ((s.animator.width >> 1) << 8);
                                s.effect.position.curY = (y << 8)+ ((s.animator.height >> 1) << 8);
                                s.effect.draw(g, 3, -1);
                            }
                        }
                        else if(s.effect == null)
                        {
                            Image _i = s.image;
                            int _w = _i.getWidth();
                            int _h = _i.getHeight();
                            
                            // Codes 123 to 125 fill a column in colour 0x305073 from 52 px below
                            // their top down to the screen height, each with its own offset and
                            // width.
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
                            // Effects pause while a menu is up.
                            if(!busy)
                            {
                                s.effect.update(frameDelta);
                            }
                            
                            s.effect.position.curX = (x << 8);
                            s.effect.position.curY = (y << 8);
                            
                            s.effect.draw(g, 20, -1);
                        }
                        
                        if(poofedSprite != null)
                        {
                            if(s.equals(poofedSprite))
                            {
                                // While the poofEffect animation plays, it is drawn three times:
                                // centred, and 10 px up-left and up-right.
                                if(poofEffect.currentTrack.playing)
                                {
                                    poofEffect.update( frameDelta );
                                    poofEffect.position.curX = ((x + (w >> 1) - 10) << 8);
                                    poofEffect.position.curY = ((y + (h >> 1) - 10) << 8);
                                    poofEffect.draw(g, 3, -1);

                                    poofEffect.position.curX = ((x + (w >> 1)) << 8);
                                    poofEffect.position.curY = ((y + (h >> 1)) << 8);
                                    poofEffect.draw(g, 3, -1);

                                    poofEffect.position.curX = ((x + (w >> 1) + 10) << 8);
                                    poofEffect.position.curY = ((y + (h >> 1) - 10) << 8);
                                    poofEffect.draw(g, 3, -1);
                                }
                                else
                                {
                                    // When the animation ends the poofed sprite is consumed,
                                    // except type 113, which stays live.
                                    if(s.data[10] != 113)
                                    {
                                        s.flags[4] = true;
                                        
                                        // Opened barriers (111 and 122) are recorded in
                                        // world.openedBarriers as {level, code, x, y};
                                        // loadEntities matches these entries to keep them hidden.
                                        if(s.data[10] == 111 || s.data[10] == 122)
                                        {
                                            //Add it to the active list.
                                            int[] data = new int[4];

                                            data[0] = currentLevel;
                                            data[1] = s.data[10];
                                            data[2] = s.data[5];
                                            data[3] = s.data[6];

                                            world.openedBarriers.addElement(data);
                                            
                                            if(s.data[10] == 122)
                                            {
                                                // Type 122 also consumes the nearest live type-103
                                                // sprite. If none exists, nearest stays null and
                                                // the next access throws.
                                                int minDist = Integer.MAX_VALUE;
                                                Sprite nearest = null;
                                                for(int j = 0; j < sprites.length; j++)
                                                {
                                                    Sprite other = sprites[j];

                                                    if(other.data[10] == 103 && !other.flags[4])
                                                    {
                                                        int dist = approxDistance(s.data[5], s.data[6], other.data[5], other.data[6]);

                                                        if(dist < minDist)
                                                        {
                                                            nearest = other;
                                                            minDist = dist;
                                                        }
                                                    }
                                                }

                                                nearest.flags[4] = true;
                                                //Add it to the active list.
                                                int[] nearestEntry = new int[4];

                                                nearestEntry[0] = currentLevel;
                                                nearestEntry[1] = nearest.data[10];
                                                nearestEntry[2] = nearest.data[5];
                                                nearestEntry[3] = nearest.data[6];

                                                world.openedBarriers.addElement(nearestEntry);
                                            }
                                        }
                                    }

                                    // poofedSprite is cleared in every branch once the animation has
                                    // ended, so this runs only once per activation.
                                    poofedSprite = null;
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
                // Stacked sprite: the base image is drawn at its centre, and each higher layer is
                // shifted away from the screen centre to suggest depth.
                int originX = s.data[5];
                int originY = s.data[6];
                
                // imageStacks[z] lists frame indexes: entry 0 is the base image, and later
                // entries are stacked layers that shift with depth.
                short[] tiles = imageStacks[s.data[9]];
                int z = s.data[9];
                
                int width = frameImages[tiles[0]][0].getWidth();
                int height = frameImages[tiles[0]][0].getHeight();
                
                int x = (originX << 8);
                x -= camera.curX;
                
                x += (width >> 1) << 8;
                
                int y = (originY << 8);
                y -= camera.curY;
                
                y += (height >> 1) << 8;
                
                int drawX = (x >> 8);
                int drawY = (y >> 8);
                
                if((drawX + (width >> 1)) >= 0 && (drawX - (width >> 1)) <= screenWidth &&
                   (drawY + (height >> 1)) >= 0 && (drawY - (height >> 1)) <= screenHeight)
                {
                    g.drawImage(frameImages[tiles[0]][0], drawX, drawY, 3);

                    int stackWidth = 0;
                    int stackHeight = 0;
                    // fraction = −(offset from screen centre / half screen), with 8 fractional
                    // bits. A centre at x 180 on a 240 px screen gives −(60/120)·256 = −128.
                    int fractionY = ((y - ((screenHeight >> 1) << 8)) << 8) / ((screenHeight >> 1) << 8);
                    fractionY = -fractionY;

                    int fractionX = ((x - ((screenWidth >> 1) << 8)) << 8) / ((screenWidth >> 1) << 8);
                    fractionX = -fractionX;

                    for( int level = 1; level < tiles.length; level++)
                    {
                        int scale = GameData.scales[z];

                        stackWidth += (frameImages[tiles[level]][0].getWidth() << 8) * scale >> 8;
                        scale = GameData.scales[z];

                        stackHeight += (frameImages[tiles[level]][0].getHeight() << 8) * scale >> 8;

                        // Example: stackWidth 20 px (5120) and fraction −128 give shiftX −2560, so
                        // the layer is drawn 10 px further right, away from the centre. Higher
                        // layers add their size and shift more.
                        int shiftX = stackWidth * fractionX >> 8;
                        int shiftY = stackHeight * fractionY >> 8;

                        g.drawImage(frameImages[tiles[level]][0],
                                drawX - (shiftX >> 8),
                                drawY - (shiftY >> 8),
                                3);
                    }
                }
            }
            
            s.flags[2] = false;
        }
       
        
        // A boss sprite that has not spawned yet gets lock arrows around its centre.
        if(bossSprite != null)
        {
            if(bossSprite.data[10] != 30 || currentFocus <= 0)
            {
                if(!bossSpawned)
                {
                    int x = bossSprite.data[5] - (camera.curX >> 8);
                    int y = bossSprite.data[6] - (camera.curY >> 8);
                    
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

                    drawOrbit(g, lockArrows, Math.max(w, h) >> 1, x + (w >> 1), y + (h >> 1));
                }
            }
        }
        
    }
    
    /**
     * startType > 0 places the player at the centre of the first sprite of that type; otherwise x
     * and y are pixel coordinates. tick() runs between heavy loads.
     */
    final void loadLevel(int id, int startType, int x, int y)
    {
        // Keeps the loading screen moving before the old level is cleared.
        tick();
        
        // The old level's data is dropped first, so its memory can be reclaimed before the new
        // level loads.
        tileMap = null;
        beachSplash = null;
        activeBoss = null;
        frameImages = null;
        tileImage = null;
        sprites = null;
        bossSprite = null;
        
        slimeTrail = null;
        spikeAttacks = null;
        
        eventList.removeAllElements();
        backLayer.removeAllElements();
        frontLayer.removeAllElements();
        
        // lastLevel is read before currentLevel changes and passed later to tryUnlock.
        int previousLevel = lastLevel;
        
        currentLevel = id;
        
        currentFocus = 0;
        
        // Only the player may survive as followedCreature across levels; any other actor belonged to
        // the old actor list.
        if(followedCreature != null)
        {
            if(followedCreature != player)
            {
                followedCreature = null;
            }
        }
        
        if(actors != null)
        {
            actors.removeAllElements();
        }
        
        // Enemy animations are dropped; spawnEnemies and the group code below reload the ones the
        // new level needs.
        enemySlug = null;
        enemySpider = null;
        enemyExplonest = null;
        enemyExploder = null;
        dirtMoundSprite = null;
        enemyChomp = null;
        enemyCharger = null;
        enemyIceWorm = null;
        enemyAmbush = null;
        enemyRocktopus = null;
        enemyChargerBoss = null;
        enemySally = null;
        aimAnim = null;
        rockTentacleSprites = null;
        poisonFruitSheet = null;
        rockTossImage = null;
        spikeAttackSheet = null;
        recoloredBoom = null;
        wormSpitSheet = null;
        rockToss = null;
        arcticChillFrame0 = null;
        arcticChillFrame45 = null;
        
        actors = new Vector();
        camera = new Mover(0, 0);
        
        bossSpawned = false;
        // Sprites and path lists must exist before spawnEnemies runs.
        loadEntities(GameData.levelFiles[id][1]);
                
        try
        {
            Image egg = null; 
            
           // Group 2 to 4: egg, spike attack sheet, spike enemy with palette 91 + (id − 2) (level
           // 3 uses 92), and two spike missiles.
           if(id >= 2 && id <= 4)
            {
                egg = loadRecoloredImage("egg_anim", loadPalette(89));
                
                tick();
                
                tick();
                spikeAttackSheet = new Spritesheet("spike_attack", 113);
                SpriteData sprData = new SpriteData("spike", loadPalette(91 + (id - 2)), 112);		
                enemySpike = new Animation(sprData, 79);
                spikeAttacks = new Missile[2];
                for( int i = 0; i < spikeAttacks.length; i++)
                {
                    spikeAttacks[i] = new Missile(this, 0, 0, 4, 0);
                }
            }
            else if(id >= 5 && id <= 7)
            {
                // Group 5 to 7: spider with palette 94 + (id − 5), poison fruit, and the arctic
                // chill frames.
                egg = loadRecoloredImage("egg_anim", loadPalette(88));
                
                 tick();
                
                
                SpriteData sprData = new SpriteData("spider", loadPalette(89 + 5 + (id - 5)), 111);		
                enemySpider = new Animation(sprData, 78);
                tick();
                
                Image fruits = loadRecoloredImage("fruit", loadPalette(65));
                poisonFruitSheet = new Spritesheet(fruits, 27);
                arcticChillFrame0 = Image.createImage("/arcticchill0.png");
                arcticChillFrame45 = Image.createImage("/arcticchill45.png");
            }
            else if(id >= 11 && id <= 13)
            {
                // Group 11 to 13: sally with palette 100 + (id − 11). Chargers, the recoloured
                // boom, dirt mounds and the 16 slime Cursors load only once a player exists.
                egg = loadRecoloredImage("egg_anim", loadPalette(64));
                
                tick();
                
                if(player != null)
                {
                    enemyCharger = new Animation("charger", 10, 7);
                    Image boom = loadRecoloredImage("boom", loadPalette(87));
                    recoloredBoom = new Weapon(new Spritesheet(boom, 6), 6);
                }
                tick();		
                SpriteData sprData = new SpriteData("sally", loadPalette(100 + (id - 11)), 104);		
                enemySally = new Animation(sprData, 73);
                
                
                if(player != null)
                {
                    dirtMoundSprite = new Spritesheet("dirt_mound_strip", 13);
                    
                    slimeTrail = new Cursor[16];
                    nextSlime = 0;
                    for(int i = 0; i < slimeTrail.length; i++)
                    {
                        slimeTrail[i] = new Cursor(this);
                    }
                }
            }
            else if(id >= 8 && id <= 10)
            {
                // Group 8 to 10: rock toss, tentacle aim animation, a missile, chomp with palette
                // 97 + (id − 8), and fireballs. Level 18 gets the rock toss set only, and level 16
                // poison fruit only.
                egg = loadRecoloredImage("egg_anim", loadPalette(90));
                tick();
                rockTossImage = Image.createImage("/rock_toss.png");				
                rockTentacleSprites = new SpriteData("rock_tentacle", 103);
                aimAnim = new Animation(rockTentacleSprites, 72);
                rockToss = 	new Missile(this, 0, 0, 3, 0);
                tick();
                SpriteData ss = new SpriteData("chomp", loadPalette(90 + 7 + (id - 8)), 12);
                enemyChomp = new Animation(ss, 9);
                fireballSprite = new Spritesheet("fireball", 23);
                
            }else if (id == 18){
                
                rockTossImage = Image.createImage("/rock_toss.png");				
                rockTentacleSprites = new SpriteData("rock_tentacle", 103);
                aimAnim = new Animation(rockTentacleSprites, 72);
                rockToss = 	new Missile(this, 0, 0, 3, 0);
                
            }else if (id == 16){
                
                Image paniFruits = loadRecoloredImage("fruit", loadPalette(65));
                poisonFruitSheet = new Spritesheet(paniFruits, 27);
                
            }
            
            
            if(egg != null)
            {
                eggSprite = new Spritesheet(egg, 18);
            }
            
            tick();
            
            loadTileSet(GameData.levelFiles[id][0], null);
            
            tick();
            
            if(player != null)
            {
                player.reset(false);
                // range is half the larger side of the first torso frame.
                player.range =
                    Math.max(torso.sheet.frameWidths[0] >> 1, torso.sheet.frameHeights[0] >> 1);
                
                
                ((Creature) player).position.curY = ((Creature) player).position.curX =
                    Integer.MAX_VALUE;
                
                // Player and camera are parked at Integer.MAX_VALUE while spawnEnemies places
                // actors, and the player is positioned afterwards.
                this.camera.curY = this.camera.curX = Integer.MAX_VALUE;
                
                ((Creature) player).lastPosition.setPosition(((Creature) player).position);
               
                player.targetDistance = Integer.MAX_VALUE;
                
                // In play, or when paused under the menu, the player joins actors, the camera
                // follows it, and the level is marked visited.
                if(state == 3 || busy)
                {
                    actors.addElement(player);
                    followedCreature = player;
                    
                     this.world.visitedLevels[this.currentLevel] = true;
                }
            }
            
            spawnEnemies(id);
            
            if(player != null)
            {
                // A startType above 0 uses the first sprite with that effect code. If none is
                // found, the player goes to twice the screen size.
                if(startType > 0)
                {
                    boolean found = false;
                    for(int i = 0; i < sprites.length; i++)
                    {
                        Sprite s = sprites[i];
                        
                        if(s.data[10] == startType)
                        {
                            found = true;
                            
                            x = s.data[5] + (s.image.getWidth() >> 1);
                            y = s.data[6] + (s.image.getHeight() >> 1);
                            
                            x <<= 8;
                            y <<= 8;
                            
                            ((Creature) player).position.curX = x;
                            ((Creature) player).position.curY = y;
                            
                            break;
                            
                        }
                    }
                    
                    if(!found)
                    {
                        ((Creature) player).position.curX = (screenWidth << 1) << 8;
                        ((Creature) player).position.curY = (screenHeight << 1) << 8;
                    }
                }
                else
                {
                    ((Creature) player).position.curX = x << 8;
                    ((Creature) player).position.curY = y << 8;
                }
            }
            
            // The splash plays once, on a first visit to level 0.
            if(id == 0 && this.world.firstVisit)
            {
                beachSplash = new Animation("beach_splash", 3, 3);
                
                beachSplash.setSequenceModeDelay(0, 1, 120);
                beachSplash.loopsLeft = 1;
                
                hasBeachSplash = true;
            }
            else
            {
                hasBeachSplash = false;
            }
            
            // Outside play states the camera starts on a random actor, or a random map spot when
            // there are none. The map spot comes from levelWidth and levelHeight less half a screen.
            if(state > 1 || busy)
            {
                // Centre the camera on the player.
                camera.curX = ((Creature) player).position.curX - ((screenWidth >> 1) << 8);
                camera.curY = ((Creature) player).position.curY - ((screenHeight >> 1) << 8);
            }
            else
            
            {
                // With no actors, randomBelow(0) returns 0 and the else branch picks a random
                // spot.
                int actorIndex = Math.abs(randomBelow(actors.size()));
                
                if(actors.size() > 0)
                {
                    this.followedCreature = (Creature) actors.elementAt(actorIndex);
                    
                    camera.curX = ((Creature) followedCreature).position.curX - ((screenWidth >> 1) << 8);
                    camera.curY = ((Creature) followedCreature).position.curY - ((screenHeight >> 1) << 8);
                }
                else
                {
                    // No actors: random camera position.
                    camera.curX = randomBelow(this.levelWidth - (screenWidth >> 1))
                        << 8;
                    
                    camera.curY = randomBelow(this.levelHeight - (screenHeight >> 1))
                        << 8;
                }
            }
            
            tick();
            
            if(player != null)
            {
                player.onFire = false;
                player.attacking = false;
                
                // On level 1 with 7950 points or more, message 158 opens. Setting gameMode to 3
                // makes run() record play as lastState, so the message returns to play.
                if(id == 1){
                    if(world.bonusPoints >= 7950)
                    {
                        showCenteredText(158, 1);
                        if(!this.world.messageSeen[33])
                        {
                            this.lastState = 3;
                            this.gameMode = 3;
                            this.leftSoftkeyIcon = 3;			
                            this.rightSoftkeyIcon = 9;
                            
                        }				
                    }
                }
                
                // World criteria
                
                if(state > 1 || busy)
                {
                    // Levels 2 to 4: visiting the second of them shows message 132, and the third
                    // shows 133.
                    if(id >= 2 && id <= 4){
                        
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
                // tryUnlock checks the level just left. A new unlock also returns to play after
                // its message.
                if(tryUnlock(previousLevel))
                {
                    this.lastState = 3;			
                    this.gameMode = 3;
                   
                }
                if(state > 1)
                {
                    // Music by group: 11 for level 1; 13 for levels 2 to 4 and for levels 0 and
                    // 14; 7 for 5 to 7; 12 for 11 to 13; 21 for 8 to 10. Other levels get none.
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
            
            // Encounter art loads once per session, on the first play level other than 0 and 1.
            if(sonicRingSheets == null && this.state == 3)
            {
                if( this.currentLevel != 0 &&   this.currentLevel != 1){
                   
                    try
                    {
                        
                        tick();
                        
                        int[] newPal = {0xff00ff, 0xd70000, 0xd70000 };
                        int[] palRed = {0xff00ff, 0x295f00, 0x295f00 };
                        sonicRingSheets = new Spritesheet[3];
                        sonicRingSheets[0] = new Spritesheet("sonicrings", 110);
                        // The copies share frame data; only their images are recoloured, for index
                        // 1 and index 2.
                        sonicRingSheets[1] = sonicRingSheets[0].copy();
                        sonicRingSheets[2] = sonicRingSheets[0].copy();
                      
                        sonicRingSheets[1].image = loadRecoloredImage("sonicrings", newPal);
                        sonicRingSheets[2].image = loadRecoloredImage("sonicrings", palRed);
                    
                        tick();
                        
                        sonicRings = new Weapon(sonicRingSheets[0], 77);
                        danceResult = 0;
                        
                        socialBackground = Image.createImage("/social.png");
                        attackIcon  = Image.createImage("/attack.png");
                        
                        winLoseIcons = new Spritesheet("winlose", 114);
                        
                        socialIcons = new Spritesheet("social_icons_hud", 109);
                        
                        tick();
                        enemyLifeBar1 = loadRecoloredImage("enemylifebar", this.loadPalette(79));
                        enemyLifeBar2 = loadRecoloredImage("enemylifebar", this.loadPalette(80));
                        
                        epicLifeBar1 = loadRecoloredImage("epiclifebar", this.loadPalette(83));						
                        epicLifeBar2 = loadRecoloredImage("epiclifebar", this.loadPalette(84));
                        epicLifeBarIcon = Image.createImage("/epiclifebar_icon.png");
                        
                        tick();
                        headSpinEffect = new Weapon(new Spritesheet("headspin",29), 19);
                        
                        tick();
                        
                        socialMeter = loadRecoloredImage("socialmeter", this.loadPalette(77));
                        socialMeterFill = loadRecoloredImage("socialmeter", this.loadPalette(78));
                        socialMeterBonusFill = loadRecoloredImage("socialmeter", this.loadPalette(86));
                        
                        epicGlowEffect = new Weapon(new Spritesheet("social_epicglow", 108), 76);
                    }
                    
                    catch(Exception e){}
                    
                }
               
            }
            
        }
        catch(Exception e)
        {
        }
        System.gc();
        
        // The grid is sized by levelWidth and levelHeight and built outside the try, so it is
        // rebuilt even if asset loading failed.
        collisionGrid = new PathGrid(levelWidth, levelHeight);
        collisionGrid.loadGrid(GameData.levelFiles[id][1] + ".grid");
    }

	/**
	 * 23 records of 14 bytes each: an int, two bytes, three unsigned shorts and two bytes. Columns
	 * 8 and 9 stay 0.
	 */
	private void loadEnemyStats() {
		try {
			InputStream in = this.midlet.getClass().getResourceAsStream("/creatures.ai");
			DataInputStream stream = new DataInputStream(in);
			this.enemyStats = new int[23][];
			for (int i = 0; i < 23; i++) {
				this.enemyStats[i] = new int[10];
				this.enemyStats[i][0] = stream.readInt();
				this.enemyStats[i][1] = stream.readUnsignedByte();
				this.enemyStats[i][2] = stream.readUnsignedByte();
				this.enemyStats[i][3] = stream.readUnsignedShort();
				this.enemyStats[i][4] = stream.readUnsignedShort();
				this.enemyStats[i][5] = stream.readUnsignedShort();
				this.enemyStats[i][6] = stream.readUnsignedByte();
				this.enemyStats[i][7] = stream.readUnsignedByte();
			}
			stream.close();
		} catch (Exception e) {
			// a missing or short file leaves the table partly filled
		}
	}

	/**
	 * Returns 0..bound−1 from nextInt. A bound of 0 returns 0 rather than dividing by zero. A
	 * negative bound gives 0..|bound|−1, because the remainder takes the sign of the dividend.
	 */
	final int randomBelow(int bound) {
		if (bound != 0) {
			return Math.abs(random.nextInt()) % bound;
		}
		return 0;
	}

	/**
	 * HUD: score as "points/target", health pellets, the bar across the top, the level meter and
	 * the focus icon.
	 */
	final void render(Graphics graphics) {
		String scoreText = new StringBuffer().append(Integer.toString(world.bonusPoints)).append("/").append(Integer.toString(bonusTarget)).toString();
		if (selectedItem > -1) {
			bannerFont.drawText(graphics, scoreText, hudBackground.getWidth() + 2, 2, 20);
		} else {
			percentFont.drawText(graphics, scoreText, hudBackground.getWidth() + 2, 2, 20);
		}
		int i;
		if (state != 1) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Health percent with 8 fractional bits: 45 of 60 gives (45<<8)/60 = 192, and 192·100
			// = 19200, which is 75%.
			i = ((player.health << 8) / player.maxHealth) * 100 * 256 >> 8;
			int segments = 2;
			if (player.healthBonus > 0) {
				// Every 10 whole units of healthBonus add a pellet to the base of 2.
				segments += (player.healthBonus >> 8) / 10;
			}
			// Counted in half-pellets: 75% of 2 pellets is 75·4/100 = 3 halves, giving one full
			// pellet and a half pellet drawn clipped to half its width.
			filledPellets = (i >> 8) * (segments * 2) / 100;
			int oddHalf = 0;
			if (filledPellets % 2 != 0) {
				filledPellets--;
				oddHalf++;
			}
			filledPellets /= 2;
			for (int k = 0; k < segments; ++k) {
				emptyPellets.draw(graphics, hudBackground.getWidth() + (emptyPellets.frameWidths[9] - 1) * k, percentFont.maxHeight + 2, Math.max(7, menuSize - k), 20);
			}
			if (selectedItem == 3 && cameraIndex < healthPellets.frameWidths.length >> 1) {
				emptyPellets.draw(graphics, hudBackground.getWidth() + (emptyPellets.frameWidths[9] - 1) * segments, percentFont.maxHeight + 2, cameraIndex, 20);
			}
			for (int k2 = 0; k2 < filledPellets; k2++) {
				healthPellets.draw(graphics, hudBackground.getWidth() + (emptyPellets.frameWidths[9] - 1) * k2, percentFont.maxHeight + 2, Math.max(7, menuSize - k2), 20);
			}
			if (oddHalf > 0) {
				graphics.setClip(hudBackground.getWidth() + (emptyPellets.frameWidths[9] - 1) * filledPellets, 0, healthPellets.frameWidths[9] >> 1, screenHeight);
				healthPellets.draw(graphics, hudBackground.getWidth() + (emptyPellets.frameWidths[9] - 1) * filledPellets, percentFont.maxHeight + 2, Math.max(7, menuSize - filledPellets), 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		int x = 0;
		// Bar tiles across 240 px use frame 0, then 1, then 2 for the rest; frame 3 caps the right
		// end.
		int tileCount = (240 - hudBar.frameWidths[0]) / hudBar.frameWidths[0] + 1;
		for (int k2 = 0; k2 < tileCount; k2++) {
			i = k2 < 2 ? k2 : 2;
			hudBar.draw(graphics, x, hudBarPos.curY >> 8, i, 20);
			x += hudBar.frameWidths[0];
		}
		hudBar.draw(graphics, 240 - hudBar.frameWidths[0], hudBarPos.curY >> 8, 3, 20);
		if (selectedItem > -1) {
			graphics.drawImage(levelMeterBack, 39, (hudBarPos.curY >> 8) + 10, 20);
			// From 850 points on, the level meter fills getLevel() quarters of its width.
			if (world.bonusPoints >= 850) {
				i = getLevel();
				graphics.setClip(39, 0, levelMeterFill.getWidth() * i / 4, screenHeight);
				graphics.drawImage(levelMeterFill, 39, (hudBarPos.curY >> 8) + 10, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		graphics.drawImage(hudBackground, 0, 0, 20);
		// Focus icon: frame 0 for a social encounter, frame 1 for the others.
		if (currentFocus == 1) {
			socialIcons.draw(graphics, 0, 0, 0, 20);
			return;
		}
		if (currentFocus >= 2) {
			socialIcons.draw(graphics, 0, 0, 1, 20);
		}
	}

	/**
	 * Four arrows at quarter-turn steps around (offsetX, offsetY) at the given radius. They start
	 * at angle 192 + 16·(cursorMode mod 4) and use frames step, step+4, step+8 and step+12.
	 */
	private void drawOrbit(Graphics graphics, Spritesheet sprites, int radius, int offsetX, int offsetY) {
		int step = cursorMode % 4;
		int frame = step;
		int angle = 0xFF & (192 + (step << 4));
		int points = 4;
		do {
			// +128 >> 8 rounds the fixed-point offset to the nearest pixel.
			int x = offsetX + (radius * cosFromTable(angle) + 128 >> 8);
			int y = offsetY + (radius * sinFromTable(angle) + 128 >> 8);
			// Each arrow is moved out by half its frame: down for angles 1 to 127, up for 129 to
			// 255, right for 0 to 63 and 193 to 255, left for 65 to 191. Exact axis angles leave
			// that coordinate unchanged.
			if ((angle <= 0) || (angle >= 128)) {
				if ((angle == 0) || (angle == 128)) {
					;
				} else {
					y -= sprites.frameHeights[0] >> 1;
				}
			} else {
				y += sprites.frameHeights[0] >> 1;
			}
			if ((angle <= 64) || (angle >= 192)) {
				if ((angle == 64) || (angle == 192)) {
					;
				} else {
					x += sprites.frameWidths[0] >> 1;
				}
			} else {
				x -= sprites.frameWidths[0] >> 1;
			}
			sprites.draw(graphics, x, y, frame, 3);
			angle = 0xFF & (angle + 64);
			frame += 4;

		} while (--points > 0);
	}

	/**
	 * Creates world.creaturesLeft[kind][level] creatures of each kind, loading a kind's animation
	 * the first time the level needs it.
	 */
	private void spawnEnemies(int level) {
		for (int i = 0; i < world.creaturesLeft.length; i++) {
			for (int j = 0; j < world.creaturesLeft[i][level]; j++) {
				Creature newActor = null;
				int requireNoPosition = 1;
				switch (i) {
					case 0: {
						// Kind 0 is another Player2 loaded from the saved creature, anchored and
						// with three times the range.
						newActor = new Player2(this, 0, 0, false);
						((Player2) newActor).init();
						world.loadCreature((Player2) newActor);
						((Player2) newActor).anchored = true;
						((Player2) newActor).refreshLimbs();
						((Player2) newActor).range *= 3;
						break;

					}
					case 1: {
						newActor = new Enemy(this, 0, currentLevel - 2);
						break;

					}
					case 2:
					case 19: {
						newActor = new Marker(this, i);
						break;

					}
					case 3:
					case 16: {
						newActor = new Archer(this, 0, 0, i);
						break;

					}
					case 4: {
						if (this.enemySlug == null) {
							this.enemySlug = new Animation("slug", 106, 75);
						}
						newActor = new Explosion(this, 0);
						break;
					}
					case 5: {
						if (this.enemyExplonest == null) {
							this.enemyExplonest = new Animation("explonest", 21, 14);
							this.enemyExploder = new Animation("exploder", 19, 12);
						}
						// Kinds 5, 8, 11 and 14 get formState 2, target the player and become
						// activeBoss. Kinds 5, 8 and 11 keep their own position instead of going
						// through placeActor.
						newActor = new Spawner2(this, 0, 0);
						newActor.formState = 2;
						this.activeBoss = newActor;
						newActor.target = this.player;
						requireNoPosition = 0;
						break;

					}
					case 6: {
						if (this.enemyAmbush == null) {
							this.enemyAmbush = new Animation("ambush", 2, 2);
						}
						newActor = new Ambusher(this);
						break;

					}
					case 7: {
						newActor = new Chaser(this, currentLevel - 5);
						break;

					}
					case 8: {
						if (this.enemyIceWorm == null) {
							this.enemyIceWorm = new Animation("ice_worm", 34, 22);
							this.wormSpitSheet = new Spritesheet("worm_spit", 115);
						}
						newActor = new Spawner(this, this.enemyIceWorm);
						newActor.formState = 2;
						newActor.target = this.player;
						this.activeBoss = newActor;
						requireNoPosition = 0;
						break;

					}
					case 11: {
						if (this.enemyRocktopus == null) {
							this.enemyRocktopus = new Animation("rocktopus", 102, 71);
						}
						newActor = new Sentinel(this, 0, 0, this.enemyRocktopus);
						newActor.formState = 2;
						// Kind 11 is added here, so the common add below skips it.
						this.actors.addElement(newActor);
						newActor.target = this.player;
						this.activeBoss = newActor;
						requireNoPosition = 0;
						break;
					}
					case 12: {
						newActor = new Turret(this, 0, currentLevel - 8, this.enemyChomp);
						break;

					}
					case 14: {
						if (this.enemyChargerBoss == null) {
							this.enemyChargerBoss = new Animation("charger_boss", 11, 8);
						}
						newActor = new Monster(this, 0, 0, 14, this.enemyChargerBoss, 3);
						newActor.formState = 2;
						newActor.target = this.player;
						newActor.state = 4;
						this.activeBoss = newActor;
						break;

					}
					case 17: {
						newActor = new Critter(this);
						break;

					}
					case 18: {
						newActor = new Chaser2(this, this.enemySally, currentLevel - 11);
						break;

					}
					default:
						break;
				}
				if (newActor != null) {
					if (requireNoPosition != 0) {
						placeActor(newActor, null);
					}
					// Kind 0 faces the first entry of pathLists[0], which must exist.
					if (i == 0) {
						Sprite s = (Sprite) this.pathLists[0].elementAt(0);
						newActor.targetHeading = (newActor.heading = angleBetweenPoints(newActor.position, new Mover(s.data[5], s.data[6])));
					}
					newActor.lastPosition.setPosition(newActor.position);
					if (i != 11) {
						this.actors.addElement(newActor);
					}
					tick();
				}
			}
		}
	}

	/**
	 * Tries up to 400 spots until one lies inside the level and clear of sprite boxes and other
	 * actors. Spots circle the given Mover or a random path sprite of the kind, or are random over
	 * the level. The direction turns 32 steps (an eighth of a turn) per try, and the radius starts
	 * at 1 and grows by 11 on every eighth try.
	 */
	final void placeActor(Creature entity, Mover moverToCopy) {
		// Starts at -32 so the first try uses 0. Past 127 the byte wraps negative, and the table
		// lookups mask it back to 128 and up.
		byte direction = -32;
		int random = 1;

		int j = 0;
		label_0: for (int i = 0; i < 400; i++) {
			direction += 32;

			// draws a value only to advance the random sequence
			randomBelow(screenWidth);
			int x;
			int y;
			if (moverToCopy != null) {
				j++;
				if (j % 8 == 0) {
					random += 11;
				}
				int steps = random;
				x = (moverToCopy.curX >> 8) + ((steps << 8) * cosFromTable(direction) >> 8 >> 8);
				y = (moverToCopy.curY >> 8) + ((steps << 8) * sinFromTable(direction) >> 8 >> 8);
			} else if (this.pathLists[entity.kind].size() > 0) {
				j++;
				Sprite s = null;
				// Kind 4 prefers the first unused path sprite with code 40 or 43, facing 128 or
				// 192 respectively, and sets phase3.
				if (entity.kind == 4) {
					boolean foundPriority = false;
					for (int index = 0; index < this.pathLists[entity.kind].size() && !foundPriority; index++) {
						s = (Sprite) this.pathLists[entity.kind].elementAt(index);
						if ((s.data[10] == 40 || s.data[10] == 43) && !s.flags[3]) {
							entity.pathIndex = index;
							foundPriority = true;
							((Explosion) entity).heading = ((Explosion) entity).targetHeading = s.data[10] == 40 ? 128 : 192;
							((Explosion) entity).phase3 = 1;
						}
					}

					if (!foundPriority) {
						entity.pathIndex = randomBelow(this.pathLists[entity.kind].size());
						s = (Sprite) this.pathLists[entity.kind].elementAt(entity.pathIndex);
					}
				} else {
					entity.pathIndex = randomBelow(this.pathLists[entity.kind].size());
					s = (Sprite) this.pathLists[entity.kind].elementAt(entity.pathIndex);
				}
				if (j % 8 == 0) {
					random += 11;
				}
				int steps = random;
				if (s.animator == null) {
					x = s.data[5] + ((s.image.getWidth() >> 1) + (steps * cosFromTable(direction) >> 8));
					y = s.data[6] + ((s.image.getHeight() >> 1) + (steps * sinFromTable(direction) >> 8));
				} else {
					x = s.data[5] + ((s.animator.width >> 1) + (steps * cosFromTable(direction) >> 8));
					y = s.data[6] + ((s.animator.height >> 1) + (steps * sinFromTable(direction) >> 8));
				}
			} else {
				x = randomBelow(this.levelWidth);
				y = randomBelow(this.levelHeight);
				j++;
			}
			// Rejects candidates beyond the level bounds (levelWidth by levelHeight). Such a try
			// draws again without setting a position.
			if (x <= this.levelWidth && y <= this.levelHeight) {
				// The position is set even if the spot turns out blocked, so after 400 failures
				// the last in-bounds spot stays.
				entity.position = new Mover(x, y);
				boolean lockedOut = false;
				for (int a = 0; a < this.sprites.length; a++) {
					Sprite s;
					// Sprites that do not interact, or are hidden, are ignored, except code 109.
					if ((s = this.sprites[a]) == null || ((s.flags[1] || s.flags[4]) && s.data[10] != 109)) {
						continue;
					}
					short boxH;
					short boxW;
					short boxY;
					short boxX;
					boxX = s.data[1];
					boxY = s.data[2];
					boxW = s.data[3];
					boxH = s.data[4];
					boolean blocked = false;
					switch (s.data[0]) {
						case 0:
							// Box: the entity's range widens the box on every side. Round: blocked
							// when the distance from the sprite's origin is under range + radius.
							blocked = (x + entity.range > boxX) && (x - entity.range < boxX + boxW) && (y + entity.range > boxY) && (y - entity.range < boxY + boxH);
							break;
						case 1:
							int reach = entity.range + (boxW);
							int dx = x - boxX;
							int dy = y - boxY;
							blocked = sqrtFixed((dx * dx) + (dy * dy)) >> 8 < reach;
							break;
						default:
							break;
					}
					if (blocked) {
						lockedOut = true;
						break;
					}
				}

				boolean overlapping = false;
				if (!lockedOut) {
					for (int a = 0; a < this.actors.size(); a++) {
						Creature other = (Creature) this.actors.elementAt(a);
						if (other.equals(entity)) {
							continue;
						}
						if (!other.removed) {
							int totalRange = other.range + entity.range;
							int dx = entity.position.curX - other.position.curX >> 8;
							int dy = entity.position.curY - other.position.curY >> 8;
							int hyp2 = (dx * dx) + (dy * dy);
							// Squares that overflowed to negative values are skipped.
							if ((dx * dx < 0) || (dy * dy < 0) || (hyp2 < 0)) {
								continue;
							}
							int distance = sqrtFixed((dx * dx) + (dy * dy)) >> 8;
							if (distance < totalRange) {
								overlapping = true;
								break;
							}
						}
					}

				}
				if (!lockedOut && !overlapping) {
					break label_0;
				}
			}
		}

		// Kind 4's chosen path sprite is marked used, so the next kind 4 picks another.
		if (entity.kind == 4) {
			((Sprite) this.pathLists[entity.kind].elementAt(entity.pathIndex)).flags[3] = true;
		}
		// Health is restored. Kind 2 and formState 2 creatures keep their state; others are
		// revived and set to wander.
		entity.health = entity.maxHealth;
		if (entity.kind == 2 || entity.formState == 2) {
			return;
		} else {
			entity.deathStage = 0;
			entity.startWandering();
			entity.target = null;
			return;
		}
	}

	/**
	 * Shows a message with explicit text, centred on the current view.
	 */
	private void showMessageAtCenter(int id, String text) {
		setMessage(id, text, (this.camera.curX >> 8) + ((screenWidth >> 1)), (this.camera.curY >> 8) + ((screenHeight >> 1)), 1);
	}

	/**
	 * Shows the message text for id, centred on the current view.
	 */
	final void showCenteredText(int id, int layout) {
		showTextAt(id, (this.camera.curX >> 8) + ((screenWidth >> 1)), (this.camera.curY >> 8) + ((screenHeight >> 1)), layout);
	}

	/**
	 * Passing strings[0] as the text tells setMessage to use strings[id].
	 */
	final void showTextAt(int id, int x, int y, int layout) {
		setMessage(id, this.strings[0], x, y, layout);
	}

	private void setMessage(int id, String text, int x, int y, int layout) {
		// Each message is shown only once. Ids start at 125, the base of the messageShown table.
		if (world.messageShown[id - 125]) {
			return;
		}
		messageId = id;
		this.messageLayout = layout;
		this.messageTime = 0L;
		// Title: 154 on any level except 0 uses strings[154], 157 uses strings[282], and all
		// others use strings[21].
		if (messageId == 154 && currentLevel != 0) {
			message = strings[154];
		} else if (messageId == 157) {
			message = strings[282];
		} else {
			message = strings[21];
		}
		if (text.equals(this.strings[0])) {
			this.footerText = this.strings[messageId];
		} else {
			this.footerText = text;
		}
		// The footer is wrapped to screen width minus 4.
		char[] rawText = this.font.wrapText(this.footerText, screenWidth - 4);
		this.footerText = new String(rawText);
		// State 5 takes effect when run() next compares state with gameMode.
		this.state = 5;
		// Messages 137 and 138 prime the friendly and angry alerts and set pendingAction to match.
		if (id == 137) {
			alertFriendly.currentTrack = alertFriendly.tracks[0];
			alertFriendly.currentTrack.reset();
			this.pendingAction = 1;
		} else if (id == 138) {
			alertAngry.currentTrack = alertAngry.tracks[0];
			alertAngry.currentTrack.reset();
			this.pendingAction = 2;
		}
		// The camera glides over 8 steps to centre on (x, y).
		this.camera.moveOver(x - (screenWidth >> 1), y - (screenHeight >> 1), 8);
	}

	/**
	 * Reads part_placements_<mode>.bin: a varint record count, and for each record a varint length
	 * followed by that many (x, y, shape) varint triples, each turned into a blueprint.
	 */
	private Vector[][] loadPlacements(int mode) {
		Vector[][] result = new Vector[9][];
		for (int i = 0; i < 9; i++) {
			result[i] = new Vector[10];
		}

		int index = 0;
		int column = 0;
		InputStream fileStream = this.midlet.getClass().getResourceAsStream(new StringBuffer().append("/part_placements_").append(Integer.toString(mode)).append(".bin").toString());
		DataInputStream dataStream = new DataInputStream(fileStream);
		int count = readVarInt(dataStream);

		int i = 0;
		while (i < count) {
			tick();
			int x = readVarInt(dataStream);
			Vector blueprints = new Vector();
			Vector positions = new Vector();
			for (int iR = 0; iR < x; ++iR) {
				int px = readVarInt(dataStream);
				int py = readVarInt(dataStream);
				int shape = readVarInt(dataStream);
				blueprints.addElement(makeBlueprint(px, py, shape));
				positions.addElement(new short[]{(short) px, (short) py});
			}

			result[index][column] = blueprints;
			// Columns 0 and 2 also get fresh duplicates in columns 1 and 3, so every 8 records
			// fill 10 columns: record 0 fills 0 and 1, record 1 fills 2 and 3, and records 2 to 7
			// fill 4 to 9. Then the next row starts.
			if (column == 0 || column == 2) {
				Vector copies = new Vector();
				for (int iRc = 0; iRc < blueprints.size(); ++iRc) {
					byte[] blueprint = (byte[]) blueprints.elementAt(iRc);
					short[] position = (short[]) positions.elementAt(iRc);
					copies.addElement(makeBlueprint(position[0], position[1], blueprint[0]));
				}

				++column;
				result[index][column] = copies;
			}

			++column;
			if ((i + 1) % 8 == 0) {
				++index;
				column = 0;
			}
			i++;
		}
		try {
			dataStream.close();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * 20 bytes: [0] is the shape, [1] is 1, followed by nine x values [2..10] and nine y values
	 * [11..19] for sides at 32-step angles.
	 */
	static byte[] makeBlueprint(int groupX, int groupY, int shape) {
		byte[] blueprint = new byte[20];
		blueprint[0] = (byte) shape;
		blueprint[1] = 1;
		for (int side = 0; side < 9; side++) {
			int corner = side << 5;
			// Side angle to corner id: 0 for angles up to 32, 5 up to 96, 3 up to 160, and 6
			// beyond.
			int cornerId = corner <= 32 ? 0 : corner <= 96 ? 5 : corner <= 160 ? 3 : 6;
			Mover pos = Mover.pickCorner(groupX, groupY, 79, 79, cornerId);
			// 10 << 10 is 40 px in 8-bit fixed point, subtracted on both axes; the results are cut
			// to a byte.
			pos.curX -= 10 << 10;
			pos.curY -= 10 << 10;
			blueprint[side + 2] = (byte) (pos.curX >> 8);
			blueprint[side + 11] = (byte) (pos.curY >> 8);
		}
		return blueprint;
	}

	/**
	 * Clears the saved creature and progress. debugMode true makes the next setGameState(3)
	 * rebuild the player's attributes.
	 */
	final void resetGame() {
		this.world.clearCreature();
		this.debugMode = true;
		this.dragOffsetX = 0;
		clearTransientState();
		this.floatingTexts.removeAllElements();
		this.demoMode = false;
		world.resetProgress();
		if (this.player != null) {
			boneShield.currentTrack.restart();
			this.player.healthBonus = 0;
			this.player.clearParts(false);
			this.player.reset(true);
			world.saveCreature(this.player);
			Creature creature = this.player;
			this.player.heading = 192;
			creature.targetHeading = 192;
		}
	}

	/**
	 * Adds a floating text. paintLayers reads the fifth and sixth slots (maxWidth and anchor here)
	 * as kind and amount.
	 */
	final void queueMessage(int id, String text, Mover pos, TextRenderer renderer, int maxWidth, int anchor) {
		Object[] msg = new Object[6];
		msg[0] = new Integer(id);
		msg[1] = text;
		msg[2] = pos;
		msg[3] = renderer;
		msg[4] = new Integer(maxWidth);
		msg[5] = new Integer(anchor);
		this.floatingTexts.addElement(msg);
	}

    /**
     * Per-frame actor step in three passes: mark offscreen actors and drop removed targets; remove
     * removed actors; then, for each nearby actor, test every other actor for steering, targeting,
     * collision and encounter start, then move and tick it.
     */
    private void updateActors ()
    {
        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor = (Creature)actors.elementAt (i);
            int dx = actor.position.curX - camera.curX >> 8;
            int dy = actor.position.curY - camera.curY >> 8;

            // Offscreen means more than half a screen beyond any edge: on 240 × 260, x outside
            // −120..360 or y outside −130..390.
            actor.offscreen = dx < -(screenWidth >> 1) || dx > screenWidth + (screenWidth >> 1) || dy < -(screenHeight >> 1) || dy > screenHeight + (screenHeight >> 1);

            if ((!actor.offscreen || actor.kind == 0) && actor.target != null && actor.target.removed)
            {
                actor.target = null;
            }
        }

        // The list is walked backwards so removing an entry does not shift the ones still to be
        // visited.
        for (int i = actors.size () - 1; i >= 0; i--)
        {
            if (((Creature)actors.elementAt (i)).removed)
            {
                actors.removeElementAt (i);
            }
        }

        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor = (Creature)actors.elementAt (i);

            if (!actor.offscreen || actor.kind == 0)
            {
                // Kind 21 only ticks and takes no part in contacts.
                if (actor.kind == 21)
                {
                    actor.tick (1);
                }
                else
                {
                    boolean blocked = false;

                    for (int j = 0; j < actors.size (); j++)
                    {
                        Creature other = (Creature)actors.elementAt (j);

                        if (j != i)
                        {
                            int reach = other.range + actor.range;
                            int dx = actor.position.curX - other.position.curX >> 8;
                            int dy = actor.position.curY - other.position.curY >> 8;
                            // Point lookAhead pixels ahead along the heading, 48 px on a 240 px
                            // wide screen.
                            int aheadX = actor.position.curX + lookAhead * cosFromTable(actor.heading) >> 8;
                            int aheadY = actor.position.curY + lookAhead * sinFromTable(actor.heading) >> 8;
                            int centerDistance = pointDistance (actor.position, other.position);
                            int aheadDistance = approxDistance(aheadX, aheadY, other.position.curX >> 8, other.position.curY >> 8);
                            int gap = centerDistance - reach;

                            // Another creature near that point, when neither is the player, marks
                            // this actor blocked; this is acted on after it moves.
                            if (actor.kind != 0 && other.kind != 0 && aheadDistance < reach)
                            {
                                blocked = true;
                            }

                            // Each of the pair may take the other as its target.
                            actor.considerTarget (other, gap);
                            other.considerTarget (actor, gap);

                            if (centerDistance < reach)
                            {
                                if (actor.kind < 21 && other.kind < 21 && !actor.invulnerable && !other.invulnerable)
                                {
                                    // A creature that already collided this tick is handled only
                                    // if its partner has not. Kind 8 takes part in contacts only
                                    // after its cyclePhase passes 1.
                                    if ((!actor.collided || !other.collided) && (actor.kind != 8 || ((Spawner)actor).cyclePhase > 1) && (other.kind != 8 || ((Spawner)other).cyclePhase > 1))
                                    {
                                        // Two creatures at or under minSpeed each get minSpeed/2
                                        // on both axes, unless anchored, before the exchange.
                                        if (actor.speed <= KeyHandler.minSpeed && other.speed <= KeyHandler.minSpeed)
                                        {
                                            if (!actor.anchored)
                                            {
                                                actor.velocity.curX = KeyHandler.minSpeed >> 1;
                                                actor.velocity.curY = KeyHandler.minSpeed >> 1;
                                            }
                                            if (!other.anchored)
                                            {
                                                other.velocity.curX = KeyHandler.minSpeed >> 1;
                                                other.velocity.curY = KeyHandler.minSpeed >> 1;
                                            }
                                        }

                                        actor.collided = true;
                                        other.collided = true;

                                        int u1x = actor.velocity.curX;
                                        int u1y = actor.velocity.curY;
                                        int u2x = other.velocity.curX;
                                        int u2y = other.velocity.curY;

                                        // elastic collision: split velocities along the contact normal and tangent
                                        int scaledDistance = pointDistance (actor.position, other.position) << 8;
                                        // Unit normal with 8 fractional bits; coincident centres
                                        // give a zero normal.
                                        int normalX = scaledDistance != 0 ? (dx << 8 << 8) / scaledDistance : 0;
                                        int normalY = scaledDistance != 0 ? (dy << 8 << 8) / scaledDistance : 0;
                                        int tangentX = -normalY;
                                        int tangentY = normalX;

                                        int dpa1 = (normalX * u1x >> 8) + (normalY * u1y >> 8);
                                        int dpa2 = (normalX * u2x >> 8) + (normalY * u2y >> 8);
                                        int dpb1 = (tangentX * u1x >> 8) + (tangentY * u1y >> 8);
                                        int dpb2 = (tangentX * u2x >> 8) + (tangentY * u2y >> 8);

                                        // The normal components are exchanged while the tangent
                                        // components are kept.
                                        int v1x = (normalX * dpa2 >> 8) + (tangentX * dpb1 >> 8);
                                        int v1y = (normalY * dpa2 >> 8) + (tangentY * dpb1 >> 8);
                                        int v2x = (normalX * dpa1 >> 8) + (tangentX * dpb2 >> 8);
                                        int v2y = (normalY * dpa1 >> 8) + (tangentY * dpb2 >> 8);

                                        int actorMass = actor.bodyWidth * actor.bodyHeight << 8;
                                        int otherMass = other.bodyWidth * other.bodyHeight << 8;
                                        // Mass is body area. A 10×10 actor against a 20×10 other
                                        // gives massRatio1 = 512 (2.0) and massRatio2 = 128 (0.5).
                                        int massRatio1 = (otherMass << 8) / actorMass;
                                        int massRatio2 = (actorMass << 8) / otherMass;

                                        int w1x = massRatio1 * v1x >> 8;
                                        int w1y = massRatio1 * v1y >> 8;
                                        int w2x = massRatio2 * v2x >> 8;
                                        int w2y = massRatio2 * v2y >> 8;

                                        if (!actor.anchored)
                                        {
                                            // New heading and speed, with the speed clamped
                                            // between minSpeed and speedCap.
                                            actor.heading = angleOfRatio(w1x, w1y);
                                            actor.speed = vectorLength (w1x, w1y);
                                            if (actor.speed < KeyHandler.minSpeed)
                                            {
                                                actor.speed = KeyHandler.minSpeed;
                                            }
                                            else if (actor.speed > KeyHandler.speedCap)
                                            {
                                                actor.speed = KeyHandler.speedCap;
                                            }
                                        }

                                        if (!other.anchored)
                                        {
                                            other.heading = angleOfRatio(w2x, w2y);
                                            other.speed = vectorLength (w2x, w2y);
                                            if (other.speed < KeyHandler.minSpeed)
                                            {
                                                other.speed = KeyHandler.minSpeed;
                                            }
                                            else if (other.speed > KeyHandler.speedCap)
                                            {
                                                other.speed = KeyHandler.speedCap;
                                            }
                                        }

                                        // push both apart from their midpoint
                                        int separation = Math.max (0, (actor.range + other.range >> 1) + 2);
                                        int midX = actor.position.curX + other.position.curX >> 1;
                                        int midY = actor.position.curY + other.position.curY >> 1;
                                        int angle = angleBetweenPoints(actor.position, other.position);

                                        if (!other.anchored)
                                        {
                                            int offsetX = separation * cosFromTable(angle);
                                            int offsetY = separation * sinFromTable(angle);
                                            other.position.curX = midX + offsetX;
                                            other.position.curY = midY + offsetY;
                                        }
                                        else
                                        {
                                            // If the other is anchored, the actor stops and steps
                                            // back by its own velocity instead.
                                            actor.speed = 0;
                                            actor.position.curX -= actor.velocity.curX;
                                            actor.position.curY -= actor.velocity.curY;
                                        }

                                        if (!actor.anchored)
                                        {
                                            int opposite = angle + 128 & 0xff;
                                            int offsetX = separation * cosFromTable(opposite);
                                            int offsetY = separation * sinFromTable(opposite);
                                            actor.position.curX = midX + offsetX;
                                            actor.position.curY = midY + offsetY;
                                        }
                                        else
                                        {
                                            other.speed = 0;
                                            other.position.curX -= other.velocity.curX;
                                            other.position.curY -= other.velocity.curY;
                                        }

                                        actor.onHit (other);
                                        other.onHit (actor);
                                    }

                                    // Contact with the player during an attack encounter counts as
                                    // releasing fire.
                                    if ((actor.kind == 0 || other.kind == 0) && currentFocus == 2)
                                    {
                                        keyReleased (getKeyCode (Canvas.FIRE));
                                    }
                                }
                                else if (!actor.collided && !other.collided)
                                {
                                    // Invulnerable pairs, or pairs with kind 21 or above, only
                                    // trigger onHit once per tick.
                                    actor.onHit (other);
                                    other.onHit (actor);
                                    actor.collided = true;
                                    other.collided = true;
                                }
                            }

                            if (actor.kind == 0)
                            {
                                // The player's target moving beyond its engageRange ends the
                                // encounter.
                                if (currentFocus != 0 && actor.target != null && actor.target == other && gap > other.engageRange)
                                {
                                    pendingFocus = 0;
                                }

                                // A formState 2 creature within engageRange starts focus 3; beyond
                                // it, free play is requested.
                                if (other.formState == 2)
                                {
                                    if (currentFocus != 3 && gap <= other.engageRange && other.deathStage == 0)
                                    {
                                        currentFocus = 3;
                                    }
                                    else if (gap > other.engageRange)
                                    {
                                        pendingFocus = 0;
                                    }
                                }
                            }

                            if (actor.kind == 0 && currentFocus == 0 && actor.target != null && actor.target == other)
                            {
                                if (actor.target.deathStage < 1 && actor.target.kindGroup == 2)
                                {
                                    if (actor.target != null && actor.target == other && gameTime > player.dashUntil)
                                    {
                                        // Alert ranges: a gap under 42 − range is angry, and under
                                        // 85 − range is friendly once nextActionTime has passed.
                                        if (gap < 42 - other.range && !other.invulnerable)
                                        {
                                            if (pendingAction != 2)
                                            {
                                                alertAngry.currentTrack = alertAngry.tracks[0];
                                                alertAngry.currentTrack.play ();
                                                pendingAction = 2;
                                            }
                                        }
                                        else if (gap < 85 - other.range && !other.invulnerable && gameTime > other.nextActionTime && !other.invulnerable)
                                        {
                                            if (pendingAction != 1)
                                            {
                                                alertFriendly.currentTrack = alertFriendly.tracks[0];
                                                alertFriendly.currentTrack.play ();
                                                pendingAction = 1;
                                            }
                                        }
                                        else
                                        {
                                            pendingAction = 0;
                                        }
                                    }

                                    // Fire (action 8 or key code 53) within 85 − range, with no
                                    // boss sprite and the cooldown over, starts an encounter.
                                    if (gameTime > player.cooldowns[3] && (keyAction == 8 || keyAction == 53) && gap < 85 - other.range && bossSprite == null && !other.invulnerable)
                                    {
                                        player.charging = false;
                                        player.fireReleased = true;
                                        ((Creature)player).speed = 0;
                                        player.lunging = 0;

                                        if (!other.invulnerable && gap < 42 - other.range)
                                        {
                                            // Close range starts an attack encounter with message
                                            // 145.
                                            showCenteredText(145, 0);
                                            currentFocus = 2;
                                            other.target = actor;
                                            other.sequenceIndex = 0;
                                        }
                                        else if (gameTime > other.nextActionTime)
                                        {
                                            // Otherwise a social encounter starts: both are
                                            // anchored and the combo steps come from befriendCues.
                                            player.anchored = true;
                                            other.anchored = true;

                                            comboSteps = new Vector ();
                                            // The befriendCues table is indexed from level 2, so
                                            // currentLevel must be at least 2 here. Steps whose
                                            // first value is 0 are skipped.
                                            int levelIndex = currentLevel - 2;

                                            for (int k = 0; k < GameData.befriendCues[levelIndex].length; k++)
                                            {
                                                int[] step = new int[2];
                                                step[0] = GameData.befriendCues[levelIndex][k][0];
                                                step[1] = GameData.befriendCues[levelIndex][k][1];

                                                if (step[0] != 0)
                                                {
                                                    comboSteps.addElement (step);
                                                }
                                            }

                                            player.targetHeading = angleBetweenPoints(((Creature)player).position, other.position);
                                            other.targetHeading = player.targetHeading + 128;

                                            currentFocus = 1;

                                            // The camera target is a point one sixth of the way
                                            // from the target toward the player, since the offset
                                            // is 5/6 of player − target.
                                            int offsetX = 5 * (((Creature)player).position.curX - other.position.curX) / 6;
                                            int offsetY = 5 * (((Creature)player).position.curY - other.position.curY) / 6;
                                            int focusX = ((Creature)player).position.curX - offsetX >> 8;
                                            int focusY = ((Creature)player).position.curY - offsetY >> 8;
                                            camera.moveOver (focusX - (screenWidth >> 1), focusY - (screenHeight >> 1), 3);

                                            energy = 0;
                                            // The countdown is 30 normally, or 50 with ability 3.
                                            countdown = 30;
                                            extraTime = 0;

                                            // When ability is 3 the countdown is 50 instead of
                                            // 30, and extraTime is 20.
                                            if (player.ability == 3)
                                            {
                                                countdown = 50;
                                                extraTime = 20;
                                            }

                                            other.phase = 6;
                                            other.state = 5;
                                            other.target = actor;

                                            showTextAt (141, (camera.targetX >> 8) + (screenWidth >> 1), (camera.targetY >> 8) + (screenHeight >> 1), 0);
                                        }

                                        // Once an encounter starts, the pending focus and all keys
                                        // are cleared so the same fire is not seen again.
                                        int focus = currentFocus;

                                        pendingFocus = -1;
                                        keyAction = 0;
                                        lastKeyCode = 0;
                                        pressedKeys = 0;
                                        firedKeys = 0;

                                        if (((Creature)player).target != null)
                                        {
                                            ((Creature)player).target.resultIcon = -1;
                                        }

                                        player.lunging = 0;

                                        switch (focus)
                                        {
                                            case 1:
                                                player.charging = false;
                                                player.fireReleased = true;
                                                break;

                                            case 2:
                                                if (((Creature)player).target != null)
                                                {
                                                    ((Creature)player).target.state = 4;
                                                    ((Creature)player).target.chooseNextMove ();
                                                }
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                }
                                else
                                {
                                    pendingAction = 0;
                                }
                            }
                        }
                    }

                    if (!actor.anchored)
                    {
                        actor.move (0);
                    }

                    actor.tick (1);

                    // steer away when about to run into another creature
                    if (blocked && gameTime > actor.nextMoveTime && actor.state == 1)
                    {
                        // Blocked: turn away by 64 plus 0..127 steps, left or right at random, and
                        // hold for 1 s.
                        actor.turnMode = 2;

                        int side = random.nextInt () >= 0 ? 1 : -1;
                        int spread = actor.state == 1 ? randomBelow (128) : randomBelow (32);

                        actor.turnGoal = 0xff & actor.targetHeading + side * (spread + 64);
                        actor.recoiling = true;
                        actor.nextMoveTime = gameTime + 1000L;
                    }

                    if (actor.kind == 0 && currentFocus == 1)
                    {
                        camera.stepTowardTarget ();
                    }
                    else if (followedCreature != null && actor.equals (followedCreature) && !camera.moving && state != 5 && (beachSplash == null || beachSplash.mode == 0))
                    {
                        // look further ahead when heading diagonally
                        int lead;

                        // The camera leads by 25 px on diagonal headings (33 to 95 and 161 to 223)
                        // and by 15 px otherwise.
                        if (actor.heading > 32 && actor.heading < 96 || actor.heading > 160 && actor.heading < 224)
                        {
                            lead = 25;
                        }
                        else
                        {
                            lead = 15;
                        }

                        // If the followed creature was not blocked this tick, the camera is
                        // shifted by that creature's velocity to keep pace.
                        if (!followedCreature.blockedThisTick)
                        {
                            camera.curX += followedCreature.velocity.curX;
                            camera.curY += followedCreature.velocity.curY;
                        }

                        // The camera glides in 5 steps while teleporting, 10 otherwise.
                        if (player != null && player.teleportStep > -1)
                        {
                            camera.moveOver (actor.position.curX - (screenWidth >> 1 << 8) + lead * cosFromTable(actor.heading) >> 8,
                                    actor.position.curY - (screenHeight >> 1 << 8) + lead * sinFromTable(actor.heading) >> 8, 5);
                        }
                        else
                        {
                            camera.moveOver (actor.position.curX - (screenWidth >> 1 << 8) + lead * cosFromTable(actor.heading) >> 8,
                                    actor.position.curY - (screenHeight >> 1 << 8) + lead * sinFromTable(actor.heading) >> 8, 10);
                        }

                        camera.stepTowardTarget ();

                        // Recentering ends once the camera is within 10 px of its target.
                        if (recentering && Math.abs ((camera.targetX >> 8) - (camera.curX >> 8)) <= 10
                                && Math.abs ((camera.targetY >> 8) - (camera.curY >> 8)) <= 10)
                        {
                            recentering = false;
                        }
                    }
                    else if (actor.kind == 0 && camera.moving)
                    {
                        // While the camera glides during a player move, it is stepped by time.
                        camera.interpolate (gameTime);
                    }
                }

                // Cleared for the next tick.
                actor.collided = false;
            }
        }

        // With no target, no alert shows.
        if (player != null && ((Creature)player).target == null)
        {
            pendingAction = 0;
        }
    }

    /**
     * While the level stands still under the menu or a message, deadlines are pushed forward by
     * frameDelta so they do not expire meanwhile: monster give-up, missile and cursor expiry, and
     * player cooldowns 0, 3, 5 and 7.
     */
    private void advanceTimers ()
    {
        for (int i = 0; i < actors.size (); i++)
        {
            Creature actor;

            if ((actor = (Creature)actors.elementAt (i)).kind == 9)
            {
                ((Monster)actor).giveUpTime += (long)frameDelta;
            }
            else if (actor.kind == 22)
            {
                ((Missile)actor).expiresAt += (long)frameDelta;
            }
            else if (actor.kind == 21)
            {
                ((Cursor)actor).expiryTime += (long)frameDelta;
            }
        }

        if (player != null)
        {
            player.cooldowns[0] += (long)frameDelta;
            player.cooldowns[5] += (long)frameDelta;
            player.cooldowns[7] += (long)frameDelta;
            player.cooldowns[3] += (long)frameDelta;
        }
    }

    /**
     * levelIndex − 79 selects the level row, so 82 gives row 3. The percent covers columns 0 to 4,
     * each capped at its limit; 6 of 8 gives 75%. The result is the name from strings[195 + row],
     * then "¶", then strings[170] with the percent filled in.
     */
    final void buildStatusText ()
    {
        int collected = 0;
        int total = 0;
        int row = 0 + levelIndex - 79;

        for (int i = 0; i < 5; i++)
        {
            total += limits[row][i];
            collected += Math.min (world.levelCounts[row][i], limits[row][i]);
        }

        int percent = Math.min (collected * 100 / total, 100);
        String percentText = new StringBuffer ().append (Integer.toString (percent)).append ("%").toString ();

        statusText = new StringBuffer ().append (strings[195 + levelIndex - 79]).append ("\u00b6").append (fillPlaceholder (strings[170], percentText)).toString ();
    }

    /**
     * A 2 s message box, wrapped to screen width − 28 with 14 px of padding.
     */
    private void showMessage (String message, int y, int style)
    {
        char[] lines = font.wrapText (message, screenWidth - 8 - 20);

        messageText = new String (lines);
        messageBoxHeight = font.measureHeight (lines) + 14;
        messageBoxWidth = font.measureFrom (lines, 0) + 14;
        messageY = y;
        messageEndTime = gameTime + 2000L;

        messageBox.show ();
        demoMode = true;
        messageStyle = style;
    }

    /**
     * True when id is in GameData.countedKinds.
     */
    private static boolean isListed (int id)
    {
        for (int i = 0; i < GameData.countedKinds.length; i++)
        {
            if (id == GameData.countedKinds[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows "<strings[stringIndex] with count>/<limit>", with count capped at the limit; 4
     * collected of 3 shows 3/3.
     */
    final void showResourceCount (int column, int stringIndex, int y)
    {
        int count = Math.min (world.levelCounts[currentLevel][column], limits[currentLevel][column]);
        String s = fillPlaceholder (strings[stringIndex], Integer.toString (count));

        showMessage (new StringBuffer ().append (s).append ("/").append (Integer.toString (limits[currentLevel][column])).toString (), y, 0);
    }

    /**
     * Level 0 shows strings[245]. Other levels show strings[224] filled with strings[224 +
     * rating], then strings[234] at rating 4 or strings[229] filled with strings[229 + rating]
     * otherwise. Rating 1 sets levelDone.
     */
    private void showStatusMessage ()
    {
        world.messageSeen[29] = false;

        int rating = getLevel();
        String msg;

        if (currentLevel == 0)
        {
            msg = strings[245];
        }
        else
        {
            String summary = fillPlaceholder (strings[224], strings[rating + 224]);

            if (rating == 4)
            {
                msg = new StringBuffer ().append (summary).append ("\u00b6").append (strings[234]).toString ();
            }
            else
            {
                msg = new StringBuffer ().append (summary).append ("\u00b6").append (fillPlaceholder (strings[229], strings[rating + 229])).toString ();
            }

            if (rating == 1)
            {
                levelDone = true;
            }
        }

        showMessageAtCenter (154, msg);
    }

    /**
     * Regions 15, 16, 17 and 18 map to part index 0, 1, 3 and 2; any other region uses index 0.
     * The part unlocks when the region's counter 4 is above 0 and the part is not already
     * unlocked.
     */
    final boolean tryUnlock (int region)
    {
        boolean unlocked = false;
        int index = 0;

        switch (region)
        {
            case 15:
                index = 0;
                break;

            case 16:
                index = 1;
                break;

            case 17:
                index = 3;
                break;

            case 18:
                index = 2;
                break;

            default:
                break;
        }

        if (world.levelCounts[region][4] > 0 && world.unlockedParts[KeyHandler.regionParts[index][0]][KeyHandler.regionParts[index][1] + 1] != 1)
        {
            unlockLevel (index);
            unlocked = true;
        }

        return unlocked;
    }

    /**
     * currentLevel − 2 indexes introParts, so currentLevel must be at least 2.
     */
    final void showLevelIntro ()
    {
        playSound (22, false);

        int index = currentLevel - 2;

        unlockPart (KeyHandler.introParts[index][0], KeyHandler.introParts[index][1], currentLevel);
        caption = new StringBuffer ().append (strings[KeyHandler.introParts[index][2]]).append (": ").append (strings[KeyHandler.introParts[index][3]]).toString ();

        boneShield.currentTrack.play ();
        rewardEnd = gameTime + 2000L;
    }

    /**
     * Marks the region part as new and unlocked, counts at least one part for the current level,
     * sets the caption and opens message 154.
     */
    final void unlockLevel (int index)
    {
        newParts[KeyHandler.regionParts[index][0]][0] = 1;
        newParts[KeyHandler.regionParts[index][0]][KeyHandler.regionParts[index][1] + 1] = 1;
        world.unlockedParts[KeyHandler.regionParts[index][0]][0]++;
        world.unlockedParts[KeyHandler.regionParts[index][0]][KeyHandler.regionParts[index][1] + 1] = 1;

        if (world.levelCounts[currentLevel][3] == 0)
        {
            world.levelCounts[currentLevel][3]++;
        }

        caption = new StringBuffer ().append (strings[KeyHandler.regionParts[index][2]]).append (": ").append (strings[KeyHandler.regionParts[index][3]]).toString ();

        world.messageSeen[29] = false;

        String msg = fillPlaceholder (strings[235], strings[index + 236]);

        showMessageAtCenter (154, new StringBuffer ().append (msg).append (fillPlaceholder (strings[240], strings[index + 241])).toString ());
    }

    /**
     * Adds points up to 8000, with a "+amount" popup that flies from the player to the top centre
     * (kind 1, amount 10 added to dragOffsetX on arrival). Crossing bonusTarget raises the target,
     * bounces the HUD bar and plays sound 15; reaching 8000 shows message 157 instead.
     */
    final void addBonus (int amount)
    {
        if (world.bonusPoints < 8000)
        {
            world.bonusPoints += amount;

            if (world.bonusPoints > 8000)
            {
                world.bonusPoints = 8000;
            }

            Mover popupPos = new Mover (((Creature)player).position.curX - camera.curX >> 8, ((Creature)player).position.curY - camera.curY >> 8);
            popupPos.setTarget (screenWidth >> 1, 0);

            queueMessage (1, new StringBuffer ().append ("+").append (Integer.toString (amount)).toString (), popupPos, font, 1, 10);

            if (world.bonusPoints >= bonusTarget && world.bonusPoints <= 8000)
            {
                if (world.bonusPoints == 8000)
                {
                    updateBonusThreshold ();
                    showTextAt (157, (camera.curX >> 8) + (screenWidth >> 1), (camera.curY >> 8) + (screenHeight >> 1), 1);
                    return;
                }

                updateBonusThreshold ();
                hudBarPos = new Mover (0, -hudBar.frameHeights[0]);
                hudBarPos.startBounce (0, -8);
                bannerFrame = 0;

                playSound (15, false);
            }
        }
    }

    /**
     * Next threshold above the points, using the same steps as getLevel: 850, 3200, 5575, 7950 and
     * 8000.
     */
    private void updateBonusThreshold ()
    {
        if (world.bonusPoints < 850)
        {
            bonusTarget = 850;
            return;
        }

        if (world.bonusPoints < 3200)
        {
            bonusTarget = 3200;
            return;
        }

        if (world.bonusPoints < 5575)
        {
            bonusTarget = 5575;
            return;
        }

        if (world.bonusPoints < 7950)
        {
            bonusTarget = 7950;
            return;
        }

        bonusTarget = 8000;
    }

    /**
     * Steps the bubble from frame 4 to frame 7, one frame per 100 ms, then holds it 750 ms at
     * frame 7.
     */
    private void advanceStage ()
    {
        if (player != null && gameTime > player.cooldowns[8] && bubbleFrame < 7 && bubbleFrame > 3)
        {
            bubbleFrame++;

            if (bubbleFrame == 7)
            {
                player.cooldowns[8] = gameTime + 750L;
                return;
            }

            player.cooldowns[8] = gameTime + 100L;
        }
    }

    /**
     * True only with 8000 points and every level's columns 0 to 4 filled up to their limits.
     */
    private boolean isComplete ()
    {
        if (world.bonusPoints >= 8000)
        {
            int collected = 0;
            int total = 0;

            for (int i = 0; i < 19; i++)
            {
                for (int j = 0; j < 5; j++)
                {
                    total += limits[i][j];
                    collected += Math.min (world.levelCounts[i][j], limits[i][j]);
                }
            }

            if (collected >= total)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Four draws of the same image: transform 2 at the top-left, plain at (half width, 0),
     * transform 3 at the bottom-left and transform 1 at the bottom-right.
     */
    static void drawBackground (Graphics graphics, Image image)
    {
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage (image, screenWidth >> 1, 0, Graphics.TOP | Graphics.LEFT);
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 3, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        RegionScreen.drawImageRegion (graphics, image, 0, 0, image.getWidth (), image.getHeight (), 1, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * A white 1 px outline around the rounded panel, then one icon and bar per stat.
     */
    final void drawPanel (Graphics graphics, int x, int barWidth, int y, int panelX, int panelY, int panelWidth, int panelHeight)
    {
        graphics.setColor (0xffffff);
        graphics.fillRoundRect (panelX - 1, panelY - 1, panelWidth + 2, panelHeight + 2, 30, 30);

        graphics.setColor (0x365a65);
        graphics.fillRoundRect (panelX, panelY, panelWidth, panelHeight, 30, 30);

        // Each of the 6 steps is barWidth/6 px; the attribute bar is drawn that many times per
        // level reached.
        int segmentWidth = barWidth / 6;

        for (int i = 0; i < attributeIcons.frameCount; i++)
        {
            graphics.setColor (0x0c2e38);
            attributeIcons.draw (graphics, x, y, i, Graphics.VCENTER | Graphics.LEFT);

            graphics.fillRect (x + attributeIcons.frameWidths[i] + 2, y - (attributeBar.getHeight () >> 1), barWidth, attributeBar.getHeight ());

            int filledSegments = segmentWidth * Math.min (player.statLevels[i], 6);
            int cellX = x + attributeIcons.frameWidths[i] + 2;

            for (int j = 0; j < filledSegments; j++)
            {
                graphics.drawImage (attributeBar, cellX, y, Graphics.VCENTER | Graphics.LEFT);
                cellX += attributeBar.getWidth ();
            }

            // a maxed stat fills the rest of the bar from the right
            if (player.statLevels[i] >= 6)
            {
                // A maxed stat is filled from the right end too, closing any gap left by rounding.
                for (int rightX = x + attributeIcons.frameWidths[i] + 2 + barWidth; rightX > cellX; rightX -= attributeBar.getWidth ())
                {
                    graphics.drawImage (attributeBar, rightX, y, Graphics.VCENTER | Graphics.RIGHT);
                }
            }

            y += attributeIcons.frameHeights[0];
        }
    }

	final void unlockPart(final int category, final int variant, final int level) {
		newParts[category][ONE_PIXEL] = 1;
		newParts[category][variant + 1] = 1;

		world.unlockedParts[category][ONE_PIXEL]++;
		world.unlockedParts[category][variant + 1] = 1;

		world.levelCounts[level][3]++;
		// Clamps the count so it never exceeds limits[level][3].
		world.levelCounts[level][3] = (short) Math.min(limits[level][3],
					world.levelCounts[level][3]);

		// When partsCollected reaches 5, the SWATCH message shows; after that the count is no
		// longer recomputed.
		if (partsCollected < 5) {
			partsCollected = 0;
			for (int a = 0; a < world.levelCounts.length; a++) {
				partsCollected += world.levelCounts[a][3];
			}
			if (partsCollected == 5) {
				showCenteredText(SWATCH, 1);
			}
		}
	}


	/**
	 * Rank 0 to 4 by points; 3000 points gives 1.
	 */
	final int getLevel() {
		if (world.bonusPoints < 850) return 0;
		if (world.bonusPoints < 3200) return 1;
		if (world.bonusPoints < 5575) return 2;
		if (world.bonusPoints < 7950) return 3;
		return 4;
	}

	/**
	 * Raises counter offset for the current level.
	 */
	final void countHit(final int offset) {
		world.levelCounts[currentLevel][offset]++;
	}


	// Moves the actor to the centre of a random sprite of its kind, in 8-bit fixed point.
	final void placeActor(final Creature actor, final boolean center) {
			// center true uses the image size, false the collision box size. If the kind has no
			// path sprites, the position is left unchanged.
			int kind = actor.kind;
		
			if (pathLists[kind].size() > 0) {
				int index = randomBelow(pathLists[kind].size());
				Sprite sprite = (Sprite) pathLists[kind].elementAt(index);
				int width = center ? sprite.image.getWidth() : (int) sprite.data[3];
				int height = center ? sprite.image.getHeight() : (int) sprite.data[4];

				actor.position.curX = (sprite.data[5] + (width>>1))<<8;
				actor.position.curY = (sprite.data[6] + (height>>1))<<8;
			}
	}

    /**
     * Per-frame update, called by run() with the key of this frame (keyAction), the time and the
     * frame length: the key goes to the screen of the current state, the movers of that screen take
     * their step, state 3 runs the player and the actors, the timed screens move on by themselves,
     * and the key of this frame is cleared.
     */
    private void update(int key, long now, int delta) {
        // The beach splash of a first visit plays once, under the welcome message too; the camera
        // follows the player once it has ended.
        if (beachSplash != null)
            beachSplash.update(gameTime, false);
        switch (state) {
        case 0:
            // Any key leaves the logo for the menu.
            if (key != 0)
                state = 1;
            break;
        case 1:
            // The level under the menu and the message box (state 5) stands still, so its timers
            // are pushed on by the frame.
            advanceTimers();
            menu.headerPos.updateBounce(gameTime);
            menu.footerPos.updateBounce(gameTime);
            if (key != 0)
                menu.keyEvent(key);
            break;
        case 2:
            // The editor's panels and creature slide by glideTo, which needs a step every frame.
            partEditor.titlePoint.updateBounce(gameTime);
            partEditor.panelPoint.interpolate(gameTime);
            ((Creature) partEditor.creature).position.interpolate(gameTime);
            if (player != null)
                player.tick(1);
            if (previousKeyAction != 0)
                partEditor.keyEvent(previousKeyAction);
            partEditor.keyEvent(key);
            break;
        case 3:
            hudBarPos.updateBounce(gameTime);
            if (player != null)
                player.handleInput(firedKeys, pressedKeys, gameTime);
            // updateActors runs every actor's per-frame hook (tick(1)).
            updateActors();
            // The player's pass over the level's sprites (nest, pickups, gates, hazards, walls).
            if (player != null)
                player.checkCollisions(0);
            advanceStage();
            // The level-14 fire event that Player2 starts ends at fireEventEnd.
            if (fireEventActive && gameTime > fireEventEnd)
                fireEventActive = false;
            // The right soft key (icon 1, rightSoftkeyIcon) opens the pause menu, as showNotify does.
            if (key == -7)
                resumeLevel();
            break;
        case 4:
            slideTextPos.stepTowardTarget();
            // A key takes the creature back to play with full health; setGameState(3) coming from
            // state 4 puts it on the level's nest.
            if (key == 8 || key == 53 || key == -6 || key == -7) {
                player.health = player.maxHealth;
                state = 3;
            }
            break;
        case 5:
            advanceTimers();
            // Fire, key 5 (fire elsewhere too) or a soft key closes the message. A message opened
            // while the previous one was closing finds lastState at 5; play (3) is then the way back.
            if (key == 8 || key == 53 || key == -6 || key == -7)
                state = lastState == 5 ? 3 : lastState;
            break;
        case 6:
            slideTextPos.stepTowardTarget();
            if (gameTime > deadline)
                state = lastState;
            break;
        default:
            break;
        }
        keyAction = 0;
        previousKeyAction = 0;
        firedKeys = 0;
    }

    /**
     * Drops what belongs to the running level only: the focus and its pending change, the pending
     * action and the sprites the player is engaged with.
     */
    private void clearTransientState() {
        // Used when a new game starts and when level 0's first nest is reached after a new game.
        currentFocus = 0;
        pendingFocus = -1;
        pendingAction = 0;
        bossSprite = null;
        poofedSprite = null;
    }
}
