/*
 * Plays the England set through GameWindow, from the boys' bus stations to the wheel and back to
 * the front panel. `open` builds the set in place of the front panel, `collectBoys` drags the
 * three groups onto their bus seats, and `driveWheel` docks each handed-out object in its cabin.
 * The collecting stage must end, dropping England's collect_boys reference, before the wheel is
 * driven. Private game fields are read by reflection through GameWindow.get, and moving positions
 * are read on the render thread, because they change every frame.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import static org.junit.Assert.*;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.Test;

import garlato.playandlearn.littletraveller.FrontPanel;
import garlato.playandlearn.littletraveller.GameWindow;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;

public class EnglandTest {

	static England open(GameWindow w) throws Exception {
		// The factory stores the new England in items_references before GameWindow.open sets it as
		// the screen, so backOnFrontPanel can later check that the reference was dropped.
		return w.open(g -> g.items_references.england = new England(g));
	}

	static int state(Object stage) throws Exception {
		// The tests act only when this value is 0, 1 or 3.
		return GameWindow.<Integer>get(stage, "state");
	}

	static DraggedObject boy(Object collect, String group, int index) throws Exception {
		// Reads the named group field of the stage, then that group's "boys" array; an index past
		// the array's end throws.
		return (DraggedObject) GameWindow.<Object[]>get(GameWindow.get(collect, group), "boys")[index];
	}

	/** Drags a group by one of its boys to a point on the bus. */
	static void board(GameWindow w, CollectBoys collect, String group, int index, Vector2 to) throws Exception {
		// The rectangle is copied on the render thread, so the drag starts from a position read in
		// one frame.
		Rectangle r = w.onGl(() -> new Rectangle(boy(collect, group, index).rect));
		// Starts at the boy's centre and lifts at the target after 20 moves of one frame each.
		w.drag(r.x + r.width / 2, r.y + r.height / 2, to.x, to.y, 20);
	}

	/** The stations: the triplet at the first, the duplet and the single at the next. */
	static void collectBoys(GameWindow w, England england) throws Exception {
		CollectBoys collect = GameWindow.get(england, "collect_boys");
		// The triplet is boarded only at state 1; the third test shows that a drag at state 0 is
		// ignored.
		w.waitUntil(() -> state(collect) == 1, 60000);
		board(w, collect, "triplet", 1, collect.bus.triple_center);
		// The duplet and the single are boarded only once the stage reaches state 3.
		w.waitUntil(() -> state(collect) == 3, 60000);
		board(w, collect, "duplet", 0, collect.bus.double_center);
		board(w, collect, "single", 0, collect.bus.single_center);
		w.waitUntil(() -> GameWindow.get(england, "collect_boys") == null, 60000);
	}

	static Wheel.u_object cabin(Wheel wheel, int key) throws Exception {
		// Returns null when no cabin in "wheel_cabins" has the key.
		for (Wheel.u_object cabin : GameWindow.<Wheel.u_object[]>get(GameWindow.get(wheel, "koleso"), "wheel_cabins"))
			if (cabin.pair_key == key)
				return cabin;
		return null;
	}

	/**
	 * Drags an object (a boy jumps between frames, the cabins turn) towards the turning cabin of
	 * the given key until it docks or the steps run out: each touch is placed in the frame its
	 * target is read.
	 */
	static void toCabin(GameWindow w, Wheel wheel, Wheel.u_object o, int key) throws Exception {
		Vector2 from = w.onGl(() -> {
			// The press is sent in the same render pass that reads the centre, so it lands where
			// the object is at that moment.
			Vector2 c = o.rect.getCenter(new Vector2());
			w.down(c.x, c.y, 0);
			return c;
		});
		// Two frames let the game take the press before the first move.
		w.frames(2);
		// At most 40 moves; the loop stops as soon as the object is marked as departing.
		for (int i = 1; i <= 40 && !w.onGl(() -> o.departure); ++i) {
			// The fraction grows by 1/20 a step: step 5 puts the finger a quarter of the way, and
			// from step 20 on it sits on the cabin's centre, following the turning cabin.
			float f = Math.min(1f, i / 20f);
			w.onGl(() -> {
				// The cabin's centre is read in the same pass that sends the move, because the
				// cabin moves between frames.
				Vector2 c = cabin(wheel, key).rect.getCenter(new Vector2());
				w.move(from.x + (c.x - from.x) * f, from.y + (c.y - from.y) * f, 0);
				return null;
			});
		}
		w.up(from.x, from.y, 0);
		// Three frames let the game handle the release before the caller checks the object.
		w.frames(3);
	}

	/**
	 * A cabin other than the object's own whose straight drag keeps clear of its own cabin, once
	 * the wheel has turned so that one does: where the wheel stands when the pair is handed out
	 * depends on the machine's speed.
	 */
	static int wrongCabin(GameWindow w, Wheel wheel, Wheel.u_object o) throws Exception {
		int[] clear = { 0 };
		w.waitUntil(() -> {
			Rectangle own = new Rectangle(cabin(wheel, o.pair_key).rect);
			// Widens the own cabin by half the object's size on every side, so a centre path that
			// stays outside it keeps the whole object off that cabin.
			own.set(own.x - o.rect.width / 2, own.y - o.rect.height / 2, own.width + o.rect.width, own.height + o.rect.height);
			Vector2 from = o.rect.getCenter(new Vector2());
			// Tries keys from the one after the own key round to the one before it, wrapping after
			// 6: own key 4 tries 5, 6, 1, 2, 3.
			search: for (int key = o.pair_key % 6 + 1; key != o.pair_key; key = key % 6 + 1) {
				Vector2 to = cabin(wheel, key).rect.getCenter(new Vector2());
				// Samples 21 evenly spaced points from the object's centre to the candidate's
				// centre; any point inside the widened cabin rejects the candidate.
				for (int i = 0; i <= 20; ++i)
					if (own.contains(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20))
						continue search;
				clear[0] = key;
				return true;
			}
			// No candidate yet: waitUntil tries again on a later frame as the wheel turns, and
			// fails after 40 seconds.
			return false;
		}, 40000);
		// Reached only after a candidate is found, so the key is between 1 and 6 and differs from
		// the own key.
		return clear[0];
	}

	/** Objects handed out and waiting to be dragged (none flying to a cabin). */
	static Array<Wheel.u_object> waiting(GameWindow w, Wheel wheel) throws Exception {
		return w.onGl(() -> {
			Array<Wheel.u_object> ret = new Array<>();
			Array<Wheel.u_object> active = GameWindow.get(wheel, "active_objects");
			// While rolling_obj is set, the list stays empty, so no drag starts while an object is
			// flying.
			if (GameWindow.get(wheel, "rolling_obj") == null && active != null)
				for (Wheel.u_object o : active)
					if (!o.departure) ret.add(o);
			return ret;
		});
	}

	/** The wheel: three pairs of boys, two threes of balloons, two of candies, each to its cabin. */
	static void driveWheel(GameWindow w, England england) throws Exception {
		Wheel wheel = GameWindow.get(england, "wheel");
		// Seven handouts, as listed above: three pairs of boys, then two threes of balloons and
		// two of candies.
		for (int round = 0; round < 7; ++round) {
			w.waitUntil(() -> waiting(w, wheel).size > 0, 60000);
			for (Wheel.u_object o : waiting(w, wheel)) {
				// Each object goes to the cabin matching its own pair key.
				toCabin(w, wheel, o, o.pair_key);
				assertTrue(o.departure);
				// The next object is dragged only after this one's flight has ended.
				w.waitUntil(() -> GameWindow.get(wheel, "rolling_obj") == null, 30000);
			}
		}
	}

	static void backOnFrontPanel(GameWindow w) throws Exception {
		w.waitUntil(() -> w.game.getScreen() instanceof FrontPanel, 60000);
		assertSame(w.game.items_references.front_panel, w.frontPanel());
		// The set must have dropped its own reference on the way home.
		assertNull(w.game.items_references.england);
	}

	@Test
	public void playsCollectingBoysThenTheWheelToTheEndAndBackHome() throws Throwable {
		GameWindow.play(w -> {
			England england = open(w);
			collectBoys(w, england);
			driveWheel(w, england);
			backOnFrontPanel(w);
		});
	}

	@Test
	public void backHomeMidwayStopsTheBusThenTheSetStartsAfreshAndPlaysToTheEnd() throws Throwable {
		GameWindow.play(w -> {
			England first = open(w);
			CollectBoys collect = GameWindow.get(first, "collect_boys");
			w.waitUntil(() -> state(collect) == 1, 60000);
			board(w, collect, "triplet", 1, collect.bus.triple_center);
			Music driving = GameWindow.get(first, "driving");
			// The tap at 70, 1130 comes only once the set's driving music is playing.
			w.waitUntil(() -> driving.isPlaying(), 30000);
			w.tap(70, 1130);
			backOnFrontPanel(w);
			// Leaving the set must stop that music.
			assertFalse(driving.isPlaying());
			England again = open(w);
			assertNotSame(first, again);
			CollectBoys fresh = GameWindow.get(again, "collect_boys");
			// The new set's collecting stage starts again at state 0, with the boy who boarded the
			// first bus touchable again.
			assertEquals(0, state(fresh));
			assertTrue(boy(fresh, "triplet", 1).touchable);
			collectBoys(w, again);
			driveWheel(w, again);
			backOnFrontPanel(w);
		});
	}

	@Test
	public void boysBoardOnlyAtTheirSeatsAndDockOnlyInTheirOwnCabins() throws Throwable {
		GameWindow.play(w -> {
			England england = open(w);
			CollectBoys collect = GameWindow.get(england, "collect_boys");
			DraggedObject middle = boy(collect, "triplet", 1);
			// The boy's spot before any drag; each refused drag must bring him back to exactly
			// this point.
			Vector2 station = new Vector2(middle.rect.x, middle.rect.y);
			board(w, collect, "triplet", 1, collect.bus.triple_center);
			// The drag at state 0 changes nothing: the state is still 0 and the boy is back at his
			// spot.
			assertEquals("the bus is still arriving", 0, state(collect));
			assertEquals(station, new Vector2(middle.rect.x, middle.rect.y));
			w.waitUntil(() -> state(collect) == 1, 60000);
			// A drop away from the seat is refused, and the triplet stays unfinished.
			board(w, collect, "triplet", 1, new Vector2(900, 700));
			assertEquals(station, new Vector2(middle.rect.x, middle.rect.y));
			assertFalse(GameWindow.<Boolean>get(GameWindow.get(collect, "triplet"), "finished"));
			board(w, collect, "triplet", 1, collect.bus.triple_center);
			// All three boys of the triplet board together.
			assertEquals(3, collect.bus.boys.size);
			assertFalse(middle.touchable);
			w.waitUntil(() -> state(collect) == 3, 60000);
			// The single dropped on the double seat is refused.
			board(w, collect, "single", 0, collect.bus.double_center);
			assertFalse(GameWindow.<Boolean>get(GameWindow.get(collect, "single"), "finished"));
			board(w, collect, "duplet", 0, collect.bus.double_center);
			// Two more boys join the three already aboard.
			assertEquals(5, collect.bus.boys.size);
			// Sixty frames with only five boys aboard; the stage must stay at state 3.
			w.frames(60);
			assertEquals("departs only with all three groups", 3, state(collect));
			board(w, collect, "single", 0, collect.bus.single_center);
			w.waitUntil(() -> GameWindow.get(england, "collect_boys") == null, 60000);

			Wheel wheel = GameWindow.get(england, "wheel");
			Array<Wheel.u_object> passengers = GameWindow.get(GameWindow.get(wheel.bus, "passengers"), "boys");
			int keys = 0;
			for (Wheel.u_object p : passengers)
				keys |= 1 << p.pair_key;
			assertEquals("all six boys handed over", 0b1111110, keys);
			// The first handout is a pair.
			w.waitUntil(() -> waiting(w, wheel).size == 2, 60000);
			Array<Wheel.u_object> pair = waiting(w, wheel);
			Wheel.u_object first = pair.get(0), second = pair.get(1);
			// The first object is dropped on another cabin, chosen so the drag does not cross its
			// own cabin.
			toCabin(w, wheel, first, wrongCabin(w, wheel, first));
			w.run(() -> {
				assertFalse(first.departure);
				assertTrue(first.touchable && !first.catched);
				// The refused object springs back near its start point, within 50 in x and 100 in
				// y.
				assertEquals(first.init_point.x, first.rect.x, 50);
				assertEquals(first.init_point.y, first.rect.y, 100);
			});
			toCabin(w, wheel, first, first.pair_key);
			w.waitUntil(() -> first.in_cabin, 30000);
			assertTrue(cabin(wheel, first.pair_key).docked.contains(first, true));
			// While the second object of the pair waits, no new objects are handed out.
			assertEquals("the next pair waits for this one", 1, waiting(w, wheel).size);
			toCabin(w, wheel, second, second.pair_key);
			w.waitUntil(() -> waiting(w, wheel).size == 2, 60000);
			// Two objects wait again, and the second is not among them: it docked and the next
			// pair came.
			assertFalse(waiting(w, wheel).contains(second, true));
		});
	}
}
