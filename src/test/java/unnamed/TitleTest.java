/*
 * Tests drive the title screen through helpers inherited from GameTestBase: boot or toTitle set up
 * the host, press and tick feed keys and frames, and reach waits a bounded number of frames for a
 * screen to hit a state. Each test then checks title state numbers, flags and static GameBase
 * fields.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Start and the title menu. */
public class TitleTest extends GameTestBase {
    @Test
    public void startShowsLogosSoundPromptFadeAndTitleMenu() throws Exception {
        boot();
        assertSame(host.title, current());
        assertEquals(0, host.title.state);
        tick(1);
        assertEquals(0xffa000, pixel(120, 160));
        assertTrue(reach(host.screens, 0, 60));
        assertTrue(reach(host.title, 6, 20));
        // From state 6, key -5 enables music and moves the title to state 8, which settles back to
        // state 1 within 20 frames.
        press(-5);
        assertEquals(8, host.title.state);
        assertTrue(GameBase.musicEnabled);
        assertTrue(reach(host.title, 1, 20));
        assertFalse(host.title.hasSave);
    }

    @Test
    public void entriesWrapAroundAndEachOpensItsScreen() throws Exception {
        toTitle();
        // Key -3 then -5 reaches state 7, the same state the quit test confirms.
        press(-3);
        press(-5);
        assertEquals(7, host.title.state);
        press(-7);
        assertEquals(1, host.title.state);
        press(-4);
        press(-4);
        press(-5);
        assertEquals(3, host.title.state);
        press(-7);
        press(-4);
        press(-5);
        assertEquals(5, host.title.state);
        press(-7);
        assertEquals(1, host.title.state);
        press(-5);
        assertEquals("the cursor comes back on entry 2", 5, host.title.state);
        press(-7);
        press(-4);
        press(-5);
        assertEquals(2, host.title.state);
        // In state 2, key -4 fills textLines[1].
        press(-4);
        assertNotNull(host.title.textLines[1]);
        press(-5);
        press(-4);
        press(-5);
        assertEquals("the cursor comes back on entry 3", 4, host.title.state);
        press(-5);
        assertEquals(1, host.title.state);
    }

    @Test
    public void soundEntryTurnsMusicOnAndOff() throws Exception {
        toTitle();
        press(-4);
        press(-4);
        press(-5);
        // After -2, key -5 turns music off with track -1, and two more -5 presses restore it at
        // track 0.
        press(-2);
        press(-5);
        assertFalse(GameBase.musicEnabled);
        assertEquals(-1, GameBase.musicTrack);
        press(-5);
        press(-5);
        assertTrue(GameBase.musicEnabled);
        assertEquals(0, GameBase.musicTrack);
    }

    @Test
    public void newGameIsRefusedOffAPhoneAndStartsBehindTheCheck() throws Exception {
        toTitle();
        press(-5);
        assertEquals(9, host.title.state);
        press(-5);
        assertEquals(9, host.title.state);
        // Setting state 1 and hasSave by hand gets past the repeated state 9, so the field screen
        // starts with one visible unit.
        host.title.state = 1;
        host.title.hasSave = true;
        press(-5);
        assertTrue(reach(host.field, 0, 60));
        assertEquals(1, GameBase.partySize);
        assertTrue(GameBase.units[0].visible);
    }

    @Test
    public void loadSlotsRefuseAnEmptySlot() throws Exception {
        toTitle();
        press(-4);
        press(-5);
        assertEquals(3, host.title.state);
        // After -2, key -5 keeps state 3 and the title stays current.
        press(-2);
        press(-5);
        assertEquals(3, host.title.state);
        assertSame(host.title, current());
    }

    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception {
        toTitle();
        press(-3);
        press(-5);
        assertEquals(7, host.title.state);
        // A second -5 in state 7 sets host.destroyed.
        press(-5);
        assertTrue(host.destroyed);
    }
}
