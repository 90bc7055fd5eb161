import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RhythmMasterTest {
	/**
	 * Shared by the helpers and set by the test.
	 */
	static MainGameCanvas c;

	/** Menu -> Play -> How to play -> character choice -> loading -> tutorial (Next, Skip) -> Rhythm Master. */
	static void startRhythm() throws Exception {
		Game.playLevel(1, 0);
		Game.press(Game.LEFT_SOFT);
		// Next goes to page 1, and Skip jumps to page 4, the game.
		assertEquals(1, MainGameCanvas.tutorialPage);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, MainGameCanvas.tutorialPage);
		// A round has three target tiles and a belt of six tiles.
		assertEquals(3, c.targetTiles.size());
		assertEquals(6, c.beltTiles.size());
	}

	/** Presses OK while the next target tile is in the frame: slot 2 at offset 50, or slot 3 at 5 just before the belt wraps. */
	static void hit() throws Exception {
		int m = c.matchIndex;
		while (true) {
			int b = c.beltOffset;
			Object t = c.targetTiles.elementAt(m);
			if (b == 50 && t.equals(c.beltTiles.elementAt(2)) || b == 5 && t.equals(c.beltTiles.elementAt(3)))
				break;
			// Polling every 5 ms catches the one offset at which the tile is in the frame.
			Thread.sleep(5);
		}
		Game.press(Game.OK);
		assertEquals(m + 1, c.matchIndex);
	}

	/** Presses OK while the frame is between tiles, and again while the miss flashes, then waits for the round to be reset. */
	static void miss() throws Exception {
		while (c.beltOffset != 40) // 40 to 10 are between the hit windows, five frames a press
			Thread.sleep(5);
		int wrong = c.wrongMoves;
		Game.press(Game.OK);
		// The first OK ends the round. wrongMoves rises only after the second OK, pressed during
		// the flash.
		assertTrue(c.roundOver);
		Game.press(Game.OK);
		assertEquals(wrong + 1, c.wrongMoves);
		Game.frames(10);
	}

	static void correctRound() throws Exception {
		int correct = c.correctMoves;
		hit();
		hit();
		hit();
		// Three hits finish a round. The round counts once, and matchIndex returns to 0 after the
		// reset.
		assertEquals(correct + 1, c.correctMoves);
		Game.frames(10);
		assertEquals(0, c.matchIndex);
	}

	@Test
	public void correctAndWrongRoundsToEachEnding() throws Exception {
		c = Game.startToMenu(false);

		// Three wrong rounds, after a correct one, end the game: "Too many wrong moves".
		startRhythm();
		correctRound();
		hit();
		miss();
		// A miss also discards the hit made earlier in that round.
		assertEquals(0, c.matchIndex);
		miss();
		miss();
		Game.waitFor(23);
		assertEquals(3, c.result);
		// One correct round and three wrong: 1000 - 3 × 100 = 700.
		assertEquals(1000 - 300, MainGameCanvas.rhythmScore);
		// Unlike the positive ending, no left soft key is offered.
		assertEquals(0, MainGameCanvas.leftSoftKey);

		// The clock runs out with no moves: score 0 is "Too bad...".
		Game.frames(8);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		startRhythm();
		c.timeLeft = 1; // shortens the wait for the clock
		Game.waitFor(23);
		assertEquals(4, c.result);
		assertEquals(0, MainGameCanvas.rhythmScore);
		assertEquals(0, MainGameCanvas.leftSoftKey);

		// The clock runs out with a positive score: 1000 x correct - 100 x wrong, Continue offered.
		Game.frames(8);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		startRhythm();
		correctRound();
		miss();
		c.timeLeft = 1; // shortens the wait for the clock
		Game.waitFor(23);
		assertEquals(1, c.result);
		// One correct round and one wrong: 1000 - 100 = 900.
		assertEquals(1000 - 100, MainGameCanvas.rhythmScore);
		// The left soft key is 14 here, where the other two endings had 0.
		assertEquals(14, MainGameCanvas.leftSoftKey);
	}
}
