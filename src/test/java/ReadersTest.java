import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GMIDlet's readers of game data, its drawing and its sound, called directly in the running host.
 */
public class ReadersTest {
	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bytes);

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
	}

	DataInputStream written() {
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** A 2x2 PNG of one colour from a palette: PNGs of two colours differ in the palette alone. */
	static byte[] png(int rgb) throws IOException {
		byte[] r = { (byte) (rgb >> 16) }, g = { (byte) (rgb >> 8) }, b = { (byte) rgb };
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 1, r, g, b));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** Writes a frame's diffs against the base: 2-byte offset, replacement byte. */
	void writeDiffs(byte[] base, byte[] frame, boolean countAsShort) throws IOException {
		ByteArrayOutputStream diffs = new ByteArrayOutputStream();
		int count = 0;
		for (int i = 0; i < base.length; i++)
			if (base[i] != frame[i]) {
				new DataOutputStream(diffs).writeShort(i);
				diffs.write(frame[i]);
				count++;
			}
		out.writeByte(countAsShort ? 0 : count);
		if (countAsShort)
			out.writeShort(count);
		diffs.writeTo(out);
	}

	@Test
	public void imageSetReadWholeOrOneFrameStaysInStep() throws Exception {
		byte[] red = png(RED);
		out.writeByte(6);
		out.writeShort(red.length);
		out.write(red);
		out.writeShort(3);
		writeDiffs(red, png(GREEN), false);
		writeDiffs(red, png(BLUE), true);
		out.writeShort(0x7A7A);
		GMIDlet.allocateImages(0, 5);
		DataInputStream input = written();
		GMIDlet.readImages(input, 0, -1);
		assertEquals(0x7A7A, input.readShort());
		int[] colours = { RED, GREEN, BLUE };
		for (int i = 0; i < 3; i++)
			assertEquals(colours[i], Host.pixel(GMIDlet.images[i], 1, 1));
		assertEquals((byte) (3 | 128), GMIDlet.imageFlags[0]);
		for (int frame = 1; frame < 3; frame++) {
			input = written();
			GMIDlet.readImages(input, 2 + frame, frame);
			assertEquals(0x7A7A, input.readShort());
			assertEquals(colours[frame], Host.pixel(GMIDlet.images[2 + frame], 1, 1));
		}
	}

	@Test
	public void emptyImagesStringsAndSingleImages() throws Exception {
		out.writeByte(2);
		out.writeShort(0);
		out.writeShort(2);
		out.writeUTF("a");
		out.writeUTF("試玩");
		out.writeByte(0);
		out.writeShort(png(BLUE).length);
		out.write(png(BLUE));
		GMIDlet.allocateImages(0, 2);
		GMIDlet.imageFlags[0] = 5;
		DataInputStream input = written();
		GMIDlet.readImages(input, 0, -1);
		assertNull(GMIDlet.images[0]);
		assertEquals(5, GMIDlet.imageFlags[0]);
		assertArrayEquals(new String[] { "a", "試玩" }, GMIDlet.readStringArray(input));
		assertSame(GMIDlet.readImage(input, 1), GMIDlet.images[1]);
		assertEquals(BLUE, Host.pixel(GMIDlet.images[1], 0, 0));
	}

	@Test
	public void soundsSharedBySlotsUntilAnUnknownType() throws Exception {
		out.writeShort(4);
		out.writeByte(4);
		out.writeShort(2);
		out.write(new byte[] { 7, 8, 1 });
		out.writeShort(2);
		out.write(new byte[] { 0, 3 });
		out.writeShort(0);
		out.writeByte(5);
		out.writeByte(60);
		out.writeShort(200);
		out.writeByte(90);
		out.writeShort(1);
		out.writeByte(1);
		out.writeShort(1);
		out.writeByte(9);
		out.writeByte(5);
		GMIDlet.readSounds(written());
		assertArrayEquals(new byte[] { 7, 8, 1 }, (byte[]) GMIDlet.sounds[0]);
		assertSame(GMIDlet.sounds[0], GMIDlet.sounds[3]);
		assertArrayEquals(new short[] { 60, 200, 90 }, (short[]) GMIDlet.sounds[1]);
		assertNull(GMIDlet.sounds[2]);
	}

	@Test
	public void animationRecordsCarryTheirImage() throws Exception {
		out.writeShort(3);
		out.writeShort(2);
		out.writeShort(2);
		out.writeByte(0);
		out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		out.writeShort(1);
		out.writeByte(1);
		out.write(new byte[] { 9, 10, 11, 12 });
		GMIDlet.allocateImages(20, 2);
		GMIDlet.readAnimData(written());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 20, 5, 6, 7, 8, 20, 9, 10, 11, 12, 21 },
				GMIDlet.animData);
	}

	@Test
	public void drawFrameCutsOneCell() {
		Image sheet = Image.createImage(40, 40);
		Graphics g = sheet.getGraphics();
		g.setColor(RED);
		g.fillRect(0, 0, 40, 40);
		g.setColor(BLUE);
		g.fillRect(20, 20, 20, 20);
		GMIDlet.allocateImages(1, 0);
		GMIDlet.images[0] = sheet;
		Image target = Image.createImage(30, 30);
		GMIDlet.graphics = target.getGraphics();
		GMIDlet.drawFrame(0, 5, 5, 2, 2, 1, 1);
		assertEquals(BLUE, Host.pixel(target, 5, 5));
		assertEquals(BLUE, Host.pixel(target, 24, 24));
		assertEquals(0xFFFFFF, Host.pixel(target, 25, 25));
		assertEquals(0xFFFFFF, Host.pixel(target, 4, 4));
	}

	@Test
	public void soundFlagsKeepVolumeSettingAndSingleFlagsApart() {
		GMIDlet.soundFlags = 29;
		assertEquals(1, GMIDlet.getSoundFlag(3));
		assertEquals(0, GMIDlet.getSoundFlag(96));
		GMIDlet.setSoundFlag(96, 2);
		assertEquals(2, GMIDlet.getSoundFlag(96));
		GMIDlet.setSoundFlag(4, 0);
		assertEquals(0, GMIDlet.getSoundFlag(4));
		GMIDlet.setSoundFlag(4, 5);
		assertEquals(1, GMIDlet.getSoundFlag(4));
		assertEquals(29 | 64, GMIDlet.soundFlags);
	}

	/** A short 8-bit mono x-wav sound, with its format index (1) at the end. */
	static byte[] wav() throws IOException {
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(wav);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + 800));
		out.writeBytes("WAVEfmt ");
		out.write(new byte[] { 16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, 64, 31, 0, 0, 1, 0, 8, 0 });
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(800));
		for (int i = 0; i < 800; i++)
			out.writeByte(i % 20 < 10 ? 100 : 156);
		out.writeByte(1);
		return wav.toByteArray();
	}

	/** The value of a private field of the owner, or of the class when the owner is null. */
	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = (owner == null ? type : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void musicStartsWhenSoundTurnsOnAndStopsAtVolumeZero() throws Exception {
		GMIDlet.sounds = new Object[] { wav(), null, new short[] { 60, 100, 50 } };
		GMIDlet.soundFlags = 0;
		GameCanvas.pendingSound = GMIDlet.sounds[0];
		GMIDlet.setSoundFlag(3, 1);
		assertEquals(-1, GMIDlet.currentSound);
		GameCanvas.pendingSound = null;
		GMIDlet.setSoundFlag(3, 0);
		GMIDlet.setSoundFlag(3, 2);
		assertEquals(0, GMIDlet.currentSound);
		GMIDlet.playSound(2);
		GMIDlet.playSound(1);
		assertEquals(-1, GMIDlet.currentSound);
		GMIDlet.playSound(0);
		assertEquals(0, GMIDlet.currentSound);
		// Another sound closes the last player, which this host never reports as started.
		Clip music = (Clip) field(field(null, GMIDlet.class, "player"), null, "clip");
		GMIDlet.playSound(2);
		assertFalse(music.isOpen());
		GMIDlet.playSound(0);
		GMIDlet.setSoundFlag(3, 0);
		assertEquals(-1, GMIDlet.currentSound);
	}
}
