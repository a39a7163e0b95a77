package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A decoration of the map made of parts. frameParts[type][frame] lists its parts as (part, x
 * offset, y offset); partRects[part] is (source x, source y, image, width, height) in images.
 * regions[part] is (image, x, y, width, height, transform): the parts of SPECIAL_IMAGE are cut
 * into frames once the section's images are read, and drawn from there.
 */
public class Sprites {
    public static Image[] images;
    public static Image[] frames;
    public static short[][] regions = { { 0, 0, 0, 32, 32, 0 }, { 1, 0, 0, 16, 16, 0 } };
    public static short[][] partRects = { { 0, 0, 0, 32, 32 }, { 0, 0, 1, 16, 16 } };
    public static short[][][] frameParts = { { { 0, 0, 0 } }, { { 1, 0, 0 } } };

    public int type;
    public int frame;
    public short tileX;
    public short tileY;
    public int partId;
    public int partOffsetX;
    public int partOffsetY;
    public int partSrcX;
    public int partSrcY;
    public int partImage;
    public int partWidth;
    public int partHeight;
    public int drawX;
    public int drawY;

    /** Reads the images of a map section from /man/<id>.ff, as LoadingState does, and cuts the frames. */
    public static void load(int section) {
        try {
            DataInputStream dis = new DataInputStream(Sprites.class.getResourceAsStream("/man/" + section + ".ff"));
            dis.readInt();
            images = new Image[dis.readShort()];
            for (int i = 0; i < images.length; i++) {
                images[i] = Image.createImage("/mg/" + dis.readShort() + ".png");
            }
            dis.close();
            frames = new Image[regions.length];
            for (int i = 0; i < regions.length; i++) {
                if (regions[i][0] == Constants.SPECIAL_IMAGE) {
                    frames[i] = Image.createImage(images[regions[i][0]], regions[i][1], regions[i][2], regions[i][3], regions[i][4], regions[i][5]);
                }
            }
        } catch (Exception e) {
            images = new Image[0];
            frames = new Image[0];
        }
    }

    public void draw() {
        for (int i = 0; i < frameParts[type][frame].length / 3; i++) {
            int part = frameParts[type][frame][i * 3];
            short[] rect = partRects[part];
            int x = tileX * 16 - rect[3] / 2 + frameParts[type][frame][i * 3 + 1] + 8 - Counters.cameraX;
            int y = tileY * 16 - rect[4] / 2 + frameParts[type][frame][i * 3 + 2] + 8 - Counters.cameraY;
            if (rect[2] == Constants.SPECIAL_IMAGE && frames[part] != null) {
                GameBase.graphics.drawImage(frames[part], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (images[rect[2]] != null) {
                GameBase.graphics.drawRegion(images[rect[2]], rect[0], rect[1], rect[3], rect[4], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
