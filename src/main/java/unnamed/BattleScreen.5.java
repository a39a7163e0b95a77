package unnamed;
import java.util.Vector;

public class BattleScreen extends GameScreen {

	// === Fields ===
	public int menuTimer;
	public byte mode;

	/** Insertion-sorts the given array into ascending order. */
	public void sortInts(int[] arr) {
		for (int i = 1; i < arr.length; i++) {
			int temp = arr[i];
			int j = i - 1;
			while (j >= 0) {
				// The j == 0 write is needed because, when temp is smaller than every earlier
				// element, the loop runs out at j = -1 without reaching the else branch that
				// places temp.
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

	// === Fields ===
	public Vector activeIndices = new Vector();
	public AnimationFrame[] events;
	public ScriptCommand[] actors;
	public int focusIndex = -1;
	public short[][] dialogEntries;
	public short[] itemIds;
	/**
	 * The array is sized when the class is initialised, so GameData.constants must already be
	 * filled by then.
	 */
	public static ItemAction[] itemTable = new ItemAction[GameData.constants[7]];
	public boolean flagW;
	public boolean flagX;
	public byte animFrame;
	public int maxScrollY;
	public int offsetX;
	public short dialogCursor = -1;
	public int cursorCol;
	public int adjustX;
	public int adjustY;
	public int tickCount;
	public int tickLimit;

	/**
	 * The slots hold map id, area id, tile x, tile y and direction, in that order.
	 */
	public short[] savedState = new short[5];
	public short[][] savedPositions;
	
	// === Static fields ===
	public static int[] slotOrder = { 1, 2, 3, 0, 4, 5 };
	public static byte commandMode;
	public static byte categoryIndex;
	public static int count;
	public static byte tabIndex;
	public static byte subMode;
	public static byte cursorIndex;
	public static byte orderIndex;
	public static Hero player;
	public static byte page;
	public static byte actionState;
	public static World game;
	public static MapEntity currentEvent;

	/** Returns true if any part of the object's current frame lies inside the 240x320 view. */
	private boolean isOnScreen(MapObject obj) {
		// The part fields are written onto obj as a side effect. After a true result they describe
		// the first visible part, otherwise the last part checked.
		for (int i = 0; i < MapObject.frameParts[obj.type][obj.frame].length / 3; i++) {
			// Each part is stored as a triple: part id, x offset, y offset
			obj.partId = MapObject.frameParts[obj.type][obj.frame][i * 3];
			obj.partOffsetX = MapObject.frameParts[obj.type][obj.frame][i * 3 + 1];
			obj.partOffsetY = MapObject.frameParts[obj.type][obj.frame][i * 3 + 2];
			obj.partSrcX = MapObject.partRects[obj.partId][0];
			obj.partSrcY = MapObject.partRects[obj.partId][1];
			obj.partImage = MapObject.partRects[obj.partId][2];
			obj.partWidth = MapObject.partRects[obj.partId][3];
			obj.partHeight = MapObject.partRects[obj.partId][4];
			// This centres the part on its 16-pixel tile. With tileX 3, width 20 and offset 0: 48
			// - 10 + 0 + 8 = 46.
			obj.drawX = obj.tileX * 16 - obj.partWidth / 2 + obj.partOffsetX + 8;
			obj.drawY = obj.tileY * 16 - obj.partHeight / 2 + obj.partOffsetY + 8;
			// A part counts as visible if any pixel of it overlaps the 240x320 view, not only if
			// its origin is inside it.
			if (obj.drawX > Hero.cameraX - obj.partWidth && obj.drawX < Hero.cameraX + 240 && obj.drawY > Hero.cameraY - obj.partHeight && obj.drawY < Hero.cameraY + 320) {
				return true;
			}
		}
		return false;
	}

	/** Loads the dialog of the next eligible active event, cycling backwards through them. */
	private void showNextDialog() {
		Vector vector = new Vector();
		for (int i = 0; i < activeIndices.size(); i++) {
			int index = (Integer) activeIndices.elementAt(i);
			if (events[index].kind == 1 && events[index].state == 0) {
				vector.addElement(new Integer(index));
			}
		}
		// With no candidates the cursor is left untouched and no dialog opens.
		if (vector.isEmpty()) {
			return;
		}
		int[] candidates = new int[vector.size()];
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = (Integer) vector.elementAt(i);
		}
		vector.removeAllElements();
		// An out-of-range cursor restarts at the last candidate, and line 111 steps it back after
		// each use. With 3 candidates the calls show 2, 1, 0, and then 2 again once the cursor
		// reaches -1.
		dialogCursor = (short) (dialogCursor >= 0 && dialogCursor < candidates.length ? (int) dialogCursor : candidates.length - 1);
		// Column 1 of the entry is passed to loadDialog and column 2 numbers the file. A column 2
		// value of 7 gives "/bin/dialog7.bin".
		loadDialog(dialogEntries[candidates[dialogCursor]][1], new StringBuffer().append("/bin/dialog").append(dialogEntries[candidates[dialogCursor]][2]).append(".bin").toString());
		resetText();
		setTarget(currentScreen, (byte) 5);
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
					int matches = 0;
					// Each direction pairs with the same key that handleFieldKey uses to start it.
					// Releasing any other key keeps the unit moving.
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
			case -7:
				tabIndex = 0;
				menuTimer = 0;
				setTarget(currentScreen, (byte) 4);
				break;
			case -6:
				if (units[activeUnit].interactState == 1 && currentEvent != null) {
					if (Hero.moving) {
						currentEvent.setMotion((byte) 0, true);
					}
					currentEvent.actionIndex = -1;
					currentEvent.actionTimer = 0;
					// The lock on items 561-596 is checked in both branches, so a locked item
					// neither runs its script nor switches screen.
					if (itemTable[currentEvent.itemIndex].getScriptIndex() >= 0) {
						// Items 561-596 stay locked until flag 4 is set
						if (currentEvent.itemIndex >= 561 && currentEvent.itemIndex <= 596 && !GameData.flagsSet[4]) {
							setStage((byte) 4);
							break;
						}
						runScript(itemTable[currentEvent.itemIndex].getScriptIndex());
						break;
					}
					if (currentEvent.itemIndex >= 561 && currentEvent.itemIndex <= 596 && !GameData.flagsSet[4]) {
						setStage((byte) 4);
						break;
					}
					setTarget(itemTable[currentEvent.itemIndex].getTargetScreen(), itemTable[currentEvent.itemIndex].getTargetMode());
					break;
				}
				// Only reached when no interaction is in progress.
				if (gameBase.pendingState == -6) {
					menuSelection = 0;
					buildMenu();
					setTarget(currentScreen, (byte) 71);
				}
				break;
			case -4:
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
			case 48:
				openOptions();
				break;
			case 49:
				if (GameData.areaSettings[game.areaId][3] < 0) {
					messageText = GameData.messages[37];
					messageOffset = 0;
					setTarget(currentScreen, (byte) 56);
					break;
				}
				setTarget(currentScreen, (byte) 55);
				break;
			case 55:
				showNextDialog();
				break;
			case 57:
				if (!GameData.seenFlags[1]) {
					messageText = GameData.messages[38];
					messageOffset = 0;
					setTarget(currentScreen, (byte) 44);
					break;
				}
				if (game.mapId == GameData.constants[16] && game.areaId == GameData.constants[17]) {
					messageText = GameData.messages[32];
					messageOffset = 0;
					setTarget(currentScreen, (byte) 47);
					break;
				}
				// With flag 1 set, flag 17 must also be set before the action runs. Without flag 1
				// the action runs directly.
				if (GameData.flagsSet[1]) {
					if (!GameData.flagsSet[17]) {
						messageText = GameData.messages[44];
						messageOffset = 0;
						setTarget(currentScreen, (byte) 44);
						break;
					}
					units[activeUnit].performAction();
					break;
				}
				units[activeUnit].performAction();
				break;
			default:
				break;
		}
	}

	/** Ends the current event on any key but -2, first triggering stage 15 once if it is pending. */
	private void finishEvent(int key) {
		if (key != -2) {
			if (firstVisit && GameData.flagsSet[1] && !GameData.flagsSet[15]) {
				// The flag is cleared before the stage starts so that this stage fires only once.
				// The event cursor is left as it is here.
				firstVisit = false;
				setStage((byte) 15);
				return;
			}
			eventCursor.reset();
			setTarget(currentScreen, (byte) 3);
		}
	}

	/** Scrolls the event text and moves on to the next line or area once the text is used up. */
	private void advanceEventText(int key) {
		if (key != -2) {
			textScroll[0] += textSpeed[0];
			// Once the scrolled amount reaches the line length, the next line is laid out. After
			// the last line of an area the next area is used, and after the last area the event
			// ends.
			if (textScroll[0] >= textLines[0].length) {
				if (eventCursor.lineIndex >= eventCursor.area[eventCursor.areaIndex].length - 1) {
					if (eventCursor.areaIndex >= eventCursor.area.length - 1) {
						if (eventCursor.speaker != null) {
							eventCursor.speaker.actionIndex = -1;
							eventCursor.speaker.actionTimer = 0;
						}
						eventCursor.reset();
						textLines = null;
						// Returns to screen 3 when actors are present, otherwise to screen 0.
						if (actors != null) {
							setTarget(currentScreen, (byte) 3);
						} else {
							setTarget(currentScreen, (byte) 0);
						}
						return;
					}
					eventCursor.areaIndex++;
					eventCursor.lineIndex = 0;
					resetText();
					// Each area loads its scene resource as 301 plus column 2 of its sceneInfo
					// row.
					loadSceneResource((short) (301 + eventCursor.sceneInfo[eventCursor.areaIndex][2]));
				} else {
					eventCursor.lineIndex++;
				}
				layoutText(eventCursor.area[eventCursor.areaIndex][eventCursor.lineIndex], 216, 32, 0);
			}
		}
	}

	/** Handles keys on the main menu; -4 and -3 cycle tabIndex through its seven entries. */
	private void handleSelectionKey2(int key) {
		// Keys are ignored until menuTimer is positive. Setting it to tabIndex + 1 keeps it
		// positive after every move.
		if (menuTimer > 0) {
			switch (key) {
			case -6:
			case -5:
				openMenuByIndex();
				break;
			case -7:
				setTarget(currentScreen, (byte)0);
				break;
			case -4:
				tabIndex++;
				tabIndex = (byte)(tabIndex % 7);
				menuTimer = tabIndex + 1;
				break;
			case -3:
				// Adding 6 under modulo 7 steps back one entry without going negative, so 0
				// becomes 6.
				tabIndex += 6;
				tabIndex = (byte)(tabIndex % 7);
				menuTimer = tabIndex + 1;
				break;
			}
		}
	}

	/** Opens the main-menu entry selected by tabIndex. */
	private void openMenuByIndex() {
		switch (tabIndex) {
			case 0: {
				cursorIndex = 0;
				setTarget(currentScreen, (byte)13);
				break;
			}
			case 1: {
				cursorIndex = 0;
				orderIndex = 0;
				player = units[partyOrder[cursorIndex]];
				setMode(1);
				layoutText(frameSprites[4][player.equipment[slotOrder[orderIndex]]], 132, 89, 0);
				setTarget(currentScreen, (byte)14);
				break;
			}
			case 2: {
				cursorIndex = 0;
				menuSelection = 0;
				targetIndex = 0;
				startScript(units[partyOrder[cursorIndex]]);
				setMode(1);
				if (previousScreen != null) {
					layoutText(spriteSheet[((Hero) units[partyOrder[cursorIndex]]).abilities[previousScreen[menuSelection]][1] - 1][((Hero) units[partyOrder[cursorIndex]]).abilities[previousScreen[menuSelection]][0]], 132, 48, 0);
				}
				drawPanel(156, 64, 156, 16);
				setTarget(currentScreen, (byte)39);
				break;
			}
			case 3: {
				listType = 0;
				menuSelection = 0;
				targetIndex = 0;
				setMode(1);
				drawPanel(156, 64, 156, 16);
				setEntryCount(units.length);
				if (!itemList.isEmpty()) {
					selectedTarget = (Target)itemList.elementAt(0);
					layoutText(frameSprites[4][selectedTarget.id], 132, 48, 0);
				} else {
					selectedTarget = null;
				}
				setTarget(currentScreen, (byte)18);
				break;
			}
			case 4: {
				if (!GameData.seenFlags[2]) {
					messageText = GameData.messages[39];
					messageOffset = 0;
					setTarget(currentScreen, (byte)45);
				} else {
					// On the map given by constants[16]/[17] the saved state is restored; elsewhere it is saved
					if (game.mapId == GameData.constants[16] && game.areaId == GameData.constants[17]) {
						if (game.mapId == GameData.constants[16] && game.areaId == GameData.constants[17]) {
							saveOrRestoreState(0);
						}
					} else {
						saveOrRestoreState(1);
					}
				}
				break;
			}
			case 5: {
				menuSelection = 0;
				targetIndex = 0;
				setMode(1);
				drawPanel(156, 64, 156, 16);
				splitActiveIndices();
				// Guards against an empty list before indexing with menuSelection.
				if (itemIds.length > 0) {
					layoutText(frameSprites[17][itemIds[menuSelection]], 132, 74, 0);
				}
				setTarget(currentScreen, (byte)54);
				break;
			}
			case 6: {
				subMode = 0;
				setTarget(currentScreen, (byte)63);
				break;
			}
		}
	}

	/**
	 * With action 1, saves the current map, unit position and object positions and moves the party
	 * to the map given by constants[16..19]; otherwise restores what was saved.
	 */
	private void saveOrRestoreState(int action) {
		if (action == 1) {
			// Saving is refused while the hero is moving.
			if (Hero.moving) {
				messageText = GameData.messages[31];
				messageOffset = 0;
				setTarget(currentScreen, (byte) 46);
			} else {
				savedState[0] = game.mapId;
				savedState[1] = game.areaId;
				savedState[2] = units[activeUnit].tileX;
				savedState[3] = units[activeUnit].tileY;
				savedState[4] = (short) units[activeUnit].direction;
				savedPositions = new short[game.map.objects.length][2];
				for (int i = 0; i < savedPositions.length; i++) {
					savedPositions[i][0] = game.map.objects[i].pixelX;
					savedPositions[i][1] = game.map.objects[i].pixelY;
				}
				gameBase.worldMap.moveTo(GameData.constants[16], GameData.constants[17]);
				for (int i = 0; i < partyCount; i++) {
					// Every party member is placed on the same tile, facing direction 2.
					units[partyOrder[i]].placeAt(GameData.constants[18], GameData.constants[19], (byte) 2);
				}
				gameBase.sceneManager.start(this, gameBase.worldMap, (byte) 0);
			}
		} else {
			// Restoring reads savedState and savedPositions, so a save with action 1 must have run
			// first. The current map also needs at least as many objects as were saved.
			gameBase.worldMap.moveTo(savedState[0], savedState[1]);
			for (int i = 0; i < partyCount; i++) {
				units[partyOrder[i]].placeAt(savedState[2], savedState[3], (byte) savedState[4]);
			}
			for (int i = 0; i < savedPositions.length; i++) {
				game.map.objects[i].pixelX = savedPositions[i][0];
				game.map.objects[i].pixelY = savedPositions[i][1];
				// Tile coordinates are rebuilt from the restored pixels, so pixelX 200 gives tileX
				// 12.
				game.map.objects[i].tileX = (short) (game.map.objects[i].pixelX / 16);
				game.map.objects[i].tileY = (short) (game.map.objects[i].pixelY / 16);
			}
			gameBase.sceneManager.start(this, gameBase.worldMap, (byte) 0);
		}
	}

	/** Handles keys on the two-page category menu. */
	private void handleItemList(int key) {
		switch (key) {
			case -6:
			case -5:
				lastScreen = currentScreen;
				switch (page) {
					case 0: {
						// Build the list for the chosen category
						itemList.removeAllElements();
						// A category type outside 0-9 adds nothing, and the list stays empty.
						listType = GameData.itemCategories[(categoryIndex)];
						switch (listType) {
							case 0:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType0(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 1:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType1(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 2:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType2(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 3:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType3(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 4:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType4(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 5:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType5(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 6:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType6(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 7:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType7(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 8:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType8(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
							case 9:
								for (int i = 0; i < GameData.itemLists[(categoryIndex)].length; i++) {
									addItemType9(GameData.itemLists[(categoryIndex)][i]);
								}
								break;
						}
						menuSelection = 0;
						targetIndex = 0;
						setMode(1);
						drawPanel(156, 64, 156, 16);
						if (!itemList.isEmpty()) {
							selectedTarget = (Target)itemList.elementAt(0);
							layoutText(frameSprites[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						setTarget(currentScreen, (byte)31);
						break;
					}
					case 1: {
						listType = 0;
						menuSelection = 0;
						targetIndex = 0;
						setMode(1);
						drawPanel(156, 64, 156, 16);
						setEntryCount(units.length + 1);
						if (!itemList.isEmpty()) {
							selectedTarget = (Target)itemList.elementAt(0);
							layoutText(frameSprites[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						setTarget(currentScreen, (byte)32);
						break;
					}
				}
				break;
			case -7: {
				// Return to returnScreen
				if (returnScreen == 71) {
					menuSelection = 0;
				}
				setTarget(currentScreen, returnScreen);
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
	private void handleShopMenu(int key) {
		switch (key) {
			case -6:
			case -5:
				switch (actionState) {
					case 0: {
						listType = 0;
						menuSelection = 0;
						targetIndex = 0;
						drawPanel(156, 64, 156, 16);
						setEntryCount(units.length + 2);
						if (!itemList.isEmpty()) {
							selectedTarget = (Target)itemList.elementAt(0);
							layoutText(frameSprites[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						setTarget(currentScreen, (byte)48);
						break;
					}
					case 1: {
						listType = 7;
						menuSelection = 0;
						targetIndex = 0;
						drawPanel(156, 64, 156, 16);
						buildList();
						if (!itemList.isEmpty()) {
							selectedTarget = (Target)itemList.elementAt(0);
							layoutText(frameSprites[4][selectedTarget.id], 132, 48, 0);
						} else {
							selectedTarget = null;
						}
						setTarget(currentScreen, (byte)49);
						break;
					}
					case 2: {
						if (dialogData == null) {
							messageText = GameData.messages[24];
							messageOffset = 0;
							setTarget(currentScreen, (byte)51);
						} else {
							messageText = GameData.messages[14];
							setTarget(currentScreen, (byte)52);
						}
						break;
					}
				}
				break;
			case -7: {
				setTarget(currentScreen, returnScreen);
				break;
			}
			case -2:
				// With both party members there are three options, otherwise two.
				if (partyMembers[0] != null && partyMembers[1] != null) {
					// Three options
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 3);
				} else {
					// Only two options
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 2);
				}
				break;
			case -1:
				if (partyMembers[0] != null && partyMembers[1] != null) {
					// Adding 2 under modulo 3 steps back one option. With two options, +1 under
					// modulo 2 works for both directions.
					actionState = (byte)(actionState + 2);
					actionState = (byte)(actionState % 3);
				} else {
					actionState = (byte)(actionState + 1);
					actionState = (byte)(actionState % 2);
				}
				break;
		}
	}

	/** Steps to the next event area, or ends the event after the last one or on a pending -6. */
	private void handleMoveStep(int key) {
		// A pending -6 ends the event at once. Otherwise steps are taken only while loadState is
		// -1.
		if (gameBase.pendingState == -6) {
			eventCursor.reset();
			setTarget(currentScreen, (byte)3);
		} else if (loadState == -1) {
			if (key != -2) {
				if (eventCursor.areaIndex < eventCursor.area.length - 1) {
					eventCursor.areaIndex++;
				} else {
					eventCursor.reset();
					setTarget(currentScreen, (byte)3);
				}
			}
		}
	}

	/** Handles keys while choosing one of the three save slots. */
	private void handleSelectPlayer(int key) {
		switch(key) {
			case -6: case -5:
				// A flag above -1 marks a used slot, which gets a different message and screen
				// than an empty one.
				if (SaveSlots.slotFlags[slotCursor] > -1) {
					messageText = GameData.messages[36];
					setTarget(currentScreen, (byte)9);
				} else {
					messageText = GameData.messages[6];
					setTarget(currentScreen, (byte)10);
				}
				break;
			case -2: // Down
				// The cursor wraps within slots 0-2.
				slotCursor++;
				if (slotCursor > 2) {
					slotCursor = 0;
				}
				break;
			case -1: // Up
				slotCursor--;
				if (slotCursor < 0) {
					slotCursor = 2;
				}
				break;
			case -7:
				// The preload ids are queued again before leaving for screen 63.
				for (int i = 0; i < GameData.preloadIds[0].length; i++) {
					Loader.queue.add(GameData.preloadIds[0][i]);
				}
				setTarget(currentScreen, (byte)63);
				break;
		}
	}

	/** Handles keys while the yes/no prompt is active. */
	private void handleConfirm(int key) {
		switch(key) {
			case -6: case -5:
				messageText = GameData.messages[6];
				setTarget(currentScreen, (byte)10);
				break;
			case -7:
				setTarget(currentScreen, (byte)7);
				break;
		}
	}

	/** Handles keys while choosing a save slot; only used slots can be confirmed. */
	private void handleSelectTarget(int key) {
		switch(key) {
			case -6: case -5:
				if (SaveSlots.slotFlags[slotCursor] > -1) {
					messageText = GameData.messages[35];
					setTarget(currentScreen, (byte)12);
				}
				break;
			case -2: // Down
				slotCursor++;
				if (slotCursor > 2) {
					slotCursor = 0;
				}
				break;
			case -1: // Up
				slotCursor--;
				if (slotCursor < 0) {
					slotCursor = 2;
				}
				break;
			case -7:
				for (int i = 0; i < GameData.preloadIds[0].length; i++) {
					Loader.queue.add(GameData.preloadIds[0][i]);
				}
				setTarget(currentScreen, (byte)63);
				break;
		}
	}

	/** Handles keys while confirming the chosen slot; confirming loads it and starts the scene. */
	private void handleSaveMenu(int key) {
		switch(key) {
			case -6: case -5:
				// The slot is loaded before assets are queued and the scene is started.
				loadSlot(slotCursor);
				for (int i = 0; i < GameData.preloadIds[0].length; i++) {
					Loader.queue.add(GameData.preloadIds[0][i]);
				}
				gameBase.sceneManager.start(this, gameBase.worldMap, (byte)0);
				break;
			case -7:
				setTarget(currentScreen, (byte)8);
				break;
		}
	}

	/** Handles keys on the menu built from menuLabels and menuActions. */
	private void handleCharacterMenu(int key) {
		switch (key) {
			case -2: // Down
			case -1: // Up
				menuSelection += ((key == -2) ? 1 : -1);
				// Adding the length before the modulo keeps the result non-negative, so moving up
				// from 0 goes to the last entry.
				menuSelection = (short)((menuSelection + menuLabels.length) % menuLabels.length);
				break;
			case -6: case -5:
				// menuActions is offset by one because entry 0 opens the category menu instead of
				// a stage.
				pendingMenu = 71;
				if (menuSelection != 0) {
					if (!GameData.flagsSet[menuActions[menuSelection - 1]]) {
						if (!GameData.flagsSet[1]) {
							if (menuActions[menuSelection - 1] == 17) {
								if (!GameData.seenFlags[1]) {
									messageText = GameData.messages[38];
									messageOffset = 0;
									setTarget(currentScreen, (byte)44);
								} else {
									messageText = GameData.messages[41];
									messageOffset = 0;
									setTarget(currentScreen, (byte)73);
								}
							} else {
								messageText = GameData.messages[40];
								messageOffset = 0;
								setTarget(currentScreen, (byte)73);
							}
						} else {
							// Only the first party member's spriteId is checked
							boolean leaderQualifies = false;
							int member = 0;
							if (member < partyCount) {
								// The leader qualifies if its spriteId equals constants[21] or is
								// above 96. With an empty party it never qualifies.
								if (units[partyOrder[member]].spriteId != GameData.constants[21] && units[partyOrder[member]].spriteId <= 96) {
									leaderQualifies = false;
								} else {
									leaderQualifies = true;
								}
							}

							// Action 2 is refused after graduation. For a qualifying leader it
							// goes to screen 74 instead of starting the stage.
							if (menuActions[menuSelection - 1] == 2) {
								if (!GameData.graduated) {
									if (leaderQualifies) {
										setTarget(currentScreen, (byte)74);
									} else {
										returnMenu = 71;
										setStage(menuActions[menuSelection - 1]);
									}
								} else {
									messageText = GameData.messages[43];
									messageOffset = 0;
									setTarget(currentScreen, (byte)73);
								}
							} else {
								returnMenu = 71;
								setStage(menuActions[menuSelection - 1]);
							}
						}
					}
				} else {
					commandMode = 0;
					categoryIndex = 0;
					page = 0;
					returnScreen = currentScreen;
					setTarget(currentScreen, (byte)29);
					return;
				}
				break;
			case -7:
				setTarget(currentScreen, (byte)0);
				break;
		}
	}

}
