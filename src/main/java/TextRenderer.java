import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Breaks a text into lines no wider than a given width, at spaces, and draws them.
 */
public class TextRenderer {
	private Font font;
	private Vector lines = new Vector();
	private int textWidth, width;
	private int lineGap;

	public TextRenderer(GameBase canvas) {
	}

	public void setText(Font font, String text, int width) {
		this.font = font;
		this.width = width;
		lines.removeAllElements();
		textWidth = 0;
		String line = "";
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0)
				end = text.length();
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			// A word wider than the whole width still gets a line of its own.
			if (font.stringWidth(joined) > width && line.length() > 0) {
				addLine(line);
				joined = word;
			}
			line = joined;
			start = end + 1;
		}
		addLine(line);
	}

	private void addLine(String line) {
		lines.addElement(line);
		textWidth = Math.max(textWidth, font.stringWidth(line));
	}

	public void setLineGap(int gap) {
		lineGap = gap;
	}

	/**
	 * x is the left edge of the block; with anchor RIGHT each line ends at x plus the width given to
	 * setText, with HCENTER each line is centred within the block's width.
	 */
	public void draw(Graphics g, int x, int y, int anchor) {
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int lineX = x;
			if ((anchor & Graphics.HCENTER) != 0)
				lineX += (textWidth - font.stringWidth(line)) / 2;
			else if ((anchor & Graphics.RIGHT) != 0)
				lineX += width - font.stringWidth(line);
			font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	public int getTextWidth() {
		return textWidth;
	}

	public int getHeight() {
		return lines.size() * getLineHeight() - lineGap;
	}

	public int getLineHeight() {
		return font.getHeight() + lineGap;
	}

	public int getLineCount() {
		return lines.size();
	}
}
