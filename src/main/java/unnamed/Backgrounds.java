package unnamed;

import javax.microedition.lcdui.Image;

/** The fight's background, and where one, two or three enemies (boardSlots) and members (unitSlots) stand. */
public class Backgrounds {
    public static Image current;
    public static short[][][] boardSlots = { { { 60, 110 } }, { { 60, 80 }, { 60, 150 } }, { { 60, 60 }, { 40, 120 }, { 60, 180 } } };
    public static short[][][] unitSlots = { { { 180, 120 } }, { { 180, 90 }, { 180, 150 } }, { { 180, 60 }, { 200, 120 }, { 180, 180 } } };
    public static boolean randomSpawn;
}
