package unnamed;

/**
 * A dialog read by loadDialog: its areas, each a list of lines (lines), the area shown
 * (areaIndex) and the line in it (lineInArea), per area (speaker, portrait, scene) in areaInfo,
 * the scene resource loaded for it (sceneSprite) and the object that speaks.
 */
public class Dialog {
    public String[][] lines = new String[0][];
    public short[][] areaInfo = new short[0][];
    public int areaIndex;
    public int lineInArea;
    public int sceneSprite = -1;
    public Buffer speaker;

    public void reset() {
        areaIndex = 0;
        lineInArea = 0;
    }
}
