package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: its thread ticks and renders the current screen and hands it the keys. */
public class HostCanvas extends Canvas implements Runnable {
    private final DisplayHost host;
    private final Vector keys = new Vector();
    private GameBase shown;
    private Thread loop;

    public HostCanvas(DisplayHost host) {
        this.host = host;
        setFullScreenMode(true);
    }

    public void start() {
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One tick (one at a time, as paints are): the update, then the keys, so that what the update asks of the render (a redraw) reaches it after a key; a screen that has just become current enters its param as its state. */
    public void step() {
        synchronized (DisplayHost.class) {
            stepLocked();
        }
    }

    private void stepLocked() {
        enter();
        DisplayHost.current.update();
        enter();
        while (!keys.isEmpty()) {
            int[] key = (int[]) keys.elementAt(0);
            keys.removeElementAt(0);
            if (key[1] == 1) {
                host.lastKey = key[0];
                DisplayHost.current.handleKey(key[0]);
            } else {
                DisplayHost.current.onKeyRelease(key[0]);
            }
            enter();
        }
        host.frame++;
        if (DisplayHost.current == host.field) {
            GameBase.elapsedMs += 50;
        }
    }

    public void enter() {
        GameBase screen = DisplayHost.current;
        if (screen != shown) {
            shown = screen;
            screen.changeState(screen.state, screen.param);
        }
    }

    protected void paint(Graphics g) {
        synchronized (DisplayHost.class) {
            GameBase.graphics = g;
            g.setClip(0, 0, 240, 320);
            if (DisplayHost.current != null) {
                DisplayHost.current.render();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        keys.addElement(new int[] { keyCode, 1 });
    }

    protected void keyReleased(int keyCode) {
        keys.addElement(new int[] { keyCode, 0 });
    }

    /** Drops the keys not yet handled. */
    public void flushKeys() {
        keys.removeAllElements();
    }

    public void setLastKey(int key) {
        host.lastKey = key;
    }
}
