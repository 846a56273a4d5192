package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress of the SDK MIDlet: the characters (entry 0 is the player), the state word of
 * every unit per level, the game clock, the catalogue object states and the level-0 object list.
 * Everything is kept in one record of the record store "sdk".
 */
public final class Progress {
    private static final String STORE = "sdk";

    /** Per character: level (-1 none), flags, kind, then ten appearance attributes. */
    private Vector units = new Vector();
    private Vector names = new Vector();
    private int currentUnit = 0;
    private int ticks = 0;
    private int tickTime = 0;
    private int noticeFlags = 0;
    private int[] yields = new int[32];
    private byte[] objectStates = new byte[128];
    /** (level << 16 | link) -> {word, stamp} */
    private Hashtable words = new Hashtable();
    private byte[] objectData;

    /**
     * A new save: the player, a housemate who lives at home, and a neighbour on each of the lots
     * 1-4; the neighbours' flags 0x20 and 0x40 bring them to scenes 83 and 86.
     */
    public Progress() {
        // Entry 0 is the player, with an empty name, on level 0 with flag 8.
        addUnit("", 0, 8, 0);
        addUnit("Housemate", 0, 0x8 | 0x10, 0);
        // Neighbour i lives on lot i. Odd lots get flag 0x20 and even lots get 0x40.
        for (int i = 1; i <= 4; i++) addUnit("Neighbour " + i, i, 0x8 | (i % 2 == 1 ? 0x20 : 0x40), 0);
    }

    /** Appends a character and returns its index. */
    public int addUnit(String name, int level, int flags, int kind) {
        int[] u = new int[13];
        u[0] = level;
        u[1] = flags;
        u[2] = kind;
        units.addElement(u);
        names.addElement(name);
        return units.size() - 1;
    }

    private int[] unit(int i) {
        return (int[]) units.elementAt(i);
    }

    private static Integer key(int level, int link) {
        // Level goes in the high 16 bits and link in the low 16. For example, level 2, link 5
        // gives 0x20005. Links that differ only above bit 15 share a key.
        return new Integer(level << 16 | (link & 0xffff));
    }

    public int getWord(int level, int link) {
        int[] w = (int[]) words.get(key(level, link));
        // A missing word reads as 0. Only getStamp's -1 tells "never set" apart from a stored 0.
        return w == null ? 0 : w[0];
    }

    /** Stores the word with the current clock as its stamp. */
    public void setWord(int level, int link, int word) {
        words.put(key(level, link), new int[] { word, ticks });
    }

    public int getStamp(int level, int link) {
        int[] w = (int[]) words.get(key(level, link));
        return w == null ? -1 : w[1];
    }

    public void clearWord(int level, int link) {
        words.remove(key(level, link));
    }

    public int getTicks() {
        return ticks;
    }

    /** The clock counts one tick per second of play; a day is 1440 ticks. */
    public void addTime(int ms) {
        tickTime += ms;
        // The remainder carries over. For example, 2500 ms adds 2 ticks and keeps 500 ms.
        ticks += tickTime / 1000;
        tickTime %= 1000;
    }

    public int getKind(int i) {
        return unit(i)[2];
    }

    public String getName(int i) {
        return (String) names.elementAt(i);
    }

    public boolean isSet(int group, int bit) {
        // group * 8 + bit must stay below 32. Java masks int shifts to 5 bits, so group 4, bit 1
        // would alias group 0, bit 1.
        return (noticeFlags & (1 << (group * 8 + bit))) != 0;
    }

    public void setFlag(int group, int bit) {
        noticeFlags |= 1 << (group * 8 + bit);
    }

    public void playSound(int id) {
        Keypad.playEffect((byte) id);
    }

    /** Counts what a grown object yielded, by kind. */
    public void addYield(int kind, int count) {
        // Kinds outside 0..31 are ignored.
        if (kind >= 0 && kind < yields.length) yields[kind] += count;
    }

    public int getObjectState(int i) {
        // States are stored as signed bytes, so a value above 127 reads back negative.
        return objectStates[i];
    }

    public void setObjectState(int i, int state) {
        objectStates[i] = (byte) state;
    }

    public int getUnitCount() {
        return units.size();
    }

    public int getUnitLevel(int u) {
        return unit(u)[0];
    }

    public int getUnitFlags(int u) {
        return unit(u)[1];
    }

    public boolean hasUnitFlag(int u, int mask) {
        return (unit(u)[1] & mask) != 0;
    }

    public int getCurrentUnit() {
        return currentUnit;
    }

    /** The characters in order, starting with the current one. */
    public int getUnitAt(int i) {
        // This wraps around. With 6 characters and current 4, i = 3 gives 1.
        return (currentUnit + i) % units.size();
    }

    /** Map unit type of the character's home: the entrance type of its level on the hub. */
    public int getHomeType(int u) {
        // Level -1 (none) is treated as level 0.
        return GameState.map.getEntranceType(Math.max(0, unit(u)[0]));
    }

    public int getUnitAttribute(int u, int k) {
        // k is 0..9, which maps to u[3..12].
        return unit(u)[3 + k];
    }

    /** Reads the store, or gives fresh progress when there is none or it cannot be read. */
    public static Progress load() {
        Progress p = new Progress();
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() > 0) {
                    p.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure, including a truncated record, gives fresh progress rather than a partly
            // read one.
            p = new Progress();
        }
        return p;
    }

    /**
     * The field order and widths must match save() exactly. Any change needs both sides.
     */
    private void read(DataInputStream in) throws IOException {
        units.removeAllElements();
        names.removeAllElements();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            names.addElement(in.readUTF());
            int[] u = new int[13];
            for (int k = 0; k < u.length; k++) u[k] = in.readInt();
            units.addElement(u);
        }
        currentUnit = in.readShort();
        ticks = in.readInt();
        noticeFlags = in.readInt();
        for (int k = 0; k < yields.length; k++) yields[k] = in.readInt();
        in.readFully(objectStates);
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            words.put(new Integer(in.readInt()), new int[] { in.readInt(), in.readInt() });
        }
        objectData = new byte[in.readShort()];
        in.readFully(objectData);
    }

    /** Gives the stored level-0 object list to map, if one was saved. */
    public void readObjects(TileMap2 map) {
        if (objectData == null || objectData.length == 0) return;
        try {
            map.readObjects(new DataInputStream(new ByteArrayInputStream(objectData)));
        } catch (IOException e) {
            map.resetObjects();
        }
    }

    /** Writes everything, with the level-0 object list of map, as record 1. */
    public void save(TileMap2 map) {
        try {
            ByteArrayOutputStream objects = new ByteArrayOutputStream();
            map.writeObjects(new DataOutputStream(objects));
            objectData = objects.toByteArray();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(units.size());
            for (int i = 0; i < units.size(); i++) {
                out.writeUTF(getName(i));
                int[] u = unit(i);
                for (int k = 0; k < u.length; k++) out.writeInt(u[k]);
            }
            out.writeShort(currentUnit);
            out.writeInt(ticks);
            out.writeInt(noticeFlags);
            for (int k = 0; k < yields.length; k++) out.writeInt(yields[k]);
            out.write(objectStates);
            out.writeInt(words.size());
            for (Enumeration e = words.keys(); e.hasMoreElements();) {
                Integer k = (Integer) e.nextElement();
                int[] w = (int[]) words.get(k);
                out.writeInt(k.intValue());
                out.writeInt(w[0]);
                out.writeInt(w[1]);
            }
            out.writeShort(objectData.length);
            out.write(objectData);
            byte[] data = bytes.toByteArray();

            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                // The first record added to the store gets id 1, which load() reads. Later saves
                // overwrite it.
                if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
                else rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // On failure the stored record is kept, but objectData may already hold the new object
            // list.
            e.printStackTrace();
        }
    }
}
