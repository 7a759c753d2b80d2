/*
 * Plays the China set in a test window, with the wheel's private fields read through
 * GameWindow.get. Each animal is first tapped so it rolls in, then rubbed until coloured, and then
 * rolls back. Once all twelve are coloured the wheel switches to bingo, where left halves are
 * swiped round until they match the right half. The helpers chain: colour waits for START,
 * tapAnimal starts the roll, and rub waits for DRAWING and rubs until the stage changes. The tests
 * cover the full game, leaving midway, the freeing of textures, and the rules for rolling and
 * rubbing.
 */
package garlato.playandlearn.littletraveller.ChinaSet;

import static garlato.playandlearn.littletraveller.GameWindow.get;
import static org.junit.Assert.*;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;

public class ChinaTest {

	/**
	 * The wheel's stage numbers as the test compares them; they must match the values the wheel
	 * keeps in its stage field.
	 */
	private static final int START = 10, ROLLING = 20, DRAWING = 40, BINGO_START = 70;

	private static China open(GameWindow w) throws Exception {
		China china = w.open(g -> g.items_references.china = new China(g));
		// A new set has no wheel until it has built one, so opening waits up to 30 seconds for it.
		w.waitUntil(() -> get(china, "wheel") != null, 30000);
		return china;
	}

	private static int stage(Object wheel) throws Exception {
		return get(wheel, "stage");
	}

	private static Object animal(Object wheel, int index) throws Exception {
		return GameWindow.<Array<?>>get(wheel, "animals").get(index);
	}

	/** Taps the animal where the wheel has carried it, found and touched down in the same frame: the wheel turns every frame. */
	private static void tapAnimal(GameWindow w, Object wheel, int index) throws Exception {
		w.tapWhen(() -> {
			Vector2 at = get(animal(wheel, index), "sprite_center");
			return new float[] { at.x, at.y };
		}, 30000);
	}

	/** Rubs the zoomed animal row by row from the given height up, until it is coloured or the rows end. */
	private static void rub(GameWindow w, Object wheel, float from, float rowStep) throws Exception {
		// The wheel must have zoomed the animal in before rubbing can start.
		w.waitUntil(() -> stage(wheel) == DRAWING, 30000);
		Rectangle r = new Rectangle(get(get(wheel, "drawed"), "draw_rect"));
		// The finger goes down at the bottom-left corner of draw_rect, stays down for all rows,
		// and is lifted at the same corner.
		w.down(r.x, r.y, 0);
		int row = 0;
		// The rows start from above the bottom edge and climb by rowStep, sweeping in 50-pixel
		// steps and turning at each end. Both loops stop as soon as the stage leaves DRAWING,
		// which is how a finished colouring ends the rubbing. For example, from 30 and step 80 on
		// a 400-high rectangle, the rows lie at 30, 110, 190, 270 and 350.
		for (float y = r.y + from; y < r.y + r.height && stage(wheel) == DRAWING; y += rowStep, ++row)
			for (float i = 0; i <= r.width && stage(wheel) == DRAWING; i += 50)
				w.move(row % 2 == 0 ? r.x + i : r.x + r.width - i, y, 0);
		w.up(r.x, r.y, 0);
		w.frames(3);
	}

	/** Colours one animal: tap it, rub it, and wait until it has rolled back to its place. */
	private static void colour(GameWindow w, Object wheel, int index) throws Exception {
		w.waitUntil(() -> stage(wheel) == START, 30000);
		tapAnimal(w, wheel, index);
		rub(w, wheel, 30, 80);
		// Done only when the wheel is back at START and the animal reports completed.
		w.waitUntil(() -> stage(wheel) == START && GameWindow.<Boolean>get(animal(wheel, index), "completed"), 30000);
	}

	private static String name(Object bingo, String side) throws Exception {
		// The name field is read as a plain Object, so its text comes from toString.
		return GameWindow.<Object>get(get(bingo, side), "name").toString();
	}

	/** A finger swipe along the left column of the bingo board: up for a positive length. */
	private static void swipeLeft(GameWindow w, float length) throws Exception {
		// Centred on (760, 600) over 7 steps: a length of 140 runs from y 530 to 670, and a
		// negative length runs the other way.
		w.drag(760, 600 - length / 2, 760, 600 + length / 2, 7);
	}

	/**
	 * Whether the halves shown have matched, from what stays of it: a match starts its join at once (dead_time, 1 s real
	 * time), which goes on by itself to the joining, the roll onto the wheel (on_wheel grows past placed) and the next pair.
	 */
	private static boolean matched(Object wheel, Object bingo, int placed) throws Exception {
		return stage(wheel) != BINGO_START || GameWindow.<Array<?>>get(bingo, "on_wheel").size > placed
				|| name(bingo, "active_left").equals(name(bingo, "active_right"));
	}

	/** Swipes the left column the shorter way towards the half that matches the right one. */
	private static void swipeTowardsMatch(GameWindow w, Object bingo) throws Exception {
		Array<?> left = get(bingo, "left_side");
		// Finds the index of the left half whose name equals the right half shown.
		int target = 0;
		while (!GameWindow.<String>get(left.get(target), "name").equals(name(bingo, "active_right")))
			++target;
		// The number of steps forward from ring_index_left to the target, wrapped round the ring.
		// For example, with 12 halves, index 10 and target 2, this gives (2 - 10 + 12) % 12 = 4; 4
		// is at most 6, so the swipe is downward.
		int down = (target - GameWindow.<Integer>get(bingo, "ring_index_left") + left.size) % left.size;
		swipeLeft(w, down <= left.size / 2 ? -140 : 140);
	}

	@Test
	public void colouringAllTwelveAnimalsThenMatchingTheHalvesEndsTheSetOnTheFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			China china = open(w);
			Object wheel = get(china, "wheel");
			for (int i = 0; i < 12; ++i)
				colour(w, wheel, i);
			w.waitUntil(() -> stage(wheel) == BINGO_START, 30000);
			Object bingo = get(wheel, "bingo");
			Array<?> onWheel = get(bingo, "on_wheel");
			// Only eleven pairs are matched by hand; the twelfth joins by itself.
			for (int pair = 0; pair < 11; ++pair) {
				// A swipe may start only when no turn animation (chi), no join (dead_time) and no
				// roll (before_rolling) is running.
				w.waitUntil(() -> stage(wheel) == BINGO_START && get(bingo, "chi") == null && get(bingo, "dead_time") == null
						&& get(bingo, "before_rolling") == null, 30000);
				if (pair == 0) {
					String left = name(bingo, "active_left");
					// A 40-unit swipe is too short to turn the column or start a turn animation.
					swipeLeft(w, 40);
					assertEquals("a short swipe turns nothing", left, name(bingo, "active_left"));
					assertNull(get(bingo, "chi"));
				}
				// The loop counter is copied into an effectively final variable so the lambdas can
				// use it.
				int done = pair;
				// read on the render thread, once no change runs: a late look still finds the match by what it started
				for (int swipes = 0; !w.onGl(() -> matched(wheel, bingo, done)); ++swipes) {
					// Seven swipes are more than the shorter way round can need, so reaching the
					// limit fails the test.
					assertTrue(swipes < 7);
					assertNull("halves that differ start no match", get(bingo, "dead_time"));
					swipeTowardsMatch(w, bingo);
					w.waitUntil(() -> get(bingo, "chi") == null, 10000);
				}
				assertTrue("matching halves join", w.onGl(() -> get(bingo, "dead_time") != null || stage(wheel) != BINGO_START
						|| onWheel.size > done));
				int placed = pair + 1;
				// The pair is complete once it has rolled onto the wheel and on_wheel has grown to
				// one more than before.
				w.waitUntil(() -> onWheel.size == placed, 30000);
			}
			w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 90000);
			assertEquals("the last pair joins by itself", 12, onWheel.size);
			assertTrue(GameWindow.<Boolean>get(wheel, "flag_dispose"));
			w.frontPanel();
			assertNull(w.game.items_references.china);
		});
	}

	@Test
	public void backHomeWhileColouringReturnsToTheFrontPanelAndTheSetOpensAgainAfresh() throws Throwable {
		GameWindow.play(w -> {
			China first = open(w);
			Object wheel = get(first, "wheel");
			colour(w, wheel, 0);
			tapAnimal(w, wheel, 1);
			// Starting 250 above the bottom with a step of 1000 gives a single row, which colours
			// the animal only in part.
			rub(w, wheel, 250, 1000);
			// The stage is read on the render thread, so the game cannot move it on between the
			// rub and the check.
			assertEquals(DRAWING, (int) w.onGl(() -> stage(wheel)));
			w.tap(70, 1130);
			FrontPanel panel = w.frontPanel();
			assertSame(panel, w.screen());
			// Going home sets flag_dispose on the old wheel, and the set reference is cleared.
			assertTrue(GameWindow.<Boolean>get(wheel, "flag_dispose"));
			assertNull(w.game.items_references.china);

			China again = open(w);
			assertNotSame(first, again);
			Object fresh = get(again, "wheel");
			assertEquals(START, stage(fresh));
			// The fresh wheel starts with nothing finished.
			assertEquals(0, (int) GameWindow.<Integer>get(fresh, "finished"));
			// the game's arrays are walked on the render thread: their iterators are shared with the game's own loops
			w.onGl(() -> {
				for (Object animal : GameWindow.<Array<?>>get(fresh, "animals"))
					assertFalse(GameWindow.<Boolean>get(animal, "inactive"));
				return null;
			});
			colour(w, fresh, 0);
			assertEquals(1, (int) GameWindow.<Integer>get(fresh, "finished"));
		});
	}

	@Test
	public void backHomeFreesTheTexturesOfAllTwelveAnimals() throws Throwable {
		GameWindow.play(w -> {
			Object wheel = get(open(w), "wheel");
			// The textures are collected on the render thread before going home, so the test still
			// holds them after the set is freed.
			Array<Texture> textures = w.onGl(() -> {
				Array<Texture> t = new Array<>();
				for (Object animal : GameWindow.<Array<?>>get(wheel, "animals"))
					t.add(get(animal, "texture"));
				return t;
			});
			w.tap(70, 1130);
			w.frontPanel();
			assertEquals(12, textures.size);
			for (Texture texture : textures)
				assertEquals(0, texture.getTextureObjectHandle());
		});
	}

	@Test
	public void onlyATappedAnimalRollsInOnlyARubOverItColoursItAndFromEightyPercentItIsDone() throws Throwable {
		GameWindow.play(w -> {
			Object wheel = get(open(w), "wheel");
			// A tap at the centre of the world hits no animal, so the stage stays START.
			w.tap(960, 600);
			assertEquals("the empty middle takes no tap", START, stage(wheel));
			tapAnimal(w, wheel, 3);
			assertEquals(ROLLING, stage(wheel));
			assertSame(animal(wheel, 3), get(wheel, "rolling"));
			tapAnimal(w, wheel, 4);
			// A tap on another animal during a roll does not start it docking.
			assertFalse("one animal rolls at a time", GameWindow.<Boolean>get(animal(wheel, 4), "docking"));

			w.waitUntil(() -> stage(wheel) == DRAWING, 30000);
			Object animal = animal(wheel, 3), fullness = get(wheel, "fullness");
			Rectangle r = get(animal, "draw_rect");
			// A tap 60 units left of draw_rect, at mid-height, falls outside the animal.
			w.tap(r.x - 60, r.y + r.height / 2);
			w.frames(10);
			assertTrue("a touch beside it rubs nothing", GameWindow.<Integer>get(fullness, "percent") < 2);
			rub(w, wheel, r.height / 2, 1000);
			// The check waits until part of the animal is coloured, then 30 more frames so percent
			// settles before it is read.
			w.waitUntil(() -> GameWindow.<Integer>get(fullness, "percent") > 10, 10000);
			w.frames(30);
			int percent = get(fullness, "percent");
			assertTrue(percent < 80);
			assertEquals("part rubbed, it stays", DRAWING, stage(wheel));
			Array<?> segments = get(get(wheel, "indicator"), "elements");
			// The indicator lights its first segment while segment 95 stays dark, showing the fill
			// is only partial.
			assertTrue(GameWindow.<Boolean>get(segments.get(0), "to_draw"));
			assertFalse(GameWindow.<Boolean>get(segments.get(95), "to_draw"));

			// A full rub from 30 with a step of 80 reaches the finishing percentage, and the
			// animal rolls back.
			rub(w, wheel, 30, 80);
			w.waitUntil(() -> stage(wheel) == START, 30000);
			assertTrue(GameWindow.<Boolean>get(animal, "inactive"));
			assertEquals(1, (int) GameWindow.<Integer>get(wheel, "finished"));
			// A null st means the lamp runs no timer; it stays lit.
			assertNull("its lamp stays lit", get(GameWindow.<Array<?>>get(wheel, "lamps").get(3), "st"));
			// bingo_pause stays null while only one of the twelve is done.
			assertNull("bingo waits for all twelve", get(wheel, "bingo_pause"));
		});
	}
}
