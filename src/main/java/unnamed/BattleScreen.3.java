package unnamed;

import java.util.Vector;

public class BattleScreen
    extends GameBase {
  public byte cursorRow;
  public Vector pendingCommands = new Vector();
  public Vector activeCommands = new Vector();
  public int selectedIndex = -1;
  /**
   * One int holds 31 flags and the count is rounded up: a settings[7] of 62 gives 2 ints, 63 gives
   * 3.
   */
  public static int[] visitedBits = new int[GameData.settings[7] / 31 + ( (GameData.settings[7] % 31 == 0) ? 0 : 1)];
  public byte cursorColumn;
  public boolean scriptRunning;
  public boolean scriptPaused;
  public byte scriptStep;
  public byte targetSlot = -1;
  public short[][] routeTable;
  public static short baseX;
  public static boolean finished;
  public static byte batchSize;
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
  public int counterY;
  public static Controller game;
  public static byte commandMode;
  public static byte categoryIndex;
  public static int count;
  public static byte page;
  public static byte actionState;

  // Runs one step of a script command; sets done once the command has completed.
  private void executeCommand(ScriptCommand command) {
    Actor actor = null;
    switch (command.type) {
      case 0:
        // A non-zero targetKind looks up an NPC on the current map by npcId. If none matches,
        // actor stays null and the command ends at once.
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.npcs.length; ++i) {
            if (game.map.npcs[i].npcId == command.targetId) {
              actor = game.map.npcs[i];
              break;
            }
          }
        }
        else {
          actor = characters[command.targetId];
        }
        if (actor != null) {
          // A repeatCount of -1 means no timed action is running yet, so the first call seeds it
          // from the duration. With moveMode 0, a duration of -1 ends the command on that first
          // call.
          if (actor.repeatCount == -1) {
            actor.repeatCount = command.duration;
          }
          actor.endMode = command.endMode;
          actor.setAction(command.action, false);
          actor.setDirection(command.direction);
          if (command.moveMode == 0) {
            actor.setMotion( (byte) 0, false);
            // The command finishes only when the repeats have run out and the animation is back on
            // frame 0, so the last cycle plays to the end.
            if (actor.repeatCount == 0 && actor.frame == 0) {
              command.done = true;
            }
            else if (actor.repeatCount == -1) {
              command.done = true;
            }
          }
          else {
            if (actor.motionState != 1) {
              actor.setMotion( (byte) 1, false);
            }
            else {
              actor.restartMotion();
            }
          }
          if (command.done) {
            actor.setAction(actor.idleAction, false);
            actor.repeatCount = -1;
            // endMode 0 clears the animation; any other endMode leaves it frozen on its last
            // frame.
            if (actor.endMode == 0) {
              actor.setAnimation( (byte) -1, (byte) -1);
            }
            else {
              actor.setAnimation(command.animId, command.animMode);
              actor.frame = ResourceManager.instance.frameCount(actor.spriteId,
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
      case 1:
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.npcs.length; ++i) {
            if (game.map.npcs[i].npcId == command.targetId) {
              actor = game.map.npcs[i];
              break;
            }
          }
        }
        else {
          actor = characters[command.targetId];
        }
        if (actor != null) {
          if (actor.path == null) {
            // A path is planned only when the actor stands exactly on a tile's pixel origin, so an
            // actor mid-step waits for later calls.
            if (actor.isAtPixel(actor.tileX * 16, actor.tileY * 16)) {
              actor.setAction(command.action, false);
              actor.computePathTo(command.tileX, command.tileY);
              actor.beginPath();
              actor.setMotion( (byte) 1, true);
            }
          }
          else {
            // On arrival the path is cleared, so the next move command plans a fresh one.
            if (actor.pathIndex >= actor.path.length) {
              actor.setAction(actor.idleAction, false);
              actor.setDirection(command.direction);
              actor.setMotion( (byte) 0, true);
              actor.path = null;
              command.done = true;
              return;
            }
            // Each path entry carries the facing at index 2.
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
          // NPC visibility lives in NpcState, so it is set even when the NPC is not on the current
          // map. Placement then needs the NPC to be found there.
          NpcState.active[command.targetId] = true;
          if (command.persistent) {
            NpcState.persistent[command.targetId] = true;
          }
          else {
            NpcState.persistent[command.targetId] = false;
          }
          for (int i = 0; i < game.map.npcs.length; ++i) {
            if (game.map.npcs[i].npcId == command.targetId) {
              actor = game.map.npcs[i];
              break;
            }
          }
        }
        else {
          if (!characters[command.targetId].visible) {
            if (!characters[command.targetId].inParty) {
              // Party members already have their sprite loaded, so only an outsider loads it when
              // shown. Case 3 unloads by the same rule.
              ResourceManager.instance.loadSprite("/s/" + characters[command.targetId].spriteId + ".otr", characters[command.targetId].spriteId);
            }
            characters[command.targetId].visible = true;

          }
          actor = characters[command.targetId];
          // For heroes, a tile of -1 means show only, without placing.
          if (command.tileX == -1 || command.tileY == -1) {
            command.done = true;
            return;
          }
        }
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
              actor.frame = ResourceManager.instance.frameCount(actor.spriteId,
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
      case 3:
        if (command.targetKind == 0) {
          if (characters[command.targetId].visible) {
            if (!characters[command.targetId].inParty) {
              ResourceManager.instance.unloadSprite(characters[command.targetId].spriteId);
            }
            characters[command.targetId].visible = false;
          }
        }
        else {
          NpcState.active[command.targetId] = false;
          if (command.persistent) {
            NpcState.persistent[command.targetId] = true;
          }
          else {
            NpcState.persistent[command.targetId] = false;
          }
        }
        command.done = true;
        break;
      case 4:
        // The old leader's tile, pixel position and facing are saved first, because the leader
        // changes below.
        short[] leaderPos = new short[5];
        leaderPos[0] = characters[leader].tileX;
        leaderPos[1] = characters[leader].tileY;
        leaderPos[2] = characters[leader].pixelX;
        leaderPos[3] = characters[leader].pixelY;
        leaderPos[4] = characters[leader].direction;
        int filled = 0;
        // Negative ids are skipped and at most partySize ids are taken. Slots past the last one
        // taken keep their old entries.
        for (int i = 0; i < command.memberIds.length; ++i) {
          if (command.memberIds[i] >= 0) {
            partyOrder[filled] = command.memberIds[i];
            ++filled;
            if (filled >= partySize) {
              break;
            }
          }
        }
        leader = partyOrder[0];
        characters[leader].targetIndex = -1;
        if (!characters[leader].visible) {
          characters[leader].visible = true;
        }
        // Every member is stacked on the old leader's spot, facing the same way.
        for (int i = 0; i < partySize; ++i) {
          characters[partyOrder[i]].tileX = leaderPos[0];
          characters[partyOrder[i]].tileY = leaderPos[1];
          characters[partyOrder[i]].pixelX = leaderPos[2];
          characters[partyOrder[i]].pixelY = leaderPos[3];
          characters[partyOrder[i]].setDirection( (byte) leaderPos[4]);
          characters[partyOrder[i]].setMotion( (byte) 0, true);
          characters[partyOrder[i]].refreshPosition();
        }
        command.done = true;
        break;
      case 5:
        // Adding someone already in the party does nothing.
        if (!characters[command.targetId].inParty) {
          partyOrder[partySize] = command.targetId;
          Hero member = characters[partyOrder[partySize]];
          characters[partyOrder[partySize]].following = true;
          member.inParty = true;
          if (!characters[partyOrder[partySize]].visible) {
            ResourceManager.instance.loadSprite("/s/" + characters[partyOrder[partySize]].spriteId + ".otr", characters[partyOrder[partySize]].spriteId);
          }
          // The newcomer takes the last member's current follow slot, laid out as direction,
          // pixelX, pixelY. A pixelX of -1 there means no slot, so the newcomer stands on that
          // member instead.
          if (characters[partyOrder[partySize - 1]].followSlots[characters[partyOrder[partySize - 1]].slotIndex][1] != -1) {
            characters[partyOrder[partySize]].pixelX =
                characters[partyOrder[partySize - 1]].followSlots[characters[partyOrder[partySize - 1]].slotIndex][1];
            characters[partyOrder[partySize]].pixelY =
                characters[partyOrder[partySize - 1]].followSlots[characters[partyOrder[partySize - 1]].slotIndex][2];
            characters[partyOrder[partySize]].setDirection( (byte) characters[partyOrder[partySize - 1]].followSlots[characters[
                                  partyOrder[partySize - 1]].slotIndex][0]);
            // The tile is the pixel divided by 16: pixel 50 gives tile 3.
            characters[partyOrder[partySize]].tileX = (short) (characters[partyOrder[partySize]].pixelX / 16);
            characters[partyOrder[partySize]].tileY = (short) (characters[partyOrder[partySize]].pixelY / 16);
          }
          else {
            characters[partyOrder[partySize]].tileX = characters[partyOrder[partySize - 1]].tileX;
            characters[partyOrder[partySize]].tileY = characters[partyOrder[partySize - 1]].tileY;
            characters[partyOrder[partySize]].pixelX = characters[partyOrder[partySize - 1]].pixelX;
            characters[partyOrder[partySize]].pixelY = characters[partyOrder[partySize - 1]].pixelY;
            characters[partyOrder[partySize]].setDirection(characters[partyOrder[partySize - 1]].direction);
          }
          characters[partyOrder[partySize]].setMotion( (byte) 0, true);
          // partySize is raised only after setup, since until then it indexes the new slot.
          ++partySize;
          ++followerCount;

        }
        command.done = true;
        break;
      case 6:
        for (int i = 0; i < partySize; ++i) {
          if (partyOrder[i] == command.targetId) {
            characters[partyOrder[i]].refreshPosition();
            Hero member = characters[partyOrder[i]];
            characters[partyOrder[i]].following = false;
            member.inParty = false;
            if (!characters[partyOrder[i]].visible) {
              ResourceManager.instance.unloadSprite(characters[partyOrder[i]].spriteId);
            }
            --followerCount;
            // Later members shift up one place to close the gap and keep their order.
            if (i < partySize - 1) {
              for (int j = i; j < partySize - 1; ++j) {
                partyOrder[j] = partyOrder[j + 1];
              }
            }
            --partySize;
            break;
          }
        }
        // The leader is re-read even when the id was not found, so removing the leader passes the
        // lead to the next member.
        leader = partyOrder[0];
        command.done = true;
        break;
      case 7:
        characters[command.targetId].ailment = command.ailment;
        switch (characters[command.targetId].ailment) {
          // Ailment 5 also stops the hero from moving. Every ailment set here lasts 5 turns with a
          // chance of 100.
          case 5:
            characters[command.targetId].canMove = false;
            break;
          default:
            break;
        }
        characters[command.targetId].ailmentTurns = 5;
        characters[command.targetId].ailmentChance = 100;
        command.done = true;
        break;
      case 8:
        // Dialog text comes from /bin/dialog plus dialogFile plus .bin. Like cases 9 and 10, this
        // finishes at once and hands control to the new state.
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        showDialog();
        changeState(state, (byte) 5);
        command.done = true;
        break;
      case 9:
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        promptType = command.promptType;
        promptYes = command.promptYes;
        promptNo = command.promptNo;
        // A prompt always opens with its cursor, scroll and timer at 0.
        promptCursor = 0;
        promptScroll = 0;
        promptTimer = 0;
        changeState(state, (byte) 68);
        command.done = true;
        break;
      case 10:
        loadDialog(command.dialogId, "/bin/dialog" + command.dialogFile + ".bin");
        changeState(state, (byte) 67);
        command.done = true;
        break;
      case 11:
        if (command.repeatCount <= 0) {
          command.done = true;
          break;
        }
        else if (command.speed <= 0) {
          --command.repeatCount;
          if (command.repeatCount <= 0) {
            command.done = true;
          }
          break;
        }
        if (command.firstRun) {
          command.cameraX = Hero.cameraX;
          command.cameraY = Hero.cameraY;
          command.stepSpeed = command.speed;
          // Total travel is speed times repeatCount: speed 4 with repeatCount 3 moves the camera
          // 12 pixels before the command ends.
          command.remaining = (short) (command.stepSpeed * command.repeatCount);
          command.firstRun = false;
        }
        if (command.remaining <= 0) {
          command.done = true;
          return;
        }

        // Within the last two steps' worth of travel the step halves, rounding up, so 4 becomes 2,
        // then 1. It never drops below 1 while speed is positive.
        if (command.remaining <= command.speed * 2) {
          command.stepSpeed -= command.stepSpeed / 2;
        }
        switch (command.scrollDirection) {
          case 0:
          case 2:
            command.cameraY += command.stepSpeed * GameData.dirY[command.scrollDirection];
            // The command's own camera keeps advancing. The shared camera is written only while
            // the value stays between 0 and the map size minus the 240 by 320 viewport.
            if (command.cameraY >= 0 && command.cameraY <= game.map.height - 320) {
              Hero.cameraY = command.cameraY;
            }
            command.remaining -= Math.abs(command.stepSpeed * GameData.dirY[command.scrollDirection]);
            break;
          case 1:
          case 3:
            command.cameraX += command.stepSpeed * GameData.dirX[command.scrollDirection];
            if (command.cameraX >= 0 && command.cameraX <= game.map.width - 240) {
              Hero.cameraX = command.cameraX;
            }
            command.remaining -= Math.abs(command.stepSpeed * GameData.dirX[command.scrollDirection]);
            break;
        }
        break;
      case 12:
        spawnUnits(true, command.spawnType, command.dialogId,
                   command.dialogFile, command.dialogStart, command.dialogLines);
        command.done = true;
        break;
      case 13:
        selectCell(command.mapSection, command.mapId);
        for (int i = 0; i < partySize; i++) {
          characters[partyOrder[i]].teleport(command.tileX, command.tileY, command.direction);
        }
        characters[leader].targetIndex = -1;
        app.transitions.start(this, app.worldScreen, (byte) 3);
        command.done = true;
        break;
      case 14:
        short effectMapId = (command.mapId == -1) ? game.mapId : command.mapId;
        // An event14Done of -1 means no overlay is running. The first call applies the overlay and
        // stores the duration there.
        if (event14Done == -1) {
          // The alternate set adds 7, so the code modulo 7 recovers the overlay number: overlay 5
          // with overlayAlt stores 12, and 12 % 7 is 5.
          GameData.mapFlags[effectMapId][5] = (byte) ( (command.overlayAlt ? 7 : 0) + command.overlay);
          // Overlays 5 and 6 take a value in slot 6. Overlay 4 needs sound 28, which is loaded
          // only when the change applies to the current map.
          if ( (GameData.mapFlags[effectMapId][5] % 7) >= 5) {
            GameData.mapFlags[effectMapId][6] = command.overlayValue;
          }
          else if ( (GameData.mapFlags[effectMapId][5] % 7) >= 4) {
            if (effectMapId == game.mapId) {
              int overlaySound [] = {
                  28};
              loadSounds(soundBank, overlaySound, "n");
            }
          }
          // A duration of -1 leaves the overlay set and ends the command at once. Otherwise the
          // command holds until event14Done reaches 0, and then the overlay is cleared.
          event14Done = command.duration;
          if (event14Done == -1) {
            command.done = true;
            return;
          }
        }
        if (event14Done == 0) {
          command.done = true;
        }
        if (command.done) {
          GameData.mapFlags[effectMapId][5] = 0;
          event14Done = -1;
        }
        break;
      case 15:
        if (!command.started) {
          Effect effect = new Effect();
          // The id ties the effect to this command so later calls can find it again. The lookup
          // below must use the same expression.
          effect.id = (short) (baseX + batchSize - 1);
          this.effectList.addElement(effect);
          // Tile to pixel: tile 3 becomes x 48.
          effect.x = (short) (command.effectTileX << 4);
          effect.y = (short) (command.effectTileY << 4);
          effect.spriteId = command.effectSprite;
          effect.animId = command.animId;
          effect.duration = command.duration;
          effect.animMode = command.animMode;
          ResourceManager.instance.loadSprite("/s/" + effect.spriteId + ".otr", effect.spriteId);
          effect.active = true;
          command.started = true;
        }
        for (int i = 0; i < this.effectList.size(); i++) {
          Effect effect = (Effect) this.effectList.elementAt(i);
          if ( (baseX + batchSize - 1) == effect.id) {
            // Completion waits for the effect's duration to reach 0. The effect is then
            // deactivated, not removed from the list.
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
        commandMode = command.menuMode;
        categoryIndex = command.menuCategory;
        // The current state is saved so the menu can return to it.
        previousState = state;
        switch (commandMode) {
          case 0:
            page = 0;
            changeState(state, (byte) 29);
            break;
          case 1:
            actionState = 0;
            for (int i = 0; i < menuItems.length; i++) {
              menuItems[i] = null;
            }
            menuText = null;
            openMenu(1);
            changeState(state, (byte) 30);
            break;
          case 2:
            openMenu(1);
            setMenuBounds(156, 88, 156, 16);

            buildFollowerList();
            menuIndex = 0;
            menuScroll = 0;

            changeState(state, (byte) 58);
            break;
        }
        command.done = true;
        break;
      case 17:
        switch (command.kind) {
          case 0:
            if (command.flag == 0) {
              // Gold and medals never go below 0 when taken away.
              Hero.gold = (Hero.gold - command.amount) <
                  0 ? 0 : Hero.gold - command.amount;
            }
            else {
              Hero.gold += command.amount;
            }
            break;
          case 1:
            if (command.flag == 0) {
              // Items are added or removed one at a time, amount times.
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
              Hero.medals = (short) (Hero.medals -
                                     command.amount < 0 ? 0 : Hero.medals -
                                     command.amount);
            }
            else {
              Hero.medals += command.amount;
            }
            break;
        }
        command.done = true;
        break;
      case 18:
        short targetMapId = (command.mapId == -1) ? game.mapId : command.mapId;
        // kind 0 changes the music, restarting it only if the track differs and music is enabled;
        // any other kind changes the ambient effect.
        if (command.kind == 0) {
          if (GameData.mapFlags[targetMapId][2] != command.param) {
            GameData.mapFlags[targetMapId][2] = (byte) command.param;
            if (musicEnabled) {
              musicTrack = GameData.mapFlags[targetMapId][2];
              playMusic(musicTrack, -1);
            }
          }
        }
        else {
          if (GameData.mapFlags[targetMapId][1] !=
              command.param) {
            // Every ambient resource, sprite 397 and sounds 7 and 9, is released before the new
            // one is loaded, so switching never leaves two loaded.
            ResourceManager.instance.unloadSprite(397);
            int ambientSounds [] = {
                7, 9};
            unloadSounds(soundBank, ambientSounds);
            GameData.mapFlags[targetMapId][1] = (byte) command.param;
            switch (GameData.mapFlags[game.mapId][1]) {
              case 1:
                ResourceManager.instance.loadSprite("/s/" + 397 + ".otr", 397);
                break;
              case 2:
                int firstAmbient [] = {
                    7};
                loadSounds(soundBank, firstAmbient, "n");
                break;
              case 3:
                int secondAmbient [] = {
                    9};
                loadSounds(soundBank, secondAmbient, "n");
                break;
            }
          }
        }
        command.done = true;
        break;
      case 19:
        for (int i = 0; i < partySize; i++) {
          // Only members below the level cap in settings[21] gain a level.
          if (characters[partyOrder[i]].level < GameData.settings[21]) {
            characters[partyOrder[i]].levelUp();
          }
        }
        command.done = true;
        break;
      case 20:
        playMusic(0, -1);
        backgroundColor = 0;
        fader.start(0, 0xFFFFFF);
        changeState(state, (byte) 66);
        command.done = true;
        break;
      case 21:
        if (command.targetKind != 0) {
          for (int i = 0; i < game.map.npcs.length; ++i) {
            if (game.map.npcs[i].npcId == command.targetId) {
              actor = game.map.npcs[i];
              break;
            }
          }
        }
        else {
          actor = characters[command.targetId];
        }
        if (actor != null) {
          // The command numbers balloons from 1 and the actor from 0, so a command value of 0
          // stores -1.
          actor.balloon = (byte) (command.balloon - 1);
          // A balloonTime of -1 means no balloon is playing. A duration of -1 ends the command at
          // once and leaves the balloon set.
          if (actor.balloonTime == -1) {
            actor.balloonFrame = 0;
            actor.balloonTime = command.duration;
            if (actor.balloonTime == -1) {
              command.done = true;
              return;
            }
          }
          // The command ends once the time is used up and the balloon is back on frame 0.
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
        int sign = 0;
        // flag 0 subtracts; any other value adds.
        if (command.flag == 0) {
          sign = -1;
        }
        else {
          sign = 1;
        }
        Hero member = characters[command.targetId];
        switch (command.param) {
          case 0:
            // Stance is replaced, not adjusted, so a subtraction always leaves it at 0.
            member.stance = (byte) (sign * command.amount);
            if (member.stance < 0) {
              member.stance = 0;
            }
            break;
          case 1:
            member.level += sign * command.amount;
            // Level stays within 0 to 99. HP and MP stay between 0 and the lower of the maximum
            // and 9999.
            member.level = (byte) Math.max(0, Math.min(member.level, 99));
            break;
          case 2:
            member.hp += sign * command.amount;
            member.hp = Math.max(0, Math.min(member.hp, Math.min(member.maxHp, 9999)));
            break;
          case 3:
            member.mp += (sign * command.amount);
            member.mp = (short) Math.max(0, Math.min(member.mp, Math.min(member.maxMp, 9999)));
            break;
          case 4:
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
            Hero.bonusPoints += (sign * command.amount);
            if (Hero.bonusPoints < 0) {
              Hero.bonusPoints = 0;
            }
            break;
        }
        // Derived stats are rebuilt after any change.
        member.recalcStats();
        command.done = true;
        break;
      case 23:
        if (command.enable) {
          for (int i = 0; i < game.map.npcs.length; i++) {
            // This acts on every NPC on the current map whose points field is 1 and sets both
            // flags together.
            if (game.map.npcs[i].points == 1) {
              NpcState.active[game.map.npcs[i].npcId] = true;
              NpcState.persistent[game.map.npcs[i].npcId] = true;
            }
          }
        }
        else {
          for (int i = 0; i < game.map.npcs.length; i++) {
            if (game.map.npcs[i].points == 1) {
              NpcState.active[game.map.npcs[i].npcId] = false;
              NpcState.persistent[game.map.npcs[i].npcId] = false;
            }
          }
        }
        command.done = true;
        break;
      case 24:
        if (!command.started) {
          Effect effect = new Effect();
          effect.id = (short) (baseX + batchSize - 1);
          this.overlayList.addElement(effect);
          // Adding 8 centers the overlay on the tile: tile 3 becomes 56.
          effect.x = (short) ( (command.effectTileX << 4) + 8);
          effect.y = (short) ( (command.effectTileY << 4) + 8);
          effect.spriteId = command.effectSprite;
          effect.animId = command.animId;
          effect.duration = command.duration;
          effect.animMode = command.animMode;
          ResourceManager.instance.loadSprite("/s/" + effect.spriteId + ".otr", effect.spriteId);
          effect.active = true;
          command.started = true;
        }
        for (int i = 0; i < overlayList.size(); i++) {
          Effect effect = (Effect) overlayList.elementAt(i);
          if ( (baseX + batchSize - 1) == effect.id) {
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
        for (int i = 0; i < command.dialogLines.length; i++) {
          NpcState.dialogLines[command.targetId][i] = command.dialogLines[i];
        }
        NpcState.dialogStarts[command.targetId] = command.dialogStart;
        command.done = true;
        break;
      case 26:
        // Pan the camera toward the target tile, kept inside the map bounds.
        if (command.firstRun) {
          command.cameraX = Hero.cameraX;
          command.cameraY = Hero.cameraY;
          command.stepSpeed = command.speed;
          int targetX = (command.tileX << 4) + 8;
          int targetY = (command.tileY << 4) + 8;
          // The target centers the tile in a 240 by 320 viewport. Tile (10, 20) has center (168,
          // 328), which gives camera (48, 168) before clamping.
          command.targetCameraX = (short) ( (targetX - 120 < 0) ? 0 : targetX - 120);
          command.targetCameraY = (short) ( (targetY - 160 < 0) ? 0 : targetY - 160);
          // Clamp so the viewport stays on the map; a map smaller than the viewport pins that axis
          // to 0.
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
        // delta is current minus target, so a positive delta means moving in the negative
        // direction.
        int delta [] = {
            command.cameraX - command.targetCameraX, command.cameraY - command.targetCameraY};
        if (delta[0] == 0 && delta[1] == 0) {
          Hero.cameraX = command.targetCameraX;
          Hero.cameraY = command.targetCameraY;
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
          // axes arrive together. If isqrt gives the integer square root, delta (30, 40) at speed
          // 5 moves 3 and 4 pixels.
          int move [] = {
              dir[0] * command.stepSpeed * Math.abs(delta[0]) / isqrt((delta[0] * delta[0] + delta[1] * delta[1])),
                  dir[1] * command.stepSpeed * Math.abs(delta[1]) / isqrt((delta[0] * delta[0] + delta[1] * delta[1]))};
          // A non-zero axis always moves at least one pixel, so small remainders still converge.
          if (delta[0] != 0) {
            move[0] = dir[0] * Math.max(1, Math.abs(move[0]));
          }
          if (delta[1] != 0) {
            move[1] = dir[1] * Math.max(1, Math.abs(move[1]));
          }
          // The step is capped at the remaining delta, so the camera never overshoots the target.
          move[0] = (byte) dir[0] * Math.min(Math.abs(move[0]),
              Math.abs(delta[0]));
          move[1] = (byte) dir[1] * Math.min(Math.abs(move[1]),
              Math.abs(delta[1]));
          if (delta[0] != 0) {
            command.cameraX += move[0];
            command.cameraX = (command.cameraX < 0) ? 0 : command.cameraX;
            Hero.cameraX = (short) ( (command.cameraX + 240) >
                              game.map.width ? (game.map.width - 240) : command.cameraX);
          }
          if (delta[1] != 0) {
            command.cameraY += move[1];
            command.cameraY = (command.cameraY < 0) ? 0 : command.cameraY;
            Hero.cameraY = (short) ( (command.cameraY + 320) >
                               game.map.height ? (game.map.height - 320) : command.cameraY);
          }
        }
        break;
      case 27:
        if (command.bannerMode == 0) {
          // bannerMode 0 only toggles the banner; any other mode starts the fade through state 69.
          bannerVisible = (command.flag == 0) ? true : false;
          if (bannerVisible) {
            // bannerSpeed must not be 0, since integer division by 0 throws. A speed of 8 gives an
            // offset of 40.
            bannerOffset = (short) (320 / command.bannerSpeed);
          }
        }
        else {
          dialogShown[0] = true;
          flagW = (command.flag == 0) ? true : false;
          fadeMode = (byte) (flagW ?
                             0 : 11);
          bannerOffset = (short) (320 / command.bannerSpeed);
          changeState(state, (byte) 69);
        }
        command.done = true;
        break;
      case 28:
        GameData.variables[command.variableIndex] = command.variableValue;
        command.done = true;
        break;
      case 29:
        dialogShown[1] = true;
        flagX = (command.fadeDirection == 0) ? true : false;
        animKind = command.fadeStyle;
        // Style 0 lets RandomUtil.range(1, 4) pick one.
        if (animKind == 0) {
          animKind = (byte) RandomUtil.range(1, 4);
        }
        // Fading with direction 0 starts at frame 0. Otherwise styles 1 and 3 start at 36, and
        // styles 2 and 4 at 21.
        switch (animKind) {
          case 1:
            animFrame = (byte) (flagX ?
                                0 : 36);
            break;
          case 2:
            animFrame = (byte) (flagX ?
                                0 : 21);
            break;
          case 3:
            animFrame = (byte) (flagX ?
                                0 : 36);
            break;
          case 4:
            animFrame = (byte) (flagX ?
                                0 : 21);
            break;
        }
        changeState(state, (byte) 69);
        command.done = true;
        break;
      // flag 0 reveals the party; any other value hides it.
      case 30:
        if (command.flag == 0) {
          Hero.partyHidden = false;
          characters[leader].setAction( (byte) 4, true);
          characters[leader].setDirection(characters[leader].direction);
          // kind 0 also shows the followers, stacked on the leader; otherwise they keep their
          // positions.
          if (command.kind == 0) {
            for (int i = 0; i < partySize; i++) {
              if (partyOrder[i] != leader) {
                characters[partyOrder[i]].visible = true;
                characters[partyOrder[i]].setDirection(characters[leader].direction);
                characters[partyOrder[i]].tileX =
                    characters[leader].tileX;
                characters[partyOrder[i]].tileY =
                    characters[leader].tileY;
                characters[partyOrder[i]].pixelX =
                    characters[leader].pixelX;
                characters[partyOrder[i]].pixelY =
                    characters[leader].pixelY;
                characters[partyOrder[i]].setMotion( (byte) 0, true);
              }
              characters[partyOrder[i]].refreshPosition();
            }
          }
          else {
            for (int i = 0; i < partySize; i++) {
              characters[partyOrder[i]].refreshPosition();
            }
          }
        }
        else {
          Hero.partyHidden = true;
          characters[leader].setAction( (byte) 8, true);
          characters[leader].setDirection(characters[leader].direction);
          // kind 0 hides the followers too. The leader's visibility is not changed here.
          if (command.kind == 0) {
            for (int i = 0; i < partySize; i++) {
              if (partyOrder[i] != leader) {
                characters[partyOrder[i]].visible = false;
              }
            }
          }
        }
        characters[leader].setAnimation( (byte) -1, (byte) -1);
        command.done = true;
        break;
    }
  }

}
