package unnamed;

/**
 * A dialog read by loadDialog: its areas, each a list of lines (lines), the area shown
 * (lineIndex) and the line in it (charIndex), per area (speaker, portrait, scene) in mapData,
 * the scene resource loaded for it (soundId) and the object that speaks.
 */
public class Dialog {
    public String[][] lines = new String[0][];
    public short[][] mapData = new short[0][];
    public int lineIndex;
    public int charIndex;
    public int soundId = -1;
    public Buffer speaker;

    public void reset() {
        lineIndex = 0;
        charIndex = 0;
    }
}
