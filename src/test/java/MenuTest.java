/*
 * Drives the menus and forms as a player would, through Host. choose selects a list entry and
 * sends the select command, and softKey finds a command by its label. The states seen here are 1
 * for the main menu, 4 for a form and 5 for the in-game menu. The tests cover pausing and resuming
 * play, the high score note, the sound setting and its return path, and the help and about texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menus and forms, driven through their lists and soft keys. */
public class MenuTest {
    @Test
    public void poundOpensTheInGameMenuContinueResumesAndMainMenuLeaves() {
        Host.newGame();
        // The player presses # on the canvas; its release goes to the menu that replaced it.
        Host.game.keyPressed(35);
        Host.await("the in-game menu", () -> Host.db.menuState == 5 && Host.shown() == Host.db.menuList);
        assertEquals("Continue", Host.db.menuList.getString(0));
        assertEquals("Main menu", Host.db.menuList.getString(5));
        Host.choose(0);
        // scrollY falls while the map scrolls, so a smaller value 300 ms later shows that play
        // resumed.
        int scrollY = TileMap.scrollY;
        Host.pause(300);
        assertTrue("stays in play", Host.shown() == Host.game);
        assertTrue("play goes on", TileMap.scrollY < scrollY);
        Host.hold(35, 100);
        Host.await("the in-game menu again", () -> Host.db.menuState == 5 && Host.shown() == Host.db.menuList);
        Host.choose(5);
        // Main menu clears inGame at once, before the main menu is shown.
        assertFalse(Host.game.inGame);
        Host.await("the main menu", Host::atMainMenu);
    }

    @Test
    public void highScoreFormShowsTheSavedBestAndTheNewBestNoteOnce() {
        Host.toMainMenu();
        // The score and the new-best flag are set directly, so the form shows both items the first
        // time.
        DB.score = 120;
        Host.db.newBestScore = true;
        Host.choose(1);
        assertEquals("High score", Host.db.form.getTitle());
        assertEquals("High score: 120\n", Host.formText(0));
        assertEquals("New best score!", Host.formText(1));
        Host.softKey("OK");
        Host.await("the main menu", Host::atMainMenu);
        Host.choose(1);
        // After OK the note is gone and only the score item is left.
        assertEquals(1, Host.db.form.size());
    }

    @Test
    public void settingsToggleSoundAndOkReturnsToTheMenuThatOpenedIt() {
        Host.toMainMenu();
        Host.choose(2);
        assertEquals("Settings", Host.db.menuList.getTitle());
        assertEquals("Sound: on", Host.db.menuList.getString(0));
        Host.choose(0);
        // flags[0] holds the sound setting, and entry 0 toggles it and its label.
        assertFalse(GameCanvas.flags[0]);
        assertEquals("Sound: off", Host.db.menuList.getString(0));
        Host.choose(0);
        assertTrue(GameCanvas.flags[0]);
        assertEquals("Sound: on", Host.db.menuList.getString(0));
        Host.softKey("OK");
        Host.await("the main menu", Host::atMainMenu);

        Host.newGame();
        Host.hold(35, 100);
        Host.await("the in-game menu", () -> Host.db.menuState == 5);
        Host.choose(2);
        Host.softKey("OK");
        // Settings opened from the in-game menu returns to state 5, not to the main menu.
        assertEquals("back in the in-game menu", 5, Host.db.menuState);
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        Host.toMainMenu();
        Host.choose(3);
        assertEquals("Help", Host.db.form.getTitle());
        assertTrue(Host.formText(0).contains("5 cannon"));
        Host.softKey("OK");
        Host.choose(4);
        assertEquals("About", Host.db.form.getTitle());
        assertTrue(Host.formText(0).startsWith("A vertical-scrolling shooter."));
        Host.softKey("OK");
        Host.await("the main menu", Host::atMainMenu);
    }
}
