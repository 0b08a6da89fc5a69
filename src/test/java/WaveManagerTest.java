/*
 * Tests WaveManager on an instance of its own next to the idle title screen. Sprites occupy slots:
 * kinds lists the slot indices of the count live sprites in order, and states, xs, ys and counters
 * are read by slot, with states holding the type. readWave reads script bytes at cursor: a sprite
 * count, five bytes per sprite, then the wait stored in waitTicks. The tests cover script loading,
 * full slots, priority order, leaders and followers, hits, area damage, explosions and the bonus
 * round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaveManagerTest {
    /** A wave manager as resetGame sets it up for stage 1, beside the idle title screen. */
    private static WaveManager waves() {
        Host.toMainMenu();
        GameCanvas.stage = 1;
        GameCanvas.score = 0;
        WaveManager waves = new WaveManager(Host.game);
        // Loads stage 1's script, "10", as the game does when a stage starts.
        waves.loadScript("10");
        return waves;
    }

    private static void spawn(WaveManager waves, int type, int hp, int x, int y) {
        waves.spawn((byte) type, (byte) 0, (byte) hp, (short) x, (short) y, (byte) 0);
    }

    private static String types(WaveManager waves) {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < waves.count; i++) {
            list.append(waves.states[waves.kinds[i]]).append(' ');
        }
        return list.toString().trim();
    }

    @Test
    public void loadScriptSkipsTheRecordsOfTheFirst64Ticks() {
        WaveManager waves = waves();
        // Stage 1 opens with records at 20 and 45 ticks, then the fuel depot at 80.
        assertEquals(80 - 64 + 16, waves.waitTicks);
        waves.readWave();
        assertEquals("4", types(waves));
        assertEquals(80, waves.xs[waves.kinds[0]]);
    }

    @Test
    public void withEverySlotTakenNewSpritesAreDroppedAndTheirRecordsSkipped() {
        WaveManager waves = waves();
        // Every slot is filled with type 12, so the type 4 spawned next has no slot.
        for (int i = 0; i < waves.capacity; i++) {
            spawn(waves, 12, 1, 10, 10);
        }
        spawn(waves, 4, 1, 10, 10);
        // One type-4 sprite, then a wait of 9: the sprite is dropped, but the wait is still read.
        waves.script = new byte[] {1, 4, 0, 2, 80, 0, 9};
        waves.cursor = 0;
        waves.readWave();
        assertFalse(types(waves).contains("4"));
        assertEquals(waves.capacity, waves.count);
        assertEquals("the wait after the record", 9, waves.waitTicks);
    }

    @Test
    public void spritesAreListedByPriorityNewOnesUnderTheirEquals() {
        WaveManager waves = waves();
        spawn(waves, 0, 1, 10, 10);
        spawn(waves, 12, 1, 10, 10);
        spawn(waves, 4, 1, 10, 10);
        spawn(waves, 5, 1, 10, 10);
        // Spawned as 0, 12, 4, 5 and listed as 5, 4, 12, 0: a higher priority comes first, and a
        // new sprite goes under sprites of equal priority.
        assertEquals("5 4 12 0", types(waves));
    }

    @Test
    public void followersOverADeadLeaderAreNotSpawned() {
        WaveManager waves = waves();
        // A leader with a follower in its column: both come in.
        waves.script = new byte[] {2, 6, 0, 30, 60, 0, 10, 5, 4, 70, 0, 9};
        waves.cursor = 0;
        waves.readWave();
        assertEquals("6 10", types(waves));
        waves.update();
        // update copies the leader's x of 60 into leaderX.
        assertEquals("update follows the leader", 60, waves.leaderX);
        // The leader shot down takes its follower with it.
        waves.remove(0);
        waves.damageArea(60, 0, 56, 32);
        assertFalse(waves.leaderAlive);
        // Now a follower in its column stays out; one clear of it still comes.
        waves.script = new byte[] {2, 10, 5, 4, 70, 0, 13, 6, 4, 1, 0, 0};
        waves.cursor = 0;
        waves.readWave();
        String now = types(waves);
        assertFalse(now, now.contains("10"));
        assertTrue(now, now.contains("13"));
        assertEquals("a zero wait ends the script", 0, waves.waveActive);
    }

    @Test
    public void shotsPassTrapMode1HitMode0AndTurnAMode2LeaderIntoItsWreck() {
        WaveManager waves = waves();
        spawn(waves, 7, 1, 50, 50);
        spawn(waves, 12, 2, 60, 50);
        assertEquals("7 12", types(waves));
        // A shot at (64, 60) removes the type 12 for 10 points, and a second shot at the same spot
        // hits nothing.
        assertTrue(waves.hit((short) 64, (short) 60, (short) 2, 0));
        assertEquals(10, GameCanvas.score);
        assertFalse(types(waves).contains("12"));
        assertFalse("the wreck lets shots pass", waves.hit((short) 64, (short) 60, (short) 2, 0));

        spawn(waves, 6, 4, 60, 100);
        waves.leaderAlive = true;
        // The type-6 leader has 4 hit points and takes 2 per shot, so it stays after the first
        // hit. The second hit removes it, adds 35, clears leaderAlive and sets spawnTimer to 20.
        assertTrue(waves.hit((short) 70, (short) 110, (short) 2, 0));
        assertTrue(types(waves).contains("6"));
        assertTrue(waves.hit((short) 70, (short) 110, (short) 2, 0));
        assertFalse(types(waves).contains("6"));
        assertEquals(10 + 35, GameCanvas.score);
        assertFalse(waves.leaderAlive);
        assertEquals(20, waves.spawnTimer);
    }

    @Test
    public void damageAreaDestroysTypes10And11InsideAndStopsThoseLeftOfIt() {
        WaveManager waves = waves();
        spawn(waves, 10, 4, 70, 55);
        spawn(waves, 11, 4, 20, 55);
        spawn(waves, 12, 4, 80, 55);
        int left = waves.kinds[1];
        // The area starts at x 60. The type 10 at x 70 is inside and destroyed for 15, the type 11
        // at x 20 lies to its left and stays with its counter set to 1, and spawnX becomes 60 +
        // (56 - 32) / 2 = 72.
        waves.damageArea(60, 50, 56, 32);
        assertEquals(15, GameCanvas.score);
        assertFalse(types(waves).contains("10"));
        assertTrue(types(waves).contains("11") && types(waves).contains("12"));
        assertEquals(1, waves.counters[left]);
        assertEquals(60 + (56 - 32) / 2, waves.spawnX);
    }

    @Test
    public void anExplosionLeavesAfterItsLastFrame() {
        WaveManager waves = waves();
        // k: 3 frames of 3 ticks each.
        spawn(waves, 1, 120, 10, 10);
        // Eight updates keep the explosion; the ninth removes it after 3 frames of 3 ticks each.
        for (int tick = 1; tick < 9; tick++) {
            waves.update();
        }
        assertEquals("1", types(waves));
        waves.update();
        assertEquals("", types(waves));
    }

    @Test
    public void theLastRemovalAfterTheScriptStartsTheBonusRound() {
        WaveManager waves = waves();
        GameCanvas.bonusRound = false;
        spawn(waves, 12, 1, 10, 10);
        // While the script is still active, removing the last sprite does not start the bonus
        // round.
        waves.remove(0);
        assertFalse("the script goes on", GameCanvas.bonusRound);
        spawn(waves, 12, 1, 10, 10);
        waves.waveActive = 0;
        // With waveActive 0, the last removal starts the bonus round and sets blinkTimer to 70.
        waves.remove(0);
        assertTrue(GameCanvas.bonusRound);
        assertEquals(70, GameCanvas.blinkTimer);
        // bonusRound is static, so it is cleared for the tests that run after this one in the same
        // JVM.
        GameCanvas.bonusRound = false;
    }
}
