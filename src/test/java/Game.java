import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Test helper: starts SotyMIDlet in MicroEmulator's headless host, with the record stores kept in
 * files, and drives the running canvas with key presses. Each test class runs in its own JVM, so
 * it gets a freshly started game.
 */
class Game {
	/**
	 * Key codes of the emulated device's soft keys, arrow keys and select key.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5;

	static MainGameCanvas canvas;

	static MainGameCanvas start(int width, int height) throws InterruptedException {
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--resizableDevice",
				String.valueOf(width), String.valueOf(height), "SotyMIDlet" });
		// Waits at most 5 seconds (100 × 50 ms) for the game to exist, and may return null.
		for (int i = 0; i < 100 && GameBase.instance == null; i++)
			Thread.sleep(50);
		canvas = (MainGameCanvas) GameBase.instance;
		return canvas;
	}

	/** Starts the game and answers the sound question, ending on the main menu. */
	static MainGameCanvas startToMenu(boolean sound) throws InterruptedException {
		start(240, 320);
		waitFor(2);
		// The left soft key answers yes to sound and the right soft key answers no.
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor(3);
		press(LEFT_SOFT);
		waitFor(4);
		return canvas;
	}

	/**
	 * From the main menu: Play, How to play, the character (0 or 1), loading, to the first tutorial
	 * page of the level; a level above 0 skips the games before it.
	 */
	static void playLevel(int level, int character) throws InterruptedException {
		waitFor(4);
		press(OK);
		waitFor(6);
		press(LEFT_SOFT);
		waitFor(22);
		if (character == 1)
			press(RIGHT);
		// The level is set before the character is confirmed, so the game loads that level.
		canvas.level = (byte) level;
		press(LEFT_SOFT);
		waitFor(24);
		// State 24 is passed on the way to state 7.
		waitFor(7);
		assertEquals(0, MainGameCanvas.tutorialPage);
	}

	/** Holds a key for two frames, as a player's short press does, and lets a frame see it. */
	static void press(int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		// 170 ms is about two 90 ms frames held down. The 230 ms after the release lets a frame
		// see it.
		Thread.sleep(170);
		canvas.keyReleased(keyCode);
		Thread.sleep(230);
	}

	static void pressAll(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes)
			press(keyCode);
	}

	/** Waits until the game is in the state, failing after 20 seconds. */
	static void waitFor(int state) throws InterruptedException {
		// 400 × 50 ms gives the 20-second limit.
		for (int i = 0; i < 400 && MainGameCanvas.state != state; i++)
			Thread.sleep(50);
		assertEquals(state, MainGameCanvas.state);
	}

	/** Lets the engine run some frames. */
	static void frames(int count) throws InterruptedException {
		// Allows 90 ms per frame.
		Thread.sleep(count * 90L);
	}
}
