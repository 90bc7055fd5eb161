/*
 * Walks the main menu and its pages on one game, started with sound off by the first select. The
 * tests run in name order, and each ends back on the menu (state 4), which the next select waits
 * for.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the pages it opens, on one game started for the whole class. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static MainGameCanvas canvas;

	static void select(int item) throws InterruptedException {
		if (canvas == null)
			canvas = Game.startToMenu(false);
		Game.waitFor(4);
		// Only DOWN is pressed, relying on the list wrapping from its last item back to the first.
		while (MainGameCanvas.menuIndex != item)
			Game.press(Game.DOWN);
		Game.press(Game.OK);
	}

	@Test
	public void a_upAndDownWrapOverTheSevenItemsAndSoundToggles() throws Exception {
		select(0);
		Game.waitFor(6);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		Game.press(Game.UP);
		assertEquals(6, MainGameCanvas.menuIndex);
		Game.press(Game.DOWN);
		assertEquals(0, MainGameCanvas.menuIndex);
		// Item 3 toggles sound in place: the game began with sound off, so sound is now on and the
		// menu stays on item 3.
		select(3);
		Game.frames(4);
		assertTrue(MainGameCanvas.soundOn);
		assertEquals(3, MainGameCanvas.menuIndex);
	}

	@Test
	public void b_theGamesPagesFollowEachOtherAndMenuGoesBack() throws Exception {
		select(1);
		Game.waitFor(15);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(26);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(27);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(28);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
	}

	@Test
	public void c_helpScrollsItsTextAndBackReturns() throws Exception {
		select(5);
		Game.waitFor(11);
		Game.frames(3);
		// There are more lines than fit, so DOWN has something to scroll.
		assertTrue(MainGameCanvas.lineCount > MainGameCanvas.visibleLines);
		Game.press(Game.DOWN);
		assertTrue(MainGameCanvas.scrollLine > 0);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		select(4);
		Game.waitFor(12);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
	}

	@Test
	public void d_highScoresResetOnlyOnYesAndAreStored() throws Exception {
		MainGameCanvas.bestTreasure = 5100;
		select(2);
		Game.waitFor(9);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(19);
		// The right soft key declines the reset, so the score is kept; after accessRecords(1),
		// store 0 holds it.
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(9);
		assertEquals(5100, MainGameCanvas.bestTreasure);
		canvas.accessRecords(1);
		assertEquals(5100, readStoredScores()[0]);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(19);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(9);
		assertEquals(0, MainGameCanvas.bestTreasure);
		assertArrayEquals(new int[] { 0, 0, 0 }, readStoredScores());
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
	}

	/**
	 * Points GameBase's shared input buffer at the start of store 0 and reads the three scores in
	 * order: treasure, rhythm, speed. The last test's {0, 777, 2345} shows this order.
	 */
	static int[] readStoredScores() {
		GameBase.inBuffer = canvas.readStore(0);
		GameBase.inPos = 0;
		return new int[] { GameBase.readInt(), GameBase.readInt(), GameBase.readInt() };
	}

	@Test
	public void e_exitAndDestroyAppSaveTheScoresWhichTheNextStartLoads() throws Exception {
		select(6);
		Game.waitFor(13);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		MainGameCanvas.bestSpeed = 2345;
		select(6);
		Game.waitFor(13);
		Game.press(Game.LEFT_SOFT);
		Game.frames(3);
		// Exiting with the left soft key ends the engine thread, and the best speed has been
		// stored by then.
		assertEquals(null, GameBase.thread);
		assertEquals(2345, readStoredScores()[2]);
		// A new start in this JVM keeps the static fields, which a phone would start afresh.
		MainGameCanvas.bestSpeed = 0;
		MainGameCanvas.state = 0;
		Game.start(240, 320);
		assertNotSame(canvas, Game.canvas);
		Game.waitFor(1);
		assertEquals(2345, MainGameCanvas.bestSpeed);
		canvas = Game.canvas;
		MainGameCanvas.bestRhythm = 777;
		((SotyMIDlet) canvas.getMIDlet()).destroyApp(true);
		assertEquals(null, GameBase.thread);
		// destroyApp saves as well: treasure was reset to 0 by the previous test, and rhythm and
		// speed hold the values set here.
		assertArrayEquals(new int[] { 0, 777, 2345 }, readStoredScores());
	}
}
