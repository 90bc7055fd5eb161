import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class TreasureHuntTest {
	/**
	 * Shared by both tests, which may run in either order in one JVM.
	 */
	static MainGameCanvas canvas;

	/** From the main menu through how to play, character choice and loading to tutorial page 0. */
	void startHunt() throws Exception {
		if (canvas == null)
			canvas = Game.startToMenu(false);
		else { // the other test of this JVM left a score screen: Menu (and Yes to quit the run)
			Game.frames(8);
			Game.press(Game.RIGHT_SOFT);
			if (MainGameCanvas.state == 20)
				Game.press(Game.LEFT_SOFT);
			Game.waitFor(4);
		}
		MainGameCanvas.random = new Random(1); // a seed whose objects overlapped when only the last one was avoided
		Game.playLevel(0, 0);
	}

	/**
	 * A fingerprint of all that a tap can change, so tap sees when the game took the key.
	 */
	int glass() {
		return Arrays.hashCode(new int[] { MainGameCanvas.cursorX, MainGameCanvas.cursorY, MainGameCanvas.sceneX,
				MainGameCanvas.sceneY, canvas.selectedObject, canvas.wrongMoves });
	}

	/** A press shorter than a frame (the glass moves one step), then waits until the game took it. */
	void tap(int keyCode) throws Exception {
		int before = glass();
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// Gives up after one second if nothing changed.
		for (int i = 0; i < 40 && glass() == before; i++)
			Thread.sleep(25);
	}

	/** Steers the glass's point in the scene (as updateTreasureInput tests it) onto x, y. */
	void steer(int x, int y) throws Exception {
		for (int i = 0; i < 200; i++) {
			// The point tested lies 10 pixels right of and below the cursor, in scene coordinates.
			int dx = x - (MainGameCanvas.cursorX - MainGameCanvas.sceneX + 10);
			int dy = y - (MainGameCanvas.cursorY - MainGameCanvas.sceneY + 10);
			// Stops within 5 pixels on both axes, or after 200 taps.
			if (dx > 5 || dx < -5)
				tap(dx > 0 ? Game.RIGHT : Game.LEFT);
			else if (dy > 5 || dy < -5)
				tap(dy > 0 ? 56 : 50); // 8 and 2 move the glass too
			else
				break;
		}
	}

	void steerToSlot(int slot) throws Exception {
		short[] at = GameData.objectPositions[canvas.placedObjects[slot][0]][canvas.placedObjects[slot][1]];
		steer(at[0] + 8, at[1] + 8);
	}

	@Test
	public void findingTheNineObjectsWinsWithTheScoreOfTimeHourglassAndMisses() throws Exception {
		startHunt();
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, MainGameCanvas.tutorialPage);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, MainGameCanvas.tutorialPage);
		// Slot 0 holds object 24, the hourglass; no two of the ten slots may overlap.
		assertEquals(24, canvas.placedObjects[0][0]);
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < i; j++) {
				short[] a = GameData.objectPositions[canvas.placedObjects[i][0]][canvas.placedObjects[i][1]];
				short[] b = GameData.objectPositions[canvas.placedObjects[j][0]][canvas.placedObjects[j][1]];
				Image ia = MainGameCanvas.objectImages[canvas.placedObjects[i][0]], ib = MainGameCanvas.objectImages[canvas.placedObjects[j][0]];
				assertFalse(canvas.rectsOverlap(a[0], a[1], ia.getWidth(), ia.getHeight(), b[0], b[1], ib.getWidth(), ib.getHeight()));
			}

		// No object lies above y 23 of the scene.
		steer(130, 15);
		int before = canvas.timeLeft;
		tap(53); // 5 is OK
		assertEquals(1, canvas.wrongMoves);
		// At least 10 seconds off, since the clock may also tick during the tap.
		assertTrue(canvas.timeLeft <= before - 10);

		steerToSlot(0);
		before = canvas.timeLeft;
		tap(Game.OK);
		assertTrue(MainGameCanvas.hourglassFound);
		// 9, not 10: a second may tick away during the tap.
		assertTrue(canvas.timeLeft >= before + 9);

		for (int i = 1; i < 10; i++) {
			steerToSlot(i);
			tap(Game.OK);
		}
		assertEquals(9, canvas.correctMoves);
		Game.waitFor(23);
		Game.frames(3); // enterState sets the score after the state
		assertEquals(1, canvas.result);
		assertEquals(1, canvas.wrongMoves);
		// With 50 seconds left: 900 + 5000 + 1000 - 100 = 6800.
		assertEquals(900 + 100 * canvas.timeLeft + 1000 - 100, MainGameCanvas.treasureScore);
		assertEquals(14, MainGameCanvas.leftSoftKey);

		// The score lines' formulas and values are drawn right-aligned at x 180 and 220.
		Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[70 * 96];
		// A 70 x 96 block from x 155, y 80, holding both right edges.
		screen.getRGB(rgb, 0, 70, 155, 80, 70, 96);
		int white = 0;
		for (int c : rgb)
			white += (c & 0xffffff) == 0xffffff ? 1 : 0;
		assertTrue(white > 100);
	}

	@Test
	public void theClockReachingZeroEndsInTimeUp() throws Exception {
		startHunt();
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, MainGameCanvas.tutorialPage);
		canvas.timeLeft = 2; // shortens the wait for the clock
		Game.waitFor(23);
		Game.frames(3);
		assertEquals(2, canvas.result);
		assertEquals(0, canvas.timeLeft);
		assertEquals(0, MainGameCanvas.leftSoftKey);
	}
}
