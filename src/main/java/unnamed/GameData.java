package unnamed;

import java.util.Vector;

/** The game's tables. */
public class GameData {
    /**
     * 0, 1 the section and map a new game starts on; 2 party members; 3 map objects; 7 item
     * slots; 8 skills a member; 12 the text shown for no combination; 15 help pages; 16 to 19
     * the home section, map and tile; 20 the object that returns from home; 21 the level cap.
     */
    public static short[] constants = { 0, 0, 3, 16, 0, 0, 0, 20, 2, 0, 0, 0, 46, 0, 0, 3, 0, 1, 7, 9, 15, 99 };
    /** The texts[5] entry of each message. */
    public static int[] messages = new int[50];
    /** Per map: background, weather, music, world map region, tile sheet, screen mode, colour. */
    public static byte[][] mapTable = new byte[3][7];
    public static byte[][] defaults = { { 0, 1, 1, 0, 0, 0, 0 }, { 1, 2, 2, 1, 1, 0, 0 }, { 0, 4, 3, -1, 0, 0, 0 } };
    /** Tutorial stages seen. */
    public static boolean[] flags = new boolean[20];
    /** Features unlocked: 0 equipment, 1 the field action, 2 return home. */
    public static boolean[] unlocked = new boolean[5];
    public static boolean graduated;
    public static Vector eventIds = new Vector();
    /** The sprite sets the save and load screens use. */
    public static int[][] saveScreenSprites = { { 309 } };
    /** The bytes of each script opcode's record, its three-byte header included. */
    public static int[] commandSizes = { 14, 12, 16, 7, 9, 5, 5, 6, 6, 11, 6, 7, 15, 12, 10, 13, 5, 11, 7, 3, 3, 9, 12, 4, 13, 12, 8, 6, 5, 5, 5 };
    public static int[] dirX = { 0, 1, 0, -1 };
    public static int[] dirY = { -1, 0, 1, 0 };
    public static int[] screenColors = { 0xffffff, 0xff0000, 0x0000ff, 0x000000, 0x402060 };
    public static int[] offsets = new int[10];
    public static int fontId = 0;
    public static int buttonColor = 0x8a6d2b;
    public static int buttonWidth = 60;
    public static int buttonHeight = 24;
    /** Per item id, the row Target.set reads. */
    public static short[][] items = {
        { 0, 0, 1, 0, 0, 0, 50, 25, 20, 0, -1, 1, 5 }, { 1, 0, 1, 0, 0, 0, 40, 20, 0, -1, -1, 1, 4 },
        { 2, 0, 1, 0, 0, 0, 30, 15, 0, -1, -1, 1, 2 }, { 3, 0, 1, 0, 0, 0, 30, 15, 0, -1, -1, 1, 3 },
        { 4, 0, 1, 0, 0, 0, 20, 10, 0, -1, -1, 1, 1 }, { 5, 10, 1, 30, 0, 0, 10, 5, 5, 0, -1, 1, 0 },
        { 5, 13, 1, 0, 10, 0, 20, 10, 5, -1, 0, 1, 0 }, { 5, 12, 1, 5, 2, 0, 60, 30, 0, -1, -1, 1, 0 },
        { 8, 16, 1, 0, 0, 0, 80, 40, 0, -1, -1, 1, 0 }, { 5, 10, 1, 80, 0, 0, 40, 20, 0, -1, -1, 1, 0 },
        { 0, 0, 3, 0, 0, 0, 200, 100, 0, 1, -1, 1, 12 }, { 9, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, 0, 0 },
        { 7, 0, 1, 0, 0, 0, 30, 15, 10, -1, 0, 1, 0 } };
    /** The item two ingredients make, by the first's combo row and the second's combo column. */
    public static short[][] comboTable = { { 10 }, { -1 } };
    public static Skill[] skillDefs = { new Skill(3, 1, 0, 20), new Skill(5, 2, 1, 10) };
    /** Per recipe, rows (member id, skill id); its limits (level it raises to, message for no row). */
    public static short[][][] recipeTable = { { { 0, 0 }, { 1, 0 } } };
    public static int[][] recipeLimits = { { 2, 42 } };
    /** Per shop, the page it opens on, and the items it sells. */
    public static byte[] shopPages = { 5 };
    public static short[][] shopItems = { { 0, 1, 2, 3, 4, 5, 6, 8, 10, 12 } };
    /** Per level, the coins it costs. */
    public static int[][] costs = new int[11][1];

    static {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = i;
        }
        for (int i = 0; i < costs.length; i++) {
            costs[i][0] = i * 5;
        }
        int[] active = { 0, 1, 2, 4, 6, 7 };
        for (int i = 0; i < active.length; i++) {
            eventIds.addElement(new Integer(active[i]));
        }
    }
}
