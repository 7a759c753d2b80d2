/*
 * Runs a libGDX wheel game in which twelve animal pictures ride a rotating wheel. Touching one
 * rolls it to the center, the wheel zooms in, the player scrubs away its uncolored layer, and the
 * picture rolls back colored. Once all twelve are done, each colored picture is split into halves
 * shown in two swipeable columns; matching halves join and roll back onto the wheel, then the
 * wheel shrinks and rolls off screen. pre_calc advances one frame of the integer stage machine and
 * draw renders it, while inner classes read the shared stage, curr_angle, wheel_scale and
 * scene_center.
 */
package garlato.playandlearn.littletraveller.ChinaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTrack;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Owns the textures, sounds and helpers it creates and releases them in dispose. Touch input
 * arrives through touched and reset. pre_calc moves sprites and changes stage, and draw only
 * renders, so calling pre_calc first in a frame lets draw show the current state.
 */
public class Wheel 
{
	/**
	 * Radius of the ring of animal pictures as a fraction of the unscaled wheel height. Bingo
	 * reuses it to place joined pictures back on the same ring.
	 */
	private float animal_heads_factor=0.282f;
	private Texture indicator_texture=new Texture("china/indicator.png");
	private Texture lamp_texture=new Texture("china/lamp.png");
	private Texture shadow_texture=new Texture("china/shadow.png");
	private Bingo bingo;
	/**
	 * The shadow's horizontal offset grows with zoom: 0.02 of the wheel width at scale 1, and 0.05
	 * at scale 2.5.
	 */
	private float shadow_shift_factor=0.02f;
	/**
	 * Animals and their lamps share slot indexes 0 to 11, and Animal.rotate finds its own lamp
	 * through lamps.get(num).
	 */
	private Array<Animal> animals=new Array<Animal>();
	private Array<Lamp> lamps=new Array<Lamp>();
    private Animal rolling=null;
	/**
	 * The centered animal being scrubbed. setDrawRect sets it and the zoom-back pause clears it;
	 * the Fullness thread reads it to compute percent.
	 */
	private Animal drawed=null;
	private float init_sprite_scale=0.333f;
	/**
	 * Degrees the wheel turns per frame. During BINGO_LEAVING it grows by accelerate_rotation each
	 * frame.
	 */
	private float incr_angle=0.1f;
	private float accelerate_rotation=0.005f;
	/**
	 * Wheel rotation in degrees, decreasing every frame and kept in (-360, 0] by adding 360
	 * whenever it reaches -360.
	 */
	private float curr_angle=0f;
	private Thread thread;
	/**
	 * Zoom step per frame: 0.03 takes the wheel from 1 to 2.5 in 50 frames. From the bingo pause
	 * on it is divided by 3.
	 */
	private float incr_total_zoom=0.03f;
	/**
	 * ZOOMING stops at 2 / 0.8 = 2.5 times the wheel size.
	 */
	private float incr_image_factor=0.8f;
    private float wheel_scale=1f;
    private SimpleTimer zoom_back_pause;
    /**
     * Side of the square erase patch in pixmap pixels: 25 / 0.333 = 75.08, truncated to 75.
     */
    private int erase_size=(int)(25f/init_sprite_scale);
    private Fullness fullness;
    /**
     * Count of animals that finished rolling back colored. When it reaches 12, the bingo pause
     * starts.
     */
    private int finished=0;
	int[] arr_pixels_deb=new int[]{93502,
					               99803,
				                   86145,
				                   114570,
				                   141873,
				                   78746,
				                   97232,
				                   105990,
				                   95115,
				                   81932,
				                   114486,
				                   98966
				             };  
	/**
	 * Indexed by animal slot and copied into Animal.active_count, which is the denominator of the
	 * fullness percentage.
	 */
	int[] arr_pixels=new int[]{87338, 
					           78817, 
				               105047, 
				               116927, 
				               83494, 
				               122303, 
				               114847, 
				               66542, 
				               82874, 
				               97030, 
				               83163, 
				               95375
				         };
	/**
	 * Border width in pixels used by save_framed_masks.
	 */
	private int mask_border=2;

	     										
	/**
	 * Path for the scrubbing hint, built on the first DRAWING hint and reused afterwards.
	 */
	private Vector2[] vectors;
	private float incr_dx;
    /**
     * Shared step count for tracks, Bézier paths, and the scale, angle and alpha increments, so
     * each of those animations lasts 50 frames.
     */
    private int bezier_steps=50;
	private SpriteBatch batch;
    private boolean debug=false;
    private SimpleTimer bingo_pause;
	private Sound correctSound;
	private Sound wrongSound;
	private Sound pick_object=Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
	private boolean flag_pick=false;
    private World world;
	private Vector2 scene_center;
	private Music erasing=Gdx.audio.newMusic(Gdx.files.internal("paint.mp3"));
	private Music wheel_music=Gdx.audio.newMusic(Gdx.files.internal("china/sounds/Wheel.mp3"));
	private End_Of_Level_N end_of_level;
    private int stage;
    private Indicator indicator;
    private Names names;
    private Texture wheel_texture;
	private Sprite wheel_sprite;
	private Sprite shadow_sprite;
	private Array<Integer> indexes=new Array<Integer>();
	private Finger finger;
	/**
	 * Idle interval of 4 s before a hint finger appears. Touches reset it, and draw also resets it
	 * while the finger is visible.
	 */
	private SimpleTimer peer_timer;
	private Animal fingered=null;
	/**
	 * Set once the scrub reaches 20 percent; from then on no more scrubbing hints are started.
	 */
	private boolean forbid_finger_erasing=false;
	/**
	 * Set by a completed left-column swipe; from then on no more swipe hints are started.
	 */
	private boolean forbid_finger_smash=false;
	private Random rand=new Random();
	/**
	 * Precomputed sin/cos table shared by Lamp, Name, Indicator.Element and Animal.
	 */
	private trigonom trigonometry = new trigonom();
	/**
	 * A single track shared by whichever item is moving: an animal docking or rolling back, and
	 * later a joined bingo picture. Only one of them uses it at a time.
	 */
	private SimpleTrack simple_track=new SimpleTrack(bezier_steps);
	private boolean flag_profile=false;
	public String profile_report="";
	/**
	 * Checked by pre_calc, draw, touched and the Fullness thread so they stop once dispose has
	 * begun.
	 */
	public boolean flag_dispose=false;
	/**
	 * The numeric order matters: pre_calc moves animals with the wheel only while stage <
	 * BINGO_START, so every wheel-phase stage must stay below 70.
	 */
	private class stages
	{
		public static final int START = 10;
		public static final int ROLLING = 20;
		public static final int ZOOMING = 30;
		public static final int DRAWING = 40;
		public static final int ZOOMING_BACK = 45;
		public static final int ROLLING_BACK = 50;
		public static final int ROLLING_CENTER = 60;
		public static final int BINGO_START = 70;
		public static final int BINGO_JOINING = 80;
		public static final int BINGO_ROLLING = 90;
		public static final int BINGO_PRE_FINISH = 100;
		public static final int BINGO_LEAVING = 300;
		public static final int FINISHED = 1000;
		
	}
	
	/**
	 * Builds the wheel, its shadow, one Animal and one Lamp per name, the finger, the indicator
	 * and the names. wheel_sprite and scene_center are set before the loop and the helpers below
	 * because Lamp, Element and Name read them in their constructors to compute positions.
	 */
	public Wheel(final SpriteBatch batch,Sound correctSound,Sound wrongSound,World world)
	{
		
        this.batch=batch;
		this.correctSound=correctSound;
		this.wrongSound=wrongSound;
		this.world=world;
        this.stage=stages.START;

	
		
        indicator_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        lamp_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        this.wheel_texture=new Texture("china/wheel.png");
	    this.wheel_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	    this.wheel_sprite=new Sprite(new TextureRegion(wheel_texture,0,0,wheel_texture.getWidth(),wheel_texture.getHeight()));
        // A centered origin makes setRotation and setScale act around the wheel's middle, which
        // scene_center marks.
        this.wheel_sprite.setOrigin(wheel_sprite.getWidth()/2f,wheel_sprite.getHeight()/2f);
        this.shadow_sprite=new Sprite(new TextureRegion(shadow_texture,0,0,shadow_texture.getWidth(),shadow_texture.getHeight()));
        this.scene_center=new Vector2(world.world_width/2f,world.world_height/2f);
        this.wheel_sprite.setPosition(scene_center.x-wheel_sprite.getWidth()/2f, scene_center.y-wheel_sprite.getHeight()/2f);
	    String[] arr_names=new String[]{
	    		                  "rat", 
	    		                  "ox", 
	    		                  "tiger", 
	    		                  "rabbit", 
	    		                  "dragon", 
	    		                  "snake", 
	    		                  "horse", 
	    		                  "goat", 
	    		                  "monkey", 
	    		                  "rooster", 
	    		                  "dog", 
	    		                  "pig"
	                      };
	    // Each uncolored pixmap is handed to its Animal, which later edits it while scrubbing and
	    // disposes it. ComObject.mipmap supplies the texture that is drawn until rolling starts.
	    Pixmap pixmap;
		int k=0;
	    for(String name:arr_names)
	    {
	    	pixmap = new Pixmap(Gdx.files.internal("china/animals/uncolored/"+name+"_uncolored.png"));
			TextureRectangle tr = ComObject.mipmap(pixmap);
	    	animals.add(new Animal(name, 
	    			               tr.texture, 
	    			               pixmap, 
	    			               k, 
	    			               tr.rect
	    			  ));
	    	// Each lamp takes the same slot angle, num * 30 + 15 degrees, as the animal with the
	    	// same index.
	    	lamps.add(new Lamp(k));
	    	k++;
	    }
	
	    
	    this.erasing.setLooping(true);
	    finger=new Finger(this.batch,world);
	    peer_timer=new SimpleTimer(4000);
	    // 96 segments make up the scrub progress ring.
	    indicator=new Indicator(96);
	    names=new Names();
        this.wheel_music.setLooping(true);
	}
	

	/**
	 * For example, "china/animals/masks/rat_.png" gives "rat_.png". A path with no slash gives
	 * lastIndexOf -1, so the whole string comes back.
	 */
	private String extract_file_name(String path)
	{
        
		int pos_last_slash=path.lastIndexOf("/");
		return path.substring(pos_last_slash + 1);

	}
	
	/**
	 * For each PNG in the masks folder, builds a pixmap enlarged by mask_border on every side,
	 * fills it with a fixed color, clears an inner rectangle and draws the original mask at offset
	 * mask_border. It then writes the result to external storage under the same file name.
	 */
	private void save_framed_masks()
	{
		Color color = new Color();
        color.set(201f/255f,195f/255f,169f/255f,1f);
		Array<String> files=ComObject.get_list("china/animals/masks/", ".png");
		Iterator<String> it = files.iterator();
		while(it.hasNext())
		{
			String file_path=it.next();
			String file_name;
			Pixmap pm1 = new Pixmap(Gdx.files.internal(file_path));
			int image_width=pm1.getWidth();
			int image_height=pm1.getHeight();
			Pixmap pm2 = new Pixmap(image_width+2*mask_border,image_height+2*mask_border,pm1.getFormat());
			// With blending off, filling with Color.CLEAR writes transparent pixels instead of
			// being blended into the colored fill.
			pm2.setBlending(Pixmap.Blending.None);

			pm2.setColor(color);
			pm2.fill();
			pm2.setColor(Color.CLEAR);
			pm2.fillRectangle(mask_border, mask_border, image_width-2*mask_border, image_height-2*mask_border);
			pm2.drawPixmap(pm1, mask_border, mask_border, 0, 0, pm1.getWidth(), pm1.getHeight());
			file_name=extract_file_name(file_path);
			try {
				String path=Gdx.files.getExternalStoragePath();
				PixmapIO.writePNG(Gdx.files.absolute(path+"/"+file_name),pm2);
				// Both pixmaps are disposed only after writePNG returns normally.
				pm2.dispose();
				pm1.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	
	/**
	 * Per-frame update. It starts idle hints, runs the end-of-level and the two pauses, advances
	 * the current stage's zoom, bingo or leave step, then turns the wheel and moves the animals,
	 * lamps and names. Early returns skip the rotation: after end-of-level finishes, and on every
	 * frame while zoom_back_pause is pending.
	 */
	public void pre_calc() 
	{
		if(flag_dispose)
			return;
		
		if(peer_timer!=null)
		{
		  // A hint starts only if the finger is free and 4 s passed without touches. The kind of
		  // hint depends on the stage; in other stages the timer is just reset.
		  if(finger.available && peer_timer.ticked())
		  {
			  switch (stage)
			  {
			     case(stages.START):
			    	 
			    	 // Collects slots of animals not yet completed and points the finger at a
			    	 // random one. With none left, no hint starts.
			    	 indexes.clear();
			    	 for(int i=0;i<animals.size;i++)
			    	 {
			    		 Animal a=animals.get(i);
			    		 if(a==null)
			    			 continue;
			    		 if(!a.inactive)
			    			 indexes.add(i);
			    	 }

			    		 
			    	 if(indexes.size>0)
			    	 {
			    		 int j=rand.nextInt(indexes.size);
				    	 fingered=animals.get(indexes.get(j));
				    	 finger.start(fingered.sprite_center);
			    	 }
			    	  
			    	 break;
			     case(stages.DRAWING):
			    	 
			    	 if(!forbid_finger_erasing)
			    	 {
			    		if(vectors==null)
			    		{
			    			// A horizontal zigzag 200 px either side of the center, with the first
			    			// and last points repeated.
			    			Vector2 first=new Vector2(scene_center.x-200,scene_center.y);
			    			vectors=new Vector2[]{first,
			    			           new Vector2(first),
					    			   new Vector2(scene_center),
					    			   new Vector2(scene_center.x+200,scene_center.y),
					    			   new Vector2(scene_center),
					    			   new Vector2(scene_center.x-200,scene_center.y),
					    			   new Vector2(scene_center),
					    			   new Vector2(scene_center.x+200,scene_center.y),
					    			   new Vector2(scene_center),
					    			   new Vector2(scene_center.x-200,scene_center.y),    
					    			   new Vector2(scene_center.x-200,scene_center.y) 
					    	  };
			    			finger.start(vectors, 100, true);
			    		}
			    		else
			    			finger.start(vectors, 100, false);
			    	 }
			    	 break;
			     case(stages.BINGO_START):
			    	 if(!forbid_finger_smash)
			         {
			    		 // Picks one of four vertical swipes at random: at x 703 or x 1225,
			    		 // running between y 360 and y 850 in either direction.
			    		 Vector2 o1;
			    		 Vector2 o2;
			    		 if(rand.nextInt(2)==1)
			    		 {
				    		 if(rand.nextInt(2)==1)
				    		 {
				    			 o1 = new Vector2(703,360); 
					    		 o2 = new Vector2(703,850);
				    		 }
				    		 else
				    		 {
				    			 o2 = new Vector2(703,360); 
					    		 o1 = new Vector2(703,850);
				    		 }
			    		 }
			    		 else
			    		 {
			    			 if(rand.nextInt(2)==1)
				    		 {
				    			 o1 = new Vector2(1225,360); 
					    		 o2 = new Vector2(1225,850);
				    		 }
				    		 else
				    		 {
				    			 o2 = new Vector2(1225,360); 
					    		 o1 = new Vector2(1225,850);
				    		 }
			    		 }
			    		 
		    			 finger.start(o1,o2,50);
			         }
			    	 
			    	 break;
			  }
			  
			  // The timer is reset even when no hint could start, so the next try waits another 4
			  // s.
			  peer_timer.reset();
		  }
		}
		
		if(finger.running==true)
		{
		  // In START the finger follows the chosen animal's center, which moves as the wheel
		  // turns.
		  if(stage==stages.START)
			  finger.ticker(fingered.sprite_center);
		  else
			  finger.ticker();
        }
		
		
		if(end_of_level!=null)
		{
		 end_of_level.ticker();
		 
		 // Once the end-of-level sequence reports finished, stage becomes FINISHED and nothing
		 // below runs again.
		 if(end_of_level.finished)
		 {
			 end_of_level.activated=false;
		     stage=stages.FINISHED;
		     return;
		 }
		}

		if(bingo_pause!=null)
		{
		  // After the 1 s pause that follows the twelfth animal, the zoom is slowed to 0.01 per
		  // frame. Every animal splits its colored picture into halves and starts collapsing to
		  // the center, the bingo board is created and the pixel poller is idled at 10 s.
		  if(bingo_pause.ticked())
		  {
			bingo_pause=null;
			stage=stages.ROLLING_CENTER;
			incr_total_zoom=incr_total_zoom/3f;
			Iterator<Animal> animal=animals.iterator();
			while(animal.hasNext())
			{
				
				Animal a=animal.next();
	            a.createdBingoObjects();
				a.startRollingCenter();
			}
			bingo=new Bingo();
		
			if(fullness!=null)
			{
			  fullness.sleep_time=10000;
			  fullness.active=false;
			}
			
		   }
		}

		
		if(zoom_back_pause!=null)
		{
		   // While this pause is pending, pre_calc returns here every frame, so the wheel, lamps
		   // and names stand still for its 500 ms. When it ticks, ZOOMING_BACK begins with the
		   // indicator cleared.
		   if(zoom_back_pause.ticked())
		   {
			   zoom_back_pause=null;
			   stage=stages.ZOOMING_BACK;
			   indicator.reset();
			   drawed=null;
		   }
		   return;
		}
		
		
		if(stage==stages.DRAWING && zoom_back_pause==null && fullness!=null)
		{
	       // percent is written by the Fullness thread, so this value can be up to one poll
	       // interval old.
	       int val=fullness.percent;
		   if(!forbid_finger_erasing && val>20)
			  forbid_finger_erasing=true;
		   
		   // Below 80 percent only the progress ring advances. At 80 or more the uncolored sprite
		   // is made invisible, the mask is dropped, the poller is slowed to 500 ms and the
		   // zoom-back pause begins.
		   if(val < 80)
		   {
			   indicator.pre_calc(val);
		   }
		   else
		   {
			   drawed.sprite.setAlpha(0f);
			   drawed.deactivate_mask();
			   correctSound.play();
			   fullness.active=false;
			   fullness.sleep_time=500;
			   zoom_back_pause=new SimpleTimer(500);
			   indicator.pre_calc(80);
			   return;
		   }
		   
		}

        if(stage==stages.ZOOMING_BACK)
        {
     	   // Shrinks by 0.03 per frame until the scale reaches 1, then snaps to exactly 1 and
     	   // switches to ROLLING_BACK.
     	   wheel_scale=wheel_scale-incr_total_zoom;
     	   wheel_sprite.setScale(wheel_scale);
        	if(wheel_scale<=1f)
        	{
        		wheel_scale=1f;
        		wheel_sprite.setScale(1f);
        		stage=stages.ROLLING_BACK;
        		Iterator<Animal> an=animals.iterator();
        		while(an.hasNext())
        		{
        	     Animal a=an.next();
        	     // Animals still uncolored, or already completed, snap back to the starting scale.
        	     // Only the just-scrubbed one (colored set, not yet inactive) animates back to its
        	     // slot.
        	     if(a.colored==null || a.inactive)
        	     {
        	    	 a.scale=init_sprite_scale; 
        	    	 a.sprite.setScale(init_sprite_scale);
        	     }
        	     else
        	    	 a.startRollingBack();
        		}
        	}

        }
        else if(stage==stages.ZOOMING)
        {
     	   // Grows by 0.03 per frame until 2.5, then enters DRAWING. setDrawRect has to run before
     	   // activate_mask because it is what sets drawed.
     	   wheel_scale=wheel_scale+incr_total_zoom;
     	   wheel_sprite.setScale(wheel_scale);
        	if(wheel_scale>=2f/incr_image_factor)
        	{
        		wheel_scale=2f/incr_image_factor;
        		stage=stages.DRAWING;
        		setDrawRect();
                // The poller thread is created on the first DRAWING only. Later rounds reactivate
                // it and reset percent to 0 and its interval to 10 ms.
                if(thread==null)
                {
                	fullness=new Fullness();
        		    thread=new Thread(fullness);
        		    thread.start();
                }
                else if(fullness!=null)
                {
        			fullness.active=true;
        			fullness.reset();
        		}
            	drawed.activate_mask();
        	}
        }
        else if(stage==stages.ROLLING_CENTER)
        {
        	if(bingo!=null)
        	 bingo.pre_calc();
        	// At 0.01 per frame the wheel goes from 1 to 2 in 100 frames while the bingo board
        	// fades in.
        	wheel_scale=wheel_scale+incr_total_zoom;
     	    wheel_sprite.setScale(wheel_scale);
        	if(wheel_scale>=2)
        	{
        		stage=stages.BINGO_START;
        		peer_timer.reset();
        	}
        }
        else if(stage==stages.BINGO_START)
        {
        	if(bingo!=null)
          	 bingo.pre_calc();
        	// Only with debug set does the wheel keep zooming toward 2 in this stage.
        	if(debug)
        	{
              if(wheel_scale<2f)
              {
        	    wheel_scale=wheel_scale+incr_total_zoom;
     	        wheel_sprite.setScale(wheel_scale);
     	     
     	        if(wheel_scale>=2f)
     	    	  wheel_scale=2f;
              }
        	}
        }
       else if(stage==stages.BINGO_JOINING || stage==stages.BINGO_ROLLING)
       {
       	if(bingo!=null)
         	  bingo.pre_calc();
       	
       }
       else if(stage==stages.BINGO_PRE_FINISH)
       {
    	   wheel_scale=wheel_scale-incr_total_zoom;
    	   wheel_sprite.setScale(wheel_scale);
    	   // The wheel shrinks until its scaled height fits the world height, then BINGO_LEAVING
    	   // starts with the board hidden and the wheel music playing. Until then Bingo.radius
    	   // follows the shrinking ring and the board fades.
    	   if(wheel_sprite.getHeight()*wheel_scale<=world.world_height)
    	   {
    		  stage=stages.BINGO_LEAVING;
    		  bingo.curr_alpha=0;
    		  bingo.sprite.setAlpha(0f);
    		  wheel_music.play(); 
    	   }
    	  else
    	   {
    	   if(bingo!=null)
    	   {
    		   bingo.radius=wheel_sprite.getHeight()*animal_heads_factor*wheel_scale;
    		   bingo.pre_calc();
    		   bingo.decrease_alpha();
    	   }
    	   }
       }
    	else if(stage==stages.BINGO_LEAVING)
        {

    		// Moves the center by the arc length turned this frame so the wheel appears to roll.
    		// With radius 500 and incr_angle 0.1 degrees, dx = 0.001745 * 500 ≈ 0.87 px, growing
    		// as incr_angle accelerates.
    		float radius=wheel_sprite.getHeight()*wheel_scale/2f;
    		incr_dx=(float)(Math.toRadians(incr_angle))*radius;
    		scene_center.x=scene_center.x+incr_dx;
    		wheel_sprite.setPosition(scene_center.x-wheel_sprite.getWidth()/2f, scene_center.y-wheel_sprite.getHeight()/2f);
    		if(bingo!=null)
     	    bingo.pre_calc();
    		incr_angle=incr_angle+accelerate_rotation;
    		// Once the wheel's left edge is 20 px past the right border, the end-of-level sequence
    		// is created and started a single time.
    		if(scene_center.x-radius>world.world_width+20)
    		{
    			if(end_of_level==null)
    			{
                   end_of_level=new End_Of_Level_N(batch,world);
                   end_of_level.activate();
                   if(wheel_music.isPlaying())
            	       wheel_music.stop();
    			}
    		}
        	
        }

		
		curr_angle=curr_angle-incr_angle;
		if(curr_angle<=-360)
			curr_angle=curr_angle+360;
		wheel_sprite.setRotation(curr_angle);
		// Animals follow the wheel only before the bingo stages. Lamps and names follow it in
		// every stage.
		if(stage<stages.BINGO_START)
		{
		  Iterator<Animal> an=animals.iterator();
		  while(an.hasNext())
		  {
			Animal a=an.next();
			if(a!=null)
		      a.rotate(curr_angle,incr_angle);
		  }
		  
		}
		Iterator<Lamp> a2=lamps.iterator();
	    while(a2.hasNext())
	    {
		  	Lamp a=a2.next();
		  	a.rotate();
		}
	    
	    names.pre_calc();

	}



	/**
	 * True only after the end-of-level sequence has completed.
	 */
	protected boolean finished()
	{
		return stage==stages.FINISHED;
	}
	
	
	
	
	
	
	/**
	 * Draws back to front: shadow, wheel, names, animals, lamps, the progress ring while DRAWING,
	 * the bingo board, the end-of-level overlay, then the hint finger on top.
	 */
	public void draw() 
	{
		if(this.flag_dispose)
			return;
		float wheel_width=wheel_sprite.getWidth();
		shadow_sprite.setScale(wheel_scale);
		// At scale 1 the shadow's left edge is at center - 0.48 * width, 0.02 widths right of the
		// wheel. At scale 2.5 it moves to center - 0.45 * width.
		shadow_sprite.setPosition(scene_center.x-wheel_width*(0.5f-shadow_shift_factor*wheel_scale), scene_center.y-wheel_sprite.getHeight()/2f);
		shadow_sprite.draw(batch);
		wheel_sprite.draw(batch);
	    names.draw();


		Iterator<Animal> an=animals.iterator();
		while(an.hasNext())
		{
			
			Animal a=an.next();
			if(a!=null)
		      a.draw();
		}
	
		Iterator<Lamp> a2=lamps.iterator();
	    while(a2.hasNext())
	    {
		  	Lamp a=a2.next();
		  	a.draw();
		}
		if(stage==stages.DRAWING)
		 indicator.draw();
		
		if(bingo!=null)
	       bingo.draw();
	    
		if(end_of_level!=null)
		 end_of_level.draw();
		
		if(finger!=null && finger.running)
		{
		 finger.draw();
		 // Resetting every frame while the finger is visible makes the 4 s idle interval count
		 // from when the hint ends.
		 peer_timer.reset();
		}
		
		
	}

	
	
	
	
	/**
	 * Sets flag_dispose first so pre_calc, draw, touched and the Fullness loop stop, then releases
	 * textures, sounds, helpers and animals.
	 */
	public void dispose() 
	{
		
		this.flag_dispose=true;
		drawed=null;
		
		if(fullness!=null)
		{
         // In DRAWING it waits 100 ms before interrupting. The poller checks flag_dispose at the
         // top of each pass and sleeps only 10 ms there, so it has left its loop before the
         // animals' pixmaps are disposed below.
         if(stage==stages.DRAWING)
		   try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		  // Catching InterruptedException clears the interrupt status inside the poller, so
		  // flag_dispose, set above, is what ends its loop.
		  thread.interrupt();
		}
		
		if(wheel_texture!=null)
		  wheel_texture.dispose();

		if(shadow_texture!=null)
		  shadow_texture.dispose();

		Iterator<Animal> i = animals.iterator();
        while (i.hasNext()) 
        {
            Animal elem = i.next();
            if(elem!=null)
            elem.dispose();
        }
	
		if(bingo!=null)
			bingo.dispose();
		
		if(erasing!=null)
		{
			if(erasing.isPlaying())
				erasing.stop();
			erasing.dispose();
		}
		if(pick_object!=null)
			pick_object.dispose();
		
		if(end_of_level!=null)
		 end_of_level.dispose();
		
		if(finger!=null)
		 finger.dispose();
		
		// The lamps draw the shared lamp_texture, which is disposed further down.
		lamps.clear();

		indicator.dispose();
		if(indicator_texture!=null)
	      indicator_texture.dispose();
		if(lamp_texture!=null)
		  lamp_texture.dispose();
		
		if(names!=null)
		   names.dispose();
		
		if(trigonometry!=null)
		   trigonometry.dispose();
		
		if(simple_track!=null)
		 simple_track.dispose();
		
		if(wheel_music!=null)
			wheel_music.dispose();
		
	}

	
	
	
	
	/**
	 * Clears flag_pick so the next pick plays its sound again, pauses the looping erase sound, and
	 * in BINGO_START drops any half-done swipe so the next touch starts a new one.
	 */
	protected void reset() 
	{
		flag_pick=false;
		if(erasing.isPlaying())
			erasing.pause();
		if(stage==stages.BINGO_START)
		     if(bingo!=null)
		    	bingo.touchReset();
		
		
	}




	

	

	/**
	 * Returns the rectangle of the area that took the touch (the scrub area or a bingo column), or
	 * null when nothing did. Any touch stops a running hint finger.
	 */
	public Rectangle touched(Vector3 touchPos) 
	{
		if(this.flag_dispose)
			return null;

		if(finger.running)
		  finger.stop();	
		
		if(stage==stages.DRAWING)
		{

            // draw_rect is the centered animal's bounding box at full zoom, so touches outside the
            // picture do not scrub.
            if(drawed.draw_rect.contains(touchPos.x, touchPos.y))
			{
				if(finger.running)
					  finger.stop();	
				peer_timer.reset();
				if(!erasing.isPlaying())
				 erasing.play();
				drawed.erase(touchPos.x, touchPos.y);
				
                return drawed.draw_rect;
			}
			
		}
		else if(stage==stages.START)
		{
			// Slots are checked in order and the first active animal whose box contains the touch
			// starts docking. The sound plays once per gesture until reset clears flag_pick.
			Iterator<Animal> i = animals.iterator();
            while (i.hasNext()) 
            {
                Animal elem = i.next();
                if(elem!=null) 
                {
                	if(elem.inactive)
                		continue;
                	else if(elem.sprite.getBoundingRectangle().contains(touchPos.x, touchPos.y))
					{
                		if(!flag_pick)
                		{
                		 pick_object.play();
                		 flag_pick=true;
                		}
                		if(finger.running)
  					     finger.stop();	
          				peer_timer.reset();
   					    elem.startRolling();
						rolling=elem;
						return null;
					}
                }
            }
		}

		else if(stage==stages.BINGO_START)
		{
			// Touches are ignored while a column change animation, the delay before joining, or
			// the delay before rolling is pending.
			if(bingo.chi!=null)
				return null;
			
			if(bingo.dead_time!=null)
				return null;
			
			if(bingo.before_rolling!=null)
				return null;
		
			
			
		   if(bingo.left_rect.contains(touchPos.x,touchPos.y))
		   {
  				if(!flag_pick)
  				{
  				 pick_object.play();
  				 flag_pick=true;
  				}
 				peer_timer.reset();
			    // The touch's y goes to that column's swipe tracker. A column change happens only
			    // once the swipe reaches the trigger distance.
			    bingo.implementTouchLeft((int)touchPos.y);
			    return bingo.left_rect;

		   }
		   else if(bingo.right_rect.contains(touchPos.x,touchPos.y))
			   {
  				if(!flag_pick)
  				{
     				pick_object.play();
   					flag_pick=true;
  				}
 				peer_timer.reset();
			    bingo.implementTouchRight((int)touchPos.y);
			    return bingo.right_rect;

			   }
		   	
		   
			
		}
	
		
		return null;
	}

	/**
	 * Picks the first centered animal, records its zoomed bounding box as the scrub area and has
	 * it build its scrub buffers and colored picture. If no animal is centered, drawed keeps its
	 * previous value.
	 */
	private void setDrawRect() {
		Iterator<Animal> an=animals.iterator();
		 while(an.hasNext())
	        {
		    Animal a=an.next();
 
	        if(a.centered)
	        {
	        	a.draw_rect=a.sprite.getBoundingRectangle();
	        	drawed=a;
	        	drawed.createColored();
	        	break;
	        	
	        }
	          
	        }
	}




	
	
	/**
	 * Runs the matching board. Two columns cycle the shuffled left and right halves. When the
	 * shown halves share a name, they fly to the center, swap for the full colored picture and
	 * roll it onto the wheel. The last pair joins by itself, and after the last roll the board
	 * fades and the wheel shrinks.
	 */
	private class Bingo extends SimpleBase
	{
	  	/**
	  	 * Each of these timers pauses the board: before_rolling delays the roll after joining,
	  	 * dead_time delays joining after a match, and pre_finish_timer delays the final shrink.
	  	 */
	  	protected SimpleTimer before_rolling;
		/**
		 * Ring radius used by OnWheel. It is set in startRollingBack and follows the shrinking
		 * wheel in BINGO_PRE_FINISH.
		 */
		protected float radius;
		private float init_angle;
		private float curr_rotation_angle;
		private float incr_docking_angle;
		private float incr_scale;
	  	private SimpleBase join_image;
		private float rolling_scale;
		protected float curr_alpha=0;
		/**
		 * 1/50 per frame, so the board fades in over 50 frames. pre_calc recomputes it for the
		 * fade-out.
		 */
		protected float incr_alpha=(float)1/bezier_steps;
		private Array<SimpleBase> left_side=new Array<SimpleBase>();
		private Array<SimpleBase> right_side=new Array<SimpleBase>();
		private SimpleBase active_left=null;
		private SimpleBase active_right=null;
		private Rectangle left_rect=new Rectangle();
		private Rectangle right_rect=new Rectangle();
		private BezierDocking left_bezier;
		private BezierDocking right_bezier;
	    private ChangeImage chi;
		/**
		 * Indexes into left_side and right_side that wrap in both directions.
		 */
		private int ring_index_left=0;
		private int ring_index_right=0;
		private float join_scale=2.2f;
		/**
		 * 1.2 / 50 = 0.024 per frame, so joining halves grow from 1 to 2.2 over the 50 Bézier
		 * steps.
		 */
		private float incr_scale_joining=(join_scale-1f)/(bezier_steps);
		private float curr_joining_scale=1f;
		private Array<OnWheel> on_wheel=new Array<OnWheel>();
		private Array<Lamp> lamps=new Array<Lamp>();
		private Array<Lamp> lamps_left=new Array<Lamp>();
		private Array<Lamp> lamps_right=new Array<Lamp>();
		/**
		 * Gap in pixels between each shown half and the vertical center line.
		 */
		private float center_margin_x=28;
		private Touch_Performer left_touch;
		private Touch_Performer right_touch;
	    protected SimpleTimer dead_time;
		private SimpleTimer pre_finish_timer;
	    

		
		/**
		 * init must run before the Touch_Performers are built, because their trigger is read from
		 * left_rect.height, which init sets.
		 */
		public Bingo()
		{
			super(batch,"china/bingo.png",1f,"bingo");
			setPosition(scene_center.x-this.sprite.getWidth()/2f, scene_center.y-this.sprite.getHeight()/2f);
			this.sprite.setAlpha(0);
			init();
			
			left_touch=new Touch_Performer();
			right_touch=new Touch_Performer();
			
			// Each side gets six lamps, 90 px apart starting 140 px above the board's lower edge.
			// Odd rows are drawn at 0.7 scale.
			float lamp_pos_left=rect.width*0.049382716f;
			float lamp_pos_right=rect.width*0.94979423f;
			rect.x=scene_center.x-this.sprite.getWidth()/2f;
			rect.y=scene_center.y-this.sprite.getHeight()/2f;

			
			for(int i=0;i<6;i++)
			{
				float shift=0f;
				float scale;
                if((i&1)==1)
                  scale=0.7f;
                else
                	scale=1f;
			 
			    // Lamp's constructor places it on the wheel ring; setPosition below moves it onto
			    // the board.
			    Lamp l_left = new Lamp(0);
			    Sprite spl_left=l_left.sprite;
			    spl_left.setOrigin(spl_left.getWidth()/2f,spl_left.getHeight()/2f);
				shift=140f;
				float x_left=rect.x+lamp_pos_left;
				float y_left=rect.y+shift+i*90f;
			    spl_left.setPosition(x_left - spl_left.getWidth() / 2f, y_left - spl_left.getHeight() / 2f);
			    l_left.sprite.setScale(scale);
				lamps.add(l_left);
				lamps_left.add(l_left);
			    
			    
				Lamp l_right = new Lamp(0);
			    Sprite spl_right=l_right.sprite;
			    spl_right.setOrigin(spl_right.getWidth()/2f,spl_right.getHeight()/2f);
				float x_right=rect.x+lamp_pos_right;
				float y_right=rect.y+shift+i*90f;
			    spl_right.setPosition(x_right - spl_right.getWidth() / 2f, y_right - spl_right.getHeight() / 2f);
			    l_right.sprite.setScale(scale);
				
				lamps.add(l_right);
				lamps_right.add(l_right);
			}
		
			lamps_permanent_light();
		}
		
		private void lamps_permanent_light() {
			Iterator<Lamp> it=lamps.iterator();
			while(it.hasNext())
			{
				Lamp a=it.next();
				a.permanent_light=true;
			}
			
		}

		private void lamps_flashing() {
			Iterator<Lamp> it=lamps.iterator();
			while(it.hasNext())
			{
				Lamp a=it.next();
				a.permanent_light=false;
			}
			
		}

		/**
		 * Forgets both columns' swipe progress.
		 */
		protected void touchReset()
		{
			left_touch.reset();
			right_touch.reset();
		}

		/**
		 * A finished swipe steps the ring index and starts a ChangeImage from the shown half to
		 * the new one. A neutral result leaves chi as it was, and any change still in progress is
		 * re-initialised.
		 */
		protected void implementTouchLeft(int y)
		{
			int result=left_touch.implementTouch(y);
			if(result==directions.UP)
			{
				up_left();
			    chi=new ChangeImage(true);
			    chi.new_image=left_side.get(ring_index_left);
			    chi.old_image=active_left;
			    chi.rect=left_rect;
			    chi.up_down=directions.UP;
				forbid_finger_smash=true;
            }
            else if(result==directions.DOWN)
            {
            	down_left();
			    chi=new ChangeImage(true);
			    chi.new_image=left_side.get(ring_index_left);
			    chi.old_image=active_left;
			    chi.rect=left_rect;
			    chi.up_down=directions.DOWN;
				forbid_finger_smash=true;
            }
			if(chi!=null)
			 chi.init();

			
		}

		protected void implementTouchRight(int y)
		{
			int result=right_touch.implementTouch(y);
			if(result==directions.UP)
			{
				up_right();
			    chi=new ChangeImage(false);
			    chi.new_image=right_side.get(ring_index_right);
			    chi.old_image=active_right;
			    chi.rect=right_rect;
			    chi.up_down=directions.UP;
            }
            else if(result==directions.DOWN)
            {
            	down_right();
			    chi=new ChangeImage(false);
			    chi.new_image=right_side.get(ring_index_right);
			    chi.old_image=active_right;
			    chi.rect=right_rect;
			    chi.up_down=directions.DOWN;
            }
			if(chi!=null)
			    chi.init();
		}

		

		/**
		 * Shuffles again while the first left half's name contains the first right half's name, so
		 * the board never opens on a ready match. The only exception is when one pair is left,
		 * where a match cannot be avoided.
		 */
		private void init() 
		{
           do
           {
		        left_side.clear();
		        right_side.clear();
				fillArrays();
				if(left_side.size==1)
					break;
				
				
           }
	         while(left_side.get(0).name.contains(right_side.get(0).name));
			
			// Both columns are 309 × 688 and start 25 px above the board's lower edge. The left
			// one begins 253 px and the right one 628 px from the board's left edge.
			left_rect.x=rect.x+121f+83+49;
			left_rect.y=rect.y+25f;
			left_rect.width=309f;
			left_rect.height=688f;
			right_rect.x=rect.x+496+83+49;
			right_rect.y=rect.y+25f;
			right_rect.width=309f;
			right_rect.height=688f;
			
			// Shows the halves at index 0, centered vertically in their columns, with the left one
			// ending 28 px left of center and the right one starting 28 px right of it.
			active_left=left_side.get(ring_index_left);
			float x=scene_center.x-this.active_left.sprite.getWidth()-center_margin_x;
			float y=left_rect.y+left_rect.height/2f-this.active_left.sprite.getHeight()/2f;
			this.active_left.setPosition(x, y);
			
			active_right=right_side.get(ring_index_right);
			x=scene_center.x+center_margin_x;
			y=right_rect.y+right_rect.height/2f-this.active_right.sprite.getHeight()/2f;
			this.active_right.setPosition(x, y);
			
		}

		/**
		 * With five halves, index 4 goes to 0. up_left does the reverse, taking 0 to 4.
		 */
		private void down_left()
		{
		   if(ring_index_left==left_side.size-1)
			 ring_index_left=0;
		   else
			 ring_index_left++;
		}
		private void up_left()
		{
			if(ring_index_left==0)
				ring_index_left=left_side.size-1;
			else
				ring_index_left--;
		}
		private void down_right()
		{
		   if(ring_index_right==right_side.size-1)
		    ring_index_right=0;
		   else
		    ring_index_right++;
	    }
		private void up_right()
		{
			if(ring_index_right==0)
			    ring_index_right=right_side.size-1;
			else
			    ring_index_right--;
		}
		


		
		
	/**
	 * Collects the halves of animals that still have both and shuffles each side independently, by
	 * removing random elements. Halves nulled by disposePairs after joining are skipped, so each
	 * call only sees pairs not yet joined.
	 */
	protected void fillArrays()
		{
			Array<SimpleBase> temp_left=new Array<SimpleBase>(); 
			Array<SimpleBase> temp_right=new Array<SimpleBase>();

			
			Iterator<Animal> it=animals.iterator();
			while(it.hasNext())
			{
			 Animal a=it.next();
			 if(a.left==null || a.right==null)
				  continue;
			 temp_left.add(a.left);
			 temp_right.add(a.right);
			}
			
			left_side.clear();
			right_side.clear();
			
			
			while(temp_left.size>0)
			{
				int index=rand.nextInt(temp_left.size);
				left_side.add(temp_left.get(index));
				temp_left.removeIndex(index);
				
			}
			while(temp_right.size>0)
			{
				int index=rand.nextInt(temp_right.size);
				right_side.add(temp_right.get(index));
				temp_right.removeIndex(index);
				
			}

		}

		
		
		
	    /**
	     * With unscaled half width w, the left half is aimed at center - 1.6w and the right at
	     * center + 0.6w. Scaled 2.2 about their centers, their inner edges then meet at the center
	     * line. Each path starts and ends with a repeated point and bulges 200 px outward.
	     */
	    private void startJoining() 
	    {
	    	float half_width=this.active_left.sprite.getWidth();
		    float x1=scene_center.x-join_scale*half_width;
		    float x2=scene_center.x;
		    float y=scene_center.y-this.active_left.sprite.getHeight()/2f;

		    Vector2 p1=new Vector2(this.active_left.rect.x,this.active_left.rect.y);
		    Vector2 p2=new Vector2(x1+(join_scale-1f)*half_width/2f,y);
		    Vector2 p3=new Vector2(this.active_left.rect.x-200.0f,this.active_left.rect.y);
            left_bezier=new BezierDocking(new Vector2[] {p1 ,p1, p3, p2,p2}, bezier_steps);
		    
		    p1=new Vector2(this.active_right.rect.x,this.active_right.rect.y);
		    p2=new Vector2(x2+half_width*(join_scale-1f)/2f,y);
		    p3=new Vector2(this.active_right.rect.x+200.0f,this.active_right.rect.y);
            right_bezier=new BezierDocking(new Vector2[] {p1 ,p1, p3, p2,p2}, bezier_steps);

		}

		/**
		 * Runs once per frame from Wheel.pre_calc during the bingo stages. It checks the timers
		 * first, moves the on-wheel pictures, then performs the current stage's fade, join or roll
		 * step, and finally advances any column change.
		 */
		protected void pre_calc()
		{

	    		if(pre_finish_timer!=null && pre_finish_timer.ticked())
	    		{
	    			stage=stages.BINGO_PRE_FINISH;
	    			// Spreads the fade over the frames the shrink will take. For example, scale 2,
	    			// world height 1080 and wheel height 1000 give (2 - 1.08) / 0.01 = 92 frames,
	    			// so alpha drops by about 0.011 per frame.
	    			incr_alpha=1f/
	    					  ((wheel_scale-world.world_height/wheel_sprite.getHeight())/incr_total_zoom);
	    			curr_alpha=1;
	    			pre_finish_timer=null;
	    		}
	    		
	    		// Lamp blinking only runs while the board is visible enough to draw them.
	    		if(curr_alpha>0.2)
	    		{
	    		   Iterator<Lamp> it=lamps.iterator();
                   while(it.hasNext())
                   {
					  	Lamp a=it.next();
					  	a.pre_calc();
				   }
	    		}
		    		

				Iterator<OnWheel> it2=on_wheel.iterator();
                while(it2.hasNext())
                {
			  	 OnWheel a=it2.next();
				 a.rotate();
			    }
					
	    		// When the match delay ends, joining starts. If this is the last pair, the lamps
	    		// switch to blinking.
	    		if(dead_time!=null && dead_time.ticked())
	    		{
	    		  stage=stages.BINGO_JOINING;
	    		  dead_time=null;
	    		  startJoining();
	    		  if(left_side.size==1)
	    		    lamps_flashing();
	    		  return;
	    		}
	    		// While the post-join delay runs, nothing else in the board moves.
	    		if(before_rolling!=null)
	    		{
	    			if(before_rolling.ticked())
	    			{
	    				before_rolling=null;
	    				stage=stages.BINGO_ROLLING;
	    				startRollingBack();
	    			}
	    			return;
	    		}
	    		if(stage==stages.ROLLING_CENTER)
	    		{
	    		  // Fades the board and its lamps in by 1/50 per frame and holds them at 1.
	    		  curr_alpha=curr_alpha+incr_alpha;
	    		  if(curr_alpha>=1)
	    			  curr_alpha=1;
	    		  sprite.setAlpha(curr_alpha);

	    		   Iterator<Lamp> it=lamps.iterator();
                   while(it.hasNext())
                   {
					  	Lamp a=it.next();
					  	a.sprite.setAlpha(curr_alpha);
				   }
 	    		}
	    		else if(stage==stages.BINGO_JOINING)
	    		{
	    			Vector2 point1 = left_bezier.get_next();
					Vector2 point2 = right_bezier.get_next();
					
					// Both paths are exhausted after the 50 steps. The halves are then replaced by
					// the colored picture of the animal whose name contains the left half's name,
					// centered at the halves' height and scale.
					if(point1==null && point2==null)
					{
						left_bezier.dispose();
						left_bezier=null;
						right_bezier.dispose();
						right_bezier=null;
						correctSound.play();
						if(left_side.size>0)
						{
						 Iterator<Animal> it=animals.iterator();
						 while(it.hasNext())
						 {
						  Animal a=it.next();
						  if(!a.name.contains(active_left.name))
							  continue;
						  join_image=a.colored;
						  join_image.sprite.setAlpha(1f);
						  join_image.sprite.setScale(this.active_left.sprite.getScaleX());
						  join_image.setPosition( scene_center.x-join_image.rect.width/2f, this.active_left.rect.y);
						  join_image.sprite.setRotation(0);
						  a.disposePairs();
						  init_angle=a.init_angle;
							
						   ring_index_left=0;
						   ring_index_right=0;
						   // left_side still holds the pair just joined. With more than one entry,
						   // init reshuffles the remaining pairs, hidden until the roll ends;
						   // otherwise the board is emptied.
						   if(left_side.size>1)
						   {
							init();
						    active_left.sprite.setAlpha(0f);
						    active_right.sprite.setAlpha(0f);
						   } 
						   else 
						   {
							   left_side.clear();  
							   right_side.clear();
							   active_left=null;
							   active_right=null;
						   } 
						   break;
						 }
					    before_rolling=new SimpleTimer(1000);
					    }

					}
					else
					{
			          // Scale grows by 0.024 per frame; the Bézier points are lower-left corners.
			          curr_joining_scale=curr_joining_scale+incr_scale_joining;
			    		if(point1!=null)
			    		{
			              active_left.setPosition(point1.x, point1.y);
		                  active_left.sprite.setScale(curr_joining_scale);
					      
			    		}
					    if(point2!=null)
					    {
					      active_right.setPosition(point2.x, point2.y);
					      active_right.sprite.setScale(curr_joining_scale);
					    }
						
						
					}
	    		}
	    		else if(stage==stages.BINGO_ROLLING && join_image!=null)
	    		{
	    		    // When the track ends, the picture is handed to an OnWheel and the board
	    		    // returns to BINGO_START. The last remaining pair gets an automatic 1 s match
	    		    // delay, and no pairs left starts the 1 s pre-finish delay.
	    		    Vector2 pos=simple_track.get_next();
	    		    if(pos==null)
	    		    {
	    		      on_wheel.add(new OnWheel(init_angle, join_image));
	    		      join_image=null;
	    		      curr_joining_scale=1f;
	    		      stage=stages.BINGO_START;
		    		  peer_timer.reset();

	    		      if(left_side.size==1)
	    		       dead_time=new SimpleTimer(1000);
	    		      else if(left_side.size==0)
	    		       pre_finish_timer=new SimpleTimer(1000);
	    		      lamps_permanent_light();
	    		      if(active_left!=null)
	    		       active_left.sprite.setAlpha(1f);
						
	    		      if(active_right!=null)
	    		    	active_right.sprite.setAlpha(1f);
	    		    }
	    		    else
	    		    {
	    		    	// Per step the picture turns toward its slot angle and shrinks from 2.2
	    		    	// toward 0.667.
	    		    	curr_rotation_angle=curr_rotation_angle-incr_docking_angle;
	    		    	rolling_scale=rolling_scale+incr_scale;
	    		        join_image.sprite.setScale(rolling_scale);
	    		        join_image.sprite.setRotation(curr_rotation_angle);
	    		        join_image.sprite.setPosition(pos.x, pos.y);
	    		    }
	    		}

			
			// When the change finishes and the two shown halves now share a name, a 1 s match
			// delay starts and the lamps blink. A delay already running is left alone.
			if(chi!=null)
				if(chi.run())
				{
				   chi=null;
				   if(dead_time==null && active_left.name.contains(active_right.name))
				   {
     				   dead_time=new SimpleTimer(1000);
     				   lamps_flashing();
				   }
					
				}
			
			
			
		}

		
		/**
		 * Lowers board and lamp alpha by incr_alpha, never below 0.
		 */
		protected void decrease_alpha()
		{
		  curr_alpha=curr_alpha-incr_alpha;
		  if(curr_alpha<0)
			  curr_alpha=0;
		  sprite.setAlpha(curr_alpha);
       
		  Iterator<Lamp> it=lamps.iterator();
          while(it.hasNext())
          {
		  	Lamp a=it.next();
		  	a.sprite.setAlpha(curr_alpha);
		  }
          
		}
		
		/**
		 * Aims the joined picture where its slot will be after 50 more frames of wheel rotation.
		 * For example, rotation -100, init_angle 45 and incr_angle 0.1 give 100 + 45 + 5 = 150
		 * degrees, with dx = 0.5r and dy ≈ -0.87r. The docking turn takes the shorter direction:
		 * 150 gives +3 per step, while 300 would give -1.2 per step.
		 */
		protected void startRollingBack()
		{
			radius=wheel_sprite.getHeight()*animal_heads_factor*wheel_sprite.getScaleY();
			float final_angle=wheel_sprite.getRotation();
			
			incr_scale=(0.6666667f-join_scale)/bezier_steps;
			rolling_scale=join_scale;
			float angle=-final_angle+init_angle+incr_angle*bezier_steps;			
			if(angle>=360)
				angle=angle-360;
			float angle_rad=(float)Math.toRadians(angle);		    
		    float dx=(float)Math.sin(angle_rad)*radius;
		    float dy=(float)Math.cos(angle_rad)*radius;
		    Vector2 pos_0=new Vector2(scene_center.x+dx, scene_center.y+dy);
		    Vector2 pos_1=new Vector2(pos_0.x-join_image.sprite.getWidth()/2f,pos_0.y-join_image.sprite.getHeight()/2f);
		    simple_track.init(join_image.rect.x, join_image.rect.y, pos_1.x, pos_1.y);
		    if(angle>180)
		    	incr_docking_angle=-(360f-angle)/bezier_steps;
		    else
		    	incr_docking_angle=angle/bezier_steps;
		    
		    curr_rotation_angle=0f;      
			     
		}

		
		/**
		 * With alpha 0 it draws nothing, including the on-wheel pictures. The shown halves, the
		 * incoming half and the joined picture appear only at full alpha.
		 */
		public void draw()
		{
			if(curr_alpha==0)
				return;
			
	    	
	    	Iterator<OnWheel> it2=on_wheel.iterator();
            while(it2.hasNext())
            {
		  	 OnWheel a=it2.next();
			 a.draw();
	    	}
			super.draw();
			if(curr_alpha>0.2)
			{
	    		Iterator<Lamp> it=lamps.iterator();
               while(it.hasNext())
               {
			  	Lamp a=it.next();
			  	a.draw();
			   }
			}
			if(curr_alpha==1)
			{
			 if(this.active_left!=null)	
			   this.active_left.draw();
			 if(this.active_right!=null)	
               this.active_right.draw();
			 if(chi!=null)
				 chi.new_image.draw();
			 if(join_image!=null)
			     join_image.draw();

		    	
			}
		}
		
		
		public void dispose()
		{
			super.dispose();
			lamps.clear();
			lamps_right.clear();
			lamps_left.clear();
		}
		
	
		
		/**
		 * A joined picture fixed to a wheel slot. Its position is recomputed each frame from the
		 * wheel rotation, Bingo.radius and scene_center.
		 */
		private class OnWheel
		{
		    private float init_angle;
			private SimpleBase sb;
			
			public OnWheel(float init_angle,SimpleBase sb)
			{
			    this.init_angle=init_angle;
				this.sb=sb;
			}

			protected void rotate() {
				
				// Uses the same clockwise-from-top convention as the other ring items: dx is
				// sin(angle) * radius and dy is cos(angle) * radius. The picture is rotated by
				// -angle so it stays radial.
				float angle=-wheel_sprite.getRotation()+init_angle-incr_angle;
				sb.sprite.setRotation(-angle);
				if(angle>=360)
					angle=angle-360;
				float angle_rad=(float)Math.toRadians(angle);
			    Vector2 pos_0;
				float dx=(float)Math.sin(angle_rad)*radius;
				float dy=(float)Math.cos(angle_rad)*radius;
			    pos_0=new Vector2(scene_center.x+dx, scene_center.y+dy);

				sb.setPosition(pos_0.x-sb.sprite.getWidth()/2f, pos_0.y-sb.sprite.getHeight()/2f);
				if(stage==stages.BINGO_PRE_FINISH)
				{
				  // During the final shrink the picture's scale drops by 0.01 * 0.333 per frame,
				  // tracking the wheel.
				  float scale=sb.sprite.getScaleX()-incr_total_zoom*init_sprite_scale;
				  sb.sprite.setScale(scale);
				}

			   	
			}

			public void draw() {
				sb.draw();

			}
		} 		
		
		/**
		 * Turns a sequence of touch y values into one UP or DOWN result, once the finger has moved
		 * the trigger distance away from where it first touched.
		 */
		private class Touch_Performer
		{
			
		
			/**
			 * Evaluated at construction: 688 / 12 = 57.33, truncated to 57 px.
			 */
			protected int trigger=(int)(left_rect.height/12f);
			protected int prev_y=0; 
			protected int first_y=0; 
			protected int touch_state=0;
			
			public Touch_Performer()
			{
				
			}
			

			protected void reset() 
			{
				touch_state=0;
				prev_y=0; 
				first_y=0; 
			}


			protected boolean busy() {
				return touch_state==1;
			}


			/**
			 * Example: the first touch at y 300 returns NEUTRAL and stores 300. At 330 the result
			 * is still NEUTRAL; at 360, 60 ≥ 57 gives UP and clears the state. A repeated y
			 * changes nothing, and the distance is always measured from first_y.
			 */
			protected int implementTouch(int y) 
			{
				
				// returns 1 ( = up ) or 2 ( = down) when finish
			
				if(touch_state==0)
				{
				 touch_state=1;
				 prev_y=y;
				 first_y=y;
				 return directions.NEUTRAL;
				}
				
				if(prev_y==y)
					return directions.NEUTRAL;
				
				if(y < prev_y)
				{
                  prev_y=y;
                  if(first_y-y>=trigger)
                  {
                	  reset();
                	  return directions.DOWN;
                  }
				}
				else
				{
				 prev_y=y;
				 if(y-first_y>=trigger)
                  {
                	  reset();
                	  return directions.UP;
                  }
				}
				return directions.NEUTRAL;
			}
			
			
		}
		
		
		/**
		 * Animates one column swap over several frames. The new half grows vertically from 0 as
		 * the old half shrinks, both sliding by incr_y, while a dark lamp sweeps along that
		 * column's lamps.
		 */
		private class ChangeImage 
	    {
			public SimpleBase new_image;
			public SimpleBase old_image;
			public Rectangle rect;
			public int up_down;
			/**
			 * 1/50 * 5 = 0.1 scale per frame, about ten frames per change.
			 */
			private float incr_scale=(float)1/bezier_steps*5;
			private float curr_y_new;
			private float curr_y_old;
			private float incr_y;
			private int counter;
			private Array<Lamp> lamps_range;
			private int steps;
			private boolean left;


			public ChangeImage() 
	    	{
				
	    	}
	    	
			public ChangeImage(boolean left) 
			{
				this.left=left;
				if(left)
				  lamps_range=lamps_left;
				else
				  lamps_range=lamps_right;
				// Number of frames the lamp sweep is spread over, the truncated reciprocal of
				// incr_scale.
				steps=(int)(1/incr_scale);

			}

			/**
			 * For DOWN the new half starts at the column's upper edge and moves down; for UP it
			 * starts at the lower edge and moves up. The old half starts from the column's middle.
			 * Per frame they move half the column height times 0.1, for example 34.4 px for 688.
			 */
			protected void init()
			{
	    		 
			  new_image.sprite.setScale(1, 0);
			  float x=0;
			  if(this.rect.equals(left_rect))
			  {
				  x=scene_center.x-new_image.sprite.getWidth()-center_margin_x;
			  }
			  else
			  {
				  x=scene_center.x+center_margin_x;
			  }

			  incr_y=rect.height/2f*incr_scale;

			  if(up_down==directions.DOWN)
			  {
			     new_image.setPosition(x, rect.y+rect.height-new_image.sprite.getHeight()/2f);
			     incr_y=-incr_y;
			     curr_y_new=rect.y+rect.height;
			  }
			  else 
			  {
				  new_image.setPosition(x,rect.y-new_image.sprite.getHeight()/2f);
				  curr_y_new=rect.y;
			  }
			  curr_y_old=rect.y+rect.height/2f;
			  counter=0;
			  
			}

			
			/**
			 * Returns true once the scale would pass 1. The shown half is then replaced, the old
			 * one gets its full scale back, and the column's lamps are relit. Until then it
			 * returns false after each step.
			 */
			protected boolean run() 
			{
				
				
				float scale=new_image.sprite.getScaleY()+incr_scale;
				if(scale>1)
				{
					if(rect.equals(left_rect))
					 active_left=new_image;
					else
					 active_right=new_image;
					old_image.sprite.setScale(1);
					Iterator<Lamp> it=lamps_range.iterator();
	                while(it.hasNext())
	                {
					  	Lamp a=it.next();
					  	a.permanent_light=true;
					  	a.permanent_dark=false;

	                }
					return true;
				}
				else
				{
				 new_image.sprite.setScale(1, scale);
				 old_image.sprite.setScale(1,1-scale);
				 curr_y_new+=incr_y;
				 float y=curr_y_new-new_image.sprite.getHeight()/2f;
				 float x=new_image.rect.x;
				 new_image.setPosition( x, y);
				 curr_y_old+=incr_y;
				 y=curr_y_old-old_image.sprite.getHeight()/2f;
				 x=old_image.rect.x;
				 old_image.setPosition(x, y);
				 counter++;
				 // With six lamps and ten steps, counter 5 gives index 3, or 6 - 3 - 1 = 2 for
				 // DOWN, so the sweep runs the opposite way. The result is clamped to the valid
				 // range.
				 int index_lamp=(int)(((float)counter/steps)*lamps_range.size);
				 if(up_down==directions.DOWN)
					 index_lamp=lamps_range.size-index_lamp-1;
				 if(index_lamp<0)
					 index_lamp=0;
				 if(index_lamp>=lamps_range.size)
					 index_lamp=lamps_range.size-1;
				 
					Lamp lamp=lamps_range.get(index_lamp);
					lamp.permanent_dark=true;
				 
				 return false;
				}
				
			}			

		}

		private class directions
		{
			public static final int UP = 1;
			public static final int DOWN = 2;
			public static final int NEUTRAL = 0;
			
		}
	}
		 
	
	
	/**
	 * Twelve name labels on a ring at 0.397 of the wheel height, at the same slot angles as the
	 * animals, repositioned every frame to follow rotation, zoom and scene_center.
	 */
	private class Names
	{
		private float radius;
		private float radius_0;
		private Array<Name> chn=new Array<Name>();
	    private int number;
	    
		public Names()
		{
			String[] en_arr=new String[]{
		    		                  "rat", 
		    		                  "ox", 
		    		                  "tiger", 
		    		                  "rabbit", 
		    		                  "dragon", 
		    		                  "snake", 
		    		                  "horse", 
		    		                  "goat", 
		    		                  "monkey", 
		    		                  "rooster", 
		    		                  "dog", 
		    		                  "pig"
		                      };
			number=en_arr.length;
			for(int i=0;i<number;i++)
			{
			    chn.add(new Name(en_arr[i],i,"chn" ));
			}

		}

		private class Name extends SimpleBase
		{
			protected float init_angle;
		    private float half_width;
			private float half_height;

			public Name(String name,int num,String type)
			{
			  super(batch,"china/names/"+name+"_"+type+".png",1f,name);
			  // Slot angles are 15, 45, ... 345 degrees, measured clockwise from the top. The
			  // label is rotated by the negative angle so it faces outward.
			  this.init_angle=num*30f+15f;
			  this.sprite.setRotation(-init_angle);
			  this.sprite.setOrigin(sprite.getWidth()/2f,sprite.getHeight()/2f);
			  float angle_rad=(float)Math.toRadians(this.init_angle);
			  radius=wheel_sprite.getHeight()*0.397f;
			  radius_0=radius;
			  float dx=(float)Math.sin(angle_rad)*radius;
			  float dy=(float)Math.cos(angle_rad)*radius;
			  Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
			  this.sprite.setPosition(center.x-sprite.getWidth()/2f, center.y-sprite.getHeight()/2f);
              half_width=sprite.getWidth()/2f;
              half_height=sprite.getHeight()/2f;
			}



			/**
			 * curr_angle lies in (-360, 0], so init_angle - curr_angle lies in [15, 705). One
			 * subtraction of 360 brings it into [0, 360), the range the table covers.
			 */
			private void pre_calc() 
			{
				float angle=init_angle-curr_angle;
				this.sprite.setRotation(-angle);
				radius=radius_0*wheel_scale;
				if(angle>=360)
					angle=angle-360;
				// Rounds to the nearest 0.1 degree, so 123.46 degrees gives index 1235. An angle
				// of 359.95 or more gives 3600, which wraps to entry 0.
				int arr_index = (int) ((angle)*10 + 0.5f);
				if(arr_index >= trigonometry.arr.length)
					arr_index=0;
				sin_cos s_c = trigonometry.arr[arr_index];
				float dx=s_c.sin*radius;
				float dy=s_c.cos*radius;
			    Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
				float x=center.x-half_width;
				float y=center.y-half_height;
				this.setPosition(x, y);
                this.sprite.setScale(wheel_scale);
				
			}
			
		}
		
		
	    public void pre_calc()
	    {
	        Iterator<Name> iterator = chn.iterator();
			while(iterator.hasNext())
			{
				Name a=iterator.next();
				a.pre_calc();
			}

	    }
	    
		public void draw()
		{
			Iterator<Name> iterator = chn.iterator();
			while(iterator.hasNext())
			{
				Name a=iterator.next();
				a.draw();
			}
		}

		public void dispose()
	    {
			Iterator<Name> i = chn.iterator();
	        while (i.hasNext()) 
	        {
	            Name elem = i.next();
	            elem.dispose();
	        }
	        chn.clear();
	    }
	    
	    
	    
	    
	    /**
	     * Writes the pixmap as PNG into the external storage root and disposes it only if the
	     * write succeeds.
	     */
	    void save_inside(Pixmap pixmap, String fileName) 
        	{
        		try {
        			String path=Gdx.files.getExternalStoragePath();
        			PixmapIO.writePNG(Gdx.files.absolute(path+"/"+fileName),pixmap);
        			pixmap.dispose();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}	    
	    
	}
	
	
	

	/**
	 * A blinking light. It sits on the wheel ring when rotate positions it, or at a fixed board
	 * position when Bingo places it. permanent_dark takes priority over permanent_light in draw.
	 */
	private class Lamp extends SimpleBase
	{
		protected boolean to_draw=true;
	    protected int num;
	    protected float radius;
		protected float radius_0;
		protected float init_angle;
		private float half_width;
		private float half_height;
		protected boolean permanent_light=false;
		protected boolean permanent_dark=false;
		protected SimpleTimer st;

		public Lamp(int num)
		{
			super(batch, lamp_texture,"lamp");
			this.num=num;
			// Wheel lamps sit on a ring at 0.4636 of the wheel height, outside the names ring.
			this.radius=wheel_sprite.getHeight()*0.4636f;
			radius_0=radius;
            this.init_angle=num*30f+15f;
			float angle_rad=(float)Math.toRadians(init_angle);
			float dx=(float)Math.sin(angle_rad)*radius;
			float dy=(float)Math.cos(angle_rad)*radius;
			Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
			sprite.setPosition(center.x-sprite.getWidth()/2f, center.y-sprite.getHeight()/2f);
			this.half_width=sprite.getWidth()/2f;
			this.half_height=sprite.getHeight()/2f;
		    // Each lamp blinks on its own random period of 200 to 399 ms.
		    st=new SimpleTimer(rand.nextInt(200)+200);
		}

		
		/**
		 * On a frame where the blink turns the lamp off, the lamp is not repositioned. While it
		 * stays lit it follows the wheel's angle, zoom and center.
		 */
		public  void rotate()
		{
			if(st!=null && st.ticked())
			{
				to_draw=!to_draw;
				st.reset();
				if(!to_draw)
					return;
			}
			
			radius=radius_0*wheel_scale;
			float angle=init_angle-curr_angle;
			angle= angle >= 360 ? angle-360 : angle ;

			int arr_index = (int) ((angle)*10 + 0.5f);
			if(arr_index >= trigonometry.arr.length)
				arr_index=0;
			sin_cos s_c = trigonometry.arr[arr_index];
			float x=scene_center.x+s_c.sin*radius-half_width;
			float y=scene_center.y+s_c.cos*radius-half_height;
			setPosition( x,y );
            
		}
		
		/**
		 * Blinks without moving; used for the lamps on the bingo board.
		 */
		public  void pre_calc()
		{
			if(st!=null && st.ticked())
			{
				to_draw=!to_draw;
				st.reset();
				
			}
		}

		public void draw()
		{
			if(to_draw || permanent_light)
			{
				if(permanent_dark)
					return;
				super.draw();
			}
		}
		
	}
	
	
	

	/**
	 * Progress ring of 96 segments. pre_calc only switches segments on, and reset switches them
	 * all off.
	 */
	private class Indicator 
	{
		private Array<Element> elements=new Array<Element>();
		private float number;
		
		public Indicator(int number)
		{
			this.number=number;
			for(int i=0;i<number;i++)
			{
				elements.add(new Element(i));
			}
			
		}
		
		

		
		protected void pre_calc(int val) 
		{
			// Maps 0–80 percent onto all 96 segments: 40 percent lights (int)(0.5 * 96) = 48.
			int num_to_draw=(int)(val/80f*number);
			if(val>=80)
				num_to_draw=(int)number;
			
			for(int i=0;i<number;i++)
			{
				Element e=elements.get(i);
				e.pre_calc();
				if(i<num_to_draw)
				{
					if(!e.to_draw)
					{
						e.to_draw=true;
					}
				}
			}
			
			
		}



		public void draw()
		{
			Iterator<Element> i_draw = elements.iterator();
            while (i_draw.hasNext()) 
            {
                Element elem = i_draw.next();
                elem.draw();
            }
  
		}

		public void dispose()
		{
			elements.clear();
		}
		
		public void reset()
		{
			Iterator<Element> i_draw = elements.iterator();
            while (i_draw.hasNext()) 
            {
                Element elem = i_draw.next();
                elem.to_draw=false;
            }
		}

		private class Element extends SimpleBase
		{
		    protected boolean to_draw=false;
		    protected int num;
		    protected float radius;
			protected float radius_0;
			protected float init_angle;
			private float half_width;
			private float half_height;

			public Element(int num)
			{
				super(batch, indicator_texture,"indicator");
				this.num=num;
				this.radius=wheel_sprite.getHeight()*0.185f;
				radius_0=radius;
	            // Segments are centered in equal sectors: 360 / 192 + 3.75 * num, so 1.875, 5.625,
	            // ... degrees.
	            this.init_angle=360f/(number*2f)+360f/number*num;

	            this.sprite.setRotation(-init_angle);
	            this.sprite.setOrigin(sprite.getWidth()/2f,sprite.getHeight()/2f);
				float angle_rad=(float)Math.toRadians(init_angle);
				float dx=(float)Math.sin(angle_rad)*radius;
				float dy=(float)Math.cos(angle_rad)*radius;
				Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
				sprite.setPosition(center.x-sprite.getWidth()/2f, center.y-sprite.getHeight()/2f);
                half_width=sprite.getWidth()/2f;
                half_height=sprite.getHeight()/2f;
			}


			/**
			 * Segment angles never change. Only the radius follows wheel_scale, and the position
			 * follows scene_center.
			 */
			protected void pre_calc() 
			{
				float angle=init_angle;
	           sprite.setRotation(-angle);
				radius=radius_0*wheel_scale;
				if(angle>=360)
					angle=angle-360;
				int arr_index = (int) ((angle)*10 + 0.5f);
				if(arr_index >= trigonometry.arr.length)
					arr_index=0;
				sin_cos s_c = trigonometry.arr[arr_index];
				float dx=s_c.sin*radius;
				float dy=s_c.cos*radius;
			    Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
				float x=center.x-half_width;
				float y=center.y-half_height;
				this.setPosition(x, y);
				
			}
			
			@Override
			public void draw()
			{
				if(to_draw)
					super.draw();
			}
		}
	}	
	
	
	
	/**
	 * Background poller that stores the centered animal's fullness percentage in percent. The
	 * render thread reads percent and switches active and sleep_time.
	 */
	private class Fullness implements Runnable
	{

		public int percent=0;
		public long sleep_time=10;
		/**
		 * Captures the initial 10 ms interval so reset can restore it after it was raised to 500
		 * ms or 10 s.
		 */
		private long sleep_time_default = -1;
		
        public boolean active=true;

		public Fullness()
		{
		  this.sleep_time_default = sleep_time;
	
		}
	
		/**
		 * Loops until interrupted or until flag_dispose is set, computing percent only while
		 * active and drawed is set. Exceptions, including the interrupt of sleep, are swallowed.
		 */
		public void run() 
		{
			
			while(!Thread.currentThread().isInterrupted())
			{
				
			  if(flag_dispose)
		        return;


			  try 
			  {
			    if(active)
			    {
			     if(drawed!=null)
				 {
				    percent=drawed.getFullnessPercent();
				 }
			  }	
			    Thread.sleep(sleep_time);
			  } 
			  catch (Exception e)
			  {
				  
			  }	
			
			}
		}
		
		/**
		 * Restores the 10 ms interval and zeroes percent, so the stale 80 or more from the
		 * previous animal does not end the new round at once.
		 */
		public void reset()
		{
			sleep_time=sleep_time_default;
			percent=0;
		}

	}


	

	/**
	 * One wheel slot. It holds the uncolored picture being scrubbed, its colored picture, the
	 * scrub mask and the two halves used on the bingo board. rotate moves whichever of these the
	 * current stage animates.
	 */
	private class Animal extends SimpleBase
	{
		/**
		 * centered is true from the end of docking until rolling back starts. docking is true
		 * while the picture travels to the center.
		 */
		private boolean centered=false;
		private boolean docking=false;
		private float scale=init_sprite_scale;
		private SimpleBase colored=null;
		private float curr_angle;
        protected boolean inactive=false;
	    public Vector2 sprite_center=new Vector2();
	    private float radius;
	    private float radius_0;
		private ByteBuffer bytes;
	    /**
	     * Last touch position, so a touch at the same pixel does not erase again.
	     */
	    int last_erase_x=0;
	   	int last_erase_y=0;
		private boolean activate_mask=false;
		private Pixmap pixmap;
		private Pixmap erase_area;
	    private float texture_height;
	    private float texture_width;
		protected float init_angle;
		private int num;
		private Rectangle draw_rect;
		private int active_count;
		private float curr_rotation_angle;
		private float incr_docking_angle;
		private SimpleBase left;
		private SimpleBase mask;
		private SimpleBase right;
		private float incr_scale;
		private boolean completed = false;
		private SimpleTrack center_collapse = new SimpleTrack(bezier_steps);
		/**
		 * Byte length of the pixel buffer, set in createColored as width * height * 4.
		 */
		private int len;

		
		
		/**
		 * Starts at scale 0.333 on the ring at slot angle num * 30 + 15, rotated by the negative
		 * of that angle so it faces outward.
		 */
		public Animal(String name,Texture texture,Pixmap pixmap,int num,Rectangle rect)
		{
			super(batch,texture,name,rect);
			
			this.num=num;
			this.sprite.setScale(init_sprite_scale);
			this.texture_width=pixmap.getWidth();
			this.texture_height=pixmap.getHeight();
			this.pixmap=pixmap;
			// Denominator of getFullnessPercent, taken per slot from arr_pixels.
			this.active_count=arr_pixels[num];
			
			this.init_angle=num*30f+15f;
			 this.sprite.setRotation(-init_angle);
	         this.sprite.setOrigin(sprite.getWidth()/2f,sprite.getHeight()/2f);
			this.curr_angle=init_angle;
			float angle_rad=(float)Math.toRadians(this.curr_angle);
			this.radius=wheel_sprite.getHeight()*animal_heads_factor;
			radius_0=radius;
			float dx=(float)Math.sin(angle_rad)*radius;
			float dy=(float)Math.cos(angle_rad)*radius;
			Vector2 center=new Vector2(scene_center.x+dx,scene_center.y+dy);
			this.sprite.setPosition(center.x-sprite.getWidth()/2f, center.y-sprite.getHeight()/2f);

		}
		
		public void load_color_image() {
			colored=new SimpleBase(batch, "china/animals/" + name + ".png", 1f,name);
		}

		/**
		 * Lines the mask up with the zoomed picture's current position and scale. It is drawn only
		 * in DRAWING while this flag is set.
		 */
		protected void activate_mask() 
		{
			float scale=sprite.getScaleX();
			mask.sprite.setScale(scale);
			mask.sprite.setPosition(sprite.getX(), sprite.getY());
            activate_mask=true;
		}

		protected void deactivate_mask() {
			mask.sprite.setAlpha(0);
            activate_mask=false;
		}

		/**
		 * Counts pixels whose alpha byte is non-zero, reading every fourth byte from offset 3 of a
		 * four-bytes-per-pixel layout. With active_count 100000 and 20000 such pixels left, it
		 * returns 100 - 20 = 80. It returns 100 whenever the pixmap or erase patch is null.
		 */
		protected int getFullnessPercent()
		{
			int filled = 0;

			for(int i=3; i< len; i+=4)
			{	
				if(erase_area==null || pixmap==null)
					return 100;
				
				if((bytes.get(i) & 0xFF) == 0)
					continue;
				
				filled++;
			}
			return 100-(int)((double)filled / active_count * 100.0);
			
		}






		/**
		 * Counts pixels whose low byte, the alpha of libGDX's RGBA8888 getPixel value, is zero.
		 */
		private int transparentPixels() {
			int transparent = 0;
			for (int w = 0; w < texture_width; w++) {
				for (int h = 0; h < texture_height; h++) {
					if ((pixmap.getPixel(w, h) & 0xFF) == 0)
						transparent++;
				}
			}
			return transparent;
		}


		/**
		 * Maps a world touch inside draw_rect to pixmap pixels, flipping y because pixmap rows run
		 * downward. It then clears a circle of diameter 75 there in both the texture and the
		 * pixmap.
		 */
		protected void erase(float x, float y) 
		{
			int touch_x=(int)x;
			int touch_y=(int)y;
 			
			if(last_erase_x==touch_x & last_erase_y==touch_y)
				return;
			// Example: draw_rect at (100, 50), 400 × 400, touch at (300, 250): x = 200 and y = 400
			// - 200 = 200, both factors are 0.5. With a 600 × 600 pixmap the patch corner is 300 -
			// 37.5, truncated to 262.
			x=(x-draw_rect.x);
			y=(y-draw_rect.y);
			y=draw_rect.height-y;
			float w_factor=x/draw_rect.width;
			float h_factor=y/draw_rect.height;
			x=(w_factor*texture_width-erase_size/2f);
			y=(h_factor*texture_height-erase_size/2f);
			
			// Copies the square under the brush, punches a transparent circle into the copy,
			// uploads it to the texture and writes it back into the pixmap. The pixmap copy is
			// what the fullness poller counts.
			erase_area.drawPixmap(pixmap, 0, 0, (int)x, (int)y, erase_size, erase_size);
			erase_area.setColor(201/255f,196/255f,163/255f,0f);
			erase_area.fillCircle(erase_size/2, erase_size/2,erase_size/2);
			texture.draw(erase_area, (int)x, (int)y);
			pixmap.drawPixmap(erase_area, (int)x, (int)y);
		
			last_erase_x=touch_x;
			last_erase_y=touch_y; 
		
		}

		/**
		 * Prepares a scrub: the erase patch, a mask and the colored picture under the uncolored
		 * one, centered on scene_center. Blending is turned off so that transparent pixels replace
		 * existing ones instead of being blended away.
		 */
		protected void createColored() {
			
			erase_area=new Pixmap(erase_size,erase_size,Pixmap.Format.RGBA8888);
			pixmap.setBlending(Pixmap.Blending.None);
			erase_area.setBlending(Pixmap.Blending.None);
			mask=new SimpleBase(batch,"china/animals/masks/"+name+"_.png",1f,name+"_mask");
			mask.sprite.setOrigin(mask.sprite.getWidth()/2f,mask.sprite.getHeight()/2f);
			
			// bytes reads the pixmap's own pixel memory, so erasures show up in getFullnessPercent
			// without copying.
			bytes=pixmap.getPixels();

			len = (int)texture_height * (int)texture_width *4;
			
			colored=new SimpleBase(batch,"china/animals/"+name+".png",1f,name);
			colored.sprite.setScale(this.scale);
			colored.setPosition(scene_center.x-colored.sprite.getWidth()/2f, scene_center.y-colored.sprite.getHeight()/2f);
	        colored.sprite.setOrigin(colored.sprite.getWidth()/2f,colored.sprite.getHeight()/2f);
			
		}

		/**
		 * Swaps the colored picture for a mipmapped copy while keeping position, rotation and
		 * scale. It also sets path, which createdBingoObjects reads to reload the file.
		 */
		private void exchange_colored() {
			float scale=colored.sprite.getScaleX();
			float x=colored.sprite.getX();
			float y=colored.sprite.getY();
			float rot=colored.sprite.getRotation();
		    colored.dispose();
		    TextureRectangle tr = ComObject.mipmap("china/animals/"+name+".png");
		    colored=new SimpleBase(batch,tr.texture,name,tr.rect);
            colored.path="china/animals/"+name+".png";
			colored.setPosition(x,y);
			colored.sprite.setRotation(rot);
			colored.sprite.setScale(scale);
	        
		}


		/**
		 * Per-frame movement for the current stage. ROLLING_CENTER runs the collapse track. The
		 * zoom stages scale the picture, and centered pictures stop there. ROLLING_BACK runs the
		 * return track for the just-colored picture. Docking runs the track to the center.
		 * Otherwise the picture rides the wheel.
		 */
		protected void rotate(float angle,float incr_angle)
		{
			if(stage==stages.ROLLING_CENTER)
			{
				Vector2 pos=center_collapse.get_next();
				if(pos==null)
				{
					// At the end of the collapse the colored picture is hidden; the bingo board
					// takes over from here.
					colored.sprite.setRotation(0);
					colored.sprite.setAlpha(0);
				}
				else
				{
			        curr_rotation_angle=curr_rotation_angle-incr_docking_angle;
			        colored.sprite.setRotation(curr_rotation_angle);
			        colored.sprite.setPosition(pos.x, pos.y);
				}
				return;
			}
			else if(stage==stages.ZOOMING)
			{
				// The centered picture grows twice as fast: 0.03 * 2 * 0.333 * 0.8 ≈ 0.016 per
				// frame, about +0.8 over the 50 zoom frames, while the others gain about 0.4.
				if(centered)
				   scale=scale+incr_total_zoom*2*init_sprite_scale*incr_image_factor;
				else
					scale=scale+incr_total_zoom*init_sprite_scale*incr_image_factor;
			
				radius=radius_0*wheel_scale;
				if(colored!=null && inactive)
			     colored.sprite.setScale(scale);
				else
				 sprite.setScale(scale);
			}
			else if(stage==stages.ZOOMING_BACK)
			{
				if(centered)
				   scale=scale-incr_total_zoom*2*init_sprite_scale*incr_image_factor;
				else
				   scale=scale-incr_total_zoom*init_sprite_scale*incr_image_factor;
			
				radius=radius_0*wheel_scale;
				
				if(colored!=null)
				  colored.sprite.setScale(scale);
				else
					sprite.setScale(scale);
			}
			
			if(centered)
				return;

			if(stage==stages.ROLLING_BACK && colored!=null && inactive==false)
			{
				Vector2 pos=simple_track.get_next();
				// When the return track ends, the animal is marked done: it is completed and
				// inactive, finished is counted, and the stage returns to START. The picture swaps
				// to a mipmapped copy, and its lamp stays lit because its blink timer is dropped.
				if(pos==null)
				{
				  peer_timer.reset();
		          centered=false;
				  stage=stages.START;
				  inactive=true;
				  // Continues riding from the angle the return trip ended at.
				  curr_angle=-curr_rotation_angle;
				  completed=true;
				  finished++;
				  exchange_colored();
				  if(finished==12)
					  bingo_pause=new SimpleTimer(1000);
				  	Lamp lamp=lamps.get(num);
					lamp.to_draw=true;
					lamp.st=null;
				}
				else
				{
				  curr_rotation_angle=curr_rotation_angle-incr_docking_angle;
				  scale=scale+incr_scale;
			      colored.sprite.setScale(scale);
	              colored.sprite.setRotation(curr_rotation_angle);
			      colored.sprite.setPosition(pos.x, pos.y);
				}
				
				return;
			}
				
			
			
			if(docking)
			{
				Vector2 pos=simple_track.get_next();
				// When docking ends the picture is upright and centered, and the wheel begins
				// ZOOMING.
				if(pos==null)
				{
				  centered=true;
				  sprite.setRotation(0);
				  stage=stages.ZOOMING;
				  rolling=null;
                  docking=false;
				}
				else
				{
				  curr_rotation_angle=curr_rotation_angle-incr_docking_angle;
				  scale=scale+incr_scale;
				  sprite.setScale(scale);
				  sprite.setRotation(curr_rotation_angle);
				  sprite.setPosition(pos.x, pos.y);
					
				}
		
			}
			else
			{
			
			 // Keeps the picture radial: the wheel angle minus the slot angle, wrapped once below
			 // -360.
			 this.curr_rotation_angle=-this.init_angle+angle;
			 if(this.curr_rotation_angle < -360)
				this.curr_rotation_angle+=360;
			 this.sprite.setRotation(this.curr_rotation_angle);
			 if(colored!=null && inactive)
				 colored.sprite.setRotation(this.curr_rotation_angle);
			
			 this.curr_angle+=incr_angle;
			 if(this.curr_angle>=360.0f)
				this.curr_angle-=360;
			
				// Negative angles use the absolute value with dx negated, since sin is odd and cos
				// is even: -30 degrees reads index 300 and gives dx = -0.5r.
				int arr_index=(int)(Math.abs(this.curr_angle)*10+0.5f);
				if(arr_index >= trigonometry.arr.length)
					arr_index=0;
				sin_cos s_c = trigonometry.arr[arr_index];
				float dy=s_c.cos*radius;
				float dx= s_c.sin * radius;
				float x=(this.curr_angle<0 ? -dx : dx)+scene_center.x;
				float y=scene_center.y+dy;

			    sprite_center.x=x;
			    sprite_center.y=y;
				
			    this.setPosition(x-this.sprite.getWidth()/2f, y-this.sprite.getHeight()/2f);
    			if(colored!=null && inactive)
    				colored.setPosition(x-colored.sprite.getWidth()/2f, y-colored.sprite.getHeight()/2f);
			}
		}
		
		

		/**
		 * Aims at where the slot will be after 50 more frames of rotation, shrinking back to 0.333
		 * and turning the shorter way. The computation is the same as Bingo.startRollingBack.
		 */
		protected void startRollingBack() 
		{
			
			float final_angle=wheel_sprite.getRotation();
			
			incr_scale=(init_sprite_scale-scale)/bezier_steps;
			float angle=-final_angle+init_angle+incr_angle*bezier_steps;		
			if(angle>=360)
				angle=angle-360;
			float angle_rad=(float)Math.toRadians(angle);		    
		    float dx=(float)Math.sin(angle_rad)*radius;
		    float dy=(float)Math.cos(angle_rad)*radius;
		    Vector2 pos_0=new Vector2(scene_center.x+dx, scene_center.y+dy);
		    Vector2 pos_1=new Vector2(pos_0.x-sprite.getWidth()/2f,pos_0.y-sprite.getHeight()/2f);
		    simple_track.init(colored.rect.x, colored.rect.y, pos_1.x, pos_1.y);
		    if(angle>180)
		    	incr_docking_angle=-(360f-angle)/bezier_steps;
		    else
		    	incr_docking_angle=angle/bezier_steps;
		    
		    centered=false;
		    curr_rotation_angle=0f;      
		
		}

		/**
		 * Docks the picture to the center over 50 steps, doubling it to 0.666 and turning it
		 * upright the shorter way. For example, a rotation of -200 becomes 160, so the step is 3.2
		 * and the picture ends at -360, which is upright.
		 */
		protected void startRolling() 
		{
			
			float final_scale=init_sprite_scale*2;
			
			simple_track.init(this.rect.x, this.rect.y, scene_center.x-this.rect.width/2f, scene_center.y-this.rect.height/2f);
			docking=true;
			if(this.curr_rotation_angle < -360)
				this.curr_rotation_angle+=360;
			
			if(this.curr_rotation_angle < -180)
				incr_docking_angle=(this.curr_rotation_angle+360f)/bezier_steps;
			else
				incr_docking_angle=(this.curr_rotation_angle)/bezier_steps;
			incr_scale=(final_scale-scale)/bezier_steps;
			stage=stages.ROLLING;
			
			// The drawn texture is rebuilt straight from the pixmap that erase edits, so
			// texture.draw patches update what the player sees.
			texture.dispose();
    		float scale2=this.sprite.getScaleX();
    		float x=this.sprite.getX();
    		float y=this.sprite.getY();
    		float rotation=sprite.getRotation();
			
		    texture=new Texture(pixmap);
		    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		    this.sprite=new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
	        this.sprite.setPosition(x,y);
			this.sprite.setRotation(rotation);
	        this.sprite.setScale(scale2);
	        this.sprite.setAlpha(1);

		}

		
		
		/**
		 * Starts the collapse of the colored picture to the center, turning it upright the shorter
		 * way, like startRolling but on center_collapse.
		 */
		protected void startRollingCenter() 
		{
			center_collapse.init(this.rect.x, this.rect.y, scene_center.x-this.rect.width/2f, scene_center.y-this.rect.height/2f);

				
			if(this.curr_rotation_angle < -360)
				this.curr_rotation_angle+=360;
			
			if(this.curr_rotation_angle < -180)
				incr_docking_angle=(this.curr_rotation_angle+360f)/bezier_steps;
			else
				incr_docking_angle=(this.curr_rotation_angle)/bezier_steps;
		    
		}		
		
		
		
		
		
		/**
		 * After a join the halves are released and nulled, which is how fillArrays knows this pair
		 * is done.
		 */
		protected void disposePairs()
		{
			if(left!=null)
			{
				left.dispose();
				left=null;
			}
			if(right!=null)
			{
				right.dispose();
				right=null;
			}
			
		}
		
		/**
		 * Reloads the colored picture from path and cuts it into left and right halves of equal
		 * width. Each half becomes a texture with a centered origin, and the temporary pixmaps are
		 * disposed.
		 */
		private void createdBingoObjects()
		{
			Pixmap pixmap=new Pixmap(Gdx.files.internal(colored.path));
			int half_width=(int)(pixmap.getWidth()/2f);
			Pixmap pm=new Pixmap(half_width,pixmap.getHeight(),pixmap.getFormat());
			pm.drawPixmap(pixmap, 0, 0,half_width,pixmap.getHeight(), 0, 0, pm.getWidth(), pm.getHeight());
			left=new SimpleBase(batch,new Texture(pm),name);
			pm.dispose();
		    pm=new Pixmap(half_width,pixmap.getHeight(),pixmap.getFormat());
			pm.drawPixmap(pixmap, half_width,0, half_width, pixmap.getHeight(), 0, 0, pm.getWidth(), pm.getHeight());
    		right=new SimpleBase(batch,new Texture(pm),name);
			pm.dispose();
    		pixmap.dispose();
    		left.sprite.setOrigin(left.sprite.getWidth()/2f,left.sprite.getHeight()/2f);
       		right.sprite.setOrigin(right.sprite.getWidth()/2f,right.sprite.getHeight()/2f);
			
		}

		/**
		 * The colored picture is drawn under the uncolored one, so scrubbing reveals it. After
		 * completion only the colored picture is drawn.
		 */
		public void draw()
		{
			if(colored!=null)
	          colored.draw();
			
			if(!completed)
		       super.draw();
			
			if(stage==stages.DRAWING && activate_mask)
			  if(mask!=null)
				mask.draw();
	    		
		}

		
		public void dispose()
		{
			super.dispose();
			if(colored!=null)
				colored.dispose();
			if(pixmap!=null)
			{
				pixmap.dispose();
			    pixmap=null;
			}
			if(erase_area!=null)
			{
				erase_area.dispose();
			    erase_area=null;
			}
			if(left!=null)
				left.dispose();
			if(right!=null)
				right.dispose();
			if(mask!=null)
				mask.dispose();			
			if(center_collapse!=null)
				center_collapse.dispose();
	        
		}

	}
	
	/**
	 * Sine and cosine of one table angle.
	 */
	public class sin_cos
	{
		public float sin;
		public float cos;
		
		public sin_cos(float sin, float cos)
		{
			this.sin=sin;
			this.cos=cos;
		}
	}
	
	// lookup table of sin/cos in 0.1 degree steps
	private class trigonom {
		
		/**
		 * Entries 0 to 3599 hold sin and cos of index / 10 degrees. Callers compute index = angle
		 * * 10 + 0.5 and map 3600 or more to 0.
		 */
		public sin_cos[] arr =new sin_cos[3600];
		public trigonom()
		{

			for(int i=0;i < arr.length; i++)
			{
				float angle= (float) (Math.toRadians(i / 10d));
				arr[i]=new sin_cos((float)Math.sin(angle),(float)Math.cos(angle)); 
			}
			
		}

		/**
		 * Clears the table so the shared instance holds no entries after dispose.
		 */
		public void dispose()
		{
			for(int i = 0; i < arr.length; i++)
			{
				arr[i]=null;
			}
			arr=null;
		}
		
	}

}
