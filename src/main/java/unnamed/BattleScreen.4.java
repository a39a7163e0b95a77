package unnamed;
import java.util.Vector;

public class BattleScreen extends BaseController
{
	public byte phase;
	public AnimationFrame[] events;
	public Vector eventIndices = new Vector();
	public static short currentEvent = -1;
	public byte subPhase;
	public boolean eventLocked;
	public boolean eventActive;
	public short targetScreen;
	public byte targetSubState;
	public byte endAction = -1;
	public short[][] eventAnchors;
	public ScriptCommand[] commands;
	public static short commandIndex;
	public static boolean scriptFinished;
	public static byte clusterSize;
	public static boolean clustering;
	public Vector backEffects = new Vector();
	public Vector frontEffects = new Vector();
	public boolean bannerVisible;
	public short bannerOffset;
	public int scrollX;
	public int scrollY;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int offsetX;
	public int offsetY;
	public int centerX;
	public int centerY;
	public Vector leftMarkers = new Vector();
	public Vector rightMarkers = new Vector();
	public short[] followers;
	public int animFrame;
	public int animDelay;
	public int slideOffset;
	public boolean panelHidden;
	public static Controller controller;
	public static byte actionState;
	public static int[] drawOrder;
	
	
	
	private void stepPath ()
	{
		// wait until the current command (or cluster of commands) is done, then run the next one
		if (commands != null)
		{
			// commandIndex must be below commands.length on entry, since both branches read
			// commands[commandIndex] before the length test below.
			if (clustering)
			{
				boolean done = true;
				for (int i = 0; i < clusterSize; i++)
					done &= commands[commandIndex + i].done;
				
				if (done)
				{
					// Resource ids are released before the vectors are cleared; clearing first
					// would lose them. Effects live only as long as the command or cluster that
					// added them.
					for (int i = 0; i < backEffects.size(); i++)
					{
						Effect effect = (Effect) backEffects.elementAt(i);
						Engine.resources.release(effect.resourceId);
					}
					
					for (int i = 0; i < frontEffects.size(); i++)
					{
						Effect effect = (Effect) frontEffects.elementAt(i);
						Engine.resources.release(effect.resourceId);
					}
					
					// prepare for next wait
					backEffects.removeAllElements();
					frontEffects.removeAllElements();
					commandIndex += clusterSize;
				}
				
				// Reset even while the cluster is still running, because the loop below rebuilds
				// it.
				clusterSize = 1;
				clustering = false;
			}
			else if (commands[commandIndex].done)
			{
				for (int i = 0; i < backEffects.size(); i++)
				{
					Effect effect = (Effect) backEffects.elementAt(i);
					Engine.resources.release(effect.resourceId);
				}
				
				for (int i = 0; i < frontEffects.size(); i++)
				{
					Effect effect = (Effect) frontEffects.elementAt(i);
					Engine.resources.release(effect.resourceId);
				}
				
				backEffects.removeAllElements();
				frontEffects.removeAllElements();
				commandIndex++;
			}
			
			// make sure there are still commands left
			if (commandIndex >= commands.length)
			{
				// commandIndex, clusterSize and scriptFinished are static, shared by every
				// instance.
				scriptFinished = true;
				return;
			}
			
			// Every call rebuilds the cluster from clusterSize 1 and calls executeCommand again on
			// each member not yet done. So executeCommand runs once per call until its command
			// reports done. The loop stops when the next command is not parallel or the script
			// ends. The length test comes first, so commands[commandIndex + clusterSize] is never
			// read past the end.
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
	
	public void advanceTurn ( )
	{
		stepPath();
		
		if (screen == 66)
			return;
		
		if (scriptFinished)
		{
			resetSession();
			
			if (endAction != -1)
			{
				switch (endAction)
				{
				case 1:
					menuCursor = 0;
					menuScroll = 0;
					// The box height grows with the choice count: 3 choices give 3*2*16+18 = 114.
					setMenuBox(156, events[currentEvent].choices.length * 2 * 16 + 18, 156, 32);
					
					setMenuSize(events[currentEvent].choices.length);
					for (int i = 0; i < events[currentEvent].choices.length; i++)
					{
						// A choice id equal to currentEvent uses texts[9][0]. A negative id -k
						// uses texts[9][k-1], so -2 reads texts[9][1]. Other ids index texts[10].
						if (events[currentEvent].choices[i][0] >= 0 && events[currentEvent].choices[i][0] != currentEvent)
							setMenuItem(texts[10][events[currentEvent].choices[i][0]], 144, 32, i);
						else
							setMenuItem(texts[9][events[currentEvent].choices[i][0] == currentEvent ? 0 : Math.abs(events[currentEvent].choices[i][0]) - 1], 144, 32, i);
					}
					
					// Sub-state 2 opens the choice menu; any other endAction gives 1, and none
					// gives 0.
					setTarget(screen, (byte) 2);
					break;
				default:
					setTarget(screen, (byte) 1);
				}
			}
			else
				setTarget(screen, (byte) 0);
		}
	}
	
	
	private void setupLayout()
	{
		// fetch 2D map image
		Engine.resources.load("/s/396.otr", 396);
		int[] map2d = {6, 21};
		loadImages(images, map2d, "n");
		
		scrollY = 0;
		scrollX = 0;
		
		// Regions come as four shorts each (x, y, width, height), so region r starts at r*4.
		// Example: x=40, width=20 gives offsetX = -(40+10) = -50.
		short[] t = Engine.resources.getRegions(396, 0, 0);
		// regions hold x, y, width and height; centre the map's region on the origin
		offsetX = -(t[GameData.mapTable[controller.mapId][3] * 4] + t[GameData.mapTable[controller.mapId][3] * 4 + 2] / 2);
		offsetY = -(t[GameData.mapTable[controller.mapId][3] * 4 + 1] + t[GameData.mapTable[controller.mapId][3] * 4 + 3] / 2);
		// place the active unit relative to the size of the map
		centerX = t[GameData.mapTable[controller.mapId][3] * 4 + 2] * units[activeUnit].x / controller.map.width - t[GameData.mapTable[controller.mapId][3] * 4 + 2] / 2;
		// As for centerX, the unit's map cell is scaled to region pixels and shifted so the
		// region's middle is 0. A region 80 wide with unit x 5 on a 20-wide map gives 80*5/20 - 40
		// = -20.
		centerY = t[GameData.mapTable[controller.mapId][3] * 4 + 3] * units[activeUnit].y / controller.map.height - t[GameData.mapTable[controller.mapId][3] * 4 + 3] / 2;
		
		// fetch scrollable map boundaries
		short[] bounds = Engine.resources.getBounds(396, 0, 0);
		// Bounds are moved by the same offset so they share the centred coordinates.
		minX = bounds[0] - offsetX;
		maxX = (bounds[0] + bounds[2]) - offsetX;
		minY = bounds[1] - offsetY;
		maxY = (bounds[1] + bounds[3]) - offsetY;
		
		for (int i = 0; i < eventIndices.size(); i++)
		{
			int n = ((Integer) eventIndices.elementAt(i)).intValue();
			if (events[n].kind == 1)
			{
				// event on left or right side?
				if (events[n].side == 0)
				{
					// Each anchor adds an x then a y, so marker entries come in pairs.
					if (eventAnchors[n][0] >= 0)
					{
						// add the middle of the anchor region
						leftMarkers.addElement(new Integer(t[eventAnchors[n][0] * 4] + t[eventAnchors[n][0] * 4 + 2] / 2));
						leftMarkers.addElement(new Integer(t[eventAnchors[n][0] * 4 + 1] + t[eventAnchors[n][0] * 4 + 3] / 2));
					}
				}
				else
				{
					if (eventAnchors[n][0] >= 0)
					{
						rightMarkers.addElement(new Integer(t[eventAnchors[n][0] * 4] + t[eventAnchors[n][0] * 4 + 2] / 2));
						rightMarkers.addElement(new Integer(t[eventAnchors[n][0] * 4 + 1] + t[eventAnchors[n][0] * 4 + 3] / 2));
					}
				}
			}
		}
	}
	
	private void releaseLayout ( )
	{
		// Must release the same resource 396 and image ids {6, 21} that setupLayout loaded.
		Engine.resources.release(396);
		int map2d[] = {6, 21};
		unloadImages(images, map2d);
		leftMarkers.removeAllElements();
		rightMarkers.removeAllElements();
	}
	
	private void buildTargetList()
	{
		// collect targets from the active objects of the map
		targets.removeAllElements();
		for (int i = 0; i < controller.map.objects.length; i++)
		{
			if (controller.map.objects[i].kind == 1 && Buffer.enabled[controller.map.objects[i].id])
			{
				for (int n = 0; n < Buffer.cells[controller.map.objects[i].id].length; n++)
				{
					short position = Buffer.cells[controller.map.objects[i].id][n];
					if (position >= 0)
					{
						// each record holds three (event, amount) pairs
						for (int slot = 0; slot < 3; slot++)
						{
							// The pairs start at 33 + offsets[9]*4 in the record. For slot 1, the
							// event short is at +4 and the amount at +6. Only slots with a
							// positive amount make a target.
							if (BaseController.readShort(Board.data, position * Board.recordSize + 33 + GameData.offsets[9] * 2 * 2 + (slot * 2 + 1) * 2) > 0)
							{
								short event = BaseController.readShort(Board.data, position * Board.recordSize + 33 + GameData.offsets[9] * 2 * 2 + slot * 2 * 2);
								
								// create a target if it isn't included yet
								boolean ignore = false;
								// The linear search keeps each event id once, in first-seen order.
								for (int s = 0; s < targets.size(); s++)
								{
									if (event == ((Target) targets.elementAt(s)).id)
									{
										ignore = true;
										break;
									}
								}
								
								if (!ignore)
								{
									Target target = new Target();
									target.set((short) event);
									targets.addElement(target);
								}
							}
						}
					}
				}
			}
		}
		
		menuCursor = 0;
		menuScroll = 0;
		setMenuSize(1);
		setMenuBox(156, 126, 156, 16);
		// With no targets, currentTarget is null and sub-state 57 is still entered.
		if (!targets.isEmpty())
			currentTarget = (Target) targets.elementAt(0);
		else
			currentTarget = null;
		
		setTarget(screen, (byte) 57);
	}
	
	private void updateSelection(boolean confirm)
	{
		if (selections[0] != null && selections[1] != null)
		{
			// Both selections must be set. A negative combo row, column or table entry means no
			// combo and shows the fallback text.
			if (selections[0].comboRow >= 0 && selections[1].comboColumn >= 0 && GameData.comboTable[selections[0].comboRow][selections[1].comboColumn] >= 0)
			{
				selectedTarget = new Target();
				selectedTarget.set(GameData.comboTable[selections[0].comboRow][selections[1].comboColumn]);
				setMenuItem(texts[4][selectedTarget.id], 132, 74, 0);
			}
			else
			{
				selectedTarget = null;
				setMenuItem(texts[5][GameData.settings[12]], 132, 74, 0);
			}
			
			// Confirming moves to action state 2 whether or not a combo matched.
			if (confirm)
				actionState = 2;
		}
	}
	
	private void buildFollowerList()
	{
		// list all entries after the first unit's level
		if (units[0].level < GameData.followerData.length - 1)
		{
			// Example: followerData length 6 and level 2 give followers 3, 4 and 5. At or past the
			// last level, followers is null.
			followers = new short[GameData.followerData.length - 1 - units[0].level];
			for (int i = 0; i < followers.length; i++)
			{
				followers[i] = (short) (units[0].level + 1 + i);
			}
		}
		else
		{
			followers = null;
			setMenuItem(texts[20][0], 132, 104, 0);
		}
	}
	
	public void selectCell(short c, short r)
	{
		// keep the previous map
		if (controller.map != null)
			controller.previousMap = controller.map;
		// The old map is kept only when one exists, so a null map never overwrites previousMap.
		controller.map = null;
		controller.loadMap(c, r);
		units[activeUnit].setState((byte) 0, true);
	}
	
	
	public void setTarget ( short i, byte d )
	{
		this.targetScreen = i;
		targetSubState = d;
		// While locked and flag 1 is unset, the destination is stored but not loaded; enterMode(1)
		// runs instead.
		if (eventLocked && !GameData.flags[1])
		{
			eventActive = false;
			enterMode((byte) 1);
		}
		else
		{
			units[activeUnit].setState((byte) 0, true);
			loadEvent(i, d);
		}
	}
	
	public void spawnUnits(boolean ordered, int itemId, int boardState, int cursor, int slots, short[] heroes)
	{
		int heroesCount = heroes.length;
		if (!ordered)
		{
			if (slots == -1)
				app.session.boards = new Board[DisplayHost.random(1, 3)];
			else
				app.session.boards = new Board[slots];
			
			// randomize spawn point order
			int[] spawnPositions = DisplayHost.shuffle(app.session.boards.length);
			// sort heroes in descending order, so unused (negative) entries are at the end
			for (int i = 0; i < heroes.length - 1; i++)
			{
				// Sorts the caller's heroes array in place, descending, so negative ids end up
				// last. heroesCount then covers only the real heroes the random pick may use.
				for (int n = 0; n < heroes.length - 1 - i; n++)
				{
					if (heroes[n] < heroes[n + 1])
					{
						int b = heroes[n];
						heroes[n] = heroes[n + 1];
						heroes[n + 1] = (short) b;
					}
				}
			}
			
			for (int i = 0; i < heroes.length; i++)
			{
				if (heroes[i] < 0)
					heroesCount--;
			}
			
			for (int i = 0; i < app.session.boards.length; i++)
			{
				app.session.boards[i] = new Board();
				// Shuffled positions are taken as 1-based, giving slots from 0.
				app.session.boards[i].slot = (byte) (spawnPositions[i] - 1);
				// place board according to available positions
				app.session.boards[i].setPosition(Backgrounds.boardSlots[app.session.boards.length - 1][app.session.boards[i].slot][0], Backgrounds.boardSlots[app.session.boards.length - 1][app.session.boards[i].slot][1]);
				app.session.boards[i].currentX = app.session.boards[i].baseX;
				app.session.boards[i].currentY = app.session.boards[i].baseY;
				// pick a random valid hero
				app.session.boards[i].npcId = heroes[DisplayHost.random(0, heroesCount - 1)];
			}
			
			// sort boards by their slot
			for (int i = 0; i < app.session.boards.length - 1; i++)
			{
				// Boards are re-sorted by slot so array order matches slot order.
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
			
			Backgrounds.randomSpawn = true;
		}
		else
		{	
			app.session.boards = new Board[slots];
			
			int heroCount = 0;
			// Only -1 is skipped here, unlike the negative test above. slots must be at least the
			// number of entries that are not -1; unfilled board entries stay null.
			for (int i = 0; i < heroes.length; i++)
			{
				if (heroes[i] != -1)
				{
					app.session.boards[heroCount] = new Board();
					app.session.boards[heroCount].slot = (byte) heroCount;
					
					app.session.boards[heroCount].setPosition(Backgrounds.boardSlots[app.session.boards.length - 1][heroCount][0], Backgrounds.boardSlots[app.session.boards.length - 1][heroCount][1]);
					app.session.boards[heroCount].currentX = app.session.boards[heroCount].baseX;
					app.session.boards[heroCount].currentY = app.session.boards[heroCount].baseY;
					
					app.session.boards[heroCount].npcId = heroes[i];
					
					heroCount++;
				}
			}
			
			Backgrounds.randomSpawn = false;
		}
		app.session.itemId = (short) itemId;
		app.session.boardState = (short) boardState;
		app.session.cursor = (byte) cursor;
		
		// collect the units that belong to the party
		app.session.party = new Counters[partySize];
		int uc = 0;
		for (int i = 0; i < unitCount; i++)
		{
			if (units[unitOrder[i]].inParty)
			{
				// With three members, each pick is shifted by two in unitOrder: i=0 takes
				// unitOrder[2], i=1 takes unitOrder[0]. The party holds the unit objects
				// themselves, so slot and position are written on the units. partySize must equal
				// the inParty count.
				if (app.session.party.length == 3)
					app.session.party[uc] = units[unitOrder[(i + 2) % 3]];
				else
					app.session.party[uc] = units[unitOrder[i]];
				
				app.session.party[uc].slot = (byte) uc;
				app.session.party[uc].setPosition(Backgrounds.unitSlots[partySize - 1][uc][0], Backgrounds.unitSlots[partySize - 1][uc][1]);
				
				app.session.party[uc].currentX = app.session.party[uc].baseX;
				app.session.party[uc].currentY = app.session.party[uc].baseY;
				uc++;
			}
		}
		controller.previousMap = controller.map;
		setTarget(screen, (byte) 6);
	}
	
	private void refreshTiles ( )
	{
		// refresh the enabled objects of the map
		for (int i = 0; i < controller.map.objects.length; i++)
		{
			// && binds tighter than ||: kind 0 needs only enabled, while kind 1 also needs active.
			if (controller.map.objects[i].kind == 0 && Buffer.enabled[controller.map.objects[i].id] || (controller.map.objects[i].kind == 1 && Buffer.enabled[controller.map.objects[i].id] && controller.map.objects[i].active))
			{
				// only objects with a size of at least 1x1
				if (controller.map.objects[i].width > 0 && controller.map.objects[i].height > 0)
					controller.map.objects[i].refresh();
			}
		}
	}
	
	private void runUnitTurns()
	{
		if (!Counters.unitMoving)
		{
			if (units[activeUnit].side == 1)
			{
				short[] slots = {-1, -1, -1, -1, -1};
				for (int i = 0; i < unitCount; i++)
				{
					slots = units[unitOrder[i]].collectSlots(slots);
				}
			}
			else
			{
				// Starts at 1, so unitOrder[0] keeps its state.
				for (int i = 1; i < unitCount; i++)
				{
					units[unitOrder[i]].setState((byte) 0, true);
				}
			}
		}
	}
	
	private void updateSlide()
	{
		if (panelHidden)
		{
			// Moves 2 pixels a call within 0..32, so a full slide takes 16 calls.
			slideOffset -= 2;
			slideOffset = Math.max(0, slideOffset);
		}
		else
		{
			slideOffset += 2;
			slideOffset = Math.min(32, slideOffset);
		}
	}
	
	private void render ( )
	{
		Vector inMap = new Vector();
		Vector outOfMap = new Vector();
		
		// split map objects into those near the view and the rest
		for (int i = 0; i < controller.map.objects.length; i++)
		{
			// The screen is 240x320, and a 32-pixel margin keeps objects near the edge drawn.
			// Objects outside only get update(), after drawing.
			if (controller.map.objects[i].x >= Counters.viewX - 32 && controller.map.objects[i].x < Counters.viewX + 240 + 32)
			{
				if (controller.map.objects[i].y >= Counters.viewY - 32 && controller.map.objects[i].y < Counters.viewY + 320 + 32)
				{
					inMap.addElement(controller.map.objects[i]);
				}
				else
					outOfMap.addElement(controller.map.objects[i]);
			}
			else
				outOfMap.addElement(controller.map.objects[i]);
		}
		
		Buffer[] mapBuffers = new Buffer[inMap.size()];
		inMap.copyInto(mapBuffers);
		inMap.removeAllElements();
		inMap = null;
		
		// collect visible sprites; layer 0 is drawn below everything else
		Vector backgroundSpritemaps = new Vector();
		Vector backgroundSpritemapsBackward = new Vector();
		for (int i = 0; i < controller.map.spriteLayers.length; i++)
		{
			if (controller.map.spriteLayers[i] != null)
			{
				for (int n = 0; n < controller.map.spriteLayers[i].length; n++)
				{
					if (isOnScreen(controller.map.spriteLayers[i][n]))
					{
						if (i == 0)
							backgroundSpritemapsBackward.addElement(controller.map.spriteLayers[i][n]);
						else
							backgroundSpritemaps.addElement(controller.map.spriteLayers[i][n]);
					}
				}
			}
		}
		
		Sprites[] spritemaps = new Sprites[backgroundSpritemaps.size()];
		backgroundSpritemaps.copyInto(spritemaps);
		backgroundSpritemaps.removeAllElements();
		backgroundSpritemaps = null;
		
		// sort key: y * 1000000 + x * 10000 + kind * 1000 + index
		drawOrder = new int[mapBuffers.length + spritemaps.length + units.length + backEffects.size()];
		int d = 0;
		for (int i = 0; i < mapBuffers.length; i++)
		{
			drawOrder[d] = i + mapBuffers[i].x * 10000 + mapBuffers[i].y * 1000000;
			d++;
		}
		// add units
		for (int i = 0; i < units.length; i++)
		{
			// Example: unit 3 at x=5, y=7 gives 7000000+50000+1000+3 = 7051003. The +100 makes it
			// 7051103 when active and still, so it sorts after other units on the same spot. Units
			// must stay fewer than 100 for this flag to be read back.
			drawOrder[d] = i + 1000 + units[i].x * 10000 + units[i].y * 1000000;
			if (i == activeUnit && !Counters.unitMoving)
				drawOrder[d] += 100;
			d++;
		}
		
		// add background effects
		for (int i = 0; i < backEffects.size(); i++)
		{
			drawOrder[d] = i + 2000 + ((Effect) backEffects.elementAt(i)).x * 10000 + ((Effect) backEffects.elementAt(i)).y * 1000000;
			d++;
		}
		
		// add sprites, their positions are in tiles of 16 pixels
		for (int i = 0; i < spritemaps.length; i++)
		{
			// Sprite tiles are 16 pixels, so tile 3 sorts at pixel 48.
			drawOrder[d] = i + 3000 + spritemaps[i].tileX * 16 * 10000 + spritemaps[i].tileY * 16 * 1000000;
			d++;
		}
		
		sortInts(drawOrder);
		
		// shake the screen
		if (GameData.mapTable[controller.mapId][5] >= 7)
		{
			// Mode values of 7 and up add a 2-pixel shake, and % 7 gives the base mode. This
			// translation must be undone at the end of render.
			if (app.frame % 4 == 0)
				graphics.translate(-2, -2);
			else if (app.frame % 4 == 1)
				graphics.translate(2, 2);
			else if (app.frame % 4 == 2)
				graphics.translate(2, -2);
			else
				graphics.translate(-2, 2);
		}
		switch (GameData.mapTable[controller.mapId][5] % 7)
		{
		case 5:
			fillRect(GameData.screenColors[GameData.mapTable[controller.mapId][6]], 0, 0, 240, 320, 0);
			break;
		// Mode 6 flickers: even frames show a plain colour, odd frames the map and sprites.
		case 6:
			// alternate between the plain screen and the map
			if (app.frame % 2 == 0)
			{
				fillRect(GameData.screenColors[GameData.mapTable[controller.mapId][6]], 0, 0, 240, 320, 0);
			}
			else
			{
				if (controller.tiles != null)
				{
					// keep the view inside the map
					Counters.viewX = (short) Math.max(0, Counters.viewX);
					Counters.viewY = (short) Math.max(0, Counters.viewY);
					controller.drawMap((int) Counters.viewX, (int) Counters.viewY);
				}
			}
			break;
		default:
			if (controller.tiles != null)
			{
				// keep the view inside the map
				Counters.viewX = (short) Math.max(0, Counters.viewX);
				Counters.viewY = (short) Math.max(0, Counters.viewY);
				controller.drawMap((int) Counters.viewX, (int) Counters.viewY);
			}
		}
		switch (GameData.mapTable[controller.mapId][5] % 7)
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
		
		for (int n = 0; n < drawOrder.length; n++)
		{
			// sprite
			if (((drawOrder[n] / 1000) % 10) == 3)
			{
				switch (GameData.mapTable[controller.mapId][5] % 7)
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
				// Strips the active flag in place, so the index below is the unit's.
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
		
		mapBuffers = null;
		spritemaps = null;
		
		for (int n = 0; n < outOfMap.size(); n++)
			((Buffer) outOfMap.elementAt(n)).update();
		
		// undo the screen shake
		if (GameData.mapTable[controller.mapId][5] >= 7)
		{
			// Each case reverses the shift of the same frame above, so app.frame must not change
			// during render.
			if (app.frame % 4 == 0)
				graphics.translate(2, 2);
			else if (app.frame % 4 == 1)
				graphics.translate(-2, -2);
			else if (app.frame % 4 == 2)
				graphics.translate(-2, 2);
			else
				graphics.translate(2, -2);
		}
		
		switch (GameData.mapTable[controller.mapId][1])
		{
		case 1:
			drawAmbientOne();
			break;
		case 2:
			drawAmbientTwo();
			break;
		case 3:
			drawAmbientThree();
			break;
		case 4:
			drawAmbientFour();
			break;
		}
		
		for (int i = 0; i < frontEffects.size(); i++)
		{
			((Effect) frontEffects.elementAt(i)).draw(true);
		}
		
		switch (GameData.mapTable[controller.mapId][5] % 7)
		{
		// Modes 1 to 3 flash on frames 0 and 2 of every 5, with colour entry mode-1.
		case 1:
		case 2:
		case 3:
			// flash the screen
			if (app.frame % 5 == 0 || app.frame % 5 == 2)
				fillRect(GameData.screenColors[GameData.mapTable[controller.mapId][5] % 7 - 1], 0, 0, 240, 320, 0);
			break;
			
		case 4:
			int width = 120;
			int height = 160;
			// draw the image mirrored into all four corners on odd frames
			if (app.frame % 2 == 1)
			{
				// Four 120x160 copies cover the 240x320 screen, with transforms 2, 1 and 3 for the
				// other corners.
				graphics.setClip(0, 0, 240, 320);
				graphics.drawRegion(images[28], 0, 0, width, height, 0, 0, 0, 0);
				graphics.drawRegion(images[28], 0, 0, width, height, 2, 240 - width, 0, 0);
				graphics.drawRegion(images[28], 0, 0, width, height, 1, 0, 320 - height, 0);
				graphics.drawRegion(images[28], 0, 0, width, height, 3, 240 - width, 320 - height, 0);
			}
			break;
		}
		
		// top and bottom banner bars
		if (bannerVisible)
		{
			// The bars cover bannerOffset pixels at the top and bottom, pushed 15 pixels past the
			// edges.
			fillRect(0, 0, -15, 240, bannerOffset, 0);
			fillRect(0, 0, 320 - bannerOffset + 15, 240, bannerOffset, 0);
			
			int parts = 3;
			// Three parts of 120 reach 360, past the 240-pixel width.
			for (int i = 0; i < parts; i++)
			{
				drawImage(images[24], i * 120, bannerOffset - 15, 120, 45, 0, 0);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawRegion(images[24], 0, 0, 120, 45, 3, i * 120, 275 - bannerOffset + 15, 0);
			}
		}
		
		if (effectTimer > 0)
			effectTimer--;
		
		// drawOrder is static but only filled during render.
		drawOrder = null;
	}
}
