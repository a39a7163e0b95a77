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
    public int hpAmount;
    public int mpAmount;
    public int recipeId;
    public int price;
    public int sellPrice;
    public int combineCost;
    public int comboRow;
    public int comboColumn;
    public boolean sellable;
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
        hpAmount = row[3];
        mpAmount = row[4];
        recipeId = row[5];
        price = row[6];
        sellPrice = row[7];
        combineCost = row[8];
        comboRow = row[9];
        comboColumn = row[10];
        sellable = row[11] != 0;
        value = row[12];
    }
}
