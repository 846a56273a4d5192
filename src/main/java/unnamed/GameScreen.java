package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas implements KeyHandler, Runnable {

	private static int[] animFrames;
	MIDlet midlet;
	private Graphics graphics;
	boolean running;
	private boolean paused;
	World world;
	InputState input;
	Hazard camera;
	private boolean loaded;
	private boolean animating;
	boolean soundOn;
	boolean busy;
	boolean showHelp;
	private boolean levelDone;
	int state;
	int gameMode;
	int cameraX;
	int selectedItem;
	private int actionCount;
	int levelIndex;
	private int animFrame;
	int difficulty;
	int cursorX2;
	private int cursorY;
	private int lastCommand;
	private int score;
	private int dragStartY;
	private int cameraIndex;
	int difficulty2;
	private int menuSize;
	private int missileAngle;
	int coins;
	long lastTickTime;
	long startTime;
	private boolean pointerDown;
	private boolean holdingKey;
	private int lastKey;
	private int keyRepeat;
	int pointerY;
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
	private long deadline;
	private long nextSpawn;
	private long lastHitTime;
	private long animStartMillis;
	private long lastSaveMillis;
	private long fpsLastMillis;
	private long cooldownEnd;
	private long bestTimeMillis;
	long endTime;
	private long nextStepTime;
	int enemyTotal;
	private int minCount;
	private int maxCount;
	int enemyTotalCount;
	private int minimumCount;
	String[] strings;
	byte[][] levelData;
	Widget titleWidget;
	Widget menuWidget;
	Widget infoWidget;
	Widget statusWidget;
	Widget scoreWidget;
	Widget helpWidget;
	private Widget mapWidget;
	Widget optionsWidget;
	Random random;
	SpriteSheet cityPanel;
	SpriteSheet dialogSprite;
	SpriteSheet armyPanel;
	private SpriteSheet homeSprite;
	SpriteSheet cursorSprite;
	SpriteSheet hudBar;
	Cursor cityIcon;
	Cursor buyMenu;
	Cursor soldierIcon;
	Cursor horseIcon;
	Cursor ships;
	Cursor boats;
	Cursor viewport;
	Cursor mapView;
	Cursor grassTile;
	Cursor waterTile;
	Cursor forestTile;
	private Cursor epicGlowEffect;
	Cursor dodgeIcon;
	Cursor menuItemY;
	Cursor menuOverlay;
	Cursor cursor;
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
	private int cursorIndex;
	private int dayIndex;
	private Image iconEarth;
	private Image barImage;
	private Image iconWheat;
	private Image attackIcon;
	private Image brainImage;
	Image altFont;
	Image arcticChillFrame45;
	Image editorBackground;
	private Image attributeBar;
	private Image ammoFill;
	private Image ammoFrame;
	private short[][] tileMap;
	Mover camera2;
	Player2 player;
	private Actor effectPlayer;
	private Image[][] frameImages;
	Hazard[] sprites;
	Vector eventList;
	private Vector backLayer;
	private Vector backSprites;
	Vector actors;
	Vector[] pathLists;
	int[][] enemyStats;
	private int controlMode;
	PartEditor animator;
	private SpriteSheet softkeyIcons;
	Image hudBackground;
	Image imageArrow;
	private Image imageFlag;
	private Image imageBanner;
	private Image imageCoast;
	Image enemyLifeBar1;
	Image enemyLifeBar2;
	Image epicLifeBar1;
	Image epicLifeBar2;
	Image epicLifeBarIcon;
	SpriteSheet bubbleSprite;
	SpriteSheet hudBottom;
	private SpriteSheet barStart;
	private SpriteSheet barMid;
	private SpriteSheet barEnd;
	Mover groundPos;
	private Mover cameraPos;
	private short[][] elevationMap;
	byte[][] terrainMap;
	int regionCount;
	boolean regionsVisible;
	SpriteSheet regionPanel;
	SpriteSheet borderPanel;
	SpriteSheet eggSprite;
	private SpriteSheet brainBox;
	private SpriteSheet bubbleBox;
	SpriteSheet fireballSprite;
	SpriteSheet dirtMoundSprite;
	SpriteSheet dialogPanel;
	SpriteSheet buttonPanel;
	SpriteSheet defaultAnim;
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
	private Cursor bonesMenu;
	Cursor boneShield;
	private Cursor alertAngry;
	private Cursor alertFriendly;
	Cursor headSpinEffect;
	Cursor boomSprite;
	Cursor mapArea;
	Cursor cityArea;
	Cursor armyArea;
	private SpriteSheet[] buttonsArray;
	int pendingAction;
	long introEnd;
	int menuSelection3;
	int currentLevel;
	boolean isMoving;
	int energy;
	private int bonusTime;
	private long lastActionMillis;
	boolean hasBeachSplash;
	int bonus;
	Hazard bossSprite;
	private int hoverIndex;
	String caption;
	private AnimData foodSprite;
	private AnimData spikeAnim;
	AnimData foodSpriteSelected;
	AnimData animation;
	AnimData[] foodSprites;
	private Vector queue;
	int countdown;
	private int dragOffsetX;
	long idleTime;
	int levelIndex2;
	Actor activeBoss;
	private BannerBox colorScheme;
	private String overlayText;
	private int controlMode2;
	int menuSelectionIndex;
	int difficultyLevel;
	Vector historyList;
	Image imageLogo;
	boolean bossSpawned;
	long gameStartMillis;
	short[][] limits;
	private long animationMillis;
	private Missile dashAttack;
	Vector pendingEvents;
	private AnimData aimAnim;
	private int aimState;
	private int ageStage;
	private int animIndex;
	private int aimAngle;
	private int aimRange;
	private long lastAutosaveMillis;
	private Mover aimPos;
	boolean isSoundOn;
	private boolean fireSent;
	Vector notices;
	boolean cheatMatched;
	private int cheatIndex;
	private long cheatDeadline;
	static int screenWidth;
	static int screenHeight;
	static int barHeight;
	int cursorX;
	int currentFocus;
	int lastTick;
	boolean primaryFlag;
	boolean secondaryFlag;
	String[][] productTable;
	String languageCode;
	private String bgmName;
	SoundPlayer soundPlayer;
	static DataInputStream resourceStream;
	boolean flushed;
	long gameTimeMillis;
	boolean isWon;
	Item[] spawnedItems;
	int selectedSprite;
	Missile[] effectList;
	private int frameDelay;
	PathGrid collisionGrid;

	/**
	 * Divides a value with 8 fractional bits by 256, rounding half away from zero: 384 gives 2,
	 * -384 gives -2, 127 gives 0.
	 */
	private static int roundDiv256(int i) {
		return (i + (i >= 0 ? 128 : -128)) / 256;
	}

	// Fixed-point square root by Newton iteration
	private static int sqrtFixed(int i) {
		// Starts from (i*256 + 256)/2 and runs eight Newton steps on x = sqrt(i*65536), so the
		// result is sqrt(i) with 8 fractional bits; i = 4 converges near 512. Done in long so the
		// shifted value cannot overflow int.
		long l = ((long) i << 8) + 256L >> 1;
		for (int j = 0; j < 8; j++)
			l = (l + (((long) i << 8) << 8) / l) >> 1;

		return (int) l;
	}

	/**
	 * Scans the 64-entry tangent table for the entry closest to |i| and stops at the first entry
	 * that is farther than the best so far, so the table is assumed to increase monotonically.
	 * Ratios beyond the last entry map to 63.
	 */
	private static int nearestAngleIndex(int i) {
		int j = 0;
		int k = 0x7fffffff;
		int l = Math.abs(i);
		for (int i1 = 0; i1 < 64; i1++) {
			int j1;
			if ((j1 = Math.abs(l - KeyHandler.tanTable[i1])) < k) {
				k = j1;
				j = i1;
			} else {
				return j;
			}
		}

		return j;
	}

	static int sinFromTable(int i) {
		// Angles run 0..255 for a full turn; masking with 0xff wraps any int, negatives included,
		// into the table.
		return KeyHandler.sinTable[0xff & i];
	}

	static int cosFromTable(int i) {
		// Cosine is read as the sine of the complementary angle, 64 being a quarter turn.
		return KeyHandler.sinTable[0xff & (64 - i)];
	}

	private static boolean isLanguageCode(String s) {
		if (s == null)
			return false;
		if (!s.equals("en") && !s.equals("fr") && !s.equals("it") && !s.equals("de") && !s.equals("es")
				&& !s.equals("menu"))
			return false;
		return true;
	}

	private static Image loadImage(int i) {
		System.gc();
		Image image = null;
		try {
			image = Image.createImage((new StringBuffer()).append("/").append(i).append(".png").toString());
		} catch (Exception exception2) {
			System.gc();
			System.out.println((new StringBuffer()).append("createImage ").append(i).append(": ").append(exception2)
					.toString());
		}
		return image;
	}

	private static byte[] readResourceBytes(String s) {
		try {
			InputStream inputstream = Spore2.canvas.midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(s).append(".png").toString());
			int i = 0;
			// First pass only measures the resource length
			while (inputstream.read() != -1)
				i++;

			inputstream = Spore2.canvas.midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(s).append(".png").toString());

			byte abyte0[] = new byte[i];
			inputstream.read(abyte0, 0, i);

			return abyte0;
		} catch (Exception exception) {
			System.out.println(exception);
		} catch (OutOfMemoryError outofmemoryerror) {
			return null;
		}
		return null;
	}

	// Replaces the PNG's PLTE chunk colours and recomputes the chunk CRC
	static Image loadRecoloredImage(String s, int ai[]) {
		System.gc();
		byte abyte0[] = readResourceBytes(s);
		int i = 0;

		for (int j = 0; j < abyte0.length - 4; j++)
			if (abyte0[j] == 80 && abyte0[j + 1] == 76 && abyte0[j + 2] == 84 && abyte0[j + 3] == 69) {
				i = j - 4;
				break;
			}

		// Big-endian chunk length from the four bytes before the type. Bytes are signed, so a
		// length byte of 0x80 or above adds a negative term; palettes stay small enough that only
		// the low bytes are non-zero.
		int k = (abyte0[i] << 24) + (abyte0[i + 1] << 16) + (abyte0[i + 2] << 8) + abyte0[i + 3];
		int l = i + 8;
		int i1 = l + k;

		for (int j1 = 0; j1 < ai.length; j1++) {
			int k1 = l + j1 * 3;
			int l1 = ai[j1];
			abyte0[k1++] = (byte) (l1 >> 16);
			abyte0[k1++] = (byte) (l1 >> 8);
			abyte0[k1] = (byte) l1;
		}

		// The CRC covers the four type bytes plus the data, so the span grows by 4 and starts 4
		// bytes earlier at the type.
		k += 4;
		l -= 4;
		int i2 = -1;

		// Standard CRC-32 table for the reflected polynomial 0xEDB88320, built once and kept in a
		// static field for later calls.
		if (animFrames == null) {
			animFrames = new int[256];

			for (int f = 0; f < 256; f++) {
				int j2 = f;
				for (int l2 = 8; l2 > 0; l2--) {
					if ((j2 & 1) == 1)
						j2 = j2 >>> 1 ^ 0xedb88320;
					else
						j2 >>>= 1;
				}

				animFrames[f] = j2;
			}
		}

		// CRC starts at all ones and is inverted at the end, as PNG requires; the result is stored
		// big-endian right after the chunk data.
		for (; k-- != 0; i2 = animFrames[(i2 ^ abyte0[l++]) & 0xff] ^ i2 >>> 8) {
		}

		i2 = ~i2;
		abyte0[i1] = (byte) (i2 >> 24);
		abyte0[i1 + 1] = (byte) (i2 >> 16);
		abyte0[i1 + 2] = (byte) (i2 >> 8);
		abyte0[i1 + 3] = (byte) i2;

		Image image;
		if ((image = createImageFromBytes(abyte0)) == null) {
			System.gc();
			System.out.println((new StringBuffer()).append("error: ").append(s).toString());
		}

		return image;
	}

	private static Image createImageFromBytes(byte abyte0[]) {
		try {
			return Image.createImage(abyte0, 0, abyte0.length);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Returns an angle from location1 to location2 on the 0..255 scale with y growing downward:
	 * straight down is 64, straight up 192. The first-octant angle comes from the tangent of
	 * |dy|/|dx| scaled by 256, then is mirrored into the correct quadrant.
	 */
	static int angleBetweenPoints(Mover location1, Mover location2) {
		int i = location1.curX;
		int j = location1.curY;
		int k = location2.curX;
		int l = location2.curY;
		int i1 = Math.abs(i - k);
		int j1 = Math.abs(j - l);
		if (i1 == 0) {
			if (l > j)
				return 64;
			return l >= j ? 0 : 192;
		}
		int k1 = 0xff & nearestAngleIndex((j1 << 8) / i1);
		if (k >= i && l <= j)
			k1 = 0xff & (256 - k1);
		else if (k < i && l <= j)
			k1 = 0xff & (k1 + 128);
		else if (k < i && l > j)
			k1 = 0xff & (128 - k1);
		return k1;
	}

	private static int vectorLength(int i, int j) {
		// Drops the 8 fractional bits before squaring to keep the sum within int; sqrtFixed then
		// returns the length with 8 fractional bits again.
		return sqrtFixed((i >> 8) * (i >> 8) + (j >> 8) * (j >> 8));
	}

	/**
	 * Same quadrant mapping as angleBetweenPoints but from a raw dx, dy pair; dx == 0 gives 192
	 * for negative dy and 64 otherwise, including the zero vector.
	 */
	private static int angleOfRatio(int i, int j) {
		int k;
		if (i != 0) {
			k = 0xff & nearestAngleIndex((j << 8) / i);
			if (i > 0 && j <= 0)
				k = 0xff & (256 - k);
			else if (i < 0 && j <= 0)
				k = 0xff & (k + 128);
			else if (i < 0 && j > 0)
				k = 0xff & (128 - k);
		} else if (j < 0)
			k = 192;
		else
			k = 64;
		return k;
	}

	// Octagonal distance approximation using shifts only
	static int approxDistance(int i, int j, int k, int l) {
		int i1 = Math.abs(i - k);
		int j1 = Math.abs(j - l);
		int k1;
		int l1;
		if (i1 < j1) {
			k1 = i1;
			l1 = j1;
		} else {
			k1 = j1;
			l1 = i1;
		}
		// Computes (230*max + 102*min) / 256, about 0.90*max + 0.40*min, within a few percent of
		// the true length; for dx 3, dy 4 it gives 4 against an exact 5 because of truncation.
		return ((l1 << 8) + (l1 << 3) - (l1 << 4) - (l1 << 1) + (k1 << 7) - (k1 << 5) + (k1 << 3) - (k1 << 1)) >> 8;
	}

	static int pointDistance(Mover location1, Mover location2) {
		// Positions are in 8-bit fixed point, so shifting down gives whole pixels before
		// measuring.
		return approxDistance(location1.curX >> 8, location1.curY >> 8, location2.curX >> 8, location2.curY >> 8);
	}

	static String fillPlaceholder(String s, String s1) {
		int i;
		// Only the first '%' is replaced; a string without one is returned unchanged.
		if ((i = s.indexOf('%')) >= 0)
			return (new StringBuffer()).append(s.substring(0, i)).append(s1).append(s.substring(i + 1)).toString();
		else
			return s;
	}

	/**
	 * Little-endian base-128 integer: each byte with the top bit set adds 7 low bits and
	 * continues. A read failure ends the loop and keeps the bits gathered so far. The final byte
	 * is sign-extended, so a terminating byte must be below 0x80.
	 */
	static int readVarInt(DataInputStream datainputstream) {
		int i = 0;
		int j = 0;
		int k = 0;

		try {
			while (((k = datainputstream.readByte()) & 0x80) != 0) {
				i |= (k & 0x7f) << j;
				j += 7;
			}
		} catch (Exception exception) {
		}
		i |= k << j;
		return i;
	}

	static void seekResource(String s, int i) {
		try {
			Object obj = Spore2.canvas;
			InputStream inputstream = obj.getClass().getResourceAsStream(s);
			resourceStream = new DataInputStream(inputstream);
			resourceStream.readUnsignedShort();
			// Header is a 2-byte count followed by a 3-byte offset per entry; this reads entry i's
			// offset, skips the next entry's offset, then skips to the data start, taking into
			// account the 8 + 3*i bytes already consumed.
			resourceStream.skipBytes(i * 3);
			int j = resourceStream.readUnsignedShort() << 8 | resourceStream.readUnsignedByte();
			resourceStream.readUnsignedShort();
			resourceStream.readUnsignedByte();
			resourceStream.skipBytes(j - (8 + i * 3));
			System.gc();
		} catch (IOException ioexception) {
			return;
		}
	}

	static void closeResourceStream() {
		try {
			resourceStream.close();
			// Any failure, including a stream that was never opened, is ignored so callers can
			// close without checking.
			resourceStream = null;
			return;
		} catch (Exception exception) {
			return;
		}
	}

	GameScreen(MIDlet midlet1) {
		midlet = midlet1;
		Display.getDisplay(midlet);

		running = true;
		int i = 0;

		soundPlayer = new SoundPlayer();
		try {
			InputStream inputstream = midlet.getClass().getResourceAsStream("/population.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			limits = new short[19][];
			// Each of the 19 rows keeps six counters, filled below from the 23 x 19 terrain bytes.
			// Column 3 starts at 1 for rows below 14, except row 1, so later division by it never
			// hits zero there.
			for (i = 0; i < limits.length; i++)
				limits[i] = new short[6];

			terrainMap = new byte[23][];
			for (i = 0; i < 23; i++) {
				terrainMap[i] = new byte[19];
				boolean flag = isListed(i);
				for (int k = 0; k < 19; k++) {
					if (limits[k][3] == 0 && k != 1 && k < 14)
						limits[k][3] = 1;
					terrainMap[i][k] = datainputstream.readByte();
					if (terrainMap[i][k] > 0) {
						if (flag) {
							limits[k][0] += terrainMap[i][k];
							limits[k][3]++;
						}
						if (i == 3 || i == 16)
							limits[k][1] += terrainMap[i][k];
						if (i == 17)
							limits[k][1] += terrainMap[i][k] * 3;
						if (i == 5 || i == 8 || i == 11 || i == 14) {
							limits[k][4] += terrainMap[i][k];
							limits[k][3]++;
						}
						if (i == 2)
							limits[k][2] += terrainMap[i][k];
					}
				}

			}

		} catch (Exception exception) {
		}
		world = new World(this);

		world.load();
		if (!world.ready)
			world.prepare();
		if (world.hasSave) {
			debugMode = true;
			// levelData is only populated by the world calls above, so this assumes load or
			// prepare allocated row 8.
			levelData[8][0] = 1;
			levelData[8][1] = 1;
		}
		world.begin();
		random = new Random();
		running = true;
		gameTime = System.currentTimeMillis();
		lastFrameTime = System.currentTimeMillis();
		new Mover(0, 0);

		aimPos = new Mover(0, 0);
		queue = new Vector();
		eventList = new Vector();
		backLayer = new Vector();
		backSprites = new Vector();
		caption = "";
		notices = new Vector();

		loaded = true;
		lastKey = -1;
	}

	final void loadStrings(String s) {
		try {
			InputStream inputstream = midlet.getClass()
					.getResourceAsStream((new StringBuffer()).append("/").append(s).append(".bin").toString());
			DataInputStream datainputstream = new DataInputStream(inputstream);
			// The string table has exactly 293 UTF entries; a shorter file leaves the rest null
			// while still recording the language code.
			strings = new String[293];

			for (int i = 0; i < strings.length; i++)
				strings[i] = datainputstream.readUTF();

			strings[18] = fillPlaceholder(strings[18], midlet.getAppProperty("MIDlet-Version"));
		} catch (Exception exception) {
		}
		languageCode = s;
	}

	final int[] loadPalette(int i) {
		return readPalette("/pals.bin", i);
	}

	private int[] readPalette(String s, int i) {
		try {
			InputStream inputstream = midlet.getClass().getResourceAsStream(s);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			int j = 0;

			// Palette file is a sequence of entries, each a count byte followed by that many RGB
			// triples; earlier palettes are skipped to reach index i.
			for (j = 0; j < i; j++)
				datainputstream.skipBytes(datainputstream.readUnsignedByte() * 3);

			j = datainputstream.readUnsignedByte();
			int ai[] = new int[j];

			for (int k = 0; k < j; k++)
				ai[k] = datainputstream.readUnsignedByte() << 16 | datainputstream.readUnsignedByte() << 8
						| datainputstream.readUnsignedByte();

			return ai;
		} catch (Exception exception) {
			System.out
					.println((new StringBuffer()).append("palette error: ").append(i).append(" ").append(exception).toString());
		}
		return null;
	}

	private static boolean isKnownKey(String s) {
		for (int i = 0; i < KeyHandler.keyNames.length; i++)
			if (s.equals(KeyHandler.keyNames[i]))
				return true;

		return false;
	}
}
