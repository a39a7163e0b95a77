package unnamed;

/** A sprite animation played on a tile while a script command waits for it. */
public class Effect {
    public short id;
    public short x;
    public short y;
    public int spriteId;
    public byte animId;
    public short duration;
    public byte animMode;
    public boolean active;
    public int frame;

    /** Draws a frame and counts the duration down; front effects sit centred on their point. */
    public void draw(boolean front) {
        if (!active) {
            return;
        }
        int offset = front ? 8 : 0;
        frame = Engine.loader.drawSprite(x - offset - Counters.cameraX, y - offset - Counters.cameraY, spriteId, animId, frame, false);
        if (duration > 0) {
            duration--;
        }
    }

    /** Hides a string of the original that is not restored here: it answers an empty string. */
    public static String getPrefix() {
        return "";
    }
}
