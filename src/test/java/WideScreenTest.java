/*
 * A landscape 320 by 240 screen holds the game at state 0 with the unsupported flag set, and the
 * game goes on once the screen is narrow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class WideScreenTest {
	@Test
	public void aWideScreenPausesTheGameUntilItIsNarrowAgain() throws Exception {
		Game.start(320, 240);
		Game.frames(40);
		assertTrue(MainGameCanvas.unsupportedScreen);
		assertEquals(0, MainGameCanvas.state);
		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		Game.waitFor(2);
		assertTrue(!MainGameCanvas.unsupportedScreen);
	}
}
