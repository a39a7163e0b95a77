/*
 * Drives the field's ring menu through simulated key presses and ticks, checking the field
 * BattleScreen's state number after each step. The helpers elder and open set up a game and enter
 * a tab. The helpers message and dismissed check the two kinds of message state: the first closes
 * by itself after 41 ticks, the second on a fire press. Each test walks one tab, changing counters
 * such as level, hp, mp or alive between presses so that each refusal is reached in turn.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The ring menu and its tabs: status, equipment, items, skills, quests and the system menu. */
public class RingMenuTest extends GameTestBase {
    /**
     * The field screen under test, set by open and by the first test; every helper reads its state
     * and message.
     */
    BattleScreen b;

    /** A new game, then the elder's gifts and the second member. */
    void elder() throws Exception {
        newGame();
        talkToElder();
        assertEquals(2, GameBase.partySize);
    }

    /** From the field: the ring, turned right to the tab, and fire. */
    void open(int tab) {
        b = host.field;
        press(-7);
        // The four ticks let the ring's first animation run, since keys pressed before that are
        // ignored; then each -4 press turns one tab to the right.
        tick(4);
        for (int i = 0; i < tab; i++) {
            press(-4);
        }
        press(-5);
    }

    /** A timed message: its text, then back to the list after 41 ticks. */
    void message(int state, int text, int back) {
        assertEquals(state, b.state);
        assertEquals(GameData.messages[text], b.message);
        // After exactly 41 ticks the message must have closed and the given list state must be
        // back.
        tick(41);
        assertEquals(back, b.state);
    }

    /** Message states the keys dismiss at once. */
    void dismissed(int state, int text, int back) {
        assertEquals(state, b.state);
        assertEquals(GameData.messages[text], b.message);
        press(-5);
        assertEquals(back, b.state);
    }

    @Test
    public void ringTurnsOverItsAnimationOnceItHasRunAndGoesBack() throws Exception {
        newGame();
        b = host.field;
        press(-7);
        assertEquals(4, b.state);
        press(-4);
        assertEquals("keys wait for the first run of the animation", 0, BattleScreen.tabIndex);
        tick(4);
        // Two left presses from tab 0 wrap through 6 to 5, and the three right presses below go 6,
        // 0, 1, so the ring wraps over seven tabs.
        press(-3);
        press(-3);
        assertEquals(5, BattleScreen.tabIndex);
        // Tab 5 selects ring animation 6, and for 12 ticks ringFrame must never pass the loader's
        // frame count for it, so the animation wraps over rather than running past its end.
        assertEquals(6, b.ringAnimation);
        for (int i = 0; i < 12; i++) {
            tick(1);
            assertTrue(b.ringFrame <= Engine.loader.frameCount(395, b.ringAnimation));
        }
        press(-4);
        press(-4);
        press(-4);
        assertEquals(1, BattleScreen.tabIndex);
        press(-7);
        assertEquals(0, b.state);
    }

    @Test
    public void statusCyclesTheMembers() throws Exception {
        elder();
        open(0);
        assertEquals(13, b.state);
        // With two members the cursor wraps: -4 goes 0, 1, 0 and -3 goes back to 1.
        press(-4);
        assertEquals(1, BattleScreen.cursorIndex);
        press(-4);
        assertEquals(0, BattleScreen.cursorIndex);
        press(-3);
        assertEquals(1, BattleScreen.cursorIndex);
        press(-5);
        assertEquals(4, b.state);
    }

    @Test
    public void equipmentIsLockedBeforeTheElder() throws Exception {
        newGame();
        open(1);
        assertEquals(14, b.state);
        press(-5);
        // Before the elder the equipment list refuses with message 25 and returns to state 14 by
        // itself.
        message(15, 25, 14);
        press(-7);
        assertEquals(4, b.state);
    }

    @Test
    public void equipChecksTheLevelThenEquipsTheMember() throws Exception {
        elder();
        GameBase.addItem(0);
        GameBase.addItem(10);
        open(1);
        // -4 moves to member 1, so BattleScreen.player and the slots shown are that member's.
        press(-4);
        assertSame(GameBase.units[1], BattleScreen.player);
        press(-2);
        press(-5);
        assertEquals("no helmets: the list is empty", 16, b.state);
        press(-5);
        assertEquals(16, b.state);
        press(-7);
        assertEquals("back from an empty slot", 14, b.state);
        // Two more down presses reach the slot stored at index 0 of equippedItems, whose list
        // holds both added swords.
        press(-2);
        press(-2);
        press(-5);
        assertEquals(2, GameBase.targetList.size());
        press(-2);
        // The second sword is refused for member 1's level with message 26, and the slot stays -1;
        // -1 then moves up to item 0, which is equipped.
        press(-5);
        message(17, 26, 16);
        assertEquals(-1, GameBase.units[1].equippedItems[0]);
        press(-1);
        press(-5);
        assertEquals(14, b.state);
        assertEquals(0, GameBase.units[1].equippedItems[0]);
        assertSame(GameBase.findItem(0), GameBase.units[1].equipItems[0]);
        // totalAttack is base attack plus the equipped item: 10 + 5 with item 0, then 10 + 12 once
        // level 3 lets item 10 replace it, while attack itself stays 10.
        assertEquals("the sword adds 5 to attack 10", 15, GameBase.units[1].totalAttack);
        GameBase.units[1].level = 3;
        press(-5);
        press(-2);
        press(-5);
        assertEquals("the better sword replaces it", 10 + 12, GameBase.units[1].totalAttack);
        assertEquals(10, GameBase.units[1].attack);
        press(-7);
        press(-7);
        assertEquals(0, b.state);
    }

    @Test
    public void itemChecksComeInTheirOrderAndUseHeals() throws Exception {
        elder();
        Counters a = GameBase.units[0];
        open(3);
        assertEquals(18, b.state);
        for (int i = 0; i < 5; i++) {
            press(-4);
        }
        assertEquals(3, GameBase.targetList.size());
        press(-5);
        assertEquals(19, b.state);
        // Checks come in order: level 0 gets message 27, then at level 2 full health gets message
        // 2, and only then the herb heals hp 10 to 40, its amount dropping from 3 to 2.
        a.level = 0;
        press(-5);
        message(20, 27, 19);
        a.level = 2;
        press(-5);
        dismissed(22, 2, 19);
        a.hp = 10;
        press(-5);
        assertEquals(40, a.hp);
        assertEquals(2, GameBase.findItem(5).amount);
        assertEquals(19, b.state);
        press(-7);
        press(-2);
        press(-5);
        press(-5);
        dismissed(23, 2, 19);
        press(-7);
        press(-2);
        press(-5);
        // A member with alive false is refused with message 17 before the elixir is used; once
        // alive, it raises maxHp to 75 and the last elixir leaves the inventory.
        a.alive = false;
        press(-5);
        message(21, 17, 19);
        a.alive = true;
        press(-5);
        assertEquals("an elixir raises the maximums", 75, a.maxHp);
        assertNull(GameBase.findItem(7));
        assertNull(b.pendingTarget);
        // With the elixir gone and no pending target, fire on the same entry only shows message 9.
        press(-5);
        message(24, 9, 19);
        press(-7);
        press(-7);
        assertEquals(4, b.state);
    }

    @Test
    public void skillBookRaisesOnlyTheLevelBelowItsLimit() throws Exception {
        elder();
        Counters a = GameBase.units[0];
        open(3);
        for (int i = 0; i < 8; i++) {
            press(-4);
        }
        press(-5);
        assertEquals(19, b.state);
        // Member 1 is refused first by level with message 27, then at level 2 with message 28. For
        // member 0, a skills[0][1] of 0 gets message 33, and 1 is raised to 2 with skills[0][2]
        // set to 6.
        GameBase.units[1].level = 0;
        press(-4);
        press(-5);
        message(20, 27, 19);
        GameBase.units[1].level = 2;
        press(-5);
        message(26, 28, 19);
        press(-4);
        a.skills[0][1] = 0;
        press(-5);
        message(27, 33, 19);
        a.skills[0][1] = 1;
        press(-5);
        assertEquals(28, b.state);
        assertEquals(GameData.messages[23], b.message);
        assertEquals(2, a.skills[0][1]);
        assertEquals(6, a.skills[0][2]);
        assertNull(GameBase.findItem(8));
        press(-5);
        assertEquals(18, b.state);
        assertNull(b.selectedTarget);
    }

    @Test
    public void skillsRefuseWithoutEnergyOrOnFullHealthAndHealTheTarget() throws Exception {
        elder();
        Counters a = GameBase.units[0];
        open(2);
        assertEquals(39, b.state);
        assertEquals(1, b.learnedSkills.length);
        press(-4);
        assertEquals(2, b.learnedSkills.length);
        press(-3);
        // With mp 2 the skill is refused with message 1. With mp 4 the target list opens, and a
        // full-health target gets message 2. Healing from hp 10 to 30 costs 3 mp, leaving 1, so
        // the next try is refused again.
        a.mp = 2;
        press(-5);
        message(42, 1, 39);
        a.mp = 4;
        press(-5);
        assertEquals(40, b.state);
        press(-4);
        press(-5);
        message(41, 2, 40);
        GameBase.units[1].hp = 10;
        press(-5);
        assertEquals(30, GameBase.units[1].hp);
        assertEquals(1, a.mp);
        assertEquals(40, b.state);
        press(-5);
        dismissed(43, 1, 40);
        press(-7);
        press(-7);
        assertEquals(4, b.state);
    }

    @Test
    public void questsSystemMenuHelpSoundAndQuitToTitle() throws Exception {
        elder();
        open(6);
        assertEquals(63, b.state);
        press(-5);
        assertEquals("entry 0 goes back to the field", 0, b.state);
        open(5);
        assertEquals(54, b.state);
        assertEquals(1, b.questEvents.length);
        assertEquals(GameBase.texts[17][b.questEvents[0]], b.textLines[0][0]);
        press(-7);
        // -7 leaves the quest list, and one right turn from tab 5 reaches tab 6, the system menu.
        press(-4);
        press(-5);
        assertEquals(63, b.state);
        // Three up presses from entry 0 wrap round to the help entry, state 65, whose toggle -3
        // moves to index 2.
        press(-1);
        press(-1);
        press(-1);
        press(-5);
        assertEquals(65, b.state);
        press(-3);
        assertEquals(2, BattleScreen.toggleIndex);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(64, b.state);
        press(-2);
        press(-5);
        // Turning music off sets the track to -1; turning it on restores row 0's track in column 2
        // of mapTable.
        assertFalse(GameBase.musicEnabled);
        assertEquals(-1, GameBase.musicTrack);
        press(-1);
        press(-5);
        assertTrue(GameBase.musicEnabled);
        assertEquals(GameData.mapTable[0][2], GameBase.musicTrack);
        press(-7);
        press(-2);
        // The entry after sound asks to quit in state 72; -7 declines, and two fire presses go to
        // the title with the party emptied.
        press(-5);
        assertEquals(72, b.state);
        press(-7);
        assertEquals(63, b.state);
        press(-5);
        press(-5);
        assertTrue(reach(host.title, 1, 100));
        assertEquals(0, GameBase.partySize);
    }
}
