/*
 * Keeps a list of map positions for one tile id and paints that id from the shared sprite set at
 * each position, shifted by the tile map's view origin so the points move with the map.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemSprite implements GameData {
    public MainGameCanvas canvas;
    public Vector points;
    public short tileId;
    public static SpriteSet sprites;

    public ItemSprite(short tileId, MainGameCanvas canvas) {
        this.points = new Vector(0, 0);
        this.tileId = tileId;
        this.canvas = canvas;
        // The sprite set and its parts load once, on the first construction, and all instances
        // share them.
        if (sprites == null) {
            sprites = ResourceLoader2.loadSpriteSet(20481);
            sprites.setParts(ResourceLoader2.loadParts(20486));
        }
    }

    public void addPoint(int x, int y) {
        if (points != null) {
            points.addElement(new Position(this, x, y));
        }
    }

    public void drawPoints(Graphics g) {
        for (int i = 0; i < points.size(); ++i) {
            Position point = (Position) points.elementAt(i);
            sprites.paint(g, tileId, point.x - canvas.tileMap.getViewX(), point.y - canvas.tileMap.getViewY(), 0);
        }
    }
}
