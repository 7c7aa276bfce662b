import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bpi.pa.client.PASClient;

/**
 * An activated copy: straight into the game, and the about key's disclaimer.
 */
public class FullVersionTest {
	static GMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		PASClient.setActivationStatus(1);
		midlet = Host.start();
	}

	@Test
	public void startGoesStraightIntoTheFullGame() throws Exception {
		assertTrue(Host.current() instanceof GameCanvas);
		assertFalse(((GameCanvas) Host.current()).trialMode);
	}

	@Test
	public void aboutShowsTheDisclaimerAndBothCommandsGoBack() throws Exception {
		GameCanvas canvas = (GameCanvas) Host.current();
		for (int i = 0; i < 2; i++) {
			canvas.keyPressed(Canvas.KEY_POUND);
			assertTrue(Host.shows(midlet.mainForm));
			assertTrue(Host.text(midlet.mainForm).startsWith("完全版已成功啟動! 多謝購買。\n注意"));
			assertEquals("[取消, 關於]", Host.labels(midlet.mainForm));
			midlet.commandAction(i == 0 ? midlet.aboutCommand : midlet.cancelCommand,
					midlet.mainForm);
			assertTrue(Host.shows(canvas));
		}
	}
}
