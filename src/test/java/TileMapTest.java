import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TileMap on a small 8x8 map of the test's own, seen through a 60x60 view (a ring of 4x4 tiles).
 * Codes: 1 open, 2 wall, 3 walls by quarter (north-east 1, south-west 2), 4 trigger of event 0
 * with upper strip 2.
 */
public class TileMapTest {
	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		GMIDlet.allocateImages(10, 0);
		GMIDlet.images[8] = Image.createImage(20, 460);
		GMIDlet.images[9] = Image.createImage(20, 30);
		TileMap.initBuffer(60, 60);
		TileMap.tilesPerRow = 4;
		TileMap.upperTiles = new byte[] { 0, 0, 0, 2 };
		GameScene.eventTiles = new byte[] { 3 };
	}

	/** A loaded map of code 1 with the given cells (col, row, code) set. */
	static TileMap load(int... cells) throws Exception {
		byte[] tiles = new byte[64];
		java.util.Arrays.fill(tiles, (byte) 1);
		for (int i = 0; i < cells.length; i += 3)
			tiles[cells[i + 1] * 8 + cells[i]] = (byte) cells[i + 2];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(8);
		out.writeShort(8);
		out.write(tiles);
		out.write(new byte[] { 2, 2, 0, 3, 3, 0, 4, 4, 0 });
		out.write(new byte[] { 0, 1, 2, 1, 0, 1, 3, 0x24, 0, 1, 4, 1, 0, 0 });
		TileMap map = new TileMap(60, 60);
		map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		map.setBounds(0, 0, 1, 1);
		GameScene.map = map;
		GameScene.mapWidth = 8;
		GameScene.tileFlags = new short[64];
		return map;
	}

	/** Draws tiles from a sheet of one colour from now on, scrolls to (x, y) and shows the view. */
	static Image scroll(TileMap map, int rgb, int x, int y) {
		TileMap.tileSheet = Image.createImage(80, 20);
		Graphics g = TileMap.tileSheet.getGraphics();
		g.setColor(rgb);
		g.fillRect(0, 0, 80, 20);
		map.scrollTo(x, y);
		Image view = Image.createImage(60, 60);
		GMIDlet.graphics = view.getGraphics();
		map.drawBuffer(x, y);
		return view;
	}

	@Test
	public void oneTileScrollRedrawsOnlyTheNewColumnOrRowAndAJumpRedrawsAll() throws Exception {
		TileMap map = load();
		scroll(map, 0xFF0000, 0, 0);
		Image view = scroll(map, 0x00FF00, 39, 0);
		assertEquals(0xFF0000, Host.pixel(view, 5, 5));
		assertEquals(0x00FF00, Host.pixel(view, 50, 5));
		view = scroll(map, 0x0000FF, 39, 39);
		assertEquals(0xFF0000, Host.pixel(view, 5, 5));
		assertEquals(0x00FF00, Host.pixel(view, 50, 5));
		assertEquals(0x0000FF, Host.pixel(view, 5, 50));
		view = scroll(map, 0xFFFF00, 80, 80);
		assertEquals(0xFFFF00, Host.pixel(view, 5, 5));
		assertEquals(0xFFFF00, Host.pixel(view, 50, 50));
	}

	@Test
	public void wallsByQuarterOrWholeTileAndUpperStripsBelowWithinTheMap() throws Exception {
		TileMap map = load(0, 0, 2, 1, 1, 2, 2, 1, 3, 3, 2, 4);
		assertEquals(0, map.getCollisionFlags(5, 25));
		assertEquals(1, map.getCollisionFlags(25, 25));
		assertEquals(0, map.getCollisionFlags(45, 25));
		assertEquals(1, map.getCollisionFlags(55, 25));
		assertEquals(2, map.getCollisionFlags(45, 35));
		assertEquals(0, map.getCollisionFlags(55, 35));
		// Scrolled half a tile, x 35 is in the west half of code 3 and x 55 above code 4.
		map.scrollX = 10;
		assertEquals(0, map.getCollisionFlags(35, 25));
		assertEquals(1, map.getUpperTileAt(55, 25));
		map.scrollX = 0;
		// Column 8 is outside the map, though it wraps onto the wall at (0, 0).
		assertEquals(0, map.getCollisionFlags(8 * 20 + 5, 5));
		assertEquals(7, TileMap.wrap(-3, 10));
		assertEquals(3, TileMap.wrap(23, 10));
		assertEquals(1, map.getUpperTileAt(65, 25));
		assertEquals(-1, map.getUpperTileAt(65, 20));
		assertEquals(-1, map.getUpperTileAt(65, 7 * 20 + 5));
	}

	@Test
	public void touchFiresTriggersAndFlushUndoRestoresTheOldestTile() throws Exception {
		TileMap map = load(0, 0, 2, 3, 2, 4);
		scroll(map, 0xFF0000, 0, 0);
		assertEquals(1, map.touchTile(5, 5));
		assertEquals(0, map.touchTile(25, 45));
		assertEquals(1, map.lastTileX);
		assertEquals(2, map.lastTileY);
		assertEquals(0, GameScene.tileFlags[2 * 8 + 3]);
		map.touchTile(65, 45);
		assertEquals(3, map.lastTileX);
		assertEquals(0x20, GameScene.tileFlags[2 * 8 + 3]);
		assertEquals(1, map.getCollisionFlags(75, 45));
		map.setTile(3, 2, (byte) 2, true);
		map.flushUndo();
		assertEquals(0, map.getCollisionFlags(75, 45));
		assertEquals(1, map.getUpperTileAt(65, 25));
	}
}
