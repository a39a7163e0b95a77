/*
 * Runs event scripts on the field and checks what their commands leave behind: gold, items, party,
 * flags, map table entries and which events are active. The play loop ticks up to 600 times and
 * records each change of state in the states string. It presses fire on states 5, 67 and 68, so
 * tests can search states for an expected order. Scripts start through loadEvent, by walking onto
 * an area, or by talking to an object. Tests change the leader's level or items between tries to
 * pick an event's branch.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Events, scripts, dialogs, choices and the ending. */
public class ScriptTest extends GameTestBase {
    /**
     * Space-separated states seen by play, each added only when it differs from the last; tests
     * clear it before a run and search it with indexOf.
     */
    String states = "";

    Counters leader() {
        return GameBase.units[GameBase.activeUnit];
    }

    /** Ticks until the field is back, answering dialogs and noting each state on the way. */
    void play() {
        // i > 10 keeps the loop from stopping at once on the state 0 the field shows before the
        // script has begun.
        for (int i = 0; i < 600 && !(current() == host.field && host.field.state == 0 && i > 10); i++) {
            tick(1);
            int s = current().state;
            if (!states.endsWith(" " + s)) {
                states += " " + s;
            }
            // On the field these three states are answered with fire on each tick they last.
            if (current() == host.field && (s == 5 || s == 67 || s == 68)) {
                press(-5);
            }
        }
    }

    @Test
    public void theEldersScriptRunsItsCommandsInOrderWithItsParallelCluster() throws Exception {
        newGame();
        walkToElder();
        boolean together = false;
        int presses = 0;
        for (int i = 0; i < 400 && !(host.field.state == 0 && i > 10); i++) {
            tick(1);
            // Becomes true if, on any tick, exactly one back effect and one front effect are live
            // at once.
            together |= host.field.backEffects.size() == 1 && host.field.frontEffects.size() == 1;
            if (host.field.state == 5) {
                // Checked on every tick of the dialog state, so any gift handed out before the
                // last line fails the test.
                assertEquals("gifts come after the dialog", 0, Counters.gold);
                press(-5);
                presses++;
            }
        }
        assertEquals("a key a line: two, then one in each of two more areas", 4, presses);
        assertTrue("the two effects run together", together);
        assertEquals(100, Counters.gold);
        assertEquals(50, Counters.coins);
        assertEquals(3, GameBase.findItem(5).amount);
        assertEquals(2, GameBase.partySize);
        assertTrue(GameBase.units[1].inParty && GameBase.units[1].visible);
        assertTrue(GameData.unlocked[0] && GameData.unlocked[1] && GameData.unlocked[2]);
        assertEquals(2, leader().level);
        assertEquals("12 + 5, then 2 more for the level", 19, leader().attack);
        assertEquals(1, Buffer.monsters[2][1]);
        assertTrue("the area event and the tutorial lock are active", host.field.activeIndices.contains(new Integer(3)) && host.field.tutorialLock);
        assertFalse("the elder's event is over", host.field.activeIndices.contains(new Integer(0)));
        assertEquals("the elder now says his later line", 2, BattleScreen.objectSlots[0].getScriptId());
        assertEquals(0, BattleScreen.commandIndex);
        assertNull(host.field.commands);
    }

    void talkToSignpost() {
        // A fixed walk that leaves the leader facing the signpost; -6 talks to it.
        hold(-4, 20);
        hold(-1, 12);
        press(-1);
        press(-6);
    }

    @Test
    public void anEventFiresOnlyWhenAllItsConditionsHoldAndRunsTheBranchOfItsChecks() throws Exception {
        newGame();
        talkToSignpost();
        tick(2);
        assertEquals("level 1: the signpost's event does not fire", 0, host.field.state);
        // At level 1 nothing fires. At level 2 without the herb, branch 0 runs. With the herb, the
        // branch reaching state 58 runs. At level 3, the last branch runs, the showcase, seen as
        // state 69.
        leader().level = 2;
        press(-6);
        assertTrue("no herb: only the level's check holds, branch 0 says what the signpost wants", reach(host.field, 5, 20));
        settle();
        assertTrue(host.field.activeIndices.contains(new Integer(6)));
        GameBase.addItem(5);
        press(-6);
        assertTrue("level 2 fires; the herb's check runs its branch, the level purchase", reach(host.field, 58, 20));
        press(-7);
        tick(20);
        assertTrue("the branch named the event itself: it stays active", host.field.activeIndices.contains(new Integer(6)));
        leader().level = 3;
        press(-6);
        play();
        assertTrue("both checks hold: the last one's branch runs, the showcase:" + states, states.indexOf(" 69") >= 0);
    }

    @Test
    public void theShowcaseScriptChangesWhatEachOpcodeSays() throws Exception {
        newGame();
        // Event 9 is started directly. hidden notes whether Counters.unitMoving was true on any
        // tick, and scrolled whether cameraY changed at all.
        host.field.loadEvent((short) 9, (byte) 0);
        boolean hidden = false;
        int scroll = Counters.cameraY;
        boolean scrolled = false;
        for (int i = 0; i < 600 && !(host.field.state == 0 && i > 10); i++) {
            tick(1);
            hidden |= Counters.unitMoving;
            scrolled |= Counters.cameraY != scroll;
            // Each time state 68 comes up, cgKind must be 2, and two fire presses move the script
            // on.
            if (host.field.state == 68) {
                assertEquals("the animation of set 307", 2, host.field.cgKind);
                press(-5);
                press(-5);
            }
        }
        assertTrue(hidden && !Counters.unitMoving);
        assertTrue(scrolled);
        assertEquals("music", 3, GameData.mapTable[0][2]);
        assertEquals("rain", 3, GameData.mapTable[0][1]);
        assertEquals("the overlay is cleared", 0, GameData.mapTable[0][5]);
        assertEquals(1, GameBase.units[0].ailment);
        assertEquals(9, leader().tileX);
        assertEquals(11, leader().tileY);
        assertFalse("member 2 shown, then hidden", GameBase.units[2].visible);
        assertNotNull("hiding a non-member leaves the leader its own sprite set", Engine.loader.tables[leader().spriteId]);
        assertTrue(Buffer.enabled[8]);
    }

    /** After the elder, into the area: the tutorial the lock holds back runs instead of its event. */
    void toArea() throws Exception {
        newGame();
        talkToElder();
        hold(-4, 28);
        hold(-2, 36);
        play();
    }

    /** Off the area and back on: its event runs, a picture with captions, then the choice. */
    void stepOffAndOn() {
        press(-1);
        tick(4);
        press(-2);
        tick(4);
        // Cleared so that the following asserts only see this run's states.
        states = "";
        play();
    }

    @Test
    public void theFirstEventAfterTheLockRunsTheTutorialThenAChoiceRunsTheChosenBranchAndTheEndingReturnsToTheTitle() throws Exception {
        toArea();
        assertTrue("tutorial stage 1", GameData.flags[1]);
        assertEquals("the lock leaves no area in focus for a later event to remove", -1, host.field.focusIndex);
        stepOffAndOn();
        assertTrue("the picture with its captions, then the choice:" + states, states.indexOf(" 68") >= 0);
        assertEquals(2, host.field.state);
        // -2 and fire choose leave, which runs nothing and removes event 5 from the active ones,
        // yet stepping on again offers the same choice.
        press(-2);
        press(-5);
        tick(10);
        assertEquals("leave: nothing runs", 0, host.field.state);
        assertFalse(host.field.activeIndices.contains(new Integer(5)));
        stepOffAndOn();
        assertEquals("leaving kept the path: the choice is offered again", 2, host.field.state);
        press(-2);
        press(-5);
        tick(10);
        GameBase.units[0].hp = 1;
        // Event 10 runs the ending: in state 66 fire does nothing until the roll is over, and
        // after 200 more ticks it returns to the title.
        host.field.loadEvent((short) 10, (byte) 0);
        assertTrue(reach(host.field, 66, 10));
        press(-5);
        assertEquals("the roll is not over yet", 66, host.field.state);
        tick(200);
        press(-5);
        assertTrue(reach(host.title, 1, 60));
    }

    @Test
    public void goingToTheShrineGivesTheKeyAndTheSageEndsTheGame() throws Exception {
        toArea();
        stepOffAndOn();
        assertEquals(2, host.field.state);
        press(-5);
        states = "";
        play();
        // 67, 5 and 69 must appear one after another in states. The script then sets flags[15],
        // moves to map 2 and gives one of item 11.
        assertTrue("stage 15 comes after the page, and the script goes on:" + states, states.indexOf(" 67 5 69") >= 0);
        assertTrue(GameData.flags[15]);
        assertEquals(2, BattleScreen.game.mapId);
        assertEquals(1, GameBase.findItem(11).amount);
        // With item 11 held, walking up to the sage and talking reaches the ending state, 66.
        hold(-1, 24);
        press(-6);
        assertTrue(reach(host.field, 66, 20));
    }
}
