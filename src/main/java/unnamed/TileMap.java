package unnamed;

import java.io.DataInputStream;

/**
 * A map, read from /bin/map<id>.bin: short columns, short rows, short entry x and y (where a
 * party arriving stands), a byte a tile (4 and up can't be
 * walked on), then the objects (short npcId, byte kind, short slotIndex, short tile x, short tile
 * y, short sprite set, byte direction, byte group) and the decoration layers (per layer a count
 * and per sprite short type, frame, tile x, tile y). Width and height are in pixels.
 */
public class TileMap {
    public short mapId;
    public int columns;
    public short entryX;
    public short entryY;
    public int width;
    public int height;
    public byte[] cells;
    public Buffer[] objects;
    public Sprites[][] spriteLayers;

    public TileMap(short id) {
        mapId = id;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/map" + id + ".bin"));
            columns = dis.readShort();
            int rows = dis.readShort();
            entryX = dis.readShort();
            entryY = dis.readShort();
            width = columns * 16;
            height = rows * 16;
            cells = new byte[columns * rows];
            dis.readFully(cells);
            objects = new Buffer[dis.readShort()];
            for (int i = 0; i < objects.length; i++) {
                Buffer object = new Buffer();
                object.npcId = dis.readShort();
                object.kind = dis.readByte();
                object.slotIndex = dis.readShort();
                object.placeAtTile(dis.readShort(), dis.readShort());
                object.spriteId = dis.readShort();
                object.direction = dis.readByte();
                object.group = dis.readByte();
                ItemSlot slot = BattleScreen.objectSlots[object.slotIndex];
                if (slot != null && slot.eventIndex >= 0 && slot.mapId == id) {
                    object.marker = slot.marker;
                }
                objects[i] = object;
            }
            spriteLayers = new Sprites[dis.readShort()][];
            for (int i = 0; i < spriteLayers.length; i++) {
                spriteLayers[i] = new Sprites[dis.readShort()];
                for (int j = 0; j < spriteLayers[i].length; j++) {
                    Sprites sprite = new Sprites();
                    sprite.type = dis.readShort();
                    sprite.frame = dis.readShort();
                    sprite.tileX = dis.readShort();
                    sprite.tileY = dis.readShort();
                    spriteLayers[i][j] = sprite;
                }
            }
            dis.close();
        } catch (Exception e) {
            objects = new Buffer[0];
            spriteLayers = new Sprites[0][];
        }
    }

    public int tile(int x, int y) {
        return cells[y * columns + x];
    }

    public boolean walkable(int x, int y) {
        return x >= 0 && y >= 0 && x < columns && y * 16 < height && tile(x, y) < 4;
    }

    /** The shown object standing on a tile, or null. */
    public Buffer objectAt(int x, int y) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].tileX == x && objects[i].tileY == y && Buffer.enabled[objects[i].npcId]) {
                return objects[i];
            }
        }
        return null;
    }
}
