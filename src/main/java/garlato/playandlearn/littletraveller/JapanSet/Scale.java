/*
 * Runs a drag-and-drop balance game. Six items, two each of three kinds weighing 18, 8 and 4, are
 * laid out in random order, and the player drags each onto one of two cups hanging from a tilting
 * beam; each cup takes one of each kind. The host calls touched and reset for input, pre_calc once
 * per frame, then draw. A dropped item follows a Bezier path to its slot, moves from the shared
 * dragged list into its cup, and the beam turns toward the new weight difference. When both cups
 * hold three items they explode one by one and the next of three rounds begins; after the third,
 * the scale fades out and sets finished.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.Explosion;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Scale {
	/**
	 * Item travelling along its Bezier path into a cup; while it is set, touches are ignored and
	 * draw leaves this item to the scale.
	 */
	private Person rolling_person;
    private Random rand = new Random();
    /**
     * Divisor for an item's size once it is in a cup; each item also gets it as its scale_factor,
     * and Cup's slot offset arithmetic uses it.
     */
    private float cup_factor = 1.5f;
    /**
     * True while the current touch holds an item that has not just been dropped into a cup.
     */
    public boolean dragging = false;
    /**
     * Items still on the ground; each leaves this list when its roll into a cup ends, so the list
     * is empty when a round ends.
     */
    private Array<Person> dragged = new Array<Person>();
    private Array<String> explosion_elements = new Array<String>();
    /**
     * correctSound and wrongSound come from the caller and are not disposed here; pick_object and
     * new_object are loaded and disposed by this class.
     */
    private Sound correctSound, wrongSound, pick_object, new_object; 
    /**
     * Lets the pick sound play once per grab; reset clears it.
     */
    private boolean flag_pick = false;
    private Person touched_person;
    private World world;
    private SpriteBatch batch;
    private Main_Scale main_scale;
    private Finger finger;
    /**
     * Idle countdown for the hint finger. A touch, a running finger, a drawing explosion or a new
     * round resets it, so the hint appears only after 4000 ms without any of these.
     */
    private SimpleTimer peer_timer;
    /**
     * Scratch list that pre_calc reuses for the indexes of items not yet dropped.
     */
    private Array<Integer> indexes = new Array<Integer>();
    /**
     * Selects item pictures and sizes; reaching FINISH starts the fade-out.
     */
    private int tour = tours.FIRST;
    /**
     * Set by the scale once the final fade reaches zero alpha.
     */
    protected boolean finished = false;
    
	/**
	 * Round numbers; the Person constructor has pictures only for FIRST to THIRD.
	 */
	private class tours{
		public static final int FIRST  = 1;
		public static final int SECOND = 2;
		public static final int THIRD  = 3;
		public static final int FINISH = 4;
	}	
	
	/**
	 * Kind keys, used as pair keys, as cup destination keys and as the values randomizePersons
	 * shuffles.
	 */
	private class types{
		public static final int SUMO    = 0;
		public static final int SAMURAY = 1;
		public static final int GEISHA  = 2;		
	}	

	/**
	 * Order matters: randomizePersons must fill dragged before Main_Scale is built, because the
	 * cups read item widths from dragged to place their slots.
	 */
	public Scale(SpriteBatch batch, Sound correctSound, Sound wrongSound, World world){
		this.touched_person = null;
		this.batch = batch;
		this.correctSound = correctSound;
		this.wrongSound = wrongSound;
		this.world = world;
        this.pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
        this.new_object  = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
		for (int i=1;i<=3;i++) explosion_elements.add("japan/flowers/flower"+String.valueOf(i)+".png");
		randomizePersons();
		main_scale = new Main_Scale(1.0f);
		peer_timer = new SimpleTimer(4000);
		finger = new Finger(this.batch, this.world);
	}

    /**
     * Returns -1 when no ground item has that key, so callers must run while dragged still holds
     * every kind.
     */
    private float getPersonWidth(int pair){
    	for (Person person:dragged) if (person.pair_key==pair) return person.rect.width;
    	return -1f;
    }

    /**
     * Returns null when no ground item matches; correctPoint uses the result directly, so each
     * kind must still be on the ground.
     */
    private Person getPerson(int pair){
    	for (Person person:dragged) if (person.pair_key==pair) return person;
    	return null;
    }
	
    /**
     * Appends six new items to dragged in random order and spaces them evenly; dragged is expected
     * to be empty beforehand.
     */
    private void randomizePersons(){
    	Array<Integer> pairs = new Array<Integer>();
    	// Two of each kind: [0,0,1,1,2,2].
    	for (int i=0;i<3;i++){
    		pairs.add(i); pairs.add(i);
    	}
    	// Item size per round: 1.0 in the first, 1.1 in the second, 0.8 in the third.
    	float scale_factor = 1.0f;
    	if (tour==tours.THIRD) scale_factor = 0.8f;
    	else if (tour==tours.SECOND) scale_factor = 1.1f;
    	// Drawing a random index and removing it gives an even shuffle of the six keys.
    	while (pairs.size>0) {
    		int index = rand.nextInt(pairs.size);
    		dragged.add(new Person(pairs.get(index), scale_factor));
    		pairs.removeIndex(index);
    	}
    	// Items span x=20 to world_width-20 with equal gaps. For example, width 1280 and total
    	// item width 900 give gaps of (1260-20-900)/5 = 68, so the last item's right edge is at
    	// 1260.
    	float origin_x = 20, len = world.world_width-20;
    	float effective_length = 0;
    	for (int i=0;i<dragged.size;i++) 
    		effective_length+=dragged.get(i).texture.getWidth();
    	// Five gaps between six items.
    	int intervals = dragged.size-1;
    	float show_space = (len-origin_x-effective_length)/intervals;
    	for (int i=0;i<dragged.size;i++){
    		Person person = dragged.get(i);
    		// Every item rests at y = 75.
    		person.setPosition(new Vector2(origin_x, 75));
    		origin_x += person.sprite.getWidth()+show_space;
    	}
    }

	/**
	 * Releases the held item; if it was not dropped into a cup, it is sent back to where it
	 * started.
	 */
	public void reset(){
		this.flag_pick = false;
		this.dragging = false;
    	if (touched_person!=null) {
    		touched_person.catched = false;
	    	if (!touched_person.departure) touched_person.go_back();
    		touched_person = null;    		
    	}
	}

    /**
     * On a new touch, picks the first touchable item under the point; otherwise drags the held
     * one. Returns the held item's rectangle, or null when nothing is held, while an item rolls,
     * or when the held item has just been dropped.
     */
    public Rectangle touched(Vector3 touch_point){
    	this.dragging = false;
    	if (rolling_person!=null) return null;
    	// After a drop the item stays in touched_person but is not touchable, so later moves are
    	// ignored until reset clears it.
    	if (touched_person!=null && !touched_person.touchable) return null;
    	boolean new_take = false;
    	if (touched_person==null){
    		for (Person person:dragged)
    			if (person.touchable && person.rect.contains(touch_point.x, touch_point.y)) {
    				touched_person = person; touched_person.catched = true;
    				new_take = true;
    				break;
    			}
    	}
    	if (touched_person!=null) {
    		if (!flag_pick){
    			pick_object.play();
    			flag_pick = true;
    		}
    		// Any drag restarts the idle hint countdown and cancels a running hint.
    		peer_timer.reset();
    		if (finger.running) finger.stop();
    		touched_person.implement_touch(new_take, touch_point);
    		// The overlap rect must follow the new drag position before departure tests it against
    		// the cups.
    		touched_person.update_overlap_rect();
    		dragging = true;    		
    		// True when the item overlaps a cup that lacks its kind and its roll has begun.
    		if (main_scale.departure(touched_person)) {
    			dragging = false;
    			correctSound.play();
    			return null;
    		}
    		return touched_person.rect;    		
    	}
    	return null;
    }

    /**
     * Per-frame update: shows a hint when idle, advances the scale, and completes a finished roll.
     */
    public void pre_calc(){
    	if (peer_timer!=null && peer_timer.ticked())
    		if (finger.available) {
    			// Hint: takes a random ground item and a random cup still lacking its kind, and
    			// moves the finger from the item's centre to the cup's centre.
    			indexes.clear();    			
    			for (int i=0;i<dragged.size;i++) if (!dragged.get(i).departure) indexes.add(i);
    			int count = indexes.size;
    			if (count>0){
    				Person person = dragged.get(indexes.get(rand.nextInt(count)));
        			Cup cup = main_scale.getCupRandomly(person);
        			// When neither cup accepts the chosen item there is no hint, but the timer is
        			// still reset, so the next try comes one interval later.
        			if (cup!=null){
        				Rectangle soul  = person.rect;
        				Rectangle soul_cup = cup.rect;
        				Vector2 start = new Vector2(soul.x+soul.width/2f, soul.y+soul.height/2f);
        				Vector2 end   = new Vector2(soul_cup.x+soul_cup.width/2f, soul_cup.y+soul_cup.height/2f);
        				finger.start(start, end, 50);
        			}
    			}
    			peer_timer.reset();
    		}
    	if (main_scale!=null) main_scale.pre_calc();
    	if (rolling_person!=null){
    		// When the roll ends the item joins its cup and leaves dragged; the add comes before
    		// setNewAngleTarget so the new weight counts in the target.
    		if (!rolling_person.rolling_bezier()) {
    			rolling_person.parent.persons.add(rolling_person);
    			for (int i=0;i<dragged.size;i++) if (dragged.get(i).equals(rolling_person)) {
    				dragged.removeIndex(i);
    				break;
    			}
    			rolling_person = null;
    			main_scale.setNewAngleTarget();
    		}
    	}
    }

    /**
     * Ground items are drawn after the scale and the held item last, so it is on top; the rolling
     * item is skipped because Main_Scale.draw paints it.
     */
    public void draw(){
    	main_scale.draw();
    	Person unfixed_person = null;
    	for (Person person:dragged) 
    		if (person.equals(rolling_person)) continue;
    		else if (person.catched) unfixed_person = person;
    		else person.draw(batch);
    	if (unfixed_person!=null) unfixed_person.draw(batch);
    	if (finger!=null && finger.running) {
    		finger.ticker();
    		finger.draw();
    		// Keeps the hint from restarting while its animation runs.
    		peer_timer.reset();
    	}
    }
    
    /**
     * Cup items are disposed through main_scale and ground items here; batch, world and the two
     * caller sounds are left to the caller.
     */
    public void dispose(){
    	if (main_scale!=null) main_scale.dispose();
    	for (Person person:dragged) if (person!=null) person.dispose();
    	if (pick_object!=null) pick_object.dispose();
    	if (new_object!=null) new_object.dispose();
    	if (finger!=null) finger.dispose();
		explosion_elements.clear(); explosion_elements = null;
		main_scale = null;
    	dragged.clear(); dragged = null; 
    	pick_object = null;
    	new_object  = null;
    	finger = null;
    }


	/**
	 * Beam, arrow, base and two cups that tilt by the weight difference; also runs the
	 * end-of-round explosions and the final fade.
	 */
	class Main_Scale{
		protected boolean balancing = false;
		/**
		 * Angles are in degrees; incr_angle and max_angle drive the idle swing between -2 and 2.
		 */
		private float curr_angle = 0,
					  incr_angle = 0.02f, max_angle = 2f;
		/**
		 * dynamic_incr is fixed at 0.1 degree per frame from the first value of incr_angle and
		 * keeps it after incr_angle changes sign.
		 */
		private float scale = 1f, real_incr, target_angle, dynamic_incr = incr_angle*5;
		private Scale_Beam scale_beam;
		private Cup left_cup, right_cup;
		private Arrow arrow;
		private Base_Scale base_scale;
		private Array<SimpleBase> attributes = new Array<SimpleBase>();
		private Array<Cup> cups = new Array<Cup>();
		/**
		 * Null until both cups are full and the beam has settled.
		 */
		private SimpleTimer prepare_ingition;
		protected boolean finish = false;
		/**
		 * All six cup items sorted by pos_in_cup, which gives the ignition order.
		 */
		private Array<Person> allpersons = new Array<Person>();
		private boolean all_exploded = false;
		/**
		 * Fade step per frame; going from 1 to 0 takes about 67 calls.
		 */
		private float step_transpareny = .015f, current_transparency = 1f;
		private boolean dissapearing = false;
		
		private class PositionComparator implements Comparator<Person> {
		    @Override
		    public int compare(Person a, Person b) {
		        // Ascending slot order: left cup slots 0..2, then right cup slots 3..5.
		        return a.pos_in_cup - b.pos_in_cup;
		    }
		}		

		
		public Main_Scale (float scale){
			this.scale = scale;
			TextureRectangle text_rect = ComObject.mipmap("japan/scale/cup.png");
			this.left_cup  = new Cup(text_rect.texture, this.scale, "left_cup", text_rect.rect);
			this.right_cup = new Cup(text_rect.texture, this.scale, "right_cup", text_rect.rect);
			text_rect = ComObject.mipmap("japan/scale/scale_beam.png");
			this.scale_beam = new Scale_Beam(text_rect.texture, this.scale, "scale_beam", text_rect.rect);
			text_rect = ComObject.mipmap("japan/scale/arrow.png");
			this.arrow = new Arrow(text_rect.texture, this.scale, "arrow", text_rect.rect);
			text_rect = ComObject.mipmap("japan/scale/base_scale.png");
			this.base_scale = new Base_Scale(text_rect.texture, this.scale, "scale_base", text_rect.rect);
			this.attributes.add(scale_beam);
			this.attributes.add(arrow);
			this.attributes.add(base_scale);
			// The base is centred horizontally at y=100, the beam pivot sits at its top centre,
			// the cups hang from the beam bolts, and the arrow pivots on the beam's centre bolt.
			base_scale.setPosition(world.world_width/2f-base_scale.sprite.getWidth()/2f, 100);
			scale_beam.setPosition(base_scale.getStickPoint());
			left_cup.setPosition(new Vector2(scale_beam.left_bolt));
			right_cup.setPosition(new Vector2(scale_beam.right_bolt));
			arrow.setPosition(scale_beam.center_bolt);
			// Both cups share one random flag, so both use the same slot layout.
			boolean flag = (rand.nextInt(100)&1) == 1;
			left_cup.setDestinations(flag);
			right_cup.setDestinations(flag);
			cups.add(left_cup);
			cups.add(right_cup);
		}
		
		/**
		 * Builds five control points from the item's current corner to its slot, with both ends
		 * repeated and the middle 10% above the higher end. For example, start (100,75) and finish
		 * (400,300) give a middle of (250,330).
		 */
		private Vector2[] createBezierDataSet(Person soul, Cup cup){
			Vector2 points[] = new Vector2[5];
			
			Vector2 start  = new Vector2(soul.rect.x, soul.rect.y);
			Vector2 sdest  = soul.dest_point;
			Rectangle cdest = cup.rect;
			// dest_point is relative to the cup, so the cup's corner is added.
			Vector2 finish = new Vector2(sdest.x+cdest.x, sdest.y+cdest.y);
			Vector2 middle = new Vector2((start.x+finish.x)/2f, Math.max(start.y, finish.y)*1.1f);
			
			points[0]=start;
			points[1]=start;
			points[2]=middle;
			points[3]=finish;
			points[4]=finish;
			
			return points;
		}
		
		/**
		 * Returns null when both cups already hold this kind.
		 */
		public Cup getCupRandomly(Person soul){
			Array<Cup> available_cups = new Array<Cup>();
			for (Cup cup:cups) if (cup.permit(soul)) available_cups.add(cup);
			if (available_cups.size>0) return available_cups.get(rand.nextInt(available_cups.size));
			else return null;
		}
		
		/**
		 * Drops the item into the first overlapping cup that lacks its kind and starts its roll;
		 * an overlapping cup that already has the kind plays wrongSound when start_wrong_sound
		 * returns true.
		 */
		public boolean departure(Person soul){
			boolean deposited = false;
			for (Cup cup:cups) {
				if (cup.overlap_rect.overlaps(soul.overlap_rect))
					if (cup.permit(soul)){
						soul.touchable = false;
						soul.catched = false;
						soul.departure = true;
						soul.dest_point = cup.getDestination(soul.pair_key);
						soul.parent = cup;
						rolling_person = soul;
						Vector2[] pts = createBezierDataSet(soul, cup);
						soul.start_rolling(pts);
						return true;
					} else {
						if (!soul.departure && soul.start_wrong_sound()) wrongSound.play();
					}
				// deposited records any overlap at all; if the item touches no cup, reset_timer is
				// called on every ground item.
				if (!deposited) deposited = cup.overlap_rect.overlaps(soul.overlap_rect);
			}
			if (!deposited) {
				for (Person person:dragged) person.reset_timer();
			}
			return false;
		}
		
		/**
		 * The target is left weight minus right weight, in degrees. For example, 18 on the left
		 * and 8 on the right give 10, reached from 0 in 100 frames at 0.1 per frame.
		 */
		protected void setNewAngleTarget(){
			float weight_left = left_cup.getWeight(), 
				  weight_right = right_cup.getWeight();
			this.target_angle = weight_left-weight_right;
			if (this.target_angle<this.curr_angle) real_incr = -dynamic_incr;
			else real_incr = dynamic_incr;
		}
		
		/**
		 * Stages in order: fade while disappearing, the explosion timer, the idle swing when
		 * finished or both cups are empty, otherwise a step toward the target angle.
		 */
		public void pre_calc(){
			if (finished) return;
			boolean left_flag = true;
			if (dissapearing){
				current_transparency-=step_transpareny;
				if (current_transparency<=0) {
					current_transparency = 0f;
					finished = true;
				}
				base_scale.sprite.setAlpha(current_transparency);
				arrow.sprite.setAlpha(current_transparency);
				scale_beam.sprite.setAlpha(current_transparency);
				left_cup.sprite.setAlpha(current_transparency);
				right_cup.sprite.setAlpha(current_transparency);				
				return;
			}
			// The first tick, after 1000 ms, gathers both cups' items in slot order and shortens
			// the interval to 200 ms; each later tick ignites the next unstarted item.
			if (prepare_ingition!=null && prepare_ingition.ticked()){
				if (allpersons.size!=0) {
					boolean all_started = true;
					for (Person person:allpersons) if (!person.explosian_started) {
						all_started = false;
						person.ignition();
						break;
					}
					// The tick after the last ignition finds every item started, drops the timer
					// and marks all as exploded.
					if (all_started) {
						prepare_ingition = null;
						all_exploded = true;
					} else prepare_ingition.reset();
				} else {
					// Slots are numbered 0..2 in the left cup and 3..5 in the right. With the flag
					// true each cup has geisha, sumo and samurai in that order, so the left cup
					// gets 0, 1, 2.
					left_cup.init_position_to_sort(0);
					right_cup.init_position_to_sort(3);
					for (Person person:left_cup.persons) allpersons.add(person);
					for (Person person:right_cup.persons) allpersons.add(person);
					allpersons.sort(new PositionComparator());
					prepare_ingition.interval = 200;
					prepare_ingition.reset();
				}
			}
			// Idle swing between -max_angle and max_angle, with the cups following the current
			// bolt positions.
			if (finish || left_cup.persons.size==0 && right_cup.persons.size==0){
				curr_angle+=incr_angle;
				// Direction flips once the limit is reached, so the angle can pass it by one step.
				if (curr_angle>=max_angle || curr_angle<=-max_angle) incr_angle*=-1;
				scale_beam.setRotation(curr_angle);
				left_cup.setPosition(new Vector2(scale_beam.left_bolt_current));
				right_cup.setPosition(new Vector2(scale_beam.right_bolt_current));
				arrow.setRotation(curr_angle);
				// The explosion timer is created once, after the beam settles with both cups full.
				if (finish && prepare_ingition==null) prepare_ingition = new SimpleTimer(1000);
				if (finish && all_exploded) {
					boolean next_step = true;
					for (Person person:allpersons) if (!person.if_finish_explosion()) {
						next_step = false;
						break;
					}
					// Every explosion has finished, so the round advances.
					if (next_step) {
						tour++;
						peer_timer.reset();
						// After the third round, stop here; the fade runs on the following frames.
						if (tour>=tours.FINISH) {
							dissapearing = true;
							return;
						}
						// The cup lists hold the same items as allpersons, so they are cleared
						// without being disposed a second time.
						for (Person person:allpersons) person.dispose();
						allpersons.clear();
						left_cup.persons.clear();
						right_cup.persons.clear();
						finish = false;
						all_exploded = false;
						prepare_ingition = null;
						// dragged is empty here, so it is refilled before setDestinations reads
						// the widths.
						randomizePersons();
						new_object.play();
						left_flag = (rand.nextInt(100)&1) == 1;
						left_cup.setDestinations(left_flag); right_cup.setDestinations(left_flag);
					}
				}
			} else {
				// Target reached. With both cups full the weights are equal (30 each), so the
				// target is 0, and arriving there sets finish.
				if (real_incr>0 && curr_angle>=target_angle ||
					real_incr<0 && curr_angle<=target_angle){
					if (left_cup.persons.size==3 && right_cup.persons.size==3) finish = true;
					this.balancing = false;
					return;
				}
				this.balancing = true;
				curr_angle+=real_incr;
				scale_beam.setRotation(curr_angle);
				left_cup.setPosition(new Vector2(scale_beam.left_bolt_current));
				right_cup.setPosition(new Vector2(scale_beam.right_bolt_current));
				arrow.setRotation(curr_angle);
			}
		}
		
		/**
		 * Cups are drawn over the base. While an item rolls, it is drawn, then its target cup
		 * again over it, then the beam and arrow on top.
		 */
		public void draw(){
			this.base_scale.draw();
			this.left_cup.draw();
			this.right_cup.draw();
			if (rolling_person==null) {
				this.scale_beam.draw();
				this.arrow.draw();
			} else {
				rolling_person.draw(batch);
				rolling_person.parent.draw();
				scale_beam.draw();
				arrow.draw();
			}
		}
		
		/**
		 * Disposes the beam, arrow and base, then the cups, which dispose their items.
		 */
		public void dispose(){
	    	for (SimpleBase object:attributes) if (object!=null) object.dispose();
	    	attributes.clear(); attributes = null;
	    	for (Cup cup:cups) cup.dispose();
	    	cups.clear(); cups = null;
		}
	}
	

	/**
	 * Pointer pivoting at fixed fractions of its own sprite size; the super constructor sets
	 * sprite before these field initializers run.
	 */
	class Arrow extends SimpleBase{
		private float width = sprite.getWidth(), height= sprite.getHeight(),
					  center_x = width*.4949495f, center_y=height*.9362934f;
		
		public Arrow(Texture texture, float scale, String name, Rectangle rect){
			super(batch, texture, name, rect, scale);
			sprite.setOrigin(this.center_x, this.center_y);
		}
		
		/**
		 * Puts the pivot, not the corner, at pos2.
		 */
		protected void setPosition(Vector2 pos2){
			this.setPosition(pos2.x-this.center_x, pos2.y-this.center_y);
		}

		protected void setRotation(float angle){
			this.sprite.setRotation(angle);
		}
	}

	/**
	 * Beam turning about center_bolt; left_bolt and right_bolt are the unrotated bolt points, and
	 * the *_current fields hold them after the last setRotation.
	 */
	class Scale_Beam extends SimpleBase{
		private float width = sprite.getWidth(), height = sprite.getHeight(),
					  bolt_radius, init_angle;
		protected Vector2 left_bolt = new Vector2(), right_bolt = new Vector2(), 
						  left_bolt_current = new Vector2(), 
						  right_bolt_current = new Vector2(), 
						  center_bolt = new Vector2(this.width*.5f, this.height*.39473686f);

		public Scale_Beam(Texture texture, float scale, String name, Rectangle rect){
			super(batch, texture, name, rect, scale);
			this.sprite.setOrigin(this.center_bolt.x, this.center_bolt.y);
			this.left_bolt.x = this.width*.043589745f;
			this.left_bolt.y = this.height*.7236842f;
			this.right_bolt.x = this.width*.95897436f;
			this.right_bolt.y = this.height*.7236842f;
			// bolt_radius and init_angle give the right bolt relative to the pivot in polar form;
			// the left bolt is handled as its mirror.
			this.bolt_radius = (float) Math.sqrt(
								(this.right_bolt.x-this.center_bolt.x)*(this.right_bolt.x-this.center_bolt.x) + 
								(this.right_bolt.y-this.center_bolt.y)*(this.right_bolt.y-this.center_bolt.y)
								);
			this.init_angle = (float) Math.asin((this.right_bolt.y-this.center_bolt.y)/this.bolt_radius);
		}

		/**
		 * Same setup as the other constructor, loading from a file name.
		 */
		public Scale_Beam(String file_name, float scale, String name){
			super(batch, file_name, scale, name);
			this.sprite.setOrigin(this.center_bolt.x, this.center_bolt.y);
			this.left_bolt.x = this.width*.043589745f;
			this.left_bolt.y = this.height*.7236842f;
			this.right_bolt.x = this.width*.95897436f;
			this.right_bolt.y = this.height*.7236842f;
			this.bolt_radius = (float) Math.sqrt(
								(this.right_bolt.x-this.center_bolt.x)*(this.right_bolt.x-this.center_bolt.x) + 
								(this.right_bolt.y-this.center_bolt.y)*(this.right_bolt.y-this.center_bolt.y)
								);
			this.init_angle = (float) Math.asin((this.right_bolt.y-this.center_bolt.y)/this.bolt_radius);
		}
		
		/**
		 * Moves the sprite so center_bolt lands on pos2 and shifts the bolt points to world
		 * coordinates; the fields change in place, so each call adds the offset again.
		 */
		protected void setPosition(Vector2 pos2){
			float delta_x = pos2.x-this.center_bolt.x, delta_y = pos2.y-this.center_bolt.y;
			this.setPosition(delta_x, delta_y);
			this.left_bolt.x+=delta_x;
			this.left_bolt.y+=delta_y;
			this.right_bolt.x+=delta_x;
			this.right_bolt.y+=delta_y;
			this.center_bolt.x+=rect.x;
			this.center_bolt.y+=rect.y;
		}
		
		/**
		 * Turns the bolt points by angle about the pivot. At 0 they are (cx + r·cos init, cy +
		 * r·sin init) on the right and (cx - r·cos init, cy + r·sin init) on the left, both at one
		 * height.
		 */
		protected void setRotation(float angle){
			this.sprite.setRotation(angle);
			angle = (float) Math.toRadians(angle);
			this.left_bolt_current.x = this.center_bolt.x-this.bolt_radius*(float)Math.cos(angle-this.init_angle);
			this.left_bolt_current.y = this.center_bolt.y-this.bolt_radius*(float)Math.sin(angle-this.init_angle);
			this.right_bolt_current.x = this.center_bolt.x+this.bolt_radius*(float)Math.cos(angle+this.init_angle);
			this.right_bolt_current.y = this.center_bolt.y+this.bolt_radius*(float)Math.sin(angle+this.init_angle);
		}
	}

	/**
	 * Base whose top centre holds the beam pivot.
	 */
	class Base_Scale extends SimpleBase{
		
		public Base_Scale(Texture texture, float scale, String name, Rectangle rect){
			super(batch, texture, name, rect, scale);
		}
		
		protected Vector2 getStickPoint(){
			return new Vector2(rect.x+rect.width/2f,rect.y+rect.height);
		}
	}


	/**
	 * Cup holding at most one item of each kind, with slot offsets per kind measured from its
	 * corner.
	 */
	class Cup extends SimpleBase{
		/**
		 * Slot numbers set the explosion order; sumo is always the middle slot, and geisha and
		 * samurai take 0 or 2 depending on the layout flag.
		 */
		protected int sumo_pos = 1, geisha_pos;
		private int samurai_pos;
		protected Array<Person> persons = new Array<Person>();
		/**
		 * Full width and the middle third of the cup's height; drops are tested against this.
		 */
		protected Rectangle overlap_rect = new Rectangle();
		HashMap<Integer, Vector2> destinations = new HashMap<Integer, Vector2>();

		public Cup(Texture texture, float scale, String name, Rectangle rect){
			super(batch, texture, name, rect, scale);
			this.overlap_rect.height = this.rect.height/3f;
			this.overlap_rect.width  = this.rect.width;
		}

		public Cup(String file_name, float scale, String name){
			super(batch, file_name, scale, name);
			this.overlap_rect.height = this.rect.height/3f;
			this.overlap_rect.width  = this.rect.width;
		}
		
		
		/**
		 * Puts geisha on the left and samurai on the right when left is true, swapped otherwise,
		 * with sumo centred; it reads widths from dragged, so every kind must still be there.
		 */
		protected void setDestinations(boolean left){
			Vector2 geisha_pt = new Vector2(0,0), samurai_pt = new Vector2(0,0), 
					sumo_pt = new Vector2(0,0);
			// Item widths at in-cup size: full width divided by 1.5.
			float geish_w = getPersonWidth(types.GEISHA)/cup_factor,
                  sumo_w = getPersonWidth(types.SUMO)/cup_factor,
                  sam_w  = getPersonWidth(types.SAMURAY)/cup_factor;
			if (left){
				geisha_pos = 0; samurai_pos = 2;
				geisha_pt.x = 0;
				samurai_pt.x= this.rect.width-sam_w;
			} else {
				geisha_pos = 2; samurai_pos = 0;
				geisha_pt.x = this.rect.width-geish_w;
				samurai_pt.x= 0;				
			}
			sumo_pt.x = (this.rect.width-sumo_w)/2f;
			// Sumo sits 5% of the cup height up and the others 10%; the side slots are then pulled
			// in by 10% of the cup width.
			sumo_pt.y+= this.rect.height*.05f; geisha_pt.y+= this.rect.height*.1f;
			samurai_pt.y = geisha_pt.y;
			if (left){
				geisha_pt.x+= this.rect.width*.1f;
				samurai_pt.x-= this.rect.width*.1f;
			} else {
				geisha_pt.x-= this.rect.width*.1f;
				samurai_pt.x+= this.rect.width*.1f;
			}
			correctPoint(sumo_pt, types.SUMO);
			correctPoint(samurai_pt, types.SAMURAY);
			correctPoint(geisha_pt, types.GEISHA);
			this.destinations.put(types.SUMO, sumo_pt);
			this.destinations.put(types.SAMURAY, samurai_pt);
			this.destinations.put(types.GEISHA, geisha_pt);
		}
		
		/**
		 * Shifts the point by half the size lost to in-cup scaling; an item 90 wide moves left by
		 * 90*(1-1/1.5)/2 = 15.
		 */
		private void correctPoint(Vector2 point, int pair){
			Person person = getPerson(pair);
			Rectangle person_rect = person.rect;
			point.x-=person_rect.width*(1-1/cup_factor)/2f;
			point.y-=person_rect.height*(1-1/cup_factor)/2f;			
		}
		
		/**
		 * from offsets the slots so the left cup uses 0..2 and the right 3..5.
		 */
		protected void init_position_to_sort(int from){
			for (Person person:persons) {
				if (person.pair_key==types.SUMO) person.pos_in_cup = sumo_pos+from;
				else if (person.pair_key==types.GEISHA) person.pos_in_cup = geisha_pos+from;
				else person.pos_in_cup = samurai_pos+from;
			}
		}
		
		/**
		 * Sum of item weights; a full cup weighs 18+8+4 = 30.
		 */
		protected int getWeight(){
			int sum = 0;
			for (Person person:persons) sum+=person.weight;
			return sum;
		}

		protected Vector2 getDestination(int pair){
			return new Vector2(destinations.get(pair));
		}
		
		/**
		 * Rejects a second item of a kind already in this cup.
		 */
		public boolean permit(Person new_person){
			for (Person person:persons) if (person.pair_key==new_person.pair_key) return false;
			return true;
		}
		
		/**
		 * Sumo is drawn first so the others overlap it; the rolling item follows unless it is a
		 * sumo.
		 */
		private void drawPersons(){
			for (Person person:persons) 
				if (person.pair_key==types.SUMO){
					person.draw_person();
					break;
				}
			for (Person person:persons) if (person.pair_key!=types.SUMO) person.draw_person();
			if (rolling_person!=null && rolling_person.pair_key!=types.SUMO) 
				rolling_person.draw(batch);
		}
		
		/**
		 * Items go under the cup sprite.
		 */
		@Override
		public void draw(){
			drawPersons();
			super.draw();
		}
		
		/**
		 * lower_pos is the cup's top centre, so the cup hangs below the bolt; the overlap rect is
		 * centred vertically, and each item is placed at its dest_point from the cup's corner.
		 */
		protected void setPosition(Vector2 lower_pos){
			this.rect.x = lower_pos.x-this.rect.width/2f;
			this.rect.y = lower_pos.y-this.rect.height;
			this.setPosition(this.rect.x, this.rect.y);
			overlap_rect.x = rect.x;
			overlap_rect.y = rect.y+(rect.height-overlap_rect.height)/2f;
			for (Person person:persons) {
				person.rect.x = person.dest_point.x+rect.x;
				person.rect.y = person.dest_point.y+rect.y;
			}
		}
		
		/**
		 * Disposes the cup's items along with its own sprite.
		 */
		@Override
		public void dispose(){
			super.dispose();
			for (Person person:persons) person.dispose();
			persons.clear(); persons = null;
		}
	}
	
	/**
	 * Draggable item whose kind sets its weight and, with the round, its picture; it explodes at
	 * the end of a round.
	 */
	class Person extends DraggedObject{
		protected float weight = 0f;
		private Dragging drag;
		protected Cup parent = null;
		protected boolean explosian_started = false;
		protected int pos_in_cup = 0;
		protected Explosion explosion;
		
		/**
		 * Weight comes from the kind: 18, 8 or 4.
		 */
		public Person(int pair, float scale) {
			super(pair);
			String file_name="";
			switch (pair){
			case types.SUMO:
				weight = 18f;
				switch (tour){
				case tours.FIRST:
					file_name = "japan/scale/first_tour/sumo.png";
					break;
				case tours.SECOND:
					file_name = "japan/scale/second_tour/cat.png";
					break;
				case tours.THIRD:
					file_name = "japan/scale/third_tour/vase.png";
					break;
				}
				break;
			case types.SAMURAY:
				weight = 8f;
				switch (tour){
				case tours.FIRST:
					file_name = "japan/scale/first_tour/samourai.png";
					break;
				case tours.SECOND:
					file_name = "japan/scale/second_tour/fish.png";
					break;
				case tours.THIRD:
					file_name = "japan/scale/third_tour/teapot.png";
					break;
				}
				break;
			case types.GEISHA:
				weight = 4f;
				switch (tour){
				case tours.FIRST:
					file_name = "japan/scale/first_tour/geisha.png";
					break;
				case tours.SECOND:
					file_name = "japan/scale/second_tour/crab.png";
					break;
				case tours.THIRD:
					file_name = "japan/scale/third_tour/veer.png";
					break;
				}
				break;
			}
			// Scale 1 loads the file directly; other scales go through ComObject.stretch.
			if (scale==1f) texture = new Texture(file_name);			
			else texture = ComObject.stretch(file_name, scale);
			use_scaling = true;
			// Size used once the item is in a cup.
			this.scale_factor = cup_factor;
			this.bezier_steps = 20;
			this.explosion = new Explosion(batch, world, explosion_elements, 200);
		}

		/**
		 * The Dragging helper is created on first touch from init_point and reused afterwards.
		 */
		public void implement_touch(boolean new_touch, Vector3 touch_point){
	    	if (drag==null){
	    		drag = new Dragging(rect, init_point.x, init_point.y);
	    	}
	    	drag.touch_result(new_touch, touch_point);
		}
		
		protected boolean if_finish_explosion(){
			return explosion.finished();
		}

		/**
		 * Sets the flag first so pre_calc's next tick moves on to another item.
		 */
		protected void ignition(){
			this.explosian_started = true;
			this.explosion.ignition(this.sprite.getBoundingRectangle());
		}
		
		@Override
		public void dispose(){
			super.dispose();
			if (this.explosion!=null) this.explosion.dispose();
			this.explosion = null;
		}
		
		/**
		 * After ignition the explosion replaces the sprite and keeps resetting the hint timer.
		 */
		public void draw_person(){
			if (!explosian_started) draw(batch);
			else {
				explosion.draw();
				peer_timer.reset();
			}
		}
		
		/**
		 * Sets the corner directly, then calls init_2.
		 */
		public void setPosition(Vector2 vector){
			this.rect.x = vector.x;
			this.rect.y = vector.y;
			this.init_2();
		}
	}
}
