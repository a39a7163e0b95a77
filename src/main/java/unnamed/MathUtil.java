package unnamed;

public class MathUtil {
    /** The energy a skill costs at a level. */
    public static int costForLevel(int baseCost, int level) {
        return baseCost * level;
    }

    /** The experience a level needs. */
    public static int expForLevel(byte level) {
        return level * level * 10;
    }
}
