/*
 * Drives the Japan set through GameWindow. It opens the set straight into items_references and
 * plays its stages in order: scale, then temples, then origami. next and takes pick the first
 * unplaced object and a drop zone that accepts or refuses it. dragOnto walks the finger toward
 * that zone, reading it again on the render thread at every step. Stage hand-over is watched
 * through fields: temples only activate once the scale ends, and origami appears once the temples
 * are gone. toOrigami skips the first two stages by setting their finished flags. The tests also
 * cover going home midway, a fresh reopen, and freeing the side bar texture.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;

/**
 * The Japan set in the window, opened as FrontPanel.japan() opens it (behind the purchase check):
 * the scale, the temples, the origami over drifting flowers, then back to the front panel.
 */
public class JapanTest {

	static <T> T get(Object o, String name) throws Exception {
		return GameWindow.get(o, name);
	}

	/**
	 * The set is built inside w.open's callback and stored in items_references, so the game can
	 * reach it as it reaches a set opened from the front panel.
	 */
	static Japan open(GameWindow w) throws Exception {
		return w.open(g -> g.items_references.japan = new Japan(g));
	}

	/**
	 * Polls until value gives non-null, then reads it once more on the render thread and returns
	 * that read.
	 */
	static <T> T await(GameWindow w, Callable<T> value) throws Exception {
		w.waitUntil(() -> value.call() != null, 60000);
		return w.onGl(value);
	}

	/** Taps the back-home button and waits for the front panel. */
	static void backHome(GameWindow w, Japan japan) throws Exception {
		// The centre of backHome_rect is tapped, so the test follows the button wherever the set
		// puts it.
		Rectangle home = get(japan, "backHome_rect");
		w.tap(home.x + home.width / 2, home.y + home.height / 2);
		w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
	}

	/**
	 * A finger drags the object whose rect is d[0] so that its centre lands on the centre of d[1], as w.drag does; d[1] is
	 * the place's own drop zone, read on the render thread at each step where the move is made: a cup moves while the beam turns.
	 */
	static void dragOnto(GameWindow w, Rectangle[] d) throws Exception {
		// The start is the centre of d[0], which next makes as a copy, so the start does not
		// follow the object once it moves.
		float x0 = d[0].x + d[0].width / 2, y0 = d[0].y + d[0].height / 2;
		w.down(x0, y0, 0);
		// Two frames let the game register the touch-down before the first move.
		w.frames(2);
		float[] at = { x0, y0 };
		for (int i = 1; i <= 10; ++i) {
			float part = i / 10f;
			// Each step is computed and sent on the render thread, so d[1] is read there even
			// while the beam moves it. at keeps the last point for the release. From x 100 toward
			// a zone centred at 600, step 3 sends 250.
			w.onGl(() -> {
				at[0] = x0 + (d[1].x + d[1].width / 2 - x0) * part;
				at[1] = y0 + (d[1].y + d[1].height / 2 - y0) * part;
				w.move(at[0], at[1], 0);
				return null;
			});
			w.frames(1);
		}
		// Releases where the last move ended, then runs three frames so the drop is judged.
		w.up(at[0], at[1], 0);
		w.frames(3);
	}

	/** The first unplaced object of the list and the live drop zone of the first place that takes it (right) or refuses it (not right). */
	static Rectangle[] next(Array<?> objects, Iterable<?> places, boolean right) throws Exception {
		// departure marks an object already placed, so it is skipped.
		for (Object object : objects) {
			if (GameWindow.<Boolean>get(object, "departure")) continue;
			for (Object place : places)
				if (takes(place, object) == right)
					return new Rectangle[] { new Rectangle(get(object, "rect")), get(place, "overlap_rect") };
		}
		// Returns null when every object has departed or no place fits the asked answer.
		return null;
	}

	/**
	 * A cup decides through its own permit. Any other place takes an object whose pair_key is
	 * equal to its own, compared with equals.
	 */
	static boolean takes(Object place, Object object) throws Exception {
		if (place instanceof Scale.Cup)
			return ((Scale.Cup) place).permit((Scale.Person) object);
		return get(place, "pair_key").equals(get(object, "pair_key"));
	}

	/**
	 * The beam's two cups, left then right, used as places for next.
	 */
	static Array<Object> cups(Scale scale) throws Exception {
		Object main_scale = get(scale, "main_scale");
		return Array.with(get(main_scale, "left_cup"), get(main_scale, "right_cup"));
	}

	/** Three tours of six: each person into a cup with none of its kind yet. */
	static void playScale(GameWindow w, Scale scale) throws Exception {
		for (int tour = 1; tour <= 3; ++tour) {
			for (int k = 0; k < 6; ++k) {
				// Waits before each drag until no person is rolling.
				w.waitUntil(() -> get(scale, "rolling_person") == null, 30000);
				dragOnto(w, w.onGl(() -> next(get(scale, "dragged"), cups(scale), true)));
			}
			// done copies tour because the lambda needs an effectively final value. The wait ends
			// on the next tour, or on the scale finishing after the last tour.
			int done = tour;
			w.waitUntil(() -> scale.finished || GameWindow.<Integer>get(scale, "tour") > done, 60000);
		}
		w.waitUntil(() -> scale.finished, 30000);
	}

	static void waitForTemplePersons(GameWindow w, Temples temples) throws Exception {
		// The persons are ready once three are present, none is completed and current_transparency
		// has reached 1.
		w.waitUntil(() -> GameWindow.<Array<?>>get(temples, "dragged").size == 3 && GameWindow.<Integer>get(temples, "completed") == 0
				&& GameWindow.<Float>get(temples, "current_transparency") == 1f, 60000);
	}

	/** Three tours of three: each shape onto the temple of its shape. */
	static void playTemples(GameWindow w, Temples temples) throws Exception {
		for (int tour = 1; tour <= 3; ++tour) {
			waitForTemplePersons(w, temples);
			for (int k = 0; k < 3; ++k)
				dragOnto(w, w.onGl(() -> next(get(temples, "dragged"), get(temples, "temples"), true)));
		}
		w.waitUntil(() -> temples.finished, 30000);
	}

	static void waitForSidebar(GameWindow w, Origami origami) throws Exception {
		// Drags wait until the side bar is neither dropping down nor rearranging.
		w.waitUntil(() -> !GameWindow.<Boolean>get(origami, "drop_down") && !GameWindow.<Boolean>get(origami, "rearrange"), 30000);
	}

	/** Six figures from the side bar, each onto its own outline. */
	static void playOrigami(GameWindow w, Origami origami) throws Exception {
		for (int k = 0; k < 6; ++k) {
			waitForSidebar(w, origami);
			dragOnto(w, w.onGl(() -> next(get(origami, "active_objects"), get(origami, "contours"), true)));
		}
	}

	/** Ends the scale, then the temples, and returns the origami. */
	static Origami toOrigami(GameWindow w, Japan japan) throws Exception {
		Scale scale = await(w, () -> get(japan, "scale"));
		Temples temples = await(w, () -> get(japan, "temples"));
		// The flags are set on the render thread. The temples must be active before their finished
		// flag is set.
		w.run(() -> scale.finished = true);
		w.waitUntil(() -> temples.activated, 30000);
		w.run(() -> temples.finished = true);
		return await(w, () -> get(japan, "origami"));
	}

	/** Plays the three stages of an opened set to its end. */
	static void playToEnd(GameWindow w, Japan japan) throws Exception {
		Scale scale = await(w, () -> get(japan, "scale"));
		Temples temples = await(w, () -> get(japan, "temples"));
		// The temples exist from the start but only activate after the scale ends.
		assertFalse(temples.activated);
		playScale(w, scale);
		// The scale field is cleared when the scale stage ends, along with the temples activating.
		w.waitUntil(() -> get(japan, "scale") == null && temples.activated, 30000);
		playTemples(w, temples);
		Origami origami = await(w, () -> get(japan, "origami"));
		// Once the origami exists, the temples field has been cleared.
		assertNull(w.onGl(() -> get(japan, "temples")));
		playOrigami(w, origami);
		w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 60000);
		assertTrue(origami.finished);
		assertTrue(japan.flag_end);
	}

	/** The front panel takes touches again: a tap on the locked Japan stamp opens the parents' keyboard. */
	static void frontPanelWorks(GameWindow w) throws Exception {
		FrontPanel panel = w.frontPanel();
		// items_references.japan must be null after the return, so the set no longer hangs on the
		// game.
		assertNull(w.game.items_references.japan);
		w.tap(554, 702);
		w.waitUntil(() -> GameWindow.<Boolean>get(get(panel, "k_b"), "show"), 30000);
	}

	@Test
	public void playsScaleTemplesAndOrigamiOverDriftingFlowersThenReturnsToTheFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			Japan japan = open(w);
			Object flowers = await(w, () -> get(japan, "flowers"));
			Sprite flower = await(w, () -> GameWindow.<Array<?>>get(flowers, "container").isEmpty() ? null
					: get(GameWindow.<Array<?>>get(flowers, "container").first(), "sprite"));
			// The first flower's x must fall within ten frames, so the flowers drift left.
			float x = w.onGl(flower::getX);
			w.frames(10);
			assertTrue(w.onGl(flower::getX) < x);
			playToEnd(w, japan);
			frontPanelWorks(w);
		});
	}

	@Test
	public void backHomeMidwayReturnsToTheFrontPanelAndOpenedAgainTheSetStartsAfreshAndPlaysToItsEnd() throws Throwable {
		GameWindow.play(w -> {
			Japan first = open(w);
			Scale scale = await(w, () -> get(first, "scale"));
			// One person is placed, so the set is left midway through the scale.
			dragOnto(w, w.onGl(() -> next(get(scale, "dragged"), cups(scale), true)));
			w.waitUntil(() -> get(scale, "rolling_person") == null, 30000);
			Rectangle home = get(first, "backHome_rect");
			w.tap(home.x + home.width / 2, home.y + home.height / 2);
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
			assertTrue(first.flag_end);
			assertNull(get(first, "scale"));
			frontPanelWorks(w);

			Japan again = open(w);
			assertNotSame(first, again);
			Scale fresh = await(w, () -> get(again, "scale"));
			// A fresh scale starts at tour 1 with six persons and both cups empty.
			assertEquals(1, (int) get(fresh, "tour"));
			assertEquals(6, GameWindow.<Array<?>>get(fresh, "dragged").size);
			for (Object cup : cups(fresh))
				assertEquals(0, ((Scale.Cup) cup).persons.size);
			playToEnd(w, again);
			w.frontPanel();
		});
	}

	@Test
	public void scaleCupTakesOneOfEachKindAndTheBeamTiltsToTheHeavierCupThenLevelsWhenBothWeighTheSame() throws Throwable {
		GameWindow.play(w -> {
			Japan japan = open(w);
			Scale scale = await(w, () -> get(japan, "scale"));
			Object beam = get(scale, "main_scale");
			Scale.Cup left = (Scale.Cup) cups(scale).get(0), right = (Scale.Cup) cups(scale).get(1);
			// A copy of dragged, so this loop does not walk the game's own array.
			Array<Scale.Person> persons = new Array<>(GameWindow.<Array<Scale.Person>>get(scale, "dragged"));
			Scale.Person first = persons.get(0), twin = null;
			// twin is the other person with the same pair_key as first. other copies it for the
			// lambdas.
			for (Scale.Person p : persons)
				if (p != first && p.pair_key == first.pair_key) twin = p;
			Scale.Person other = twin;
			dragOnto(w, w.onGl(() -> new Rectangle[] { new Rectangle(first.rect), left.overlap_rect }));
			// Waits for the beam's current angle to reach first's weight. The target angle must
			// equal that weight, and the left cup must end lower than the right.
			w.waitUntil(() -> get(scale, "rolling_person") == null && GameWindow.<Float>get(beam, "curr_angle") >= first.weight, 30000);
			assertTrue(left.persons.contains(first, true) && first.departure);
			assertEquals(first.weight, GameWindow.<Float>get(beam, "target_angle"), 0);
			assertTrue(w.onGl(() -> left.rect.y < right.rect.y));

			// its twin is refused by the cup that holds its kind and goes back to its place
			dragOnto(w, w.onGl(() -> new Rectangle[] { new Rectangle(other.rect), left.overlap_rect }));
			// The refused twin leaves the left cup at one person and goes back to its init_point.
			assertEquals(1, left.persons.size);
			assertFalse(other.departure);
			assertEquals(other.init_point, w.onGl(() -> new Vector2(other.rect.x, other.rect.y)));

			dragOnto(w, w.onGl(() -> new Rectangle[] { new Rectangle(other.rect), right.overlap_rect }));
			// With one of the kind in each cup the beam's target returns to 0. The beam is not
			// finished with only two persons placed.
			w.waitUntil(() -> right.persons.size == 1 && GameWindow.<Float>get(beam, "curr_angle") <= 0, 30000);
			assertEquals(0, GameWindow.<Float>get(beam, "target_angle"), 0);
			assertFalse(GameWindow.<Boolean>get(beam, "finish"));
		});
	}

	@Test
	public void templesRollToTheBottomAndTakeOnlyTheShapeOfTheirOwnShape() throws Throwable {
		GameWindow.play(w -> {
			Japan japan = open(w);
			Scale scale = await(w, () -> get(japan, "scale"));
			Temples temples = await(w, () -> get(japan, "temples"));
			w.run(() -> scale.finished = true);
			waitForTemplePersons(w, temples);
			// Every temple's rect sits at y 59. The x values are sorted before the check, so the
			// order in the array does not matter.
			float[] xs = w.onGl(() -> {
				float[] x = new float[3];
				int i = 0;
				for (Object temple : GameWindow.<Array<?>>get(temples, "temples")) {
					Rectangle r = get(temple, "rect");
					assertEquals(59, r.y, 0.01);
					x[i++] = r.x;
				}
				return x;
			});
			Arrays.sort(xs);
			assertArrayEquals(new float[] { 0, 665, 1330 }, xs, 0.01f);

			Object person = w.onGl(() -> GameWindow.<Array<?>>get(temples, "dragged").first());
			Rectangle start = w.onGl(() -> new Rectangle(get(person, "rect")));
			// A drop on a temple of another shape leaves the person's rect unchanged and completed
			// at 0.
			dragOnto(w, w.onGl(() -> next(get(temples, "dragged"), get(temples, "temples"), false)));
			assertEquals(start, w.onGl(() -> get(person, "rect")));
			assertEquals(0, (int) get(temples, "completed"));

			dragOnto(w, w.onGl(() -> next(get(temples, "dragged"), get(temples, "temples"), true)));
			assertTrue(GameWindow.<Boolean>get(person, "departure"));
			assertEquals(1, (int) get(temples, "completed"));
			Rectangle at = w.onGl(() -> get(person, "rect"));
			// the game's arrays are walked on the render thread: their iterators are shared with the game's own loops
			w.onGl(() -> {
				for (Object temple : GameWindow.<Array<?>>get(temples, "temples"))
					if (get(temple, "pair_key").equals(get(person, "pair_key")))
						assertEquals(get(temple, "dest_point"), new Vector2(at.x, at.y));
				return null;
			});
		});
	}

	@Test
	public void origamiFigureShowsItsOutlineWhileHeldDocksOnlyOnItAndANewFigureFallsIntoTheFreeSlot() throws Throwable {
		GameWindow.play(w -> {
			Japan japan = open(w);
			Origami origami = toOrigami(w, japan);
			waitForSidebar(w, origami);
			Array<?> contours = get(origami, "contours");
			Object figure = w.onGl(() -> GameWindow.<Array<?>>get(origami, "active_objects").first());
			Rectangle start = w.onGl(() -> new Rectangle(get(figure, "rect")));
			// d pairs the first side-bar figure with a contour that refuses it. The finger is held
			// over it before the release, so the outlines can be checked.
			Rectangle[] d = w.onGl(() -> next(get(origami, "active_objects"), contours, false));
			w.down(d[0].x + d[0].width / 2, d[0].y + d[0].height / 2, 0);
			w.frames(2);
			w.move(d[1].x + d[1].width / 2, d[1].y + d[1].height / 2, 0);
			w.frames(2);
			// the game's arrays are walked on the render thread: their iterators are shared with the game's own loops
			w.onGl(() -> {
				for (Object contour : contours)
					assertEquals(get(contour, "pair_key").equals(get(figure, "pair_key")), GameWindow.<Boolean>get(contour, "active"));
				return null;
			});
			w.up(d[1].x + d[1].width / 2, d[1].y + d[1].height / 2, 0);
			w.frames(3);
			// Released over the wrong contour, the figure goes back to start and every outline
			// turns off.
			assertFalse(GameWindow.<Boolean>get(figure, "departure"));
			assertEquals(start, w.onGl(() -> get(figure, "rect")));
			w.onGl(() -> {
				for (Object contour : contours)
					assertFalse(GameWindow.<Boolean>get(contour, "active"));
				return null;
			});

			// The figure's slot in the side bar, which its replacement must take.
			int slot = get(figure, "vert_pos");
			dragOnto(w, w.onGl(() -> next(get(origami, "active_objects"), contours, true)));
			assertTrue(GameWindow.<Boolean>get(figure, "departure"));
			w.onGl(() -> {
				for (Object contour : contours)
					if (get(contour, "pair_key").equals(get(figure, "pair_key")))
						assertEquals(new Rectangle(get(contour, "rect")), get(figure, "rect"));
				return null;
			});
			waitForSidebar(w, origami);
			Array<?> active = get(origami, "active_objects");
			// The refill is drawn from store, leaving three active and two stored. The newest
			// active figure, at peek, sits in the freed slot.
			assertEquals(3, active.size);
			assertEquals(2, GameWindow.<Array<?>>get(origami, "store").size);
			assertEquals(slot, (int) get(active.peek(), "vert_pos"));
		});
	}

	@Test
	public void backHomeFromTheOrigamiFreesItsSideBar() throws Throwable {
		GameWindow.play(w -> {
			Japan japan = open(w);
			Origami origami = toOrigami(w, japan);
			waitForSidebar(w, origami);
			Texture sideBar = get(origami, "sideBar");
			backHome(w, japan);
			// A handle of 0 shows the side bar texture was disposed on the way home.
			assertEquals(0, sideBar.getTextureObjectHandle());
		});
	}
}
