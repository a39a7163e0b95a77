package unnamed;

import java.io.DataInputStream;

/**
 * An enemy in a fight. Its kind (npcId) is a record of data, /bin/board.bin: recordSize bytes of
 * shorts: health, attack, defense, agility, sprite set, gold, experience; the drops at 33 +
 * offsets[9] * 4 are three (item, amount) pairs.
 */
public class Board {
    public static byte[] data = read();
    public static int recordSize = 45;
    public static short[][] cells;
    public static int visitCount;
    public static int dialogEntries;

    public byte slot;
    public short npcId;
    public int resourceId;
    public int baseX;
    public int baseY;
    public int currentX;
    public int currentY;
    public int hp;
    public int attack;
    public int defense;
    public int agility;
    public int gold;
    public int exp;

    private static byte[] read() {
        try {
            DataInputStream dis = new DataInputStream(Board.class.getResourceAsStream("/bin/board.bin"));
            byte[] bytes = new byte[dis.readShort()];
            dis.readFully(bytes);
            dis.close();
            return bytes;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Where the drops of a record start: three (item, amount) pairs of shorts. */
    public static int drops(int npcId) {
        return npcId * recordSize + 33 + GameData.offsets[9] * 4;
    }

    public void setPosition(int x, int y) {
        baseX = x;
        baseY = y;
    }

    /** Takes the stats of its kind's record; the slot orders it among the enemies. */
    public void apply(int slot) {
        int base = npcId * recordSize;
        this.slot = (byte) slot;
        hp = GameBase.readShort(data, base);
        attack = GameBase.readShort(data, base + 2);
        defense = GameBase.readShort(data, base + 4);
        agility = GameBase.readShort(data, base + 6);
        resourceId = GameBase.readShort(data, base + 8);
        gold = GameBase.readShort(data, base + 10);
        exp = GameBase.readShort(data, base + 12);
    }
}
