package unnamed;

/**
 * A map object: a person, a monster or a thing on the map. Its statics, indexed by npcId, say
 * whether it is shown (enabled), whether that lasts (locked), and which monster records of
 * Board.data it stands for (monsters) and how many of them fight (boardCount).
 */
public class Buffer extends Actor {
    public static boolean[] enabled = new boolean[GameData.constants[3]];
    public static boolean[] locked = new boolean[GameData.constants[3]];
    public static short[][] monsters = new short[GameData.constants[3]][3];
    public static short[] boardCount = new short[GameData.constants[3]];

    public int npcId;
    public byte kind;
    public int slotIndex;
    public byte marker = -1;
    public int markerTimer;
    public int group;
    public boolean active = true;
    public int width = 1;
    public int height = 1;

    /** One tick on the field: the marker of a waiting event bobs every 8 ticks. */
    public void refresh() {
        markerTimer = (markerTimer + 1) % 8;
    }

    /** Out of view nothing is drawn: the animation goes on and the object keeps to its tile. */
    public void update() {
        animate();
        if (path == null) {
            refreshPosition();
        }
    }

    public void draw() {
        if (!enabled[npcId]) {
            return;
        }
        super.draw();
        if (marker >= 0) {
            Engine.loader.drawSprite(pixelX - Counters.cameraX, pixelY - Counters.cameraY - 16 - markerTimer / 4, 399, 4 + marker, 0, false);
        }
    }
}
