import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles cut from one image, drawn through a view of fixed size that scrolls over it.
 * A cell holds a tile number in its low 12 bits: 0 is empty, n is the n-th tile of the image,
 * counted along its rows.
 */
public class TileMap {
	private int viewWidth, viewHeight;
	private int backgroundColor;
	private int columns, rows;
	private char[] cells;
	private Image image;
	private int tileWidth, tileHeight;
	private int viewX, viewY;

	public static TileMap create(int viewWidth, int viewHeight) {
		TileMap map = new TileMap();
		map.viewWidth = viewWidth;
		map.viewHeight = viewHeight;
		return map;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setTiles(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		this.columns = columns;
		this.rows = rows;
		// A new grid starts all zero, which means all cells are empty.
		this.cells = new char[columns * rows];
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	public void setCell(int column, int row, int value) {
		// The cast keeps the low 16 bits of value, and only the low 12 are drawn.
		cells[row * columns + column] = (char) value;
	}

	public void scrollTo(int x, int y) {
		viewX = x;
		viewY = y;
	}

	public int getViewX() {
		return viewX;
	}

	public int getViewY() {
		return viewY;
	}

	/** Draws the view at the top left of g, over the background colour. */
	public void paint(Graphics g) {
		g.setColor(backgroundColor);
		// The fill shows wherever a cell is empty or the view runs past the grid.
		g.fillRect(0, 0, viewWidth, viewHeight);
		// For example a 64-wide image of 16-px tiles has 4 tiles per row. Cell value 6 is index 5,
		// taken from (16, 16).
		int perRow = image.getWidth() / tileWidth;
		// A negative view position starts at row 0. The loop stops at the grid's end or at the
		// first row below the view.
		for (int row = Math.max(viewY / tileHeight, 0); row < rows && row * tileHeight < viewY + viewHeight; row++) {
			for (int col = Math.max(viewX / tileWidth, 0); col < columns && col * tileWidth < viewX + viewWidth; col++) {
				// The top 4 bits are ignored. Subtracting 1 turns the empty value 0 into -1, which
				// is skipped.
				int tile = (cells[row * columns + col] & 0xfff) - 1;
				if (tile >= 0)
					g.drawRegion(image, tile % perRow * tileWidth, tile / perRow * tileHeight, tileWidth, tileHeight, 0,
							col * tileWidth - viewX, row * tileHeight - viewY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
