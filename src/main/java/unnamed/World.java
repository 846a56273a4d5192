package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Saved progress, settings and the player's creature. The record store holds three records:
 * 1 settings, 2 progress, 3 creature. An empty record counts as missing.
 */
public final class World {
    private static final String STORE = "save";
    private static final int SETTINGS = 1;
    private static final int PROGRESS = 2;
    private static final int CREATURE = 3;

    private GameScreen game;

    String language;
    boolean soundEnabled;
    boolean vibrateOn;
    /** True when no saved game was found, so a new game starts. */
    boolean newGame;
    /** True while the store holds the current progress. */
    boolean saved;
    private boolean settingsLoaded;

    /** Creatures left per kind and level, taken from the population table on a new game. */
    byte[][] creaturesLeft;
    /** Per-level counters, capped by GameScreen.limits. */
    short[][] levelCounts;
    /** Per part category: [0] count, [i + 1] slot i unlocked. */
    byte[][] unlockedParts;
    int bonusPoints;
    /** Message shown flags, index message id - 125. */
    boolean[] messageShown;
    /** The same array as messageShown. */
    boolean[] messageSeen;
    boolean weaponEquipped;
    /** Opened barriers, int[4] {level, code, x, y}. */
    Vector openedBarriers;
    boolean[] visitedLevels;
    /** True until the hub (level 1) is first reached. */
    boolean firstVisit;
    boolean inputLocked;
    boolean hardMode;
    int maxStreak;

    // The stored creature: torso, body colour, eye colour and parts {type, slot, index, colour}.
    private int torso;
    private int bodyColor;
    private int eyeColor;
    private Vector parts;

    World(GameScreen game) {
        this.game = game;
        parts = new Vector();
        openedBarriers = new Vector();
    }

    final void load() {
        // Fresh progress comes first: readProgress reads into the tables it sizes, and a missing
        // or broken record leaves a new game.
        newProgress();
        newGame = true;
        saved = false;
        DataInputStream in = read(SETTINGS);
        if (in != null) {
            try {
                language = in.readUTF();
                // saveSettings stores "no language" as an empty string.
                if (language.length() == 0)
                    language = null;
                soundEnabled = in.readBoolean();
                vibrateOn = in.readBoolean();
                settingsLoaded = true;
            } catch (Exception e) {
                // settingsLoaded stays false, so prepare sets the defaults.
                language = null;
            }
        }
        in = read(PROGRESS);
        if (in != null) {
            try {
                readProgress(in);
                newGame = false;
                saved = true;
            } catch (Exception e) {
                // A partly read record may have filled some tables; all of them are replaced.
                newProgress();
            }
        }
        in = read(CREATURE);
        if (in != null) {
            try {
                torso = in.readByte();
                bodyColor = in.readByte();
                eyeColor = in.readByte();
                // The count is a signed byte, so a count above 127 reads as negative and loads no
                // parts.
                for (int i = in.readByte(); i > 0; i--) {
                    int[] part = new int[4];
                    part[0] = in.readShort();
                    part[1] = in.readByte();
                    part[2] = in.readByte();
                    part[3] = in.readByte();
                    parts.addElement(part);
                }
            } catch (Exception e) {
                // torso and the colours may already be set, but with no parts loadCreature applies
                // none of them.
                parts.removeAllElements();
            }
        }
    }

    final void prepare() {
        // Without stored settings: vibration on, no language chosen, sound asked at start.
        if (!settingsLoaded) {
            language = null;
            soundEnabled = false;
            vibrateOn = true;
        }
    }

    final void begin() {
        // A loaded game keeps its stored creature counts.
        if (newGame)
            fillCounts();
    }

    final void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // load turns the empty string back into null.
            out.writeUTF(language == null ? "" : language);
            out.writeBoolean(soundEnabled);
            out.writeBoolean(vibrateOn);
        } catch (Exception e) {
        }
        // Only a stored write marks the settings as loaded, so prepare then keeps them.
        if (write(SETTINGS, bytes.toByteArray()))
            settingsLoaded = true;
    }

    final void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // Field order and table sizes must match readProgress exactly, because the record
            // holds no version or lengths.
            out.writeInt(bonusPoints);
            out.writeInt(maxStreak);
            out.writeBoolean(weaponEquipped);
            out.writeBoolean(firstVisit);
            out.writeBoolean(inputLocked);
            writeBytes(out, creaturesLeft);
            for (int i = 0; i < levelCounts.length; i++)
                for (int k = 0; k < levelCounts[i].length; k++)
                    out.writeShort(levelCounts[i][k]);
            writeBytes(out, unlockedParts);
            writeBytes(out, game.newParts);
            for (int i = 0; i < messageShown.length; i++)
                out.writeBoolean(messageShown[i]);
            for (int i = 0; i < visitedLevels.length; i++)
                out.writeBoolean(visitedLevels[i]);
            out.writeShort(openedBarriers.size());
            for (int i = 0; i < openedBarriers.size(); i++) {
                int[] entry = (int[]) openedBarriers.elementAt(i);
                for (int k = 0; k < 4; k++)
                    out.writeInt(entry[k]);
            }
        } catch (Exception e) {
        }
        // A failed write leaves saved and newGame as they were.
        if (write(PROGRESS, bytes.toByteArray())) {
            saved = true;
            newGame = false;
        }
    }

    final void flush() {
        saveSettings();
        saveState();
    }

    /**
     * Fits the stored creature to the player, whose parts must already be dropped. With nothing
     * stored the player is left without parts.
     */
    final void loadCreature(Player2 player) {
        // An empty parts list counts as nothing stored, even when a torso is set.
        if (parts.size() == 0)
            return;
        player.torsoVariant = torso;
        player.bodyColor = bodyColor;
        player.eyeColor = eyeColor;
        // The torso's images (type -1) are loaded before those of the parts.
        player.loadPartImages(-1, torso);
        for (int i = 0; i < parts.size(); i++) {
            int[] part = (int[]) parts.elementAt(i);
            player.loadPartImages(part[0], part[1]);
            player.addPart(part[0], part[1], part[2], part[3]);
        }
    }

    final void saveCreature(Player2 player) {
        torso = player.torsoVariant;
        bodyColor = player.bodyColor;
        eyeColor = player.eyeColor;
        parts.removeAllElements();
        for (int i = 0; i < player.parts.size(); i++) {
            PartSlot slot = (PartSlot) player.parts.elementAt(i);
            int[] part = new int[4];
            part[0] = slot.type;
            part[1] = slot.slot;
            part[2] = slot.index;
            part[3] = slot.color;
            parts.addElement(part);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(torso);
            out.writeByte(bodyColor);
            out.writeByte(eyeColor);
            // The count and every part field except the type are written as bytes, which keep only
            // the low 8 bits.
            out.writeByte(parts.size());
            for (int i = 0; i < parts.size(); i++) {
                int[] part = (int[]) parts.elementAt(i);
                out.writeShort(part[0]);
                out.writeByte(part[1]);
                out.writeByte(part[2]);
                out.writeByte(part[3]);
            }
        } catch (Exception e) {
        }
        write(CREATURE, bytes.toByteArray());
    }

    final void clearCreature() {
        parts.removeAllElements();
        torso = 0;
        bodyColor = 0;
        eyeColor = 0;
    }

    /** New-game progress, kept in memory until the next save. */
    final void resetProgress() {
        newProgress();
        fillCounts();
        // As on a fresh start (GameScreen constructor), the legs are marked new.
        game.newParts[8][0] = 1;
        game.newParts[8][1] = 1;
        saved = false;
    }

    /** Erases progress and creature from the store; the settings stay. */
    final void clearProgress() {
        resetProgress();
        clearCreature();
        // Empty records read as missing, so the next load starts a new game with no creature.
        write(PROGRESS, new byte[0]);
        write(CREATURE, new byte[0]);
        newGame = true;
    }

    private void newProgress() {
        // These sizes fix the progress record's layout: 23 x 19 bytes, 19 x 6 shorts, two 10 x 4
        // byte tables, then 44 and 19 flags. Changing one shifts every later field of a stored
        // record.
        creaturesLeft = new byte[23][19];
        levelCounts = new short[19][6];
        unlockedParts = new byte[10][4];
        // The starting body's eyes (category 1, slot 0) are owned from the start.
        unlockedParts[1][0] = 1;
        unlockedParts[1][1] = 1;
        // So are the first legs, which the game marks new on a fresh start (the editor's tutorial).
        unlockedParts[8][0] = 1;
        unlockedParts[8][1] = 1;
        game.newParts = new byte[10][4];
        bonusPoints = 0;
        messageShown = new boolean[44];
        // An alias, not a copy: writing either array writes both.
        messageSeen = messageShown;
        weaponEquipped = false;
        openedBarriers.removeAllElements();
        visitedLevels = new boolean[19];
        firstVisit = true;
        inputLocked = false;
        maxStreak = 0;
    }

    private void fillCounts() {
        for (int i = 0; i < creaturesLeft.length; i++) {
            // Without a population table the counts stay 0.
            if (game.populations == null || game.populations[i] == null)
                continue;
            for (int k = 0; k < creaturesLeft[i].length; k++)
                creaturesLeft[i][k] = game.populations[i][k];
        }
    }

    private void readProgress(DataInputStream in) throws Exception {
        bonusPoints = in.readInt();
        maxStreak = in.readInt();
        weaponEquipped = in.readBoolean();
        firstVisit = in.readBoolean();
        inputLocked = in.readBoolean();
        readBytes(in, creaturesLeft);
        for (int i = 0; i < levelCounts.length; i++)
            for (int k = 0; k < levelCounts[i].length; k++)
                levelCounts[i][k] = in.readShort();
        readBytes(in, unlockedParts);
        readBytes(in, game.newParts);
        for (int i = 0; i < messageShown.length; i++)
            messageShown[i] = in.readBoolean();
        for (int i = 0; i < visitedLevels.length; i++)
            visitedLevels[i] = in.readBoolean();
        // Entries are appended to openedBarriers, which newProgress in load has already emptied.
        for (int i = in.readShort(); i > 0; i--) {
            int[] entry = new int[4];
            for (int k = 0; k < 4; k++)
                entry[k] = in.readInt();
            openedBarriers.addElement(entry);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[][] table) throws Exception {
        for (int i = 0; i < table.length; i++)
            out.write(table[i]);
    }

    private static void readBytes(DataInputStream in, byte[][] table) throws Exception {
        for (int i = 0; i < table.length; i++)
            in.readFully(table[i]);
    }

    private static DataInputStream read(int id) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(STORE, true);
            // Ids at or past getNextRecordID were never added, and getRecord would throw for them.
            if (id < store.getNextRecordID())
                data = store.getRecord(id);
        } catch (Exception e) {
        }
        // The store is closed on both paths; any failure leaves data null, which reads as missing.
        close(store);
        if (data == null || data.length == 0)
            return null;
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static boolean write(int id, byte[] data) {
        RecordStore store = null;
        boolean done = false;
        try {
            // true creates the store on first use.
            store = RecordStore.openRecordStore(STORE, true);
            // Record ids are handed out from 1 and never deleted, so the missing ones are added
            // empty first.
            while (store.getNextRecordID() <= id)
                store.addRecord(new byte[0], 0, 0);
            store.setRecord(id, data, 0, data.length);
            done = true;
        } catch (Exception e) {
        }
        close(store);
        return done;
    }

    private static void close(RecordStore store) {
        if (store == null)
            return;
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
