/*
 * Exercises saving and loading through the field's system menu and the title screen against the
 * emulator's record store "saves". Each test starts and ends with the store's records emptied and
 * host.saves reset, so no test sees another's save. The helpers gameWithElder, system, saveHere
 * and quit follow fixed key routes, checking states on the way. After saving, tests change gold,
 * position or the inventory so that a load can be seen restoring them. An entry of
 * GameBase.saveSlots is -1 while its slot is empty and holds the leader's level after a save.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Saving and loading: the system menu's save and load lists, the title's load list and continue. */
public class SaveLoadTest extends GameTestBase {
    /** The record store outlives a game in this JVM: every test starts with three empty slots. */
    @Before
    public void emptySlots() throws Exception {
        emulator();
        RecordStore store = RecordStore.openRecordStore("saves", true);
        // Record ids start at 1, and each record is overwritten with zero bytes rather than
        // deleted, so every slot keeps its id and the tests find it empty.
        for (int i = 1; i <= store.getNumRecords(); i++) {
            store.setRecord(i, new byte[0], 0, 0);
        }
        store.closeRecordStore();
    }

    /** Other test classes find no save and no game in memory, as a program just started would. */
    @After
    public void leaveNothing() throws Exception {
        emptySlots();
        host.saves.reset();
    }

    /** A new game with nothing of an earlier test's game in memory, as in a program just started. */
    @Override
    protected void newGame() throws Exception {
        toTitle();
        host.saves.reset();
        host.title.hasSave = true;
        press(-5);
        reach(host.field, 0, 100);
    }

    /** A new game in which the elder has been talked to: gold, items, a second member. */
    private void gameWithElder() throws Exception {
        newGame();
        hold(-3, 16);
        hold(-1, 26);
        press(-6);
        // Fire is pressed every three ticks, up to 60 times, until the field is back in state 0
        // with two members, which ends the elder's dialog and gifts.
        for (int i = 0; i < 60 && !(host.field.state == 0 && GameBase.partySize == 2); i++) {
            press(-5);
            tick(3);
        }
        assertTrue(reach(host.field, 0, 60));
        hold(-4, 8);
        tick(8);
    }

    /** Field → ring menu → system tab → system menu entry (1 save, 2 load, 5 quit). */
    private void system(int entry) {
        // Six ticks let the ring's first animation run, since earlier keys are ignored; then one
        // left turn and fire open the system menu, state 63.
        press(-7);
        tick(6);
        press(-3);
        press(-5);
        assertEquals(63, host.field.state);
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Saves into the slot under the cursor of the save list and waits until the list is back. */
    private void saveHere() {
        // State 10 shows the saving message, and reach waits up to 60 ticks for the save list,
        // state 7, to return.
        press(-5);
        assertEquals(10, host.field.state);
        assertTrue(reach(host.field, 7, 60));
    }

    /** From the save or load list: back to the system menu, its last entry, quit to the title. */
    private void quit() {
        press(-7);
        // Counts down from the current entry to entry 5, quit, so the same route works from the
        // save list (entry 1) and the load list (entry 2).
        for (int i = host.field.systemIndex; i < 5; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(72, host.field.state);
        press(-5);
        assertTrue(reach(host.title, 1, 100));
    }

    private Counters leader() {
        return GameBase.units[GameBase.activeUnit];
    }

    @Test
    public void aGameSavedInTheFieldLoadsBackInTheField() throws Exception {
        gameWithElder();
        int x = leader().tileX, y = leader().tileY, steps = Counters.steps;
        system(1);
        assertEquals(7, host.field.state);
        assertEquals(-1, GameBase.saveSlots[0]);
        press(-5);
        assertEquals(10, host.field.state);
        assertEquals("saving", GameData.messages[6], host.field.message);
        assertTrue(reach(host.field, 11, 30));
        assertEquals("saved", GameData.messages[7], host.field.message);
        assertEquals(leader().level, GameBase.saveSlots[0]);
        assertTrue(reach(host.field, 7, 30));
        press(-7);
        assertEquals(63, host.field.state);
        press(-7);
        press(-7);
        // Walking down changes tileY, and gold and the inventory are changed directly, so the load
        // must restore all three.
        hold(-2, 8);
        Counters.gold = 1;
        GameBase.inventory.removeAllElements();
        assertNotEquals(y, leader().tileY);
        system(2);
        assertEquals(8, host.field.state);
        press(-5);
        // State 12 asks before loading; -7 goes back to the list, and two fire presses confirm.
        assertEquals(12, host.field.state);
        press(-7);
        assertEquals(8, host.field.state);
        press(-5);
        press(-5);
        assertTrue(reach(host.field, 0, 60));
        assertEquals(100, Counters.gold);
        assertEquals(2, GameBase.partySize);
        assertEquals(4, GameBase.inventory.size());
        assertEquals(x, leader().tileX);
        assertEquals(y, leader().tileY);
        assertEquals("the steps walked, which events can ask for", steps, Counters.steps);
    }

    @Test
    public void aUsedSlotAsksBeforeItIsOverwritten() throws Exception {
        newGame();
        system(1);
        saveHere();
        // Fire on the slot just written asks with message 36 in state 9.
        press(-5);
        assertEquals(9, host.field.state);
        assertEquals(GameData.messages[36], host.field.message);
        press(-7);
        assertEquals("no is back on the list", 7, host.field.state);
        press(-5);
        press(-5);
        assertEquals("yes saves", 10, host.field.state);
    }

    @Test
    public void emptySlotsAreRefused() throws Exception {
        newGame();
        system(2);
        press(-5);
        assertEquals(8, host.field.state);
        quit();
        // Five -4 presses on the title select continue, which with every slot empty leaves the
        // title in state 1.
        for (int i = 0; i < 5; i++) {
            press(-4);
        }
        press(-5);
        assertEquals("continue finds no save", 1, host.title.state);
        assertSame(host.title, current());
    }

    @Test
    public void aGameSavedThenQuitLoadsFromTheTitle() throws Exception {
        gameWithElder();
        int x = leader().tileX, y = leader().tileY;
        system(1);
        saveHere();
        quit();
        // Quitting clears gold and the party, so the values found after loading can only come from
        // the save.
        assertEquals(0, Counters.gold);
        assertEquals(0, GameBase.partySize);
        // -4 and fire open the title's load list, state 3, where fire loads the slot under the
        // cursor.
        press(-4);
        press(-5);
        assertEquals(3, host.title.state);
        press(-5);
        assertTrue(reach(host.field, 0, 100));
        assertEquals(100, Counters.gold);
        assertEquals(2, GameBase.partySize);
        assertEquals(0, BattleScreen.game.mapId);
        assertEquals(x, leader().tileX);
        assertEquals(y, leader().tileY);
        assertTrue(GameData.unlocked[2]);
    }

    @Test
    public void continueLoadsTheSlotSavedLast() throws Exception {
        newGame();
        system(1);
        // The first save goes one slot down. After a walk and a 20 ms sleep, the second save lands
        // later on the clock, and continue must load it, shown by the leader's later tileX.
        press(-2);
        saveHere();
        press(-7);
        press(-7);
        press(-7);
        hold(-4, 8);
        int x = leader().tileX;
        Thread.sleep(20);
        system(1);
        saveHere();
        quit();
        for (int i = 0; i < 5; i++) {
            press(-4);
        }
        press(-5);
        assertTrue(reach(host.field, 0, 100));
        assertEquals(x, leader().tileX);
    }

    @Test
    public void aGameSavedAtHomeGoesBackFromHomeInANewProgram() throws Exception {
        gameWithElder();
        int x = leader().tileX, y = leader().tileY;
        openHomeTab();
        assertTrue(reach(host.field, 0, 100));
        // Saving on the home map: a program restarted by toTitle keeps the tutorial lock, and
        // leaving home again returns to map 0 at the tile held before going home.
        assertEquals(GameData.constants[17], BattleScreen.game.mapId);
        system(1);
        saveHere();
        toTitle();
        press(-4);
        press(-5);
        press(-5);
        assertTrue(reach(host.field, 0, 100));
        assertTrue("the tutorial lock stays armed", host.field.tutorialLock);
        openHomeTab();
        assertTrue(reach(host.field, 0, 100));
        assertEquals(0, BattleScreen.game.mapId);
        assertEquals(x, leader().tileX);
        assertEquals(y, leader().tileY);
    }

    @Test
    public void aNewGameAfterQuittingStartsAfresh() throws Exception {
        gameWithElder();
        // Entry 5 quits, and fire confirms. A new game from the title must not carry over
        // tutorialLock or event 14's activeState from the quit game.
        system(5);
        press(-5);
        assertTrue(reach(host.title, 1, 100));
        host.title.hasSave = true;
        press(-5);
        assertTrue(reach(host.field, 0, 100));
        assertFalse(host.field.tutorialLock);
        assertEquals(0, host.field.events[14].activeState);
    }
}
