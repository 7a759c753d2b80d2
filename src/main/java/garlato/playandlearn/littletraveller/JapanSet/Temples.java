/*
 * Runs a drag-and-match mini-game: three temple sprites roll along Bezier paths into shuffled
 * slots at the bottom of the screen, then three figures appear, each a picture set inside a
 * square, round or hexagon frame, and the player drags each onto the temple whose pair_key equals
 * its own. The owner calls activate once, then prec_calc and draw every frame, touched for each
 * touch and reset to release a held figure; the fields state, completed and tour_index carry
 * progress between these calls. Once all three figures are placed they fade out and the next of
 * three shuffled tours starts, until finished is set. An idle timer launches a hint finger.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Temples 
{
	/**
	 * Shape codes 0 to 2, passed both to Temple and Person constructors and to the DraggedObject
	 * superclass.
	 */
	private class types
	{
		public static final int SQUARE = 0;
		public static final int ROUND = 1;
		public static final int HEXAGON = 2;
	}
	
	/**
	 * Figure kinds; each one fixes a weight and, per tour, which picture is drawn inside the
	 * frame.
	 */
	private class person_types
	{
		public static final int SUMO = 0;
		public static final int SAMURAY = 1;
		public static final int GEISHA = 2;
	}
	
	/**
	 * Only these three values exist; prec_calc moves from TEMPLES_ROLLING to PERSONS_FIRST_GROUP
	 * with state++, and later checks rely on that numeric order.
	 */
	private class states
	{
		public static final int INACTIVE = 0;
		public static final int TEMPLES_ROLLING = 1;
		public static final int PERSONS_FIRST_GROUP = 2;
	}
	
	private Random rand;
	
	/**
	 * setToursSequence shuffles the values FIRST through THIRD.
	 */
	private class tours
	{
		public static final int FIRST = 1;
		public static final int SECOND = 2;
		public static final int THIRD = 3;
		public static final int FINISH = 4;
	}
	
	class Person extends DraggedObject
	{
		private Dragging drag;
		protected int geom_type;
		protected float weight;
		
		/**
		 * The picture depends on the enclosing tour field, so tour must already hold the current
		 * round when a figure is built; weights are 18, 8 and 4 for the three kinds.
		 */
		public Person(int person_type, int geom_type)
		{
			super(geom_type);
			weight = 0;
			this.geom_type = geom_type;
			String shape_path = "", picture_path = "";
			if ( this.geom_type == types.SQUARE )
				shape_path = "japan/temples/geometric_figures/square.png";
			else if ( this.geom_type == types.ROUND )
				shape_path = "japan/temples/geometric_figures/round.png";
			else
				shape_path = "japan/temples/geometric_figures/hexagon.png";
			
			if ( person_type == person_types.SUMO )
			{
				weight = 18;
				if ( tour == tours.FIRST )
					picture_path = "japan/scale/first_tour/sumo.png";
				else if ( tour == tours.SECOND )
					picture_path = "japan/scale/second_tour/cat.png";
				else if ( tour == tours.THIRD )
					picture_path = "japan/scale/third_tour/vase.png";
			}
			else if ( person_type == person_types.SAMURAY )
			{
				weight = 8;
				if ( tour == tours.FIRST )
					picture_path = "japan/scale/first_tour/samourai.png";
				else if ( tour == tours.SECOND )
					picture_path = "japan/scale/second_tour/fish.png";
				else if ( tour == tours.THIRD )
					picture_path = "japan/scale/third_tour/teapot.png";
			}
			else if ( person_type == person_types.GEISHA )
			{
				weight = 4;
				if ( tour == tours.FIRST )
					picture_path = "japan/scale/first_tour/geisha.png";
				else if ( tour == tours.SECOND )
					picture_path = "japan/scale/second_tour/crab.png";
				else if ( tour == tours.THIRD )
					picture_path = "japan/scale/third_tour/veer.png";
			}
				
			texture = combain(shape_path, picture_path);
			use_scaling = false;
			bezier_steps = 100;
			overlap_factor = 0.2f;
		}
		
		/**
		 * Dragging is built on the first touch, so it captures rect and init_point as they are
		 * after setPosition has run.
		 */
		public void implement_touch(boolean new_click, Vector3 touch)
		{
			if ( drag == null )
				drag = new Dragging(rect, init_point.x, init_point.y);
			
			drag.touch_result(new_click, touch);
		}
		
		/**
		 * Loads the frame and the picture, scales the picture to fit inside the frame, draws it
		 * centred onto the frame pixmap and uploads the result as one texture. For a 200-high
		 * square frame and a 100x100 picture: angle is 45 degrees, side is 100*0.83 = 83,
		 * hyp_small = 2*83*0.7071 ≈ 117.4, scale = 117.4/100*0.9418 ≈ 1.105.
		 */
		private Texture combain(String shape_path, String picture_path)
		{
			Pixmap res, small;
			float sizes [];
			res = new Pixmap(Gdx.files.internal(shape_path));
			small = new Pixmap(Gdx.files.internal(picture_path));
			sizes = new float[6];
			sizes[0] = res.getHeight();
			sizes[1] = res.getWidth();
			sizes[2] = small.getHeight();
			sizes[3] = small.getWidth();
			// Only the original size was needed; the picture is loaded again in scaled form below.
			small.dispose();
			double angle = Math.atan(sizes[2]/sizes[3]);
			float side = 0;
			if ( geom_type == types.ROUND )
			{
				side = sizes[0]/2;
				side *= 0.93f;
			}
			else if ( geom_type == types.SQUARE )
			{
				side = sizes[0]/2;
				side *= 0.83f;
			}
			else
			{
				side = sizes[0]/2;
				side *= 0.75f;
			}
			// Height of a rectangle with the picture's aspect ratio whose diagonal equals 2*side,
			// so the picture's corners stay inside the inset region of the frame.
			float hyp_small = 2*side*(float)Math.sin(angle);
			float scale = (hyp_small/sizes[2])*0.9418f;
			small = ComObject.stretch_pixmap(picture_path, scale);
			sizes[4] = small.getHeight();
			sizes[5] = small.getWidth();
			// Offsets of half the size difference centre the scaled picture on the frame.
			res.drawPixmap(small, (int)((sizes[1]-sizes[5])/2), (int)((sizes[0]-sizes[4])/2), 
					0, 0, (int)sizes[5], (int)sizes[4]);
			// The texture holds its own copy of the pixel data, so both pixmaps can be disposed
			// right after.
			Texture result = new Texture(res);
			res.dispose();
			small.dispose();
			return result;
		}
		
		/**
		 * rect takes the coordinates by value, so callers may keep mutating the same Vector2
		 * afterwards.
		 */
		public void setPosition(Vector2 position)
		{
			rect.x = position.x;
			rect.y = position.y;
			init_2();
		}
	}
	
	private class Temple extends DraggedObject
	{
		/**
		 * Each shape starts at its own spot and is drawn at 0.12 scale until activate turns on
		 * interval scaling.
		 */
		public Temple(int type)
		{
			super(type);
			if ( type == types.SQUARE )
			{
				texture = new Texture("japan/temples/square.png");
				init(new Vector2(-186, 500));
			}
			else if ( type == types.ROUND )
			{
				texture = new Texture("japan/temples/round.png");
				init(new Vector2(-113, 400));
			}
			else
			{
				texture = new Texture("japan/temples/hexagon.png");
				init(new Vector2(0, 500));
			}
			
			setScale(0.12f);
			use_scaling = true;
			bezier_steps = 50;
		}
	}
	
	/**
	 * Decoration drawn behind the game; x walks 1748, 1702, 1844, 1781 while y is scaled by
	 * world.height_factor, and temple_2 is drawn last so it sits on top.
	 */
	private class Static_Pictures
	{
		private Texture temple_1, temple_2;

		public Static_Pictures()
		{
			temple_1 = new Texture("japan/temples/decoration_house1.png");
			temple_2 = new Texture("japan/temples/decoration_house2.png");
		}
		
		protected void draw()
		{
			float x = 1748, y = world.height_factor*774;
			batch.draw(temple_1, x, y);
			x -= 46;
			y = world.height_factor*700;
			batch.draw(temple_1, x, y);
			x += 142;
			y = world.height_factor*740;
			batch.draw(temple_1, x, y);
			x -= 63;
			y = world.height_factor*633;
			batch.draw(temple_2, x, y);			
		}
		
		protected void dispose()
		{
			if ( temple_1 != null )
				temple_1.dispose();
			
			if ( temple_2 != null )
				temple_2.dispose();
			
			temple_1 = null;
			temple_2 = null;
		}
	}
	
	/**
	 * True while a figure is held and not yet placed; touched sets it on every call.
	 */
	public boolean dragging;
	private Array <Temple> temples;
	protected boolean activated;
	/**
	 * Figures of the current tour, always three once create_persons has run.
	 */
	private Array <Person> dragged;
	private Array <Integer> tours_sequence;
	private int tour_index;
	private int tour;
	/**
	 * Figures placed this tour; at 3, prec_calc fades the group out and touched ignores input.
	 */
	private int completed;
	private SpriteBatch batch;
	
	/**
	 * Alpha of the figures during the fade; at 0.015 per prec_calc call it reaches zero after
	 * about 67 calls.
	 */
	private float current_transparency;
	private float step_transpareny;
	
	private int state;
	
	protected boolean finished;
	
	private Sound pick_object;
	/**
	 * Keeps the pick sound to one play per grab; reset clears it.
	 */
	private boolean flag_pick;
	
	private Finger finger;
	
	/**
	 * Idle timer for the hint finger; touches, dragging, rolling and a running finger all reset
	 * it.
	 */
	private SimpleTimer peer_timer;
	private Sound new_object;
	
	private Static_Pictures static_pictures;
	
	private World world;
	
	/**
	 * Scratch list of unplaced figure indexes, reused by each hint.
	 */
	private Array <Integer> indexes;
	
	private Person touched_person;
	
	private Sound correctSound;
	private Sound wrongSound;
	
 	/**
 	 * tours_sequence has to be filled before tour is read from it, and the temples are built here
 	 * so activate can read their width.
 	 */
 	public Temples(SpriteBatch batch, Sound correctSound, Sound wrongSound, World world)
	{
		rand = new Random();
		new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
		indexes = new Array<Integer>();
		touched_person = null;
		pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
		flag_pick = false;
		dragging = false;
		this.correctSound = correctSound;
		this.wrongSound = wrongSound;
		this.world = world;
		this.batch = batch;
		temples = new Array<Temple>();
		activated = false;
		dragged = new Array<Person>();
		tours_sequence = new Array<Integer>();
		tour_index = 0;
		completed = 0;
		current_transparency = 1;
		step_transpareny = 0.015f;
		state = states.INACTIVE;
		finished = false;
		static_pictures = new Static_Pictures();
		temples.add(new Temple(types.SQUARE));
		temples.add(new Temple(types.ROUND));
		temples.add(new Temple(types.HEXAGON));
		setToursSequence();
		tour = tours_sequence.get(tour_index);
		peer_timer = new SimpleTimer(4000);
		finger = new Finger(this.batch, this.world);
	}
	
	/**
	 * Draws the tours 1 to 3 without replacement, giving a random order such as 2, 3, 1.
	 */
	private void setToursSequence()
	{
		Array <Integer> digits = new Array <Integer> ();
		for(int i = tours.FIRST;i <= tours.THIRD;i++)
			digits.add(i);
		
		int k = 0;
		while ( digits.size > 0 )
		{
			k = rand.nextInt(digits.size);
			tours_sequence.add(digits.get(k));
			digits.removeIndex(k);
		}
	}
	 
	/**
	 * Deals the three bottom slots (left, right, centre) to the temples in a random permutation,
	 * sizing slots from the first temple's width, then launches every temple on its arc.
	 */
	protected void activate()
	{
		activated = true;
		float width = temples.get(0).rect.width;
		Array <Vector2> points = new Array<Vector2>();
		points.add(new Vector2(0, world.height_factor*59));
		points.add(new Vector2(world.world_width - width, world.height_factor*59));
		points.add(new Vector2(world.world_width/2f - width/2f, world.height_factor*59));
		Array <Integer> digits = new Array <Integer> ();
		for(int i = 0;i < 3;i++)
			digits.add(i);
		int k = 0, i = 0;
		while ( digits.size > 0 )
		{
			k = rand.nextInt(digits.size);
			temples.get(i++).setDestinationPoint(points.get(digits.get(k)));
			digits.removeIndex(k);
		}
		
		points.clear();
		
		for(Temple temple : temples)
		{
			temple.setIntervalScaling(1);
			start_temple_rolling(temple);
		}
			
		state = states.TEMPLES_ROLLING;
	}
	
	private void start_temple_rolling(Temple temple)
	{
		// Copies are taken so the control points do not alias the temple's own rect or dest_point.
		Vector2 vector = new Vector2(temple.rect.x, temple.rect.y);
		Vector2 dest = new Vector2(temple.dest_point);
		// Apex halfway across at 1.5 times the higher end; with height_factor 1, going from (-186,
		// 500) to (0, 59) gives (-93, 750).
		Vector2 middle = new Vector2(
				(vector.x + dest.x)/2f, Math.max(vector.y, dest.y)*1.5f);
		temple.start_rolling(new Vector2 [] {vector, vector, middle, dest, dest});
	}
	 
	/**
	 * Pairs a shuffled list of figure kinds with randomly drawn shapes, so each tour has one
	 * figure per shape and one per kind, in random combinations.
	 */
	private void create_persons()
	{
		Array <Integer> digits = new Array <Integer> ();
		digits.add(types.ROUND);
		digits.add(types.HEXAGON);
		digits.add(types.SQUARE);
		
		Array <Integer> sorted = randomizePersons();
		
		int k = 0, i = 0;
		while ( digits.size > 0 )
		{
			k = rand.nextInt(digits.size);
			dragged.add(new Person(sorted.get(i), digits.get(k)));
			digits.removeIndex(k);
			i++;
		}
		
		digits.clear();
		sorted.clear();
		
		randomizePositions();
	}
	
	private Array<Integer> randomizePersons()
	{
		Array <Integer> unsorted = new Array <Integer> ();
		unsorted.add(person_types.SUMO);
		unsorted.add(person_types.GEISHA);
		unsorted.add(person_types.SAMURAY);
		Array <Integer> sorted = new Array <Integer> ();
		int k = 0;
		while ( unsorted.size > 0 )
		{
			k = rand.nextInt(unsorted.size);
			sorted.add(unsorted.get(k));
			unsorted.removeIndex(k);
		}
		
		return sorted;
	}
	
	/**
	 * Spreads the figures evenly in one row with a 200 margin on each side. For a world width of
	 * 1920 and texture widths summing to 900: seg = 1520 and step = (1520-900)/2 = 310. Needs at
	 * least two figures, as step divides by dragged.size - 1.
	 */
	private void randomizePositions()
	{
		Vector2 position = new Vector2();
		position.x = 200;
		position.y = world.height_factor*880;
		float width = world.world_width;
		float border = position.x;
		float seg = width - border - position.x;
		float dist = 0;
		for(int i = 0;i < dragged.size;i++)
			dist += dragged.get(i).texture.getWidth();
		
		float step = (seg - dist)/(dragged.size - 1);
		for(int i = 0;i < dragged.size;i++)
		{
			Person person = dragged.get(i);
			person.setPosition(position);
			position.x += person.sprite.getWidth() + step;
		}
	}
	
	protected void prec_calc()
	{
		if ( finished )
			return;
		
		// After the timer ticks with the finger free, picks a random unplaced figure and animates
		// the finger from its centre to the centre of its target spot.
		if ( state > states.TEMPLES_ROLLING && peer_timer != null )
			if ( peer_timer.ticked() && finger.available )
			{
				indexes.clear();
				for(int i = 0;i < dragged.size;i++)
				{
					Person person = dragged.get(i);
					if ( !person.departure )
						indexes.add(i);
				}
				
				int size = indexes.size;
				if ( size > 0 )
				{
					int k = rand.nextInt(size);
					int index = indexes.get(k);
					Person person = dragged.get(index);
					Rectangle rect = person.rect;
					Rectangle target = getDestination(person);
					Vector2 start, end;
					start = new Vector2(rect.x + rect.width/2f, rect.y + rect.height/2f);
					end = new Vector2(target.x + target.width/2f, target.y + target.height/2f);
					finger.start(start, end, 50);
				}
				
				peer_timer.reset();
			}
		
		// When no temple is still rolling, figures are created and the temples' targets and
		// overlap squares are computed from their final rects, which is why this waits for rolling
		// to end.
		if ( state == states.TEMPLES_ROLLING )
		{
			peer_timer.reset();
			int counter = 0;
			for(Temple temple : temples)
				if ( !temple.rolling_bezier_special() )
					counter++;
			
			if ( counter == temples.size )
			{
				state++;
				create_persons();
				setOverlapRectangles();
				setDestinationPoints();
				new_object.play();
			}
		}
		
		if ( completed == 3 )
		{
			peer_timer.reset();
			current_transparency -= step_transpareny;
			
			if ( current_transparency <= 0 )
			{
				// Textures are disposed before the list is cleared, so no figure is left
				// undisposed.
				for(Person person : dragged)
					person.dispose();
				dragged.clear();
				completed = 0;
				tour_index++;
				// After the third tour, finished stops all further work in prec_calc.
				if ( tour_index >= tours_sequence.size )
					finished = true;
				else
				{
					tour = tours_sequence.get(tour_index);
					create_persons();
					setOverlapRectangles();
					setDestinationPoints();
					current_transparency = 1;
					new_object.play();
				}
			}
			else
			{
				for(Person person : dragged)
					person.sprite.setAlpha(current_transparency);
			}
		}
	}
	
	/**
	 * Places each temple's drop point at a fixed fraction inside its rect; a 590x716 temple at (0,
	 * 59) gets (151, 157).
	 */
	private void setDestinationPoints()
	{
		Vector2 vector = new Vector2();
		for(Temple temple : temples)
		{
			vector.x = 0.25593220f*temple.rect.width;
			vector.y = 0.1368715f*temple.rect.height;
			temple.dest_point.x = vector.x + temple.rect.x;
			temple.dest_point.y = vector.y + temple.rect.y;
		}
	}
	
	/**
	 * Builds a small square hit zone on each temple, centred horizontally and at 0.336 of its
	 * height, with side 0.091 of the height; a 716-high temple gets a side of about 65.
	 */
	private void setOverlapRectangles()
	{
		float center_x, center_y, side;
		for(Temple temple : temples)
		{
			center_x = temple.rect.x + temple.rect.width/2;
			center_y = temple.rect.y + 0.336f*temple.rect.height;
			side = 0.364f*temple.rect.height;
			side *= 0.25f;
			temple.overlap_rect.width = side;
			temple.overlap_rect.height = side;
			temple.overlap_rect.x = center_x - side/2;
			temple.overlap_rect.y = center_y - side/2;
		}
	}
	
	/**
	 * Draw order layers the figures: waiting ones behind the temples, placed ones over them, and
	 * the held one last so it stays on top.
	 */
	protected void draw()
	{
		if ( static_pictures != null )
			static_pictures.draw();
		
		Person touched = null;
		for(Person person : dragged)
			if ( person.catched )
				touched = person;
			else if ( !person.departure )
				person.draw(batch);
		
		for(Temple temple : temples)
			temple.draw(batch);
		
		for(Person person : dragged)
			if ( person.departure )
				person.draw(batch);
		
		if ( touched != null )
			touched.draw(batch);
		
		// The finger advances here, once per drawn frame, and keeps the idle timer from firing
		// again while it moves.
		if ( finger != null && finger.running )
		{
			finger.ticker();
			finger.draw();
			peer_timer.reset();
		}
	}
	
	/**
	 * Releases the held figure; unless it has already been placed, it returns to its start.
	 */
	public void reset()
	{
		flag_pick = false;
		if ( touched_person != null )
		{
			touched_person.catched = false;
			if ( !touched_person.departure )
				touched_person.go_back();
			
			touched_person = null;
		}
	}
	
 	/**
 	 * Target rect at the matching temple's drop point with the figure's size; if no pair_key
 	 * matches, the rect stays empty at the origin.
 	 */
 	private Rectangle getDestination(Person person)
	{
		Rectangle dest = new Rectangle();
		for(Temple temple : temples)
			if ( temple.pair_key == person.pair_key )
			{
				dest.x = temple.dest_point.x;
				dest.y = temple.dest_point.y;
				dest.width = person.rect.width;
				dest.height = person.rect.height;
				break;
			}
		
		return dest;
	}
	
	/**
	 * Returns true on the first overlapping temple with the same pair_key, locking the figure and
	 * sending it to that temple's drop point. Overlapping a wrong temple plays the wrong sound
	 * when the figure allows it.
	 */
	public boolean departure(Person person)
	{
		// stays set only when the person overlaps no temple
		boolean flag_wrong = true;
		for(Temple temple : temples)
		{
			if ( temple.overlap_rect.overlaps(person.overlap_rect) )
			{
				if ( temple.pair_key == person.pair_key )
				{
					person.touchable = false;
					person.catched = false;
					person.departure = true;
					person.dest_point = temple.dest_point;
					return true;
				}
				
				if ( !person.departure && person.start_wrong_sound() ) 
					wrongSound.play();
				flag_wrong = false;
			}
		}
		
		if ( flag_wrong )
			for(Person p : dragged)
				p.reset_timer();
			
		return false;
	}
	
	/**
	 * Moves the held figure and returns its rect, or returns null when nothing is held, the round
	 * is complete or the figure was just placed. The first figure under the touch is grabbed only
	 * if none is held.
	 */
	public Rectangle touched(Vector3 touch)
	{
		dragging = false;
		boolean first_touch = false;
		if ( completed == 3 )
			return null;
		
		if ( touched_person != null && !touched_person.touchable )
			return null;
		
		if ( touched_person == null )
			for(Person person : dragged)
				if ( person.touchable && person.rect.contains(touch.x, touch.y) )
				{
					touched_person = person;
					touched_person.catched = true;
					first_touch = true;
					break;
				}
		
		if ( touched_person != null )
		{
			if ( !flag_pick )
			{
				pick_object.play();
				flag_pick = true;
			}
			peer_timer.reset();
			if ( finger.running )
				finger.stop();
			// first_touch is true only on the touch that grabbed the person, which tells Dragging a new
			// drag has begun.
			touched_person.implement_touch(first_touch, touch);
			touched_person.update_overlap_rect();
			dragging = true;
			// A correct drop ends the drag, flies the figure home and counts it toward the three
			// needed.
			if ( departure(touched_person) )
			{
				dragging = false;
				touched_person.go_dest();
				correctSound.play();
				completed++;
				return null;
			}
			else
				return touched_person.rect;
		}
		else
			return null;
	}
	
	/**
	 * correctSound and wrongSound are passed in by the caller and are not disposed here.
	 */
	protected void dispose()
	{
		if ( static_pictures != null )
			static_pictures.dispose();
		
		for(Temple temple : temples)
			if ( temple != null )
				temple.dispose();
		
		for(Person person : dragged)
			person.dispose();
		
		if ( pick_object != null )
			pick_object.dispose();
		if ( new_object != null )
			new_object.dispose();
		
		if ( finger != null )
			finger.dispose();
		
		static_pictures = null;
		temples.clear();
		temples = null;
		new_object = null;
		finger = null;
	}
}
