package unnamed;

public class MathUtil {
    /** A value at a level: the energy a skill costs, or what a piece of equipment adds to a stat. */
    public static int costForLevel(int baseCost, int level) {
        return baseCost * level;
    }

    /** The experience a level needs. */
    public static int expForLevel(byte level) {
        return level * level * 10;
    }
}
