package unnamed;

/**
 * What talking to a map object does: the event waiting on its slot, if any (with the marker it
 * shows), else the script it runs by default.
 */
public class ItemSlot {
    public int slot;
    public int mapId;
    public int eventIndex = -1;
    public byte level = -1;
    public short scriptId = -1;
    public byte part = -1;
    public int slotRef = -1;

    public void init(int slot, int mapId, short eventIndex, byte level) {
        this.slot = slot;
        this.mapId = mapId;
        this.eventIndex = eventIndex;
        this.level = level;
    }

    /** Sets the script the object runs once no event waits on it. */
    public void release(int slot, int mapId, int scriptId, byte part) {
        this.slot = slot;
        this.mapId = mapId;
        this.scriptId = (short) scriptId;
        this.part = part;
    }

    public int findSlot() {
        return eventIndex;
    }

    public short targetX() {
        return scriptId;
    }

    public byte targetY() {
        return part;
    }
}
