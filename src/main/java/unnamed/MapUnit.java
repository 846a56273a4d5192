/*
 * Holds one placed unit's world state and drives its animation slots. init reads type data from
 * GameState.map and the saved word from GameState.progress, picks a starting mode through setMode,
 * and spawns companion units via Keypad. setMode maps a category and mode id to animation orders
 * on slots 0, 1 and 2, and for type 80 writes the word back through commit. tick accumulates
 * timers, advances the slots and steps modes when a slot finishes; render reads the same slots to
 * draw. The static scratch array is shared by many methods, so its contents last only until the
 * next call that writes it.
 */
package unnamed;

/**
 * The runtime state of a single unit placed in the world: its position,
 * facing, mode, state flags and its animation slots (slot 0 is the main
 * animation, slot 1 an overlay, higher slots are created on demand).
 * <p>
 * The unit advances its animations in {@link #tick(int)}, draws them in
 * {@link #render()}, reacts to events in {@link #onEvent(int, Target)} and
 * stores its persistent state word through {@link #commit()}.
 */
public class MapUnit {

	/** Initial capacity of the animation slot array; it grows via {@link #ensureSlot(int)}. */
	private static final int MAX_SLOTS = 1;

	/** Set when the unit is created. */
	public boolean active;

	/** Type code of the unit. */
	private int type;

	/** Key of the unit's persistent state; {@code -1} when it has none. */
	private int link;

	/** Text id read from the map for the type. */
	private short textId;

	/** Capability flags read from the stats for the type. */
	private int flags;

	/** State flags, see {@link #hasState(int)}. */
	private int state;

	/** Current mode (0-3). */
	private int mode;

	/** Time accumulated since the last mode change. */
	private int timer;

	/** X world position. */
	private int posX;

	/** Y world position. */
	private int posY;

	/** Facing direction (0-3). */
	private int facing;
	/** Footprint width in cells, set by {@link #markFootprint(boolean)}. */
	private byte sizeX;
	/** Footprint height in cells, set by {@link #markFootprint(boolean)}. */
	private byte sizeY;
	/** Cached computed X — see {@link #getCachedX()}. */
	private int cachedX;
	/** Cached computed Y — see {@link #getCachedY()}. */
	private int cachedY;
	/** Dirty flag — if true, cachedX/Y need recomputing from posX/Y. */
	private boolean dirty;
	/** Hidden flag. */
	private boolean hidden;
	/** Counter advanced by {@link #advanceIdle(int)}; starts an action above 300. */
	private short idleTicks;
	/** Time accumulated toward the next idle step. */
	private int stepTimer;
	/** Bitmask of claimed slots. */
	private int slotMask;

	/** Count shown as rising text when rendering type 6. */
	private int spawnCount;

	/** Last order code, re-applied when the facing changes; -1 = none. */
	private short savedOrder;

	/** First attached unit, refreshed while rendering. */
	private Target attachedA;
	/** Second attached unit, refreshed while rendering. */
	private Target attachedB;

	/** Sprite drawn at the extra frame points of the active animation; -1 = none. */
	private short spriteId;
	/** X draw offset added to the cached position. */
	private int offsetX;
	/** Y draw offset added to the cached position. */
	private int offsetY;

	/** Animation slot array — slot 0 = main animation, 1 = overlay. */
	private AnimationPlayer[] slots = new AnimationPlayer[MAX_SLOTS];

	/** Shared scratch buffer — avoids per-frame allocations. */
	protected static final int[] scratch = new int[10];

	/** Slows animation playback. */
	private static final int FLAG_SPEED_DOWN = 0x1000;
	/** Speeds up animation playback. */
	private static final int FLAG_SPEED_UP = 0x800;


	/**
	 * Slot 0 is created here, so getSlot(0), setMainAnim and hasMainAnim can index it without a
	 * null check; every other slot appears only through ensureSlot.
	 */
	public MapUnit() {
		slots[0] = new AnimationPlayer();
		active = true;
	}


	/**
	 * Prepares a unit for a new type. Position and facing are set first; then type data and the
	 * state word are loaded, and the mode and actions recorded in that word are restored.
	 */
	public void init(int newType, int x, int y, int face, int newLink) {
		setPosition(x, y);
		setFacing(face);

		type = newType;
		link = newLink;
		flags = GameState.map.getTileAttribute(newType);
		state = 0;
		textId = (short)GameState.map.getTileName(newType);
		offsetX = 0;
		offsetY = 0;
		attachedA = null;
		attachedB = null;

		// State 128 must be on before the first setMainAnim so the initial animation plays with
		// flags 20 rather than 16.
		addState(128);

		// A freshly initialised unit has no use slots claimed, so claimSlot and noSlotClaimed
		// start from an empty mask.
		slotMask = 0;

		int order = GameState.map.getTileAnim(newType);
		int mode = GameState.map.getTileOrder(newType, 0);

		if (newType == 86)
		{ order = 198; }

		// An explicit tile animation (anything but 0xff), or an empty first order entry, is played
		// directly with savedOrder cleared, so later facing changes leave it alone. Otherwise the
		// order is resolved per facing and remembered.
		if (order != 0xff || mode == 0)
		{
			savedOrder = -1;
			setMainAnim(order);
		}
		else
		{ setOrderCode(mode); }

		spriteId = -1;

		// persistent state word of this unit
		int word = (link == -1 ? 0 : GameState.progress.getWord(GameState.map.getLevel(), link));
		// Type 7 starts in mode 1; type 80 and category 15 take the low 24 bits of the word, e.g.
		// word 0x1000002 gives mode 2 with bit 24 also set.
		int startMode = 0;

		if (newType == 7)
			startMode = 1;
		else if (newType == 80)
		{
			startMode = (word & 0xffffff);
			// reset the stored state once enough ticks have passed
			if (startMode != 0 && GameState.map.getLevel() != 0)
			{
				int now = GameState.progress.getTicks();
				int stamp = (link == -1 ? -1 : GameState.progress.getStamp(GameState.map.getLevel(), link));
				// A missing stamp (-1) keeps the stored mode; only a known stamp older than 1440
				// ticks resets it to 0.
				if (stamp != -1 && now - stamp > 1440) startMode = 0;
			}
		}
		else if (GameState.map.getTileKind(newType) == 15)
			startMode = word & 0xffffff;

		// setMode runs only after type, link and facing are set, because it reads the category and
		// facing, and for type 80 it commits under link.
		setMode(startMode);

		// Bits 24 and 25 are the ones commit writes for states 256 and 512; restoring them calls
		// beginAction or beginAltAction, each of which commits again.
		if ((word & 0x1000000) != 0)
			beginAction();

		if ((word & 0x2000000) != 0)
			beginAltAction();


		// With flag bit 25 or 26 and no action state (768 is 256|512), the idle counter resumes
		// from the low 24 bits; a zero counter gets a random start between 0 and 100.
		if (hasFlag(0x6000000) && !hasState(768))
		{
			idleTicks = (short)(word & 0xffffff);
			stepTimer = 0;
			if (idleTicks == 0)
				idleTicks = (short)GameState.randomInRange(0, 100);
		}

		// Category 8 spawns a type-46 unit at its anchor point, the same point getLinked later
		// searches, which ties the pair together.
		if (getCategory() == 10)
			Keypad.spawnUnit(51, posX, posY, facing, link).setOffset(20);

		if (getCategory() == 8)
		{
			getAnchor(scratch);
			Keypad.spawnUnit(46, scratch[0], scratch[1], scratch[2], -1);
		}
	}

	/**
	 * Removes the unit (and, for category 8, its linked unit) from the
	 * {@link Keypad} and clears the attached references.
	 */
	public final void release() {
		// A category 8 unit releases its linked partner first, so the pair leaves Keypad together.
		if (getCategory() == 8) {
			getLinked().release();
		}
		Keypad.removeUnit(this);

		attachedA = null;
		attachedB = null;
	}

	public final void setHidden(boolean state) {
		hidden = state;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final int getType() {
		return type;
	}

	public final int getCategory() {
		return GameState.map.getTileKind(type);
	}

	public final int getLink() {
		return link;
	}

	/**
	 * Returns a text id. With flag 0x40 it scans progress units for the tile's character kind and
	 * keeps the first two matches: none gives 168, one queues text 169 with that name, two queue
	 * both names. In the queued cases it returns -10, the id they were queued under; index 0 uses
	 * the player's name.
	 */
	public final int describe() {
		if (hasFlag(0x0040)) {
			int foundA = -1;
			int foundB = -1;

			int kind = GameState.map.getTileCharacterKind(type);
			int count = GameState.progress.getUnitCount();

			for (int i = 0; i < count; ++i)
				if ((GameState.progress.getKind(i)) == kind) {
					if (foundA == (-1))
						foundA = i;
					else if (foundB == (-1))
						foundB = i;
				}

			if ((foundA == (-1)) && (foundB == (-1)))
				return 168;

			StringBuffer nameA = (foundA == 0) ?
				GameState.getPlayerName()
				: GameEngine.bufferFor(GameState.progress.getName(foundA));

			if ((foundB == (-1)))
				GameEngine.queueText(-10, 169, nameA);
			else
				GameEngine.queueTextPair(-10, nameA, GameEngine.bufferFor(GameState.progress.getName(foundB)));
			return -10;
		}
		return textId;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	/**
	 * Marks the cache dirty so the next getCachedX or getCachedY recomputes.
	 */
	public final void setPosition(int x, int y) {
		dirty = true;
		posX = x;
		posY = y;
	}

	/**
	 * True when any bit of the mask is set, e.g. hasFlag(0x6000000) holds if either bit 25 or bit
	 * 26 is set.
	 */
	public final boolean hasFlag(int flag) {
		if ((flags & flag) != 0) return true;
		return false;
	}

	public final void setPendingFlag() {
		flags |= 0x1;
	}

	/**
	 * Same any-bit test on state, e.g. hasState(768) holds during either action.
	 */
	public final boolean hasState(int i) {
		if ((state & i) != 0) return true;
		return false;
	}

	/**
	 * Only changes state 128; the choice of play flags takes effect at the next setMainAnim call.
	 */
	private void setLooping(boolean on) {
		if (on)
			addState(128);
		else
			removeState(128);
	}

	public final void addState(int i) {
		state |= i;
	}

	public final void removeState(int i) {
		state &= (~i);
	}

	/**
	 * Bit 8192 is mirrored onto the linked partner of a category 8 unit so both read as busy.
	 */
	public final void addBusy() {
		addState(8192);
		if (getCategory() == 8) {
			getLinked().addState(8192);
		}
	}

	public final void clearBusy() {
		removeState(8192);
		if (getCategory() == 8) {
			getLinked().removeState(8192);
		}
	}

	/** Moves this unit and every unit linked behind it in a chain. */
	public final void setPositionChain(int x, int y, int face) {
		// Each unit's footprint is cleared but not re-marked here; refreshFacing re-marks
		// afterwards. For facing 0 at (x, y), the next unit goes to (x+0x80000, y-0x80000) with
		// facing 2.
		MapUnit unit = this;

		while (true) {
			MapUnit next = null;
			// The partner is looked up before moving, because getLinked searches at the anchor of
			// the current position and would miss after the move.
			if (unit.getCategory() == 8)
				next = unit.getLinked();

			unit.markFootprint(false);
			unit.setPosition(x, y);
			unit.setFacing(face);

			if (next == null) return;

			unit.getAnchor(scratch);

			x = scratch[0];
			y = scratch[1];

			face = scratch[2];

			unit = next;
		}
	}

	/**
	 * Recomputes only when dirty; position, facing, offset and footprint changes set the flag.
	 */
	private void updateCache() {
		if (dirty) {
			dirty = false;

			int isoY = GameState.map.isoPixelY(posX, posY);

			cachedX = isoY + offsetX;
			cachedY = isoY + offsetY;
		}
	}

	/**
	 * With flag 0x10 the frame is the describe() text id; otherwise it is 4.
	 */
	public int getFrame() {
		if (hasFlag(0x0010)) return describe();
		else return 0x0004;
	}

	/** Computes the draw position of the main animation's anchor point. */
	public final void getDrawPosition(int[] out) {
		AnimationPlayer main;
		int x = 0;
		int y = 0;

		main = getSlot(0);

		int anim = main.animId;
		int frame = main.frame;

		if (getCategory() == 15) {
			anim = 324;
			frame = 0;
		}

		if (anim != (-1)) {
			if (GameEngine.getPoint(out, anim, frame, 0)) {
				x = out[0];
				y = out[1];
			} else if (hasFlag(16384)) {
				if (Keypad.isSeated()) y -= 7;
				else y -= 38;
			}
		}

		int lx = GameState.map.isoScreenX(posX, posY);
		int ly = GameState.map.isoScreenY(posX, posY);
		lx += (x << 0x010);
		ly += (y << 0x010);
		out[0] = lx;
		out[1] = ly;
		return;
	}

	/**
	 * Converts the unit's position to a cell, adds the map's per-slot, per-facing offset, and
	 * converts back to the fixed-point cell centre.
	 */
	public final void getPositionAt(int[] out, int slot) {
		int cx = TileMap2.fixedToTile(posX);
		int cy = TileMap2.fixedToTileAlt(posY);
		int dx = GameState.map.getUseSlotX(type, slot, facing);
		int dy = GameState.map.getUseSlotY(type, slot, facing);
		cx += dx;
		cy += dy;
		int x = TileMap2.toFixedCenter(cx);
		int y = TileMap2.toFixedCenterAlt(cy);
		out[0] = x;
		out[1] = y;
	}


	/**
	 * Returns the index of the closest usable slot, or -1 when the type has no slots or none
	 * qualifies. Ties keep the lower index because the comparison is strict. The scratch buffer is
	 * overwritten.
	 */
	public final int findNearestSlot(int srcX, int srcY, boolean freeOnly, Target character) {
		int nslots;
		int slot;
		int bestSlot;
		int dist;
		int bestDist;
		int[] out = scratch;

		nslots = GameState.map.getUseSlotCount(type);
		if (nslots <= 0) return -1;

		bestSlot = -1;
		bestDist = 0x7fffffff;
		for (slot = 0; slot < nslots; slot++) {
			// When freeOnly is set, slots already claimed are skipped, and so are cells where another
			// target stands (unless bit 21 is set). Distance is Manhattan distance.
			if (freeOnly && (slotMask & (1 << slot)) != 0) continue;
			getPositionAt(out, slot);
			int x = out[0];
			int y = out[1];

			if (!GameState.map.isWalkableFixed(x, y)) continue;

			if ((freeOnly) && (!hasFlag(2097152))) {
				int cellX = TileMap2.fixedToTile(x);
				int cellY = TileMap2.fixedToTileAlt(y);
				boolean occupied;

				// skip the slot if another target stands on its cell
				{
					occupied = false;
					MapUnit units[] = Keypad.getTargets();
					for (int t0 = 0; t0 < units.length; ++t0) {
						if (occupied) break;
						MapUnit other = units[t0];
						// The given character is skipped, so its own cell never counts as
						// occupied.
						if (other == null || other.equals(character)) continue;
						int otherX = TileMap2.fixedToTile(other.posX);
						int otherY = TileMap2.fixedToTileAlt(other.posY);
						if (otherX == cellX && otherY == cellY)
							occupied = true;
					}
				}

				if (occupied) continue;

			}
			dist = Math.abs(srcX - x) + Math.abs(srcY - y);
			if (dist < bestDist) {
				bestSlot = slot;
				bestDist = dist;
			}
		}
		return bestSlot;
	}

	/**
	 * Flag bit 21 always succeeds and records nothing. Bit 22 claims one bit per slot, e.g.
	 * claiming slot 2 on mask 0b001 gives 0b101 and a repeat fails. Otherwise the whole unit is
	 * claimed as -1, and only when nothing was claimed.
	 */
	public final boolean claimSlot(int slot) {
		if (hasFlag(2097152)) return true;
		if (hasFlag(4194304)) {
			if ((slotMask & (1 << slot)) == 0) {
				slotMask = (slotMask | (1 << slot));
				return true;
			}
			return false;
		}
		if (slotMask != 0) return false;
		slotMask = -1;
		return true;
	}

	/**
	 * Clears only the slot's bit under flag bit 22; otherwise it clears the whole claim whatever
	 * slot is given.
	 */
	public final void releaseSlot(int slot) {
		if (hasFlag(4194304)) {
			int bit = 1 << slot;
			slotMask &= ~bit;
		} else
			slotMask = 0;
	}

	/**
	 * Unlimited units (bit 21) always count as unclaimed.
	 */
	public final boolean noSlotClaimed() {
		if (hasFlag(2097152)) return true;
		if (slotMask == 0) return true;
		return false;
	}

	public final boolean canTakeMoreSlots() {
		if (noSlotClaimed()) return true;
		int slotTotal = GameState.map.getUseSlotCount(type);

		// With 3 slots, any mask below 0b111 still has room; a whole-mask claim (-1) leaves none.
		if (slotMask != -1 && slotMask < (1 << slotTotal) - 1) return true;
		return false;
	}

	/** Writes the persistent state word of this unit. */
	private void commit() {
		// Word layout: low 24 bits hold the mode (category 15 or type 80) ORed with the idle
		// counter on level 0. Bit 24 holds action state 256 (with flag bit 25), bit 25 alt action
		// state 512 (with flag bit 26), bit 26 state 0x4000 and bit 27 state 0x8000. Type 80 in
		// mode 2 during an action stores 0x1000002.
		if (link == -1) return;

		int storedMode = 0;
		switch (getCategory()) {
			case 15:
				storedMode = mode;
				break;
			default:
				if (type == 80) storedMode = mode;
				break;
		}

		int word = storedMode;
		if (hasFlag(0x2000000) && hasState(256)) word |= 0x1000000;
		if (hasFlag(0x4000000) && hasState(512)) word |= 0x2000000;

		if (GameState.map.getLevel() == 0 && hasFlag(0x6000000)) word |= idleTicks;

		if (hasState(0x00008000)) word |= 0x8000000;

		if (hasState(0x00004000)) word |= 0x4000000;

		GameState.progress.setWord(GameState.map.getLevel(), link, word);
	}

	/**
	 * Category 15 can act only while its main and overlay animations are idle and it is not in
	 * mode 1; other categories only in mode 0.
	 */
	public boolean canAct()
	{
		if (getCategory() == 15) {
			if ((hasMainAnim() || isSlotActive(1) || (mode == 1)) == false)
				return true;
			return false;
		} else if (mode == 0)
			return true;

		return false;
	}

	/**
	 * A category 15 unit with a running main or overlay animation never reports a path; otherwise
	 * mode 1 decides.
	 */
	public final boolean hasPath() {
		if ((getCategory() == 15) && (hasMainAnim() || isSlotActive(1)))
			return false;
		else if (mode == 1)
			return true;

		return false;
	}

	/**
	 * Dispatches on category, or on type 80. Most branches choose a sprite (-1 for none) and a row
	 * of the tile order table. The field mode is set to id at the end on every path, timer is
	 * reset, and type 80 commits.
	 */
	private void setMode(int id) {
		AnimationPlayer anim = null;

		int category = getCategory();
		if (category == 2)
		{
			int order = -1;
			boolean hasFlag = false;

			// Mode 1 selects sprite 0x61 and order row 1; every other id clears the sprite and
			// uses row 0.
			switch (id) {
				case 0x0001:
					order = 0x0061;
					hasFlag = true;
					break;

			}

			spriteId = (short)order;
			setOrderFromTable(hasFlag ? 1 : 0);
		} else if (category == 3)
		{
			int order = -1;
			boolean loops = true;

			// Plays the animation on slot 2 for the current facing: mode 1 loops (20), modes 2 and
			// 3 play once (16). When slot 2 finishes, tick moves mode 2 to 1 and mode 3 to 0. Any
			// other id stops slot 2.
			switch (id) {
				case 0x0001:
					order = 0x0092;
					break;
				case 0x0002:
					order = 0x0091;
					loops = false;
					break;
				case 0x0003:
					order = 0x0093;
					loops = false;
					break;
			}

			anim = ensureSlot(2);

			if (order != (-1)) {
				int frame = GameState.map.getOrderAnim(order, facing, false);
				if (loops)
					anim.play(frame, 20);
				else
					anim.play(frame, 16);
			} else anim.stop();
		} else if (category == 7) {
			// Id 1 plays row 1 once with sprite 95; when that animation ends, tick switches to
			// mode 2, which uses row 0 looping with no sprite.
			int orderIndex = 0;
			boolean loops = true;
			int order = -1;

			switch (id) {
				case 1:
					order = 95;
					orderIndex = 1;
					loops = false;
					break;
			}

			spriteId = (short)order;
			setLooping(loops);
			setOrderFromTable(orderIndex);
		} else if (category == 8) {
			mode = id;

			// The local mode here is the order-table row, distinct from the field: rows 1 to 3
			// play on slot 2, looping only for 1 (0x14) and once for 2 and 3 (0x10). Mode 0 stops
			// slot 2.
			int mode = -1;
			int playFlags = 0x14;

			switch (id) {
				case 1:
					mode = 1;
					playFlags = 0x14;
					break;
				case 2:
					mode = 2;
					playFlags = 0x10;
					break;
				case 3:
					mode = 3;
					playFlags = 0x10;
					break;
				default:
					break;
			}

			if (mode != (-1)) {
				int order = GameState.map.getTileOrder(this.type, mode);
				int frame = GameState.map.getOrderAnim(order, this.facing, false);
				anim = ensureSlot(2);
				anim.play(frame, playFlags);
			} else ensureSlot(2).stop();
		} else if (category == 10) {
			mode = id;

			int order = -1;
			int offset = 0;

			// Mode 1 sets state 64, which makes markFootprint clear the footprint, and raises the
			// unit with offset -15; mode 0 reverses both. setOffset runs last, so it overrides the
			// offset chosen by markFootprint.
			switch (id) {
				case 0:
					order = 0;
					offset = 0;
					removeState(64);
					break;
				case 1:
					order = 1;
					offset = -15;
					addState(64);
					break;
			}

			setOrderFromTable(order);
			markFootprint(!hasState(64));
			setOffset(offset);
		} else if (category == 16) {
			mode = id;

			int order = -1;
			int orderIndex = 0;
			switch (id) {
				case 1:
					order = 95;
					orderIndex = 1;
					break;
			}

			spriteId = (short)order;
			setOrderFromTable(orderIndex);
		} else if (category == 18) {
			mode = id;

			int order = -1;
			int orderIndex = 0;
			switch (id) {
				case 1:
					order = 95;
					orderIndex = 1;
					break;
			}

			spriteId = (short)order;
			setOrderFromTable(orderIndex);
		} else if (category == 15) {
			mode = id;

			int order;
			// Mode 1 fills all part slots and the overlay from row 1; extended-slot types use
			// different codes. Every part and the overlay are skipped to their end so the final
			// frame shows at once.
			switch (id) {
				case 1:
					{
						fillSlots(1);
						int overlay = 0x0149;
						order = 0x0148;
						if (hasExtendedSlots()) {
							overlay = 0x0141;
							order = 0x0145;
						}
						AnimationPlayer overlayAnim = ensureSlot(1);
						overlayAnim.play(overlay, 16);
						overlayAnim.skipToEnd();
					}
					break;
				case 2:
					if (hasExtendedSlots()) {
						fillSlots(0);
						order = 0x0145;
						anim = ensureSlot(1);
						anim.play(0x0141, 16);
						anim.skipToEnd();
					} else {
						order = 0x0146;
					}
					break;
				case 3:
					order = 0x0147;
					break;
				default:
					order = 0x0144;
					break;
			}

			// State 128 is cleared so the main animation plays once, then it is jumped to its last
			// frame.
			removeState(128);
			setMainAnim(order);
			getSlot(0).skipToEnd();
		} else if (type == 80) {
			int order = -1;
			boolean loops = true;
			// Mode 1 plays overlay 94 with flags 4 and loops row 2; mode 2 plays overlay 94 with
			// flags 20 and row 1 once, after which tick returns to mode 1; any other mode stops
			// the overlay and loops row 0.
			switch (id) {
				case 1:
					playOverlay(94, 4);
					order = 2;
					break;
				case 2:
					playOverlay(94, 20);
					order = 1;
					loops = false;
					break;
				default:
					stopOverlay();
					order = 0;
					break;
			}

			setLooping(loops);
			setOrderFromTable(order);
		}


		mode = id;
		timer = 0;

		if (type == 80) commit();
	}

	/**
	 * Timer and idle stepping use the raw t. Each 4000 accumulated gives one idle step, e.g. three
	 * ticks of 1500 reach 4500, step once and keep 500. At most one step happens per call.
	 */
	public void tick(int t) {
		int category;
		timer += t;

		if (hasFlag(0x6000000) && !hasState(768)) {
			stepTimer += t;
			if (stepTimer > 4000) {
				stepTimer += -4000;
				advanceIdle(1);
			}
		}

		// State 1, set by setOrder for orders 0x58 and 0x59, replaces the animation time with
		// Keypad's delta; the timers above already used the original t.
		if (hasState(1)) t = Keypad.getTickDelta();

		int type = this.type;
		category = getCategory();
		if (category == 3) {
			advanceAnimations(t);
			advanceSlot(t, 2);

			if (isSlotActive(2) == false) {
				if (mode == 2) setMode(1);
				else if (mode == 3) setMode(0);
			}
		} else if (category == 15) {
			int slotCount = getSlotCount();
			// Category 15 advances its part slots 2 to slotCount+1 before the main and overlay
			// slots.
			for (int i = 0; i < slotCount; i++) this.advanceSlot(t, 2 + i);
			advanceAnimations(t);
		} else {
			advanceAnimations(t);
			if (hasMainAnim() == false) {
				if (category == 7) setMode(2);
				if (this.type == 80 && mode == 2)
					setMode(1);
			}

			// Category 8 moves mode 2 to 1 when slot 2 stops; in any other mode it calls
			// setMode(0) on each tick that slot 2 is idle.
			if (category == 8) {
				advanceSlot(t, 2);

				if (isSlotActive(2) == false) {
					if (mode == 2) setMode(1);
					else setMode(0);
				}
			}
		}

		// Type 5 disappears when its main animation ends; type 6 after timer passes 1500, the same
		// span render uses for the rising text.
		if (type == 5) {
			if (hasMainAnim() == false) this.release();
		} else if (type == 6 && timer > 1500) release();
	}

	/** Advances slots 0 and 1 and draws the sprite at the extra frame points. */
	protected final void advanceAnimations(int t) {
		int ms;

		// Speed states scale time in 16.16 fixed point: 49152 is 0.75 and 81920 is 1.25, so t = 40
		// becomes 30 or 50.
		if (hasState(FLAG_SPEED_DOWN))
			ms = GameEngine.fixedMul(t << 0x010, 49152) >> 0x010;
		else if (hasState(FLAG_SPEED_UP))
			ms = GameEngine.fixedMul(t << 0x010, 81920) >> 0x010;
		else
			ms = t;

		boolean changed = advanceSlot(ms, 0);
		boolean overlayChanged = advanceSlot(ms, 1);

		if (overlayChanged) changed = true;

		// The sprite is placed only on ticks where slot 0 or slot 1 actually advanced.
		if (spriteId != (-1) && changed == true) {
			AnimationPlayer anim, overlay;
			int x = 0;
			int y = 0;

			int firstPoint = 1;
			anim = getSlot(0);
			overlay = getSlot(1);

			// an active overlay takes over, placed at the main animation's point 1
			if (overlay != null && overlay.isAnimating()) {
				anim = overlay;
				overlay = null;
				firstPoint = 0;

				if (getSlot(0).getPoint(scratch, 1)) {
					x = scratch[0];
					y = scratch[1];
				} else if (hasState(1024)) y += (-30);
			}

			int points = GameEngine.countPoints(anim.animId, anim.frame);
			// Frame points from firstPoint upward get the sprite. With the overlay active, point 0 is
			// included as well. Otherwise point 0 is skipped, since the main animation itself is
			// anchored there.
			if (points > firstPoint) {
				if (getCategory() == 15) {
					// Category 15 does not draw here. It plays the sprite in a part slot picked
					// from the slot count and frame, e.g. 8 slots on frame 3 gives slot 7, then
					// returns.
					overlay = ensureSlot(getSlotCount() + 2 - anim.frame);
					overlay.play(spriteId, 16);
					return;
				}

				// Each frame point is added in screen space, mapped back to map coordinates for
				// Keypad.drawSprite, and given a depth offset equal to the negated vertical
				// offset, plus 2 with flag 0x40000.
				for (int i = firstPoint; i < points; i++) {
					int lx = posX;
					int ly = posY;
					int px = GameState.map.isoScreenX(lx, ly);
					int py = GameState.map.isoScreenY(lx, ly);

					anim.getPoint(scratch, i);
					px += ((x + scratch[0]) << 16);
					py += ((y + scratch[1]) << 16);

					int a = GameState.map.fromIsoX(px, py);
					int b = GameState.map.fromIsoY(px, py);

					int offset = -(y + scratch[1]);
					if (hasFlag(0x40000)) offset += 2;

					Keypad.drawSprite(a, b, spriteId, offset);
				}
			}
		}
	}

	/**
	 * A missing slot counts as not advanced.
	 */
	private boolean advanceSlot(int t, int slot) {
		AnimationPlayer anim;
		boolean advanced = false;
		if ((anim = getSlot(slot)) != null)
			advanced = anim.advance(t);
		return advanced;
	}


	/**
	 * Always returns false. Category 21 events 145 and 146 swap states 0x4000 and 0x8000 and
	 * commit, so word bits 26 and 27 follow them.
	 */
	public boolean onEvent(int event, Target character) {
		if (type == 80) {
			if (event == 163) setMode(0);
		} else if (type == 7) {
			if (event == 164) {
				if (link != -1) GameState.map.removeObject(link);
				this.release();
			}
		} else if (getCategory() == 10) {
			if (event == 165 || event == 168) {
				setMode(1);

				if (((MapUnit) character).link == 0 && GameState.progress.isSet(0, 1) == false)
					Keypad.notify(0x0017, character, this);
			} else if (event == 166) {
				// Mode 0 is restored only when Keypad reports the unit's position free.
				if (Keypad.isOccupied(0, posX, posY) == false)
					setMode(0);
			} else if (event == 167) {
				if (((MapUnit) character).link == 0)
					Keypad.notify(0x0018, character, this);
			}
		} else if (getCategory() == 21) {
			if (event == 146) {
				removeState(0x4000);
				addState(0x008000);
				commit();
			} else if (event == 145) {
				addState(0x4000);
				removeState(0x008000);
				commit();
			}
		}

		return false;
	}

	/**
	 * Category 14 and 21 end any use before the action. The commit records bit 24, then the
	 * looping overlay 85 starts with effect 9.
	 */
	private void beginAction() {
		addState(256);
		switch (getCategory()) {
			case 14:
			case 21:
				endUse();
				break;
		}
		commit();
		playOverlay(85, 20);
		Keypad.playEffect((byte) 9);
	}

	/**
	 * Stops slot 1, which the alternate action also uses.
	 */
	public final void endAction() {
		removeState(256);
		commit();
		stopOverlay();
	}

	private void beginAltAction() {
		addState(512);
		commit();
		ensureSlot(1).play(94, 20);
		Keypad.playEffect((byte) 10);
	}

	public final void endAltAction() {
		removeState(512);
		commit();
		stopOverlay();
	}

	/**
	 * Works only on level 0. The counter rises by dt; above 300 it resets to 0 and starts the
	 * action with flag bit 25, or the alternate action otherwise. Starting at 290, a step of 15
	 * reaches 305 and triggers. Every call commits.
	 */
	private void advanceIdle(int dt) {
		if (GameState.map.getLevel() != 0) return;
		idleTicks += (short)dt;
		if (idleTicks > 300) {
			idleTicks = 0;
			if (hasFlag(33554432)) beginAction();
			else beginAltAction();
		}

		commit();
	}

	/**
	 * Category 21 gains state 32768 only when neither 0x4000 nor 0x8000 is set (49152 is both).
	 * State 64 marks the use, and the idle counter advances by 15.
	 */
	public final void startUse() {
		int category;
		category = getCategory();
		if (category == 14 || category == 21 || category == 17) setOrderFromTable(1);

		if (category == 21 && !hasState(49152))
		{
			addState(32768);
		} else if (category == 8)
		{
			setMode(2);
		}
		addState(64);
		advanceIdle(15);
	}

	/**
	 * Mirror of startUse: row 0 for category 14, 21 or 17, mode 3 for category 8, and state 64
	 * cleared.
	 */
	public final void endUse() {
		int category = getCategory();
		if (category == 14 || category == 21 || category == 17)
			setOrderFromTable(0);
		else if (category == 8)
		{
			setMode(3);
		}
		removeState(64);
		advanceIdle(15);
	}

	/**
	 * Clears state 128 so the order plays once; orders 0x58 and 0x59 also set state 1, so tick
	 * uses Keypad's delta for them.
	 */
	public final void setOrder(int order, int offset) {
		removeState(128);
		setMainAnim(order);
		switch (order) {
			case 0x0058:
			case 0x0059:
				addState(1);
				break;
		}
		setOffset(offset);
	}

	/**
	 * Used for type 6, which render draws as the count text instead of an animation.
	 */
	public final void setSpawnCount(int i) {
		spawnCount = i;
		setMainAnim(0xff);
		setOffset(0x001e);
	}

	public final void setModeOne() {
		setMode(1);
	}

	public final void setModeZero() {
		setMode(0);
	}

	/**
	 * Mode 2 is entered only from 0 or 3; setModeThree only from 1 or 2.
	 */
	public final void setModeTwo() {
		if (mode == 0 || mode == 3) setMode(2);
	}

	public final void setModeThree() {
		if (mode == 1 || mode == 2) setMode(3);
	}

	public final boolean isModeOne() {
		if (mode == 1) return true;
		return false;
	}

	/** Screen position of point 0 of the animation in slot 2. */
	public final void getOffsetPosition(int[] out) {
		int centerX = GameState.map.isoPixelX(posX, posY);
		int centerY = GameState.map.isoPixelY(posX, posY);

		AnimationPlayer anim = getSlot(2);
		{
			anim.getPoint(out, 0);
			out[0] += centerX;
			out[1] += centerY;
		}
	}

	/**
	 * Compares link with the first other category 4 unit: a lower link gives 0x200, equal or
	 * higher gives 0x400, and no such unit gives 0x200.
	 */
	public final int getPriority() {
		MapUnit[] units = Keypad.getTargets();
		MapUnit other = null;
		for (int i = 0; i < units.length; i++) {
			MapUnit candidate = units[i];
			if (candidate != null && !candidate.equals(this) && candidate.getCategory() == 4) {
				other = candidate;
				break;
			}
		}
		if (other != null) {
			if (link < other.link)
				return 0x200;
			else return 0x400;
		}
		return 0x200;

	}

	public final boolean isPlaceable() {
		int x = TileMap2.fixedToTile(posX);
		int y = TileMap2.fixedToTileAlt(posY);

		// Returns true only when the map reports no clear line at the unit's cell for its facing,
		// and never for type 46.
		if (!GameState.map.isClearLine(x, y, 1, 1, facing) && type != 46)
			return true;

		return false;
	}

	/**
	 * Returns the first category 8 unit whose linked partner is this one, or null.
	 */
	public final MapUnit findLinker()
	{
		MapUnit owner = null;
		MapUnit units[] = Keypad.getTargets();
		for (int i = 0; i < units.length; i++) {
			owner = units[i];
			if (owner.getCategory() == 8 && owner.getLinked() != null && owner.getLinked().equals(this)) break;
			owner = null;
		}
		return owner;
	}

	public final void requestModeOne() {
		setMode(1);
	}

	public final void requestModeZero() {
		setMode(0);
	}

	public final boolean isModeTwo() {
		if (mode == 2) return true;
		return false;
	}

	/** Position and facing of the unit linked next to this one. */
	private void getAnchor(int[] out) {
		int xa = posX;
		int ya = posY;
		int facing2 = 3;

		if (facing == 0) {
			xa += 0x80000;
			ya -= 0x80000;
			facing2 = 2;
		} else {
			xa -= 0x80000;
			ya += 0x80000;
		}

		out[0] = xa;
		out[1] = ya;
		out[2] = facing2;
	}

	/**
	 * Overwrites scratch[0..2] and returns whatever type-46 unit Keypad finds at the anchor.
	 */
	public final MapUnit getLinked() {
		getAnchor(scratch);
		return Keypad.findUnit(46, scratch[0], scratch[1]);
	}

	public final void setOrderOne() {
		setOrderFromTable(1);
	}

	public final void resetOrder() {
		setOrderFromTable(0);
		advanceIdle(0x000F);
	}

	/**
	 * Plot types 0x11 to 0x15 map to codes; 0x14 and 0x15 give a second code for any index but 0;
	 * all other types give -1.
	 */
	private static final int getOrderCode(int plotType, int index) {
		int code = -1;

		switch (plotType) {
			case 0x0011:
				code = 0x013f;
				break;
			case 0x0012:
				code = 0x013e;
				break;
			case 0x0013:
				code = 0x0140;
				break;
			case 0x0014:
				code = index == 0 ? 0x014a : 0x014b;
				break;
			case 0x0015:
				code = index == 0 ? 0x0142 : 0x0143;
				break;
		}
		return code;
	}

	/**
	 * The part count for category 15 units is 5 with attribute bit 16 and 8 otherwise; harvest
	 * also uses it as the base yield.
	 */
	private int getSlotCount() {
		if (hasExtendedSlots()) return 5;

		return 8;
	}

	private boolean hasExtendedSlots() {
		if ((GameState.map.getTileAttribute(type) & 0x10000) != 0) return true;
		return false;
	}

	/**
	 * Kinds 2 to 6 map to plot types; any other kind writes -1 as type and object id. Mode 2 is
	 * committed before the animation changes.
	 */
	public final void plant(int kind) {
		int newType = -1;
		switch (kind) {
			case 2:
				newType = 0x0011;
				break;
			case 3:
				newType = 0x0014;
				break;
			case 4:
				newType = 0x0012;
				break;
			case 5:
				newType = 0x0015;
				break;
			case 6:
				newType = 0x0013;
				break;
		}
		this.type = newType;
		GameState.map.setObjectId(link, newType);
		textId = (short)GameState.map.getTileName(newType);
		mode = 2;
		commit();
		removeState(128);
		if (hasExtendedSlots()) {
			setMainAnim(0x0145);
			playOverlay(0x0141, 16);
			spriteId = (short)getOrderCode(newType, 0);
		} else setMainAnim(0x0146);
	}


	/**
	 * Mode 3 goes to 1 using index-0 codes. Otherwise extended types go to 1 using index-1 codes,
	 * and the rest go to 3, so non-extended plots run 2, 3, 1. Every path commits.
	 */
	public final void growStage() {
		switch (mode) {
			case 3:
				mode = 1;
				removeState(128);
				setMainAnim(0x0148);
				playOverlay(0x0149, 16);
				spriteId = (short)getOrderCode(type, 0);
				break;
			default:
				if (hasExtendedSlots()) {
					mode = 1;
					removeState(128);
					setMainAnim(0x0145);
					playOverlay(0x0141, 16);
					spriteId = (short)getOrderCode(type, 1);
				} else {
					mode = 3;
					removeState(128);
					setMainAnim(0x0147);
				}
				break;
		}
		commit();
	}

	/**
	 * Plays 0xff on the overlay and on existing slots 2 to 9, which covers the largest part count
	 * (2 + 8 - 1 = 9).
	 */
	private void clearSlots() {
		playOverlay(0xff, 16);
		for (int i = 2; i <= 9; i++) {
			AnimationPlayer anim = getSlot(i);
			if (anim == null) continue;
			anim.play(0xff, 16);
		}
	}

	/**
	 * Fills from the top down, e.g. 5 parts fill slots 6, 5, 4, 3, 2, each shown at its last
	 * frame.
	 */
	private void fillSlots(int index) {
		int orderCode = getOrderCode(type, index);
		int parts = getSlotCount();

		int top = 2 + (parts - 1);
		for (int i = 0; i < parts; i++) {
			AnimationPlayer anim = ensureSlot(top - i);
			anim.play(orderCode, 16);
			anim.skipToEnd();
		}
	}

	public final void harvest() {
		int yieldKind;
		switch (type) {
			case 0x0011:
				yieldKind = 0x0008;
				break;
			case 0x0012:
				yieldKind = 0x000a;
				break;
			case 0x0013:
				yieldKind = 0x0010;
				break;
			case 0x0014:
				yieldKind = 0x0009;
				break;
			case 0x0015:
				yieldKind = 0x000c;
				break;
			default:
				yieldKind = -1;
				break;
		}
		int count = getSlotCount();
		// The bonus state adds 2 and is consumed, e.g. 8 parts with it yield 10.
		if (hasState(0x10000)) {
			count += 2;
			removeState(0x10000);
		}
		switch (yieldKind) {
			case 0x0009:
			case 0x000a:
				GameState.progress.playSound(0x0017);
				break;
		}
		GameState.progress.addYield(yieldKind, count);
		Keypad.spawnEffect(yieldKind, count, 614);

		// Extended plots turn back into type 0x10; the rest stay in place in mode 3 to regrow.
		if (hasExtendedSlots()) clearPlot();
		else setMode(3);
		clearSlots();
		commit();
	}

	/**
	 * The plot becomes type 0x10 in mode 0. Its parts are cleared and animation 324 plays once,
	 * the same animation getDrawPosition uses for category 15.
	 */
	public final void clearPlot() {
		type = 0x0010;
		GameState.map.setObjectId(link, 0x0010);
		textId = (short)GameState.map.getTileName(0x0010);
		mode = 0;
		clearSlots();
		removeState(128);
		setMainAnim(324);
		commit();
	}

	public final void setOrderOneAlt() {
		setOrderFromTable(1);
	}

	public final void setOrderZeroAlt() {
		setOrderFromTable(0);
	}

	/**
	 * Type 0x60 picks a row from GameState.randomInRange(1, 3); every other type uses row 1.
	 */
	public final void chooseOrder() {
		switch (type) {
			case 0x0060:
				setOrderFromTable(GameState.randomInRange(0x0001, 0x0003));
				break;
			default:
				setOrderFromTable(1);
				break;
		}
	}

	public final void clearOrder() {
		setOrderFromTable(0);
	}

	public final void setModeOneFromUi() {
		setMode(1);
	}

	public final void idleAndResetMode() {
		advanceIdle(15);
		setMode(0);
	}

	public final void setModeOneFromOrder() {
		setMode(1);
	}

	public final void setModeZeroFromOrder() {
		setMode(0);
	}

	/**
	 * Faces the character and then turns around, e.g. facing 1 becomes 3, before entering mode 2.
	 */
	public final void attachTo(Target character) {
		Keypad.notify(0x15, character, this);
		faceUnit(character);
		setFacing((facing + 2) % 4);
		setMode(2);
	}

	/**
	 * Returns null for an index beyond the array or a slot never created.
	 */
	public final AnimationPlayer getSlot(int i) {
		if (i < slots.length) return slots[i];
		return null;
	}

	// Guaranteed non-null return; grows the slot array when needed
	protected final AnimationPlayer ensureSlot(int i) {
		// Grows to exactly i+1, e.g. length 3 asked for slot 7 becomes length 8. New players start
		// stopped, so isAnimating is false until played.
		if (i >= slots.length) {
			AnimationPlayer[] newArray = new AnimationPlayer[i + 1];
			System.arraycopy(slots, 0, newArray, 0, slots.length);
			slots = newArray;
		}

		if (slots[i] == null) {
			slots[i] = new AnimationPlayer();
			slots[i].stop();
		}

		return slots[i];
	}

	protected final void playOverlay(int anim, int flags) {
		ensureSlot(1).play(anim, flags);
	}

	protected final void stopOverlay() {
		AnimationPlayer anim = getSlot(1);
		if (anim != null) anim.stop();
	}

	public final void setSpriteId(int i) {
		spriteId = (short)i;
	}

	public final int getCachedX() {
		updateCache();
		return cachedX;
	}

	public final int getCachedY() {
		updateCache();
		return cachedY;
	}

	/**
	 * Both axes take the same value; markFootprint sets differing offsets directly.
	 */
	public final void setOffset(int off) {
		offsetX = off;
		offsetY = off;
		dirty = true;
	}


	/**
	 * Holds at most two; a third is ignored, and the same character can fill both.
	 */
	public final void attach(Target character) {
		if (attachedA == null)
			attachedA = character;
		else if (attachedB == null)
			attachedB = character;
	}

	/**
	 * Clears every reference equal to the character.
	 */
	public final void detach(Target character) {
		if (attachedA != null &&
			attachedA.equals(character))
			attachedA = null;

		if (attachedB != null &&
			attachedB.equals(character))
			attachedB = null;
	}

	/**
	 * Draws the unit.
	 */
	public void render() {
		// Draws in order: main animation, slot 2 for category 8, overlay, category 15 parts, slot
		// 2 for category 3, then the row-1 animation with flag 0x1000000. Type 6 draws only its
		// count text.
		int i, i2, j;
		int a, b;

		AnimationPlayer anim;
		int localX, localY;
		int px, py;
		int[] out = scratch;

		localX = GameState.map.getScreenOriginX();
		localY = GameState.map.getScreenOriginY();
		a = localX + GameState.map.isoPixelX(posX, posY);
		b = localY + GameState.map.isoPixelY(posX, posY);

		switch (type) {
			case 0x0006:
				px = a;
				py = b;
				b = -40;

				// The text rises from 40 units above the base towards a further 30 units as timer
				// runs to 1500: the elapsed fraction is multiplied by -30.
				py += b + GameEngine.fixedMul(GameEngine.fractionOf(0, 1500, timer), -30);

				StringBuffer text = GameEngine.newTextBuffer();
				GameEngine.setCount(spawnCount);
				GameEngine.drawBuffer(text, 0, px, py, 17);

				return;
		}

		anim = getSlot(0);

		anim.drawAt(a, b);

		anim = null;
		if (getCategory() == 8 && (anim = getSlot(2)) != null && anim.isAnimating()) {
			anim.drawAt(a, b);
		}


		i = a;
		i2 = b;
		anim = null;
		if ((anim = getSlot(1)) != null && anim.isAnimating()) {
			// the overlay is drawn at point 1 of the main animation, else at point 0
			if (getSlot(0).getPoint(out, 1)) {
				i = a + out[0];
				i2 = b + out[1];
			} else if (getSlot(0).getPoint(out, 0)) {
				i = a + out[0];
				i2 = b + out[1];
			}
			anim.drawAt(i, i2);
		}

		// Runs whenever slot 1 exists and is not playing 0xff, the id clearSlots sets. Part slot
		// 2+k is placed at point 0 of the overlay's frame parts-k, e.g. with 8 parts slot 9 uses
		// frame 1.
		if (getCategory() == 15 && anim != null && anim.animId != 255) {
			int parts = getSlotCount();

			for (int k = parts - 1; k >= 0; k--) {
				AnimationPlayer part = getSlot(2 + k);
				if (part == null) continue;
				GameEngine.getPoint(out, anim.animId, parts - k, 0);
				int xOffs = out[0];
				int yOffs = out[1];
				part.drawAt(i + xOffs, i2 + yOffs);
			}
		}

		anim = null;
		// Slot 2 exists for category 3 because setMode creates it during init.
		if (getCategory() == 3 && (anim = getSlot(2)).isAnimating()) anim.drawAt(a, b);


		if (hasFlag(0x1000000)) {
			if (attachedA != null) attachedA.refresh();
			if (attachedB != null) attachedB.refresh();
			i = GameState.map.getTileOrder(type, 1);
			j = GameState.map.getOrderAnim(i, facing, false);

			GameEngine.drawAt(j, 0, a, b);
		}
	}


	public final void fillMenu(short[] menu) {
		GameState.initMenu(menu, textId);

		// set when the unit is occupied, blocked or carried
		boolean blocked = false;
		// The blocked menu item (239) replaces the facing and placement items.
		if (this.slotMask != 0)
			blocked = true;
		else {
			if ((hasFlag(131072))) {
				int i, j, x, y;
				int w, h, t0;
				t0 = type;
				w = GameState.map.getTileWidthSpan(t0);
				h = GameState.map.getTileHeightSpan(t0);
				// The footprint scan runs from the unit's cell toward lower x and y, e.g. a 2 by 3
				// span at (10, 10) checks x 9 to 10 and y 8 to 10.
				if (facing == 1 || facing == 3)
				{
					i = w;
					w = h;
					h = i;
				}
				x = TileMap2.fixedToTile(posX);
				y = TileMap2.fixedToTileAlt(posY);
				for (i = 0; i < w; i++) {
					for (j = 0; j < h; j++) {
						if (GameState.map.hasObjectAt(x - i, y - j)) {
							blocked = true;
							break;
						}
					}
					if (blocked) break;
				}
			}

			if (blocked == false) {
				Target[] characters = Keypad.getTargets();
				for (int i = 0; i < characters.length; i++) {
					if (characters[i].usedObject != null && characters[i].usedObject.equals(this)) {
						blocked = true;
						break;
					}
				}
			}
		}

		if (blocked == false) {
			if (computeFacing() != facing) GameState.addListItem(menu, 0x0121);

			MapUnit currEntity = this;
			// The footprint is cleared while the map counts free placements, so the unit's own
			// cells count as free, and marked again afterwards.
			currEntity.markFootprint(false);
			int freeSpots = GameState.map.spawnPlacementMarkers(currEntity.type);
			Keypad.removeMarkers();

			currEntity.markFootprint(true);
			if (freeSpots >= 1) GameState.addListItem(menu, 0x0120);
			if (GameState.map.getTileCatalogue(getType()) > 0) {
				GameState.addListItem(menu, 0x011f);
			}
		} else
			GameState.addListItem(menu, 239);
	}

	/**
	 * Flag 0x40000 only sets offset 2, and flag 4 only does so for type 9; neither touches map
	 * cells. Otherwise the rectangle ends at the unit's cell, covering x-spanX+1 to x.
	 */
	public final void markFootprint(boolean mark) {
		int spanX, spanY;
		if (hasFlag(0x40000)) {
			setOffset(2);
			return;
		} else if (hasFlag(0x4)) {
			if (this.type == 9)
				setOffset(2);
			return;
		}

		int x = TileMap2.fixedToTile(posX);
		int y = TileMap2.fixedToTileAlt(posY);

		spanX = GameState.map.getTileWidthSpan(type);
		spanY = GameState.map.getTileHeightSpan(type);

		// swap width and height when facing 1 or 3
		if (facing == 1 || facing == 3) {
			int i = spanX;
			spanX = spanY;
			spanY = i;
		}

		int mask, stamp;
		if (mark) {
			if (getCategory() == 10) {
				mask = 0x00ff;
				stamp = 32;
			} else {
				mask = 0x00ff;
				stamp = 128;
			}
		} else {
			// -161 is ~160, the complement of 128|32, the two stamps used when marking.
			mask = -161;
			stamp = 0x0;
		}

		GameState.map.fillFlags(x - spanX + 1, y - spanY + 1, spanX, spanY, mask, stamp);

		sizeX = (byte)spanX;
		sizeY = (byte)spanY;

		int type = this.type;
		if (hasFlag(8388608)) {
			setOffset(-16);
		} else if (hasFlag(0x00000008)) {
			setOffset(0);
		} else if (getCategory() == 12) {
			setOffset(-3);
		} else if (type == 0x0021 ||
			type == 0x00ac ||
			type == 0x00ad) {
			offsetX = spanX * -8 + 4;
			offsetY = (spanY - 1) * -8 + 4;
		} else if (type == 0x004a) {
			setOffset(-9);
		} else if (type == 0x0031) {
			offsetX = spanX * -8 + 4;
			offsetY = spanY * -8 + 4;
		} else if (spanX != 0 && spanY != 0) {
			// Default offsets shift by 8 per cell, e.g. a 2 by 3 span gives -12 and -20; types
			// 0x21, 0xac and 0xad use spanY-1 for y.
			offsetX = spanX * -8 + 4;
			offsetY = spanY * -8 + 4;
		}

		dirty = true;
	}

	public final int getFacing() {
		return facing;
	}

	/**
	 * Only an actual change dirties the cache and replays the remembered order for the new facing.
	 */
	public final void setFacing(int f) {
		if (this.facing != f) {
			dirty = true;
			facing = f;
			if (savedOrder != -1) setOrderCode(savedOrder);
		}
	}


	/**
	 * Faces the direction of the larger component of (x, y).
	 */
	public final void faceToward(int x, int y) {
		// Ties go to the vertical axis, e.g. (5, -5) faces 3.
		int dx = Math.abs(x);
		int dy = Math.abs(y);

		if (dx > dy) {
			if (x < 0) setFacing(2);
			else setFacing(0);
		} else {
			if (y < 0) setFacing(3);
			else setFacing(1);
		}
	}

	/**
	 * Faces the given unit.
	 */
	public final void faceUnit(MapUnit unit) {
		// Aims at the other unit's position moved back by (size-1)<<18 per axis, e.g. sizeX 3
		// subtracts 2<<18 from x.
		int towardX = unit.sizeX - 1;
		towardX = Math.max(towardX, 0);
		int towardY = unit.sizeY - 1;
		towardY = Math.max(towardY, 0);
		towardX = towardX << 18;
		towardY = towardY << 18;

		towardX = unit.posX - towardX;
		towardY = unit.posY - towardY;
		towardX -= this.posX;
		towardY -= this.posY;

		faceToward(towardX, towardY);
	}

	/**
	 * State 128 selects play flags 20 and its absence 16.
	 */
	public final void setMainAnim(int orderCode) {
		AnimationPlayer anim = null;
		if (hasState(128)) {
			anim = getSlot(0);
			anim.play(orderCode, 20);
		} else {
			anim = getSlot(0);
			anim.play(orderCode, 16);
		}
	}

	public final boolean hasMainAnim() {
		return slots[0].isAnimating();
	}

	private boolean isSlotActive(int i) {
		AnimationPlayer anim;
		boolean active = true;
		if ((anim = getSlot(i)) == null || anim.isAnimating() == false) active = false;
		return active;
	}

	/**
	 * Remembering the order lets setFacing replay it for the new direction.
	 */
	public final void setOrderCode(int order) {
		savedOrder = (short)order;
		setMainAnim(GameState.map.getOrderAnim(order, facing, false));
	}

	private void setOrderFromTable(int index) {
		int id = GameState.map.getTileOrder(type, index);
		setOrderCode(id);
	}

	/**
	 * The footprint is cleared while testing so the unit's own cells do not block it. Facings are
	 * tried from facing+1 onward with wrap, e.g. facing 3 tries 0, 1, 2, 3. The current facing is
	 * returned when none is open.
	 */
	private int computeFacing() {
		boolean noFootprint = hasFlag(0x40000);

		if (noFootprint == false)
			markFootprint(false);

		int facing = this.facing;
		int mapX = TileMap2.fixedToTile(posX);
		int mapY = TileMap2.fixedToTileAlt(posY);
		int openFacings = GameState.map.getPlacementMask(type, mapX, mapY);

		for (int i = 1; i <= 4; i++) {
			int newFacing = (facing + i) % 4;
			if ((openFacings & TileMap2.directionMasks[newFacing]) != 0) {
				facing = newFacing;
				break;
			}
		}

		if (noFootprint == false)
			markFootprint(true);

		return facing;
	}

	/**
	 * setPositionChain clears each footprint in the chain, so this unit is marked again at the
	 * end.
	 */
	public final void refreshFacing() {
		markFootprint(false);
		int facing = computeFacing();
		setPositionChain(posX, posY, facing);
		markFootprint(true);
	}

	/** Walks toward (x, y); a placed object cannot walk, so it returns -1. Target overrides it. */
	public int routeTo(int x, int y, boolean run, Object arg) {
		return -1;
	}

	/**
	 * Always returns an empty string.
	 */
	public final String toString() {
		String out = "";
		return out;
	}

}
