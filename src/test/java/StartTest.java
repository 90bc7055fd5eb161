/*
 * Starts at 240 by 320 through states 0, 1 and 2, where the soft keys show Yes and No; No leaves
 * sound off on the title before the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughSplashesSoundQuestionAndTitleToTheMenu() throws Exception {
		MainGameCanvas canvas = Game.start(240, 320);
		Game.waitFor(0);
		Game.waitFor(1);
		Game.waitFor(2);
		assertEquals(15, MainGameCanvas.leftSoftKey);
		assertEquals(16, MainGameCanvas.rightSoftKey);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor(3);
		assertTrue(!MainGameCanvas.soundOn);
		assertTrue(canvas.titleImage != null);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor(4);
	}
}
