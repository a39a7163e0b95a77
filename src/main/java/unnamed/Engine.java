package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The loader of sprite sets. A set /s/<id>.otr holds: short frame width, short frame height,
 * short animation count and per animation a short frame count and that many shorts (tables),
 * then short region count and four shorts (x, y, width, height) a region, then four shorts of
 * bounds. Its frames are in /s/<id>.png, one row an animation.
 */
public class Engine {
    public static Engine loader = new Engine();

    public short[][][] tables = new short[1000][][];
    private final Image[] sheets = new Image[1000];
    private final short[][] sizes = new short[1000][];
    private final short[][] regions = new short[1000][];
    private final short[][] bounds = new short[1000][];

    public void load(String path, int id) {
        if (tables[id] != null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
            sizes[id] = new short[] { dis.readShort(), dis.readShort() };
            short[][] table = new short[dis.readShort()][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readShorts(dis, dis.readShort());
            }
            regions[id] = readShorts(dis, dis.readShort() * 4);
            bounds[id] = readShorts(dis, 4);
            dis.close();
            sheets[id] = Image.createImage(path.substring(0, path.length() - 4) + ".png");
            tables[id] = table;
        } catch (Exception e) {
            tables[id] = null;
        }
    }

    private static short[] readShorts(DataInputStream dis, int count) throws java.io.IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }

    public void unload(int id) {
        if (id >= 0) {
            tables[id] = null;
            sheets[id] = null;
        }
    }

    public int frameCount(int id, int animation) {
        if (id < 0 || tables[id] == null || animation < 0 || animation >= tables[id].length) {
            return 0;
        }
        return tables[id][animation].length;
    }

    public short[] getRegions(int id, int animation, int frame) {
        return regions[id];
    }

    public short[] getBounds(int id, int animation, int frame) {
        return bounds[id];
    }

    /** Draws a frame of an animation with its top left at x, y and answers the frame that follows. */
    public int drawSprite(int x, int y, int id, int animation, int frame, boolean mirror) {
        int count = frameCount(id, animation);
        if (count == 0) {
            return 0;
        }
        frame %= count;
        GameBase.graphics.drawRegion(sheets[id], frame * sizes[id][0], animation * sizes[id][1], sizes[id][0], sizes[id][1],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        return (frame + 1) % count;
    }
}
