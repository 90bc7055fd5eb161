/*
 * Plays one session through five tests that run in name order, each starting where the previous
 * one stopped. The canvas made in the first test and the game's static fields are shared, so no
 * test can run alone. Music is read from the first slot of the canvas's task manager, where -1
 * means no track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A run through the games, the pause menu, hiding and showing, and the music, on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunTest {
	static MainGameCanvas canvas;

	/** Waits up to two seconds for the music channel to play the track slot (-1: none). */
	static void assertTrack(int slot) throws InterruptedException {
		// Polls at most 40 times, 50 ms apart, and stops as soon as the slot matches.
		for (int i = 0; i < 40 && canvas.taskManager.playingSlots[0] != slot; i++)
			Thread.sleep(50);
		assertEquals(slot, canvas.taskManager.playingSlots[0]);
	}

	/** From the main menu: Play, How to play, the second character, loading, tutorial, the game. */
	static void playToGame() throws InterruptedException {
		Game.playLevel(0, 1);
		assertTrue(MainGameCanvas.secondCharacter);
		// The left soft key turns one tutorial page; the right soft key skips to page 4 and starts
		// the game.
		Game.press(Game.LEFT_SOFT);
		assertEquals(1, MainGameCanvas.tutorialPage);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(4, MainGameCanvas.tutorialPage);
	}

	@Test
	public void a_musicPlaysOnTheTitleAndInGamesOnlyWithSoundOn() throws Exception {
		canvas = Game.start(240, 320);
		Game.waitFor(2);
		// Answering the sound question with the left soft key turns sound on, so the title plays
		// slot 0 and the menu plays none.
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(3);
		assertTrack(0);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(4);
		assertTrack(-1);
		playToGame();
		assertTrack(1);
		// An empty clock ends the game on score screen 23, which plays no music.
		canvas.timeLeft = 0;
		Game.waitFor(23);
		assertTrack(-1);
		Game.frames(6);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
		MainGameCanvas.soundOn = false;
		playToGame();
		assertTrack(-1);
	}

	@Test
	public void b_thePauseMenuResumesTogglesSoundAndAsksBeforeQuitting() throws Exception {
		MainGameCanvas.soundOn = true;
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(14);
		assertTrack(-1);
		Game.press(Game.DOWN);
		Game.press(Game.LEFT_SOFT);
		assertFalse(MainGameCanvas.soundOn);
		Game.press(Game.LEFT_SOFT);
		assertTrue(MainGameCanvas.soundOn);
		Game.press(Game.UP);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(7);
		assertTrack(1);
		// From the pause menu the right soft key opens the quit question, state 20. There the
		// right soft key goes back and the left soft key quits to the menu.
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(14);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(20);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(14);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(20);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(4);
	}

	@Test
	public void c_hidingAGameOpensThePauseMenuAndShowingResumesAfterTheDelay() throws Exception {
		playToGame();
		SotyMIDlet midlet = (SotyMIDlet) canvas.getMIDlet();
		GameBase engine = canvas;
		midlet.pauseApp();
		Game.waitFor(14);
		assertTrue(engine.paused);
		Thread.sleep(300);
		long shown = System.currentTimeMillis();
		midlet.startApp();
		// Once shown, the engine stays paused for at least 750 ms, and then sits on the pause menu
		// rather than resuming the game.
		while (engine.paused)
			Thread.sleep(10);
		assertTrue(System.currentTimeMillis() - shown >= 750);
		assertEquals(14, MainGameCanvas.state);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(7);
	}

	@Test
	public void d_aLostScoreScreenOffersContinueOnlyAfterTheKeySequence() throws Exception {
		canvas.timeLeft = 0;
		Game.waitFor(23);
		Game.frames(6);
		assertEquals(0, MainGameCanvas.leftSoftKey);
		Game.press(Game.LEFT_SOFT);
		assertEquals(23, MainGameCanvas.state);
		// Star, 1, 3, 7 on a lost score screen puts Continue (string 14) on the left soft key,
		// which is otherwise empty.
		Game.pressAll('*', '1', '3', '7');
		assertEquals(14, MainGameCanvas.leftSoftKey);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(20);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(23);
		// Any other key breaks the sequence, so it is needed again.
		assertEquals(0, MainGameCanvas.leftSoftKey);
		Game.pressAll('*', '1', '3', '7');
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(24);
		Game.waitFor(7);
		// Continuing leads to level 1, whose game plays track slot 2 once its tutorial is skipped.
		assertEquals(1, canvas.level);
		Game.press(Game.RIGHT_SOFT);
		assertTrack(2);
	}

	@Test
	public void e_afterTheThirdGameTheFinalScreenComparesTheTotals() throws Exception {
		canvas.timeLeft = 0;
		Game.waitFor(23);
		Game.frames(6);
		Game.pressAll('*', '1', '3', '7');
		// The third game is played in its own test; here its score screen is reached directly.
		canvas.level = 2;
		MainGameCanvas.speedScore = 2000;
		MainGameCanvas.opponentSpeedScore = 0;
		// The verdict is a strict comparison of the totals. For example, 1500 + 800 + 2000 = 4300
		// against 2500 + 1700 = 4200 is a win.
		boolean won = MainGameCanvas.treasureScore + MainGameCanvas.rhythmScore + 2000 > MainGameCanvas.opponentTreasureScore
				+ MainGameCanvas.opponentRhythmScore;
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(17);
		assertEquals(won, MainGameCanvas.wonGame);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(4);
	}
}
