/*
 * Plays the Africa set in a test window through GameWindow, with touches given in world
 * coordinates and game state read through reflection on the render thread. The helpers build on
 * each other: open creates the set, place drags a head, playPhase places both heads and waits for
 * the next pair, and playPeekaboo taps heads until the front panel is back. The tests check the
 * full play-through, leaving midway and opening the set again, wrong and right placement, the idle
 * hint, and the giraffe layout rule.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.concurrent.Callable;

import org.junit.Test;

import garlato.playandlearn.littletraveller.ContainersPerformer;
import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;
import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;
import garlato.playandlearn.littletraveller.miscellaneous.ImageObject;
import garlato.playandlearn.littletraveller.miscellaneous.RingArray;
import garlato.playandlearn.littletraveller.miscellaneous.ScreenParameters;

/**
 * The Africa set as FrontPanel.limpopo() opens it (behind the purchase check): heads dragged onto
 * their bodies pair by pair, drums and masks between pairs, the hint finger, peekaboo, home.
 */
public class AfricaTest {

	static Africa open(GameWindow w) throws Exception {
		// The function runs inside the game and stores the new set in items_references.africa;
		// three frames pass before the test reads it.
		Africa africa = w.open(g -> g.items_references.africa = new Africa(g));
		w.frames(3);
		return africa;
	}

	/** Reads a private field on the render thread, as the game sees it between frames. */
	static <T> T field(GameWindow w, Object o, String name) throws Exception {
		return w.onGl(() -> GameWindow.<T>get(o, name));
	}

	static Array<AnimalHead> heads(GameWindow w, Africa africa) throws Exception {
		// Copies the heads on the render thread, so the test's loops never walk the game's own
		// Array while the game changes it between frames.
		return w.onGl(() -> new Array<AnimalHead>(GameWindow.<Array<AnimalHead>>get(africa, "heads")));
	}

	static float cx(Rectangle r) {
		// The centre of a rectangle, for example x 100 and width 200 gives 200.
		return r.x + r.width / 2;
	}

	static float cy(Rectangle r) {
		return r.y + r.height / 2;
	}

	/** Drags a head by its centre onto the centre of a rectangle and lets go. */
	static void place(GameWindow w, AnimalHead head, Rectangle to) throws Exception {
		w.drag(cx(head.rect), cy(head.rect), cx(to), cy(to), 12);
	}

	/**
	 * As place, and returns what the call reads on the render thread right after the frame in
	 * which the head is taken (null if it is not), before the game's real-time gates (the drums)
	 * move it on.
	 */
	static <T> T place(GameWindow w, AnimalHead head, Rectangle to, Callable<T> then) throws Exception {
		// The condition is the head's departure flag, so the read happens in the first frame in
		// which the head sits on its body.
		return w.drag(cx(head.rect), cy(head.rect), cx(to), cy(to), 12, () -> head.departure, then);
	}

	/** Places both heads of the phase shown and waits until the next pair or peekaboo is there. */
	static void playPhase(GameWindow w, Africa africa) throws Exception {
		Array<AnimalHead> heads = heads(w, africa);
		// Each phase offers exactly two heads.
		assertEquals(2, heads.size);
		for (AnimalHead head : heads)
			place(w, head, head.dest_rect);
		for (AnimalHead head : heads)
			assertTrue(head.animal, head.departure);
		// The phase is over once CP is gone (the pairs are done and peekaboo follows) or the first
		// head is no longer in heads (a new pair is loaded). The wait gives up after 60 seconds.
		w.waitUntil(() -> w.onGl(() -> GameWindow.get(africa, "CP") == null
				|| !GameWindow.<Array<AnimalHead>>get(africa, "heads").contains(heads.get(0), true)), 60000);
	}

	/** Taps each peeking head once its turn comes, until the set has returned to the front panel. */
	static int playPeekaboo(GameWindow w, Africa africa, Peekaboo peekaboo) throws Exception {
		int taps = 0;
		// The whole peekaboo round has 180 seconds of wall time.
		long end = System.currentTimeMillis() + 180000;
		while (!(w.screen() instanceof FrontPanel)) {
			assertTrue("peekaboo timed out", System.currentTimeMillis() < end);
			Rectangle head = w.onGl(() -> {
				Object animal = GameWindow.get(peekaboo, "active_animal");
				// Nothing is tapped while the set is ending, or while an active animal has not yet
				// reached explosed; the loop waits for the next turn instead.
				if (africa.flag_end || animal != null && !GameWindow.<Boolean>get(animal, "explosed"))
					return null;
				// Takes the first active hider whose head has let_draw set and copies its
				// rectangle, so the tap does not use a rectangle the game goes on moving.
				for (Object hider : GameWindow.<Array<?>>get(GameWindow.get(peekaboo, "hiders"), "actives")) {
					Object peeking = GameWindow.get(hider, "head");
					if (GameWindow.<Boolean>get(peeking, "let_draw"))
						return new Rectangle(GameWindow.<Rectangle>get(peeking, "rectangle"));
				}
				return null;
			});
			if (head == null)
				w.frames(5);
			else {
				w.tap(cx(head), cy(head));
				++taps;
			}
		}
		return taps;
	}

	/** The front panel is back and takes touches: the locked Limpopo stamp opens the parents' keyboard. */
	static void assertFrontPanelWorks(GameWindow w) throws Exception {
		FrontPanel panel = w.frontPanel();
		assertNull(w.game.items_references.africa);
		Array<ImageObject> stamps = field(w, panel, "stamps");
		Rectangle stamp = stamps.get(0).rect;
		w.tap(cx(stamp), cy(stamp));
		// k_b's show flag set after the tap proves the panel handles touches again.
		assertTrue(field(w, field(w, panel, "k_b"), "show"));
	}

	@Test
	public void playsEveryPairThenPeekabooThenReturnsToTheFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			Africa africa = open(w);
			Peekaboo peekaboo = field(w, africa, "peekaboo");
			Array<String> seen = new Array<String>();
			// Three phases of two heads each give six animals; sorting makes the check independent
			// of the order the game picks.
			for (int phase = 0; phase < 3; ++phase) {
				for (AnimalHead head : heads(w, africa))
					seen.add(head.animal);
				playPhase(w, africa);
			}
			seen.sort();
			assertEquals("[croc, giraffe, hippo, lion, monkey, rhino]", seen.toString());
			assertTrue(peekaboo.active);
			// One tap per animal, so exactly six.
			assertEquals(6, playPeekaboo(w, africa, peekaboo));
			assertTrue(africa.flag_end);
			assertFrontPanelWorks(w);
		});
	}

	@Test
	public void backHomeMidwayThenOpenedAgainStartsAfresh() throws Throwable {
		GameWindow.play(w -> {
			Africa first = open(w);
			AnimalHead head = heads(w, first).get(0);
			place(w, head, head.dest_rect);
			assertTrue(head.departure);
			// The tap at (70, 1130) goes home while the first head already sits on its body.
			w.tap(70, 1130);
			assertTrue(first.flag_end);
			assertFrontPanelWorks(w);

			Africa again = open(w);
			assertNotSame(first, again);
			// A fresh set: counter starts at 0 and no head has departed.
			assertEquals(0, (int) field(w, again, "counter"));
			for (AnimalHead fresh : heads(w, again))
				assertFalse(fresh.departure);
			playPhase(w, again);
			// After one phase the counter is 1, and CP is still there because more pairs follow.
			assertEquals(1, (int) field(w, again, "counter"));
			assertNotNull(field(w, again, "CP"));
		});
	}

	@Test
	public void aHeadStaysOnlyOnItsOwnBodyAndBothHeadsPlacedCompleteThePhase() throws Throwable {
		GameWindow.play(w -> {
			Africa africa = open(w);
			ContainersPerformer cp = field(w, africa, "CP");
			Array<AnimalHead> heads = heads(w, africa);
			AnimalHead head = heads.get(0), other = heads.get(1);
			AnimalBody own = cp.get_body(head.animal), wrong = cp.get_body(other.animal);
			Rectangle start = new Rectangle(head.rect);

			// Wrong: over the other animal's body the head is not taken; let go, it goes back.
			w.down(cx(start), cy(start), 0);
			w.frames(2);
			for (int i = 1; i <= 12; ++i) {
				w.move(cx(start) + (cx(wrong.dest_rect) - cx(start)) * i / 12, cy(start), 0);
				w.frames(1);
			}
			for (int i = 1; i <= 12; ++i) {
				w.move(cx(wrong.dest_rect), cy(start) + (cy(wrong.dest_rect) - cy(start)) * i / 12, 0);
				w.frames(1);
			}
			// The head overlaps the wrong body while held, yet it is not taken.
			assertTrue(w.onGl(() -> wrong.overlap(head.overlap_rect)));
			assertFalse(head.departure);
			w.up(cx(wrong.dest_rect), cy(wrong.dest_rect), 0);
			w.frames(3);
			// Let go over the wrong body, the head is back at exactly the rectangle it started
			// from.
			assertEquals(start, head.rect);
			assertFalse(own.completed || wrong.completed);

			// Right: on its own body the head takes its place there; one head does not end the phase.
			place(w, head, own.dest_rect);
			// On its own body the head snaps to the body's dest_rect, within 0.01, and can no
			// longer be touched.
			assertTrue(head.departure && own.completed && !head.touchable);
			assertEquals(own.dest_rect.x, head.rect.x, 0.01f);
			assertEquals(own.dest_rect.y, head.rect.y, 0.01f);
			assertFalse(field(w, africa, "flag_finish_pair"));
			assertEquals(0, (int) field(w, africa, "counter"));

			// The second head completes the phase: drums and masks, then the next pair. The drums
			// end in real time, so they are looked at in the frame the head is taken.
			Object[] drums = place(w, other, wrong.dest_rect,
					() -> new Object[] { GameWindow.get(africa, "flag_finish_pair"), GameWindow.get(africa, "mask_animator") });
			assertNotNull("the second head is taken", drums);
			assertTrue((Boolean) drums[0]);
			assertNotNull(drums[1]);
			assertEquals(1, (int) field(w, africa, "counter"));
			// The masks are over once mask_animator is null. The heads of the next pair are then
			// new objects, none of them departed.
			w.waitUntil(() -> w.onGl(() -> GameWindow.get(africa, "mask_animator") == null), 60000);
			for (AnimalHead next : heads(w, africa))
				assertFalse(next.departure || heads.contains(next, true));
		});
	}

	@Test
	public void theHintFingerComesAfterFiveSecondsIdleAndATouchStopsIt() throws Throwable {
		GameWindow.play(w -> {
			long opened = System.currentTimeMillis();
			Africa africa = open(w);
			Object finger = field(w, africa, "finger");
			w.waitUntil(() -> w.onGl(() -> GameWindow.<Boolean>get(finger, "running")), 60000);
			// The finger must not start before five seconds of idling after the set is opened.
			assertTrue(System.currentTimeMillis() - opened >= 5000);
			AnimalHead head = heads(w, africa).get(0);
			w.down(cx(head.rect), cy(head.rect), 0);
			w.frames(2);
			// A touch down stops the hint within two frames; the following up releases pointer 0,
			// so no touch is left held when the test ends.
			assertFalse(field(w, finger, "running"));
			w.up(cx(head.rect), cy(head.rect), 0);
			w.frames(2);
		});
	}

	@Test
	public void theGiraffeBodyMovesTheOtherHeadAsideUnlessItsOwnHeadIsAboveIt() throws Throwable {
		GameWindow.play(w -> {
			w.frontPanel();
			w.run(() -> {
				Array<AnimalBody> bodies = new Array<AnimalBody>();
				Array<AnimalHead> heads = new Array<AnimalHead>();
				// Builds a ContainersPerformer directly on the render thread with a 1920 by 1200
				// layout and the two animals giraffe and lion.
				ConfigurationsData data = new ConfigurationsData(new ScreenParameters(1920, 1200, 60, 60), 0.3333f, 2, true);
				ContainersPerformer cp = new ContainersPerformer(bodies, heads, data, "africa/");
				RingArray ring = new RingArray(2, Array.with("giraffe", "lion"));
				boolean moved = false, kept = false;
				// The layout is chosen at random, so up to 50 layouts are made until both cases
				// have turned up: a head moved aside, and a first head sitting above its own body.
				for (int i = 0; i < 50 && !(moved && kept); ++i) {
					cp.create_objects(ring, w.game.batch);
					for (int k = 0; k < 2; ++k) {
						AnimalHead head = heads.get(k);
						// Each head is centred in its half of the 1920-wide screen. For example a
						// 400-wide head in column 1 sits at 960 + 280 = 1240, and aside moves it
						// left by 0.07 × 1920 = 134.4.
						float column = k * 960 + (960 - head.rect.width) / 2;
						// A head moves aside only when the first head is not over its own body and
						// the head is not the giraffe.
						boolean aside = !heads.get(0).animal.equals(bodies.get(0).animal) && !head.animal.equals("giraffe");
						assertEquals(column - (aside ? 0.07f * 1920 : 0), head.rect.x, 0.01f);
						// init_rect takes the shifted position too, so a rejected head returns to
						// where it was drawn.
						assertEquals(head.rect.x, head.init_rect.x, 0.01f);
						moved |= aside;
					}
					kept |= heads.get(0).animal.equals(bodies.get(0).animal);
				}
				cp.dispose();
				assertTrue(moved && kept);
			});
		});
	}
}
