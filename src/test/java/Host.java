import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts DB the way the host does (MicroEmulator's Headless mode, in-memory record stores) and
 * drives it through its menus and keys. Each test class runs in a JVM of its own.
 */
class Host {
    static DB db;
    static GameCanvas game;

    static void start() {
        if (db == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DB"});
            attach();
        }
    }

    /** Starts DB again in the same emulator, so it finds the record stores the last run left. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() {
        db = (DB) MIDletBridge.getCurrentMIDlet();
        game = GameCanvas.sound.game;
    }

    static Displayable shown() {
        return Display.getDisplay(db).getCurrent();
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(10);
        }
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void toMainMenu() {
        start();
        await("the main menu", () -> db.menuState == 1 && shown() == db.menuList && db.menuList != null);
    }

    /** Picks an entry of the shown list, as the select key does. */
    static void choose(int index) {
        db.menuList.setSelectedIndex(index, true);
        db.commandAction(List.SELECT_COMMAND, db.menuList);
    }

    /** New game from the main menu; returns once stage 1 is loaded and playing. */
    static void newGame() {
        toMainMenu();
        choose(0);
        await("stage 1", () -> game.inGame && GameCanvas.stage == 1 && !game.showProgress);
    }

    static void hold(int key, int ms) {
        game.keyPressed(key);
        pause(ms);
        game.keyReleased(key);
    }

    /** Stops the game loop between frames (it idles while hidden), so a test can set the scene. */
    static void freeze() {
        GameCanvas.hidden = true;
        pause(100);
    }

    static void thaw() {
        GameCanvas.hidden = false;
    }
}
