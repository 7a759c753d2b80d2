/*
 * Drives the Russia set in three stages. First the dolls go into the main doll, then the samovar
 * and chest take eight things, and after the zoom a snowman is built from five parts. Each stage
 * is reached by field name on Russia, and the next stage appears as the former is cleared. The
 * helpers poll the game's own state fields, two of which are fixed as constants here. Some tests
 * skip stages by writing end flags on the render thread. open with an intro array reads the dolls'
 * intro state in the same call that builds the set.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;
import garlato.playandlearn.littletraveller.miscellaneous.BaseObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;

/**
 * The Russia set in the window, opened directly behind the purchase check as FrontPanel.russia()
 * opens it: the dolls, the samovar and chest, the zoom through the window, the snowman.
 */
public class RussiaTest {

	/** RussianDolls.docking_state.NEUTRAL_1 and SamovarSunduk.state_machine.DRAGGING. */
	static final int DOLLS_NEUTRAL_1 = 4, THINGS_DRAGGING = 3;

	/**
	 * The set is built inside w.open's callback and stored in items_references.
	 */
	static Russia open(GameWindow w) throws Exception {
		return w.open(g -> g.items_references.russia = new Russia(g));
	}

	/**
	 * Opens the set as open does and puts into intro[0] the state of the dolls' intro, read in the
	 * same render-thread call: the intro's one-second timer moves it on in the frames after.
	 */
	static Russia open(GameWindow w, int[] intro) throws Exception {
		return w.open(g -> {
			Russia r = g.items_references.russia = new Russia(g);
			try {
				intro[0] = GameWindow.<RussianDolls>get(r, "russian_dolls").init_show_state;
			} catch (Exception e) {
				// Checked exceptions from GameWindow.get are wrapped because the callback cannot
				// throw them.
				throw new IllegalStateException(e);
			}
			return r;
		});
	}

	static float cx(Rectangle r) {
		return r.x + r.width / 2;
	}

	static float cy(Rectangle r) {
		return r.y + r.height / 2;
	}

	static void drag(GameWindow w, Rectangle from, Rectangle to) throws Exception {
		// Drags centre to centre in twenty steps.
		w.drag(cx(from), cy(from), cx(to), cy(to), 20);
	}

	static RussianDolls dollsReady(GameWindow w, Russia r) throws Exception {
		RussianDolls dolls = GameWindow.get(r, "russian_dolls");
		// The dolls' intro can run long, so the wait allows 120 s.
		w.waitUntil(() -> dolls.init_show_state == RussianDolls.init_show.FINISH, 120000);
		return dolls;
	}

	static boolean dollsWaitForTouch(RussianDolls dolls) throws Exception {
		// The dolls wait for touch while dockingState is one of neutrals. contains with false
		// compares by equals, so boxed Integers match.
		return GameWindow.<Array<Integer>>get(dolls, "neutrals").contains(GameWindow.get(dolls, "dockingState"), false);
	}

	static int thingsState(SamovarSunduk things) throws Exception {
		return GameWindow.get(things, "state");
	}

	/** The big, the medium and the small doll into the main doll, in that order; then the samovar and chest come. */
	static SamovarSunduk playDolls(GameWindow w, Russia r) throws Exception {
		RussianDolls dolls = dollsReady(w, r);
		MainDoll main = GameWindow.get(dolls, "main_doll");
		for (String name : new String[] { "big_doll", "medium_doll", "small_doll" }) {
			// Each doll is dragged only once the dolls are in a neutral state.
			w.waitUntil(() -> dollsWaitForTouch(dolls), 60000);
			SingleDoll doll = GameWindow.get(dolls, name);
			drag(w, doll.rect_merged, main.overlap_rect);
			assertTrue(name, doll.departure);
		}
		w.waitUntil(() -> GameWindow.get(r, "samovar_sunduk") != null, 60000);
		// The dolls field is cleared once the samovar and chest appear.
		assertNull(GameWindow.get(r, "russian_dolls"));
		return GameWindow.get(r, "samovar_sunduk");
	}

	static BaseObject placeOf(SamovarSunduk things, DraggedObject thing, boolean own) throws Exception {
		// A thing with pair_key 1 belongs in sunduk and any other thing in smv. own false picks
		// the other place.
		return GameWindow.get(things, (thing.pair_key == 1) == own ? "sunduk" : "smv");
	}

	@Test
	public void playsTheDollsTheSamovarAndChestTheZoomAndTheSnowmanThenReturnsHome() throws Throwable {
		GameWindow.play(w -> {
			Russia r = open(w);
			SamovarSunduk things = playDolls(w, r);
			// count is read once, before any thing is placed.
			int count = GameWindow.<Array<?>>get(things, "dragged_objects").size;
			for (int i = 0; i < count; ++i) {
				w.waitUntil(() -> thingsState(things) == THINGS_DRAGGING, 60000);
				DraggedObject thing = GameWindow.get(things, "active_obj");
				drag(w, thing.rect, placeOf(things, thing, true).rect);
				// A placed thing is no longer touchable.
				assertFalse(thing.touchable);
			}
			w.waitUntil(() -> GameWindow.<Boolean>get(r, "transition_flag"), 60000);
			Snegovik snowman = GameWindow.get(r, "snegovik");
			w.waitUntil(() -> snowman.active, 60000);
			assertNull(GameWindow.get(r, "samovar_sunduk"));
			Array<DraggedObject> parts = GameWindow.get(snowman, "dragged_objects");
			// body on the big ball, head and hands on the body, hat and nose on the head; the last
			// part starts the snowman's end on real-time timers, so he is looked at in the frame
			// each part is placed
			Boolean completed = null;
			// Each pair holds a part index and the index of the part whose overlap_rect takes it.
			// For example, {3,1} drops part 3 on part 1.
			for (int[] part : new int[][] { { 1, 0 }, { 3, 1 }, { 2, 1 }, { 4, 3 }, { 5, 3 } }) {
				DraggedObject placed = parts.get(part[0]);
				Rectangle from = placed.rect, to = parts.get(part[1]).overlap_rect;
				// Grabs 20 px in from the part's corner. The result for the last part is kept and
				// must be TRUE.
				completed = w.drag(from.x + 20, from.y + 20, cx(to), cy(to), 20, () -> placed.departure, snowman::completed_phase);
				assertTrue(placed.departure);
			}
			assertEquals(Boolean.TRUE, completed);
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 60000);
			assertTrue(r.flag_end);
			w.frontPanel();
		});
	}

	@Test
	public void backHomeMidwayReturnsToTheFrontPanelAndTheSetOpensAgainAfresh() throws Throwable {
		GameWindow.play(w -> {
			Russia first = open(w);
			// the dolls' end hands the window on to the samovar and chest
			RussianDolls firstDolls = GameWindow.get(first, "russian_dolls");
			// Set on the render thread.
			w.run(() -> firstDolls.game_over = true);
			w.waitUntil(() -> GameWindow.get(first, "samovar_sunduk") != null
					&& thingsState(GameWindow.get(first, "samovar_sunduk")) == THINGS_DRAGGING, 60000);
			Rectangle home = GameWindow.get(first, "backHome_rect");
			w.tap(cx(home), cy(home));
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
			assertTrue(first.flag_end);
			w.frontPanel();

			int[] intro = { -1 };
			Russia again = open(w, intro);
			assertNotSame(first, again);
			// A fresh set starts its intro at START and has no samovar and chest.
			assertEquals(RussianDolls.init_show.START, intro[0]);
			assertNull(GameWindow.get(again, "samovar_sunduk"));
			SamovarSunduk things = playDolls(w, again);
			w.waitUntil(() -> thingsState(things) == THINGS_DRAGGING, 60000);
			assertFalse(again.flag_end);
		});
	}

	@Test
	public void dollsGoInBigMediumSmallAndAnAcceptedDollStaysInsideWhileTheFingerStays() throws Throwable {
		GameWindow.play(w -> {
			Russia r = open(w);
			RussianDolls dolls = dollsReady(w, r);
			MainDoll main = GameWindow.get(dolls, "main_doll");
			SingleDoll big = GameWindow.get(dolls, "big_doll"), medium = GameWindow.get(dolls, "medium_doll");
			w.waitUntil(() -> dollsWaitForTouch(dolls), 60000);
			// Medium before big is refused: no departure, nothing inside, dockingState 0, and the
			// doll back at start.
			Rectangle start = new Rectangle(medium.rect_merged);
			drag(w, medium.rect_merged, main.overlap_rect);
			assertFalse(medium.departure);
			assertEquals(0, main.inner_container.size);
			assertEquals(0, (int) GameWindow.get(dolls, "dockingState"));
			assertEquals(start, medium.rect_merged);

			float x0 = cx(big.rect_merged), y0 = cy(big.rect_merged), x1 = cx(main.overlap_rect), y1 = cy(main.overlap_rect);
			// The finger moves without lifting, so the checks below see the state while it stays
			// down.
			w.down(x0, y0, 0);
			for (int i = 1; i <= 20; ++i) {
				w.move(x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0);
				w.frames(1);
			}
			assertTrue(big.departure);
			assertSame(big, main.inner_container.first());
			w.waitUntil(() -> (int) GameWindow.get(dolls, "dockingState") == DOLLS_NEUTRAL_1, 60000);
			// Moving the finger away must not pull the accepted big doll off its
			// destination_point.
			w.move(1000, 600, 0);
			w.frames(10);
			assertEquals(big.destination_point.x, big.rect_merged.x, 0.01f);
			assertEquals(big.destination_point.y, big.rect_merged.y, 0.01f);
			w.up(1000, 600, 0);
			w.frames(3);
			// One doll inside does not complete the phase.
			assertFalse(dolls.completed_phase());
		});
	}

	@Test
	public void eachThingGoesOnlyToItsOwnPlaceAndTheCupComesBeforeTheSushki() throws Throwable {
		GameWindow.play(w -> {
			Russia r = open(w);
			RussianDolls dolls = GameWindow.get(r, "russian_dolls");
			w.run(() -> dolls.game_over = true);
			w.waitUntil(() -> GameWindow.get(r, "samovar_sunduk") != null, 60000);
			SamovarSunduk things = GameWindow.get(r, "samovar_sunduk");
			Array<DraggedObject> all = GameWindow.get(things, "dragged_objects");
			// one thing per file in sunduk_samovar/sunduk/ and sunduk_samovar/samovar/
			assertEquals(8, all.size);
			int cup = -1, sushki = -1;
			for (int i = 0; i < all.size; ++i) {
				String path = GameWindow.get(all.get(i), "path");
				if (path.endsWith("samovar/cup.png")) cup = i;
				if (path.endsWith("samovar/suchki.png")) sushki = i;
			}
			// The cup's index must come before the sushki's.
			assertTrue(cup >= 0 && cup < sushki);

			w.waitUntil(() -> thingsState(things) == THINGS_DRAGGING, 60000);
			DraggedObject thing = GameWindow.get(things, "active_obj");
			Rectangle spawn = new Rectangle(thing.rect);
			// A drop on the other place keeps the state at DRAGGING and leaves the thing
			// touchable, back on its spawn rect.
			drag(w, thing.rect, placeOf(things, thing, false).rect);
			assertEquals(THINGS_DRAGGING, thingsState(things));
			assertTrue(thing.touchable);
			assertEquals(spawn, thing.rect);
			drag(w, thing.rect, placeOf(things, thing, true).rect);
			assertFalse(thing.touchable);
			w.waitUntil(() -> thingsState(things) == THINGS_DRAGGING, 60000);
			assertTrue(thing.departure);
			// After a right drop a new active thing is offered. The stage is neither finished nor
			// at its screenshot.
			assertNotSame(thing, GameWindow.get(things, "active_obj"));
			assertFalse(things.time_to_screenShot() || things.finished());
		});
	}

	@Test
	public void snowmanPartsHoldOnlyOnAPlacedPartThatTakesThem() throws Throwable {
		GameWindow.play(w -> {
			Russia r = open(w);
			Snegovik snowman = GameWindow.get(r, "snegovik");
			// as the zoom's end does: the snowman takes the snow and the smoke and is played alone
			RussianDolls dolls = GameWindow.get(r, "russian_dolls");
			// Runs in one render-thread call, so no frame passes between handing the objects over
			// and clearing the dolls.
			w.onGl(() -> {
				snowman.passObjects(dolls.snow_window, dolls.transit_window.smoking);
				snowman.active = true;
				dolls.passed_objects = true;
				dolls.dispose();
				GameWindow.set(r, "russian_dolls", null);
				return null;
			});
			Array<DraggedObject> parts = GameWindow.get(snowman, "dragged_objects");
			DraggedObject big = parts.get(0), body = parts.get(1), hands = parts.get(2);
			Rectangle start = new Rectangle(hands.rect);
			// the big ball takes only the body
			drag(w, hands.rect, big.overlap_rect);
			assertFalse(hands.departure);
			assertEquals(start, hands.rect);
			drag(w, body.rect, big.overlap_rect);
			assertTrue(body.departure);
			assertFalse(body.touchable);
			// An accepted body sits at its dest_point and is no longer touchable.
			assertEquals(body.dest_point.x, body.rect.x, 0.01f);
			assertEquals(body.dest_point.y, body.rect.y, 0.01f);
			drag(w, hands.rect, body.overlap_rect);
			assertTrue(hands.departure);
			// Two of five parts placed leave the snowman unfinished.
			assertFalse(snowman.completed_phase());
			assertFalse(snowman.finish);
		});
	}
}
