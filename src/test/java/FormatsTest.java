/*
 * Checks how the game reads its data: a pack and a string table built here in memory, sprite sets
 * and image parts loaded by resource id, animation timing, and text wrapping. The host is started
 * once for the class; each test then builds or loads what it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data formats the game reads: packs, strings, sprite sets, animations and text layout. */
public class FormatsTest {
	@BeforeClass
	public static void startHost() throws Exception {
		// Images can only be made once the host runs.
		Game.start(240, 320);
	}

	/**
	 * Builds a pack of two entries: a flag byte choosing char or int sizes, the count 2, the sizes
	 * 3 and 2, the attributes 7 and 9, an int 5 matching the five data bytes, then "abcde". The
	 * loader gets withBuffer and inMemory set before load.
	 */
	static ResourceLoader loadPack(boolean wideSizes) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(wideSizes ? 1 : 0);
		out.writeChar(2);
		for (int size : new int[] { 3, 2 })
			if (wideSizes)
				out.writeInt(size);
			else
				out.writeChar(size);
		out.write(new byte[] { 7, 9 });
		out.writeInt(5);
		out.write("abcde".getBytes());
		ResourceLoader loader = new ResourceLoader();
		loader.withBuffer = loader.inMemory = true;
		assertTrue(loader.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		return loader;
	}

	@Test
	public void packsAreReadWithTwoAndFourByteSizes() throws Exception {
		for (boolean wide : new boolean[] { false, true }) {
			ResourceLoader loader = loadPack(wide);
			// Entry 1 starts after entry 0's 3 bytes, so it is "de" with attribute 9, whichever
			// size format was used.
			assertEquals(3, loader.getOffset(1));
			assertEquals("de", new String(loader.loadBytes(1)));
			assertEquals(9, loader.getAttribute(1));
		}
	}

	@Test
	public void stringTableDecodesUtf8AndEmptyStrings() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeChar(3);
		// Each string is written as a short UTF-8 length and its bytes. The empty one is just a
		// zero length, and "café €" is 9 bytes, since é takes 2 and € takes 3.
		for (String s : new String[] { "Yes", "", "caf\u00e9 \u20ac" }) {
			byte[] utf = s.getBytes("UTF-8");
			out.writeShort(utf.length);
			out.write(utf);
		}
		StringTable table = new StringTable(bytes.toByteArray());
		assertEquals("Yes", table.getString(0));
		assertEquals("", table.getString(1));
		assertEquals("caf\u00e9 \u20ac", table.getString(2));
	}

	@Test
	public void spriteSetsGiveModuleAndAnimationBoundsAlsoMirrored() {
		SpriteSet menu = ResourceLoader2.loadSpriteSet(1024);
		menu.setParts(ResourceLoader2.loadParts(1025));
		Frame character = menu.getFrame(12);
		assertArrayEquals(new int[] { 70, 50, 100, 130 }, new int[] { character.getX(0), character.getY(0),
				character.getWidth(0), character.getHeight(0) });
		// A mirrored module is reflected about the origin: x is -(70 + 100) with flip bit 2, and y
		// is -(50 + 130) with flip bit 1.
		assertEquals(-170, character.getX(2));
		assertEquals(-180, character.getY(1));
		int[] bounds = new int[4];
		menu.computeModuleBounds(15, 0, bounds);
		assertArrayEquals(new int[] { 30, 105, 180, 20 }, bounds);
		SpriteSet result = ResourceLoader2.loadSpriteSet(2048);
		result.setParts(ResourceLoader2.loadParts(2049));
		result.computeBounds(0, 0, bounds);
		assertArrayEquals(new int[] { 60, 54, 120, 156 }, bounds);
	}

	@Test
	public void spritesStepThroughAnimationsAndOnlyLoopingOnesKeepRunning() {
		SpriteSet sparkleSet = ResourceLoader2.loadSpriteSet(10240);
		// Parts are attached before any part width is asked for, since the sprite reads them
		// through the set.
		sparkleSet.setParts(ResourceLoader2.loadParts(10242));
		Sprite sparkle = new Sprite(sparkleSet);
		sparkle.setAnimation(0);
		assertEquals(8, sparkle.getPartWidth(0));
		assertTrue(sparkle.update(150));
		assertEquals(14, sparkle.getPartWidth(0));
		// The animation still runs after 459 ms and stops at 460, so its steps last 460 ms in all.
		// It then stays stopped until setAnimation restarts it.
		assertTrue(sparkle.update(309));
		assertFalse(sparkle.update(1));
		assertFalse(sparkle.update(1000));
		sparkle.setAnimation(0);
		assertTrue(sparkle.update(100));
		SpriteSet resultSet = ResourceLoader2.loadSpriteSet(2048);
		resultSet.setParts(ResourceLoader2.loadParts(2049));
		Sprite looping = new Sprite(resultSet);
		looping.setAnimation(1);
		assertTrue(looping.update(100000));
		assertEquals(1, looping.getAnimation());
	}

	@Test
	public void textIsWrappedAtSpacesToTheWidth() {
		Font font = Font.create(ResourceLoader2.loadParts(1026));
		TextRenderer text = new TextRenderer(Game.canvas);
		text.setText(font, "aaa bbb ccc", font.stringWidth("aaa bbb"));
		assertEquals(2, text.getLineCount());
		assertEquals(font.stringWidth("aaa bbb"), text.getTextWidth());
		// A word wider than the limit takes a line of its own, so the text width exceeds the
		// limit.
		text.setText(font, "aaaaaaaaaa b", font.stringWidth("aaa"));
		assertEquals(2, text.getLineCount());
		assertEquals(font.stringWidth("aaaaaaaaaa"), text.getTextWidth());
		text.setLineGap(2);
		// The gap follows every line but the last: two lines of font height plus 2, less one gap.
		assertEquals(2 * text.getLineHeight() - 2, text.getHeight());
	}
}
