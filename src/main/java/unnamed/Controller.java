package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The field's map: which map is loaded (section and map table row), the map itself, the map
 * whose sprites are loaded (pendingScene) and the one on show (activeScene). It also reads the
 * events of the field from /bin/events.bin into its screen.
 */
public class Controller {
    public TileMap map;
    public TileMap pendingScene;
    public TileMap activeScene;
    public short mapId;
    public short mapSection;
    public Image tiles;
    public int nextScreen;
    public int defaultScreen;

    public Controller(BattleScreen screen) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/bin/events.bin"));
            screen.events = new AnimationFrame[dis.readShort()];
            screen.dialogEntries = new short[screen.events.length][];
            for (int i = 0; i < screen.events.length; i++) {
                screen.events[i] = new AnimationFrame(dis);
                screen.dialogEntries[i] = AnimationFrame.readTable(dis)[0];
            }
            dis.close();
        } catch (Exception e) {
            screen.events = new AnimationFrame[0];
        }
    }

    /** Reads a map; the party stands at its entry until it is placed elsewhere. */
    public void loadMap(short section, short id) {
        mapSection = section;
        mapId = id;
        map = new TileMap(id);
        for (int i = 0; i < GameBase.units.length; i++) {
            if (GameBase.units[i] != null) {
                GameBase.units[i].placeAt(map.entryX, map.entryY, (byte) 2);
            }
        }
    }

    /** Makes the loaded map the one on show: its tile sheet, its decorations and its sprites to load. */
    public void prepare() {
        if (map == null) {
            loadMap(mapSection, mapId);
        }
        tiles = GameBase.app.title.loadImage("/mg/t" + GameData.mapTable[mapId][4] + ".png");
        Sprites.load(mapSection);
        pendingScene = map;
        activeScene = map;
    }

    /** Draws the tiles in view, the view's top left at x, y. */
    public void drawMap(int x, int y) {
        Graphics g = GameBase.graphics;
        for (int row = y / 16; row * 16 < y + 320 && row * 16 < map.height; row++) {
            for (int col = x / 16; col * 16 < x + 240 && col < map.columns; col++) {
                g.drawRegion(tiles, map.tile(col, row) * 16, 0, 16, 16, Sprite.TRANS_NONE, col * 16 - x, row * 16 - y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
