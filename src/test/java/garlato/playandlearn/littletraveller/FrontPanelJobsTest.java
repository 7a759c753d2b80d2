/*
 * Drives the front panel, the starting screen, through its jobs: loading and the stamp row,
 * opening a stamp's set, and the parents' number gate that unlocks the parent buttons. It also
 * covers the about dialog, the purchase request, and the frame pacing in MyScreen.sleep. Private
 * state is read and written through GameWindow.get and set. `answer` drives the gate: it opens the
 * keyboard by tapping the number field, waits for the keys to fly out, and taps the correct key or
 * a wrong one.
 */
package garlato.playandlearn.littletraveller;

import static garlato.playandlearn.littletraveller.GameWindow.get;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import org.junit.Test;

import garlato.playandlearn.littletraveller.ItalianSet.Italy;
import garlato.playandlearn.littletraveller.miscellaneous.Error_Handler;
import garlato.playandlearn.littletraveller.miscellaneous.ImageObject;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector_2;

public class FrontPanelJobsTest {

	/**
	 * World coordinates of the number field; a tap there opens the keyboard unless the purchase
	 * system is busy.
	 */
	private static final float NUMBER_FIELD_X = 1750, NUMBER_FIELD_Y = 570;

	private static boolean keyboardShown(FrontPanel panel) throws Exception {
		return get(get(panel, "k_b"), "show");
	}

	private static boolean parentBlocked(FrontPanel panel) throws Exception {
		return get(panel, "parent_blocked");
	}

	/** Each object's name with + when active, - when not, read on the render thread. */
	private static String active(GameWindow w, FrontPanel panel, String objects) throws Exception {
		return w.onGl(() -> {
			String list = "";
			for (ImageObject o : GameWindow.<Array<ImageObject>>get(panel, objects))
				list += o.name + (o.isActive() ? "+" : "-");
			return list;
		});
	}

	/** Taps a key of the opened keyboard once its keys have flown out; returns the task's answer. */
	private static int answer(GameWindow w, FrontPanel panel, boolean right) throws Exception {
		w.tap(NUMBER_FIELD_X, NUMBER_FIELD_Y);
		assertTrue(keyboardShown(panel));
		// Thirty frames let the keys fly out before one is tapped.
		w.frames(30);
		int correct = get(get(panel, "tfr"), "correct");
		// A wrong key is the next digit, wrapping 9 to 1, so it never equals the correct one: 3
		// gives 4, and 9 gives 1.
		int key = right ? correct : correct % 9 + 1;
		// Keys sit 40 degrees apart on a circle of radius 190 around (1500, 290); key 1 is at
		// (1500, 480), and key 4, at 120 degrees, is near (1664, 195).
		double angle = Math.toRadians(40 * (key - 1));
		w.tap((float) (1500 + 190 * Math.sin(angle)), (float) (290 + 190 * Math.cos(angle)));
		w.frames(2);
		return key;
	}

	private static void press(GameWindow w, float x, float y) throws Exception {
		w.tap(x, y);
		// Fifteen frames give the tapped button time to act.
		w.frames(15);
	}

	@Test
	public void startLoadsThenShowsEightStampsWithOnlyItalyAndLatinOpenUnpaid() throws Throwable {
		GameWindow.play(w -> {
			// both read in one early frame: the loading ends after a number of frames
			assertTrue(w.onGl(() -> w.game.getScreen() instanceof FrontPanel && !GameWindow.<Boolean>get(w.game.getScreen(), "resourses_loaded")));
			FrontPanel panel = w.frontPanel();
			// After frontPanel returns, the asset manager has loaded everything.
			assertTrue(w.game.manager.isFinished());
			assertEquals("Limpopo-Anubis Land-Russia-Japan-England-Italy+Latin+China-", active(w, panel, "stamps"));

			Preferences prefs = Gdx.app.getPreferences("BabyGame");
			// The running game has written its track record into the preferences.
			assertTrue(prefs.getString("track").contains("FronPanel"));
			w.run(Error_Handler::new);
			assertEquals("the next start reads and blanks the record", "", prefs.getString("track"));
		});
	}

	@Test
	public void tappingAnOpenStampPlaysTheJingleShowsTheTrainAndOpensTheSet() throws Throwable {
		GameWindow.play(w -> {
			FrontPanel panel = w.frontPanel();
			w.tap(250, 231);
			// The stamp's name and the train appear first; the set opens later.
			w.waitUntil(() -> "Italy".equals(get(panel, "marka")) && get(panel, "train") != null, 10000);
			w.waitUntil(() -> w.game.getScreen() instanceof Italy, 30000);
			assertSame(w.game.items_references.italy, w.screen());
		});
	}

	@Test
	public void lockedStampsAndLockedParentButtonsOpenTheKeyboard() throws Throwable {
		GameWindow.play(w -> {
			FrontPanel panel = w.frontPanel();
			w.tap(250, 1020);
			assertTrue("locked Limpopo stamp", keyboardShown(panel));
			assertEquals("", get(panel, "marka"));
			// Hides the keyboard on the render thread; the checked exception is wrapped because
			// Runnable cannot throw it.
			w.run(() -> { try { GameWindow.set(get(panel, "k_b"), "show", false); } catch (Exception e) { throw new RuntimeException(e); } });
			w.tap(1685, 293);
			assertTrue("locked rate button", keyboardShown(panel));
		});
	}

	@Test
	public void parentsGateRightDigitUnlocksButtonsWrongDigitKeepsThemLockedWithANewTask() throws Throwable {
		GameWindow.play(w -> {
			FrontPanel panel = w.frontPanel();
			int key = answer(w, panel, false);
			// The task in place after the wrong answer, compared after the right one.
			int task = get(get(panel, "tfr"), "current");
			assertTrue(parentBlocked(panel));
			assertFalse(keyboardShown(panel));
			assertEquals("unlock-rate-share-about-", active(w, panel, "parents_buttons"));
			Object input = get(panel, "i_n");
			// The number field shows the wrong digit's picture.
			assertSame(w.game.manager.get("front_panel/for_parents/wrong_numbers/" + key + ".png", Texture.class), get(input, "texture"));

			key = answer(w, panel, true);
			assertNotEquals("a new task after the wrong answer", task, (int) get(get(panel, "tfr"), "current"));
			assertFalse(parentBlocked(panel));
			assertFalse(keyboardShown(panel));
			assertEquals("unlock+rate+share+about+", active(w, panel, "parents_buttons"));
			// After the right answer, it shows the correct digit's picture.
			assertSame(w.game.manager.get("front_panel/for_parents/correct_numbers/" + key + ".png", Texture.class), get(input, "texture"));
		});
	}

	@Test
	public void aboutShowsTheDialogATapClosesItAndThePanelTakesTapsAgain() throws Throwable {
		GameWindow.play(w -> {
			FrontPanel panel = w.frontPanel();
			answer(w, panel, true);
			press(w, 1322, 141);
			Object dialog = get(panel, "license_dialog");
			assertTrue(get(dialog, "to_show"));
			// While the dialog is shown, touches go to a Stage.
			assertTrue(w.onGl(() -> Gdx.input.getInputProcessor() instanceof Stage));
			w.tap(960, 600);
			assertFalse(get(dialog, "to_show"));
			// Closing it gives touches back to the panel's gesture detector.
			assertTrue(w.onGl(() -> Gdx.input.getInputProcessor() instanceof MyGestureDetector_2));
			assertTrue("parents' lock is back", parentBlocked(panel));
			w.tap(NUMBER_FIELD_X, NUMBER_FIELD_Y);
			assertTrue(keyboardShown(panel));
		});
	}

	@Test
	public void unlockWhileUnpaidSendsTheRequestAndKeepsStampsLockedWhileBusyTheKeyboardStaysShut() throws Throwable {
		GameWindow.play(w -> {
			FrontPanel panel = w.frontPanel();
			answer(w, panel, true);
			press(w, 1322, 277);
			// The purchase request leaves a time-out running, and the stamps stay as before.
			assertNotNull("purchase time-out runs", get(panel, "time_out"));
			assertTrue(parentBlocked(panel));
			assertEquals("Limpopo-Anubis Land-Russia-Japan-England-Italy+Latin+China-", active(w, panel, "stamps"));

			// Cleared on the render thread before the busy checks below.
			w.run(() -> { try { GameWindow.set(panel, "time_out", null); } catch (Exception e) { throw new RuntimeException(e); } });
			// While the purchase system is busy, tapping the number field does not open the
			// keyboard.
			w.game.inAppPurchaseSystem.flag_busy = true;
			w.tap(NUMBER_FIELD_X, NUMBER_FIELD_Y);
			assertFalse(keyboardShown(panel));
			w.game.inAppPurchaseSystem.flag_busy = false;
			w.tap(NUMBER_FIELD_X, NUMBER_FIELD_Y);
			assertTrue(keyboardShown(panel));
		});
	}

	@Test
	public void sleepHoldsEachFrameToASixtiethOfASecond() throws Throwable {
		GameWindow.play(w -> w.onGl(() -> {
			MyScreen screen = new MyScreen(w.game, "front_panel/frontPanelBackground.png");
			screen.sleep();
			// counted from where sleep itself counts (its start, taken as the first call ends): a pause of this busy
			// thread before a later clock reading would shorten the count, not the frame
			long start = GameWindow.<Long>get(screen, "start");
			screen.sleep();
			// 15 000 000 ns is 15 ms, just under a sixtieth of a second, which is about 16.7 ms.
			assertTrue(TimeUtils.nanoTime() - start >= 15000000L);
			screen.dispose();
			return null;
		}));
	}
}
