import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Static access to one shared ResourceLoader, and the helpers it uses.
 */
public class ResourceLoader2 {
	/**
	 * Every static call goes through this one loader, so releaseAll affects all of them.
	 */
	private static ResourceLoader loader = new ResourceLoader();

	public static byte[] loadBytes(int id) {
		return loader.loadBytes(id);
	}

	public static DataInputStream openStream(int id) {
		return loader.openStream(id);
	}

	public static Image getImage(int id) {
		return loader.loadImage(id, null);
	}

	public static SpriteSet loadSpriteSet(int id) {
		return SpriteSet.load(id);
	}

	/**
	 * Reads a list of image parts: a char count, then for each part the char id of its image and
	 * the shorts x, y, width, height of its rectangle and offsetX, offsetY. Parts that name the
	 * same image as the part before share it.
	 */
	public static ImagePart[] loadParts(int id) {
		DataInputStream dis = openStream(id);
		try {
			// The count is an unsigned 16-bit value, so it can be 0 to 65535.
			ImagePart[] parts = new ImagePart[dis.readChar()];
			// readChar never returns -1, so the first part always loads its image.
			int imageId = -1;
			Image image = null;
			for (int i = 0; i < parts.length; i++) {
				int next = dis.readChar();
				// Only runs of the same id share an image. An id that comes back after a different
				// one is loaded again.
				if (next != imageId) {
					imageId = next;
					image = getImage(imageId);
				}
				// Arguments are evaluated left to right, so the six shorts arrive in the
				// constructor's order.
				parts[i] = new ImagePart(image, dis.readShort(), dis.readShort(), dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort());
			}
			return parts;
		} catch (Exception e) {
			// A short or broken stream also ends up here. Only the exception's text is kept, not
			// the exception itself.
			throw new RuntimeException(e.toString());
		}
	}

	public static DataInputStream wrapStream(byte[] data, int off, int len) {
		return new DataInputStream(new ByteArrayInputStream(data, off, len));
	}

	public static Image createImage(byte[] data, int off, int len) {
		return Image.createImage(data, off, len);
	}

	/**
	 * Exchanges the bytes at off with those of tmpBuf, as many as tmpBuf holds; with no buffer
	 * there is nothing to exchange.
	 */
	public static void swapHeader(byte[] data, int off, byte[] tmpBuf) {
		if (tmpBuf == null)
			return;
		// data must hold off + tmpBuf.length bytes. Swapping twice restores both arrays.
		for (int i = 0; i < tmpBuf.length; i++) {
			byte b = data[off + i];
			data[off + i] = tmpBuf[i];
			tmpBuf[i] = b;
		}
	}

	public static void freeMemory() {
		System.gc();
	}

	/** Drops the loaded block, so its memory can be reclaimed. */
	public static void releaseAll() {
		loader.reset();
	}
}
