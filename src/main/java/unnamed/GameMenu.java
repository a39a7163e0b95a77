/*
 * Drives the game's title flow: logo splashes, then a main menu whose seven entries open help
 * pages, a save-slot picker, an about page, a sound on/off page and a quit prompt, or start the
 * field screen. One state number routes keys through handleKey, drawing through render and timing
 * through update, and each of them switches on that same value. transition unloads the assets of
 * the state being left, but only when the new state is 0, 1 or 8, and then loads those of the
 * state entered. menuIndex is shared by the main, help and options screens, so each handler sets
 * it to the entry that opened its screen before going back to state 1. Starting a new game reads
 * per-actor data from a bundled binary, then resets the party, flags, events and map tables in a
 * fixed order.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu extends GameBase {
     /**
      * Full-screen ARGB buffer, one int per pixel of the 240x320 screen. It is allocated by
      * loadState(8), filled with a single fade colour each tick of state 8, drawn over the
      * background, and set to null by unloadState(8).
      */
     public static int[] framePixels;

     /**
      * Cursor shared by several screens: 0..6 on the main menu, 0..constants[15]-1 on help pages,
      * and 0..1 on the options screen. drawMenuCursor multiplies it by 22 to pick the highlighted
      * row.
      */
     private byte menuIndex;

     /**
      * Animation step for sprite 394, passed in and replaced by drawBackground on every frame.
      */
     public int spriteFrame;

     /**
      * Black with falling alpha, from opaque to fully transparent. Drawing one of these per tick
      * over the menu makes the screen fade in from black over ten ticks.
      */
     public int[] fadeColors = {0xff000000, 0xef000000, 0xcc000000, 0xb2000000, 0x99000000, 0x7f000000, 0x66000000, 0x4c000000, 0x33000000, 0x00000000};

     static String logoPath = null;

     /**
      * update passes both constants to app.setScreen when the second logo image is missing.
      */
     public static final int SCREEN_MAIN = 0;

     public static final int MODE_MAIN = 1;

     /**
      * One-slot array so that loadAssets and releaseAssets can address the current logo by id 0.
      * update swaps in each "/logo/<n>.png" here.
      */
     public Image[] logoImages = new Image[1];

     /**
      * Counts shown logos. drawLogo uses a different backdrop colour for logo 0 than the black
      * behind later ones.
      */
     public int logoIndex;

     public String resourcePath;

     /**
      * Decides main-menu entry 0: when true, a new game is built and the field starts; when false,
      * state 9 shows a fixed message instead.
      */
     public boolean hasSave;

     public GameMenu() {
          kind = 1;
     }

     @Override
     public void handleKey(int keyCode) {
          switch (state) {
               case 1:
                    handleMainMenuKey(keyCode);
                    break;
               case 2:
                    handleHelpKey(keyCode);
                    break;
               case 3:
                    handleLoadSlotKey(keyCode);
                    break;
               case 4:
                    handleAboutKey(keyCode);
                    break;
               case 5:
                    handleOptionsKey(keyCode);
                    break;
               case 6:
                    handleSaveKey(keyCode);
                    break;
               case 7:
                    handleQuitKey(keyCode);
                    break;
          }
     }

     @Override
     public void render() {
          switch (state) {
               case 0:
                    // Centres the logo: a 200x100 image lands at ((240-200)/2, (320-100)/2) = (20,
                    // 110).
                    drawLogo((240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2);
                    break;
               case 1:
                    drawMenuScreen();
                    break;
               case 2:
                    drawHelpScreen(32, 58);
                    break;
               case 3:
                    drawLoadSlotScreen();
                    break;
               case 4:
                    drawAboutScreen(32, 58);
                    break;
               case 5:
                    drawOptionsScreen();
                    break;
               case 6:
                    drawSoundPromptScreen();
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
                    // Each logo stays up until frameTimer passes 50, i.e. 51 ticks.
                    if (++frameTimer > 50) {
                         frameTimer = 0;
                         // Restores resourcePath from the path the host kept, each time a logo
                         // finishes.
                         setResourcePath(app.savedPath);
                         logoImages[0] = null;
                         logoIndex++;
                         // Only logos 0 and 1 are tried. When logo 1 ends, logoIndex becomes 2,
                         // the image stays null, and the menu starts.
                         if (logoIndex < 2) {
                              logoImages[0] = loadImage("/logo/" + logoIndex + ".png");
                         }
                         if (logoImages[0] == null) {
                              // setScreen runs only when logo 0 ends and "/logo/1.png" cannot be
                              // loaded. After a shown logo 1, logoIndex is 2, so this branch is
                              // skipped.
                              if (logoIndex == 1) {
                                   app.setScreen(SCREEN_MAIN, MODE_MAIN);
                              }
                              menuIndex = 0;
                              app.screens.start(this, app.title, (byte) 6);
                              enterMenu();
                         } else {
                              // A next logo was found, so it is shown for another 51 ticks before
                              // the menu is entered.
                              return;
                         }
                    }
                    break;
               case 8:
                    // frameTimer 0..9 picks fadeColors; at 10 the fade is over and the menu returns
                    // to state 1.
                    if (frameTimer < fadeColors.length) {
                         // Relies on framePixels having been allocated by loadState(8). All 76800
                         // entries are rewritten every tick.
                         for (int i = 0; i < framePixels.length; i++) {
                              framePixels[i] = fadeColors[frameTimer];
                         }
                         frameTimer++;
                         break;
                    } else {
                         frameTimer = 0;
                         // Going to state 1 makes transition unload state 8, which drops
                         // framePixels.
                         changeState(state, (byte) 1);
                         break;
                    }
          }
     }

     @Override
     public void onKeyRelease(int keyCode) {
     }

     @Override
     public void setMidlet(DisplayHost midlet) {
          app = midlet;
     }

     @Override
     public void releaseResources() {
          // These are the small images that drawBackground (0, 4, 5) and drawMenuCursor (1, 2)
          // draw.
          int[] smallImageIds = {0, 1, 2, 4, 5};
          releaseAssets(smallImages, smallImageIds);
          int[] assetIds = {9, 19, 22};
          releaseAssets(assets, assetIds);
          // drawBackground passes pixels to drawRGB, so no background can be drawn after this
          // until they are set again.
          pixels = null;
          resourcePath = null;
          // Same id 394 that drawBackground passes to drawSprite.
          Engine.loader.unload(394);
     }

     @Override
     public void transition(byte fromState, byte toState) {
          // Old assets are freed only on the way to 0, 1 or 8. For example, 1 to 3 keeps the menu
          // images and adds 3's, while 3 to 1 releases 3's two images. Going 1 to 5 changes
          // nothing.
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
          // States without a case here hold nothing that needs releasing.
          switch (fromState) {
               // Releases the two images loadState(3) loaded; releaseResources also releases them.
               case 3:
                    int[] assetIds = {19, 22};
                    releaseAssets(assets, assetIds);
                    break;
               case 6:
                    app.flush();
                    int[] logoIds = {0};
                    // The logo image is released only when leaving state 6, the sound prompt.
                    releaseAssets(logoImages, logoIds);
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
                    // State 0 loads the first logo plus the title-screen assets from the "n"
                    // group.
                    loadAssets(logoImages, logoIds, "logo");
                    int[] titleAssetIds = {0, 2, 3, 8, 12, 15, 18, 24, 26};
                    loadAssets(assets, titleAssetIds, "n");
                    break;
               case 3:
                    int[] slotScreenAssetIds = {19, 22};
                    loadAssets(assets, slotScreenAssetIds, "n");
                    break;
               case 8:
                    // 76800 = 240 x 320, matching the 240 scanlength drawFadeScreen passes to
                    // drawRGB.
                    framePixels = new int[76800];
                    break;
          }
     }

     private void handleMainMenuKey(int keyCode) {
          // -4 moves down and -3 moves up through seven entries; -5 and -6 run the highlighted
          // entry.
          switch (keyCode) {
               case -6:
               case -5:
                    switch (menuIndex) {
                         case 0:
                              // Builds fresh game data and opens the field at the map given by
                              // constants 0 and 1.
                              if (hasSave) {
                                   loadGameData();
                                   app.field.changeMap(GameData.constants[0], GameData.constants[1]);
                                   app.screens.start(this, app.field, (byte) 0);
                              } else {
                                   changeState(state, (byte) 9);
                              }
                              return;
                         case 1:
                              // readSaveSlots fills saveSlots, which handleLoadSlotKey checks;
                              // selectedIndex starts on the first of three slots.
                              readSaveSlots();
                              selectedIndex = 0;
                              for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
                                   // Each set is loaded under its id; handleLoadSlotKey unloads
                                   // by that same id.
                                   Engine.loader.load("/s/" + GameData.saveScreenSprites[0][i] + ".otr", GameData.saveScreenSprites[0][i]);
                              }
                              changeState(state, (byte) 3);
                              return;
                         case 2:
                              menuIndex = 0;
                              changeState(state, (byte) 5);
                              return;
                         case 3:
                              menuIndex = 0;
                              // The help page count is constants[15], the same modulus
                              // handleHelpKey wraps on.
                              setMenuSize(GameData.constants[15]);
                              for (int i = 0; i < texts[15].length; i++) {
                                   // Only odd entries of texts[15] are laid out, each on page i /
                                   // 2: entry 1 goes to page 0, entry 3 to page 1, entry 5 to page
                                   // 2.
                                   if (i % 2 != 0) {
                                        layoutText(texts[15][i], 132, 154, i / 2);
                                   }
                              }
                              changeState(state, (byte) 2);
                              return;
                         case 4:
                              changeState(state, (byte) 4);
                              return;
                         case 5:
                              continueLatestSave();
                              return;
                         case 6:
                              changeState(state, (byte) 7);
                              return;
                         default:
                              return;
                    }
               case -4:
                    menuIndex++;
                    // Wraps down past the last entry: 6 + 1 = 7 becomes 0.
                    if (menuIndex >= 7) {
                         menuIndex = 0;
                         return;
                    }
                    return;
               case -3:
                    menuIndex--;
                    // Wraps up past the first entry: 0 - 1 becomes 6.
                    if (menuIndex < 0) {
                         menuIndex = 6;
                         return;
                    }
                    return;
               default:
                    return;
          }
     }

     private void handleLoadSlotKey(int keyCode) {
          // Three slots, 0..2, cycle with -2 and -1. Backing out puts the main-menu cursor back on
          // entry 1, which opened this screen.
          switch (keyCode) {
               case -7:
                    menuIndex = 1;
                    for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
                         // The sprite sets loaded for this screen are released on both exits,
                         // backing out and loading a slot.
                         Engine.loader.unload(GameData.saveScreenSprites[0][i]);
                    }
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    // Confirm does nothing on a slot whose entry is -1 or lower; the menu stays
                    // open.
                    if (saveSlots[selectedIndex] > -1) {
                         menuIndex = 0;
                         loadSlot(selectedIndex);
                         for (int i = 0; i < GameData.saveScreenSprites[0].length; i++) {
                              Engine.loader.unload(GameData.saveScreenSprites[0][i]);
                         }
                         app.screens.start(this, app.field, (byte) 0);
                         return;
                    }
                    return;
               case -2:
                    selectedIndex++;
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
          // -2 and -1 both flip between the two entries: 0 + 1 = 1, and 1 + 1 = 2 % 2 = 0.
          switch (keyCode) {
               case -7:
                    // Returns the main-menu cursor to entry 2, the one that opened this screen.
                    menuIndex = 2;
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    // Entry 0 turns musicEnabled on once; entry 1 turns it off and stops the music.
                    if (menuIndex == 0) {
                         if (!musicEnabled) {
                              musicEnabled = true;
                              playMusic(0, -1);
                         }
                    } else {
                         musicEnabled = false;
                         stopMusic();
                    }
                    menuIndex = 2;
                    changeState(state, (byte) 1);
                    return;
               case -2:
               case -1:
                    menuIndex++;
                    menuIndex = (byte) (menuIndex % 2);
                    return;
               default:
                    return;
          }
     }

     private void handleHelpKey(int keyCode) {
          // -3 and -4 turn help pages. Confirm and back both return to the menu with the cursor on
          // entry 3.
          switch (keyCode) {
               case -3:
                    // Steps back with wrap-around; with constants[15] = 4, index 0 goes to (0 + 3) %
                    // 4 = 3. constants[15] must be above zero or the modulo throws.
                    menuIndex = (byte) ((menuIndex + (GameData.constants[15] - 1)) % GameData.constants[15]);
                    return;
               case -7:
               case -6:
               case -5:
                    menuIndex = 3;
                    changeState(state, (byte) 1);
                    return;
               case -4:
                    // Steps forward with wrap-around, e.g. 3 becomes 0 when constants[15] is 4.
                    menuIndex = (byte) (++menuIndex % GameData.constants[15]);
                    return;
               default:
                    return;
          }
     }

     private void handleAboutKey(int keyCode) {
          // menuIndex is left unchanged, so the cursor stays on entry 4 after returning.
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
          // Handles the sound prompt of state 6: -7 starts with music off, -5 or -6 with music on.
          // Both then work out hasSave and go to the fade state.
          switch (keyCode) {
               case -7:
                    if (app.saveFile != null) {
                         setResourcePath(String.valueOf(Effect.getPrefix()) + "." + Constants.getSuffix());
                    } else {
                         hasSave = false;
                    }
                    musicEnabled = false;
                    stopMusic();
                    menuIndex = 0;
                    // State 8 counts its fade frames from frameTimer, so it is reset to 0 before the
                    // switch.
                    frameTimer = 0;
                    // Whatever was set above, hasSave ends true only when app.saveFile is null and
                    // the adjusted readChecksum value differs from the constant.
                    if (app.saveFile == null) {
                         if ((app.readChecksum() - 3146203L) == 4853797L) {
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
                    if (app.saveFile != null) {
                         setResourcePath(String.valueOf(Effect.getPrefix()) + "." + Constants.getSuffix());
                    } else {
                         hasSave = false;
                    }
                    if (!musicEnabled) {
                         musicEnabled = true;
                         playMusic(0, -1);
                    }
                    menuIndex = 0;
                    frameTimer = 0;
                    if (app.saveFile == null) {
                         if ((app.readChecksum() - 3146203L) == 4853797L) {
                              hasSave = false;
                         } else {
                              hasSave = true;
                         }
                    } else {
                         hasSave = false;
                    }
                    // With demoMode set, confirm keeps state 6 on screen after its other effects.
                    if (!GameBase.demoMode) {
                         changeState(state, (byte) 8);
                         return;
                    }
                    return;
               default:
                    return;
          }
     }

     private void handleQuitKey(int keyCode) {
          // Backing out leaves menuIndex at 6, so the cursor stays on the quit entry.
          switch (keyCode) {
               case -7:
                    changeState(state, (byte) 1);
                    return;
               case -6:
               case -5:
                    app.quit();
                    return;
               default:
                    return;
          }
     }

     private void drawLogo(int x, int y) {
          // Clears the whole screen before drawing the logo at its full size.
          fillRect(logoIndex == 0 ? 16749056 : 0, 0, 0, 240, 320, 0);
          drawImage(logoImages[0], x, y, logoImages[0].getWidth(), logoImages[0].getHeight(), 0, 0);
     }

     private void drawMenuCursor(int x, int y) {
          // smallImages[1] is a strip of 22-pixel rows, one per entry; menuIndex 3 picks the row
          // starting at source y 66. It is centred across the screen at y.
          drawImage(smallImages[1], (240 - smallImages[1].getWidth()) / 2, y, smallImages[1].getWidth(), 22, 0, menuIndex * 22);
          // Frame 1 of smallImages[2], 154x12. For the call (120, 284), it is drawn at (44, 287).
          drawImageRegion(smallImages[2], 1, x - 76, y + 3, 154, 12);
     }

     private void drawSoundPrompt(int x, int y) {
          // Two prompt lines are centred at x, and two labels sit in the bottom corners at x 12
          // and 216, y 296.
          textRenderer.drawString(texts[21][29], x, 146, 2, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][30], x, 162, 2, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][31], 12, 296, 0, 1, 0, 16763955, true);
          textRenderer.drawString(texts[21][32], 216, 296, 0, 1, 0, 16763955, true);
     }

     private void drawBackground() {
          // The tiled layer shifts 6 pixels every 12 frames.
          drawTiles(app.fadeLayer, 6.0f, 12, true);
          graphics.setClip(0, 0, 240, 320);
          // The pixel image is pinned to the bottom edge: a 120-high image starts at y 200.
          graphics.drawRGB(pixels, 0, imageWidth, 0, 320 - imageHeight, imageWidth, imageHeight, true);
          // Painter's order: tiles, bottom image, then small images 0, 5 and 4, and the animated
          // sprite on top.
          drawImage(smallImages[0], 0, 0, smallImages[0].getWidth(), smallImages[0].getHeight(), 0, 0);
          drawImage(smallImages[5], 25, 80, smallImages[5].getWidth(), smallImages[5].getHeight(), 0, 0);
          drawImage(smallImages[4], 26, 258, smallImages[4].getWidth(), smallImages[4].getHeight(), 0, 0);
          // The returned value is kept in spriteFrame and fed back next frame, so set 394's
          // animation steps on.
          spriteFrame = Engine.loader.drawSprite(0, 0, 394, 0, spriteFrame, false);
     }

     private void drawMenuScreen() {
          drawBackground();
          drawMenuCursor(120, 284);
     }

     private void drawFadeScreen() {
          drawBackground();
          // The overlay is skipped whenever framePixels is null, as it is before loadState(8) or
          // after unloadState(8).
          if (framePixels != null) {
               graphics.setClip(0, 0, 240, 320);
               graphics.drawRGB(framePixels, 0, 240, 0, 0, 240, 320, true);
          }
     }

     private void drawLoadSlotScreen() {
          drawBackground();
          // Slot boxes are drawn at the same (32, 58) origin the help and about pages use.
          drawSaveSlots(32, 58);
     }

     private void drawOptionsScreen() {
          drawBackground();
          // menuIndex tells drawSoundChoices which of the two options to highlight.
          drawSoundChoices(32, 58, menuIndex);
     }

     private void drawSoundPromptScreen() {
          fillRect(0, 0, 0, 240, 320, 0);
          drawSoundPrompt(120, 154);
          drawFooter();
     }

     private void drawHelpScreen(int x, int y) {
          drawBackground();
          // menuIndex selects the help page laid out by handleMainMenuKey.
          drawTextPage(x, y, menuIndex);
     }

     private void drawAboutScreen(int x, int y) {
          drawBackground();
          drawFrame(x, y, 176, 204, true);
          // The title is centred on the 176-wide frame at x + 88, which is 120 for x = 32.
          textRenderer.drawString(texts[11][4], x + 88, y + 6, 2, 1, 0, 16763955, true);
          fillRoundRect(14058844, x + 10, y + 29, 156, 154, 8, 8);
          for (int i = 0; i < texts[14].length; i++) {
               textRenderer.drawString(texts[14][i], x + 88, y + 29 + ((154 - (texts[14].length * 16)) / 2) + 2 + (i * 16), 2, -1, 0, 3342336, true);
          }
     }

     private void loadGameData() {
          // Fresh Counters for every unit. If reading fails part way, the exception is swallowed
          // and the remaining units keep these defaults; numActors must not exceed units.length.
          for (int i = 0; i < units.length; i++) {
               units[i] = new Counters();
          }
          // The file is read in a fixed order: a short actor count, one skipped short, then per
          // actor a skipped short, four bound shorts, an alive byte (only 1 counts as true), a
          // level byte, an int exp, seven stat shorts, five equip-level bytes, five base-equip
          // shorts, five equip shorts and constants[8] pairs of skill shorts.
          DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
          try {
               int numActors = inputStream.readShort();
               inputStream.readShort();
               for (int i = 0; i < numActors; i++) {
                    inputStream.readShort();
                    // id and slot both equal the index, and spriteId follows it: actor 2 gets
                    // sprite 13.
                    units[i].id = units[i].slot = (short) i;
                    units[i].spriteId = 11 + i;
                    units[i].left = inputStream.readShort();
                    units[i].top = inputStream.readShort();
                    units[i].right = inputStream.readShort();
                    units[i].bottom = inputStream.readShort();
                    units[i].alive = inputStream.readByte() == 1;
                    units[i].level = inputStream.readByte();
                    // exp and expNext start equal, as do hp and maxHp and mp and maxMp below, so
                    // every actor begins at full health.
                    units[i].expNext = units[i].exp = inputStream.readInt();
                    units[i].maxHp = units[i].hp = inputStream.readShort();
                    units[i].maxMp = units[i].mp = inputStream.readShort();
                    units[i].attack = inputStream.readShort();
                    units[i].defense = inputStream.readShort();
                    units[i].agility = inputStream.readShort();
                    units[i].magic = inputStream.readShort();
                    units[i].luck = inputStream.readShort();
                    for (int j = 0; j < 5; j++) {
                         units[i].equipLevels[j] = inputStream.readByte();
                    }
                    for (int j = 0; j < 5; j++) {
                         units[i].baseEquips[j] = inputStream.readShort();
                    }
                    for (int j = 0; j < 5; j++) {
                         units[i].equippedItems[j] = inputStream.readShort();
                         // A negative equip id falls back to the base equip of the same slot
                         // before its Target is built.
                         if (units[i].equippedItems[j] < 0) {
                              units[i].equippedItems[j] = units[i].baseEquips[j];
                         }
                         units[i].equipItems[j] = new Target();
                         units[i].equipItems[j].set(units[i].equippedItems[j]);
                    }
                    units[i].skills = new short[GameData.constants[8]][3];
                    for (int j = 0; j < units[i].skills.length; j++) {
                         for (int k = 0; k < 2; k++) {
                              units[i].skills[j][k] = inputStream.readShort();
                         }
                         // The third skill column is derived, not read, from the skill definition
                         // named by column 0 and the level in column 1.
                         units[i].skills[j][2] = (short) MathUtil.costForLevel(GameData.skillDefs[units[i].skills[j][0]].baseCost, units[i].skills[j][1]);
                    }
               }
               inputStream.close();
               inputStream = null;
          } catch (Exception e) {
               inputStream = null;
          }
          // Order matters: initPlayers sets activeUnit, which resetFlags then uses to activate
          // the leader.
          initPlayers();
          prepareStage();
          resetFlags();
          resetEvents();
          restoreTables();
          elapsedMs = 0L;
     }

     private void initPlayers() {
          // xpNeeded is 10 at level 1 or below; higher levels take expForLevel. Each unit is reset
          // and its stats recalculated.
          for (int i = 0; i < units.length; i++) {
               units[i].reset();
               units[i].xp = 0;
               units[i].xpNeeded = units[i].level > 1 ? MathUtil.expForLevel(units[i].level) : 10;
               units[i].turnCount = 0;
               units[i].recalcStats();
          }
          // Unit 0 becomes the active unit, the leader and the only listed party member.
          activeUnit = units[0].id;
          partyOrder[0] = activeUnit;
          units[partyOrder[0]].inParty = true;
          units[partyOrder[0]].leader = true;
          // partySize and followerCount are incremented, not assigned, so they count up from
          // whatever values they already held.
          partySize++;
          followerCount++;
     }

     private void prepareStage() {
     }

     private void resetEvents() {
          // Clears event timers, active lists and focus before reactivating each id in
          // GameData.eventIds.
          for (int i = 0; i < app.field.events.length; i++) {
               app.field.events[i].ticks = 0;
          }
          app.field.activeIndices.removeAllElements();
          app.field.eventAreas.removeAllElements();
          app.field.focusIndex = -1;
          // Fresh ItemSlots replace all object slots before any are filled, so no slot carries
          // over from an earlier game.
          for (int i = 0; i < BattleScreen.objectSlots.length; i++) {
               BattleScreen.objectSlots[i] = new ItemSlot();
          }
          for (int i = 0; i < GameData.eventIds.size(); i++) {
               int eventIndex = ((Integer) GameData.eventIds.elementAt(i)).intValue();
               app.field.activate(eventIndex);
               // Only events with a non-negative slotIndex fill an object slot, whose marker is
               // slotMarker - 1.
               if (app.field.events[eventIndex].slotIndex >= 0) {
                    BattleScreen.objectSlots[app.field.events[eventIndex].slotIndex].setEvent(app.field.events[eventIndex].slotIndex, app.field.events[eventIndex].slotMapId, (short) eventIndex, (byte) (app.field.events[eventIndex].slotMarker - 1));
               }
          }
          // -1 leaves no dialog selected, matching focusIndex above.
          app.field.dialogCursor = -1;
     }

     private void resetFlags() {
          // Uses activeUnit, so initPlayers must run first.
          units[activeUnit].visible = true;
          for (int i = 0; i < Buffer.enabled.length; i++) {
               Buffer.enabled[i] = true;
          }
          for (int i = 0; i < Buffer.locked.length; i++) {
               Buffer.locked[i] = true;
          }
          for (int i = 0; i < Buffer.monsters.length; i++) {
               for (int j = 0; j < Buffer.monsters[i].length; j++) {
                    // Every monster cell and board count starts at -2.
                    Buffer.monsters[i][j] = -2;
               }
               Buffer.boardCount[i] = -2;
          }
     }

     private void restoreTables() {
          // Copies each defaults row over the matching mapTable row.
          for (int i = 0; i < GameData.defaults.length; i++) {
               for (int j = 0; j < GameData.defaults[i].length; j++) {
                    // Each mapTable row must be at least as long as its defaults row and at least 7
                    // long, since columns 5 and 6 are then forced to 0 after the copy.
                    GameData.mapTable[i][j] = GameData.defaults[i][j];
               }
               GameData.mapTable[i][6] = 0;
               GameData.mapTable[i][5] = 0;
          }
     }

     private void setResourcePath(String path) {
          resourcePath = path;
     }

     /** Reads the texts the menus draw, before the title menu first shows. */
     private void enterMenu() {
          loadTexts();
     }

     /** Continues the game of the most recently saved slot, if there is one. */
     private void continueLatestSave() {
          readSaveSlots();
          int slot = app.saves.latest();
          if (slot >= 0) {
               loadSlot(slot);
               app.screens.start(this, app.field, (byte) 0);
          }
     }

     /** The layer tiled over the screen, drifting left by speed pixels every frames ticks. */
     private void drawTiles(Image layer, float speed, int frames, boolean wrap) {
          // Without a layer, a solid fill covers the screen instead.
          if (layer == null) {
               fillRect(0x1c1030, 0, 0, 240, 320, 0);
               return;
          }
          // Integer division makes the offset move in steps. Frame 120 with frames 12 and speed 6
          // gives 120 / 12 * 6 = 60, and with a 64-wide layer, 60 % 64 = 60, so tiling starts at x
          // = -60.
          int offset = (int) (app.frame / frames * speed) % layer.getWidth();
          for (int y = 0; y < 320; y += layer.getHeight()) {
               // Starting left of the screen by offset and stepping by the layer width covers all
               // 240 pixels with no gap.
               for (int x = -offset; x < 240; x += layer.getWidth()) {
                    graphics.drawImage(layer, x, y, Graphics.TOP | Graphics.LEFT);
               }
          }
     }

     /** Draws frame number frame of an image that holds its frames one under another. */
     private void drawImageRegion(Image image, int frame, int x, int y, int width, int height) {
          // Frame n starts n heights down: frame 1 of a 12-high strip is read from source y 12.
          drawImage(image, x, y, width, height, 0, frame * height);
     }
}
