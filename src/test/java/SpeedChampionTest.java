import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Speed Champion, level 2. Each test starts its race from the main menu and leaves the game there. */
public class SpeedChampionTest {
	static final int LINE = 365 * 16; // the finish line: 365 tiles of 16 pixels

	/** Play to level 2, tutorial skipped, countdown over. */
	static MainGameCanvas race() throws Exception {
		// Reuses the canvas that another test in this JVM left at the main menu.
		MainGameCanvas c = Game.canvas != null ? Game.canvas : Game.startToMenu(false);
		Game.playLevel(2, 0);
		Game.press(Game.RIGHT_SOFT);
		// Up to four seconds, past the countdown, for the first prompt.
		for (int i = 0; i < 200 && !MainGameCanvas.promptActive; i++)
			Thread.sleep(20);
		assertEquals(1, c.playerSprite.getAnimation()); // no prompt is left over from an earlier race
		return c;
	}

	static void waitForPrompt(boolean open) throws Exception {
		for (int i = 0; i < 100 && MainGameCanvas.promptActive != open; i++)
			Thread.sleep(10);
	}

	/** Waits for the next prompt and answers it with its own side's key, or the other one. */
	static void answer(boolean right, int leftKey, int rightKey) throws Exception {
		waitForPrompt(true);
		// promptSide 0 is the left arrow: right true presses the prompt's own key, false the other
		// one.
		Game.press((MainGameCanvas.promptSide == 0) == right ? leftKey : rightKey);
	}

	@Test
	public void decodesTheMapAndWinsTheRaceAnsweringWith4And6() throws Exception {
		MainGameCanvas c = race();
		// The map as tools/PackGenerator.raceMap writes it: 384 x 20 tiles of 16 pixels from picture
		// 20484, sky above row 11 of grass, track below it with the finish line in column 365.
		assertEquals(20484, c.tileImageId);
		assertEquals(16, c.tileWidth);
		assertEquals(384, c.mapColumns);
		assertEquals(20, c.mapRows);
		// cells is private, so it is read by reflection.
		Field cells = TileMap.class.getDeclaredField("cells");
		cells.setAccessible(true);
		char[] tiles = (char[]) cells.get(c.tileMap);
		for (int i = 0; i < 384 * 20; i++)
			assertEquals(i / 384 < 11 ? 1 : i / 384 == 11 ? 2 : i % 384 == 365 ? 4 : 3, tiles[i]);
		// Items 0-22 twice each, 120 pixels apart from x 160, standing on y 192.
		for (int i = 0; i < 23; i++) {
			ItemSprite item = (ItemSprite) c.items.elementAt(i);
			assertEquals(i, item.tileId);
			assertEquals(2, item.points.size());
			assertEquals(160 + 120 * i, ((Position) item.points.elementAt(0)).x);
			assertEquals(160 + 120 * (i + 23), ((Position) item.points.elementAt(1)).x);
			assertEquals(192, ((Position) item.points.elementAt(1)).y);
		}
		// Shortens the race: the player is placed 500 pixels before the line, the opponent 1200.
		c.opponentX = LINE - 1200;
		c.playerX = LINE - 500;
		MainGameCanvas.cameraX = c.playerX - 120;
		Game.frames(2);
		assertTrue(c.opponentProgress > 150 && c.playerProgress > c.opponentProgress);
		while (MainGameCanvas.state == 7)
			answer(true, 52, 54);
		Game.waitFor(23);
		assertEquals(1, c.result);
		assertTrue(c.correctMoves > 0);
		// Five correct answers, for example, give 2000 + 500 = 2500.
		assertEquals(2000 + 100 * c.correctMoves, MainGameCanvas.speedScore);
		Game.frames(6); // the score screen swallows keys for five frames
		Game.press(Game.RIGHT_SOFT); // Menu, then Yes to leave the run
		Game.waitFor(20);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(4);
	}

	@Test
	public void answersSetTheSpeedTwoInARowBoostOnlyWhileBehindAndTheOpponentFirstIsTooSlow() throws Exception {
		MainGameCanvas c = race();
		int speed = MainGameCanvas.playerSpeed, target = MainGameCanvas.opponentTarget;
		c.playerX += 2000; // well ahead of the opponent
		answer(true, Game.LEFT, Game.RIGHT);
		answer(true, Game.LEFT, Game.RIGHT);
		assertEquals(speed + 2, MainGameCanvas.playerSpeed); // no boost while ahead
		assertEquals(2, c.correctMoves);
		answer(false, Game.LEFT, Game.RIGHT);
		assertEquals(speed + 1, MainGameCanvas.playerSpeed);
		assertEquals(2, c.correctMoves);
		waitForPrompt(true); // and lets it run out unanswered
		waitForPrompt(false);
		// A prompt left to run out takes 2 off, where a wrong answer takes 1.
		assertEquals(speed - 1, MainGameCanvas.playerSpeed);
		c.opponentX = c.playerX + 1000; // now well behind
		answer(true, Game.LEFT, Game.RIGHT);
		answer(true, Game.LEFT, Game.RIGHT);
		// -1 + 1 + 1 + 3: the second correct answer in a row while behind adds the boost.
		assertEquals(speed + 1 + 3, MainGameCanvas.playerSpeed); // boost of 3
		// Six prompts so far: four right, one wrong, one missed.
		assertEquals(target + 6, MainGameCanvas.opponentTarget); // one up per prompt
		// Shortens the race: the opponent is placed past the line, the player just before it as a
		// prompt opens, so that the race ends with that prompt still open (see race()).
		waitForPrompt(true);
		c.opponentX = LINE + 10;
		c.playerX = LINE - 5;
		Game.waitFor(23);
		assertEquals(3, c.result);
		Game.frames(6);
		assertEquals(100 * c.correctMoves, MainGameCanvas.speedScore); // no win bonus
		Game.press(Game.RIGHT_SOFT); // Menu
		Game.waitFor(4);
	}
}
