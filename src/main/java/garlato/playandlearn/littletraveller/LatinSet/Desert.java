/*
 * Runs one desert level as a fixed sequence of drag puzzles driven by the state field. First two
 * cacti of different sizes fly in and are dragged onto the matching pots. Then each accessory
 * arrives as a big and a small copy to be dragged onto the matching cactus. After that the cacti
 * roll off along Bezier paths while two Stakan objects are filled, and finally each glass is
 * dragged into its cactus's right hand. pre_calc advances animations, timers and phase changes
 * each frame, draw paints in layer order, touched drags whatever a touch lands on, reset drops a
 * held item back, and finished turns true after the end-of-level sequence. The inner classes are
 * non-static and read and write the outer fields (state, both bodies, pots, rand, world) directly,
 * and every drop is checked by rectangle overlap against the correct target and the other size's
 * target.
 */
package garlato.playandlearn.littletraveller.LatinSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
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
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Owns every sprite, sound and timer of the level; body, accessory, container, table and garland
 * objects are inner classes sharing this instance's fields.
 */
public class Desert {
	
    /**
     * The order of the values matters: pre_calc relies on it (state < DRAGGING_FRUITS), and so does
     * ContainerObject.draw (state < ROLLING_TO_CORNERS).
     */
    private class states{
    	
    	/**
    	 * The numbers do not follow phase order: ARRIVING_INIT_POSITION (10) comes between
    	 * DRAGGING_BODIES and DRAGGING (20), and START_COCTAIL (50) lies below DRAGGING_FRUITS
    	 * (60), which is what lets pre_calc jump from it into the fruit phase.
    	 */
    	public final static int ARRIVING_BODIES = 0;
    	public final static int DRAGGING_BODIES = 5;
    	public final static int DRAGGING = 20;
    	public final static int ARRIVING_INIT_POSITION = 10;
    	public final static int PAUSE = 30;
    	public final static int ROLLING_TO_CORNERS = 40;
    	public final static int DRAGGING_FRUITS = 60;
    	public final static int START_COCTAIL = 50;
    	public final static int NEW_SCENE_ROLLING = 70;
    	public final static int GLASS_DRAGGING = 80;
    	
    }
    
	private Random rand = new Random();   
	private int state = states.ARRIVING_BODIES;   
    /**
     * Accessories still to be placed; an entry moves to completed once both its copies are
     * dropped.
     */
    private Array <Thing> things = new Array <Thing> ();
    private Array <Thing> completed = new Array <Thing> ();
    /**
     * The accessory currently on screen; it is things.get(index) until passActive removes it.
     */
    private Thing active;
    private Dragable touched_dragable = null;
    private int index;
    /**
     * Scale of every small copy (small cactus, small pot, small accessory, small face) relative to
     * the big one.
     */
    private float body_factor = 0.6f;
    
    private Body big_body;
    private Body small_body;
    
    /**
     * Played once per grab; flag_pick keeps it from repeating on every touched call of the same
     * drag and is cleared in reset.
     */
    private Sound pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
    private boolean flag_pick = false;
    private Sound new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
    
    private SpriteBatch batch;
    private World world;
    private Sound correctSound;
    private Sound wrongSound;
	private SimpleBase small_pot;
	private SimpleBase big_pot;
	private SimpleBase big_shadow;
	private SimpleBase small_shadow;
	private ContainerObject small_container;
	private ContainerObject big_container;
	private Finger finger;
    private SimpleTimer peer_timer;
	private Table table = new Table ();    
	/**
	 * Counts ends of Bezier trips; reaching 2 triggers the next phase. randomize_stakan_starting
	 * sets it back to 0 before the return trip.
	 */
	private int corner_counter = 0;
	
	public boolean finished = false;

	private Stakan small_stakan;
	private Stakan big_stakan;
	private Body dragged_body;
	private Stakan touched_stakan;
	private SimpleTimer pause_timer;
	private Stakan.Dragable fantom_fruit;
	private SimpleTimer after_glass_delay;
	private Stakan.Dragable touched_fruit;
	private End_Of_Level_N end_of_level;
	private SimpleTimer finish_timer;
	private Garland garland;
	/**
	 * big_spot_touch marks that a press grabbed nothing but hit the big pot; reset_any turns it
	 * into one count here.
	 */
	private int big_spot_touch_count = 0;
	private boolean big_spot_touch = false;
	private Music bubbles = null;	
	/**
	 * While non-null, wrong drops stay silent; pre_calc clears it once its 2000 ms interval ticks.
	 */
	private SimpleTimer forbid_wrong_sound;
	
	/**
	 * Builds the scene in a fixed order: pots and shadows first, because ContainerObject copies
	 * the pot rectangles when constructed, then accessories, cacti, hint finger, containers,
	 * cross-wired target rectangles, garland and end-of-level screen.
	 */
	public Desert (SpriteBatch batch, Sound correctSound, Sound wrongSound, World world) {
		
		this.batch = batch;    
		this.correctSound = correctSound;
		this.wrongSound = wrongSound;
		this.world = world;
		big_pot = new SimpleBase (this.batch, "latin/pot.png", 1.0f, "big_pot");
		small_pot = new SimpleBase (this.batch, "latin/pot.png", body_factor, "small_pot");
		big_shadow = new SimpleBase (this.batch, "latin/shadow_pot.png", 1.0f, "big_pot");
		small_shadow = new SimpleBase (this.batch, "latin/shadow_pot.png", body_factor, "small_pot");
				
		// Gap that spreads the two pots across the right 60% of the world, starting at 40% of its
		// width. Example: width 1920 with pots 300 and 180 wide gives (1152 - 480)/2 = 336, so the
		// pots span 768 to 1584 with 336 left over at the right edge as well.
		float dx = (this.world.world_width*0.6f - small_pot.rect.width - big_pot.rect.width)/2;		
		float dy = 90f;

		// Random left/right order of the two pots.
		if (rand.nextInt(2) == 1) {
			small_pot.setPosition(this.world.world_width*0.4f, dy);    
			big_pot.setPosition(this.world.world_width*0.4f + small_pot.rect.width + dx, dy);
		}
		else {
			big_pot.setPosition(this.world.world_width*0.4f, dy);
			small_pot.setPosition(this.world.world_width*0.4f + big_pot.rect.width + dx, dy);
		}
		
		// Centers each shadow horizontally under its pot and lowers it by half its own height, so
		// the shadow's middle lies on the pot's bottom edge.
		float big_shadow_dx = big_pot.rect.x + big_pot.rect.width/2f - big_shadow.rect.width/2f;
		float big_shadow_dy = big_pot.rect.y - big_shadow.rect.height/2f;
		big_shadow.setPosition(big_shadow_dx, big_shadow_dy);
		float small_shadow_dx = small_pot.rect.x + small_pot.rect.width/2f - small_shadow.rect.width/2f;
		float small_shadow_dy = small_pot.rect.y - small_shadow.rect.height/2f;
		small_shadow.setPosition(small_shadow_dx, small_shadow_dy);
		
		//Create all the accessories
		String [] instruments = {"instruments", "glasses", "hat", "poncho"};
		// Each name becomes a Thing with a big and a small Dragable loaded from latin/<name>.png.
		for (int i = 0; i < instruments.length; i++) {
			things.add(new Thing (instruments[i]));
		}
				
		// The big cactus is mirrored at random and the small one always the opposite way, so the
		// two never face the same direction.
		boolean big_flipped;	
		if (rand.nextInt(2) == 1)
			big_flipped = true;
		else
			big_flipped = false;		
		
		//Create two bodies
		big_body = new Body (big_flipped, 1.0f);
		small_body = new Body (!big_flipped, body_factor);
				
		// set some arbitrary positions
		big_body.set_Position(100f, 100f);
		small_body.set_Position(500f, 100f);
		
		//Coin on which body will be on the top				
		Body upper, lower;
		
		// Parity of a number in 0..21; eleven of the 22 values are odd, so this is a fair coin.
		int coin = rand.nextInt(22) & 1;
		if (coin == 1) {
			upper = big_body;
			lower = small_body;
		}
		else {
			upper = small_body;
			lower = big_body;
		}
		
		// Splits the spare height into three equal gaps: below the lower cactus, between them and
		// above the upper one. Example: height 1080 with cacti 400 and 240 tall gives (1080 -
		// 640)/3 ≈ 146.7, so the lower stops at y 146.7 and, if the big one is on top, it stops at
		// 1080 - 400 - 146.7 ≈ 533.3.
		float middle_dy_free_space = (this.world.world_height - (big_body.rect.height + small_body.rect.height))/3;		
		// Each cactus starts off screen and slides in over 100 pre_calc calls; the last argument
		// is used as a step count.
		upper.prepare_to_move(true, this.world.world_height - upper.rect.height - middle_dy_free_space, 100);
		lower.prepare_to_move(false, middle_dy_free_space, 100);
		
		// Centers the small cactus on the big one's vertical axis.
		small_body.rect.x = big_body.rect.x + big_body.rect.width/2 - small_body.rect.width/2;
		// Six idle seconds before a hint finger appears; reset on every touch and each frame the
		// finger is running.
		peer_timer = new SimpleTimer (6000);    
        finger = new Finger(batch, world);
		
	    small_container = new ContainerObject (true);    
	    big_container = new ContainerObject (false);
	    
	    // Each cactus's correct target is its own pot's overlap rectangle and its wrong target the
	    // other pot's; these are shared references, not copies.
	    big_body.dest_overlap_rect = big_container.overlap_rect;
	    small_body.dest_overlap_rect = small_container.overlap_rect;
	    
	    big_body.wrong_dest_overlap_rect =  small_container.overlap_rect;
	    small_body.wrong_dest_overlap_rect =  big_container.overlap_rect;
	    
	    // Seat points are computed now from the pot positions; the pots do not move until the
	    // rolling phase.
	    big_container.setDestination(big_body);
	    small_container.setDestination(small_body);
	    
	    garland = new Garland();
	    end_of_level = new End_Of_Level_N(batch, world);
		
	}
	
	
	/**
	 * Deals the next pair of Stakan items, or ends the item phase. Called when the Stakan objects
	 * are created and again each time both current items have been dropped.
	 */
	public void getNextFruit() {
		
		// The small glass's size decides for both. At 0 the big glass is flagged filled and, 2000
		// ms later, pre_calc waits until both glasses report completed before rolling the cacti
		// back; active is left unchanged.
		int size = small_stakan.getSize();
		
		if (size == 0) {
			big_stakan.filled_flag = true;
			after_glass_delay = new SimpleTimer(2000);
			return;
		} else {			
			// With one item left, or on a coin flip, each item is activated at its own glass's
			// horizontal center; otherwise they start crossed, each at the other glass's center,
			// so each has to be carried across.
			if (size == 1 || rand.nextBoolean()) {
				small_stakan.activate_next(0, small_stakan.get_centerX());
				big_stakan.activate_next(0, big_stakan.get_centerX());
			} else {
				small_stakan.activate_next(0, big_stakan.get_centerX());
				big_stakan.activate_next(0, small_stakan.get_centerX());
			}
		}
		

		// Each item's wrong target is the other glass, which gives the wrong sound when it is
		// dropped there.
		small_stakan.active.owner_overlap_rect =  small_stakan.get_overlap_rect();
		small_stakan.active.wrong_owner_overlap_rect =  big_stakan.get_overlap_rect();
		big_stakan.active.owner_overlap_rect = big_stakan.get_overlap_rect();
		big_stakan.active.wrong_owner_overlap_rect = small_stakan.get_overlap_rect();
				
	}
	
	
	/**
	 * An index of -1 picks a random remaining accessory; any other value selects that position in
	 * things. The pair is mirrored to match its cactus and sent flying in, and glasses get an
	 * extra 1.2 scale while dragged, which go_dest divides back out.
	 */
	private void getNextThing (int index) {
		
		if (index != -1) 
			this.index = index;
		else
			this.index = rand.nextInt(things.size);
			
		active = things.get(this.index);
		active.big.setFlipping();
		active.small.setFlipping();
		active.randomize_starting(100);
		
		if (active.big.name.contains("glasses")) {
			active.setAddScale(1.2f);
		}
	}

	/**
	 * Moves the finished accessory to completed and removes it by the index it was chosen with.
	 * When none remain, the scene enters PAUSE and pause_timer starts the rolling phase after 2000
	 * ms.
	 */
	private void passActive() {
		
		completed.add(active);
		things.removeIndex(index);
		
		if (things.size > 0) {    		
			getNextThing(-1);    		
		}
		else {    		
			state = states.PAUSE;    		
			pause_timer = new SimpleTimer (2000);    		
		}     	
		
	}
	
	/**
	 * Lays out the two glasses for their entry, one from the top and one from the bottom, with
	 * three equal vertical gaps as for the cacti, using glass heights scaled by 1.4 and
	 * big_stakan.end_scale.
	 */
	protected void randomize_stakan_starting(int dy) {
		
		Stakan up, lower;
		
		if (rand.nextBoolean()) {    		
			up = big_stakan;
			lower = small_stakan;    		
		} else {
			up = small_stakan;
			lower = big_stakan;    		
		}
				
		float IMAGE_FACTOR = 1.4f;		
		// Example: height 1080 with scaled glass heights 300 and 200 gives (1080 - 500)/3 ≈ 193.3
		// per gap.
		float middle_dy_free_space = (world.world_height - (big_stakan.glass.rect.height*IMAGE_FACTOR*big_stakan.end_scale + small_stakan.glass.rect.height*IMAGE_FACTOR*big_stakan.end_scale))/3;
		float upper_stakan_dx = 180f + (big_stakan.glass.rect.width*big_stakan.end_scale)/2    				
				- (small_stakan.glass.rect.width*big_stakan.end_scale)/2;
		float lower_stakan_dx = 180f;
		
		// After the swap the small glass always gets the centering offset, so both glasses end up
		// centered on x = 180 + half the big glass's scaled width.
		if (up.equals(big_stakan)) {
			
			float temp = upper_stakan_dx;
			upper_stakan_dx = lower_stakan_dx;
			lower_stakan_dx = temp;
			
		}
		
		up.prepare_to_bezier(upper_stakan_dx, world.world_height - (up.glass.rect.height*IMAGE_FACTOR*big_stakan.end_scale) - middle_dy_free_space, 100);    	
		lower.prepare_to_bezier(lower_stakan_dx, middle_dy_free_space, 100);    	
		// Cleared so the return trip in Body.pre_calc counts from zero again.
		corner_counter = 0;
    	
	}
    
	/**
	 * Per-frame update. Timers are checked before the bodies move, so a phase change triggered
	 * here already applies to this frame's body update.
	 */
	protected void pre_calc() {
	    
		if (garland != null) {
			garland.pre_calc();
		}

		// Four seconds after both glasses are placed, the end-of-level screen starts and the
		// garland switches sweep speed.
		if (finish_timer != null) {
			if(finish_timer.ticked()) {
				finish_timer = null;
				end_of_level.activate();
				garland.change_timer();
			}
		}
		
		// finished is raised once, when the end-of-level sequence reports done; clearing activated
		// stops its ticker and draw.
		if (end_of_level.activated) {
			end_of_level.ticker();
			if (end_of_level.finished) {
				finished = true;
				end_of_level.activated = false;
			}
		}
		
		// Fires 2000 ms after the last item was dropped. If either glass is not yet completed, the
		// check repeats every 500 ms and the rest of this frame's update is skipped. Once both are
		// completed, extras are cleared and the cacti start the return trip.
		if (after_glass_delay != null)
			if (after_glass_delay.ticked()) {
				if (big_stakan.completed() && small_stakan.completed()) {
					after_glass_delay = null;
					big_stakan.clearUnnecessary();
					small_stakan.clearUnnecessary();
					
					state = states.NEW_SCENE_ROLLING; 
					randomize_stakan_starting(100);
				} else {
					after_glass_delay.interval = 500;
					after_glass_delay.reset();
					return;
				}
			}
		
		// Ends the silent window so the next wrong drop plays the sound again.
		if (forbid_wrong_sound != null) {
			if (forbid_wrong_sound.ticked()) {
				forbid_wrong_sound = null;
			}
		}
		
		// After PAUSE the cacti are sent to opposite sides; the coin decides which goes left.
		if (pause_timer != null) {    		
			if (pause_timer.ticked()) {
				
				state = states.ROLLING_TO_CORNERS;
				boolean flag = rand.nextBoolean();    		
				big_body.prepare_to_bezier(flag);
				small_body.prepare_to_bezier(!flag); 
				pause_timer = null;
				
			}    		
		}
		
		// Hint: after six idle seconds, pick something still draggable in the current phase and
		// animate the finger from its center toward its target.
		if (peer_timer.ticked()) {
			if (state == states.DRAGGING_BODIES) {
				
				Body picked = null;
				
				// A coin picks which cactus is preferred. If it is already seated the other one is
				// used, and if both are seated no hint is shown.
				if (rand.nextInt(2) == 1) {
					if (!big_body.departure) {
						picked = big_body;
					}
					else {
						if (!small_body.departure) {
							picked = small_body;
						}
					}				
				}
				else {
					if (!small_body.departure) {
						picked = small_body;
					}
					else {
						if (!big_body.departure) {
							picked = big_body;
						}
					}
				}				
				
				if (picked != null) {
					Rectangle src = picked.rect;
					
					Rectangle dst;
					
					if (picked.equals(big_body))
						dst = big_pot.rect;
					else
						dst = small_pot.rect;
						
					// The end point uses the target's x plus half the dragged item's width, and
					// the target's vertical center.
					Vector2 start = new Vector2 (src.x + src.width/2, src.y + src.height/2);
					Vector2 end = new Vector2 (dst.x + src.width/2, dst.y + dst.height/2);
					
					finger.start(start, end, 50);
					
				}
				
			} else
				
				if (state == states.DRAGGING) {
					
					Dragable picked;	
					
					if (active != null) {
						
						// getRandom returns null once both copies are placed, and then no hint is
						// shown.
						if ((picked = active.getRandom()) != null) {
							
							Rectangle src = picked.rect;
							Rectangle dst = picked.owner_overlap_rect;
							Vector2 start = new Vector2 (src.x + src.width/2, src.y + src.height/2);
							Vector2 end = new Vector2 (dst.x + src.width/2, dst.y + dst.height/2);						
							finger.start(start, end, 50);
							
						}
						
					}
					
				} else
					
					if (state == states.DRAGGING_FRUITS) {
						
						// Only items not yet dropped are candidates; with none, the timer is just
						// reset.
						Array <Stakan.Dragable> actives = new Array <Stakan.Dragable> ();
						
						if (!big_stakan.active.departure)
							actives.add(big_stakan.active);
							
						if (!small_stakan.active.departure)
							actives.add(small_stakan.active);
						
						if (actives.size > 0) {
							
							Stakan.Dragable picked = actives.get(rand.nextInt(actives.size));
							
				        	Rectangle src = picked.rect;
				        	Rectangle dst = picked.owner_overlap_rect;
							Vector2 start = new Vector2 (src.x + src.width/2, src.y + src.height/2);
							Vector2 end = new Vector2 (dst.x + src.width/2, dst.y + dst.height/2);						
							
							finger.start(start, end, 50);
							
						}
						
					} else
						
						if (state == states.GLASS_DRAGGING) {
							
							Array <Stakan> stakans = new Array <Stakan> ();
							
							if (!big_stakan.departure)
								stakans.add(big_stakan);
								
							if (!small_stakan.departure)
								stakans.add(small_stakan);
							
							if (stakans.size > 0) {
								
								Stakan picked = stakans.get(rand.nextInt(stakans.size));
			        	    	Rectangle src = picked.glass.rect;
								Vector2 dst;
								
								// Glass targets are the right-hand grip points, made absolute by
								// init_right_hand_for_glass when the cactus was seated; the return
								// trip ends where the outbound trip started, at that seat.
								if (picked.equals(big_stakan) ) {    		
									dst = big_body.right_hand.center_instruments;    	
								} else {
									dst = small_body.right_hand.center_instruments;
								}
								
								Vector2 start = new Vector2 (src.x + src.width/2, src.y + src.height/2);	        		
								finger.start(start, dst, 50);
								
							}
							
						}					
			
			// Reset after every tick, with or without a hint, so the next hint waits another six
			// seconds.
			peer_timer.reset();    		
			
		}
		

		
		if (active != null) {
			active.prec_calc();
		}
		
		big_body.pre_calc();
		small_body.pre_calc();
		
		// Dragging of cacti begins only when both have finished sliding in.
		if (state == states.ARRIVING_BODIES) {
			if (big_body.init_destinated && small_body.init_destinated) {
				state = states.DRAGGING_BODIES;
				new_object.play();
			}
		}
		
		if (big_stakan != null) {
			big_stakan.pre_calc();    	
		}

		// Creating the Stakan objects (in Body.pre_calc, at the second end of an outbound trip) is
		// what moves the scene from START_COCTAIL into DRAGGING_FRUITS; later phases are numbered
		// above DRAGGING_FRUITS and stay unchanged.
		if (small_stakan != null) {
			small_stakan.pre_calc();

			if (state < states.DRAGGING_FRUITS) {
				state = states.DRAGGING_FRUITS;    		
				peer_timer.reset();
			}
		}		

		// While the finger animates, the idle timer is held at zero.
		if (finger != null)
			if (finger.running) {
				finger.ticker();
				peer_timer.reset();
			}
		
	}

	/**
	 * Paints back to front: garland, pots with seated cacti, table, accessory, free cacti, then
	 * the held item so it stays above what it is dragged across; the end-of-level screen comes
	 * last.
	 */
	protected void draw() {
		
		if (garland != null) {
			garland.draw();
		}
		
		big_container.draw();    
		small_container.draw();
		
		table.draw();
		
		if (active != null) {
			active.draw();
		}
		
		// Seated cacti are drawn by their ContainerObject, so only unseated ones are drawn here,
		// and the held one is skipped so it can be drawn after the other.
		if (!big_body.departure)
			if (!big_body.equals(dragged_body))
				big_body.draw();    	
	
		if (!small_body.departure)
			if (!small_body.equals(dragged_body))
				small_body.draw();

		if (dragged_body != null) {
			dragged_body.draw();
		}
		
		// The held glass is skipped here and drawn after everything else.
		if (big_stakan != null) {
			if (touched_stakan == null || ! touched_stakan.equals(big_stakan))
					big_stakan.draw();
		}
			
		if (small_stakan != null) {
			if (touched_stakan == null || ! touched_stakan.equals(small_stakan))
				small_stakan.draw();
		}
		
		if (touched_fruit != null) {
			touched_fruit.draw();
		}
		
		if (touched_stakan != null) {
			touched_stakan.draw();
		}

		
		// Drawing the finger also holds the idle timer at zero.
		if (finger != null)
			if (finger.running) {
				finger.draw();    		
				peer_timer.reset();
			}
		
		if (end_of_level.activated) {
			end_of_level.draw();
		}
		
	}

	/**
	 * Turns a press on the big pot into one count; on the third count the counter clears and the
	 * garland toggles between its 200 ms and 20 ms sweep steps.
	 */
	protected void reset_any () {
					
		if (big_spot_touch) {
			big_spot_touch = false;
			big_spot_touch_count++;
		}
		
		if (big_spot_touch_count >= 3) {
			big_spot_touch_count = 0;
			garland.change_timer();
		}
		
	}
	
	/**
	 * Releases whatever the current phase allows holding. An item not yet placed returns to the
	 * point where it finished sliding in, and the hold is cleared either way. Clearing flag_pick
	 * lets the next grab play the pick sound.
	 */
	protected void reset () {
		
		if (state == states.DRAGGING_BODIES) {
		
			if (dragged_body != null) {    		
				if (!dragged_body.departure) {
					dragged_body.catched = false;    			
					dragged_body.go_back();        	
				}
				dragged_body = null;      	
			}
			
		} else if (state == states.DRAGGING) {
			
			if (touched_dragable != null) {    		
				if (!touched_dragable.departure) {
					touched_dragable.catched = false;    			
					touched_dragable.go_back();        	
				}
				touched_dragable = null;      	
			}
			
		} else if (state == states.DRAGGING_FRUITS) {
			
			if (touched_fruit != null) {    		
				if (!touched_fruit.departure) {
					touched_fruit.catched = false;    			
					touched_fruit.go_back();        	
				}
				touched_fruit = null;      	
			}
			
		} else if (state == states.GLASS_DRAGGING) {
			
			if (touched_stakan != null) {    		
				if (!touched_stakan.departure) {
					touched_stakan.catched = false;    			
					touched_stakan.go_back();        	
				}
				touched_stakan = null;      	
			}
			
		}
		
		flag_pick = false;
		
	}
	
	/**
	 * Returns the rectangle of the item being dragged, or null when nothing is held or the item
	 * was just placed. A press that grabs nothing but lands on the big pot is remembered for
	 * reset_any.
	 */
	public Rectangle touched (Vector3 touch) {
			
		Rectangle to_return = touched_main (touch);
		
		if (to_return != null)
			return to_return;
		else {
			if (!big_spot_touch) {
				if (big_pot.rect.contains(touch.x, touch.y)) {
					big_spot_touch = true;
				}
			}
		} 

		return null;
		
	}
	
    /**
     * Each phase follows the same steps. If nothing is held, grab the first unplaced item under
     * the touch (big before small for cacti, items and glasses, small before big for accessories).
     * Then move it, and if it overlaps its target snap it there; otherwise warn when it overlaps
     * the other size's target.
     */
    public Rectangle touched_main (Vector3 touch) {
    	
    	if (state == states.DRAGGING_BODIES) {
    		
    		// True only for the call that makes the grab; passed to implement_touch as new_target.
    		boolean new_picked_up = false;    		
    		
    		if (dragged_body == null) {
    			
    			if (!big_body.departure && big_body.rect.contains(touch.x, touch.y)) {
    				dragged_body = big_body;
    				dragged_body.catched = true;
    				new_picked_up = true;
    			} else if (!small_body.departure && small_body.rect.contains(touch.x, touch.y)) {
    				dragged_body = small_body;
    				dragged_body.catched = true;
    				new_picked_up = true;
    			}    				
	    			    			   			
    		}
			
			if (dragged_body != null) {    				
	    		if (!dragged_body.departure) {
	    			if (!flag_pick) {	        			         			
	    	        	pick_object.play();
	    	        	flag_pick = true;
	        	    }
	    			// Any touch restarts the idle countdown and cancels a running hint.
	    			peer_timer.reset();
	    			if (finger.running)
	    				finger.stop();
	    			dragged_body.implement_touch(new_picked_up, touch);
	    			
	    			// The snapped cactus is handed to its pot's ContainerObject, which draws it
	    			// from then on.
	    			if (dragged_body.overlapped()) {
	    				    				
	    				dragged_body.go_dest();    			
	    				correctSound.play();
	    				
	    				if (dragged_body.small) {
	    					small_container.body = dragged_body;    
	    				} else {
	    					big_container.body = dragged_body;    					
	    				}
	    				
	        			// With both cacti seated, the first accessory is chosen at random and
	        			// starts flying in.
	        			if (big_body.departure && small_body.departure) {
	        				
	        				state = states.ARRIVING_INIT_POSITION;
	        				
	        				getNextThing(-1);
	        				
	        			}        			
	    				
	    				dragged_body = null;    				
	    				return null;
	    			} else {
	    				// The wrong sound plays at most once per 2000 ms window.
	    				if (dragged_body.wrong_overlapped()) {
	    					if (forbid_wrong_sound == null) {
	    						forbid_wrong_sound = new SimpleTimer (2000);
	    						wrongSound.play();
	    					}
	    				}
	    				// Returning the rectangle keeps the drag going on the next call.
	    				return dragged_body.rect;
	    			}
	    		}    		
			}
    		
    	} else
    		
    		if (state == states.DRAGGING) {
    			
        		boolean new_picked_up = false;
        		
        		if (touched_dragable == null) {
        			
        			if (!active.small.departure && active.small.rect.contains(touch.x, touch.y)) {    	    				
        				touched_dragable = active.small;
        				touched_dragable.catched = true;
        				new_picked_up = true;    				
        			} else if (!active.big.departure && active.big.rect.contains(touch.x, touch.y)) {    	    					
        				touched_dragable = active.big;
        				touched_dragable.catched = true;
        				new_picked_up = true;		    	    				
        			}    				
    	    			    			   			    			
            	}
        		
        		if (touched_dragable != null) {
        			if (!touched_dragable.departure) {
	        			if (!flag_pick) {	        			         			
	        	        	pick_object.play();
	        	        	flag_pick = true;
	            	    }
	        			peer_timer.reset();
	        			if (finger.running)
	        				finger.stop();
	        			touched_dragable.implement_touch(new_picked_up, touch);
	        			
	        			if (touched_dragable.overlapped()) {
	        				
	        				touched_dragable.go_dest();
	        				
	        				correctSound.play();
	        				
	        				// The placed copy joins its cactus's container, so it is drawn with
	        				// the cactus and moves with it while rolling.
	        				if (touched_dragable.small) {
	        					small_body.add_dragable(touched_dragable);
	        				} else {
	        					big_body.add_dragable(touched_dragable);
	        				}
	        				
	        				touched_dragable = null;
	        				
	            			// State is set before passActive, which overrides it with PAUSE when
	            			// no accessories remain.
	            			if (active.big.departure && active.small.departure) {	            			 
	            				state = states.ARRIVING_INIT_POSITION;
	            				passActive();
	            			}	
	            			
	        				return null;	
	        				
	        			} else {
	        				if (touched_dragable.wrong_overlapped()) {
	        					if (forbid_wrong_sound == null) {
	        						forbid_wrong_sound = new SimpleTimer (2000);
	        						wrongSound.play();
	        					}
	        				}
	        				return touched_dragable.rect;
	        			}
        			}  
        		}         		
    			
    		} else
    			
    	    		if (state == states.DRAGGING_FRUITS) {
    	    			
    	        		boolean new_picked_up = false;
    	        		
    	        		if (touched_fruit == null) {     			
    	        			if (!big_stakan.active.departure && big_stakan.active.rect.contains(touch.x, touch.y)) {    	    				
    	        				touched_fruit = big_stakan.active;
    	        				touched_fruit.catched = true;
    	        				new_picked_up = true;    				
    	        			} else if (!small_stakan.active.departure && small_stakan.active.rect.contains(touch.x, touch.y)) {    	    					
    	        				touched_fruit = small_stakan.active;
    	        				touched_fruit.catched = true;
    	        				new_picked_up = true;
    	        				
    	        			}    				
    	            	}
    	        		
    	        		if (touched_fruit != null) {
    	        			if (!touched_fruit.departure) {
    		        			if (!flag_pick) {	        			         			
    		        	        	pick_object.play();
    		        	        	flag_pick = true;
    		            	    }
    		        			peer_timer.reset();
    		        			if (finger.running)
    		        				finger.stop();
    		        			touched_fruit.implement_touch(new_picked_up, touch);
    		        			
    		        			if (touched_fruit.overlapped()) {
    		        				
    		        				touched_fruit.go_dest();
    		        				
    		        				correctSound.play();
    		        				
    		        				fantom_fruit = touched_fruit;
    		        				touched_fruit = null;
    		        				
    		            			// When both current items are dropped, the next pair is dealt,
    		            			// or the filled-glass delay starts if none remain.
    		            			if (big_stakan.active.departure && small_stakan.active.departure) {
    
    		            				getNextFruit();
    		            				
    		            			}	
    		            			
    		        				return null;	
    		        				
    		        			} else {
    		        				if (touched_fruit.wrong_overlapped()) {
    		        					if (forbid_wrong_sound == null) {
    		        						forbid_wrong_sound = new SimpleTimer (2000);
    		        						wrongSound.play();
    		        					}
    		        				}
    		        				return touched_fruit.rect;
    		        			}
    	        			}  
    	        		}         		
    	    			
    	    		} else
	            		if (state == states.GLASS_DRAGGING) {
	            			
	                		boolean new_picked_up = false;
	                		
	                		if (touched_stakan == null) {
	                			
	                			if (!big_stakan.departure && big_stakan.glass.rect.contains(touch.x, touch.y)) {    	    				
	                				touched_stakan = big_stakan;    	    				
	                				touched_stakan.catched = true;
	                				new_picked_up = true;    				
	                			} else if (!small_stakan.departure && small_stakan.glass.rect.contains(touch.x, touch.y)) {    	    					
	                				touched_stakan = small_stakan;    	    					
	                				touched_stakan.catched = true;
	                				new_picked_up = true;
	                			}    				
	                			    			   			
	                		}
	                		
	                		if (touched_stakan != null) {
	                			
	                			if (!touched_stakan.departure) {
	        	        			if (!flag_pick) {	        			         			
	        	        	        	pick_object.play();
	        	        	        	flag_pick = true;
	        	            	    }
	        	        			peer_timer.reset();
	        	        			
	        	        			if (finger.running)
	        	        				finger.stop();
	        	        			
	        	        			touched_stakan.implement_touch(new_picked_up, touch);
	        	        			
	        	        			if (touched_stakan.overlapped()) {
	        	        				
	        	        				// getGlassDest binds touched_stakan to the hand, so it
	        	        				// must run before touched_stakan is cleared below.
	        	        				Vector2 v;
	        	        				
	        	        				if (touched_stakan.equals(big_stakan)) {    	        					
	        	        					v = big_body.right_hand.getGlassDest();    	        					
	        	        				} else {
	        	        					v = small_body.right_hand.getGlassDest();
	        	        				}
	        	        				
	        	        				
	        	        				touched_stakan.go_dest(v);
	        	        				
	        	        				correctSound.play();
	        	        				touched_stakan = null;
	        	        				
	        	            			// Both glasses placed: the end-of-level screen follows in
	        	            			// 4000 ms.
	        	            			if (big_stakan.departure && small_stakan.departure) {
	        	            				
	        	            				finish_timer = new SimpleTimer (4000);
	        	            				
	        	            			}	
	        	            			
	        	        				return null;
	        	        				
	        	        			} else {
	        	        				
	        	        				Stakan wrong_other = null;
	        	        				if (touched_stakan.equals(big_stakan) ) {    		
	        	        					wrong_other =  small_stakan;    	
	        	        				} else {
	        	        					wrong_other =  big_stakan;
	        	        				}
	        	        				
	        	        				// Once the other glass is in its hand, dropping near it no
	        	        				// longer warns.
	        	        				if (!wrong_other.departure) {
		        	        				if (touched_stakan.wrong_overlapped()) {
		        	        					if (forbid_wrong_sound == null) {
			        	        					forbid_wrong_sound = new SimpleTimer (2000);
			        	        					wrongSound.play();
		        	        					}
		        	        				}
	        	        				}
	        	        				
	        	        				return touched_stakan.glass.rect;
	        	        			}
	                			}  
	                		}         		
	            			
	            		}    		
    	
    	return null;
    	
    }
    
    /**
     * Frees the textures, sounds and music owned by the scene and its parts, then drops the
     * references; nothing can be drawn afterwards.
     */
    protected void dispose () {
    	
    	small_pot.dispose();
    	big_pot.dispose();
    	small_shadow.dispose();
    	big_shadow.dispose();
    	big_body.dispose();
    	small_body.dispose();
    	
    	small_pot = null;
    	big_pot = null;
    	small_shadow = null;
    	big_shadow = null;
    	big_body = null;
    	small_body = null;
    	
    	if (things.size > 0) {
			for (Thing x : things) {
				x.dispose();
			}
			things.clear();
			things = null;
		}    	
    	
    	if (completed.size > 0) {
			for (Thing x : completed) {
				x.dispose();
			}
			completed.clear();
			completed = null;
		}

    	if (small_stakan != null)
    		small_stakan.dispose();

    	if (big_stakan != null)
    		big_stakan.dispose();
    	
    	big_stakan = null;
    	small_stakan = null;
    	
    	if (table != null)
    		table.dispose();
    	
    	table = null;
    	
    	if (end_of_level != null)
    		end_of_level.dispose();    	
    	
    	if (pick_object != null)
    		pick_object.dispose();

    	if (new_object != null)
    		new_object.dispose();    	

       	if (finger != null)
       		finger.dispose();    	

       	if (garland != null)
       		garland.dispose();    	

       	if (bubbles != null)
       		bubbles.dispose();    	
       	
       	end_of_level = null;
       	pick_object = null;
       	new_object = null;
       	finger = null;
       	garland = null;
       	bubbles = null;
       	
    }

    
    /**
     * One accessory as a matched pair of Dragable copies, full size and body_factor size, each the
     * other's partner so the wrong-target warning stops once the partner is placed.
     */
    private class Thing {
    	
    	public Dragable big;
    	public Dragable small;
    	public String name;
    	
    	public Thing (String name) {
    		this.name = name;         	
    		String path = "latin/" + this.name + ".png";
    		big = new Dragable (batch, path, 1.0f, this.name);
    		small = new Dragable (batch, path, body_factor, this.name);
    		small.partner = big;  
    		big.partner = small;  
    	}
    	
    	/**
    	 * The big copy's scale is replaced and the small copy's existing scale multiplied;
    	 * add_scaling is kept on both so go_dest can divide it back out for glasses.
    	 */
    	public void setAddScale (float scale) {
    		big.sprite.setScale(scale);
    		small.sprite.setScale(small.sprite.getScaleX() * scale);
    		big.add_scaling = scale;
    		small.add_scaling = scale;
    	}
    	
    	/**
    	 * Returns an unplaced copy, chosen at random if both remain, or null if none.
    	 */
    	protected Dragable getRandom () {
    		
    		Array <Dragable> left = new Array <Dragable> ();
    		
    		if (!big.departure)
    			left.add(big);
    		
    		if (!small.departure)
    			left.add(small);    		
    		
    		if (left.size == 0)
    			return null;
    		else
    			if (left.size == 1)
    				return left.get(0);
    			else    				
    				return left.get(rand.nextInt(left.size));
    	}
    	
    	/**
    	 * Same three-gap layout as the cacti: one copy enters from the top and one from the bottom
    	 * over 100 prec_calc calls, and the small copy is centered on the big one horizontally.
    	 */
    	protected void randomize_starting (int distance) {

    		Dragable up, lower;
    		
    		int coin = (rand.nextInt(22)) & 1;
    		if (coin == 1) {
    			up = big;
    			lower = small;
    		}
    		else {
    			up = small;
    			lower = big;
    		}
    		
    		float middle_dy_free_space = (world.world_height - (big.rect.height + small.rect.height))/3;
    		up.prepare_to_move(true, world.world_height - up.rect.height - middle_dy_free_space, 100);
    		lower.prepare_to_move(false, middle_dy_free_space, 100);
    		small.rect.x = big.rect.x + big.rect.width/2 - small.rect.width/2;
    		    		
    	}
    	
    	/**
    	 * Called only on active. Once both copies have slid in, the phase moves to DRAGGING and
    	 * targets are set: instruments go to the left hands of the seated cacti, other accessories
    	 * to the spots getDestination computes on each cactus.
    	 */
    	protected void prec_calc() {
			
			big.prec_calc();    		
			small.prec_calc();
				
			if (state == states.ARRIVING_INIT_POSITION) {
				if (big.init_destinated && small.init_destinated) {
					
					new_object.play();
					state = states.DRAGGING;
					
					if (name.contains("instruments")) {
						
						// Targets come from the cactus seated in each container. The hand's
						// overlap rectangle is copied, so a later change to it does not move the
						// target.
						Body.Hand hand_small = small_container.body.left_hand;
						small.dest_point = hand_small.setDestRectPoint(small);    		
						small.owner_overlap_rect = new Rectangle (hand_small.overlap_rect);
						big.wrong_owner_overlap_rect = small.owner_overlap_rect;    		
						
						Body.Hand hand_big = big_container.body.left_hand;
						big.dest_point = hand_big.setDestRectPoint(big);
						big.owner_overlap_rect = new Rectangle (hand_big.overlap_rect);
						small.wrong_owner_overlap_rect = big.owner_overlap_rect;
						
						// Maracas also count as placed when their hit box covers the right hand's
						// grip point (see Dragable.overlapped).
						Body.Hand hand_small2 = small_container.body.right_hand;
						small.owner_valid_point = hand_small2.center_instruments;						
						Body.Hand hand_big2 = big_container.body.right_hand;
						big.owner_valid_point = hand_big2.center_instruments;
						
					} else {
					
						active.big.getDestination(big_body);
						active.small.getDestination(small_body);   			
						
						// Cross-linked after getDestination, which gives owner_overlap_rect a new
						// object.
						active.big.wrong_owner_overlap_rect = active.small.owner_overlap_rect;
						active.small.wrong_owner_overlap_rect = active.big.owner_overlap_rect;
						
					}
					
				}
			}
			
		}
    	
    	/**
    	 * Placed copies are drawn by their cactus, so only unplaced ones are drawn here.
    	 */
    	public void draw () {
    		if (big != null)
    			if (!big.departure)
    				big.draw();
    		if (small != null)
    			if (!small.departure)
    				small.draw();
    	}
    	
    	
    	public void dispose () {
    		
    		if (big != null)
    			big.dispose();
    		
    		if (small != null)
    			small.dispose();
    		
    		big = null;
    		small = null;
    		
    		name = "";
    		
    	}
    }
    

	/**
	 * One draggable accessory copy. It slides in, rocks while idle, follows the finger through
	 * Dragging, and when dropped on its target either snaps to a spot relative to its cactus or,
	 * for instruments, attaches to the left hand and swings with it.
	 */
	private class Dragable extends SimpleBase {
		
	    /**
	     * Where a drop counts as correct; set in Thing.prec_calc or getDestination.
	     */
	    public Rectangle owner_overlap_rect;
	    public Rectangle wrong_owner_overlap_rect;
	    protected Vector2 dest_point;
	    /**
	     * Offset of the placed copy from its cactus's bottom-left corner; stays null for
	     * instruments, which follow the hand instead.
	     */
	    private Vector2 position;
	    
	    public Vector2 owner_valid_point;

	    protected Dragable partner; 
	    
	    protected boolean touchable = true;	    
	    protected boolean catched =  false;
	    protected boolean departure = false;
	    private boolean small;
	    public boolean maracas;
	    public float add_scaling = 1f;
	   	    
	    private Vector2 init_point = new Vector2();   
	    public Rectangle overlap_rect = new Rectangle ();

	    private float left_margin = 180f;
	    private float up_down_margin = 10f;
	    protected float dy;
	    protected float end_position;
		
	    protected boolean init_destination = false;    	
		protected boolean init_destinated = false;
	    private Dragging drag; 
		
	    /**
	     * Idle rocking: amplitude 5 to 9 degrees and speed 8/60 to 11/60 degree per call, random
	     * per copy.
	     */
	    private float max_angle_change = 5 + rand.nextInt(5);    	
	    private float current_angle = 0f;
	    private float start_angle = 0f;
	    private float step =  ((float)(8 + rand.nextInt(4)))/60;
	 
	    private SimpleBase glass_shadow;
	    
		public Dragable (SpriteBatch batch, String texPath, float factor, String name) {
			
			super (batch, texPath, factor, name);
			
			// Hats get a smaller hit box, 40% of the sprite in each direction instead of 80%.
			if (name.contains("hat")) {
				overlap_rect.width = rect.width*0.4f;
				overlap_rect.height = rect.height*0.4f;
			} else {
				overlap_rect.width = rect.width*0.8f;
				overlap_rect.height = rect.height*0.8f;
			}
			
			if (name.contains("instruments")) {
				// Rotation pivot at the bottom-right corner, the point go_dest and Hand.pre_calc
				// place on the hand's swing circle.
				sprite.setOrigin(sprite.getWidth(), 0f);
				maracas = true;
			}
			
			// Any factor other than 1 marks the small copy.
			small = (factor == 1f) ? false : true;
			
			if (name.contains("glasses")) {
				glass_shadow = new SimpleBase (batch, "latin/glasses_shadow.png", factor, "galsses_shadow");						
			}
			
		}
		
		/**
		 * Places the copy at its cactus offset plus the given cactus position; does nothing while
		 * position is null, so instruments are not moved here.
		 */
		protected void setAbsPosition (float dx, float dy) {
			if (position != null) {
				setPosition(position.x + dx, position.y + dy);
				if (glass_shadow != null) {					
					glass_shadow.setPosition(dx + position.x, dy + position.y);
				}
			}
		}
		
	    /**
	     * Mirrors the copy to match its cactus; instruments are never mirrored. A second call
	     * would flip it back, and each accessory passes through getNextThing once because a placed
	     * one leaves things.
	     */
	    protected void setFlipping() {
	    	
	    	if (!name.contains("instruments")) {
		    	if (small) {
		    		if (small_body.flipped) {
		    			sprite.flip(true, false);
		    			if (glass_shadow != null)
		    				glass_shadow.sprite.flip(true, false);
		    		}
		    	} else {
		    		if (big_body.flipped) {
		    			sprite.flip(true, false);
		    			if (glass_shadow != null)
		    				glass_shadow.sprite.flip(true, false);
		    		}
		    	}
		    }
	    	
	    }
	        
	    /**
	     * The Dragging helper is created on the first drag from the rectangle and the arrival
	     * point; afterwards the sprite and the centered hit box follow the updated rectangle.
	     */
	    public void implement_touch (boolean new_target, Vector3 accept) {
	    	
	    	if (drag == null) {
	    		drag = new Dragging (rect, init_point.x, init_point.y);
	    	}
	    	
	    	drag.touch_result (new_target, accept);
	    	sprite.setPosition(rect.x, rect.y); 
	    	overlap_rect.x = rect.x + (rect.width - overlap_rect.width)/2f; 
	    	overlap_rect.y = rect.y + (rect.height - overlap_rect.height)/2f;
	    	
	    }
	    
	    /**
	     * Picks the spot on the cactus by name. dest_point is absolute now and position is the
	     * same spot relative to the cactus for later moves. The target rectangle is anchored at
	     * dest_point with 80% of the copy's size; a name matching none leaves them as they were.
	     */
	    protected void getDestination (Body body) {
	    	
	    	if (name.contains("hat")) {
	    		dest_point = body.getHatDestination();
	    		position = body.getHatPosition();
	    	} else {
		    	if (name.contains("poncho")) {
		    		dest_point = body.getPonchoDestination();
		    		position = body.getPonchoPosition();
		    	} else {
			    	if (name.contains("glasses")) {
			    		dest_point = body.getGlassesDestination();
			    		position = body.getGlassesPosition();
			    	}
		    	}
	    	}
	    	
	    	if (dest_point != null)
	    		owner_overlap_rect = new Rectangle (dest_point.x, dest_point.y, rect.width*0.8f, rect.height*0.8f);
	    	
	    }

	    /**
	     * Back to where slide-in ended; init_point is only set then.
	     */
	    protected void go_back() {    	
	    	setPosition(init_point.x, init_point.y);
	    }
	    
	    /**
	     * Marks the copy placed. Instruments are given to the matching left hand and placed at the
	     * point on its swing circle for the current angle, and init_constants_xy starts the
	     * maracas loop. Other accessories snap upright to dest_point, and glasses lose the extra
	     * drag scale.
	     */
	    protected void go_dest () {
	    	
	    	departure = true;
	    	catched = false;
	    	
	    	if (name.contains("instruments")) {
	    		
	    		Body.Hand instruments_container;
	    		
		    	if (small)
		    		instruments_container = small_container.body.left_hand;
		    	else
		    		instruments_container = big_container.body.left_hand;
		    		
	    		instruments_container.instruments = this;
	    		
	    		float instruments_radius = instruments_container.radius;
	    		float instruments_deg = instruments_container.curr_rotation;
	    		float positive_deg = -instruments_deg;
	    		// Angle from the hand pivot: the stored resting angle plus the negated arm
	    		// rotation. At rotation 0 this puts the copy's bottom-right corner on the grip
	    		// point, the same spot setDestRectPoint returned.
	    		double target_angle = Math.toRadians(positive_deg) + instruments_container.init_angle;
	    		float start_x = -(float)(instruments_radius*Math.cos(target_angle)) + instruments_container.rect.x + instruments_container.center.x - rect.width;
	    		float start_y = (float)(instruments_radius*Math.sin(target_angle)) + instruments_container.rect.y + instruments_container.center.y;	    		
	    		// Ten times the step: 0.3 becomes 3 degrees per call while the arm holds the
	    		// maracas.
	    		instruments_container.incr_rotation *= 10f;
	    		instruments_container.reset_rotation();
	    		setPosition(start_x, start_y);
	    		sprite.setRotation(instruments_deg);
	    		instruments_container.init_constants_xy();
	    		
	    	} else {
	    		setPosition(dest_point.x, dest_point.y);
	    		sprite.setRotation(0f);
	    		if (glass_shadow != null)
	    			glass_shadow.setPosition(dest_point.x, dest_point.y);
	    		if (name.contains("glasses"))
	    			sprite.setScale(sprite.getScaleX()/add_scaling);
	    	}
	    		
	    }
	    
	    /**
	     * A hit is any overlap with the target rectangle; maracas also count when their hit box
	     * covers the right-hand grip point.
	     */
	    protected boolean overlapped () {
	    	
	    	if (owner_overlap_rect == null)
	    		return false;
	    	
	    	if (overlap_rect.overlaps(owner_overlap_rect))
	    		return true;
	    	else
	    		if (maracas)
	    			if (owner_valid_point != null)
	    				if ( overlap_rect.contains(owner_valid_point))
	    					return true;	    	
	    	return false;
	    	
	    }
	    
	    /**
	     * No warning once the partner copy is placed.
	     */
	    protected boolean wrong_overlapped () {
	    	
	    	if (wrong_owner_overlap_rect == null)
	    		return false;
	    	
	    	if (partner != null)
	    		if (partner.departure)
	    			return false;
	    	
	    	return overlap_rect.overlaps(wrong_owner_overlap_rect) ? true : false;
	    	
	    }
	    
	    /**
	     * Starts the copy 10 units beyond the top or bottom edge at x 180 and sets a per-call step
	     * that reaches y in msec_in_real_app calls. Example: from the top with height 1080 and y
	     * 500, it starts at 1090 with step -(1090 - 500)/100 = -5.9.
	     */
	    protected void prepare_to_move (boolean from_top, float y, int msec_in_real_app) {
	    	
	    	end_position = y;        		    	
	    	
	    	if (from_top) {    		
	    		rect.y = world.world_height + up_down_margin;   		
	    		rect.x = left_margin;    				
	    		dy = -((rect.y - end_position)/msec_in_real_app);
	    	}
	    	else {    		
	    		rect.y = -rect.height - up_down_margin;
	    		rect.x = left_margin;
	    		dy = (end_position - rect.y)/msec_in_real_app;
	    	}  
	    	
	    	init_destination = true;
	    	
	    }
	    
	    /**
	     * While sliding, it stops exactly on end_position and records that point for go_back.
	     * Afterwards an idle copy rocks between plus and minus max_angle_change degrees, reversing
	     * once it passes either bound.
	     */
	    protected void prec_calc() {
			
			if (init_destination) {    		
				rect.y += dy;    		
				if (dy > 0f) {
					if (rect.y >= end_position) {
						init_destination = false;
						init_destinated = true;
						rect.y = end_position;
						init_point.x = rect.x;
						init_point.y = rect.y;
					}
				} else {
					if (rect.y <= end_position) {
						init_destination = false;
						init_destinated = true;
						rect.y = end_position;
						init_point.x = rect.x;
						init_point.y = rect.y;
					}
				}
				sprite.setPosition(rect.x, rect.y);    		
			} else {    		
				if (!catched && !departure) {    			
					current_angle += step;    			
					if (current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change) {    				
						step *= -1;    				
					}    				
					sprite.setRotation(current_angle);
					
				}
			}
			
		}
	    
		@Override
		public void draw() {			
			// The glasses shadow is shown only after placement.
			if (glass_shadow != null) {
				if (departure) {
					glass_shadow.draw();
				}
			}
			
			super.draw();
		}
		
		@Override
		public void dispose() {
			super.dispose();
			if (glass_shadow != null)
				glass_shadow.dispose();
			glass_shadow = null;
			init_point = null;
			overlap_rect = null;			
			owner_overlap_rect = null;
			owner_valid_point = null;
			wrong_owner_overlap_rect = null;
		}
		
	}	
	
	
	/**
	 * A cactus with two swinging arms and a changing face. It slides in, is dragged onto a pot,
	 * carries its placed accessories and the pot along a Bezier path to a screen side and back,
	 * and finally holds a glass in its right hand.
	 */
	private class Body extends SimpleBase {
		
	    private Array <Dragable> container = new Array <Dragable> ();
	    private Rectangle overlap_rect = new Rectangle ();
	    private boolean catched = false;
	    public boolean flipped;
	    private boolean small;
	    private boolean departure = false;
	    private Vector2 dest_point = new Vector2 ();   
	    private Vector2 init_point = new Vector2 ();
	    private Vector2 left_hand_center = new Vector2 ();
	    private Vector2 right_hand_center = new Vector2 ();
	    /**
	     * Horizontal center for the slide-in; left_margin puts the cactus's middle at x 400.
	     */
	    private float center_X = 400f;
	    public Rectangle dest_overlap_rect;
	    public Rectangle wrong_dest_overlap_rect;
	    private float up_down_margin = 10f;
	    protected float dy;
	    protected float end_position;
	    protected boolean init_destination = false;	    
		protected boolean init_destinated = false;
		public Hand left_hand;
		public Hand right_hand;
		private BezierDocking bd;
		protected Vector2 glasses_destination = new Vector2 ();
		protected Vector2 hat_destination = new Vector2 ();
		protected Vector2 poncho_destination = new Vector2 ();
		private BezierDocking back_bd;
		private Dragging drag;
	    private float pot_dx;   		
	    private float pot_dy; 
	    private Dragable maracas_obj;
	    private float left_margin;
	    private boolean poncho_arrived = false;
	    private Face face;
		
		/**
		 * Cycles the face images on a random 2000 to 3999 ms timer. Small cacti get textures
		 * scaled by body_factor, and all are mirrored with the cactus; it reads the body's small
		 * and flipped, so it must be created after they are set.
		 */
		private class Face {
			
			private Array <Texture> textures = new Array <Texture> ();
			private Array <Sprite> sprites = new Array <Sprite> ();
			private int index = 0;		
			private Sprite curr_sprite;
			private SimpleTimer st;
	        private Vector2 position;
			
			public Face (String [] paths, float dx, float dy) {    	
				
				position = new Vector2 (dx, dy);
				
				for (String x : paths) {
					
					if (small)
						textures.add(ComObject.stretch(x, body_factor));
					else    					
						textures.add(new Texture (x));
					
				}
				
				for (Texture x : textures) {
					
			        x.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear); 
			        sprites.add(new Sprite(new TextureRegion(x, 0, 0, x.getWidth(), x.getHeight()))); 
	    			
	    		}
				
				for (Sprite x : sprites) {
					
					x.setPosition(dx, dy);
					
					if (flipped) {
						x.flip(true, false);
					}
					
					
				}
				
				st = new SimpleTimer (rand.nextInt(2000) + 2000);
				
				// The first image is shown at once, and index then points to the next one.
				curr_sprite = sprites.get(index++);
				
			}
			
			protected void setAbsPosition (float dx, float dy) {
				
				for (Sprite x : sprites) {					
					x.setPosition(position.x + dx, position.y + dy);					
				}
				
			}
			
			/**
			 * On each tick the next image is taken and index wraps to 0 after the last; with two
			 * images they alternate.
			 */
			protected void draw () {  			
				
				if (st.ticked()) {
					
					curr_sprite = sprites.get(index++);
					
					if (index == sprites.size) {
						index = 0;
					}
					
					st.reset();
					
				}
				
				curr_sprite.draw(Desert.this.batch);
				
			}
			
			protected void dispose () {
				
				for (Texture x : textures) {					
					x.dispose();					
				}
				textures.clear();
				textures = null;
				
			}
				
		}
		
	    /**
	     * An arm that pivots around center and swings back and forth, pausing and resuming at
	     * random. The left one can carry the instruments and the right one a glass, each on a
	     * circle around the pivot.
	     */
	    private class Hand extends SimpleBase {
	    	
	    	public boolean left_hand;
	    	private boolean small;
	    	public Vector2 center = new Vector2 ();
	    	private float max_rotation = 10;
	    	private float curr_rotation = 0f;
	    	public float incr_rotation = 0.3f;
	    	private int counter = 0;    		
	    	public boolean rotate = true;
	    	private int seed = 300;
	    	private int base_limit = seed;	    
	    	private int real_limit;
	    	private float const_x = -1;
	    	private float const_y = -1;
	    	/**
	    	 * Pixel size of the arm image; the pivot and grip points below are in these pixels and
	    	 * scaled to rect.
	    	 */
	    	private float img_width = 206;
	    	private float img_height = 193;	    	
	    	public Vector2 center_instruments;
	    	public Dragable instruments;
	    	public float init_angle;
	    	private float radius;
	    	private Music maracas_music;
	    	Stakan stakan;
	    	private Rectangle overlap_rect;
	    	
	    	/**
	    	 * The right arm is mirrored, so its pivot x is measured from the other edge and it
	    	 * swings the other way.
	    	 */
	    	public Hand (float factor, boolean right) {
	    		
	    		super (Desert.this.batch, "latin/arm.png", factor, "arm");    		
	    		left_hand = !right;
	    		small = factor < 1f;
	    		    		
	    		if (right) {
	    			sprite.flip(true, false);
	    			center.x = rect.width - rect.width*(183/img_width);
	    			incr_rotation *= -1f;
	    		} else
	    			center.x = rect.width*(183/img_width);
	    		
	    		center.y = rect.height*(61/img_height);
	    		sprite.setOrigin(center.x, center.y);
	    		// Calls between toggling the swing on and off: 300 to 599.
	    		real_limit = base_limit + rand.nextInt(seed);
	    		
	    	}
	    	
	    	protected void reset_rotation () {
	    		rotate = true;
	    		counter = 0;
	    	}
	    	
	    	/**
	    	 * Left-hand grip point relative to the arm's bottom-left corner, and a hit box copied
	    	 * from the arm rectangle at seating time.
	    	 */
	    	protected void init_left_hand_for_instruments () {
	    		
	    		center_instruments = new Vector2 ();    		
	    		center_instruments.x = rect.width*(37/img_width);
	    		center_instruments.y = rect.height*(127/img_height);    		
	    		
	    		overlap_rect = new Rectangle ();
	    		overlap_rect.width = rect.width;
	    		overlap_rect.height = rect.height;
	    		overlap_rect.x = rect.x;
	    		overlap_rect.y = rect.y;
	    		
	    	}
	    	
	    	/**
	    	 * Right-hand grip point in absolute coordinates, plus the radius and angle from pivot
	    	 * to grip. The grip is right of the pivot, so dx is negative, and pre_calc's cos and
	    	 * -sin terms then return exactly the grip point at rotation 0.
	    	 */
	    	protected void init_right_hand_for_glass () {
	    		
	    		center_instruments = new Vector2 ();    		
	    		center_instruments.x = rect.width*(177/img_width) + rect.x;
	    		center_instruments.y = rect.height*(156/img_height) + rect.y; 
	    		
	    		overlap_rect = new Rectangle ();
	    		overlap_rect.width = rect.width;
	    		overlap_rect.height = rect.height;
	    		overlap_rect.x = rect.x;
	    		overlap_rect.y = rect.y;
	    		
	    		float dx = center.x - (center_instruments.x - rect.x);
	    		float dy = center_instruments.y - rect.y - center.y; 
	    		
	    		radius = (float) Math.sqrt(dx*dx + dy*dy);
	    		init_angle = (float) Math.atan(dy/dx);   		
	    		
	    		// Absolute pivot position, the center of the glass's swing circle.
	    		const_x = rect.x + center.x;
	    		const_y = rect.y + center.y;
	    		
	    	}
	    	
	    	/**
	    	 * Returns where the instruments' bottom-left goes so that their bottom-right corner
	    	 * sits on the grip point, and stores radius and angle from pivot to grip. Example: for
	    	 * an unscaled 206 by 193 arm, dx = 183 - 37 = 146 and dy = 127 - 61 = 66, so radius ≈
	    	 * 160.2 and init_angle ≈ 0.424 rad.
	    	 */
	    	protected Vector2 setDestRectPoint (Dragable instruments) {
	    	
	    		Vector2 to_return = new Vector2();
	    		to_return.x = rect.x + center_instruments.x - instruments.rect.width;
	    		to_return.y = rect.y + center_instruments.y;
	    		
	    		float dx = center.x - center_instruments.x;
	    		float dy = center_instruments.y - center.y; 
	    		
	    		radius = (float) Math.sqrt(dx*dx + dy*dy);
	    		init_angle = (float) Math.atan(dy/dx);
	    		
	    		return to_return;
	    		
	    	}
	    	
	    	/**
	    	 * Moves the arm so its pivot lands on the given point.
	    	 */
	    	protected void stick (float const_x, float const_y) {
				rect.x = const_x - center.x;
				rect.y = const_y - center.y;
				sprite.setPosition(rect.x, rect.y);
	    	}
	    	
	    	/**
	    	 * Fixes the swing center for the carried instruments and starts the looping maracas
	    	 * sound, which pre_calc pauses whenever the arm stops.
	    	 */
	    	protected void init_constants_xy () {
				const_x = rect.x + center.x - instruments.rect.width;
				const_y = rect.y + center.y;
				maracas_music = Gdx.audio.newMusic(Gdx.files.internal("latin/music/maracas.mp3"));			
				maracas_music.setLooping(true);
				maracas_music.play();
	    	}
	    	    	
	    	/**
	    	 * Swings by incr_rotation per call, reversing at ±max_rotation, and moves whatever the
	    	 * hand carries to the matching point on its circle. The counter runs whether or not
	    	 * the arm swings; at real_limit the swing toggles, a new limit is drawn and the
	    	 * maracas sound follows.
	    	 */
	    	protected void pre_calc() {
	    							
				if (rotate) {
					
					curr_rotation += incr_rotation;
		    		
		    		if (Math.abs(curr_rotation) >= max_rotation) {
		    			incr_rotation *= -1f;
		    		}
		    		
		    		sprite.setRotation(curr_rotation);
		    		
		    		if (instruments != null) {
			    		double target_angle = Math.toRadians(-curr_rotation) + init_angle;
			    		float x = -(float)(radius*Math.cos(target_angle)) + const_x;
			    		float y = (float)(radius*Math.sin(target_angle)) + const_y;    		    		
			    		instruments.setPosition(x, y);
			    		instruments.sprite.setRotation(curr_rotation);
		    		} else
		    			if (stakan != null) {
		    				double target_angle = Math.toRadians(-curr_rotation) + init_angle;
		    				float x = (float)(radius*Math.cos(target_angle)) + const_x - stakan.glass.rect.width/2f*stakan.curr_scale;
		    				float y = -(float)(radius*Math.sin(target_angle)) + const_y;
		    				stakan.set_Positions(x, y);		    				
		    			}
					
				} 			
				
				counter++;
				
				if (counter >= real_limit) {
					rotate ^= true;
					counter = 0;
					real_limit = base_limit + rand.nextInt(seed);
					if (maracas_music != null) {
						if (rotate)
							maracas_music.play();
						else
							maracas_music.pause();
					}						
				}
				
			}
	    	
	    	/**
	    	 * Binds the currently held glass to this hand and returns where it must snap, the same
	    	 * point pre_calc will move it to, then restarts the swing with a fresh count.
	    	 */
	    	public Vector2 getGlassDest () {
	    		
	    		stakan = touched_stakan;
	    		double target_angle = Math.toRadians(-curr_rotation) + init_angle;
	    		float x = (float)(radius*Math.cos(target_angle)) + const_x - stakan.glass.rect.width/2f*stakan.curr_scale;
	    		float y = -(float)(radius*Math.sin(target_angle)) + const_y;
	    		
	    		rotate = true;
	    		counter = 0;
	    		
	    		return new Vector2 (x, y);	    		
	    		
	    	}
	    	
	    	/**
	    	 * Keeps carried instruments on the arm while the cactus moves. It is only reached from
	    	 * the rolling branches of Body.pre_calc, which run after every accessory, instruments
	    	 * included, has been placed. A non-swinging arm leaves them unmoved in pre_calc, so
	    	 * they are placed here.
	    	 */
	    	public void updatePosition () {
	    		if (!rotate) {
	    			double target_angle = Math.toRadians(-curr_rotation) + init_angle;
		    		float x = -(float)(radius*Math.cos(target_angle)) + const_x;
		    		float y = (float)(radius*Math.sin(target_angle)) + const_y;    		    		
		    		instruments.setPosition(x, y);
		    		instruments.sprite.setRotation(curr_rotation);    				
	    		}

	    		const_x = rect.x + center.x - instruments.rect.width;
				const_y = rect.y + center.y;
	    	}
	    	
	    	@Override
			public void dispose() {
				super.dispose();
				if (maracas_music != null) {
					if (maracas_music.isPlaying())
						maracas_music.stop();
					maracas_music.dispose();
					maracas_music = null;
				}
			}
	    	
	    }

		/**
		 * Arm anchor points, face position and accessory offsets are fractions of the cactus
		 * image, with separate values for the mirrored image.
		 */
		public Body (boolean flipped, float factor) {
			
			super (Desert.this.batch, "latin/cactus.png", factor, "cactus");
			small = factor < 1.0f ? true : false;
			this.flipped = flipped;
			
			left_hand = new Hand (factor, false);
			right_hand = new Hand (factor, true);
			
			if (this.flipped) {
				sprite.flip(true, false);
				left_hand_center.x = rect.width*((float)30/260);
				left_hand_center.y = rect.height*((float)59/101);
				right_hand_center.x = rect.width*((float)186/286);
				right_hand_center.y = rect.height*(41.5f/101);
			}
			else {
				left_hand_center.x = rect.width*((float)98/286);
				left_hand_center.y = rect.height*(41.5f/101);
				right_hand_center.x =rect.width*((float)230/260);
				right_hand_center.y = rect.height*((float)59/101);
			}
			
			left_margin = center_X - rect.width/2f;		
			
			// Hit box 80% of the width and a quarter of the height; while dragged it sits on the
			// bottom edge, so the base of the cactus has to reach the pot.
			overlap_rect.width = rect.width * 0.8f;    		
			overlap_rect.height = rect.height * 0.25f;
			
			String [] face_pathes = {"latin/face_1.png", "latin/face_2.png"}; 
			glasses_destination.y = rect.height*((float)145/303);
			hat_destination.y = rect.height*((float)445/606);
			poncho_destination.y = -rect.height*((float)50/606);
			
			if (this.flipped) {    		
				face = new Face (face_pathes, rect.width*((float)25/286), rect.height*((float)145/303));
				glasses_destination.x = -rect.width*((float)10/286);
				hat_destination.x = -rect.width*((float)67/286);
				poncho_destination.x = -rect.width*((float)207/286);  		
        
			} else { 
				face = new Face (face_pathes, rect.width*((float)42/286), rect.height*((float)145/303));   			
				glasses_destination.x = rect.width*((float)30/286);
				hat_destination.x = -rect.width*((float)120/286);
				poncho_destination.x = -rect.width*((float)44/286);
			}
			
		}
		
		/**
		 * Sets draw order: instruments and the first accessory are appended, and any other is
		 * inserted before the current last entry. Example: hat, then poncho, then glasses gives
		 * [poncho, glasses, hat].
		 */
		protected void add_dragable (Dragable x) {
			
			if (container.size == 0 || x.name.contains("instruments"))
				container.add(x);
			else
				container.insert(container.size - 1, x);
			
			// Once a poncho is worn, draw paints the front arm after the accessories.
			if (!poncho_arrived)
				poncho_arrived = x.name.contains("poncho");			
			
		}
		
		protected Vector2 getGlassesDestination () {
			
			return new Vector2 (rect.x + glasses_destination.x, rect.y + glasses_destination.y);
			
		}

		protected Vector2 getHatDestination () {
			
			return new Vector2 (rect.x + hat_destination.x, rect.y + hat_destination.y);
			
		}

		protected Vector2 getPonchoDestination () {
			
			return new Vector2 (rect.x + poncho_destination.x, rect.y + poncho_destination.y);
			
		}
		
		/**
		 * Offsets relative to the cactus, used by Dragable.setAbsPosition while the cactus moves.
		 */
		protected Vector2 getGlassesPosition () {
			
			return new Vector2 (glasses_destination.x, glasses_destination.y);
			
		}

		protected Vector2 getHatPosition () {
			
			return new Vector2 (hat_destination.x, hat_destination.y);
			
		}

		protected Vector2 getPonchoPosition () {
			
			return new Vector2 (poncho_destination.x, poncho_destination.y);
			
		}
			
		protected boolean overlapped () {
			
			return overlap_rect.overlaps(dest_overlap_rect) ? true : false;
			
		}
		
		/**
		 * No warning once the other cactus is seated.
		 */
		protected boolean wrong_overlapped () {
			
			if (small) {
				
				if (big_body.departure)
					return false;
				
			} else
				
				if (small_body.departure)
					return false;
			
			return overlap_rect.overlaps(wrong_dest_overlap_rect) ? true : false;
			
		}
		
		/**
		 * Three modes: slide-in with the arms stuck to the body, the outbound Bezier trip (bd)
		 * carrying accessories, instruments and pot, and in NEW_SCENE_ROLLING the return trip
		 * (back_bd). Face and arms update on every call.
		 */
		protected void pre_calc () {
			
			if (init_destination) {
				
				rect.y += dy;
				
				if (dy > 0f) {
					
					if (rect.y >= end_position) {
						init_destination = false;
						init_destinated = true;
						rect.y = end_position;
						init_point.x = rect.x;
						init_point.y = rect.y;
					}
					
				} else {
					
					if (rect.y <= end_position) {
						init_destination = false;
						init_destinated = true;
						rect.y = end_position;
						init_point.x = rect.x;
						init_point.y = rect.y;
					}
					
				}
				
				sprite.setPosition(rect.x, rect.y);
				
				left_hand.stick(rect.x + left_hand_center.x, rect.y + left_hand_center.y);				
				right_hand.stick(rect.x + right_hand_center.x, rect.y + right_hand_center.y);
				
			} else {
				
				if (bd != null) {
					
					Vector2 position = bd.get_next();
					
					// Outbound trip finished. The second cactus to arrive creates both Stakan
					// objects, places them 433 units from opposite edges in random order, deals
					// the first items and starts the looping bubble sound.
					if (position == null) {    					
						bd.dispose();    					
						bd = null;
						state = states.START_COCTAIL;
						corner_counter++;
						
						if (corner_counter == 2) {							
	
							small_stakan = new Stakan (batch, body_factor, true, world, new_object);
							big_stakan = new Stakan (batch, 1.0f, false, world, new_object);
							
							big_stakan.getFruits(small_stakan.names);
	
							if (rand.nextBoolean()) {
								small_stakan.set_Position(433f, 90f);
								big_stakan.set_Position(world.world_width - 433f - big_stakan.glass.rect.width, 90f);
							} else {
								big_stakan.set_Position(433f, 90f);
								small_stakan.set_Position(world.world_width - 433f - small_stakan.glass.rect.width, 90f);
							}
							
							getNextFruit();
							bubbles = Gdx.audio.newMusic(Gdx.files.internal("latin/music/Bubble.mp3"));
							bubbles.setLooping(true);
							bubbles.play();

						}
						
					} else {
						
						set_Position(position.x, position.y);    				 
						left_hand.updatePosition();
						
						for (Dragable x : container)
							x.setAbsPosition(position.x, position.y);
				    	
				    	// The pot keeps the offset recorded in prepare_to_bezier, so it travels
				    	// with the cactus.
				    	if (small) {
				    		small_pot.setPosition(rect.x + pot_dx, rect.y + pot_dy);
				    	} else {
				    		big_pot.setPosition(rect.x + pot_dx, rect.y + pot_dy);				    		
				    	}
				    	
				    	// The table appears once both pots are above y 300.
				    	if (big_pot.rect.y > 300f && small_pot.rect.y > 300f) {
				    		table.active = true;
				    	}
				    	
					}
					
				} else {
					
					if (state == states.NEW_SCENE_ROLLING) {
						
						Vector2 position = back_bd.get_next();
						
						// Return trip finished; when the count reaches 2, glass dragging starts,
						// with each glass's target at its cactus's right-hand grip and the other
						// glass's target as the wrong one.
						if (position == null) {
							corner_counter++;	
							
							if (corner_counter == 2) {
								state = states.GLASS_DRAGGING;
								peer_timer.reset();
								big_stakan.dest_point = new Vector2 (big_body.right_hand.center_instruments);
								small_stakan.dest_point = new Vector2 (small_body.right_hand.center_instruments);
								big_stakan.wrong_dest_point = small_stakan.dest_point;
								small_stakan.wrong_dest_point = big_stakan.dest_point;
							}
							
						} else {
							
							set_Position(position.x, position.y);    				 
							left_hand.updatePosition();
							
							for (Dragable x : container)
								x.setAbsPosition(position.x, position.y);
					    	
					    	if (small) {
					    		small_pot.setPosition(rect.x + pot_dx, rect.y + pot_dy);
					    	} else {
					    		big_pot.setPosition(rect.x + pot_dx, rect.y + pot_dy);				    		
					    	}
					    	
					    	if (big_pot.rect.y > 300f && small_pot.rect.y > 300f) {
					    		table.active =  false;
					    	}
				    	
						}
						
					}
					
				}
				
			} 
			
			face.setAbsPosition(rect.x, rect.y);
			
			left_hand.pre_calc();
			right_hand.pre_calc();
			
		}
		
		public void go_back() {    	
	    	set_Position(init_point.x, init_point.y);
	    }
	    
	    /**
	     * Seats the cactus at the point ContainerObject.setDestination computed and prepares both
	     * arms for what they will hold.
	     */
	    public void go_dest () {
	    	
	    	set_Position(dest_point.x, dest_point.y);
	    	departure = true;  
	    	
	    	left_hand.init_left_hand_for_instruments();
	    	right_hand.init_right_hand_for_glass();
	    	
	    }
	    
	    public void implement_touch (boolean new_target, Vector3 accept) {
	    	
	    	if (drag == null) {
	    		drag = new Dragging (rect, init_point.x, init_point.y);    		
	    	}
	    	
	    	drag.touch_result(new_target, accept);    
	    	sprite.setPosition(rect.x, rect.y);         	
	    	overlap_rect.x = rect.x + (rect.width - overlap_rect.width)/2; 
	    	overlap_rect.y = rect.y; 
	    	
	    	left_hand.stick(rect.x + left_hand_center.x, rect.y + left_hand_center.y);
	    	right_hand.stick(rect.x + right_hand_center.x, rect.y + right_hand_center.y);
	    	
	    }
	    
	    /**
	     * Same slide-in as Dragable.prepare_to_move, but starting at left_margin, with the face
	     * moved along.
	     */
	    protected void prepare_to_move (boolean from_top, float y, int msec_in_real_app) {
	    	
	    	end_position = y;        		    	
	    	
	    	if (from_top) {    		
	    		rect.y = world.world_height + up_down_margin;   		
	    		rect.x = left_margin;
	    		dy = -((rect.y - end_position)/msec_in_real_app);
	    	}
	    	else {    		
	    		rect.y = -rect.height - up_down_margin;
	    		rect.x = left_margin;
	    		dy = (end_position - rect.y)/msec_in_real_app;
	    	}  
	    	
	    	face.setAbsPosition(rect.x, rect.y);
	    	
	    	init_destination = true;
	    	
	    }
	    
	    /**
	     * Moves the cactus with its centered hit box and both arms.
	     */
	    protected void set_Position (float x, float y) {
	    	
	    	setPosition(x, y); 
	    	overlap_rect.x = rect.x + (rect.width - overlap_rect.width)/2f; 
	    	overlap_rect.y = rect.y + (rect.height - overlap_rect.height)/2f; 
	    	
	    	left_hand.stick(rect.x + left_hand_center.x, rect.y + left_hand_center.y);
	    	right_hand.stick(rect.x + right_hand_center.x, rect.y + right_hand_center.y);
	    	
	    }
	    
	    /**
	     * Builds the trip to x -50 (left) or 1800 (right) at y 254, bending through half the world
	     * height at the midpoint x, plus the reversed trip, and records the pot's offset from the
	     * cactus.
	     */
	    protected void prepare_to_bezier (boolean left) {    	
	    	
	    	if (bd != null) {
	    		bd.dispose();
	    		bd = null;
	    	}
	    		    	
			Vector2 from = new Vector2 (rect.x, rect.y);
			Vector2 to = new Vector2 ();
			
			if (left) {    		
				to.x = -50f;
				to.y = 254f;
			}
			else {				
				to.x = 1800f;   		
				to.y = 254f;
			}
					
			Vector2 middle = new Vector2 ();    			
			middle.x = (from.x + to.x)/2f;
			middle.y = world.world_height/2f ;
		
			// back_bd uses the same points in reverse, so it ends where this trip starts.
			bd = new BezierDocking (new Vector2 [] {from, from, middle, to, to}, 100);
			back_bd = new BezierDocking (new Vector2 [] {to, to, middle, from, from}, 100);
			
	    	if (small) {    		
	    		pot_dx = small_pot.rect.x - rect.x;    		
	    		pot_dy = small_pot.rect.y - rect.y;
	    	} else {
	    		pot_dx = big_pot.rect.x - rect.x;    		
	    		pot_dy = big_pot.rect.y - rect.y;    	
	    	}
		    	
	    }
		
		@Override
		public void dispose () {
			
			super.dispose();
			left_hand.dispose();
			right_hand.dispose();
			face.dispose();
			if (bd != null)
				bd.dispose();
			if (back_bd != null)
				back_bd.dispose();
			
			left_hand = null;
			right_hand = null;
			face = null;
			bd = null;
			back_bd = null;			
			overlap_rect = null;    		
			dest_point = null;    		
			glasses_destination = null;
			hat_destination = null;
			poncho_destination = null;
			
		}
		
		/**
		 * Back arm, body, then the front arm before the accessories until a poncho is worn and
		 * after them once it is; maracas are always drawn last, on top.
		 */
		@Override
		public void draw() {
			
			if (flipped) {
				left_hand.draw();
				super.draw();
				if (!poncho_arrived)
					right_hand.draw();
			} else {
				right_hand.draw();
				super.draw();
				if (!poncho_arrived)
					left_hand.draw();				
			}	
			
			face.draw();			
			maracas_obj = null;
			
			for (Dragable x : container) {    		
				if (x.maracas) {    			
					maracas_obj = x;    			
				} else    			
					x.draw();    		
			}			
			
			if (poncho_arrived)
				if (flipped)
					right_hand.draw();
				else
					left_hand.draw();
			
			if (maracas_obj != null) {
				maracas_obj.draw();
			}
			
		}
		
	}
	
	/**
	 * Pairs a pot with its shadow and the cactus seated on it. The hit box is 80% of the pot,
	 * centered, taken at construction and not updated when the pot moves.
	 */
	private class ContainerObject {    	
	    
		public boolean small;    	
	    private SimpleBase shadow;    	
	    private SimpleBase pot;    	
	    private float overlap_factor = 0.8f;    
	    public Rectangle overlap_rect = new Rectangle ();    
	    public Body body = null;    	
	    
	    public ContainerObject (boolean small) {
	    	
	    	this.small = small;
	    	
	    	if (this.small) {
	    		pot = small_pot;
	    		shadow = small_shadow;    		
	    	} else {
	    		pot = big_pot;
	    		shadow = big_shadow;
	    	}
	    	    	
	    	Rectangle from = pot.rect;    	
	    	overlap_rect.width = from.width*overlap_factor;
	    	overlap_rect.height = from.height*overlap_factor;
	    	overlap_rect.x = from.x + (from.width - overlap_rect.width)/2;
	    	overlap_rect.y = from.y + (from.height - overlap_rect.height)/2;
	    	
	    }
	    
	    /**
	     * Seat point: on the pot at 79.4% of its height, shifted right by 26% of the pot width for
	     * a mirrored cactus.
	     */
	    protected void setDestination (Body body) {    	
	    	
	    	if (body.flipped)
	    		body.dest_point.x = pot.rect.x + pot.rect.width*0.26f; 
	    	else
	    		body.dest_point.x = pot.rect.x; 
	    	
	    	body.dest_point.y = pot.rect.y + pot.rect.height*0.794f;
	    		    	
	    }
	    
	    public void draw () {

	    	// The shadow is hidden from ROLLING_TO_CORNERS up to NEW_SCENE_ROLLING, while the pots
	    	// are away or moving, and shown again in GLASS_DRAGGING.
	    	if (state < states.ROLLING_TO_CORNERS || state == states.GLASS_DRAGGING) {
	    		shadow.draw();
	    	}
	 
	    	pot.draw();
	    	
	    	if (body != null)
	    		body.draw();	    	
	    	
	    }
	    
	}

	/**
	 * Backdrop drawn at the origin only while active is set by Body.pre_calc.
	 */
	private class Table {
		
		private Texture texture;
		public boolean active = false;
		
		Table () {
			
			// Pixmap rows run from the top, so this copies everything below the first 951 rows
			// into a new pixmap and turns it into a texture; both pixmaps are freed once the
			// texture exists.
			Pixmap pmap = new Pixmap (Gdx.files.internal("latin/mexico.png"));
			Pixmap temp = new Pixmap (pmap.getWidth(), pmap.getHeight() - 951, pmap.getFormat());		
			temp.drawPixmap(pmap, 0, 951, temp.getWidth(), pmap.getHeight() - 951, 0, 0, temp.getWidth(), temp.getHeight());
			texture = new Texture (temp);		
			pmap.dispose();
			temp.dispose();
			
		}
		
		public void draw () {
			
			if (active) {    		
				batch.draw(texture, 0, 0);		
			}
			
		}
		
		public void dispose () {
			
			if (texture != null)
				texture.dispose();
			texture = null;
			
		}
		
		
	}

	/**
	 * Row of lamps, each swaying like a pendulum, lit by a sweep that runs left to right and back
	 * and grows one lamp wider each pass.
	 */
	private class Garland {
		
		private class illuminations {
			
			public final static int SELDOM = 0;
			public final static int LEFT_RIGHT = 1;
			public final static int RIGHT_LEFT = 2;
			
		}
		
		private class Positions {
			
			public Vector2 on;
			public Vector2 off;
	
			public Positions (Vector2 on, Vector2 off) {
				this.on = new Vector2 (on);
				this.off = new Vector2 (off);
			}
			
			public void dispose () {
				on = null;
				off = null;
			}
			
		}
		
		private class pair_lamp {
			
			public SimpleBase lamp_on;
			public SimpleBase lamp_off;
			private Vector2 oscillation_center = new Vector2 ();
			private float curr_angle = 0f;    		
			private float incr_angle = 0.1f;
			private boolean first = true;
			/**
			 * Random first toggle within 6000 ms; after the first, 6000 to 11999 ms.
			 */
			private SimpleTimer st = new SimpleTimer (rand.nextInt(6000));		
			
			public boolean on;
			private Vector2 center;
			
			pair_lamp (String color, Vector2 center) {			
				
				lamp_on = new SimpleBase (batch, "latin/lamps/" + color + "_lamp.png", 1f, color);
		    	lamp_off = new SimpleBase (batch, "latin/lamps/" + color + "_lamp_off.png", 1f, color);
				
		    	on = rand.nextBoolean();
		    					
				this.center = center;		
				
				lamp_on.setPosition(this.center.x - on_w, this.center.y - on_h);
				lamp_off.setPosition(this.center.x - off_w,  this.center.y - off_h);
				
				lamp_on.sprite.setOrigin(lamp_on.sprite.getWidth()/2, lamp_on.sprite.getHeight()/2);
				lamp_off.sprite.setOrigin(lamp_off.sprite.getWidth()/2, lamp_off.sprite.getHeight()/2);
				
				// Pivot one lamp height above the lamp's center; with radius equal to the lamp
				// height, the lamp hangs with its center on the original point at angle 0.
				oscillation_center.x = this.center.x;
				oscillation_center.y = this.center.y + lamp_on.sprite.getHeight();
				
				if (rand.nextBoolean())
					incr_angle = -incr_angle;
				
			}
			
			/**
			 * Swings by 0.1 degree per call between ±15 and looks up the offset in positions.
			 * Example: angle 0 gives entry 149, the 180 degree entry, so the lamp hangs straight
			 * below the pivot; angle 15 gives entry 299, and out-of-range values fall back to
			 * entry 0.
			 */
			protected void pre_calc () {    			
				
				curr_angle += incr_angle;			
				
				if (Math.abs(curr_angle) >= max_angle) {
					incr_angle = -incr_angle;    				
				}
				
				int value = (int)(curr_angle*10) + 149;
				
				if (value < 0 || value >= positions.length) {
					value = 0;
				}
				
				Positions pos = positions[value];
				
				lamp_on.setPosition(oscillation_center.x + pos.on.x, oscillation_center.y + pos.on.y);
				lamp_off.setPosition(oscillation_center.x + pos.off.x, oscillation_center.y + pos.off.y);
				
				// Random toggling happens only in SELDOM; otherwise the sweep sets on directly.
				if (ill_state == illuminations.SELDOM) {
	    			if (st.ticked()) {
	    				on ^= true;    				
	    				if (first) {    					
	    					st.interval = rand.nextInt(6000) + 6000;
	    					first = false;      				
	    				}
			        	st.reset();    				
	    			}	    			
	    		}  			
				
			}
			
			public void draw () {
				
				if (on) {
					lamp_on.draw();
				} else {
					lamp_off.draw();
				}
				
			}
			
			public void dispose () {
				
				if (lamp_on != null)
					lamp_on.dispose();
				
				if (lamp_off != null)
					lamp_off.dispose();
				
				lamp_off = null;
				lamp_on = null;
				center = null;
				oscillation_center = null;
				st = null;
				
			}
			
		}
		
	    private class HorizontalPositionComparator implements Comparator<pair_lamp> {
	        @Override
	        public int compare(pair_lamp x, pair_lamp y) {
	        	// Sorts lamps by x so sweep indexes run left to right; the difference is truncated
	        	// to int, so centers less than one unit apart compare equal.
	        	return (int)(x.center.x - y.center.x);
	        }
	        
	    }
				
		private Array <pair_lamp> lamps = new Array <pair_lamp> ();
		private float init_angle = 180f;
		private float max_angle = 15;		
		private float radius;
		private float on_w, on_h, off_w, off_h;
		int ill_state = illuminations.SELDOM;
		/**
		 * Offsets for pendulum angles from 165.1 to 195 degrees in 0.1 steps.
		 */
		private Positions [] positions = new Positions [300];
		/**
		 * Interval between sweep steps; change_timer switches it between 200 and 20 ms.
		 */
		private SimpleTimer illum_timer = new SimpleTimer (200);
		private int active_columns;
		private int start_position;
		private int size;
		String [] colors = {"blue", "cyan", "green", "pink", "red", "white", "yellow"}; 
		Array <String> rand_colors = new Array <String> ();
		
		
		/**
		 * Any interval other than 200 switches back to 200.
		 */
		protected void change_timer() {
			
			if (illum_timer.interval == 200)				
				illum_timer.interval = 20;
			else
				illum_timer.interval = 200;
			
		}

		
		private Array <Vector2> arr = new Array <Vector2> ();
		
		/**
		 * Lamp anchors are listed with y measured from the top and converted to y-up world
		 * coordinates.
		 */
		public Garland () {
			
	        arr.add(new Vector2 (16f, 337f));
	        arr.add(new Vector2 (21f, 496f));
	        arr.add(new Vector2 (71f, 331f));
	        arr.add(new Vector2 (75f, 448f));
	        arr.add(new Vector2 (124f, 366f));
	        arr.add(new Vector2 (138f, 441f));
	        arr.add(new Vector2 (194f, 373f));
	        arr.add(new Vector2 (263f, 312f));
	        arr.add(new Vector2 (268f, 384f));
	        arr.add(new Vector2 (388f, 363f));
	        arr.add(new Vector2 (438f, 337f));
	        arr.add(new Vector2 (352f, 133f));
	        arr.add(new Vector2 (387f, 359f));
	        arr.add(new Vector2 (436f, 337f));
	        arr.add(new Vector2 (494f, 168f));
	        arr.add(new Vector2 (286f, 239f));
	        arr.add(new Vector2 (548f, 222f));
	        arr.add(new Vector2 (600f, 203f));
	        arr.add(new Vector2 (651f, 217f));
	        arr.add(new Vector2 (702f, 201f));
	        arr.add(new Vector2 (762f, 235f));
	        arr.add(new Vector2 (922f, 201f));
	        arr.add(new Vector2 (1014f, 192f));
	        arr.add(new Vector2 (1051f, 136f));
	        arr.add(new Vector2 (1095f, 140f));
	        arr.add(new Vector2 (1343f, 154f));
	        arr.add(new Vector2 (1482f, 169f));
	        arr.add(new Vector2 (1537f, 279f));
	        arr.add(new Vector2 (1503f, 241f));
	        arr.add(new Vector2 (1593f, 253f));
	        arr.add(new Vector2 (1647f, 328f));
	        arr.add(new Vector2 (1707f, 377f));
	        arr.add(new Vector2 (1719f, 286f));
	        arr.add(new Vector2 (1815f, 291f));
	        arr.add(new Vector2 (1840f, 404f));
	        arr.add(new Vector2 (1904f, 428f));		
			
			for (int i = 0; i < arr.size; i++) {
				arr.get(i).y = world.world_height - arr.get(i).y;
			}			
	        
			for (int i = 0; i < arr.size; i++) {
				
				// Colors are drawn without replacement from a bag of seven that refills when
				// empty, so each group of seven lamps in list order uses every color once.
				if (rand_colors.size == 0) 
					for (int j = 0; j < colors.length; j++)
						rand_colors.add(colors[j]);				
				
				int index = rand.nextInt(rand_colors.size);
				
				lamps.add(new pair_lamp (rand_colors.get(index), arr.get(i)));
				
				rand_colors.removeIndex(index);
				
			}
						
			pair_lamp lamp = lamps.get(0);
			SimpleBase on = lamp.lamp_on;
			SimpleBase off = lamp.lamp_off;
			
			// Half sizes and radius from the first lamp are used for all lamps.
			on_h = on.sprite.getHeight()/2;
			on_w = on.sprite.getWidth()/2;
			off_h = off.sprite.getHeight()/2;
			off_w = off.sprite.getWidth()/2;
			radius = lamp.lamp_on.sprite.getHeight();
			
	    	float step = 0.1f;    	
			float start_angle = init_angle - max_angle;
			
			Vector2 dims = new Vector2 ();
			Vector2 dims2 = new Vector2 ();
			
			// Entry i holds the offset for angle 165 + 0.1·(i + 1) degrees; sin gives x and cos
			// gives y, so 180 degrees points straight down.
			for (int i = 0; i < positions.length; i++) {
				
				start_angle += step;
				double rad = Math.toRadians(start_angle);
	        	float dx = radius*(float)Math.sin(rad);
	        	float dy = radius*(float)Math.cos(rad);
	        	dims.x = dx - on_w;
	        	dims.y = dy - on_h;
	        	dims2.x = dx - off_w;
	        	dims2.y = dy - off_h;    		
	        	positions[i] = new Positions (dims, dims2);    		
				
			}
			
			lamps.sort(new HorizontalPositionComparator());
	        
	        size = lamps.size;
	        
	        // The sweep starts with a single lit lamp entering from the left.
	        ill_state = illuminations.LEFT_RIGHT;
	        active_columns = 1;
	        start_position = -1;
	        
			
		}    	
		
		/**
		 * Each tick moves a window of active_columns lit lamps one place, turning off the lamp
		 * behind it and lighting the one at its front. When the window leaves the row it grows by
		 * one and restarts just off the left edge, and when it is as wide as the row the direction
		 * reverses. Example with 36 lamps: the first pass lights lamps 0 to 35 one at a time, and
		 * the next lights two at a time from start position -1.
		 */
		public void pre_calc () {
			
			if (illum_timer.ticked()) {
				
				if (ill_state == illuminations.LEFT_RIGHT) {
					
					start_position++;
					
					if (start_position == size) {    				
						active_columns++;
						start_position = -active_columns + 1;
						
						if (active_columns >= size) {
							ill_state = illuminations.RIGHT_LEFT;
							start_position = size;    					
							active_columns = 1;
							return;
						}
					}

					if (start_position > 0)
						lamps.get(start_position - 1).on = false;
					
					if (start_position + active_columns - 1 < size) {
						lamps.get(start_position + active_columns - 1).on = true; 
					}
					
					
				} else

					if (ill_state == illuminations.RIGHT_LEFT) {					

						// Mirror of the left-to-right sweep; it switches back when the window
						// reaches the row width.
						start_position--;
						
						if (start_position == 0) {    				
							active_columns++;
							start_position = size + active_columns - 2;
							
							if (active_columns == size) {								
								ill_state = illuminations.LEFT_RIGHT;
								start_position = -1;    					
								active_columns = 1;								
								return;
							}
						}
						
						if (start_position < size - 1) {
							lamps.get(start_position + 1).on = false;
						}
						
						if (start_position - active_columns + 1 >= 0) {
							lamps.get(start_position - active_columns + 1).on = true;
						}
					}
				
				illum_timer.reset();
				
			}
			
			// Every lamp swings on every call, independent of the sweep timer.
			for (pair_lamp x : lamps)
				x.pre_calc();
			
		}
		
		public void draw () {
			
			for (pair_lamp x : lamps)
				x.draw();    		
			
		}    	
		
		public void dispose () {
			
			for (pair_lamp x : lamps)
				x.dispose();    		
			lamps.clear();
			lamps = null;    		
			illum_timer = null;
			positions = null;
			
			rand_colors.clear();
			rand_colors = null;
			
			arr.clear();
			arr = null;
			
		}
		
    }
    
    
}
