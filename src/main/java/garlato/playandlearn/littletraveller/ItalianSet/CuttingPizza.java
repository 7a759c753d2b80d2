/*
 * Runs a pizza-cutting puzzle: three pizzas, taken in random order and each given a different
 * random cut pattern, are sliced by animated knife wheels. Their pieces then glide to zones in the
 * band from x 0 to 1025, and the player drags each piece back onto its spot in the pizza centred
 * at (1449, 660). The owner calls pre_cals and draw each frame, passes touch points to touched,
 * calls reset to drop a grab, and polls completed. Each Pizza moves through delay, cutting,
 * rolling and dragging stages inside its pre_calc, driving its Knife objects and a Rolling
 * animator. The outer class holds the active pizza, the grabbed Fragment, an idle timer that
 * starts a Finger hint, and the timer that brings in the next pizza; the inner classes read these
 * shared fields directly.
 */
package garlato.playandlearn.littletraveller.ItalianSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Comparator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class CuttingPizza 
{
	/**
	 * Single generator shared by the pizza shuffle, the cut-type draw, the zone assignment in
	 * Rolling and the choice of hinted piece.
	 */
	private Random rand = new Random();
	/**
	 * Period given to SimpleTimer for each knife step and each rolling step, in the same units as
	 * the 1000 and 4000 used for the other timers here.
	 */
	private long tick = 16;
	
	/**
	 * The three pizzas in shuffled play order; number_of_pizza indexes the active one.
	 */
	private Array<Pizza> pizza_pool = new Array<Pizza>();
	private PositionComparator pc = new PositionComparator();
    
	private Pizza pizza;
    /**
     * Serves both as the count of finished pizzas and as the index of the active pizza in
     * pizza_pool; reaching the pool size starts the end-of-level sequence.
     */
    private int number_of_pizza;

	private boolean finished;
	
	private Sound pick_object;
	/**
	 * Makes the pick sound play once per grab rather than on every touched call; only reset clears
	 * it.
	 */
	private boolean flag_pick;
	
	private Sound new_object;
	
	/**
	 * Scratch list reused by pre_cals to collect the list positions of pieces not yet placed, so
	 * one of them can be hinted.
	 */
	private Array<Integer> indexes;
	/**
	 * The piece currently held. After a piece is placed it stays here with departure set, which
	 * makes touched ignore input until reset clears it, so one touch cannot place a piece and grab
	 * another.
	 */
	private Fragment touched_fragment;
	private End_Of_Level_N end_of_level;
	
	/**
	 * Non-null only in the pause between finishing a pizza that is not the last and showing the
	 * next one.
	 */
	private SimpleTimer delay_timer;
	private SimpleTimer finish_timer;
	private Music knife_cut;
	
	private SpriteBatch batch;
	private Sound correctSound;
	private World world;
	private Finger finger;
	/**
	 * Idle timer for the hint. It is reset on every touch of a piece, on every frame while the
	 * hint runs and when dragging begins, so a hint appears only after a full quiet period of
	 * 4000.
	 */
	private SimpleTimer peer_timer;
	
	/**
	 * batch, correctSound and world come from the caller. correctSound plays on each correct
	 * placement and is not disposed here.
	 */
	public CuttingPizza(SpriteBatch batch, Sound correctSound, Sound wrongSound, World world)
	{
		// The three sounds and the music loaded below belong to this object and are released in
		// dispose.
		this.number_of_pizza = 0;
		this.finished = false;
		this.pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
		this.flag_pick = false;
		
		new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));

		indexes = new Array<Integer>();
		
		this.touched_fragment = null;
		
		knife_cut = Gdx.audio.newMusic(Gdx.files.internal("italy/sounds/Pizzacut.mp3"));
		
		this.batch = batch;
		this.correctSound = correctSound;
		this.world = world;
		
		Array<Pizza> pizzas = new Array<Pizza>();
		for (int i = 1; i <= 3; i++)
			pizzas.add(new Pizza(new Texture("italy/cutting_pizza/pizza" + 
					String.valueOf(i) + ".png")));
		
		// Shuffles by repeatedly moving a random remaining pizza into the pool, so each of the
		// three orders of textures is possible.
		while (pizzas.size > 0)
		{
			int index = rand.nextInt(pizzas.size);
			pizza_pool.add(pizzas.get(index));
			pizzas.removeIndex(index);
		}
		// Six pattern ids, drawn below without replacement.
		Array<Integer> cuts_types = new Array<Integer>();
		cuts_types.add(new Integer(cut_types.BOTH_1));
		cuts_types.add(new Integer(cut_types.BOTH_2));
		cuts_types.add(new Integer(cut_types.BOTH_3));
		cuts_types.add(new Integer(cut_types.BOTH_4));
		cuts_types.add(new Integer(cut_types.HORIZONTAL));
		cuts_types.add(new Integer(cut_types.VERTICAL));
		
		// every pizza gets a different, randomly chosen cut type
		int index = 0;
		while (cuts_types.size > 0)
		{
			int value = rand.nextInt(cuts_types.size);
			pizza_pool.get((index++)).cut_type = 
					cuts_types.get(value);
			cuts_types.removeIndex(value);
			// With three pizzas the loop stops after three draws, so each game uses three of the
			// six patterns and no pattern repeats.
			if (index == pizza_pool.size)
				break;
		}
		cuts_types.clear();
		// Must come after the cut types are set, because create_fragments chooses how to split the
		// texture from cut_type.
		for (Pizza pz : pizza_pool)
			pz.create_fragments();
		// number_of_pizza is still 0 here, so the first pizza in the shuffled pool becomes active.
		activate_new_pizza();
		this.peer_timer = new SimpleTimer(4000);
		
		this.finger = new Finger(this.batch, this.world);
		this.end_of_level = new End_Of_Level_N(this.batch,this.world);
		
		// Looping keeps the knife sound going through cuts of any length; stop_cutting pauses it
		// and the next CUTTING stage resumes it.
		this.knife_cut.setLooping(true);
	}
	
	/**
	 * Becomes true only after the end-of-level sequence reports that it has finished.
	 */
	public boolean completed()
	{
		return this.finished;
	}

	/**
	 * Centres the pizza at (1449, 660) by moving its lower-left corner half its size down and
	 * left; for an 800 by 800 texture the corner lands at (1049, 260). The contour sprite gets the
	 * same corner.
	 */
	private void activate_new_pizza()
	{
		pizza = pizza_pool.get(number_of_pizza);	
		// Puts the sprite origin at its lower-left corner, so any scale or rotation acts about
		// that corner.
		pizza.sprite.setOrigin(0, 0);
		float pizza_w = pizza.sprite.getWidth();
		float pizza_h = pizza.sprite.getHeight();
		float centered_xpos = 1449f - pizza_w/2;
		float centered_ypos = 660f - pizza_h/2;
		pizza.setPosition(centered_xpos, centered_ypos);
		pizza.scont.setPosition(centered_xpos, centered_ypos);
		// Adds the new corner to every fragment rectangle and records the result as that piece's
		// home. This offset is applied on top of the one added in create_fragments.
		pizza.SetFragmentPosition();
	}
	
	/**
	 * Drops the grab: clearing catched stops the extra top-layer draw of the piece, a later touch
	 * may grab a new piece, and the pick sound is re-armed.
	 */
	protected void reset()
	{
		if (touched_fragment != null)
		{
			this.touched_fragment.catched = false;
			touched_fragment = null;
		}
		this.flag_pick = false;
	}
	
	/**
	 * Moves the grabbed piece to the end of the fragment list so it is drawn after, and so above,
	 * all other pieces. Fragment does not override equals, so the match is by identity; if no
	 * match is found the list is left unchanged.
	 */
	private void order_fragments()
	{
		for (int i = 0; i < pizza.fragments.size; i++)
		{
			Fragment fragment = pizza.fragments.get(i);
			if (this.touched_fragment.equals(fragment))
			{
				pizza.fragments.removeIndex(i);
				pizza.fragments.add(this.touched_fragment);
				return;
			}
		}
	}
	
	/**
	 * Straight-line distance from the touch to the rectangle centre; a touch at (110, 120) on a
	 * rectangle at (100, 100) sized 40 by 40, centre (120, 120), gives 10.
	 */
	private float center_distance(Vector3 touchpoint, Rectangle rect)
	{
		float rectcenter_x = rect.x + rect.width/2;
		float rectcenter_y = rect.y + rect.height/2;
		
		float dx = touchpoint.x - rectcenter_x;
		float dy = touchpoint.y - rectcenter_y;
		float dsq = dx*dx + dy*dy;
		return (float)Math.sqrt(dsq);
	}
	
	/**
	 * Returns the held piece's rectangle while it is being dragged and is not yet home. It returns
	 * null before the dragging stage, when nothing lies under the point, on the call that places a
	 * piece, and on every later call until reset.
	 */
	public Rectangle touched(Vector3 touched_point)
	{
		if (!pizza.is_dragging())
			return null;
		// A placed piece keeps the grab, so further touches are ignored until reset clears it.
		if (this.touched_fragment != null)
			if (this.touched_fragment.departure)
				return null;
		boolean first_touch = false;
		if (this.touched_fragment == null)
		{
			// Among pieces not yet placed whose rectangle contains the point, the one whose centre
			// is closest wins, so overlapping pieces resolve to the one the finger is most centred
			// on. The start value 10000 only has to exceed any real distance.
			float penetration = 10000f;
			for (Fragment fragment : pizza.fragments)
			{
				if (fragment.departure)
					continue;
				if (fragment.rectangle.contains(touched_point.x, touched_point.y))
					if (this.center_distance(touched_point, fragment.rectangle) < penetration)
					{
						this.touched_fragment = fragment;
						penetration = this.center_distance(touched_point, fragment.rectangle);						
					}
			}
			// first_touch is true only on the call that makes the grab; it triggers the reorder
			// and tells Dragging to record the starting point instead of moving.
			if (this.touched_fragment != null)
			{
				this.touched_fragment.catched = true;
				first_touch = true;
			}
		}
		if (this.touched_fragment != null)
		{
			if (first_touch)
				order_fragments();
			if (!this.flag_pick)
			{
				this.pick_object.play();
				this.flag_pick = true;
			}
			// Any grab cancels a running hint and restarts the idle countdown.
			if (this.finger.running)
				this.finger.stop();
			this.peer_timer.reset();
			this.touched_fragment.implement_touch(first_touch,touched_point);
			// Checked after every move, including the first touch, against the piece's home box.
			if (this.touched_fragment.destinated())
			{
				this.correctSound.play();
				this.touched_fragment.catched = false;
				this.touched_fragment.departure = true;
				// Snaps the piece exactly onto its home corner so small placement offsets do not
				// show.
				this.touched_fragment.setDragPosition(this.touched_fragment.dest_point.x, 
						this.touched_fragment.dest_point.y);
				// Returns early while any piece of this pizza is still loose; only the placement
				// of the last piece falls through to advance the game.
				for (Fragment fragment : pizza.fragments)
				{
					if (!fragment.departure)
						return null;
				}
				this.number_of_pizza++;
				// After the third pizza the end-of-level sequence starts. Otherwise a 1000 delay
				// is armed, and pre_cals activates the next pizza when it expires; number_of_pizza
				// already points at that pizza.
				if (this.number_of_pizza >= this.pizza_pool.size)
				{
					this.end_of_level.activate();
				}
				else
				{
					delay_timer = new SimpleTimer(1000l);
				}
				return null;
			}
			else
				return touched_fragment.rectangle;
		}
		return null;		
	}
	
	/**
	 * Per-frame update in a fixed order: hint bookkeeping, the active pizza's stage machine, the
	 * delay before the next pizza, then the end-of-level sequence.
	 */
	protected void pre_cals()
	{
		// While the hint animates, the idle timer is held at its start, so a new hint cannot be
		// queued behind the running one.
		if (this.finger.running)
		{
			this.finger.ticker();		
			this.peer_timer.reset();
		}
		
		
		// A hint is started only during dragging, only when the Finger reports it is available and
		// only after the idle timer expires.
		if (pizza.is_dragging() && peer_timer != null && this.finger.available && this.peer_timer.ticked())
		{
			this.indexes.clear();
			for (int i = 0; i < pizza.fragments.size; i++)
			{
				Fragment fragment = pizza.fragments.get(i);
				if (fragment.departure)
					continue;
				indexes.add(i);
			}
			int length = indexes.size;
			// If every piece is placed, no hint starts, but the timer is still reset below.
			if (length > 0)
			{
				// Picks a random loose piece and guides from its current centre to the centre of
				// its home; the home rectangle has the piece's own size with its corner at
				// dest_point.
				int index_start = indexes.get(rand.nextInt(length));
				Fragment fragment = pizza.fragments.get(index_start);
				Rectangle start = fragment.rectangle;
				Rectangle    end = new Rectangle(fragment.dest_point.x, fragment.dest_point.y, 
						              			 fragment.rectangle.width, fragment.rectangle.height);
				Vector2 point_1 = new Vector2(start.x + start.width/2f, start.y + start.height/2f);
				Vector2 point_2 = new Vector2(end.x + end.width/2f, end.y + end.height/2f);
				this.finger.start(point_1, point_2, 50);
			}
			this.peer_timer.reset();
		}
		
		// Runs every frame so the active pizza keeps moving through its stages even while no touch
		// arrives.
		pizza.pre_calc();
		// When the pause ends, the pizza already selected by number_of_pizza is centred and shown,
		// with the new-object sound.
		if (delay_timer != null)
			if (delay_timer.ticked()) 
			{
				delay_timer = null;
				this.activate_new_pizza();
				this.new_object.play();
			}
		// Once the end-of-level sequence finishes, finished is set and the sequence is switched
		// off so it is neither ticked nor drawn again.
		if (this.end_of_level.activated)
		{
			end_of_level.ticker();
			if (this.end_of_level.finished)
			{
				this.finished = true;
				this.end_of_level.activated = false;
			}
		}
	}
	
	/**
	 * Draw order sets the layers: pizza contour, pieces, knives and the held piece first, then the
	 * end-of-level overlay, then the hint finger on top.
	 */
	protected void draw()
	{
		pizza.draw_fragmens();
		if (this.end_of_level.activated)
			this.end_of_level.draw();
		if (this.finger.running)
			this.finger.draw();
	}
	
	/**
	 * Releases the pizzas with their textures, the two sounds, the hint finger, the end-of-level
	 * object and the knife music. The fields are nulled, so no other method may be called
	 * afterwards.
	 */
	protected void dispose()
	{
		for (Pizza pizza : pizza_pool)
			if (pizza != null)
				pizza.dispose();
		pizza_pool.clear();
		pizza_pool = null;
		
		if (pick_object != null)
			this.pick_object.dispose();
		pick_object = null;
		
		if (end_of_level != null)
			this.end_of_level.dispose();
		end_of_level = null;
		
		if (new_object != null)
			new_object.dispose();
		new_object = null;
		
		if (finger != null)
			this.finger.dispose();
		finger = null;
		
		if (knife_cut != null)
			this.knife_cut.dispose();
		knife_cut = null;
		
		pc = null;
	}
	
	/**
	 * Pattern ids: HORIZONTAL makes three rows, VERTICAL three columns, BOTH_1 four quarters,
	 * BOTH_2 two columns split at different heights, BOTH_3 a left half in three pieces beside a
	 * whole right half, and BOTH_4 a full-width top third above three columns.
	 */
	private class cut_types
	{
		static final int HORIZONTAL = 0;
		static final int VERTICAL = 1;
		static final int BOTH_1 = 2;
		static final int BOTH_2 = 3;
		static final int BOTH_3 = 4;
		static final int BOTH_4 = 5;
	}
	
	/**
	 * Orders fragments from highest y to lowest; for y values 400 and 0 the result is -400, so the
	 * higher piece comes first. The difference is truncated to int, so pieces less than one unit
	 * apart compare as equal.
	 */
	private class HorizontalPositionComparator implements Comparator<Fragment>
	{

		@Override
		public int compare(Fragment o1, Fragment o2) 
		{
			return (int)(o2.rectangle.y - o1.rectangle.y);
		}
		
	}
	
	/**
	 * Orders fragments by ascending weight.
	 */
	private class PositionComparator implements Comparator<Fragment>
	{
		@Override
		public int compare(Fragment o1, Fragment o2) 
		{
			return (o1.weight - o2.weight); 
		}
	}
	
	/**
	 * One piece of a cut pizza: a sprite cut from the pizza texture, its world rectangle, its home
	 * corner and the small central boxes used to decide when it has been dropped home.
	 */
	private class Fragment
	{
		/**
		 * World position and size. The cutting animation edits it directly and then calls
		 * setDragPosition so the sprite and the central box follow.
		 */
		private Rectangle rectangle;
		/**
		 * Fraction of each side used for the central box; a 300 by 200 piece gets a 60 by 40 box.
		 */
		private float overlap_factor = 0.2f;
		private Rectangle overlap_rect;
		protected boolean catched;
		protected int   weight;
		/**
		 * Set once the piece is placed; placed pieces are skipped by the grab search and by the
		 * hint.
		 */
		public boolean departure;
		/**
		 * Home corner recorded by setPosition; touched snaps the piece here when it is placed.
		 */
		private Vector2 dest_point;
		/**
		 * The central box as it sits at home; destinated compares the moving box against it.
		 */
		private Rectangle init_overlap_rect;
		private Dragging drag_obj;
		
		private Sprite sprite;
		private String name;
		
		/**
		 * The rectangle arrives relative to the pizza's corner; only the central box's size is set
		 * here, and its position follows once setPosition or setDragPosition runs. The name is
		 * matched with contains by findByName and the cutting code.
		 */
		Fragment(Sprite sp,Rectangle rect, String name)
		{
			overlap_rect = new Rectangle();
			catched = false;
			departure = false;
			weight = 0;
			this.rectangle = rect;
			this.name = name;
			overlap_rect.width = this.rectangle.width * this.overlap_factor;
			overlap_rect.height = this.rectangle.height * this.overlap_factor;
			this.init_overlap_rect = new Rectangle(overlap_rect);
			this.sprite = sp;
			this.sprite.setOrigin(0, 0);
		}
		
		/**
		 * Absolute move that keeps the rectangle, the sprite and the central box in step; it does
		 * not change the home.
		 */
		protected void setDragPosition(float x, float y)
		{
			this.rectangle.x = x;
			this.rectangle.y = y;
			this.sprite.setPosition(rectangle.x, rectangle.y);
			this.update_overlap_rect();
		}
		
		/**
		 * Adds the offset to the current corner rather than replacing it, so each call shifts the
		 * piece further. It also makes the resulting spot the new home: a piece at (0, 300) offset
		 * by (1049, 260) gets home (1049, 560).
		 */
		protected void setPosition(float x, float y)
		{
			this.rectangle.x += x;
			this.rectangle.y += y;
			this.sprite.setPosition(rectangle.x, rectangle.y);
			this.dest_point = new Vector2(rectangle.x, rectangle.y);
			this.update_overlap_rect();
			this.init_overlap_rect = new Rectangle(this.overlap_rect);
		}
		
		/**
		 * Uses the strict comparisons of Rectangle.overlaps, so for a 300 by 200 piece with a 60
		 * by 40 box the piece counts as home once it lies less than 60 units left or right and
		 * less than 40 units up or down from its home corner.
		 */
		protected boolean destinated()
		{
			if (this.init_overlap_rect.overlaps(this.overlap_rect))
				return true;
			else
				return false;
		}
		
		/**
		 * Called when dragging begins, so the drag base is the position the piece reached after
		 * rolling.
		 */
		protected void create_drag_obj()
		{
			drag_obj = new Dragging(new Vector2(rectangle.x, rectangle.y));
		}
		
		/**
		 * Centres the box in the piece: with the piece at x 100, 300 wide, and a box 60 wide, the
		 * box x is 100 + (300 - 60) / 2 = 220.
		 */
		private void update_overlap_rect()
		{
			this.overlap_rect.x = this.rectangle.x + 
					(this.rectangle.width - this.overlap_rect.width)/2;
			this.overlap_rect.y = this.rectangle.y + 
					(this.rectangle.height - this.overlap_rect.height)/2;
		}
		
		protected void draw()
		{
			sprite.draw(batch);
		}
		
		/**
		 * The first touch only records the start point and moves nothing. Later calls move the
		 * piece to its grab position plus the finger's displacement since the grab.
		 */
		protected void implement_touch(boolean first_touch, Vector3 touched_point)
		{
			Vector2 point = drag_obj.touch_result(first_touch,touched_point,this.rectangle.x,
					this.rectangle.y);
			if (point != null)
			{
				// keep at least half of the fragment inside the world
				if (point.x + this.rectangle.width/2 > world.world_width)
				{
					// A move breaking any of these bounds is dropped whole for this call rather
					// than clamped, so the piece waits at its last position until the finger comes
					// back within range.
					return;
				}
				if (point.y + this.rectangle.height/2 > world.world_height)
				{
					return;
				}
				if (point.x < -this.rectangle.width/2)
				{
					return;
				}
				if (point.y < -this.rectangle.height/2)
				{
					return;
				}
				this.setDragPosition(point.x, point.y);
			}
		}
		
		/**
		 * Computes a piece's position as the position it had when grabbed plus how far the finger
		 * has moved since then, so the piece does not jump to centre on the finger.
		 */
		private class Dragging
		{
			private Vector2 prev_touch_pos;
			private Vector2 first_touch_pos;
			
			Dragging(Vector2 prev_touch_pos)
			{
				this.prev_touch_pos = new Vector2(prev_touch_pos);
			}
			
			/**
			 * Returns null on the grab call and a new corner otherwise. On a second or later grab
			 * the base is refreshed from the piece's current corner, because it may have moved
			 * since the first grab. Example: corner (100, 200), grab at (150, 250), finger now at
			 * (180, 240) gives (130, 190).
			 */
			protected Vector2 touch_result(boolean first_touch, Vector3 touched_point, float prev_x, 
											 float prev_y)
			{
				if (first_touch)
				{
					// On the very first grab the base from the constructor is kept; it equals the
					// current corner, because the piece has not moved since create_drag_obj.
					if (this.first_touch_pos != null)
						prev_touch_pos = new Vector2(prev_x,prev_y);
					this.first_touch_pos = new Vector2(touched_point.x, touched_point.y);
					return null;
				}
				else
				{
					float dx = touched_point.x - this.first_touch_pos.x;
					float dy = touched_point.y - this.first_touch_pos.y;
					float p_fragment_center_x = prev_touch_pos.x + dx;
					float p_fragment_center_y = prev_touch_pos.y + dy;
					return new Vector2(p_fragment_center_x, p_fragment_center_y);
				}
			}
		}
	}

	/**
	 * Glides every piece of the cut pizza, all in step, to a zone in the band from x 0 to 1025,
	 * one BezierDocking point per timer tick. It reads cut_type and findByName from the outer
	 * active pizza, so it must be built while the pizza being cut is the active one, as
	 * stop_cutting ensures by running only from that pizza's pre_calc.
	 */
	private class Rolling
	{

		private Array<RollingPair> rolls;
		public int steps;
		public SimpleTimer st;
		
		/**
		 * Gives each piece a zone index and, for the three harder patterns, a side value that
		 * chooses among mirrored layouts in RollingPair.
		 */
		public Rolling(Array<Fragment> fragments, int step, int cut_type)
		{
			this.rolls = new Array<RollingPair>();
			Array<Integer> indexes = new Array<Integer>();
			Array<Integer> indexes_pool = new Array<Integer>();
			int index = 0;
			indexes_pool.add(new Integer(0));  
			indexes_pool.add(new Integer(1));
			indexes_pool.add(new Integer(2));
			
			// HORIZONTAL and VERTICAL have three pieces and get zones 0 to 2 in random order;
			// BOTH_1 has four and gets zones 0 to 3. Pieces take zones in list order, so the
			// shuffled list needs exactly one entry per fragment.
			if (cut_type == cut_types.HORIZONTAL || cut_type == cut_types.VERTICAL || cut_type == cut_types.BOTH_1)
			{
				if (cut_type == cut_types.BOTH_1)
					indexes_pool.add(new Integer(3));		
				fill_zones_randomly(indexes_pool, indexes);
				for (Fragment fragment : fragments)
				{
					this.rolls.add(new RollingPair(fragment,step, indexes.get(index++), -1));
				}
			}
			else if (cut_type == cut_types.BOTH_2)
			{
				// nextInt(12) & 1 keeps only the parity of 0 to 11, of which six values are odd,
				// giving an even coin toss. side, from 0 to 3, picks one of the four BOTH_2
				// layouts.
				int zone_direction = rand.nextInt(12) & 0x1;
				int side = rand.nextInt(4);
				Fragment F1 = pizza.findByName("left_up");
				Fragment F2 = pizza.findByName("right_down");
				if (zone_direction == 1)
				{
					// left_up and right_down share zones 0 and 2 in either order; a second toss
					// below splits zones 1 and 3 between left_down and right_up.
					rolls.add(new RollingPair(F1,step,0,side));
					rolls.add(new RollingPair(F2,step,2,side));
				}
				else
				{
					rolls.add(new RollingPair(F1,step,2,side));
					rolls.add(new RollingPair(F2,step,0,side));
				}
				
				Fragment F3 = pizza.findByName("left_down");
				Fragment F4 = pizza.findByName("right_up");
				zone_direction = rand.nextInt(12) & 0x1;
				if (zone_direction == 1)
				{
					rolls.add(new RollingPair(F3,step,1,side));
					rolls.add(new RollingPair(F4,step,3,side));
				}
				else
				{
					rolls.add(new RollingPair(F3,step,3,side));
					rolls.add(new RollingPair(F4,step,1,side));
				}
			}
			else if (cut_type == cut_types.BOTH_3)
			{
				// The toss only sets side to 0 or 1; the right half takes zone 3 in both branches.
				// The three left pieces share zones 0 to 2 at random, since 3 is added to the pool
				// only for BOTH_1.
				int zone_direction = rand.nextInt(12) & 0x1;
				int side = 0;
				if (zone_direction == 1)
				{
					side = 1;
					rolls.add(new RollingPair(pizza.findByName("right"),step,3,side));
				}
				else
					rolls.add(new RollingPair(pizza.findByName("right"),step,3,side));
				fill_zones_randomly(indexes_pool, indexes);
				rolls.add(new RollingPair(pizza.findByName("left_down"),step,indexes.get(0),side));
				rolls.add(new RollingPair(pizza.findByName("left_middle"),step,indexes.get(1),side));
				rolls.add(new RollingPair(pizza.findByName("left_up"),step,indexes.get(2),side));
				
			}
			else if (cut_type == cut_types.BOTH_4)
			{
				// Same scheme as BOTH_3: the top strip takes zone 3, and the three columns share
				// zones 0 to 2 at random.
				int zone_direction = rand.nextInt(12) & 0x1;
				int side = 0;
				if (zone_direction == 1)
				{
					side = 1;
					rolls.add(new RollingPair(pizza.findByName("up"),step,3,side));
				}
				else
					rolls.add(new RollingPair(pizza.findByName("up"),step,3,side));
				fill_zones_randomly(indexes_pool, indexes);
				rolls.add(new RollingPair(pizza.findByName("left"),step,indexes.get(0),side));
				rolls.add(new RollingPair(pizza.findByName("middle"),step,indexes.get(1),side));
				rolls.add(new RollingPair(pizza.findByName("right"),step,indexes.get(2),side));
			}
			
			this.steps = step;
		}
	
		
		/**
		 * Empties the pool into indexes in random order; the pool is left empty.
		 */
		private void fill_zones_randomly(Array<Integer> indexes_pool, Array<Integer> indexes)
		{
			while (indexes_pool.size > 0)
			{
				int index = rand.nextInt(indexes_pool.size);
				indexes.add(indexes_pool.get(index));
				indexes_pool.removeIndex(index);
			}
		}
		
		/**
		 * Must be called before is_ticked can move anything; until then is_ticked keeps returning
		 * true.
		 */
		protected void start()
		{
			this.st = new SimpleTimer(tick);
		}
		
		// returns false once every fragment has reached its target zone
		protected boolean is_ticked()
		{
			
			// On frames between ticks nothing moves and true is returned. On a tick every pair
			// advances once, and a pair that has run out adds 1; the timer is not reset once every
			// pair reports done.
			if (this.st != null && this.st.ticked())
			{
				int tick_count = 0;
				for (RollingPair roll : rolls)
					tick_count += roll.move();
				if (tick_count == rolls.size)
					return false;
				st.reset();
			}
			return true;
		}
		
		/**
		 * Releases each pair's BezierDocking; the object must not be ticked afterwards.
		 */
		protected void dispose()
		{
			st = null;
			for (RollingPair roll : rolls)
				if (roll != null)
					roll.dispose();
			rolls.clear();
			rolls = null;
		}
		
		/**
		 * Ties one piece to the curve that carries it from its current corner to the corner that
		 * puts its centre on its zone centre.
		 */
		private class RollingPair
		{
			public BezierDocking bd;
			public Fragment fragment;
			public Vector2 next_pos;
			
			// moves a fragment along a bezier curve to the center of its zone
			public RollingPair(Fragment fragment, int steps, int index, int dir)
			{
				this.fragment = fragment;
				Vector2 start = new Vector2(this.fragment.rectangle.x,this.fragment.rectangle.y);
				Vector2 end = new Vector2();
				// Zone layouts depend on the outer active pizza's cut_type together with index and
				// dir.
				if (pizza.cut_type == cut_types.HORIZONTAL)
				{
					// slices are stacked in three rows
					float zone_height = world.world_height/3f;
					float zone_center_y;
					if (index == 0)
						zone_center_y = zone_height/2f;
					else if (index == 1)
						zone_center_y = zone_height + zone_height/2f;
					else
						zone_center_y = zone_height*2f + zone_height/2f;
					end.y = zone_center_y - this.fragment.rectangle.height/2;
					end.x = (1025f - this.fragment.rectangle.width)/2;
				}
				else if (pizza.cut_type == cut_types.VERTICAL)
				{
					float pizza_center_x;
					// These x values are 1025/6, 1025/2 and 5*1025/6, the middles of three equal
					// columns of the band, and y centres the piece vertically.
					switch (index)
					{
					case 0:
						pizza_center_x = 170.83333f;
						break;
					
					case 1:
						pizza_center_x = 512.5f;
						break;
						
					default:
						pizza_center_x = 854.1666f;
						break;
					}
					end.x = pizza_center_x - this.fragment.rectangle.width/2;
					end.y = (world.world_height - this.fragment.rectangle.height)/2;
				}
				else if (pizza.cut_type == cut_types.BOTH_4)
				{
					Vector2 pizza_center = new Vector2();
					// With dir 1 the three columns line up at one third of the height and the top
					// strip, zone 3, goes to five sixths. Otherwise the columns sit at two thirds
					// and the strip at one sixth.
					if (dir == 1)
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 170.83333f;
							pizza_center.y = world.world_height/3f;
							break;
						
						case 1:
							pizza_center.x = 512.5f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 2:
							pizza_center.x = 854.1667f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 3:
							pizza_center.x = 512.5f;
							pizza_center.y = world.world_height*5f/6f;
							break;
						}
					}
					else
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 170.83333f;
							pizza_center.y = world.world_height*2f/3f;
							break;
						
						case 1:
							pizza_center.x = 512.5f;
							pizza_center.y = world.world_height*2f/3f;
							break;
							
						case 2:
							pizza_center.x = 854.1667f;
							pizza_center.y = world.world_height*2f/3f;
							break;
							
						case 3:
							pizza_center.x = 512.5f;
							pizza_center.y = world.world_height/6f;
							break;
						}
					}
					end.x = pizza_center.x - this.fragment.rectangle.width/2;
					end.y = pizza_center.y - this.fragment.rectangle.height/2;
				}
				else if (pizza.cut_type == cut_types.BOTH_1)
				{
					Vector2 pizza_center = new Vector2();
					// Quadrant centres of the band: x at 1025/4 or 3*1025/4, y at three quarters
					// or one quarter of the height; zones 0 and 1 are the upper pair.
					switch (index)
					{
					case 0:
						pizza_center.x = 256.25f;
						pizza_center.y = world.world_height*0.75f;
						break;
						
					case 1:
						pizza_center.x = 768.75f;
						pizza_center.y = world.world_height*0.75f;
						break;
						
					case 2:
						pizza_center.x = 256.25f;
						pizza_center.y = world.world_height*0.25f;
						break;
						
					case 3:
						pizza_center.x = 768.75f;
						pizza_center.y = world.world_height*0.25f;
						break;
					}
				
					end.x = pizza_center.x - this.fragment.rectangle.width/2;
					end.y = pizza_center.y - this.fragment.rectangle.height/2;		
				}	
				else if (pizza.cut_type == cut_types.BOTH_3)
				{
					Vector2 pizza_center = new Vector2();
					// With dir 1 zones 0 to 2 stack top to bottom in the right-hand column and the
					// large piece, zone 3, sits at mid-height on the left; dir 0 mirrors this.
					if(dir == 1)
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height*5f/6f;
							break;
							
						case 1:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/2f;
							break;
							
						case 2:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/6f;
							break;
							
						case 3:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/2f;
							break;
						}
					}
					else
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height*5f/6f;
							break;
							
						case 1:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/2f;
							break;
						
						case 2:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/6f;
							break;
							
						case 3:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/2f;
							break;
						}
					}
					end.x = pizza_center.x - this.fragment.rectangle.width/2;
					end.y = pizza_center.y - this.fragment.rectangle.height/2;
				}
				else if (pizza.cut_type == cut_types.BOTH_2)
				{
					Vector2 pizza_center = new Vector2();
					// dir from 0 to 3 selects one of four layouts, each mixing one-third and
					// five-sixth heights so pieces of different sizes do not overlap.
					if (dir == 0)
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height*2f/3f;
							break;
						
						case 1:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height*5f/6f;
							break;
							
						case 2:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 3:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/6f;
							break;
						}
					}
					else if (dir == 1)
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 1:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height*5f/6f;
							break;
						
						case 2:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height*2f/3f;
							break;
							
						case 3:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/6f;
							break;
						}
					}
					else if (dir == 2)
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height*2f/3f;
							break;
							
						case 1:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/6f;
							break;
						
						case 2:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height*2f/3f;
							break;
							
						case 3:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/6f;
							break;
						}
					}
					else
					{
						switch (index)
						{
						case 0:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 1:
							pizza_center.x = 256.25f;
							pizza_center.y = world.world_height*5f/6f;
							break;
						
						case 2:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height/3f;
							break;
							
						case 3:
							pizza_center.x = 768.75f;
							pizza_center.y = world.world_height*5f/6f;
							break;
						}
					}
					end.x = pizza_center.x - this.fragment.rectangle.width/2;
					end.y = pizza_center.y - this.fragment.rectangle.height/2;
				}
				// The middle control point is the midpoint of start and end, and both ends are
				// listed twice; the steps value is passed on to the curve.
				Vector2 control = new Vector2();
				control.x = (start.x+end.x)/2;
				control.y = (start.y+end.y)/2;
				bd = new BezierDocking(new Vector2[]{start,start,control,end,end},steps);
			}
			
			/**
			 * Returns 0 after moving the piece to the next curve point and 1 once the curve yields
			 * null, so is_ticked can count finished pairs.
			 */
			public int move()
			{
				next_pos = bd.get_next();
				if (next_pos != null)
					this.fragment.setDragPosition(next_pos.x, next_pos.y);
				else
					return 1;
				return 0;
			}
			
			protected void dispose()
			{
				bd.dispose();
				bd = null;
			}
		}
	}
	
	/**
	 * One pizza: its texture, its pieces, three knives, a pulsing contour and a stage machine that
	 * only moves forward from delay to cutting, rolling and dragging.
	 */
	private class Pizza extends SimpleBase
	{
		/**
		 * Order matters. HORIZONTAL and VERTICAL cutting address pieces by index, and during
		 * dragging order_fragments moves the held piece to the end to draw it last.
		 */
		private Array<Fragment> fragments;
		
		private SimpleTimer init_delay;
		/**
		 * Null until the current cut starts; the first CUTTING frame sees null and places the
		 * knives, later frames step them on each tick.
		 */
		private SimpleTimer knife_moving;
		private SimpleTimer contour_flicker;
		
		/**
		 * Contour alpha change per DRAGGING frame; its sign flips at each limit.
		 */
		private float step_transparency = 0.015f;
		private float current_transparency = 1f;
		
		private int cut_type;
		
		private int stage; 
		private Rolling rolling;
		private Knife knife_1;
		private Knife knife_2;
		private Knife knife_3;
		
		private Array<Knife> knifes;
		
		/**
		 * Distance a knife wheel travels per step; cut_gap_incr values are derived from these.
		 */
		private float x_incr;
		private float y_incr;
		
		private float pizza_radius;
		private Texture contour;
		/**
		 * Contour sprite, drawn under the pieces and pulsed during dragging.
		 */
		private Sprite scont;

		/**
		 * The knifes list holds all three knives so fading, drawing and disposing can loop over
		 * them, including knives a pattern never activates.
		 */
		public Pizza(Texture tex)
		{
			super(CuttingPizza.this.batch, tex, "");
			fragments = new Array<Fragment>();
			stage = stages.INIT_DELAY;
			knife_1 = new Knife();
			knife_2 = new Knife();
			knife_3 = new Knife();
			
			knifes = new Array<Knife>();
			x_incr = 5f; 
			y_incr = 5f;
			contour = new Texture("italy/cutting_pizza/contour.png");
			scont = new Sprite(new TextureRegion(contour,0,0,contour.getWidth(),contour.getHeight()));
			pizza_radius = (super.rect.width/2f + super.rect.height/2f)/2f;
			knifes.add(knife_1);
			knifes.add(knife_2);
			knifes.add(knife_3);
		}
		
		/**
		 * Splits the texture according to cut_type, then offsets each piece by the pizza's corner
		 * at that moment. The start-delay timer is created here, so every pizza gets one at
		 * construction rather than when it becomes active.
		 */
		private void create_fragments()
		{
			if (cut_type == cut_types.HORIZONTAL)
				this.cut_hor();
			else if (cut_type == cut_types.VERTICAL)
				this.cut_vert();
			else if (cut_type == cut_types.BOTH_1)
				this.cut_both();
			else if (cut_type == cut_types.BOTH_2)
				this.cut_difficult_1();
			else if (cut_type == cut_types.BOTH_3)
				this.cut_difficult_2();
			else if (cut_type == cut_types.BOTH_4)
				this.cut_difficult_3();
			
			for (Fragment f : fragments)
				f.setPosition(super.rect.x, super.rect.y);
			this.init_delay = new SimpleTimer(1000);
		}
		
		public boolean is_dragging()
		{
			if(this.stage == stages.DRAGGING)
				return true;
			return false;
		}
		
		/**
		 * Runs only for the active pizza, once per frame through pre_cals.
		 */
		protected void pre_calc()
		{
			if (stage == stages.INIT_DELAY)
			{
				if (init_delay != null)
					if (init_delay.ticked()) 
					{
						init_delay = null;
						// Moves from INIT_DELAY to CUTTING; this relies on CUTTING being the next
						// constant.
						this.stage++;
					}
			}
			else if (stage == stages.CUTTING)
			{
				// Restarts the knife sound, which stop_cutting leaves paused.
				if (!knife_cut.isPlaying())
					knife_cut.play();
				if (cut_type == cut_types.HORIZONTAL)
				{
					if (knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						// knife_1 rolls along the line a third of the width below the top and
						// knife_2 along the line a third of the width above the bottom; the cuts
						// land on the row borders only when width and height are equal.
						float fr_width = rect.width/3f;

						this.knife_1.setPosition(new Vector2(super.rect.x + 13f,super.rect.y 
								+ super.rect.height - fr_width));
						this.knife_1.setActive();
						this.knife_1.end_x = super.rect.x + super.rect.width - 44f;
						
						float distance_1 = (super.rect.x + super.rect.width - 44f) 
								- (super.rect.x + 13f);
						float num_iter_1 = distance_1/x_incr;
						// Spreads a total drift of 5 units over the whole run: for a width of 800
						// the travel is 800 - 44 - 13 = 743, giving 148.6 steps and about 0.034
						// per step.
						this.knife_1.cut_gap_incr = 5f/num_iter_1;
						
						this.knife_2.setPosition(new Vector2(super.rect.x + super.rect.width - 13f,super.rect.y 
								+ fr_width));
						this.knife_2.setActive();
						this.knife_2.end_x = super.rect.x + 27f;
						
						float distance_2 = (super.rect.x + super.rect.width - 13f) 
								- (super.rect.x + 27f);
						float num_iter_2 = distance_2/x_incr;
						this.knife_2.cut_gap_incr = 5f/num_iter_2;
					}
					else if (knife_moving.ticked())
					{
						// knife_1 runs right and knife_2 left. fragments 0 and 2 are the top and
						// bottom rows, as set by the sort in cut_hor, so they drift up and down
						// away from the middle row.
						this.knife_1.shift_hor(x_incr);
						this.knife_2.shift_hor(-x_incr);
						
						Fragment fragment_0 = this.fragments.get(0);
						fragment_0.rectangle.y += this.knife_1.cut_gap_incr;
						fragment_0.setDragPosition(fragment_0.rectangle.x, fragment_0.rectangle.y);
						
						Fragment fragment_2 = this.fragments.get(2);
						fragment_2.rectangle.y -= this.knife_2.cut_gap_incr;
						fragment_2.setDragPosition(fragment_2.rectangle.x, fragment_2.rectangle.y);
						
						// Both knives must reach their ends before cutting stops.
						if (knife_1.get_hor_pos() >= knife_1.end_x && knife_2.get_hor_pos() <= knife_2.end_x)
						{
							this.stop_cutting();
							return;
						}
						this.knife_moving.reset();
					}					
				}
				else if (cut_type == cut_types.VERTICAL)
				{
					if (this.knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						// knife_1 runs down the line a third of the way across and knife_2 up the
						// line two thirds across, each offset by the wheel radius.
						float frag_width = super.rect.width/3f;
						float correction = knife_1.getWheelRadius();
						this.knife_1.setPosition(new Vector2(super.rect.x + frag_width - correction,
												 				super.rect.y + super.rect.height - 26f - correction));
						this.knife_1.end_y = super.rect.y + 21f;
						float distance_1 = (super.rect.y + super.rect.height - 26f - correction) - 
								(super.rect.y + 21f);
						float num_iter_1 = distance_1/y_incr;
						this.knife_1.cut_gap_incr = 5f /num_iter_1;


						this.knife_2.setPosition(new Vector2(super.rect.x+2f*frag_width + correction ,
												 				super.rect.y + 6f  - correction));
						this.knife_2.end_y = super.rect.y + super.rect.height - 20f;
						this.knife_1.setActive();
						this.knife_2.setActive();
						float distance_2 = (super.rect.y + super.rect.height - 20f) - 
								(super.rect.y + 6f - correction);
						float num_iter_2 = distance_2/y_incr;
						this.knife_2.cut_gap_incr = 5f /num_iter_2;
					}
					else if (knife_moving.ticked())
					{
						this.knife_1.shift_vert(-y_incr);
						this.knife_2.shift_vert(y_incr);
						
						// fragments 0 and 1 are the left and right columns, because cut_vert adds
						// the right column before the middle one, so the outer columns drift apart
						// from the middle.
						Fragment fragment_0 = this.fragments.get(0);
						fragment_0.rectangle.x -= this.knife_1.cut_gap_incr;
						fragment_0.setDragPosition(fragment_0.rectangle.x, fragment_0.rectangle.y);
						
						Fragment fragment_1 = this.fragments.get(1);
						fragment_1.rectangle.x += this.knife_2.cut_gap_incr;
						fragment_1.setDragPosition(fragment_1.rectangle.x, fragment_1.rectangle.y);
						
						// Unlike the horizontal cut, this stops as soon as either knife reaches
						// its end.
						if (knife_1.get_vert_pos() <= knife_1.end_y || knife_2.get_vert_pos() >= knife_2.end_y)
						{
							this.stop_cutting();
							return;
						}
						this.knife_moving.reset();
					}
				}
				else if (cut_type == cut_types.BOTH_1)
				{
					if (this.knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						// knife_1 runs across at half the width below the top and knife_2 runs up
						// the middle from just below the bottom. knife_2 moves at half the step,
						// so the two knives usually finish at different times.
						float frag_width = super.rect.width/2f;
						
						this.knife_1.setPosition(new Vector2(super.rect.x, super.rect.y + super.rect.height - 
														  		frag_width));
						this.knife_1.setActive();
						this.knife_1.end_x = super.rect.x + super.rect.width;
						float distance_1 = super.rect.width;
						float num_iter_1 = distance_1/x_incr;
						this.knife_1.cut_gap_incr = 5f /num_iter_1;
						
						float correction = this.knife_1.getWheelRadius();
						this.knife_2.setPosition(new Vector2(super.rect.x + frag_width + correction, super.rect.y
													 - correction));
						this.knife_2.end_y = super.rect.y + super.rect.height;
						this.knife_1.setActive();
						this.knife_2.setActive();
						float distance_2 = super.rect.height + correction;
						float num_iter_2 = distance_2/y_incr;
						this.knife_2.cut_gap_incr = 5f/ num_iter_2;
					}
					else if (knife_moving.ticked())
					{
						// Each knife keeps moving until it reaches its own end; cutting stops only
						// when neither moved.
						boolean move_hor = false;
						boolean move_vert = false;
						if (knife_1.get_hor_pos() < knife_1.end_x)
							move_hor = true;
						if (knife_2.get_vert_pos() < knife_2.end_y)
							move_vert = true;
						if (move_hor)
							knife_1.shift_hor(x_incr);
						if (move_vert)
							knife_2.shift_vert(y_incr/2f);
						
						float p_h = knife_2.get_vert_pos();
						float p_w = knife_1.get_hor_pos();
						
						// Each quarter drifts away from the cuts by knife_1's increment per step,
						// but only while the moving wheel is on a given side of that piece's
						// centre, so the gaps open as the knives pass. For example, left_down
						// drifts left while the vertical wheel is still at or below its middle,
						// and right_up drifts right only once the wheel has passed its middle.
						for (Fragment fragment : fragments)
						{
							Rectangle rect = fragment.rectangle;
							if (fragment.name.contains("left_down"))
							{
								if (move_vert)
									if (p_h <= rect.y + rect.height/2f)
										rect.x -= knife_1.cut_gap_incr;
								if (move_hor)
									if (p_w <= rect.x + rect.width/2f)
										rect.y -= knife_1.cut_gap_incr;
							}
							else if (fragment.name.contains("right_up"))
							{
								if (move_vert)
									if (p_h > rect.y + rect.height/2f)
										rect.x += knife_1.cut_gap_incr;
								if (move_hor)
									if (p_w > rect.x + rect.width/2f)
										rect.y += knife_1.cut_gap_incr;
							}
							
							else if (fragment.name.contains("right_down"))
							{
								if (move_vert)
									if (p_h <= rect.y + rect.height/2f)
										rect.x += knife_1.cut_gap_incr;
								if (move_hor)
									if (p_w > rect.x + rect.width/2f)
										rect.y -= knife_1.cut_gap_incr;
							}	
							else
							{
								if (move_vert)
									if (p_h > rect.y + rect.height/2f)
										rect.x -= knife_1.cut_gap_incr;
								if (move_hor)
									if (p_w <= rect.x + rect.width/2f)
										rect.y += knife_1.cut_gap_incr;
							}
							// The rectangle was edited directly, so this brings the sprite and the
							// central box up to date.
							fragment.setDragPosition(rect.x, rect.y);
						}
						// Stops on the first step in which neither knife moved, one step after
						// both reached their ends.
						if ((!move_hor) && (!move_vert))
							{
									stop_cutting();	
									return;
							}
						this.knife_moving.reset();
					}
				}
				else if (cut_type == cut_types.BOTH_2)
				{
					if (this.knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						// knife_1 first runs down the middle. Then knife_2 runs from the left edge
						// to the middle at one third height and knife_3 from the right edge to the
						// middle at two thirds, matching where cut_difficult_1 splits each column.
						float frag_width = super.rect.width/2f;
						float correction = knife_1.getWheelRadius();
						this.knife_1.setPosition(new Vector2(super.rect.x + frag_width - correction,
												 				super.rect.y + super.rect.height -
												 					correction));
						this.knife_1.end_y = super.rect.y ; 
						float distance_1 = super.rect.height - correction;
						float num_iter_1 = distance_1/y_incr;
						this.knife_1.cut_gap_incr = 5f /num_iter_1;
						this.knife_1.setActive();
						
						this.knife_2.setPosition(new Vector2(super.rect.x+25,
								 super.rect.y + super.rect.height/3f ));
						this.knife_2.setActive();
						this.knife_2.end_x = super.rect.x + super.rect.width/2f;
						float distance_2 = super.rect.x + super.rect.width / 2f - (super.rect.x+25);
						float num_iter_2 = distance_2/x_incr;
						this.knife_2.cut_gap_incr = 5f / num_iter_2;
						
						
						this.knife_3.setPosition(new Vector2(super.rect.x + super.rect.width - 46,
								 super.rect.y + super.rect.height * 2f/3f ));
						this.knife_3.setActive();
						this.knife_3.end_x = super.rect.x + super.rect.width/2f;
						float distance_3 = (super.rect.x+super.rect.width - 46) - (super.rect.x + super.rect.width / 2f);
						float num_iter_3 = distance_3/x_incr;
						this.knife_3.cut_gap_incr = 5f / num_iter_3;
					}
					else if (knife_moving.ticked())
					{
						boolean move_vert = false;
						boolean move_hor_1 = false;
						boolean move_hor_2 = false;
						
						float p_v = knife_1.get_vert_pos();
						float p_w_1 = knife_2.get_hor_pos();
						float p_w_2 = knife_3.get_hor_pos();
						// The horizontal knives start only after the vertical one has reached the
						// bottom, so the cuts run in two phases.
						if (p_v > knife_1.end_y)
						{
							move_vert = true;
							knife_1.shift_vert(-y_incr);
						}
						else
						{
							if (p_w_1 < knife_2.end_x)
							{
								move_hor_1 = true;
								knife_2.shift_hor(x_incr);
							}
							if (p_w_2 > knife_3.end_x)
							{
								move_hor_2 = true;
								knife_3.shift_hor(-x_incr);
							}
						}
						
						
						// During the vertical pass the left pieces drift left and the right pieces
						// right, by 1.3333 or 1.66667 times knife_1's increment, while the wheel
						// is within the piece's height. During the horizontal pass knife_2
						// separates the left pair vertically and knife_3 the right pair.
						for (Fragment fragment: fragments)
						{
							Rectangle rect = fragment.rectangle;
							if (fragment.name.contains("left_up"))
							{
								if (p_v > rect.y)
									rect.x -= 1.3333f * knife_1.cut_gap_incr;
								if (move_hor_1)
									rect.y +=knife_2.cut_gap_incr;
							}
							else if (fragment.name.contains("left_down"))
							{
								if (p_v < rect.y + rect.height)
									rect.x -= 1.66667f * knife_1.cut_gap_incr;
								if (move_hor_1)
									rect.y -= knife_2.cut_gap_incr;
							}
							else if (fragment.name.contains("right_up"))
							{
								if (p_v > rect.y)
									rect.x += 1.66667f * knife_1.cut_gap_incr;
								if (move_hor_2)
									rect.y += knife_3.cut_gap_incr;
							}
							else if (fragment.name.contains("right_down"))
							{
								if (p_v < rect.y + rect.height)
									rect.x += 1.66667f * knife_1.cut_gap_incr;
								if (move_hor_2)
									rect.y -= knife_3.cut_gap_incr;
							}
							fragment.setDragPosition(rect.x, rect.y);
						}

						if ((!move_vert) && (!move_hor_1) && (!move_hor_2))
						{
							stop_cutting();	
							return;
						}
						this.knife_moving.reset();
					}
				}
				else if (cut_type == cut_types.BOTH_3)
				{
					// knife_1 runs down the middle, then knife_2 at two thirds height and knife_3
					// at one third both run from the left edge to the middle. Their equal travel
					// gives them equal increments.
					if (this.knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						float frag_width = super.rect.width/2f;
						float correction = knife_1.getWheelRadius();
						this.knife_1.setPosition(new Vector2(super.rect.x + frag_width - correction,
												 				super.rect.y + super.rect.height -
												 				  correction));
						this.knife_1.end_y = super.rect.y ; 
						float distance_1 = super.rect.height  - correction;
						float num_iter_1 = distance_1/y_incr;
						
						this.knife_1.cut_gap_incr = 5f /num_iter_1;
						this.knife_1.setActive();
						
						this.knife_2.setPosition(new Vector2(super.rect.x+25,
								 super.rect.y + super.rect.height * 2f/3f ));
						this.knife_2.setActive();
						this.knife_2.end_x = super.rect.x + super.rect.width/2f;
						float distance_2 = super.rect.x + super.rect.width/2f - (super.rect.x+25);
						float num_iter_2 = distance_2/x_incr;
						this.knife_2.cut_gap_incr = 5f / num_iter_2;
						
						
						this.knife_3.setPosition(new Vector2(super.rect.x + 25,
								 super.rect.y + super.rect.height/3f ));
						this.knife_3.setActive();
						this.knife_3.end_x = super.rect.x + super.rect.width/2f;
						float distance_3 = super.rect.x + super.rect.width/2f - (super.rect.x+25);
						float num_iter_3 = distance_3/x_incr;
						this.knife_3.cut_gap_incr = 5f / num_iter_3;
					}
					else if (knife_moving.ticked())
					{
						boolean move_vert = false;
						boolean move_hor_1 = false;
						boolean move_hor_2 = false;
						
						float p_v = knife_1.get_vert_pos();
						float p_w_1 = knife_2.get_hor_pos();
						float p_w_2 = knife_3.get_hor_pos();
						if (p_v > knife_1.end_y)
						{
							move_vert = true;
							knife_1.shift_vert(-y_incr);
						}
						else
						{
							if (p_w_1 < knife_2.end_x)
							{
								move_hor_1 = true;
								knife_2.shift_hor(x_incr);
							}
							if (p_w_2 < knife_3.end_x)
							{
								move_hor_2 = true;
								knife_3.shift_hor(x_incr);
							}
						}
						
						
						// In the vertical pass the left pieces drift left at three times knife_1's
						// increment while the wheel is within their range, and the right half
						// drifts right at one times. In the horizontal passes left_down drifts
						// down and left_up drifts up at twice the increment.
						for (Fragment fragment: fragments)
						{
							Rectangle rect = fragment.rectangle;
							if (fragment.name.contains("left_down"))
							{
								if (move_vert)
									if (p_v <= rect.y + rect.height)
										rect.x -= 3.0f * knife_1.cut_gap_incr;
								if (move_hor_2)
									rect.y -=2.0f *knife_3.cut_gap_incr;
							}
							else if (fragment.name.contains("left_middle"))
							{
								if (move_vert)
									if (p_v >= rect.y && p_v <= rect.y + rect.height)
										rect.x -= 3.0f * knife_1.cut_gap_incr;
							}
							else if (fragment.name.contains("left_up"))
							{
								if (move_vert)
									if (p_v >= rect.y)
										rect.x -= 3.0f * knife_1.cut_gap_incr;
								if (move_hor_1)
									rect.y += 2.0f * knife_3.cut_gap_incr;
							}
							else 
							{
								if (move_vert)
									rect.x +=knife_1.cut_gap_incr;
							}
							fragment.setDragPosition(rect.x, rect.y);
						}

						if ((!move_vert) && (!move_hor_1) && (!move_hor_2))
						{
							stop_cutting();	
							return;
						}
						this.knife_moving.reset();
					}
				}
				else if (cut_type == cut_types.BOTH_4)
				{
					// knife_1 first runs right along the line at two thirds height. Then knife_2
					// and knife_3 run up the lines a third and two thirds of the way across,
					// stopping at that height. p_v below holds knife_1's horizontal position, and
					// p_w_1 and p_w_2 hold the vertical positions.
					if (this.knife_moving == null)
					{
						this.knife_moving = new SimpleTimer(tick);
						
						this.knife_1.setPosition(new Vector2(super.rect.x+15,
								 super.rect.y + super.rect.height * 2f/3f ));
						this.knife_1.end_x = super.rect.x + super.rect.width - 45;
						float distance_1 =  super.rect.x+super.rect.width - 45 - (super.rect.x+15);
						float num_iter_1 = distance_1/x_incr;
						this.knife_1.cut_gap_incr = 5f / num_iter_1;
						this.knife_1.setActive();
						
						
						float correction = this.knife_1.getWheelRadius();
						this.knife_2.setPosition(new Vector2(super.rect.x + super.rect.width/3 + correction,
								 								super.rect.y + 22f - correction));
						this.knife_2.end_y = super.rect.y + super.rect.height * 2f/3f;
						float distance_2 = super.rect.y + super.rect.height * 2f/3f - (super.rect.y + 22f - 
								   correction);
						float num_iter_2 = distance_2/y_incr;
						this.knife_2.cut_gap_incr = 5f / num_iter_2;
						this.knife_2.setActive();
						
						
						this.knife_3.setPosition(new Vector2(super.rect.x + super.rect.width*2f/3 + correction,
								super.rect.y + 14f - correction));
						this.knife_3.end_y = super.rect.y + super.rect.height * 2f/3f;
						float distance_3 = super.rect.y + super.rect.height * 2f/3f - (super.rect.y + 14f -
								correction);
						float num_iter_3 = distance_3/y_incr;
						this.knife_3.cut_gap_incr = 5f / num_iter_3;
						this.knife_3.setActive();
					}
					else if (knife_moving.ticked())
					{
						boolean move_vert = false;
						boolean move_hor_1 = false;
						boolean move_hor_2 = false;
						
						float p_v = knife_1.get_hor_pos();
						float p_w_1 = knife_2.get_vert_pos();
						float p_w_2 = knife_3.get_vert_pos();
						if (p_v < knife_1.end_x)
						{
							move_vert = true;
							knife_1.shift_hor(x_incr);
						}
						else
						{
							if (p_w_1 < knife_2.end_y)
							{
								move_hor_1 = true;
								knife_2.shift_vert(y_incr);
							}
							if (p_w_2 < knife_3.end_y)
							{
								move_hor_2 = true;
								knife_3.shift_vert(y_incr);
							}
						}
						
						
						// Names are matched with contains, so the order of checks decides which
						// branch a piece takes; the top strip, named up, falls to the last branch
						// and drifts up.
						for (Fragment fragment: fragments)
						{
							Rectangle rect = fragment.rectangle;
							if (fragment.name.contains("left"))
							{
								if (move_vert)
									if (p_v <= rect.x + rect.width)
										rect.y -= 3.0f * knife_1.cut_gap_incr;
								if (move_hor_1)
									rect.x -=2.0f *knife_3.cut_gap_incr;
							}
							else if (fragment.name.contains("middle"))
							{
								if (move_vert)
									if (p_v >= rect.x && p_v <= rect.x + rect.width)
										rect.y -= 3.0f * knife_1.cut_gap_incr;
							}
							else if (fragment.name.contains("right"))
							{
								if (move_vert)
									if (p_v >= rect.x)
										rect.y -= 3.0f * knife_1.cut_gap_incr;
								if (move_hor_2)
									rect.x += 2.0f * knife_3.cut_gap_incr;
							}
							else 
							{
								if (move_vert)
									rect.y += knife_1.cut_gap_incr;
							}
							fragment.setDragPosition(rect.x, rect.y);
						}

						if ((!move_vert) && (!move_hor_1) && (!move_hor_2))
						{
							stop_cutting();	
							return;
						}
						this.knife_moving.reset();
					}
				}
			}
			else if (stage == stages.ROLLING_PARTS)
			{
				// When rolling reports done, the pizza enters DRAGGING, the hint countdown
				// restarts, and each piece gets a drag base at its rolled-to position.
				if (rolling != null)
				{
					boolean worked = rolling.is_ticked();
					if (worked == false)
					{
						rolling.dispose();
						rolling = null;
						stage = stages.DRAGGING;
						
						peer_timer.reset();
						for (Fragment fragment : fragments)
							fragment.create_drag_obj();
					}
					else
					{
						// Knife fading advances once per frame while rolling runs, not once per
						// rolling tick.
						for (Knife knife : knifes)
							if (knife.flag_dissapear)
								knife.dissapearing();
					}
				}
			}
			else if (stage == stages.DRAGGING)
			{
				// the contour pulses between full and quarter opacity
				current_transparency -= this.step_transparency;
				// With a step of 0.015 the contour takes 50 frames to fall from 1 to 0.25 and 50
				// to rise again.
				if (current_transparency >= 1f)
				{
					this.step_transparency *= -1f;
					current_transparency = 1f;
				}
				else if (current_transparency <= 0.25f)
				{
					current_transparency = 0.25f;
					step_transparency *= -1f;
				}
				scont.setAlpha(current_transparency);
			}
		}
		
		/**
		 * The value 25 sets both the knife fade, 1/25 of alpha per frame, and the number of steps
		 * handed to Rolling. Only knives that were activated fade; HORIZONTAL, VERTICAL and BOTH_1
		 * never activate knife_3.
		 */
		private void stop_cutting()
		{
			
			knife_moving = null;
			int flicker_speed = 25;
			if (knife_1.active)
				this.knife_1.start_dissapearing(flicker_speed);
			if (knife_2.active)
				this.knife_2.start_dissapearing(flicker_speed);
			if (knife_3.active)
				this.knife_3.start_dissapearing(flicker_speed);
			this.stage = stages.ROLLING_PARTS;
			// Disposes any earlier Rolling before replacing it.
			if (rolling != null)
			{
				rolling.dispose();
				rolling = null;
			}
			rolling = new Rolling(fragments,flicker_speed, cut_type);
			rolling.start();	
			knife_cut.pause();
		}
		
		/**
		 * Adds the pizza's current corner to each piece and makes that spot the piece's home;
		 * because the offset is additive, the corner must already be final when this runs.
		 */
		protected void SetFragmentPosition()
		{
			for (Fragment f : fragments)
				f.setPosition(super.rect.x, super.rect.y);		
		}
		
		/**
		 * Stage ids in the order the pizza passes through them; pre_calc advances out of
		 * INIT_DELAY with ++, which depends on this numbering.
		 */
		private class stages
		{
			static final int INIT_DELAY = 0;
			static final int CUTTING = 1;
			static final int ROLLING_PARTS = 2;
			static final int DRAGGING = 3;
		}
		
		/**
		 * Drawing the contour first keeps it beneath the pieces; only active knives are drawn, and
		 * the held, unplaced piece is drawn a second time last.
		 */
		public void draw_fragmens()
		{
			this.scont.draw(CuttingPizza.this.batch);
			for (Fragment fragment : fragments)
				fragment.draw();
			for (Knife knife : knifes)
				if (knife != null)
					if (knife.active)
						knife.draw();
			// the dragged fragment is drawn again on top of the others
			if (touched_fragment != null)
				if (touched_fragment.catched)
					if (!touched_fragment.departure)
						touched_fragment.draw();
		}
		
		/**
		 * TextureRegion y counts down from the top of the image while world y counts up, so each
		 * strip is cut with its image y and then given its world y. For a height of 900 the top
		 * strip, image y 0 to 300, goes to world y 600, the bottom strip, image 600 to 900, goes
		 * to 0, and the middle goes to 300. The local rect declared below hides the inherited one,
		 * so the sizes are read before it.
		 */
		private void cut_hor()
		{
			float p_height = rect.height;
			float p_width = rect.width;
			
			float slice_height = p_height/3;
			float slice_end = 2*p_height/3;
			float slice_last = p_height;
			
			Fragment fragment;
			
			Rectangle rect = new Rectangle();
			Sprite sp;
			
			rect.x = 0;
			rect.y = 0;
			rect.width = p_width;
			rect.height = slice_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));    
			
			rect.y = p_height-slice_height;
			fragment = new Fragment(sp,new Rectangle(rect),"");
			fragments.add(fragment);

			rect.x = 0;
			rect.y = slice_end           ;
			rect.width = p_width   ;
			rect.height = slice_last - slice_end;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			
			rect.y = 0;
			fragment = new Fragment(sp,new Rectangle(rect),"");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y = slice_height;
			rect.width = p_width;
			rect.height = slice_end - slice_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
		
			rect.y = slice_last - slice_end;
			fragment = new Fragment(sp,new Rectangle(rect),"");
			fragments.add(fragment);
			
			// After sorting, index 0 is the top row, 1 the middle and 2 the bottom, which the
			// HORIZONTAL cutting step relies on.
			fragments.sort(new HorizontalPositionComparator());
		}
		
		/**
		 * Columns keep the same x in the image and the world. They are added as left, right,
		 * middle, which the VERTICAL cutting step relies on.
		 */
		private void cut_vert()
		{
			float p_width = rect.width;
			float p_height = rect.height;
			
			float slice_width = p_width/3;
			float slice_end = 2*p_width/3;
			float slice_last = p_width;
			
			Fragment fragment;
			
			Rectangle rect = new Rectangle();
			Sprite sp;
			
			rect.x = 0;
			rect.y = 0;
			rect.width = slice_width;
			rect.height = p_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));        
			fragment = new Fragment(sp, new Rectangle(rect),"");
			fragments.add(fragment);
			
			rect.x = slice_end;
			rect.y = 0;
			rect.width = slice_last - slice_end;
			rect.height = p_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			fragment = new Fragment(sp, new Rectangle(rect),"");
			fragments.add(fragment);
			
			rect.x = slice_width;
			rect.y = 0;
			rect.width = slice_end - slice_width;
			rect.height = p_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			fragment = new Fragment(sp, new Rectangle(rect),"");
			fragments.add(fragment);	
		}
		
		/**
		 * Quarters. The lower half of the image, from image y at half height, goes to world y 0
		 * and is named as the down pieces.
		 */
		private void cut_both()
		{
			float p_width = super.rect.width;
			float p_height = super.rect.height;
		
			float tl_width = p_width/2;
			float tl_height = p_height/2;
			float tr_width = p_width - tl_width;
			float tr_height = p_height - tl_height;
			Fragment fragment;
			Rectangle rect = new Rectangle();
			Sprite sp;
			
			rect.x = 0;
			rect.y = tl_height;
			rect.width = tl_width;
			rect.height = tr_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"left_down");
			fragments.add(fragment);
			
			rect.x = tl_width;
			rect.y = tl_height;
			rect.width = tr_width;
			rect.height = tr_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"right_down");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y = 0;
			rect.width = tl_width;
			rect.height = tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = tl_height;
			fragment = new Fragment(sp, new Rectangle(rect),"left_up");
			fragments.add(fragment);
			
			rect.x = tl_width;
			rect.y = 0;
			rect.width = tr_width;
			rect.height = tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = tl_height;
			fragment = new Fragment(sp, new Rectangle(rect),"right_up");
			fragments.add(fragment);

		}
		
		/**
		 * The left column is split one third up and the right column two thirds up; for a height
		 * of 900, left_down is 300 tall at 0, left_up 600 tall at 300, right_down 600 tall at 0
		 * and right_up 300 tall at 600.
		 */
		private void cut_difficult_1()
		{
			float p_width = super.rect.width;
			float p_height = super.rect.height;
		
			float tl_width = p_width/2f;
			float tl_height = 2f*p_height/3f;
			float tr_width = p_width - tl_width;
			float tr_height = p_height - p_height/3f;
			
			Fragment fragment;
			Rectangle rect = new Rectangle();
			Sprite sp;
			
			rect.x = 0;
			rect.y = tl_height;
			rect.width = tl_width;
			rect.height = p_height - tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"left_down");
			fragments.add(fragment);
			
			rect.x = tl_width;
			rect.y =  p_height/3f;
			rect.width = tr_width;
			rect.height = tr_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"right_down");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y = 0;
			rect.width = tl_width;
			rect.height = tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = p_height/3;
			fragment = new Fragment(sp, new Rectangle(rect),"left_up");
			fragments.add(fragment);
			
			rect.x = tl_width;
			rect.y = 0f;
			rect.width = tr_width;
			rect.height = p_height/3f;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 2f*p_height/3f;
			fragment = new Fragment(sp, new Rectangle(rect),"right_up");
			fragments.add(fragment);

		}
	
		/**
		 * The left half is cut into three equal pieces and the right half stays whole; left_middle
		 * keeps its image y because the middle third lies at the same height counted from either
		 * edge.
		 */
		private void cut_difficult_2()
		{
			float p_width = super.rect.width;
			float p_height = super.rect.height;
		
			float tl_width = p_width/2f;
			float tl_height = 2f*p_height/3f;
			Rectangle rect = new Rectangle();
			Sprite sp;
			Fragment fragment;
			
			rect.x = 0;
			rect.y = tl_height;
			rect.width = tl_width;
			rect.height = p_height - tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"left_down");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y =  p_height/3f;
			rect.width = tl_width;
			rect.height = tl_height - p_height/3f;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			fragment = new Fragment(sp, new Rectangle(rect),"left_middle");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y = 0;
			rect.width = tl_width;
			rect.height = p_height/3f;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = tl_height;
			fragment = new Fragment(sp, new Rectangle(rect),"left_up");
			fragments.add(fragment);
			
			rect.x = tl_width;
			rect.y = 0f;
			rect.width = p_width - tl_width;
			rect.height = p_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"right");
			fragments.add(fragment);

		}
		
		/**
		 * A full-width top third, named up, sits above three equal columns covering the lower two
		 * thirds, named left, middle and right.
		 */
		private void cut_difficult_3()
		{
			float p_width = super.rect.width;
			float p_height = super.rect.height;
		
			float las_width = p_width/3f;        // Left 
			
			float las_start = las_width;
			float las_end   = 2*p_width/3f;
			float mid_width = las_end - las_start; // mid
			float mid_height = p_height;
			
			float tl_height = p_height/3f;
			float tr_height = p_height - tl_height;
			
			Fragment fragment;
			Rectangle rect = new Rectangle();
			Sprite sp;
			
			rect.x = 0;
			rect.y = tl_height;
			rect.width = las_width;
			rect.height = tr_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			rect.x = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"left");
			fragments.add(fragment);
			
			rect.x = las_start;
			rect.y =  tl_height;
			rect.width = mid_width;
			rect.height = mid_height - tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"middle");
			fragments.add(fragment);
			
			rect.x = las_end;
			rect.y = tl_height;
			rect.width = p_width - las_end;
			rect.height = tr_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.y = 0;
			fragment = new Fragment(sp, new Rectangle(rect),"right");
			fragments.add(fragment);
			
			rect.x = 0;
			rect.y = 0f;
			rect.width = p_width;
			rect.height = tl_height;
			sp = new Sprite(new TextureRegion(texture,(int)(rect.x),(int)(rect.y),
					(int)(rect.width),(int)(rect.height)));
			rect.x = 0;
			rect.y = p_height*2f/3f;
			fragment = new Fragment(sp, new Rectangle(rect),"up");
			fragments.add(fragment);

		}
		
		/**
		 * Returns the first piece in list order whose name contains the given text, or null if
		 * none does; a short key could match a longer name that comes earlier.
		 */
		public Fragment findByName(String name)
		{
			for (Fragment fragment : fragments)
			{
				if (fragment.name.contains(name))
					return fragment;
			}
			return null;
		}
		
		/**
		 * Besides the base resources, frees the contour texture and each knife's parts; the pieces
		 * are only dropped from the list.
		 */
		@Override
		public void dispose()
		{
			super.dispose();
			
			fragments.clear();
			fragments = null;
			
			if (contour != null)
				this.contour.dispose();
			contour = null;
			
			for (Knife knife : knifes)
				if (knife != null)
					knife.dispose();
			knifes.clear();
			knifes = null;
			
			scont = null;
		}
	}
	
	/**
	 * A cutting knife made of a rolling wheel and a handle moved together. active decides whether
	 * it is drawn, and a fade lowers both sprites' alpha to zero before deactivating it.
	 */
	private class Knife
	{
		private Wheel wheel;
		private Handle handle;
		
		/**
		 * end_x and end_y are the wheel-centre coordinates at which the current cut ends;
		 * cut_gap_incr is the per-step drift that cut gives the pieces.
		 */
		protected float end_x;
		public float cut_gap_incr;
		protected float end_y;
		
		public boolean active;
	
		private float incr_alpha;
		private float curr_alpha;
		
		private boolean flag_dissapear;
		
		public Knife()
		{
			active = false;
			flag_dissapear = false;
			this.wheel = new Wheel(0.7783019f);  
			this.handle = new Handle(1f);
		}
		
		/**
		 * Both positions refer to the wheel centre, which the cutting code compares against end_x
		 * and end_y.
		 */
		protected float get_hor_pos()
		{
			return wheel.get_center_x();
		}
		
		protected float get_vert_pos()
		{
			return wheel.get_center_y();
		}
		
		protected float getWheelRadius()
		{
			return wheel.radius;
		}
		
		public void shift_hor(float x)
		{
			wheel.shift_hor(x);
			handle.shift_hor(x);
		}
		
		public void shift_vert(float y)
		{
			wheel.shift_vert(y);
			handle.shift_vert(y);
			
		}
		
		/**
		 * With a speed of 25 each call to dissapearing removes 0.04 of alpha, so the knife
		 * vanishes after 25 calls.
		 */
		public void start_dissapearing(float flicker_speed)
		{
			incr_alpha = 1f/flicker_speed;
			flag_dissapear = true;
			curr_alpha = 1f;
		}
		
		/**
		 * Restores full alpha and cancels any fade left from an earlier cut before the knife is
		 * used.
		 */
		public void setActive()
		{
			this.active = true;
			wheel.sprite.setAlpha(1f);
			handle.sprite.setAlpha(1f);
			flag_dissapear = false;
		}
		
		/**
		 * Once alpha reaches zero the knife is marked inactive, so it is no longer drawn and
		 * further calls do nothing.
		 */
		public void dissapearing()
		{
			if (flag_dissapear)
			{
				this.curr_alpha -= incr_alpha;
				if (curr_alpha <= 0)
				{
					curr_alpha = 0;
					this.flag_dissapear = false;
					this.active = false; 
				}
				wheel.sprite.setAlpha(curr_alpha);
				handle.sprite.setAlpha(curr_alpha);
			}
		}

		/**
		 * The vector is the bottom-centre of the wheel: the wheel centre ends up at (x, y +
		 * radius), and the handle is placed so its pivot point lands on that centre.
		 */
		public void setPosition(Vector2 vector) 
		{
			wheel.set_Position(vector);
			handle.set_Position(vector,wheel.radius);
		}
		
		public void draw()
		{
			if (wheel != null)
				wheel.draw();
			if (handle != null)
				handle.draw();
		}
		
		public void dispose()
		{
			if (handle != null)
				handle.dispose();
			if (wheel != null)
				wheel.dispose();
			
			handle = null;
			wheel = null;
		}

		/**
		 * local_center is the handle's pivot, given as fractions of its width and height, which
		 * set_Position lines up with the wheel centre.
		 */
		private class Handle extends SimpleBase
		{
			private Vector2 local_center;
			
			public Handle(float width_to_height_ratio) 
			{
				super(CuttingPizza.this.batch, "italy/cutting_pizza/knife_hand.png", width_to_height_ratio,"handle");
				local_center = new Vector2();
				local_center.x = 0.1185567f * super.rect.width;
				local_center.y = (0.02f/1.5f) * super.rect.height;
			}

			/**
			 * Subtracting the pivot from the wheel centre places the handle corner so that the
			 * pivot and the wheel centre coincide.
			 */
			protected void set_Position(Vector2 position, float radius)
			{
				super.setPosition(position.x - local_center.x, position.y + radius - local_center.y);
			}
			
			public void shift_hor(float p_x)
			{
				super.rect.x += p_x;
				super.sprite.setPosition(super.rect.x, super.rect.y);
			}
			
			public void shift_vert(float p_y)
			{
				super.rect.y += p_y;
				super.sprite.setPosition(super.rect.x,super.rect.y);
			}
		}
		
		private class Wheel extends SimpleBase
		{
			
			private float curr_angle = 0;
			/**
			 * Degrees per radian, 180 divided by pi.
			 */
			private float rad_grad = (360f/(2f*(float)(Math.PI)));
			
			protected float radius;
			
			public Wheel(float width_to_height_ratio)  
			{
				super(CuttingPizza.this.batch, "italy/cutting_pizza/knife.png",width_to_height_ratio,"wheel");
				// Origin at the sprite centre makes setRotation spin the wheel in place.
				super.sprite.setOrigin(super.sprite.getWidth()/2, super.sprite.getHeight()/2);
				radius = super.rect.width/2;
			}
			
			protected void set_Position(Vector2 position)
			{
				super.setPosition(position.x - radius, position.y);
				
			}
			
			// the wheel rolls: rotation follows the travelled distance
			public void shift_hor(float p_x)
			{
				super.rect.x += p_x;
				super.sprite.setPosition(super.rect.x, super.rect.y);
				// Turns by travelled distance over radius: a shift of 5 with radius 20 is 0.25
				// radians, about 14.3 degrees. Subtracting makes a rightward move turn clockwise
				// under libGDX's counter-clockwise positive angles, and the wrap keeps the angle
				// between -360 and 360.
				double inc = (p_x)/radius;
				inc *= rad_grad;
				this.curr_angle -= inc;
				if (curr_angle >= 360f)
					curr_angle -= 360f;
				else if (curr_angle <= -360f)
					curr_angle += 360f;
				sprite.setRotation(this.curr_angle);
			}
			
			public void shift_vert(float p_y)
			{
				super.rect.y += p_y;
				super.sprite.setPosition(super.rect.x,super.rect.y);
				// Uses the absolute distance and always adds, so vertical travel turns the wheel
				// the same way whether it moves up or down.
				double inc = Math.abs((p_y)/radius);
				inc *= rad_grad;
				this.curr_angle += inc;
				if (curr_angle >= 360f)
					curr_angle -= 360f;
				else if (curr_angle <= -360f)
					curr_angle += 360f;
				sprite.setRotation(curr_angle);
			}
			
			protected float get_center_x()
			{	
				return super.rect.x + this.radius;
			}
			
			/**
			 * Offsets by radius, which is half the wheel's width, on this axis too.
			 */
			protected float get_center_y()
			{
				return super.rect.y + this.radius;
			}
		}
	}
}
