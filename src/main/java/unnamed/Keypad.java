package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.ea.sdk.SDKMIDlet;

/**
 * The units of the current place and the player's commands. Characters (types of category 1)
 * are Targets and make up getTargets(); getEntities() holds every unit. Mode 0 walks
 * the player, mode 1 is the menu of the object in front of the player, mode 2 the catalogue of
 * objects to place on level 0.
 */
public final class Keypad {
    /**
     * These are bit flags; pressed and GameEngine.heldKeys combine several with |.
     */
    public static final int K_UP = 1;
    public static final int K_DOWN = 2;
    public static final int K_LEFT = 4;
    public static final int K_RIGHT = 8;
    public static final int K_FIRE = 16;
    public static final int K_SOFT1 = 32;
    public static final int K_SOFT2 = 64;
    public static final int K_POUND = 128;

    /** Commands of the soft keys, replayed by InputState. */
    public static final int CMD_MENU = 100;
    /**
     * 98 and 99 both open the catalogue; runCommand filters 99 to the last scene.
     */
    public static final int CMD_CATALOGUE = 98;
    public static final int CMD_SCENE_CATALOGUE = 99;

    // Text ids of the catalogue title and of the door notices 0x17 and 0x18.
    private static final int TEXT_CATALOGUE = 290;
    private static final int TEXT_GOAL = 291;
    private static final int TEXT_NOTICE = 300;
    private static final int TEXT_PLANTED = 294;
    private static final int TEXT_HARVESTED = 295;
    private static final int TEXT_RANK = 296;
    private static final int TEXT_GAME = 297;
    private static final int TEXT_DRAWN = 285;
    private static final int TEXT_SOUND_OFF = 299;

    /** Items of the game menu (left soft key with no object in front, or away from home). */
    static final int ITEM_SOUND = 298;
    static final int ITEM_EXIT = 286;
    static final int ITEM_PAUSE = 284;

    public static int stage;
    public static byte mode;
    public static byte targetMode;
    public static int command;
    public static boolean overlayShown;
    public static int sessionMode;

    /** Keys pressed during the current frame. */
    static int pressed;

    /**
     * This limits characters only, not objects.
     */
    private static final int MAX_CHARACTERS = 8;

    private static Vector units = new Vector();
    private static Target[] targetCache;
    private static MapUnit[] entityCache;
    private static MapUnit selected;
    private static int tickDelta;

    // The open list of mode 1 or 2: item ids, and the cursor.
    static short[] menu = new short[12];
    /**
     * The object whose menu is open. It is null for the game menu, so menuAction stops after the
     * game items.
     */
    private static MapUnit menuUnit;
    static int cursor;
    /**
     * Empty until the first catalogue command fills it.
     */
    static int[] catalogue = new int[0];

    public static void clearCommand() {
        command = 0;
        stage = 0;
    }

    public static void clearUnits() {
        units.removeAllElements();
        selected = null;
        menuUnit = null;
        mode = 0;
        // Reset together with the units, so showMarker puts a marker down again even when the same
        // type stays highlighted.
        markerType = -1;
        changed();
    }

    private static void changed() {
        // Both caches go together, because getTargets is built from getEntities.
        targetCache = null;
        entityCache = null;
    }

    static boolean isCharacter(int type) {
        return GameState.map.getTileKind(type) == 1;
    }

    public static MapUnit spawnAtCell(int type, int cx, int cy, int facing, int link) {
        return spawnUnit(type, TileMap2.toFixedCenter(cx), TileMap2.toFixedCenterAlt(cy), facing, link);
    }

    /** Creates a unit; null when it is a character and the table of characters is full. */
    public static MapUnit spawnUnit(int type, int fx, int fy, int facing, int link) {
        boolean character = isCharacter(type);
        // findFreeSlot returns -1 once MAX_CHARACTERS (8) characters exist.
        if (character && findFreeSlot() == -1)
            return null;
        // Characters become Targets, so getTargets finds them by class.
        MapUnit unit = character ? new Target() : new MapUnit();
        units.addElement(unit);
        changed();
        unit.init(type, fx, fy, facing, link);
        // Only objects mark a footprint; characters are found through isOccupied. removeUnit
        // undoes this for the same cases.
        if (!character)
            unit.markFootprint(true);
        return unit;
    }

    /** Spawns at the first free walkable cell around the anchor, nearest first. */
    public static MapUnit spawnNear(int type, MapUnit anchor, int link) {
        TileMap2 map = GameState.map;
        // >> 19 turns a fixed-point position into its cell.
        int ax = anchor.getPosX() >> 19;
        int ay = anchor.getPosY() >> 19;
        for (int r = 1; r < 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    // Only the border of the (2r + 1) square is tried, because the inside was
                    // tried on smaller rings. Ring r has 8r cells, so r = 5 tries 40.
                    if (Math.abs(dx) != r && Math.abs(dy) != r)
                        continue;
                    int fx = TileMap2.toFixedCenter(ax + dx);
                    int fy = TileMap2.toFixedCenterAlt(ay + dy);
                    if (map.isWalkableFixed(fx, fy) && !isOccupied(0, fx, fy)) {
                        MapUnit u = spawnUnit(type, fx, fy, 0, link);
                        if (u != null)
                            u.faceUnit(anchor);
                        // A null here means the character table is full, which no other cell would
                        // change.
                        return u;
                    }
                }
            }
        }
        // With no free cell within five rings, the unit is put on the anchor itself.
        return spawnUnit(type, anchor.getPosX(), anchor.getPosY(), 0, link);
    }

    /** A rising number of count at the player (what a harvest or sale brought). */
    public static void spawnEffect(int kind, int count, int v) {
        MapUnit at = getPlayer();
        if (at == null)
            return;
        MapUnit u = spawnUnit(6, at.getPosX(), at.getPosY(), 0, -1);
        u.setSpawnCount(count);
    }

    public static void removeUnit(MapUnit unit) {
        // Only a unit still in the list is unmarked, so a second removal does not clear the
        // footprint twice.
        if (units.removeElement(unit)) {
            if (!isCharacter(unit.getType()))
                unit.markFootprint(false);
            if (selected == unit)
                selected = null;
            changed();
        }
    }

    /** The characters. */
    public static Target[] getTargets() {
        Target[] chars = targetCache;
        if (chars == null) {
            MapUnit[] all = getEntities();
            int n = 0;
            // Counted first so the array has exactly the number of characters.
            for (int i = 0; i < all.length; i++)
                if (all[i] instanceof Target)
                    n++;
            chars = new Target[n];
            n = 0;
            for (int i = 0; i < all.length; i++)
                if (all[i] instanceof Target)
                    chars[n++] = (Target) all[i];
            targetCache = chars;
        }
        return chars;
    }

    /** The draw list; TileMap2 sorts it in place, so it is kept until the units change. */
    public static MapUnit[] getEntities() {
        MapUnit[] list = entityCache;
        if (list == null) {
            list = new MapUnit[units.size()];
            // This is a snapshot, so update can walk it while ticks add or remove units.
            units.copyInto(list);
            entityCache = list;
        }
        return list;
    }

    public static MapUnit findUnit(int type, int fx, int fy) {
        MapUnit[] all = getEntities();
        for (int i = 0; i < all.length; i++) {
            MapUnit u = all[i];
            // Matches by cell, not by exact position.
            if (u.getType() == type && u.getPosX() >> 19 == fx >> 19 && u.getPosY() >> 19 == fy >> 19)
                return u;
        }
        return null;
    }

    public static MapUnit findByCategory(int cat) {
        MapUnit[] all = getEntities();
        for (int i = 0; i < all.length; i++)
            if (all[i].getCategory() == cat)
                return all[i];
        return null;
    }

    public static MapUnit findByType(int type) {
        MapUnit[] all = getEntities();
        for (int i = 0; i < all.length; i++)
            if (all[i].getType() == type)
                return all[i];
        return null;
    }

    public static MapUnit findUnitById(int id) {
        Target[] all = getTargets();
        for (int i = 0; i < all.length; i++)
            if (all[i].getUnitId() == id)
                return all[i];
        return null;
    }

    /** The character that goes to meet a newcomer: the player. */
    public static MapUnit findReadyUnit() {
        return getPlayer();
    }

    public static int findFreeSlot() {
        int n = getTargets().length;
        // The count is the slot; at MAX_CHARACTERS it is -1.
        return n < MAX_CHARACTERS ? n : -1;
    }

    /** Sends a character off to use some object of the place. */
    public static void assignUnit(Target unit) {
        if (unit != null)
            unit.wander();
    }

    public static void selectUnit(MapUnit unit) {
        selected = unit;
    }

    public static MapUnit getPlayer() {
        Target[] all = getTargets();
        for (int i = 0; i < all.length; i++)
            if (all[i].getType() == 0)
                return all[i];
        return null;
    }

    /** Action 182 walks the player to the unit. */
    public static void runAction(int action, MapUnit unit, int a, int b) {
        Target player = (Target) getPlayer();
        if (player != null && unit != null)
            player.routeTo(unit.getPosX(), unit.getPosY(), false, unit);
    }

    /**
     * Game events: 0x15 a character starts using an object, 0x17/0x18 the player at a door. The
     * notice 0x17 is shown once; progress keeps that it was.
     */
    public static void notify(int event, Target who, MapUnit obj) {
        if (event == 0x17 || event == 0x18)
            GameEngine.queueText(event, TEXT_NOTICE + event, null);
        if (event == 0x17)
            GameState.progress.setFlag(0, 1);
    }

    public static boolean isOccupied(int ignored, int fx, int fy) {
        Target[] all = getTargets();
        for (int i = 0; i < all.length; i++)
            if (all[i].getPosX() >> 19 == fx >> 19 && all[i].getPosY() >> 19 == fy >> 19)
                return true;
        return false;
    }

    public static void playEffect(byte id) {
        if (SoundManager.soundEnabled && AppLauncher.hasSound(id))
            SoundManager.play(id, 5);
    }

    /** Draws animation sprite at a world position, raised by depthOfs pixels. */
    public static void drawSprite(int wx, int wy, int sprite, int depthOfs) {
        TileMap2 map = GameState.map;
        int x = map.getScreenOriginX() + map.isoPixelX(wx, wy);
        int y = map.getScreenOriginY() + map.isoPixelY(wx, wy);
        // Screen y grows downwards, so subtracting depthOfs raises the sprite.
        GameEngine.drawAt(sprite, 0, x, y - depthOfs);
    }

    /** Drops the placement markers (types 8 and 9) that a count of free places left behind. */
    public static void removeMarkers() {
        // Walks backwards so removeElementAt does not skip the element that moves into slot i.
        for (int i = units.size() - 1; i >= 0; i--) {
            MapUnit u = (MapUnit) units.elementAt(i);
            int t = u.getType();
            if (t == 8 || t == 9)
                units.removeElementAt(i);
        }
        changed();
    }

    public static int getTickDelta() {
        return tickDelta;
    }

    /** Whether the player sits at an object. */
    public static boolean isSeated() {
        Target p = (Target) getPlayer();
        return p != null && p.usedObject != null;
    }

    public static boolean isNormalMode() {
        return sessionMode == 0;
    }

    public static boolean isCampaignMode() {
        return sessionMode == 1;
    }

    /** One frame: the player's keys, then every unit. */
    static void update(int dt) {
        tickDelta = dt;
        // No keys are handled while InputState holds a command that has not run yet.
        if (Engine.enabled && !InputState.pending)
            handleKeys();
        MapUnit[] all = getEntities();
        for (int i = 0; i < all.length; i++) {
            // An earlier tick in this frame may have removed this unit, and the snapshot still
            // holds it.
            if (units.contains(all[i])) {
                all[i].tick(dt);
                grow(all[i]);
            }
        }
    }

    /** Game-clock ticks a planted plot takes for each stage. */
    static final int GROW_TICKS = 30;

    /** A planted plot that is not ripe yet (mode 1) grows one stage every GROW_TICKS of the clock. */
    private static void grow(MapUnit u) {
        // Skipped: anything not a plot, an empty plot (type 16), a ripe plot, or one with no saved
        // object to stamp.
        if (u.getCategory() != 15 || u.getType() == 16 || u.isModeOne() || u.getLink() == -1)
            return;
        Progress p = GameState.progress;
        int stamp = p.getStamp(GameState.map.getLevel(), u.getLink());
        // -1 means no stamp. A plot with stamp 100 grows at clock 130 or later.
        if (stamp != -1 && p.getTicks() - stamp >= GROW_TICKS)
            u.growStage();
    }

    /** At a plot: an empty one gets one of the five crops, a ripe one is harvested. */
    private static void tend(MapUnit plot) {
        if (plot.getType() == 16) {
            // 2..6 inclusive: the five crop types.
            plot.plant(GameState.randomInRange(2, 6));
            GameEngine.queueText(0, TEXT_PLANTED, null);
        } else if (plot.isModeOne()) {
            plot.harvest();
            GameEngine.queueText(0, TEXT_HARVESTED, null);
        } else {
            GameEngine.queueText(0, plot.getType(), null);
        }
    }

    private static void handleKeys() {
        Target player = (Target) getPlayer();
        if (player == null)
            return;
        // Called every frame. showMarker returns at once while the highlighted type is unchanged,
        // and -1 outside the catalogue takes the marker away.
        showMarker(mode == 2 && catalogue.length > 0 ? catalogue[cursor] : -1, player);
        if ((pressed & (K_SOFT1 | K_SOFT2 | K_POUND)) != 0) {
            // With a list open, any soft key or # just closes it.
            if (mode != 0) {
                mode = 0;
            } else {
                if ((pressed & K_SOFT1) != 0)
                    command = CMD_MENU;
                else
                    command = (pressed & K_SOFT2) != 0 ? CMD_CATALOGUE : CMD_SCENE_CATALOGUE;
                InputState.setState(1);
            }
            return;
        }
        if (mode == 0) {
            int dx = 0;
            int dy = 0;
            // A key pressed and released within one frame still counts through pressed.
            int keys = GameEngine.heldKeys | pressed;
            // Only one axis is taken, in the order up, down, left, right, so there are no diagonal
            // steps.
            if ((keys & K_UP) != 0)
                dy = -1;
            else if ((keys & K_DOWN) != 0)
                dy = 1;
            else if ((keys & K_LEFT) != 0)
                dx = -1;
            else if ((keys & K_RIGHT) != 0)
                dx = 1;
            // A new step waits until the current one ends. FIRE only works when no direction is
            // held.
            if ((dx != 0 || dy != 0) && !player.isWalking()) {
                // Moving gives the camera back to the player.
                selected = null;
                player.step(dx, dy);
            }
            else if ((pressed & K_FIRE) != 0)
                player.use(front(player));
            return;
        }
        int count = mode == 1 ? menu[0] : catalogue.length;
        if ((pressed & K_UP) != 0 && count > 0)
            cursor = (cursor + count - 1) % count;
        else if ((pressed & K_DOWN) != 0 && count > 0)
            cursor = (cursor + 1) % count;
        else if ((pressed & K_FIRE) != 0 && count > 0) {
            if (mode == 1)
                menuAction(menu[2 + cursor]);
            else
                place(catalogue[cursor], player);
            // Any FIRE closes the list, whether the action worked or not.
            mode = 0;
        }
    }

    /** Hub entrances 100.. lead to these scenes; type 105 in a scene leads back to the hub. */
    private static final int[] SCENES = { 82, 83, 85, 86, 87 };
    private static final int FIRST_SCENE_DOOR = 100;
    /**
     * 105 is FIRST_SCENE_DOOR + SCENES.length, just outside the entrance range 100..104.
     */
    private static final int MAP_DOOR = 105;

    /** The mailbox, the sign to the map and the entrances: the player's ways out (others leave them free). */
    static boolean leadsAway(MapUnit obj) {
        int type = obj.getType();
        // && binds tighter than ||, so the entrance-level test applies only where there is no
        // mailbox.
        return obj.getCategory() == 10 || type == MAP_DOOR
                || type >= FIRST_SCENE_DOOR && type < FIRST_SCENE_DOOR + SCENES.length
                || GameState.map.getEntranceLevel(type) != -1 && findByCategory(10) == null;
    }

    /**
     * The player reached an object's slot. The mailbox (category 10) and the map sign of a scene
     * lead to the hub map; on the hub map each entrance leads into its level or scene.
     */
    static void arrived(MapUnit obj) {
        TileMap2 map = GameState.map;
        int type = obj.getType();
        int level = map.getEntranceLevel(type);
        if (obj.getCategory() == 10 || type == MAP_DOOR) {
            GameState.enterHub();
        } else if (type >= FIRST_SCENE_DOOR && type < FIRST_SCENE_DOOR + SCENES.length) {
            // Door type 100 leads to scene 82 and 104 to scene 87.
            GameState.enterScene(SCENES[type - FIRST_SCENE_DOOR]);
        } else if (obj.getCategory() == 15) {
            tend(obj);
        } else if (type == 80) {
            // Drawn from once a day: the state it takes lasts 1440 ticks of the game clock.
            obj.setModeTwo();
            // TEXT_DRAWN is shown only when the mode took hold; otherwise the object's own text.
            GameEngine.queueText(0, obj.isModeTwo() ? TEXT_DRAWN : type, null);
        } else if (level != -1 && findByCategory(10) == null) {
            GameState.enterLevel(level);
            // The player comes in through the lot's door.
            findByCategory(10).onEvent(167, (Target) getPlayer());
        } else {
            GameEngine.queueText(0, type, null);
        }
    }

    /** Deferred soft-key command; InputState set mode to 1 or 2 for it. Both work at home only. */
    static void runCommand(int stage, int cmd) {
        // Every command starts at the top, so the cursor never points past a shorter list.
        cursor = 0;
        if (cmd == CMD_MENU) {
            // The object in front of the player at home, else the game menu.
            menuUnit = atHome() ? front((Target) getPlayer()) : null;
            if (menuUnit == null) {
                GameState.initMenu(menu, TEXT_GAME);
                GameState.addListItem(menu, ITEM_PAUSE);
                GameState.addListItem(menu, ITEM_SOUND);
                GameState.addListItem(menu, ITEM_EXIT);
            } else {
                menuUnit.fillMenu(menu);
            }
            mode = 1;
        } else if (!atHome()) {
            mode = 0;
        } else if (cmd == CMD_CATALOGUE || cmd == CMD_SCENE_CATALOGUE) {
            // 99 lists the objects of the scene last visited (TileMap2's campaign filter).
            TileMap2 map = GameState.map;
            // sessionMode is switched only around the count and the entries, so both use the same
            // filter and the old mode comes back afterwards.
            int was = sessionMode;
            if (cmd == CMD_SCENE_CATALOGUE)
                sessionMode = 1;
            catalogue = new int[map.countAvailable()];
            for (int i = 0; i < catalogue.length; i++)
                catalogue[i] = map.getCatalogueType(i);
            sessionMode = was;
            mode = 2;
        }
    }

    /** On level 0 itself, not on the hub map or a scene (those keep TileMap2's level). */
    private static boolean atHome() {
        return GameState.map.getLevel() == 0 && findByCategory(10) != null;
    }

    /** The unit the camera follows: the selected one, else the player. */
    static MapUnit focus() {
        MapUnit u = selected;
        return u != null ? u : getPlayer();
    }

    /** The object with use slots nearest to the cell the player faces. */
    static MapUnit front(Target player) {
        if (player == null)
            return null;
        int[] d = Target.DIRS;
        int f = player.getFacing();
        // DIRS holds {dx, dy} pairs by facing.
        int cx = (player.getPosX() >> 19) + d[f * 2];
        int cy = (player.getPosY() >> 19) + d[f * 2 + 1];
        MapUnit best = null;
        // Only objects within Manhattan distance 2 of the faced cell qualify. On a tie the earlier
        // unit in the draw list wins, and TileMap2 reorders that list.
        int bestDist = 3;
        MapUnit[] all = getEntities();
        for (int i = 0; i < all.length; i++) {
            MapUnit u = all[i];
            int t = u.getType();
            if (isCharacter(t) || GameState.map.getUseSlotCount(t) == 0)
                continue;
            int dist = Math.abs((u.getPosX() >> 19) - cx) + Math.abs((u.getPosY() >> 19) - cy);
            if (dist < bestDist) {
                best = u;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Menu items of MapUnit.fillMenu: 0x121 turns the object, 0x120 moves it to a free spot,
     * 0x11f sells it (the price rises from the player).
     */
    private static void menuAction(int item) {
        MapUnit u = menuUnit;
        TileMap2 map = GameState.map;
        if (item == ITEM_SOUND) {
            SoundManager.soundEnabled = !SoundManager.soundEnabled;
            SoundManager.applySetting();
        } else if (item == ITEM_PAUSE) {
            // The pause screen of GameEngine; the next key ends it.
            GameEngine.pauseRequested = true;
            GameState.enterPause();
        } else if (item == ITEM_EXIT) {
            // Saved before the MIDlet stops, so the last changes are written.
            GameState.save();
            SDKMIDlet.stopRunning();
        }
        // The game menu ends here; the object items below need menuUnit.
        if (u == null)
            return;
        if (item == 0x121) {
            u.refreshFacing();
            if (u.getLink() != -1)
                map.setObjectPos(u.getLink(), u.getPosX(), u.getPosY(), u.getFacing());
        } else if (item == 0x120) {
            int type = u.getType();
            int x = u.getPosX() >> 19;
            int y = u.getPosY() >> 19;
            int facing = u.getFacing();
            // Removed first, so its own footprint and object slot are free when the spots are
            // counted.
            remove(u);
            // To the first free spot for it: the markers (types 8/9) that spawnPlacementMarkers puts
            // down, the count MapUnit.fillMenu offered this item for. None left: it stays.
            map.spawnPlacementMarkers(type);
            // A type-8 spot is taken before a type-9 one.
            MapUnit spot = findByType(8);
            if (spot == null)
                spot = findByType(9);
            if (spot != null) {
                x = spot.getPosX() >> 19;
                y = spot.getPosY() >> 19;
                facing = spot.getFacing();
            }
            // The markers go before the object is spawned back, so none are left on the map.
            removeMarkers();
            // remove dropped the old link, and addObject hands out a new one.
            spawnAtCell(type, x, y, facing, map.addObject(type, (byte) x, (byte) y, facing));
        } else if (item == 0x11f) {
            // Looked up before the unit is removed; a type with no object entry sells for 0.
            int k = map.findObjectIndex(u.getType());
            remove(u);
            Keypad.spawnEffect(0, k == -1 ? 0 : map.getObjectCost(k), 0);
        }
    }

    private static void remove(MapUnit u) {
        TileMap2 map = GameState.map;
        // -1 marks a unit with no saved object entry.
        if (u.getLink() != -1)
            map.removeObject(u.getLink());
        u.release();
    }

    /**
     * The cell in front of the player where an object of the type would go, with its first open
     * facing: {x, y, facing}; null when it does not fit there.
     */
    private static int[] placeCell(int type, Target player) {
        TileMap2 map = GameState.map;
        int[] d = Target.DIRS;
        int f = player.getFacing();
        // The footprint runs toward smaller x and y from its cell, so on the + sides that cell is
        // as far out as the object is long, which keeps the player's own cell free.
        int size = Math.max(map.getTileWidthSpan(type), map.getTileHeightSpan(type));
        // Facing +x from cell 10 with size 2 gives cell 12, a footprint of 11 and 12.
        int cx = (player.getPosX() >> 19) + (d[f * 2] > 0 ? size : d[f * 2]);
        int cy = (player.getPosY() >> 19) + (d[f * 2 + 1] > 0 ? size : d[f * 2 + 1]);
        int dirs = map.getPlacementMask(type, cx, cy);
        int facing = -1;
        // Takes the first open facing in the order of directionMasks.
        for (int i = 0; i < 4 && facing == -1; i++)
            if ((dirs & TileMap2.directionMasks[i]) != 0)
                facing = i;
        // Only the anchor cell is tested for characters.
        if (facing == -1 || isOccupied(0, TileMap2.toFixedCenter(cx), TileMap2.toFixedCenterAlt(cy)))
            return null;
        return new int[] { cx, cy, facing };
    }

    /** Puts an object of the type on the free cell in front of the player (level 0 only). */
    private static boolean place(int type, Target player) {
        TileMap2 map = GameState.map;
        int[] at = placeCell(type, player);
        if (at == null) {
            GameEngine.queueText(0, 239, null);
            return false;
        }
        int slot = map.addObject(type, (byte) at[0], (byte) at[1], at[2]);
        spawnAtCell(type, at[0], at[1], at[2], slot);
        // Placing the object of the current build goal completes it.
        if (map.getBuildSize() != -1 && map.getBuildLabel().equals(GameEngine.nameText(type)))
            map.completeBuildGoal();
        return true;
    }

    private static int markerType = -1;

    /**
     * While the catalogue is open, the placement marker (type 8) stands on the cell where FIRE
     * puts the highlighted object, when it fits there; -1 takes it away.
     */
    private static void showMarker(int type, Target player) {
        // The marker is rebuilt only when the highlighted type changes. In mode 2 the player
        // cannot walk, so the cell stays the same.
        if (type == markerType)
            return;
        removeMarkers();
        markerType = type;
        int[] at = type == -1 ? null : placeCell(type, player);
        // No marker is shown when the object does not fit, and FIRE then shows a notice instead of
        // placing.
        if (at != null)
            spawnAtCell(8, at[0], at[1], at[2], -1);
    }

    /** A catalogue entry: name, cost and rank of the object. */
    private static String catalogueLine(int type) {
        TileMap2 map = GameState.map;
        int k = map.findObjectIndex(type);
        String s = GameEngine.nameText(type);
        // Types with no object entry show only their name.
        if (k == -1)
            return s;
        return s + "  " + map.getObjectCost(k) + "  " + GameEngine.string(TEXT_RANK) + " " + map.getObjectRank(k);
    }

    /** The open list of mode 1 or 2. */
    static void paint(Graphics g, int w, int h) {
        // While a command waits, InputState has already set its mode, but not the list.
        if (mode == 0 || InputState.pending)
            return;
        Font f = Font.getDefaultFont();
        int lh = f.getHeight();
        int count = mode == 1 ? menu[0] : catalogue.length;
        int shown = Math.min(count, 5);
        // Keeps the cursor in the middle row of five where it can. With 10 items, cursor 7 starts
        // at 5 and cursor 1 starts at 0.
        int first = Math.max(0, Math.min(cursor - 2, count - shown));
        // One row more for the title, plus 4 pixels of margin.
        int boxH = (shown + 1) * lh + 4;
        g.setColor(0x202040);
        g.fillRect(4, 4, w - 8, boxH);
        g.setColor(0xffffff);
        String title = GameEngine.string(mode == 1 ? menu[1] : TEXT_CATALOGUE);
        // While a build goal is set, the catalogue title names it.
        if (mode == 2 && GameState.map.getBuildSize() != -1)
            title = title + " - " + GameEngine.string(TEXT_GOAL) + " " + GameState.map.getBuildLabel()
                    + " " + GameState.map.getBuildIcon();
        g.drawString(title, 8, 6, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < shown; i++) {
            int k = first + i;
            int id = mode == 1 ? menu[2 + k] : catalogue[k];
            // The sound item reads as off while sound is off.
            if (id == ITEM_SOUND && !SoundManager.soundEnabled)
                id = TEXT_SOUND_OFF;
            String s = mode == 1 ? GameEngine.string(id) : catalogueLine(id);
            g.setColor(k == cursor ? 0xffff00 : 0xc0c0c0);
            g.drawString(s, 14, 6 + (i + 1) * lh, Graphics.TOP | Graphics.LEFT);
        }
        // An empty list shows text 168 in the first row.
        if (count == 0) {
            g.setColor(0xc0c0c0);
            g.drawString(GameEngine.string(168), 14, 6 + lh, Graphics.TOP | Graphics.LEFT);
        }
    }
}
