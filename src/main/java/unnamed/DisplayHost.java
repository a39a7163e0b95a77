package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: it creates each screen once and starts the title screen on the canvas. */
public class DisplayHost extends MIDlet {
    public static GameBase current;
    private static final Random rng = new Random();

    public LoadingState screens;
    public GameMenu title;
    public BattleScreen field;
    public GameBase combat;
    public Session session = new Session();
    public SaveStore saves = new SaveStore();
    public HostCanvas canvas;
    public Image fadeLayer;
    public String savedPath;
    public Object saveFile;
    public int frame;
    public int lastKey = -1;

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        screens = new LoadingState();
        title = new GameMenu();
        field = new BattleScreen();
        combat = new CombatScreen();
        title.setMidlet(this);
        screens.setMidlet(this);
        fadeLayer = title.loadImage("/l/1.png");
        canvas = new HostCanvas(this);
        synchronized (DisplayHost.class) {
            current = title;
            canvas.enter();
        }
        setScreen(0, 0);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /** Shows the game canvas, full screen. */
    public void setScreen(int screen, int mode) {
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** Drops the keys pressed but not yet handled. */
    public void flush() {
        canvas.flushKeys();
    }

    /**
     * Stand-in for the handset reading behind the title screen's check: it can't be had on this
     * machine, so it refuses on every machine (the value the check rejects).
     */
    public long readChecksum() {
        return 8000000L;
    }

    /** Lines centred in a box of the given width, one after another from y. */
    public void drawDialog(String[] lines, int x, int y, int lineGap, int color, int width, int height, int anchor) {
        int textColor = color == 0 ? 0xffffff : color;
        String[][] wrapped = new String[lines.length][];
        int rows = 0;
        for (int i = 0; i < lines.length; i++) {
            wrapped[i] = GameBase.wrap(lines[i], width);
            rows += wrapped[i].length;
        }
        int top = y + (height - rows * (16 + lineGap)) / 2;
        for (int i = 0; i < lines.length; i++) {
            for (int j = 0; j < wrapped[i].length; j++, top += 16 + lineGap) {
                GameBase.textRenderer.drawString(wrapped[i][j], x + 120, top, 2, 1, 0, textColor, true);
            }
        }
    }

    /** A whole number from min to max, both included. */
    public static int random(int min, int max) {
        return min + (rng.nextInt() >>> 1) % (max - min + 1);
    }

    /** The numbers 1 to count in random order. */
    public static int[] shuffle(int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i + 1;
        }
        for (int i = count - 1; i > 0; i--) {
            int j = random(0, i);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        return order;
    }
}
