/*
 * Reads a packed sprite description from a resource stream and uses it to measure and paint
 * sprites built from ImagePart pieces. load fills parallel arrays whose ints often pack a 10-bit
 * index in the top bits, signed 10-bit x and y offsets below it, and flags in the low bits. paint
 * draws a module as a list of part placements. computeBounds measures a frame as a list of module
 * placements, taking each module's cached bounds from getFrame. setParts must supply the parts
 * before any module is measured or painted.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {

	int resourceId;

	ImagePart[] parts;
	int[] frameInfo, frameExtra;

	byte[] pieceIds;

	int[] pieceData;

	char[] pieceChars, extraData;

	int[] moduleRanges, moduleEntries, pointData;

	char[] pointFlags;

	private Frame[] frameCache;

	private Frame[] moduleCache;

	private static int[] scratch = new int[4];

	SpriteSet() {
	}

	Frame getCachedModule(int idx) {
		if (moduleCache == null)
			moduleCache = new Frame[getFrameCount()];
		Frame f = moduleCache[idx];
		if (f == null) {
			// computeBounds calls getFrame, which can overwrite scratch, but it writes its own
			// four values only after its loop, so scratch holds this frame's bounds when the Frame
			// is built.
			computeBounds(idx, 0, scratch);
			f = new Frame(this, -idx, scratch);
			moduleCache[idx] = f;
		}
		return f;
	}

	public Frame getFrame(int idx) {
		if (frameCache == null)
			frameCache = new Frame[getModuleCount()];
		Frame f = frameCache[idx];
		if (f == null) {
			computeModuleBounds(idx, 0, scratch);
			f = new Frame(this, idx, scratch);
			frameCache[idx] = f;
		}
		return f;
	}

	public void computeBounds(int frame, int flipX, int[] bounds) {
		int count = getPieceCount(frame);
		int x, y;
		int minx, miny, maxx, maxy;
		int i, p, px, py;
		Frame e;

		minx = miny = Integer.MAX_VALUE;
		maxx = maxy = Integer.MIN_VALUE;

		// The top 16 bits hold the start of this frame's run in pieceData, as stored by
		// readOffsets.
		i = frameInfo[frame] >>> 16;

		for (int ii = 0; ii < count; ii++) {
			p = pieceData[i + ii];
			// p >> 22 takes the top 10 bits; the two shifts below sign-extend bits 12 to 21 as x
			// and bits 2 to 11 as y, each in -512..511.
			int idx = p >> 22;
			px = p << 10 >> 22;
			py = p << 20 >> 22;

			e = getFrame(idx);
			x = e.getX(flipX);
			y = e.getY(flipX);

			if (flipX != 0) {
				x += transformX(px, py, 0, 0, flipX);
				y += transformY(px, py, 0, 0, flipX);
			} else {
				x += px;
				y += py;
			}

			minx = Math.min(minx, x);
			miny = Math.min(miny, y);
			maxx = Math.max(maxx, x + e.getWidth(flipX));
			maxy = Math.max(maxy, y + e.getHeight(flipX));
		}

		// With no pieces the minimums stay at MAX_VALUE, so x and y come out as MAX_VALUE while
		// width and height are 0.
		bounds[0] = minx;
		bounds[1] = miny;
		bounds[2] = minx == Integer.MAX_VALUE && maxx == Integer.MIN_VALUE ? 0 : maxx - minx;
		bounds[3] = miny == Integer.MAX_VALUE && maxy == Integer.MIN_VALUE ? 0 : maxy - miny;
	}

	public void computeModuleBounds(int idx, int flipX, int[] bounds) {
		int i = moduleRanges[idx];
		int i2 = (i >>> 16);
		int end = i2 + (i & 0xff);

		int minx, miny, maxx, maxy;

		minx = miny = Integer.MAX_VALUE;
		maxx = maxy = Integer.MIN_VALUE;

		while (i2 < end) {
			i = moduleEntries[i2++];
			// Flag value 2 mirrors horizontally and 1 vertically, combined by XOR with the
			// caller's flags.
			int entryFlip = (i & 3) ^ flipX;

			ImagePart part = parts[i >>> 22];
			int px = part.offsetX + (i << 10 >> 22);
			int py = part.offsetY + (i << 20 >> 22);
			// A part at px 5 with width 10 spans 5..15; mirrored, px becomes -15, so it spans
			// -15..-5.
			if ((entryFlip & 2) != 0)
				px = -(px + part.width);
			if ((entryFlip & 1) != 0)
				py = -(py + part.height);
			minx = Math.min(minx, px);
			miny = Math.min(miny, py);
			maxx = Math.max(maxx, px + part.width);
			maxy = Math.max(maxy, py + part.height);
		}

		bounds[0] = minx;
		bounds[1] = miny;
		bounds[2] = minx == Integer.MAX_VALUE && maxx == Integer.MIN_VALUE ? 0 : maxx - minx;
		bounds[3] = miny == Integer.MAX_VALUE && maxy == Integer.MIN_VALUE ? 0 : maxy - miny;
	}

	public int getFrameCount() {
		return frameInfo.length;
	}

	public int getModuleCount() {
		return moduleRanges.length;
	}

	public int getPieceCount(int idx) {
		return frameInfo[idx] & 0x3ff;
	}

	public void paint(Graphics g, int idx, int x, int y, int flipX) {
		// The low 8 bits of the range give the entry count, and the top 16 bits give the first
		// entry in moduleEntries.
		int i = moduleRanges[idx];
		int i2 = (i >>> 16);
		int end = i2 + (i & 0xff);

		while (i2 < end) {
			i = moduleEntries[i2++];
			int px = i << 10 >> 22;
			int py = i << 20 >> 22;
			ImagePart part = parts[i >>> 22];
			// Shifts the shared part by this entry's offset only for the paint call and then
			// undoes it, so the part's stored offset is unchanged afterwards.
			part.offsetX += px;
			part.offsetY += py;
			part.paint(g, x, y, (i & 3) ^ flipX);
			part.offsetX -= px;
			part.offsetY -= py;
		}
	}

	public void setParts(ImagePart[] parts) {
		this.parts = parts;
	}

	static SpriteSet load(int id) {
		SpriteSet obj = new SpriteSet();
		try {
			// All reader helpers use this static stream, so two loads must not run at once; on any
			// exception the partly filled object is still returned.
			input = ResourceLoader2.openStream(id);
			obj.resourceId = id;

			input.read();
			int count = input.readChar();

			obj.frameInfo = new int[count];
			obj.frameExtra = new int[count];

			int i, pieceCount = readOffsets(obj.frameInfo);

			for (i = 0; i < count; i++)
				obj.frameInfo[i] |= (readSignedInt() & 63) << 10;

			obj.pieceIds = new byte[pieceCount];
			obj.pieceData = new int[pieceCount];

			for (i = 0; i < pieceCount; i++) {
				count = readCompactInt();
				obj.pieceIds[i] = (byte) count;
				obj.pieceData[i] = count >> 8;
			}

			readBits(obj.pieceData);

			count = input.readChar();

			obj.pieceChars = new char[count];
			obj.moduleRanges = new int[count];

			int moduleCount = readOffsets(obj.moduleRanges);
			obj.moduleEntries = new int[moduleCount];

			// each byte packs four 2-bit flag values, high bits first
			int bits = 0, packed = 0;
			for (i = 0; i < moduleCount; i++) {
				if (bits == 0) {
					packed = readCompactInt();
					bits = 8;
				}
				bits -= 2;
				obj.moduleEntries[i] = 3 & (packed >> bits);
			}

			readBits(obj.moduleEntries);

			count = 0;
			for (i = 0; i < obj.moduleRanges.length; i++) {
				int pointCount = readCompactInt();
				// Point counts go into bits 8 and up, and pieceChars records where each module's
				// points start in pointData, as a running total.
				obj.moduleRanges[i] |= pointCount << 8;
				obj.pieceChars[i] = (char) count;
				count += pointCount;
			}

			obj.pointData = new int[count];
			obj.pointFlags = new char[count];

			// Packs the first signed value into the top 11 bits and the second into bits 10 to 20;
			// the third loop ORs a compact value into the low bits.
			for (i = 0; i < count; i++)
				obj.pointData[i] = readSignedInt() << 21;
			for (i = 0; i < count; i++)
				obj.pointData[i] |= readSignedInt() << 21 >>> 11;
			for (i = 0; i < count; i++)
				obj.pointData[i] |= readCompactInt();
			for (i = 0; i < count; i++)
				obj.pointFlags[i] = (char) (readCompactInt() << 6);
			for (i = 0; i < count; i++)
				obj.pointFlags[i] |= (char) readCompactInt();

			count = input.readChar();
			obj.extraData = new char[count];
			for (i = 0; i < count; i++)
				obj.extraData[i] = (char) readCompactInt();
		} catch (Exception e) {
		}
		input = null;
		return obj;
	}

	/**
	 * Values 0 to 254 take one byte; 255 is an escape followed by an unsigned 16-bit value, so 255
	 * itself costs three bytes.
	 */
	private static int readCompactInt() throws IOException {
		int val = input.read();
		if (val == 255)
			val = input.readChar();
		return val;
	}

	private static int readSignedInt() throws IOException {
		int b = input.readByte();
		if (b == -128)
			b = input.readShort();
		return b;
	}

	/**
	 * Stores each count with the running start in its top 16 bits: counts 3, 2 give 3 and 3<<16|2,
	 * and 5 is returned.
	 */
	private static int readOffsets(int[] dest) throws IOException {
		int val, total;
		int i;
		for (i = total = 0; i < dest.length;) {
			val = readCompactInt();
			dest[i++] = (total << 16 | val);
			total += val;
		}
		return total;
	}

	private static void readBits(int[] dest) throws IOException {
		int count = dest.length;
		int i;
		for (i = 0; i < count; i++)
			dest[i] |= readCompactInt() << 22;
		for (i = 0; i < count; i++)
			dest[i] |= (readSignedInt() << 22 >>> 10);
		for (i = 0; i < count; i++)
			dest[i] |= (readSignedInt() << 22 >>> 20);
	}

	private static DataInputStream input;

	public static int transformX(int x, int y, int w, int h, int f) {
		if ((f & 4) != 0)
			return (f & 1) == 0 ? y : -(y + h);
		return (f & 2) == 0 ? x : -(x + w);
	}

	public static int transformY(int x, int y, int w, int h, int f) {
		if ((f & 4) != 0)
			return (f & 2) == 0 ? x : -(x + w);
		else
			return (f & 1) == 0 ? y : -(y + h);
	}

}
