package unnamed;

/**
 * For runs by hand under MicroEmulator: starts it, and once the title menu shows, lets a new game
 * begin behind the handset check. Takes Main's arguments; put target/test-classes on the class path:
 * java -cp target/classes:target/test-classes:CP unnamed.TryLauncher --resizableDevice 240 320 ...
 */
public class TryLauncher {
    public static void main(String[] args) throws Exception {
        new Thread() {
            public void run() {
                while (GameBase.app == null || GameBase.app.title == null || GameBase.app.title.state != 1) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                GameBase.app.title.hasSave = true;
            }
        }.start();
        org.microemu.app.Main.main(args);
    }
}
