package unnamed;

/** A skill: its cost at level 1, its type (1 heals), whom it targets (0 one member) and its power a level. */
public class Skill {
    public int baseCost;
    public int type;
    public int targetMode;
    public int power;

    public Skill(int baseCost, int type, int targetMode, int power) {
        this.baseCost = baseCost;
        this.type = type;
        this.targetMode = targetMode;
        this.power = power;
    }
}
