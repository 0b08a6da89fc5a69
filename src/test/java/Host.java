import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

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
        game = GameCanvas.tileMap.game;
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

    static boolean atMainMenu() {
        return db.menuState == 1 && db.menuList != null && shown() == db.menuList;
    }

    /** Waits for the main menu; once loading is over, a test may leave any screen for it. */
    static void toMainMenu() {
        start();
        if (!game.loading && !atMainMenu()) {
            db.showMainMenu();
        }
        await("the main menu", Host::atMainMenu);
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

    /** Presses the soft key that shows this label on the screen DB last showed. */
    static void softKey(String label) {
        Displayable screen = db.menuState == 4 ? db.form : db.menuList;
        try {
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object command : (Vector<?>) commands.invoke(screen)) {
                if (((Command) command).getLabel().equals(label)) {
                    db.commandAction((Command) command, screen);
                    return;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Assert.fail("no soft key " + label);
    }

    /** The text of item i of the shown form. */
    static String formText(int i) {
        return ((StringItem) db.form.get(i)).getText();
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

    /** Frozen: empties the wave list and holds the next record back, so a test sets its own scene. */
    static void clearWaves() {
        WaveManager waves = game.waves;
        while (waves.count > 0) {
            waves.remove(0);
        }
        waves.waitTicks = 100000;
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records what a paint draws: the strings, and each image's clip x and frame. */
    static class Recorder extends Graphics {
        final StringBuilder text = new StringBuilder();
        final StringBuilder frames = new StringBuilder();
        int clipX;

        public void setClip(int x, int y, int width, int height) {
            clipX = x;
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            frames.append(clipX).append(':').append(clipX - x).append(' ');
        }

        public void drawString(String string, int x, int y, int anchor) {
            text.append(string).append('|');
        }

        public void setColor(int red, int green, int blue) {
        }

        public void setFont(Font font) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }
}
