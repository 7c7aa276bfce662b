/**
 * The current scene: its map, the flags of its cells and its event table.
 */
public final class GameScene {
	/**
	 * Flags per map cell at row * mapWidth + col. Bit 0: the cell has an overlay; 0x200, 0x400,
	 * 0x1000/0x2000, 0x4000: which; bits 1-2: its state; 0x20: its event has fired.
	 */
	public static short[] tileFlags;

	/** Width of the map in tiles. */
	public static int mapWidth;

	/** The scene's map. */
	public static TileMap map;

	/** The tile that each event puts into the touched cell. */
	public static byte[] eventTiles;

	/**
	 * Fires a scene event on a cell.
	 * 
	 * @param event is the index in the event table
	 * @param cell is {col, row}
	 */
	public static void triggerEvent(final int event, final short[] cell) {
		tileFlags[cell[1] * mapWidth + cell[0]] |= 0x20;
		map.setTile(cell[0], cell[1], eventTiles[event], true);
	}
}
