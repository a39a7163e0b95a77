package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One event of the field, as /bin/events.bin holds it: its intro script (scriptId in file
 * scriptPart), its type, list kind (stateType: 1 lists it as a quest), state, world map side, the
 * item slot it takes (slotIndex, on map slotMapId, with marker slotMarker), the ticks it needs to
 * activate (ticksNeeded), then its tables: the conditions, the branches, the checks, the slot resets
 * and its dialog entry.
 */
public class AnimationFrame {
    public int activeState;
    public short scriptId;
    public byte scriptPart;
    public byte type;
    public byte stateType;
    public byte state;
    public byte side;
    public short slotIndex;
    public short slotMapId;
    public byte slotMarker;
    public int ticks;
    public int ticksNeeded;
    public short[][] conditions;
    public short[][] branches;
    public short[][] check;
    public short[][] resetRequests;

    public AnimationFrame(DataInputStream dis) throws IOException {
        scriptId = dis.readShort();
        scriptPart = dis.readByte();
        type = dis.readByte();
        stateType = dis.readByte();
        state = dis.readByte();
        side = dis.readByte();
        slotIndex = dis.readShort();
        slotMapId = dis.readShort();
        slotMarker = dis.readByte();
        ticksNeeded = dis.readByte();
        conditions = readTable(dis);
        branches = readTable(dis);
        check = readTable(dis);
        resetRequests = readTable(dis);
    }

    /** A byte row count, and per row a byte column count and that many shorts. */
    public static short[][] readTable(DataInputStream dis) throws IOException {
        short[][] table = new short[dis.readByte()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[dis.readByte()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = dis.readShort();
            }
        }
        return table;
    }
}
