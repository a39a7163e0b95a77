/*
 * Writes the whole game into one of three record-store slots and reads it back. save writes a
 * header (the leader's level as a short, then the time as a long) and then fixed sections in a set
 * order, and load must read the same sections in the same order, because nothing in the record
 * marks where one ends. savedLevel and latest read only that header. The store is opened on first
 * use and kept until close, and reset clears the static game state that a new game does not set
 * again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The three save slots, records 1 to 3 of the record store "saves". A record starts with the
 * leader's level (what the slot lists show), then holds the whole game: party, money, items,
 * map and place, flags, events and the map objects' state, and the place to go back to from home.
 */
public class SaveStore {
    /**
     * The open handle; null means the next open() call opens the store again.
     */
    private RecordStore store;

    /**
     * Creates the store if it is missing and pads it with empty records until it has three. That
     * way record ids 1 to 3, slots 0 to 2, always exist for getRecord and setRecord.
     */
    private RecordStore open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("saves", true);
            // A store that already holds three or more records gets nothing added.
            while (store.getNumRecords() < 3) {
                store.addRecord(new byte[0], 0, 0);
            }
        }
        return store;
    }

    /** The leader's level saved in a slot, or -1 when it is empty. */
    public short savedLevel(int slot) {
        try {
            // Slot 0 is record id 1, slot 2 is record id 3.
            byte[] record = open().getRecord(slot + 1);
            // An empty record gives null from getRecord, so both an unsaved slot and a record too
            // short to hold the level answer -1.
            return record == null || record.length < 2 ? -1 : GameBase.readShort(record, 0);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The slot saved last, or -1 when all are empty. */
    public int latest() {
        int slot = -1;
        long time = 0;
        for (int i = 0; i < 3; i++) {
            try {
                byte[] record = open().getRecord(i + 1);
                // A record must be longer than the 2-byte level plus the 8-byte time; the long is
                // then read from bytes 2 to 9.
                if (record != null && record.length > 10) {
                    long t = new DataInputStream(new ByteArrayInputStream(record, 2, 8)).readLong();
                    // Because of >=, when two slots have the same time the later slot wins; a time
                    // of 0 still counts, since time starts at 0.
                    if (t >= time) {
                        time = t;
                        slot = i;
                    }
                }
            } catch (Exception e) {
                // An error stops the scan and returns the best slot found up to that point; slots
                // after it are not checked.
                return slot;
            }
        }
        return slot;
    }

    /** Closes the record store; the next use opens it again. */
    public void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // The handle is cleared even when closing failed, so the next open() always starts fresh.
        store = null;
    }

    /** Clears what a game leaves in memory that starting a new one does not set again. */
    public void reset() {
        GameBase.partySize = 0;
        GameBase.followerCount = 0;
        GameBase.inventory.removeAllElements();
        Counters.gold = 0;
        Counters.coins = 0;
        Counters.steps = 0;
        Counters.unitMoving = false;
        for (int i = 0; i < GameData.flags.length; i++) {
            GameData.flags[i] = false;
        }
        for (int i = 0; i < GameData.unlocked.length; i++) {
            GameData.unlocked[i] = false;
        }
        // Needs GameBase.app and its field to exist; it zeroes each event's activeState and clears
        // the running script.
        BattleScreen field = GameBase.app.field;
        for (int i = 0; i < field.events.length; i++) {
            field.events[i].activeState = 0;
        }
        field.tutorialLock = false;
        field.commands = null;
        BattleScreen.commandIndex = 0;
        BattleScreen.scriptFinished = false;
        field.eventStage = -1;
    }

    /**
     * Each write below fixes the record layout that load reads, so any section added, removed or
     * reordered here must change in load the same way.
     */
    public void save(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Counters[] units = GameBase.units;
            // The first short of a record is what savedLevel returns for the slot lists.
            out.writeShort(units[GameBase.activeUnit].level);
            // The time that latest compares to pick the last-saved slot.
            out.writeLong(System.currentTimeMillis());
            BattleScreen field = GameBase.app.field;
            Controller game = BattleScreen.game;
            out.writeShort(game.mapSection);
            out.writeShort(game.mapId);
            for (int i = 0; i < units.length; i++) {
                Counters u = units[i];
                // Twelve shorts. load keeps them and later uses values 1 to 3 (tileX, tileY,
                // direction) to place the unit after the map is loaded.
                short[] values = { u.level, u.tileX, u.tileY, u.direction, u.mp, u.maxMp, u.attack, u.defense, u.magic, u.magicDefense, u.agility, u.luck };
                writeShorts(out, values);
                // No length is written; load reads back exactly 6 shorts.
                writeShorts(out, u.equippedItems);
                // These are raw bytes with no length. load fills the existing equipLevels array
                // with readFully, so the array's length sets how many bytes are read.
                out.write(u.equipLevels);
                out.writeInt(u.hp);
                out.writeInt(u.maxHp);
                out.writeInt(u.xp);
                out.writeInt(u.xpNeeded);
                out.writeBoolean(u.alive);
                out.writeBoolean(u.visible);
                out.writeBoolean(u.inParty);
                out.writeBoolean(u.following);
                // Each skill row is written as it is; load reads constants[8] rows of 3 shorts
                // each.
                for (int j = 0; j < u.skills.length; j++) {
                    writeShorts(out, u.skills[j]);
                }
            }
            out.writeInt(GameBase.activeUnit);
            out.writeInt(GameBase.partySize);
            out.writeInt(GameBase.followerCount);
            for (int i = 0; i < GameBase.partyOrder.length; i++) {
                out.writeInt(GameBase.partyOrder[i]);
            }
            out.writeInt(Counters.gold);
            out.writeShort(Counters.coins);
            out.writeLong(GameBase.elapsedMs);
            out.writeInt(Counters.steps);
            // A count, then an (id, amount) pair for each stack. load rebuilds each Target from
            // its id through Target.set.
            out.writeShort(GameBase.inventory.size());
            for (int i = 0; i < GameBase.inventory.size(); i++) {
                Target item = (Target) GameBase.inventory.elementAt(i);
                out.writeShort(item.id);
                out.writeShort(item.amount);
            }
            for (int i = 0; i < GameData.flags.length; i++) {
                out.writeBoolean(GameData.flags[i]);
            }
            for (int i = 0; i < GameData.unlocked.length; i++) {
                out.writeBoolean(GameData.unlocked[i]);
            }
            // Map table rows are written as raw bytes and read back into the same-sized arrays, so
            // map changes made during play are kept.
            for (int i = 0; i < GameData.mapTable.length; i++) {
                out.write(GameData.mapTable[i]);
            }
            for (int i = 0; i < field.events.length; i++) {
                out.writeInt(field.events[i].activeState);
                out.writeInt(field.events[i].ticks);
            }
            out.writeBoolean(field.tutorialLock);
            out.writeShort(field.activeIndices.size());
            for (int i = 0; i < field.activeIndices.size(); i++) {
                out.writeInt(((Integer) field.activeIndices.elementAt(i)).intValue());
            }
            // A count, then each area's ints with no length; load reads 6 ints for each area.
            out.writeShort(field.eventAreas.size());
            for (int i = 0; i < field.eventAreas.size(); i++) {
                int[] area = (int[]) field.eventAreas.elementAt(i);
                for (int j = 0; j < area.length; j++) {
                    out.writeInt(area[j]);
                }
            }
            for (int i = 0; i < BattleScreen.objectSlots.length; i++) {
                ItemSlot s = BattleScreen.objectSlots[i];
                // Six shorts per object; the byte fields are widened here and cast back to byte in
                // load.
                short[] values = { (short) s.slot, (short) s.mapId, (short) s.eventIndex, s.marker, s.scriptId, s.part };
                writeShorts(out, values);
            }
            for (int i = 0; i < Buffer.enabled.length; i++) {
                out.writeBoolean(Buffer.enabled[i]);
                out.writeBoolean(Buffer.locked[i]);
                out.writeShort(Buffer.boardCount[i]);
                writeShorts(out, Buffer.monsters[i]);
            }
            // Written without a count; load reads as many shorts as field.savedState already
            // holds.
            writeShorts(out, field.savedState);
            // A missing position list is saved as a count of 0, so after load it becomes an empty
            // array rather than null.
            short[][] positions = field.savedPositions != null ? field.savedPositions : new short[0][];
            out.writeShort(positions.length);
            for (int i = 0; i < positions.length; i++) {
                writeShorts(out, positions[i]);
            }
            out.close();
            byte[] record = bytes.toByteArray();
            // The record is replaced only after the whole buffer is built, so an error while
            // writing leaves the slot's old save in place.
            open().setRecord(slot + 1, record, 0, record.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores a saved game and selects its map; the caller then opens the field. */
    public void load(int slot) {
        try {
            // A slot that was never saved gives a null record, and that error is caught below. An
            // error part-way through leaves every value read before it already applied.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(open().getRecord(slot + 1)));
            // The level and time header are skipped; they matter only to savedLevel and latest.
            in.readShort();
            in.readLong();
            short section = in.readShort();
            short map = in.readShort();
            Counters[] units = GameBase.units;
            short[][] places = new short[units.length][];
            for (int i = 0; i < units.length; i++) {
                // Each unit is rebuilt and its id, slot and sprite come from its index; for
                // example, unit 2 gets spriteId 13.
                Counters u = units[i] = new Counters();
                u.id = u.slot = (short) i;
                u.spriteId = 11 + i;
                short[] v = readShorts(in, 12);
                u.level = (byte) v[0];
                u.direction = (byte) v[3];
                u.mp = v[4];
                u.maxMp = v[5];
                u.attack = v[6];
                u.defense = v[7];
                u.magic = v[8];
                u.magicDefense = v[9];
                u.agility = v[10];
                u.luck = v[11];
                // A negative equipped id means an empty slot, so that slot gets no Target.
                u.equippedItems = readShorts(in, 6);
                for (int j = 0; j < u.equippedItems.length; j++) {
                    if (u.equippedItems[j] >= 0) {
                        u.equipItems[j] = new Target();
                        u.equipItems[j].set(u.equippedItems[j]);
                    }
                }
                in.readFully(u.equipLevels);
                u.hp = in.readInt();
                u.maxHp = in.readInt();
                u.xp = in.readInt();
                u.xpNeeded = in.readInt();
                u.recalcStats();
                u.alive = in.readBoolean();
                u.visible = in.readBoolean();
                u.inParty = in.readBoolean();
                u.following = in.readBoolean();
                // The skill row count comes from constants[8], not from the record, so it must
                // equal what save wrote.
                u.skills = new short[GameData.constants[8]][];
                for (int j = 0; j < u.skills.length; j++) {
                    u.skills[j] = readShorts(in, 3);
                }
                places[i] = v;
            }
            GameBase.activeUnit = in.readInt();
            GameBase.partySize = in.readInt();
            GameBase.followerCount = in.readInt();
            for (int i = 0; i < GameBase.partyOrder.length; i++) {
                GameBase.partyOrder[i] = in.readInt();
            }
            Counters.gold = in.readInt();
            Counters.coins = in.readShort();
            GameBase.elapsedMs = in.readLong();
            Counters.steps = in.readInt();
            GameBase.inventory.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                Target item = new Target();
                item.set(in.readShort());
                item.amount = in.readShort();
                GameBase.inventory.addElement(item);
            }
            for (int i = 0; i < GameData.flags.length; i++) {
                GameData.flags[i] = in.readBoolean();
            }
            for (int i = 0; i < GameData.unlocked.length; i++) {
                GameData.unlocked[i] = in.readBoolean();
            }
            for (int i = 0; i < GameData.mapTable.length; i++) {
                in.readFully(GameData.mapTable[i]);
            }
            BattleScreen field = GameBase.app.field;
            for (int i = 0; i < field.events.length; i++) {
                field.events[i].activeState = in.readInt();
                field.events[i].ticks = in.readInt();
            }
            field.tutorialLock = in.readBoolean();
            field.activeIndices.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                field.activeIndices.addElement(new Integer(in.readInt()));
            }
            field.eventAreas.removeAllElements();
            for (int n = in.readShort(); n > 0; n--) {
                int[] area = new int[6];
                for (int j = 0; j < area.length; j++) {
                    area[j] = in.readInt();
                }
                field.eventAreas.addElement(area);
            }
            field.focusIndex = -1;
            for (int i = 0; i < BattleScreen.objectSlots.length; i++) {
                short[] v = readShorts(in, 6);
                // Each object slot is replaced by a new ItemSlot. setEvent and setScript share the
                // same slot and map, and together they restore both the waiting event and the
                // default script.
                ItemSlot s = BattleScreen.objectSlots[i] = new ItemSlot();
                s.setEvent(v[0], v[1], v[2], (byte) v[3]);
                s.setScript(v[0], v[1], v[4], (byte) v[5]);
            }
            for (int i = 0; i < Buffer.enabled.length; i++) {
                Buffer.enabled[i] = in.readBoolean();
                Buffer.locked[i] = in.readBoolean();
                Buffer.boardCount[i] = in.readShort();
                Buffer.monsters[i] = readShorts(in, Buffer.monsters[i].length);
            }
            // Reads as many shorts as the current savedState holds, matching save, which wrote
            // that array without a count.
            field.savedState = readShorts(in, field.savedState.length);
            field.savedPositions = new short[in.readShort()][];
            for (int i = 0; i < field.savedPositions.length; i++) {
                field.savedPositions[i] = readShorts(in, 2);
            }
            in.close();
            Counters.unitMoving = false;
            // The saved map is selected first, and only then is each unit placed at the tile and
            // facing kept from its 12-short record.
            field.changeMap(section, map);
            for (int i = 0; i < units.length; i++) {
                units[i].placeAt(places[i][1], places[i][2], (byte) places[i][3]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the values, not a count; the reader must know the length.
     */
    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * A count of 0 returns an empty array and reads nothing.
     */
    private static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
