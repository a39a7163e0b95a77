/*
 * Tests the field from a new game: the party's stats and sprite, walking with the camera and a
 * follower, the world map's scroll bounds, timed field messages, returning home and back through a
 * portal, and the digit-key menus as tutorial flags unlock them. Each test starts from newGame,
 * and several first talk to the elder, who adds the second member and unlocks field features.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The field: the party on the map, walking, the world map, field messages and returning home. */
public class FieldTest extends GameTestBase {
    /**
     * The leader is the unit at activeUnit, read again on every call.
     */
    Counters leader() {
        return GameBase.units[GameBase.activeUnit];
    }

    @Test
    public void newGameShowsThePartyOnTheMap() throws Exception {
        newGame();
        tick(1);
        assertEquals(60, leader().maxHp);
        assertEquals(12, leader().attack);
        assertEquals(9, leader().tileX);
        assertEquals(12, leader().tileY);
        // Screen position is the pixel position minus the camera; +8 samples the middle of the
        // 16-pixel tile.
        int sprite = pixel(leader().pixelX - Counters.cameraX + 8, leader().pixelY - Counters.cameraY + 8);
        assertTrue("the leader's blue sprite", (sprite & 0xff) > 180 && (sprite >> 16) < 120);
        assertEquals("grass", 0x5aa050, pixel(30, 30));
    }

    @Test
    public void walkingMovesTheLeaderAndTheCameraAndTheFollowerFollows() throws Exception {
        newGame();
        talkToElder();
        assertEquals(2, GameBase.partySize);
        Counters follower = GameBase.units[GameBase.partyOrder[1]];
        int cameraY = Counters.cameraY;
        hold(-2, 24);
        tick(8);
        // 24 ticks of the down key plus 8 to finish the step leave the leader at row 12, with the
        // follower one tile above.
        assertEquals(12, leader().tileY);
        assertTrue(Counters.cameraY > cameraY);
        assertEquals(5, follower.tileX);
        assertEquals("one tile behind", 11, follower.tileY);
        hold(-3, 40);
        assertEquals("the trees at the edge stop it", 1, leader().tileX);
        // Key -4 is held while -7 opens the ring menu and is let go under it; after the menu
        // closes, the leader must not keep walking.
        host.canvas.keyPressed(-4);
        tick(4);
        press(-7);
        host.canvas.keyReleased(-4);
        tick(10);
        press(-7);
        int x = leader().tileX;
        tick(40);
        assertEquals("a key let go under the ring menu stops the walk", x, leader().tileX);
    }

    @Test
    public void worldMapOpensScrollsWithinItsBoundsAndCloses() throws Exception {
        newGame();
        // Key 49 opens the world map, state 55, whose horizontal scroll stops at -60.
        press(49);
        assertEquals(55, host.field.state);
        assertEquals(-60, host.field.minScrollX);
        // Twelve rounds of -4 and -1 pin the camera at (-60, 20), and twenty presses of -3 pin x
        // at 20.
        for (int i = 0; i < 12; i++) {
            press(-4);
            press(-1);
        }
        assertEquals(-60, host.field.cameraX);
        assertEquals(20, host.field.cameraY);
        for (int i = 0; i < 20; i++) {
            press(-3);
        }
        assertEquals(20, host.field.cameraX);
        press(-7);
        assertEquals(0, host.field.state);
        assertTrue(host.field.leftMarkers.isEmpty());
    }

    @Test
    public void fieldMessagesShowThenReturnToTheField() throws Exception {
        newGame();
        // A locked field action shows state 44, which clears by itself within 41 ticks.
        press(57);
        assertEquals("the field action is not unlocked yet", 44, host.field.state);
        tick(41);
        assertEquals(0, host.field.state);
        // Event 6 takes the party to map 2; its state 67 dialogs are answered with fire, for at
        // most 200 ticks.
        host.field.loadEvent((short) 6, (byte) 0);
        for (int i = 0; i < 200 && !(BattleScreen.game.mapId == 2 && host.field.state == 0 && current() == host.field); i++) {
            tick(1);
            if (host.field.state == 67) {
                press(-5);
            }
        }
        assertEquals(2, BattleScreen.game.mapId);
        press(49);
        // On map 2, key 49 gives message state 56 instead, which fire closes.
        assertEquals("no world map here", 56, host.field.state);
        press(-5);
        assertEquals(0, host.field.state);
    }

    @Test
    public void returningHomeIsLockedThenRefusedWhileMovingThenGoesHomeAndBack() throws Exception {
        newGame();
        openHomeTab();
        assertEquals("locked", 45, host.field.state);
        tick(41);
        // After the locked message, the ring menu (state 4) is back, and -7 closes it.
        assertEquals(4, host.field.state);
        press(-7);
        talkToElder();
        // While a unit is moving, the home tab refuses with state 46; once it stops, fire on the
        // still-open tab goes to map 1.
        Counters.unitMoving = true;
        openHomeTab();
        assertEquals("refused while moving", 46, host.field.state);
        press(-5);
        Counters.unitMoving = false;
        press(-5);
        assertTrue(reach(host.field, 0, 40));
        assertEquals(1, BattleScreen.game.mapId);
        assertEquals(7, leader().tileX);
        hold(-2, 20);
        // Walking down from tile x 7 on map 1 reaches the portal, which puts the party at (5,6) on
        // map 0.
        assertTrue("the portal takes the party back", reach(host.field, 0, 60) && BattleScreen.game.mapId == 0);
        assertEquals(5, leader().tileX);
        assertEquals(6, leader().tileY);
    }

    @Test
    public void digitKeysOpenTheRumourTheSystemMenuAndTheDropListOnceTaught() throws Exception {
        newGame();
        // These are walkToElder's moves without its talk, so facedObject is the elder and its
        // marker can be compared after the rumour.
        hold(-1, 23);
        hold(-3, 15);
        press(-1);
        Buffer faced = host.field.facedObject;
        int marker = faced.marker;
        press(55);
        assertEquals("the rumour's dialog", 5, host.field.state);
        press(-5);
        assertEquals(0, host.field.state);
        assertEquals("the rumour leaves the marker of the one faced", marker, faced.marker);
        press(-6);
        settle();
        // Key 48 opens the system menu, state 63; -7, a wait, and -7 again close it.
        press(48);
        assertEquals(63, host.field.state);
        press(-7);
        tick(8);
        press(-7);
        assertEquals(0, host.field.state);
        GameData.flags[1] = true;
        // Flag 1 alone does not unlock key 57.
        press(57);
        assertEquals("the search is not taught yet", 44, host.field.state);
        press(-5);
        hold(-2, 8);
        // Talking here opens menu state 71; two downs and fire pick the entry whose tutorial sets
        // flag 17.
        press(-6);
        assertEquals(71, host.field.state);
        press(-2);
        press(-2);
        press(-5);
        settle();
        assertTrue("tutorial stage 17", GameData.flags[17]);
        press(57);
        // Key 57 now opens the drop list (state 57) with three entries; one down and fire select
        // the item with id 6 in state 70.
        assertEquals(57, host.field.state);
        assertEquals("what the monster's two records drop", 3, GameBase.targetList.size());
        press(-2);
        press(-5);
        assertEquals(70, host.field.state);
        assertEquals(6, host.field.selectedTarget.id);
        press(-5);
        press(-7);
        assertEquals(0, host.field.state);
    }
}
