package unnamed;

import java.io.DataInputStream;

public class GameMenu extends GameBase {
     public static int[] framePixels;

     private byte menuIndex;

     public int pulseValue;

     /**
      * Alpha-only ARGB steps from opaque black (index 0) to fully transparent (index 9); update()
      * fills the frame with one step per tick, so the overlay fades out over ten ticks.
      */
     public int[] fadeColors = {0xff000000, 0xef000000, 0xcc000000, 0xb2000000, 0x99000000, 0x7f000000, 0x66000000, 0x4c000000, 0x33000000, 0x00000000};

     static String logoPath = null;

     public GameMenu() {
          speed = 1;
     }

     @Override
     public void handleKey(int keyCode) {
          switch (state) {
               case 1:
                    handleMainMenuKey(keyCode);
                    break;
               case 2:
                    handleDifficultyKey(keyCode);
                    break;
               case 3:
                    handleLevelSelectKey(keyCode);
                    break;
               case 4:
                    handleHelpKey(keyCode);
                    break;
               case 5:
                    handleOptionsKey(keyCode);
                    break;
               case 6:
                    handleSaveKey(keyCode);
                    break;
               case 7:
                    handleConfirmKey(keyCode);
                    break;
          }
     }

     @Override
     public void render() {
          switch (state) {
               case 0:
                    // Centres the logo on the 240x320 screen; a 100-pixel-wide image gets x = (240
                    // - 100) / 2 = 70.
                    drawLogo((240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2);
                    break;
               case 1:
                    drawMenuScreen();
                    break;
               case 2:
                    drawMenuAt(32, 58);
                    break;
               case 3:
                    drawStartScreen();
                    break;
               case 4:
                    drawPanel(32, 58);
                    break;
               case 5:
                    drawOptionsScreen();
                    break;
               case 6:
                    drawHelpScreen();
                    break;
               case 7:
                    showMessage(texts[21][35]);
                    break;
               case 8:
                    drawFadeScreen();
                    break;
               case 9:
                    fillRect(0, 0, 0, 240, 320, 0);
                    drawText("\u8bf7\u5728\u624b\u673a\u4e0a\u8fd0\u884c", 0xffffff, GameData.fontId, 120, 160, 17);
                    break;
          }
     }

     @Override
     public void update() {
          switch (state) {
               case 0:
                    // Each logo stays up until counter passes 50, i.e. 51 ticks.
                    if (++counter > 50) {
                         counter = 0;
                         setResourcePath(host.savedPath);
                         logoImages[0] = null;
                         logoIndex++;
                         // Only logo index 1 is loaded here; reaching 2 leaves the image null and
                         // ends the logo sequence.
                         if (logoIndex < 2) {
                              logoImages[0] = loadImage("/logo/" + logoIndex + ".png");
                         }
                         if (logoImages[0] == null) {
                              // A missing second logo also lands here, with logoIndex still 1.
                              if (logoIndex == 1) {
                                   host.setScreen(SCREEN_MAIN, MODE_MAIN);
                              }
                              menuIndex = 0;
                              host.screens.changeScreen(this, host.title, (byte) 6);
                              enterMenu();
                         } else {
                              return;
                         }
                    }
                    break;
               case 8:
                    // counter 0..9 picks fadeColors; at 10 the fade is over and the menu returns
                    // to state 1.
                    if (counter < 10) {
                         for (int i = 0; i < framePixels.length; i++) {
                              framePixels[i] = fadeColors[counter];
                         }
                         counter++;
                         break;
                    } else {
                         counter = 0;
                         changeState(state, (byte) 1);
                         break;
                    }
          }
     }

     @Override
     public void onIdle(int timeDelta) {
     }

     @Override
     public void setMidlet(DisplayHost midlet) {
          host = midlet;
     }

     @Override
     public void releaseResources() {
          int[] images = {0, 1, 2, 4, 5};
          setLoaded(this.images, images);
          int[] sounds = {9, 19, 22};
          setLoaded(soundBank, sounds);
          bgPixels = null;
          resourcePath = null;
          // Same id 394 that drawBackground passes to fillPulse.
          Engine.loader.release(394);
     }

     @Override
     public void transition(byte fromState, byte toState) {
          // Only moves to states 0, 1 and 8 release the previous state's assets; all other moves
          // keep them while still loading for the new state.
          switch (toState) {
               case 0:
               case 1:
               case 8:
                    unloadState(fromState);
                    break;
          }
          loadState(toState);
     }

     @Override
     public void unloadState(byte fromState) {
          switch (fromState) {
               // Releases the two sounds loadState(3) loaded; releaseResources also releases them.
               case 3:
                    int[] soundIds = {19, 22};
                    setLoaded(soundBank, soundIds);
                    break;
               case 6:
                    host.flush();
                    int[] logoIds = {0};
                    setLoaded(logoImages, logoIds);
                    break;
               case 8:
                    framePixels = null;
                    break;
          }
     }

     @Override
     public void loadState(byte toState) {
          switch (toState) {
               case 0:
                    int[] logoIds = {0};
                    loadAssets(logoImages, logoIds, "logo");
                    int[] soundIds = {0, 2, 3, 8, 12, 15, 18, 24, 26};
                    loadAssets(soundBank, soundIds, "n");
                    break;
               case 3:
                    int[] confirmSounds = {19, 22};
                    loadAssets(soundBank, confirmSounds, "n");
                    break;
               case 8:
                    // One int per pixel of the 240x320 screen: 240 * 320 = 76800.
                    framePixels = new int[76800];
                    break;
          }
     }

     private void handleMainMenuKey(int keyCode) {
          switch (keyCode) {
               case -6:
               case -5:
                    switch (menuIndex) {
                         case 0:
                              if (hasSave) {
                                   loadGameData();
                                   host.battle.selectCell(GameData.limits[0], GameData.limits[1]);
                                   host.screens.changeScreen(this, host.battle, (byte) 0);
                              } else {
                                   changeState(state, (byte) 9);
                              }
                              return;
                         case 1:
                              clearSelection();
                              selectedIndex = 0;
                              for (int i = 0; i < GameData.resourceNames[0].length; i++) {
                                   // Each file is loaded under its bare name; the level-select
                                   // handler unloads by that same name.
                                   Engine.loader.load("/s/" + GameData.resourceNames[0][i] + ".otr", GameData.resourceNames[0][i]);
                              }
                              changeState(state, (byte) 3);
                              return;
                         case 2:
                              menuIndex = 0;
                              changeState(state, (byte) 5);
                              return;
                         case 3:
                              menuIndex = 0;
                              setPartySize(GameData.limits[15]);
                              // Only odd text entries are drawn; i / 2 turns indices 1, 3, 5 into
                              // rows 0, 1, 2.
                              for (int i = 0; i < texts[15].length; i++) {
                                   if (i % 2 != 0) {
                                        drawEntry(texts[15][i], 132, 154, i / 2);
                                   }
                              }
                              changeState(state, (byte) 2);
                              return;
                         case 4:
                              changeState(state, (byte) 4);
                              return;
                         case 5:
                              enterLevel();
                              return;
                         case 6:
                              changeState(state, (byte) 7);
                              return;
                         default:
                              return;
                    }
               case -4:
                    menuIndex++;
                    // Seven main-menu entries, 0..6, wrapping at both ends.
                    if (menuIndex >= 7) {
                         menuIndex = 0;
                         return;
                    }
                    return;
               case -3:
                    menuIndex--;
                    if (menuIndex < 0) {
                         menuIndex = 6;
                         return;
                    }
                    return;
               default:
                    return;
          }
     }

     private void handleLevelSelectKey(int keyCode) {
          switch (keyCode) {
               case -7:
                    menuIndex = 1;
                    // Releases the files loaded when this screen was entered; both leaving paths
                    // do this, a refused confirm does not.
                    for (int i = 0; i < GameData.resourceNames[0].length; i++) {
                         Engine.loader.unload(GameData.resourceNames[0][i]);
                    }
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    // A slot can only be chosen when its saveSlots entry is not negative.
                    if (saveSlots[selectedIndex] > -1) {
                         menuIndex = 0;
                         selectSlot(selectedIndex);
                         for (int i = 0; i < GameData.resourceNames[0].length; i++) {
                              Engine.loader.unload(GameData.resourceNames[0][i]);
                         }
                         host.screens.changeScreen(this, host.battle, (byte) 0);
                         return;
                    }
                    return;
               case -2:
                    selectedIndex++;
                    // Three slots, 0..2, wrapping in both directions.
                    if (selectedIndex > 2) {
                         selectedIndex = 0;
                         return;
                    }
                    return;
               case -1:
                    selectedIndex--;
                    if (selectedIndex < 0) {
                         selectedIndex = 2;
                         return;
                    }
                    return;
               default:
                    return;
          }
     }

     private void handleOptionsKey(int keyCode) {
          switch (keyCode) {
               case -7:
                    menuIndex = 3;
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    // Entry 0 turns saving on once; entry 1 turns it off and clears the save.
                    if (menuIndex == 0) {
                         if (!saving) {
                              saving = true;
                              moveCursor(0, -1);
                         }
                    } else {
                         saving = false;
                         clearSave();
                    }
                    menuIndex = 3;
                    changeState(state, (byte) 1);
                    return;
               case -2:
               case -1:
                    menuIndex++;
                    // Options cursor toggles between 0 and 1; up and down do the same.
                    menuIndex = (byte) (menuIndex % 2);
                    return;
               default:
                    return;
          }
     }

     private void handleDifficultyKey(int keyCode) {
          switch (keyCode) {
               case -3:
                    // Steps back with wrap-around; with limits[15] = 4, index 0 goes to (0 + 3) %
                    // 4 = 3. limits[15] must be above zero or the modulo throws.
                    menuIndex = (byte) ((menuIndex + (GameData.limits[15] - 1)) % GameData.limits[15]);
                    return;
               case -7:
               case -6:
               case -5:
                    menuIndex = 4;
                    changeState(state, (byte) 1);
                    return;
               case -4:
                    // Steps forward with wrap-around, e.g. 3 becomes 0 when limits[15] is 4.
                    menuIndex = (byte) (++menuIndex % GameData.limits[15]);
                    return;
               default:
                    return;
          }
     }

     private void handleHelpKey(int keyCode) {
          switch (keyCode) {
               case -7:
               case -6:
               case -5:
                    changeState(state, (byte) 1);
                    return;
               default:
                    return;
          }
     }

     private void handleSaveKey(int keyCode) {
          switch (keyCode) {
               case -7:
                    // Whatever this branch sets, hasSave is assigned again below from saveFile and
                    // the checksum alone, so a non-null saveFile always ends with hasSave false.
                    if (host.saveFile != null) {
                         setResourcePath(String.valueOf(Effect.getPrefix()) + "." + Constants.getSuffix());
                    } else {
                         hasSave = false;
                    }
                    saving = false;
                    clearSave();
                    menuIndex = 0;
                    // State 8 counts its fade frames from counter, so it is reset to 0 before the
                    // switch.
                    counter = 0;
                    if (host.saveFile == null) {
                         // hasSave is false only when readChecksum() returns exactly 3146203 +
                         // 4853797; any other value sets it true.
                         if ((host.readChecksum() - 3146203L) == 4853797L) {
                              hasSave = false;
                         } else {
                              hasSave = true;
                         }
                    } else {
                         hasSave = false;
                    }
                    changeState(state, (byte) 8);
                    return;
               case -6:
               case -5:
                    if (host.saveFile != null) {
                         setResourcePath(String.valueOf(Effect.getPrefix()) + "." + Constants.getSuffix());
                    } else {
                         hasSave = false;
                    }
                    if (!saving) {
                         saving = true;
                         moveCursor(0, -1);
                    }
                    menuIndex = 0;
                    counter = 0;
                    if (host.saveFile == null) {
                         if ((host.readChecksum() - 3146203L) == 4853797L) {
                              hasSave = false;
                         } else {
                              hasSave = true;
                         }
                    } else {
                         hasSave = false;
                    }
                    // In demo mode the confirm keys leave the screen in state 6.
                    if (!GameBase.demoMode) {
                         changeState(state, (byte) 8);
                         return;
                    }
                    return;
               default:
                    return;
          }
     }

     private void handleConfirmKey(int keyCode) {
          switch (keyCode) {
               case -7:
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    host.quit();
                    return;
               default:
                    return;
          }
     }

     private void drawLogo(int x, int y) {
          // The first logo gets a coloured fill, later ones black.
          fillRect(logoIndex == 0 ? 16749056 : 0, 0, 0, 240, 320, 0);
          drawImage(logoImages[0], x, y, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
     }

     private void drawMenuCursor(int x, int y) {
          drawImage(images[1], (240 - images[1].getWidth()) / 2, y, images[1].getHeight(), 22, 0, menuIndex * 22);
          drawImageRegion(images[2], 1, x - 76, y + 3, 154, 12);
     }

     private void drawHelpText(int x, int y) {
          textRenderer.drawString(texts[21][29], x, 146, 2, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][30], x, 162, 2, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][31], 12, 296, 0, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][32], 216, 296, 0, 1, 0, 16763955, true);
     }

     private void drawBackground() {
          drawTiles(host.fadeLayer, 6.0f, 12, true);
          graphics.setClip(0, 0, 240, 320);
          graphics.drawRGB(bgPixels, 0, bgY, 0, 320 - bgHeight, bgY, bgHeight, true);
          drawImage(images[0], 0, 0, images[0].getWidth(), images[0].getHeight(), 0, 0);
          drawImage(images[5], 25, 80, images[5].getWidth(), images[5].getHeight(), 0, 0);
          drawImage(images[4], 26, 258, images[4].getWidth(), images[4].getHeight(), 0, 0);
          // The returned value is kept and fed back next frame, so the pulse carries state across
          // frames.
          pulseValue = Engine.loader.fillPulse(0, 0, 394, 0, pulseValue, false);
     }

     private void drawMenuScreen() {
          drawBackground();
          drawMenuCursor(120, 284);
     }

     private void drawFadeScreen() {
          drawBackground();
          // framePixels only exists between loadState(8) and unloadState(8), so the overlay is
          // skipped outside that window.
          if (framePixels != null) {
               graphics.setClip(0, 0, 240, 320);
               // Scan length 240 matches the row width of framePixels; the final true makes
               // drawRGB apply the alpha.
               graphics.drawRGB(framePixels, 0, 240, 0, 0, 240, 320, true);
          }
     }

     private void drawStartScreen() {
          drawBackground();
          drawStartList(32, 58);
     }

     private void drawOptionsScreen() {
          drawBackground();
          drawOptionsList(32, 58, menuIndex);
     }

     private void drawHelpScreen() {
          fillRect(0, 0, 0, 240, 320, 0);
          drawHelpText(120, 154);
          drawFooter();
     }

     private void drawMenuAt(int x, int y) {
          drawBackground();
          drawMenuItems(x, y, menuIndex);
     }

     private void drawPanel(int x, int y) {
          drawBackground();
          drawFrame(x, y, 176, 204, true);
          textRenderer.drawString(texts[11][4], x + 88, y + 6, 2, 1, 0, 16763955, true);
          fillRoundRect(14058844, x + 10, y + 29, 156, 154, 8, 8);
          for (int i = 0; i < texts[14].length; i++) {
               // The lines are centred vertically in the 154-pixel box at 16 pixels each; with 5
               // lines the first sits at y + 29 + (154 - 80) / 2 + 2 = y + 68.
               textRenderer.drawString(texts[14][i], x + 88, y + 29 + ((154 - (texts[14].length * 16)) / 2) + 2 + (i * 16), 2, -1, 0, 3342336, true);
          }
     }

     private void loadGameData() {
          for (int i = 0; i < players.length; i++) {
               players[i] = new Counters();
          }
          // The file is read in a fixed order: a short actor count, one skipped short, then per
          // actor a skipped short, four bound shorts, an alive byte (only 1 counts as true), a
          // level byte, an int exp, seven stat shorts, five equip-level bytes, five base-equip
          // shorts, five equip shorts and limits[8] pairs of skill shorts.
          DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
          try {
               int numActors = inputStream.readShort();
               inputStream.readShort();
               for (int i = 0; i < numActors; i++) {
                    inputStream.readShort();
                    players[i].id = players[i].slot = (short) (byte) i;
                    players[i].left = inputStream.readShort();
                    players[i].top = inputStream.readShort();
                    players[i].right = inputStream.readShort();
                    players[i].bottom = inputStream.readShort();
                    players[i].alive = inputStream.readByte() == 1;
                    players[i].level = inputStream.readByte();
                    players[i].expNext = players[i].exp = inputStream.readInt();
                    players[i].maxHp = players[i].hp = inputStream.readShort();
                    players[i].mp = inputStream.readShort();
                    players[i].atk = inputStream.readShort();
                    players[i].def = inputStream.readShort();
                    players[i].agi = inputStream.readShort();
                    players[i].mag = inputStream.readShort();
                    players[i].luck = inputStream.readShort();
                    for (int j = 0; j < 5; j++) {
                         players[i].equipLevels[j] = inputStream.readByte();
                    }
                    for (int j = 0; j < 5; j++) {
                         players[i].baseEquips[j] = inputStream.readShort();
                    }
                    for (int j = 0; j < 5; j++) {
                         players[i].equips[j] = inputStream.readShort();
                         // A negative equip id means the slot falls back to the base equip read
                         // just before.
                         if (players[i].equips[j] < 0) {
                              players[i].equips[j] = players[i].baseEquips[j];
                         }
                         players[i].equipItems[j] = new Target();
                         players[i].equipItems[j].setId(players[i].equips[j]);
                    }
                    players[i].skills = new short[GameData.limits[8]][3];
                    for (int j = 0; j < players[i].skills.length; j++) {
                         for (int k = 0; k < 2; k++) {
                              players[i].skills[j][k] = inputStream.readShort();
                         }
                         // The third skill column is derived, not read, from the item definition
                         // named by column 0 and the level in column 1.
                         players[i].skills[j][2] = (short) MathUtil.scaleStat(GameData.itemDefs[players[i].skills[j][0]].value, players[i].skills[j][1]);
                    }
               }
               inputStream.close();
               inputStream = null;
          } catch (Exception e) {
               inputStream = null;
          }
          // Order matters: initPlayers sets leaderIndex, which resetFlags then uses to activate
          // the leader.
          initPlayers();
          prepareStage();
          resetFlags();
          resetSlots();
          restoreTables();
          elapsedMs = 0L;
     }

     private void initPlayers() {
          for (int i = 0; i < players.length; i++) {
               players[i].reset();
               players[i].xp = 0;
               // Level 1 or below needs 10 xp; higher levels take the value from expForLevel.
               players[i].xpNeeded = players[i].level > 1 ? MathUtil.expForLevel(players[i].level) : 10;
               players[i].turnCount = 0;
          }
          leaderIndex = players[0].id;
          partyOrder[0] = leaderIndex;
          Counters actor = players[partyOrder[0]];
          players[partyOrder[0]].selected = true;
          actor.leader = true;
          loadCount++;
          resetCount++;
     }

     private void prepareStage() {
     }

     private void resetSlots() {
          for (int i = 0; i < host.battle.events.length; i++) {
               host.battle.events[i].hits = 0;
          }
          host.battle.activeIndices.removeAllElements();
          host.battle.eventQueue.removeAllElements();
          host.battle.focusIndex = -1;
          for (int i = 0; i < Battle.itemSlots.length; i++) {
               // Slots are replaced with new objects first, so the loop below only writes into
               // fresh ones.
               Battle.itemSlots[i] = new ItemSlot();
          }
          for (int i = 0; i < GameData.eventIds.size(); i++) {
               int eventIndex = ((Integer) GameData.eventIds.elementAt(i)).intValue();
               host.battle.activate(eventIndex);
               // Only events with a non-negative targetSlot fill an item slot, which is stored
               // with level - 1.
               if (host.battle.events[eventIndex].targetSlot >= 0) {
                    Battle.itemSlots[host.battle.events[eventIndex].targetSlot].init(host.battle.events[eventIndex].targetSlot, host.battle.events[eventIndex].amount, (short) eventIndex, (byte) (host.battle.events[eventIndex].level - 1));
               }
          }
          host.battle.dialogCursor = -1;
     }

     private void resetFlags() {
          players[leaderIndex].active = true;
          for (int i = 0; i < Buffer.revealed.length; i++) {
               Buffer.revealed[i] = true;
          }
          for (int i = 0; i < Buffer.locked.length; i++) {
               Buffer.locked[i] = true;
          }
          for (int i = 0; i < Buffer.slots.length; i++) {
               for (int j = 0; j < Buffer.slots[i].length; j++) {
                    // -2 is written both to every slot and to each row default.
                    Buffer.slots[i][j] = -2;
               }
               Buffer.slotDefault[i] = -2;
          }
     }

     private void restoreTables() {
          for (int i = 0; i < GameData.defaults.length; i++) {
               for (int j = 0; j < GameData.defaults[i].length; j++) {
                    // Each flags row must be at least as long as its defaults row and at least 7
                    // long, since columns 5 and 6 are then forced to 0 after the copy.
                    GameData.flags[i][j] = GameData.defaults[i][j];
               }
               // row is the same array as flags[i], so both writes land in one row.
               byte[] row = GameData.flags[i];
               GameData.flags[i][6] = 0;
               row[5] = 0;
          }
     }
}
