package unnamed;

/**
 * An item: its id, what GameData.items says of it, and how many are held (amount). Id -1 is an
 * empty equipment slot.
 * Row of GameData.items: category, kind, required level, health restored, energy restored,
 * recipe, price, sell price, combine cost, combo row, combo column, sellable, value (what a piece of
 * equipment adds to a stat at equipment level 1).
 */
public class Target {
    public short id;
    public int category;
    public int kind;
    public int requiredLevel;
    public int requiredA;
    public int requiredB;
    public int recipeId;
    public int basePrice;
    public int altPrice;
    public int cost;
    public int comboRow;
    public int comboColumn;
    public boolean learned;
    public int value;
    public int amount = 1;

    public void set(short id) {
        this.id = id;
        if (id < 0) {
            return;
        }
        short[] row = GameData.items[id];
        category = row[0];
        kind = row[1];
        requiredLevel = row[2];
        requiredA = row[3];
        requiredB = row[4];
        recipeId = row[5];
        basePrice = row[6];
        altPrice = row[7];
        cost = row[8];
        comboRow = row[9];
        comboColumn = row[10];
        learned = row[11] != 0;
        value = row[12];
    }
}
