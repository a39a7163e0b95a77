package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The screen base: a screen's state and hooks, the party, the inventory and the drawing, text
 * and list helpers that the screens share.
 */
public abstract class GameBase {
    public static DisplayHost app;
    public static Graphics graphics;
    public static TextRenderer textRenderer = new TextRenderer();
    public static String[][] texts;
    public static String[][] skillTexts;
    public static Image[] assets = new Image[30];
    public static Image[] smallImages = new Image[6];
    public static Image[] bgImages = new Image[12];
    public static int[] pixels;
    public static int[] maskPixels;
    public static int imageWidth;
    public static int imageHeight;
    public static boolean demoMode;
    public static short[] saveSlots = { -1, -1, -1 };
    public static boolean musicEnabled;
    public static int musicTrack = -1;
    public static Counters[] units = new Counters[GameData.constants[2]];
    public static int[] partyOrder = new int[units.length];
    public static int activeUnit;
    public static int partySize;
    public static int followerCount;
    public static Vector targetList = new Vector();
    public static Vector inventory = new Vector();
    public static Enumeration inventoryEnum;
    public static Target currentItem;
    public static long elapsedMs;

    public byte state;
    public byte kind;
    public byte param;
    public Image[] images = new Image[1];
    public boolean needsRedraw;
    public int delay;
    public int frameTimer;
    public int selectedIndex = -1;
    public int pageOffset;
    public int visibleCount = 1;
    public String[][] textLines;
    public int[] textScroll;
    public int[] linesPerPage;

    public abstract void handleKey(int keyCode);

    public abstract void render();

    public abstract void update();

    public abstract void onKeyRelease(int keyCode);

    public abstract void setMidlet(DisplayHost midlet);

    public abstract void releaseResources();

    public abstract void transition(byte fromState, byte toState);

    public void unloadState(byte fromState) {
    }

    public void loadState(byte toState) {
    }

    /** The new state first, then the transition hook, which releases and loads assets. */
    public void changeState(byte fromState, byte toState) {
        state = toState;
        transition(fromState, toState);
    }

    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void loadAssets(Image[] set, int[] ids, String prefix) {
        for (int i = 0; i < ids.length; i++) {
            set[ids[i]] = loadImage("/" + prefix + "/" + ids[i] + ".png");
        }
    }

    public void releaseAssets(Image[] set, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            set[ids[i]] = null;
        }
    }

    /** Reads the text tables from /bin/text.bin: texts, then skillTexts; each a table of rows. */
    public static void loadTexts() {
        try {
            DataInputStream dis = new DataInputStream(GameBase.class.getResourceAsStream("/bin/text.bin"));
            texts = readTexts(dis);
            skillTexts = readTexts(dis);
            dis.close();
        } catch (Exception e) {
            texts = new String[0][];
        }
    }

    private static String[][] readTexts(DataInputStream dis) throws java.io.IOException {
        String[][] table = new String[dis.readShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new String[dis.readShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = dis.readUTF();
            }
        }
        return table;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    public static int isqrt(int n) {
        int r = 0;
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    // ---- music: no audio player is served for this host, so only the track and on/off are kept

    public void playMusic(int track, int loop) {
        musicTrack = track;
    }

    public void stopMusic() {
        musicTrack = -1;
    }

    /** The music track of a map, column 2 of its map table row. */
    public int musicFor(int map) {
        return GameData.mapTable[map][2];
    }

    // ---- save slots

    /** Reads which save slots are used: the leader's level, or -1 for an empty slot. */
    public void readSaveSlots() {
        for (int i = 0; i < saveSlots.length; i++) {
            saveSlots[i] = app.saves.savedLevel(i);
        }
    }

    public void loadSlot(int slot) {
        app.saves.load(slot);
    }

    // ---- text slots: layoutText wraps a text into a slot; linesPerPage is the lines one page shows

    public void setMenuSize(int count) {
        textLines = new String[count][];
        textScroll = new int[count];
        linesPerPage = new int[count];
    }

    public void layoutText(String text, int width, int height, int slot) {
        textLines[slot] = wrap(text, width);
        textScroll[slot] = 0;
        linesPerPage[slot] = Math.max(1, height / 16);
    }

    /** Breaks a text into lines no wider than width, and at each newline. */
    public static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        Font font = textRenderer.font;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws the page of text slot that textScroll has reached, one 16-pixel row a line. */
    public void drawSlot(int slot, int x, int y, int color) {
        if (textLines == null || slot >= textLines.length || textLines[slot] == null) {
            return;
        }
        for (int i = 0; i < linesPerPage[slot] && textScroll[slot] + i < textLines[slot].length; i++) {
            textRenderer.drawString(textLines[slot][textScroll[slot] + i], x, y + i * 16, 0, -1, 0, color, false);
        }
    }

    // ---- lists

    /** A list box: as many rows show as its height holds. */
    public void setVisibleRows(int width, int height, int itemWidth, int rowHeight) {
        visibleCount = Math.max(1, height / rowHeight);
    }

    /** Moves a list cursor with wrap-around (-2 down, -1 up) and keeps it inside the visible rows. */
    public int moveCursor(int key, int size, int visible, int index) {
        if (size <= 0) {
            return 0;
        }
        index = key == -2 ? (index + 1) % size : (index + size - 1) % size;
        if (index < pageOffset) {
            pageOffset = index;
        } else if (index >= pageOffset + visible) {
            pageOffset = index - visible + 1;
        }
        return index;
    }

    // ---- inventory: stacks of Target, one per item id

    public static Target findItem(int id) {
        for (int i = 0; i < inventory.size(); i++) {
            if (((Target) inventory.elementAt(i)).id == id) {
                return (Target) inventory.elementAt(i);
            }
        }
        return null;
    }

    public static void addItem(int id) {
        Target item = findItem(id);
        if (item == null) {
            item = new Target();
            item.set((short) id);
            item.amount = 0;
            inventory.addElement(item);
        }
        item.amount++;
    }

    public static void removeItem(int id) {
        Target item = findItem(id);
        if (item != null && --item.amount <= 0) {
            inventory.removeElement(item);
        }
    }

    /** True while the target is still held; a used-up target is dropped from the list. */
    public boolean stillHeld(Target target) {
        if (target != null && target.amount > 0) {
            return true;
        }
        targetList.removeElement(target);
        return false;
    }

    /**
     * Builds the list of a category from the inventory. A mode below the unit count lists what
     * that unit may equip, the unit count itself lists items, one more lists what can be sold and
     * two more what can be combined.
     */
    public static void buildPage(int category, int mode) {
        targetList.removeAllElements();
        for (int i = 0; i < inventory.size(); i++) {
            Target item = (Target) inventory.elementAt(i);
            if (item.category == category && (mode != units.length + 2 || item.comboRow >= 0 || item.comboColumn >= 0)) {
                targetList.addElement(item);
            }
        }
    }

    public static void addWeapons(int mode) {
        buildPage(0, mode);
    }

    public static void addArmors(int mode) {
        buildPage(1, mode);
    }

    public static void addHelmets(int mode) {
        buildPage(2, mode);
    }

    public static void addShields(int mode) {
        buildPage(3, mode);
    }

    public static void addGloves(int mode) {
        buildPage(4, mode);
    }

    public static void addUsables() {
        buildPage(5, units.length);
    }

    public static void addBoots() {
        buildPage(6, units.length);
    }

    public static void addCharms() {
        buildPage(7, units.length);
    }

    public static void addBooks() {
        buildPage(8, units.length);
    }

    public static void addValuables() {
        buildPage(9, units.length);
    }

    // ---- drawing

    public void fillRect(int color, int x, int y, int width, int height, int mode) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawImage(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        if (image != null) {
            graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawText(String text, int color, int fontId, int x, int y, int anchor) {
        graphics.setColor(color);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontId));
        graphics.drawString(text, x, y, anchor);
    }

    public void drawFrame(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            fillRoundRect(0x302018, x, y, width, height, 10, 10);
        }
        graphics.setColor(0xd6b85c);
        graphics.drawRoundRect(x, y, width - 1, height - 1, 10, 10);
    }

    public void fillRoundRect(int color, int x, int y, int width, int height, int arcWidth, int arcHeight) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /** A message box in the middle of the screen. */
    public void showMessage(String text) {
        drawFrame(20, 130, 200, 60, true);
        textRenderer.drawString(text, 120, 152, 2, 1, 0, 0xffffff, true);
    }

    /** Three save slots with the leader's level, or empty. */
    public void drawSaveSlots(int x, int y) {
        drawFrame(x, y, 176, 204, true);
        for (int i = 0; i < saveSlots.length; i++) {
            fillRoundRect(i == selectedIndex ? 0x8a6d2b : 0x4a3a20, x + 10, y + 20 + i * 56, 156, 44, 8, 8);
            textRenderer.drawString(saveSlots[i] < 0 ? texts[21][36] : texts[21][37] + saveSlots[i], x + 88, y + 34 + i * 56, 2, 1, 0, 0xffffff, true);
        }
    }

    /** The two sound choices, on and off, with the cursor on the selected one. */
    public void drawSoundChoices(int x, int y, byte selected) {
        drawFrame(x, y + 60, 176, 84, true);
        for (int i = 0; i < 2; i++) {
            textRenderer.drawString(texts[21][26 + i], x + 88, y + 76 + i * 28, 2, 1, 0, i == selected ? 0xffcc33 : 0xffffff, true);
        }
    }

    /** The page of text laid out in slot page: a help page, or an entry's details. */
    public void drawTextPage(int x, int y, byte page) {
        drawFrame(x, y, 176, 204, true);
        drawSlot(page, x + 12, y + 16, 0xffffff);
    }

    /** The line over the soft key labels. */
    public void drawFooter() {
        graphics.setColor(0xd6b85c);
        graphics.drawLine(4, 292, 236, 292);
    }

    public static void fillScreen(boolean opaque, int color, int x, int y, int width, int height) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    public void drawGradient(int x, int y, int width, int height, int fromColor, int toColor, Image image, int anchor) {
        for (int i = 0; i < height; i += 4) {
            graphics.setColor(mix(fromColor, toColor, i, height));
            graphics.fillRect(x, y + i, width, 4);
        }
        if (image != null) {
            graphics.drawImage(image, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** The colour step of count between two colours. */
    public static int mix(int from, int to, int step, int count) {
        int c = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (from >> shift) & 0xff;
            int b = (to >> shift) & 0xff;
            c |= (a + (b - a) * step / count) << shift;
        }
        return c;
    }

    public static void drawButton(String label, int style, int color, int x, int y, int anchor) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, GameData.buttonWidth, GameData.buttonHeight, 8, 8);
        textRenderer.drawString(label, x + GameData.buttonWidth / 2, y + (GameData.buttonHeight - 16) / 2, 2, 1, 0, 0xffffff, true);
    }
}
