/*
 * Builds each resource pack in memory and writes it to its own file under outDir, which main sets
 * before any pack is written. A Pack keys its entries by the low 10 bits of an id whose upper bits
 * are the pack number. Pictures are encoded by png and sprite sets by SpriteSetBuilder. Binary
 * layouts are assembled with Bytes, or with BitWriter for the bit-packed race map. Builders of one
 * pack share it, so the pictures they add take consecutive free entries in the order the builders
 * run.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource packs /RP<n>.rp into the folder given as the first argument, from
 * placeholder content: flat-filled pictures (some bearing their names), glyphs drawn from the JDK's
 * own font, short MIDI tracks, the plain strings of the StringTable and the race map. The formats
 * are those that ResourceLoader, SpriteSet, ResourceLoader2.loadParts, Sprite, StringTable and
 * GameBase.decodeMap read.
 */
public class PackGenerator {
	/**
	 * Target folder of every Pack.write; it is null until main sets it.
	 */
	static File outDir;

	public static void main(String[] args) throws IOException {
		outDir = new File(args[0]);
		outDir.mkdirs();
		// Each pack method makes and writes its own Pack, and none reads another's entries.
		menuPack();
		resultPack();
		musicPack();
		treasurePacks();
		rhythmPack();
		racePacks();
	}

	/** A pack: entries by index, written with 4-byte sizes where an entry needs them. */
	static class Pack {
		/**
		 * Pack number and upper bits of every id of this pack: pack 20 owns ids 20480 to 21503.
		 */
		final int number;
		/**
		 * Entry index to bytes, sorted, so write can walk the indices in order and find the
		 * highest.
		 */
		final TreeMap<Integer, byte[]> entries = new TreeMap<>();

		Pack(int number) {
			this.number = number;
		}

		int id(int entry) {
			// For example, pack 1 and entry 2 give 1 << 10 | 2 = 1026.
			return number << 10 | entry;
		}

		void put(int id, byte[] data) {
			// Only the low 10 bits choose the entry, so put(1026, ...) on pack 1 fills entry 2; an
			// existing entry is replaced.
			entries.put(id & 0x3ff, data);
		}

		/** Stores a picture in the first free entry at or after 'from' and returns its id. */
		int putImage(int from, BufferedImage image) throws IOException {
			int entry = from & 0x3ff;
			// Probes upward past taken entries, so pictures given the same start fill consecutive
			// slots such as 1044, 1045 and so on.
			while (entries.containsKey(entry))
				entry++;
			put(id(entry), png(image));
			return id(entry);
		}

		void write() throws IOException {
			// Entries run from 0 to the highest key, so gaps are written with size 0 and an empty
			// pack has a count of 0.
			int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
			boolean wide = false;
			int total = 0;
			for (byte[] b : entries.values()) {
				// If any entry is over 65535 bytes, every size is written as an int instead of a
				// char.
				wide |= b.length > 0xffff;
				total += b.length;
			}
			DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(outDir, "RP" + number + ".rp")));
			// Layout: a wide-flag byte, the entry count as a char, one size per entry, one zero
			// byte per entry, the total length as an int, then the entries' bytes in index order.
			out.write(wide ? 1 : 0);
			out.writeChar(count);
			for (int i = 0; i < count; i++) {
				int size = entries.containsKey(i) ? entries.get(i).length : 0;
				if (wide)
					out.writeInt(size);
				else
					out.writeChar(size);
			}
			out.write(new byte[count]);
			out.writeInt(total);
			for (int i = 0; i < count; i++)
				if (entries.containsKey(i))
					out.write(entries.get(i));
			out.close();
		}
	}

	/**
	 * Encodes the picture as PNG in memory; callers store the bytes as a pack entry.
	 */
	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	static java.awt.Font awtFont(boolean bold) {
		// Sans-serif at size 10, used both for drawing and for measuring, so measured widths match
		// the drawn text.
		return new java.awt.Font(java.awt.Font.SANS_SERIF, bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, 10);
	}

	/** A flat fill of one colour, bearing a label in black or white where one is given. */
	static BufferedImage fill(int width, int height, int rgb, String... lines) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		Color c = new Color(rgb);
		// Chooses the label colour by brightness: 0xe0e0e0 sums to 672, which is over 380, so the
		// label is black; 0x402060 sums to 192, so it is white.
		g.setColor(c.getRed() + c.getGreen() + c.getBlue() > 380 ? Color.BLACK : Color.WHITE);
		// With antialiasing off, text pixels take the label colour exactly.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(awtFont(false));
		FontMetrics fm = g.getFontMetrics();
		// Centres the block of lines: with height 16 and one line of height h, the first baseline
		// is (16 - h) / 2 plus the ascent.
		int y = (height - lines.length * fm.getHeight()) / 2 + fm.getAscent();
		for (String line : lines) {
			g.drawString(line, (width - fm.stringWidth(line)) / 2, y);
			y += fm.getHeight();
		}
		g.dispose();
		return image;
	}

	/**
	 * A sprite set with its part list: every part is a whole picture of the pack, placed at an
	 * offset; a module draws some parts; an animation shows modules one step after another.
	 */
	static class SpriteSetBuilder {
		final Pack pack;
		/**
		 * Entry from which this builder's pictures probe for free slots; builders of one pack may
		 * share it.
		 */
		final int firstImage;
		final List<int[]> parts = new ArrayList<>(); // image id, width, height, offsetX, offsetY
		final List<int[]> modules = new ArrayList<>(); // part indices
		final List<int[][]> animations = new ArrayList<>(); // steps: module, x, y, duration (10 ms)
		/**
		 * One flag per animation, kept in step with animations by animation().
		 */
		final List<Boolean> loops = new ArrayList<>();

		SpriteSetBuilder(Pack pack, int firstImage) {
			this.pack = pack;
			this.firstImage = firstImage;
		}

		int part(BufferedImage image, int offsetX, int offsetY) throws IOException {
			// The picture gets its own pack entry, and the returned part index is what module()
			// takes.
			parts.add(new int[] { pack.putImage(firstImage, image), image.getWidth(), image.getHeight(), offsetX, offsetY });
			return parts.size() - 1;
		}

		/** Sets module n to draw the given parts, adding empty modules before it as needed. */
		void module(int n, int... partIndices) {
			// For example, module(17) with 16 modules so far first adds an empty module 16, as in
			// menuPack, which skips 16.
			while (modules.size() <= n)
				modules.add(new int[0]);
			modules.set(n, partIndices);
		}

		void animation(int n, boolean loop, int[]... steps) {
			// Gaps become empty, non-looping animations, such as runner animation 2 in racePacks.
			while (animations.size() <= n) {
				animations.add(new int[0][]);
				loops.add(false);
			}
			animations.set(n, steps);
			loops.set(n, loop);
		}

		void write(int setId, int partsId) throws IOException {
			Bytes b = new Bytes();
			// A header byte 0 and the animation count come first; the rest is written column by
			// column rather than step by step.
			b.out.write(0);
			b.out.writeChar(animations.size());
			List<int[]> steps = new ArrayList<>();
			// Writes each animation's step count and gathers all steps in order, so that
			// durations, modules, x and y can each follow as one run.
			for (int[][] a : animations) {
				b.compact(a.length);
				for (int[] s : a)
					steps.add(s);
			}
			for (boolean loop : loops)
				b.signed(loop ? 1 : 0);
			for (int[] s : steps)
				b.compact(s[3]);
			for (int[] s : steps)
				b.compact(s[0]);
			for (int[] s : steps)
				b.signed(s[1]);
			for (int[] s : steps)
				b.signed(s[2]);
			// Module count as a char, then each module's part count; entries totals all part
			// references.
			b.out.writeChar(modules.size());
			int entries = 0;
			for (int[] m : modules) {
				b.compact(m.length);
				entries += m.length;
			}
			// Flip bits, four to a byte, all zero.
			for (int i = 0; i < entries; i += 4)
				b.compact(0);
			// Part indices of all modules in order, then two zero signed values per reference, one
			// zero per module and a closing zero char.
			for (int[] m : modules)
				for (int p : m)
					b.compact(p);
			for (int i = 0; i < 2 * entries; i++)
				b.signed(0);
			for (int i = 0; i < modules.size(); i++)
				b.compact(0);
			b.out.writeChar(0);
			pack.put(setId, b.toByteArray());

			Bytes list = new Bytes();
			// The part list is a separate entry: the count, then for each part its picture id, the
			// rectangle 0, 0, width, height of the whole picture, and its offset.
			list.out.writeChar(parts.size());
			for (int[] p : parts) {
				list.part(p[0], 0, 0, p[1], p[2], p[3], p[4]);
			}
			pack.put(partsId, list.toByteArray());
		}
	}

	/**
	 * Growable byte buffer with the compact encodings the pack readers take; out writes
	 * big-endian.
	 */
	static class Bytes {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		/** One byte, or 255 and a char for larger values. */
		void compact(int v) throws IOException {
			// For example, 30 takes one byte, while 300 is 255 followed by the char 0x012c, three
			// bytes; 255 itself also takes the escape.
			if (v < 255) {
				out.write(v);
			} else {
				out.write(255);
				out.writeChar(v);
			}
		}

		/** One signed byte, or -128 and a short outside -127..127. */
		void signed(int v) throws IOException {
			// For example, -6 is the single byte 0xfa, while -128 itself needs the escape: 0x80,
			// then the short 0xff80.
			if (v > -128 && v < 128) {
				out.write(v);
			} else {
				out.write(-128);
				out.writeShort(v);
			}
		}

		/** One entry of a part list, as ResourceLoader2.loadParts reads it. */
		void part(int imageId, int... rectangleAndOffset) throws IOException {
			// Writes the picture id as an unsigned char, then each value as a short.
			out.writeChar(imageId);
			for (int v : rectangleAndOffset)
				out.writeShort(v);
		}

		byte[] toByteArray() {
			return bytes.toByteArray();
		}
	}

	/** A step of an animation: module, offset and duration in 10 ms units. */
	static int[] step(int module, int x, int y, int duration) {
		return new int[] { module, x, y, duration };
	}

	/** Glyphs of ASCII 32..126 in one picture, drawn from the JDK font; one part per glyph. */
	static void font(Pack pack, int partsId, int imageId, int rgb, boolean bold) throws IOException {
		// A 1-by-1 image supplies font metrics for measuring before the sheet's size is known.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont(bold));
		int width = 0;
		for (char c = 32; c < 127; c++)
			width += fm.charWidth(c);
		// The sheet is as wide as the 95 glyphs side by side, and one line high.
		BufferedImage sheet = new BufferedImage(width, fm.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setFont(awtFont(bold));
		g.setColor(new Color(rgb));
		Bytes list = new Bytes();
		// 95 parts, one per code from 32 to 126, so part c - 32 is character c.
		list.out.writeChar(95);
		int x = 0;
		for (char c = 32; c < 127; c++) {
			// Each glyph is drawn on the baseline at its running x, and its part cuts that same
			// column span with no offset.
			g.drawString(String.valueOf(c), x, fm.getAscent());
			list.part(imageId, x, 0, fm.charWidth(c), fm.getHeight(), 0, 0);
			x += fm.charWidth(c);
		}
		g.dispose();
		// The sheet is stored at imageId itself, the id its parts name.
		pack.put(imageId, png(sheet));
		pack.put(partsId, list.toByteArray());
	}

	static final String[] MENU_ITEMS = { "Play", "The Games", "High Scores", "Sound", "About", "Help", "Exit" };

	static void menuPack() throws IOException {
		Pack pack = new Pack(1);
		// Four fonts: part lists 1026 to 1029 with sheets 1031 and 1035 to 1037, the last two
		// bold.
		font(pack, 1026, 1031, 0xffffff, false);
		font(pack, 1027, 1035, 0x80e0ff, false);
		font(pack, 1028, 1036, 0xffa040, true);
		font(pack, 1029, 1037, 0xffe040, true);
		pack.put(1030, png(fill(64, 30, 0x4080c0, "Tutorial")));
		pack.put(1032, png(fill(200, 130, 0x6060a0, "Help picture")));
		pack.put(1033, png(fill(160, 20, 0xc0a040, "How to play")));
		pack.put(1034, png(fill(10, 8, 0xffe040)));
		pack.put(1039, png(fill(200, 120, 0x3060a0, "Splash 2")));
		pack.put(1040, png(fill(240, 320, 0x402060, "Title")));
		pack.put(1041, png(fill(10, 8, 0xffe040)));
		pack.put(1042, png(fill(200, 80, 0xe0e0e0, "Splash 1")));
		pack.put(1043, strings());

		// This set's pictures take entries from 1044 upward, one per part, in the order the parts
		// are made.
		SpriteSetBuilder set = new SpriteSetBuilder(pack, 1044);
		// Modules 0 to 6 hold one menu item each at x 40, in rows 30 pixels apart starting at y
		// 57.
		for (int i = 0; i < 7; i++)
			set.module(i, set.part(fill(160, 22, 0xe0c040, MENU_ITEMS[i]), 40, 57 + 30 * i));
		BufferedImage frame = fill(180, 230, 0x404080);
		Graphics2D g = frame.createGraphics();
		g.setFont(awtFont(false));
		g.setColor(Color.WHITE);
		// Labels on the frame are centred on its x 90 with baselines at 22 + 30i; at the frame's
		// offset of 50, that is y 72 + 30i on screen.
		for (int i = 0; i < 7; i++)
			g.drawString(MENU_ITEMS[i], 90 - g.getFontMetrics().stringWidth(MENU_ITEMS[i]) / 2, 22 + 30 * i);
		g.dispose();
		set.module(7, set.part(frame, 30, 50));
		// Modules 8 to 11 are sound On and Off in two colourings, all at the same spot, x 165 and
		// y 151.
		set.module(8, set.part(fill(30, 14, 0x40a040, "On"), 165, 61 + 90));
		set.module(9, set.part(fill(30, 14, 0xa04040, "Off"), 165, 61 + 90));
		set.module(10, set.part(fill(30, 14, 0x80ff80, "On"), 165, 61 + 90));
		set.module(11, set.part(fill(30, 14, 0xff8080, "Off"), 165, 61 + 90));
		set.module(12, set.part(fill(100, 130, 0x2080e0, "Character 1"), 70, 50));
		set.module(13, set.part(fill(100, 130, 0xe04080, "Character 2"), 70, 50));
		set.module(14, set.part(fill(200, 20, 0xc0a040, "Choose your character"), 20, 20));
		set.module(15, set.part(fill(20, 20, 0xc0a040, "<"), 30, 105), set.part(fill(20, 20, 0xc0a040, ">"), 190, 105));
		// Module 16 is left out, so module() makes it empty.
		set.module(17, set.part(fill(220, 280, 0x303060), 10, 10));
		set.module(18, set.part(fill(220, 250, 0x303060), 10, 30));
		set.module(19, set.part(fill(240, 30, 0x806000), 0, 25));
		set.module(20, set.part(fill(240, 320, 0x202040), 0, 0));
		// The only animation loops the background module 20 in a single step of 100 units, which
		// is 1 s.
		set.animation(0, true, step(20, 0, 0, 100));
		set.write(1024, 1025);
		pack.write();
	}

	static byte[] strings() throws IOException {
		// 63 slots addressed by index; unset slots are written as empty strings.
		String[] s = new String[63];
		s[0] = "Do you want to play with sound?";
		s[2] = "Do you really want to exit the game?";
		s[3] = "Do you want to reset the high scores?";
		s[4] = "Do you want to quit this run?";
		s[5] = "Do you want to submit your score?";
		s[6] = "Select";
		s[7] = "Menu";
		s[8] = "Pause";
		s[9] = "Start";
		s[13] = "Back";
		s[14] = "Continue";
		s[15] = "Yes";
		s[16] = "No";
		s[17] = "Reset";
		s[22] = "High Scores";
		s[23] = "About";
		s[24] = "Help";
		s[25] = "Exit";
		s[26] = "Submit";
		s[29] = "Results";
		s[31] = "Choose your character";
		s[32] = "Resume";
		s[33] = "Sound";
		s[35] = "On";
		s[36] = "Off";
		s[37] = "Treasure Hunt";
		s[38] = "Rhythm Master";
		s[39] = "Speed Champion";
		s[40] = "How to play";
		s[41] = "The Games";
		s[42] = "Three mini-games in one run: find the hidden objects, match the rhythm and win the race. "
				+ "Beat your opponent's total score to win.";
		s[43] = "Use the arrow keys or 2, 4, 6 and 8 to move and 5 or OK to select. The left soft key confirms, "
				+ "the right soft key goes back, or pauses a game. Treasure Hunt: move the magnifying glass over "
				+ "the scene and press OK on each object named below it. Rhythm Master: press OK when the next "
				+ "pattern tile is in the frame. Speed Champion: press the arrow key that is shown. "
				+ "Use up and down to scroll texts like this one.";
		s[44] = "Congratulations! You have won the run.";
		s[45] = "Play the three games one after another. After each game your score is compared with your "
				+ "opponent's. Win a game to continue to the next one.";
		s[47] = "The first character: quick and steady.";
		s[48] = "The second character: full of rhythm.";
		s[49] = "A run is made of three games. Read about each of them on the next pages.";
		s[60] = "Find the nine objects named below the scene before the time runs out. "
				+ "A wrong pick costs ten seconds; the hidden hourglass gives ten more.";
		s[61] = "Press OK when the tile shown at the top is in the frame, in order. "
				+ "Three wrong presses and the game is lost.";
		s[62] = "Press the key of the arrow shown to run faster and reach the finish first.";
		Bytes b = new Bytes();
		// Layout: a char count, then for each string a short byte length and its UTF-8 bytes; for
		// example, "Menu" is 00 04 followed by four bytes.
		b.out.writeChar(s.length);
		for (String str : s) {
			byte[] utf = (str == null ? "" : str).getBytes(StandardCharsets.UTF_8);
			b.out.writeShort(utf.length);
			b.out.write(utf);
		}
		return b.toByteArray();
	}

	static void resultPack() throws IOException {
		Pack pack = new Pack(2);
		SpriteSetBuilder set = new SpriteSetBuilder(pack, 2050);
		set.module(0, set.part(fill(120, 150, 0x2080e0, "Character 1"), 60, 60));
		set.module(1, set.part(fill(120, 150, 0xe04080, "Character 2"), 60, 60));
		// Each character bobs in a loop: 0.3 s at rest, then 0.3 s 6 pixels higher.
		for (int i = 0; i < 2; i++)
			set.animation(i, true, step(i, 0, 0, 30), step(i, 0, -6, 30));
		set.write(2048, 2049);
		pack.write();
	}

	/** A MIDI file of one track playing the notes, each a quarter note, on one instrument. */
	static byte[] midi(int program, int... notes) throws IOException {
		// The track opens with a program change on the first channel at delta 0.
		Bytes track = new Bytes();
		track.out.write(new byte[] { 0, (byte) 0xc0, (byte) program });
		for (int note : notes) {
			// Note on with velocity 96, at delta 0 right after the previous note off.
			track.out.write(new byte[] { 0, (byte) 0x90, (byte) note, 96 });
			// The delta 0x83 0x60 is the variable-length value 3 × 128 + 96 = 480 ticks, one
			// quarter note, followed by note off.
			track.out.write(new byte[] { (byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0 });
		}
		track.out.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		byte[] events = track.toByteArray();
		Bytes b = new Bytes();
		// Header: length 6, format 0, one track and 480 ticks per quarter, then the track chunk
		// and its length, for example 3 + 6 × 9 + 4 = 61 bytes for six notes.
		b.out.writeBytes("MThd");
		b.out.writeInt(6);
		b.out.writeShort(0);
		b.out.writeShort(1);
		b.out.writeShort(480);
		b.out.writeBytes("MTrk");
		b.out.writeInt(events.length);
		b.out.write(events);
		return b.toByteArray();
	}

	static void musicPack() throws IOException {
		Pack pack = new Pack(3);
		// The four tracks fill entries 0 to 3 of pack 3, using MIDI programs 0, 11, 30 and 48.
		pack.put(3072, midi(0, 60, 64, 67, 72, 67, 64));
		pack.put(3073, midi(11, 62, 62, 69, 69, 65, 67));
		pack.put(3074, midi(30, 55, 59, 62, 67, 62, 59));
		pack.put(3075, midi(48, 60, 65, 69, 72, 69, 65));
		pack.write();
	}

	static final int[] OBJECT_COLORS = { 0xe06060, 0x60e060, 0x6060e0, 0xe0e060, 0xe060e0, 0x60e0e0 };

	static void treasurePacks() throws IOException {
		Pack pack = new Pack(10);
		SpriteSetBuilder sparkle = new SpriteSetBuilder(pack, 10245);
		// An offset of minus half the size centres each module on the sprite's point.
		sparkle.module(0, sparkle.part(fill(8, 8, 0xffff40), -4, -4));
		sparkle.module(1, sparkle.part(fill(14, 14, 0xffffff), -7, -7));
		sparkle.module(2);
		// Plays once at 0.15 s per step and ends on the empty module 2 for one unit.
		sparkle.animation(0, false, step(0, 0, 0, 15), step(1, 0, 0, 15), step(0, 0, 0, 15), step(2, 0, 0, 1));
		sparkle.write(10240, 10242);
		// This builder also starts probing at 10245, so its pictures follow the sparkle's two, at
		// 10247 and 10248.
		SpriteSetBuilder cursor = new SpriteSetBuilder(pack, 10245);
		cursor.module(0, cursor.part(fill(8, 8, 0xff2020), -4, -4));
		cursor.module(1, cursor.part(fill(12, 12, 0xffff00), -6, -6));
		cursor.animation(0, true, step(0, 0, 0, 50));
		cursor.animation(1, false, step(1, 0, 0, 30));
		cursor.write(10241, 10243);
		// The 780 by 340 scene goes at entry 4, below the probed pictures.
		pack.put(10244, png(fill(780, 340, 0x806040)));
		pack.write();

		// The names are those of GameData.itemNames, row by row.
		String[] names = { "Bag", "Calculator", "Calendar", "Certificate", "Clock", "Divider", "Gift", "Glasses",
				"Globe", "Key", "Magnifier", "Map", "Microscope", "Newspaper", "Notebook", "Pen", "Pencil Box", "Glue",
				"Protractor", "Ruler", "Scissors", "Stamp", "Stapler", "Watercolors", "Hourglass" };
		Pack objects = new Pack(11);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont(false));
		// Each label is 6 pixels wider than its text and 16 high, stored at 11264 + i, so the
		// hourglass is entry 24.
		for (int i = 0; i < names.length; i++)
			objects.put(11264 + i, png(fill(fm.stringWidth(names[i]) + 6, 16, OBJECT_COLORS[i % OBJECT_COLORS.length], names[i])));
		objects.write();
	}

	static void rhythmPack() throws IOException {
		Pack pack = new Pack(15);
		SpriteSetBuilder tiles = new SpriteSetBuilder(pack, 15370);
		int[] tileColors = { 0xe04040, 0x40e040, 0x4040e0, 0xe0e040, 0xe040e0, 0x40e0e0, 0xe09040, 0x9040e0 };
		// The offset -20, -34 puts each tile's bottom centre on its point.
		for (int i = 0; i < 8; i++)
			tiles.module(i, tiles.part(fill(40, 34, tileColors[i], String.valueOf(i + 1)), -20, -34));
		tiles.module(8, tiles.part(fill(24, 14, 0x00c000, "OK"), -12, -24));
		tiles.module(9, tiles.part(fill(24, 14, 0xff0000, "X"), -12, -24));
		tiles.write(15360, 15365);

		// Two dancers with the same poses and animations: sets 15361 and 15362, with part lists
		// 15366 and 15367.
		for (int d = 0; d < 2; d++) {
			SpriteSetBuilder dancer = new SpriteSetBuilder(pack, 15370);
			for (int pose = 0; pose < 3; pose++)
				dancer.module(pose, dancer.part(fill(60, 100, d == 0 ? 0x2080e0 : 0xe04080, "Dancer", "pose " + (pose + 1)),
						-30, -100));
			dancer.animation(0, false, step(0, 0, 0, 40), step(1, 0, 0, 40));
			dancer.animation(1, false, step(1, -10, 0, 30), step(2, 0, -10, 30), step(1, 10, 0, 30));
			dancer.animation(2, false, step(2, 10, 0, 30), step(0, 0, -10, 30), step(2, -10, 0, 30));
			dancer.write(15361 + d, 15366 + d);
		}

		SpriteSetBuilder stage = new SpriteSetBuilder(pack, 15370);
		stage.module(0, stage.part(fill(240, 320, 0x401830), 0, 0));
		stage.animation(0, true, step(0, 0, 0, 100));
		stage.write(15363, 15368);

		// The timer set has modules only, with horizontal bars at y 286 and vertical ones at x
		// 224.
		SpriteSetBuilder timer = new SpriteSetBuilder(pack, 15370);
		timer.module(0, timer.part(fill(200, 8, 0x40c040), 20, 286));
		timer.module(1, timer.part(fill(200, 8, 0x404040), 20, 286));
		timer.module(2, timer.part(fill(204, 12, 0xff2020), 18, 284));
		timer.module(3, timer.part(fill(10, 180, 0x40c040), 224, 60));
		timer.module(4, timer.part(fill(10, 180, 0x404040), 224, 60));
		timer.module(5, timer.part(fill(14, 184, 0xff2020), 222, 58));
		timer.write(15364, 15369);
		pack.write();
	}

	/**
	 * 192 is the top of row 12, the first track row.
	 */
	static final int TILE = 16, MAP_COLUMNS = 384, MAP_ROWS = 20, ITEM_Y = 192;

	static void racePacks() throws IOException {
		Pack pack = new Pack(20);
		SpriteSetBuilder ui = new SpriteSetBuilder(pack, 20489);
		ui.module(4, ui.part(fill(200, 10, 0xc0c0c0), -100, 0));
		ui.module(12, ui.part(fill(24, 12, 0xffff00, "You"), -12, -14));
		String[] arrowStates = { "", "!", "+", "-" };
		int[] arrowColors = { 0x606060, 0xffe040, 0x40e040, 0xe04040 };
		for (int i = 0; i < 4; i++) {
			// Arrow modules are 13 to 16 for left and 17 to 20 for right, one per colour state.
			ui.module(13 + i, ui.part(fill(30, 24, arrowColors[i], "<" + arrowStates[i]), -15, 0));
			ui.module(17 + i, ui.part(fill(30, 24, arrowColors[i], arrowStates[i] + ">"), -15, 0));
		}
		String[] count = { "3", "2", "1", "GO" };
		for (int i = 0; i < 4; i++)
			ui.module(21 + i, ui.part(fill(30, 24, 0xffffff, count[i]), -30, 0));
		// Empty module 25 is the countdown's last step, after 3, 2 and 1 at 0.7 s each and GO at
		// 0.5 s.
		ui.module(25);
		// Animations 0 and 1 are padded empty; animations 2 and 3 run once through the four left
		// or right arrows at 0.1 s each.
		ui.animation(2, false, step(13, 0, 0, 10), step(14, 0, 0, 10), step(15, 0, 0, 10), step(16, 0, 0, 10));
		ui.animation(3, false, step(17, 0, 0, 10), step(18, 0, 0, 10), step(19, 0, 0, 10), step(20, 0, 0, 10));
		ui.animation(4, false, step(21, 0, 0, 70), step(22, 0, 0, 70), step(23, 0, 0, 70), step(24, 0, 0, 50),
				step(25, 0, 0, 1));
		ui.write(20480, 20485);

		SpriteSetBuilder items = new SpriteSetBuilder(pack, 20489);
		for (int i = 0; i < 23; i++)
			items.module(i, items.part(fill(20, 24, OBJECT_COLORS[i % OBJECT_COLORS.length], String.valueOf(i)), -10, -24));
		items.write(20481, 20486);

		for (int r = 0; r < 2; r++) {
			int color = r == 0 ? 0xe04080 : 0x2080e0;
			SpriteSetBuilder runner = new SpriteSetBuilder(pack, 20489);
			runner.module(0, runner.part(fill(24, 40, color, "Go"), -12, -40));
			runner.module(1, runner.part(fill(24, 40, color, "Run"), -12, -40));
			runner.module(2, runner.part(fill(24, 40, color, "Run"), -12, -38));
			runner.module(3, runner.part(fill(24, 40, color, "Yay"), -12, -44));
			// Modules 4 to 25 are padded empty before modules 26 and 27.
			runner.module(26, runner.part(fill(8, 8, color), -4, 0));
			runner.module(27, runner.part(fill(8, 8, color), -4, 0));
			runner.animation(0, false, step(0, 0, 0, 50), step(1, 0, 0, 30));
			runner.animation(1, true, step(1, 0, 0, 15), step(2, 0, 0, 15));
			runner.animation(3, true, step(3, 0, 0, 30), step(3, 0, -4, 30));
			runner.write(20482 + r, 20487 + r);
		}

		// Tiles 1 sky, 2 grass, 3 track, 4 finish line, side by side.
		BufferedImage tiles = new BufferedImage(4 * TILE, TILE, BufferedImage.TYPE_INT_RGB);
		int[] tileColors = { 0x4080e0, 0x40a040, 0xa06040, 0xffffff };
		// Tile code n fills the 16-pixel square at x 16(n - 1) of a 64 by 16 sheet.
		for (int i = 0; i < 4; i++)
			for (int x = 0; x < TILE; x++)
				for (int y = 0; y < TILE; y++)
					tiles.setRGB(i * TILE + x, y, tileColors[i]);
		pack.put(20484, png(tiles));
		pack.write();

		Pack map = new Pack(21);
		map.put(21504, new byte[0]);
		// Entry 1 holds the map, which names the tile sheet 20484 stored above.
		map.put(21505, raceMap(20484));
		map.write();
	}

	/** Writes bits most significant first, as GameBase.readBits reads them. */
	static class BitWriter {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * current gathers bits until used reaches 8; then the byte is written and both counters
		 * reset.
		 */
		int current, used;

		void bits(int value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				// Writes the count bits most significant first, so bits(5, 3) appends 1, 0, 1.
				current = current << 1 | (value >> i & 1);
				if (++used == 8) {
					bytes.write(current);
					current = used = 0;
				}
			}
		}

		byte[] toByteArray() {
			// Pads the last byte with zero bits; for example, 3 pending bits gain 5 zeros.
			while (used != 0)
				bits(0, 1);
			return bytes.toByteArray();
		}
	}

	/**
	 * The race map in GameBase.decodeMap's format: no padding, no header, one tile layer whose
	 * start tile names the tile picture and whose fill values are the tile size, then one group of
	 * trackside items, each followed by its 5-bit item number.
	 */
	static byte[] raceMap(int tileImageId) {
		BitWriter w = new BitWriter();
		w.bits(0, 8);
		w.bits(0, 1);
		w.bits(1, 1);
		w.bits(0, 8);
		w.bits(4, 12);
		// The 17-bit picture id, here 20484, is followed by the tile size twice, in 10 bits each.
		w.bits(tileImageId, 17);
		w.bits(TILE, 10);
		w.bits(TILE, 10);
		w.bits(0, 1);
		w.bits(4, 12);
		w.bits(3, 4);
		// Four 3-bit codes, 1 to 4, the values the cells below use.
		for (int code = 1; code <= 4; code++)
			w.bits(code, 3);
		// Size in tiles, 384 by 20, then 7680 cells of 3 bits in row-major order: rows 0 to 10 are
		// sky, row 11 is grass, and rows 12 to 19 are track, with the finish tile in column 365,
		// at x 5840.
		w.bits(MAP_COLUMNS, 12);
		w.bits(MAP_ROWS, 12);
		for (int y = 0; y < MAP_ROWS; y++)
			for (int x = 0; x < MAP_COLUMNS; x++)
				w.bits(y < 11 ? 1 : y == 11 ? 2 : x == 365 ? 4 : 3, 3);
		w.bits(1, 1);
		// The map's width in pixels, 384 × 16 = 6144, fits in the 16 bits.
		w.bits(MAP_COLUMNS * TILE, 16);
		w.bits(0, 10);
		w.bits(ITEM_Y, 10);
		w.bits(1, 10);
		w.bits(13, 5);
		// 46 items: each of the 23 item numbers appears twice.
		int count = 46;
		w.bits(1, 10);
		w.bits(count, 12);
		// x steps in 13 bits: the first is 160 and each next one is 120 further, so item i stands
		// at 160 + 120i.
		for (int i = 0; i < count; i++)
			w.bits(i == 0 ? 160 : 120, 13);
		// Item numbers run i mod 23, so number k sits at 160 + 120k and again 23 steps later, at
		// 2920 + 120k.
		for (int i = 0; i < count; i++)
			w.bits(i % 23, 5);
		return w.toByteArray();
	}
}
