/*
 * Plays the Latin set as a finger would. Every drag rises to y 1100, crosses, and comes down onto
 * its target. Desert's state field gates each stage, taking the values 5, 10, 20, 60 and 80 in
 * turn, and waitState polls it on the render thread. put can try a wrong place first, checking
 * that the item returns, and then drops it on the right place. The last glass's result shows
 * whether the finish timer had started. Each test sets the shared fields w and desert before any
 * helper runs.
 */
package garlato.playandlearn.littletraveller.LatinSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import java.util.concurrent.Callable;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;

/**
 * Plays the Latin set in the window: the cacti into their pots, the accessories onto the cacti, the
 * fruit into the glasses, the glasses into the cacti's hands, then back to the front panel.
 */
public class LatinTest {

	private GameWindow w;
	private Desert desert;

	private static <T> T get(Object o, String name) throws Exception {
		return GameWindow.get(o, name);
	}

	/**
	 * Reads the desert field on the render thread, like the other helpers below.
	 */
	private <T> T gl(String name) throws Exception {
		return w.onGl(() -> get(desert, name));
	}

	/**
	 * Returns a copy, so later moves of the game object do not change what the test holds.
	 */
	private Rectangle rect(Object o, String name) throws Exception {
		return w.onGl(() -> new Rectangle(get(o, name)));
	}

	private boolean departed(Object o) throws Exception {
		return w.onGl(() -> get(o, "departure"));
	}

	private static Vector2 center(Rectangle r) {
		return r.getCenter(new Vector2());
	}

	private void waitState(int state) throws Exception {
		// Uses >= rather than ==, so the wait also passes if the state has already moved past.
		w.waitUntil(() -> this.<Integer>gl("state") >= state, 60000);
	}

	/** Taps the Latin stamp (world 521,81, 300x300) and waits for the set's first frame. */
	private void openFromStamp() throws Exception {
		w.frontPanel();
		// This is the stamp centre: 521+150 and 81+150.
		w.tap(671, 231);
		// Also waits for desert, since the helpers read it.
		w.waitUntil(() -> w.screen() instanceof Latin && get(w.screen(), "desert") != null, 60000);
		desert = get(w.screen(), "desert");
	}

	/**
	 * Holds what is under the centre of r and moves it, high over the scene, so that centre lands on to; returns whether
	 * seen held right after any of the moves, where the game's real-time blocks (the wrong sound's 2 s, the finish's 4 s)
	 * start.
	 */
	private boolean hold(Rectangle r, Vector2 to, Callable<Boolean> seen) throws Exception {
		Vector2 at = center(r);
		boolean was = false;
		w.down(at.x, at.y, 0);
		w.frames(2);
		// Three legs of four steps each: up to y 1100, across to the target x, then down to the
		// target. From 300,400 the first step goes to 300,575.
		for (Vector2 next : new Vector2[] { new Vector2(at.x, 1100), new Vector2(to.x, 1100), to }) {
			for (int i = 1; i <= 4; ++i)
				was |= w.move(at.x + (next.x - at.x) * i / 4, at.y + (next.y - at.y) * i / 4, 0, seen);
			at = next;
		}
		return was;
	}

	private void release(Vector2 at) throws Exception {
		w.up(at.x, at.y, 0);
		w.frames(3);
	}

	/**
	 * Puts item (whose hit area is r) at right; with wrong given, first holds it at wrong: it stays
	 * unplaced, the wrong sound plays only when wrongSound, and on release it goes back. Returns
	 * whether, while it was put, the finish began and waits (finish_timer runs, not finished yet).
	 */
	private boolean put(Object item, Rectangle r, Vector2 right, Vector2 wrong, boolean wrongSound) throws Exception {
		if (wrong != null) {
			// Waits for forbid_wrong_sound to clear, so this wrong hold can set it anew.
			w.waitUntil(() -> gl("forbid_wrong_sound") == null, 10000);
			// the wrong sound's 2 s block is seen where it starts
			assertEquals(wrongSound, hold(r, wrong, () -> get(desert, "forbid_wrong_sound") != null));
			assertFalse(departed(item));
			release(wrong);
			// A Stakan is checked by its glass's rect, which is what the caller passes as r.
			Rectangle back = item instanceof Stakan ? rect(((Stakan) item).glass, "rect") : rect(item, "rect");
			assertEquals(r.x, back.x, 0.5f);
			assertEquals(r.y, back.y, 0.5f);
		}
		// The right drop; seen checks whether finish_timer started while finished is still false.
		boolean finishing = hold(r, right, () -> get(desert, "finish_timer") != null && !desert.finished);
		release(right);
		assertTrue(departed(item));
		return finishing;
	}

	/** Plays from the first frame to the end; with wrongFirst each stage is first tried wrongly. */
	private void playToEnd(boolean wrongFirst) throws Exception {
		waitState(5);
		for (String name : new String[] { "big_body", "small_body" }) {
			Object body = gl(name);
			Rectangle r = rect(body, "rect");
			// the body's drop area is its bottom quarter: its centre goes 3/8 of the height above the pot's
			float up = r.height * 0.375f;
			assertEquals(5, (int) gl("state"));
			// wrongSound is true only for big_body.
			put(body, r, center(rect(body, "dest_overlap_rect")).add(0, up),
					wrongFirst ? center(rect(body, "wrong_dest_overlap_rect")).add(0, up) : null, name.startsWith("big"));
		}
		assertEquals(10, (int) gl("state"));
		for (int n = 0; n < 4; ++n) {
			waitState(20);
			Object thing = gl("active");
			for (String size : new String[] { "big", "small" }) {
				Object item = get(thing, size);
				// The wrong tries are made only for the first of the four things.
				put(item, rect(item, "rect"), center(rect(item, "owner_overlap_rect")),
						wrongFirst && n == 0 ? center(rect(item, "wrong_owner_overlap_rect")) : null, size.equals("big"));
			}
		}
		assertTrue(this.<Array<?>>gl("things").isEmpty());
		waitState(60);
		Stakan big = gl("big_stakan"), small = gl("small_stakan");
		// Seven rounds of one fruit per glass fill both glasses, as filled_flag then shows.
		for (int round = 0; round < 7; ++round) {
			assertEquals(60, (int) gl("state"));
			for (Stakan glass : new Stakan[] { big, small }) {
				Stakan.Dragable fruit = glass.active;
				put(fruit, rect(fruit, "rect"), center(fruit.owner_overlap_rect),
						wrongFirst && round == 0 ? center(fruit.wrong_owner_overlap_rect) : null, true);
			}
		}
		assertTrue(big.filled_flag && small.filled_flag);
		waitState(80);
		boolean finishing = false;
		for (Stakan glass : new Stakan[] { big, small }) {
			assertNull(gl("finish_timer"));
			Rectangle r = rect(glass.glass, "rect");
			// Lifts the drop point by half the glass height minus half the overlap height. Heights
			// 200 and 40 give 80.
			float up = r.height / 2 - glass.overlap_rect.height / 2;
			// Only the second glass's result is kept.
			finishing = put(glass, r, new Vector2(glass.dest_point).add(0, up),
					wrongFirst ? new Vector2(glass.wrong_dest_point).add(0, up) : null, glass == big);
		}
		// the finish's 4 s timer is seen where the second glass lands
		assertTrue("both glasses in hand start the finish, which waits", finishing);
		w.waitUntil(() -> w.screen() instanceof FrontPanel, 60000);
		assertTrue(desert.finished);
		assertSame(w.game.items_references.front_panel, w.screen());
		w.frontPanel();
		// The front panel's music must be playing again.
		assertTrue(w.onGl(() -> GameWindow.<Music>get(w.game.getScreen(), "background_music").isPlaying()));
		// nothing was recorded by the game's error handler (Latin's dispose records what it catches)
		assertEquals("", w.onGl(() -> Gdx.app.getPreferences("BabyGame").getString("errors", "")));
	}

	@Test
	public void playsFromItsStampToItsEndAndBackToTheFrontPanel() throws Throwable {
		GameWindow.play(w -> {
			this.w = w;
			openFromStamp();
			playToEnd(false);
			// The latin entry in items_references is cleared once the set ends.
			assertNull(w.game.items_references.latin);
		});
	}

	@Test
	public void backHomeMidwayThenOpensAfreshAndPlaysToItsEnd() throws Throwable {
		GameWindow.play(w -> {
			this.w = w;
			openFromStamp();
			Latin first = (Latin) w.screen();
			waitState(5);
			Object body = gl("big_body");
			put(body, rect(body, "rect"), center(rect(body, "dest_overlap_rect")).add(0, rect(body, "rect").height * 0.375f), null, false);
			// The tap at 60,1130 takes the set home midway. flag_end must then be set and desert
			// cleared.
			w.tap(60, 1130);
			w.frontPanel();
			assertTrue(first.flag_end);
			assertNull(get(first, "desert"));
			assertNull(w.game.items_references.latin);
			openFromStamp();
			assertNotSame(first, w.screen());
			// A fresh set starts at state 0.
			assertEquals(0, (int) gl("state"));
			playToEnd(false);
		});
	}

	@Test
	public void wrongPlacesRefuseAndReturnRightOnesStayAndBothGlassesInHandFinish() throws Throwable {
		GameWindow.play(w -> {
			this.w = w;
			Latin latin = w.open(g -> g.items_references.latin = new Latin(g));
			w.waitUntil(() -> get(latin, "desert") != null, 30000);
			desert = get(latin, "desert");
			playToEnd(true);
		});
	}
}
