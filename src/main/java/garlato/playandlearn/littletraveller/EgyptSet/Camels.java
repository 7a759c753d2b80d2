/*
 * Runs a drag-and-drop round: a big and a small camel walk in from the left, then four sets of
 * items appear in turn (oasis, carpet, beduin, rein). Each set has one big and one small item, and
 * each item must be dragged onto the camel of its own size. draw, called once per frame, first
 * advances an integer state machine and then draws the scene for the new state. touched moves the
 * held item and advances the state when a set is complete, and reset_catched lets go of the held
 * item. When peer_timer ticks while nothing is touched, the Finger animates a hint from a random
 * unplaced item to its camel. After the last rein is placed, the camels walk off to the right
 * carrying their carpet, beduin and rein, and the end-of-level overlay runs until it reports
 * finished.
 */
package garlato.playandlearn.littletraveller.EgyptSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashMap;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BaseObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

public class Camels {

	/**
	 * Built only after the REIN_FINISHED delay; each one bundles a camel with its placed items for
	 * the exit walk.
	 */
	private whole_object big_camel, small_camel;
	private Array<camel> base_objects = new Array<camel>();
	/**
	 * Points at the per-type list of the current round; it stays null until the oasis round is
	 * created.
	 */
	private Array<dragable> dragged_objects;
	private Sound correctSound = null, wrongSound = null;
	/**
	 * Scale applied to every SMALL camel and item, both to the sprite and to its rect.
	 */
	private float factor = 0.7f;
	private boolean big_start_first = true;
	private Random rand = new Random();
	private float world_width, world_height;
	private String path = "egypt/camels/";
	public boolean dragging = false;
	private HashMap<Integer, String> png = new HashMap<Integer, String>();
	
	/**
	 * Holds a state_machine value. touched moves to the next phase with state++, so the order of
	 * the constants is part of the logic.
	 */
	private int state = 0;
	
	private Array<dragable> oasis_objects = new Array<dragable>();
	private Array<dragable> carpet_objects = new Array<dragable>();
	private Array<dragable> beduin_objects = new Array<dragable>();
	private Array<dragable> rein_objects = new Array<dragable>();
	private HashMap<Integer, Array<dragable>> drag_ob = new HashMap<Integer, Array<dragable>>(); 
	
	private SimpleTimer final_delay = null;
	/**
	 * Makes pick_object play only once per hold; reset_catched clears it again.
	 */
	private boolean flag_pick = false;
	private boolean finished = false;
	/**
	 * Scratch list for the hint picker, cleared before each use.
	 */
	private Array<Integer> indexes = new Array<Integer>();
	/**
	 * The item being held. It stays set after a successful drop, so later touches return null
	 * until reset_catched clears it.
	 */
	private dragable touched_dragable = null;
	/**
	 * The only states in which touched reacts, one per round in which items are waiting to be
	 * placed.
	 */
	private Array<Integer> touched_states = new Array<Integer>();
	private Music camel_walks = null;
	public boolean active = false;
	
	private SpriteBatch batch;
	private AssetManager manager;
	private palm palma;
	private small_palm palma_small;
	private camel big, small;
	private SimpleTimer peer_timer;
	private Finger finger;
	private float margin;
	private End_Of_Level_N end_of_level;
	
	private Sound pick_object = null, new_object = null;
	
	public Camels(SpriteBatch batch, Sound correctSound, Sound wrongSound,
			float world_width, float world_height, float margin_base, 
			AssetManager manager, Finger finger, End_Of_Level_N end_of_level) {

		
		this.batch = batch;
		this.world_width = world_width;
		this.world_height = world_height;
		// Items sit margin*4 (that is, margin_base) below the top edge, and camels and the big
		// palm use this quarter value near the bottom.
		this.margin = margin_base/4f;
		
		this.correctSound = correctSound;
		this.wrongSound = wrongSound;
		
		this.manager = manager;
		
		palma = new palm();
		palma_small = new small_palm();
		
		// The pair_key of each camel is its size constant, which is how items find their camel.
		base_objects.add(big = new camel(object_size.BIG, big_start_first));
		base_objects.add(small = new camel(object_size.SMALL, big_start_first));
		
		//reset the coordinates of the two camels
		if(big_start_first == true){
			// The leading camel starts just off the left edge and the other one follows 100 units
			// further back. For example, with world_width 1920, big width 400 and small width 280,
			// big goes from -405 to 1240 and small goes from -785 to 340.
			big.rect.x = -5 - big.rect.width;
			big.dest_x = this.world_width * 0.75f - big.rect.width/2f;
			small.rect.x = big.rect.x - small.rect.width - 100;
			small.dest_x = this.world_width * 0.25f - small.rect.width/2f;
		}else{
			small.rect.x = -5 - small.rect.width;
			small.dest_x = this.world_width * 0.75f - small.rect.width/2f;
			big.rect.x = small.rect.x - big.rect.width - 100;
			big.dest_x = this.world_width * 0.25f - big.rect.width/2f;
		}
		
		//texture path for each drag type
		png.put(drag_type.OASIS, this.path + "oasis.png");
		png.put(drag_type.CARPET, this.path + "carpet.png");
		png.put(drag_type.REIN, this.path + "rein.png");
		png.put(drag_type.BEDUIN, this.path + "beduin.png");
		
		//list of objects for each drag type
		drag_ob.put(drag_type.OASIS, oasis_objects);
		drag_ob.put(drag_type.CARPET, carpet_objects);
		drag_ob.put(drag_type.BEDUIN, beduin_objects);
		drag_ob.put(drag_type.REIN, rein_objects);
		
		// This timer drives the hint finger. Input, finger activity and every transition state
		// reset it, so it ticks only after a quiet stretch.
		peer_timer = new SimpleTimer(2000*2);
		
		this.finger = finger;
		
		touched_states.add(state_machine.OASIS_CREATED);
		touched_states.add(state_machine.CARPET_CREATED);
		touched_states.add(state_machine.BEDUIN_CREATED);
		touched_states.add(state_machine.REIN_CREATED);
		
		this.end_of_level = end_of_level;
		
		camel_walks = this.manager.get("egypt/sounds/camelwalks.mp3", Music.class);
		pick_object = this.manager.get("picking_object.mp3", Sound.class);
		new_object = this.manager.get("new_object.mp3", Sound.class);
		// The walking loop runs until both camels arrive, then it is paused and later restarted
		// for the exit walk.
		camel_walks.setLooping(true);
		
	}

	
	public boolean finished(){
		return finished;
	}
	
	private void create_drag_objects(int what){
		Array<dragable> parent = drag_ob.get(what);
		
		// A coin flip on the low bit decides which of the top slots, 25% or 75% of the width, gets
		// the big item, so an item need not sit above its own camel.
		if((rand.nextInt() & 0x1) == 1){
			parent.add(new dragable(object_size.BIG, left_right.LEFT, what));
			parent.add(new dragable(object_size.SMALL, left_right.RIGHT, what));
		}else{
			parent.add(new dragable(object_size.BIG, left_right.RIGHT, what));
			parent.add(new dragable(object_size.SMALL, left_right.LEFT, what));
		}
		
		// From here on the hint, drawing and touch code work on this round's list.
		this.dragged_objects = parent;
		
	}
	
	private void draw_camels_palms(){
		palma.draw();
		palma_small.draw();
		big.draw();
		small.draw();
		
	}
	
	public void start_camel_steps(){
		camel_walks.play();
	}
	
	public boolean draw(){
		
		// The peer_timer null check matters because REIN_FINISHED sets it to null.
		if(peer_timer != null && dragged_objects != null)
			if(peer_timer.ticked() == true && finger.available == true){
				indexes.clear();
				
				for(int i=0; i<dragged_objects.size; i++){
					if(dragged_objects.get(i).touchable == true)
						indexes.add(i);
				}
				
				if(indexes.size > 0){
					// Picks a random item that is still touchable; items already placed are
					// excluded because departure() clears touchable.
					dragable selected = dragged_objects.get(indexes.get(rand.nextInt(indexes.size)));
					camel base = this.get_base_obj(selected);
					
					if(base != null){
						// The hint starts from the item's starting spot, not from where it
						// currently is.
						Rectangle dragable_rect = selected.init_rect;
						Rectangle obj_rect;
						// The dest_rect_* rects have only x and y set, so their centre equals that
						// point. Other rounds aim at the centre of the camel's rect instead.
						switch(state){
						case state_machine.OASIS_CREATED:
							obj_rect = base.dest_rect_oasis;
							break;
						case state_machine.REIN_CREATED:
							obj_rect = base.dest_rect_rein;
							break;
						default:
							obj_rect = base.rect;
						}
								
						Vector2 start = new Vector2(dragable_rect.x + dragable_rect.width/2f, 
								dragable_rect.y + dragable_rect.height/2f);
						
						Vector2 dest = new Vector2(obj_rect.x + obj_rect.width/2f,
								obj_rect.y + obj_rect.height/2f);
						
						finger.start(start, dest, 50);
					}
				}
			}
		
		// This first switch only changes state. States such as OASIS_APPEARED and each *_FINISHED
		// last a single frame, because they create the next round's items and move on right away.
		switch(state){
		case state_machine.CAMELS_MOVING:
			peer_timer.reset();
			
			// Each camel sets arrived in its own draw, so this waits until both have reached
			// dest_x.
			if(big.arrived == true && small.arrived == true){
								
				state = state_machine.OASIS_APPEARED;
				camel_walks.pause();
			}
			

			break;
		case state_machine.OASIS_APPEARED:
			peer_timer.reset();
			new_object.play();
			create_drag_objects(drag_type.OASIS);
			state = state_machine.OASIS_CREATED;

			break;
		case state_machine.OASIS_FINISHED:
			peer_timer.reset();
			create_drag_objects(drag_type.CARPET);
			state = state_machine.CARPET_CREATED;
			new_object.play();

			break;
		case state_machine.CARPET_FINISHED:
			peer_timer.reset();
			create_drag_objects(drag_type.BEDUIN);
			state = state_machine.BEDUIN_CREATED;
			new_object.play();

			break;
		case state_machine.BEDUIN_FINISHED:
			peer_timer.reset();
			create_drag_objects(drag_type.REIN);
			state = state_machine.REIN_CREATED;
			new_object.play();
			// Camels widen their overlap factor to 0.8 for the rein round, which matches the
			// reins' own 0.8.
			for(int i=0; i<base_objects.size; i++){
				camel cb = base_objects.get(i);
				cb.overlap_factor = 0.8f;
				cb.setOverlapRect();
			}
			

			break;
		case state_machine.REIN_FINISHED:
			// Dropping the timer ends all hints. final_delay is created on the first frame and
			// checked on the frames after it.
			peer_timer = null;
			
			if(final_delay == null){
				final_delay = new SimpleTimer(500 * 2);
			}else{
				if(final_delay.ticked() == true){
					// whole_object reuses both camels, resets arrived and sends them past the
					// right edge.
					big_camel = new whole_object(object_size.BIG);
					small_camel = new whole_object(object_size.SMALL);
					state = state_machine.END;	
					start_camel_steps();
				}
			}

			
			break;
		}	
		
		// This second switch draws layers back to front for the state just chosen.
		switch(state){
		case state_machine.CAMELS_MOVING:
			peer_timer.reset();
			draw_camels_palms();
			break;
		case state_machine.OASIS_APPEARED:
		case state_machine.OASIS_CREATED:
			if(dragged_objects != null)
				for(int i=0; i<dragged_objects.size; i++){
					dragable cd = dragged_objects.get(i);
					
					// During the oasis round, placed oasis items are drawn behind the camels and
					// unplaced ones in front of them.
					if(cd.departure == true)
						cd.draw();
				}
			
			draw_camels_palms();
			
			if(dragged_objects != null)
				for(int i=0; i<dragged_objects.size; i++){
					dragable cd = dragged_objects.get(i);
					
					if(cd.departure == false)
						cd.draw();
				}
			
			break;
		case state_machine.OASIS_FINISHED:
		case state_machine.CARPET_CREATED:
			
			// In later rounds the oasis stays behind the camels, and every other item set is drawn
			// on top.
			for(int j=0; j<oasis_objects.size; j++)
				oasis_objects.get(j).draw();
			
			draw_camels_palms();
			
			for(int i=0; i<dragged_objects.size; i++)
				dragged_objects.get(i).draw();
								
			break;
		case state_machine.CARPET_FINISHED:
		case state_machine.BEDUIN_CREATED:
						
			for(int i=0; i<oasis_objects.size; i++)
				oasis_objects.get(i).draw();
			
			draw_camels_palms();
			
			for(int j=0; j<carpet_objects.size; j++)
				carpet_objects.get(j).draw();
			
			for(int i=0; i<dragged_objects.size; i++)
				dragged_objects.get(i).draw();
			
			
			break;
	
		case state_machine.BEDUIN_FINISHED:
		case state_machine.REIN_CREATED:
			for(int j=0; j<oasis_objects.size; j++)
				oasis_objects.get(j).draw();
			
			draw_camels_palms();
			
			for(int j=0; j<carpet_objects.size; j++)
				carpet_objects.get(j).draw();
			
			for(int j=0; j<beduin_objects.size; j++)
				beduin_objects.get(j).draw();
			
			for(int i=0; i<dragged_objects.size; i++)
				dragged_objects.get(i).draw();
			
			break;
	
		case state_machine.REIN_FINISHED:
						
			for(int j=0; j<oasis_objects.size; j++)
				oasis_objects.get(j).draw();
			
			draw_camels_palms();
			
			for(int j=0; j<carpet_objects.size; j++)
				carpet_objects.get(j).draw();
			
			for(int j=0; j<beduin_objects.size; j++)
				beduin_objects.get(j).draw();
			
			for(int j=0; j<rein_objects.size; j++)
				rein_objects.get(j).draw();
			
			break;
		case state_machine.END:

			palma.draw();
			palma_small.draw();
			
			for(int j=0; j<oasis_objects.size; j++)
				oasis_objects.get(j).draw();
			
			big_camel.draw();
			small_camel.draw();
			
			// The overlay is activated once, when both camels have left the screen and the level
			// has not yet finished or started its overlay.
			if(big_camel.cml.arrived == true && small_camel.cml.arrived == true
				&& finished == false && end_of_level.activated == false)
				end_of_level.activate();
			
			break;
		}
		
		if(finger != null)
			if(finger.running == true){
				finger.ticker();
				finger.draw();
				// Any hint still running keeps the idle timer from ticking again.
				peer_timer.reset();
			}
		
		if(end_of_level.activated == true){
			// finished is set once the overlay completes. The overlay is then switched off so it
			// stops drawing.
			if(end_of_level.finished == true){
				finished = true;
				end_of_level.activated = false;
				return true;
			}
			
			end_of_level.ticker();
			end_of_level.draw();
		}
		
		return true;
	}
	
	/**
	 * 
	 * @param obj
	 * @return the camel with the same pair key as the given object
	 */
	private camel get_base_obj(dragable obj){
		// Linear search by size key, returning null when no camel has that key.
		for(camel cm : base_objects){
			if(cm.pair_key == obj.pair_key)
				return cm;
		}
		return null;
	}
	
	//checks whether the dragged object overlaps its matching camel;
	//overlapping the other camel plays the wrong sound

	private boolean departure(dragable obj){
		// Records whether the item touched any camel at all during this call.
		boolean restart_wrong_sound = false;
		for(int i=0; i<base_objects.size; i++){
			camel cb = base_objects.get(i);
			
			// Camels are checked in base_objects order, big first. A wrong overlap with an earlier
			// camel can sound before a later match returns true.
			if(obj.overlap_rect.overlaps(cb.overlap_rect) == true){
								
				// A match locks the item: it is no longer touchable or caught, so the hint picker
				// and touched skip it.
				if(cb.pair_key == obj.pair_key){
					obj.touchable = false;
					obj.catched = false;
					return true;
				}else{
					// start_wrong_sound limits the wrong sound to one play per camel every 2000
					// ms.
					if(cb.start_wrong_sound() == true)
						wrongSound.play();
				}
					
				restart_wrong_sound = true;
				
			}
 		}
		
		// When the item touches no camel, every camel's wrong-sound timer is reset, so the next
		// wrong overlap sounds at once.
		if(restart_wrong_sound == false)
			for(camel cm : base_objects)
				cm.reset_timer();
		
		return false;
	}
	
	public void reset_catched(){
		dragging = false;
		if(touched_dragable != null){
			// Only an undelivered item snaps back to its start; a delivered one keeps its spot on
			// the camel.
			if(touched_dragable.departure == false){
				touched_dragable.catched = false;
				touched_dragable.go_back();
			}

			touched_dragable = null;
		}
		flag_pick = false;
	}
	
	public boolean completed_phase(){
		
		// Returns true only when every item of the current round has been placed, and false as
		// soon as one is not.
		for(int i=0; i<dragged_objects.size; i++)
			if(dragged_objects.get(i).departure == false)
				return false;
			
		return true;
	}
	
	public Rectangle touched(Vector3 touch){
		dragging = false;
		// Outside the *_CREATED states touches are ignored and null is returned.
		if(touched_states.contains(state, false) == false)
			return null;
		
		boolean newly_catched = false, got_result = false;
		
		// A new hold starts only when nothing is held; it takes the first touchable item whose
		// rect contains the point.
		if(touched_dragable == null){
			for(int i=0; i<dragged_objects.size; i++){
				dragable cd = dragged_objects.get(i);
						
				if(cd.touchable == true && cd.rect.contains(touch.x, touch.y)){
					cd.catched = true;
					touched_dragable = cd;
					newly_catched = true;
					break;
				}
			}
		}
		
		if(touched_dragable != null){
			
			// The held item was already delivered, so nothing more happens until reset_catched
			// clears it.
			if(touched_dragable.departure)
				return null;
			
			if(flag_pick == false){
				pick_object.play();
				flag_pick = true;
			}
			
			peer_timer.reset();
			if(finger.running == true)
				finger.stop();
						
			dragging = true;
			// Dragging moves rect relative to the start position, and newly_catched tells it this
			// is the first touch of the hold.
			touched_dragable.implement_touch(newly_catched, touch);
			touched_dragable.update_overlap_rect();
			
			// The overlap rect must be refreshed after the move and before the check, or the check
			// would use last frame's position.
			if(departure(touched_dragable) == true)
				got_result = true;
			
			if(got_result == true){
				dragging = false;
				touched_dragable.go_dest();
				correctSound.play();
				// The *_FINISHED constant is always the *_CREATED constant plus one, so state++
				// ends the round. The next draw then builds the following set.
				if(completed_phase() == true)
					state ++;
				return null;
			}
						
			// The caller gets the moving item's rect while a drag continues, and null once it is
			// dropped home or when nothing is held.
			return touched_dragable.rect;
		}
		
		return null;		
	}
	
	public void dispose(){
		if(big != null)
			big.dispose();
		if(small != null)
			small.dispose();
		
		if(palma != null)
			palma.dispose();
		
		if(palma_small != null)
			palma_small.dispose();
		
		for(dragable dgb : oasis_objects)
			dgb.dispose();
		for(dragable dgb : carpet_objects)
			dgb.dispose();
		for(dragable dgb : beduin_objects)
			dgb.dispose();
		for(dragable dgb : rein_objects)
			dgb.dispose();
		
		if(pick_object != null)
			pick_object.dispose();
		
		if(new_object != null)
			new_object.dispose();
		
		if(this.camel_walks != null)
			this.camel_walks.dispose();
		
		oasis_objects.clear();
		carpet_objects.clear();
		beduin_objects.clear();
		rein_objects.clear();
		
		big = null;
		small = null;
		palma = null;
		palma_small = null;
		pick_object  = null;
		new_object = null;
		camel_walks = null;
		// The lists are nulled, so draw and touched cannot be used on this instance after dispose.
		rein_objects = null;
		beduin_objects = null;
		carpet_objects = null;
		oasis_objects = null;
	}
	
	private String extract_file_name(String path){
		// Keeps the text after the last slash, and the whole string when there is none. For
		// example, "egypt/camels/oasis.png" gives "oasis.png".
		return path.substring(path.lastIndexOf("/")+1);
	}
	
	void save_inside(Pixmap p, String filename){
		try{	
			
			// Writes the Pixmap as a PNG under my_pictures in external storage.
			String base = Gdx.files.getExternalStoragePath();
			FileHandle dest = null;
			dest = Gdx.files.absolute(base + "/my_pictures/" + filename);
			PixmapIO.writePNG(dest, p);
			// The Pixmap is disposed only if the write succeeded; an exception skips this and is
			// just printed.
			p.dispose();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Keys into png and drag_ob. The numbering is not the round order; round order comes from
	 * state_machine.
	 */
	private class drag_type{
		public static final int OASIS = 0, CARPET = 1, REIN = 2, BEDUIN = 3;
	}
	
	private class state_machine{
		public static final int CAMELS_MOVING = 0, OASIS_APPEARED= 1, OASIS_CREATED = 2,
				OASIS_FINISHED = 3, CARPET_CREATED = 4, CARPET_FINISHED = 5, BEDUIN_CREATED = 6,
				BEDUIN_FINISHED=7, REIN_CREATED = 8, REIN_FINISHED = 9, END = 10;
	}
	
	/**
	 * These values double as pair_key for camels and items.
	 */
	private class object_size{
		public static final int SMALL = 0, BIG = 1;
	}
	
	private class left_right{
		public static final int RIGHT = 1, LEFT = 0;
	}
	
	/**
	 * A camel walks right by dx each draw until dest_x and flips between two textures while its
	 * step timer runs. Once it arrives it computes the points where items are placed on it.
	 */
	private class camel extends BaseObject{
		public Rectangle dest_rect_oasis = new Rectangle(), dest_rect_carpet= new Rectangle(), 
				dest_rect_rein = new Rectangle(), dest_rect_beduin = new Rectangle();
		private Array<Texture> camels = new Array<Texture>();
		private Array<Sprite> s_camels = new Array<Sprite>();
		private int current = 0;
		public float dest_x;
		private float step_factor = 0.0075f;
		private SimpleTimer s_t = new SimpleTimer(150);
		public boolean arrived = false;
		private float dx;
		private long interval = 2000;
		private long start_time;
		
		private Texture opened_eyes, closed_eyes;
		private Sprite s_opened_eyes, s_closed_eyes;
		
		public camel(int pair_key, boolean start_big) {
			super(pair_key);

			opened_eyes = manager.get(path + "camel.png", Texture.class);
			closed_eyes = manager.get(path + "camel_walking.png", Texture.class);
			
			opened_eyes.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			closed_eyes.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			
			s_opened_eyes = new Sprite(new TextureRegion(opened_eyes, 0, 0,
					opened_eyes.getWidth(), opened_eyes.getHeight()));
			s_closed_eyes = new Sprite(new TextureRegion(closed_eyes, 0, 0,
					closed_eyes.getWidth(), closed_eyes.getHeight()));
			s_opened_eyes.setOrigin(0, 0);
			s_closed_eyes.setOrigin(0, 0);
			// The step uses the unscaled texture width, so both camels move at the same speed. For
			// example, a 400 px texture gives 3 units per frame.
			dx = opened_eyes.getWidth()*step_factor;
			
			rect.width = opened_eyes.getWidth();
			rect.height = opened_eyes.getHeight();
			
			// The origin is at the corner, so scaling keeps the sprite's bottom-left fixed, and
			// the rect is scaled to match.
			if(pair_key == object_size.SMALL){
				this.s_closed_eyes.setScale(factor);
				this.s_opened_eyes.setScale(factor);
				rect.width *= factor;
				rect.height *= factor;
			}
			
			rect.y = margin;

			camels.add(opened_eyes);
			camels.add(closed_eyes);
			s_camels.add(s_opened_eyes);
			s_camels.add(s_closed_eyes);
				
			this.overlap_factor = 0.6f;
			setOverlapRect();
		}
		
		/**
		 * Each point is a fraction of the camel's current rect. Items hold these Rectangle objects
		 * by reference, so a later recompute moves their targets too.
		 */
		private void setDestRect(){
			this.dest_rect_oasis.x = rect.x + rect.width/2f;
			this.dest_rect_oasis.y = rect.y + rect.height/6f;
			
			this.dest_rect_carpet.x = rect.x + (rect.width * 0.06f);
			this.dest_rect_carpet.y = rect.y + (rect.height * 0.38f);
			
			this.dest_rect_beduin.x = rect.x + (rect.width * 0.07f);
			this.dest_rect_beduin.y = rect.y + (rect.height * 0.6f);
			
			this.dest_rect_rein.x = rect.x + (rect.width * 0.5f);
			this.dest_rect_rein.y = rect.y + (rect.height * 0.6f);
		}
		
		public void draw(){
			this.s_opened_eyes.setPosition(rect.x, rect.y);
			this.s_closed_eyes.setPosition(rect.x, rect.y);
			s_camels.get(current).draw(batch);
			rect.x += dx;

			
			// The camel is clamped to dest_x. Stopping the timer and showing frame 0 leaves it
			// standing still.
			if(rect.x >= dest_x){
				rect.x = dest_x;
				s_t.started = false;
				current = 0;
				arrived = true;
				setOverlapRect();
				setDestRect();
			}
				
			
			if(s_t.started == true)
				if(s_t.ticked() == true){
					// XOR with 1 toggles between sprite 0 and 1, once every 150 ticks of s_t.
					current = current ^ 1;
					s_t.reset();
				}

		}
		@Override
		public boolean start_wrong_sound(){
			if(TimeUtils.millis() - start_time >= interval){
				start_time = TimeUtils.millis();
				return true;
			}
			
			return false;
		}
		
		@Override
		public void reset_timer(){
			// Sets start_time to its own negative (5000 becomes -5000, and stays so on later calls),
			// so the next start_wrong_sound sees an elapsed time far over interval and returns true
			// at once.
			this.start_time = -Math.abs(this.start_time);
		}
		
		public void dispose(){
			if(opened_eyes != null)
				opened_eyes.dispose();
			if(closed_eyes != null)
				closed_eyes.dispose();
		}
		
	}
	
	/**
	 * An item that starts at a top slot, can be dragged, and snaps to its dest_rect on its
	 * matching camel.
	 */
	private class dragable extends BaseObject{
		
		private Dragging drag;
		public boolean touchable = true;
		public boolean catched = false;
		/**
		 * Set by go_dest once the item is placed; after that it is never dragged again.
		 */
		public boolean departure = false;	
		public int type;
		public Rectangle init_rect, dest_rect;
			
		Texture texture;
		private Sprite sprite;
		
		public dragable(int key, int side, int type){
			
			super(key);
			this.type = type;
						
			this.texture = manager.get(png.get(type), Texture.class);
			this.texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

			sprite = new Sprite(new TextureRegion(texture, 0, 0,
					texture.getWidth(), texture.getHeight()));
			
			sprite.setOrigin(0, 0);
			
			rect.width = texture.getWidth();
			rect.height = texture.getHeight();
			
			if(key == object_size.SMALL){
				sprite.setScale(factor);
				rect.width *= factor;
				rect.height *= factor;
			}
			
			// Sits at the top of the world, so items start above the camels.
			rect.y = world_height - rect.height - margin * 4;
			
			float init_x;
			
			if(side == left_right.LEFT){
				init_x = world_width * 0.25f;
			}else{
				init_x = world_width * 0.75f;
			}
			
			rect.x = init_x - rect.width/2f;
						
			// The starting rect is copied, so go_back and the hint still know the start after rect
			// has moved.
			init_rect = new Rectangle(rect);
			
			// The target is the matching camel's point for this item type. dest_rect stays null if
			// no camel has the same pair_key.
			for(camel base : base_objects){
				if(base.pair_key == this.pair_key){
										
					if(this.type == drag_type.OASIS)
						dest_rect = base.dest_rect_oasis;
					else if(this.type == drag_type.CARPET)
						dest_rect = base.dest_rect_carpet;
					else if(this.type == drag_type.REIN)
						dest_rect = base.dest_rect_rein;
					else if(this.type == drag_type.BEDUIN)
						dest_rect = base.dest_rect_beduin;
						
					break;
				}
			}
			
			// Reins use the larger 0.8 factor, the same value the camels switch to for the rein
			// round.
			if(this.type == drag_type.REIN)
				overlap_factor = 0.8f;
			else
				overlap_factor = 0.6f;
			setOverlapRect();
		}
		
		
		/**
		 * Moves the item back to its start and refreshes the overlap rect so later checks use the
		 * new spot.
		 */
		public void go_back(){
			this.rect.x = init_rect.x;
			this.rect.y = init_rect.y;
			update_overlap_rect();
		}
		
		/**
		 * Copies only the target's x and y, so later changes to dest_rect do not move an item
		 * already placed.
		 */
		public void go_dest(){
			this.rect.x = dest_rect.x;
			this.rect.y = dest_rect.y;
			this.departure = true;
		}
		
		/**
		 * The Dragging helper is created on the first touch and reused for the rest of the item's
		 * life.
		 */
		public void implement_touch(boolean first_touch, Vector3 touch){
			if(this.drag == null)
				drag = new Dragging(rect, init_rect.x, init_rect.y);
			
			drag.touch_result(first_touch, touch);
		}

		
		public void draw(){	
			this.sprite.setPosition(rect.x, rect.y);
			this.sprite.draw(batch);
		}
		
		
		public void dispose(){
			if(this.texture != null)
				this.texture.dispose();
		}
	}
	
	/**
	 * Pairs a camel with its carpet, beduin and rein items so they move off together; oasis items
	 * stay in place.
	 */
	private class whole_object{
		camel cml;
		Array<dragable> dragged = new Array<dragable>();
		int pair_key;
		float dx = 0f;
		
		whole_object(int pair){
			pair_key = pair;
			if(pair_key == object_size.BIG)
				cml = big;
			else
				cml = small;
			

			// The step timer is reset and arrived is cleared, so the camel animates and walks
			// again toward a target just past the right edge.
			cml.s_t.reset();
			cml.arrived = false;
			cml.dest_x = world_width + 10f;
			dx = cml.dx;
			// The loop assumes each list holds exactly two items, one per size.
			for(int i=0; i<2; i++){
				if(carpet_objects.get(i).pair_key == pair_key)
					dragged.add(carpet_objects.get(i));
				if(beduin_objects.get(i).pair_key == pair_key)
					dragged.add(beduin_objects.get(i));
				if(rein_objects.get(i).pair_key == pair_key)
					dragged.add(rein_objects.get(i));
			}
		}
		
		public void draw(){
			// Once the camel is off screen, neither it nor its items are drawn.
			if(this.cml.arrived == true)
				return;
			
			this.cml.draw();

			for(int i=0; i<this.dragged.size; i++){
				dragable gbj = this.dragged.get(i);
				// Items move by the same dx as the camel, so they ride on it.
				gbj.rect.x += this.dx;
				gbj.draw();
			}
		}

	}
	
	/**
	 * A palm-like tree: a static trunk and a leaf sprite that rocks back and forth.
	 */
	private class tree{
		protected Texture leg;
		protected Rectangle leg_rect = new Rectangle(), leaf_rect = new Rectangle();
		protected float max_angle_change = 10f, current_angle = 0f, start_angle = 0f;
		protected float step = 0.2f;
		protected Sprite leaf_sprite;
		protected Texture leaf;
		
		public tree(){
					
		}
		
		public void draw(){
			batch.draw(leg, leg_rect.x, leg_rect.y);
			// The angle moves by step each frame and reverses at 10 degrees either side of
			// start_angle. With step 0.2 a full swing from 0 to 10 takes 50 frames.
			current_angle += step;
			if(current_angle >= start_angle + max_angle_change ||
					current_angle <= start_angle - max_angle_change)
				step *= -1;
			leaf_sprite.setRotation(current_angle);
			leaf_sprite.draw(batch);
		}
		
		public void dispose(){
			if(leg != null)
				leg.dispose();
			
			if(leaf != null)
				leaf.dispose();
		}

	}
	
	/**
	 * The large palm stands near the bottom-left corner and sways more slowly, with step 0.15.
	 */
	private class palm extends tree{
		
		public palm(){			
			super();
			step = 0.15f;
			leg = manager.get(path + "palm_leg.png", Texture.class);
			leaf = manager.get(path + "palm_leaf.png");
			
			leg.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			leaf.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			
			leg_rect.width = leg.getWidth();
			leg_rect.height = leg.getHeight();
			leg_rect.y = margin;
			leg_rect.x = margin * 4;
			
			leaf_rect.width = leaf.getWidth();
			leaf_rect.height = leaf.getHeight();
			
			// The leaf is centred on this fixed offset from the trunk's corner.
			float xx = leg_rect.x + 238;
			float yy = leg_rect.y + 660;
			
			leaf_rect.x = xx - leaf_rect.width/2;
			leaf_rect.y = yy - leaf_rect.height/2;
			
			leaf_sprite = new Sprite(new TextureRegion(leaf, 0, 0,
					leaf.getWidth(), leaf.getHeight()));
			
			// The origin is at the leaf centre, so setRotation spins it in place.
			leaf_sprite.setOrigin(leaf_sprite.getWidth()/2, leaf_sprite.getHeight()/2);
			leaf_sprite.setPosition(leaf_rect.x, leaf_rect.y);
		}
	}
	
	
	/**
	 * The smaller palm's trunk sits at 20% of the height, with its right edge at the horizontal
	 * centre of the world.
	 */
	private class small_palm extends tree{
		
		public small_palm(){			
			super();
					
			leg = manager.get(path + "palm_leg_small.png", Texture.class);
			leaf = manager.get(path + "palm_leaf_small.png", Texture.class);
			
			leg.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			leaf.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			
			leg_rect.width = leg.getWidth();
			leg_rect.height = leg.getHeight();
			leg_rect.y = world_height * 0.2f;
			leg_rect.x = world_width/2f  - leg_rect.width;
			
			leaf_rect.width = leaf.getWidth();
			leaf_rect.height = leaf.getHeight();
			
			// The leaf is centred 161 units right of the trunk's left edge and 6 units below its
			// top.
			float xx = leg_rect.x + 161;
			float yy = leg_rect.y + leg_rect.height - 6;
			
			leaf_rect.x = xx - leaf_rect.width/2;
			leaf_rect.y = yy - leaf_rect.height/2;
			
			leaf_sprite = new Sprite(new TextureRegion(leaf, 0, 0,
					leaf.getWidth(), leaf.getHeight()));
			
			leaf_sprite.setOrigin(leaf_sprite.getWidth()/2, leaf_sprite.getHeight()/2);
			leaf_sprite.setPosition(leaf_rect.x, leaf_rect.y);
		}
	}
}
