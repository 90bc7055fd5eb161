import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays music tracks, MIDI files stored as resources, on a few channels. A track started by
 * playTrack begins on the engine's next run(), on the engine thread. The engine also stops the
 * players when the game is hidden and shuts them down on exit.
 */
public class SoundPlayerImpl implements SoundControl {
	private int[] trackIds;
	private int[] trackLoops;
	private Player[] players;
	private int[] volumes;
	private int[] pending;
	/** The slot whose track each channel's player plays, or -1. */
	int[] playingSlots;
	private boolean enabled;
	private boolean shutDown;

	public SoundPlayerImpl(GameBase game, int count) {
		trackIds = new int[count];
		trackLoops = new int[count];
		players = new Player[count];
		volumes = new int[count];
		pending = new int[count];
		playingSlots = new int[count];
		for (int i = 0; i < count; i++) {
			// 100 is the top of VolumeControl's 0..100 scale.
			volumes[i] = 100;
			// -1 means nothing is waiting to start and nothing is playing.
			pending[i] = -1;
			playingSlots[i] = -1;
		}
		// Registers with the game, whose engine calls run() to start pending tracks.
		game.taskManager = this;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Disabling also closes the current players and drops pending requests.
		if (!enabled)
			stopAll(-1);
	}

	/** Track slot plays the resource resourceId, repeated loops times (-1: without end). */
	public void setRegion(int slot, int resourceId, int loops, int unused) {
		trackIds[slot] = resourceId;
		trackLoops[slot] = loops;
	}

	public void setPosition(int channel, int offset) {
		try {
			// offset is in milliseconds and setMediaTime takes microseconds. The long keeps
			// offsets past about 35 minutes from overflowing. A player that cannot seek is
			// ignored.
			if (players[channel] != null)
				players[channel].setMediaTime(offset * 1000L);
		} catch (Exception e) {
		}
	}

	/** Sets how often the tracks of later playTrack calls are repeated. */
	public void setLoop(int count) {
		// This overwrites every slot, including the loop counts given to setRegion.
		for (int i = 0; i < trackLoops.length; i++)
			trackLoops[i] = count;
	}

	public void setChannelVolume(int channel, int volume) {
		volumes[channel] = volume;
		applyVolume(channel);
	}

	private void applyVolume(int channel) {
		if (players[channel] != null) {
			VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
			if (control != null)
				control.setLevel(volumes[channel]);
		}
	}

	public synchronized void playTrack(int channel, int slot) {
		// Requests are ignored once disabled or shut down. A newer request for the same channel
		// replaces one that has not started yet.
		if (enabled && !shutDown)
			pending[channel] = slot;
	}

	public synchronized void stopChannel(int channel) {
		pending[channel] = -1;
		playingSlots[channel] = -1;
		if (players[channel] != null) {
			// A closed player cannot be started again, so run() always creates a new one.
			players[channel].close();
			players[channel] = null;
		}
	}

	/** Stops the players of one channel, or of all with -1, keeping them to be started again. */
	public synchronized void pauseAll(int channel) {
		for (int i = 0; i < players.length; i++) {
			if ((channel == -1 || channel == i) && players[i] != null) {
				try {
					players[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	/** Closes the players of one channel, or of all with -1, and drops what was to start. */
	public synchronized void stopAll(int channel) {
		for (int i = 0; i < players.length; i++)
			if (channel == -1 || channel == i)
				stopChannel(i);
	}

	public synchronized void shutdown() {
		stopAll(-1);
		// After the flag is set, playTrack does nothing.
		shutDown = true;
	}

	/** True when no player is left playing. */
	public synchronized boolean isReady() {
		// Players that were only paused count as not playing.
		for (int i = 0; i < players.length; i++)
			if (players[i] != null && players[i].getState() == Player.STARTED)
				return false;
		return true;
	}

	/** Starts the tracks that playTrack asked for. */
	public synchronized void run() {
		for (int i = 0; i < pending.length; i++) {
			if (pending[i] == -1)
				continue;
			int slot = pending[i];
			// This clears pending[i], so each request is served once. It also closes the channel's
			// old player.
			stopChannel(i);
			try {
				players[i] = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader2.loadBytes(trackIds[slot])),
						"audio/midi");
				// setLoopCount and getControl need a realized player. A loop count of 0 is
				// rejected, which leaves the channel silent.
				players[i].realize();
				players[i].setLoopCount(trackLoops[slot]);
				applyVolume(i);
				players[i].start();
				// The slot is recorded only after start succeeds.
				playingSlots[i] = slot;
			} catch (Exception e) {
				// On any failure the channel has no player and playingSlots stays -1.
				players[i] = null;
			}
		}
	}

}
