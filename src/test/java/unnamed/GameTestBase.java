package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Boots the emulator once, starts the game and drives it tick by tick with key codes. */
public abstract class GameTestBase {
    static boolean emulator;
    protected Host host;

    /** The game's MIDlet, noting when it is destroyed. */
    static class Host extends DisplayHost {
        boolean destroyed;

        protected void destroyApp(boolean unconditional) {
            destroyed = true;
            super.destroyApp(unconditional);
        }
    }
    protected Image frame = null;

    static synchronized void emulator() throws Exception {
        if (emulator) {
            return;
        }
        emulator = true;
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return GameTestBase.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(ctx, GameTestBase.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        DeviceFactory.setDevice(device);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
    }

    /** A fresh game on the logos, its loop not running: the test ticks it. What a game leaves in statics is cleared as a new program run has it. */
    protected void boot() throws Exception {
        emulator();
        host = new Host();
        MIDletBridge.setCurrentMIDlet(host);
        host.startApp();
        host.canvas.stop();
        host.saves.reset();
        BattleScreen.commandIndex = 0;
        BattleScreen.scriptFinished = false;
        BattleScreen.runningEvent = -1;
        Thread.sleep(120);
        frame = Image.createImage(240, 320);
    }

    protected void tick(int n) {
        for (int i = 0; i < n; i++) {
            host.canvas.step();
            host.canvas.paint(frame.getGraphics());
        }
    }

    protected void press(int key) {
        host.canvas.keyPressed(key);
        tick(1);
        host.canvas.keyReleased(key);
        tick(1);
    }

    /** Holds a key for some ticks, then lets it go. */
    protected void hold(int key, int ticks) {
        host.canvas.keyPressed(key);
        tick(ticks);
        host.canvas.keyReleased(key);
        tick(1);
    }

    /** The ring menu, turned left three tabs to "home", and fire. */
    protected void openHomeTab() {
        press(-7);
        tick(8);
        press(-3);
        press(-3);
        press(-3);
        press(-5);
    }

    protected GameBase current() {
        return DisplayHost.current;
    }

    /** Ticks until the screen and its state are reached, at most limit ticks. */
    protected boolean reach(GameBase screen, int state, int limit) {
        for (int i = 0; i < limit; i++) {
            if (current() == screen && screen.state == state) {
                return true;
            }
            tick(1);
        }
        return current() == screen && screen.state == state;
    }

    /** Start, sound on, the title menu. */
    protected void toTitle() throws Exception {
        boot();
        reach(host.title, 6, 200);
        press(-5);
        reach(host.title, 1, 100);
    }

    /** A new game begun behind the handset check: the test sets hasSave itself. */
    protected void newGame() throws Exception {
        toTitle();
        host.title.hasSave = true;
        press(-5);
        reach(host.field, 0, 100);
    }

    /** Ticks, answering dialogs with fire, until the field is back. */
    protected void settle() {
        for (int i = 0; i < 400 && !(current() == host.field && host.field.state == 0); i++) {
            int s = current().state;
            if (current() == host.field && (s == 5 || s == 67 || s == 68)) {
                press(-5);
            } else {
                tick(1);
            }
        }
    }

    /** From the new game's start, up and left to the elder, and talk. */
    protected void walkToElder() {
        hold(-1, 23);
        hold(-3, 15);
        press(-1);
        press(-6);
    }

    /** The elder's gifts, a second member and the field's features. */
    protected void talkToElder() {
        walkToElder();
        settle();
    }

    protected int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
