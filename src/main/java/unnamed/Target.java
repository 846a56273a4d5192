package unnamed;

/**
 * A character: it follows A* paths from TileMap2.computePath, uses objects through their use
 * slots, and waits for the player on task 110.
 */
public final class Target extends MapUnit {
    /** Cell step of each facing: 0 = +x, 1 = +y, 2 = -x, 3 = -y. */
    static final int[] DIRS = { 1, 0, 0, 1, -1, 0, 0, -1 };

    /** Character animations: standing and walking, plus the facing. */
    static final int ANIM_STAND = 400;
    static final int ANIM_WALK = 404;

    /** Fixed-point distance walked per millisecond: one cell in 250 ms. */
    private static final int SPEED = (1 << 19) / 250;

    /**
     * Shared by all characters. A path is copied out right after computePath, so the next call may
     * overwrite it. It holds x, y pairs, up to 550 points.
     */
    private static final int[] pathBuffer = new int[1100];

    /** The object this character is using. */
    public MapUnit usedObject;
    private int usedSlot = -1;

    private int[] path;
    private int pathLength;
    private int pathPos;
    private MapUnit goal;
    private int goalSlot = -1;

    private int task;
    private MapUnit taskWith;
    private int anim = -1;
    private int useTime;

    /** How long a character other than the player uses an object, in ms. */
    private static final int USE_TIME = 6000;
    private final int[] point = new int[2];

    public void init(int newType, int x, int y, int face, int newLink) {
        super.init(newType, x, y, face, newLink);
        resetState();
    }

    public int getUnitId() {
        return getLink();
    }

    /** Free to take a task. */
    public boolean isMobile() {
        return task == 0;
    }

    boolean isWalking() {
        return pathPos < pathLength;
    }

    /** Stops walking and waiting, and lets go of the object in use. */
    public void resetState() {
        pathLength = 0;
        pathPos = 0;
        goal = null;
        task = 0;
        taskWith = null;
        leave();
        playAnim(ANIM_STAND);
    }

    /** Walks to the cell of (fx, fy); returns the number of steps or -1 when there is no way. */
    public int routeTo(int fx, int fy, boolean run, Object with) {
        return go(fx, fy, with instanceof MapUnit ? (MapUnit) with : null, -1);
    }

    /** Walks to (fx, fy) and, once there, uses slot of obj (none when slot is -1). */
    private int go(int fx, int fy, MapUnit obj, int slot) {
        // Positions compare by cell (>> 19). When already there, the character uses the goal at
        // once and returns 0 steps.
        if (fx >> 19 == getPosX() >> 19 && fy >> 19 == getPosY() >> 19) {
            leave();
            pathLength = 0;
            pathPos = 0;
            goal = obj;
            goalSlot = slot;
            arrive();
            return 0;
        }
        // n counts ints, two per point. 0 means no way, and the returned step count is n / 2.
        int n = GameState.map.computePath(getPosX(), getPosY(), fx, fy, 0, pathBuffer);
        if (n == 0)
            return -1;
        // The current object is let go only once a route exists, so a failed route keeps it.
        leave();
        // The array is reused and grown only when too short.
        if (path == null || path.length < n)
            path = new int[n];
        System.arraycopy(pathBuffer, 0, path, 0, n);
        pathLength = n;
        pathPos = 0;
        goal = obj;
        goalSlot = slot;
        return n >> 1;
    }

    /** One cell in a direction, when that cell is free; otherwise only turns. */
    void step(int dx, int dy) {
        faceToward(dx, dy);
        playAnim(ANIM_STAND);
        int fx = getPosX() + (dx << 19);
        int fy = getPosY() + (dy << 19);
        // The move happens only into a walkable, unoccupied cell; otherwise the character has only
        // turned.
        if (GameState.map.isWalkableFixed(fx, fy) && !Keypad.isOccupied(0, fx, fy))
            routeTo(fx, fy, false, null);
    }

    /** Walks to a free use slot of the object and uses it there. */
    void use(MapUnit obj) {
        if (obj == null)
            return;
        // Using the object already in use gets up from it.
        if (obj == usedObject) {
            leave();
            return;
        }
        int slot = obj.findNearestSlot(getPosX(), getPosY(), true, this);
        // With no free slot, the character only faces the object, sends it event 165 and queues
        // its type's text.
        if (slot == -1) {
            faceUnit(obj);
            obj.onEvent(165, this);
            GameEngine.queueText(0, obj.getType(), null);
            return;
        }
        obj.getPositionAt(point, slot);
        go(point[0], point[1], obj, slot);
    }

    /** Sends the character to a random object that has a free slot and does not lead away. */
    void wander() {
        MapUnit[] all = Keypad.getEntities();
        if (all.length == 0)
            return;
        // The scan starts at a random index and wraps, so each object is tried once. The first
        // reachable one ends the search; if none is found, nothing changes.
        int first = GameState.randomInRange(0, all.length - 1);
        for (int i = 0; i < all.length; i++) {
            MapUnit obj = all[(first + i) % all.length];
            if (obj == this || Keypad.isCharacter(obj.getType()) || !obj.canTakeMoreSlots() || Keypad.leadsAway(obj))
                continue;
            int slot = obj.findNearestSlot(getPosX(), getPosY(), true, this);
            if (slot == -1)
                continue;
            obj.getPositionAt(point, slot);
            if (go(point[0], point[1], obj, slot) != -1)
                return;
        }
    }

    /** Task 110: wait for the character with, facing it, and greet it when it is next to us. */
    public void startTask(int task, MapUnit with) {
        this.task = task;
        taskWith = with;
    }

    /** Keeps this character on the slot of the object it uses. */
    public void refresh() {
        // The character is held on the slot only while not walking, so a new route can pull it
        // away.
        if (usedObject != null && usedSlot >= 0 && !isWalking()) {
            usedObject.getPositionAt(point, usedSlot);
            setPosition(point[0], point[1]);
        }
    }

    public void tick(int t) {
        super.tick(t);
        if (isWalking())
            walk(t);
        // Other characters get up after a while and go to something else.
        if (usedObject != null && getType() != 0) {
            useTime += t;
            // The counter restarts, so an unreachable wander is tried again after another 6000 ms.
            if (useTime > USE_TIME) {
                useTime = 0;
                wander();
            }
        }
        if (task == 110 && taskWith != null) {
            faceUnit(taskWith);
            // Cell distance; dx + dy <= 1 means the same or an adjacent cell.
            int dx = Math.abs((taskWith.getPosX() >> 19) - (getPosX() >> 19));
            int dy = Math.abs((taskWith.getPosY() >> 19) - (getPosY() >> 19));
            if (dx + dy <= 1) {
                StringBuffer name = GameEngine.bufferFor(GameState.progress.getName(getUnitId()));
                GameEngine.queueText(-10, 169, name);
                // taskWith must be a Target. The last pair of its path is its destination cell.
                Target other = (Target) taskWith;
                // One sent to meet us stops here; one walking elsewhere goes on.
                if (other.isWalking() && other.path[other.pathLength - 2] >> 19 == getPosX() >> 19
                        && other.path[other.pathLength - 1] >> 19 == getPosY() >> 19)
                    other.pathLength = other.pathPos;
                task = 0;
                taskWith = null;
                if (getType() != 0)
                    wander();
            }
        }
    }

    private void walk(int t) {
        int dist = SPEED * t;
        int x = getPosX();
        int y = getPosY();
        // The leftover distance carries on to the next point within the same tick. For example,
        // 300 ms gives 629100: one cell, then 104812 toward the next.
        while (dist > 0 && pathPos < pathLength) {
            int tx = path[pathPos];
            int ty = path[pathPos + 1];
            int dx = tx - x;
            int dy = ty - y;
            if (dx != 0 || dy != 0) {
                faceToward(dx, dy);
            }
            // The longer axis is the length, so a diagonal takes as long as a straight step.
            int len = Math.max(Math.abs(dx), Math.abs(dy));
            if (len <= dist) {
                x = tx;
                y = ty;
                dist -= len;
                pathPos += 2;
            } else {
                // long keeps dx * dist from overflowing int; both can be many cells of 524288
                // units.
                x += (int) ((long) dx * dist / len);
                y += (int) ((long) dy * dist / len);
                dist = 0;
            }
        }
        setPosition(x, y);
        if (isWalking()) {
            playAnim(ANIM_WALK);
        } else {
            playAnim(ANIM_STAND);
            arrive();
        }
    }

    private void arrive() {
        MapUnit obj = goal;
        // goal is cleared first, so one arrival uses it once.
        goal = null;
        if (obj == null)
            return;
        faceUnit(obj);
        // If the slot was taken meanwhile, nothing is used and goalSlot is still reset.
        if (goalSlot >= 0 && obj.claimSlot(goalSlot)) {
            usedObject = obj;
            useTime = 0;
            usedSlot = goalSlot;
            obj.attach(this);
            obj.onEvent(165, this);
            // Category 15 objects only get events 165 and 166; they never start or end use.
            if (obj.getCategory() != 15) {
                // An object that asked for attention (its idle action) is seen to; then it is in
                // use (on/off objects switch on).
                if (obj.hasState(256))
                    obj.endAction();
                if (obj.hasState(512))
                    obj.endAltAction();
                obj.onEvent(145, this);
                obj.startUse();
            }
            if (getType() == 0)
                Keypad.arrived(obj);
        }
        goalSlot = -1;
    }

    /** Lets go of the object in use. */
    private void leave() {
        MapUnit obj = usedObject;
        if (obj == null)
            return;
        // usedObject is cleared before the callbacks, so a nested leave() returns at once.
        usedObject = null;
        obj.releaseSlot(usedSlot);
        usedSlot = -1;
        obj.detach(this);
        obj.onEvent(166, this);
        if (obj.getCategory() != 15) {
            obj.onEvent(146, this);
            obj.endUse();
        }
    }

    private void playAnim(int base) {
        // The animation id is base + 8 * type + facing. For example, type 1 walking with facing 2
        // gives 404 + 8 + 2 = 414.
        int a = base + 8 * getType() + getFacing();
        // The animation is set only on change, so it is not set again while the same one runs.
        if (a != anim) {
            anim = a;
            setMainAnim(a);
        }
    }
}
