/*
 * Loads tile, object, level and palette tables from engine resources 92, 90 and 88 at
 * construction, then builds one map at a time: loadLevel, loadScene and loadHub reset a 64 by 64
 * cell flag grid, fill one or two TileMap layers and spawn units through Keypad. That grid is
 * shared by placement checks, drawing and computePath; 0x80 marks a blocked cell, 0x40, 0x20 and
 * 0x10 are read by wall-line tests and path pricing, and inside levels the low nibble holds a room
 * number plus one. World positions are fixed point with 19 fraction bits per cell, so a cell is x
 * >> 19 and its centre adds 262144. The object slots must be filled by resetObjects or readObjects
 * before loadLevel(0) reads them, countAvailable must run before getCatalogueType, and computePath
 * reads the points added by addPathPoint until clearPath.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tile tables are parallel arrays indexed by tile type, object tables by object number, and level
 * tables by level number and then entry.
 */
public final class TileMap2 {


	private byte[] tileKinds;
	private short[] tileNames;
	private short[] tileAnims;
	/**
	 * Bit field per tile type: 0x100 to 0x800 allow facings 0..3, 0x40000 lets a footprint skip
	 * the walkability test, 0x80000 and 0x100000 require or forbid a wall line, 0x20 is ranked by
	 * getSlotIndex, 0x80 keeps an entity drawn off screen, and 0x8000000 to 0x40000000 gate scenes
	 * 82, 83, 85 and 86.
	 */
	private int[] tileAttributes;
	private short[] tileCharacterKinds;
	private short[] tileCatalogue;
	private short[] tileTop;
	private byte[] tileWidths;
	private byte[] tileHeights;
	private short[] tileBottom;
	private short[][] tileOrders;
	/**
	 * Five bytes per tile type: entry 0 holds the use-slot count and entries 1 to 4 the slot
	 * offsets, so every reader indexes type * 5.
	 */
	private byte[] useSlotXs;
	private byte[] useSlotYs;
	/**
	 * Cells of all tile types packed end to end; cellStarts gives each type's range.
	 */
	private short[] tileCells;
	private short[] cellStarts;
	/**
	 * Four entries per row, read as costTable[row * 4 + column] by getLayoutTile.
	 */
	private short[] costTable;
	/**
	 * One row per order code holding two frames per facing; getOrderAnim picks one.
	 */
	private short[][] orderAnims;
	/**
	 * Rows of tile codes indexed by set number; the map builders read fixed set numbers, and
	 * pieces at the same index in two sets are used as matching pieces.
	 */
	private byte[][] tileSets;
	/**
	 * Object tables indexed by object number; progress keeps each object's state under the same
	 * number.
	 */
	private short[] objectTypes;
	private short[] objectLevels;
	private int[] objectFlags;
	private short[] objectSizes;
	private short[] objectCosts;
	private byte[] objectRanks;
	/**
	 * Path tables indexed by path number: pathObjects gives the object number, pathCosts a byte
	 * cost and pathData the point list.
	 */
	private byte[] pathObjects;
	private byte[] pathCosts;
	private short[][] pathData;
	/**
	 * Per-level tables: row level lists that level's rooms, doors and base objects; doorLen
	 * entries become negative for doors that run along y once loadLevel has processed them.
	 */
	private short[] entranceTypes;
	private byte[][] roomX;
	private byte[][] roomY;
	private byte[][] roomW;
	private byte[][] roomH;
	private byte[][] roomFloors;
	private byte[][] roomWalls;
	private byte[][] doorX;
	private byte[][] doorY;
	private byte[][] doorLen;
	private byte[][] baseXs;
	private byte[][] baseYs;
	private short[][] baseIds;
	private byte[][] baseStates;
	public static final int[][] levelCosts = {
		{ 0, 225, 250, 310, 0 }, { 225, 0, 200, 320, 0 }, { 250, 200, 0, 325, 0 },
		{ 310, 320, 325, 0, 0 }, { 340, 315, 280, 250, 0 }
	};
	/**
	 * Rows of unit kinds chosen in loadScene through GameState.rewardRow; each row is split into
	 * equal percentage buckets.
	 */
	private static int[][] levelRewards = {
		{ 3 },
		{ 114, 117, 119, 122, 118, 3 },
		{ 3 },
		{ 125, 127, 129, 131, 130, 3 },
	};
	private int currentLevel;
	/**
	 * Up to three unit numbers picked in sessionMode 0, filled from index 2 downward; other
	 * session modes spawn entries 0 and 1.
	 */
	public int[] pickedUnits;
	public boolean dirty;
	public boolean drawEnabled = true;
	/**
	 * Live object slots, 200 once resetObjects has run: id -1 marks a free slot, and x and y are
	 * signed cell coordinates.
	 */
	public byte[] objectXs;
	public byte[] objectYs;
	public short[] objectIds;
	private byte[] objectStates;
	private int viewWidth;
	private int viewHeight;
	/**
	 * Set from progress after loadLevel(0) and to -1 after any other level.
	 */
	public int currentPlayer = -1;
	/**
	 * Attribute bits for facings 0..3, in the direction order used by getPlacementMask,
	 * isClearLine and firstDirection.
	 */
	public static final int[] directionMasks = { 0x100, 0x200, 0x400, 0x800 };
	/**
	 * resetGrid also stores these pixel offsets in 16.16 form as isoShiftX and isoShiftY.
	 */
	private int isoOffsetX;
	private int isoOffsetY;
	private int isoShiftX;
	private int isoShiftY;
	private int mapWidth;
	private int mapHeight;
	private int halfWidth;
	private int halfHeight;
	/**
	 * mapWidth * mapHeight flag bytes; cell (x, y) lives at (x + halfWidth) + (y + halfHeight) *
	 * mapWidth, so on the 64 by 64 grid x and y run from -32 to 31.
	 */
	private byte[] flagGrid;
	private TileMap mainMap;
	private TileMap overlayMap;
	/**
	 * Camera centre in 16.16 fixed point; draw subtracts half the view to get the map's top-left
	 * scroll.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Copy of tileCatalogue with excluded types set to -1, rebuilt by countAvailable.
	 */
	private short[] availableIds;
	private int[][] colorTable;
	private byte[][] paletteBytes;
	private int startX;
	private int startY;
	private int goalX;
	private int goalY;
	/**
	 * Pairs of cell x and y, room for PATH_MAX_POINTS points.
	 */
	private int[] pathPoints;
	private int pathPointCount;
	private int originX;
	private int originY;
	/**
	 * Open list of packed cells x + (y << 8) in window coordinates; 2116 is 46 squared, so every
	 * window cell fits at once.
	 */
	private short[] pathQueue;
	private int queueSize;
	/**
	 * One long per window column with bit y set once cell (x, y) is expanded; the 46 rows fit in
	 * 64 bits.
	 */
	private long[] pathClosed;
	/**
	 * pathPrev holds the packed predecessor, pathCost the cost so far, pathHeur the estimate and
	 * pathScore their sum, each indexed [x][y] in window coordinates.
	 */
	private short[][] pathPrev;
	private int[][] pathCost;
	private int[][] pathScore;
	private int[][] pathHeur;
	/**
	 * Scratch for the goal-to-start walk before it is reversed into the caller's array.
	 */
	private short[] pathOut;
	private int pathFlags;

	/**
	 * Each loader opens its resource with GameEngine.loadResource and then reads it field by
	 * field, so the three loads run one after another. Path buffers are sized once for the 46 by
	 * 46 search window and reused by every computePath call.
	 */
	public TileMap2() {
		pickedUnits = new int[3];
		loadTiles();
		loadLevels();
		loadPalettes();
		pathQueue = new short[2116];
		queueSize = 0;
		pathClosed = new long[PATH_GRID];
		pathPrev = new short[PATH_GRID][PATH_GRID];
		pathCost = new int[PATH_GRID][PATH_GRID];
		pathScore = new int[PATH_GRID][PATH_GRID];
		pathHeur = new int[PATH_GRID][PATH_GRID];
		pathOut = new short[529];
		pathPointCount = 0;
		pathPoints = new int[20];
	}

	/**
	 * Reads resource 92 as one sequential stream: per-tile records, then layout rows, order
	 * animations, two dropped bytes, tile sets, object records and path records. The order of
	 * reads here is the format itself, so adding or removing one shifts every later value. Each
	 * jagged table is replaced by what GameEngine.packRows returns for it.
	 */
	private void loadTiles() {
		GameEngine.loadResource(92);
		int count = GameEngine.readShort();
		tileKinds = new byte[count];
		tileNames = new short[count];
		tileAnims = new short[count];
		tileAttributes = new int[count];
		tileCharacterKinds = new short[count];
		tileCatalogue = new short[count];
		tileTop = new short[count];
		tileWidths = new byte[count];
		tileHeights = new byte[count];
		tileBottom = new short[count];
		tileOrders = new short[count][];
		cellStarts = new short[count + 1];
		tileCells = new short[count * 5];
		useSlotXs = new byte[count * 5];
		useSlotYs = new byte[count * 5];
		for (int i = 0; i < count; i++) {
			tileKinds[i] = GameEngine.readByte();
			tileNames[i] = GameState.readPackedShortF();
			tileAnims[i] = GameState.readPackedShortF();
			tileAttributes[i] = GameEngine.readInt();
			tileCharacterKinds[i] = GameState.readPackedShortF();
			// A stored -1 is kept as 0, so callers never see a negative character kind.
			if (tileCharacterKinds[i] == -1)
				tileCharacterKinds[i] = 0;
			tileCatalogue[i] = GameEngine.readShort();
			tileTop[i] = GameEngine.readShort();
			tileWidths[i] = GameEngine.readByte();
			tileHeights[i] = GameEngine.readByte();
			tileBottom[i] = GameState.readPackedShortF();
			byte orderCount = GameEngine.readByte();
			tileOrders[i] = new short[orderCount];
			for (int j = 0; j < orderCount; j++)
				tileOrders[i][j] = GameEngine.readShort();
			byte slotCount = GameEngine.readByte();
			// slotCount must be at most 4, or the offsets run into the next tile's five-byte
			// group.
			int base = i * 5;
			useSlotXs[base] = slotCount;
			useSlotYs[base] = slotCount;
			for (int k = 1; k <= slotCount; k++) {
				useSlotXs[base + k] = GameEngine.readByte();
				useSlotYs[base + k] = GameEngine.readByte();
			}
			byte cellCount = GameEngine.readByte();
			// cellStarts is a running total: tile i owns tileCells from cellStarts[i] up to
			// cellStarts[i + 1]. Cell counts 2, 0, 3 give starts 0, 2, 2, 5. The buffer allows
			// five cells per tile on average.
			short start = cellStarts[i];
			cellStarts[i + 1] = (short) (start + cellCount);
			for (int k = 0; k < cellCount; k++)
			{
				tileCells[start + k] = GameState.readPackedShortF();
			}
		}
		tileOrders = GameEngine.packRows(tileOrders);
		// The stored count is in rows; shifting by 2 gives four entries per row.
		int costCount = GameEngine.readShort() << 2;
		costTable = new short[costCount];
		for (int k = 0; k < costCount; k++)
			costTable[k] = GameState.readPackedShortF();
		byte codeCount = GameEngine.readByte();
		orderAnims = new short[codeCount][];
		for (int k = 0; k < codeCount; k++) {
			// Frames are stored in pairs; getOrderAnim picks the even or odd entry.
			int len = GameEngine.readByte() << 1;
			orderAnims[k] = new short[len];
			for (int m = 0; m < len; m++)
			{
				orderAnims[k][m] = GameEngine.readShort();
			}
		}
		orderAnims = GameEngine.packRows(orderAnims);
		// Two bytes are read and dropped to reach the tile-set count.
		GameEngine.readByte();
		GameEngine.readByte();
		byte setCount = GameEngine.readByte();
		tileSets = new byte[setCount][];
		for (int k = 0; k < setCount; k++) {
			byte len = GameEngine.readByte();
			tileSets[k] = new byte[len];
			for (int m = 0; m < len; m++) {
				tileSets[k][m] = GameEngine.readByte();
			}
		}
		tileSets = GameEngine.packRows(tileSets);
		byte objCount = GameEngine.readByte();
		objectTypes = new short[objCount];
		objectLevels = new short[objCount];
		objectFlags = new int[objCount];
		objectSizes = new short[objCount];
		objectCosts = new short[objCount];
		objectRanks = new byte[objCount];

		for (int k = 0; k < objCount; k++) {
			objectTypes[k] = GameState.readPackedShortF();
			objectLevels[k] = GameState.readPackedShortF();
			objectFlags[k] = GameEngine.readInt();
			objectSizes[k] = GameEngine.readShort();
			objectCosts[k] = GameEngine.readShort();
			objectRanks[k] = GameEngine.readByte();
		}
		byte pathCount = GameEngine.readByte();
		pathObjects = new byte[pathCount];
		pathCosts = new byte[pathCount];
		pathData = new short[pathCount][];
		for (int k = 0; k < pathCount; k++) {
			pathObjects[k] = GameEngine.readByte();
			pathCosts[k] = GameEngine.readByte();
			byte len = GameEngine.readByte();
			pathData[k] = new short[len];
			for (int m = 0; m < len; m++)
			{
				// Path points are stored as signed bytes and widened, so each lies in -128..127.
				pathData[k][m] = (short) GameEngine.readByte();
			}
		}
		pathData = GameEngine.packRows(pathData);
	}

	/**
	 * Reads each level's rooms, doors and base objects from resource 90. Room styles and base
	 * states are read as shorts and narrowed to bytes.
	 */
	private void loadLevels() {
		GameEngine.loadResource(90);
		byte levelCount = GameEngine.readByte();
		entranceTypes = new short[levelCount];
		roomX = new byte[levelCount][];
		roomY = new byte[levelCount][];
		roomW = new byte[levelCount][];
		roomH = new byte[levelCount][];
		roomFloors = new byte[levelCount][];
		roomWalls = new byte[levelCount][];
		doorX = new byte[levelCount][];
		doorY = new byte[levelCount][];
		doorLen = new byte[levelCount][];
		baseXs = new byte[levelCount][];
		baseYs = new byte[levelCount][];
		baseIds = new short[levelCount][];
		baseStates = new byte[levelCount][];
		for (int i = 0; i < levelCount; i++) {
			// Entrance type per level; getEntranceLevel maps a type back to its level.
			entranceTypes[i] = GameState.readPackedShortD();
			byte roomCount = GameEngine.readByte();
			roomX[i] = new byte[roomCount];
			roomY[i] = new byte[roomCount];
			roomW[i] = new byte[roomCount];
			roomH[i] = new byte[roomCount];
			roomFloors[i] = new byte[roomCount];
			roomWalls[i] = new byte[roomCount];
			for (int r = 0; r < roomCount; r++) {
				roomX[i][r] = GameEngine.readByte();
				roomY[i][r] = GameEngine.readByte();
				roomW[i][r] = GameEngine.readByte();
				roomH[i][r] = GameEngine.readByte();
				roomFloors[i][r] = (byte) GameState.readPackedShortD();
				roomWalls[i][r] = (byte) GameState.readPackedShortD();
			}
			byte doorCount = GameEngine.readByte();
			doorX[i] = new byte[doorCount];
			doorY[i] = new byte[doorCount];
			doorLen[i] = new byte[doorCount];
			for (int r = 0; r < doorCount; r++) {
				doorX[i][r] = GameEngine.readByte();
				doorY[i][r] = GameEngine.readByte();
				doorLen[i][r] = GameEngine.readByte();
			}
			// Base object counts are shorts, unlike the byte room and door counts.
			short baseCount = GameEngine.readShort();
			baseXs[i] = new byte[baseCount];
			baseYs[i] = new byte[baseCount];
			baseIds[i] = new short[baseCount];
			baseStates[i] = new byte[baseCount];
			for (int r = 0; r < baseCount; r++) {
				baseXs[i][r] = GameEngine.readByte();
				baseYs[i][r] = GameEngine.readByte();
				baseIds[i][r] = GameState.readPackedShortD();
				baseStates[i][r] = (byte) GameState.readPackedShortD();
			}
		}
		roomX = GameEngine.packRows(roomX);
		roomY = GameEngine.packRows(roomY);
		roomW = GameEngine.packRows(roomW);
		roomH = GameEngine.packRows(roomH);
		roomFloors = GameEngine.packRows(roomFloors);
		roomWalls = GameEngine.packRows(roomWalls);
		doorX = GameEngine.packRows(doorX);
		doorY = GameEngine.packRows(doorY);
		doorLen = GameEngine.packRows(doorLen);
		baseXs = GameEngine.packRows(baseXs);
		baseYs = GameEngine.packRows(baseYs);
		baseIds = GameEngine.packRows(baseIds);
		baseStates = GameEngine.packRows(baseStates);
	}

	public final int getLevel() {
		return currentLevel;
	}

	public final int getEntranceType(int level) {
		return entranceTypes[level];
	}

	/**
	 * Inverse of getEntranceType: the position of type in entranceTypes.
	 */
	public final int getEntranceLevel(int type) {
		return GameEngine.indexOf(type, entranceTypes);
	}

	/**
	 * Takes the first slot whose id is -1 and keeps the cell of the fixed-point position by
	 * dropping 19 fraction bits; 1310720 gives cell 2. Returns the slot used.
	 */
	public final int addObject(int id, int objX, int objY, int state) {
		int slot = GameEngine.indexOf(-1, objectIds);
		objectIds[slot] = (short) id;
		objectXs[slot] = (byte)(objX >> 19);
		objectYs[slot] = (byte)(objY >> 19);
		objectStates[slot] = (byte) state;
		return slot;
	}

	/**
	 * Same as the fixed-point overload but takes cell coordinates directly.
	 */
	public final int addObject(int id, byte x, byte y, int state) {
		int slot = GameEngine.indexOf(-1, objectIds);
		objectIds[slot] = (short) id;
		objectXs[slot] = x;
		objectYs[slot] = y;
		objectStates[slot] = (byte) state;
		return slot;
	}

	/**
	 * Frees the slot and also calls progress.clearWord(0, index) for the same slot number.
	 */
	public final void removeObject(int index) {
		objectIds[index] = -1;
		objectXs[index] = 0;
		objectYs[index] = 0;
		objectStates[index] = -1;
		GameState.progress.clearWord(0, index);
	}

	public final void setObjectState(int index, int state) {
		objectStates[index] = (byte) state;
	}

	public final void setObjectId(int index, int id) {
		objectIds[index] = (short) id;
	}

	/**
	 * x and y are fixed point, reduced to cells as in addObject.
	 */
	public final void setObjectPos(int index, int x, int y, int state) {
		objectXs[index] = (byte)(x >> 19);
		objectYs[index] = (byte)(y >> 19);
		objectStates[index] = (byte) state;
	}

	/**
	 * Allocates the 200 slots on first use only, empties them all, then copies level 0's base
	 * layout into the front slots; that layout must hold at most 200 objects.
	 */
	public final void resetObjects() {
		if (objectXs == null) {
			objectXs = new byte[200];
			objectYs = new byte[200];
			objectIds = new short[200];
			objectStates = new byte[200];
		}
		GameEngine.fill(objectIds, -1);
		byte[] xs = baseXs[0];
		byte[] ys = baseYs[0];
		short[] ids = baseIds[0];
		byte[] states = baseStates[0];
		System.arraycopy(xs, 0, objectXs, 0, xs.length);
		System.arraycopy(ys, 0, objectYs, 0, ys.length);
		System.arraycopy(ids, 0, objectIds, 0, ids.length);
		System.arraycopy(states, 0, objectStates, 0, states.length);
	}

	/**
	 * Each slot takes five bytes in the order short id, x, y, state; writeObjects uses the same
	 * order, and both need the slot arrays to exist already.
	 */
	public final void readObjects(DataInputStream stream) throws IOException {
		for (int i = 0; i < objectIds.length; i++) {
			objectIds[i] = stream.readShort();
			objectXs[i] = stream.readByte();
			objectYs[i] = stream.readByte();
			objectStates[i] = stream.readByte();
		}
	}

	public final void writeObjects(DataOutputStream stream) throws IOException {
		for (int i = 0; i < objectIds.length; i++) {
			stream.writeShort(objectIds[i]);
			stream.writeByte(objectXs[i]);
			stream.writeByte(objectYs[i]);
			stream.writeByte(objectStates[i]);
		}
	}

	/**
	 * loadLevel reads these only when it first creates its two maps; loadScene and loadHub read
	 * them on every load.
	 */
	public final void setViewSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	public final int getViewWidth() {
		return viewWidth;
	}

	public final int getViewHeight() {
		return viewHeight;
	}

	/**
	 * Sets a 64 by 64 grid centred on cell 0, 0 and the iso offsets of 512 and 264 pixels. The
	 * flag buffer is allocated once and zeroed on each load, so every cell starts walkable with no
	 * room number.
	 */
	private void resetGrid() {
		int mw = mapWidth = 64;
		int mh = mapHeight = 64;
		halfWidth = mw >> 1;
		halfHeight = mh >> 1;
		int ox = isoOffsetX = 512;
		isoShiftX = ox << 16;
		ox = isoOffsetY = 264;
		isoShiftY = ox << 16;
		if (flagGrid == null)
			flagGrid = new byte[mapWidth * mapHeight];
		GameEngine.fill(flagGrid, 0);
	}

	/**
	 * Builds a level in stages that must stay in order: room and door flags, floor and wall tiles
	 * drawn from them, the seam pass that joins overlay pieces, blocking from overlay tiles,
	 * objects and the plot, the road strip and fence, then the player and visitor spawns. Each
	 * stage reads tiles or flags written by earlier ones.
	 */
	public final void loadLevel(int level) {
		Keypad.overlayShown = false;
		dirty = true;
		currentLevel = level;
		this.resetGrid();
		// Both maps are built once and kept across levels; releaseResources nulls them so the next
		// load builds new ones.
		if (mainMap == null) {
			TileMap map = new TileMap(64, 64, GameEngine.loadTileSheet(69));
			map.setViewport(0, 0, viewWidth, viewHeight);
			map.createBuffer();
			mainMap = map;
		}
		if (overlayMap == null) {
			TileMap map = new TileMap(64, 64, GameEngine.loadTileSheet(70));
			overlayMap = map;
			map.setViewport(0, 0, viewWidth, viewHeight);
			mainMap.overlay = map;
		}
		byte[] rX = roomX[level];
		byte[] rY = roomY[level];
		byte[] rW = roomW[level];
		byte[] rH = roomH[level];
		byte[] floors = roomFloors[level];
		byte[] walls = roomWalls[level];
		byte[] dX = doorX[level];
		byte[] dY = doorY[level];
		byte[] dL = doorLen[level];
		int roomCount = rX.length;
		int doorCount = dX.length;
		// Room interiors are ORed with (i + 1) | 0x10, so the low nibble holds room number + 1 for
		// up to 15 rooms, and a one-cell ring around each room gets 0x80. Example: room 0 at (2,
		// 3) sized 4 by 2 marks x 2..5, y 3..4 with 0x11 and blocks x 1..6 at y 2 and y 5, plus x
		// 1 and x 6 at y 3..4.
		for (int i = 0; i < roomCount; i++) {
			byte x = rX[i];
			byte y = rY[i];
			byte w = rW[i];
			byte h = rH[i];
			fillFlags(x, y, w, h, 0xFF, (i + 1) | 0x10);
			fillFlags(x - 1, y - 1, w + 2, 1, 0xFF, 128);
			fillFlags(x - 1, y + h, w + 2, 1, 0xFF, 128);
			fillFlags(x - 1, y, 1, h, 0xFF, 128);
			fillFlags(x + w, y, 1, h, 0xFF, 128);
		}
		// A door whose cell (x - 1, y) is blocked runs along x for len cells; otherwise it runs
		// along y and its stored length is negated so the tile pass knows the direction. Only bit
		// 0x80 is cleared, so the room nibble and 0x10 stay. Math.abs keeps the test working when
		// the level loads again.
		for (int i = 0; i < doorCount; i++) {
			byte x = dX[i];
			byte y = dY[i];
			int len = Math.abs(dL[i]);
			if ((getFlags(x - 1, y) & 0x80) != 0) {
				fillFlags(x, y, len, 1, 0xFFFFFF7F, 0);
			} else {
				fillFlags(x, y, 1, len, 0xFFFFFF7F, 0);
				dL[i] = (byte) (-len);
			}
		}
		// The base ground tile depends on whether GameState.getLastLevel() is 6; the overlay then
		// starts empty at -1.
		if (GameState.getLastLevel() == 6) {
			GameEngine.fill(mainMap.tiles, 107);
		} else {
			GameEngine.fill(mainMap.tiles, 16);
		}
		GameEngine.fill(overlayMap.tiles, -1);
		// A level cell (x, y) becomes tile column x + halfWidth - y and row x + halfWidth + y.
		// Example: room origin (2, 3) gives rx 34, xStart 31 and yStart 37.
		int cx = halfWidth;
		// room floors and walls
		for (int i = 0; i < roomCount; i++) {
			int rx = cx + rX[i];
			int ry = rY[i];
			byte w = rW[i];
			byte h = rH[i];
			byte floor = floors[i];
			byte wall = walls[i];
			byte[] mainData = mainMap.tiles;
			byte[] ovData = overlayMap.tiles;
			int stride = mainMap.width;
			int xStart = rx - ry;
			int yStart = rx + ry;
			int perim = w + h;
			byte tileFill = getSetTile(5, floor);
			byte eWall = getSetTile(12, wall);
			byte cWall = getSetTile(18, wall);
			byte eCorner = getSetTile(8, wall);
			byte cCorner = getSetTile(14, wall);
			// The perimeter walk moves one tile column per step. yTop falls by one per step while
			// p < h and then rises, yBottom rises while p < w and then falls, and neither moves on
			// its own turning step, so the fill between them traces the room outline. Example: w
			// 2, h 1 uses yTop offsets 0, 0, 1 and yBottom offsets 0, 1, 1 at steps 0, 1 and 2.
			int xCur = xStart - h;
			int yTop = yStart + h;
			int yBottom = yTop + 1;
			for (int p = 0; p < perim; p++) {
				boolean eastEdge = p < h;
				boolean northEdge = p < w;
				ovData[xCur + yTop * stride] = eastEdge ? eWall : cWall;
				ovData[xCur + (yTop - 1) * stride] = eastEdge ? eCorner : cCorner;
				ovData[xCur + yBottom * stride] = northEdge ? (byte) 56 : (byte) 48;
				// fillLen covers rows yTop through yBottom + 1, so floor also lies under the
				// overlay pieces at yTop and yBottom.
				int fillLen = yBottom - yTop + 2;
				for (int k = 0; k < fillLen; k++) {
					mainData[xCur + (yTop + k) * stride] = tileFill;
				}
				// The first and last columns get end pieces from sets 20 and 21 one column outside
				// the walk.
				if (p == 0) {
					ovData[xCur - 1 + yTop * stride] = getSetTile(20, wall);
				} else if (p == perim - 1) {
					ovData[xCur + 1 + yTop * stride] = getSetTile(21, wall);
				}
				xCur++;
				if (p != w - 1) {
					yBottom += northEdge ? 1 : -1;
				}
				if (p != h - 1) {
					yTop += eastEdge ? -1 : 1;
				}
			}
		}
		// door openings
		for (int i = 0; i < doorCount; i++) {
			byte dx = dX[i];
			byte dy = dY[i];
			byte dl = dL[i];
			int leftFlags;
			int rightFlags;
			// A door along x has its sides at y - 1 and y + 1; a door along y has them at x - 1
			// and x + 1.
			if (dl > 0) {
				leftFlags = getFlags(dx, dy - 1);
				rightFlags = getFlags(dx, dy + 1);
			} else {
				leftFlags = getFlags(dx - 1, dy);
				rightFlags = getFlags(dx + 1, dy);
			}
			// The low nibble holds room number + 1, so a cell outside every room gives -1 and
			// falls back to room styles 3 and 0.
			int li = (leftFlags & 0xF) - 1;
			int ri = (rightFlags & 0xF) - 1;
			byte leftFloor = li == -1 ? (byte) 3 : floors[li];
			byte rightWall = ri == -1 ? (byte) 0 : walls[ri];
			int len = Math.abs(dl);
			// dir 1 is a door along x, dir 2 one along y; each clears overlay rows py and py + 1
			// in every door column and puts the side piece at py + 2.
			int dir = dl < 0 ? 2 : 1;
			int stride = mainMap.width;
			byte[] ovData = overlayMap.tiles;
			// Same cell-to-tile conversion as the room pass.
			int px = cx + dx - dy;
			int py = cx + dx + dy;
			if ((dir & 1) != 0) {
				px--;
				byte topA = getSetTile(24, rightWall);
				byte topB = getSetTile(25, rightWall);
				byte side = getSetTile(7, leftFloor);
				int cell = px + py * stride;
				ovData[cell] = topA;
				ovData[cell + stride] = topB;
				ovData[cell + 2 * stride] = side;
				for (int j = 0; j < len; j++) {
					px++;
					py++;
					cell = px + py * stride;
					ovData[cell] = -1;
					ovData[cell + stride] = -1;
					ovData[cell + 2 * stride] = side;
				}
				px++;
				py++;
				cell = px + py * stride;
				ovData[cell] = 52;
				// The end piece only gets wall tiles where the room pass left the overlay empty.
				if (ovData[cell + stride] == -1) {
					ovData[cell + stride] = getSetTile(14, rightWall);
					ovData[cell + 2 * stride] = getSetTile(18, rightWall);
				}
			} else {
				px -= 2;
				py += 2;
				byte topA = getSetTile(22, rightWall);
				byte topB = getSetTile(23, rightWall);
				byte side = getSetTile(6, leftFloor);
				int cell = px + py * stride;
				ovData[cell] = 52;
				if (ovData[cell + stride] == -1) {
					ovData[cell + stride] = getSetTile(8, rightWall);
					ovData[cell + 2 * stride] = getSetTile(12, rightWall);
				}
				for (int j = 0; j < len; j++) {
					px++;
					py--;
					cell = px + py * stride;
					ovData[cell] = -1;
					ovData[cell + stride] = -1;
					ovData[cell + 2 * stride] = side;
				}
				px++;
				py--;
				cell = px + py * stride;
				ovData[cell] = topA;
				ovData[cell + stride] = topB;
				ovData[cell + 2 * stride] = side;
			}
		}
		// Walks each tile column from the top, comparing each cell with the one below in both
		// layers, and rewrites overlay pieces so stairs, ramps and wall ends join. The lower cell
		// is written back before the next row reads it as its upper cell, so changes can cascade
		// downward. added allows only one tall column piece per tile column.
		byte[] flatData = overlayMap.tiles;
		byte[] mainData = mainMap.tiles;
		int mw = mainMap.width;
		int mh = mainMap.height;
		// Sets are taken by fixed number, and pieces in different sets pair up by index, as
		// endLeft[si] for stairsTop index si.
		byte[] grassTiles = (GameState.getLastLevel() == 6) ? tileSets[4] : tileSets[3];
		byte[] groundSet = tileSets[5];
		byte[] rampTop = tileSets[26];
		byte[] rampBot = tileSets[8];
		byte[] stairsTop = tileSets[14];
		byte[] stairsBot = tileSets[20];
		byte[] endLeft = tileSets[21];
		for (int x = 1; x < mw - 1; x++) {
			boolean added = false;
			for (int y = 0; y < mh - 1; y++) {
				int cell = x + y * mw;
				int below = cell + mw;
				byte gA = mainData[cell];
				byte gB = mainData[below];
				byte fA = flatData[cell];
				byte fB = flatData[below];
				if (fA == 56 && fB == -1) {
					fB = stairsTop[0];
				}
				if (fA == 48 && fB == -1) {
					fB = rampBot[0];
				}
				if ((indexInSet(fA, 27) != -1 || GameEngine.indexOf(fA, stairsBot) != -1) && fB == -1) {
					fB = stairsTop[0];
					if (flatData[below] == -1) {
						flatData[below] = getSetTile(18, 0);
					}
				}
				if ((GameEngine.indexOf(fA, rampTop) != -1 || GameEngine.indexOf(fA, endLeft) != -1) && fB == -1) {
					fB = rampBot[0];
					if (flatData[below] == -1) {
						flatData[below] = getSetTile(12, 0);
					}
				}
				int si = GameEngine.indexOf(fA, stairsTop);
				if (si != -1) {
					if (GameEngine.indexOf(fB, rampBot) == -1 && GameEngine.indexOf(fB, stairsBot) == -1) {
						if (GameEngine.indexOf(gB, groundSet) != -1 && fB == -1)
							fB = getSetTile(18, si);
					} else {
						fA = endLeft[si];
					}
				}
				si = GameEngine.indexOf(fA, rampBot);
				if (si != -1) {
					if (GameEngine.indexOf(fB, stairsTop) == -1 && GameEngine.indexOf(fB, endLeft) == -1) {
						if (GameEngine.indexOf(gB, groundSet) != -1 && fB == -1)
							fB = getSetTile(12, si);
					} else {
						fA = stairsBot[si];
					}
				}
				// Only cells whose ground tile is in groundSet get edge pieces; a ramp or stair
				// piece below is looked for through rampBot, stairsBot, stairsTop and endLeft in
				// that order.
				int gi = GameEngine.indexOf(gA, groundSet);
				if (gi != -1) {
					int ri = GameEngine.indexOf(fB, rampBot);
					if (ri == -1) {
						ri = GameEngine.indexOf(fB, stairsBot);
					}
					if (ri == -1) {
						int ti = GameEngine.indexOf(fB, stairsTop);
						if (ti == -1) {
							ti = GameEngine.indexOf(fB, endLeft);
						}
						if (ti == -1) {
							byte[] ridgeTiles = tileSets[24];
							// Ground set indices 3 and 4 are replaced by a random tile from
							// grassTiles.
							if (gi == 3 || gi == 4) {
								gA = grassTiles[GameState.randomInRange(0, grassTiles.length - 1)];
							}
							if (GameEngine.indexOf(flatData[cell + 1], stairsBot) != -1) {
								if (!added) {
									byte capTile = getSetTile(30, 0);
									byte wallTile = getSetTile(29, 0);
									// Writes four wall tiles and a cap at rows y - 1 through y - 5
									// above the current cell, then a top piece at y - 6.
									for (int k = 0; k < 5; k++) {
										flatData[x + (y - k - 1) * mw] = k == 4 ? capTile : wallTile;
									}
									fA = getSetTile(28, 0);
									flatData[x + (y - 1 - 5) * mw] = getSetTile(22, 0);
									added = true;
								} else if (fA == -1) {
									fA = getSetTile(22, 0);
								}
								if (fB == -1)
									fB = getSetTile(23, 0);
							}
							byte left = flatData[cell - 1];
							if (GameEngine.indexOf(left, endLeft) != -1) {
								if (fA == -1) {
									int ai = GameEngine.indexOf(flatData[x - 1 + (y + 1) * mw], rampBot);
									fA = ridgeTiles[ai];
									fB = getSetTile(25, ai);
								}
							} else {
								int li2 = GameEngine.indexOf(left, rampTop);
								if (li2 != -1) {
									if (!added) {
										li2 = 0;
										byte capTile = getSetTile(33, 0);
										byte wallTile = getSetTile(32, 0);
										for (int k = 0; k < 5; k++) {
											flatData[x + (y - k - 1) * mw] = k == 4 ? capTile : wallTile;
										}
										fA = getSetTile(31, 0);
										int top = x + (y - 1 - 5) * mw;
										flatData[top] = ridgeTiles[0];
										added = true;
										int corner = top - (mw + 1);
										if (flatData[corner] == 52) {
											flatData[corner] = 56;
										}
									} else if (fA == -1) {
										fA = ridgeTiles[li2];
									}
									if (fB == -1)
										fB = getSetTile(25, li2);
								}
							}
						} else if (!added) {
							byte capTile = getSetTile(16, ti);
							byte wallTile = getSetTile(17, ti);
							for (int k = 0; k < 5; k++) {
								// Here the cap goes at row y - 4 (k == 3), and row y - 5 is then
								// overwritten with a piece from set 15.
								flatData[x + (y - k - 1) * mw] = k == 3 ? capTile : wallTile;
							}
							fA = wallTile;
							int top = x + (y - 5 - 1) * mw;
							byte topLeft = flatData[top - 1];
							if (indexInSet(topLeft, 15) == -1 && topLeft != 52) {
								flatData[top] = 52;
							} else {
								flatData[top] = 56;
							}
							flatData[x + (y - 5) * mw] = getSetTile(15, ti);
							top--;
							if (flatData[top] == 52) {
								flatData[top] = 48;
							}
							int tr2 = GameEngine.indexOf(fB, stairsTop);
							if (tr2 != -1) {
								fB = getSetTile(19, tr2);
							} else {
								int rr = GameEngine.indexOf(fB, endLeft);
								if (rr != -1) {
									fB = rampTop[rr];
								}
							}
							added = true;
						} else if (fA == -1) {
							fA = 56;
						}
					} else if (!added) {
						byte capTile = getSetTile(10, ri);
						byte wallTile = getSetTile(11, ri);
						for (int k = 0; k < 5; k++) {
							// This column piece starts at the current row (y - k for k 0..4), one
							// row lower than the stair pieces.
							flatData[x + (y - k) * mw] = k == 4 ? capTile : wallTile;
						}
						fA = wallTile;
						flatData[x + (y - 5 - 1) * mw] = 52;
						int top = x + (y - 5) * mw;
						flatData[top] = getSetTile(9, ri);
						top--;
						if (flatData[top] == 52) {
							flatData[top] = 48;
						}
						int bi = GameEngine.indexOf(fB, rampBot);
						if (bi != -1) {
							fB = getSetTile(13, bi);
						} else {
							int sb = GameEngine.indexOf(fB, stairsBot);
							if (sb != -1) {
								fB = getSetTile(27, sb);
							}
						}
						added = true;
					} else if (fA == -1) {
						fA = 48;
					}
				}
				// Ground and overlay values for both cells are stored back even when unchanged.
				mainData[cell] = gA;
				mainData[below] = gB;
				flatData[cell] = fA;
				flatData[below] = fB;
			}
		}
		TileMap map = overlayMap;
		byte[] overlayData = map.tiles;
		int mw2 = map.width;
		int mh2 = map.height;
		byte[] flags = flagGrid;
		// Every cell blocked so far, the room rings outside doors, also gets 0x40 for isClearLine.
		// This runs before the overlay pass, so cells blocked only by that pass carry 0x80 without
		// 0x40.
		for (int fi = 0; fi < flagGrid.length; fi++) {
			if ((flags[fi] & 0x80) != 0) {
				flags[fi] = (byte) (flags[fi] | 0x40);
			}
		}
		// Border tiles and tiles in the listed sets block their cells. A tile at column i, row y
		// is turned back into a cell with fromIsoX and fromIsoY on (i << 20, y << 19); for example
		// column 40, row 50 gives cell (12, 4).
		for (int i = 0; i < mw2; i++) {
			for (int y = 0; y < mh2; y++) {
				byte tile = overlayData[i + y * mw2];
				if (i == 0 || i == mw2 - 1 || y == 0 || y == mh2 - 1 || indexInSet(tile, 11) != -1
						|| indexInSet(tile, 17) != -1 || indexInSet(tile, 31) != -1
						|| indexInSet(tile, 32) != -1 || indexInSet(tile, 33) != -1
						|| indexInSet(tile, 8) != -1 || indexInSet(tile, 10) != -1
						|| indexInSet(tile, 9) != -1 || indexInSet(tile, 14) != -1
						|| indexInSet(tile, 16) != -1 || indexInSet(tile, 15) != -1) {
					setFlagBits(fromIsoX(i << 20, y << 19) >> 19,
							fromIsoY(i << 20, y << 19) >> 19, 0xFF, 128);
				}
			}
		}
		mainMap.needsRedraw = true;
		byte xs[] = baseXs[level];
		byte ys[] = baseYs[level];
		short ids[] = baseIds[level];
		byte states[] = baseStates[level];
		// Level 0 spawns from the live object slots, so resetObjects or readObjects must have
		// filled them; other levels use their stored base layout.
		if (currentLevel == 0) {
			xs = objectXs;
			ys = objectYs;
			ids = objectIds;
			states = objectStates;
		}
		boolean plotFound = false;
		byte plotX = 0, plotY = 0;
		for (int i = 0; i < ids.length; i++) {
			// Slots with id 15 are not spawned here; the first spawned object whose tile kind is
			// 15 sets the plot position.
			if (ids[i] != -1 && ids[i] != 15) {
				Keypad.spawnAtCell(ids[i], xs[i], ys[i], states[i], i);
				if (!plotFound && tileKinds[ids[i]] == 15) {
					plotFound = true;
					plotX = xs[i];
					plotY = ys[i];
				}
			}
		}
		// The plot is a patch on the main layer: edge pieces two columns before, eight columns
		// whose middle rows are chosen at random between two tiles, and edge pieces after. Its top
		// and bottom edges spread for four columns and narrow for four, holding still at step 3.
		if (plotFound) {
			int gx = plotX + halfWidth;
			int gy = plotY;
			byte[] plotTiles = mainMap.tiles;
			int stride = mainMap.width;
			int plotCol = gx - gy;
			int plotRow = gx + gy;
			int xe = plotCol - 3 - 1;
			int yTop = plotRow + 3 + 1;
			int yBottom = yTop;
			plotTiles[xe - 1 + (yTop - 2) * stride] = 4;
			plotTiles[xe - 1 + (yTop - 1) * stride] = 12;
			plotTiles[xe - 1 + yTop * stride] = 13;
			plotTiles[xe - 1 + (yTop + 1) * stride] = 21;
			plotTiles[xe - 2 + (yTop - 1) * stride] = 4;
			plotTiles[xe - 2 + yTop * stride] = 21;
			for (int step = 0; step < 8; step++) {
				boolean topRising = step < 4;
				boolean bottomRising = step < 4;
				int span = yBottom - yTop;
				for (int k = 0; k < span; k++) {
					plotTiles[xe + (yTop + k) * stride] = GameState.randomPercent() < 50 ? (byte) 6 : (byte) 7;
				}
				plotTiles[xe + (yTop - 1) * stride] = topRising ? (byte) 22 : (byte) 23;
				plotTiles[xe + (yTop - 3) * stride] = topRising ? (byte) 4 : (byte) 5;
				plotTiles[xe + yBottom * stride] = bottomRising ? (byte) 15 : (byte) 14;
				plotTiles[xe + (yBottom + 2) * stride] = bottomRising ? (byte) 21 : (byte) 20;
				byte tileVal = GameState.randomPercent() < 50 ? (byte) 12 : (byte) 13;
				plotTiles[xe + (yTop - 2) * stride] = tileVal;
				plotTiles[xe + (yBottom + 1) * stride] = tileVal;
				if (step != 3) {
					yBottom += bottomRising ? 1 : -1;
				}
				if (step != 3) {
					yTop += topRising ? -1 : 1;
				}
				xe++;
			}
			plotTiles[xe + (yTop - 3) * stride] = 5;
			plotTiles[xe + (yTop - 2) * stride] = 12;
			plotTiles[xe + (yTop - 1) * stride] = 13;
			plotTiles[xe + yTop * stride] = 20;
			plotTiles[xe + 1 + (yTop - 2) * stride] = 5;
			plotTiles[xe + 1 + (yTop - 1) * stride] = 20;
		}
		// The strip starts two cells past the unit found by category 10 in both x and y, converted
		// to a column and row as above; Keypad.findByCategory(10) must return a unit.
		MapUnit mailbox = Keypad.findByCategory(10);
		int mailboxX = (mailbox.getPosX() >> 19);
		int mailboxY = (mailbox.getPosY() >> 19);
		int stripX = mailboxX + 2 + halfWidth;
		int stripY = mailboxY + 2;
		int stripCol = stripX - stripY;
		int stripRow = stripX + stripY;
		mainMap.tiles[stripCol - 1 + (stripRow - 1) * mainMap.width] = 11;
		int lotLevel = GameState.map.currentLevel;
		if (lotLevel == 6)
			mainMap.tiles[stripCol - 1 + stripRow * mainMap.width] = 105;
		else
			mainMap.tiles[stripCol - 1 + stripRow * mainMap.width] = 19;
		// Runs a diagonal strip from just past the mailbox unit to the map edge. The tiles differ
		// when map.currentLevel is 6.
		while (stripCol < mainMap.width && stripRow < mainMap.height - 1) {
			mainMap.tiles[stripCol + stripRow * mainMap.width] = 11;
			mainMap.tiles[stripCol + (stripRow - 1) * mainMap.width] = 11;
			lotLevel = GameState.map.currentLevel;
			if (lotLevel == 6) {
				mainMap.tiles[stripCol + (stripRow - 2) * mainMap.width] = 84;
				mainMap.tiles[stripCol + (stripRow + 1) * mainMap.width] = 105;
			} else {
				mainMap.tiles[stripCol + (stripRow - 2) * mainMap.width] = 3;
				mainMap.tiles[stripCol + (stripRow + 1) * mainMap.width] = 19;
			}
			stripCol++;
			stripRow++;
		}
		byte[] edgeTiles = tileSets[0];
		byte[] mainFlat = mainMap.tiles;
		int flatW = mainMap.width;
		int flatH = mainMap.height;
		// Stamps the tileSets[0] strip diagonally, starting at the bottom row near the right
		// edge. On even columns, tiles found in tileSets[1] are swapped for the matching entry
		// of tileSets[2].
		int rowX = flatW - (edgeTiles.length - 1);
		int rowY = flatH - 1;
		byte[] toprow = tileSets[1];
		byte[] btmrow = tileSets[2];
		while (rowX >= 0 && rowX < flatW) {
			for (int ti = 0; rowY + ti < flatH && ti < edgeTiles.length; ti++) {
				byte topTile = edgeTiles[ti];
				int idx;
				if ((rowX & 1) == 0 && (idx = GameEngine.indexOf(topTile, toprow)) != -1) {
					topTile = btmrow[idx];
				}
				mainFlat[rowX + (rowY + ti) * flatW] = topTile;
			}
			rowX++;
			rowY--;
		}
		int unitY = (mailbox.getPosY() >> 19);
		// The mailbox unit's own row in column 21 is blocked first.
		setFlagBits(21, unitY, 0xFF, 128);
		int fenceY = unitY + 2;
		// Blocks column 21, and column 20 once per group, in groups of four cells above and below
		// the mailbox unit. Kind 53 spawns in one cell of each group. The loops stop past rows 15 and
		// -14.
		while (fenceY < 15) {
			setFlagBits(21, fenceY++, 255, 128);
			setFlagBits(21, fenceY++, 255, 128);
			Keypad.spawnAtCell(53, 21, fenceY++, 0, -1);
			setFlagBits(20, fenceY, 255, 128);
			setFlagBits(21, fenceY++, 255, 128);
		}
		fenceY = unitY - 1;
		while (fenceY > -14) {
			setFlagBits(20, fenceY, 255, 128);
			setFlagBits(21, fenceY--, 255, 128);
			Keypad.spawnAtCell(53, 21, fenceY--, 0, -1);
			setFlagBits(21, fenceY--, 255, 128);
			setFlagBits(21, fenceY--, 255, 128);
		}
		// Kind 3 is used when the level is not 0 and Keypad.sessionMode is nonzero, otherwise 2;
		// the player, kind 0, appears at the first slot whose id equals it, so such a slot must
		// exist.
		int spawnKind = currentLevel != 0 && Keypad.sessionMode != 0 ? 3 : 2;
		int spawnSlot = GameEngine.indexOf(spawnKind, ids);
		Keypad.spawnAtCell(0, xs[spawnSlot], ys[spawnSlot], states[spawnSlot], 0);
		// Every target except type 0 has its state reset.
		Target[] targets = Keypad.getTargets();
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].getType() != 0) {
				targets[i].resetState();
			}
		}
		// slot is the last slot used by the fallback spawn loop below; it starts at the player's
		// slot for kind 2, or -1 so the search starts at 0.
		int slot = (spawnKind == 2) ? spawnSlot : -1;
		int unitCount = GameState.progress.getUnitCount();
		if (GameState.hasVisitors(currentLevel)) {
			if (Keypad.sessionMode == 0) {
				// In sessionMode 0, up to unitCount - 1 random draws pick units absent from the
				// map and lacking the level's visitor flag, storing them in pickedUnits from index
				// 2 down. Once three are taken, the next absent unit drawn ends the loop.
				int remaining = 3;
				for (int n = 1; n < unitCount && Keypad.findFreeSlot() != -1; n++) {
					int unit = GameState.randomInRange(1, unitCount - 1);
					boolean pick = false;
					if (!isUnitPresent(unit)) {
						if (!GameState.progress.hasUnitFlag(unit, GameState.visitorFlag(currentLevel)) && remaining > 0) {
							remaining--;
							pickedUnits[remaining] = unit;
							pick = true;
						} else if (remaining == 0) {
							break;
						}
						if (pick) {
							// The visitor's cell comes from a slot holding id 2, found by
							// GameEngine.indexOfWrapped from a random start index.
							int cellIdx = GameEngine.indexOfWrapped(2, ids, GameState.randomInRange(0, ids.length - 1));
							Target visitor = (Target) Keypad.spawnAtCell(1, xs[cellIdx],
									ys[cellIdx], states[cellIdx], unit);
							MapUnit spot;
							// A mobile visitor gets task 110 with a ready unit, but only if that
							// unit can route to the visitor; Keypad.findReadyUnit must return a
							// unit here.
							if (visitor != null && visitor.isMobile()
									&& (spot = Keypad.findReadyUnit()).routeTo(visitor.getPosX(), visitor.getPosY(), false, null) != -1) {
								visitor.startTask(110, spot);
							}
						}
					}
				}
			} else {
				// Other session modes spawn pickedUnits[0] and pickedUnits[1] as left by an
				// earlier sessionMode 0 load, at most two.
				for (int n = 0; n < 2 && Keypad.findFreeSlot() != -1; n++) {
					int cellIdx = GameEngine.indexOfWrapped(2, ids, GameState.randomInRange(0, ids.length - 1));
					Target visitor = (Target) Keypad.spawnAtCell(1, xs[cellIdx],
							ys[cellIdx], states[cellIdx], pickedUnits[n]);
					MapUnit spot;
					if (visitor != null && visitor.isMobile()
							&& (spot = Keypad.findReadyUnit()).routeTo(visitor.getPosX(), visitor.getPosY(), false, null) != -1) {
						visitor.startTask(110, spot);
					}
				}
			}
		} else if (currentLevel == 8) {
			// Level 8 picks one unit that has a level and two with getUnitLevel -1, and stops once
			// both quotas are spent and an absent unit is drawn.
			int leveled = 1;
			int unleveled = 2;
			for (int n = 1; n < unitCount && Keypad.findFreeSlot() != -1; n++) {
				int unit = GameState.randomInRange(1, unitCount - 1);
				boolean pick = false;
				if (!isUnitPresent(unit)) {
					if (GameState.progress.getUnitLevel(unit) != -1 && leveled > 0) {
						leveled--;
						pick = true;
					} else if (GameState.progress.getUnitLevel(unit) == -1 && unleveled > 0) {
						unleveled--;
						pick = true;
					} else if (leveled == 0 && unleveled == 0) {
						break;
					}
					if (pick) {
						int cellIdx = GameEngine.indexOfWrapped(2, ids, GameState.randomInRange(0, ids.length - 1));
						Target visitor = (Target) Keypad.spawnAtCell(1, xs[cellIdx],
								ys[cellIdx], states[cellIdx], unit);
						MapUnit spot;
						if (visitor != null && visitor.isMobile()
								&& (spot = Keypad.findReadyUnit()).routeTo(visitor.getPosX(), visitor.getPosY(), false, null) != -1) {
							visitor.startTask(110, spot);
						}
					}
				}
			}
		} else {
			// Otherwise each unit whose level is the current one and whose flags have 8 spawns
			// while free slots remain. With spawnKind 2 each goes to the first id-3 slot,
			// otherwise to successive id-2 slots after slot. Units with flag 0x10 are assigned
			// when randomPercent() is below 30.
			for (int n = 1; n < unitCount; n++) {
				int unitFlags;
				if (GameState.progress.getUnitLevel(n) == currentLevel
						&& ((unitFlags = GameState.progress.getUnitFlags(n)) & 8) != 0) {
					if (Keypad.findFreeSlot() == -1)
						break;
					if (spawnKind == 2) {
						slot = GameEngine.indexOf(3, ids, 0);
					} else {
						slot = GameEngine.indexOf(2, ids, slot + 1);
					}
					if (slot >= 0) {
						Target spawned = (Target) Keypad.spawnAtCell(1, xs[slot],
								ys[slot], states[slot], n);
						if ((unitFlags & 0x10) != 0 && GameState.randomPercent() < 30) {
							Keypad.assignUnit(spawned);
						}
					}
				}
			}
		}
		if (currentLevel == 0) {
			currentPlayer = GameState.progress.getCurrentUnit();
			return;
		}
		currentPlayer = -1;
	}

	/**
	 * Linear scan of Keypad.getTargets by unit id.
	 */
	private static boolean isUnitPresent(int unitId) {
		Target[] units = Keypad.getTargets();
		for (int i = 0; i < units.length; i++) {
			if (units[i].getUnitId() == unitId)
				return true;
		}
		return false;
	}

	/**
	 * Only objects whose tile type has 0x40000 count; other objects on the same cell are ignored.
	 */
	public final boolean hasObjectAt(int x, int y) {
		byte[] xs = objectXs;
		byte[] ys = objectYs;
		short[] ids = objectIds;
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			if (id != -1 && (tileAttributes[id] & 0x40000) != 0 && x == xs[i] && y == ys[i])
				return true;
		}
		return false;
	}

	/**
	 * Returns the lowest facing whose bit is set in value, or -1. Example: 0x600 has the bits for
	 * facings 1 and 2 and gives 1.
	 */
	private static int firstDirection(int value) {
		for (int i = 0; i < 4; i++) {
			if ((value & directionMasks[i]) != 0)
				return i;
		}
		return -1;
	}

	/**
	 * Tests range cells of a line for 0x40, count cells behind (x, y): directions 0 and 2 fix x at
	 * x - count or x + count and step y down or up, directions 1 and 3 fix y and step x. Example:
	 * (5, 5), count 2, range 3, direction 0 checks (3, 5), (3, 4) and (3, 3). Other directions, or
	 * range 0, give true.
	 */
	public final boolean isClearLine(int x, int y, int count, int range, int direction) {
		boolean clear = true;
		if (direction == 0 || direction == 2) {
			int step = 1;
			if (direction == 2)
				step = -1;

			int lineX = x - count * step;
			for (int i = 0; i < range && clear; i++)
				clear = (getFlags(lineX, y - i * step) & 0x40) != 0;
		} else if (direction == 1 || direction == 3) {
			int step = 1;
			if (direction == 3)
				step = -1;

			int lineY = y - count * step;
			for (int i = 0; i < range && clear; i++)
				clear = (getFlags(x - i * step, lineY) & 0x40) != 0;
		}
		return clear;
	}

	/**
	 * Returns the directionMasks bits, one per direction 0..3, in which tile type can be placed with
	 * its anchor at (x, y). For each direction the tile's attributes allow, these checks apply.
	 * The footprint, rotated for directions 1 and 3 and extending toward smaller x and y, must be
	 * walkable unless 0x40000 is set. If the tile has use slots, at least one slot cell must
	 * be walkable. 0x80000 requires a wall line behind it and 0x100000 forbids one.
	 */
	public final int getPlacementMask(int type, int x, int y) {
		int attr = tileAttributes[type];
		byte tw = tileWidths[type];
		byte th = tileHeights[type];
		int slotCount = getUseSlotCount(type);
		int mask = 0;

		for (int i = 0; i < directionMasks.length; i++) {
			if ((attr & directionMasks[i]) != 0) {
				byte w = tw;
				byte h = th;
				if (i == 1 || i == 3) {
					w = th;
					h = tw;
				}
				if ((attr & 0x40000) == 0) {
					boolean clear = true;
					for (int ox = 0; ox < w && clear; ox++) {
						for (int oy = 0; oy < h; oy++) {
							if (!isWalkable(x - ox, y - oy)) {
								clear = false;
								break;
							}
						}
					}
					if (!clear)
						continue;
				}
				if (slotCount > 0) {
					int hits = 0;
					for (int slot = 0; slot < slotCount; slot++) {
						if (isWalkable(x + getUseSlotX(type, slot, i),
								y + getUseSlotY(type, slot, i)))
							hits++;
					}
					if (hits < 1)
						continue;
				}
				// isClearLine receives the unrotated width and height for every facing.
				if ((attr & 0x80000) != 0 && !isClearLine(x, y, tw, th, i))
					continue;
				if ((attr & 0x100000) != 0 && isClearLine(x, y, tw, th, i))
					continue;
				mask |= directionMasks[i];
			}
		}
		return mask;
	}

	/**
	 * Spawns placement markers for tile and returns how many. For a tile with 0x40000, each cell
	 * in the footprint of every placed object with 0x20000 gets a kind 9 marker facing its first
	 * allowed direction, with the footprint swapped for states 1 and 3. Otherwise each placed
	 * object with bit 4 and the same width and height as tile gets a kind 8 marker at its cell,
	 * unless a unit already stands there.
	 */
	public final int spawnPlacementMarkers(int tile) {
		int count = 0;

		byte[] xs = objectXs;
		byte[] ys = objectYs;
		short[] ids = objectIds;
		byte[] states = objectStates;
		int attr0 = tileAttributes[tile];
		byte w0 = tileWidths[tile];
		byte h0 = tileHeights[tile];

		for (int i = 0, n = ids.length; i < n; i++) {
			int id = ids[i];
			if (id != -1) {
				int x = xs[i];
				int y = ys[i];
				int state = states[i];
				int attr = tileAttributes[id];
				byte w = tileWidths[id];
				byte h = tileHeights[id];
				if ((attr0 & 0x40000) != 0) {
					if ((attr & 0x20000) != 0) {
						if (state == 1 || state == 3) {
							byte tmp = w;
							w = h;
							h = tmp;
						}
						for (int ox = 0; ox < w; ox++) {
							for (int oy = 0; oy < h; oy++) {
								int x2 = x - ox;
								int y2 = y - oy;
								int facing;
								if (!hasObjectAt(x2, y2) && (facing = firstDirection(getPlacementMask(tile, x2, y2))) != -1) {
									Keypad.spawnAtCell(9, x2, y2, facing, -1);
									count++;
								}
							}
						}
					}
				} else {
					int facing;
					if ((attr & 4) != 0 && w == w0 && h == h0 && (facing = firstDirection(getPlacementMask(tile, x, y))) != -1) {
						boolean exists = false;
						// Checks every unit id from progress by cell position.
						for (int u = 0; u < GameState.progress.getUnitCount(); u++) {
							MapUnit unit = Keypad.findUnitById(u);
							if (unit != null && x == unit.getPosX() >> 19
									&& y == unit.getPosY() >> 19) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							MapUnit unit = Keypad.spawnAtCell(8, x, y, facing, -1);
							if (unit != null) {
								unit.setOffset(-18);
							}
							count++;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Builds a scene from its own tile map: sheet and overlay chance depend on the scene number,
	 * border tiles and tiles in the scene's block set are blocked, map points are spawned snapped
	 * to cell centres, and the player appears on the type-3 unit. A stored target id ends the load
	 * with that unit selected; otherwise reward visitors may spawn.
	 */
	public final void loadScene(int scene) {
		resetGrid();
		int sheetId;
		switch (scene) {
			case 82: {
				sheetId = 64;
				// Keypad.overlayShown is set when randomPercent() falls below the scene's
				// threshold of 30, 20 or 40.
				Keypad.overlayShown = GameState.randomPercent() < 30;
				break;
			}
			case 83: {
				sheetId = 65;
				Keypad.overlayShown = false;
				break;
			}
			case 85: {
				sheetId = 67;
				Keypad.overlayShown = GameState.randomPercent() < 20;
				break;
			}
			case 86: {
				sheetId = 68;
				Keypad.overlayShown = GameState.randomPercent() < 40;
				break;
			}
			case 87: {
				sheetId = 69;
				break;
			}
			default: {
				sheetId = 0;
				break;
			}
		}
		TileMap map = new TileMap(scene, GameEngine.loadTileSheet(sheetId));
		map.setViewport(0, 0, this.viewWidth, this.viewHeight);
		map.createBuffer();
		mainMap = map;
		byte[] blockTiles;
		switch (scene) {
			case 82: {
				blockTiles = tileSets[36];
				break;
			}
			case 83: {
				blockTiles = tileSets[37];
				break;
			}
			case 85: {
				blockTiles = tileSets[38];
				break;
			}
			case 86: {
				blockTiles = tileSets[39];
				break;
			}
			default: {
				blockTiles = tileSets[35];
				break;
			}
		}
		byte[] flat = map.tiles;
		int w = map.width;
		int h = map.height;
		for (int sc = 0; sc < w; sc++) {
			for (int sh = 0; sh < h; sh++) {
				boolean blocking = GameEngine.indexOf(flat[sc + sh * w], blockTiles) != -1;
				if (sc == 0 || sc == w - 1 || sh == 0 || sh == h - 1 || blocking) {
					int col = sc;
					// A non-blocking cell on the last column is converted as if it lay one column
					// further right.
					if (!blocking && col == w - 1)
						col++;
					setFlagBits(fromIsoX(col << 20, sh << 19) >> 19,
							fromIsoY(col << 20, sh << 19) >> 19, 0xFF, 128);
				}
			}
		}
		placeObjects(true);
		// Keypad.findByType(3) must return a unit; the player spawns on its cell with facing 3.
		MapUnit arrival = Keypad.findByType(3);
		int posx = arrival.getPosX() >> 19;
		int posy = arrival.getPosY() >> 19;
		Keypad.spawnAtCell(0, posx, posy, 3, 0);
		Target[] units = Keypad.getTargets();
		for (int i = 0; i < units.length; i++) {
			if (units[i].getType() != 0) {
				units[i].resetState();
			}
		}
		int targetId;
		if ((targetId = GameState.getTargetId()) != -1) {
			MapUnit target = Keypad.spawnAtCell(1, posx, posy - 1, 1, targetId);
			GameEngine.centerOn(target);
			Keypad.selectUnit(target);
			return;
		}
		int kind = 3;
		int row = GameState.rewardRow(scene);
		// rewardRow must yield 0..3, the rows of levelRewards.
		int[] rewards = levelRewards[row];
		int unitFlag = GameState.rewardFlag(scene);
		// Each flagged unit picks a kind by percentage bucket: with six rewards div is 16, so a
		// roll of 50 stops at threshold 64 with k 3. kind is not reset between units, so a roll of
		// 96 or more keeps the previous pick, or 3 for the first unit. Rows with one entry leave
		// kind at 3.
		if (unitFlag > 0) {
			int div = 100 / rewards.length;
			for (int i = 1; i < GameState.progress.getUnitCount() &&
					Keypad.findFreeSlot() != -1; i++) {
				if (!GameState.progress.hasUnitFlag(i, unitFlag))
					continue;
				int chance = GameState.randomPercent();
				int k = 0;
				int threshold = div;
				while (threshold < 100) {
					if (chance < threshold) {
						kind = rewards[k];
						break;
					}
					threshold += div;
					k++;
				}
				Target visitor = (Target) Keypad.spawnNear(1,
						Keypad.findByType(kind), i);
				MapUnit spot;
				if (visitor != null && visitor.isMobile()
						&& (spot = Keypad.findReadyUnit()).routeTo(visitor.getPosX(), visitor.getPosY(), false, null) != -1) {
					visitor.startTask(110, spot);
				}
			}
		}
		GameEngine.centerOn(Keypad.getPlayer());
	}

	/**
	 * The whole grid starts blocked. Each tile in tileSets[34] opens its cell with 0x20 and
	 * marks its four neighbours with 0x10. The cleanup below clears 0x10 from 0x20 cells and opens
	 * every cell left with 0x10. The result is the marked tiles plus a one-cell walkable fringe,
	 * which computePath prices apart: 0x20 at 5 or 50, 0x10 at 10.
	 */
	public final void loadHub(boolean walkHome) {
		Keypad.overlayShown = GameState.randomPercent() < 40;
		resetGrid();
		TileMap map = new TileMap(84, GameEngine.loadTileSheet(66));
		map.setViewport(0, 0, viewWidth, viewHeight);
		map.createBuffer();
		mainMap = map;
		byte[] tiles = mainMap.tiles;
		int w = mainMap.width;
		int h = mainMap.height;
		byte[] walkTiles = tileSets[34];
		GameEngine.fill(flagGrid, 128);
		for (int cx = 0; cx < w; cx++) {
			for (int cy = 0; cy < h; cy++) {
				boolean walkable = GameEngine.indexOf(tiles[cx + cy * w], walkTiles) != -1;
				if (!walkable)
					continue;
				int fixedX = fromIsoX(cx << 20, cy << 19);
				int sy = fromIsoY(cx << 20, cy << 19);
				int sx = fixedX >> 19;
				sy >>= 19;
				setFlagBits(sx, sy, 0xFFFFFF7F, 32);
				setFlagBits(sx + 1, sy, 0xFF, 16);
				setFlagBits(sx - 1, sy, 0xFF, 16);
				setFlagBits(sx, sy + 1, 0xFF, 16);
				setFlagBits(sx, sy - 1, 0xFF, 16);
			}
		}
		byte[] grid = this.flagGrid;
		for (int i = 0; i < grid.length; i++) {
			byte b = grid[i];
			int mask = 0xFF;
			if ((b & 0x20) != 0)
				mask = 0xFFFFFFEF;
			if ((b & 0x10) != 0)
				mask &= 0xFFFFFF7F;
			grid[i] = (byte) (b & mask);
		}
		// Hub points spawn at their exact positions, unlike the snapped ones in loadScene.
		placeObjects(false);
		// With walkHome set, the first unit in progress is placed by its type and action 182 runs.
		// Otherwise the player goes to the last level's anchor, or to the stored hub position
		// with an optional target unit.
		if (walkHome) {
			int unit = GameState.progress.getUnitAt(0);
			int id = GameState.progress.getHomeType(unit);
			MapUnit home = Keypad.findByType(id);
			Keypad.spawnNear(0, home, 0);
			Keypad.runAction(182, home, 0, 0);
		} else {
			int level = GameState.getLastLevel();
			if (level != -1) {
				// The player spawns near the unit whose type is the last level's entrance type.
				Keypad.spawnNear(0, Keypad.findByType(entranceTypes[level]), 0);
			} else {
				Keypad.spawnUnit(0,
						GameState.getHubX(), GameState.getHubY(), 0, 0);

				int targetId = GameState.getTargetId();
				if (targetId != -1) {
					Keypad.spawnUnit(1,
							GameState.getTargetX(),
							GameState.getTargetY(), 0, targetId);
				}
				GameState.setViewTarget((Target) null);
			}
		}
	}

	/**
	 * Spawns the map's static and animated points. Both arrays hold triples of type or animation,
	 * x and y. x and y are shifted by 16 and passed through fromIsoX/fromIsoY to get fixed cell
	 * positions.
	 */
	private void placeObjects(boolean snap) {
		// static spawn points
		int staticCount = (mainMap.spawnPoints != null) ? (mainMap.spawnPoints.length / 3) : 0;
		short[] staticPoints = mainMap.spawnPoints;
		for (int i = 0; i < staticCount; i++) {
			int idx = i * 3;
			short type = staticPoints[idx];
			int x = staticPoints[idx + 1] << 16;
			int y = staticPoints[idx + 2] << 16;
			int sx = fromIsoX(x, y);
			int sy = fromIsoY(x, y);
			if (snap) {
				// snap to cell center
				sx = (sx >> 19 << 19) + 262144;
				sy = (sy >> 19 << 19) + 262144;
			}
			Keypad.spawnUnit(type, sx, sy, 0, -1);
		}
		int dynamicCount = (mainMap.animPoints != null) ? (mainMap.animPoints.length / 3) : 0;
		short[] dynamicPoints = mainMap.animPoints;
		for (int i = 0; i < dynamicCount; i++) {
			int idx = i * 3;
			short anim = dynamicPoints[idx];
			int x = dynamicPoints[idx + 1] << 16;
			int y = dynamicPoints[idx + 2] << 16;
			int sx = fromIsoX(x, y);
			int sy = fromIsoY(x, y);
			if (snap) {
				sx = (sx >> 19 << 19) + 262144;
				sy = (sy >> 19 << 19) + 262144;
			}
			// Animated points spawn as kind 85 with their animation; four animations get offset
			// -18 and five get -25.
			MapUnit unit = Keypad.spawnUnit(85, sx, sy, 0, -1);
			unit.setMainAnim(anim);
			if (anim == 192 || anim == 193 || anim == 190 || anim == 191) {
				unit.setOffset(-18);
			} else if (anim == 206 || anim == 207 || anim == 208 || anim == 209 || anim == 210) {
				unit.setOffset(-25);
			}
		}
	}

	/**
	 * Drops both map layers so the next load builds new ones, then calls GameEngine.releaseCache.
	 */
	public final void releaseResources() {
		mainMap = null;
		overlayMap = null;
		GameEngine.releaseCache();
	}

	/**
	 * Draws the main layer and its overlay, orders entities for depth, marks those in view, and
	 * renders them, restoring the caller's clip at the end. scrollX and scrollY are the camera
	 * centre, so half the view is subtracted for the map's top-left.
	 */
	public final void draw() {
		TileMap map = mainMap;
		int oldX = GameEngine.getClipX();
		int oldY = GameEngine.getClipY();
		int oldW = GameEngine.getClipWidth();
		int oldH = GameEngine.getClipHeight();
		GameEngine.setClip(0, 0, viewWidth, viewHeight);
		map.scrollX = scrollX - (viewWidth >> 1 << 16);
		map.scrollY = scrollY - (viewHeight >> 1 << 16);
		int curX = GameEngine.getClipX();
		int curY = GameEngine.getClipY();
		int curW = GameEngine.getClipWidth();
		int curH = GameEngine.getClipHeight();
		int tx = map.scrollX >> 16;
		int ty = map.scrollY >> 16;
		// Buffered maps redraw the whole buffer when flagged or after a move larger than the view;
		// otherwise they scroll the buffer and blit it in four quadrants, since it wraps at
		// offsetX and offsetY. Example: view 100 wide with offsetX 10 gives remX 90, so buffer
		// columns 10..99 fill screen 0..89 and columns 0..9 fill 90..99.
		if (map.buffered) {
			int x = tx, y = ty;
			int moveX = x - map.lastX;
			int moveY = y - map.lastY;
			int viewW = map.viewWidth;
			int viewH = map.viewHeight;
			if (map.needsRedraw || Math.abs(moveX) > viewW || Math.abs(moveY) > viewH) {
				map.needsRedraw = false;
				map.drawArea(true, x, y, 0, 0, viewW, viewH);
				if (map.overlay != null) {
					// The overlay draws into the main map's buffer.
					map.overlay.buffer = map.buffer;
					map.overlay.drawArea(true, x, y, 0, 0, viewW, viewH);
				}
				map.offsetX = 0;
				map.offsetY = 0;
			} else {
				int prevX = map.offsetX;
				int prevY = map.offsetY;
				int nextX = map.scrollColumns(x, prevX, prevY, moveX, map.lastX, map.lastY);
				if (map.overlay != null)
					map.overlay.scrollColumns(x, prevX, prevY, moveX, map.lastX, map.lastY);
				map.offsetX = nextX;
				int nextY = map.scrollRows(y, prevY, moveY, map.lastY, x, nextX);
				if (map.overlay != null)
					map.overlay.scrollRows(y, prevY, moveY, map.lastY, x, nextX);
				map.offsetY = nextY;
				int remX = viewW - map.offsetX;
				int remY = viewH - map.offsetY;
				GameEngine.setClip(map.screenX, map.screenY, remX, remY);
				GameEngine.drawImage(map.buffer, map.screenX - map.offsetX, map.screenY - map.offsetY);
				GameEngine.setClip(map.screenX + remX, map.screenY, map.offsetX, remY);
				GameEngine.drawImage(map.buffer, remX + map.screenX, map.screenY - map.offsetY);
				GameEngine.setClip(map.screenX, remY + map.screenY, remX, map.offsetY);
				GameEngine.drawImage(map.buffer, map.screenX - map.offsetX, remY + map.screenY);
				GameEngine.setClip(map.screenX + remX, remY + map.screenY, map.offsetX, map.offsetY);
				GameEngine.drawImage(map.buffer, remX + map.screenX, remY + map.screenY);
			}
			map.lastX = x;
			map.lastY = y;
		} else {
			// Unbuffered maps draw straight to screen, clamped to the map's screen rectangle.
			int dx = tx, dy = ty;
			int mx = curX, my = curY;
			int mw2 = curW, mh2 = curH;
			if (curX < map.screenX)
				mx = map.screenX;
			if (curY < map.screenY)
				my = map.screenY;
			if (mx + curW > map.screenX + map.viewWidth)
				mw2 = curW - (mx + curW - (map.screenX + map.viewWidth));
			if (my + curH > map.screenY + map.viewHeight)
				mh2 = curH - (my + curH - (map.screenY + map.viewHeight));
			map.drawArea(false, dx, dy, mx, my, mw2, mh2);
			if (map.overlay != null)
				map.overlay.drawArea(false, dx, dy, mx, my, mw2, mh2);
		}
		GameEngine.setClip(curX, curY, curW, curH);
		// Bubble sort with early exit: when cur lies left of prev by pixel x, they swap if cur's
		// cached Y is below prev's cached X, otherwise if cur's cached X is below prev's cached Y.
		MapUnit[] list = Keypad.getEntities();
		boolean swapped = false;
		for (int pass = 0; pass < list.length; pass++) {
			for (int i = 1; i < list.length; i++) {
				MapUnit cur = list[i];
				MapUnit prev = list[i - 1];
				int curPixelX = isoPixelX(cur.getPosX(), cur.getPosY());
				int prevPixelX = isoPixelX(prev.getPosX(), prev.getPosY());
				if (curPixelX < prevPixelX) {
					if (cur.getCachedY() < prev.getCachedX()) {
						list[i - 1] = cur;
						list[i] = prev;
						swapped = true;
					}
				} else {
					if (cur.getCachedX() < prev.getCachedY()) {
						list[i - 1] = cur;
						list[i] = prev;
						swapped = true;
					}
				}
			}
			if (!swapped)
				break;
			swapped = false;
		}
		MapUnit[] entities = Keypad.getEntities();
		int maxX = 0 + viewWidth + 50;
		int maxY = 0 + viewHeight + 60;
		int zeroX = getScreenOriginX();
		int zeroY = getScreenOriginY();
		// The value given to setHidden is true for entities within -50..view width + 50 and
		// -20..view height + 60 pixels, or whose type has 0x80.
		for (int i = 0; i < entities.length; i++) {
			MapUnit entity = entities[i];
			int screenX = zeroX + isoPixelX(entity.getPosX(), entity.getPosY());
			int screenY = zeroY + isoPixelY(entity.getPosX(), entity.getPosY());
			int type = entities[i].getType();
			boolean onScreen;
			if ((tileAttributes[type] & 0x80) > 0)
				onScreen = true;
			else
				onScreen = screenX >= -50 && screenX <= maxX && screenY >= -20 && screenY <= maxY;
			entity.setHidden(onScreen);
		}
		MapUnit[] toDraw = Keypad.getEntities();
		// Renders units whose isHidden() is true and that lack flag 8192, stopping at the first
		// null entry.
		for (int i = 0, count = toDraw.length; i < count; i++) {
			MapUnit unit = toDraw[i];
			if (unit == null)
				break;
			if (unit.isHidden() && !unit.hasFlag(8192)) {
				unit.render();
			}
		}
		GameEngine.setClip(oldX, oldY, oldW, oldH);
	}

	/**
	 * Screen pixel of world origin: view centre minus the camera's whole pixels.
	 */
	public final int getScreenOriginX() {
		return 0 + (viewWidth >> 1) - (scrollX >> 16);
	}

	public final int getScreenOriginY() {
		return 0 + (viewHeight >> 1) - (scrollY >> 16);
	}

	/**
	 * Projects a 16.16 position to iso screen space, still in fixed point: x - y doubled across, x
	 * + y down.
	 */
	public final int isoScreenX(int x, int y) {
		return ((x - y) << 1) + isoShiftX;
	}

	public final int isoScreenY(int x, int y) {
		return x + y + isoShiftY;
	}

	/**
	 * Pixel form of isoScreenX. (x - y) >> 15 doubles the difference while dropping 16 fraction
	 * bits, and isoOffsetX equals isoShiftX >> 16.
	 */
	public final int isoPixelX(int x, int y) {
		return (x - y >> 15) + isoOffsetX;
	}

	/**
	 * (x + y) >> 16 drops the 16 fraction bits.
	 */
	public final int isoPixelY(int x, int y) {
		return (x + y >> 16) + isoOffsetY;
	}

	/**
	 * Inverse of isoScreenX and isoScreenY: with A = isoX - isoShiftX = 2(x - y) and B = isoY -
	 * isoShiftY = x + y, (A / 2 + B) / 2 gives x back, up to shift rounding.
	 */
	public final int fromIsoX(int isoX, int isoY) {
		return ((isoX - isoShiftX >> 1) + (isoY - isoShiftY)) >> 1;
	}

	/**
	 * (B - A / 2) / 2 gives y back.
	 */
	public final int fromIsoY(int isoX, int isoY) {
		return ((-(isoX - isoShiftX) >> 1) + (isoY - isoShiftY)) >> 1;
	}

	/**
	 * Cell to fixed-point centre: 2 gives 1310720, which is 2 << 19 plus half a cell.
	 */
	public static int toFixedCenter(int i) {
		return (i << 19) + 262144;
	}

	public static int toFixedCenterAlt(int i) {
		return (i << 19) + 262144;
	}

	/**
	 * The arithmetic shift floors, so -1 gives cell -1.
	 */
	public static int fixedToTile(int i) {
		return i >> 19;
	}

	public static int fixedToTileAlt(int i) {
		return i >> 19;
	}

	public final boolean isWalkableFixed(int fixedX, int fixedY) {
		return isWalkable(fixedX >> 19, fixedY >> 19);
	}

	/**
	 * Off-grid cells count as blocked, because getFlags returns 128 there.
	 */
	private boolean isWalkable(int x, int y) {
		return (getFlags(x, y) & 0x80) == 0;
	}

	/**
	 * The byte is sign-extended, so a cell with 0x80 gives a negative int; callers mask the bit
	 * they need. Cells outside the grid give 128.
	 */
	public final int getFlags(int x, int y) {
		int hw = halfWidth;
		int hh = halfHeight;
		x += hw;
		y += hh;
		int w = mapWidth;
		int h = mapHeight;
		if (x >= 0 && x < w && y >= 0 && y < h) {
			return flagGrid[x + y * w];
		}
		return 128;
	}

	/**
	 * Writes outside the grid are ignored.
	 */
	private void setFlagBits(int x, int y, int and, int or) {
		int hw = halfWidth;
		int hh = halfHeight;
		x += hw;
		y += hh;
		int mw = mapWidth;
		int mh = mapHeight;
		if (x < 0 || x >= mw || y < 0 || y >= mh)
			return;
		byte[] flags = flagGrid;
		int i = x + y * mw;
		flags[i] = (byte) ((flags[i] & and) | or);
	}

	/**
	 * Unlike setFlagBits there is no bounds check, so the rectangle must lie within the grid. A
	 * zero or negative w or h writes nothing.
	 */
	public final void fillFlags(int sX, int sY, int w, int h, int and, int or) {
		int hw = halfWidth;
		int hh = halfHeight;
		int mw = mapWidth;
		byte[] flags = flagGrid;
		int x = hw + sX;
		int maxX = hw + sX + w;
		int y;
		int maxY;
		int i;
		byte f;
		for (int x0 = x; x0 < maxX; x0++) {
			y = hh + sY;
			maxY = hh + sY + h;
			for (int y0 = y; y0 < maxY; y0++) {
				i = x0 + y0 * mw;
				f = flags[i];
				f = (byte) (f & and);
				f |= or;
				flags[i] = f;
			}
		}
	}

	public final TileMap getMainMap() {
		return mainMap;
	}

	/**
	 * Renders only the two given units with the camera moved to scrollX, scrollY, then puts the
	 * camera back.
	 */
	public final void renderPair(MapUnit first, MapUnit second, int scrollX, int scrollY) {
		int oldX = this.scrollX;
		int oldY = this.scrollY;
		this.scrollX = scrollX;
		this.scrollY = scrollY;
		MapUnit[] units = Keypad.getEntities();
		for (int i = 0, count = units.length; i < count; i++) {
			MapUnit unit = units[i];
			if (unit == null)
				continue;
			if (unit.equals(first) || unit.equals(second)) {
				unit.render();
			}
		}
		this.scrollX = oldX;
		this.scrollY = oldY;
	}

	public final void setScrollX(int scrollX) {
		this.scrollX = scrollX;
	}

	public final void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	public final int getScrollX() {
		return scrollX;
	}

	public final int getScrollY() {
		return scrollY;
	}

	public final int getTileCount() {
		return tileNames.length;
	}

	public final int getTileKind(int type) {
		return tileKinds[type];
	}

	public final int getTileName(int type) {
		return tileNames[type];
	}

	public final int getTileAnim(int type) {
		return tileAnims[type];
	}

	public final int getTileAttribute(int type) {
		return tileAttributes[type];
	}

	public final int getTileCharacterKind(int type) {
		return tileCharacterKinds[type];
	}

	public final int getTileCatalogue(int type) {
		return tileCatalogue[type];
	}

	public final int getTileTop(int type) {
		return tileTop[type];
	}

	public final int getTileWidthSpan(int type) {
		return tileWidths[type];
	}

	public final int getTileHeightSpan(int type) {
		return tileHeights[type];
	}

	public final int getTileBottomEdge(int type) {
		return tileBottom[type];
	}

	/**
	 * A mode past the end of the type's row gives 0.
	 */
	public final int getTileOrder(int type, int mode) {
		int order = 0;
		if (mode < tileOrders[type].length) {
			order = tileOrders[type][mode];
		}
		return order;
	}

	/**
	 * Slot 0 of each five-byte group holds the count, so a tile has at most four use slots.
	 */
	public final int getUseSlotCount(int type) {
		return useSlotXs[type * 5];
	}

	/**
	 * X offset of use slot number slot of type, turned to the facing. With stored offset (a, b) and
	 * size (w, h), each size at least 1, this and getUseSlotY give (a, b), (b, a), (1-a-h,
	 * 1-b-w) and (1-w-b, 1-h-a) for directions 0..3. Example: a 0, b 2, w 2, h 3 give (0,2),
	 * (2,0), (-2,-3) and (-3,-2).
	 */
	public final int getUseSlotX(int type, int slot, int facing) {
		int dx = useSlotXs[type * 5 + slot + 1];
		byte dy = useSlotYs[type * 5 + slot + 1];
		int x = dx;
		switch (facing) {
		default:
			break;
		case 1:
			x = dy;
			break;
		case 2:
			x = 1 - dx - Math.max((int) tileHeights[type], 1);
			break;
		case 3:
			x = 1 - Math.max((int) tileWidths[type], 1) - dy;
		}
		return x;
	}

	/**
	 * Y counterpart of getUseSlotX; the table is there.
	 */
	public final int getUseSlotY(int type, int slot, int facing) {
		byte dx = useSlotXs[type * 5 + slot + 1];
		int dy = useSlotYs[type * 5 + slot + 1];
		int y = dy;
		switch (facing) {
		default:
			break;
		case 1:
			y = dx;
			break;
		case 2:
			y = 1 - dy - Math.max((int) tileWidths[type], 1);
			break;
		case 3:
			y = 1 - Math.max((int) tileHeights[type], 1) - dx;
		}

		return y;
	}

	public final int getFirstCell(int type) {
		return tileCells[cellStarts[type]];
	}

	/**
	 * Returns the count copied; out must hold at least that many.
	 */
	public final int copyCells(int type, short[] out) {
		int start = cellStarts[type];
		int count = cellStarts[type + 1] - start;
		for (int k = 0; k < count; k++)
			out[k] = tileCells[start + k];

		return count;
	}

	/**
	 * Rank of the type among the tiles with 0x20, or -1 when it lacks that bit. Example: with 0x20
	 * on tiles 2, 5 and 9, tile 9 gives 2.
	 */
	public final int getSlotIndex(int type) {
		int attrs[] = tileAttributes;
		if ((attrs[type] & 0x20) == 0) {
			return -1;
		}
		int rank = 0;
		for (int t = 0; t < attrs.length; t++) {
			if ((attrs[t] & 0x20) != 0) {
				if (t == type) {
					return rank;
				}
				rank++;
			}
		}
		return -1;
	}

	/**
	 * Row 2, column 1 reads entry 9.
	 */
	public final int getLayoutTile(int row, int column) {
		return costTable[(row << 2) + column];
	}

	/**
	 * Codes 0 and above come back unchanged, as do negatives other than -2, -3 and -4. -2 picks
	 * 6..9 by quarters of randomPercent(); with flag false the roll is first scaled by 75/100, so
	 * a roll of 99 gives 74 and tile 8. -3 gives 10 for rolls below 50, else 11, and -4 gives 13
	 * or 14 the same way.
	 */
	public static int resolveTile(int code, boolean flag) {
		if (code < 0) {
			int roll = GameState.randomPercent();
			int tile;
			if (code == -2) {
				if (!flag) {
					roll = roll * 75 / 100;
				}
				tile = roll < 25 ? 6 : roll < 50 ? 7 : roll < 75 ? 8 : 9;
			} else {
				if (code == -3) {
					return roll < 50 ? 10 : 11;
				}
				if (code != -4) {
					return code;
				}
				tile = roll < 50 ? 13 : 14;
			}
			code = tile;
		}
		return code;
	}

	/**
	 * Returns entry 2·facing, or 2·facing + 1 when flag is set. Past the end it falls back to the first
	 * entry, or to 0 when flag is set.
	 */
	public final int getOrderAnim(int order, int facing, boolean flag) {
		short anims[] = orderAnims[order];
		facing <<= 1;
		if (flag) {
			facing++;
		}
		if (facing < anims.length) {
			return anims[facing];
		}
		return !flag ? anims[0] : 0;
	}

	/**
	 * Normal mode accepts types with none of the four scene bits; campaign mode needs the bit of
	 * GameState.getLastScene(); other scenes and modes give false. 0x78000000 is the union of the
	 * four scene bits.
	 */
	public final boolean isAvailable(int type) {
		if (Keypad.isNormalMode()) {
			if ((tileAttributes[type] & 0x78000000) == 0)
				return true;
		} else if (Keypad.isCampaignMode()) {
			switch (GameState.getLastScene()) {
			case 82: {
				if ((tileAttributes[type] & 0x8000000) != 0)
					return true;
				break;
			}
			case 83: {
				if ((tileAttributes[type] & 0x10000000) != 0)
					return true;
				break;
			}
			case 85: {
				if ((tileAttributes[type] & 0x20000000) != 0)
					return true;
				break;
			}
			case 86: {
				if ((tileAttributes[type] & 0x40000000) != 0)
					return true;
				break;
			}
			}
		}
		return false;
	}

	/**
	 * Rebuilds availableIds from tileCatalogue, setting excluded entries to -1, and returns how many
	 * remain. getCatalogueType reads the result, so this must run first. Entries already -1 in
	 * tileCatalogue stay excluded. Outside normal mode, an unlisted focus leaves mask 0, which
	 * excludes everything.
	 */
	public final int countAvailable() {
		availableIds = new short[tileCatalogue.length];
		System.arraycopy(tileCatalogue, 0, availableIds, 0, tileCatalogue.length);
		int mask = 0;
		if (Keypad.isNormalMode()) {
			mask = 0x78000000;
			for (int i = 0; i < tileCatalogue.length; i++) {
				if (tileCatalogue[i] == -1)
					continue;
				if ((tileAttributes[i] & mask) != 0)
					availableIds[i] = -1;
			}

		} else {
			switch (GameState.getLastScene()) {
			default:
				break;

			case 82:
				mask = 0x8000000;
				break;

			case 83:
				mask = 0x10000000;
				break;

			case 85:
				mask = 0x20000000;
				break;

			case 86:
				mask = 0x40000000;
				break;
			}
			for (int i = 0; i < tileCatalogue.length; i++) {
				if (tileCatalogue[i] == -1)
					continue;
				if ((tileAttributes[i] & mask) == 0)
					availableIds[i] = -1;
			}

		}
		return availableIds.length - GameEngine.count(-1, availableIds);
	}

	/**
	 * Reads availableIds as left by the last countAvailable call.
	 */
	public final int getCatalogueType(int position) {
		return GameEngine.indexOfNth(position, availableIds, -1);
	}

	private final byte getSetTile(int set, int index) {
		return tileSets[set][index];
	}

	private final int indexInSet(int tile, int set) {
		return GameEngine.indexOf(tile, tileSets[set]);
	}

	public final int getObjectCount() {
		return objectTypes.length;
	}

	public final int getObjectType(int i) {
		return objectTypes[i];
	}

	public final int getObjectLevel(int i) {
		return objectLevels[i];
	}

	public final int getObjectFlags(int i) {
		return objectFlags[i];
	}

	public final int getObjectSize(int i) {
		return objectSizes[i];
	}

	public final int getObjectCost(int i) {
		return objectCosts[i];
	}

	public final int getObjectRank(int i) {
		return objectRanks[i];
	}

	public final int findObjectIndex(int i) {
		return GameEngine.indexOf(i, objectTypes);
	}

	/**
	 * Maps a code to one objectFlags bit; unlisted codes give 0.
	 */
	private static int getFlagBit(int i) {
		switch (i) {
		case 93:
			return 0x4000;

		case 165:
			return 0x40000;

		case 160:
			return 0x10000;

		case 125:
			return 0x20000;

		case 117:
			return 0x8000;

		case 181:
			return 0x2000;

		case 182:
			return 0x1000;
		}
		return 0;
	}

	public final int countFlagged(int id) {
		return GameEngine.countFlags(getFlagBit(id), objectFlags);
	}

	public final int findFlaggedIndex(int id, int n) {
		return GameEngine.indexOfFlags(n, objectFlags, getFlagBit(id));
	}

	/**
	 * The byte path cost is moved to 16.16 before GameEngine.fixedMul with 22937.
	 */
	public final int getScaledCost(int i) {
		return GameEngine.fixedMul(pathCosts[i] << 16, 22937);
	}

	public final int getPathObjectIndex(int i) {
		return pathObjects[i];
	}

	public final int getPathLength(int i) {
		return pathData[i].length;
	}

	public final int getPathPoint(int path, int index) {
		return pathData[path][index];
	}

	public final int findPathIndex(int i) {
		return GameEngine.indexOf(i, pathObjects);
	}

	/**
	 * findPathFor matches on this value, while findPathIndex matches the object number itself.
	 */
	public final int getPathObject(int i) {
		return objectTypes[pathObjects[i]];
	}

	public final int findPathFor(int i) {
		for (int j = 0; j < pathObjects.length; j++)
			if (getPathObject(j) == i)
				return j;

		return -1;
	}

	/**
	 * Uses the first object whose flags equal exactly 2048 and whose progress state is 0, as do
	 * getBuildSize, getBuildIcon and completeBuildGoal; "ERROR" when none remains.
	 */
	public final String getBuildLabel() {
		for (int i = 0; i < objectFlags.length; i++) {
			if (objectFlags[i] == 2048 && GameState.progress.getObjectState(i) == 0) {
				return GameEngine.nameText(GameState.map.objectTypes[i]);
			}
		}

		return "ERROR";
	}

	public final int getBuildSize() {
		for (int i = 0; i < objectFlags.length; i++) {
			if (objectFlags[i] == 2048 && GameState.progress.getObjectState(i) == 0) {
				return objectSizes[i];
			}
		}

		return -1;
	}

	/**
	 * True while some object with flag 0x40000 or 0x2000 still has progress state 0.
	 */
	public final boolean hasTarget() {
		for (int i = 0; i < objectFlags.length; i++) {
			if ((objectFlags[i] & 0x40000) > 0 || (objectFlags[i] & 0x2000) > 0) {
				if (GameState.progress.getObjectState(i) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	public final String getBuildIcon() {
		for (int i = 0; i < objectFlags.length; i++) {
			if (objectFlags[i] == 2048 && GameState.progress.getObjectState(i) == 0) {
				return GameEngine.infoText(GameState.map.objectSizes[i]);
			}
		}

		return "ERROR";
	}

	/**
	 * Setting the state to 1 moves the build getters on to the next matching object.
	 */
	public final void completeBuildGoal() {
		for (int i = 0; i < objectFlags.length; i++) {
			if (objectFlags[i] == 2048 && GameState.progress.getObjectState(i) == 0) {
				GameState.progress.setObjectState(i, 1);
				return;
			}
		}
	}

	/**
	 * Resource 88 holds int colour rows and then byte palette rows, each row prefixed by a byte
	 * count.
	 */
	private void loadPalettes() {
		GameEngine.loadResource(88);
		byte colorRowCount = GameEngine.readByte();
		colorTable = new int[colorRowCount][];
		for (int i = 0; i < colorRowCount; i++) {
			byte len = GameEngine.readByte();
			colorTable[i] = new int[len];
			for (int j = 0; j < len; j++)
			{
				colorTable[i][j] = GameEngine.readInt();
			}
		}
		byte paletteRowCount = GameEngine.readByte();
		paletteBytes = new byte[paletteRowCount][];
		for (int i = 0; i < paletteRowCount; i++) {
			byte len = GameEngine.readByte();
			paletteBytes[i] = new byte[len];
			for (int j = 0; j < len; j++)
			{
				paletteBytes[i][j] = GameEngine.readByte();
			}
		}
	}

	/**
	 * Copies two colour rows into from and to at the first 0xff00ff entry of from, so successive
	 * calls fill consecutive segments. Negative row indices are skipped. If no marker is left, at
	 * stays -1 and the copy throws.
	 */
	private void copyColors(int[] from, int[] to, int fromRow, int toRow) {
		if (fromRow < 0 || toRow < 0) {
			return;
		}
		int fromColors[] = colorTable[fromRow];
		int toColors[] = colorTable[toRow];
		int at = -1;
		for (int i = 0; i < from.length; i++) {
			if (from[i] != 0xff00ff) {
				continue;
			}
			at = i;
			break;
		}

		System.arraycopy(fromColors, 0, from, at, fromColors.length);
		System.arraycopy(toColors, 0, to, at, toColors.length);
	}

	public final int[] getColorRow(int i) {
		return colorTable[i];
	}

	public final byte[] getPaletteRow(int i) {
		return paletteBytes[i];
	}

	/**
	 * Fills both arrays with the 0xff00ff marker, then copies eight pairs of colour rows into
	 * consecutive segments: fixed rows 11, 34, 20, 30, 31, 32, 33 and 5 into from, and rows chosen
	 * through paletteBytes by unit attributes into to at the same offset. A palette byte below 0
	 * skips its pair. Both arrays must hold every copied segment.
	 */
	public final void loadPalette(int unit, int[] from, int[] to) {
		byte byte0 = paletteBytes[1][GameState.progress.getUnitAttribute(unit, 3)];
		byte byte1 = paletteBytes[2][GameState.progress.getUnitAttribute(unit, 4)];
		byte byte2 = paletteBytes[3][GameState.progress.getUnitAttribute(unit, 5)];
		byte byte3 = paletteBytes[4][GameState.progress.getUnitAttribute(unit, 6)];
		byte byte4 = paletteBytes[5][GameState.progress.getUnitAttribute(unit, 7)];
		byte byte5 = paletteBytes[6][GameState.progress.getUnitAttribute(unit, 8)];
		byte byte6 = paletteBytes[7][GameState.progress.getUnitAttribute(unit, 9)];
		byte byte7 = paletteBytes[0][GameState.progress.getUnitAttribute(unit, 1)];
		for (int j = 0; j < from.length; j++) {
			from[j] = 0xff00ff;
			to[j] = 0xff00ff;
		}

		copyColors(from, to, 11, byte0);
		copyColors(from, to, 34, byte1);
		copyColors(from, to, 20, byte2);
		copyColors(from, to, 30, byte3);
		copyColors(from, to, 31, byte4);
		copyColors(from, to, 32, byte5);
		copyColors(from, to, 33, byte6);
		copyColors(from, to, 5, byte7);
	}

	// pathfinding
	private static final int PATH_GRID = 23 * 2;
	/**
	 * Capacity of pathPoints, counted in pairs.
	 */
	private static final int PATH_MAX_POINTS = 10;
    public final void clearPath() {
        pathPointCount = 0;
    }

    /**
     * computePath compares these values with cell indices, so callers pass cell coordinates
     * as the parameter names say. Points beyond PATH_MAX_POINTS are dropped silently. They only
     * matter when bit 1 of the move mask is set.
     */
    public final void addPathPoint(int cellX, int cellY) {
        if (pathPointCount >= PATH_MAX_POINTS) {
            return;
        }

        int offset = pathPointCount << 1;
        pathPoints[offset] = cellX;
        pathPoints[offset + 1] = cellY;
        pathPointCount++;
    }
    /**
     * A* search on a 46 by 46 window whose origin centres it between start and goal, so both must
     * lie inside it or the result is 0. Example: start cell (0, 0) and goal (10, 4) give origin
     * (-18, -21), start (18, 21) and goal (28, 25). Returns the ints written to outPath, two per
     * cell from the first step to the goal; 0 when the goal is blocked or unreachable, or equals
     * the start.
     */
    public final int computePath(int startWorldX, int startWorldY, int targetWorldX, int targetWorldY, int moveMask, int[] outPath) {
        int curIndex = 0;
        queueSize = 0;

        // Every call clears the whole window, so no result carries over.
        for (int ix = 0; ix < PATH_GRID; ix++) {
            for (int iy = 0; iy < PATH_GRID; iy++) {
                pathPrev[ix][iy] = 0;
                pathCost[ix][iy] = 0;
                pathScore[ix][iy] = 0;
                pathHeur[ix][iy] = 0;
            }
            pathClosed[ix] = 0;
        }

        pathFlags = moveMask;

        startX = startWorldX >> 19;
        startY = startWorldY >> 19;
        goalX = targetWorldX >> 19;
        goalY = targetWorldY >> 19;

        if (!isWalkable(goalX, goalY)) {
            return 0;
        }

        originX = (startX + goalX - PATH_GRID) >> 1;
        originY = (startY + goalY - PATH_GRID) >> 1;

        if (startX - originX < 0 || startY - originY < 0
                || startX - originX >= PATH_GRID || startY - originY >= PATH_GRID) {
            return 0;
        }
        if (goalX - originX < 0 || goalY - originY < 0
                || goalX - originX >= PATH_GRID || goalY - originY >= PATH_GRID) {
            return 0;
        }

        addToQueue(startX - originX, startY - originY);

        boolean foundGoal = false;
        while (!foundGoal) {

            // Linear scan for the open cell with the lowest score; ties keep the earliest entry.
            int minScore = Integer.MAX_VALUE;
            int cur = -1;
            for (int q = 0; q < queueSize; q++) {
                int cell = pathQueue[q];
                int cx = cell & 255;
                int cy = (cell >> 8) & 255;
                if (minScore > pathScore[cx][cy]) {
                    minScore = pathScore[cx][cy];
                    cur = q;
                }
            }

            // An empty open list means the goal cannot be reached.
            if (cur == -1) {
                return 0;
            }

            int cx = pathQueue[cur] & 255;
            int cy = (pathQueue[cur] >> 8) & 255;

            for (int dir = 0; dir < 4; dir++) {
                int nx = cx;
                int ny = cy;
                if (dir == 0) {
                    nx--;
                } else if (dir == 1) {
                    nx++;
                } else if (dir == 2) {
                    ny--;
                } else if (dir == 3) {
                    ny++;
                }

                boolean blocked = false;
                if (nx < 0 || ny < 0 || nx >= PATH_GRID || ny >= PATH_GRID) {
                	blocked = true;
                } else if (!isWalkable(nx + originX, ny + originY)) {
                	blocked = true;
                } else if ((pathClosed[nx] & (1L << ny)) > 0) {
                    blocked = true;
                }

                if (!blocked) {
                    if (addToQueue(nx, ny)) {
                        setPrev(nx, ny, cx, cy);
                        updateCost(nx, ny);

                        // New cells get 24 per cell of Manhattan distance; when pathFlags & 1 is
                        // set, a listed path point adds 250, which delays its expansion.
                        int dx = (goalX - originX) - nx;
                        int dy = (goalY - originY) - ny;
                        if (dx < 0) {
                            dx = -dx;
                        }
                        if (dy < 0) {
                            dy = -dy;
                        }

                        int bonus = 0;
                        if ((pathFlags & 1) != 0) {
                            for (int t = 0; t < pathPointCount; t++) {
                                int ti = t << 1;
                                if (nx + originX == pathPoints[ti] && ny + originY == pathPoints[ti + 1]) {
                                    bonus = 250;
                                    break;
                                }
                            }
                        }

                        pathHeur[nx][ny] = 24 * dx + 24 * dy + bonus;
                        updateScore(nx, ny);
                    } else {
                        // An open cell is re-parented only if the step cost alone improves it;
                        // updateCost may then add the turn penalty.
                        if (pathCost[cx][cy] + getStepCost(nx, ny) < pathCost[nx][ny]) {
                            setPrev(nx, ny, cx, cy);
                            updateCost(nx, ny);
                            updateScore(nx, ny);
                        }
                    }
                }
            }

            // The expanded cell is closed and removed by moving the last open entry into its
            // place.
            pathClosed[cx] |= 1L << cy;
            pathQueue[cur] = pathQueue[queueSize - 1];
            queueSize--;

            // The search stops when the goal is expanded, not when it is first reached.
            if (cx == goalX - originX && cy == goalY - originY) {
                foundGoal = true;
            }
        }

        int prevGX = Integer.MAX_VALUE;
        int prevGY = Integer.MAX_VALUE;
        int gx = goalX - originX;
        int gy = goalY - originY;
        int sx = startX - originX;
        int sy = startY - originY;

        // Follows predecessors from the goal back to the start, storing each cell except the
        // start; it also stops on a repeated cell or a -1 entry.
        while (gx >= 0 && gy >= 0 && gx < PATH_GRID && gy < PATH_GRID) {
            if (gx == sx && gy == sy) {
                break;
            }
            if (prevGX == gx && prevGY == gy) {
                break;
            }

            short prev = pathPrev[gx][gy];
            if (prev == -1) {
                break;
            }

            pathOut[curIndex++] = (short) (gx + (gy << 8));
            prevGX = gx;
            prevGY = gy;
            gx = prev & 255;
            gy = (prev >> 8) & 255;
        }

        // Reverses into start-to-goal order and turns each cell into its fixed-point centre.
        for (int i = 0; i < curIndex; i++) {
            int idx = curIndex - i - 1;
            int cellX = (pathOut[idx] & 255) + originX;
            int cellY = ((pathOut[idx] >> 8) & 255) + originY;

            outPath[i << 1] = (cellX << 19) + 262144;
            outPath[(i << 1) + 1] = (cellY << 19) + 262144;
        }

        return curIndex << 1;
    }
    /**
     * Returns false when the cell is already open; closed cells are filtered by the caller.
     */
    private boolean addToQueue(int x, int y) {
        short value = (short) (x + (y << 8));
        for (int i = 0; i < queueSize; i++) {
            if (pathQueue[i] == value) {
                return false;
            }
        }

        pathQueue[queueSize] = value;
        queueSize++;
        return true;
    }

    private void setPrev(int x, int y, int px, int py) {
        pathPrev[x][y] = (short) (px + (py << 8));
    }

    /**
     * pathFlags bits 2 and 4 turn on terrain pricing: a 0x20 cell costs 5 with bit 2 or 50 with
     * only bit 4, a 0x10 cell costs 10, others 15. Without them every step costs 15.
     */
    private int getStepCost(int x, int y) {
        if ((pathFlags & 6) != 0) {
            int flags = getFlags(x + originX, y + originY);
            if ((flags & 32) != 0) {
                if ((pathFlags & 2) != 0) {
                    return 5;
                }
                return 50;
            }
            if ((flags & 16) != 0) {
                return 10;
            }
            return 15;
        }
        return 15;
    }

    /**
     * With pathFlags bit 8, a turn costs 20 more: the penalty applies unless the cell, its
     * predecessor and the one before share x or share y. Example: (0, 0) to (1, 0) to (1, 1) turns
     * and adds 20.
     */
    private void updateCost(int x, int y) {
        int px = pathPrev[x][y] & 255;
        int py = (pathPrev[x][y] >> 8) & 255;

        int penalty = 0;
        if ((pathFlags & 8) != 0) {
            int ppx = pathPrev[px][py] & 255;
            int ppy = (pathPrev[px][py] >> 8) & 255;
            if (ppx != px || px != x) {
                if (ppy != py || py != y) {
                    penalty = 20;
                }
            }
        }

        pathCost[x][y] = pathCost[px][py] + getStepCost(x, y) + penalty;
    }

    private void updateScore(int x, int y) {
        pathScore[x][y] = pathHeur[x][y] + pathCost[x][y];
    }
}
