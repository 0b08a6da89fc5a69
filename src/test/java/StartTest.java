/*
 * Checks the start-up path and the saved settings. Start-up reads saved data at once, so with no
 * memory record store the defaults stand: sound on and a score of 0. The splash ends, progress
 * reaches 22 and the main menu lists the shipped strings. Exit stops the game loop and writes the
 * sound flag and best score, and a restart in the same emulator reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashLoadingThenMainMenuWithShippedStrings() {
        // Values other than the defaults, so the assertions after start show that start-up reset
        // them.
        GameCanvas.flags[0] = false;
        DB.score = 7;
        Host.start();
        // Saved data read: the memory store is missing, so the defaults stand.
        assertTrue(GameCanvas.flags[0]);
        assertEquals(0, DB.score);
        Host.toMainMenu();
        assertFalse("splash over", Host.game.showSplash);
        assertEquals("sprites loaded", 22, GameCanvas.progress);
        List menu = Host.db.menuList;
        assertEquals("Menu", menu.getTitle());
        String[] entries = {"New game", "High score", "Settings", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }
    }

    @Test
    public void exitSavesSettingsAndBestScoreAndTheNextStartRestoresThem() {
        Host.toMainMenu();
        GameCanvas.flags[0] = false;
        DB.score = 1234;
        Host.choose(5);
        assertFalse("the game loop ends", GameCanvas.running);
        // Overwritten before restart, so the values checked afterwards must come from the record
        // store.
        GameCanvas.flags[0] = true;
        DB.score = 0;
        Host.restart();
        assertFalse(GameCanvas.flags[0]);
        assertEquals(1234, DB.score);
        Host.toMainMenu();
    }
}
