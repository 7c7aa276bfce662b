import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game screen: loads the game data, runs the game thread and draws the scene.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** Frames of play allowed in trial mode: two minutes at 50 ms a frame. */
	public static final int TRIAL_FRAMES = 2400;

	/** Pixels the player moves in a frame. */
	private static final int STEP = 4;

	/** Index of the sound queued for the game thread (-1: none). */
	public static int soundIndex = -1;

	/** Data of the queued sound until the game thread plays it; null when nothing waits. */
	public static Object pendingSound;

	public boolean trialMode;

	private final GMIDlet midlet;

	/** Player's position in map pixels: the middle of his feet. */
	int playerX, playerY;

	/** View position in map pixels, as given to scrollTo and drawBuffer. */
	int viewX, viewY;

	/** Held direction (a game action; 0: none). */
	int direction;

	/** Frames the player has walked. */
	int walked;

	/** Frames played in trial mode. */
	int trialFrames;

	private volatile boolean paused;
	private boolean loaded;

	public GameCanvas(GMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Reads the game data and starts the game thread.
	 */
	public final void startGame() {
		try {
			DataInputStream input = new DataInputStream(getClass()
					.getResourceAsStream("/game.dat"));
			GMIDlet.allocateImages(input.readShort(), input.readShort());
			for (int i = 0; i < GMIDlet.images.length; i++)
				GMIDlet.readImages(input, i, -1);
			TileMap.tileSheet = GMIDlet.images[0];
			TileMap.tilesPerRow = TileMap.tileSheet.getWidth() / 20;
			GMIDlet.readSounds(input);
			GMIDlet.readAnimData(input);
			TileMap.upperTiles = new byte[input.readShort()];
			input.readFully(TileMap.upperTiles);
			TileMap map = new TileMap(getWidth(), getHeight());
			map.load(input);
			GameScene.map = map;
			GameScene.mapWidth = map.mapWidth;
			GameScene.tileFlags = new short[map.mapWidth * map.mapHeight];
			for (int n = input.readShort(); n > 0; n--)
				GameScene.tileFlags[input.readShort()] = input.readShort();
			GameScene.eventTiles = new byte[input.readShort()];
			input.readFully(GameScene.eventTiles);
			playerX = input.readShort() * 20 + 10;
			playerY = input.readShort() * 20 + 19;
			input.close();
		} catch (IOException exc) {
			exc.printStackTrace();
			return;
		}
		TileMap.initBuffer(getWidth(), getHeight());
		GameScene.map.setBounds(0, 0, 1, 1);
		scroll();
		loaded = true;
		soundIndex = 0;
		pendingSound = GMIDlet.sounds[0];
		new Thread(this).start();
	}

	/**
	 * The game thread: one frame about every 50 ms while the game is shown.
	 */
	public final void run() {
		while (true) {
			if (!paused) {
				if (pendingSound != null) {
					pendingSound = null;
					GMIDlet.playSound(soundIndex);
				}
				if (trialMode && trialFrames++ >= TRIAL_FRAMES) {
					paused = true;
					midlet.showAboutScreen();
				} else
					move();
				repaint();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException exc) {
			}
		}
	}

	/**
	 * Moves the player a step in the held direction unless a wall is there.
	 */
	private void move() {
		int x = playerX, y = playerY;
		if (direction == UP)
			y -= STEP;
		else if (direction == DOWN)
			y += STEP;
		else if (direction == LEFT)
			x -= STEP;
		else if (direction == RIGHT)
			x += STEP;
		else
			return;
		walked++;
		TileMap map = GameScene.map;
		if (map.getCollisionFlags(x, y) != 0)
			return;
		playerX = x;
		playerY = y;
		if (x / 20 != map.lastTileX || y / 20 != map.lastTileY)
			map.touchTile(x, y);
		scroll();
	}

	/**
	 * Keeps the player in the middle of the view, within the map.
	 */
	private void scroll() {
		TileMap map = GameScene.map;
		viewX = Math.max(0, Math.min(playerX - getWidth() / 2, map.mapWidth
				* 20 - getWidth()));
		viewY = Math.max(0, Math.min(playerY - getHeight() / 2,
				map.mapHeight * 20 - getHeight()));
		map.scrollTo(viewX, viewY);
	}

	protected final void paint(Graphics g) {
		if (!loaded)
			return;
		GMIDlet.graphics = g;
		GameScene.map.drawBuffer(viewX, viewY);
		g.setClip(0, 0, getWidth(), getHeight());
		byte[] anim = GMIDlet.animData;
		int a = walked / 4 % (anim.length / 5) * 5;
		GMIDlet.drawFrame(anim[a + 4], playerX - 10 - viewX,
				playerY - 19 - viewY, anim[a], anim[a + 1], anim[a + 2],
				anim[a + 3]);
		// The upper strip of the tile below his feet is drawn again over him.
		int strip = GameScene.map.getUpperTileAt(playerX, playerY);
		if (strip >= 0)
			g.drawRegion(GMIDlet.images[9], 0, strip * 10, 20, 10, Sprite.TRANS_NONE, playerX
					/ 20 * 20 - viewX, (playerY + 19) / 20 * 20 - 10 - viewY,
					Graphics.TOP | Graphics.LEFT);
	}

	protected final void keyPressed(int keyCode) {
		if (keyCode == KEY_POUND)
			midlet.showAboutScreen();
		else if (keyCode == KEY_STAR)
			GMIDlet.setSoundFlag(3, (GMIDlet.getSoundFlag(3) + 1) % 4);
		else
			direction = getGameAction(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if (getGameAction(keyCode) == direction)
			direction = 0;
	}

	protected final void showNotify() {
		paused = false;
	}

	protected final void hideNotify() {
		paused = true;
	}
}
