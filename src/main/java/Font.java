import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font: part n is the glyph of the character 32 + n. A font made by createDefault draws
 * with the platform font instead.
 */
public class Font {
	private ImagePart[] glyphs;
	private javax.microedition.lcdui.Font systemFont;
	private int color;

	public static Font create(ImagePart[] glyphs) {
		Font font = new Font();
		font.glyphs = glyphs;
		return font;
	}

	/**
	 * Sizes of 8 or less get the small platform size and anything larger the medium one.
	 */
	public static Font createDefault(int size, int color) {
		Font font = new Font();
		font.systemFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_PLAIN, size <= 8 ? javax.microedition.lcdui.Font.SIZE_SMALL
						: javax.microedition.lcdui.Font.SIZE_MEDIUM);
		font.color = color;
		return font;
	}

	/** Characters outside 32..126 are drawn as a space. */
	private ImagePart glyph(char c) {
		// Any character below 32 or past the last glyph uses glyph 0, so the array must hold at
		// least that one. For example 'A' (65) is part 33.
		return glyphs[c >= 32 && c - 32 < glyphs.length ? c - 32 : 0];
	}

	public int stringWidth(String s) {
		if (systemFont != null)
			return systemFont.stringWidth(s);
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += glyph(s.charAt(i)).width;
		return w;
	}

	public int getHeight() {
		// Glyph 0 gives the height of the whole bitmap font, so every glyph is taken to share it.
		return systemFont != null ? systemFont.getHeight() : glyphs[0].height;
	}

	/** The anchor's horizontal part places x at the left, centre or right of the string. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		// The horizontal anchor is applied here for both kinds of font. The platform font is then
		// drawn TOP|LEFT, so vertical anchor bits have no effect.
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(s) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(s);
		if (systemFont != null) {
			g.setFont(systemFont);
			g.setColor(color);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			ImagePart part = glyph(s.charAt(i));
			part.paint(g, x, y, 0);
			x += part.width;
		}
	}
}
