/*
 * Drives the field's action menu, the merchant's shop, the smith and the signpost through key
 * presses, checking gold, coins, held amounts and state numbers. The helpers start, walk, merchant
 * and toShop bring a game to the shop list, state 29. held reads an item's amount, and keys
 * repeats one key. Purchase tests try one short of the price and then the exact price: the refusal
 * must change nothing, and equality must pass.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The field action menu, the shop, combining and buying levels. */
public class ShopTest extends GameTestBase {
    BattleScreen field;

    void start() throws Exception {
        newGame();
        field = host.field;
    }

    /** Holds a direction until the leader stands on the tile. */
    void walk(int key, int x, int y) {
        Counters leader = GameBase.units[GameBase.activeUnit];
        host.canvas.keyPressed(key);
        // The key stays held for up to 200 ticks until the leader stands on the tile; release and
        // five ticks let it stop before the next step.
        for (int i = 0; i < 200 && !(leader.tileX == x && leader.tileY == y); i++) {
            tick(1);
        }
        host.canvas.keyReleased(key);
        tick(5);
    }

    /** Talks to the merchant: the first time tutorial stage 1 runs instead. */
    void merchant() {
        // The first talk runs tutorial stage 1 and ends in state 0, and only the second -6 opens
        // the shop.
        walk(-4, 10, 6);
        press(-1);
        press(-6);
        settle();
        assertEquals(0, field.state);
        assertTrue(GameData.flags[1]);
        press(-6);
    }

    /** A new game, the elder's gifts, then the merchant's shop. */
    void toShop() throws Exception {
        start();
        talkToElder();
        merchant();
        assertTrue(reach(field, 29, 20));
    }

    int held(int id) {
        Target item = GameBase.findItem(id);
        // An item not in the inventory counts as 0.
        return item == null ? 0 : item.amount;
    }

    void keys(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    @Test
    public void merchantSellsAndBuysBackForGold() throws Exception {
        toShop();
        press(-5);
        assertEquals(31, field.state);
        assertEquals(5, field.listPage);
        press(-5);
        // Three -4 presses and one -3 leave a quantity of 3 herbs at 10 gold each: 30, so gold
        // goes from 100 to 70 and herbs from 3 to 6.
        keys(-4, 3);
        press(-3);
        assertEquals(30, BattleScreen.totalPrice);
        press(-5);
        assertEquals(36, field.state);
        assertEquals(70, Counters.gold);
        assertEquals(6, held(5));
        tick(41);
        press(-7);
        press(-2);
        press(-5);
        // In the sell list the quantity stops at the 6 held despite nine -4 presses, and selling
        // them returns 30 gold, 5 each, back to 100.
        keys(-3, 5);
        press(-5);
        assertEquals(34, field.state);
        keys(-4, 9);
        assertEquals("no more than are held", 6, BattleScreen.quantity);
        press(-5);
        assertEquals(38, field.state);
        assertEquals(100, Counters.gold);
        assertEquals(0, held(5));
    }

    @Test
    public void goldRefusalsAndPagesLeaveEverythingUnchanged() throws Exception {
        toShop();
        press(-5);
        // Four -3 presses page to page 1, whose first entry is item 1, and four -4 presses page
        // back.
        keys(-3, 4);
        assertEquals("page 1 lists the armour on sale", 1, ((Target) GameBase.targetList.elementAt(0)).id);
        assertEquals("paging takes nothing from the bag", 3, held(5));
        assertEquals(2, held(6));
        keys(-4, 4);
        // At 29 gold the 30-gold buy is refused with message 10 in state 35, leaving gold and
        // herbs unchanged; at exactly 30 it passes, leaving 0.
        Counters.gold = 29;
        press(-5);
        keys(-4, 2);
        press(-5);
        assertEquals(35, field.state);
        assertEquals(GameData.messages[10], field.message);
        assertEquals(29, Counters.gold);
        assertEquals(3, held(5));
        tick(41);
        Counters.gold = 30;
        press(-5);
        keys(-4, 2);
        press(-5);
        assertEquals("equality passes", 0, Counters.gold);
        assertEquals(6, held(5));
        tick(41);
        press(-7);
        // Item 11 is refused in the sell list with message 29 in state 37, so it stays held and
        // gold stays 0.
        GameBase.addItem(11);
        press(-2);
        press(-5);
        press(-3);
        press(-5);
        assertEquals(37, field.state);
        assertEquals(GameData.messages[29], field.message);
        assertEquals(1, held(11));
        assertEquals(0, Counters.gold);
    }

    @Test
    public void aSaleAfterTheShopTutorialShowsItsMessageItsWholeTime() throws Exception {
        toShop();
        Counters.gold = 0;
        // At 0 gold three fire presses end in the refusal, state 35. Fire closes it early, and -6
        // reopens the shop.
        keys(-5, 3);
        assertEquals(35, field.state);
        tick(20);
        press(-5);
        settle();
        press(-6);
        assertTrue(reach(field, 29, 20));
        press(-2);
        press(-5);
        keys(-4, 5);
        keys(-5, 2);
        assertEquals(38, field.state);
        // Thirty-nine ticks after the sale the message, state 38, must still be up.
        tick(39);
        assertEquals(38, field.state);
    }

    @Test
    public void smithCombinesTwoIngredientsForTheirCost() throws Exception {
        toShop();
        press(-7);
        settle();
        // The smith combines item 0 with item 12 into item 10 for 30 gold, both ingredients' costs
        // together; at 29 gold, state 50 leaves everything as it was.
        GameBase.addItem(0);
        GameBase.addItem(12);
        GameBase.addItem(12);
        walk(-4, 12, 6);
        press(-1);
        press(-6);
        assertTrue(reach(field, 30, 20));
        press(-5);
        press(-5);
        press(-2);
        press(-5);
        press(-5);
        assertEquals(2, BattleScreen.actionState);
        assertEquals(10, field.activeTarget.id);
        press(-5);
        assertEquals(52, field.state);
        Counters.gold = 29;
        press(-5);
        assertEquals(50, field.state);
        assertEquals(29, Counters.gold);
        assertEquals(1, held(0));
        assertEquals(0, held(10));
        tick(41);
        Counters.gold = 30;
        press(-5);
        press(-5);
        assertEquals(53, field.state);
        assertEquals("the two costs summed; equality passes", 0, Counters.gold);
        press(-5);
        assertEquals(30, field.state);
        assertEquals(0, held(0));
        assertEquals(1, held(12));
        assertEquals(1, held(10));
        // A second pair is picked that has no product: activeTarget is null, and fire gives state
        // 51 with item 10 still held once.
        keys(-5, 2);
        press(-2);
        keys(-5, 2);
        assertNull("this pair makes nothing", field.activeTarget);
        press(-5);
        assertEquals(51, field.state);
        assertEquals(1, held(10));
    }

    @Test
    public void signpostSellsTheNextLevelForCoins() throws Exception {
        toShop();
        press(-7);
        settle();
        // A fixed walk to the signpost; fire answers its dialog lines in state 5 until the level
        // list, state 58, opens.
        walk(-2, 10, 7);
        walk(-4, 13, 7);
        walk(-2, 13, 8);
        press(-4);
        press(-6);
        for (int i = 0; i < 100 && field.state != 58; i++) {
            if (field.state == 5) press(-5); else tick(1);
        }
        assertEquals(58, field.state);
        assertEquals(8, field.levelsForSale.length);
        // The first entry is the leader's next level, 3, bought for 15 coins: 50 become 35, and
        // the entry then reads 4.
        assertEquals(3, field.levelsForSale[0]);
        press(-5);
        press(-5);
        assertEquals(62, field.state);
        assertEquals(35, Counters.coins);
        assertEquals(3, GameBase.units[0].level);
        press(-5);
        assertEquals(4, field.levelsForSale[0]);
        press(-2);
        press(-5);
        assertEquals(GameData.messages[13], field.message);
        tick(41);
        press(-1);
        press(-5);
        // Level 4 costs 20 coins: at 19 it is refused in state 61 with coins and level unchanged,
        // and at 20 it passes to 0.
        Counters.coins = 19;
        press(-5);
        assertEquals(61, field.state);
        assertEquals(19, Counters.coins);
        assertEquals(3, GameBase.units[0].level);
        tick(41);
        Counters.coins = 20;
        press(-5);
        assertEquals("equality passes", 0, Counters.coins);
        assertEquals(4, GameBase.units[0].level);
    }

    @Test
    public void actionMenuRefusesStagesBeforeTheFirstTutorialAndOpensTheShop() throws Exception {
        start();
        press(-6);
        assertEquals(71, field.state);
        // -1 wraps to the search entry, which before the elder is refused with message 38 and
        // closes after 41 ticks.
        press(-1);
        press(-5);
        assertEquals("the search is not yet unlocked", 44, field.state);
        assertEquals(GameData.messages[38], field.message);
        tick(41);
        assertEquals(0, field.state);
        talkToElder();
        // After the elder, the next entries only show messages 40 and 41, setting neither flags[2]
        // nor flags[17], and the one after opens the shop.
        press(-2);
        tick(6);
        press(-6);
        press(-2);
        press(-5);
        assertEquals(73, field.state);
        assertEquals(GameData.messages[40], field.message);
        tick(41);
        press(-2);
        press(-5);
        assertEquals(GameData.messages[41], field.message);
        assertFalse(GameData.flags[2] || GameData.flags[17]);
        tick(41);
        press(-2);
        press(-5);
        assertEquals(29, field.state);
        press(-7);
        assertEquals(71, field.state);
        // With flags[1] set, level 97 gets state 74. At level 96 the same entry runs stage 2: it
        // sets flags[2] and shows the stage's page in state 5.
        GameData.flags[1] = true;
        GameBase.units[0].level = 97;
        press(-2);
        press(-5);
        assertEquals(74, field.state);
        press(-7);
        assertEquals(71, field.state);
        GameBase.units[0].level = 96;
        press(-5);
        assertTrue(GameData.flags[2]);
        assertEquals("stage 2's page", 5, field.state);
        press(-5);
        assertEquals(0, field.state);
        press(-6);
        press(-2);
        press(-5);
        assertEquals("the stage is done: its entry does nothing more", 71, field.state);
    }
}
