import com.bpi.pa.client.PASClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet
		implements PlayerListener, CommandListener, Runnable {
	public PASClient client = null;
	public Form mainForm = new Form("");
	public Command trialCommand = new Command("試玩", Command.CANCEL, 1);
	public Command buyCommand = new Command("購買", Command.OK, 1);
	public Command cancelCommand = new Command("取消", Command.CANCEL, 1);
	public Command aboutCommand = new Command("關於", Command.CANCEL, 1);
	public Command enterCommand = new Command("進入遊戲", Command.CANCEL, 1);
	private static String trialText = "多謝使用 Donald Ducks Quest Deluxe 之試用版。"
			+ "試用版只能作有限度試玩。如欲體驗遊戲之完全版本，請按 \"購買\" 並按指示進行購買。";
	private static String fullVersionText = 
			"完全版已成功啟動! 多謝購買。\n"
			+ "注意 :\n產品之全部內容及功能是由各獨立供應商自行提供。 "
			+ "無論在任何情況下，對於有關產品使用的內容及功能，"
			+ "及功能中的錯誤或遺漏而導致的任何相應、直接、間接或最終的損失或不便均由供應商獨自承擔。";
	private static String activatedText = "完全版已成功啟動!";
	private boolean gameStarted = false;
	private boolean threadStarted = false;
	private static Thread worker = null;
	/** Scratch pad (both temporary and static) for usage by any piece of code. */
	public static final byte[] scratch = new byte[15];

	/** Graphics used for drawing on GameCanvas. */
	public static Graphics graphics;

	/** Graphics setup. */
	private static Display display;
	private static GameCanvas gameCanvas;

	/** Number of static images; custom image-IDs start here. */
	public static int imageBase = Integer.MAX_VALUE;

	/** Reference to MIDlet instance. */
	public static GMIDlet instance;

	/** Custom images. */
	public static Image[] images;

	/** Image-specific flags. */
	public static byte[] imageFlags;

	/** Volume-levels. */
	public static final byte[] volumeLevels = { 33, 66, 100 };

	/*
	 * Bits 0-1: volume level (0 = sound off), bits 5-6: two-bit setting,
	 * other bits: single on/off flags.
	 */
	/** Sound flag. */
	public static byte soundFlags = 29;

	/** Array of sounds. */
	public static Object[] sounds;

	/** Audio format types. */
	private static final String[] audioTypes = { "midi", "x-wav", "mpeg",
			"basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

	/** Player of the current sound. */
	private static Player player;

	/** Index of the currently playing sound. */
	public static int currentSound = -1;

	/** Array used for animation data. */
	public static byte[] animData;

	/**
	 * Creates a new instance.
	 */
	public GMIDlet() {
		client = new PASClient();
		System.out.println("-- PASClient inited");
		gameCanvas = new GameCanvas(this);
		gameCanvas.setFullScreenMode(true);
		gameStarted = false;
		threadStarted = false;
	}

	/**
	 * Starts the MIDlet, that is, the game.
	 */
	public final void startApp() throws MIDletStateChangeException {
		instance = this;
		// Setup runs only on the first start; a resume after pauseApp goes straight through.
		if (display == null) {
			mainForm.append("");
			display = Display.getDisplay(this);
			display.setCurrent(mainForm);
			System.out.println("-- setCurrent(mainScreen)");
			client.initPASClient(this);
			System.out.println("-- initPASClient completed");
			// The thread is created here but started only on the first Buy command; threadStarted
			// prevents a second start, which would throw.
			worker = new Thread(this);
			checkActivation();
			showInitialScreen();
		}
	}

	/**
	 * Pauses the game.
	 */
	public final void pauseApp() {
		if (gameCanvas != null)
			gameCanvas.hideNotify();
	}

	/**
	 * Closes the game.
	 */
	public final void destroyApp(boolean conditional) {
		client.endPASClient();
		resetSound();
		notifyDestroyed();
	}

	/**
	 * Stop the music.
	 */
	public final void resetSound() {
		GameCanvas.soundIndex = -1;
		stopMusic();
	}

	/**
	 * Reads an array of strings.
	 * 
	 * @param i is the input-stream
	 * @return String array from i
	 */
	public static final String[] readStringArray(final DataInputStream i)
			throws IOException {
		String[] result = new String[i.readShort()];
		for (int n = 0; n < result.length; n++)
			result[n] = i.readUTF();
		return result;
	}

	/**
	 * Allocates the image arrays - once static, once custom.
	 * 
	 * @param staticImages is the # of static images
	 * @param customImages is the # of custom images (available via
	 *            readImages)
	 */
	public static final void allocateImages(final int staticImages,
			final int customImages) {
		imageBase = staticImages;
		images = new Image[staticImages + customImages];
		imageFlags = new byte[images.length];
	}

	/**
	 * Returns width of stored image.
	 */
	public static final int getImageWidth(final int imageID) {
		return images[imageID].getWidth();
	}

	/**
	 * Returns height of stored image.
	 */
	public static final int getImageHeight(final int imageID) {
		return images[imageID].getHeight();
	}

	/**
	 * Reads multiple custom images.
	 */
	public static final void readImages(final DataInputStream input,
			final int startID, final int frame) throws IOException {
		readImageSet(input, images, imageFlags, startID, frame);
	}

	/**
	 * Reads images into images-array.
	 * 
	 * @param read is the DataInputStream to read from.
	 * @param images is the image array to store them in.
	 * @param imageFlags is an array of type-flags for the image.
	 * @param startID is the index to start storing at.
	 * @param frame is the frame to read (or <0 for all).
	 */
	public static final void readImageSet(final DataInputStream read,
			final Image[] images, final byte[] imageFlags, final int startID,
			int frame) throws IOException {
		byte type = read.readByte();
		short frames, size = read.readShort();
		// Type bit 1 marks a set split into frames; without it there is a single frame and any
		// requested frame is treated as frame 0.
		final boolean splitImages = (type & 2) != 0;
		if (!splitImages)
			frame = 0;
		// A size of 0 returns before the flags are written, so the flag entry for startID stays
		// unchanged.
		if (size == 0)
			return;
		byte[] base = new byte[size];
		read.readFully(base);
		/* 1 frame */
		frames = 1;
		if (splitImages)
			/* more frames */
			frames = read.readShort();
		if (frame < 0) {
			/*
			 * All images to be generated.
			 */
			byte[] frameData = new byte[base.length];
			// Frame 0 is the base data unchanged; each later frame is the base plus its own diff
			// list, re-applied to a fresh copy of the base, so diffs are never cumulative.
			for (int i = 0, ix = startID; i < frames; i++, ix++) {
				System.arraycopy(base, 0, frameData, 0, base.length);
				if (i > 0) {
					// Each diff entry is a 2-byte offset followed by one replacement byte, which
					// is why the skipping branch below advances by cnt * 3.
					int cnt = FrameCounts.countFor(read.readByte());
					if (cnt == 0)
						cnt = read.readShort();
					for (int k = 0; k < cnt; k++)
						frameData[read.readShort()] = read.readByte();
				}
				// Existing entries are kept, so a stored image is not regenerated, but its diffs
				// are still read to stay in step with the stream.
				if (images[ix] == null) {
					images[ix] = Image.createImage(frameData, 0, frameData.length);
					try {
						// Each image decode is followed by a 50 ms pause; all three image readers
						// do this.
						Thread.sleep(50);
					} catch (InterruptedException exc) {
					}
				}
			}
		} else {
			int ix = 0;
			// Frame 0 needs no diff, so the base is used as read.
			if (frame > 0) {
				/*
				 * Skip the diffs of the frames before the requested one.
				 */
				while (++ix < frame) {
					int cnt = FrameCounts.countFor(read.readByte());
					// A count of 0 means the real count follows as a short; all three readers of
					// a frame's count honour that.
					if (cnt == 0)
						cnt = read.readShort();
					read.skipBytes(cnt * 3);
				}
				/* This frame. */
				int cnt = FrameCounts.countFor(read.readByte());
				if (cnt == 0)
					cnt = read.readShort();
				for (int z = 0; z < cnt; z++)
					base[read.readShort()] = read.readByte();
			}
			/*
			 * Only generate if it hasn't already been generated.
			 */
			if (images[startID] == null) {
				Image img = Image.createImage(base, 0, base.length);
				try {
					Thread.sleep(50);
				} catch (InterruptedException exc) {
				}
				images[startID] = img;
			}
			/* Skip the diffs of the remaining frames. */
			while (++ix < frames) {
				int cnt = FrameCounts.countFor(read.readByte());
				if (cnt == 0)
					cnt = read.readShort();
				read.skipBytes(cnt * 3);
			}
		}
		// The low bits hold the frame count; bit 7 records type bit 2. With 3 frames and type 6,
		// the flag is 3 | 128, which reads back as -125 as a signed byte.
		imageFlags[startID] = (byte) frames;
		if ((type & (1 << 2)) != 0)
			imageFlags[startID] |= 1 << 7;
	}

	/**
	 * Reads in an image into an existing array.
	 */
	public static final Image readImage(final DataInputStream i, int startID)
			throws IOException {
		Image ret = null;
		/* image type */
		i.readByte();
		short size;
		if ((size = i.readShort()) > 0) {
			/* an image is present */
			byte[] image = new byte[size];
			i.readFully(image, 0, size);
			ret = Image.createImage(image, 0, size);
			try {
				Thread.sleep(50);
			} catch (InterruptedException exc) {
			}
			if (startID >= 0)
				images[startID] = ret;
		}
		return ret;
	}

	/**
	 * Draws an image, specified by its index.
	 * 
	 * @param imageID is the index in the image array
	 * @param x
	 * @param y
	 * @param flags
	 */
	public static final void drawStoredImage(final int imageID, final int x,
			final int y, final int flags) {
		graphics.drawImage(images[imageID], x, y, flags);
	}

	/**
	 * Draws an image.
	 * 
	 * @param image is the image to use.
	 * @param x
	 * @param y
	 * @param flags
	 */
	public static final void drawImage(final Image image, final int x,
			final int y, final int flags) {
		graphics.drawImage(image, x, y, flags);
	}

	/**
	 * Draw a frame of a multi-frame image.
	 */
	public static final void drawFrame(final int imageID, final int x,
			final int y, final int columns, final int rows,
			final int column, final int row) {
		Image image = images[imageID];
		final int cellWidth = image.getWidth() / columns;
		final int cellHeight = image.getHeight() / rows;
		graphics.drawRegion(image, column * cellWidth, row * cellHeight, cellWidth, cellHeight,
				Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Sets the value specified by mask to value.
	 * 
	 * @param mask is the bitmask used (any combination of 1<<0..1<<7).
	 * @param value is the value to set (either 1>>0..1<<7 or 1 for any bit set).
	 */
	public static final void setSoundFlag(final int mask, int value) {
		// This is computed before the flags change, so it tells whether sound was off before this
		// call.
		final boolean turningOn = (soundFlags & 3) == 0;
		// For the volume mask and the two-bit setting the value is stored as given; for a single
		// flag any nonzero value becomes -1, so every bit in the mask is set.
		if (mask != 3 && value != 0 && mask != 96)
			value = -1;
		// The two-bit setting sits in bits 5-6, so a value of 2 becomes 64 before masking.
		if (mask == 96)
			value <<= 5;
		soundFlags = (byte) ((soundFlags & ~mask) | (mask & value));
		if (mask == 3) {
			if (value == 0)
				stopMusic();
			else {
				if (player != null && player.getState() == Player.STARTED) {
					VolumeControl volume = (VolumeControl) player
							.getControl("VolumeControl");
					if (volume != null)
						volume.setLevel(volumeLevels[value - 1]);
				}
				// Music restarts only when sound goes from off to on, so a plain volume change
				// does not restart it.
				if (GameCanvas.pendingSound == null && turningOn) {
					/* 0 == music-switch */
					playSound(0);
				}
			}
		}
	}

	/**
	 * Returns the value specified by mask.
	 */
	public static final int getSoundFlag(final int mask) {
		if (mask == 3) {
			return mask & soundFlags;
		}
		/* 0110 0000 */
		if (mask == 96) {
			// With soundFlags 29 the two-bit setting is 0 and the volume level is 1.
			return (mask & soundFlags) >> 5;
		}
		if ((mask & soundFlags) > 0)
			return 1;
		return 0;
	}

	/**
	 * Stops the playing of the music.
	 */
	public static final void stopMusic() {
		// The stop, deallocate and close calls each get their own try, so a failure in one does
		// not keep the others from running.
		if (currentSound >= 0 && player != null) {
			try {
				player.stop();
			} catch (Exception exc) {
			}
			try {
				player.deallocate();
			} catch (Exception exc) {
			}
			try {
				player.close();
			} catch (Exception exc) {
			}
			player = null;
		}
		currentSound = -1;
	}

	/**
	 * Plays a sound.
	 * 
	 * @param soundID is the sound to play.
	 */
	public static final void playSound(final int soundID) {
		try {
			/* music can be turned off or on */
			if ((soundFlags & 3) == 0)
				return;
			if (sounds == null || soundID < 0 || soundID >= sounds.length
					|| sounds[soundID] == null) {
				/* sound 1 is missing: stop whatever is playing */
				if (soundID == 1) {
					if (currentSound >= 0)
						stopMusic();
				}
				return;
			}
			/* If a sound is playing, and it shouldn't be restarted, return. */
			if (currentSound >= 0 && player != null) {
				// Sounds 0 and 1 are looping music; asking for the one already playing leaves it
				// running, while any other request stops and closes the last player first, even
				// one that has finished.
				if (currentSound == soundID
						&& (soundID == 0 || soundID == 1)
						&& player.getState() == Player.STARTED)
					return;
				/* else, stop the music */
				stopMusic();
			}
			if (sounds[soundID] instanceof byte[]) {
				/* audio data, last byte is the index of the format type */
				byte[] input = (byte[]) sounds[soundID];
				// The final byte is the format index into audioTypes and is left out of the audio
				// stream.
				ByteArrayInputStream i = new ByteArrayInputStream(input, 0,
						input.length - 1);
				/* sounds 0 and 1 loop endlessly */
				final boolean music = (soundID == 1 || soundID == 0);
				Player p = null;
				try {
					p = Manager.createPlayer(i, "audio/"
							+ audioTypes[input[input.length - 1]]);
					p.realize();
					p.prefetch();
					p.addPlayerListener(instance);
					if (music)
						p.setLoopCount(-1);
					else
						p.setLoopCount(1);
					VolumeControl volume = (VolumeControl) p
							.getControl("VolumeControl");
					if (volume != null)
						volume.setLevel(volumeLevels[(soundFlags & 3) - 1]);
					p.start();
					currentSound = soundID;
					player = p;
				} catch (Exception exc) {
					// If createPlayer itself fails, p is still null; the resulting exception is
					// swallowed by the inner catch.
					try {
						p.close();
					} catch (Exception exc2) {
					}
				} finally {
					try {
						i.close();
					} catch (IOException moriturusTeSaluto) {
					}
				}
			} else {
				/* single tone */
				short[] params = (short[]) sounds[soundID];
				try {
					Manager.playTone(params[0], params[1], params[2]);
				} catch (Exception exc) {
				}
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Reads in the sounds.
	 * 
	 * @param read is the data-input stream
	 */
	public static final void readSounds(final DataInputStream read)
			throws IOException {
		// There is room for 14 sound slots; an index at or above 14 throws, and the per-entry
		// catch swallows it.
		sounds = new Object[14];
		Object sound = null;
		for (int z = read.readShort(); z > 0; z--) {
			try {
				switch (read.readByte()) {
					case 4:
						// The extra byte holds the format index that playSound reads from the end
						// of the array.
						byte[] audioData = new byte[read.readShort() + 1];
						read.readFully(audioData);
						sound = audioData;
						break;
					case 5:
						short[] nokiaSound = new short[3];
						nokiaSound[0] = read.readByte();
						nokiaSound[1] = read.readShort();
						nokiaSound[2] = read.readByte();
						sound = nokiaSound;
						break;
					default:
						// An unknown type ends reading altogether, because the length of its data
						// is not known.
						return;
				}
				// One sound object can be shared by several slot indices.
				for (int i = read.readShort(); i > 0; i--)
					sounds[read.readByte()] = sound;
				/* index */
				read.readShort();
			} catch (Exception exc) {
			}
		}
	}

	/*
	 * Callback for PlayerListener.
	 */
	public final void playerUpdate(Player player, String event,
			Object eventData) {
	}

	/**
	 * Read animation-data.
	 * 
	 * @param input is the stream to read.
	 */
	public static final void readAnimData(final DataInputStream input)
			throws IOException {
		int repetitions, r, imgIndex;
		// Each frame record takes 5 bytes: 4 bytes of frame data followed by the image id.
		animData = new byte[input.readShort() * 5];
		/* # of runs */
		for (int i = 0, n = input.readShort(); n > 0; n--) {
			/* repetition */
			repetitions = input.readShort();
			/* image-id */
			imgIndex = input.readByte();
			/*
			 * The image index will be calculated according to the value that
			 * means 'static image'.
			 */
			imgIndex += imageBase;
			for (r = repetitions; r > 0; r--, i++) {
				/* store 4 bytes of frame data */
				input.readFully(animData, i, 4);
				// Together with the loop's i++, this advances one 5-byte record per frame.
				i += 4;
				/* store image-id */
				animData[i] = (byte) imgIndex;
			}
		}
	}

	public final void commandAction(Command cmd, Displayable screen) {
		if (cmd == buyCommand) {
			client.activationRequest();
			if (!threadStarted) {
				worker.start();
				threadStarted = true;
			}
		} else if (cmd == trialCommand) {
			enterGame();
		} else if (cmd == aboutCommand) {
			display.setCurrent(gameCanvas);
		} else if (cmd == cancelCommand) {
			enterGame();
		} else if (cmd == enterCommand) {
			enterGame();
		}
	}

	public final void run() {
		System.out.println("start thread");
		int status = 0;
		while (true) {
			// The loop polls every 500 ms until the client reports activated (status 1), then
			// offers the Enter command. It runs as long as activation is not granted.
			if ((status = checkActivation()) == 2) {
				clearMainScreen();
				mainForm.deleteAll();
				mainForm.append(activatedText);
				mainForm.addCommand(enterCommand);
				mainForm.setCommandListener(this);
				break;
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final int checkActivation() {
		// Client status 0 gives trial mode and result 1, status 1 gives full mode and result 2;
		// anything else returns 3 and leaves trialMode unchanged.
		if (client.getActivationStatus() == 0) {
			gameCanvas.trialMode = true;
			return 1;
		} else if (client.getActivationStatus() == 1) {
			gameCanvas.trialMode = false;
			return 2;
		} else {
			return 3;
		}
	}

	private void showInitialScreen() {
		if (getActivationStatus() == 0) {
			showTrialMenu();
		} else {
			enterGame();
		}
	}

	public final int getActivationStatus() {
		return client.getActivationStatus();
	}

	private void showTrialMenu() {
		clearMainScreen();
		mainForm.addCommand(buyCommand);
		mainForm.addCommand(trialCommand);
		mainForm.setCommandListener(this);
		mainForm.append(trialText);
		display.setCurrent(mainForm);
	}

	private void clearMainScreen() {
		mainForm.deleteAll();
		mainForm.removeCommand(cancelCommand);
		mainForm.removeCommand(aboutCommand);
		mainForm.removeCommand(buyCommand);
		mainForm.removeCommand(trialCommand);
	}

	public final void showAboutScreen() {
		if (getActivationStatus() == 0) {
			showTrialMenu();
		} else {
			clearMainScreen();
			mainForm.addCommand(aboutCommand);
			mainForm.addCommand(cancelCommand);
			mainForm.setCommandListener(this);
			mainForm.append(fullVersionText);
			display.setCurrent(mainForm);
		}
	}

	private void enterGame() {
		checkActivation();
		// startGame runs only once; later entries just show the canvas again.
		if (gameStarted) {
			display.setCurrent(gameCanvas);
		} else {
			gameStarted = true;
			display.setCurrent(gameCanvas);
			gameCanvas.startGame();
		}
	}
}
