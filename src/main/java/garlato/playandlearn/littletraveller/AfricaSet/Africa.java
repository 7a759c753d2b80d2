/*
 * Runs the Africa level as a frame-driven state machine: heads are dragged onto their matching
 * bodies, and each completed pair plays a short drum track with a mask animation before the next
 * pair is created. Once enough phases are done, the long drum track and final masks play, the pair
 * objects are torn down and a peekaboo round takes over until it reports finished. render() is the
 * only driver; it reads pointer state from the gesture detector, routes hits to touched() or the
 * peekaboo, and advances a hint finger on a timer. dispose() and the flag_end flag decide when the
 * screen stops drawing and hands control back to the front panel.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.ContainersPerformer;
import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.MasksProcessor.FinishLevelMasks;
import garlato.playandlearn.littletraveller.miscellaneous.MasksProcessor.MasksAnimator;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;
import garlato.playandlearn.littletraveller.miscellaneous.RingArray;
import garlato.playandlearn.littletraveller.miscellaneous.ScreenParameters;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

public class Africa extends MyScreen {
	private static final String africa_dir = "africa/";
	private static final String africa_masks = africa_dir+"masks/";
	/**
	 * Used as the number of animals per configuration; the hint code below also assumes exactly
	 * two heads, indexing them as 0 and 1.
	 */
	private static final int ANIMAL_NUMBER = 2;
	
	private Marevo marevo;
	
	private MyGestureDetector.touch_info touch_info;
	private Array<AnimalBody> bodies = new Array<AnimalBody>(); 
	private Array<AnimalHead> heads = new Array<AnimalHead>();
	/**
	 * Set by touched() from CP.completed_phase() after a successful drop; render() clears it once
	 * the next pair has been created.
	 */
	private boolean phase_over = false;
	/**
	 * Counts completed phases; compared against half of ring_array.number_of_animals to decide
	 * when the level ends.
	 */
	private int counter = 0;
	private boolean flag_finish_pair = false; 
	private boolean flag_finish_level = false;
	private MasksAnimator mask_animator = null;
	private FinishLevelMasks finis_level_animator = null;
	private Peekaboo peekaboo = null;
	private Sound pick_object = null;
	private boolean flag_pick = false;
	/**
	 * Hint timer created only once the peekaboo is inactive; it is reset on every touch, while a
	 * mask plays and while the finger runs, so it ticks only after idle time.
	 */
	private SimpleTimer peer_timer = null; 
	private Finger finger = null; 
	private Random rand = new Random();
	/**
	 * Head currently held by the active pointer; it stays set across frames until the gesture
	 * detector reports a reset.
	 */
	private AnimalHead touched_head = null;
	/**
	 * True while a head is being moved this frame; it stops the back-home button from firing or
	 * playing its sound during a drag.
	 */
	private boolean dragging = false;
	
	private ScreenParameters sp;
	private ConfigurationsData conf_data;
	private ContainersPerformer CP;
	
	private Music limpopo;
	private Music finish_level;
	private Music finish_pair;
	private Sound departureSound;
	private Sound new_object;
	
	private RingArray ring_array;
	private Texture tree_background;
	private MyGestureListener mlistener;
    private MyGestureDetector gesture_detector;
   
	
	public Africa(MainModule game){
		super(game, "africa/background.png");
		
		Array<String> array_animal_list = get_animal_list();
		// departureSound is passed here before it is assigned further down, so the peekaboo
		// receives the field's current value at this point.
		peekaboo = new Peekaboo(array_animal_list, batch, departureSound);
		
		sp = new ScreenParameters(WORLD_WIDTH, WORLD_HEIGHT, top_margin, bottom_margin);
		conf_data = new ConfigurationsData(sp, 0.3333f, ANIMAL_NUMBER, true);
		CP = new ContainersPerformer(bodies, heads, conf_data, africa_dir);
        
		limpopo = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/limpopo.mp3")); 
        finish_level = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/drums_limpopo.mp3")); 
        finish_pair = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/drums_limpopo_short.mp3")); 
		departureSound = Gdx.audio.newSound(Gdx.files.internal("correct.mp3")); 
		new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
		pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
		
		// The ring array is built from the animal names found on disk, and CP takes the first pair
		// from it right away.
		ring_array = new RingArray(conf_data.number_of_animal, array_animal_list);
		CP.create_objects(ring_array, batch);
		
		tree_background =  new Texture(africa_dir+"peekaboo/tree_background.png");
		tree_background.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		limpopo.setLooping(true);
		
		// The listener is kept in a field so that dispose() can drop it along with the detector.
		gesture_detector = new MyGestureDetector(mlistener = new MyGestureListener(), camera, viewport);
        Gdx.input.setInputProcessor(gesture_detector);    
		// The list is only needed to seed the peekaboo and the ring array, so it is emptied once
		// both hold what they need.
		array_animal_list.clear();
		
		game.eh.addString("Africa");
	}

	/**
	 * Rebuilds the whole level from scratch when the screen comes back in passive mode: state
	 * flags and collections are cleared, then the same setup as the constructor runs again. bodies
	 * and heads get new arrays before CP is built, so the new container works on the fresh lists.
	 */
	private void reset(){ 
		counter = 0;
		bodies = new Array<AnimalBody>();
        heads = new Array<AnimalHead>();
        mask_animator = null;
        touched_head = null;
        pick_object = null;
        peer_timer = null;
        finger = null;
        finis_level_animator = null;
        flag_finish_pair = false; 
        flag_finish_level = false;
        phase_over = false;
        flag_pick = false;
        dragging = false;
		
		Array<String> array_animal_list = get_animal_list();
		peekaboo = new Peekaboo(array_animal_list, batch, departureSound);
		
		sp = new ScreenParameters(WORLD_WIDTH, WORLD_HEIGHT, top_margin, bottom_margin);
		conf_data = new ConfigurationsData(sp, 0.3333f, ANIMAL_NUMBER, true);
		CP = new ContainersPerformer(bodies, heads, conf_data, africa_dir);
        
		limpopo = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/limpopo.mp3")); 
        finish_level = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/drums_limpopo.mp3")); 
        finish_pair = Gdx.audio.newMusic(Gdx.files.internal(africa_dir+"sounds/drums_limpopo_short.mp3")); 
		departureSound = Gdx.audio.newSound(Gdx.files.internal("correct.mp3")); 
		new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
		pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
		
		ring_array = new RingArray(conf_data.number_of_animal, array_animal_list);
		CP.create_objects(ring_array, batch);
		
		tree_background =  new Texture(africa_dir+"peekaboo/tree_background.png");
		tree_background.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		limpopo.setLooping(true);
		
		gesture_detector = new MyGestureDetector(mlistener = new MyGestureListener(), camera, viewport);
        Gdx.input.setInputProcessor(gesture_detector);    
		array_animal_list.clear();
	}
	
	@Override
	public void render(float delta){
		try{
		if (passive){
			// A passive screen is rebuilt before anything else, and flag_end is cleared so the
			// early return below lets the frame run.
			reset();
			passive = false;
			flag_end = false;
			game.eh.addString("Africa (passive)");
		}	
		
		if (flag_end)
			return;	
		
		super.camera_batch();
		
		// The hint finger and its 5-second timer exist only after the peekaboo stops being active,
		// and they are created only once because of the null check.
		if (!peekaboo.active && peer_timer == null){
			peer_timer =  new SimpleTimer(5000);
			finger = new Finger(batch, world);
		}		
		
		if (marevo==null && world!=null)
			marevo = new Marevo(batch, world, 400, 100);
		
		// The peekaboo is started with the world only once, detected by its world still being
		// null.
		if (peekaboo!=null && peekaboo.world==null && world!=null)
			peekaboo.start(world);
		
		if (marevo!=null)
			marevo.pre_calc();
		
		if (peekaboo!=null && peekaboo.active){
			peekaboo.pre_calc();
			// When the peekaboo round ends, the screen frees itself and switches to the front
			// panel; flag_end is set after dispose() so that dispose() does not return early.
			if (peekaboo.finished()){
				dispose();
				flag_end = true;
				game.setScreen(game.items_references.front_panel);
				return;
			}
		}
		
		
		batch.begin();
		
		super.draw();
		
		if (marevo!=null)
			marevo.draw();
		
		if (world!=null && !peekaboo.active)
			batch.draw(tree_background, 1452, 420*world.height_factor);
		
		if (peekaboo!=null && peekaboo.active)
			peekaboo.draw();
		
		if (CP!=null){			
			for (AnimalBody body : bodies)
				body.draw();
			
			// Caught heads are skipped in the loop and drawn last, so the dragged head covers
			// every other head.
			AnimalHead c_head = null; // catched head
			for (AnimalHead head : heads)
				if (head.catched)
					c_head = head;
				else
					head.draw();	
			
			if (c_head!=null) //делаем так, чтобы поверх всех голов была голова попавшаяся под руку
				c_head.draw();
			
			if(mask_animator!=null){
				if (peer_timer!=null)
					peer_timer.reset();
				mask_animator.draw();
			}
			
			if (finis_level_animator!=null)
				finis_level_animator.draw();
			
			if (finger!=null && finger.running)
				finger.draw();
		}			
		batch.end();
		
		if (CP!=null){	
			// The pair transition waits for the short drum track to finish; then it frees the
			// mask, resumes background music and asks CP for the next pair.
			if (flag_finish_pair && !finish_pair.isPlaying()){
				mask_animator.dispose();
				mask_animator = null;
				flag_finish_pair = false;
				background_music.play();
				CP.create_objects(ring_array, batch);
				new_object.play();
				phase_over = false;
				return;
			}
			
			// The level finish waits for the long drum track. CP is disposed and set to null, and
			// that null is what later switches input and the hint code over to the peekaboo
			// branch.
			if (flag_finish_level && !finish_level.isPlaying()){
				finish_level.stop();
				finis_level_animator.dispose();
				finis_level_animator = null;
				flag_finish_level = false;
				CP.dispose();
				CP = null;
				// With the pairs gone, relay-race and dragging handling in the detector are turned
				// off before the peekaboo is activated.
				gesture_detector.use_relay_race = false;
				gesture_detector.use_dragging = false;
				
				if (finish_pair!=null){
					finish_pair.dispose();
					finish_pair = null;
				}	
				if (mask_animator!=null){
					mask_animator.dispose();
					mask_animator = null;
				}	
				
				peekaboo.activate();
				return;
			}
		}
		
		// A detector reset releases any held head; a head that has not departed returns to its
		// start, and a departed head stays where it was placed.
		if (gesture_detector.reset_active){
			if (CP!=null && touched_head!=null){
				touched_head.catched = false; 
				if(touched_head.departure==false)
					touched_head.go_back();
				touched_head = null;
			}
			
			if (peekaboo.active)
				peekaboo.reset_catched();
			
			gesture_detector.reset_active = false;
			dragging = false;
		}
		else{						
			touch_info = gesture_detector.touched();
	              				
			//Touch screen case
			if(touch_info!=null){
				touch_info.unproject(touchPos);
				// The button check receives !dragging as its play_sound flag, so a drag that
				// passes over the button neither plays the sound nor leaves the screen.
				if (super.backHomebutton_touched(!dragging)){
					if (!dragging && !flag_end){
						dispose();
						flag_end = true;
						game.setScreen(game.items_references.front_panel);
						return;
					}
				}
				
				// A real_index other than -1000 means one pointer already owns the interaction, so
				// only that pointer is processed.
				if(gesture_detector.real_index!=-1000){
					touch_info = gesture_detector.touches.get(gesture_detector.real_index);
					touch_info.unproject(touchPos);
					if (CP!=null)
						touched();
					else if (peekaboo.active)
						peekaboo.touched(touchPos);
	            }
				else{ 
					if (CP!=null || peekaboo.active){
						// No pointer owns the interaction yet, so pointers 0 to max_pointer
						// inclusive are scanned. The first one whose touch returns a rectangle
						// becomes the real pointer, and the loop stops so that a second finger
						// cannot grab another head.
						for (int i=0; i <= gesture_detector.max_pointer; i++){
							touch_info = gesture_detector.touches.get(i);
							if (!touch_info.touched)
								continue;

							touch_info.unproject(touchPos);
							if (CP!=null)
								gesture_detector.rect = touched();
							else
								gesture_detector.rect = peekaboo.touched(touchPos);

							if (gesture_detector.rect!=null){
								gesture_detector.real_index = touch_info.index;
								touch_info.real = true;
								break;
							}
						}
					}
				}							
			}
		}
			
		if (CP!=null){
			if (finger!=null){
				if (peer_timer!=null && peer_timer.ticked() && finger.available) {
					// Only the lowest bit of the random number is used, for example 37 & 1 = 1,
					// which picks the head at index 1.
					int animal_no = rand.nextInt(112);
					
					animal_no = animal_no & 1; //animal_no = 0 or 1
			    	AnimalHead head = heads.get(animal_no);
			    	AnimalBody body = null;
			    	if (!head.departure)
			    		body = CP.get_body(head.animal);
			    	else{
			    		// If the chosen head has already departed, XOR with 1 switches to the
			    		// other head; if both have departed, body stays null and no hint starts.
			    		head = heads.get(animal_no ^ 1);
			    		if (!head.departure)
			    			body = CP.get_body(head.animal);
			    	}			    	
			    	
			    	if (head!=null && body!=null){
			    		Rectangle head_rect = head.init_rect;
			    		Rectangle body_rect = body.overlap_rect;
			    		// The finger moves from the head's start rectangle centre to the centre of
			    		// the body's overlap area, for example x 100 with width 200 gives centre x
			    		// 200.
			    		Vector2 first_relay_point = new Vector2(head_rect.x+head_rect.width/2, head_rect.y+head_rect.height/2);
				    	Vector2 last_relay_point = new Vector2(body_rect.x+body_rect.width/2, body_rect.y+body_rect.height/2);
				    	finger.start(first_relay_point, last_relay_point, 50);
			    	}
			    }
				if(finger.running){
					finger.ticker();
					// The timer is held at zero while the finger animates, so a new hint can only
					// be scheduled after the current one finishes.
					peer_timer.reset();
				}    
			}
		}
			
        if (!limpopo.isPlaying()) 
        	limpopo.play();
        super.start_background_music();
        
        // Per-frame touch state in the detector is cleared after it has been consumed here.
        gesture_detector.reset();
        
        super.sleep();
        }
        catch (Exception e){
        	// SpriteBatch.begin throws if the batch is still drawing, so a frame that fails
        	// between begin and end closes the batch to keep the next frame working.
        	if (batch.isDrawing()) batch.end();
        	if (gesture_detector != null) gesture_detector.reset();
        	game.eh.add("africa render " + e.toString());
        }
	}
	
	/**
	 * Frees only the base screen resources and leaves all of this level's own assets in place.
	 */
	public void clear() { 
		super.dispose();
	}
	
	@Override
	public void dispose() {
		// render() sets flag_end right after calling dispose(), so any later call returns here and
		// no resource is released twice.
		if (flag_end)
			return;
		
		super.dispose();
		
		// Each resource is released in its own try block, so a failure is logged and the remaining
		// resources are still freed.
		try{
		if (departureSound!=null)
			departureSound.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose departureSound "+e.toString());
		}
				
		try{
		if (finish_pair!=null)
			finish_pair.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose finish_pair "+e.toString());
		}
		
		try{
		if (finish_level!=null)
			finish_level.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose finish_level "+e.toString());
		}
		
		try{
		if (CP!=null)
			CP.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose CP "+e.toString());
		}
		
		try{
		if (mask_animator!=null)
			mask_animator.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose mask_animator "+e.toString());
		}
		
		try{
		if (peekaboo!=null)
			peekaboo.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose peekaboo "+e.toString());
		}
		
		try{
		if (tree_background!=null)
			tree_background.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose tree_background "+e.toString());
		}

		try{
		if (marevo!=null)
			marevo.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose marevo "+e.toString());
		}
		
		try{
		if (pick_object!=null)
			pick_object.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose pick_object "+e.toString());
		}
		
		try{
		if (new_object!=null)
			new_object.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose new_object "+e.toString());
		}
		
		try{
		if (limpopo!=null){
			if (limpopo.isPlaying())
				limpopo.stop();
			limpopo.dispose();
		}
		}
		catch (Exception e){ 
			game.eh.add("africa dispose limpopo "+e.toString());
		}
		
		try{
		if (finger!=null)
			finger.dispose();
		}
		catch (Exception e){ 
			game.eh.add("africa dispose finger "+e.toString());
		}
		
		try{
		if (gesture_detector!=null)
			gesture_detector.cancel();
		mlistener = null;
		}
		catch (Exception e){ 
			game.eh.add("africa dispose gesture_detector "+e.toString());
		}
		
		departureSound = null;
		finish_pair = null;
		finish_level = null;
		CP = null;
		mask_animator = null;
		peekaboo = null;
		tree_background = null;
		marevo = null;
		pick_object = null;
		new_object = null;
		limpopo = null;
		finger = null;
		gesture_detector = null;    
		peer_timer = null;
	}
	
	/**
	 * Builds the list of unique animal names from the PNG files in the animals folder. For
	 * example, "africa/animals/lion_head.png" becomes "lion_head.png", and the text before the
	 * first underscore gives "lion". Files whose names contain "closed" and files without an
	 * underscore are skipped, and a name is added only once.
	 */
	private Array<String> get_animal_list(){
		Array<String> list = new Array<String>(); 
		
		FileHandle[] handles = Gdx.files.internal(africa_dir+"animals/").list();
		for (FileHandle fh : handles){
			String name = fh.toString();
			name = name.substring(15); //remove the "africa/animals/" prefix
			if (name.indexOf(".png")==-1)
				continue;
			if (name.indexOf("closed")!=-1)
				continue;
			
			int index = name.indexOf("_");
			if (index!=-1){
				name = name.substring(0, index);
				if (!list.contains(name, false))
					list.add(name);
			}
		}
		
		return list;
	}
	
	/**
	 * Handles one pointer hit in pair mode and returns the held head's rectangle while a drag
	 * continues. It returns null when a pair transition is running, nothing was hit, the head has
	 * already departed or the drop completed a phase; a null result stops the caller from claiming
	 * this pointer.
	 */
	private Rectangle touched(){
		boolean new_catch = false;
		dragging = false;
		
		if (flag_finish_pair)
			return null;
		
    	// A head is searched for only when none is held, so once a drag starts it keeps the same
    	// head even if the pointer passes over another.
    	if(touched_head==null){
    		for (AnimalHead head : heads)
    			if (head.touchable && head.rect.contains(touchPos.x, touchPos.y)){
    				touched_head = head;
    				touched_head.catched = true;
    				new_catch = true;
    				break;
    			}
    	}
    	if (touched_head!=null){
    		if (touched_head.departure)
    			return null;
   
    		// flag_pick is never cleared in the code here, so the pick sound plays only on the
    		// first grab of the screen's life.
    		if (!flag_pick){
    			pick_object.play();
				flag_pick = true;
    		}
    		
    		peer_timer.reset();
    		if (finger.running)
    			finger.stop();
    		
    		// new_catch tells the head whether this frame started the grab, and its overlap
    		// rectangle is refreshed before CP tests for departure.
    		touched_head.implement_touch(new_catch, touchPos);
    		touched_head.overlap_rect.update();
    		dragging = true;
    		
        	if(CP.departure(touched_head)){
        		touched_head.go_destination();
        		
        		departureSound.play();
        		phase_over = CP.completed_phase();
        		
    			if (phase_over){ 
    				counter++;
    				// The level ends after half as many phases as the ring holds animals; for
    				// example, with 6 animals the third completed phase plays the finish music
    				// instead of the pair music.
    				if (counter >= ring_array.number_of_animals/2){
    					finish_level.play();
    					flag_finish_level = true;
    					finis_level_animator = new FinishLevelMasks(batch, africa_masks+"mask1.png", africa_masks+"mask2.png", 
    							africa_masks+"next_pair.png", WORLD_WIDTH/2, bottom_margin);
    					return null;
    				}
    				
    				background_music.pause();
    				finish_pair.play();
    				flag_finish_pair = true;
    				
    				if (mask_animator==null)
    					mask_animator = new MasksAnimator(batch, africa_masks+"next_pair.png", 0, bottom_margin);    				
    				
        			return null;
        		}
        	}
    		return touched_head.rect;
    	}
		return null;
	}
}
