/*
 * Plays real games in the emulator's game loop, each starting with Host.newGame. Keys are sent
 * through keyPressed, keyReleased or Host.hold, and results are awaited on the shared static
 * state: scrollY, playerX, fuel, lives, score and ammo. Where a test needs its own scene, freeze
 * stops the loop, clearWaves empties the waves and holds back the next record, waves.spawn places
 * sprites, and thaw lets play go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play, each case from a new game started in the main menu. */
public class PlayTest {
    @Test
    public void newGameScrollsStageOneAndItsWavesMoveDownWithTheMap() {
        Host.newGame();
        int scrollY = TileMap.scrollY;
        WaveManager waves = Host.game.waves;
        Host.await("the first wave", () -> waves.count > 0);
        // kinds[0] is the slot of the first listed sprite, and states and ys are read by slot.
        int slot = waves.kinds[0];
        int y = waves.ys[slot];
        Host.pause(300);
        assertEquals("the fuel depot that opens stage 1", 4, waves.states[slot]);
        // scrollY falls while the sprites' ys grow, so the waves move down the screen with the
        // map.
        assertTrue("the map scrolls", TileMap.scrollY < scrollY - 10);
        assertTrue("the wave moves with it", waves.ys[slot] > y + 10);
    }

    @Test
    public void keysMoveThePlaneAndRaiseTheTicksPerFrame() {
        Host.newGame();
        short x = GameCanvas.playerX;
        Host.hold(54, 200);
        assertTrue("6 moves right", GameCanvas.playerX > x);
        x = GameCanvas.playerX;
        Host.hold(52, 200);
        assertTrue("4 moves left", GameCanvas.playerX < x);
        Host.game.keyPressed(50);
        // Holding 2 raises ticksPerFrame to 2. After release it falls back to 1, and at least 30
        // pixels have scrolled in between.
        Host.await("2 speeds up", () -> Host.game.ticksPerFrame == 2);
        Host.game.keyReleased(50);
        int scrollY = TileMap.scrollY;
        Host.await("20 frames later, back to one tick a frame", () -> Host.game.ticksPerFrame == 1);
        assertTrue(scrollY - TileMap.scrollY >= 2 * 15);
    }

    @Test
    public void cannonAndBombSpendAmmoAndAHitScores() {
        Host.newGame();
        Host.freeze();
        Host.clearWaves();
        // A ship (15 points, 2 hit points) right above the plane.
        Host.game.waves.spawn((byte) 8, (byte) 0, (byte) 2, (short) (GameCanvas.playerX - 4), (short) 90, (byte) 0);
        Host.thaw();
        Host.game.keyPressed(53);
        Host.await("a cannon pair", () -> GameCanvas.ammoCount[1] < 60);
        Host.game.keyReleased(53);
        // One press fires one pair: 60 becomes 58.
        assertEquals(58, GameCanvas.ammoCount[1]);
        Host.await("the ship is shot", () -> GameCanvas.score > 0);
        assertEquals(15, GameCanvas.score);
        Host.game.keyPressed(48);
        Host.await("a bomb", () -> GameCanvas.ammoCount[0] < 4);
        Host.game.keyReleased(48);
        assertEquals(3, GameCanvas.ammoCount[0]);
    }

    @Test
    public void fuelFallsAndDepotsRefuelAndReload() {
        Host.newGame();
        // Waiting for fuel to drop and for the flashing to end means the depot contact later
        // counts as a refuel.
        Host.await("fuel used", () -> GameCanvas.fuel < 24);
        Host.await("flashing over", () -> !GameCanvas.flashing);
        Host.freeze();
        Host.clearWaves();
        GameCanvas.fuel = 10;
        GameCanvas.ammoCount[1] = 40;
        // Types 4 and 5 placed at playerX + 4, y 140, in the plane's path; the test expects fuel
        // and cannon rounds to rise while lives stay at 3.
        Host.game.waves.spawn((byte) 4, (byte) 0, (byte) 2, (short) (GameCanvas.playerX + 4), (short) 140, (byte) 0);
        Host.game.waves.spawn((byte) 5, (byte) 0, (byte) 2, (short) (GameCanvas.playerX + 4), (short) 140, (byte) 0);
        Host.thaw();
        Host.await("refuelled", () -> GameCanvas.fuel > 10);
        Host.await("reloaded", () -> GameCanvas.ammoCount[1] > 40);
        assertEquals("not by a new life", 3, GameCanvas.lives);
    }

    @Test
    public void aBankCostsALifeAndTheLastLeadsToTheHighScoreForm() {
        Host.newGame();
        Host.await("flashing over", () -> !GameCanvas.flashing);
        Host.freeze();
        Host.clearWaves();
        Host.thaw();
        Host.game.keyPressed(52);
        Host.await("the left bank", () -> GameCanvas.dying);
        Host.game.keyReleased(52);
        // The crash costs a life while fuel is left, so the bank, not an empty tank, caused it.
        assertTrue("not out of fuel", GameCanvas.fuel > 0);
        assertEquals(2, GameCanvas.lives);
        Host.await("respawned", () -> !GameCanvas.dying && Host.game.choccieTex.visible == 1);
        // Still on the bank: once flashing ends it crashes again, now with no lives to spare.
        GameCanvas.lives = 1;
        GameCanvas.score = 500;
        Host.await("game over", () -> Host.game.gameOver);
        Host.await("the end screen", () -> Host.game.pauseTimer == 127);
        Host.pause(1500);
        // pauseTimer 127 is the end screen, and it stays up after 1.5 s until a key is pressed.
        assertTrue("it waits for a key", Host.shown() == Host.game && Host.game.pauseTimer == 127);
        Host.hold(53, 100);
        Host.await("the high score form", () -> Host.db.menuState == 4 && Host.shown() == Host.db.form);
        assertEquals(500, DB.score);
        assertEquals("High score: 500\n", Host.formText(0));
        assertEquals("New best score!", Host.formText(1));
    }

    @Test
    public void clearedStagesLeadOnWithALifeMoreAndEndWithTheBonus() {
        Host.newGame();
        Host.await("the first wave", () -> Host.game.waves.count > 0);
        Host.freeze();
        // waveActive 0 marks the script as ended, so the last removal in clearWaves starts the
        // bonus round.
        Host.game.waves.waveActive = 0;
        Host.clearWaves();
        Host.thaw();
        assertTrue(GameCanvas.bonusRound);
        Host.Recorder screen = new Host.Recorder();
        Host.game.paint(screen);
        // "Stage 1" and "complete" are drawn as two strings.
        assertTrue(screen.text.toString(), screen.text.toString().contains("Stage 1|complete|"));
        Host.await("stage 2", () -> GameCanvas.stage == 2);
        // Clearing stage 1 adds a life: 3 becomes 4.
        assertEquals(4, GameCanvas.lives);

        Host.await("its first wave", () -> Host.game.waves.count > 0);
        Host.freeze();
        // Stage set to 3 makes this clear the last stage; the bonus is 50 per life, so 4 lives
        // give 200.
        GameCanvas.stage = 3;
        Host.game.waves.waveActive = 0;
        Host.clearWaves();
        int score = GameCanvas.score;
        Host.thaw();
        Host.await("the end of stage 3", () -> !Host.game.inGame);
        assertEquals(score + 50 * 4, GameCanvas.score);
        Host.await("the end screen", () -> Host.game.pauseTimer == 127);
        Host.hold(53, 100);
        Host.await("the end screen over", () -> Host.shown() != Host.game);
    }
}
