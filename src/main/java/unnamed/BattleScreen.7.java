package unnamed;

public class BattleScreen extends GameBase
{
  public EventGroup[] events;
  public int currentSlot = -1;
  public static short currentPanel = -1;
  public byte screenMode;
  public short[] itemIds;
  public int cameraX;
  public int cameraY;
  /**
   * Lower scroll bound for cameraX; the upper bound is counterY.
   */
  public int minScrollX;
  public int counterY;
  public int minScrollY;
  public int maxScrollY;
  public short[] followers;
  public static Game game;
  public static byte categoryIndex;
  /**
   * Units in the current buy or sell dialog. Both quantity handlers keep it at 1 or more.
   */
  public static byte quantity;
  /**
   * Total price for quantity units, recomputed on every quantity change.
   */
  public static int count;
  public static byte subMode;
  public static byte toggleIndex;
  public static byte orderIndex;
  // Order in which the party slots are shown
  public static int[] slotOrder = {1, 2, 3, 0, 4, 5};
  public static Player player;
  /**
   * When set, the next key other than -2 completes the confirm in handleDeferredConfirm.
   */
  private boolean confirmPending;

  private void handleUnitSelectKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	// Draws the unit in the current display slot, mapped through slotOrder.
    	drawSprite(spriteIds[4][(player.party[slotOrder[orderIndex]]).id], 132, 89, 0);
    	transition(transitionTable, (byte)14);
      break;
    case -6:
    case -5:
    	// Recruiting needs the player's partyRank to reach the target's minLevel. Otherwise a
    	// sound is queued and state 17 is shown.
    	if (player.partyRank >= this.selectedTarget.minLevel)
      {
        boolean bool = false;
        // Only the first five party slots are checked. addMember runs only when the target is not
        // already among them.
        for (int i = 0; i < 5; i++) {
          if (this.selectedTarget == player.party[i]) {
            bool = true;
          }
        }
        if (!bool)
        {
          player.addMember(this.selectedTarget);
          drawSprite(spriteIds[4][this.selectedTarget.id], 132, 89, 0);
        }
        transition(transitionTable, (byte)14);
      }
      else
      {
        pendingSound = GameData.soundIds[26];
        timer = 0;
        transition(transitionTable, (byte)17);
      }
      break;
    case -2:
      // selectedTarget is null when the list is empty, so cursor moves are skipped then.
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  private void handleSimpleExitKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)16);
      break;
    }
  }

  private void handleQuantityKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	transition(transitionTable, (byte)31);
      break;
    case -4:
      if (quantity < 99)
      {
        quantity += 1;
        // The total is always the unit price times the quantity. With basePrice 120 and quantity
        // 3, count is 360. quantity stays within 1..99, so it fits in its byte.
        count = (this.selectedTarget.basePrice * quantity);
      }
      break;
    case -3:
      if (quantity > 1)
      {
        quantity -= 1;
        count = (this.selectedTarget.basePrice * quantity);
      }
      break;
    case -6:
    case -5:
      // Gold is checked against the full total before any is taken, so a refused purchase leaves
      // gold and inventory unchanged.
      if (Player.gold >= count)
      {
        Player.gold -= count;
        // addItem runs once per unit bought.
        for (int i = 0; i < quantity; i++) {
          addItem(this.selectedTarget.id);
        }
        pendingSound = GameData.soundIds[11];
        timer = 0;
        transition(transitionTable, (byte)36);
      }
      else
      {
        messageId = 33;
        pendingSound = GameData.soundIds[10];
        timer = 0;
        transition(transitionTable, (byte)35);
      }
      break;
    }
  }

  private void handlePurchaseKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	transition(transitionTable, (byte)32);
      break;
    case -4:
      // The upper bound comes from the target's learnedLevel rather than a fixed 99. quantity only
      // rises while it is below that value.
      if (this.selectedTarget.learnedLevel > quantity)
      {
        quantity += 1;
        // This uses altPrice, the same field that sets the starting count when
        // handleCategoryListKey opens this dialog.
        count = (this.selectedTarget.altPrice * quantity);
      }
      break;
    case -3:
      if (quantity > 1)
      {
        quantity -= 1;
        count = (this.selectedTarget.altPrice * quantity);
      }
      break;
    case -6:
    case -5:
      pendingSound = GameData.soundIds[11];
      // Gold is credited before the units are removed, and no check on held units is made here.
      Player.gold += count;
      for (int i = 0; i < quantity; i++) {
        removeItem(this.selectedTarget.id);
      }
      // Rebuild the current page once the sold entry is gone from the list
      if (!removeTarget(this.selectedTarget))
      {
        switch (listPage)
        {
        case 0:
          addWeapons(heroes.length + 1);
          break;
        case 1:
          addArmors(heroes.length + 1);
          break;
        case 2:
          addHelmets(heroes.length + 1);
          break;
        case 3:
          addShields(heroes.length + 1);
          break;
        case 4:
          addGloves(heroes.length + 1);
          break;
        case 5:
          addRings();
          break;
        case 6:
          addBoots();
          break;
        case 7:
          addCharms();
          break;
        case 8:
          addGems();
          break;
        case 9:
          addKeys();
        }
        // After the page is rebuilt, selection returns to the first entry. It becomes null when
        // the page comes back empty, so later cursor moves are skipped.
        if (!this.targetList.isEmpty())
        {
          this.selectedIndex = 0;
          this.columnIndex = 0;
          this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
          drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
        }
        else
        {
          this.selectedTarget = null;
        }
      }
      transition(transitionTable, (byte)38);
      break;
    }
  }

  private void handleOptionalSkipKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      // The skip is refused while flags[1] is set and flags[15] is not. The early return leaves
      // timer and state unchanged.
      if (GameData.flags[1] && !GameData.flags[15])
      {
        playSound((byte)15);
        return;
      }
      timer = 0;
      transition(transitionTable, (byte)31);
    }
  }

  private void handleBackKey2(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)31);
    }
  }

  private void handleCancelKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)32);
    }
  }

  private void handleExitKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)32);
    }
  }

  private void handleCategoryKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
      this.selectedTarget = null;
      this.targetList.removeAllElements();
      transition(transitionTable, cancelState);
      break;
    case -4:
      listPage += 1;
      // Pages cycle through 0..9. Each page clears targetList before its loop runs.
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          playSound(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 1:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          removeItem(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 2:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addHelmetStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 3:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addShieldStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 4:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addGloveStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 5:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addRingStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 6:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addBootStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 7:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addCharmStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 8:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addGemStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 9:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addKeyStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      }
      // Switching page always resets row and column to the start. It selects the first entry, or
      // null when the page is empty.
      this.selectedIndex = 0;
      this.columnIndex = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -6:
    case -5:
      if (this.selectedTarget != null)
      {
        // Opens the quantity dialog at one unit, so count starts at the unit price, matching the
        // formula used in handleQuantityKey.
        quantity = 1;
        count = this.selectedTarget.basePrice;
        transition(transitionTable, (byte)33);
      }
      break;
    case -3:
      // Adding 9 and then taking mod 10 steps back one page with wrap-around, so page 0 goes to 9
      // instead of going negative.
      listPage += 9;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          playSound(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 1:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          removeItem(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 2:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addHelmetStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 3:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addShieldStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 4:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addGloveStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 5:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addRingStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 6:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addBootStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 7:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addCharmStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 8:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addGemStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      case 9:
        if (!this.targetList.isEmpty()) {
          this.targetList.removeAllElements();
        }
        for (int i = 0; i < GameData.itemTable[categoryIndex].length; i++) {
          addKeyStock(GameData.itemTable[categoryIndex][i]);
        }
        break;
      }
      this.selectedIndex = 0;
      this.columnIndex = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -2:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  private void handleCategoryListKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
      this.selectedTarget = null;
      this.targetList.removeAllElements();
      transition(transitionTable, cancelState);
      break;
    case -4:
      listPage += 1;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        addWeapons(heroes.length + 1);
        break;
      case 1:
        addArmors(heroes.length + 1);
        break;
      case 2:
        addHelmets(heroes.length + 1);
        break;
      case 3:
        addShields(heroes.length + 1);
        break;
      case 4:
        addGloves(heroes.length + 1);
        break;
      case 5:
        addRings();
        break;
      case 6:
        addBoots();
        break;
      case 7:
        addCharms();
        break;
      case 8:
        addGems();
        break;
      case 9:
        addKeys();
      }
      this.selectedIndex = 0;
      this.columnIndex = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -6:
    case -5:
      if (this.selectedTarget != null) {
        // Only learned targets open the quantity dialog. Others queue a sound and go to state 37.
        if (this.selectedTarget.learned)
        {
          quantity = 1;
          count = this.selectedTarget.altPrice;
          transition(transitionTable, (byte)34);
        }
        else
        {
          pendingSound = GameData.soundIds[29];
          timer = 0;
          transition(transitionTable, (byte)37);
        }
      }
      break;
    case -3:
      // Steps back one page with wrap-around, so page 0 becomes 9.
      listPage += 9;
      listPage %= 10;
      switch (listPage)
      {
      case 0:
        addWeapons(heroes.length + 1);
        break;
      case 1:
        addArmors(heroes.length + 1);
        break;
      case 2:
        addHelmets(heroes.length + 1);
        break;
      case 3:
        addShields(heroes.length + 1);
        break;
      case 4:
        addGloves(heroes.length + 1);
        break;
      case 5:
        addRings();
        break;
      case 6:
        addBoots();
        break;
      case 7:
        addCharms();
        break;
      case 8:
        addGems();
        break;
      case 9:
        addKeys();
      }
      this.selectedIndex = 0;
      this.columnIndex = 0;
      if (!this.targetList.isEmpty())
      {
        this.selectedTarget = ((Target)this.targetList.elementAt(0));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      else
      {
        this.selectedTarget = null;
      }
      break;
    case -2:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
        drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.cursorWrap, this.selectedIndex);
    	this.selectedTarget = ((Target)targetList.elementAt(this.selectedIndex));
    	drawSprite(spriteIds[4][this.selectedTarget.id], 132, 48, 0);
      }
      break;
    }
  }

  private void handleSelectListKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
    	transition(transitionTable, (byte)4);
      break;
    case -2:
      // The guard keeps moveCursor and the itemIds lookup from running on an empty list.
      if (itemIds.length > 0)
      {
        selectedIndex = moveCursor(-2, itemIds.length, cursorWrap, selectedIndex);
        drawSprite(spriteIds[17][itemIds[selectedIndex]], 132, 74, 0);
      }
      break;
    case -1:
      if (itemIds.length > 0)
      {
        selectedIndex = moveCursor(-1, itemIds.length, cursorWrap, selectedIndex);
        drawSprite(spriteIds[17][itemIds[selectedIndex]], 132, 74, 0);
      }
      break;
    }
  }

  private void handleTabKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
      transition(transitionTable, (byte)4);
      break;
    case -6:
    case -5:
      activateTab();
      break;
    case -2:
      subMode += 1;
      // subMode cycles through six tabs, 0..5, matching the cases in activateTab.
      subMode = (byte)(subMode % 6);
      break;
    case -1:
      // Adding 5 mod 6 steps back one tab without going negative, so tab 0 becomes 5.
      subMode += 5;
      subMode = (byte)(subMode % 6);
    }
  }

  private void activateTab()
  {
    int i;
    switch (subMode)
    {
    case 0:
      transition(transitionTable, (byte)0);
      break;
    case 1:
      resetList();
      helpIndex = 0;
      // Each dialog line name is loaded from "/s/<name>.otr" and stored under that same name.
      // Cases 1 and 2 differ only in the state they move to.
      for (i = 0; i < GameData.dialogLines[0].length; i++) {
        Engine.storage.load("/s/" + GameData.dialogLines[0][i] + ".otr", GameData.dialogLines[0][i]);
      }
      transition(transitionTable, (byte)7);
      break;
    case 2:
      resetList();
      helpIndex = 0;
      for (i = 0; i < GameData.dialogLines[0].length; i++) {
        Engine.storage.load("/s/" + GameData.dialogLines[0][i] + ".otr", GameData.dialogLines[0][i]);
      }
      transition(transitionTable, (byte)8);
      break;
    case 3:
      toggleIndex = 0;
      addAllPanels(GameData.lengths[15]);
      // Only odd indices of sprite group 15 are drawn, each into frame i / 2. Indices 1, 3 and 5
      // land in frames 0, 1 and 2.
      for (i = 0; i < spriteIds[15].length; i++)
        if (i % 2 != 0) {
          drawSprite(spriteIds[15][i], 132, 154, i / 2);
        }
      transition(transitionTable, (byte)65);
      break;
    case 4:
      toggleIndex = 0;
      transition(transitionTable, (byte)64);
      break;
    case 5:
      transition(transitionTable, (byte)72);
    }
  }

  private void handleToggleKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	transition(transitionTable, (byte)63);
      break;
    case -2:
    case -1:
      // Alternates between 0 and 1 whichever of the two keys is pressed.
      toggleIndex = ((byte)(++toggleIndex % 2));
      break;
    case -6:
    case -5:
      if (toggleIndex == 0)
      {
        // The panel loads only on the first choice of entry 0. Choosing entry 1 clears loaded, so
        // the next choice of 0 loads it again.
        if (!loaded)
        {
          loaded = true;
          this.panelId = loadPanel(game.startScreen);
          setPanel(panelId, -1);
        }
      }
      else
      {
        loaded = false;
        applyToggle();
      }
      break;
    }
  }

  private void handleCycleKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
    	transition(transitionTable, (byte)63);
      break;
    case -4:
    	toggleIndex = ((byte)(++toggleIndex % GameData.lengths[15]));
      break;
    case -3:
    	// Adding lengths[15] - 1 before the modulo keeps the result non-negative, because Java's %
    	// keeps the sign of the left operand. With a length of 4, index 0 steps back to 3. A
    	// length of zero would throw ArithmeticException here and in the -4 branch.
    	toggleIndex = (byte)((toggleIndex + GameData.lengths[15] - 1) % GameData.lengths[15]);
    }
  }

  private void handleConfirmKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	transition(transitionTable, (byte)63);
      break;
    case -6:
    case -5:
      // This is the same sequence as handleDeferredConfirm: set the next screen, flush and then
      // reset the saves, then open the return screen. Keep both in step.
      game.nextScreen = game.defaultScreen;
      controller.saves.flush();
      controller.saves.reset();
      controller.screens.open(this, controller.returnScreen, (byte)1);
    }
  }

  private void handleDeferredConfirm(int paramInt)
  {
    // Any key but -2 completes a pending confirm. The flag is cleared first so the save and screen
    // switch run only once.
    if ((paramInt != -2) && (confirmPending))
    {
      confirmPending = false;
      timer = 0;
      game.nextScreen = game.defaultScreen;
      controller.saves.flush();
      controller.saves.reset();
      controller.screens.open(this, controller.returnScreen, (byte)1);
    }
  }

  private void handleScrollKey(int paramInt)
  {
    switch (paramInt)
    {
    case -6:
    case -5:
    	transition(transitionTable, (byte)1);
      break;
    case -2:
      // currentPanel must hold a valid index into events before this state is reached; its initial
      // value of -1 would throw here.
      selectedIndex = moveCursor(-2, events[currentPanel].entries.length, cursorWrap, selectedIndex);
      break;
    case -1:
      selectedIndex = moveCursor(-1, events[currentPanel].entries.length, cursorWrap, selectedIndex);
    }
  }

  private void handleScrollClampKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
    	transition(transitionTable, (byte)0);
      break;
    case -4:
      // Each press moves the camera 5 units and clamps it to the scroll bounds. cameraX 3 with
      // minScrollX 0 ends at 0 rather than -2.
      cameraX -= 5;
      cameraX = Math.max(minScrollX, cameraX);
      break;
    case -3:
      cameraX += 5;
      // The upper bound for cameraX is counterY.
      cameraX = Math.min(counterY, cameraX);
      break;
    case -2:
      cameraY -= 5;
      cameraY = Math.max(minScrollY, cameraY);
      break;
    case -1:
      cameraY += 5;
      cameraY = Math.min(maxScrollY, cameraY);
    }
  }

  private void handleDismissKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)0);
    }
  }

  private void handleSelectionKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
      selectedTarget = null;
      transition(transitionTable, (byte)0);
      break;
    case -6:
    case -5:
      if (selectedTarget != null)
      {
        drawSprite(spriteIds[4][selectedTarget.id], 132, 123, 0);
        transition(transitionTable, (byte)70);
      }
      else
      {
    	  transition(transitionTable, (byte)0);
      }
      break;
    case -2:
      if (selectedTarget != null)
      {
        // Unlike the other list handlers, moving the cursor here redraws no sprite.
        this.selectedIndex = moveCursor(-2, this.targetList.size(), this.cursorWrap, this.selectedIndex);
        this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
      }
      break;
    case -1:
      if (this.selectedTarget != null)
      {
        this.selectedIndex = moveCursor(-1, this.targetList.size(), this.cursorWrap, this.selectedIndex);
      	this.selectedTarget = ((Target)this.targetList.elementAt(this.selectedIndex));
      }
      break;
    }
  }

  private void handleCloseKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
    	transition(transitionTable, (byte)57);
    }
  }

  private void handleHeldItemKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    	transition(transitionTable, this.defaultState);
      break;
    case -6:
    case -5:
      // With no followers, confirm falls back to the default state. Only index 0 moves on to state
      // 59; any other index queues a sound and shows state 60.
      if (this.followers != null)
        if (this.selectedIndex == 0)
        {
          drawSprite(spriteIds[20][this.followers[this.selectedIndex]], 132, 156, 0);
          transition(transitionTable, (byte)59);
        }
        else
        {
          this.pendingSound = GameData.soundIds[13];
          this.timer = 0;
          transition(transitionTable, (byte)60);
        }
      else {
        transition(transitionTable, this.defaultState);
      }
      break;
    case -2:
      if (this.followers != null) {
        this.selectedIndex = moveCursor(-2, this.followers.length, this.cursorWrap, this.selectedIndex);
      }
      break;
    case -1:
      if (this.followers != null) {
        this.selectedIndex = moveCursor(-1, this.followers.length, this.cursorWrap, this.selectedIndex);
      }
      break;
    }
  }

  private void handleResetKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
    case -6:
    case -5:
      timer = 0;
      transition(transitionTable, (byte)58);
    }
  }

  private void handlePayKey(int paramInt)
  {
    switch (paramInt)
    {
    case -7:
      timer = 0;
      transition(transitionTable, (byte)58);
      break;
    case -6:
    case -5:
      // The cost is column 0 of the costs row for the selected follower. Coins are checked before
      // any are deducted, and heroes[0].rest() runs only on success.
      if (Player.coins >= GameData.costs[followers[selectedIndex]][0])
      {
        Player.coins -= GameData.costs[followers[selectedIndex]][0];
        this.heroes[0].rest();
        this.pendingSound = GameData.soundIds[18];
        this.transition(transitionTable, (byte)62);
      }
      else
      {
        this.errorId = 59;
        this.pendingSound = GameData.soundIds[16];
        this.timer = 0;
        this.transition(transitionTable, (byte)61);
      }
      break;
    }
  }
}
