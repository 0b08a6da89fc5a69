/*
 * Calls fireShot and moveShots directly on the game canvas while the main menu keeps its loop
 * idle. The tests fill shotType with 100 for free slots and 0 for taken ones, then check which
 * slots a shot takes, where it starts, the ammo it spends and its cooldown.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The plane's shots, on the game's own canvas while the main menu leaves its loop idle. */
public class GameCanvasTest {
    @Test
    public void shotsTakeFreeSlotsAndAmmoOneAtATime() {
        Host.toMainMenu();
        GameCanvas game = Host.game;
        Arrays.fill(game.shotType, (byte) 100);
        game.shotType[0] = 0;
        GameCanvas.playerX = 76;
        GameCanvas.ammoCount[1] = 60;
        game.fireShot((byte) 1);
        assertEquals("a pair in the next free slots", 1, game.shotType[1]);
        assertEquals(1, game.shotType[2]);
        // A cannon pair starts at playerX + 3 and playerX + 15.
        assertEquals(76 + 3, game.shotX[1]);
        assertEquals(76 + 15, game.shotX[2]);
        // Each shot of the pair costs one round: 60 becomes 58.
        assertEquals(58, GameCanvas.ammoCount[1]);

        Arrays.fill(game.shotType, (byte) 0);
        game.fireShot((byte) 1);
        // Every slot is taken, so nothing is fired and no ammo is spent.
        assertEquals("no free slot, nothing spent", 58, GameCanvas.ammoCount[1]);

        Arrays.fill(game.shotType, (byte) 100);
        GameCanvas.ammoCount[1] = 1;
        game.fireShot((byte) 1);
        // With one round left only the first free slot gets a shot.
        assertEquals("one round: one shot of the pair", 1, game.shotType[0]);
        assertEquals(100, game.shotType[1]);
        assertEquals(0, GameCanvas.ammoCount[1]);
    }

    @Test
    public void aShotBlocksItsTypeForTheReloadTimeAndTheLastArmsTheRefill() {
        Host.toMainMenu();
        GameCanvas game = Host.game;
        Arrays.fill(game.shotType, (byte) 100);
        GameCanvas.ammoCount[0] = 1;
        GameCanvas.ammo[0] = 0;
        game.fireShot((byte) 0);
        // Firing sets a 30-tick cooldown for the bomb type, and 30 calls to moveShots bring it
        // back to 0.
        assertEquals(30, game.cooldown[0]);
        for (int frame = 0; frame < 30; frame++) {
            game.moveShots();
        }
        assertEquals(0, game.cooldown[0]);
        assertEquals(0, GameCanvas.ammoCount[0]);
        // At zero the refill counter is full, so the next depot contact gives a bomb at once.
        assertEquals(GameCanvas.ammoMax[0], GameCanvas.ammo[0]);
    }
}
