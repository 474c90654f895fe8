/*
 * Plays short WAV effects through four MIDP Players, which load creates and prefetches once and
 * keeps in static state. Callers queue one effect index with setPending and fire it later with
 * playPending. stopAll and reset clear the queue and stop any started Player. Playback and
 * stopping do nothing until every Player has been created and soundsLoaded is set.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

	private static final String[] soundPaths = {
		"/sound/turn.wav",
		"/sound/boom1.wav",
		"/sound/missile.wav",
		"/sound/hit.wav"};

	private static SoundManager instance = new SoundManager();
	private static Player[] players;

	private static int pendingSound;
	private static boolean soundsLoaded;

    public SoundManager () {
	instance = this;
    }

	/**
	 * A non-null players array makes later calls skip creation. If any Player fails to load,
	 * soundsLoaded stays false.
	 */
	public static final void load(boolean force) {
		if (players == null) {
			players = new Player[soundPaths.length];
			try {
				Player p;
				for (int i = 0; i < soundPaths.length; i++) {
					p = players[i] = Manager.createPlayer(instance.getClass().getResourceAsStream(soundPaths[i]), "audio/x-wav");
					p.realize();
					p.prefetch();
				}
				soundsLoaded = true;
			} catch (Exception e) {e.printStackTrace();}
		}
		pendingSound = -1;
	}

	public static final void stopAll() {
		pendingSound = -1;
		if (soundsLoaded)
			for (int i = 0; i < soundPaths.length; i++) {
				if (players[i].getState() == Player.STARTED) {
					try {
							players[i].stop();
					} catch (Exception e) {e.printStackTrace();}
				}
			}
	}

	public static final void reset() {
		stopAll();
	}

	public static final void setPending(int sound, int volume) {
		pendingSound = sound;
	}

	public static final void playPending() {
		if (pendingSound >= 0 && pendingSound < soundPaths.length) {
			if (soundsLoaded) {
				boolean stateNotCritical = true;
				// Drops the queued effect while any Player is still STARTED, so effects never
				// overlap.
				for (int i = 0; i < 4; i++) {
					if (players[i].getState() == Player.STARTED) {
						stateNotCritical = false;
						break;
					}
				}
				if (stateNotCritical) {
					try {
							players[pendingSound].start();
					} catch (Exception e) {e.printStackTrace();}
				}
				pendingSound = -1;
			}
		}
	}

}
