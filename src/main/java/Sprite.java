import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a SpriteSet. Animation n is frameInfo entry n; each of its pieces is one
 * step, a module drawn at the piece's offset with the piece's flip bits. The piece's byte in
 * pieceIds is how long the step shows, in units of 10 ms. Bit 0 of the animation's 6 spare bits in
 * frameInfo makes it loop; otherwise it stops on its last step.
 */
public class Sprite {
	private SpriteSet set;
	private int animation;
	private int step;
	private int time;

	public Sprite(SpriteSet set) {
		this.set = set;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
		step = 0;
		time = 0;
	}

	public int getAnimation() {
		return animation;
	}

	public void setFrame(int step) {
		this.step = step;
		time = 0;
	}

	/**
	 * Advances the animation by ms milliseconds; returns true while it still runs, which a looping
	 * animation always does.
	 */
	public boolean update(int ms) {
		int count = set.getPieceCount(animation);
		// Bit 10 of frameInfo is the loop flag.
		boolean loops = (set.frameInfo[animation] >> 10 & 1) != 0;
		time += ms;
		// One large ms can pass several steps, and the leftover time carries into the next step.
		while (step < count && time >= duration()) {
			// A non-looping animation stays on its last step and keeps returning false.
			if (step == count - 1 && !loops)
				return false;
			time -= duration();
			step = (step + 1) % count;
		}
		// This is false only when the animation has no pieces.
		return step < count;
	}

	private int duration() {
		// For example a byte of 15 shows the step for 150 ms.
		return (set.pieceIds[piece()] & 0xff) * 10;
	}

	private int piece() {
		// The high 16 bits of frameInfo are the index of the animation's first piece.
		return (set.frameInfo[animation] >>> 16) + step;
	}

	public void draw(Graphics g, int x, int y, int flip) {
		// An animation with no pieces draws nothing.
		if (step >= set.getPieceCount(animation))
			return;
		int p = set.pieceData[piece()];
		// Pieces pack like module entries: the module in the top 10 bits, signed x in bits 12..21,
		// signed y in bits 2..11, and the flip in bits 0..1.
		int px = p << 10 >> 22;
		int py = p << 20 >> 22;
		// The outer flip moves the piece's offset, and the two flips combine by XOR. So mirroring
		// an already mirrored piece shows it unmirrored.
		set.paint(g, p >> 22, x + SpriteSet.transformX(px, py, 0, 0, flip),
				y + SpriteSet.transformY(px, py, 0, 0, flip), (p & 3) ^ flip);
	}

	public void paint(Graphics g) {
		draw(g, 0, 0, 0);
	}

	private Frame module() {
		return set.getFrame(set.pieceData[piece()] >> 22);
	}

	public int getPartWidth(int i) {
		return module().getPartWidth(i);
	}

	public int getPartHeight(int i) {
		return module().getPartHeight(i);
	}
}
