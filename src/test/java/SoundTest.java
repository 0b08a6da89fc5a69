/*
 * Checks MusicPlayer's track choice, reading its private activeIndex, activeLevel and players
 * through Host.field. The first test uses the game's own player: the title music plays at level 1,
 * and a request for track 1 replaces it and leaves track 0 REALIZED. When that track ends the
 * level falls to 0, and with sound off a request starts nothing. The second test uses a new
 * player, where requestTrack only records a request and startPending acts on it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** MusicPlayer on MicroEmulator's players, over the stand-in sound device in stubs/. */
public class SoundTest {
    private static int active(MusicPlayer music) {
        return (Integer) Host.field(music, "activeIndex");
    }

    private static int level(MusicPlayer music) {
        return (Integer) Host.field(music, "activeLevel");
    }

    private static Player track(MusicPlayer music, int i) {
        return ((Player[]) Host.field(music, "players"))[i];
    }

    @Test
    public void titleMusicPlaysAHigherRequestReplacesItAndSoundOffStartsNothing() {
        Host.start();
        MusicPlayer music = GameCanvas.audio;
        Host.await("the title music", () -> level(music) == 1);
        assertEquals(0, active(music));
        assertEquals(Player.STARTED, track(music, 0).getState());
        music.requestTrack(1);
        Host.await("the explosion", () -> active(music) == 1);
        assertEquals(Player.REALIZED, track(music, 0).getState());
        Host.await("the explosion's end", () -> level(music) == 0);

        Host.toMainMenu();
        Host.choose(2);
        // Entry 0 of Settings turns sound off; the later choose(0) turns it back on.
        Host.choose(0);
        music.requestTrack(1);
        Host.pause(200);
        assertEquals(0, level(music));
        Host.choose(0);
    }

    @Test
    public void requestsRankByPriorityAndTheEndOfATrackFreesItsLevel() {
        Host.start();
        MusicPlayer music = new MusicPlayer();
        music.requestTrack(0);
        music.startPending();
        music.requestTrack(1);
        // Two requests before startPending: the higher one, track 1, wins over track 0.
        music.requestTrack(0);
        music.startPending();
        assertEquals("the lower request lost", 1, active(music));
        // An end-of-media from the replaced track 0 leaves the level at track 1's 6.
        music.playerUpdate(track(music, 0), PlayerListener.END_OF_MEDIA, null);
        assertEquals("the replaced track's late end", 6, level(music));
        music.requestTrack(0);
        music.startPending();
        // A request for track 0 while track 1 plays ranks lower and is ignored.
        assertEquals("lower than the playing track", 1, active(music));
        music.playerUpdate(track(music, 1), PlayerListener.END_OF_MEDIA, null);
        assertEquals(0, level(music));
        music.startPending();
        // The ignored request is not played later, once track 1 has ended and freed the level.
        assertEquals("the lost request was dropped, not queued", 0, level(music));
        music.requestTrack(0);
        music.startPending();
        assertEquals(0, active(music));
        assertEquals(1, level(music));
    }
}
