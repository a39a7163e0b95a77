package unnamed;

/**
 * What talking to a map object does: the event waiting on its slot, if any (with the marker it
 * shows), else the script it runs by default.
 */
public class ItemSlot {
    public int slot;
    public int mapId;
    public int eventIndex = -1;
    public byte marker = -1;
    public short scriptId = -1;
    public byte part = -1;
    public int slotRef = -1;

    public void setEvent(int slot, int mapId, short eventIndex, byte marker) {
        this.slot = slot;
        this.mapId = mapId;
        this.eventIndex = eventIndex;
        this.marker = marker;
    }

    /** Sets the script the object runs once no event waits on it. */
    public void setScript(int slot, int mapId, int scriptId, byte part) {
        this.slot = slot;
        this.mapId = mapId;
        this.scriptId = (short) scriptId;
        this.part = part;
    }

    public int getEventIndex() {
        return eventIndex;
    }

    public short getScriptId() {
        return scriptId;
    }

    public byte getPart() {
        return part;
    }
}
