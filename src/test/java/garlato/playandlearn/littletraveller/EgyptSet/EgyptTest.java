/*
 * Plays the Egypt set through its three stages: small pyramids, the big pyramid with its artifact
 * sets, and the camels. Stage objects appear in private fields of Egypt, and the stage helper
 * waits until one is there. Some tests skip ahead by setting the stage-end flags on the render
 * thread. Drags are given in world coordinates, and a condition and a read can be run in the very
 * frame a piece is taken, because the game's timers run in real time.
 */
package garlato.playandlearn.littletraveller.EgyptSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.async.AsyncExecutor;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;
import garlato.playandlearn.littletraveller.miscellaneous.BaseObject;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

/**
 * The Egypt set in the window, opened as FrontPanel.egypt() opens it (behind the purchase check),
 * played with finger drags at world coordinates.
 */
public class EgyptTest {

	static Egypt open(GameWindow w) throws Exception {
		Egypt egypt = w.open(g -> g.items_references.egypt = new Egypt(g));
		// The field name is used as it stands; the test waits up to 60 seconds for loading to end.
		w.waitUntil(() -> GameWindow.<Boolean>get(egypt, "resourses_loaded"), 60000);
		return egypt;
	}

	/** Drags the centre of one rectangle onto the centre of another, as a finger would. */
	static void place(GameWindow w, Rectangle from, Rectangle to, int steps) throws Exception {
		// The condition never holds, so this form always returns null.
		place(w, from, to, steps, () -> false, () -> null);
	}

	/**
	 * As place, and returns what then reads on the render thread right after the frame in which
	 * the condition first holds (null if it never does), before the game's real-time timers move
	 * it on.
	 */
	static <T> T place(GameWindow w, Rectangle from, Rectangle to, int steps, Callable<Boolean> when, Callable<T> then) throws Exception {
		// Both rectangles are copied on the render thread, so the drag's end points do not shift
		// while the game moves the piece.
		Rectangle a = w.onGl(() -> new Rectangle(from)), b = w.onGl(() -> new Rectangle(to));
		return w.drag(a.x + a.width / 2, a.y + a.height / 2, b.x + b.width / 2, b.y + b.height / 2, steps, when, then);
	}

	static Pyramids.fragment cap(GameWindow w, Pyramids pyramids, int i) throws Exception {
		return w.onGl(() -> GameWindow.<Array<Pyramids.fragment>>get(pyramids, "caps").get(i));
	}

	/** Puts each middle layer, then each top layer, on its own pyramid. */
	static void smallPyramids(GameWindow w, Egypt egypt) throws Exception {
		Pyramids pyramids = GameWindow.get(egypt, "pyramids");
		// Six placements on three caps: i % 3 visits 0, 1, 2 twice, for example i = 4 picks cap 1.
		// After every middle layer is placed, the same caps hold the top layers, so the second
		// pass places the tops.
		for (int i = 0; i < 6; ++i) {
			Pyramids.fragment piece = cap(w, pyramids, i % 3);
			place(w, piece.rect, piece.dest_rect, 5);
		}
	}

	static <T> T stage(GameWindow w, Egypt egypt, String name) throws Exception {
		// The named field is null until the game reaches that stage.
		w.waitUntil(() -> GameWindow.get(egypt, name) != null, 60000);
		return GameWindow.get(egypt, name);
	}

	/** Ends the small pyramids, then the big pyramid after its first artifact set, and returns the camels. */
	static Camels toCamels(GameWindow w, Egypt egypt) throws Exception {
		Pyramids pyramids = GameWindow.get(egypt, "pyramids");
		// Setting the flag on the render thread ends the small pyramids without placing the
		// pieces.
		w.run(() -> pyramids.flag_remove_small_and_medium = true);
		BigPyramid big = stage(w, egypt, "bigPyramid");
		waitForArtifactSet(w, big, 1);
		// ready_to_finish ends the big pyramid after its first set.
		w.run(() -> big.ready_to_finish = true);
		return stage(w, egypt, "camels");
	}

	static Object artifact(GameWindow w, BigPyramid big, int i) throws Exception {
		return w.onGl(() -> GameWindow.<Array<?>>get(big, "dragged_objects").get(i));
	}

	static void waitForArtifactSet(GameWindow w, BigPyramid big, int set) throws Exception {
		// A set is ready once the counter shows it and its pieces have stopped dropping in.
		w.waitUntil(() -> big.art_set_count == set && !GameWindow.<Boolean>get(big, "drop_down"), 30000);
	}

	/** Three sets of artifacts, each piece into its own slot. */
	static void bigPyramid(GameWindow w, BigPyramid big) throws Exception {
		for (int set = 1; set <= 3; ++set) {
			waitForArtifactSet(w, big, set);
			for (int i = 0; i < 3; ++i) {
				// Three sets of three pieces each; every piece goes to its own dest_rect.
				Object piece = artifact(w, big, i);
				place(w, GameWindow.get(piece, "rect"), GameWindow.get(piece, "dest_rect"), 5);
			}
		}
	}

	static BaseObject item(GameWindow w, Camels camels, int i) throws Exception {
		return w.onGl(() -> GameWindow.<Array<BaseObject>>get(camels, "dragged_objects").get(i));
	}

	static BaseObject camel(GameWindow w, Camels camels, int pair_key) throws Exception {
		return w.onGl(() -> {
			// Finds the camel whose pair_key matches; null if none does.
			for (BaseObject camel : GameWindow.<Array<BaseObject>>get(camels, "base_objects"))
				if (camel.pair_key == pair_key) return camel;
			return null;
		});
	}

	static void waitForCamelState(GameWindow w, Camels camels, int state) throws Exception {
		w.waitUntil(() -> GameWindow.<Integer>get(camels, "state") == state, 30000);
	}

	/** Oasis, carpet, beduin, rein: each item onto the camel of its size. */
	static void camels(GameWindow w, Camels camels) throws Exception {
		// The states are 2, 4, 6 and 8, one for each kind of item, with two items for each state.
		for (int state = 2; state <= 8; state += 2) {
			waitForCamelState(w, camels, state);
			for (int i = 0; i < 2; ++i) {
				BaseObject item = item(w, camels, i);
				place(w, item.rect, camel(w, camels, item.pair_key).rect, 5);
			}
		}
	}

	/** The front panel is shown, has let the set go and takes touches: its number field opens the keyboard. */
	static void frontPanelWorks(GameWindow w) throws Exception {
		FrontPanel panel = w.frontPanel();
		assertNull(w.game.items_references.egypt);
		w.tap(1700, 560);
		// The keyboard may open a few frames after the tap, so the test waits up to 10 seconds.
		w.waitUntil(() -> GameWindow.<Boolean>get(GameWindow.get(panel, "k_b"), "show"), 10000);
	}

	@Test
	public void playsSmallPyramidsBigPyramidAndCamelsWithCaravanAndStormThenFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			Egypt egypt = open(w);
			Pyramids pyramids = GameWindow.get(egypt, "pyramids");
			smallPyramids(w, egypt);
			// Placing all six layers sets the flag that ends the small pyramids.
			assertTrue(pyramids.flag_remove_small_and_medium);
			BigPyramid big = stage(w, egypt, "bigPyramid");
			// Once the big pyramid exists, the small-pyramid stage is inactive. The caravan has
			// camels, and the sand storm's progress_back is above 1.
			assertFalse(pyramids.active);
			assertTrue(w.onGl(() -> GameWindow.<Array<?>>get(GameWindow.get(egypt, "caravan"), "camels").size > 0
					&& GameWindow.<Integer>get(GameWindow.get(egypt, "sand_storm"), "progress_back") > 1));
			bigPyramid(w, big);
			w.waitUntil(() -> big.ready_to_finish, 30000);
			Camels camels = stage(w, egypt, "camels");
			camels(w, camels);
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 60000);
			// The set ends on the front panel only after the camels report finished and flag_end
			// is set.
			assertTrue(camels.finished() && egypt.flag_end);
			frontPanelWorks(w);
		});
	}

	@Test
	public void backHomeMidwayThenOpeningAgainStartsAfreshAndPlays() throws Throwable {
		GameWindow.play(w -> {
			Egypt first = open(w);
			Pyramids.fragment piece = cap(w, GameWindow.get(first, "pyramids"), 0);
			place(w, piece.rect, piece.dest_rect, 5);
			// The tap at (50, 1130) goes home after one layer is placed.
			w.tap(50, 1130);
			frontPanelWorks(w);
			assertTrue(first.flag_end);
			// Leaving releases the set's asset manager.
			assertNull(GameWindow.get(first, "manager"));

			Egypt again = open(w);
			assertNotSame(first, again);
			Pyramids pyramids = GameWindow.get(again, "pyramids");
			for (Pyramids.fragment middle : GameWindow.<Array<Pyramids.fragment>>get(pyramids, "caps"))
				assertFalse(middle.departure);
			smallPyramids(w, again);
			waitForArtifactSet(w, stage(w, again, "bigPyramid"), 1);
		});
	}

	@Test
	public void aLayerSitsOnlyOnItsOwnPyramidAndTopsComeOnceAllMiddlesSit() throws Throwable {
		GameWindow.play(w -> {
			Egypt egypt = open(w);
			Pyramids pyramids = GameWindow.get(egypt, "pyramids");
			// Picks a cap whose family is not 1, so the medium pyramid's bottom, family 1, is the
			// wrong target for it.
			Pyramids.fragment piece = cap(w, pyramids, 0).family_name != 1 ? cap(w, pyramids, 0) : cap(w, pyramids, 1);
			Pyramids.fragment mediumBottom = w.onGl(() -> pyramids.big_fragments.select(f -> f.family_name == 1).iterator().next());
			place(w, piece.rect, mediumBottom.rect, 1);
			assertFalse(piece.departure);
			// A rejected layer returns to init_rect and can still be touched.
			assertTrue(piece.touchable && piece.rect.equals(piece.init_rect));

			place(w, piece.rect, piece.dest_rect, 5);
			assertTrue(piece.departure && !piece.touchable && piece.rect.x == piece.dest_rect.x && piece.rect.y == piece.dest_rect.y);
			// The middle layer is now drawn on the pyramid of the same family_name.
			assertTrue(GameWindow.<Boolean>get(GameWindow.<HashMap<Integer, ?>>get(pyramids, "bottoms_middles").get(piece.family_name), "todraw"));
			// Iterates a copy of the caps; the state stays 1 until the last middle layer is
			// placed.
			for (Pyramids.fragment middle : w.onGl(() -> new Array<>(GameWindow.<Array<Pyramids.fragment>>get(pyramids, "caps"))))
				if (!middle.departure) {
					assertEquals(1, (int) GameWindow.<Integer>get(pyramids, "state"));
					place(w, middle.rect, middle.dest_rect, 5);
				}
			// State 2 brings the top layers into the caps, and the stage is not over yet.
			assertEquals(2, (int) GameWindow.<Integer>get(pyramids, "state"));
			assertEquals(Pyramids.fragment_layer.TOP, cap(w, pyramids, 0).layer);
			assertFalse(pyramids.flag_remove_small_and_medium);
		});
	}

	@Test
	public void anArtifactSitsOnlyInItsOwnSlotAndAFullSetBringsTheNext() throws Throwable {
		GameWindow.play(w -> {
			Egypt egypt = open(w);
			Pyramids pyramids = GameWindow.get(egypt, "pyramids");
			w.run(() -> pyramids.flag_remove_small_and_medium = true);
			BigPyramid big = stage(w, egypt, "bigPyramid");
			waitForArtifactSet(w, big, 1);
			Object piece = artifact(w, big, 0);
			// Piece 0 dropped on piece 1's slot is not taken and goes back to init_rect.
			place(w, GameWindow.get(piece, "rect"), GameWindow.get(artifact(w, big, 1), "dest_rect"), 1);
			assertFalse(GameWindow.<Boolean>get(piece, "departure"));
			assertEquals(GameWindow.<Rectangle>get(piece, "init_rect"), GameWindow.get(piece, "rect"));

			// The set's timer runs out a second after it starts, so it is looked at in the frame the
			// piece is placed.
			Boolean started = null;
			for (int i = 0; i < 3; ++i) {
				// The set's timer stays stopped until all three pieces sit in their slots.
				assertFalse(GameWindow.<SimpleTimer>get(big, "st").started);
				Object next = artifact(w, big, i);
				started = place(w, GameWindow.get(next, "rect"), GameWindow.get(next, "dest_rect"), 5,
						() -> GameWindow.get(next, "departure"), () -> GameWindow.<SimpleTimer>get(big, "st").started);
				assertTrue(GameWindow.<Boolean>get(next, "departure"));
			}
			// The last read, from the frame the third piece was taken, shows the timer started.
			assertEquals(Boolean.TRUE, started);
			waitForArtifactSet(w, big, 2);
			// The pieces of the second set are new and none has departed.
			assertFalse(GameWindow.<Boolean>get(artifact(w, big, 0), "departure"));
		});
	}

	@Test
	public void onASlowLoaderTheScreenGoesOnAfterTheBigPyramidAndTheCamelsComeOnceLoaded() throws Throwable {
		// The latch stands for slow loading: a task on the asset manager's executor waits on it
		// and holds back the loading that runs there.
		CountDownLatch loader = new CountDownLatch(1);
		GameWindow.play(w -> {
			try {
				Egypt egypt = w.open(g -> g.items_references.egypt = new Egypt(g));
				// As on a slow device: the big pyramid's pictures are in, the camels' still loading.
				w.run(() -> {
					try {
						AssetManager manager = GameWindow.get(egypt, "manager");
						// The big pyramid's picture is loaded at once, so that stage can run while
						// the camels still load.
						manager.finishLoadingAsset("egypt/pyramids/pyramid_big_full.png");
						GameWindow.<AsyncExecutor>get(manager, "executor").submit(() -> { loader.await(); return null; });
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
				Pyramids pyramids = GameWindow.get(egypt, "pyramids");
				w.run(() -> pyramids.flag_remove_small_and_medium = true);
				BigPyramid big = stage(w, egypt, "bigPyramid");
				waitForArtifactSet(w, big, 1);
				w.run(() -> big.ready_to_finish = true);
				w.waitUntil(() -> !big.active, 30000);
				Object grain = w.onGl(() -> GameWindow.<Object[]>get(GameWindow.get(egypt, "sand_storm"), "sand_storm_back")[0]);
				float x = w.onGl(() -> GameWindow.<Float>get(grain, "x"));
				w.frames(3);
				// The storm grain moves over three frames while loading is still incomplete, so
				// the screen keeps rendering.
				assertNotEquals(x, w.onGl(() -> GameWindow.<Float>get(grain, "x")), 0f);
				assertFalse(GameWindow.<Boolean>get(egypt, "resourses_loaded"));
				// Releasing the latch lets loading finish, and the camels then reach state 2.
				loader.countDown();
				waitForCamelState(w, stage(w, egypt, "camels"), 2);
			} finally {
				// The latch is released again on failure, so the executor thread is never left
				// waiting; a second countDown does nothing.
				loader.countDown();
			}
		});
	}

	@Test
	public void anItemSitsOnlyOnTheCamelOfItsSizeAndBothBringTheNextWhileATouchStopsTheHint() throws Throwable {
		GameWindow.play(w -> {
			Camels camels = toCamels(w, open(w));
			waitForCamelState(w, camels, 2);
			Finger finger = GameWindow.get(camels, "finger");
			// The hint finger starts within 15 seconds of the camels' first state.
			w.waitUntil(() -> finger.running, 15000);

			BaseObject item = item(w, camels, 0);
			// With pair keys 0 and 1, 1 - pair_key picks the other camel.
			place(w, item.rect, camel(w, camels, 1 - item.pair_key).rect, 1);
			// A touch stops the hint, and the rejected item returns to init_rect without
			// departing.
			assertFalse(finger.running || GameWindow.<Boolean>get(item, "departure"));
			assertEquals(GameWindow.<Rectangle>get(item, "init_rect"), item.rect);

			place(w, item.rect, camel(w, camels, item.pair_key).rect, 5);
			assertTrue(GameWindow.<Boolean>get(item, "departure"));
			Rectangle dest = GameWindow.get(item, "dest_rect");
			assertTrue(item.rect.x == dest.x && item.rect.y == dest.y);
			// One item placed leaves the state at 2; the second item moves it on to 4.
			assertEquals(2, (int) GameWindow.<Integer>get(camels, "state"));
			BaseObject other = item(w, camels, 1);
			place(w, other.rect, camel(w, camels, other.pair_key).rect, 5);
			assertEquals(4, (int) GameWindow.<Integer>get(camels, "state"));
		});
	}

	@Test
	public void aReinHangsAtSixTenthsOfItsCamelsHeight() throws Throwable {
		GameWindow.play(w -> {
			Camels camels = toCamels(w, open(w));
			for (int state = 2; state <= 6; state += 2) {
				waitForCamelState(w, camels, state);
				for (int i = 0; i < 2; ++i) {
					BaseObject item = item(w, camels, i);
					place(w, item.rect, camel(w, camels, item.pair_key).rect, 5);
				}
			}
			waitForCamelState(w, camels, 8);
			for (int i = 0; i < 2; ++i) {
				BaseObject rein = item(w, camels, i), own = camel(w, camels, rein.pair_key);
				// The rein's offset is read in the frame it is taken. For example, a camel 300
				// high puts the rein 180 above its bottom.
				Float height = place(w, rein.rect, own.rect, 5, () -> GameWindow.get(rein, "departure"), () -> rein.rect.y - own.rect.y);
				assertEquals(own.rect.height * 0.6f, height, 0.01f);
			}
		});
	}

	@Test
	public void aPictureTheCamelsSaveLandsInMyPicturesOnExternalStorage() throws Throwable {
		GameWindow.play(w -> {
			// The camels are built during loading, so pre_loaded exists right after open.
			Camels camels = GameWindow.get(open(w), "pre_loaded");
			FileHandle saved = Gdx.files.external("my_pictures/egypt_test.png");
			try {
				// Saving runs on the render thread with a 4 by 4 picture.
				w.run(() -> camels.save_inside(new Pixmap(4, 4, Pixmap.Format.RGBA8888), "egypt_test.png"));
				assertTrue(saved.exists());
			} finally {
				// The test file and then its folder are removed, even if the check failed.
				saved.delete();
				saved.parent().delete();
			}
		});
	}
}
