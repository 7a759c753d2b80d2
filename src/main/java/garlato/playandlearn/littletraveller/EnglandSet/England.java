/*
 * Runs the England bus scene as one screen with two phases. In the push phase the CollectBoys
 * object takes touches and draws; once it reports finished, its passengers move onto the Wheel's
 * bus and the drive phase begins. Each frame updates the active phase, draws it with the buttons,
 * sends the chosen pointer to whichever object is active, and then clears the gesture detector.
 * The screen returns to the front panel when the wheel finishes or the back button is tapped.
 * Before that switch, dispose is called while flag_end is still false.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

public class England extends  MyScreen {

	/**
	 * Both tracks are handed to Wheel and CollectBoys, so all three objects drive the same Music
	 * instances.
	 */
	private Music driving= Gdx.audio.newMusic(Gdx.files.internal("england/sounds/driving.mp3"));
    private Music bus_stop= Gdx.audio.newMusic(Gdx.files.internal("england/sounds/bus_stops.mp3"));
    private boolean start_bus_driving= false;

    private MainModule game;

    private MyGestureListener mlistener;
    private MyGestureDetector gesture_detector;
    private MyGestureDetector.touch_info touch_info;
    private boolean dragging=false;
    private Wheel wheel;
	private CollectBoys collect_boys;

	public England(MainModule game) 
    {
        super(game,"england/backGround.png");
        this.game=game;
        
        mlistener = new MyGestureListener();
        gesture_detector=new MyGestureDetector(mlistener,this.camera,this.viewport);
        Gdx.input.setInputProcessor(gesture_detector);
        
        bus_stop.setLooping(false);
        bus_stop.setVolume(0.25f);
        
        // A failure here is only logged, so wheel or collect_boys can stay null and render's catch
        // block will log the resulting errors.
        try {
			wheel = new Wheel(batch,correctSound,driving,bus_stop,world);
			collect_boys=new CollectBoys(batch,correctSound,driving,bus_stop,world,game.eh);
        } catch(Exception e) {
        	game.eh.add("england dispose england constructor"+e.getMessage());
        }
	}
	
	/**
	 * Builds a fresh detector, fresh tracks and fresh phase objects so that a screen reused after
	 * going passive starts again in the push phase.
	 */
	private void reset() {
        mlistener = new MyGestureListener();
        gesture_detector=new MyGestureDetector(mlistener,this.camera,this.viewport);
        Gdx.input.setInputProcessor(gesture_detector);
        
        driving= Gdx.audio.newMusic(Gdx.files.internal("england/sounds/driving.mp3"));
        bus_stop= Gdx.audio.newMusic(Gdx.files.internal("england/sounds/bus_stops.mp3"));		
        wheel = new Wheel(batch,correctSound,driving,bus_stop,world);
		collect_boys=new CollectBoys(batch,correctSound,driving,bus_stop,world,game.eh);

        bus_stop.setLooping(false);
        bus_stop.setVolume(0.25f);
        start_bus_driving=false;
        dragging=false;
	}
	
	@Override
    public void render(float delta) {
		try {

        // flag_end is cleared here because a screen that was ended must render again once it has
        // been reset.
        if(super.passive) {
        	this.reset();
            super.passive=false;
    		super.flag_end=false;
            game.eh.addString("England (passive)");
        }
        
        if(super.flag_end) return;

        
	    super.camera_batch();
	    
	    if(wheel.finished()) {
	    	//the game is finished here, and we just wait until the main screen is setup
        	this.dispose();
        	super.flag_end=true;
        	game.setScreen(game.items_references.front_panel);
        	return;
	    }
	    

        /*******starting collection of boys*************************/
        boolean in_push_mode=false;
        // A non-null collect_boys means the push phase is running; setting it to null is what
        // marks the move to the drive phase.
        if(this.collect_boys!=null) {//in push mode
	        collect_boys.pre_calc();
	        if(collect_boys.finished()) {//switch from push to drive mode
	        	wheel.pre_calc();
	        	wheel.bus.activate_passengers(collect_boys.bus);
	            collect_boys.dispose();
	            collect_boys=null;
                wheel.active=true;
	            if(!driving.isPlaying()) driving.play();
	        	// Marks that wheel.pre_calc has already run during this switching frame, so the
	        	// drive-mode update below skips a second step.
	        	in_push_mode=true;
	        }        	        
        }
        /*******end collections of boys***********************/
        
        
        
        
        if((!in_push_mode)&&wheel.active) {//drive mode update
	        wheel.pre_calc();
        }
        
        
        batch.begin();
	    // The background is drawn only in drive mode, so CollectBoys is expected to paint the
	    // whole frame itself.
	    if(this.collect_boys!=null) {//draw in push mode
	    	collect_boys.draw();
	    } else {//draw in drive mode
	        batch.draw(background,0,0);
	        if(wheel.active) wheel.draw();
	    }
	    super.draw_buttons();
        batch.end();

        
        
        if(wheel.active||(this.collect_boys!=null)) {
        
        // A detector reset releases whatever the active phase is holding and ends any drag before
        // new touches are read.
        if(gesture_detector.reset_active) {
            if(collect_boys==null) {
                if(wheel.active) wheel.reset_catched();
            } else {
                collect_boys.reset_catched();
            }
            gesture_detector.reset_active=false;
            dragging=false;
        } else {
            touch_info = gesture_detector.touched();
            if(touch_info!=null) {
            	// The detector's screen coordinates are unprojected into the shared touchPos, and
            	// every hit test below reads that vector.
            	touch_info.unproject(touchPos);
            	// The back button counts only while nothing is being dragged, so releasing a
            	// dragged item over the button does not leave the scene.
            	if(super.backHomebutton_touched(!dragging)&&(!dragging)&&(!flag_end)) {
                	this.dispose();
                	super.flag_end=true;
                	game.setScreen(game.items_references.front_panel);
                	return;
            	}
            	
            	// When real_index differs from -1000, one pointer already holds an item, and only
            	// that pointer keeps moving it.
            	if(gesture_detector.real_index!=-1000) {
                	touch_info =gesture_detector.touches.get(gesture_detector.real_index);
                	touch_info.unproject(touchPos);
            		if(collect_boys==null) {
            			if(wheel.active) {
            				if(wheel.touched(touchPos)!=null) {
                			dragging=true;
                			} else {
                			dragging=false;
                			}
            			}
                    } else {
                    		if(collect_boys.touched(touchPos,gesture_detector.relay_occured)!=null) {
                    			dragging=true;
                			} else {
                			dragging=false;
                			}
                    }
            		// relay_occured is passed on for a single frame and then cleared, so a relay
            		// event reaches CollectBoys only once.
            		gesture_detector.relay_occured=false;
            	} else {
            	// The loop scans pointers 0 through max_pointer inclusive. The first touched
            	// pointer that hits an item becomes real_index and is marked real, and the scan
            	// stops there.
            	for (int i = 0; i <= gesture_detector.max_pointer; i++) {
            		touch_info =gesture_detector.touches.get(i);
            		if(!touch_info.touched) continue;
            		touch_info.unproject(touchPos);
            		if(collect_boys==null) {
            			if(wheel.active)
            				gesture_detector.rect=wheel.touched(touchPos);
            		} else {
            			gesture_detector.rect=collect_boys.touched(touchPos,false);
            		}
                    if(gesture_detector.rect!=null) {
                    	dragging=true;
                    	gesture_detector.real_index=touch_info.index;
                 	   	touch_info.real=true;
                 	   	break;
                    } else {
                        dragging=false;
                    }
            	
                }
            	}
            }
        }	       
        }
        
        
        
        // The driving loop starts on the first rendered frame, at the same 0.25 volume as
        // bus_stop.
        if(!start_bus_driving) {
        	driving.setLooping(true);
        	driving.setVolume(0.25f);
        	driving.play();
        	start_bus_driving=true;
        }

        super.start_background_music();
        // The detector is cleared at the end of every frame, so a touch is processed in one frame
        // only.
        gesture_detector.reset();
		}catch(Exception e) {
			// The batch is ended if an exception left it open, because SpriteBatch.begin throws
			// when it is already drawing, which would break every later frame.
			if(batch.isDrawing()) batch.end();
			if(gesture_detector!=null) gesture_detector.reset();
			game.eh.add("england render "+e.toString());
		}
    }
    
	/**
	 * Releases only the base screen's resources and leaves the phase objects and tracks alone.
	 */
	public void clear() {
    	super.dispose();
	}

	@Override
	public void dispose() {
		// flag_end is checked first so that a screen already ended and switched away does not free
		// its resources a second time.
		if(super.flag_end) return;
		try {
		super.dispose();
		if(collect_boys!=null) collect_boys.dispose();
		if(wheel!=null) wheel.dispose();
		if(gesture_detector!=null) gesture_detector.cancel();
		if(driving!=null) {
			if(driving.isPlaying()) driving.stop();
			driving.dispose();
		}
		if(bus_stop!=null) {
			if(bus_stop.isPlaying()) bus_stop.stop();
			bus_stop.dispose();
		}
		gesture_detector=null;
		mlistener=null;
		driving=null; 
	    bus_stop=null;
	    wheel=null;
		collect_boys=null;
		} catch(Exception e) {
        	game.eh.add("england dispose "+e.getMessage());
		}
	}
}
