import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.bpi.pa.client.PASClient;

/**
 * An unpaid copy as its user goes through it: the trial menu, the game, buying, pause and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
	static GMIDlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = Host.start();
	}

	static void assertTrialMenu() throws Exception {
		assertTrue(Host.shows(midlet.mainForm));
		assertTrue(Host.text(midlet.mainForm).contains("試用版只能作有限度試玩"));
		assertEquals("[試玩, 購買]", Host.labels(midlet.mainForm));
	}

	@Test
	public void test1StartShowsTheTrialMenu() throws Exception {
		assertTrialMenu();
	}

	@Test
	public void test2TrialShowsTheGameAndStartsItOnce() throws Exception {
		GameCanvas canvas = Host.enterTrial(midlet);
		assertTrue(canvas.trialMode);
		Image[] images = GMIDlet.images;
		canvas.keyPressed(Canvas.KEY_POUND);
		assertTrue(Host.shows(midlet.mainForm));
		assertSame(canvas, Host.enterTrial(midlet));
		assertSame(images, GMIDlet.images);
	}

	@Test
	public void test3AboutInTrialShowsTheTrialMenu() throws Exception {
		((GameCanvas) Host.current()).keyPressed(Canvas.KEY_POUND);
		assertTrialMenu();
	}

	@Test
	public void test4BuyWaitsForActivationThenEntersTheFullVersion() throws Exception {
		midlet.commandAction(midlet.buyCommand, midlet.mainForm);
		assertEquals(1, midlet.client.requests);
		Thread.sleep(700);
		assertTrialMenu();
		PASClient.setActivationStatus(1);
		assertTrue(Host.waitFor(() -> Host.text(midlet.mainForm).equals("完全版已成功啟動!")
				&& Host.labels(midlet.mainForm).equals("[進入遊戲]")));
		midlet.commandAction(midlet.enterCommand, midlet.mainForm);
		assertTrue(Host.waitFor(() -> Host.current() instanceof GameCanvas));
		assertFalse(((GameCanvas) Host.current()).trialMode);
	}

	@Test
	public void test5PauseResumeAndExit() throws Exception {
		GameCanvas canvas = (GameCanvas) Host.current();
		assertTrue(Host.waitFor(() -> GMIDlet.currentSound == 0));
		midlet.pauseApp();
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		int x = canvas.playerX, items = midlet.mainForm.size();
		midlet.startApp();
		Thread.sleep(300);
		assertEquals(x, canvas.playerX);
		assertSame(canvas, Host.current());
		assertEquals(items, midlet.mainForm.size());
		midlet.destroyApp(true);
		assertEquals(-1, GMIDlet.currentSound);
	}
}
