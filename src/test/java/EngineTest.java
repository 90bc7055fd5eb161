/*
 * Checks GameBase's key buffering by calling the hidden canvas's key callbacks and commitKeys by
 * hand. It also checks its record store with a large write, a short overwrite and a delete. Both
 * tests share one game started to the main menu with sound off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameBase's key buffering and record store, on the running game while its canvas is hidden. */
public class EngineTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.startToMenu(false);
	}

	@Test
	public void keysAreSeenForOneFrameOrWhileHeldAndSoftKeysGiveWayToOthers() throws Exception {
		MainGameCanvas canvas = Game.canvas;
		Display display = Display.getDisplay(canvas.getMIDlet());
		// Hidden, the engine runs no frames, so this test alone commits the keys.
		display.setCurrent(new Form(""));
		Thread.sleep(500);
		assertFalse(canvas.isShown());

		// A key pressed and released before any commit is still seen by that commit, and is gone
		// after the next one.
		canvas.keyPressed(Game.OK);
		canvas.keyReleased(Game.OK);
		canvas.commitKeys();
		assertTrue(canvas.isKeyDown((byte) 8));
		assertTrue(canvas.wasAnyKeyPressed());
		canvas.commitKeys();
		assertFalse(canvas.isKeyDown((byte) 8));
		assertFalse(canvas.hasKeyEvent());

		canvas.keyPressed(Game.DOWN);
		canvas.commitKeys();
		canvas.commitKeys();
		assertTrue(canvas.isKeyDown((byte) 6));
		// clearKeys drops DOWN even though it is still held; the key is only released after the
		// check.
		canvas.clearKeys();
		canvas.commitKeys();
		assertFalse(canvas.isKeyDown((byte) 6));
		canvas.keyReleased(Game.DOWN);

		// With '5' and the left soft key held together, only '5' shows; the soft key shows once it
		// is pressed alone.
		canvas.keyPressed('5');
		canvas.keyPressed(Game.LEFT_SOFT);
		canvas.commitKeys();
		assertTrue(canvas.isKeyDown((byte) 21));
		assertFalse(canvas.isKeyDown((byte) 27));
		canvas.keyReleased('5');
		canvas.keyReleased(Game.LEFT_SOFT);
		canvas.keyPressed(Game.LEFT_SOFT);
		canvas.commitKeys();
		assertTrue(canvas.isKeyDown((byte) 27));
		display.setCurrent(canvas);
	}

	@Test
	public void recordStoresRoundTripInChunksAndAreDeletedWithNull() throws Exception {
		MainGameCanvas canvas = Game.canvas;
		// A million bytes whose values change from byte to byte, so data read back in the wrong
		// order would not compare equal.
		byte[] data = new byte[1000000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		assertTrue(canvas.writeStore(77, data));
		assertArrayEquals(data, canvas.readStore(77));
		// The two-byte write must replace the large one wholly, with none of its tail left behind.
		assertTrue(canvas.writeStore(77, new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2 }, canvas.readStore(77));
		assertTrue(canvas.writeStore(77, null));
		assertNull(canvas.readStore(77));
	}
}
