import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet in MicroEmulator, in this JVM, as the phone's application manager does, and
 * reads what it shows.
 */
final class Host {
	interface Condition {
		boolean holds() throws Exception;
	}

	static GMIDlet start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GMIDlet" });
		waitFor(() -> current() != null);
		return GMIDlet.instance;
	}

	static Displayable current() {
		return Display.getDisplay(GMIDlet.instance).getCurrent();
	}

	/** Waits up to three seconds for the condition; returns whether it holds. */
	static boolean waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 60; i++) {
			try {
				if (condition.holds())
					return true;
			} catch (RuntimeException changing) {
			}
			Thread.sleep(50);
		}
		return condition.holds();
	}

	/** Waits until the given screen is shown. */
	static boolean shows(Displayable screen) throws Exception {
		return waitFor(() -> current() == screen);
	}

	/** Enters the game with the trial command; the game loads before the command returns. */
	static GameCanvas enterTrial(GMIDlet midlet) throws Exception {
		midlet.commandAction(midlet.trialCommand, midlet.mainForm);
		waitFor(() -> current() instanceof GameCanvas);
		return (GameCanvas) current();
	}

	/** The texts on a form, one after another. */
	static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** The labels of the commands on a screen, from the host's own record of them. */
	static String labels(Displayable screen) throws Exception {
		Method method = Displayable.class.getDeclaredMethod("getCommands");
		method.setAccessible(true);
		TreeSet<String> labels = new TreeSet<String>();
		for (Object command : (Vector<?>) method.invoke(screen))
			labels.add(((Command) command).getLabel());
		return labels.toString();
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
