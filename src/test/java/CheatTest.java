import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    private static void type(int... keys) {
        for (int key : keys) {
            Host.hold(key, 60);
            Host.pause(40);
        }
    }

    /** Flies into the left bank; returns the lives it cost. */
    private static int crash() {
        Host.await("flashing over", () -> !GameCanvas.flashing);
        int lives = GameCanvas.lives;
        Host.game.keyPressed(52);
        Host.await("the left bank", () -> GameCanvas.dying);
        Host.game.keyReleased(52);
        return lives - GameCanvas.lives;
    }

    @Test
    public void theCodeSparesLivesAndAWrongKeyAfterAMatchEndsIt() {
        Host.newGame();
        type(42, 50, 53, 42, 50, 49, 48, 51);
        assertFalse(GameCanvas.cheatUnlocked);
        assertEquals(1, crash());

        // A new canvas, after Exit and a new start, listens for the code again.
        Host.toMainMenu();
        Host.choose(5);
        Host.restart();
        Host.newGame();
        type(42, 50, 49, 48, 51);
        assertTrue(GameCanvas.cheatUnlocked);
        assertEquals(0, crash());
    }
}
