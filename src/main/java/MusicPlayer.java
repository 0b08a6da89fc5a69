import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one clip at a time, and a request starts only if its priority beats the playing clip. A
 * zero isWav entry loads /N.mid and the others load /N.wav, where N is the index plus 1.
 */
public class MusicPlayer implements PlayerListener {

	private int trackCount = 6;

	private Player[] players = new Player[trackCount];
	private byte[] priorities = {1, 6, 5, 4, 3, 2};
	private int[] isWav = {0, 1, 1, 1, 1, 1};
	private int activeLevel = 0; //priority of the playing track
	private int pendingLevel = 0; //highest requested priority
	private int activeIndex = -1;
	private int pendingIndex = -1;

	/**
	 * When the playing clip ends or stops, both levels drop to 0 so any request can start. The
	 * late event of a clip that was replaced leaves the levels alone.
	 */
	public synchronized void playerUpdate(Player player, String evt, Object evtdata) {
		if ((evt == PlayerListener.END_OF_MEDIA || evt == PlayerListener.STOPPED) && player == players[activeIndex]) {

			player.deallocate();
			activeLevel = 0;
			pendingLevel = 0;
		}
	}

	public synchronized void stopAll() {

		if (activeLevel != 0 && activeIndex != -1) {

			try {
				players[activeIndex].deallocate();
			} catch (Exception ex) {
			}
			activeLevel = 0;
			pendingLevel = 0;
		}
	}
	//request a track, started by startPending if its priority is higher
	public synchronized void requestTrack(int idx) {
		//higher priority?
		if (priorities[idx] > pendingLevel) {
			// Only the highest request since the last startPending() is kept; on a tie the earlier
			// request stays.
			pendingIndex = idx;
			pendingLevel = priorities[idx];
		}
	}
	//start scheduled track
	public synchronized void startPending() {
		// flags[0] must be set for anything to play. The pending request is cleared either way, so
		// a request that loses is dropped, not queued.
		if (GameCanvas.flags[0] && pendingIndex != -1) {
			try {
				//higher priority?
				if (priorities[pendingIndex] > activeLevel) {
					//stop the previous one
					if (activeLevel != 0) {
						players[activeIndex].deallocate();
					}
					//start the new one
					players[pendingIndex].prefetch();
					players[pendingIndex].start();

					activeIndex = pendingIndex;
					activeLevel = priorities[pendingIndex];
					pendingLevel = activeLevel;
				}
			} catch (Exception ex) {
			}
		}
		//nothing to schedule
		pendingIndex = -1;
		pendingLevel = 0;
	}

	/**
	 * Volume is set to 50 on the 0..100 scale. An exception stops setup of the remaining tracks.
	 */
	MusicPlayer() {
		int i = 0;
		try {
			//create sound clips
			for (i = 0; i < trackCount; i++) {
				//check if midi
				if (isWav[i] == 0) {
					//create
					players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(
							"/" + (i + 1) + ".mid"), "audio/midi");
				} else
					players[i] = Manager.createPlayer(this.getClass().getResourceAsStream("/" + (i + 1) + ".wav"), "audio/x-wav");
				//realize
				players[i].realize();
				//add listener
				players[i].addPlayerListener(this);
				//set volume
				((VolumeControl) players[i].getControl("VolumeControl")).setLevel(50);
			}
		} catch (Exception ex) {
		}
	}
}
