/*
 * Drives the Italy set through GameWindow: it opens the set from its front-panel stamp, taps the
 * vegetable the chef wants on the conveyors, drags the cut pizza pieces onto their places, and
 * checks the way home. Game state is read by field name, so wanted and pieces act as probes. A
 * null result ends a stage loop, an empty one means wait, and a filled one gives the point to tap
 * or drag. makePizzas must run before cutPizzas, because cut_pizza is only checked once the pizza
 * stage is over. The tests also check that a reopened set is a new Italy and that leaving frees
 * textures.
 */
package garlato.playandlearn.littletraveller.ItalianSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

public class ItalyTest {

	/** The centre of the Italy stamp (world 100,81, 300x300). */
	static final float STAMP_X = 250, STAMP_Y = 231;

	/**
	 * Goes to the front panel first so the tap lands on the stamp and not on whatever screen is
	 * showing. It then waits up to 30 s for the game to switch to an Italy screen.
	 */
	static Italy openFromStamp(GameWindow w) throws Exception {
		w.frontPanel();
		w.tap(STAMP_X, STAMP_Y);
		w.waitUntil(() -> w.game.getScreen() instanceof Italy, 30000);
		return (Italy) w.screen();
	}

	/**
	 * T is inferred where the result is used, so a field of another type shows up as a
	 * ClassCastException there, not here.
	 */
	static <T> T get(Object o, String name) throws Exception {
		return GameWindow.get(o, name);
	}

	/**
	 * Where the vegetable the chef waits for sits on the conveyor: null once the pizza stage is
	 * over, empty while he waits for none, it is not fully on screen or the conveyors take no tap
	 * (a second after the stage starts or after a wrong tap).
	 */
	static float[] wanted(Italy italy) throws Exception {
		Pizza pizza = get(italy, "pizza");
		if (pizza == null) return null;
		Object vegetables = get(pizza, "vegetables");
		// If any of these holds, a tap now would not be taken. The empty result tells tapWhen to
		// keep polling instead of stopping.
		if (vegetables == null || get(pizza, "rolling") != null || (Integer) get(get(pizza, "chief"), "stage") != 50
				|| !GameWindow.<SimpleTimer>get(pizza, "wrong_timer").ticked()) return new float[0];
		Object active = get(vegetables, "active");
		Rectangle r = get(active, "rect");
		// The 100 to 1100 band keeps the tap off a vegetable that is only partly on screen. A
		// removed active vegetable is already taken.
		if ((Boolean) get(active, "removed") || r.y < 100 || r.y + r.height > 1100) return new float[0];
		// This is the centre of the rect; for example, x 200 with width 100 gives 250.
		return new float[] { r.x + r.width / 2, r.y + r.height / 2 };
	}

	/** Taps each vegetable the chef thinks of until the pizza stage ends; returns the taps. */
	static int makePizzas(GameWindow w, Italy italy) throws Exception {
		int taps = 0;
		// Each non-null result of tapWhen counts as one tap. The loop stops on null, which wanted
		// gives once the pizza is gone.
		while (w.tapWhen(() -> wanted(italy), 300000) != null)
			++taps;
		return taps;
	}

	/**
	 * The pieces not yet on their place, each as its centre and its place's centre: null once the
	 * cutting stage is over, none while the pieces cannot be dragged.
	 */
	static float[][] pieces(Italy italy) throws Exception {
		CuttingPizza cut = get(italy, "cut_pizza");
		// flag_end also ends the probe, so cutPizzas stops when the set ends even while cut_pizza
		// is still set.
		if (cut == null || italy.flag_end) return null;
		Object pizza = get(cut, "pizza");
		Array<?> fragments = get(pizza, "fragments");
		Array<float[]> left = new Array<>();
		// The stage test sits in the loop condition, so outside stage 3 no fragment is listed and
		// the caller just waits a frame.
		for (int i = 0; i < fragments.size && (Integer) get(pizza, "stage") == 3; ++i) {
			Object f = fragments.get(i);
			Rectangle r = get(f, "rectangle");
			Vector2 d = get(f, "dest_point");
			// Each row holds the piece centre, then its place centre, then width and height.
			// dest_point is the place's corner, so half the size is added: dest 400,300 with a
			// 100x80 piece gives a place centre of 450,340.
			if (!(Boolean) get(f, "departure")) left.add(new float[] { r.x + r.width / 2, r.y + r.height / 2, d.x + r.width / 2, d.y + r.height / 2, r.width, r.height });
		}
		return left.toArray(float[].class);
	}

	/** Drags every piece onto its place until the cutting stage ends; returns the pieces placed. */
	static int cutPizzas(GameWindow w, Italy italy) throws Exception {
		int pieces = 0;
		long end = System.currentTimeMillis() + 300000;
		// pieces is run on the render thread through onGl. Only the first unplaced piece is
		// dragged each pass, and then the list is read again, because every drop changes what is
		// left.
		for (float[][] p; (p = w.onGl(() -> pieces(italy))) != null; ) {
			// The deadline is checked on every pass, so a stage that keeps returning an empty list
			// fails after 300 s instead of hanging.
			assertTrue("cutting stage stuck", System.currentTimeMillis() < end);
			if (p.length == 0) w.frames(1);
			else {
				w.drag(p[0][0], p[0][1], p[0][2], p[0][3], 10);
				++pieces;
			}
		}
		return pieces;
	}

	static void playToEnd(GameWindow w, Italy italy) throws Exception {
		// Four vegetables are taken, one correct tap each, and no tap is spent beyond them.
		assertEquals("one tap per vegetable on the conveyors", 4, makePizzas(w, italy));
		assertNotNull(get(italy, "cut_pizza"));
		int pieces = cutPizzas(w, italy);
		// Three pizzas at 3 or 4 pieces each give 9 to 12 drags.
		assertTrue("three pizzas cut into 3 or 4 pieces each: " + pieces, pieces >= 9 && pieces <= 12);
		w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
	}

	@Test
	public void playsFromItsStampThroughPizzaAndCuttingBackToTheFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			Italy italy = openFromStamp(w);
			playToEnd(w, italy);
			// After the end, background is cleared, and tapping the stamp again must build a new
			// Italy instead of reusing this one.
			assertNull(get(italy, "background"));
			assertNotSame(italy, openFromStamp(w));
		});
	}

	@Test
	public void backHomeMidwayThenTheStampAgainStartsAfreshAndPlaysToTheEnd() throws Throwable {
		GameWindow.play(w -> {
			Italy first = openFromStamp(w);
			// One correct tap first, so the set is left with a topping in play rather than in its
			// start state.
			w.tapWhen(() -> wanted(first), 60000);
			// The tap at 70,1130 takes the set home midway. pizza must then be cleared and
			// flag_end set.
			w.tap(70, 1130);
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
			assertTrue(first.flag_end);
			assertNull(get(first, "pizza"));
			Italy again = openFromStamp(w);
			assertNotSame(first, again);
			playToEnd(w, again);
		});
	}

	@Test
	public void backHomeBeforeAnyPickReleasesTheFlyingCopiesOfTheConveyorVegetables() throws Throwable {
		GameWindow.play(w -> {
			Italy italy = openFromStamp(w);
			// Waits until the chef wants a vegetable and none has been picked. Then it collects,
			// on the render thread, the texture of each conveyor vegetable's local_rolling.
			w.waitUntil(() -> wanted(italy).length > 0, 60000);
			Array<Texture> copies = w.onGl(() -> {
				Array<Texture> all = new Array<>();
				for (Object v : GameWindow.<Array<?>>get(get(get(italy, "pizza"), "vegetables"), "vegetables"))
					all.add(get(get(v, "local_rolling"), "texture"));
				return all;
			});
			w.tap(70, 1130);
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 30000);
			// After leaving, each handle must read 0, which libGDX sets when a texture is
			// disposed. Handles are read on the render thread like other GL state.
			for (Texture t : copies)
				assertEquals(0, (int) w.onGl(t::getTextureObjectHandle));
		});
	}

	/** The chef's pizza with the toppings put on it so far. */
	static Array<?> toppings(Pizza pizza) throws Exception {
		return get(get(pizza, "pizza"), "add_products");
	}

	@Test
	public void aTapTakesOnlyTheVegetableTheChefThinksOfAndItsToppingGoesOnThePizza() throws Throwable {
		GameWindow.play(w -> {
			// Opens the set directly, storing it in items_references, without going through the
			// stamp.
			Italy italy = w.open(g -> g.items_references.italy = new Italy(g));
			Pizza pizza = get(italy, "pizza");
			// The tap at 68,600 must land on doska, which then sets its rotation flag.
			w.tap(68, 600);
			assertTrue("the peel wobbles", get(get(pizza, "doska"), "rotation"));
			Object vegetables = get(pizza, "vegetables"), wanted = get(vegetables, "active");
			// Taps a visible vegetable other than the active one, and only while the conveyors
			// would take a tap, so the wrong tap is really judged.
			w.tapWhen(() -> {
				Array<?> all = get(vegetables, "vegetables");
				for (int i = 0; i < all.size && wanted(italy).length > 0; ++i) {
					Rectangle r = get(all.get(i), "rect");
					if (all.get(i) != wanted && r.y > 100 && r.y + r.height < 1100)
						return new float[] { r.x + r.width / 2, r.y + r.height / 2 };
				}
				return new float[0];
			}, 60000);
			// A wrong tap leaves the active vegetable in place, starts nothing rolling and adds no
			// topping.
			assertFalse("a wrong vegetable is not taken", get(wanted, "removed"));
			assertNull(get(pizza, "rolling"));
			assertEquals(0, toppings(pizza).size);
			w.tapWhen(() -> wanted(italy), 60000);
			assertTrue(get(wanted, "removed"));
			// The topping is counted only after rolling clears, which is when the size is checked.
			w.waitUntil(() -> get(pizza, "rolling") == null, 30000);
			assertEquals(1, toppings(pizza).size);
			String path = get(wanted, "path");
			// The topping's path is the vegetable's path with .png replaced by _smashed.png; for
			// example, a/b.png gives a/b_smashed.png.
			assertEquals(path.replace(".png", "_smashed.png"), get(toppings(pizza).get(0), "path"));
		});
	}

	@Test
	public void aPieceStaysOnlyOnItsOwnPlaceAndAPizzaEndsWithItsLastPiece() throws Throwable {
		GameWindow.play(w -> {
			Italy italy = w.open(g -> g.items_references.italy = new Italy(g));
			w.run(() -> {
				try {
					// Written on the render thread; setting finished ends the pizza stage at once,
					// so the cutting stage starts without any taps.
					GameWindow.set(get(italy, "pizza"), "finished", true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			w.waitUntil(() -> pieces(italy) != null && pieces(italy).length > 0, 30000);
			CuttingPizza cut = get(italy, "cut_pizza");
			Object first = get(cut, "pizza");
			float[][] p = w.onGl(() -> pieces(italy));
			// a piece and another's place such that no step of the drag passes over its own place
			int a = 0, b = 1;
			search: for (a = 0; a < p.length; ++a)
				for (b = 0; b < p.length; ++b) {
					if (a == b) continue;
					boolean clear = true;
					// Step k of ten puts the piece k tenths of the way to place b. The pair is
					// clear if, at every step, it stays at least a fifth of its width or height
					// from its own place centre; a width of 100 needs 20 px in x.
					for (int k = 1; k <= 10; ++k)
						clear &= Math.abs(p[a][0] + (p[b][2] - p[a][0]) * k / 10 - p[a][2]) >= p[a][4] / 5
								|| Math.abs(p[a][1] + (p[b][3] - p[a][1]) * k / 10 - p[a][3]) >= p[a][5] / 5;
					if (clear) break search;
				}
			w.drag(p[a][0], p[a][1], p[b][2], p[b][3], 10);
			float[][] moved = w.onGl(() -> pieces(italy));
			// A piece dropped on another place stays unplaced. The asserts expect it to be the
			// last row, within 3 px of where it was released.
			assertEquals("a piece dropped on another's place stays unplaced", p.length, moved.length);
			assertEquals(p[b][2], moved[p.length - 1][0], 3);
			assertEquals(p[b][3], moved[p.length - 1][1], 3);
			assertEquals(0, (int) get(cut, "number_of_pizza"));
			// Dragging every row, including the one left on a wrong place, completes the first
			// pizza. completed stays false before each drag.
			for (float[] piece : moved) {
				assertFalse(cut.completed());
				w.drag(piece[0], piece[1], piece[2], piece[3], 10);
			}
			assertEquals(1, (int) get(cut, "number_of_pizza"));
			// After number_of_pizza rises, the stage swaps in the next pizza object, and completed
			// is false again for it.
			w.waitUntil(() -> get(cut, "pizza") != first, 30000);
			assertFalse(cut.completed());
		});
	}
}
