import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bpi.pa.client.PASClient;

/**
 * The game as a user plays it: started with 試玩, then keys on the game screen.
 */
public class GameTest {
	static GMIDlet midlet;
	static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
		canvas = Host.enterTrial(midlet);
	}

	/** Puts the player on a cell, holds a direction key until he stops, and releases it. */
	static void walk(int col, int row, int action) throws Exception {
		canvas.playerX = col * 20 + 10;
		canvas.playerY = row * 20 + 19;
		int key = canvas.getKeyCode(action), x, y;
		canvas.keyPressed(key);
		do {
			x = canvas.playerX;
			y = canvas.playerY;
			Thread.sleep(250);
		} while (x != canvas.playerX || y != canvas.playerY);
		canvas.keyReleased(key);
	}

	/** What the game screen shows now, at a pixel of the map. */
	static int shown(int mapX, int mapY) throws Exception {
		canvas.hideNotify();
		Thread.sleep(150);
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		canvas.showNotify();
		return Host.pixel(screen, mapX - canvas.viewX, mapY - canvas.viewY);
	}

	@Test
	public void playerWalksTheScrollingMapUntilAWallAndBehindItsUpperStrip() throws Exception {
		walk(2, 2, Canvas.DOWN);
		// The trees on row 12 stop him at the foot of row 11; the view has followed him down
		// to the bottom of the map.
		assertEquals(11 * 20 + 19, canvas.playerY);
		assertEquals(0, canvas.viewX);
		assertEquals(16 * 20 - canvas.getHeight(), canvas.viewY);
		int head = shown(canvas.playerX, canvas.playerY - 16);
		assertEquals(Host.pixel(GMIDlet.images[10], 10, 3), head);
		int body = shown(canvas.playerX, canvas.playerY - 9);
		assertEquals(Host.pixel(GMIDlet.images[9], 10, 15), body);
	}

	@Test
	public void steppingOnTheTriggerChangesItsTileAndOverlay() throws Exception {
		walk(2, 2, Canvas.RIGHT);
		// Past the trigger at (5, 2), up to the wall on column 8.
		assertEquals(7, canvas.playerX / 20);
		assertEquals(0x1021, GameScene.tileFlags[2 * 16 + 5]);
		assertEquals(Host.pixel(TileMap.tileSheet, 21, 21), shown(101, 41));
		assertEquals(Host.pixel(GMIDlet.images[8], 10, 270), shown(110, 50));
		GameScene.map.flushUndo();
		assertEquals(Host.pixel(TileMap.tileSheet, 1, 21), shown(101, 41));
	}

	@Test
	public void trialMenuComesBackUntilTheCopyIsActivated() throws Exception {
		canvas.trialFrames = GameCanvas.TRIAL_FRAMES;
		assertTrue(Host.shows(midlet.mainForm));
		assertEquals("[試玩, 購買]", Host.labels(midlet.mainForm));
		midlet.commandAction(midlet.trialCommand, midlet.mainForm);
		Thread.sleep(500);
		assertSame(midlet.mainForm, Host.current());
		PASClient.setActivationStatus(1);
		midlet.commandAction(midlet.trialCommand, midlet.mainForm);
		Thread.sleep(500);
		assertSame(canvas, Host.current());
	}

	@Test
	public void musicPlaysAndStarStepsTheVolumeThroughOff() throws Exception {
		assertTrue(Host.waitFor(() -> GMIDlet.currentSound == 0));
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(3, GMIDlet.getSoundFlag(3));
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(-1, GMIDlet.currentSound);
		canvas.keyPressed(Canvas.KEY_STAR);
		assertEquals(1, GMIDlet.getSoundFlag(3));
		assertEquals(0, GMIDlet.currentSound);
	}
}
