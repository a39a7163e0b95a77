/*
 * Drives a new game into the monster on map 0 and checks the fight from start to end: the session
 * the script fills, the rewards and the cleanup after a win, the return to the title after a loss,
 * and which members act and are struck. Each test starts with walkIntoMonster, which also samples
 * field pixels before the fight so a win can be compared against them. After that, the tests
 * change party members' stats directly.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The monster's encounter on map 0 (event 2, script 4: fight, dialog, hide) and the combat screen. */
public class CombatTest extends GameTestBase {
    /**
     * Sampled just before the fight, so the winning test can check the field is drawn as it was,
     * apart from the hidden monster.
     */
    int[] fieldPixels;

    /** A new game (what an earlier test left in the statics cleared) walks from (9,12) into the monster at (8,14); its touch starts script 4. */
    void walkIntoMonster() throws Exception {
        newGame();
        // Going by the walkToElder helper, -3 is the left key: one tile left from (9,12) lines the
        // leader up with the monster's column.
        hold(-3, 4);
        // Steps down one tick at a time until the monster's touch moves the field out of state 0;
        // the cap of 20 stops a missed encounter from looping forever.
        for (int i = 0; i < 20 && host.field.state == 0; i++) {
            hold(-2, 1);
        }
        fieldPixels = fieldPixels();
    }

    /** The edges of the player, the monster and the signpost, a decoration cut from the section's images, a layer sprite. */
    int[] fieldPixels() {
        return new int[] { pixel(112, 152), pixel(112, 168), pixel(208, 72), pixel(236, 4), pixel(20, 268) };
    }

    @Test
    public void encounterFromScriptReachesCombatWithSessionFilled() throws Exception {
        walkIntoMonster();
        // The field, the screens host and the combat screen are each awaited in turn, so combat
        // state 0 means the session has been filled.
        assertTrue(reach(host.field, 6, 10));
        assertTrue(reach(host.screens, 0, 10));
        assertTrue(reach(host.combat, 0, 20));
        Session s = host.session;
        assertEquals(2, s.boards.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(i, s.boards[i].npcId);
            assertEquals(i, s.boards[i].slot);
            // Enemy i stands at entry i of board layout 1 and uses resource 320 + i, for example
            // 321 for the second enemy.
            assertEquals(Backgrounds.boardSlots[1][i][0], s.boards[i].currentX);
            assertEquals(Backgrounds.boardSlots[1][i][1], s.boards[i].currentY);
            assertEquals(320 + i, s.boards[i].resourceId);
        }
        assertEquals(20, s.boards[0].hp);
        assertEquals(15, s.boards[1].hp);
        assertEquals(1, s.party.length);
        // The fighter is the field's active unit itself, so whatever the fight does to it stays on
        // the field.
        assertSame(GameBase.units[GameBase.activeUnit], s.party[0]);
        assertEquals(Backgrounds.unitSlots[0][0][0], s.party[0].currentX);
        assertNotNull(Backgrounds.current);
        // One tick paints the combat screen: the background colour must show at (120,20) but not
        // over the first enemy.
        tick(1);
        assertEquals("the background", 0x466e3c, pixel(120, 20));
        assertNotEquals("the first enemy", 0x466e3c, pixel(76, 96));
    }

    @Test
    public void winningReturnsToFieldAndScriptGoesOn() throws Exception {
        walkIntoMonster();
        assertTrue(reach(host.combat, 0, 40));
        // Fire is pressed until combat is no longer the current screen, at most ten times.
        for (int i = 0; i < 10 && current() == host.combat; i++) {
            press(-5);
        }
        assertEquals(25, Counters.gold);
        int[] drops = { 5, 6, 9 };
        for (int i = 0; i < drops.length; i++) {
            assertEquals("the enemies' drops are in the bag", 1, GameBase.findItem(drops[i]).amount);
        }
        Counters leader = host.session.party[0];
        assertEquals("45 experience passes 10 and 40", 3, leader.level);
        // Level 3 asks for 90 experience.
        assertEquals(90, leader.xpNeeded);
        assertTrue("the script's dialog", reach(host.field, 5, 20));
        // After the win, the background, image slots and loaded tables of the fight are all
        // released.
        assertNull(Backgrounds.current);
        assertNull(GameBase.bgImages[0]);
        assertNull(GameBase.assets[19]);
        assertNull(Engine.loader.tables[320]);
        assertNull(Engine.loader.tables[398]);
        assertNull(Engine.loader.tables[310]);
        // Fire answers the script's dialog until the field is back in state 0, at most six
        // presses.
        for (int i = 0; i < 6 && host.field.state != 0; i++) {
            press(-5);
        }
        assertTrue(reach(host.field, 0, 20));
        assertFalse("the monster is hidden", Buffer.enabled[2]);
        int[] after = fieldPixels();
        // Only the monster's sample changes; after copying it back, every other sample must match.
        assertNotEquals(fieldPixels[1], after[1]);
        after[1] = fieldPixels[1];
        assertArrayEquals("the field comes back whole", fieldPixels, after);
    }

    @Test
    public void losingReturnsToTitle() throws Exception {
        walkIntoMonster();
        assertTrue(reach(host.combat, 0, 40));
        // With 1 hit point, the enemies' first blow fells the only member, which loses the fight.
        host.session.party[0].hp = 1;
        press(-5);
        assertTrue(reach(host.title, 1, 30));
        // The restarted title asks again, so hasSave is set before starting the new game.
        host.title.hasSave = true;
        press(-5);
        assertTrue(reach(host.field, 0, 100));
        assertEquals("a new game after the loss has one member", 1, GameBase.followerCount);
        assertEquals(0, Counters.gold);
        assertNull("the fight's unfinished script is not left to run in the new game", host.field.commands);
        assertEquals("nor its stage", -1, host.field.eventStage);
    }

    /** A member down before the fight does not act; when the struck member falls, the next enemy strikes one standing. */
    @Test
    public void downedMembersNeitherActNorAreStruck() throws Exception {
        walkIntoMonster();
        assertTrue(reach(host.field, 6, 10));
        // Three members replace the session's party while the field is still in state 6, before
        // combat reads it; member 0 starts down.
        Counters[] party = { GameBase.units[0], GameBase.units[1], GameBase.units[2] };
        host.session.party = party;
        party[0].hp = 0;
        // with member 1's armour (+4) and member 2's sword and shield (+5, +3): 8/4 and 15/9
        int[][] stats = { { 45, 8, 0 }, { 1, 10, 6 } };
        for (int i = 1; i < 3; i++) {
            party[i].hp = party[i].maxHp = stats[i - 1][0];
            party[i].attack = (short) stats[i - 1][1];
            party[i].defense = (short) stats[i - 1][2];
            // recalcStats adds the equipment, giving 8 attack and 4 defence for member 1, and 15
            // and 9 for member 2.
            party[i].recalcStats();
        }
        assertTrue(reach(host.combat, 0, 30));
        press(-5);
        // The downed member 0 is skipped, so member 1's blow takes the first enemy from 20 to 14.
        assertEquals("member 1 strikes first", 14, host.session.boards[0].hp);
        press(-5);
        assertEquals(0, party[2].hp);
        // Member 2, with 1 hit point, falls to the first enemy; the second enemy then skips both
        // downed members and hits member 1 for 6.
        assertEquals("the second enemy strikes member 1", 45 - 6, party[1].hp);
        assertEquals(0, party[0].hp);
    }
}
