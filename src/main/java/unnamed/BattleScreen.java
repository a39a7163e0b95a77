/*
 * Runs the map-walking mode and every window opened from it as one state machine on the inherited
 * state byte: handleKey routes presses to per-state handlers, update advances timers, events and
 * scripts each tick, and render draws the map via refreshView and then the current window. tryFire
 * tests the events table and step walks each fired event through five stages. Scripts read from
 * /bin/event<part>.bin become ScriptCommand records, and runScript executes one command or one
 * parallel cluster of them per tick in state 3. Menus, shops, saving and the world map are further
 * states whose assets transition loads and releases.
 */
package unnamed;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Event, script and menu progress is kept partly in static fields such as objectSlots,
 * runningEvent, commandIndex and the menu cursors, so every instance sees the same values; the
 * constructor replaces the static game with a Controller bound to the new instance.
 */
public class BattleScreen extends GameBase {

   /**
    * Counts ticks for the two save-message states 10 and 11 and is set back to 0 each time it
    * passes 21, so the second state again counts from zero.
    */
   public byte holdTimer;

   /**
    * Event table indexed by event number throughout this class. Each entry carries condition rows,
    * branch rows, check rows, a type, activation counters, an object slot with its map and marker,
    * reset requests and the quest fields stateType, state and side.
    */
   public AnimationFrame[] events;

   /**
    * Boxed indices of the active events, in the order they were activated. activate appends and
    * deactivate removes. advance with a negative index tries them front to back, and deactivate
    * scans them back to front to find the newest event that claims a slot.
    */
   public Vector activeIndices = new Vector();

   /**
    * Rectangles that trigger events when the leader enters them, one int[6] per area condition row
    * of an active event. focusIndex stores a position in this Vector, so removing an element
    * shifts the positions of every later area.
    */
   public Vector eventAreas = new Vector();

   /**
    * Position in eventAreas of the area the leader last entered, or -1. enterArea sets it just
    * before advancing that area's event, and tryFire or deactivate sets it back to -1.
    */
   public int focusIndex = -1;

   /**
    * itemTable and visitedBits are both sized from constants[7] when the class loads, so they
    * always cover the same entry count. The bit array rounds up: with 70 entries, 70 / 31 = 2 and
    * 70 % 31 = 8, giving 3 ints.
    */
   public static ItemSlot[] objectSlots = new ItemSlot[GameData.constants[7]];

   // one bit per entry, 31 entries per int
   public static int[] visitedBits = new int[GameData.constants[7] / 31 + (GameData.constants[7] % 31 == 0 ? 0
         : 1)];

   /**
    * -1 means no event is running. State 2 indexes events[runningEvent] in render, so it must be
    * set to a valid index before entering that state.
    */
   public static short runningEvent = -1;

   /**
    * Result of executeEvent for the running event: true when one of its ticked branches points
    * back at the event itself. Stage 4 of step hands it to deactivate and then clears it.
    */
   boolean eventRepeats;

   /**
    * Row of events[runningEvent].branches whose script stage 3 of step loads. executeEvent writes
    * it, and stage 3 sets it back to 0 after loading that script.
    */
   public byte branchIndex;

   /**
    * Set when event 14 becomes active. While it is set and GameData.flags[1] is false, tryFire and
    * runEventScript show tutorial stage 1 instead of running an event or script.
    */
   public boolean tutorialLock;

   /**
    * Raised by tryFire when tutorialLock blocks an event and lowered by runEventScript when the
    * lock blocks a script. finishEvent shows tutorial stage 15 once if it is still raised,
    * flags[1] is set and flags[15] is not.
    */
   public boolean tutorial15Pending;

   /**
    * Index of the last event tryFire examined, kept whether or not the event fired.
    */
   public short lastTriedEvent;

   /**
    * Script id and part of the last runEventScript call, stored even when the tutorial lock kept
    * the script from loading.
    */
   public short lastScriptId;

   public byte lastScriptPart;

   /**
    * Stage of step for the running event, or -1 when none runs. Stage 0 loads the opening script,
    * 1 and 2 apply the event (1 only for choice events, after the choice box), 3 loads the branch
    * script and 4 tears down. runScript reads it when a script ends to pick the state to return
    * to.
    */
   public byte eventStage = -1;

   /**
    * Filled by splitActiveIndices with the active events whose state is 1: stateType 0 goes here
    * and stateType 1 goes to questEvents, both in activation order. Both arrays are rebuilt on
    * each call and can be empty.
    */
   public short[] typeZeroIndices;
   public short[] questEvents;

   /**
    * Per-event rows used by quest code. Column 0 is a region index into sprite 396 for the
    * world-map marker, negative for none. Columns 1 and 2 are the dialog id and the dialog file
    * number that showNextDialog loads.
    */
   public short[][] dialogEntries;

   /**
    * Index into the candidate list built by showNextDialog. It counts down by one per call and
    * restarts at the last candidate when it is out of range.
    */
   public short dialogCursor = -1;

   /**
    * Parsed records of the loaded script, or null when none is loaded. resetSession clears it when
    * runScript finishes a script. advanceEventText checks it to choose between resuming the script
    * in state 3 and returning to state 0.
    */
   public ScriptCommand[] commands;

   /**
    * Raw record bytes of the script being parsed. readEventData fills it, and the finally block of
    * parseEvents clears it.
    */
   public byte[] scriptBytes;
   /**
    * Index in commands of the first command of the group now running. runCommands moves it past a
    * single command, or a whole cluster, once all of them are done, and resetSession sets it back
    * to 0.
    */
   public static short commandIndex;
   /**
    * Set by runCommands once commandIndex is past the last command. runScript then resets the
    * session and leaves state 3.
    */
   public static boolean scriptFinished;

   /**
    * Number of commands, starting at commandIndex, that run together on this tick. It is at least
    * 1, and runCommands rebuilds it from the parallel flags on every tick.
    */
   public static byte clusterSize;

   /**
    * True while clusterSize is above 1. The next runCommands call then waits for every command of
    * the cluster, not only for commands[commandIndex].
    */
   public static boolean clustering;

   /**
    * Effects started by opcode 15; refreshView sorts them among map objects and draws them with
    * draw(false). frontEffects holds those of opcode 24, which are drawn over the weather with
    * draw(true). runCommands unloads both lists' sprites and empties the lists when the command or
    * cluster that started them ends.
    */
   public Vector backEffects = new Vector();

   public Vector frontEffects = new Vector();

   /**
    * Running flags of the two effects of state 69: index 0 is the fade driven by fadeLevel, and
    * index 1 is the curtains driven by animFrame. update leaves state 69 for state 3 once both are
    * false.
    */
   public boolean[] transitionRunning = new boolean[2];

   /**
    * When true, refreshView draws the black top and bottom bars, each bannerOffset pixels tall.
    */
   public boolean bannerVisible;

   /**
    * Direction of the fade: true steps fadeLevel up to 10, and false steps it down to 0.
    */
   public boolean darkening;

   /**
    * Height of each banner bar. Opcode 27 sets it to 320 / bannerSpeed, so a speed of 8 gives 40
    * pixels.
    */
   public short bannerOffset;

   /**
    * Darkness of the fade, moved one step per tick. drawTransition turns it into an alpha of
    * min(10, fadeLevel) * 25, so level 4 draws alpha 100.
    */
   public byte fadeLevel;

   /**
    * Direction of the curtain effect: true steps animFrame up from 0, and false steps it down to
    * 0.
    */
   public boolean curtainsClosing;

   /**
    * Curtain style 1 to 4, picked by opcode 29. It sets both the frame range update uses and the
    * shape drawTransition draws.
    */
   public byte animKind;

   /**
    * Frame of the curtain effect: 0 to 35 for styles 1 and 3, and 0 to 20 for styles 2 and 4.
    */
   public byte animFrame;

   /**
    * World-map view of state 55. cameraX and cameraY are its own scroll, separate from
    * Counters.cameraX, and are clamped to the min and max bounds. offsetX and offsetY bring the
    * current map's region to the centre, and partyX and partyY place the party marker. setupLayout
    * fills all of these.
    */
   public int cameraX, cameraY, minScrollX, maxScrollX, minScrollY, maxScrollY, offsetX, offsetY, partyX, partyY;

   /**
    * x, y pairs, one pair per quest marker, in region pixels of sprite 396. setupLayout fills them
    * according to each event's side, and releaseLayout empties them.
    */
   public Vector leftMarkers = new Vector();
   public Vector rightMarkers = new Vector();

   /**
    * Map section, map id, leader tile x, leader tile y and direction. saveOrRestoreState(1) saves
    * them and saveOrRestoreState(0) restores them.
    */
   public short[] savedState = new short[5];

   /**
    * Pixel x and y of every object of the map that was left, indexed like game.map.objects and
    * captured together with savedState.
    */
   public short[][] savedPositions;

   /**
    * Levels the leader can buy, in ascending order starting at the level after units[0].level, or
    * null when none remain.
    */
   public short[] levelsForSale;

   /**
    * Frame of the ring animation. drawRingMenu advances it on each draw, and update wraps it to 0.
    */
   public int ringFrame;

   /**
    * Animation of sprite 395 drawn behind the ring. 0 is the opening animation, and tab moves set
    * it to tabIndex + 1.
    */
   public int ringAnimation;

   /**
    * How far the status bar is pushed below its place, from 0 to 32 pixels. updateSlide moves it 2
    * pixels per tick.
    */
   public int statusBarSlide;

   /**
    * Direction of updateSlide: true brings the bar back up to 0, and false pushes it down to 32.
    */
   public boolean slideBack;

   /**
    * Map object the leader is facing, or null. Its slotIndex selects the objectSlots entry whose
    * event or script an interaction starts, and loadDialog records it as the speaker.
    */
   public static Buffer facedObject;

   /**
    * Controller created by the constructor. It holds the current map with its id and section, the
    * scene kept in pendingScene for later release, and the screen to open next.
    */
   public static Controller game;

   /**
    * Menu opened by opcode 16: 0 is the shop, 1 combining and 2 the level purchase. The action
    * menu sets 0 for its shop entry.
    */
   public static byte menuMode;

   /**
    * Row of GameData.shopItems and GameData.shopPages that the shop lists.
    */
   public static byte shopIndex;

   /**
    * Count in the quantity box: 1 to 99 when buying, and 1 up to the held amount when selling.
    */
   public static byte quantity;

   /**
    * Price shown in the quantity box, always the unit price times quantity.
    */
   public static int totalPrice;

   /**
    * Selected tab of the ring menu, 0 to 6, which openMenuByIndex maps to a menu.
    */
   public static byte tabIndex;

   /**
    * Selected entry of the system menu, 0 to 5.
    */
   public static byte systemIndex;

   /**
    * The two-way choice in the sound menu (0 on, 1 off), or the page of the help text in state 65.
    */
   public static byte toggleIndex;

   /**
    * Position in partyOrder of the member a menu works on. The -3 and -4 keys wrap it modulo
    * partySize.
    */
   public static byte cursorIndex;

   /**
    * Position in partyOrder of the member a skill is cast on in state 40.
    */
   public static byte targetIndex;

   /**
    * Position in slotOrder of the highlighted equipment slot, 0 to 5.
    */
   public static byte orderIndex;

   /**
    * Maps an on-screen position to an equipment slot. Position 0 shows slot 1, and slot 0 comes
    * fourth, at position 3. The equip keys open lists only for slots below 5.
    */
   public static int[] slotOrder = { 1, 2, 3, 0, 4, 5 };

   /**
    * Anchor of each equipment slot, indexed by slot number. drawEquipment doubles it and subtracts
    * 20 and 30, so slot 0 at (68, 31) is drawn at x + 116, y + 32.
    */
   public static int[][] anchorPoints = { { 68, 31 }, { 23, 31 }, { 14, 46 }, { 23, 61 }, { 77, 46 }, { 68, 61 } };

   /**
    * Member whose equipment states 14 to 17 show and change.
    */
   public static Counters player;

   /**
    * Highlighted row of the shop menu: 0 buy, 1 sell.
    */
   public static byte page;

   /**
    * Cursor of the combining menu: 0 is the first ingredient, 1 the second and 2 the commit row.
    * The commit row is offered only once both ingredients are set.
    */
   public static byte actionState;

   /**
    * Sort keys for one refreshView call, which builds them, sorts them and drops them.
    */
   public static int[] drawOrder;

   /**
    * Becomes true in state 66 once the ending roll has had its time. render then shows the prompt,
    * and handleEndingKey accepts a key.
    */
   private boolean confirmPending;

   /**
    * Each construction replaces the static game with a new Controller bound to this screen.
    */
   public BattleScreen() {
      game = new Controller(this);
      this.kind = 0;
   }

   /**
    * Only state 0 reacts to a key being let go: the walk stops. Other states see only presses, through handleKey.
    */
   public void onKeyRelease(int keyCode) {
      switch (this.state) {
      default:
         break;
      case 0:
         this.handleKeyRelease(keyCode);
         break;
      }
   }

   /**
    * Sends each press to the handler of the current state. The handler picks the next state
    * through changeState.
    */
   public void handleKey(int keyCode) {
      switch (this.state) {
      case 0: {
         this.handleFieldKey(keyCode);
         return;
      }

      case 2: {
         this.handleChoiceKey(keyCode);
         return;
      }

      case 4: {
         this.handleRingMenuKey(keyCode);
         return;
      }

      case 5: {
         this.advanceEventText(keyCode);
         return;
      }

      case 7: {
         this.handleSaveSlotKey(keyCode);
         return;
      }

      case 8: {
         this.handleLoadSlotKey(keyCode);
         return;
      }

      case 9: {
         this.handleOverwriteKey(keyCode);
         return;
      }

      case 12: {
         this.handleLoadConfirmKey(keyCode);
         return;
      }

      case 13: {
         this.handleStatusKey(keyCode);
         return;
      }

      case 14: {
         this.handleEquipSlotKey(keyCode);
         return;
      }

      case 15: {
         this.handleEquipLockedKey(keyCode);
         return;
      }

      case 16: {
         this.handleEquipListKey(keyCode);
         return;
      }

      case 17: {
         this.handleEquipLevelTooLowKey(keyCode);
         return;
      }

      case 18: {
         this.handleItemKey(keyCode);
         return;
      }

      case 19: {
         this.handleUnitKey(keyCode);
         return;
      }

      case 20: {
         this.handleItemLevelTooLowKey(keyCode);
         return;
      }

      case 21: {
         this.handleUnitFallenKey(keyCode);
         return;
      }

      case 22: {
         this.handleHpFullKey(keyCode);
         return;
      }

      case 23: {
         this.handleMpFullKey(keyCode);
         return;
      }

      case 24: {
         this.handleNoItemKey(keyCode);
         return;
      }

      case 25: {
         this.handleRecipeRefusedKey(keyCode);
         return;
      }

      case 26: {
         this.handleSkillMaxedKey(keyCode);
         return;
      }

      case 27: {
         this.handleSkillTooLowKey(keyCode);
         return;
      }

      case 28: {
         this.handleSkillLearnedKey(keyCode);
         return;
      }

      case 29: {
         this.handleShopKey(keyCode);
         return;
      }

      case 30: {
         this.handleCombineKey(keyCode);
         return;
      }

      case 31: {
         this.handleBuyListKey(keyCode);
         return;
      }

      case 32: {
         this.handleSellListKey(keyCode);
         return;
      }

      case 33: {
         this.handleBuyQuantityKey(keyCode);
         return;
      }

      case 34: {
         this.handleSellQuantityKey(keyCode);
         return;
      }

      case 35: {
         this.handleBuyGoldShortKey(keyCode);
         return;
      }

      case 36: {
         this.handleBoughtKey(keyCode);
         return;
      }

      case 37: {
         this.handleNotSellableKey(keyCode);
         return;
      }

      case 38: {
         this.handleSoldKey(keyCode);
         return;
      }

      case 39: {
         this.handleSkillListKey(keyCode);
         return;
      }

      case 40: {
         this.handleSkillTargetKey(keyCode);
         return;
      }

      case 41: {
         this.handleTargetHpFullKey(keyCode);
         return;
      }

      case 42: {
         this.handleSkillNoMpKey(keyCode);
         return;
      }

      case 43: {
         this.handleTargetNoMpKey(keyCode);
         return;
      }

      case 44:
         this.handleDropListLockedKey(keyCode);
         return;

      case 45: {
         this.handleReturnHomeLockedKey(keyCode);
         return;
      }

      case 46: {
         this.handleCloseToMenuKey(keyCode);
         return;
      }

      case 47: {
         this.handleCloseToFieldKey(keyCode);
         return;
      }

      case 48: {
         this.handleCombineFirstKey(keyCode);
         return;
      }

      case 49: {
         this.handleCombineSecondKey(keyCode);
         return;
      }

      case 50: {
         this.handleCombineGoldShortKey(keyCode);
         return;
      }

      case 51: {
         this.handleNoComboKey(keyCode);
         return;
      }

      case 52: {
         this.handleCostKey(keyCode);
         return;
      }

      case 53: {
         this.handleCommitKey(keyCode);
         return;
      }

      case 54: {
         this.handleQuestListKey(keyCode);
         return;
      }

      case 55: {
         this.handleWorldMapKey(keyCode);
         return;
      }

      case 56: {
         this.handleDismissKey(keyCode);
         return;
      }

      case 57: {
         this.handleDropListKey(keyCode);
         return;
      }

      case 58: {
         this.handleLevelListKey(keyCode);
         return;
      }

      case 59: {
         this.handlePayKey(keyCode);
         return;
      }

      case 60: {
         this.handleLevelRefusedKey(keyCode);
         return;
      }

      case 61: {
         this.handleLevelCoinsShortKey(keyCode);
         return;
      }

      case 62: {
         this.handleLevelBoughtKey(keyCode);
         return;
      }

      case 63: {
         this.handleSystemMenuKey(keyCode);
         return;
      }

      case 64: {
         this.handleSoundKey(keyCode);
         return;
      }

      case 65: {
         this.handleHelpKey(keyCode);
         return;
      }

      case 66: {
         this.handleEndingKey(keyCode);
         return;
      }

      case 67: {
         this.finishEvent(keyCode);
         return;
      }

      case 68: {
         this.handleCutsceneKey(keyCode);
         return;
      }

      case 70: {
         this.handleDropDetailKey(keyCode);
         return;
      }

      case 71: {
         this.handleActionMenuKey(keyCode);
         return;
      }

      case 72: {
         this.handleQuitToTitleKey(keyCode);
         return;
      }

      case 73: {
         this.handleStageRefusedKey(keyCode);
         return;
      }

      case 74: {
         this.handleLevelCapKey(keyCode);
         return;
      }

      // Presses in states 1, 3, 6, 10, 11 and 69 land here. Only update drives those states, so a
      // press just clears needsRedraw.
      default: {
         this.needsRedraw = false;
         return;
      }
      }
   }

   /**
    * Draws one frame: the map layer through refreshView when needsRedraw is set, then the window
    * or overlay of the current state on top.
    */
   public void render() {
      // needsRedraw is cleared here, so states whose update does not set it, such as 66 and 68, do
      // not have the map layer rebuilt under them.
      if (this.needsRedraw) {
         this.refreshView();
         this.needsRedraw = false;
      }
      switch (this.state) {
      default: {
         break;
      }

      case 0: {
         // The field shows only the status bar over the map, and statusBarSlide pushes it below
         // the bottom edge while it is hidden.
         this.drawStatusBar(this.statusBarSlide);
         break;
      }

      case 2: {
         // The box height is branches.length * 32 + 18, and (320 - height) / 2 centres it in 320.
         // For 4 branches the height is 146 and y is 87.
         this.drawChoiceBox(32, (320 - (events[runningEvent].branches.length * 2 * 16 + 18)) / 2, 176,
               events[runningEvent].branches.length * 2 * 16 + 18, events[runningEvent].branches.length);
         break;
      }

      case 4: {
         // The ring menu draws its own sprite and seven labels over the map layer.
         this.drawRingMenu();
         break;
      }

      case 5: {
         this.drawDialogBox(true);
         break;
      }

      case 6: {
         // State 6 is the short flash before a fight. update starts the combat screen after six
         // ticks of it.
         this.drawEncounterFlash();
         break;
      }

      case 7:
      case 8: {
         this.drawSaveSlots(32, 58);
         break;
      }

      // These states draw the base window and then the texts[5] entry picked by message on
      // top of it. Many of the later cases follow the same two-step pattern.
      case 9:
      case 10:
      case 11:
      case 12: {
         this.drawSaveSlots(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 13: {
         // Mode 0 is the status view: the party list plus the stats of the member at cursorIndex.
         this.drawParty(32, 58, cursorIndex, 0);
         break;
      }

      case 14: {
         this.drawEquipment(32, 58);
         break;
      }

      case 15: {
         this.drawEquipment(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 16: {
         this.drawEquipChoices(32, 58);
         break;
      }

      case 17: {
         this.drawEquipChoices(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 18:
      case 31:
      case 32:
      case 48:
      case 49: {
         // One item page serves the inventory (18), the buy and sell lists (31, 32) and both
         // ingredient pickers (48, 49). drawItems picks the number column by state.
         this.drawItemPage(32, 58);
         break;
      }

      case 19: {
         this.drawParty(32, 58, cursorIndex, 1);
         break;
      }

      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28: {
         this.drawParty(32, 58, cursorIndex, 1);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 29: {
         this.drawShopMenu(32, 58);
         break;
      }

      case 30: {
         this.drawCombine(32, 58);
         break;
      }

      case 33:
      case 34: {
         this.drawItemPage(32, 58);
         // The quantity box lies over the list at y 140, across the full 240 width.
         this.drawQuantityBox(0, 140, 240, 40);
         break;
      }

      case 35:
      case 36:
      case 37:
      case 38: {
         this.drawItemPage(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 39: {
         // The skill list shows the member at cursorIndex, using the learnedSkills rows that
         // listLearnedSkills built for that member.
         drawSkills(units[partyOrder[cursorIndex]], learnedSkills, 32, 58);
         break;
      }

      case 40: {
         // State 40 reuses the party list with targetIndex as the highlighted row, marking the
         // member who receives the skill.
         this.drawParty(32, 58, targetIndex, 1);
         break;
      }

      case 41:
      case 43: {
         this.drawParty(32, 58, targetIndex, 1);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 42: {
         drawSkills(units[partyOrder[cursorIndex]], learnedSkills, 32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 44:
      case 47:
      case 73: {
         // States 44, 47 and 73 show their message over the field together with its status bar.
         this.drawStatusBar(this.statusBarSlide);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 45:
      case 46: {
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 50:
      case 51:
      case 52:
      case 53: {
         this.drawCombine(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 54: {
         this.drawQuests(32, 58);
         break;
      }

      case 55: {
         // The world map uses the scroll, bounds, offsets and markers that setupLayout prepared
         // when state 55 was entered.
         this.drawWorldMap(0, 0, 240, 320, cameraX, cameraY, minScrollX, maxScrollX, minScrollY, maxScrollY, offsetX, offsetY, partyX, partyY,
               leftMarkers, rightMarkers);
         break;
      }

      case 56: {
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 57: {
         // The drop list shows every entry of targetList built by buildTargetList.
         this.drawDropList(32, 58);
         break;
      }

      case 58: {
         // The level list shows levelsForSale, each with its coin price.
         this.drawLevelList(32, 58);
         break;
      }

      case 59: {
         // The price view shows only the chosen level and the coins held.
         this.drawLevelPrice(32, 58);
         break;
      }

      case 60: {
         this.drawLevelList(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 61:
      case 62: {
         this.drawLevelPrice(32, 58);
         this.showMessage(this.texts[5][this.message]);
         break;
      }

      case 63: {
         this.drawSystemMenu(32, 58);
         break;
      }

      case 64: {
         // The sound screen highlights toggleIndex, where 0 is on and 1 is off.
         this.drawSoundChoices(32, 58, toggleIndex);
         break;
      }

      case 65: {
         // The help screen shows the page of texts[15] laid out into slot toggleIndex.
         this.drawTextPage(32, 58, toggleIndex);
         break;
      }

      case 66: {
         // confirmPending is set only in update once the timer passes its limit. Until then the
         // ending is drawn; afterwards the screen is filled and the prompt string is drawn instead.
         if (!confirmPending) {
            this.drawEnding();
            break;
         }
         this.fillRect(0, 0, 0, 240, 320, 0);
         textRenderer.drawString(this.texts[5][GameData.messages[22]], 120, 154, 2, -1, 0, 16777215, true);
         break;
      }

      case 67: {
         // State 67 shows the current area's lines as one page, and finishEvent ends it on a key.
         this.drawDialogPage(dialog.lines[dialog.areaIndex]);
         break;
      }

      case 68: {
         // The cutscene shows a picture or an animation with the lines of the current dialog area
         // under it.
         this.drawCutscene();
         break;
      }

      case 69: {
         // The fade and curtains are drawn over the map layer that update keeps rebuilding in
         // state 69.
         this.drawTransition();
         break;
      }

      case 70: {
         this.drawTextPage(32, 58, selectedEntry);
         break;
      }

      case 71: {
         this.drawActionMenu(32, 58);
         break;
      }

      case 72: {
         // The quit prompt of system entry 5, answered by handleQuitToTitleKey.
         this.drawNotice(this.texts[21][34]);
         break;
      }

      case 74: {
         // State 74 paints its own full screen: a fill, a gradient using assets[0], a fixed prompt
         // text and two soft-key buttons. The left button sits at x 7 and the right one ends at x
         // 233, both 7 pixels from an edge and 7 pixels above the bottom.
         GameBase.fillScreen(true, 11765876, 0, 0, 240, 320);
         drawGradient(0, 0, 240, 320, 13395507, 15052160, GameBase.assets[0], 0);
         app.drawDialog(
               new String[] { "\u5df2\u6709\u90e8\u5206\u89d2\u8272\u7b49\u7ea7\u8d85\u8fc796\u7ea7\u6216\u5230\u8fbe99\u7ea7\uff0c\u662f\u5426\u7ee7\u7eed\u8d2d\u4e70\uff1f" },
               0, 0, 13, 0, 214, 320, 17);
         GameBase.drawButton("\u662f", 0, GameData.buttonColor, 7, 320 - GameData.buttonHeight - 7, 0);
         GameBase.drawButton("\u5426", 0, GameData.buttonColor, 233 - GameData.buttonWidth, 320 - GameData.buttonHeight - 7, 0);
         break;
      }

      }
   }

   /**
    * Advances one tick of the current state. States that animate or count set needsRedraw, and the
    * timed message states count frameTimer and change state themselves.
    */
   public void update() {

      switch (this.state) {
      default: {
         return;
      }

      case 0: {
         // In state 0 the map is rebuilt every frame. Objects refresh, the leader steps, any
         // interaction is handled, the followers move and the status bar slides, in that order.
         this.needsRedraw = true;
         this.refreshObjects();
         // The leader takes its step on the map on every tick of state 0.
         units[activeUnit].updateOnMap(game.activeScene.mapId);
         if (facedObject != null) {
            // An interacting leader (phase 2) acts on the faced object's slot. Slot constants[20]
            // goes to saveOrRestoreState(0). Any other slot tries its waiting event if
            // getEventIndex returns 0 or more, and otherwise runs the slot's own script.
            if (units[activeUnit].interactState == 1 && units[activeUnit].phase == 2) {
               if (facedObject.slotIndex != GameData.constants[20]) {
                  if (objectSlots[facedObject.slotIndex].getEventIndex() >= 0) {
                     // getEventIndex is evaluated a second time here, so both calls must return the
                     // same result within one tick.
                     this.advance(objectSlots[facedObject.slotIndex].getEventIndex());
                  } else {
                     this.runEventScript(objectSlots[facedObject.slotIndex].getScriptId(), objectSlots[facedObject.slotIndex].getPart());
                  }
               } else {
                  this.saveOrRestoreState(0);
               }
            }
            // While unitMoving is set, an interacting leader has its animation cleared and is reset
            // instead of stopped.
            if (Counters.unitMoving && units[activeUnit].interactState == 1) {
               units[activeUnit].setAnimation((byte) -1, (byte) -1);
               units[activeUnit].reset();
            } else {
               units[activeUnit].setMotion((byte) 0, true);
            }
         } else if (units[activeUnit].interactState == 1) {
            // With nothing faced, an interacting leader is finished once it is idle; otherwise its
            // animation is cleared and it is reset.
            if (units[activeUnit].isIdle()) {
               units[activeUnit].finish();
            } else {
               units[activeUnit].setAnimation((byte) -1, (byte) -1);
               units[activeUnit].reset();
            }
         }
         this.moveFollowers();
         this.updateSlide();
         return;
      }

      case 1: {
         // State 1 steps the running event one stage per tick, so runningEvent must hold a valid
         // index here.
         this.needsRedraw = true;
         this.step(runningEvent);
         return;
      }

      case 3: {
         // State 3 runs the loaded script, and runScript leaves the state once the script
         // finishes.
         this.needsRedraw = true;
         this.runScript();
         return;
      }

      case 4: {
         this.needsRedraw = true;
         // ringFrame wraps to 0 after it passes the last frame of resource 395 for the current
         // ringAnimation. A ringAnimation of 0 is replaced by tabIndex + 1 at the first wrap, so it is
         // never 0 after that.
         if (this.ringFrame > Engine.loader.frameCount(395, this.ringAnimation) - 1) {
            this.ringFrame = 0;
            if (this.ringAnimation == 0)
               this.ringAnimation = tabIndex + 1;
         }
         return;
      }

      case 5:
      case 9:
      case 12:
      case 28:
      case 33:
      case 34:
      case 52:
      case 53:
      case 62:
      case 67:
      case 72:
      case 74: {
         // These states only wait for a key or show a fixed view, so their update just keeps the
         // map layer redrawn.
         this.needsRedraw = true;
         return;
      }

      case 6: {
         // The flash runs while frameTimer counts from 1 to 5. At frameTimer 5, drawEncounterFlash
         // draws bands 240 * 6 / 6 = 240 wide, the full screen, and the next increment hands over
         // to the combat screen.
         this.needsRedraw = true;
         if (++this.frameTimer > 5) {
            this.frameTimer = 0;
            app.screens.start(this, app.combat, (byte) 0);
         }
         return;
      }

      case 10: {
         needsRedraw = true;
         // holdTimer counts past 21, so the hold lasts 22 ticks. State 10 also saves to the chosen
         // slot and sets the message before moving on to 11, and state 11 then waits another 22 ticks
         // before going to 7.
         if (++this.holdTimer > 21) {
            this.holdTimer = 0;
            saveToSlot(selectedIndex);
            this.message = GameData.messages[7];
            this.changeState(this.state, (byte) 11);
         }
         return;
      }

      case 11: {
         needsRedraw = true;
         if (++this.holdTimer > 21) {
            this.holdTimer = 0;
            this.changeState(this.state, (byte) 7);
         }
         return;
      }

      // Each timed message state shows its texts[5] entry for 41 ticks, then resets frameTimer
      // and returns to the list or menu state it came from. The reset is needed so the next timed
      // state starts counting from 0.
      case 15: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 14);
         }
         return;
      }

      case 17: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 16);
         }
         return;
      }

      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 19);
         }
         return;
      }

      case 35: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 31);
         }
         return;
      }

      case 37: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 32);
         }
         return;
      }

      case 36: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 31);
         }
         return;
      }

      case 38: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 32);
         }
         return;
      }

      case 42: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 39);
         }
         return;
      }

      case 41: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 40);
         }
         return;
      }

      case 43: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 40);
         }
         return;
      }

      case 45: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 4);
         }
         return;
      }

      case 46: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 4);
         }
         return;
      }

      case 47: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 0);
         }
         return;
      }

      case 44: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 0);
         }
         return;
      }

      case 50: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 30);
         }
         return;
      }

      case 51: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 30);
         }
         return;
      }

      case 56: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 0);
         }
         return;
      }

      case 60: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 58);
         }
         return;
      }

      case 61: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.changeState(this.state, (byte) 59);
         }
         return;
      }

      case 66: {
         // The wait grows with the number of rows in texts[16]: 5 rows gives 5 * 12 + 100 = 160
         // ticks. Only frameTimer values above that limit set the flag, and nothing in this method
         // clears it again.
         if (frameTimer > texts[16].length * 12 + 100) {
            this.confirmPending = true;
         }
         return;
      }

      case 68: {

         // With cgKind 2, sequenceIndex steps to the next table entry after each full run of
         // frames. It stops at the last entry rather than running past the table length;
         // sequenceTick still restarts so the last entry repeats.
         if (cgKind == 2 && sequenceTick >= Engine.loader.frameCount(cgId, sequenceIndex)) {
            if (sequenceIndex < Engine.loader.tables[cgId].length - 1)
               sequenceIndex++;
            sequenceTick = 0;
         }
         // A frameLimit of 0 or less means dialog areas never advance on their own. Otherwise each
         // area holds for frameLimit + 1 ticks. After the last area the dialog is reset and the
         // state moves to 3.
         if (frameLimit > 0) {
            if (holdCounter < frameLimit)
               holdCounter++;
            else {
               holdCounter = 0;
               if (dialog.areaIndex >= dialog.lines.length - 1) {
                  dialog.reset();
                  this.changeState(this.state, (byte) 3);
               } else
                  dialog.areaIndex++;
            }
         }
         return;
      }

      case 69: {
         this.needsRedraw = true;
         // fadeLevel is the darkness, up to 10. darkening picks the direction of the fade. The banner
         // appears once the screen is fully dark, and is hidden as soon as it starts to lighten.
         // Either end of the fade clears transitionRunning[0].
         if (transitionRunning[0]) {
            if (this.darkening) {
               if (this.fadeLevel < 10) {
                  this.fadeLevel++;
               } else {
                  this.bannerVisible = true;
                  this.transitionRunning[0] = false;
               }
            } else {
               this.bannerVisible = false;
               if (this.fadeLevel > 0) {
                  this.fadeLevel--;
               } else {
                  this.transitionRunning[0] = false;
               }
            }
         }

         if (transitionRunning[1]) {
            // animFrame runs from 0 to 35 for kinds 1 and 3, and from 0 to 20 for kinds 2 and 4.
            // curtainsClosing picks the direction. Reaching either end clears transitionRunning[1].
            switch (this.animKind) {
            default:
               break;
            case 1:
               if (this.curtainsClosing) {
                  if (this.animFrame < 35)
                     this.animFrame++;
                  else
                     this.transitionRunning[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.transitionRunning[1] = false;
               }
               break;
            case 2:
               if (this.curtainsClosing) {
                  if (this.animFrame < 20)
                     this.animFrame++;
                  else
                     this.transitionRunning[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.transitionRunning[1] = false;
               }
               break;
            case 3:
               if (this.curtainsClosing) {
                  if (this.animFrame < 35)
                     this.animFrame++;
                  else
                     this.transitionRunning[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.transitionRunning[1] = false;
               }
               break;
            case 4:
               if (this.curtainsClosing) {
                  if (this.animFrame < 20)
                     this.animFrame++;
                  else
                     this.transitionRunning[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.transitionRunning[1] = false;
               }
               break;
            }
         }
         // Both effects can run at the same time. The script resumes in state 3 only after the
         // last of them ends.
         if (!this.transitionRunning[0] && !this.transitionRunning[1])
            this.changeState(this.state, (byte) 3);
         return;
      }

      case 73: {
         // State 73 times out after 41 ticks and returns to the action menu, like the other timed
         // message states.
         this.needsRedraw = true;
      	if(++frameTimer>=41){
      		frameTimer=0;
      		changeState( state, (byte) 71);
      	}
      	
         return;
      }
      }
   }

   /**
    * Each setMidlet resets menuSlide to 0 and sets slideBack again, so a reattached screen starts
    * from these values.
    */
   public void setMidlet(DisplayHost display) {
      BattleScreen.app = display;
      this.statusBarSlide = 0;
      this.slideBack = true;
   }

   /**
    * Frees what the map mode holds before another screen takes over: every unit sprite, the
    * sprites of the scene kept in pendingScene, sprite 399, images 7, 9, 19, 22, 28 and 29 and the
    * weather sprite 397. It then asks for a garbage collection.
    */
   public void releaseResources() {
      for (int i = 0; i < units.length; i++)
         Engine.loader.unload(units[i].spriteId);
      // pendingScene is cleared after its object sprites are unloaded, so a second call does not
      // unload them again.
      if (game.pendingScene != null) {
         for (int i = 0; i < game.pendingScene.objects.length; i++)
            Engine.loader.unload(game.pendingScene.objects[i].spriteId);
         game.pendingScene = null;
      }
      // activeScene is dropped as well, and game keeps only its map.
      game.activeScene = null;
      Engine.loader.unload(399);
      int[] ids = { 7, 9, 19, 22, 28, 29 };
      releaseAssets(assets, ids);
      Engine.loader.unload(397);
      System.gc();
   }

   public void transition(byte fromState, byte toState) {

      // The outgoing state's assets are released only when the incoming state is one of these. For
      // any other state the old assets stay loaded, while the new state's own set is still loaded below.
      switch (toState) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 7:
      case 8:
      case 13:
      case 14:
      case 18:
      case 19:
      case 29:
      case 31:
      case 32:
      case 39:
      case 40:
      case 54:
      case 63:
      case 64:
      case 65:
      case 71: {
         unloadState(fromState);
         break;
      }
      default:
         break;
      }

      // Loading always comes after any release, so a set shared by the old and new state is
      // released and then loaded again, never freed after loading.
      loadState(toState);
   }

   /**
    * Each release list here must match the load list for the same state in loadState.
    * Otherwise assets are left loaded or freed before use.
    */
   public void unloadState(byte fromState) {
      switch (fromState) {
      // cgKind picks the same storage that loadState used for cgId. Value 1 uses the
      // cgImages asset table, 2 uses a loader entry, and any other value releases nothing.
      case 68: {
         switch (this.cgKind) {
         case 1: {
            int[] ids = { cgId };
            releaseAssets(cgImages, ids);
            break;
         }
         case 2: {
            Engine.loader.unload(cgId);
            break;
         }
         default:
            break;
         }
      }
         break;
      case 4: {
         // Sprite 395, the ring animation, is released when the ring menu is left for a state that
         // transition unloads for.
         Engine.loader.unload(395);
         break;
      }
      case 5: {

         // sceneSprite is set to -1 after unloading, so a later release of this state does not unload
         // the same id twice.
         Engine.loader.unload(dialog.sceneSprite);
         dialog.sceneSprite = -1;
         break;
      }
      case 7:
      case 8: {
         int[] ids = { 19, 22 };
         releaseAssets(assets, ids);
         break;
      }
      case 13: {
         int[] ids = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, ids);
         break;
      }
      case 14: {
         int[] ids = { 1, 4, 5, 10, 13, 17, 19, 25 };
         releaseAssets(assets, ids);
         break;
      }
      case 18: {
         int[] ids = { 1, 5, 10, 13, 19, 25 };
         releaseAssets(assets, ids);
         break;
      }
      case 19: {
         int[] ids = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, ids);
         break;
      }
      case 31:
      case 32: {
         int[] ids = { 1, 5, 10, 13, 19, 25 };
         releaseAssets(assets, ids);
         break;
      }
      case 30: {
         int[] ids = { 1, 5, 10, 13, 19, 23, 25 };
         releaseAssets(assets, ids);
         break;
      }
      case 39: {
         int[] ids = { 1, 5, 11, 13, 19 };
         releaseAssets(assets, ids);
         break;
      }
      case 40: {
         int[] ids = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, ids);
         break;
      }
      case 55: {
         // The world map's sprite, marker images and marker lists are released together by
         // releaseLayout.
         this.releaseLayout();
         break;
      }
      case 57: {
         int[] ids = { 1, 5, 10, 13, 19 };
         releaseAssets(assets, ids);
         break;
      }
      case 58: {
         int[] ids = { 19 };
         releaseAssets(assets, ids);
         break;
      }
      }
   }

   public void loadState(byte toState) {

      switch (toState) {
      case 68: {
         switch (this.cgKind) {
         case 1: {
            int[] ids = { cgId };
            // The "cg" asset set is used only for cgKind 1.
            loadAssets(cgImages, ids, "cg");
            break;
         }
         case 2: {
            // The path is built from the numeric cgId: cgId 12 loads "/s/12.otr" into loader
            // slot 12. update reads this slot's frame counts while in state 68 with cgKind 2.
            Engine.loader.load("/s/" + cgId + ".otr", cgId);
            break;
         }
         default:
            break;
         }
      }
         break;
      case 4: {
         // Entering the ring loads sprite 395 each time, so update can read its frame counts in
         // state 4.
         Engine.loader.load("/s/395.otr", 395);
         break;
      }
      case 5: {
         // The dialog resource id is 301 plus the scene field of the current area's areaInfo row.
         // A value of 4 gives 305.
         prepareDialog((short) (301 + dialog.areaInfo[dialog.areaIndex][2]));
         // The dialog box holds a single text slot, which the next line fills with the current
         // line.
         this.setMenuSize(1);
         // The current line, lineInArea of the current area, is laid out at a width of 216.
         this.layoutText(dialog.lines[dialog.areaIndex][dialog.lineInArea], 216, 32, 0);
         break;
      }
      case 31:
      case 32: {
         int[] ids = { 1, 5, 10, 13, 19, 25 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 30: {
         int[] ids = { 1, 5, 10, 13, 19, 23, 25 };
         loadAssets(assets, ids, "n");
         break;
      }

      case 18: {
         int[] ids = { 1, 5, 10, 13, 19, 25 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 7:
      case 8: {
         int[] ids = { 19, 22 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 14: {
         int[] ids = { 1, 4, 5, 10, 13, 17, 19, 25 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 13: {
         int[] ids = { 1, 5, 10, 17, 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 19: {
         int[] ids = { 1, 5, 10, 17, 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 40: {
         int[] ids = { 1, 5, 10, 17, 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 39: {
         int[] ids = { 1, 5, 11, 13, 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 55: {
         // setupLayout here pairs with releaseLayout in unloadState for state 55.
         this.setupLayout();
         break;
      }
      case 57: {
         int[] ids = { 1, 5, 10, 13, 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      case 58: {
         int[] ids = { 19 };
         loadAssets(assets, ids, "n");
         break;
      }
      }
   }


    /**
     * Marks an event active and registers one rectangle in eventAreas for each of its area
     * condition rows. An area row is {1, map, tile x, tile y, width, height}.
     */
    public void activate(int index) {
        // activeState 1 marks the event active. tickCounter counts only inactive targets, and
        // deactivate sets it back to 0.
        events[index].activeState = 1;
        // Appending keeps activeIndices in activation order, which advance and deactivate rely on.
        activeIndices.addElement(new Integer(index));
        for (int f = 0; f < events[index].conditions.length; f++) {
            if (events[index].conditions[f][0] == 1) {
                // Tiles become pixels with one tile of margin on each side. A row at tile x 3 with
                // width 2 gives minX 3 * 16 - 16 = 32 and maxX 32 + 2 * 16 + 16 = 80. enterArea
                // tests strictly between the bounds, so x must be from 33 to 79.
                int areaMinX = ((events[index].conditions[f][2] ) * 16) - (16);
                int areaMinY = ((events[index].conditions[f][3] ) * 16) - (16);
                int areaMaxX = areaMinX + (((events[index].conditions[f][4]) * 16)) + (16);
                int areaMaxY = areaMinY + (((events[index].conditions[f][5]) * 16)) + (16);
                // Each record is {map id, minX, minY, maxX, maxY, event index}. focusIndex refers to a
                // position in eventAreas.
                int[] area = {events[index].conditions[f][1], areaMinX, areaMinY, areaMaxX, areaMaxY, index};
                eventAreas.addElement(area);
            }
        }
    }
    /**
     * Tries to start an event: a specific index is tried as an immediate interaction, and a
     * negative index tries every active event in turn.
     */
    public void advance(int index) {
        // The leader stops first, so a fired event or a fallback script starts with the leader
        // standing.
        units[activeUnit].setMotion((byte)0, true);
        if (index < 0) {
            // Each active event is tried in activation order with immediate false, which keeps
            // type 0 rows from counting. The first event that fires ends the loop.
            for (int i = 0; i < activeIndices.size(); i++) {
                if (tryFire(((Integer)activeIndices.elementAt(i)).intValue(), false)) {
                    break;
                }
            }
        } else {
            // An immediate try can also fall back to the faced object's own script inside tryFire.
            tryFire(index, true);
        }
    }
    public void setStage(byte value) {
        eventStage = value;
    }
    /**
     * Counts how many condition rows of the event hold, and fires the event when all of them do by
     * making it the running event at stage 0 in state 1. Returns true only when the event fired.
     */
    private boolean tryFire(int index, boolean immediate) {
        // lastTriedEvent records the last event tried, even when it does not fire.
        lastTriedEvent = (short)index;
        int metCount = 0;

        for (int f = 0; f < events[index].conditions.length; f++) {
            switch ((events[index].conditions[f][0])) {
                // A type 0 row is {0, map id, slot}. It holds only on an immediate try, on that
                // map, while the leader faces the object in that slot.
                case 0:
                    if ((immediate)) {
                        if ((events[index].conditions[f][1] == game.mapId) && (facedObject != null)) {
                            if (events[index].conditions[f][2] == facedObject.slotIndex) {
                                metCount++;
                            }
                        }
                    }
                    break;
                // A type 1 row holds whenever some area is focused. enterArea focuses the area
                // just before advancing its own event.
                case 1:
                    if (focusIndex >= 0) {
                        metCount++;
                        }
                    break;
                // A type 2 row is {2, unit, stat, value} and is tested by checkStat.
                case 2:
                    if (checkStat(events[index].conditions[f][1], events[index].conditions[f][2], events[index].conditions[f][3])) {
                        metCount++;
                    }
                    break;
                // A type 3 row is {3, item id, amount} and is tested by checkItemCount.
                case 3:
                    if (checkItemCount(events[index].conditions[f][1], events[index].conditions[f][2])) {
                        metCount++;
                    }
                    break;
                default:
                    break;
            }
        }
        // The event fires only when every condition row counted. An event with no condition rows always
        // fires. Rows of an unknown type never count, so such an event never fires.
        if (metCount >= events[index].conditions.length) {
           {if ((tutorialLock) && (!GameData.flags[1])) {
                tutorial15Pending = true;
                showTutorial((byte)1);
                focusIndex = -1;
                return false;
            } else {
                // Firing hands the event to update: state 1 calls step, which starts at stage 0
                // with runningEvent.
                runningEvent = (short)index;
                setStage((byte)0);
                changeState(state, (byte)1);
                return true;
            }
           }
        }
        // On an immediate attempt that does not fire, the faced object's own script runs instead,
        // as long as the leader is interacting.
        if (immediate) {
            if (units[activeUnit].interactState >= 1) {
                if (facedObject != null) {
                    runEventScript(objectSlots[facedObject.slotIndex].getScriptId(), objectSlots[facedObject.slotIndex].getPart());
                }
            }
        }
        // focusIndex is cleared only when nothing fired. On a fire it survives until deactivate
        // removes that area from eventAreas.
        if ((focusIndex >= 0)) {
            focusIndex = -1;
        }
        return false;
    }
    /**
     * Applies the event according to its type, ticking the target event of each chosen branch
     * through tickCounter, and leaves in branchIndex the branch whose script stage 3 loads.
     * Returns true when a ticked target is this same event; step stores that in eventRepeats.
     */
    private boolean executeEvent(int index) {
        boolean result = false;

        switch (events[index].type) {
            case 0:
            // Type 0 ticks every branch, so branchIndex ends on the last branch and stage 3 loads
            // that branch's script.
            if (events[index].branches.length > 0) {
                for (int f = 0; f < events[index].branches.length; f++) {
                    branchIndex = (byte)f;
                    if (tickCounter(index, events[index].branches[f][0])) {
                        result = true;
                    }
                }
            }
                break;
            case 1:
                // Type 1 takes the branch picked in the choice box of state 2, then resets the
                // cursor for the next menu.
                branchIndex = (byte)selectedIndex;
                if (tickCounter(index, events[index].branches[selectedIndex][0])) {
                    result = true;
                }
                selectedIndex = 0;
                break;
            case 2:
            // Type 2 pairs check rows with branch rows of the same index: check[f] decides whether
            // branches[f] is ticked. A check row is {0, item, amount} for an item test, or {code,
            // stat, value} for a stat test.
            if (events[index].check.length > 0) {
                for (int f = 0; f < events[index].check.length; f++) {
                    switch (events[index].check[f][0]) {
                    case 0:
                            // Unlike type 3, type 2 ticks the branch of every check that holds,
                            // and the last one sets branchIndex.
                            if ((checkItemCount(events[index].check[f][1], events[index].check[f][2]))) {
                            branchIndex = (byte)f;
                            if (tickCounter(index, events[index].branches[f][0])) {
                                result = true;
                            }
                            }
                        break;
                        default:
                            // Any code other than 0 is a stat check, with code - 1 as the player
                            // index. Code 1 reads units[0].
                            if (checkStat(events[index].check[f][0]-1, events[index].check[f][1], events[index].check[f][2])) {
                                branchIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                            break;
                    }
                }
            }
                break;
            case 3:
            {
                // checks run from the last one down; the first one that holds ends the scan
                boolean met = false;
                for (int f = events[index].check.length - 1; f >= 0; f--) {
                    switch (events[index].check[f][0]) {
                        case 0:
                            if (checkItemCount(events[index].check[f][1], events[index].check[f][2])) {
                                met = true;
                                branchIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                            break;
                        default:
                            if (!checkStat(events[index].check[f][0]-1, events[index].check[f][1], events[index].check[f][2])) {
                                // A failing stat check on an event listed in watchedEvents sets
                                // code1 to 0 and raises watchedTriggered. With watchedEvents at
                                // its initial empty value, nothing happens here.
                                for (int t = 0; t < watchedEvents.length; t++) {
                                    if ((index == watchedEvents[t])) {
                                        code1 = 0;
                                        watchedTriggered = true;
                                    }
                                }
                            } else {
                                met = true;
                                branchIndex = (byte)f;
                                if (tickCounter(index, events[index].branches[f][0])) {
                                    result = true;
                                }
                            }
                    break;
                }
                // Type 3 stops at the first holding check found from the end, so at most one
                // branch is ticked.
                if (met == true) {
                    break;
                }
                }
            }
                break;
            default:
                break;
        }
        return result;
    }
    /**
     * Ends the running event. Unless it repeats, the event becomes inactive, gives up its object
     * slot and focused area, hands the slot to the newest other active event that claims it, and
     * applies its reset requests.
     */
    private void deactivate(int index) {
        // While eventRepeats is set, the event is not torn down and stays in activeIndices. Only the focused area
        // is dropped.
        if (!eventRepeats) {
            // activeState 0 also lets tickCounter count ticks for this event again.
            events[index].activeState = 0;
            int f;
            if ((events[index].slotIndex >= 0)) {
                // Clearing the slot resets the animation only on entities of the slotMapId that
                // the field is on.
                objectSlots[events[index].slotIndex].setEvent(events[index].slotIndex, events[index].slotMapId, (short)-1, (byte)-1);
                if ((game.mapId == events[index].slotMapId)) {
                    for (f = 0; f < game.map.objects.length; f++) {
                        if (game.map.objects[f].slotIndex == events[index].slotIndex) {
                            game.map.objects[f].marker = -1;
                            game.map.objects[f].markerTimer = 0;
                            break;
                        }
                    }
                }
            }
            f = 0;
            while ((f < activeIndices.size())) {
                if ((((Integer)activeIndices.elementAt(f)).intValue() == index)) {
                    activeIndices.removeElementAt(f);
                    // Only the focused area is removed, by its position. Any other area this event
                    // registered stays in eventAreas.
                    if ((focusIndex >= 0)) {
                        eventAreas.removeElementAt(focusIndex);
                        focusIndex = -1;
                    }
                    break;
                }
                f++;
            }
            // The scan runs from the newest active event down. The most recently activated event
            // that shares this slotMapId and slotIndex takes the slot back, with its own slotMarker.
            for (f = activeIndices.size() - (1); f >= 0; f--) {
                int other = ((Integer)activeIndices.elementAt(f)).intValue();
                if ((events[other].slotIndex >= 0)) {
                    if ((events[other].slotMapId == events[index].slotMapId)) {
                        if ((events[other].slotIndex == events[index].slotIndex)) {
                            // slotMarker - 1 is narrowed to a byte, so a slotMarker of 0 gives -1.
                            objectSlots[events[other].slotIndex].setEvent(events[other].slotIndex, events[other].slotMapId, (short)other, (byte)(events[other].slotMarker - 1));
                            if ((game.mapId == events[other].slotMapId)) {
                                for (int t = 0; t < game.map.objects.length; t++) {
                                    if (game.map.objects[t].slotIndex == events[other].slotIndex) {
                                        game.map.objects[t].marker = (byte)(events[other].slotMarker - 1);
                                        game.map.objects[t].markerTimer = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Each reset row sets the script of the slot in column 1 through setScript, with
            // columns 0, 2 and 3. A row whose slot is -1 is skipped.
            for (f = 0; f < events[index].resetRequests.length; f++) {
                if (events[index].resetRequests[f][1] != -1) {
                    objectSlots[events[index].resetRequests[f][1]].setScript(events[index].resetRequests[f][1], events[index].resetRequests[f][0], events[index].resetRequests[f][2], (byte)events[index].resetRequests[f][3]);
                }
            }
        } else {
            focusIndex = -1;
        }
    }
    /**
     * Advances the running event by one stage per call from update in state 1. A stage that loads
     * a script switches to state 3, and runScript brings control back to state 1 or 2 when that
     * script ends, so the next stage follows.
     */
    public void step(int index) {
        switch ((eventStage)) {
          case 0:
          {
            // loadEvent switches to state 3 only when the event has an opening script. Otherwise
            // the state stays 1.
            loadEvent(events[index].scriptId, events[index].scriptPart);
            if ((events[index].type !=1)) {
                setStage((byte)2);
            } else {
                setStage((byte)1);
                  // state is still 1 only when no opening script was loaded. With a script,
                  // runScript builds the same choice box once the script ends, because eventStage
                  // is then 1.
                  if ((state == 1)) {
                        selectedIndex = 0;
                    pageOffset = 0;
                    // The list area uses the same height as the box render draws: with 3 branches,
                    // 3 * 32 + 18 = 114 pixels.
                    setVisibleRows(156, ((events[runningEvent].branches.length * 2) * 16) + 18, 156, 32);
                        setMenuSize(events[runningEvent].branches.length);
                    for (int f = 0; f < events[runningEvent].branches.length; f++) {
                            int target = events[runningEvent].branches[f][0];
                        if ((target < 0 || target == runningEvent)) {
                                // A self-reference uses text 0 of set 9. A negative target -n
                                // uses text n - 1, so -2 shows texts[9][1].
                                layoutText(texts[9][(target == runningEvent) ? 0 : Math.abs(target) - 1], 144, 32, f);
                        } else {
                                layoutText(texts[10][target], 144, 32, f);
                            }
                    }
                    changeState(state, (byte)2);
                }
            }
          }
            break;
        case 1:
        case 2:
            // For a choice event, stage 1 is reached only after the choice, since handleChoiceKey
            // returns to state 1 with selectedIndex on the picked branch.
            eventRepeats = executeEvent(index);
            setStage((byte)3);
            break;
        case 3:
            // When the branch has no script, loadEvent leaves the state at 1, so stage 4 runs on
            // the next tick.
            if (events[index].branches.length > 0) {
                loadEvent(events[index].branches[branchIndex][1], (byte)(events[index].branches[branchIndex][2]));
                branchIndex = 0;
            }
            setStage((byte)4);
            break;
        case 4:
            // deactivate must run before eventRepeats is cleared, because it reads eventRepeats to decide whether
            // to tear the event down.
            deactivate(index);
            eventRepeats = false;
            runningEvent = -1;
            eventStage = -1;
            changeState(state, (byte)0);
            break;
        }
    }
    /**
     * Returns true only for a self-reference. A negative target does nothing. An inactive target
     * collects one tick per call and is activated once ticks reaches ticksNeeded; with ticksNeeded 3 it
     * takes three ticks. A target that is already active is left unchanged.
     */
    private boolean tickCounter(int index, int targetIndex) {
        boolean result = false;

        if (targetIndex < 0) {
            result = false;
        } else if ((targetIndex == index)) {
            result = true;
        } else if (events[targetIndex].activeState == 0) {
            events[targetIndex].ticks++;
            if ((events[targetIndex].ticks >= events[targetIndex].ticksNeeded )) {
                // Activating event 14 arms tutorialLock, which tryFire reads on its next match.
                if (targetIndex == 14) {
                    tutorialLock = true;
                }
                events[targetIndex].ticks = 0;
                activate(targetIndex);
                // A newly active event with an object slot claims that slot, and its marker
                // appears at once on the matching map object if the slot's map is the one loaded.
                // A slotMarker of 0 gives marker -1.
                if (events[targetIndex].slotIndex >= 0) {
                    objectSlots[events[targetIndex].slotIndex].setEvent(events[targetIndex].slotIndex, events[targetIndex].slotMapId, (short)targetIndex, (byte)(events[targetIndex].slotMarker - 1));
                    if (game.mapId == events[targetIndex].slotMapId) {
                        for (int f = 0; f < game.map.objects.length; f++) {
                            if (game.map.objects[f].slotIndex == events[targetIndex].slotIndex) {
                                game.map.objects[f].marker = (byte)(events[targetIndex].slotMarker - 1);
                                game.map.objects[f].markerTimer = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    /**
     * Sums the amounts of every inventory entry with this item id and compares the total with
     * threshold. It reuses the shared inventoryEnum and currentItem fields, and sets currentItem
     * back to null.
     */
    private boolean checkItemCount(int itemId, int threshold) {
        boolean result = false;

        // Entries are summed, so stacks of 3 and 4 pass a threshold of 6 with a total of 7. A
        // threshold of 0 passes with any inventory.
        if (inventory.size() != 0) {
            int totalAmount = 0;
            inventoryEnum = inventory.elements();
            while (inventoryEnum.hasMoreElements()) {
                currentItem = (Target)inventoryEnum.nextElement();
                if (itemId == currentItem.id) {
                    totalAmount += currentItem.amount;
                }
            }
            currentItem = null;
            if (totalAmount >= threshold) {
                result = true;
            }
        } else if (threshold == 0) {
                result = true;
                }

        return result;
    }
    /**
     * Compares one stat of units[unitIndex] with requiredValue. Stat 0, health, must be exactly
     * equal; stats 1 to 14 must be at least the value; any other stat number fails.
     */
    private boolean checkStat(int unitIndex, int stat, int requiredValue) {
        boolean result = false;
        switch (stat) {
        // Health uses equality, so {stat 0, value 0} holds only for a unit whose hp is exactly 0.
        case 0:
            if (units[unitIndex].hp == requiredValue) {
                result = true;
            }
            break;
        case 1:
            if (units[unitIndex].level >= requiredValue) {
                result = true;
            }
            break;
        case 2:
            if (units[unitIndex].kills >= requiredValue) {
                result = true;
            }
            break;
        case 3:
            if (units[unitIndex].attack >= requiredValue) {
                result = true;
            }
            break;
        case 4:
            if (units[unitIndex].dex >= requiredValue) {
                result = true;
            }
            break;
        case 5:
            if (units[unitIndex].agility >= requiredValue) {
                result = true;
            }
            break;
        case 6:
            if (units[unitIndex].magic >= requiredValue) {
                result = true;
            }
            break;
        case 7:
            if (units[unitIndex].magicDefense >= requiredValue) {
                result = true;
            }
            break;
        case 8:
            if (units[unitIndex].luck >= requiredValue) {
                result = true;
            }
            break;
        case 9:
            if (units[unitIndex].defense >= requiredValue) {
                result = true;
            }
            break;
        case 10:
            if (units[unitIndex].deaths >= requiredValue) {
                result = true;
            }
            break;
        case 11:
            // Gold, steps and turns are read from Counters statics and ignore unitIndex.
            if (Counters.gold >= requiredValue) {
                result = true;
            }
            break;
        case 12:
            if (Counters.steps >= requiredValue) {
                result = true;
            }
            break;
        case 13:
            if (Counters.turns >= requiredValue) {
                result = true;
            }
            break;
        case 14:
            if (units[unitIndex].spd >= requiredValue) {
                result = true;
            }
            break;
        default:
            break;
        }
        return result;
    }
    /**
     * Splits the active events whose state is 1 into typeZeroIndices (stateType 0) and questEvents
     * (stateType 1), keeping activation order. The first pass counts so each array is allocated at
     * its exact size.
     */
    private void splitActiveIndices() {
        int f;
        int typeZeroCount = 0;
        int questCount = 0;
        for (f = 0; f < activeIndices.size(); f++) {
            int index = ((Integer)activeIndices.elementAt(f)).intValue();
            if (events[index].stateType == 0 && events[index].state == 1) {
                typeZeroCount++;
            } else if (events[index].stateType == 1 && events[index].state == 1) {
                questCount++;
                }
            }

        // Both arrays are replaced on every call, so code holding the old arrays keeps stale
        // copies, and an empty category gives a length-0 array, not null.
        typeZeroIndices = new short[typeZeroCount];
        questEvents = new short[questCount];
        typeZeroCount = 0;
        questCount = 0;

        for (f = 0; f < activeIndices.size(); f++) {
            int index = ((Integer)activeIndices.elementAt(f)).intValue();
            // The second pass repeats the conditions of the first, so the counters never run past
            // the arrays sized there.
            if (events[index].stateType == 0 && events[index].state == 1 && typeZeroIndices.length > 0) {
                typeZeroIndices[typeZeroCount] = (short)index;
                typeZeroCount++;
            } else if (events[index].stateType == 1 && events[index].state == 1 && questEvents.length > 0) {
                questEvents[questCount] = (short)index;
                questCount++;
            }
        }
    }
    public void loadEvent(short scriptId, byte part) {
        // -1 in either part means the branch has no script, and the state is left as it is.
        if (scriptId == -1 || part == -1) {
        return;
        }
        // commandIndex is 0 here: it starts at 0 and resetSession sets it back to 0 whenever
        // runScript sees a script finish.
        parseEvents(scriptId, part);
        // Each new script starts with a single-command group.
        clusterSize = 1;
        clustering = false;
        changeState(state, (byte)3);
    }
    /**
     * Turns the bytes of one script into ScriptCommand records, reading each opcode's fields in
     * the order that opcode defines.
     */
    private void parseEvents(short scriptId, byte part) {
        readEventData(scriptId, part);
        // All reads come from the in-memory copy in scriptBytes, so the resource file is already
        // closed by the time parsing starts.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(scriptBytes));
        Vector parsedCommands = new Vector();
        int totalBytesRead = 0;
        try {
            // each record: opcode, parallel flag, then the opcode's own fields
            while (totalBytesRead < scriptBytes.length) {
                ScriptCommand cmd = new ScriptCommand();
                // Every record begins with the same 3-byte header: a short opcode and a boolean
                // that lets it run together with the record before it.
                cmd.type = dis.readShort();
                cmd.parallel = dis.readBoolean();
                switch ((cmd.type)) {
                    case 0:
                        cmd.targetKind = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.direction = dis.readByte();
                        cmd.moveMode = dis.readByte();
                        cmd.animId = dis.readByte();
                        cmd.duration = dis.readShort();
                        cmd.animMode = dis.readByte();
                        cmd.endMode = dis.readByte();
                        cmd.action = dis.readByte();
                    break;
                    case 1:
                        cmd.targetKind = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.tileX = dis.readShort();
                        cmd.tileY = dis.readShort();
                        cmd.direction = dis.readByte();
                        cmd.action = dis.readByte();
                        break;
                    case 2:
                        cmd.targetKind = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.tileX = dis.readShort();
                        cmd.tileY = dis.readShort();
                        cmd.animId = dis.readByte();
                        cmd.duration = dis.readShort();
                        cmd.animMode = dis.readByte();
                        cmd.endMode = dis.readByte();
                        cmd.persistent = dis.readBoolean();
                        break;
                    case 3:
                        cmd.targetKind = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.persistent = dis.readBoolean();
                        break;
                    case 4:
                        // Opcode 4 always carries three member ids, and negative ids mark empty
                        // places.
                        cmd.memberIds[0] = dis.readShort();
                        cmd.memberIds[1] = dis.readShort();
                        cmd.memberIds[2] = dis.readShort();
                        break;
                    // Opcode 5 is one of the shortest records: the 3-byte header plus one short,
                    // so GameData.commandSizes[5] must be 5.
                    case 5:
                        cmd.targetId = dis.readShort();
                        break;
                    case 6:
                        cmd.targetId = dis.readShort();
                        break;
                    case 7:
                        cmd.targetId = dis.readShort();
                        cmd.ailment = dis.readByte();
                        break;
                    case 8:
                        cmd.dialogId = dis.readShort();
                        cmd.dialogFile = dis.readByte();
                        break;
                    case 9:
                        cmd.dialogId = dis.readShort();
                        cmd.dialogFile = dis.readByte();
                        cmd.cgKind = dis.readByte();
                        cmd.cgId = dis.readShort();
                        cmd.frameLimit = dis.readShort();
                        break;
                    case 10:
                        cmd.dialogId = dis.readShort();
                        cmd.dialogFile = dis.readByte();
                        break;
                    case 11:
                        cmd.scrollDirection = dis.readByte();
                        cmd.speed = dis.readByte();
                        cmd.repeatCount = dis.readShort();
                        break;
                    case 12:
                        // Opcode 12 carries a fixed encounter, which executeCommand passes to
                        // spawnUnits with ordered set to true.
                        cmd.boardCount = dis.readByte();
                        // These read monsterIds.length values. The record size must
                        // match the array length.
                        for (int i = 0; i < cmd.monsterIds.length; i++) {
                            cmd.monsterIds[i] = dis.readShort();
                        }
                        cmd.spawnType = dis.readShort();
                        cmd.dialogId = dis.readShort();
                        cmd.dialogFile = dis.readByte();
                        break;
                    case 13:
                        cmd.mapSection = dis.readShort();
                        cmd.mapId = dis.readShort();
                        cmd.tileX = dis.readShort();
                        cmd.tileY = dis.readShort();
                        cmd.direction = dis.readByte();
                        break;
                    case 14:
                        cmd.overlayAlt = dis.readBoolean();
                        cmd.overlay = dis.readByte();
                        cmd.overlayValue = dis.readByte();
                        cmd.duration = dis.readShort();
                        cmd.mapId = dis.readShort();
                        break;
                    case 15:
                        cmd.effectSprite = dis.readShort();
                        cmd.effectTileX = dis.readShort();
                        cmd.effectTileY = dis.readShort();
                        cmd.animId = dis.readByte();
                        cmd.duration = dis.readShort();
                        cmd.animMode = dis.readByte();
                        break;
                    case 16:
                        cmd.menuMode = dis.readByte();
                        cmd.shopIndex = dis.readByte();
                        break;
                    case 17:
                        cmd.flag = dis.readByte();
                        cmd.kind = dis.readByte();
                        cmd.amount = dis.readInt();
                        cmd.param = dis.readShort();
                        break;
                    case 18:
                        cmd.kind = dis.readByte();
                        cmd.param = dis.readByte();
                        cmd.mapId = dis.readShort();
                        break;
                    case 21:
                        cmd.targetKind = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.balloon = dis.readByte();
                        cmd.duration = dis.readShort();
                        break;
                    case 22:
                        cmd.flag = dis.readByte();
                        cmd.targetId = dis.readShort();
                        cmd.param = dis.readShort();
                        cmd.amount = dis.readInt();
                        break;
                    case 23:
                        cmd.enable = dis.readBoolean();
                        break;
                    case 24:
                        cmd.effectSprite = dis.readShort();
                        cmd.effectTileX = dis.readShort();
                        cmd.effectTileY = dis.readShort();
                        cmd.animId = dis.readByte();
                        cmd.duration = dis.readShort();
                        cmd.animMode = dis.readByte();
                        break;
                    case 25:
                        cmd.targetId = dis.readShort();
                        for (int f = 0; f < cmd.monsterIds.length; f++) {
                            cmd.monsterIds[f] = dis.readShort();
                        }
                        cmd.boardCount = dis.readByte();
                        break;
                    case 26:
                        cmd.tileX = dis.readShort();
                        cmd.tileY = dis.readShort();
                        cmd.speed = dis.readByte();
                        break;
                    case 27:
                        cmd.flag = dis.readByte();
                        cmd.bannerMode = dis.readByte();
                        cmd.bannerSpeed = dis.readByte();
                        break;
                    case 28:
                        cmd.variableIndex = dis.readByte();
                        cmd.variableValue = dis.readBoolean();
                        break;
                    case 29:
                        cmd.fadeDirection = dis.readByte();
                        cmd.fadeStyle = dis.readByte();
                        break;
                    case 30:
                        cmd.flag = dis.readByte();
                        cmd.kind = dis.readByte();
                        break;
                }
                // The loop stops on the byte count from GameData.commandSizes, not on what was
                // actually read. Each table entry must equal the full record length for its
                // opcode, including the 3-byte opcode and parallel-flag header. Otherwise later records are
                // read misaligned, or the stream runs out and the exception below ends the parse.
                totalBytesRead += GameData.commandSizes[cmd.type];
                parsedCommands.addElement(cmd);
            }
            dis.close();
            dis = null;
            // commands is replaced only after a complete parse. On an exception it keeps its
            // earlier value.
            commands = new ScriptCommand[parsedCommands.size()];
            for (int i = 0; i < commands.length; i++) {
                commands[i] = (ScriptCommand)parsedCommands.elementAt(i);
            }
            parsedCommands.removeAllElements();
            parsedCommands = null;
        } catch (Exception e) {
            dis = null;
        } finally {
            // scriptBytes is dropped in every case, so each parse reads a fresh copy through
            // readEventData.
            scriptBytes = null;
        }
    }
    /**
     * Finds the script in the index at the start of /bin/event<part>.bin and reads its bytes into
     * scriptBytes. Index entries are 10 bytes: a short id, an int size and an int offset.
     */
    private void readEventData(short scriptId, byte part) {
        // The part number picks the file, so part 2 reads /bin/event2.bin.
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream( "/bin/event" + part + ".bin"));
        try {
            // index table: entry count, then per entry the script id, data size and data offset
            short count = dis.readShort();
            for (int i = 0; i < count; i++) {
                short entryId = dis.readShort();
                if (scriptId == entryId) {
                    int eventSize = dis.readInt();
                    int offset = dis.readInt();
                    scriptBytes = new byte[eventSize];
                    // The offset is skipped from the position just after the matched entry, so it
                    // counts from there, not from the start of the file.
                    dis.skip(offset);
                    break;
                } else {
                    dis.skip(8);
                }
            }
            // readFully needs scriptBytes to have been allocated by a matching entry.
            dis.readFully(scriptBytes);
            dis.close();
            dis = null;
        } catch (Exception e) {
            dis = null;
        }
    }
  public boolean scriptRunning;
  public boolean scriptPaused;
  public byte scriptStep;
  public byte targetSlot = -1;

  // Runs one step of a script command; sets done once the command has completed.
  private void executeCommand(ScriptCommand command) {
    Actor actor = null;
    switch (command.type) {
      // Opcode 0 animates a unit or map object in place or walking. targetKind 0 takes
      // units[targetId]; any other kind takes the first map object whose npcId matches. With no
      // match the command ends at once.
      case 0:
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.objects.length; ++i) {
            if (game.map.objects[i].npcId == command.targetId) {
              actor = game.map.objects[i];
              break;
            }
          }
        }
        else {
          actor = units[command.targetId];
        }
        if (actor != null) {
          // repeatCount -1 marks an actor with no running command, so only the first call copies
          // the duration into it.
          if (actor.repeatCount == -1) {
            actor.repeatCount = command.duration;
          }
          actor.endMode = command.endMode;
          actor.setAction(command.action, false);
          actor.setDirection(command.direction);
          // Standing in place, the command ends when the repeats run out at frame 0, or at once
          // when the duration was -1.
          if (command.moveMode == 0) {
            actor.setMotion( (byte) 0, false);
            if (actor.repeatCount == 0 && actor.frame == 0) {
              command.done = true;
            }
            else if (actor.repeatCount == -1) {
              command.done = true;
            }
          }
          else {
            // In walking mode the actor is put into motion the first time and restarted on each
            // later call.
            if (actor.motionState != 1) {
              actor.setMotion( (byte) 1, false);
            }
            else {
              actor.restartMotion();
            }
          }
          // On completion the actor returns to its idle action and repeatCount to -1. endMode 0
          // clears the animation; any other value holds the last frame, so an 8-frame animation
          // stays on frame 7.
          if (command.done) {
            actor.setAction(actor.idleAction, false);
            actor.repeatCount = -1;
            if (actor.endMode == 0) {
              actor.setAnimation( (byte) -1, (byte) -1);
            }
            else {
              actor.setAnimation(command.animId, command.animMode);
              actor.frame = Engine.loader.frameCount(actor.spriteId,
                                                                actor.animId) -
                  1;
            }
          }
          else {
            actor.setAnimation(command.animId, command.animMode);
          }
        }
        else {
          command.done = true;
        }
        break;
      // Opcode 1 walks the actor to a tile along a computed path, then faces command.direction.
      case 1:
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.objects.length; ++i) {
            if (game.map.objects[i].npcId == command.targetId) {
              actor = game.map.objects[i];
              break;
            }
          }
        }
        else {
          actor = units[command.targetId];
        }
        if (actor != null) {
          if (actor.path == null) {
            // The path is computed only while the actor stands exactly on its tile, so for tile
            // (3, 4) it must be at pixel (48, 64). An actor between tiles waits until it arrives.
            if (actor.isAtPixel(actor.tileX * 16, actor.tileY * 16)) {
              actor.setAction(command.action, false);
              actor.computePathTo(command.tileX, command.tileY);
              actor.beginPath();
              actor.setMotion( (byte) 1, true);
            }
          }
          else {
            // The command ends when pathIndex has passed the last path step. The path is dropped
            // so a later walk computes a new one.
            if (actor.pathIndex >= actor.path.length) {
              actor.setAction(actor.idleAction, false);
              actor.setDirection(command.direction);
              actor.setMotion( (byte) 0, true);
              actor.path = null;
              command.done = true;
              return;
            }
            // Column 2 of each path step is the direction to face while moving along it.
            actor.setDirection( (byte) actor.path[actor.pathIndex][2]);
            actor.setAnimation( (byte) -1, (byte) -1);
            actor.followPath();
          }
        }
        else {
          command.done = true;
        }
        break;
      case 2:
        if (command.targetKind != 0) {
          // NPC visibility lives in Buffer.enabled, so it is set even when the NPC is not on the current
          // map. Placement then needs the NPC to be found there.
          Buffer.enabled[command.targetId] = true;
          if (command.persistent) {
            Buffer.locked[command.targetId] = true;
          }
          else {
            Buffer.locked[command.targetId] = false;
          }
          for (int i = 0; i < game.map.objects.length; ++i) {
            if (game.map.objects[i].npcId == command.targetId) {
              actor = game.map.objects[i];
              break;
            }
          }
        }
        else {
          // Showing a party unit loads its sprite only when it is not already in the party, since
          // party members keep theirs loaded.
          if (!units[command.targetId].visible) {
            if (!units[command.targetId].inParty) {
              Engine.loader.load("/s/" + units[command.targetId].spriteId + ".otr", units[command.targetId].spriteId);
            }
            units[command.targetId].visible = true;

          }
          actor = units[command.targetId];
          // A tile of -1 only shows the unit, without placing or animating it.
          if (command.tileX == -1 || command.tileY == -1) {
            command.done = true;
            return;
          }
        }
        // Placement and animation then follow the same rules as opcode 0 standing in place.
        if (actor != null) {
          actor.placeAtTile(command.tileX, command.tileY);
          if (actor.repeatCount == -1) {
            actor.repeatCount = command.duration;
          }
          actor.endMode = command.endMode;
          if (actor.repeatCount == 0 && actor.frame == 0) {

            command.done = true;
          }
          else if (actor.repeatCount == -1) {

            command.done = true;
          }
          if (command.done) {
            actor.repeatCount = -1;
            if (actor.endMode == 0) {
              actor.setAnimation( (byte) -1, (byte) -1);
            }
            else {
              actor.setAnimation(command.animId, command.animMode);
              actor.frame = Engine.loader.frameCount(actor.spriteId,
                                                                actor.animId) -
                  1;
            }

          }
          else {
            actor.setAnimation(command.animId, command.animMode);
          }
        }
        else {
          command.done = true;
        }
        break;
      // Opcode 3 hides a unit, unloading its sprite unless it is in the party, or disables an NPC
      // and sets whether that is locked.
      case 3:
        if (command.targetKind == 0) {
          if (units[command.targetId].visible) {
            if (!units[command.targetId].inParty) {
              Engine.loader.unload(units[command.targetId].spriteId);
            }
            units[command.targetId].visible = false;
          }
        }
        else {
          Buffer.enabled[command.targetId] = false;
          if (command.persistent) {
            Buffer.locked[command.targetId] = true;
          }
          else {
            Buffer.locked[command.targetId] = false;
          }
        }
        command.done = true;
        break;
      case 4:
        // The leader's place is saved before partyOrder changes, so every member of the new order
        // stands where the old leader stood.
        short[] leaderPos = new short[5];
        leaderPos[0] = units[activeUnit].tileX;
        leaderPos[1] = units[activeUnit].tileY;
        leaderPos[2] = units[activeUnit].pixelX;
        leaderPos[3] = units[activeUnit].pixelY;
        leaderPos[4] = units[activeUnit].direction;
        int filled = 0;
        // Members are copied in command order, skipping negative ids, until partySize places are
        // filled. The first becomes activeUnit.
        for (int i = 0; i < command.memberIds.length; ++i) {
          if (command.memberIds[i] >= 0) {
            partyOrder[filled] = command.memberIds[i];
            ++filled;
            if (filled >= partySize) {
              break;
            }
          }
        }
        activeUnit = partyOrder[0];
        units[activeUnit].targetIndex = -1;
        if (!units[activeUnit].visible) {
          units[activeUnit].visible = true;
        }
        // Every member is stopped on the same tile with the leader's direction.
        for (int i = 0; i < partySize; ++i) {
          units[partyOrder[i]].tileX = leaderPos[0];
          units[partyOrder[i]].tileY = leaderPos[1];
          units[partyOrder[i]].pixelX = leaderPos[2];
          units[partyOrder[i]].pixelY = leaderPos[3];
          units[partyOrder[i]].setDirection( (byte) leaderPos[4]);
          units[partyOrder[i]].setMotion( (byte) 0, true);
          units[partyOrder[i]].refreshPosition();
        }
        command.done = true;
        break;
      case 5:
        // Opcode 5 adds a unit at the end of partyOrder; a unit already in the party is ignored.
        // Its sprite is loaded unless it is visible already.
        if (!units[command.targetId].inParty) {
          partyOrder[partySize] = command.targetId;
          units[partyOrder[partySize]].following = true;
          units[partyOrder[partySize]].inParty = true;
          if (!units[partyOrder[partySize]].visible) {
            Engine.loader.load("/s/" + units[partyOrder[partySize]].spriteId + ".otr", units[partyOrder[partySize]].spriteId);
          }
          // The newcomer takes the follow slot of the member before it when that slot is set;
          // otherwise it stands on that member.
          if (units[partyOrder[partySize - 1]].followSlots[units[partyOrder[partySize - 1]].followSlotIndex][1] != -1) {
            units[partyOrder[partySize]].pixelX =
                units[partyOrder[partySize - 1]].followSlots[units[partyOrder[partySize - 1]].followSlotIndex][1];
            units[partyOrder[partySize]].pixelY =
                units[partyOrder[partySize - 1]].followSlots[units[partyOrder[partySize - 1]].followSlotIndex][2];
            units[partyOrder[partySize]].setDirection( (byte) units[partyOrder[partySize - 1]].followSlots[units[
                                  partyOrder[partySize - 1]].followSlotIndex][0]);
            // Tiles come from pixels by division by 16, so pixel 100 gives tile 6.
            units[partyOrder[partySize]].tileX = (short) (units[partyOrder[partySize]].pixelX / 16);
            units[partyOrder[partySize]].tileY = (short) (units[partyOrder[partySize]].pixelY / 16);
          }
          else {
            units[partyOrder[partySize]].tileX = units[partyOrder[partySize - 1]].tileX;
            units[partyOrder[partySize]].tileY = units[partyOrder[partySize - 1]].tileY;
            units[partyOrder[partySize]].pixelX = units[partyOrder[partySize - 1]].pixelX;
            units[partyOrder[partySize]].pixelY = units[partyOrder[partySize - 1]].pixelY;
            units[partyOrder[partySize]].setDirection(units[partyOrder[partySize - 1]].direction);
          }
          units[partyOrder[partySize]].setMotion( (byte) 0, true);
          ++partySize;
          ++followerCount;

        }
        command.done = true;
        break;
      case 6:
        // Opcode 6 removes a unit from the party and closes the gap: removing b from [a, b, c]
        // gives [a, c] with partySize 2.
        for (int i = 0; i < partySize; ++i) {
          if (partyOrder[i] == command.targetId) {
            units[partyOrder[i]].refreshPosition();
            units[partyOrder[i]].following = false;
            units[partyOrder[i]].inParty = false;
            if (!units[partyOrder[i]].visible) {
              Engine.loader.unload(units[partyOrder[i]].spriteId);
            }
            --followerCount;
            if (i < partySize - 1) {
              for (int j = i; j < partySize - 1; ++j) {
                partyOrder[j] = partyOrder[j + 1];
              }
            }
            --partySize;
            break;
          }
        }
        // The leader is always reset to the first member, which changes it when the old leader was
        // removed.
        activeUnit = partyOrder[0];
        command.done = true;
        break;
      case 7:
        units[command.targetId].ailment = command.ailment;
        // Ailment 5 also stops the unit from moving. Every ailment set here lasts 5 turns with
        // chance 100.
        switch (units[command.targetId].ailment) {
          case 5:
            units[command.targetId].canMove = false;
            break;
          default:
            break;
        }
        units[command.targetId].ailmentTurns = 5;
        units[command.targetId].ailmentChance = 100;
        command.done = true;
        break;
      case 8:
        // Opcode 8 opens the dialog box of state 5. The script resumes in state 3 when
        // advanceEventText finishes the dialog.
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        resetText();
        changeState(state, (byte) 5);
        command.done = true;
        break;
      case 9:
        // Opcode 9 opens the cutscene of state 68 with the given picture or animation and its
        // auto-advance limit.
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        cgKind = command.cgKind;
        cgId = command.cgId;
        frameLimit = command.frameLimit;
        // A cutscene always opens on animation entry 0, frame 0 and hold count 0.
        sequenceIndex = 0;
        sequenceTick = 0;
        holdCounter = 0;
        changeState(state, (byte) 68);
        command.done = true;
        break;
      case 10:
        // Opcode 10 shows the dialog as a page in state 67, which finishEvent closes.
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        changeState(state, (byte) 67);
        command.done = true;
        break;
      case 11:
        // Opcode 11 scrolls the camera repeatCount steps of speed pixels. A repeat count of 0 or
        // less ends the command at once.
        if (command.repeatCount <= 0) {
          command.done = true;
          break;
        }
        else if (command.speed <= 0) {
          // A speed of 0 or less only waits: one repeat is used per tick without moving.
          --command.repeatCount;
          if (command.repeatCount <= 0) {
            command.done = true;
          }
          break;
        }
        // The first call copies the camera and sets the distance left, speed times repeats, so
        // speed 4 with 3 repeats covers 12 pixels.
        if (command.firstRun) {
          command.cameraX = Counters.cameraX;
          command.cameraY = Counters.cameraY;
          command.stepSpeed = command.speed;
          command.remaining = (short) (command.stepSpeed * command.repeatCount);
          command.firstRun = false;
        }
        if (command.remaining <= 0) {
          command.done = true;
          return;
        }

        // Within the last two steps the speed halves each tick, rounding up. With a direction step
        // of 1, 12 pixels at speed 4 go as 4, 2, 1, 1, 1, 1, 1, 1.
        if (command.remaining <= command.speed * 2) {
          command.stepSpeed -= command.stepSpeed / 2;
        }
        // Directions 0 and 2 move the camera vertically and 1 and 3 horizontally. The shared
        // camera is written only while the new value stays inside the map.
        switch (command.scrollDirection) {
          case 0:
          case 2:
            command.cameraY += command.stepSpeed * GameData.dirY[command.scrollDirection];
            if (command.cameraY >= 0 && command.cameraY <= game.map.height - 320) {
              Counters.cameraY = command.cameraY;
            }
            command.remaining -= Math.abs(command.stepSpeed * GameData.dirY[command.scrollDirection]);
            break;
          case 1:
          case 3:
            command.cameraX += command.stepSpeed * GameData.dirX[command.scrollDirection];
            if (command.cameraX >= 0 && command.cameraX <= game.map.width - 240) {
              Counters.cameraX = command.cameraX;
            }
            command.remaining -= Math.abs(command.stepSpeed * GameData.dirX[command.scrollDirection]);
            break;
        }
        break;
      case 12:
        // Opcode 12 starts a fixed encounter, and spawnUnits moves to state 6.
        spawnUnits(true, command.spawnType, command.dialogId,
                   command.dialogFile, command.boardCount, command.monsterIds);
        command.done = true;
        break;
      case 13:
        // Opcode 13 loads another map, puts every member on the given tile, centres the camera on
        // the leader and starts app.field with mode 3.
        changeMap(command.mapSection, command.mapId);
        for (int i = 0; i < partySize; i++) {
          units[partyOrder[i]].placeAt(command.tileX, command.tileY, command.direction);
        }
        units[activeUnit].targetIndex = -1;
        units[activeUnit].centreCamera(game.map);
        app.screens.start(this, app.field, (byte) 3);
        command.done = true;
        break;
      case 14:
        // An overlay value of (alt ? 7 : 0) + overlay is stored; values of 7 or more also shake
        // the screen in refreshView. Alt with overlay 4 gives 11: a shake plus the mirrored image
        // of mode 4.
        short effectMapId = (command.mapId == -1) ? game.mapId : command.mapId;
        // An effectTimer of -1 means no overlay is running. The first call applies the overlay and
        // stores the duration there.
        if (effectTimer == -1) {
          GameData.mapTable[effectMapId][5] = (byte) ( (command.overlayAlt ? 7 : 0) + command.overlay);
          // Overlays 5 and 6 take a value in slot 6. Overlay 4 needs image 28, which is loaded
          // only when the change applies to the current map.
          if ( (GameData.mapTable[effectMapId][5] % 7) >= 5) {
            GameData.mapTable[effectMapId][6] = command.overlayValue;
          }
          else if ( (GameData.mapTable[effectMapId][5] % 7) >= 4) {
            if (effectMapId == game.mapId) {
              int night [] = {
                  28};
              loadAssets(assets, night, "n");
            }
          }
          // A duration of -1 leaves the overlay set and ends the command at once. Otherwise the
          // command holds until effectTimer reaches 0, and then the overlay is cleared.
          effectTimer = command.duration;
          if (effectTimer == -1) {
            command.done = true;
            return;
          }
        }
        // effectTimer is counted down by refreshView once per frame, so the overlay lasts duration
        // frames.
        if (effectTimer == 0) {
          command.done = true;
        }
        if (command.done) {
          GameData.mapTable[effectMapId][5] = 0;
          effectTimer = -1;
        }
        break;
      case 15:
        // Opcode 15 starts a background effect on its first call and then waits until the effect's
        // duration reaches 0.
        if (!command.started) {
          Effect effect = new Effect();
          // The id is the index of this command in commands, since runCommands executes
          // commands[commandIndex + clusterSize - 1].
          effect.id = (short) (commandIndex + clusterSize - 1);
          this.backEffects.addElement(effect);
          // Effect tiles become pixels by shifting 4 bits, so tile 5 gives 80.
          effect.x = (short) (command.effectTileX << 4);
          effect.y = (short) (command.effectTileY << 4);
          effect.spriteId = command.effectSprite;
          effect.animId = command.animId;
          effect.duration = command.duration;
          effect.animMode = command.animMode;
          Engine.loader.load("/s/" + effect.spriteId + ".otr", effect.spriteId);
          effect.active = true;
          command.started = true;
        }
        // The matching effect is found by that same index, so several effects can run at once
        // within one cluster.
        for (int i = 0; i < this.backEffects.size(); i++) {
          Effect effect = (Effect) this.backEffects.elementAt(i);
          if ( (commandIndex + clusterSize - 1) == effect.id) {
            if (effect.duration == 0) {
              command.done = true;
            }
            if (command.done) {
              effect.active = false;
            }
            break;
          }
        }
        break;
      case 16:
        // Opcode 16 opens the shop, the combining menu or the level list.
        menuMode = command.menuMode;
        shopIndex = command.shopIndex;
        // exitState keeps the state the script was running in, so leaving the menu with -7 returns
        // there and the script goes on.
        exitState = state;
        switch (menuMode) {
          case 0:
            page = 0;
            changeState(state, (byte) 29);
            break;
          case 1:
            // Combining starts with no ingredients chosen and the cursor on the first row.
            actionState = 0;
            for (int i = 0; i < selectedTargets.length; i++) {
              selectedTargets[i] = null;
            }
            activeTarget = null;
            setMenuSize(1);
            changeState(state, (byte) 30);
            break;
          case 2:
            // The level list shows five rows of 16 pixels in an 88-pixel area.
            setMenuSize(1);
            setVisibleRows(156, 88, 156, 16);

            buildLevelList();
            selectedIndex = 0;
            pageOffset = 0;

            changeState(state, (byte) 58);
            break;
        }
        command.done = true;
        break;
      case 17:
        // Opcode 17 changes gold (kind 0), items (1) or coins (2). Flag 0 takes and anything else
        // gives.
        switch (command.kind) {
          case 0:
            // Taking never drops below 0, so taking 80 from 50 gold leaves 0.
            if (command.flag == 0) {
              Counters.gold = (Counters.gold - command.amount) <
                  0 ? 0 : Counters.gold - command.amount;
            }
            else {
              Counters.gold += command.amount;
            }
            break;
          case 1:
            if (command.flag == 0) {
              // Items move one at a time, so an amount of 3 calls removeItem or addItem three
              // times.
              for (int i = 0; i < command.amount; i++) {
                removeItem(command.param);
              }
            }
            else {
              for (int i = 0; i < command.amount; i++) {
                addItem(command.param);
              }
            }
            break;
          case 2:
            if (command.flag == 0) {
              Counters.coins = (short) (Counters.coins -
                                     command.amount < 0 ? 0 : Counters.coins -
                                     command.amount);
            }
            else {
              Counters.coins += command.amount;
            }
            break;
        }
        command.done = true;
        break;
      case 18:
        short targetMapId = (command.mapId == -1) ? game.mapId : command.mapId;
        // kind 0 changes the music, restarting it only if the track differs and music is enabled;
        // any other kind changes the weather.
        if (command.kind == 0) {
          if (GameData.mapTable[targetMapId][2] != command.param) {
            GameData.mapTable[targetMapId][2] = (byte) command.param;
            if (musicEnabled) {
              musicTrack = GameData.mapTable[targetMapId][2];
              playMusic(musicTrack, -1);
            }
          }
        }
        else {
          if (GameData.mapTable[targetMapId][1] !=
              command.param) {
            // Every weather resource, sprite 397 and images 7, 9 and 29, is released before the new
            // one is loaded, so switching never leaves two loaded.
            Engine.loader.unload(397);
            int weatherImages [] = {
                7, 9, 29};
            releaseAssets(assets, weatherImages);
            GameData.mapTable[targetMapId][1] = (byte) command.param;
            // Opcode 18 with a kind other than 0 loads the weather resource that matches the
            // current map's row after the change.
            switch (GameData.mapTable[game.mapId][1]) {
              case 1:
                Engine.loader.load("/s/" + 397 + ".otr", 397);
                break;
              case 2:
                int snow [] = {
                    7};
                loadAssets(assets, snow, "n");
                break;
              case 3:
                int rain [] = {
                    9};
                loadAssets(assets, rain, "n");
                break;
              case 4:
                int fireflies [] = {
                    29};
                loadAssets(assets, fireflies, "n");
                break;
            }
          }
        }
        command.done = true;
        break;
      case 19:
        for (int i = 0; i < partySize; i++) {
          // Only members below the level cap in constants[21] gain a level.
          if (units[partyOrder[i]].level < GameData.constants[21]) {
            units[partyOrder[i]].levelUp();
          }
        }
        command.done = true;
        break;
      case 20:
        // Opcode 20 starts the ending: music 0, a fade from 0 to white, and state 66. update does
        // not call runScript in state 66, so the rest of the script never runs.
        playMusic(0, -1);
        backgroundColor = 0;
        fader.start(0, 0xFFFFFF);
        changeState(state, (byte) 66);
        command.done = true;
        break;
      case 21:
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.objects.length; ++i) {
            if (game.map.objects[i].npcId == command.targetId) {
              actor = game.map.objects[i];
              break;
            }
          }
        }
        else {
          actor = units[command.targetId];
        }
        if (actor != null) {
          // The balloon shown is command.balloon - 1, so a value of 0 shows balloon -1.
          actor.balloon = (byte) (command.balloon - 1);
          // balloonTime -1 marks no running balloon. A duration of -1 leaves the balloon up and
          // ends the command at once.
          if (actor.balloonTime == -1) {
            actor.balloonFrame = 0;
            actor.balloonTime = command.duration;
            if (actor.balloonTime == -1) {
              command.done = true;
              return;
            }
          }
          // Otherwise the command ends when the time runs out at balloon frame 0, and the balloon
          // is cleared.
          if (actor.balloonTime == 0 && actor.balloonFrame == 0) {
            command.done = true;
          }

          if (command.done) {
            actor.balloon = -1;
            actor.balloonFrame = 0;
            actor.balloonTime = -1;
          }
        }
        else {
          command.done = true;
        }
        break;
      case 22:
        // Flag 0 lowers the stat by amount and any other flag raises it.
        int sign = 0;
        if (command.flag == 0) {
          sign = -1;
        }
        else {
          sign = 1;
        }
        Counters member = units[command.targetId];
        switch (command.param) {
          case 0:
            // Stance is set to the signed amount, not added, and clamped at 0, so flag 0 always
            // leaves stance 0.
            member.stance = (byte) (sign * command.amount);
            if (member.stance < 0) {
              member.stance = 0;
            }
            break;
          case 1:
            // Level is clamped to 0..99 after the change.
            member.level += sign * command.amount;
            member.level = (byte) Math.max(0, Math.min(member.level, 99));
            break;
          case 2:
            // Health is clamped to 0 and to the lower of maxHp and 9999, so adding 100 to 50 of
            // 120 gives 120.
            member.hp += sign * command.amount;
            member.hp = Math.max(0, Math.min(member.hp, Math.min(member.maxHp, 9999)));
            break;
          case 3:
            member.mp += (sign * command.amount);
            member.mp = (short) Math.max(0, Math.min(member.mp, Math.min(member.maxMp, 9999)));
            break;
          case 4:
            // Attack, defense, magic, magic defense, agility and luck change without any clamp.
            member.attack += sign * command.amount;
            break;
          case 5:
            member.defense += sign * command.amount;
            break;
          case 6:
            member.magic += sign * command.amount;
            break;
          case 7:
            member.magicDefense += sign * command.amount;
            break;
          case 8:
            member.agility += sign * command.amount;
            break;
          case 9:
            member.luck += sign * command.amount;
            break;
          case 10:
            member.points += sign * command.amount;
            if (member.points < 0) {
              member.points = 0;
            }
            break;
          case 11:
            Counters.bonusPoints += (sign * command.amount);
            if (Counters.bonusPoints < 0) {
              Counters.bonusPoints = 0;
            }
            break;
        }
        // recalcStats runs after every change, whichever stat it touched.
        member.recalcStats();
        command.done = true;
        break;
      case 23:
        // Opcode 23 switches every group-1 NPC of the current map on or off in one step.
        if (command.enable) {
          for (int i = 0; i < game.map.objects.length; i++) {
            // This acts on every NPC on the current map whose group field is 1 and sets both
            // flags together.
            if (game.map.objects[i].group == 1) {
              Buffer.enabled[game.map.objects[i].npcId] = true;
              Buffer.locked[game.map.objects[i].npcId] = true;
            }
          }
        }
        else {
          for (int i = 0; i < game.map.objects.length; i++) {
            if (game.map.objects[i].group == 1) {
              Buffer.enabled[game.map.objects[i].npcId] = false;
              Buffer.locked[game.map.objects[i].npcId] = false;
            }
          }
        }
        command.done = true;
        break;
      case 24:
        // Opcode 24 is opcode 15 for the front list, with the effect centred in its tile.
        if (!command.started) {
          Effect effect = new Effect();
          effect.id = (short) (commandIndex + clusterSize - 1);
          this.frontEffects.addElement(effect);
          // Adding 8 centres the effect in its tile, so tile 5 gives 88.
          effect.x = (short) ( (command.effectTileX << 4) + 8);
          effect.y = (short) ( (command.effectTileY << 4) + 8);
          effect.spriteId = command.effectSprite;
          effect.animId = command.animId;
          effect.duration = command.duration;
          effect.animMode = command.animMode;
          Engine.loader.load("/s/" + effect.spriteId + ".otr", effect.spriteId);
          effect.active = true;
          command.started = true;
        }
        for (int i = 0; i < frontEffects.size(); i++) {
          Effect effect = (Effect) frontEffects.elementAt(i);
          if ( (commandIndex + clusterSize - 1) == effect.id) {
            if (effect.duration == 0) {
              command.done = true;
            }
            if (command.done) {
              effect.active = false;
            }
            break;
          }
        }
        break;
      case 25:
        // Opcode 25 writes the monster list and board count of an NPC into Buffer, where
        // buildTargetList later reads them.
        for (int i = 0; i < command.monsterIds.length; i++) {
          Buffer.monsters[command.targetId][i] = command.monsterIds[i];
        }
        Buffer.boardCount[command.targetId] = command.boardCount;
        command.done = true;
        break;
      case 26:
        // Pan the camera toward the target tile, kept inside the map bounds.
        if (command.firstRun) {
          // The first call fixes the start and the target camera. Later calls move from the copy
          // kept in the command.
          command.cameraX = Counters.cameraX;
          command.cameraY = Counters.cameraY;
          command.stepSpeed = command.speed;
          // The target camera centres the tile's middle pixel in the 240x320 view. Tile (10, 12)
          // has pixel (168, 200), giving a camera of (48, 40).
          int targetX = (command.tileX << 4) + 8;
          int targetY = (command.tileY << 4) + 8;
          command.targetCameraX = (short) ( (targetX - 120 < 0) ? 0 : targetX - 120);
          command.targetCameraY = (short) ( (targetY - 160 < 0) ? 0 : targetY - 160);
          // A map narrower than the view pins the target x to 0 when the view would run past the
          // map edge.
          if (game.map.width >= 240) {
            command.targetCameraX = (short) ( (command.targetCameraX + 240) > game.map.width ?
                                  (game.map.width - 240) : command.targetCameraX);
          }
          else {
            command.targetCameraX = (short) ( (command.targetCameraX + 240) > game.map.width ?
                                  0 : command.targetCameraX);
          }
          if (game.map.height >= 320) {
            command.targetCameraY = (short) ( (command.targetCameraY + 320) > game.map.height ?
                                  (game.map.height - 320) : command.targetCameraY);
          }
          else {
            command.targetCameraY = (short) ( (command.targetCameraY + 320) > game.map.height ?
                                  0 : command.targetCameraY);
          }
          command.firstRun = false;
        }
        int delta [] = {
            command.cameraX - command.targetCameraX, command.cameraY - command.targetCameraY};
        // Reaching the target on both axes writes it to the shared camera and ends the command.
        if (delta[0] == 0 && delta[1] == 0) {
          Counters.cameraX = command.targetCameraX;
          Counters.cameraY = command.targetCameraY;
          command.done = true;
        }
        else {
          int dir [] = {
              -1, -1};
          if (delta[0] < 0) {
            dir[0] = 1;
          }
          if (delta[1] < 0) {
            dir[1] = 1;
          }
          // Each axis gets stepSpeed scaled by its share of the straight-line distance, so both
          // axes arrive together. With isqrt the integer square root, delta (30, 40) at speed
          // 5 moves 3 and 4 pixels.
          int move [] = {
              dir[0] * command.stepSpeed * Math.abs(delta[0]) / isqrt((delta[0] * delta[0] + delta[1] * delta[1])),
                  dir[1] * command.stepSpeed * Math.abs(delta[1]) / isqrt((delta[0] * delta[0] + delta[1] * delta[1]))};
          // A non-zero axis moves at least one pixel per tick, so a short remaining distance still
          // closes.
          if (delta[0] != 0) {
            move[0] = dir[0] * Math.max(1, Math.abs(move[0]));
          }
          if (delta[1] != 0) {
            move[1] = dir[1] * Math.max(1, Math.abs(move[1]));
          }
          // The step is cut to the remaining distance, so an axis never passes its target.
          move[0] = dir[0] * Math.min(Math.abs(move[0]),
              Math.abs(delta[0]));
          move[1] = dir[1] * Math.min(Math.abs(move[1]),
              Math.abs(delta[1]));
          // The shared camera is clamped to the map edges; the command keeps its own unclamped
          // copy.
          if (delta[0] != 0) {
            command.cameraX += move[0];
            command.cameraX = (command.cameraX < 0) ? 0 : command.cameraX;
            Counters.cameraX = (short) ( (command.cameraX + 240) >
                              game.map.width ? (game.map.width - 240) : command.cameraX);
          }
          if (delta[1] != 0) {
            command.cameraY += move[1];
            command.cameraY = (command.cameraY < 0) ? 0 : command.cameraY;
            Counters.cameraY = (short) ( (command.cameraY + 320) >
                               game.map.height ? (game.map.height - 320) : command.cameraY);
          }
        }
        break;
      case 27:
        // Opcode 27 with banner mode 0 shows the bars when flag is 0 and hides them otherwise.
        if (command.bannerMode == 0) {
          bannerVisible = command.flag == 0;
          if (bannerVisible) {
            // A speed of 4 gives bars of 320 / 4 = 80 pixels.
            bannerOffset = (short) (320 / command.bannerSpeed);
          }
        }
        else {
          // Any other mode starts the fade of state 69, darkening when flag is 0.
          transitionRunning[0] = true;
          darkening = command.flag == 0;
          // Lightening starts at 11, so its first tick steps to 10, the darkest level
          // drawTransition shows.
          fadeLevel = (byte) (darkening ?
                             0 : 11);
          bannerOffset = (short) (320 / command.bannerSpeed);
          changeState(state, (byte) 69);
        }
        command.done = true;
        break;
      case 28:
        // Opcode 28 sets one GameData.unlocked entry. Entries 0, 1 and 2 gate equipping, the drop
        // list and the return home.
        GameData.unlocked[command.variableIndex] = command.variableValue;
        command.done = true;
        break;
      case 29:
        // Opcode 29 starts the curtains of state 69, closing when fadeDirection is 0.
        transitionRunning[1] = true;
        curtainsClosing = command.fadeDirection == 0;
        animKind = command.fadeStyle;
        // Style 0 lets DisplayHost.random(1, 4) pick one.
        if (animKind == 0) {
          animKind = (byte) DisplayHost.random(1, 4);
        }
        // Opening starts one frame past the end, 36 or 21, so the first tick steps to the last
        // drawn frame.
        switch (animKind) {
          case 1:
            animFrame = (byte) (curtainsClosing ?
                                0 : 36);
            break;
          case 2:
            animFrame = (byte) (curtainsClosing ?
                                0 : 21);
            break;
          case 3:
            animFrame = (byte) (curtainsClosing ?
                                0 : 36);
            break;
          case 4:
            animFrame = (byte) (curtainsClosing ?
                                0 : 21);
            break;
        }
        changeState(state, (byte) 69);
        command.done = true;
        break;
      case 30:
        // Opcode 30 with flag 0 ends unitMoving: the leader takes action 4, and kind 0 gathers and
        // shows the others on its tile.
        if (command.flag == 0) {
          Counters.unitMoving = false;
          units[activeUnit].setAction( (byte) 4, true);
          units[activeUnit].setDirection(units[activeUnit].direction);
          // Every member, the leader included, refreshes its position.
          if (command.kind == 0) {
            for (int i = 0; i < partySize; i++) {
              if (partyOrder[i] != activeUnit) {
                units[partyOrder[i]].visible = true;
                units[partyOrder[i]].setDirection(units[activeUnit].direction);
                units[partyOrder[i]].tileX =
                    units[activeUnit].tileX;
                units[partyOrder[i]].tileY =
                    units[activeUnit].tileY;
                units[partyOrder[i]].pixelX =
                    units[activeUnit].pixelX;
                units[partyOrder[i]].pixelY =
                    units[activeUnit].pixelY;
                units[partyOrder[i]].setMotion( (byte) 0, true);
              }
              units[partyOrder[i]].refreshPosition();
            }
          }
          else {
            for (int i = 0; i < partySize; i++) {
              units[partyOrder[i]].refreshPosition();
            }
          }
        }
        else {
          // Flag 1 sets unitMoving: the leader takes action 8, and kind 0 hides the other members.
          // While it is set, moveFollowers does nothing and refreshView draws the leader last.
          Counters.unitMoving = true;
          units[activeUnit].setAction( (byte) 8, true);
          units[activeUnit].setDirection(units[activeUnit].direction);
          if (command.kind == 0) {
            for (int i = 0; i < partySize; i++) {
              if (partyOrder[i] != activeUnit) {
                units[partyOrder[i]].visible = false;
              }
            }
          }
        }
        // The leader's animation is cleared in both cases so its new action shows at once.
        units[activeUnit].setAnimation( (byte) -1, (byte) -1);
        command.done = true;
        break;
    }
  }

	
	
	
	/**
	 * Advances the loaded script by one tick; runScript calls it from state 3.
	 */
	private void runCommands ()
	{
		// wait until the current command (or cluster of commands) is done, then run the next one
		if (commands != null)
		{
			// A cluster is passed only when every member is done; any member still running keeps
			// commandIndex where it is.
			if (clustering)
			{
				boolean done = true;
				for (int i = 0; i < clusterSize; i++)
					done &= commands[commandIndex + i].done;
				
				// Effect sprites are unloaded once the wait ends, so the next command starts with
				// both effect lists empty.
				if (done)
				{
					for (int i = 0; i < backEffects.size(); i++)
					{
						Effect effect = (Effect) backEffects.elementAt(i);
						Engine.loader.unload(effect.spriteId);
					}
					
					for (int i = 0; i < frontEffects.size(); i++)
					{
						Effect effect = (Effect) frontEffects.elementAt(i);
						Engine.loader.unload(effect.spriteId);
					}
					
					// prepare for next wait
					backEffects.removeAllElements();
					frontEffects.removeAllElements();
					commandIndex += clusterSize;
				}
				
				// The cluster is dropped on every tick and rebuilt by the loop below, which
				// re-runs the members that are not done.
				clusterSize = 1;
				clustering = false;
			}
			else if (commands[commandIndex].done)
			{
				for (int i = 0; i < backEffects.size(); i++)
				{
					Effect effect = (Effect) backEffects.elementAt(i);
					Engine.loader.unload(effect.spriteId);
				}
				
				for (int i = 0; i < frontEffects.size(); i++)
				{
					Effect effect = (Effect) frontEffects.elementAt(i);
					Engine.loader.unload(effect.spriteId);
				}
				
				backEffects.removeAllElements();
				frontEffects.removeAllElements();
				commandIndex++;
			}
			
			// make sure there are still commands left
			if (commandIndex >= commands.length)
			{
				scriptFinished = true;
				return;
			}
			
			// With A, then B and C flagged parallel, then D not flagged, one tick runs A, B and C.
			// Once all three are done, commandIndex jumps by 3 to D.
			while (commandIndex < commands.length)
			{
				// extract and process next command
				if (!commands[commandIndex + clusterSize - 1].done)
					executeCommand(commands[commandIndex + clusterSize - 1]);
				
				// if the next command may not run together with the current one, finish
				if (commandIndex + clusterSize == commands.length || !commands[commandIndex + clusterSize].parallel)
					break;
				
				// otherwise add the next command to the cluster
				clusterSize++;
				clustering = true;
			}
		}
	}
	
	/**
	 * Runs one tick of state 3: the script advances, and once it has finished the session is reset
	 * and control goes back to the event stage or the field.
	 */
	public void runScript ( )
	{
		// Commands can change the state themselves, for example to open a dialog, and the checks
		// below read that new state.
		runCommands();
		
		// The ending command leaves the script unfinished and the session as it is.
		if (state == 66)
			return;
		
		// scriptFinished is read here right after runCommands has set it, on the same tick.
		if (scriptFinished)
		{
			// resetSession clears commands, commandIndex and scriptFinished before the next state
			// starts.
			resetSession();
			
			// eventStage is -1 for scripts started by runEventScript, so those return straight to
			// state 0.
			if (eventStage != -1)
			{
				switch (eventStage)
				{
				case 1:
					selectedIndex = 0;
					pageOffset = 0;
					// Stage 1 means a choice event has finished its opening script and now shows
					// its choice box.
					setVisibleRows(156, events[runningEvent].branches.length * 2 * 16 + 18, 156, 32);
					
					setMenuSize(events[runningEvent].branches.length);
					for (int i = 0; i < events[runningEvent].branches.length; i++)
					{
						// A choice id equal to runningEvent uses texts[9][0]. A negative id -k
						// uses texts[9][k-1], so -2 reads texts[9][1]. Other ids index texts[10].
						if (events[runningEvent].branches[i][0] >= 0 && events[runningEvent].branches[i][0] != runningEvent)
							layoutText(texts[10][events[runningEvent].branches[i][0]], 144, 32, i);
						else
							layoutText(texts[9][events[runningEvent].branches[i][0] == runningEvent ? 0 : Math.abs(events[runningEvent].branches[i][0]) - 1], 144, 32, i);
					}
					
					// Sub-state 2 opens the choice menu; any other eventStage gives 1, and none
					// gives 0.
					changeState(state, (byte) 2);
					break;
				// Any other stage goes back to state 1, where step runs the next stage.
				default:
					changeState(state, (byte) 1);
				}
			}
			else
				changeState(state, (byte) 0);
		}
	}
	
	
	/**
	 * Prepares state 55: loads the world map sprite and marker images, places the current map's
	 * region at the centre, scales the leader's position into that region and collects the quest
	 * markers.
	 */
	private void setupLayout()
	{
		// fetch 2D map image
		Engine.loader.load("/s/396.otr", 396);
		// Images 6 and 21 are the marker images that drawWorldMap uses for quests and the party.
		int[] markerImages = {6, 21};
		loadAssets(assets, markerImages, "n");
		
		// Each visit starts with the world map unscrolled.
		cameraY = 0;
		cameraX = 0;
		
		// Column 3 of the current map's mapTable row picks its region. A region at x 100 with
		// width 40 gives offsetX -120, so its centre is drawn at the view's centre.
		short[] regions = Engine.loader.getRegions(396, 0, 0);
		// regions hold x, y, width and height; centre the map's region on the origin
		offsetX = -(regions[GameData.mapTable[game.mapId][3] * 4] + regions[GameData.mapTable[game.mapId][3] * 4 + 2] / 2);
		offsetY = -(regions[GameData.mapTable[game.mapId][3] * 4 + 1] + regions[GameData.mapTable[game.mapId][3] * 4 + 3] / 2);
		// place the active unit relative to the size of the map
		partyX = regions[GameData.mapTable[game.mapId][3] * 4 + 2] * units[activeUnit].pixelX / game.map.width - regions[GameData.mapTable[game.mapId][3] * 4 + 2] / 2;
		// As for partyX, the unit's map cell is scaled to region pixels and shifted so the
		// region's middle is 0. A region 80 wide with unit x 5 on a 20-wide map gives 80*5/20 - 40
		// = -20.
		partyY = regions[GameData.mapTable[game.mapId][3] * 4 + 3] * units[activeUnit].pixelY / game.map.height - regions[GameData.mapTable[game.mapId][3] * 4 + 3] / 2;
		
		// fetch scrollable map boundaries
		short[] bounds = Engine.loader.getBounds(396, 0, 0);
		// The scroll bounds are the sprite's bounds shifted by the same offsets, so they are in
		// view scroll units.
		minScrollX = bounds[0] - offsetX;
		maxScrollX = (bounds[0] + bounds[2]) - offsetX;
		minScrollY = bounds[1] - offsetY;
		maxScrollY = (bounds[1] + bounds[3]) - offsetY;
		
		// Only quest events get a marker, and only when their dialogEntries row names a region;
		// the marker sits at that region's centre, for example x 40 + 20 / 2 = 50.
		for (int i = 0; i < activeIndices.size(); i++)
		{
			int n = ((Integer) activeIndices.elementAt(i)).intValue();
			if (events[n].stateType == 1)
			{
				// event on left or right side?
				if (events[n].side == 0)
				{
					if (dialogEntries[n][0] >= 0)
					{
						// add the middle of the anchor region
						leftMarkers.addElement(new Integer(regions[dialogEntries[n][0] * 4] + regions[dialogEntries[n][0] * 4 + 2] / 2));
						leftMarkers.addElement(new Integer(regions[dialogEntries[n][0] * 4 + 1] + regions[dialogEntries[n][0] * 4 + 3] / 2));
					}
				}
				else
				{
					if (dialogEntries[n][0] >= 0)
					{
						rightMarkers.addElement(new Integer(regions[dialogEntries[n][0] * 4] + regions[dialogEntries[n][0] * 4 + 2] / 2));
						rightMarkers.addElement(new Integer(regions[dialogEntries[n][0] * 4 + 1] + regions[dialogEntries[n][0] * 4 + 3] / 2));
					}
				}
			}
		}
	}
	
	/**
	 * Undoes setupLayout; the marker lists are emptied so the next visit does not duplicate them.
	 */
	private void releaseLayout ( )
	{
		Engine.loader.unload(396);
		int markerImages[] = {6, 21};
		releaseAssets(assets, markerImages);
		leftMarkers.removeAllElements();
		rightMarkers.removeAllElements();
	}
	
	/**
	 * Lists the distinct drop items carried by the enabled monster objects of the current map,
	 * then opens the drop list in state 57.
	 */
	public void buildTargetList()
	{
		// collect targets from the active objects of the map
		targetList.removeAllElements();
		for (int i = 0; i < game.map.objects.length; i++)
		{
			// Only kind 1 objects whose NPC is enabled count, and their monsters come from
			// Buffer.monsters, which opcode 25 can rewrite.
			if (game.map.objects[i].kind == 1 && Buffer.enabled[game.map.objects[i].npcId])
			{
				for (int n = 0; n < Buffer.monsters[game.map.objects[i].npcId].length; n++)
				{
					short monster = Buffer.monsters[game.map.objects[i].npcId][n];
					if (monster >= 0)
					{
						// each record holds three (item, amount) pairs
						for (int slot = 0; slot < 3; slot++)
						{
							// The pairs start at Board.drops(monster). For slot 1, the
							// item short is at +4 and the amount at +6. Only slots with a
							// positive amount make a target.
							if (GameBase.readShort(Board.data, Board.drops(monster) + (slot * 2 + 1) * 2) > 0)
							{
								// The item short of a pair is at offset slot * 4, just before its
								// amount, so slot 2 reads the item at +8 and the amount at +10.
								short itemId = GameBase.readShort(Board.data, Board.drops(monster) + slot * 2 * 2);
								
								// create a target if it isn't included yet
								boolean listed = false;
								// The linear search keeps each item id once, in first-seen order.
								for (int s = 0; s < targetList.size(); s++)
								{
									if (itemId == ((Target) targetList.elementAt(s)).id)
									{
										listed = true;
										break;
									}
								}
								
								if (!listed)
								{
									Target target = new Target();
									target.set(itemId);
									targetList.addElement(target);
								}
							}
						}
					}
				}
			}
		}
		
		// The list starts at its top, eight rows of 16 pixels in a 126-pixel area.
		selectedIndex = 0;
		pageOffset = 0;
		setMenuSize(1);
		setVisibleRows(156, 126, 156, 16);
		// With no targets, selectedTarget is null and sub-state 57 is still entered.
		if (!targetList.isEmpty())
			selectedTarget = (Target) targetList.elementAt(0);
		else
			selectedTarget = null;
		
		changeState(state, (byte) 57);
	}
	
	/**
	 * Works out what the two chosen ingredients make. The first supplies the comboTable row and
	 * the second the column; a negative cell or index means they make nothing.
	 */
	private void updateSelection(boolean confirm)
	{
		if (selectedTargets[0] != null && selectedTargets[1] != null)
		{
			// A valid product becomes activeTarget and its name is laid out. A cell of -1 gives
			// activeTarget null and the text constants[12].
			if (selectedTargets[0].comboRow >= 0 && selectedTargets[1].comboColumn >= 0 && GameData.comboTable[selectedTargets[0].comboRow][selectedTargets[1].comboColumn] >= 0)
			{
				activeTarget = new Target();
				activeTarget.set(GameData.comboTable[selectedTargets[0].comboRow][selectedTargets[1].comboColumn]);
				layoutText(texts[4][activeTarget.id], 132, 74, 0);
			}
			else
			{
				activeTarget = null;
				// Choosing with confirm set moves the cursor to the commit row once both
				// ingredients are in place.
				layoutText(texts[5][GameData.constants[12]], 132, 74, 0);
			}
			
			if (confirm)
				actionState = 2;
		}
	}
	
	/**
	 * Builds levelsForSale from units[0].level. At or past the last row of GameData.costs, the
	 * list is null and texts[20][0] is laid out instead.
	 */
	private void buildLevelList()
	{
		// list all entries after the first unit's level
		if (units[0].level < GameData.costs.length - 1)
		{
			// Example: GameData.costs length 6 and level 2 give levelsForSale 3, 4 and 5. At or past the
			// last level, levelsForSale is null.
			levelsForSale = new short[GameData.costs.length - 1 - units[0].level];
			for (int i = 0; i < levelsForSale.length; i++)
			{
				levelsForSale[i] = (short) (units[0].level + 1 + i);
			}
		}
		else
		{
			levelsForSale = null;
			layoutText(texts[20][0], 132, 104, 0);
		}
	}
	
	public void changeMap(short section, short mapId)
	{
		// keep the previous map
		if (game.map != null)
			game.pendingScene = game.map;
		// The old map is kept only when one exists, so a null map never overwrites pendingScene.
		game.map = null;
		// loadMap is handed a cleared map field, so it replaces it with the new map.
		game.loadMap(section, mapId);
		// The leader is stopped so the new map starts with it standing.
		units[activeUnit].setMotion((byte) 0, true);
	}
	
	
	/**
	 * Runs a script with no event around it, so runScript returns to state 0 when it ends.
	 */
	public void runEventScript ( short scriptId, byte part )
	{
		this.lastScriptId = scriptId;
		lastScriptPart = part;
		// While locked and flag 1 is unset, the script id and part are stored but not loaded; showTutorial(1)
		// runs instead.
		if (tutorialLock && !GameData.flags[1])
		{
			tutorial15Pending = false;
			showTutorial((byte) 1);
		}
		else
		{
			// The leader stops before the script loads, so movement commands start from a standing
			// leader.
			units[activeUnit].setMotion((byte) 0, true);
			loadEvent(scriptId, part);
		}
	}
	
	/**
	 * Sets up app.session for a fight and enters state 6. ordered false places a random number of
	 * boards with random monsters at shuffled positions; ordered true places one board per listed
	 * monster in list order.
	 */
	public void spawnUnits(boolean ordered, int spawnType, int dialogId, int dialogFile, int boardCount, short[] monsterIds)
	{
		// monsterIdCount shrinks below to the number of real ids once the negative ones are at the
		// end.
		int monsterIdCount = monsterIds.length;
		if (!ordered)
		{
			// A boardCount of -1 lets DisplayHost.random(1, 3) decide how many boards there are.
			if (boardCount == -1)
				app.session.boards = new Board[DisplayHost.random(1, 3)];
			else
				app.session.boards = new Board[boardCount];
			
			// randomize spawn point order
			int[] spawnPositions = DisplayHost.shuffle(app.session.boards.length);
			// sort monsterIds in descending order, so unused (negative) entries are at the end
			for (int i = 0; i < monsterIds.length - 1; i++)
			{
				// Sorts the caller's monsterIds array in place, descending, so negative ids end up
				// last. monsterIdCount then covers only the real monsterIds the random pick may use.
				for (int n = 0; n < monsterIds.length - 1 - i; n++)
				{
					if (monsterIds[n] < monsterIds[n + 1])
					{
						short swap = monsterIds[n];
						monsterIds[n] = monsterIds[n + 1];
						monsterIds[n + 1] = swap;
					}
				}
			}
			
			for (int i = 0; i < monsterIds.length; i++)
			{
				if (monsterIds[i] < 0)
					monsterIdCount--;
			}
			
			// Each board is placed at the spawn point its shuffled slot picks in
			// Backgrounds.boardSlots for this board count.
			for (int i = 0; i < app.session.boards.length; i++)
			{
				app.session.boards[i] = new Board();
				app.session.boards[i].slot = (byte) (spawnPositions[i] - 1);
				// place board according to available positions
				app.session.boards[i].setPosition(Backgrounds.boardSlots[app.session.boards.length - 1][app.session.boards[i].slot][0], Backgrounds.boardSlots[app.session.boards.length - 1][app.session.boards[i].slot][1]);
				app.session.boards[i].currentX = app.session.boards[i].baseX;
				app.session.boards[i].currentY = app.session.boards[i].baseY;
				// pick a random valid enemy id
				app.session.boards[i].npcId = monsterIds[DisplayHost.random(0, monsterIdCount - 1)];
			}
			
			// sort boards by their slot
			for (int i = 0; i < app.session.boards.length - 1; i++)
			{
				// Boards are sorted by slot, so app.session.boards runs in slot order.
				for (int n = 0; n < app.session.boards.length - 1 - i; n++)
				{
					if (app.session.boards[n].slot > app.session.boards[n + 1].slot)
					{
						Board b = app.session.boards[n];
						app.session.boards[n] = app.session.boards[n + 1];
						app.session.boards[n + 1] = b;
					}
				}
			}
			
			// The random layout is recorded in Backgrounds.randomSpawn; the ordered layout clears
			// it.
			Backgrounds.randomSpawn = true;
		}
		else
		{	
			// In ordered mode board i stands at spawn point i of the layout for boardCount boards.
			app.session.boards = new Board[boardCount];
			
			int placed = 0;
			// Only -1 is skipped here, unlike the negative test above. boardCount must be at least the
			// number of entries that are not -1; unfilled board entries stay null.
			for (int i = 0; i < monsterIds.length; i++)
			{
				if (monsterIds[i] != -1)
				{
					app.session.boards[placed] = new Board();
					app.session.boards[placed].slot = (byte) placed;
					
					app.session.boards[placed].setPosition(Backgrounds.boardSlots[app.session.boards.length - 1][placed][0], Backgrounds.boardSlots[app.session.boards.length - 1][placed][1]);
					app.session.boards[placed].currentX = app.session.boards[placed].baseX;
					app.session.boards[placed].currentY = app.session.boards[placed].baseY;
					
					app.session.boards[placed].npcId = monsterIds[i];
					
					placed++;
				}
			}
			
			Backgrounds.randomSpawn = false;
		}
		// The encounter's type and its dialog go to the session with the boards.
		app.session.spawnType = (short) spawnType;
		app.session.dialogId = (short) dialogId;
		app.session.dialogFile = (byte) dialogFile;
		
		// collect the units that belong to the party
		app.session.party = new Counters[followerCount];
		int member = 0;
		for (int i = 0; i < partySize; i++)
		{
			if (units[partyOrder[i]].inParty)
			{
				// With three members, each pick is shifted by two in partyOrder: i=0 takes
				// partyOrder[2], i=1 takes partyOrder[0]. The party holds the unit objects
				// themselves, so slot and position are written on the units. followerCount must equal
				// the inParty count.
				if (app.session.party.length == 3)
					app.session.party[member] = units[partyOrder[(i + 2) % 3]];
				else
					app.session.party[member] = units[partyOrder[i]];
				
				app.session.party[member].slot = (byte) member;
				app.session.party[member].setPosition(Backgrounds.unitSlots[followerCount - 1][member][0], Backgrounds.unitSlots[followerCount - 1][member][1]);
				
				app.session.party[member].currentX = app.session.party[member].baseX;
				app.session.party[member].currentY = app.session.party[member].baseY;
				member++;
			}
		}
		// The current map is kept as pendingScene, whose object sprites releaseResources unloads
		// later.
		game.pendingScene = game.map;
		// State 6 flashes for six ticks before update starts the combat screen.
		changeState(state, (byte) 6);
	}
	
	/**
	 * Refreshes every enabled map object with a size of at least one tile. A kind 1 object must
	 * also be active.
	 */
	private void refreshObjects ( )
	{
		// refresh the enabled objects of the map
		for (int i = 0; i < game.map.objects.length; i++)
		{
			// Kind 0 objects need only their NPC enabled.
			if (game.map.objects[i].kind == 0 && Buffer.enabled[game.map.objects[i].npcId] || (game.map.objects[i].kind == 1 && Buffer.enabled[game.map.objects[i].npcId] && game.map.objects[i].active))
			{
				// only objects with a size of at least 1x1
				if (game.map.objects[i].width > 0 && game.map.objects[i].height > 0)
					game.map.objects[i].refresh();
			}
		}
	}
	
	/**
	 * Moves or stops the followers after the leader has stepped. Nothing happens while unitMoving
	 * is set.
	 */
	private void moveFollowers()
	{
		// unitMoving hides or gathers the followers, so they do not trail the leader then.
		if (!Counters.unitMoving)
		{
			// While the leader walks, every member in order calls followAhead with the slots the
			// member before it returned. The chain starts from five -1 entries.
			if (units[activeUnit].motionState == 1)
			{
				short[] slots = {-1, -1, -1, -1, -1};
				for (int i = 0; i < partySize; i++)
				{
					slots = units[partyOrder[i]].followAhead(slots);
				}
			}
			else
			{
				// Starts at 1, so partyOrder[0] keeps its state.
				for (int i = 1; i < partySize; i++)
				{
					units[partyOrder[i]].setMotion((byte) 0, true);
				}
			}
		}
	}
	
	/**
	 * Slides the status bar 2 pixels per tick toward its target and clamps it there. From 32 back
	 * to 0 takes 16 ticks.
	 */
	private void updateSlide()
	{
		// slideBack true brings the bar into view, since drawStatusBar adds the slide to its y.
		if (slideBack)
		{
			statusBarSlide -= 2;
			statusBarSlide = Math.max(0, statusBarSlide);
		}
		else
		{
			statusBarSlide += 2;
			statusBarSlide = Math.min(32, statusBarSlide);
		}
	}
	
	/**
	 * Draws the map layer: the ground or overlay fill, layer-0 sprites, then all sorted objects,
	 * units, effects and sprites, the weather, front effects, overlays and banner bars. It also
	 * counts effectTimer down.
	 */
	private void refreshView ( )
	{
		// Objects within 32 pixels of the 240x320 view are drawn and the rest are only updated.
		// With camera x 100 an object is drawn when its x is from 68 to 371.
		Vector inMap = new Vector();
		Vector outOfMap = new Vector();
		
		// split map objects into those near the view and the rest
		for (int i = 0; i < game.map.objects.length; i++)
		{
			// The same 32-pixel margin applies to y, from cameraY - 32 up to cameraY + 352.
			if (game.map.objects[i].pixelX >= Counters.cameraX - 32 && game.map.objects[i].pixelX < Counters.cameraX + 240 + 32)
			{
				if (game.map.objects[i].pixelY >= Counters.cameraY - 32 && game.map.objects[i].pixelY < Counters.cameraY + 320 + 32)
				{
					inMap.addElement(game.map.objects[i]);
				}
				else
					outOfMap.addElement(game.map.objects[i]);
			}
			else
				outOfMap.addElement(game.map.objects[i]);
		}
		
		// The near objects are copied into an array so drawOrder can refer to them by index.
		Buffer[] mapBuffers = new Buffer[inMap.size()];
		inMap.copyInto(mapBuffers);
		inMap.removeAllElements();
		inMap = null;
		
		// collect visible sprites; layer 0 is drawn below everything else
		Vector backgroundSpritemaps = new Vector();
		Vector backgroundSpritemapsBackward = new Vector();
		// Sprite layer 0 is drawn right after the ground; every other layer is sorted with the
		// objects.
		for (int i = 0; i < game.map.spriteLayers.length; i++)
		{
			if (game.map.spriteLayers[i] != null)
			{
				for (int n = 0; n < game.map.spriteLayers[i].length; n++)
				{
					if (isOnScreen(game.map.spriteLayers[i][n]))
					{
						// Only sprites with a part inside the view are kept, as isOnScreen
						// decides.
						if (i == 0)
							backgroundSpritemapsBackward.addElement(game.map.spriteLayers[i][n]);
						else
							backgroundSpritemaps.addElement(game.map.spriteLayers[i][n]);
					}
				}
			}
		}
		
		// The sorted sprites are copied into an array indexed by the low digits of their keys.
		Sprites[] spritemaps = new Sprites[backgroundSpritemaps.size()];
		backgroundSpritemaps.copyInto(spritemaps);
		backgroundSpritemaps.removeAllElements();
		backgroundSpritemaps = null;
		
		// sort key: y * 1000000 + x * 10000 + kind * 1000 + index
		drawOrder = new int[mapBuffers.length + spritemaps.length + units.length + backEffects.size()];
		int d = 0;
		for (int i = 0; i < mapBuffers.length; i++)
		{
			// Each key is index + kind * 1000 + x * 10000 + y * 1000000, so lower y draws first,
			// then lower x. Map object 5 at (40, 60) gives 60,400,005.
			drawOrder[d] = i + mapBuffers[i].pixelX * 10000 + mapBuffers[i].pixelY * 1000000;
			d++;
		}
		// add units
		for (int i = 0; i < units.length; i++)
		{
			drawOrder[d] = i + 1000 + units[i].pixelX * 10000 + units[i].pixelY * 1000000;
			// Unit 2 at (40, 60) gives 60,401,002. The standing leader gets 100 more, 60,401,102,
			// so it draws after others at the same spot.
			if (i == activeUnit && !Counters.unitMoving)
				drawOrder[d] += 100;
			d++;
		}
		
		// add background effects
		for (int i = 0; i < backEffects.size(); i++)
		{
			// Background effects use kind digit 2, so they sort among objects and units by their
			// own position.
			drawOrder[d] = i + 2000 + ((Effect) backEffects.elementAt(i)).x * 10000 + ((Effect) backEffects.elementAt(i)).y * 1000000;
			d++;
		}
		
		// add sprites, their positions are in tiles of 16 pixels
		for (int i = 0; i < spritemaps.length; i++)
		{
			// Sprites use kind digit 3 with their tile converted to pixels, so tile (2, 3) sorts
			// at x 32, y 48.
			drawOrder[d] = i + 3000 + spritemaps[i].tileX * 16 * 10000 + spritemaps[i].tileY * 16 * 1000000;
			d++;
		}
		
		// sortInts puts the keys in ascending order, which is the drawing order.
		sortInts(drawOrder);
		
		// shake the screen
		if (GameData.mapTable[game.mapId][5] >= 7)
		{
			// The shake moves the drawing origin 2 pixels diagonally, in a direction that changes
			// with app.frame % 4.
			if (app.frame % 4 == 0)
				graphics.translate(-2, -2);
			else if (app.frame % 4 == 1)
				graphics.translate(2, 2);
			else if (app.frame % 4 == 2)
				graphics.translate(2, -2);
			else
				graphics.translate(-2, 2);
		}
		// Mode 5 replaces the ground with a solid screenColors fill; mode 6 alternates that fill
		// with the map frame by frame; every other mode draws the map.
		switch (GameData.mapTable[game.mapId][5] % 7)
		{
		case 5:
			// Column 6 of the map's mapTable row, set by opcode 14, picks the fill colour.
			fillRect(GameData.screenColors[GameData.mapTable[game.mapId][6]], 0, 0, 240, 320, 0);
			break;
		case 6:
			// alternate between the plain screen and the map
			if (app.frame % 2 == 0)
			{
				fillRect(GameData.screenColors[GameData.mapTable[game.mapId][6]], 0, 0, 240, 320, 0);
			}
			else
			{
				if (game.tiles != null)
				{
					// keep the view inside the map
					Counters.cameraX = (short) Math.max(0, Counters.cameraX);
					Counters.cameraY = (short) Math.max(0, Counters.cameraY);
					game.drawMap(Counters.cameraX, Counters.cameraY);
				}
			}
			break;
		default:
			if (game.tiles != null)
			{
				// keep the view inside the map
				Counters.cameraX = (short) Math.max(0, Counters.cameraX);
				Counters.cameraY = (short) Math.max(0, Counters.cameraY);
				game.drawMap(Counters.cameraX, Counters.cameraY);
			}
		}
		// Layer-0 sprites follow the same rule: never under a solid fill, and only on the map
		// frames of mode 6.
		switch (GameData.mapTable[game.mapId][5] % 7)
		{
		case 5:
			break;
		case 6:
			if (app.frame % 2 == 1)
			{
				for (int n = 0; n < backgroundSpritemapsBackward.size(); n++)
					((Sprites) backgroundSpritemapsBackward.elementAt(n)).draw();
			}
			break;
		default:
			for (int n = 0; n < backgroundSpritemapsBackward.size(); n++)
				((Sprites) backgroundSpritemapsBackward.elementAt(n)).draw();
		}
		backgroundSpritemapsBackward.removeAllElements();
		backgroundSpritemapsBackward = null;
		
		// The thousands digit of a key gives its kind and the last three digits its index, so
		// 60,401,002 decodes to unit 2.
		for (int n = 0; n < drawOrder.length; n++)
		{
			// sprite
			if (((drawOrder[n] / 1000) % 10) == 3)
			{
				switch (GameData.mapTable[game.mapId][5] % 7)
				{
				case 5:
					break;
				case 6:
					if (app.frame % 2 == 1)
						spritemaps[drawOrder[n] % 1000].draw();
					break;
				default:
					spritemaps[drawOrder[n] % 1000].draw();
				}
			}
			// background effect
			else if ((drawOrder[n] / 1000) % 10 == 2)
			{
				((Effect) backEffects.elementAt(drawOrder[n] % 1000)).draw(false);
			}
			// unit
			else if ((drawOrder[n] / 1000) % 10 == 1)
			{
				// Removing the 100 restores the plain unit index before it is used.
				if (drawOrder[n] % 1000 >= 100)
					drawOrder[n] -= 100;
				
				// a moving active unit is drawn last
				if (drawOrder[n] % 1000 != activeUnit || !Counters.unitMoving)
					units[drawOrder[n] % 1000].draw();
			}
			// map object
			else if ((drawOrder[n] / 1000) % 10 == 0)
			{
				mapBuffers[drawOrder[n] % 1000].draw();
			}
		}
		
		// draw the moving active unit on top
		if (Counters.unitMoving)
			units[activeUnit].draw();
		
		// Both arrays are dropped so nothing holds the objects until the next call.
		mapBuffers = null;
		spritemaps = null;
		
		// Objects out of view are updated without being drawn, so their state keeps moving.
		for (int n = 0; n < outOfMap.size(); n++)
			((Buffer) outOfMap.elementAt(n)).update();
		
		// undo the screen shake
		if (GameData.mapTable[game.mapId][5] >= 7)
		{
			// The opposite translation undoes the shake, so the following drawing is not shifted.
			if (app.frame % 4 == 0)
				graphics.translate(2, 2);
			else if (app.frame % 4 == 1)
				graphics.translate(-2, -2);
			else if (app.frame % 4 == 2)
				graphics.translate(-2, 2);
			else
				graphics.translate(2, -2);
		}
		
		// Column 1 of the map's mapTable row picks the weather, whose resource opcode 18 loaded.
		switch (GameData.mapTable[game.mapId][1])
		{
		case 1:
			drawLeaves();
			break;
		case 2:
			drawSnow();
			break;
		case 3:
			drawRain();
			break;
		case 4:
			drawFireflies();
			break;
		}
		
		// Front effects are drawn over the weather.
		for (int i = 0; i < frontEffects.size(); i++)
		{
			((Effect) frontEffects.elementAt(i)).draw(true);
		}
		
		switch (GameData.mapTable[game.mapId][5] % 7)
		{
		case 1:
		case 2:
		case 3:
			// flash the screen
			if (app.frame % 5 == 0 || app.frame % 5 == 2)
				fillRect(GameData.screenColors[GameData.mapTable[game.mapId][5] % 7 - 1], 0, 0, 240, 320, 0);
			break;
			
		// Mode 4 draws the image loaded as assets[28] by opcode 14.
		case 4:
			// Four copies of 120x160 tile the 240x320 screen.
			int width = 120;
			int height = 160;
			// draw the image mirrored into all four corners on odd frames
			if (app.frame % 2 == 1)
			{
				// Four 120x160 copies cover the 240x320 screen, mirrored, mirrored and rotated, and
				// rotated for the other corners.
				graphics.setClip(0, 0, 240, 320);
				graphics.drawRegion(assets[28], 0, 0, width, height, Sprite.TRANS_NONE, 0, 0, 0);
				graphics.drawRegion(assets[28], 0, 0, width, height, Sprite.TRANS_MIRROR, 240 - width, 0, 0);
				graphics.drawRegion(assets[28], 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180, 0, 320 - height, 0);
				graphics.drawRegion(assets[28], 0, 0, width, height, Sprite.TRANS_ROT180, 240 - width, 320 - height, 0);
			}
			break;
		}
		
		// top and bottom banner bars
		if (bannerVisible)
		{
			// The bars start 15 pixels beyond the screen edges, so each shows bannerOffset - 15
			// pixels of fill plus the edge image drawn below.
			fillRect(0, 0, -15, 240, bannerOffset, 0);
			fillRect(0, 0, 320 - bannerOffset + 15, 240, bannerOffset, 0);
			
			// Three 120-pixel edge images cover each bar, the bottom ones rotated by 180 degrees.
			for (int i = 0; i < 3; i++)
			{
				drawImage(assets[24], i * 120, bannerOffset - 15, 120, 45, 0, 0);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawRegion(assets[24], 0, 0, 120, 45, Sprite.TRANS_ROT180, i * 120, 275 - bannerOffset + 15, 0);
			}
		}
		
		// The overlay timer of opcode 14 counts down here, once per map redraw.
		if (effectTimer > 0)
			effectTimer--;
		
		// drawOrder lives only for one call.
		drawOrder = null;
	}


	/** Insertion-sorts the given array into ascending order. */
	public void sortInts(int[] arr) {
		// Shifts larger keys one place up until the key under it is not larger; j == 0 places the
		// key at the front.
		for (int i = 1; i < arr.length; i++) {
			int temp = arr[i];
			int j = i - 1;
			while (j >= 0) {
				if (temp < arr[j]) {
					arr[j + 1] = arr[j];
					if (j == 0) {
						arr[0] = temp;
					}
				} else {
					arr[j + 1] = temp;
					break;
				}
				j--;
			}
		}
	}

	public int tickCount;
	public int tickLimit;

	

	/** Returns true if any part of the object's current frame lies inside the 240x320 view. */
	private boolean isOnScreen(Sprites obj) {
		// The loop stops at the first visible part, so the part fields of obj are left on that
		// part.
		for (int i = 0; i < Sprites.frameParts[obj.type][obj.frame].length / 3; i++) {
			// Each part is stored as a triple: part id, x offset, y offset
			obj.partId = Sprites.frameParts[obj.type][obj.frame][i * 3];
			obj.partOffsetX = Sprites.frameParts[obj.type][obj.frame][i * 3 + 1];
			obj.partOffsetY = Sprites.frameParts[obj.type][obj.frame][i * 3 + 2];
			obj.partSrcX = Sprites.partRects[obj.partId][0];
			obj.partSrcY = Sprites.partRects[obj.partId][1];
			obj.partImage = Sprites.partRects[obj.partId][2];
			obj.partWidth = Sprites.partRects[obj.partId][3];
			obj.partHeight = Sprites.partRects[obj.partId][4];
			// A part is centred on its tile plus its offset: tile 5 with a 16-wide part and offset
			// 0 gives drawX 80 - 8 + 8 = 80, visible when cameraX is above -160 and below 96.
			obj.drawX = obj.tileX * 16 - obj.partWidth / 2 + obj.partOffsetX + 8;
			obj.drawY = obj.tileY * 16 - obj.partHeight / 2 + obj.partOffsetY + 8;
			if (obj.drawX > Counters.cameraX - obj.partWidth && obj.drawX < Counters.cameraX + 240 && obj.drawY > Counters.cameraY - obj.partHeight && obj.drawY < Counters.cameraY + 320) {
				return true;
			}
		}
		return false;
	}

	/** Loads the dialog of the next eligible active event, cycling backwards through them. */
	private void showNextDialog() {
		// Candidates are quest events with state 0, listed in activation order.
		Vector found = new Vector();
		for (int i = 0; i < activeIndices.size(); i++) {
			int index = ((Integer) activeIndices.elementAt(i)).intValue();
			if (events[index].stateType == 1 && events[index].state == 0) {
				found.addElement(new Integer(index));
			}
		}
		// With no candidates the key does nothing.
		if (found.isEmpty()) {
			return;
		}
		// The candidates are copied to an array so dialogCursor can index them.
		int[] candidates = new int[found.size()];
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = ((Integer) found.elementAt(i)).intValue();
		}
		found.removeAllElements();
		// An out-of-range cursor restarts at the last candidate, and the decrement below steps it back after
		// each use. With 3 candidates the calls show 2, 1, 0, and then 2 again once the cursor
		// reaches -1.
		dialogCursor = (short) (dialogCursor >= 0 && dialogCursor < candidates.length ? dialogCursor : candidates.length - 1);
		// dialogEntries columns 1 and 2 give the dialog id and the file number, so {x, 7, 2} loads
		// dialog 7 of /bin/dialog2.bin.
		loadDialog(dialogEntries[candidates[dialogCursor]][1], new StringBuffer().append("/bin/dialog").append(dialogEntries[candidates[dialogCursor]][2]).append(".bin").toString());
		// A rumour has no speaker on the map, so the one faced keeps its marker.
		dialog.speaker = null;
		resetText();
		// The leader stops before the dialog box opens.
		units[activeUnit].setMotion((byte) 0, true);
		changeState(state, (byte) 5);
		// The cursor moves back one place so the next press shows the earlier candidate.
		dialogCursor--;
	}

	/** Stops the active unit's motion when the released key matches its facing direction. */
	private void handleKeyRelease(int key) {
		switch (key) {
			case -4:
			case -3:
			case -2:
			case -1:
				{
					// Each direction is paired with the key that set it in handleFieldKey:
					// direction 0 with -1, 1 with -4, 2 with -2 and 3 with -3.
					int matches = 0;
					switch (units[activeUnit].direction) {
						case 0:
							matches = key == -1 ? 1 : 0;
							break;
						case 1:
							matches = key == -4 ? 1 : 0;
							break;
						case 2:
							matches = key == -2 ? 1 : 0;
							break;
						case 3:
							matches = key == -3 ? 1 : 0;
							break;
						default:
							break;
					}
					// Releasing any other arrow leaves the leader walking in its current
					// direction.
					if (matches != 0) {
						units[activeUnit].setMotion((byte) 0, true);
					}
					break;
				}
			default:
				break;
		}
	}

	/** Handles key presses while walking on the map. */
	private void handleFieldKey(int key) {
		switch (key) {
			// -7 opens the ring with ringAnimation 0, so handleRingMenuKey ignores keys until
			// update replaces it at the first wrap.
			case -7:
				tabIndex = 0;
				ringAnimation = 0;
				units[activeUnit].setMotion((byte) 0, true);
				changeState(state, (byte) 4);
				break;
			case -6:
				// -6 on a faced object interacts with it; without one, the action menu may open
				// instead.
				if (units[activeUnit].interactState == 1 && facedObject != null) {
					// A moving object is stopped so it stays in place during the event.
					if (Counters.unitMoving) {
						facedObject.setMotion((byte) 0, true);
					}
					// The object's marker is cleared because its event or script is being taken up
					// now.
					facedObject.marker = -1;
					facedObject.markerTimer = 0;
					// The lock on slots 561-596 is checked in both branches, so a locked item
					// neither runs its script nor switches screen.
					if (objectSlots[facedObject.slotIndex].getEventIndex() >= 0) {
						// Slots 561-596 stay locked until flag 4 is set
						if (facedObject.slotIndex >= 561 && facedObject.slotIndex <= 596 && !GameData.flags[4]) {
							showTutorial((byte) 4);
							break;
						}
						advance(objectSlots[facedObject.slotIndex].getEventIndex());
						break;
					}
					if (facedObject.slotIndex >= 561 && facedObject.slotIndex <= 596 && !GameData.flags[4]) {
						showTutorial((byte) 4);
						break;
					}
					runEventScript(objectSlots[facedObject.slotIndex].getScriptId(), objectSlots[facedObject.slotIndex].getPart());
					break;
				}
				// Without an interaction, the action menu opens only when app.lastKey is also -6.
				// buildMenu takes its labels from texts[18].
				if (app.lastKey == -6) {
					selectedIndex = 0;
					buildMenu();
					units[activeUnit].setMotion((byte) 0, true);
					changeState(state, (byte) 71);
				}
				break;
			case -4:
				// Arrow keys set the facing and start the walk; onKeyRelease stops it.
				units[activeUnit].setDirection((byte) 1);
				units[activeUnit].setMotion((byte) 1, false);
				break;
			case -3:
				units[activeUnit].setDirection((byte) 3);
				units[activeUnit].setMotion((byte) 1, false);
				break;
			case -2:
				units[activeUnit].setDirection((byte) 2);
				units[activeUnit].setMotion((byte) 1, false);
				break;
			case -1:
				units[activeUnit].setDirection((byte) 0);
				units[activeUnit].setMotion((byte) 1, false);
				break;
			// Keys 48, 49, 55 and 57 are the MIDP Canvas codes of the number keys 0, 1, 7 and 9.
			case 48:
				units[activeUnit].setMotion((byte) 0, true);
				openSystemMenu();
				break;
			// Key 1 opens the world map unless the current map has no region; a negative region
			// index shows message 37 in state 56.
			case 49:
				units[activeUnit].setMotion((byte) 0, true);
				if (GameData.mapTable[game.mapId][3] < 0) {
					message = GameData.messages[37];
					frameTimer = 0;
					changeState(state, (byte) 56);
					break;
				}
				changeState(state, (byte) 55);
				break;
			// Key 7 shows the dialog of the next waiting quest event.
			case 55:
				showNextDialog();
				break;
			// Key 9 opens the drop list after three checks: unlocked[1] must be set, the party
			// must not be on the constants[16]/[17] map, and while flags[1] is set, flags[17] must
			// be set too.
			case 57:
				units[activeUnit].setMotion((byte) 0, true);
				if (!GameData.unlocked[1]) {
					message = GameData.messages[38];
					frameTimer = 0;
					changeState(state, (byte) 44);
					break;
				}
				if (game.mapSection == GameData.constants[16] && game.mapId == GameData.constants[17]) {
					message = GameData.messages[32];
					frameTimer = 0;
					changeState(state, (byte) 47);
					break;
				}
				// With flags[1] clear, the flags[17] check is skipped and the drops show directly.
				if (GameData.flags[1]) {
					if (!GameData.flags[17]) {
						message = GameData.messages[44];
						frameTimer = 0;
						changeState(state, (byte) 44);
						break;
					}
					units[activeUnit].showDrops();
					break;
				}
				units[activeUnit].showDrops();
				break;
			default:
				break;
		}
	}

	/** Ends the current event on any key but -2, first triggering stage 15 once if it is pending. */
	private void finishEvent(int key) {
		// -2 is ignored so the page stays up; any other key ends it.
		if (key != -2) {
			// The pending tutorial page shows first; the next key then ends the event through this
			// method again.
			if (tutorial15Pending && GameData.flags[1] && !GameData.flags[15]) {
				tutorial15Pending = false;
				showTutorial((byte) 15);
				return;
			}
			// The script resumes in state 3 with its next command.
			dialog.reset();
			changeState(state, (byte) 3);
		}
	}

	/** Scrolls the event text and moves on to the next line or area once the text is used up. */
	private void advanceEventText(int key) {
		// Only a key other than -2 moves the text on.
		if (key != -2) {
			// One press shows the next page of lines; with 3 lines per page and 7 lines, presses
			// reach 3, 6 and then 9, which passes the end.
			textScroll[0] += linesPerPage[0];
			if (textScroll[0] >= textLines[0].length) {
				if (dialog.lineInArea >= dialog.lines[dialog.areaIndex].length - 1) {
					if (dialog.areaIndex >= dialog.lines.length - 1) {
						// A dialog with a speaker clears the speaker's marker once it has been
						// read.
						if (dialog.speaker != null) {
							dialog.speaker.marker = -1;
							dialog.speaker.markerTimer = 0;
						}
						dialog.reset();
						textLines = null;
						// Returns to screen 3 when commands are present, otherwise to screen 0.
						if (commands != null) {
							changeState(state, (byte) 3);
						} else {
							changeState(state, (byte) 0);
						}
						return;
					}
					// A new area starts at its first line and may bring a different scene sprite.
					dialog.areaIndex++;
					dialog.lineInArea = 0;
					resetText();
					// Each area loads its scene resource as 301 plus column 2 of its areaInfo
					// row.
					prepareDialog((short) (301 + dialog.areaInfo[dialog.areaIndex][2]));
				} else {
					// Otherwise the next line of the same area is shown.
					dialog.lineInArea++;
				}
				// The new line is laid out 216 pixels wide, the width of the dialog box text.
				layoutText(dialog.lines[dialog.areaIndex][dialog.lineInArea], 216, 32, 0);
			}
		}
	}

	/** Handles keys on the main menu; -4 and -3 cycle tabIndex through its seven entries. */
	private void handleRingMenuKey(int key) {
		// Keys are ignored until ringAnimation is positive. Setting it to tabIndex + 1 keeps it
		// positive after every move.
		if (ringAnimation > 0) {
			switch (key) {
			// -5 and -6 open the menu under the highlighted tab.
			case -6:
			case -5:
				openMenuByIndex();
				break;
			// -7 closes the ring back to the field.
			case -7:
				changeState(state, (byte)0);
				break;
			case -4:
				// -4 steps right through the seven tabs, so 6 goes to 0, and the ring plays the
				// new tab's animation.
				tabIndex++;
				tabIndex = (byte)(tabIndex % 7);
				ringAnimation = tabIndex + 1;
				break;
			case -3:
				// Adding 6 modulo 7 steps left without going negative, so 0 goes to 6.
				tabIndex += 6;
				tabIndex = (byte)(tabIndex % 7);
				ringAnimation = tabIndex + 1;
				break;
			}
		}
	}

	/** Opens the main-menu entry selected by tabIndex. */
	private void openMenuByIndex() {
		// Each tab opens its menu with cursors reset: 0 status, 1 equipment, 2 skills, 3 items, 4
		// return home or back, 5 quests, 6 system.
		switch (tabIndex) {
			case 0: {
				// The status view starts at the first member.
				cursorIndex = 0;
				changeState(state, (byte)13);
				break;
			}
			case 1: {
				// The equipment view starts on the first member at slot position 0, which is slot
				// 1 in slotOrder, and lays out that slot's item when one is equipped.
				cursorIndex = 0;
				orderIndex = 0;
				player = units[partyOrder[cursorIndex]];
				setMenuSize(1);
				if (player.equippedItems[slotOrder[orderIndex]] != -1) {
					layoutText(texts[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
				}
				changeState(state, (byte)14);
				break;
			}
			case 2: {
				// The skill list starts on the first member with its first learned skill
				// described.
				cursorIndex = 0;
				selectedIndex = 0;
				pageOffset = 0;
				listLearnedSkills(units[partyOrder[cursorIndex]]);
				setMenuSize(1);
				if (learnedSkills != null) {
					layoutText(skillTexts[units[partyOrder[cursorIndex]].skills[learnedSkills[selectedIndex]][1] - 1][units[partyOrder[cursorIndex]].skills[learnedSkills[selectedIndex]][0]], 132, 48, 0);
				}
				setVisibleRows(156, 64, 156, 16);
				changeState(state, (byte)39);
				break;
			}
			case 3: {
				// The item list opens on page 0, weapons.
				listPage = 0;
				selectedIndex = 0;
				pageOffset = 0;
				setMenuSize(1);
				setVisibleRows(156, 64, 156, 16);
				// Item lists take a unit index or a number past the last one: this inventory
				// passes units.length, the sell page units.length + 1 and combining units.length +
				// 2.
				addWeapons(units.length);
				if (!targetList.isEmpty()) {
					selectedTarget = (Target)targetList.elementAt(0);
					layoutText(texts[4][selectedTarget.id], 132, 48, 0);
				} else {
					selectedTarget = null;
				}
				changeState(state, (byte)18);
				break;
			}
			case 4: {
				// Tab 4 is locked until unlocked[2] is set, and shows message 39 in state 45 until
				// then.
				if (!GameData.unlocked[2]) {
					message = GameData.messages[39];
					frameTimer = 0;
					changeState(state, (byte)45);
				} else {
					// On the map given by constants[16]/[17] the saved state is restored; elsewhere it is saved
					if (game.mapSection == GameData.constants[16] && game.mapId == GameData.constants[17]) {
						if (game.mapSection == GameData.constants[16] && game.mapId == GameData.constants[17]) {
							saveOrRestoreState(0);
						}
					} else {
						saveOrRestoreState(1);
					}
				}
				break;
			}
			case 5: {
				// The quest list starts at its top row.
				selectedIndex = 0;
				pageOffset = 0;
				setMenuSize(1);
				setVisibleRows(156, 64, 156, 16);
				// questEvents is rebuilt from the active events each time the list opens.
				splitActiveIndices();
				// Guards against an empty list before indexing with selectedIndex.
				if (questEvents.length > 0) {
					layoutText(texts[17][questEvents[selectedIndex]], 132, 74, 0);
				}
				changeState(state, (byte)54);
				break;
			}
			case 6: {
				// The system menu starts on its first entry.
				systemIndex = 0;
				changeState(state, (byte)63);
				break;
			}
		}
	}

	/**
	 * With action 1, saves the current map, unit position and object positions and moves the party
	 * to the map given by constants[16..19]; otherwise restores what was saved.
	 */
	private void saveOrRestoreState(int action) {
		// Saves the current place and moves the party, or brings it back to the saved place.
		if (action == 1) {
			// While unitMoving is set, leaving is refused with message 31 in state 46.
			if (Counters.unitMoving) {
				message = GameData.messages[31];
				frameTimer = 0;
				changeState(state, (byte) 46);
			} else {
				// The saved place covers the map and the leader's tile and facing.
				savedState[0] = game.mapSection;
				savedState[1] = game.mapId;
				savedState[2] = units[activeUnit].tileX;
				savedState[3] = units[activeUnit].tileY;
				savedState[4] = units[activeUnit].direction;
				// Object positions are snapshotted so the old map's objects can be put back where
				// they were.
				savedPositions = new short[game.map.objects.length][2];
				for (int i = 0; i < savedPositions.length; i++) {
					savedPositions[i][0] = game.map.objects[i].pixelX;
					savedPositions[i][1] = game.map.objects[i].pixelY;
				}
				// The destination is fixed by constants[16] to [19], and every member faces
				// direction 2 there.
				app.field.changeMap(GameData.constants[16], GameData.constants[17]);
				for (int i = 0; i < partySize; i++) {
					units[partyOrder[i]].placeAt(GameData.constants[18], GameData.constants[19], (byte) 2);
				}
				// The map screen restarts in mode 0 on the new map.
				app.screens.start(this, app.field, (byte) 0);
			}
		} else {
			// Restoring requires an earlier save, since savedPositions is filled only by action 1.
			app.field.changeMap(savedState[0], savedState[1]);
			for (int i = 0; i < partySize; i++) {
				units[partyOrder[i]].placeAt(savedState[2], savedState[3], (byte) savedState[4]);
			}
			// Tile positions follow from the restored pixels divided by 16, so pixel 100 gives
			// tile 6.
			for (int i = 0; i < savedPositions.length; i++) {
				game.map.objects[i].pixelX = savedPositions[i][0];
				game.map.objects[i].pixelY = savedPositions[i][1];
				game.map.objects[i].tileX = (short) (game.map.objects[i].pixelX / 16);
				game.map.objects[i].tileY = (short) (game.map.objects[i].pixelY / 16);
			}
			app.screens.start(this, app.field, (byte) 0);
		}
	}

	/** Handles keys on the shop's two pages, buy and sell. */
	private void handleShopKey(int key) {
		// -5 and -6 open the buy or sell list for the shop page highlighted, -7 leaves, and -1 or
		// -2 toggle the page.
		switch (key) {
			case -6:
			case -5:
				// The lists return to the shop menu through cancelState.
				cancelState = state;
				switch (page) {
					case 0: {
						// Build the list for the chosen category
						targetList.removeAllElements();
						// The buy list holds only the shop's items of the category in shopPages,
						// since each stock method filters by category.
						listPage = GameData.shopPages[(shopIndex)];
						switch (listPage) {
							case 0:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addWeaponStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 1:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addArmorStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 2:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addHelmetStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 3:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addShieldStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 4:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addGloveStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 5:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addUsableStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 6:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addBootStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 7:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addCharmStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 8:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addBookStock(GameData.shopItems[shopIndex][i]);
								}
								break;
							case 9:
								for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
									addValuableStock(GameData.shopItems[shopIndex][i]);
								}
								break;
						}
						// The list opens at its top with four rows of 16 pixels.
						selectedIndex = 0;
						pageOffset = 0;
						setMenuSize(1);
						setVisibleRows(156, 64, 156, 16);
						// An empty list leaves selectedTarget null, which the list keys check.
						if (!targetList.isEmpty()) {
							selectedTarget = (Target)targetList.elementAt(0);
							layoutText(texts[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						changeState(state, (byte)31);
						break;
					}
					case 1: {
						// The sell list is built from the inventory, starting with weapons.
						listPage = 0;
						selectedIndex = 0;
						pageOffset = 0;
						setMenuSize(1);
						setVisibleRows(156, 64, 156, 16);
						// units.length + 1 marks the sell page, unlike the units.length of the
						// inventory.
						addWeapons(units.length + 1);
						if (!targetList.isEmpty()) {
							selectedTarget = (Target)targetList.elementAt(0);
							layoutText(texts[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						changeState(state, (byte)32);
						break;
					}
				}
				break;
			case -7: {
				// Return to returnScreen
				if (exitState == 71) {
					selectedIndex = 0;
				}
				// exitState is the action menu (71) or the script's state, depending on who opened
				// the shop.
				changeState(state, exitState);
				break;
			}
			case -2:
			case -1: {
				// Toggle between the two pages
				page = (byte)(++page % 2);
				break;
			}
		}
	}

	/** Handles keys on the menu whose options are chosen by actionState. */
	private void handleCombineKey(int key) {
		// -5 and -6 act on the highlighted row, -7 leaves, and -1 or -2 move the cursor over two
		// or three rows.
		switch (key) {
			case -6:
			case -5:
				switch (actionState) {
					// Row 0 picks the first ingredient from the weapons list in state 48.
					case 0: {
						listPage = 0;
						selectedIndex = 0;
						pageOffset = 0;
						setVisibleRows(156, 64, 156, 16);
						// units.length + 2 marks the combining page.
						addWeapons(units.length + 2);
						if (!targetList.isEmpty()) {
							selectedTarget = (Target)targetList.elementAt(0);
							layoutText(texts[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						changeState(state, (byte)48);
						break;
					}
					// Row 1 picks the second ingredient from the charms list in state 49.
					case 1: {
						listPage = 7;
						selectedIndex = 0;
						pageOffset = 0;
						setVisibleRows(156, 64, 156, 16);
						// The second ingredient's list starts on page 7, charms.
						addCharms();
						if (!targetList.isEmpty()) {
							selectedTarget = (Target)targetList.elementAt(0);
							layoutText(texts[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						changeState(state, (byte)49);
						break;
					}
					// Row 2 commits: with no product it shows message 24 in state 51; with one it
					// shows the cost in state 52.
					case 2: {
						// activeTarget is set by updateSelection only when the pair makes
						// something.
						if (activeTarget == null) {
							message = GameData.messages[24];
							frameTimer = 0;
							changeState(state, (byte)51);
						} else {
							message = GameData.messages[14];
							changeState(state, (byte)52);
						}
						break;
					}
				}
				break;
			case -7: {
				// Leaving keeps the chosen ingredients.
				changeState(state, exitState);
				break;
			}
			case -2:
				// With both ingredients chosen there are three options, otherwise two.
				if (selectedTargets[0] != null && selectedTargets[1] != null) {
					// Three options
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 3);
				} else {
					// Only two options
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 2);
				}
				break;
			// -1 steps back: adding 2 modulo 3 moves 0 to 2 when the commit row is offered, and
			// otherwise the cursor toggles between the two rows.
			case -1:
				if (selectedTargets[0] != null && selectedTargets[1] != null) {
					// With three rows, 1 goes to 0 and 0 goes to 2.
					actionState = (byte)(actionState + 2);
					actionState = (byte)(actionState % 3);
				} else {
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 2);
				}
				break;
		}
	}

	/**
	 * Steps to the next dialog area, or ends the event after the last one or when the last key
	 * was -6.
	 */
	private void handleCutsceneKey(int key) {
		// A last key of -6 ends the event at once. Otherwise steps are taken only while frameLimit is
		// -1.
		if (app.lastKey == -6) {
			// Any key ends the cutscene when app.lastKey is -6, whatever frameLimit is.
			dialog.reset();
			changeState(state, (byte)3);
		} else if (frameLimit == -1) {
			// A frameLimit of -1 lets keys other than -2 step through the areas by hand.
			if (key != -2) {
				if (dialog.areaIndex < dialog.lines.length - 1) {
					dialog.areaIndex++;
				} else {
					dialog.reset();
					changeState(state, (byte)3);
				}
			}
		}
	}

	/** Handles keys while choosing one of the three save slots. */
	private void handleSaveSlotKey(int key) {
		// The three save slots are chosen with -1 and -2, wrapping; -5 and -6 save and -7 leaves.
		switch(key) {
			case -6: case -5:
				// A used slot asks before overwriting (state 9). An empty one saves at once
				// through state 10, which waits 22 ticks, saves and shows message 7.
				if (GameBase.saveSlots[selectedIndex] > -1) {
					message = GameData.messages[36];
					changeState(state, (byte)9);
				} else {
					message = GameData.messages[6];
					changeState(state, (byte)10);
				}
				break;
			// Moving down from slot 2 wraps to slot 0.
			case -2: // Down
				selectedIndex++;
				if (selectedIndex > 2) {
					selectedIndex = 0;
				}
				break;
			case -1: // Up
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
				break;
			case -7:
				// The save screens' sprite sets are released before leaving for screen 63.
				for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
					Engine.loader.unload(GameData.saveScreenSprites[0][i]);
				}
				// The system menu is entered after the sprites are released.
				changeState(state, (byte)63);
				break;
		}
	}

	/** Handles keys while the yes/no prompt is active. */
	private void handleOverwriteKey(int key) {
		// Confirming the overwrite goes to the same saving state as an empty slot.
		switch(key) {
			case -6: case -5:
				// Message 6 stays up during state 10's wait.
				message = GameData.messages[6];
				changeState(state, (byte)10);
				break;
			case -7:
				// Declining returns to the slot list.
				changeState(state, (byte)7);
				break;
		}
	}

	/** Handles keys while choosing a slot to load; only used slots can be confirmed. */
	private void handleLoadSlotKey(int key) {
		// Same keys as saving, except that an empty slot cannot be confirmed.
		switch(key) {
			case -6: case -5:
				// Only a used slot asks for confirmation in state 12.
				if (GameBase.saveSlots[selectedIndex] > -1) {
					message = GameData.messages[35];
					changeState(state, (byte)12);
				}
				break;
			case -2: // Down
				selectedIndex++;
				if (selectedIndex > 2) {
					selectedIndex = 0;
				}
				break;
			case -1: // Up
				selectedIndex--;
				if (selectedIndex < 0) {
					selectedIndex = 2;
				}
				break;
			case -7:
				for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
					Engine.loader.unload(GameData.saveScreenSprites[0][i]);
				}
				changeState(state, (byte)63);
				break;
		}
	}

	/** Handles keys while confirming the chosen slot; confirming loads it and starts the scene. */
	private void handleLoadConfirmKey(int key) {
		// -5 and -6 load the slot and restart the map screen; -7 goes back to the slot list.
		switch(key) {
			case -6: case -5:
				// The slot is loaded before the save screens' sprite sets are released and the scene is started.
				loadSlot(selectedIndex);
				for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
					Engine.loader.unload(GameData.saveScreenSprites[0][i]);
				}
				// The map screen restarts in mode 0 with the loaded game.
				app.screens.start(this, app.field, (byte)0);
				break;
			case -7:
				// Declining goes back to the load list.
				changeState(state, (byte)8);
				break;
		}
	}

	/** Handles keys on the menu built from menuLabels and menuActions. */
	private void handleActionMenuKey(int key) {
		// The action menu: -1 and -2 move the cursor, -5 and -6 choose, and -7 returns to the
		// field.
		switch (key) {
			case -2: // Down
			case -1: // Up
				// The cursor wraps: with 3 labels, moving up from 0 gives (-1 + 3) % 3 = 2.
				selectedIndex += ((key == -2) ? 1 : -1);
				selectedIndex = (short)((selectedIndex + menuLabels.length) % menuLabels.length);
				break;
			case -6: case -5:
				// menuActions is offset by one because entry 0 opens the shop instead of
				// a stage.
				exitState = 71;
				// Entry 0 is the shop; entry n picks menuActions[n - 1], so entry 1 is action 2
				// and entry 2 is action 17.
				if (selectedIndex != 0) {
					// An action whose flag is already set does nothing.
					if (!GameData.flags[menuActions[selectedIndex - 1]]) {
						// With flags[1] clear the actions are refused with a message in state 73,
						// or in state 44 when action 17 is still locked.
						if (!GameData.flags[1]) {
							// Action 17 checks unlocked[1] first: locked shows message 38,
							// unlocked shows message 41.
							if (menuActions[selectedIndex - 1] == 17) {
								if (!GameData.unlocked[1]) {
									message = GameData.messages[38];
									frameTimer = 0;
									changeState(state, (byte)44);
								} else {
									message = GameData.messages[41];
									frameTimer = 0;
									changeState(state, (byte)73);
								}
							} else {
								// Any other action shows message 40.
								message = GameData.messages[40];
								frameTimer = 0;
								changeState(state, (byte)73);
							}
						} else {
							// Only the first party member's level is checked
							boolean leaderQualifies = false;
							if (partySize > 0) {
								// The leader qualifies if its level equals constants[21] or is
								// above 96. With an empty party it never qualifies.
								if (units[partyOrder[0]].level != GameData.constants[21] && units[partyOrder[0]].level <= 96) {
									leaderQualifies = false;
								} else {
									leaderQualifies = true;
								}
							}

							// Action 2 is refused with message 43 after graduation. Before it, a
							// qualifying leader sees the prompt of state 74 and any other leader
							// sees tutorial stage 2.
							if (menuActions[selectedIndex - 1] == 2) {
								if (!GameData.graduated) {
									if (leaderQualifies) {
										changeState(state, (byte)74);
									} else {
										exitState = 71;
										showTutorial(menuActions[selectedIndex - 1]);
									}
								} else {
									message = GameData.messages[43];
									frameTimer = 0;
									changeState(state, (byte)73);
								}
							} else {
								// Every other action shows its own tutorial stage and returns to
								// the action menu through exitState.
								exitState = 71;
								showTutorial(menuActions[selectedIndex - 1]);
							}
						}
					}
				} else {
					// The shop opens on its buy row for shop 0 and returns to the action menu when
					// left.
					menuMode = 0;
					shopIndex = 0;
					page = 0;
					exitState = state;
					changeState(state, (byte)29);
					return;
				}
				break;
			case -7:
				// -7 returns to the field.
				changeState(state, (byte)0);
				break;
		}
	}



    /**
     * Picks the second thing to combine into selectedTargets[1]. The list keys do nothing on an
     * empty list because selectedTarget is null then.
     */
    private void handleCombineSecondKey(int key) {
        switch (key) {
            case -2:
                // -1 and -2 move through the charm list; the text shows the highlighted charm.
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-2, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-1, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    // The second ingredient is stored and updateSelection moves the cursor to the
                    // commit row when both are set.
                    selectedTargets[1] = selectedTarget;
                    // updateSelection also lays out the product's name, or the text for no
                    // product.
                    updateSelection(true);
                    changeState(state, (byte) 30);
                }
                break;
            case -7:
                // Leaving still updates the product view for whatever is chosen, without moving
                // the cursor.
                updateSelection(false);
                changeState(state, (byte) 30);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the first thing to combine into selectedTargets[0]. Its tab keys rebuild the list with
     * the four filters.
     */
    private void handleCombineFirstKey(int key) {
        switch (key) {
            case -2:
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-2, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-1, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -4:
                // -4 cycles forward through weapons, armor, helmets and shields.
                listPage = (byte) (++listPage % 4);
                switch (listPage) {
                    case 0:
                        this.addWeapons(units.length + 2);
                        break;
                    case 1:
                        this.addArmors(units.length + 2);
                        break;
                    case 2:
                        this.addHelmets(units.length + 2);
                        break;
                    case 3:
                        this.addShields(units.length + 2);
                        break;
                }
                selectedIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -3:
                // -3 steps back: adding 3 modulo 4 moves page 0 to page 3.
                listPage = (byte) ((listPage + 3) % 4);
                switch (listPage) {
                    case 0:
                        this.addWeapons(units.length + 2);
                        break;
                    case 1:
                        this.addArmors(units.length + 2);
                        break;
                    case 2:
                        this.addHelmets(units.length + 2);
                        break;
                    case 3:
                        this.addShields(units.length + 2);
                        break;
                }
                selectedIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    // The first ingredient is stored the same way as the second.
                    selectedTargets[0] = selectedTarget;
                    updateSelection(true);
                    changeState(state, (byte) 30);
                }
                break;
            case -7:
                updateSelection(false);
                changeState(state, (byte) 30);
                break;
            default:
                break;
        }
    }

    /**
     * Confirms the combining cost shown in state 52: enough gold pays and moves on to state 53,
     * and too little shows message 10 in state 50.
     */
    private void handleCostKey(int key) {
        switch (key) {
            case -6:
            case -5:
                // Both picks are charged together, so selectedTargets[0] and [1] must already be
                // set. When gold is short, state 50 shows the message.
                // Otherwise the gold is taken here, once, before entering state 53.
                if (Counters.gold < selectedTargets[0].combineCost + selectedTargets[1].combineCost) {
                    returnState = 52;
                    message = GameData.messages[10];
                    frameTimer = 0;
                    changeState(state, (byte) 50);
                } else {
                    Counters.gold -= selectedTargets[0].combineCost + selectedTargets[1].combineCost;
                    message = GameData.messages[15];
                    frameTimer = 0;
                    changeState(state, (byte) 53);
                }
                break;
            case -7:
                // Declining returns to the combining menu without paying.
                changeState(state, (byte) 30);
                break;
            default:
                break;
        }
    }

    /**
     * Dismisses the learned-skill message of state 28 and returns to the item list on the books
     * page.
     */
    private void handleSkillLearnedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // This is the same reset as after using an item, with the book page rebuilt
                // before the first entry is picked.
                addBooks();

                if (!stillHeld(pendingTarget)) {
                    pendingTarget = null;
                    if (!targetList.isEmpty()) {
                        selectedIndex = 0;
                        pageOffset = 0;
                        selectedTarget = (Target) targetList.elementAt(selectedIndex);
                        layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                    } else {
                        selectedTarget = null;
                    }
                }
                changeState(state, (byte) 18);
                break;
            default:
                break;
        }
    }

    /**
     * The inventory: -1 and -2 move, -3 and -4 change the page, -5 and -6 use the item and -7
     * returns to the ring.
     */
    private void handleItemKey(int key) {
        switch (key) {
            case -2:
                // An empty list leaves selectedTarget null, so the cursor keys do nothing then.
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-2, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -1:
                if (selectedTarget != null) {
                    selectedIndex = moveCursor(-1, targetList.size(), visibleCount, selectedIndex);
                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                }
                break;
            case -4:
                // There are ten tabs, one per item category.
                listPage++;
                listPage %= 10;
                switch (listPage) {
                    case 0:
                        this.addWeapons(units.length);
                        break;
                    case 1:
                        this.addArmors(units.length);
                        break;
                    case 2:
                        this.addHelmets(units.length);
                        break;
                    case 3:
                        this.addShields(units.length);
                        break;
                    case 4:
                        this.addGloves(units.length);
                        break;
                    case 5:
                        this.addUsables();
                        break;
                    case 6:
                        this.addBoots();
                        break;
                    case 7:
                        this.addCharms();
                        break;
                    case 8:
                        this.addBooks();
                        break;
                    case 9:
                        this.addValuables();
                        break;
                }
                selectedIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -3:
                listPage += 9;
                listPage %= 10;
                switch (listPage) {
                    case 0:
                        this.addWeapons(units.length);
                        break;
                    case 1:
                        this.addArmors(units.length);
                        break;
                    case 2:
                        this.addHelmets(units.length);
                        break;
                    case 3:
                        this.addShields(units.length);
                        break;
                    case 4:
                        this.addGloves(units.length);
                        break;
                    case 5:
                        this.addUsables();
                        break;
                    case 6:
                        this.addBoots();
                        break;
                    case 7:
                        this.addCharms();
                        break;
                    case 8:
                        this.addBooks();
                        break;
                    case 9:
                        this.addValuables();
                        break;
                }
                selectedIndex = 0;
                pageOffset = 0;
                if (!targetList.isEmpty()) {
                    selectedTarget = (Target) targetList.elementAt(0);
                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                } else {
                    selectedTarget = null;
                }
                break;
            case -6:
            case -5:
                if (selectedTarget != null) {
                    // Only kinds 10, 12, 13 and 16 can be used here, through member choice in
                    // state 19; other kinds ignore the key.
                    switch (selectedTarget.kind) {
                        case 10:
                        case 12:
                        case 13:
                        case 16:
                            pendingTarget = selectedTarget;
                            cursorIndex = 0;
                            changeState(state, (byte) 19);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -7:
                // The selection is dropped when leaving, so the next visit starts fresh.
                selectedTarget = null;
                changeState(state, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Applies pendingTarget to the member under cursorIndex, or refuses with a message in a timed
     * state. -3 and -4 change the member and -7 returns to the item list.
     */
    private void handleUnitKey(int key) {
        switch (key) {
            case -7:
                // -7 returns to the item list with the item still selected.
                changeState(state, (byte) 18);
                break;
            case -6:
            case -5:
                // Without a pending item, message 9 is shown in state 24.
                if (pendingTarget != null) {
                    // Kinds 10, 12 and 13 restore or raise health and energy; kind 16 teaches a
                    // skill.
                    switch (pendingTarget.kind) {
                        case 10:
                        case 12:
                        case 13: {
                            // The member's level must reach the item's requiredLevel, or message
                            // 27 shows in state 20.
                            if (units[partyOrder[cursorIndex]].level < pendingTarget.requiredLevel) {
                                message = GameData.messages[27];
                                frameTimer = 0;
                                changeState(state, (byte) 20);
                                return;
                            }
                            // Kind 12 needs a member who is alive, or message 17 shows in state
                            // 21.
                            if (pendingTarget.kind == 12 && !units[partyOrder[cursorIndex]].alive) {
                                message = GameData.messages[17];
                                frameTimer = 0;
                                changeState(state, (byte) 21);
                                return;
                            }
                            // These restore checks are skipped for kind 12. With health and energy
                            // both full, an item that restores health (hpAmount) or energy (mpAmount) is refused. With
                            // only health full, an item needing hpAmount but not mpAmount is
                            // refused. With only energy full, an item needing mpAmount but not
                            // hpAmount is refused. An item with both nonzero still works while
                            // either stat is below its maximum.
                            if (units[partyOrder[cursorIndex]].hp == units[partyOrder[cursorIndex]].maxHp && units[partyOrder[cursorIndex]].mp == units[partyOrder[cursorIndex]].maxMp) {
                                if (pendingTarget.hpAmount != 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    frameTimer = 0;
                                    changeState(state, (byte) 22);
                                    return;
                                }
                                if (pendingTarget.mpAmount != 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    frameTimer = 0;
                                    changeState(state, (byte) 23);
                                    return;
                                }
                            } else if (units[partyOrder[cursorIndex]].hp == units[partyOrder[cursorIndex]].maxHp) {
                                if (pendingTarget.hpAmount != 0 && pendingTarget.mpAmount == 0 && pendingTarget.kind != 12) {
                                    message = GameData.messages[2];
                                    frameTimer = 0;
                                    changeState(state, (byte) 22);
                                    return;
                                }
                            } else if (units[partyOrder[cursorIndex]].mp == units[partyOrder[cursorIndex]].maxMp && pendingTarget.mpAmount != 0 && pendingTarget.hpAmount == 0 && pendingTarget.kind != 12) {
                                message = GameData.messages[2];
                                frameTimer = 0;
                                changeState(state, (byte) 23);
                                return;
                            }
                            // useItemOn takes a Vector, so the single chosen unit is wrapped
                            // in one.
                            Vector members = new Vector();
                            members.addElement(units[partyOrder[cursorIndex]]);
                            // useItemOn removes one of the item after applying it.
                            useItemOn(members, pendingTarget);
                            // The usables page is rebuilt because the used amount has changed.
                            addUsables();
                            // When stillHeld returns false, the used target is dropped and the
                            // selection restarts at the list's first entry. addUsables runs first,
                            // so that entry comes from the rebuilt list. An empty list leaves
                            // selectedTarget null, which the list keys check before use.
                            if (!stillHeld(pendingTarget)) {
                                pendingTarget = null;
                                if (!targetList.isEmpty()) {
                                    selectedIndex = 0;
                                    pageOffset = 0;
                                    selectedTarget = (Target) targetList.elementAt(selectedIndex);
                                    layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                                } else {
                                    selectedTarget = null;
                                }
                            }
                            return;
                        }
                        case 16: {
                            // Find the recipe entry that matches the selected unit
                            int index = -1;
                            boolean found = false;
                            for (int j = 0; j < GameData.recipeTable[pendingTarget.recipeId].length; j++) {
                                // Column 0 of a recipe row is matched against the unit's id,
                                // and column 1 gives the skill id compared below. The first
                                // matching row wins.
                                if (GameData.recipeTable[pendingTarget.recipeId][j][0] != units[partyOrder[cursorIndex]].id) continue;
                                index = j;
                                found = true;
                                break;
                            }
                            // A member with no row in the recipe sees the message that column 1 of
                            // recipeLimits names, in state 25.
                            if (!found) {
                                message = GameData.messages[GameData.recipeLimits[pendingTarget.recipeId][1]];
                                frameTimer = 0;
                                changeState(state, (byte) 25);
                                return;
                            }
                            // The book's requiredLevel is checked against the member's level after
                            // the recipe row is found.
                            if (units[partyOrder[cursorIndex]].level < pendingTarget.requiredLevel) {
                                message = GameData.messages[27];
                                frameTimer = 0;
                                changeState(state, (byte) 20);
                                return;
                            }
                            // The member's skill row whose id matches the recipe decides the
                            // outcome.
                            int skillIndex = -1;
                            for (int i = 0; i < units[partyOrder[cursorIndex]].skills.length; i++) {
                                if (units[partyOrder[cursorIndex]].skills[i][0] != GameData.recipeTable[pendingTarget.recipeId][index][1]) continue;
                                skillIndex = i;
                                // Column 0 of recipeLimits is the top level: a skill at or above
                                // it shows message 28 in state 26.
                                if (units[partyOrder[cursorIndex]].skills[i][1] >= GameData.recipeLimits[pendingTarget.recipeId][0]) {
                                    message = GameData.messages[28];
                                    frameTimer = 0;
                                    changeState(state, (byte) 26);
                                    return;
                                }
                                // Only a skill exactly one below the top is raised. With a limit
                                // of 3, level 2 rises to 3, while level 1 shows message 33 in
                                // state 27.
                                if (units[partyOrder[cursorIndex]].skills[i][1] >= GameData.recipeLimits[pendingTarget.recipeId][0] - 1) break;
                                message = GameData.messages[33];
                                frameTimer = 0;
                                changeState(state, (byte) 27);
                                return;
                            }
                            // A member without the matching skill row gets no change and no
                            // message.
                            if (skillIndex >= 0) {
                                Counters unit = units[partyOrder[cursorIndex]];
                                // The skill level rises by one and its energy cost is recomputed
                                // for the new level.
                                unit.skills[skillIndex][1] = (short) (unit.skills[skillIndex][1] + 1);
                                unit.skills[skillIndex][2] = (short) MathUtil.costForLevel(GameData.skillDefs[unit.skills[skillIndex][0]].baseCost, unit.skills[skillIndex][1]);
                                // The book is used up only when the skill rose.
                                removeItem(pendingTarget.id);
                                message = GameData.messages[23];
                                frameTimer = 0;
                                changeState(state, (byte) 28);
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Reached only when pendingTarget is null, since every item kind returns above.
                message = GameData.messages[9];
                frameTimer = 0;
                changeState(state, (byte) 24);
                break;
            case -4:
                // partySize must be above zero; a remainder by zero throws ArithmeticException.
                cursorIndex = (byte) ((cursorIndex + 1) % partySize);
                break;
            case -3:
                // -3 steps back one member; adding partySize - 1 keeps the remainder non-negative.
                cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    /**
     * Message dismissers like this one react the same way to -5, -6 and -7: they reset frameTimer
     * and go to a fixed next state. Other keys are ignored.
     */
    private void handleSkillNoMpKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 39);
                break;
        }
    }

    /**
     * State 43 came from the skill target view, so it returns there.
     */
    private void handleTargetNoMpKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 40);
                break;
        }
    }

    /**
     * State 41 refused a target at full health and returns to the target view.
     */
    private void handleTargetHpFullKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 40);
                break;
        }
    }

    /**
     * State 20 came from member choice and returns there.
     */
    private void handleItemLevelTooLowKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 21 came from member choice and returns there.
     */
    private void handleUnitFallenKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 22 came from member choice and returns there.
     */
    private void handleHpFullKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 23 came from member choice and returns there.
     */
    private void handleMpFullKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 24 came from member choice and returns there.
     */
    private void handleNoItemKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 25 came from member choice and returns there.
     */
    private void handleRecipeRefusedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 26 came from member choice and returns there.
     */
    private void handleSkillMaxedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * State 27 came from member choice and returns there.
     */
    private void handleSkillTooLowKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 19);
                break;
        }
    }

    /**
     * The skill list: -1 and -2 move, -3 and -4 change the member, -5 and -6 cast and -7 returns
     * to the ring.
     */
    private void handleSkillListKey(int key) {
        switch (key) {
            // The cursor moves only when the member has learned skills, and the description
            // follows it.
            case -2:
                if (this.learnedSkills != null) {
                    this.selectedIndex = this.moveCursor(-2, this.learnedSkills.length, this.visibleCount, this.selectedIndex);
                    this.layoutText(this.skillTexts[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][1] - 1][units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -1:
                if (this.learnedSkills != null) {
                    this.selectedIndex = this.moveCursor(-1, this.learnedSkills.length, this.visibleCount, this.selectedIndex);
                    this.layoutText(this.skillTexts[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][1] - 1][units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -3:
                // Changing member puts the cursor back on the first skill.
                this.selectedIndex = 0;
                // Skill rows in this class are laid out as [skill id, level, cost]. skillTexts is
                // indexed by level - 1, so skill levels shown here start at 1, and a level of 0
                // would index -1.
                this.pageOffset = 0;
                // selectedIndex and pageOffset are cleared before changing unit because they point
                // into the previous unit's rows. Adding partySize - 1 instead of subtracting 1
                // keeps the remainder from going negative: with 4 units, 0 goes to 3.
                this.cursorIndex = (byte) ((this.cursorIndex + this.partySize - 1) % this.partySize);
                listLearnedSkills(units[this.partyOrder[this.cursorIndex]]);
                if (this.learnedSkills != null) {
                    this.layoutText(this.skillTexts[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][1] - 1][units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            // -4 moves to the next member, wrapping at partySize.
            case -4:
                this.selectedIndex = 0;
                this.pageOffset = 0;
                this.cursorIndex = (byte) ((this.cursorIndex + 1) % this.partySize);
                listLearnedSkills(units[this.partyOrder[this.cursorIndex]]);
                if (this.learnedSkills != null) {
                    this.layoutText(this.skillTexts[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][1] - 1][units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]], 132, 48, 0);
                    break;
                }
                break;
            case -5:
            case -6:
                // Only skills whose definition has type 1 and targetMode 0 can be cast from the
                // menu; any other skill ignores the key.
                if (this.learnedSkills != null && GameData.skillDefs[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]].type == 1 && GameData.skillDefs[units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0]].targetMode == 0) {
                    // Column 2 of a skill row is its energy cost; a caster with less shows message
                    // 1 in state 42.
                    if (units[this.partyOrder[this.cursorIndex]].mp < units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][2]) {
                        message = GameData.messages[1];
                        this.frameTimer = 0;
                        changeState(state, (byte) 42);
                        break;
                    }
                    // The target choice starts on the first member.
                    this.targetIndex = 0;
                    changeState(state, (byte) 40);
                }
                break;
            case -7:
                // -7 returns to the ring.
                changeState(state, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the member who receives the skill: -3 and -4 move, -5 and -6 cast and -7 returns to
     * the skill list.
     */
    private void handleSkillTargetKey(int key) {
        switch (key) {
            case -3:
                // targetIndex walks partyOrder with the same partySize bound as cursorIndex.
                this.targetIndex = (byte) ((this.targetIndex + this.partySize - 1) % this.partySize);
                break;
            case -4:
                // -4 moves to the next member, wrapping at partySize.
                this.targetIndex = (byte) ((this.targetIndex + 1) % this.partySize);
                break;
            case -5:
            case -6:
                // Energy is checked again on commit. A target already at or above maxHp is
                // refused before healWithSkill receives the skill id, level and cost.
                if (units[this.partyOrder[this.cursorIndex]].mp < units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][2]) {
                    message = GameData.messages[1];
                    this.frameTimer = 0;
                    changeState(state, (byte) 43);
                    break;
                }
                if (units[this.partyOrder[this.targetIndex]].hp >= units[this.partyOrder[this.targetIndex]].maxHp) {
                    message = GameData.messages[2];
                    this.frameTimer = 0;
                    changeState(state, (byte) 41);
                    break;
                }
                // The state stays 40 after casting, so the same skill can be cast again.
                healWithSkill(units[this.partyOrder[this.cursorIndex]], units[this.partyOrder[this.targetIndex]], units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][0], units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][1], units[this.partyOrder[this.cursorIndex]].skills[this.learnedSkills[this.selectedIndex]][2]);
                break;
            case -7:
                // -7 returns to the skill list.
                changeState(state, (byte) 39);
                break;
            default:
                break;
        }
    }

    /**
     * State 44 refused the drop list over the field and returns there.
     */
    private void handleDropListLockedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 0);
                break;
        }
    }

    /**
     * State 73 refused an action and returns to the action menu.
     */
    private void handleStageRefusedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 71);
                break;
        }
    }

    /**
     * State 45 refused the return home and returns to the ring.
     */
    private void handleReturnHomeLockedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 4);
                break;
        }
    }

    /**
     * State 46 refused leaving while unitMoving was set and returns to the ring.
     */
    private void handleCloseToMenuKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 4);
                break;
        }
    }

    /**
     * State 47 refused the drop list on the home map and returns to the field.
     */
    private void handleCloseToFieldKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 0);
                break;
        }
    }

    /**
     * The equipment view: -3 and -4 change the member, -1 and -2 move over the slots, -5 and -6
     * open the slot's list and -7 returns to the ring.
     */
    private void handleEquipSlotKey(int key) {
        switch (key) {
            // Changing member puts the cursor back on slot position 0 and shows that slot's item.
            case -4:
                orderIndex = 0;
                cursorIndex = (byte) ((cursorIndex + 1) % partySize);
                player = units[partyOrder[cursorIndex]];
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    layoutText(texts[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -3:
                orderIndex = 0;
                cursorIndex = (byte) ((cursorIndex + partySize - 1) % partySize);
                player = units[partyOrder[cursorIndex]];
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    layoutText(texts[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -1:
                // -1 steps back: adding 5 modulo 6 moves position 0 to 5.
                orderIndex += 5;
                orderIndex %= 6;
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    layoutText(texts[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -2:
                ++orderIndex;
                orderIndex %= 6;
                if (player.equippedItems[slotOrder[orderIndex]] != -1) {
                    layoutText(texts[4][player.equippedItems[slotOrder[orderIndex]]], 132, 89, 0);
                }
                break;
            case -5:
            case -6:
                // Equipping is locked until unlocked[0] is set, showing message 25 in state 15.
                if (!GameData.unlocked[0]) {
                    message = GameData.messages[25];
                    frameTimer = 0;
                    changeState(state, (byte) 15);
                    break;
                }
                // Slot 5, last in slotOrder, has no list here, so the confirm key does nothing on
                // it. listPage is set to match the filter so tab cycling in state 16 starts from
                // it.
                if (slotOrder[orderIndex] < 5) {
                    switch (slotOrder[orderIndex]) {
                        case 0:
                            addWeapons(partyOrder[cursorIndex]);
                            listPage = 0;
                            break;
                        case 1:
                            addArmors(partyOrder[cursorIndex]);
                            listPage = 1;
                            break;
                        case 2:
                            addHelmets(partyOrder[cursorIndex]);
                            listPage = 2;
                            break;
                        case 3:
                            addShields(partyOrder[cursorIndex]);
                            listPage = 3;
                            break;
                        case 4:
                            addGloves(partyOrder[cursorIndex]);
                            listPage = 4;
                            break;
                    }
                    selectedIndex = 0;
                    pageOffset = 0;
                    setVisibleRows(156, 64, 156, 16);
                    if (!targetList.isEmpty()) {
                        selectedTarget = (Target) targetList.elementAt(0);
                        layoutText(texts[4][selectedTarget.id], 132, 48, 0);
                    } else {
                        selectedTarget = null;
                    }
                    // The list is filtered for the member, whose unit index is passed to the list
                    // method.
                    changeState(state, (byte) 16);
                }
                break;
            case -7:
                // -7 returns to the ring.
                changeState(state, (byte) 4);
                break;
            default:
                break;
        }
    }

    /**
     * The status view: -3 and -4 change the member, and -5, -6 or -7 return to the ring.
     */
    private void handleStatusKey(int key) {
        switch (key) {
            case -3: {
                cursorIndex = (byte)((cursorIndex + partySize - 1) % partySize);
                break;
            }
            case -4: {
                cursorIndex = (byte)((cursorIndex + 1) % partySize);
                break;
            }
            case -5: 
            case -6: 
            case -7: {
                // Confirm and back both close the status view.
                changeState(state, (byte)4);
                break;
            }
        }
    }

    /**
     * Makes the combined item: adds the product, removes one of each ingredient, clears the
     * selection and returns to the combining menu.
     */
    private void handleCommitKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // The ingredients' ids are read before the loop below clears selectedTargets, so this
                // order must be kept. Both selections and activeTarget must be non-null here.
                this.addItem(this.activeTarget.id);
                this.removeItem(this.selectedTargets[0].id);
                this.removeItem(this.selectedTargets[1].id);
                for (int i = 0; i < this.selectedTargets.length; ++i) {
                    this.selectedTargets[i] = null;
                }
                this.activeTarget = null;
                actionState = 0;
                this.changeState(state, (byte) 30);
                break;
        }
    }

    /**
     * Dismisses the gold-short message of state 50, which combining showed.
     */
    private void handleCombineGoldShortKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                // With flags[1] set and flags[15] clear, tutorial stage 15 runs instead of
                // returning to 30, and frameTimer is left unchanged.
                if (GameData.flags[1] && !GameData.flags[15]) {
                    this.showTutorial((byte) 15);
                    break;
                }
                this.frameTimer = 0;
                changeState(state, (byte) 30);
                break;
        }
    }

    /**
     * State 51 showed that the pair makes nothing and returns to the combining menu.
     */
    private void handleNoComboKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 30);
                break;
        }
    }

    /**
     * State 15 showed that equipping is locked and returns to the slot view.
     */
    private void handleEquipLockedKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case -7:
                this.frameTimer = 0;
                changeState(state, (byte) 14);
                break;
        }
    }


  private void handleEquipListKey(int key)
  {
    switch (key)
    {
    case -7:
    	// Draws what the slot holds, mapped through slotOrder; -1 marks an empty slot.
    	if (player.equippedItems[slotOrder[orderIndex]] != -1) {
    		layoutText(texts[4][(player.equipItems[slotOrder[orderIndex]]).id], 132, 89, 0);
    	}
    	// Leaving the list lays out the slot's current item again at the description position of
    	// the slot view.
    	changeState(state, (byte)14);
      break;
    case -6:
    case -5:
    	// Equipping needs the member's level to reach the item's requiredLevel. Otherwise message
    	// 26 is shown in state 17. An empty list (selectedTarget null) ignores the key.
    	if (this.selectedTarget == null) {
    		break;
    	}
    	if (player.level >= this.selectedTarget.requiredLevel)
      {
        boolean alreadyEquipped = false;
        // Only the first five of the six equipment slots are checked. equip runs only when the target is not
        // already among them.
        for (int i = 0; i < 5; i++) {
          if (this.selectedTarget == player.equipItems[i]) {
            alreadyEquipped = true;
          }
        }
        if (!alreadyEquipped)
        {
          // equip receives the list entry itself; the check above compares entries by reference.
          player.equip(this.selectedTarget);
          layoutText(texts[4][this.selectedTarget.id], 132, 89, 0);
        }
        // Confirming returns to the slot view whether or not anything changed.
        changeState(state, (byte)14);
      }
      else
      {
        message = GameData.messages[26];
        frameTimer = 0;
        changeState(state, (byte)17);
      }
      break;
    // -1 and -2 move through the list, and the description follows.
    case -2:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  /**
   * State 17 refused a level too low and returns to the list.
   */
  private void handleEquipLevelTooLowKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)16);
      break;
    }
  }

  /**
   * The buy quantity box: -3 and -4 change the count, -5 and -6 buy and -7 returns to the list.
   */
  private void handleBuyQuantityKey(int key)
  {
    switch (key)
    {
    // Leaving keeps the list and the highlighted entry.
    case -7:
    	changeState(state, (byte)31);
      break;
    case -4:
      if (quantity < 99)
      {
        quantity += 1;
        // The total is always the unit price times the quantity. With price 120 and quantity
        // 3, totalPrice is 360. quantity stays within 1..99, so it fits in its byte.
        totalPrice = (this.selectedTarget.price * quantity);
      }
      break;
    case -3:
      // The count never drops below 1.
      if (quantity > 1)
      {
        quantity -= 1;
        totalPrice = (this.selectedTarget.price * quantity);
      }
      break;
    case -6:
    case -5:
      // Gold is compared with totalPrice, which already includes the quantity.
      if (Counters.gold >= totalPrice)
      {
        // Gold is taken once and the items are added one at a time, so 3 units call addItem three
        // times.
        Counters.gold -= totalPrice;
        for (int i = 0; i < quantity; i++) {
          addItem(this.selectedTarget.id);
        }
        message = GameData.messages[11];
        frameTimer = 0;
        changeState(state, (byte)36);
      }
      else
      {
        // Short of gold, message 10 shows in state 35 with returnState 33.
        returnState = 33;
        message = GameData.messages[10];
        frameTimer = 0;
        changeState(state, (byte)35);
      }
      break;
    }
  }

  /**
   * The sell quantity box: -3 and -4 change the count, -5 and -6 sell and -7 returns to the list.
   */
  private void handleSellQuantityKey(int key)
  {
    switch (key)
    {
    // Leaving keeps the list and the highlighted entry.
    case -7:
    	changeState(state, (byte)32);
      break;
    case -4:
      // The upper bound comes from the target's amount rather than a fixed 99. quantity only
      // rises while it is below that value.
      if (this.selectedTarget.amount > quantity)
      {
        quantity += 1;
        // This uses sellPrice, the same field that sets the starting totalPrice when
        // handleSellListKey opens this dialog.
        totalPrice = (this.selectedTarget.sellPrice * quantity);
      }
      break;
    case -3:
      if (quantity > 1)
      {
        quantity -= 1;
        totalPrice = (this.selectedTarget.sellPrice * quantity);
      }
      break;
    case -6:
    case -5:
      // Selling always succeeds: gold is added first, then the items are removed one at a time.
      message = GameData.messages[11];
      frameTimer = 0;
      Counters.gold += totalPrice;
      for (int i = 0; i < quantity; i++) {
        removeItem(this.selectedTarget.id);
      }
      // Rebuild the current page once the sold entry is gone from the list
      if (!stillHeld(this.selectedTarget))
      {
        switch (listPage)
        {
        case 0:
          addWeapons(units.length + 1);
          break;
        case 1:
          addArmors(units.length + 1);
          break;
        case 2:
          addHelmets(units.length + 1);
          break;
        case 3:
          addShields(units.length + 1);
          break;
        case 4:
          addGloves(units.length + 1);
          break;
        case 5:
          addUsables();
          break;
        case 6:
          addBoots();
          break;
        case 7:
          addCharms();
          break;
        case 8:
          addBooks();
          break;
        case 9:
          addValuables();
        }
        if (!this.targetList.isEmpty())
        {
          this.selectedIndex = 0;
          this.pageOffset = 0;
          this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
          layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
        }
        else
        {
          this.selectedTarget = null;
        }
      }
      // The sold message of state 38 is shown whether or not the list was rebuilt.
      changeState(state, (byte)38);
      break;
    }
  }

  /**
   * Dismisses the gold-short message of state 35 and returns to the buy list.
   */
  private void handleBuyGoldShortKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      // While flags[1] is set and flags[15] is not, tutorial stage 15 runs instead, and
      // frameTimer is left unchanged.
      if (GameData.flags[1] && !GameData.flags[15])
      {
        showTutorial((byte)15);
        return;
      }
      frameTimer = 0;
      changeState(state, (byte)31);
    }
  }

  /**
   * State 36 showed the purchase and returns to the buy list.
   */
  private void handleBoughtKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)31);
    }
  }

  /**
   * State 37 showed that the item cannot be sold and returns to the sell list.
   */
  private void handleNotSellableKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)32);
    }
  }

  /**
   * State 38 showed the sale and returns to the sell list.
   */
  private void handleSoldKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)32);
    }
  }

  /**
   * The buy list: -1 and -2 move, -3 and -4 change the category page, -5 and -6 open the quantity
   * box and -7 returns to the shop menu.
   */
  private void handleBuyListKey(int key)
  {
    switch (key)
    {
    case -7:
      // Leaving empties the list, so the shop menu rebuilds it next time.
      this.selectedTarget = null;
      this.targetList.removeAllElements();
      changeState(state, cancelState);
      break;
    case -4:
      // -4 steps through the ten category pages, and each page lists only the shop items of that
      // category. A shop with weapons alone shows empty lists on pages 1 to 9.
      listPage += 1;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addWeaponStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 1:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addArmorStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 2:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addHelmetStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 3:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addShieldStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 4:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addGloveStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 5:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addUsableStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 6:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addBootStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 7:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addCharmStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 8:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addBookStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 9:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addValuableStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      }
      // A new page starts at its top with the first entry described.
      this.selectedIndex = 0;
      this.pageOffset = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -6:
    case -5:
      // The quantity box opens only on a listed item.
      if (this.selectedTarget != null)
      {
        // Opens the quantity dialog at one unit, so totalPrice starts at the unit price, matching the
        // formula used in handleBuyQuantityKey.
        quantity = 1;
        totalPrice = this.selectedTarget.price;
        changeState(state, (byte)33);
      }
      break;
    case -3:
      // -3 steps back: adding 9 modulo 10 moves page 0 to page 9.
      listPage += 9;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addWeaponStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 1:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addArmorStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 2:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addHelmetStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 3:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addShieldStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 4:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addGloveStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 5:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addUsableStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 6:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addBootStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 7:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addCharmStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 8:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addBookStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      case 9:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.shopItems[shopIndex].length; i++) {
          addValuableStock(GameData.shopItems[shopIndex][i]);
        }
        break;
      }
      this.selectedIndex = 0;
      this.pageOffset = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -2:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  /**
   * The sell list: the same keys as the buy list, with pages built from the inventory.
   */
  private void handleSellListKey(int key)
  {
    switch (key)
    {
    // Leaving empties the list, so the shop menu rebuilds it next time.
    case -7:
      this.selectedTarget = null;
      this.targetList.removeAllElements();
      changeState(state, cancelState);
      break;
    case -4:
      // -4 steps through the ten inventory pages, passing units.length + 1 to the equipment lists.
      listPage += 1;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        addWeapons(units.length + 1);
        break;
      case 1:
        addArmors(units.length + 1);
        break;
      case 2:
        addHelmets(units.length + 1);
        break;
      case 3:
        addShields(units.length + 1);
        break;
      case 4:
        addGloves(units.length + 1);
        break;
      case 5:
        addUsables();
        break;
      case 6:
        addBoots();
        break;
      case 7:
        addCharms();
        break;
      case 8:
        addBooks();
        break;
      case 9:
        addValuables();
      }
      this.selectedIndex = 0;
      this.pageOffset = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -6:
    case -5:
      // The keys do nothing on an empty page.
      if (this.selectedTarget != null) {
        // Only sellable targets open the quantity dialog. Others show message 29 and go to state 37.
        if (this.selectedTarget.sellable)
        {
          quantity = 1;
          totalPrice = this.selectedTarget.sellPrice;
          changeState(state, (byte)34);
        }
        else
        {
          message = GameData.messages[29];
          frameTimer = 0;
          changeState(state, (byte)37);
        }
      }
      break;
    case -3:
      // -3 steps back: adding 9 modulo 10 moves page 0 to page 9.
      listPage += 9;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        addWeapons(units.length + 1);
        break;
      case 1:
        addArmors(units.length + 1);
        break;
      case 2:
        addHelmets(units.length + 1);
        break;
      case 3:
        addShields(units.length + 1);
        break;
      case 4:
        addGloves(units.length + 1);
        break;
      case 5:
        addUsables();
        break;
      case 6:
        addBoots();
        break;
      case 7:
        addCharms();
        break;
      case 8:
        addBooks();
        break;
      case 9:
        addValuables();
      }
      this.selectedIndex = 0;
      this.pageOffset = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -2:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.visibleCount, this.selectedIndex);
    	this.selectedTarget = ((Target)targetList.elementAt(this.selectedIndex));
    	layoutText(texts[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  /**
   * The quest list: -1 and -2 move with the description following, and -5, -6 or -7 return to the
   * ring.
   */
  private void handleQuestListKey(int key)
  {
    switch (key)
    {
    // All three keys close the list, since quests have no action.
    case -7:
    case -6:
    case -5:
    	changeState(state, (byte)4);
      break;
    case -2:
      // The guard keeps moveCursor and the questEvents lookup from running on an empty list.
      if (questEvents.length > 0)
      {
        selectedIndex = moveCursor(-2, questEvents.length, visibleCount, selectedIndex);
        layoutText(texts[17][questEvents[selectedIndex]], 132, 74, 0);
      }
      break;
    case -1:
      if (questEvents.length > 0)
      {
        selectedIndex = moveCursor(-1, questEvents.length, visibleCount, selectedIndex);
        layoutText(texts[17][questEvents[selectedIndex]], 132, 74, 0);
      }
      break;
    }
  }

  /**
   * The system menu: -1 and -2 move, -5 and -6 open the entry and -7 returns to the ring.
   */
  private void handleSystemMenuKey(int key)
  {
    switch (key)
    {
    // -7 returns to the ring.
    case -7:
      changeState(state, (byte)4);
      break;
    case -6:
    case -5:
      openSystemEntry();
      break;
    case -2:
      systemIndex += 1;
      // systemIndex cycles through six entries, 0..5, matching the cases in openSystemEntry.
      systemIndex = (byte)(systemIndex % 6);
      break;
    case -1:
      // Adding 5 mod 6 steps back one entry without going negative, so entry 0 becomes 5.
      systemIndex += 5;
      systemIndex = (byte)(systemIndex % 6);
    }
  }

  /**
   * Opens system entry systemIndex: 0 closes the menus to the field, 1 saving, 2 loading, 3 help,
   * 4 sound and 5 the quit prompt.
   */
  private void openSystemEntry()
  {
    int i;
    switch (systemIndex)
    {
    case 0:
      // Entry 0 returns straight to the field.
      changeState(state, (byte)0);
      break;
    case 1:
      // The save slot list is read fresh before it is shown.
      readSaveSlots();
      selectedIndex = 0;
      // Each name in resourceNames[0] is loaded from "/s/<name>.otr" and stored under that same name.
      // Cases 1 and 2 differ only in the state they move to.
      for (i = 0; i < GameData.saveScreenSprites[0].length; i++) {
        Engine.loader.load("/s/" + GameData.saveScreenSprites[0][i] + ".otr", GameData.saveScreenSprites[0][i]);
      }
      changeState(state, (byte)7);
      break;
    case 2:
      readSaveSlots();
      selectedIndex = 0;
      for (i = 0; i < GameData.saveScreenSprites[0].length; i++) {
        Engine.loader.load("/s/" + GameData.saveScreenSprites[0][i] + ".otr", GameData.saveScreenSprites[0][i]);
      }
      changeState(state, (byte)8);
      break;
    case 3:
      // The help text starts on its first page.
      toggleIndex = 0;
      // constants[15] is the number of help pages, which handleHelpKey wraps over.
      setMenuSize(GameData.constants[15]);
      // Only odd indices of text group 15 are laid out, each into slot i / 2. Indices 1, 3 and 5
      // land in frames 0, 1 and 2.
      for (i = 0; i < texts[15].length; i++)
        if (i % 2 != 0) {
          layoutText(texts[15][i], 132, 154, i / 2);
        }
      changeState(state, (byte)65);
      break;
    case 4:
      // The sound choice starts on entry 0.
      toggleIndex = 0;
      changeState(state, (byte)64);
      break;
    case 5:
      // Entry 5 asks before quitting to the title.
      changeState(state, (byte)72);
    }
  }

  /**
   * The sound choice: -1 and -2 toggle, -5 and -6 apply and -7 returns to the system menu.
   */
  private void handleSoundKey(int key)
  {
    switch (key)
    {
    // -7 returns to the system menu without changing anything.
    case -7:
    	changeState(state, (byte)63);
      break;
    case -2:
    case -1:
      // Both arrows toggle between the two entries.
      toggleIndex = ((byte)(++toggleIndex % 2));
      break;
    case -6:
    case -5:
      if (toggleIndex == 0)
      {
        // Music starts only on the first choice of entry 0. Choosing entry 1 clears musicEnabled, so
        // the next choice of 0 starts it again.
        if (!musicEnabled)
        {
          musicEnabled = true;
          this.musicTrack = musicFor(game.mapId);
          playMusic(musicTrack, -1);
        }
      }
      else
      {
        musicEnabled = false;
        stopMusic();
      }
      break;
    }
  }

  /**
   * The help pages: -3 and -4 turn the page, and -5, -6 or -7 return to the system menu.
   */
  private void handleHelpKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
    	changeState(state, (byte)63);
      break;
    case -4:
    	// -4 moves to the next page, wrapping at constants[15].
    	toggleIndex = ((byte)(++toggleIndex % GameData.constants[15]));
      break;
    case -3:
    	// Adding constants[15] - 1 before the modulo keeps the result non-negative, because Java's %
    	// keeps the sign of the left operand. With a length of 4, index 0 steps back to 3. A
    	// length of zero would throw ArithmeticException here and in the -4 branch.
    	toggleIndex = (byte)((toggleIndex + GameData.constants[15] - 1) % GameData.constants[15]);
    }
  }

  /**
   * The quit prompt: -7 returns to the system menu, and -5 or -6 quit to the title.
   */
  private void handleQuitToTitleKey(int key)
  {
    switch (key)
    {
    case -7:
    	// Declining returns to the system menu.
    	changeState(state, (byte)63);
      break;
    case -6:
    case -5:
      // This is the same sequence as handleEndingKey: set the next screen, close and then
      // reset the saves, then open the return screen. Keep both in step.
      game.nextScreen = game.defaultScreen;
      app.saves.close();
      app.saves.reset();
      app.screens.start(this, app.title, (byte)1);
    }
  }

  /**
   * Leaves the ending for the title once the prompt shows.
   */
  private void handleEndingKey(int key)
  {
    // Keys before the prompt, and -2 at any time, are ignored.
    if ((key != -2) && (confirmPending))
    {
      // confirmPending and frameTimer are cleared so a later ending starts its roll over.
      confirmPending = false;
      frameTimer = 0;
      game.nextScreen = game.defaultScreen;
      app.saves.close();
      app.saves.reset();
      app.screens.start(this, app.title, (byte)1);
    }
  }

  /**
   * The choice box: -1 and -2 move, and -5 or -6 choose. It has no cancel key.
   */
  private void handleChoiceKey(int key)
  {
    switch (key)
    {
    // Choosing returns to state 1, where step applies the event with the highlighted
    // selectedIndex.
    case -6:
    case -5:
    	changeState(state, (byte)1);
      break;
    case -2:
      // runningEvent must hold a valid index into events before this state is reached; its initial
      // value of -1 would throw here.
      selectedIndex = moveCursor(-2, events[runningEvent].branches.length, visibleCount, selectedIndex);
      break;
    case -1:
      selectedIndex = moveCursor(-1, events[runningEvent].branches.length, visibleCount, selectedIndex);
    }
  }

  /**
   * The world map: the arrows scroll 5 pixels per press within the bounds setupLayout set, and -5,
   * -6 or -7 return to the field.
   */
  private void handleWorldMapKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
    	changeState(state, (byte)0);
      break;
    case -4:
      // With minScrollX -12 and cameraX 0, three presses of -4 reach -12 and further presses stay
      // there.
      cameraX -= 5;
      cameraX = Math.max(minScrollX, cameraX);
      break;
    case -3:
      cameraX += 5;
      // The upper bound for cameraX is maxScrollX.
      cameraX = Math.min(maxScrollX, cameraX);
      break;
    case -2:
      // The y axis is clamped the same way, between minScrollY and maxScrollY.
      cameraY -= 5;
      cameraY = Math.max(minScrollY, cameraY);
      break;
    case -1:
      cameraY += 5;
      cameraY = Math.min(maxScrollY, cameraY);
    }
  }

  /**
   * State 56 refused the world map and returns to the field.
   */
  private void handleDismissKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)0);
    }
  }

  /**
   * The drop list: -1 and -2 move, -5 and -6 show the detail and -7 returns to the field.
   */
  private void handleDropListKey(int key)
  {
    switch (key)
    {
    case -7:
      // Leaving drops the selection.
      selectedTarget = null;
      changeState(state, (byte)0);
      break;
    case -6:
    case -5:
      // The detail text is laid out 123 pixels tall for the page of state 70.
      if (selectedTarget != null)
      {
        layoutText(texts[4][selectedTarget.id], 132, 123, 0);
        changeState(state, (byte)70);
      }
      else
      {
    	  // Confirming on an empty list closes it.
    	  changeState(state, (byte)0);
      }
      break;
    case -2:
      if (selectedTarget != null)
      {
        // Unlike the other list handlers, moving the cursor here lays out no text.
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.visibleCount, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.visibleCount, this.selectedIndex);
      	this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
      }
      break;
    }
  }

  /**
   * The detail page returns to the drop list on any of these keys.
   */
  private void handleDropDetailKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
    	changeState(state, (byte)57);
    }
  }

  /**
   * The level list: -1 and -2 move, -5 and -6 buy and -7 returns to exitState.
   */
  private void handleLevelListKey(int key)
  {
    switch (key)
    {
    case -7:
    	// exitState is the script's state when opcode 16 opened the list.
    	changeState(state, this.exitState);
      break;
    case -6:
    case -5:
      // With no levels for sale, confirm goes back to exitState. Only index 0 moves on to state
      // 59; any other index shows message 13 in state 60.
      if (this.levelsForSale != null)
        if (this.selectedIndex == 0)
        {
          layoutText(texts[20][this.levelsForSale[this.selectedIndex]], 132, 156, 0);
          changeState(state, (byte)59);
        }
        else
        {
          this.message = GameData.messages[13];
          this.frameTimer = 0;
          changeState(state, (byte)60);
        }
      else {
        changeState(state, this.exitState);
      }
      break;
    case -2:
      // The cursor moves only while levels remain.
      if (this.levelsForSale != null) {
        this.selectedIndex = moveCursor(-2, this.levelsForSale.length, this.visibleCount, this.selectedIndex);
      }
      break;
    case -1:
      if (this.levelsForSale != null) {
        this.selectedIndex = moveCursor(-1, this.levelsForSale.length, this.visibleCount, this.selectedIndex);
      }
      break;
    }
  }

  /**
   * State 60 refused a level that is not next and returns to the list.
   */
  private void handleLevelRefusedKey(int key)
  {
    switch (key)
    {
    case -7:
    case -6:
    case -5:
      frameTimer = 0;
      changeState(state, (byte)58);
    }
  }

  /**
   * The price view: -5 and -6 pay, and -7 returns to the list.
   */
  private void handlePayKey(int key)
  {
    switch (key)
    {
    case -7:
      // frameTimer is cleared for the next timed state.
      frameTimer = 0;
      changeState(state, (byte)58);
      break;
    case -6:
    case -5:
      // The cost is column 0 of the costs row for the selected level. Coins are checked before
      // any are deducted, and units[0].levelUp() runs only on success.
      if (Counters.coins >= GameData.costs[levelsForSale[selectedIndex]][0])
      {
        Counters.coins -= GameData.costs[levelsForSale[selectedIndex]][0];
        // Paying raises units[0] by one level.
        this.units[0].levelUp();
        this.message = GameData.messages[18];
        // State 62 waits for a key, and handleLevelBoughtKey then rebuilds the list.
        this.changeState(state, (byte)62);
      }
      else
      {
        // Short of coins, message 16 shows in state 61 with returnState 59.
        this.returnState = 59;
        this.message = GameData.messages[16];
        this.frameTimer = 0;
        this.changeState(state, (byte)61);
      }
      break;
    }
  }







    public int remainingTurns;

    public int totalTurns;

    /**
     * resetSession sets this back to null whenever a script ends.
     */
    public static TileMap tileMap;

    /**
     * Dismisses the coins-short message of state 61 and returns to the price view.
     */
    private void handleLevelCoinsShortKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // Runs tutorial stage 13 only when flag 1 is set and flag 13 is clear. Otherwise it
                // clears frameTimer and targets 59.
                if (GameData.flags[1] && !GameData.flags[13]) {
                    showTutorial((byte) 13);
                } else {
                    frameTimer = 0;
                    changeState(state, (byte) 59);
                }
                break;
        }
    }

    /**
     * Dismisses the purchase message of state 62 and returns to the list.
     */
    private void handleLevelBoughtKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case -5:
                // The list is rebuilt because the leader's level rose, so the next level comes
                // first.
                buildLevelList();
                selectedIndex = 0;
                pageOffset = 0;
                changeState(state, (byte) 58);
                break;
        }
    }

    /**
     * The prompt of state 74: -7 returns to the action menu, and -6 shows tutorial stage 2. -5 is
     * not handled, so only -6 accepts.
     */
    private void handleLevelCapKey(int key) {
        switch (key) {
            case -7:
                // frameTimer is cleared as the action menu is entered.
                frameTimer = 0;
                changeState(state, (byte) 71);
                break;
            case -6:
                // The tutorial returns to the action menu through exitState.
                exitState = 71;
                showTutorial((byte) 2);
                break;
        }
    }



    // -----------------------------------------------------------------------
    // Reset helpers
    // -----------------------------------------------------------------------

    // Partial reset of the session values.
    public void resetSession() {
        // Needs objectSlots[activeSlot] to be non-null. The event stage, event areas and board are left as
        // they are.
        objectSlots[activeSlot].slotRef = -1;
        // The next script starts at its first command.
        commandIndex       = 0;
        scriptFinished       = false;
        commands         = null;
        tileMap        = null;
        // Counters.visited is cleared with the rest of the session.
        Counters.visited = false;
    }

    // Resets the game state to its initial values and clears the
    // event areas, the message queue and the board cells.
    public void resetAll() {
        // No event is running after a full reset.
        eventStage    = -1;
        scrollRow     = 0;
        scrollCol     = 0;
        // The step, hit and active-event counters of Counters go back to zero.
        Counters.stepCounter = 0;
        Counters.activeIndices = 0;
        Counters.hitCounter = 0;
        Counters.cleared = false;

        // Both lists are emptied in place, so code holding them keeps the same objects.
        eventAreas.removeAllElements();
        messageQueue.removeAllElements();

        // Clear all board cell references so the map data can be GC'd.
        if (Board.cells != null) {
            for (int i = 0; i < Board.cells.length; i++) {
                Board.cells[i] = null;
            }
            Board.cells = null;
        }
        // The board counters are cleared after the cells.
        Board.visitCount = 0;
        Board.dialogEntries = 0;
        // The banner bars are hidden and their height is reset.
        bannerVisible = false;
        bannerOffset   = 0;
    }

    // ---- field-screen state

    public int message;
    /**
     * Category page of the item lists, 0 to 9, in the same order as the stock methods: weapons,
     * armor, helmets, shields, gloves, usables, boots, charms, books, valuables.
     */
    public byte listPage;
    /**
     * Current dialog: its lines per area, the area and line cursors, the speaker and the scene
     * sprite.
     */
    public Dialog dialog = new Dialog();
    /**
     * Highlighted entry of the current list, or null when the list is empty; the list keys check
     * it before moving.
     */
    public Target selectedTarget;
    /**
     * Item chosen in the inventory and waiting for a member in state 19.
     */
    public Target pendingTarget;
    /**
     * Row indices into the member's skills for every learned skill, or null when none is learned.
     */
    public int[] learnedSkills;
    /**
     * The two chosen combining ingredients, cleared after a commit.
     */
    public Target[] selectedTargets = new Target[2];
    /**
     * The product of the two ingredients, or null when they make nothing.
     */
    public Target activeTarget;
    /**
     * State the shop, combining and level menus return to when left.
     */
    public byte exitState;
    /**
     * State the buy and sell lists return to, the shop menu that opened them.
     */
    public byte cancelState;
    /**
     * State named as the one to return to when a gold or coin message is shown: 33, 52 or 59.
     */
    public int returnState;
    /**
     * Picture or animation of the cutscene: an index into cgImages for cgKind 1, or a sprite id
     * for cgKind 2.
     */
    public int cgId;
    /**
     * Cutscene kind: 1 a picture, 2 an animation, anything else nothing drawn.
     */
    public int cgKind;
    /**
     * Ticks per cutscene area before it advances by itself. 0 or less disables that, and -1 lets
     * keys advance it.
     */
    public int frameLimit;
    /**
     * Entry of the cutscene animation, its frame counter, and the ticks the current area has been
     * held; opcode 9 sets all three to 0.
     */
    public int sequenceIndex;
    public int sequenceTick;
    public int holdCounter;
    /**
     * Ticks left on the opcode 14 overlay, or -1 when none runs.
     */
    public int effectTimer = -1;
    /**
     * Labels of the action menu, taken from texts[18] by buildMenu.
     */
    public String[] menuLabels;
    /**
     * Actions behind the action-menu entries after the shop: entry 1 is action 2 and entry 2 is
     * action 17.
     */
    public byte[] menuActions = { 2, 17 };
    /**
     * Events whose failing stat checks raise watchedTriggered in type 3 events.
     */
    public int[] watchedEvents = new int[0];
    public boolean watchedTriggered;
    public int code1;
    /**
     * Pictures of the cutscenes, indexed by cgId for cgKind 1.
     */
    public Image[] cgImages = new Image[10];
    public byte selectedEntry;
    public int scrollRow;
    public int scrollCol;
    /**
     * Queue emptied by resetAll.
     */
    public Vector messageQueue = new Vector();
    /**
     * Fades the background of the ending, started by opcode 20.
     */
    public Fader fader = new Fader();
    public int backgroundColor;
    /**
     * objectSlots entry whose slotRef resetSession sets to -1.
     */
    public int activeSlot;

    /**
     * Tutorial stage n: marked as seen, its page, dialog n of /bin/dialog1.bin, is shown. Callers
     * check the flags first. A dialog, not a script, so a script it interrupts goes on after it.
     */
    public void showTutorial(byte stage) {
        // The stage's flag is set first, so the page is shown only once.
        GameData.flags[stage] = true;
        // The tutorial pages are the dialogs of /bin/dialog1.bin, whose ids are the stage numbers.
        loadDialog(stage, "/bin/dialog1.bin");
        resetText();
        changeState(state, (byte) 5);
    }

    /** The leader has stepped onto a tile: an event area of this map there is focused and its event tried. */
    public void enterArea(int map, short x, short y) {
        // Areas are checked in the order they were registered, and the first one containing the
        // point wins.
        for (int i = 0; i < eventAreas.size(); i++) {
            int[] area = (int[]) eventAreas.elementAt(i);
            // The map must match, and the point must lie strictly inside the bounds.
            if (area[0] == map && x > area[1] && y > area[2] && x < area[3] && y < area[4]) {
                // The focus is set before advance so type 1 conditions count it.
                focusIndex = i;
                advance(area[5]);
                return;
            }
        }
    }

    /**
     * Reads a dialog from its file: short count, then per dialog short id and byte area count,
     * and per area three shorts (speaker, portrait, scene), byte line count and the lines.
     */
    public void loadDialog(short id, String path) {
        // A failed read leaves the previous lines in the dialog; the reset below still runs.
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            // Every dialog before the wanted one is parsed in full, since the file has no size
            // field to skip by.
            for (int n = dis.readShort(); n > 0; n--) {
                short dialogId = dis.readShort();
                // An area count of 2 gives two rows of lines and two rows of areaInfo.
                String[][] lines = new String[dis.readByte()][];
                short[][] areaInfo = new short[lines.length][3];
                for (int a = 0; a < lines.length; a++) {
                    for (int k = 0; k < 3; k++) {
                        areaInfo[a][k] = dis.readShort();
                    }
                    lines[a] = new String[dis.readByte()];
                    for (int l = 0; l < lines[a].length; l++) {
                        lines[a][l] = dis.readUTF();
                    }
                }
                // The lines are taken only for the matching id; with no match, dialog.lines keeps
                // its earlier value.
                if (dialogId == id) {
                    dialog.lines = lines;
                    dialog.areaInfo = areaInfo;
                    break;
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset puts the cursors on the first line of the first area.
        dialog.reset();
        // The faced object becomes the speaker, and advanceEventText clears its marker at the end.
        dialog.speaker = facedObject;
    }

    public void resetText() {
        // The dialog uses a single text slot.
        setMenuSize(1);
    }

    /** Loads the scene drawn beside a dialog, releasing the one before. */
    public void prepareDialog(short id) {
        // The same id twice keeps the loaded sprite, so consecutive areas with one scene load it
        // only once.
        if (dialog.sceneSprite != id) {
            Engine.loader.unload(dialog.sceneSprite);
            Engine.loader.load("/s/" + id + ".otr", id);
            dialog.sceneSprite = id;
        }
    }

    public void saveToSlot(int slot) {
        app.saves.save(slot);
        // The slot list is read again, so the save screen shows the new save.
        readSaveSlots();
    }

    public void openSystemMenu() {
        // The system menu starts on its first entry.
        systemIndex = 0;
        changeState(state, (byte) 63);
    }

    public void buildMenu() {
        // The labels are shared with texts[18], not copied.
        menuLabels = texts[18];
    }

    /** The rows of a member's skills that it has learned. */
    public void listLearnedSkills(Counters unit) {
        int count = 0;
        for (int i = 0; i < unit.skills.length; i++) {
            if (unit.skills[i][1] > 0) {
                count++;
            }
        }
        // Learned rows have a level above 0. Levels {0, 2, 0, 1} give rows {1, 3}.
        learnedSkills = count == 0 ? null : new int[count];
        for (int i = 0, k = 0; i < unit.skills.length; i++) {
            if (unit.skills[i][1] > 0) {
                learnedSkills[k++] = i;
            }
        }
    }

    /** A healing skill: the caster pays its energy and the target gains power times level. */
    public void healWithSkill(Counters caster, Counters target, short id, short level, short cost) {
        // The caller has checked that the caster has the energy.
        caster.mp -= cost;
        // The heal is power times level, capped at maxHp: power 30 at level 2 restores 60.
        target.hp = Math.min(target.maxHp, target.hp + GameData.skillDefs[id].power * level);
        target.recalcStats();
    }

    /** Uses an item on each unit: health and energy restored, or for kind 12 their maximums raised. */
    public void useItemOn(Vector members, Target item) {
        for (int i = 0; i < members.size(); i++) {
            Counters unit = (Counters) members.elementAt(i);
            // Kind 12 raises the maximums; every other kind restores the current values.
            if (item.kind == 12) {
                unit.maxHp += item.hpAmount;
                unit.maxMp += item.mpAmount;
            } else {
                unit.hp += item.hpAmount;
                unit.mp += item.mpAmount;
            }
            unit.recalcStats();
        }
        // One item is used for the whole group.
        removeItem(item.id);
    }

    /** Shop stock: the item is listed if its category is the one given. */
    private void addStock(int id, int category) {
        // Column 0 of GameData.items is the category, so an item whose row starts with 3 is listed
        // only on the shield page.
        if (GameData.items[id][0] == category) {
            Target item = new Target();
            item.set((short) id);
            targetList.addElement(item);
        }
    }

    /**
     * The ten stock methods map pages 0 to 9 to categories 0 to 9, in listPage order.
     */
    public void addWeaponStock(int id) {
        addStock(id, 0);
    }

    public void addArmorStock(int id) {
        addStock(id, 1);
    }

    public void addHelmetStock(int id) {
        addStock(id, 2);
    }

    public void addShieldStock(int id) {
        addStock(id, 3);
    }

    public void addGloveStock(int id) {
        addStock(id, 4);
    }

    public void addUsableStock(int id) {
        addStock(id, 5);
    }

    public void addBootStock(int id) {
        addStock(id, 6);
    }

    public void addCharmStock(int id) {
        addStock(id, 7);
    }

    public void addBookStock(int id) {
        addStock(id, 8);
    }

    public void addValuableStock(int id) {
        addStock(id, 9);
    }

    // ---- drawing of the states

    private void title(String text, int x, int y) {
        // The window frame is 176 by 204 pixels, with the title centred at x + 88.
        drawFrame(x, y, 176, 204, true);
        textRenderer.drawString(text, x + 88, y + 6, 2, 1, 0, 0xffcc33, true);
    }

    /** A list row: highlighted under the cursor. */
    private void row(String text, String value, int x, int y, boolean cursor) {
        if (cursor) {
            // The highlight is 164 by 18 pixels, one pixel above the text.
            fillRect(0x8a6d2b, x + 6, y - 1, 164, 18, 0);
        }
        // The name is drawn at x + 10 and the value at x + 166.
        textRenderer.drawString(text, x + 10, y, 0, 1, 0, 0xffffff, true);
        textRenderer.drawString(value, x + 166, y, 1, 1, 0, 0xffffff, true);
    }

    private String name(int unit) {
        // Names come from texts[3] by the unit's id.
        return texts[3][units[unit].id];
    }

    /** The field's status bar, pushed down by slide pixels. */
    public void drawStatusBar(int slide) {
        // The bar is 24 pixels tall at y 296, so slide 0 shows it at the bottom and slide 32 draws
        // it at 328, below the screen.
        int y = 296 + slide;
        fillRect(0x302018, 0, y, 240, 24, 0);
        Counters leader = units[activeUnit];
        textRenderer.drawString(name(activeUnit) + " Lv" + leader.level + "  " + leader.hp + "/" + leader.maxHp, 4, y + 4, 0, 1, 0, 0xffffff, true);
        // The gold is drawn at the right edge, followed by texts[21][39].
        textRenderer.drawString(Counters.gold + texts[21][39], 236, y + 4, 1, 1, 0, 0xffcc33, true);
    }

    /** The event's choice box: its branches, one 32-pixel row each. */
    public void drawChoiceBox(int x, int y, int width, int height, int count) {
        drawFrame(x, y, width, height, true);
        for (int i = 0; i < count; i++) {
            // Rows start 9 pixels below the top, so with 4 rows the box is 9 + 128 + 9 = 146
            // pixels tall.
            if (i == selectedIndex) {
                fillRect(0x8a6d2b, x + 8, y + 9 + i * 32, width - 16, 32, 0);
            }
            drawSlot(i, x + 16, y + 9 + i * 32, 0xffffff);
        }
    }

    /**
     * Sine and cosine times 100 at seven equal steps around a circle, one per tab.
     */
    private static final int[] RING_SIN = { 0, 78, 97, 43, -43, -97, -78 };
    private static final int[] RING_COS = { 100, 62, -22, -90, -90, -22, 62 };

    /** The ring menu: its seven tabs around the leader, and the animation of the tab chosen. */
    public void drawRingMenu() {
        // ringFrame advances on every draw and update wraps it.
        Engine.loader.drawSprite(88, 128, 395, ringAnimation, ringFrame++, false);
        for (int i = 0; i < 7; i++) {
            // The chosen tab sits at the top: step 0 gives (120, 80). The next tab uses step 1,
            // giving x 120 + 62 and y 160 - 49.
            int x = 120 + 80 * RING_SIN[(i - tabIndex + 7) % 7] / 100;
            int y = 160 - 80 * RING_COS[(i - tabIndex + 7) % 7] / 100;
            // Only the chosen tab's label is drawn in the highlight colour.
            textRenderer.drawString(texts[19][i], x, y - 8, 2, 1, 0, i == tabIndex ? 0xffcc33 : 0xffffff, true);
        }
    }

    /** The dialog box: the scene sprite above its corner, the speaker and the page of its text. */
    public void drawDialogBox(boolean box) {
        drawFrame(4, 236, 232, 80, box);
        // The scene sprite stands above the box's left corner.
        Engine.loader.drawSprite(8, 202, dialog.sceneSprite, 0, 0, false);
        // Column 0 of the area's areaInfo row picks the speaker's name in texts[3].
        textRenderer.drawString(texts[3][dialog.areaInfo[dialog.areaIndex][0]], 12, 242, 0, 1, 0, 0xffcc33, true);
        drawSlot(0, 12, 262, 0xffffff);
    }

    /** The flash before a fight: bands closing over the map, one more each tick. */
    public void drawEncounterFlash() {
        for (int i = 0; i < 10; i++) {
            // Ten bands of 32 pixels alternate white and black and grow with frameTimer: at
            // frameTimer 2 they are 240 * 3 / 6 = 120 wide.
            fillRect(i % 2 == 0 ? 0xffffff : 0, 0, i * 32, 240 * (frameTimer + 1) / 6, 32, 0);
        }
    }

    /**
     * The party: name, level, health and energy; in mode 0 the chosen member's stats as well, in
     * mode 1 the member to get the item (states 19-28) or the skill (40-43).
     */
    public void drawParty(int x, int y, byte cursor, int mode) {
        // Mode 0 uses the status title. States 39 and up use the skill title, and the others use
        // the item title with the pending item's name.
        title(mode == 0 ? texts[19][0] : state >= 39 ? texts[19][2] : texts[19][3] + (pendingTarget == null ? "" : " " + texts[4][pendingTarget.id]), x, y);
        for (int i = 0; i < partySize; i++) {
            Counters unit = units[partyOrder[i]];
            // Member rows are 20 pixels apart, starting 28 below the title.
            row(name(partyOrder[i]) + " Lv" + unit.level, unit.hp + "/" + unit.maxHp + " " + unit.mp + "/" + unit.maxMp, x, y + 28 + i * 20, i == cursor);
        }
        if (mode == 0) {
            Counters unit = units[partyOrder[cursor]];
            // The six stat rows use labels texts[21][40] to [45].
            int[] stats = { unit.totalAttack, unit.totalDefense, unit.magic, unit.magicDefense, unit.agility, unit.luck };
            for (int i = 0; i < stats.length; i++) {
                row(texts[21][40 + i], "" + stats[i], x, y + 100 + i * 16, false);
            }
        }
    }

    /** The chosen member's equipment, its six slots, and what the slot under the cursor holds. */
    public void drawEquipment(int x, int y) {
        title(texts[19][1] + " " + name(partyOrder[cursorIndex]), x, y);
        for (int i = 0; i < 6; i++) {
            // Slot positions come from slotOrder, so position 3 shows slot 0.
            short item = player.equippedItems[slotOrder[i]];
            int sx = x + anchorPoints[slotOrder[i]][0] * 2 - 20;
            int sy = y + anchorPoints[slotOrder[i]][1] * 2 - 30;
            if (i == orderIndex) {
                fillRect(0x8a6d2b, sx - 4, sy - 1, 48, 18, 0);
            }
            // An empty slot, -1, shows a dash.
            textRenderer.drawString(item < 0 ? "-" : texts[4][item], sx, sy, 0, 1, 0, 0xffffff, true);
        }
        drawSlot(0, x + 10, y + 140, 0xffffff);
    }

    /** A list of items: each name with its amount, or its price in the shop. */
    private void drawItems(int x, int y) {
        // Only visibleCount rows are drawn, starting at pageOffset.
        for (int i = 0; i < visibleCount && pageOffset + i < targetList.size(); i++) {
            Target item = (Target) targetList.elementAt(pageOffset + i);
            // The value is the buy price in states 31, 33, 35 and 36, the sell price in 32, 34, 37
            // and 38, and the held amount elsewhere.
            int value = state == 31 || state == 33 || state == 35 || state == 36 ? item.price : state == 32 || state == 34 || state == 37 || state == 38 ? item.sellPrice : item.amount;
            row(texts[4][item.id], "" + value, x, y + i * 16, pageOffset + i == selectedIndex);
        }
        // The description slot sits 150 pixels below the rows.
        drawSlot(0, x + 10, y + 150, 0xcccccc);
    }

    /** The items the member may equip in the slot. */
    public void drawEquipChoices(int x, int y) {
        title(texts[19][1], x, y);
        drawItems(x, y + 28);
    }

    /** The item lists: the page of the inventory or the shop, and the gold held. */
    public void drawItemPage(int x, int y) {
        // The title is the name of the current category page.
        title(texts[12][listPage], x, y);
        drawItems(x, y + 28);
        // Gold is drawn under the list at the window's right.
        textRenderer.drawString(Counters.gold + texts[21][39], x + 166, y + 186, 1, 1, 0, 0xffcc33, true);
    }

    /** How many to buy or sell and what they come to. */
    public void drawQuantityBox(int x, int y, int width, int height) {
        drawFrame(x, y, width, height, true);
        // The unit price is worked out from the total: 360 for 3 shows 120. Math.max guards a
        // quantity of 0.
        textRenderer.drawString(quantity + " x " + (totalPrice / Math.max(1, quantity)) + " = " + totalPrice + texts[21][39], x + width / 2, y + 12, 2, 1, 0, 0xffffff, true);
    }

    /** The shop: buy or sell. */
    public void drawShopMenu(int x, int y) {
        title(texts[19][7], x, y);
        for (int i = 0; i < 2; i++) {
            // The buy and sell rows are 24 pixels apart, highlighted by page.
            row(texts[21][47 + i], "", x, y + 40 + i * 24, i == page);
        }
    }

    /** Combining: the two ingredients, what they make and the cost, and the choice under the cursor. */
    public void drawCombine(int x, int y) {
        title(texts[19][8], x, y);
        for (int i = 0; i < 2; i++) {
            // An unset ingredient shows a dash and no cost.
            row(selectedTargets[i] == null ? "-" : texts[4][selectedTargets[i].id], selectedTargets[i] == null ? "" : "" + selectedTargets[i].combineCost, x, y + 30 + i * 20, actionState == i);
        }
        // The total row shows the sum of both costs, 40 + 25 = 65, once both are set.
        row(texts[21][49], selectedTargets[0] == null || selectedTargets[1] == null ? "" : selectedTargets[0].combineCost + selectedTargets[1].combineCost + texts[21][39], x, y + 70, actionState == 2);
        drawSlot(0, x + 10, y + 100, 0xffffff);
    }

    /** A member's skills: name, level and energy cost. */
    public void drawSkills(Counters unit, int[] rows, int x, int y) {
        title(texts[19][2] + " " + texts[3][unit.id], x, y);
        // Rows stop at visibleCount, at the end of the list, or at once when rows is null.
        for (int i = 0; rows != null && i < visibleCount && pageOffset + i < rows.length; i++) {
            short[] skill = unit.skills[rows[pageOffset + i]];
            row(skillTexts[skill[1] - 1][skill[0]], skill[2] + "", x, y + 28 + i * 16, pageOffset + i == selectedIndex);
        }
        drawSlot(0, x + 10, y + 150, 0xcccccc);
    }

    /** The quests: the events listed as quests. */
    public void drawQuests(int x, int y) {
        title(texts[19][5], x, y);
        // Every quest is drawn with no paging.
        for (int i = 0; i < questEvents.length; i++) {
            row(texts[17][questEvents[i]], "", x, y + 28 + i * 16, i == selectedIndex);
        }
        drawSlot(0, x + 10, y + 150, 0xcccccc);
    }

    /** The world map with the place of the party and the markers of the quests, scrolled by the camera. */
    public void drawWorldMap(int x, int y, int width, int height, int scrollX, int scrollY, int minX, int maxX, int minY, int maxY,
            int originX, int originY, int partyX, int partyY, Vector left, Vector right) {
        fillRect(0, x, y, width, height, 0);
        // The view centre is moved by the scroll, so a larger cameraX draws the map further right.
        int cx = x + width / 2 + scrollX;
        int cy = y + height / 2 + scrollY;
        // The map sprite is drawn at the centre plus the offsets, which puts the current region's
        // centre at the view's centre.
        Engine.loader.drawSprite(cx + originX, cy + originY, 396, 0, 0, false);
        // Markers are 8 by 8, centred on their point; left markers use source x 0 and right
        // markers source x 8.
        for (int i = 0; i + 1 < left.size(); i += 2) {
            drawImage(assets[6], cx + originX + ((Integer) left.elementAt(i)).intValue() - 4, cy + originY + ((Integer) left.elementAt(i + 1)).intValue() - 4, 8, 8, 0, 0);
        }
        for (int i = 0; i + 1 < right.size(); i += 2) {
            drawImage(assets[6], cx + originX + ((Integer) right.elementAt(i)).intValue() - 4, cy + originY + ((Integer) right.elementAt(i + 1)).intValue() - 4, 8, 8, 8, 0);
        }
        // The party marker uses the position setupLayout scaled into the region.
        drawImage(assets[21], cx + partyX - 4, cy + partyY - 4, 8, 8, 0, 0);
    }

    /** What the monsters of the map carry. */
    public void drawDropList(int x, int y) {
        title(texts[19][9], x, y);
        // Every drop item is drawn with no paging.
        for (int i = 0; i < targetList.size(); i++) {
            row(texts[4][((Target) targetList.elementAt(i)).id], "", x, y + 28 + i * 16, i == selectedIndex);
        }
    }

    /** The levels the leader can buy, with their price in coins. */
    public void drawLevelList(int x, int y) {
        title(texts[19][10], x, y);
        // Each level row shows its price from column 0 of GameData.costs.
        for (int i = 0; levelsForSale != null && i < visibleCount && pageOffset + i < levelsForSale.length; i++) {
            row(texts[20][levelsForSale[pageOffset + i]], GameData.costs[levelsForSale[pageOffset + i]][0] + texts[21][50], x, y + 28 + i * 16, pageOffset + i == selectedIndex);
        }
        // Coins held are drawn under the list.
        textRenderer.drawString(Counters.coins + texts[21][50], x + 166, y + 186, 1, 1, 0, 0xffcc33, true);
        drawSlot(0, x + 10, y + 150, 0xcccccc);
    }

    /** The level chosen, its price and the coins held. */
    public void drawLevelPrice(int x, int y) {
        title(texts[19][10], x, y);
        // The chosen level is shown highlighted with its price.
        row(texts[20][levelsForSale[selectedIndex]], GameData.costs[levelsForSale[selectedIndex]][0] + texts[21][50], x, y + 40, true);
        row(texts[21][51], Counters.coins + texts[21][50], x, y + 64, false);
    }

    /** The system menu's six entries. */
    public void drawSystemMenu(int x, int y) {
        title(texts[19][6], x, y);
        for (int i = 0; i < 6; i++) {
            // The six labels are texts[21][20] to [25].
            row(texts[21][20 + i], "", x, y + 32 + i * 24, i == systemIndex);
        }
    }

    /** The ending: the lines of the roll rise over the background the fader brings in. */
    public void drawEnding() {
        fillRect(fader.color(), 0, 0, 240, 320, 0);
        // frameTimer advances on every draw here, and update in state 66 compares it with its
        // limit.
        frameTimer++;
        for (int i = 0; i < texts[16].length; i++) {
            // Lines rise one pixel per draw from y 320. With 5 lines, at frameTimer 161 the last
            // one is at 320 - 161 + 48 = 207.
            drawText(texts[16][i], 0x202020, javax.microedition.lcdui.Font.SIZE_SMALL, 120, 320 - frameTimer + i * 12, 17);
        }
    }

    /** A dialog shown as a page. */
    public void drawDialogPage(String[] lines) {
        fillRect(0, 0, 0, 240, 320, 0);
        for (int i = 0; i < lines.length; i++) {
            // Lines are centred at x 120, 20 pixels apart from y 100.
            textRenderer.drawString(lines[i], 120, 100 + i * 20, 2, 1, 0, 0xffffff, true);
        }
    }

    /** A picture (cgKind 1) or an animation (cgKind 2) with the lines of the dialog under it. */
    public void drawCutscene() {
        fillRect(0, 0, 0, 240, 320, 0);
        if (cgKind == 1) {
            // The picture fills the top 240 by 240.
            drawImage(cgImages[cgId], 0, 0, 240, 240, 0, 0);
        } else if (cgKind == 2) {
            // sequenceTick advances on every draw, and update compares it with the frame count.
            Engine.loader.drawSprite(0, 0, cgId, sequenceIndex, sequenceTick++, false);
        }
        // The current area's lines run under the picture, 18 pixels apart.
        for (int i = 0; i < dialog.lines[dialog.areaIndex].length; i++) {
            textRenderer.drawString(dialog.lines[dialog.areaIndex][i], 120, 250 + i * 18, 2, 1, 0, 0xffffff, true);
        }
    }

    /** The fade (darkness from fadeLevel 0 to 10) and the curtains closing with animFrame. */
    public void drawTransition() {
        if (fadeLevel > 0) {
            // One 240 by 8 strip of shade is reused for every 8 rows of the screen.
            int[] shade = new int[240 * 8];
            for (int i = 0; i < shade.length; i++) {
                // The alpha is the fade level times 25 in the top byte: level 10 gives 250.
                shade[i] = (Math.min(10, fadeLevel) * 25) << 24;
            }
            for (int y = 0; y < 320; y += 8) {
                graphics.drawRGB(shade, 0, 240, 0, y, 240, 8, true);
            }
        }
        switch (animKind) {
            case 1:
                // Style 1 closes from top and bottom: at frame 35 each bar is 160 tall and they
                // meet in the middle.
                fillRect(0, 0, 0, 240, animFrame * 160 / 35, 0);
                fillRect(0, 0, 320 - animFrame * 160 / 35, 240, animFrame * 160 / 35, 0);
                break;
            case 2:
                // Style 2 closes from left and right: at frame 20 each side is 120 wide.
                fillRect(0, 0, 0, animFrame * 120 / 20, 320, 0);
                fillRect(0, 240 - animFrame * 120 / 20, 0, animFrame * 120 / 20, 320, 0);
                break;
            case 3:
                // Style 3 grows eight bands, one every 40 rows, to 40 pixels at frame 35.
                for (int y = 0; y < 320; y += 40) {
                    fillRect(0, 0, y, 240, animFrame * 40 / 35, 0);
                }
                break;
            case 4:
                // Style 4 grows six columns, one every 40 pixels, to 40 wide at frame 20.
                for (int x = 0; x < 240; x += 40) {
                    fillRect(0, x, 0, animFrame * 40 / 20, 320, 0);
                }
                break;
        }
    }

    /** The field action menu. */
    public void drawActionMenu(int x, int y) {
        title(texts[19][11], x, y);
        // Each label takes a 24-pixel row, highlighted by selectedIndex.
        for (int i = 0; i < menuLabels.length; i++) {
            row(menuLabels[i], "", x, y + 32 + i * 24, i == selectedIndex);
        }
    }

    /** A question with the soft keys to answer it. */
    public void drawNotice(String text) {
        fillRect(0, 0, 0, 240, 320, 0);
        // The question is drawn on a black screen, with the two soft-key labels under it.
        showMessage(text);
        drawFooter();
        textRenderer.drawString(texts[21][31], 12, 296, 0, 1, 0, 0xffcc33, true);
        textRenderer.drawString(texts[21][32], 228, 296, 1, 1, 0, 0xffcc33, true);
    }

    /** Weather 1: the leaves of set 397 drifting down. */
    public void drawLeaves() {
        for (int i = 0; i < 6; i++) {
            // Six leaves drift 1 pixel right and 2 down per frame, wrapping at the screen edges.
            Engine.loader.drawSprite((i * 47 + app.frame) % 240, (i * 71 + app.frame * 2) % 320, 397, 0, app.frame / 4, false);
        }
    }

    /**
     * Tiles the image over the screen and shifts it with the frame count to make it drift.
     */
    private void drift(Image image, int speedX, int speedY) {
        if (image == null) {
            return;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // The offset wraps at the image size: width 64 at speed 2 on frame 40 gives 16, so columns
        // start at -48.
        int ox = (app.frame * speedX) % w;
        int oy = (app.frame * speedY) % h;
        // Starting one tile before the offset covers the top and left edges, even when a negative
        // speed makes the offset negative.
        for (int y = oy - h; y < 320; y += h) {
            for (int x = ox - w; x < 240; x += w) {
                graphics.drawImage(image, x, y, 0);
            }
        }
    }

    /** Weather 2: snow. */
    public void drawSnow() {
        // Snow drifts 1 right and 2 down per frame.
        drift(assets[7], 1, 2);
    }

    /** Weather 3: rain. */
    public void drawRain() {
        // Rain falls 8 pixels per frame, slanting 2 to the right.
        drift(assets[9], 2, 8);
    }

    /** Weather 4: fireflies. */
    public void drawFireflies() {
        // Fireflies drift right and up, 1 pixel each per frame.
        drift(assets[29], 1, -1);
    }
}
