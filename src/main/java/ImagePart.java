import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A rectangle of an image, drawn at an offset from the point it is painted at.
 */
public class ImagePart {
	Image image;
	int x, y;
	public int offsetX, offsetY, width, height;

	public ImagePart(Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
		this.image = image;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Flip bit 2 mirrors x and bit 1 mirrors y; a mirrored part is reflected about the paint
	 * point, as SpriteSet.computeModuleBounds reflects its rectangle.
	 */
	public void paint(Graphics g, int px, int py, int flip) {
		// The mirrored offset reflects the span about the paint point. For example offsetX 5 and
		// width 10 cover 5..15, and mirrored they cover -15..-5.
		int dx = (flip & 2) != 0 ? -(offsetX + width) : offsetX;
		int dy = (flip & 1) != 0 ? -(offsetY + height) : offsetY;
		// Mirroring both axes is a 180° rotation. Mirroring y alone is a horizontal mirror turned
		// by 180°.
		int transform = (flip & 3) == 3 ? Sprite.TRANS_ROT180
				: (flip & 2) != 0 ? Sprite.TRANS_MIRROR
				: (flip & 1) != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
		g.drawRegion(image, x, y, width, height, transform, px + dx, py + dy, Graphics.TOP | Graphics.LEFT);
	}
}
