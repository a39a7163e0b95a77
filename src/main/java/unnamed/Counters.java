package unnamed;

/**
 * A party member, and in its statics what the party shares: gold, coins, the camera and the
 * counters of a game.
 */
public class Counters extends Actor {
    public static int gold;
    public static short coins;
    public static short cameraX;
    public static short cameraY;
    public static boolean unitMoving;
    public static int bonusPoints;
    public static boolean visited;
    public static int steps;
    public static int turns;
    public static int stepCounter;
    public static int hitCounter;
    public static boolean cleared;
    public static int activeIndices;

    public short id;
    public short slot;
    public short left;
    public short top;
    public short right;
    public short bottom;
    public boolean alive;
    public byte level;
    public int exp;
    public int expNext;
    public int xp;
    public int xpNeeded;
    public int turnCount;
    public int hp;
    public int maxHp;
    public short mp;
    public short maxMp;
    public short attack;
    public short defense;
    /** Attack and defense with what the equipment adds, rebuilt by recalcStats. */
    public int totalAttack;
    public int totalDefense;
    public short magic;
    public short magicDefense;
    public short agility;
    public short luck;
    public short dex;
    public short spd;
    public int kills;
    public int deaths;
    public byte stance;
    public int points;
    public byte[] equipLevels = new byte[5];
    public short[] baseEquips = new short[5];
    public short[] equippedItems = { -1, -1, -1, -1, -1, -1 };
    public Target[] equipItems = new Target[6];
    public short[][] skills = new short[0][3];
    public boolean leader;
    public boolean inParty;
    public boolean following;
    public boolean canMove = true;
    public int targetIndex = -1;
    public short[][] followSlots = new short[4][3];
    public int followSlotIndex;
    public byte ailment;
    public int ailmentTurns;
    public int ailmentChance;
    public byte interactState;
    public byte phase;
    public int resourceId;
    public int baseX;
    public int baseY;
    public int currentX;
    public int currentY;

    public Counters() {
        visible = false;
        resourceId = 310;
        clearTrail();
    }

    /** Clears what an interaction, an animation or a path left behind. */
    public void reset() {
        interactState = 0;
        phase = 0;
        animId = -1;
        repeatCount = -1;
        balloon = -1;
        balloonTime = -1;
        path = null;
    }

    public boolean isIdle() {
        return motionState == 0 && pixelX % 16 == 0 && pixelY % 16 == 0;
    }

    public void finish() {
        interactState = 0;
        phase = 0;
    }

    private void clearTrail() {
        for (int i = 0; i < followSlots.length; i++) {
            followSlots[i][0] = direction;
            followSlots[i][1] = -1;
            followSlots[i][2] = -1;
        }
    }

    /** Stands on a tile facing a way, with no trail behind. */
    public void placeAt(short x, short y, byte dir) {
        placeAtTile(x, y);
        direction = dir;
        motionState = 0;
        clearTrail();
    }

    /**
     * The leader's tick on the map: a step along its way, the camera, the object it faces (which
     * becomes the event it touches) and the event areas it walks into.
     */
    public void updateOnMap(int mapId) {
        TileMap map = BattleScreen.game.map;
        if (pixelX % 16 == 0 && pixelY % 16 == 0) {
            int x = tileX + GameData.dirX[direction];
            int y = tileY + GameData.dirY[direction];
            Buffer front = map.objectAt(x, y);
            BattleScreen.facedObject = front;
            interactState = (byte) (front != null ? 1 : 0);
            phase = (byte) (front != null && motionState == 1 && front.kind == 1 ? 2 : 0);
            if (motionState == 1 && canMove && front == null && map.walkable(x, y)) {
                tileX = (short) x;
                tileY = (short) y;
                steps++;
            } else if (motionState == 1) {
                motionState = 0;
            }
        }
        boolean stepping = !isAtPixel(tileX * 16, tileY * 16);
        pixelX += Actor.sign(tileX * 16 - pixelX) * 4;
        pixelY += Actor.sign(tileY * 16 - pixelY) * 4;
        centreCamera(map);
        if (stepping && isAtPixel(tileX * 16, tileY * 16)) {
            GameBase.app.field.enterArea(mapId, pixelX, pixelY);
        }
    }

    /** The camera on this member, within the map. */
    public void centreCamera(TileMap map) {
        cameraX = (short) Math.max(0, Math.min(pixelX + 8 - 120, map.width - 240));
        cameraY = (short) Math.max(0, Math.min(pixelY + 8 - 160, map.height - 320));
    }

    /**
     * A follower walks to the place the member ahead of it held four ticks ago; each member gives
     * the next its own such place: direction, pixel x and pixel y (-1 when it has none yet).
     */
    public short[] followAhead(short[] ahead) {
        if (ahead[1] != -1 && following) {
            direction = (byte) ahead[0];
            pixelX = ahead[1];
            pixelY = ahead[2];
            tileX = (short) ((pixelX + 8) / 16);
            tileY = (short) ((pixelY + 8) / 16);
            motionState = 1;
        }
        followSlotIndex = (followSlotIndex + 1) % followSlots.length;
        short[] behind = new short[] { followSlots[followSlotIndex][0], followSlots[followSlotIndex][1], followSlots[followSlotIndex][2], tileX, tileY };
        followSlots[followSlotIndex][0] = direction;
        followSlots[followSlotIndex][1] = pixelX;
        followSlots[followSlotIndex][2] = pixelY;
        return behind;
    }

    /** Where the member stands in a fight. */
    public void setPosition(int x, int y) {
        baseX = x;
        baseY = y;
    }

    public void levelUp() {
        level++;
        maxHp += 10;
        maxMp += 2;
        attack += 2;
        defense += 1;
        magic += 1;
        agility += 1;
        hp = maxHp;
        mp = maxMp;
        xpNeeded = MathUtil.expForLevel(level);
        recalcStats();
    }

    /**
     * Hit points and energy stay within their maximums. Each piece of equipment adds its value at
     * its slot's level: the weapon (slot 0) to attack, the others to defense.
     */
    public void recalcStats() {
        hp = Math.max(0, Math.min(hp, maxHp));
        mp = (short) Math.max(0, Math.min(mp, maxMp));
        alive = hp > 0;
        totalAttack = attack;
        totalDefense = defense;
        for (int i = 0; i < equipLevels.length; i++) {
            if (equipItems[i] != null && equipItems[i].id >= 0) {
                int part = MathUtil.costForLevel(equipItems[i].value, equipLevels[i]);
                if (i == 0) {
                    totalAttack += part;
                } else {
                    totalDefense += part;
                }
            }
        }
    }

    /** Equips an item into the slot its category names, in place of what the slot held. */
    public void equip(Target item) {
        equipItems[item.category] = item;
        equippedItems[item.category] = item.id;
        recalcStats();
    }

    /** The field action: a look at what the monsters of this map carry. */
    public void showDrops() {
        GameBase.app.field.buildTargetList();
    }
}
