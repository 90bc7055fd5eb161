import javax.microedition.lcdui.Graphics;

/**
 * One module of a SpriteSet with its bounds: the image parts that SpriteSet.paint draws for it.
 */
public class Frame {
	private SpriteSet set;
	private int index;
	private int[] bounds = new int[4];

	public Frame(SpriteSet set, int index, int[] bounds) {
		this.set = set;
		this.index = index;
		System.arraycopy(bounds, 0, this.bounds, 0, 4);
	}

	public int getX(int flip) {
		// A mirrored left edge is the negated right edge. For example x 70 with width 100 becomes
		// -170.
		return (flip & 2) != 0 ? -(bounds[0] + bounds[2]) : bounds[0];
	}

	public int getY(int flip) {
		return (flip & 1) != 0 ? -(bounds[1] + bounds[3]) : bounds[1];
	}

	/**
	 * Mirroring moves the rectangle but never changes its size.
	 */
	public int getWidth(int flip) {
		return bounds[2];
	}

	public int getHeight(int flip) {
		return bounds[3];
	}

	public void draw(Graphics g, int x, int y, int flip) {
		set.paint(g, index, x, y, flip);
	}

	public void paint(Graphics g) {
		draw(g, 0, 0, 0);
	}

	/** The entry of part i of this module: the part index and its offset, as in moduleEntries. */
	private int entry(int i) {
		// The high 16 bits of moduleRanges[index] are the index of this module's first entry.
		return set.moduleEntries[(set.moduleRanges[index] >>> 16) + i];
	}

	public int getPartX(int i) {
		int e = entry(i);
		// The top 10 bits of an entry are the part index. Bits 12..21 are a signed x offset,
		// sign-extended by the shifts.
		return set.parts[e >>> 22].offsetX + (e << 10 >> 22);
	}

	public int getPartY(int i) {
		// Bits 2..11 of the entry are the signed y offset.
		int e = entry(i);
		return set.parts[e >>> 22].offsetY + (e << 20 >> 22);
	}

	public int getPartWidth(int i) {
		return set.parts[entry(i) >>> 22].width;
	}

	public int getPartHeight(int i) {
		return set.parts[entry(i) >>> 22].height;
	}
}
