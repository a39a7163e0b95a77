package unnamed;
import java.util.Vector;

public class BattleScreen extends GameBase {

   public byte cursorDir;

   public Panel[] panels;

   public Vector activeIndices = new Vector();

   public Vector eventQueue = new Vector();

   public int focusIndex = -1;

   /**
    * itemTable and visitedBits are both sized from gameValues[7] when the class loads, so they
    * always cover the same entry count. The bit array rounds up: with 70 entries, 70 / 31 = 2 and
    * 70 % 31 = 8, giving 3 ints.
    */
   public static ItemSlot[] itemTable = new ItemSlot[GameData.gameValues[7]];

   // one bit per entry, 31 entries per int
   public static int[] visitedBits = new int[GameData.gameValues[7] / 31 + (GameData.gameValues[7] % 31 == 0 ? 0
         : 1)];

   /**
    * -1 means no panel is selected. State 2 indexes panels[currentPanel] in render, so it must be
    * set to a valid index before entering that state.
    */
   public static short currentPanel = -1;

   boolean busy;

   public byte actionIndex;

   public boolean event14Done;

   public boolean flagS;

   public short currentEvent2;

   public short targetCell;

   public byte mode;

   public byte menuChoice = -1;

   public short[] typeZeroIndices;
   public short[] itemIds;

   public short[][] dialogEntries;

   public short dialogCursor = -1;

   public ScriptCommand[] actors;

   public byte[] rawData;
   public static short baseX;
   public static boolean finished;

   public static byte batchSize;

   public static boolean batchActive;

   public Vector effectList = new Vector();

   public Vector overlayList = new Vector();

   public boolean[] dialogShown = new boolean[2];

   public boolean bannerVisible;

   public boolean flagW;

   public short bannerOffset;

   public byte fadeMode;

   public boolean flagX;

   public byte animKind;

   public byte animFrame;

   public int cameraX, cameraY, minScrollX, counterY, minScrollY, maxScrollY, offsetX, cursorCol, adjustX, adjustY;

   public Vector leftMarkers = new Vector();
   public Vector rightMarkers = new Vector();

   public short[] savedState = new short[5];

   public short[][] savedPositions;

   public short[] followers;

   public int menuTimer;

   public int gridWidth;

   public int gridHeight;

   public boolean slideBack;

   public static Buffer currentEvent;

   public static Controller game;

   public static byte commandMode;

   public static byte categoryIndex;

   public static byte quantity;

   public static int count;

   public static byte tabIndex;

   public static byte subMode;

   public static byte toggleIndex;

   public static byte cursorIndex;

   public static byte targetIndex;

   public static byte orderIndex;

   /**
    * slotOrder is a permutation of 0 to 5, and anchorPoints holds six coordinate pairs. Keep both
    * at six entries so any slot index found through one is valid in the other.
    */
   public static int[] slotOrder = { 1, 2, 3, 0, 4, 5 };

   public static int[][] anchorPoints = { { 68, 31 }, { 23, 31 }, { 14, 46 }, { 23, 61 }, { 77, 46 }, { 68, 61 } };

   public static Counters player;

   public static byte page;

   public static byte actionState;

   public static int[] drawOrder;

   private boolean confirmPending;

   /**
    * The Controller is stored in a static field, so building a second BattleScreen replaces the
    * one the first instance was using.
    */
   public BattleScreen() {
      game = new Controller(this);
      this.tickStart = 0;
   }

   /**
    * Only state 0 reacts to held keys. Every other state sees a key only once, through handleKey.
    */
   public void handleKeyRepeat(int keyCode) {
      switch (this.state) {
      default:
         break;
      case 0:
         this.handleArrowKey(keyCode);
         break;
      }
   }

   /**
    * States with no case here, such as 1, 3, 6, 10, 11 and 69, ignore keys. They fall to the
    * default, which only clears needsRedraw.
    */
   public void handleKey(int keyCode) {
      switch (this.state) {
      case 0: {
         this.handleKeyAction(keyCode);
         return;
      }

      case 2: {
         this.handleScrollKey(keyCode);
         return;
      }

      case 4: {
         this.handleSelectionKey2(keyCode);
         return;
      }

      case 5: {
         this.advanceTextStep(keyCode);
         return;
      }

      case 7: {
         this.handleSelectPlayer(keyCode);
         return;
      }

      case 8: {
         this.handleSelectTarget(keyCode);
         return;
      }

      case 9: {
         this.handleConfirm(keyCode);
         return;
      }

      case 12: {
         this.handleSaveMenu(keyCode);
         return;
      }

      case 13: {
         this.handleSkipKey(keyCode);
         return;
      }

      case 14: {
         this.handleSkillKey(keyCode);
         return;
      }

      case 15: {
         this.handleCloseKey2(keyCode);
         return;
      }

      case 16: {
         this.handleUnitSelectKey(keyCode);
         return;
      }

      case 17: {
         this.handleSimpleExitKey(keyCode);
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
         this.handleConfirmKeyN(keyCode);
         return;
      }

      case 21: {
         this.handleConfirmKeyO(keyCode);
         return;
      }

      case 22: {
         this.handleConfirmKeyP(keyCode);
         return;
      }

      case 23: {
         this.handleConfirmKeyQ(keyCode);
         return;
      }

      case 24: {
         this.handleConfirmKeyR(keyCode);
         return;
      }

      case 25: {
         this.handleConfirmKeyS(keyCode);
         return;
      }

      case 26: {
         this.handleConfirmKeyT(keyCode);
         return;
      }

      case 27: {
         this.handleConfirmKeyU(keyCode);
         return;
      }

      case 28: {
         this.handleEndTurnKey(keyCode);
         return;
      }

      case 29: {
         this.handleItemList(keyCode);
         return;
      }

      case 30: {
         this.handleShopMenu(keyCode);
         return;
      }

      case 31: {
         this.handleCategoryKey(keyCode);
         return;
      }

      case 32: {
         this.handleCategoryListKey(keyCode);
         return;
      }

      case 33: {
         this.handleQuantityKey(keyCode);
         return;
      }

      case 34: {
         this.handlePurchaseKey(keyCode);
         return;
      }

      case 35: {
         this.handleOptionalSkipKey(keyCode);
         return;
      }

      case 36: {
         this.handleBackKey2(keyCode);
         return;
      }

      case 37: {
         this.handleCancelKey(keyCode);
         return;
      }

      case 38: {
         this.handleExitKey(keyCode);
         return;
      }

      case 39: {
         this.handleAttackKey(keyCode);
         return;
      }

      case 40: {
         this.handleMoveKey(keyCode);
         return;
      }

      case 41: {
         this.handleConfirmKeyM(keyCode);
         return;
      }

      case 42: {
         this.handleConfirmKeyK(keyCode);
         return;
      }

      case 43: {
         this.handleConfirmKeyL(keyCode);
         return;
      }

      case 44:
         this.handleCancelKeyY(keyCode);
         return;

      case 45: {
         this.handleCancelKeyAa(keyCode);
         return;
      }

      case 46: {
         this.handleCancelKeyAb(keyCode);
         return;
      }

      case 47: {
         this.handleCancelKeyAc(keyCode);
         return;
      }

      case 48: {
         this.handleFormationKey(keyCode);
         return;
      }

      case 49: {
         this.handleFormationSlotKey(keyCode);
         return;
      }

      case 50: {
         this.handleSpecialKey(keyCode);
         return;
      }

      case 51: {
         this.handleBackKey(keyCode);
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
         this.handleSelectListKey(keyCode);
         return;
      }

      case 55: {
         this.handleScrollClampKey(keyCode);
         return;
      }

      case 56: {
         this.handleDismissKey(keyCode);
         return;
      }

      case 57: {
         this.handleSelectionKey(keyCode);
         return;
      }

      case 58: {
         this.handleHeldItemKey(keyCode);
         return;
      }

      case 59: {
         this.handlePayKey(keyCode);
         return;
      }

      case 60: {
         this.handleResetKey(keyCode);
         return;
      }

      case 61: {
         this.handleFunctionKeyA(keyCode);
         return;
      }

      case 62: {
         this.handleFunctionKeyB(keyCode);
         return;
      }

      case 63: {
         this.handleTabKey(keyCode);
         return;
      }

      case 64: {
         this.handleToggleKey(keyCode);
         return;
      }

      case 65: {
         this.handleCycleKey(keyCode);
         return;
      }

      case 66: {
         this.handleDeferredConfirm(keyCode);
         return;
      }

      case 67: {
         this.handleCancel(keyCode);
         return;
      }

      case 68: {
         this.handleMoveStep(keyCode);
         return;
      }

      case 70: {
         this.handleCloseKey(keyCode);
         return;
      }

      case 71: {
         this.handleCharacterMenu(keyCode);
         return;
      }

      case 72: {
         this.handleConfirmKey(keyCode);
         return;
      }

      case 73: {
         this.handleCancelKeyZ(keyCode);
         return;
      }

      case 74: {
         this.handleFunctionKeyC(keyCode);
         return;
      }

      default: {
         this.needsRedraw = false;
         return;
      }
      }
   }

   /**
    * refreshView runs only after something has set needsRedraw. The per-state drawing below runs
    * on every call whatever that flag holds.
    */
   public void render() {
      if (this.needsRedraw) {
         this.refreshView();
         this.needsRedraw = false;
      }
      switch (this.state) {
      default: {
         break;
      }

      case 0: {
         this.drawMenu(this.gridHeight);
         break;
      }

      case 2: {
         // The panel width is entries.length * 32 + 18, and (320 - width) / 2 centres it in 320.
         // For 4 entries the width is 146 and the offset is 87.
         this.drawPanelFrame(32, (320 - (panels[currentPanel].entries.length * 2 * 16 + 18)) / 2, 176,
               panels[currentPanel].entries.length * 2 * 16 + 18, panels[currentPanel].entries.length);
         break;
      }

      case 4: {
         this.drawScene();
         break;
      }

      case 5: {
         this.drawOverlay(true);
         break;
      }

      case 6: {
         this.drawCredits();
         break;
      }

      case 7:
      case 8: {
         this.drawWindow(32, 58);
         break;
      }

      // These states draw the base window and then the layouts[5] entry picked by layoutIndex on
      // top of it. Many of the later cases follow the same two-step pattern.
      case 9:
      case 10:
      case 11:
      case 12: {
         this.drawWindow(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 13: {
         this.drawList(32, 58, cursorIndex, 0);
         break;
      }

      case 14: {
         this.drawHeader(32, 58);
         break;
      }

      case 15: {
         this.drawHeader(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 16: {
         this.drawNames(32, 58);
         break;
      }

      case 17: {
         this.drawNames(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 18:
      case 31:
      case 32:
      case 48:
      case 49: {
         this.drawStats(32, 58);
         break;
      }

      case 19: {
         this.drawList(32, 58, cursorIndex, 1);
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
         this.drawList(32, 58, cursorIndex, 1);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 29: {
         this.drawCosts(32, 58);
         break;
      }

      case 30: {
         this.drawPrices(32, 58);
         break;
      }

      case 33:
      case 34: {
         this.drawStats(32, 58);
         this.drawBox(0, 140, 240, 40);
         break;
      }

      case 35:
      case 36:
      case 37:
      case 38: {
         this.drawStats(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 39: {
         drawItemGrid(units[itemSlotIndex[cursorIndex]], itemCounts, 32, 58);
         break;
      }

      case 40: {
         this.drawList(32, 58, targetIndex, 1);
         break;
      }

      case 41:
      case 43: {
         this.drawList(32, 58, targetIndex, 1);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 42: {
         drawItemGrid(units[itemSlotIndex[cursorIndex]], itemCounts, 32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 44:
      case 47:
      case 73: {
         this.drawMenu(this.gridHeight);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 45:
      case 46: {
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 50:
      case 51:
      case 52:
      case 53: {
         this.drawPrices(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 54: {
         this.drawDetails(32, 58);
         break;
      }

      case 55: {
         this.drawPanelAll(0, 0, 240, 320, cameraX, cameraY, minScrollX, counterY, minScrollY, maxScrollY, offsetX, cursorCol, adjustX, adjustY,
               leftMarkers, rightMarkers);
         break;
      }

      case 56: {
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 57: {
         this.drawEquip(32, 58);
         break;
      }

      case 58: {
         this.drawGrid(32, 58);
         break;
      }

      case 59: {
         this.drawSummary(32, 58);
         break;
      }

      case 60: {
         this.drawGrid(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 61:
      case 62: {
         this.drawSummary(32, 58);
         this.onKeyPressed(this.layouts[5][this.layoutIndex]);
         break;
      }

      case 63: {
         this.drawTitle(32, 58);
         break;
      }

      case 64: {
         this.drawOptions(32, 58, toggleIndex);
         break;
      }

      case 65: {
         this.drawMarker(32, 58, toggleIndex);
         break;
      }

      case 66: {
         // confirmPending is set only in tick once the timer passes its limit. Until then the
         // intro is drawn; afterwards the screen is filled and the prompt string is drawn instead.
         if (!confirmPending) {
            this.drawIntro();
            break;
         }
         this.fillArea(0, 0, 0, 240, 320, 0);
         painter.drawString(this.layouts[5][GameData.layoutTable[22]], 120, 154, 2, -1, 0, 16777215, true);
         break;
      }

      case 67: {
         this.drawText(dialog.lines[dialog.lineIndex]);
         break;
      }

      case 68: {
         this.drawAnimation();
         break;
      }

      case 69: {
         this.drawTransition();
         break;
      }

      case 70: {
         this.drawMarker(32, 58, selectedEntry);
         break;
      }

      case 71: {
         this.drawCharacterMenu(32, 58);
         break;
      }

      case 72: {
         this.drawNotice(this.layouts[21][34]);
         break;
      }

      case 74: {
         GameBase.fillScreen(true, 11765876, 0, 0, 240, 320);
         drawGradient(0, 0, 240, 320, 13395507, 15052160, GameBase.assets[0], 0);
         display.drawDialog(
               new String[] { "\u5df2\u6709\u90e8\u5206\u89d2\u8272\u7b49\u7ea7\u8d85\u8fc796\u7ea7\u6216\u5230\u8fbe99\u7ea7\uff0c\u662f\u5426\u7ee7\u7eed\u8d2d\u4e70\uff1f" },
               0, 0, 13, 0, 214, 320, 17);
         // Both buttons sit 7 px above the bottom of the 320-high area. The second button's x is
         // 233 - buttonWidth, which leaves the same 7 px margin from the 240-wide right edge as
         // the first has from the left.
         GameBase.drawButton("\u662f", 0, GameData.buttonIcon, 7, 320 - GameData.buttonHeight - 7, 0);
         GameBase.drawButton("\u5426", 0, GameData.buttonIcon, 233 - GameData.buttonWidth, 320 - GameData.buttonHeight - 7, 0);
         break;
      }

      }
   }

   public void tick() {

      switch (this.state) {
      default: {
         return;
      }

      case 0: {
         this.needsRedraw = true;
         this.setupLayout2Placeholder();
         // The actor frame follows the current scene id on every tick of state 0.
         units[actorIndex].setFrame(game.currentScene.sceneId);
         if (currentEvent != null) {
            // An actor of kind 1 in phase 2 is steered by the current event's item. An item
            // matching gameValues[20] goes to saveOrRestoreState(0). Any other item advances to
            // its slot if findSlot returns 0 or more, and otherwise moves to the item's target
            // coordinates.
            if (units[actorIndex].kind == 1 && units[actorIndex].phase == 2) {
               if (currentEvent.itemId != GameData.gameValues[20]) {
                  if (itemTable[currentEvent.itemId].findSlot() >= 0) {
                     // findSlot is evaluated a second time here, so both calls must return the
                     // same result within one tick.
                     this.advance(itemTable[currentEvent.itemId].findSlot());
                  } else {
                     this.setTarget(itemTable[currentEvent.itemId].targetX(), itemTable[currentEvent.itemId].targetY());
                  }
               } else {
                  this.saveOrRestoreState(0);
               }
            }
            // In autoMode a kind-1 actor is parked at (-1, -1) and reset instead of being updated.
            if (Counters.autoMode && units[actorIndex].kind == 1) {
               units[actorIndex].setPosition((byte) -1, (byte) -1);
               units[actorIndex].reset();
            } else {
               units[actorIndex].update((byte) 0, true);
            }
         } else if (units[actorIndex].kind == 1) {
            if (units[actorIndex].isIdle()) {
               units[actorIndex].finish();
            } else {
               units[actorIndex].setPosition((byte) -1, (byte) -1);
               units[actorIndex].reset();
            }
         }
         this.runUnitTurns();
         this.updateSlide();
         return;
      }

      case 1: {
         this.needsRedraw = true;
         this.step(currentPanel);
         return;
      }

      case 3: {
         this.needsRedraw = true;
         this.advanceTurn();
         return;
      }

      case 4: {
         this.needsRedraw = true;
         // menuTimer wraps to 0 after it passes the last frame of resource 395 for the current
         // gridWidth. A gridWidth of 0 is replaced by tabIndex + 1 at the first wrap, so it is
         // never 0 after that.
         if (this.menuTimer > Resources.loader.frameCount(395, this.gridWidth) - 1) {
            this.menuTimer = 0;
            if (this.gridWidth == 0)
               this.gridWidth = tabIndex + 1;
         }
         return;
      }

      case 5:
      case 67: {
         this.needsRedraw = true;
         return;
      }

      case 6: {
         this.needsRedraw = true;
         // The screen switch happens when frameTimer exceeds 5, which is on the 6th tick of this
         // state.
         if (++this.frameTimer > 5) {
            this.frameTimer = 0;
            display.screens.switchTo(this, display.nextScreenId, (byte) 0);
         }
         return;
      }

      case 10: {
         needsRedraw = true;
         // cursorDir counts past 21, so the hold lasts 22 ticks. State 10 also restores the base
         // layout and layoutIndex before moving on to 11, and state 11 then waits another 22 ticks
         // before going to 7.
         if (++this.cursorDir > 21) {
            this.cursorDir = 0;
            setBaseLayout(layoutRow);
            this.layoutIndex = GameData.layoutTable[7];
            this.setTarget(this.state, (byte) 11);
         }
         return;
      }

      case 11: {
         needsRedraw = true;
         if (++this.cursorDir > 21) {
            this.cursorDir = 0;
            this.setTarget(this.state, (byte) 7);
         }
         return;
      }

      // Each timed message state shows its layouts[5] entry for 41 ticks, then resets frameTimer
      // and returns to the list or menu state it came from. The reset is needed so the next timed
      // state starts counting from 0.
      case 15: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 14);
         }
         return;
      }

      case 17: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 16);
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
            this.setTarget(this.state, (byte) 19);
         }
         return;
      }

      case 35: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 31);
         }
         return;
      }

      case 37: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 32);
         }
         return;
      }

      case 36: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 31);
         }
         return;
      }

      case 38: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 32);
         }
         return;
      }

      case 42: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 39);
         }
         return;
      }

      case 41: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 40);
         }
         return;
      }

      case 43: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 40);
         }
         return;
      }

      case 45: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 4);
         }
         return;
      }

      case 46: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 4);
         }
         return;
      }

      case 47: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 0);
         }
         return;
      }

      case 44: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 0);
         }
         return;
      }

      case 50: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 30);
         }
         return;
      }

      case 51: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 30);
         }
         return;
      }

      case 56: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 0);
         }
         return;
      }

      case 60: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 58);
         }
         return;
      }

      case 61: {
         this.needsRedraw = true;
         if (++this.frameTimer >= 41) {
            this.frameTimer = 0;
            this.setTarget(this.state, (byte) 59);
         }
         return;
      }

      case 66: {
         // The wait grows with the number of rows in layouts[16]: 5 rows gives 5 * 12 + 100 = 160
         // ticks. Only frameTimer values above that limit set the flag, and nothing in this method
         // clears it again.
         if (frameTimer > layouts[16].length * 12 + 100) {
            this.confirmPending = true;
         }
         return;
      }

      case 68: {

         // With subState 2, sequenceIndex steps to the next table entry after each full run of
         // frames. It stops at the last entry rather than running past the table length;
         // sequenceTick still restarts so the last entry repeats.
         if (subState == 2 && sequenceTick >= Resources.loader.frameCount(mapId, sequenceIndex)) {
            if (sequenceIndex < Resources.loader.tables[mapId].length - 1)
               sequenceIndex++;
            sequenceTick = 0;
         }
         // A frameLimit of 0 or less means dialog lines never advance on their own. Otherwise each
         // line holds for frameLimit + 1 ticks. After the last line the dialog is reset and the
         // state moves to 3.
         if (frameLimit > 0) {
            if (holdCounter < frameLimit)
               holdCounter++;
            else {
               holdCounter = 0;
               if (dialog.lineIndex >= dialog.lines.length - 1) {
                  dialog.reset();
                  this.setTarget(this.state, (byte) 3);
               } else
                  dialog.lineIndex++;
            }
         }
         return;
      }

      case 69: {
         this.needsRedraw = true;
         // fadeMode ranges from 0 to 10. flagW picks the direction of the fade. The banner becomes
         // visible only after a full fade-in, but it is hidden as soon as a fade-out begins.
         // Either end of the fade clears dialogShown[0].
         if (dialogShown[0]) {
            if (this.flagW) {
               if (this.fadeMode < 10) {
                  this.fadeMode++;
               } else {
                  this.bannerVisible = true;
                  this.dialogShown[0] = false;
               }
            } else {
               this.bannerVisible = false;
               if (this.fadeMode > 0) {
                  this.fadeMode--;
               } else {
                  this.dialogShown[0] = false;
               }
            }
         }

         if (dialogShown[1]) {
            // animFrame runs from 0 to 35 for kinds 1 and 3, and from 0 to 20 for kinds 2 and 4.
            // flagX picks the direction. Reaching either end clears dialogShown[1].
            switch (this.animKind) {
            default:
               break;
            case 1:
               if (this.flagX) {
                  if (this.animFrame < 35)
                     this.animFrame++;
                  else
                     this.dialogShown[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.dialogShown[1] = false;
               }
               break;
            case 2:
               if (this.flagX) {
                  if (this.animFrame < 20)
                     this.animFrame++;
                  else
                     this.dialogShown[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.dialogShown[1] = false;
               }
               break;
            case 3:
               if (this.flagX) {
                  if (this.animFrame < 35)
                     this.animFrame++;
                  else
                     this.dialogShown[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.dialogShown[1] = false;
               }
               break;
            case 4:
               if (this.flagX) {
                  if (this.animFrame < 20)
                     this.animFrame++;
                  else
                     this.dialogShown[1] = false;
               } else if (this.animFrame > 0) {
                  this.animFrame--;
               } else {
                  this.dialogShown[1] = false;
               }
               break;
            }
         }
         // State 69 is left only once both effects have cleared their flags.
         if (!this.dialogShown[0] && !this.dialogShown[1])
            this.setTarget(this.state, (byte) 3);
         return;
      }

      case 73: {
         this.needsRedraw = true;
      	if(++frameTimer>=41){
      		frameTimer=0;
      		setTarget( state, (byte) 71);
      	}
      	
         return;
      }
      }
   }

   /**
    * Each attach resets gridHeight to 0 and sets slideBack again, so a reattached screen starts
    * from these values.
    */
   public void attach(DisplayHost display) {
      BattleScreen.display = display;
      this.gridHeight = 0;
      this.slideBack = true;
   }

   /**
    * This expects every units entry to be non-null. The pending scene is unloaded and dropped, the
    * active scene is cleared, and resources 399 and 397 are unloaded along with the listed asset
    * set before the collection hint.
    */
   public void releaseResources() {
      for (int i = 0; i < units.length; i++)
         Resources.loader.unload(units[i].spriteId);
      if (game.pendingScene != null) {
         for (int i = 0; i < game.pendingScene.sprites.length; i++)
            Resources.loader.unload(game.pendingScene.sprites[i].spriteId);
         game.pendingScene = null;
      }
      game.activeScene = null;
      Resources.loader.unload(399);
      int[] lset = { 7, 9, 19, 22, 28, 29 };
      releaseAssets(assets, lset);
      Resources.loader.unload(397);
      System.gc();
   }

   public void changeStage(byte stageId, byte code) {

      // The outgoing stage's assets are released only when the incoming code is one of these. For
      // any other code the old assets stay loaded, while the code's own set is still loaded below.
      switch (code) {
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
         prepareStage(stageId);
         break;
      }
      default:
         break;
      }

      // Loading always comes after any release, so a set shared by the old and new stage is
      // released and then loaded again, never freed after loading.
      loadStageAssets(code);
   }

   /**
    * Each release list here must match the load list for the same stage in loadStageAssets.
    * Otherwise assets are left loaded or freed before use.
    */
   public void prepareStage(byte stageId) {
      switch (stageId) {
      // subState picks the same storage that loadStageAssets used for mapId. Value 1 uses the
      // mapData asset table, 2 uses a loader entry, and any other value releases nothing.
      case 68: {
         switch (this.subState) {
         case 1: {
            int[] lset = { mapId };
            releaseAssets(mapData, lset);
            break;
         }
         case 2: {
            Resources.loader.unload(mapId);
            break;
         }
         default:
            break;
         }
      }
         break;
      case 4: {
         Resources.loader.unload(395);
         break;
      }
      case 5: {

         // soundId is set to -1 after unloading, so a later release of this stage does not unload
         // the same id twice.
         Resources.loader.unload(dialog.soundId);
         dialog.soundId = -1;
         break;
      }
      case 7:
      case 8: {
         int[] lset = { 19, 22 };
         releaseAssets(assets, lset);
         break;
      }
      case 13: {
         int[] lset = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, lset);
         break;
      }
      case 14: {
         int[] lset = { 1, 4, 5, 10, 13, 17, 19, 25 };
         releaseAssets(assets, lset);
         break;
      }
      case 18: {
         int[] lset = { 1, 5, 10, 13, 19, 25 };
         releaseAssets(assets, lset);
         break;
      }
      case 19: {
         int[] lset = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, lset);
         break;
      }
      case 31:
      case 32: {
         int[] lset = { 1, 5, 10, 13, 19, 25 };
         releaseAssets(assets, lset);
         break;
      }
      case 30: {
         int[] lset = { 1, 5, 10, 13, 19, 23, 25 };
         releaseAssets(assets, lset);
         break;
      }
      case 39: {
         int[] lset = { 1, 5, 11, 13, 19 };
         releaseAssets(assets, lset);
         break;
      }
      case 40: {
         int[] lset = { 1, 5, 10, 17, 19 };
         releaseAssets(assets, lset);
         break;
      }
      case 55: {
         this.releaseLayout();
         break;
      }
      case 57: {
         int[] lset = { 1, 5, 10, 13, 19 };
         releaseAssets(assets, lset);
         break;
      }
      case 58: {
         int[] lset = { 19 };
         releaseAssets(assets, lset);
         break;
      }
      }
   }

   public void loadStageAssets(byte stageId) {

      switch (stageId) {
      case 68: {
         switch (this.subState) {
         case 1: {
            int[] lset = { mapId };
            // The "cg" asset set is used only for subState 1.
            loadAssets(mapData, lset, "cg");
            break;
         }
         case 2: {
            // The path is built from the numeric mapId: mapId 12 loads "/s/12.otr" into loader
            // slot 12. tick reads this slot's frame counts while in state 68 with subState 2.
            Resources.loader.load("/s/" + mapId + ".otr", mapId);
            break;
         }
         default:
            break;
         }
      }
         break;
      case 4: {
         Resources.loader.load("/s/395.otr", 395);
         break;
      }
      case 5: {
         // The dialog resource id is 301 plus the third field of the current line's row. A value
         // of 4 gives 305.
         prepareDialog((short) (301 + dialog.mapData[dialog.lineIndex][2]));
         this.setDialogState(1);
         // The current line is laid out at a width of 216 starting from charIndex. This needs
         // dialog state 1 to have been set on the line before.
         this.layoutText(dialog.lines[dialog.lineIndex][dialog.charIndex], 216, 32, 0);
         break;
      }
      case 31:
      case 32: {
         int[] lset = { 1, 5, 10, 13, 19, 25 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 30: {
         int[] lset = { 1, 5, 10, 13, 19, 23, 25 };
         loadAssets(assets, lset, "n");
         break;
      }

      case 18: {
         int[] lset = { 1, 5, 10, 13, 19, 25 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 7:
      case 8: {
         int[] lset = { 19, 22 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 14: {
         int[] lset = { 1, 4, 5, 10, 13, 17, 19, 25 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 13: {
         int[] lset = { 1, 5, 10, 17, 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 19: {
         int[] lset = { 1, 5, 10, 17, 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 40: {
         int[] lset = { 1, 5, 10, 17, 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 39: {
         int[] lset = { 1, 5, 11, 13, 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 55: {
         // setupLayout here pairs with releaseLayout in prepareStage for stage 55.
         this.setupLayout();
         break;
      }
      case 57: {
         int[] lset = { 1, 5, 10, 13, 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      case 58: {
         int[] lset = { 19 };
         loadAssets(assets, lset, "n");
         break;
      }
      }
   }

}
