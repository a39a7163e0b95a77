package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One event of the field, as /bin/events.bin holds it: its intro script (kind in file kinds),
 * its type, list kind (stateType: 1 lists it as a quest), state, world map side, the item slot
 * it takes (stepNumber, on map carry, with marker slotValue), the ticks it needs to activate
 * (plugLimit), then its tables: the conditions (info), the branches, the checks, the slot resets
 * and its dialog entry.
 */
public class AnimationFrame {
    public int conditionType;
    public short kind;
    public byte kinds;
    public byte type;
    public byte stateType;
    public byte state;
    public byte side;
    public short stepNumber;
    public short carry;
    public byte slotValue;
    public int plug;
    public int plugLimit;
    public short[][] info;
    public short[][] branches;
    public short[][] check;
    public short[][] resetRequests;

    public AnimationFrame(DataInputStream dis) throws IOException {
        kind = dis.readShort();
        kinds = dis.readByte();
        type = dis.readByte();
        stateType = dis.readByte();
        state = dis.readByte();
        side = dis.readByte();
        stepNumber = dis.readShort();
        carry = dis.readShort();
        slotValue = dis.readByte();
        plugLimit = dis.readByte();
        info = readTable(dis);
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
