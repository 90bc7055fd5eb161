/** An x, y position belonging to an item sprite. */

class Position {
	public int x, y;
	/**
	 * Final: a position never moves to another sprite.
	 */
	final ItemSprite owner;

	public Position(ItemSprite item, int x, int y) {
		this.owner = item;
		this.x = x;
		this.y = y;
	}
}
