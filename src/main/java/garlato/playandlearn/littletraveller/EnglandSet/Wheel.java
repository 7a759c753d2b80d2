/*
 * Runs a single play scene in which a bus drives along a precomputed track past a rotating wheel
 * of six cabins. Each cabin has a key, and the player drags boys, then balloons, then candies onto
 * the cabin whose key matches. The integer state is shared by the inner classes and moves the
 * scene forward: Bus stops the vehicle and advances the bus stages, container releases the guard
 * and the boys, pre_calc advances the item stages once each item has landed, and small_movement
 * animates whatever is waiting to be dragged. Many stage changes use ++state, so the order of the
 * constants is part of the logic. Each frame the caller runs pre_calc and then draw, calls touched
 * while a drag is under way and reset_catched on release, and calls dispose when done.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * The inner classes read and write this object's fields directly, mainly state, active_objects,
 * rolling_obj and dragged_objects. A change to one of those fields therefore affects Bus,
 * container, small_movement and the docking logic at the same time.
 */
public class Wheel
{
 /**
  * Stays null until world.initiated is true. pre_calc treats null as meaning the scene has not
  * been built yet, and Bus_Wheel reads this field while it is being constructed.
  */
 public TrackLines track_line;
 
 private Random rand = new Random();
 /**
  * Set to the container's jumping_boys list, so draw paints the boys while they are jumping out.
  * It keeps pointing at that list after the list is cleared.
  */
 private Array<u_object> rolling_boys = null; // in order boys docking
 private Array<u_object> boys = new Array<u_object>();
 private Array<u_object> baloons = new Array<u_object>();
 private Array<u_object> candies = new Array<u_object>();
 /**
  * Maps a stage constant to the list of items for that stage. pre_calc does ++state followed by
  * get(state), so a null result (no entry for BUS_LEAVING) means the draggable stages are over.
  */
 private HashMap<Integer, Array<u_object>> objects_set = new HashMap<Integer, Array<u_object>>();
  
 private small_movement s_m;
 
 /**
  * Holds the items currently on screen waiting to be dragged: at most two boys, or at most three
  * balloons or candies.
  */
 private Array<u_object> active_objects = new Array<u_object>();
 
 /**
  * The item currently flying along its Bezier path into a cabin. While it is non-null, touched
  * ignores all input, and pre_calc docks the item when the flight ends.
  */
 private u_object rolling_obj = null;
 
 private big_wheel koleso;
 
 /**
  * Stages run in declaration order: the bus drives, the guard docks, the bus drives again, boys
  * jump out, boys, balloons, candies, then the bus leaves.
  */
 private class states
 {
  public static final int FINISH = 100;
  
  public static final int BUS_FIRST_STAGE = 0;
  public static final int GUARD_DOCKING = 1;
  public static final int BUS_SECOND_STAGE = 2;
  public static final int BOYS_START_POSITION_JUMPING = 3;
  public static final int BOYS = 4;
  public static final int BALOONS = 5;
  public static final int CANDIES = 6;
  public static final int BUS_LEAVING = 7;
 }
 
 private Array<u_object> dragged_objects;
 
 private int state = 0;
 /**
  * The track slot where the back wheel starts. Bus's constructor searches forward from this slot
  * to find the front wheel's slot.
  */
 private int current_track_index =300;
 public Bus bus;
 /**
  * Scales the bus textures, the boy sprites and the window offsets, so all three stay in
  * proportion to each other.
  */
 private float bus_factor = 0.35f;
 public boolean active = false;
 /**
  * Vertical offset of a docked boy above the bottom of its cabin. Both departure and setXYDocked
  * read it, so a boy lands exactly where it will be held.
  */
 private float boy_in_cabin_y = 110;
 private SpriteBatch batch;
 
 private World world;
 private Music driving;
 private Music bus_stop;
 private End_Of_Level_N end_o_level; 
 /**
  * Balloons and candies are built here, each getting a shuffled key from 1 to 6. The boys list
  * stays empty because container creates the boys. The track, bus, clouds and sun are created
  * later in pre_calc. end_o_level gets its own 1920 by 1200 World.
  */
 public Wheel(SpriteBatch batch, Sound correctSound, Music driving, Music bus_stop, World world)
 {
  new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
  this.batch = batch;
  this.correctSound = correctSound;
  this.world = world;
  this.driving = driving;
  this.bus_stop = bus_stop;
  
  koleso = new big_wheel();
  
  Array<Integer> numbers = new Array<Integer>();
  // Fills numbers with a permutation of 1 to 6, so each key appears once. The list is cleared and
  // reused for the candies.
  fillArrayRandomly(6,numbers);
  for( int key : numbers )
   baloons.add(new u_object(key, states.BALOONS));
  
  fillArrayRandomly(6,numbers);
  for( int key : numbers )
   candies.add(new u_object(key, states.CANDIES));
  
  objects_set.put(states.BOYS, boys);
  objects_set.put(states.BALOONS, baloons);
  objects_set.put(states.CANDIES, candies);
  
  dragged_objects = objects_set.get(states.BOYS);
  
  rain = new Rain(this.batch);
  s_m = new small_movement();
  finger = new Finger(this.batch, this.world);
  end_o_level = new End_Of_Level_N(this.batch,new World(1920f,1200f));
 }
 
 public boolean finished()
 {
  return state == states.FINISH;
 }

 /**
  * Walks dragged_objects in order and takes up to nmbr items not yet marked active. Each one is
  * placed in the slot matching its position in the batch. Because the active flag is never
  * cleared, each item is served only once. For example, six balloons give two batches of three,
  * and the third call returns false.
  */
 private boolean getNextObjects()
 {
  active_objects.clear();
  // setCoordinates has only two slots for boys, and three for balloons and candies.
  int nmbr = state == states.BOYS? 2 : 3;
  for( u_object obj : dragged_objects )
  {
   if( obj.active) continue;
   
   obj.active = true;
   setCoordinates(active_objects.size, obj);
   active_objects.add(obj);
       
   if( active_objects.size == nmbr )
    break;
  }
  
  if( active_objects.size > 0 )
  {
   new_object.play();
   return true;
  }
  
  return false;
 }
 
 /**
  * Draws values without replacement. For size 3 the pool is 1, 2, 3; each pick removes a random
  * index, so ret ends up as a random order of all three values.
  */
 private void fillArrayRandomly(int size, Array<Integer> ret)
 {
  ret.clear();
  
  Array<Integer> array = new Array<Integer>();
  for( int i=1; i<=size; i++ )
   array.add(i);
  while( array.size > 0 )
  {
   int index = rand.nextInt(array.size);
   ret.add(array.get(index));
   array.removeIndex(index);
  }
 }

 /**
  * Places an item in a fixed screen slot for its type. order runs from 0 to 2, or from 0 to 1 for
  * boys.
  */
 private void setCoordinates(int order, u_object obj)
 {
  if( obj.type == states.BOYS )
  {
   obj.rect.y = 100;
   obj.rect.x = order == 0? 1350 : 1650;
  }
  else if( obj.type == states.BALOONS )
  {
   switch( order )
   {
    case 0:
   	 obj.rect.x = 1413;
  	 obj.rect.y = 713;
   	 break;
    case 1:
  	 obj.rect.x = 1647;
 	 obj.rect.y = 420;
  	 break;
    case 2:
  	 obj.rect.x = 1413;
  	 obj.rect.y = 80;
  	 break;
   }
  }
  else if (obj.type == states.CANDIES )
  {
   obj.rect.x = 1413;
   // Gives equal gaps below, between and above three stacked candies. For example, with a height
   // of 200, step is (1200 - 600) / 4 = 150, so y is 150, 500 and 850, and the top candy ends at
   // 1050, leaving a 150 gap below 1200.
   float step = (1200-3*obj.rect.height); 
   step /= 4;
   switch( order )
   {
    case 0:
  	 obj.rect.y = step;
  	 break;
    case 1:
   	 obj.rect.y = obj.rect.height+ 2*step;
   	 break;
    case 2:
   	 obj.rect.y = 2*obj.rect.height  + 3*step;
   	 break;
   }
  }
  obj.init();
 }
 
 private boolean flag_pick = false;
 private Rain rain;
 
 private Finger finger;
 private SimpleTimer peer_timer;
 /**
  * Steps run in this order each frame: the finish timer, the hint finger, the end-of-level
  * animation, then the scenery. On the first frame after the world is ready, the track and bus are
  * built and the method returns. On later frames it runs the wheel, the idle animations and the
  * docking logic.
  */
 public void pre_calc()
 {
  if( finish_timer != null && finish_timer.ticked() )
  {
   finish_timer = null;
   end_o_level.activate();
  }
  
  // Shows a hint once peer_timer ticks and the finger is free. A random item that has not yet
  // departed is picked, and the finger moves from its center toward the future center of the
  // matching cabin. peer_timer only exists from BOYS_START_POSITION_JUMPING onward, so earlier
  // stages show no hints.
  if( peer_timer != null && active_objects.size > 0 && finger.available && peer_timer.ticked() )
  {
   indexes.clear();
   for( int i=0; i<active_objects.size; i++ )
    if( !active_objects.get(i).departure )
     indexes.add(i);
   int size = indexes.size;   
   if( size > 0 )
   {
    u_object _obj = active_objects.get(indexes.get(rand.nextInt(size)));
    Vector2 pa = new Vector2(_obj.rect.x + _obj.rect.width/2,
    						 _obj.rect.y + _obj.rect.height/2);
    
    // The look-ahead adds the same 50 that is passed to finger.start, plus the finger's appear
    // ticks, so the target is where the cabin will be when the finger gets there.
    Vector2 pb =  getPredictDestCenter(_obj, finger.getAppearTicks()+50+1);
    finger.start(pa, pb, 50);
   }
  }
  
  if( end_o_level != null && end_o_level.activated )
  {
   end_o_level.ticker();
   if( end_o_level.finished )
   {
    state = states.FINISH;
    end_o_level.activated = false;
    return;
   }
  }
  
  if( clouds != null )
   clouds.pre_calc();
  if( bus != null )
   bus.pre_calc();
  // TrackLines scales its points with the world factors, so it must wait for world.initiated. The
  // Bus is created after track_line because Bus_Wheel reads track_line in its constructor.
  if( track_line == null )
  {
   if( world.initiated )
   {
	track_line = new TrackLines();
	Vector2 p1 = track_line.get(current_track_index);
	Vector2 p2 = track_line.get(current_track_index+1);
	// Slope angle of the track at the back wheel's starting slot, passed to Bus as the initial
	// tilt.
	double alpha = Math.atan((p2.y-p1.y)/(p2.x-p1.x));
	bus = new Bus(p1, (float)alpha);
	clouds = new Clouds(75);
	sun = new Sun();
   }
   rain.stop_rain(5);
   return;
  }
  
  if( rain != null )
   rain.pre_calc();
  
  koleso.pre_calc();
  
  s_m.pre_calc();
  
  if( sun != null )
   sun.pre_calc();
  
  // When a flight ends, the item is marked in_cabin and added to its cabin's docked list. Once
  // every active item has departed, the stage moves on: a finished boys batch goes back to
  // BOYS_START_POSITION_JUMPING for the next pair, while other stages first try another batch of
  // the same type.
  if( rolling_obj != null )
  {
   // The choice between the two rolling methods depends only on the stage. Boys use the special
   // variant, matching how container moves jumping boys.
   boolean still_rolling = state == states.BOYS?
		    rolling_obj.rolling_bezier_special()
		    : rolling_obj.rolling_bezier();
      
   if( !still_rolling )
   {
    rolling_obj.in_cabin = true;
    rolling_obj.parent.docked.add(rolling_obj);
    rolling_obj = null;
    
    if( active_completed() )
    {
     if( state == states.BOYS )
     {
      state = states.BOYS_START_POSITION_JUMPING;
      active_objects.clear();
      s_m.init();
     }
     else
     {
      if( getNextObjects() )
      {
       s_m.init();
       return;
      }
      
      // This moves BALOONS to CANDIES, or CANDIES to BUS_LEAVING. BUS_LEAVING has no list, so get
      // returns null.
      ++state;
      dragged_objects = objects_set.get(state);
      if( dragged_objects == null )
      {
       // Every cabin must hold three items before the finish timer starts. Otherwise the bus
       // drives away without finishing the level.
       if( koleso.completed() )
        finish_timer = new SimpleTimer(2000);
       else
       {
	    state = states.BUS_LEAVING;
	    bus.stop = false;
	    driving.play();
       }
       return;
      }

      if( getNextObjects() )
      {
       s_m.init();
       return;
      }
      // The new stage produced no items, so its state is skipped.
      ++state;
      s_m.init();
     }
    }
   }
  }
 }
 
 /**
  * Draw order decides what appears in front. The caught item is drawn after the other active items
  * so it stays on top. After that come the jumping boys, the target cabin (except in the balloon
  * stage), the rain, the end screen and the finger.
  */
 public void draw()
 {
  if( clouds != null )
  {
   sun.draw();
   clouds.draw();
  }
  
  if( koleso != null )
   koleso.draw();
  
  u_object catched_obj = null;
  for( u_object u_o : active_objects )
  {
   if( u_o.catched )
    catched_obj = u_o;
   else if( !u_o.in_cabin )
   {
    u_o.draw(batch);
   }
  }

  if( catched_obj != null )
   catched_obj.draw(batch);
  
  if( rolling_boys != null )
  {
   for( u_object u_o : rolling_boys )
    u_o.draw(batch);
  }
  
  if( rolling_obj != null && state != states.BALOONS)
   koleso.draw_cabin(rolling_obj.pair_key);
  
  if( rain != null )
   rain.draw();
  
  if( end_o_level != null && end_o_level.activated )
   end_o_level.draw();

  if( finger != null )
  {
   if( finger.running )
   {
    finger.draw();
    // Keeps restarting the hint countdown while the finger is showing, so the next hint is timed
    // from when this one ends.
    peer_timer.reset();
   }
  }
 }
 
 /**
  * Builds five control points with both ends doubled. The middle point sits halfway across
  * horizontally, at 1.1 times the higher of the two y values. For example, a start at (1413, 80)
  * and a destination at (700, 600) give a middle point of (1056.5, 660).
  */
 private Vector2[] createBezierDataSet(u_object obj)
 {
  Vector2 init_point = new Vector2(obj.rect.x, obj.rect.y); 
  Vector2 dest_point = obj.dest_point;
  return new Vector2[] {init_point, init_point,
                        new Vector2((init_point.x+dest_point.x)/2, 1.1f*Math.max(init_point.y, dest_point.y)),
                        dest_point, dest_point};
 }
 
 // center of the matching cabin after the given number of steps
 private Vector2 getPredictDestCenter(u_object obj, int steps)
 {
  // Uses the cabin's predicted bottom-left corner, or its current rect if no prediction is found,
  // then adds half the cabin's size. Returns null when no cabin has the key.
  for( u_object cab : koleso.wheel_cabins )
  {
   if( cab.pair_key != obj.pair_key )
    continue;
   Vector2 v = koleso.predict_position(obj.pair_key, steps);
   if( v == null ) v = new Vector2(cab.rect.x, cab.rect.y);
   v.x += cab.rect.width/2;
   v.y += cab.rect.height/2;
   return v;
  }
  return null;
 }
 
 /**
  * Plays two roles. Items built with a type are the draggable boys, balloons and candies, and
  * their docked list stays null. Cabins built with a key and point get a docked list, and
  * completed, setXY and draw use that list to tell a cabin from an item.
  */
 class u_object extends DraggedObject
 {
  private Dragging drag;
  public int type;
  
  public Array<u_object> docked;
  
  public boolean active = false;
  public boolean in_cabin = false;
  
  public u_object parent;
  
  public float d_x, d_y;
  
  public u_object(int index, int type)
  {
   super(index);
   this.type = type;
   switch( this.type )
   {
    case states.BOYS:
	 texture = new Texture("england/wheel/boy"+Integer.toString(index)+".png");
	 scale_factor = 2.3f;
	 break;
    case states.BALOONS:
   	 texture = new Texture("england/wheel/baloon"+Integer.toString(index)+".png");
     scale_factor = 2.0f;
   	 break;
    case states.CANDIES:
   	 texture = new Texture("england/wheel/popcorn"+Integer.toString(index)+".png");
   	 scale_factor = 2.64f;
   	 break;
   }
   rect = new Rectangle();
   rect.width = texture.getWidth();
   rect.height = texture.getHeight();
   // Half of the size lost when the texture is divided by scale_factor. For example, a width of
   // 230 with a factor of 2.3 gives 230 × (1 − 1/2.3) / 2 = 65. departure and setXYDocked subtract
   // d_y from the y position.
   d_x = rect.width*(1-1f/scale_factor)/2;
   d_y = rect.height*(1-1f/scale_factor)/2;
   rect.x = 0;
   rect.y = 0;
   
   overlap_factor = 0.4f;
   
   use_scaling = true;
   use_rotation = false;
   bezier_steps = 20;
  }
  
  /**
   * setXY treats p as the top center, so each cabin hangs below its point on the rim. This
   * overload does not refresh the overlap rect; init_n sets it up afterwards.
   */
  public u_object(int key, Vector2 p)
  {
   super(key);
   docked = new Array<u_object>(); 
   TextureRectangle tr = ComObject.mipmap("england/wheel/cabin"+Integer.toString(key)+".png");
   texture = tr.texture;
   sprite = new Sprite(new TextureRegion(texture, (int)tr.rect.x, (int)tr.rect.y, (int)tr.rect.width, (int)tr.rect.height));

   sprite.setOrigin(0,0);
   rect.width = tr.rect.width;
   rect.height = tr.rect.height;
   setXY(p);
   
   overlap_factor = 0.8f;
   
   use_scaling = false;
   use_rotation = false;

   init_n();
  }
  
  /**
   * Writes the pixmap as a PNG under my_pictures in external storage, then disposes it. Any
   * exception is printed and not rethrown.
   */
  void save_inside(Pixmap pm, String name)
  {
  try
  {
   String root = Gdx.files.getExternalStoragePath();
   PixmapIO.writePNG(Gdx.files.absolute(root+ "/my_pictures/"+name), pm);
   pm.dispose();
  }
  catch(Exception e)
  {
   e.printStackTrace();
  }
 }
  
  private void init_n()
  {
   setOverlapRect();
   setInitPoint();
  }
  
  /**
   * A Dragging is created on the first touch, using the position stored by setInitPoint as its
   * home point.
   */
  public void implement_touch( boolean init, Vector3 loc)
  {
   if( drag == null )
    drag = new Dragging(rect, init_point.x, init_point.y);
   drag.touch_result(init,loc);
  }
  
  /**
   * A cabin counts as complete when it holds exactly three docked items. Items always return false
   * here because their docked list is null.
   */
  public boolean completed()
  {
   if( docked == null )
    return false;
   return docked.size == 3;
  }
  
  private Vector2 bus_point;
  
  private float window_radius;
  private double alpha;
  private float ddx, ddy;
  /**
   * Stores the boy's offset on the bus, scaled by bus_factor, in polar form so updatedPoint can
   * turn it with the bus's tilt. For example, an offset of (100, 40) becomes (35, 14), giving a
   * radius of about 37.7 and an alpha of about 0.38 rad.
   */
  public void setWindow(Vector2 pr)
  {
   bus_point = new Vector2(pr);
   bus_point.x *= bus_factor;
   bus_point.y *= bus_factor;
   window_radius = (float) Math.sqrt(bus_point.x*bus_point.x + bus_point.y*bus_point.y);
   alpha = Math.asin(bus_point.y/window_radius);
   ddx = rect.width*0.05f;
   ddy = rect.height*0.05f;
  }
  
  /**
   * Turns the stored offset by gamma radians, then adds 5% of the item's width and height.
   */
  public Vector2 updatedPoint(double gamma)
  {
   Vector2 ret = new Vector2(window_radius * (float)Math.cos(alpha+gamma), 
 				  window_radius * (float)Math.sin(alpha+gamma));
   ret.x += ddx;
   ret.y += ddy;
   return ret;
  }

  public void setXY(Vector2 p)
  {
   rect.x = p.x-rect.width/2;
   rect.y = p.y-rect.height;
  }

  /**
   * big_wheel calls this every frame. Beyond the Vector2 overload, it refreshes the overlap rect
   * and, for cabins, moves the docked items with the cabin.
   */
  public void setXY(float x, float y)
  {
   rect.x = x-rect.width/2;
   rect.y = y-rect.height;
   update_overlap_rect();
   if( docked != null )
    setXYDocked();
  }

  /**
   * Gives the bottom-left corner that setXY would produce for this point, without moving anything.
   */
  public Vector2 predict_position(float p_x, float p_y)
  {
   return new Vector2(p_x-rect.width/2, p_y-rect.height);
  }
 
  /**
   * These offsets are the same as the destinations computed in departure. If one changes without
   * the other, a landed item jumps when the next frame moves it to its held spot.
   */
  public void setXYDocked()
  {
   for( u_object u_o : docked )
   {
    switch( u_o.type )
    {
     case states.BOYS:
      u_o.rect.x = rect.x+rect.width/2-u_o.rect.width*0.15f;
      u_o.rect.y = rect.y+boy_in_cabin_y;
      break;
     case states.BALOONS:
      u_o.rect.x = rect.x + rect.width*0.8f - u_o.rect.width/2;
      u_o.rect.y = rect.y + rect.height*0.4f;
      break;
     case states.CANDIES:
      u_o.rect.x = rect.x + rect.width*0.2f - u_o.rect.width*0.45f;
      u_o.rect.y = rect.y + rect.height*0.4f;
      break;
    }
    u_o.rect.y -= u_o.d_y;
   }
  }
  
  /**
   * Boys and candies are drawn before the cabin, and the balloon after it, so only the balloon
   * appears in front.
   */
  @Override
  public void draw(SpriteBatch batch)
  {
   u_object balon = null;
   if( docked != null )
   {
    for( u_object u_o : docked )
    {
     if( u_o.type == states.BALOONS )
      balon = u_o;
     else
      u_o.draw(batch);
    }
   }
   super.draw(batch);
   if( balon != null )
    balon.draw(batch);
  }
 
  /**
   * Exceptions from disposing docked items are swallowed. Setting docked to null afterwards makes
   * completed return false.
   */
  @Override
  public void dispose()
  {
   if( docked != null )
   {
	for( u_object u_o : docked )
	 if( u_o != null )
	 {
	 try{
	  u_o.dispose();
	 }catch(Exception ex)
	 {}
	 }
    docked.clear();
    docked = null;
   }
   super.dispose();
  }
 };

/**
 * Six cabins sit on a circle of radius 400 that turns by incr_angle degrees each frame. Positions
 * are read from a table with 3600 × 5 = 18000 entries, 50 per degree, so each frame needs no
 * trigonometry.
 */
class big_wheel
{
 private float current_angle = 0f;
 private float incr_angle = 0.2f;
 private float radius = 400;
 private long counter = 0; 
 private circles[] arr_circles = new circles[3600*5];
 Texture bracket_wheel = new Texture("england/wheel/bracket_wheel.png");
 Texture wheel;
 Sprite sprite;
 Vector2 bracket_point;  
 private float center_x;
 private float center_y;
 public u_object[] wheel_cabins;
 public big_wheel()
 {
  bracket_wheel.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
  wheel = new Texture("england/wheel/wheel.png");
  wheel.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
  sprite = new Sprite(new TextureRegion(wheel, 0, 0, wheel.getWidth(), wheel.getHeight()));
  sprite.setOrigin(sprite.getWidth()/2, sprite.getHeight()/2);
  bracket_point = new Vector2(483, 200);
  // Works out to center_x = 483 + 299.5 = 782.5 and center_y = 200 + 482 = 682.
  center_x = bracket_point.x + 599/2f;
  center_y = bracket_point.y +  964/2;
  sprite.setPosition(center_x-sprite.getWidth()/2, center_y-sprite.getHeight()/2);
  
  wheel_cabins = new u_object[6];
  for( int i=0; i<6; i++ )
  {
   // Angles are measured from the top and go clockwise, because x uses sin and y uses cos. For
   // example, i = 1 gives 60°, so x = 782.5 + 400 × 0.866 ≈ 1128.9 and y = 682 + 200 = 882.
   float angle = (float) Math.toRadians(i*60f);
   wheel_cabins[i] = new u_object(i+1, new Vector2(center_x + radius*(float)Math.sin(angle), center_y + radius*(float)Math.cos(angle)));
  }
  
  // precomputed cabin positions, 50 entries per degree of rotation
  for( int i=0; i<arr_circles.length; i++ )
  {
   circles _c = new circles();
   // Entry i stands for a rotation of i/50 degrees. For example, entry 12000 is 240°, and each
   // cabin's angle wraps below 360.
   float s_angle = i/50f;
   for( int w=0; w<6; w++ )
   {
    float rel_angle = w*60f+s_angle;
    if( rel_angle >= 360f )
     rel_angle -= 360f;
    float angle = (float) Math.toRadians(rel_angle);
    _c.arr[w].x = center_x + radius*(float)Math.sin(angle);
    _c.arr[w].y = center_y + radius*(float)Math.cos(angle);
   }
   arr_circles[i] = _c;
  }
 }
 
 public boolean completed()
 {
  for( u_object u_o : wheel_cabins )
   if( !u_o.completed() )
    return false;
  return true;
 }
 
 public void pre_calc()
 {
  ++counter;
  // finger is Wheel's field; its ticker runs here once per frame.
  if( finger != null && finger.running )
   finger.ticker();
  
  // At 0.2° per frame a full turn takes 1800 frames. Resetting at 360 keeps the table index below
  // 18000. The sprite turns by minus the angle, so the wheel turns clockwise like the cabins.
  current_angle += incr_angle;
  if( current_angle >= 360f )
   current_angle = 0f;
  sprite.setRotation(-current_angle);
  
  // An angle of 10 degrees reads entry 500.
  int index = (int)(current_angle*50f);
  circles _c = arr_circles[index];
  for( int i=0; i<6; i++ )
   wheel_cabins[i].setXY(_c.arr[i].x, _c.arr[i].y);
 }
 
 /**
  * Computes the angle steps frames ahead directly with trigonometry instead of the table. The
  * single wrap holds while incr_angle × steps stays under 360, that is, fewer than 1800 steps.
  * Returns null for an unknown key.
  */
 public Vector2 predict_position(int key, int steps)
 {
  for( int i=0; i<6; i++ )
  {
   u_object cab = wheel_cabins[i];
   if( cab.pair_key == key )
   {
    float _angle = current_angle+incr_angle*steps;
    if( _angle >= 360f )
     _angle -= 360;
    float rel_angle = _angle + i*60f;
    if( rel_angle >= 360f )
     rel_angle -= 360f;
    float angle = (float)Math.toRadians(rel_angle);
    return cab.predict_position(center_x + radius*(float)Math.sin(angle), 
    						    center_y + radius*(float)Math.cos(angle));
   }
  }
  return null;
 }
 
 /**
  * Draws only the first cabin with that key, including its docked items.
  */
 public void draw_cabin(int key)
 {
  for( u_object u_o : wheel_cabins )
   if( u_o.pair_key == key )
   {
	u_o.draw(batch);
	break;
   }
 }
 
 public void draw()
 {
  // Once change() reports the front wheel past slot 1380, the bus is drawn behind the bracket.
  // Before that, it is drawn in front.
  if( bus != null )
  {
   if( bus.change() )
   {
	bus.draw();
    batch.draw(bracket_wheel, bracket_point.x, bracket_point.y);
   }
   else
   {
    batch.draw(bracket_wheel, bracket_point.x, bracket_point.y);
	bus.draw();
   }
  }
  else
   batch.draw(bracket_wheel, bracket_point.x, bracket_point.y);
  
  sprite.draw(batch);
  for( u_object u_o : wheel_cabins )
   u_o.draw(batch);
 }
 
 /**
  * Frees the textures, the cabins and every table entry, then drops the references. The wheel must
  * not be drawn after this call.
  */
 public void dispose()
 {
  if( wheel != null )
   wheel.dispose();
  if( bracket_wheel != null )
   bracket_wheel.dispose();
  wheel = null;
  bracket_wheel = null;
  
  for( u_object u_o : wheel_cabins )
   u_o.dispose();
  wheel_cabins = null;
  for( int i=0; i<arr_circles.length; i++ )
   arr_circles[i].dispose();
  arr_circles = null;
 }
 
 @SuppressWarnings("unused")
private class circles
 {
  private class circle
  {
   float x, y;
  };
  
  public circle[] arr = new circle[6];
  
  public circles()
  {
   for( int i=0; i<6; i++ )
    arr[i] = new circle();
  }
  
  public void dispose()
  {
   for( int i=0; i<6; i++ )
    arr[i] = null;
   arr = null;
  }
 };
 };

 /**
  * Moves along track_line by advancing the front and back wheel slots by speed each frame. The
  * body is hung from the back wheel's center and tilted along the line between the two wheel
  * centers. Bus also reads and changes Wheel.state to stop at two slots and to hand control to
  * container.
  */
 public class Bus
 {
	 private class container
	 {
	  /**
	   * Replaces the standing guard with a moving sprite that copies its scale and rotation, then
	   * disposes the old guard. The guard jumps along a five-point arc to (35, 200 ×
	   * height_factor), so guard must still be non-null when this is built.
	   */
	  private class JaumpedGuard extends DraggedObject
	  {
	   public JaumpedGuard()
	   {
		super(0);
		texture = new Texture("england/buses/guard.png");
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		use_scaling = true;
		use_rotation = true;
		end_angle = 0;
		bezier_steps = 20;
		init(new Vector2(guard.point));
		sprite.setOrigin(0,0);
		sprite.setScale(guard.getSprite().getScaleX());
		sprite.setRotation(guard.getSprite().getRotation());
	    guard.dispose();
	    guard = null;
	    sprite.setPosition(rect.x, rect.y);
	    dest_point.x = 35;
	    dest_point.y = 200*world.height_factor;
	    Vector2 p1 = new Vector2(rect.x, rect.y);
	    Vector2 p2 = dest_point;
	    start_rolling(new Vector2[] { p1, p1, new Vector2((p1.x+p2.x)/2, 1.1f*Math.max(p1.y, p2.y)), p2, p2 } );
	    setIntervalScaling(1.0f);
	   }
	  };

	  public JaumpedGuard jumped_guard = null;
	  public boolean initiated = false;
	  private Array<u_object> boys = new Array<u_object>();
	  private Array<u_object> jumping_boys = new Array<u_object>();
	  public Guard guard;
	  /**
	   * Each boy is scaled to 0.9 × bus_factor, and its window position is stored through
	   * setWindow so pre_calc can follow the bus's tilt.
	   */
	  public container(CollectBoys.Bus bus)
	  {
	   Array<CoreBoy> core_boys = bus.getCoreBoys();
	   guard = new Guard(bus.guard);
	   guard.setScale(bus_factor);
	   for( CoreBoy core_boy : core_boys )
	   {
	    u_object u_o = new u_object(core_boy.uniq_key, states.BOYS);
	    boys.add(u_o);
	    u_o.init();
	    u_o.sprite.setScale(0.9f*bus_factor);
	    u_o.setWindow(core_boy.point);
	    u_o.sprite.setOrigin(0,0);
	   }
	  }
	  
	  public boolean boys_is_empty()
	  {
	   return boys.size == 0;
	  }
	  
	  /**
	   * When the bus tilts, each boy is placed at its rotated window offset plus shifts derived
	   * from the body's rotation origin o. When alpha is 0, as in every call made while the bus is
	   * stopped, the boys are not moved.
	   */
	  public void pre_calc(float alpha)
	  {
	   float o_x = 0.0f;
	   float o_y = 0.0f;
	   if( alpha != 0f )
	   {
		float o = sprite.getOriginX();
		o_x = -o*(float)Math.sin(alpha);
		o_y = o*( 1-(float)Math.cos(alpha) );
		for( u_object u_o : boys )
		{
		 Vector2 p = u_o.updatedPoint(alpha);
		 u_o.rect.x = rect.x + p.x + o_y;
		 u_o.rect.y = rect.y + p.y + o_x;
		 u_o.sprite.setRotation(rad_grad*alpha);
		}
	   }
	   // The first call creates the jumping guard and later calls move it. When it lands, the
	   // state goes to BUS_SECOND_STAGE and the bus drives again.
	   if( state == states.GUARD_DOCKING )
	   {
	    if( jumped_guard == null )
	     jumped_guard = new JaumpedGuard();
	    else if( !jumped_guard.rolling_bezier_special() )
	    {
	     ++state;
	     stop = false;
	     driving.play();
	    }
	   }
	   else if( state == states.BOYS_START_POSITION_JUMPING )
	   {
	    // Once every boy has jumped and docked, this skips straight to the balloon stage and fills
	    // active_objects with the first balloons.
	    if( boys.size == 0 && jumping_boys.size == 0 )
	    {
		 dragged_objects = baloons;    
		 state = states.BALOONS;
		 getNextObjects();
		 s_m.init();
		 return;
	    }
	    // Boys leave in pairs, and get(1) needs a second boy, so the pair logic expects an even
	    // number of boys.
	    if( jumping_boys.size == 0 )
	    {
  	     u_object u_o0 = boys.get(0);
   	     jumping_boys.add(u_o0);
   	     u_object u_o1 = boys.get(1);
   	     jumping_boys.add(u_o1);
   	     boys.removeIndex(0);
   	     boys.removeIndex(0);
   	     // Releasing the last pair restarts the bus while those two are still in the air.
   	     if( boys.size == 0 )
   	     {
   	      driving.play();
   	      stop = false;
   	     }

  	     // These match the boy slots in setCoordinates: x of 1350 and 1650, y of 100.
  	     u_o0.dest_point.x = 1350;
 	     u_o0.dest_point.y = 100;
 	     u_o1.dest_point.x = 1650;
 	     u_o1.dest_point.y = 100;
 	     start_boy_rolling(u_o0);
  	     start_boy_rolling(u_o1);
	     rolling_boys = jumping_boys;
	    }
	    else if( jumping_boys.size > 0 )
	    {
  	     boolean roll0 = jumping_boys.get(0).rolling_bezier_special();
	     boolean roll1 = jumping_boys.get(1).rolling_bezier_special();
  	     if( !roll0 && !roll1 )
  	     {
  	      for( u_object u_o : jumping_boys )
  	      {
  	       // After landing, the rect takes the size of the scaled sprite's bounds, so hit tests
  	       // and overlaps match what is drawn. The boys then become active draggable items and the
  	       // state moves to BOYS.
  	       Rectangle rt = u_o.sprite.getBoundingRectangle();
  	       u_o.rect.x = u_o.dest_point.x;
  	       u_o.rect.y = u_o.dest_point.y;
  	       u_o.rect.width = rt.width;
  	       u_o.rect.height = rt.height;
  	       u_o.active = true;
  	       u_o.setInitPoint();
  	       u_o.reset_bezier();
  	       active_objects.add(u_o);
  	      }
  	      new_object.play();
  	      jumping_boys.clear();
	   	  ++state;
  	      s_m.init();
  	     }
  	    }
	   }
	   else if( guard != null )
	   {
	    // When no jump is in progress, the standing guard follows the bus using the same origin
	    // shifts as the boys.
	    guard.point.x = guard.init_point.x + rect.x + o_y;
		guard.point.y = guard.init_point.y + rect.y + o_x;
		guard.setPosition();
		guard.setRotation(alpha*rad_grad);
	   }
	   initiated = true;
	  }
	  
	  /**
	   * The arc peaks at 1.5 times the higher end, against 1.1 in createBezierDataSet. Rotation is
	   * cleared because the boy was tilted with the bus.
	   */
	  private void start_boy_rolling(u_object u_o)
	  {
 	   Vector2 init_p = new Vector2(u_o.rect.x, u_o.rect.y); 
       Vector2 dest_p = new Vector2(u_o.dest_point);
       u_o.start_rolling(new Vector2[] { init_p, init_p,
                        new Vector2((init_p.x+dest_p.x)/2, 1.5f*Math.max(init_p.y, dest_p.y)),
                        dest_p, dest_p} );
       u_o.setIntervalScaling(2);
       u_o.sprite.setRotation(0);
	  }
	  
	  public void draw()
	  {
	   // Stays invisible until the first pre_calc has placed the boys.
	   if( !initiated ) return;
	   for( u_object u_o : boys )
	    u_o.draw(batch);
	  }
	  
	  public void dispose()
	  {
	   for( u_object u_o : boys )
	    u_o.dispose();
	   for( u_object u_o : jumping_boys )
	    u_o.dispose();
	   boys.clear();
	   boys = null;
	   if( jumped_guard != null )
	    jumped_guard.dispose();
	   jumped_guard = null;
	   if( guard != null )
		guard.dispose();
	   guard = null;
	  }
	 };	 

	 /**
	  * Bus_Wheel's constructor assigns this field because Bus_Wheel declares no current_angle of
	  * its own.
	  */
	 private float current_angle = 0.0f;
	 private float pi_2 = (float)(Math.PI*2);
	 private float rad_grad = MathUtils.radiansToDegrees;
	 /**
	  * Precomputes the rotation and top-left corner of one wheel for 2204 track slots, starting at
	  * slot 463 for the front wheel and 304 for the back wheel. pre_calc then only looks them up.
	  */
	 private class Bus_Wheel
	 {
	  private class wheel_hash
	  {
	   public float angle;
	   public Vector2 position;
	  };
	  private Sprite sprite;
	  public float radius;
	  public Vector2 curr_pos;
	  protected boolean front;
	  
	  public Bus_Wheel(Texture texture, Vector2 p, float angle, boolean _front)
	  {
	   front = _front;
	   sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
	   radius = sprite.getWidth()/2.0f;
	   sprite.setOrigin(radius, radius);
	   current_angle = -angle;
	   sprite.setRotation(current_angle);
	   // Lifts the wheel by radius × 0.45 × tan(angle), then divides by height_factor. For
	   // example, a radius of 20 and an angle of 0.1 rad add about 0.9.
	   curr_pos = new Vector2(p.x-radius, (p.y+radius/2.0f*0.9f*(float)Math.tan(angle))/world.height_factor);
	   sprite.setPosition(curr_pos.x, curr_pos.y);
	   if( front )
	   {
		wh = new wheel_hash[2204];
 	    start_index = 463;
	   }
	   else
	   {
        wh = new wheel_hash[2204]; 
        start_index = 304;
	   }
	   // precomputed wheel rotation and position for every track slot
	   float angle_ = -0.3407186f;
	   Vector2 last_point = new Vector2(p);
	   for( int i=0; i<wh.length; i++ )
	   {
		wheel_hash _wh = new wheel_hash();
		wh[i] = _wh;   
		Vector2 pp = track_line.get(start_index+i);
		float dy = pp.y-last_point.y;
		float dx = pp.x-last_point.x;
		// Taking the absolute value keeps the lift term non-negative on both uphill and downhill
		// slopes.
		double slope_angle = Math.abs(Math.atan(dy/dx));
		float hlength = (float)Math.sqrt(dy*dy+dx*dx);
		// The wheel turns by the distance rolled divided by the radius, so it rolls without
		// sliding. For example, moving 1 unit with a radius of 20 turns it by 0.05 rad. The angle
		// wraps at −2π.
		angle_ -= (hlength/radius);
		if( angle_ <= -pi_2 ) 
		 angle_ += pi_2;
		_wh.angle = rad_grad*angle_;
		last_point.x = pp.x;
		last_point.y = pp.y;
		float _x = last_point.x-radius;
		float _y = (last_point.y+radius/2.0f*0.9f*(float)Math.tan(slope_angle))/world.height_factor;
 	    _wh.position = new Vector2(_x, _y);
	   }
	  }
	  
	  private wheel_hash[] wh;
	  private int start_index;
	  /**
	   * Needs index ≥ start_index. Indices past the end of the table leave the wheel where it last
	   * was.
	   */
	  public void pre_calc(int index)
	  {
	   index -= start_index;
	   if( index >= wh.length )
		return;   
	   wheel_hash _wh = wh[index];
	   sprite.setRotation(_wh.angle);
	   sprite.setPosition(_wh.position.x, _wh.position.y);
	   curr_pos.x = _wh.position.x;
	   curr_pos.y = _wh.position.y;
	  }

	  public void setPosition()
	  {
	   sprite.setPosition(curr_pos.x, curr_pos.y);
	  }
	  
	  public void draw()
	  {
	   sprite.draw(batch);
	  }
	  
	  public void dispose()
	  {
	   if( wh != null )
	   {
	    for( int i=0; i<wh.length; i++ )
	     wh[i] = null;
	    wh = null;
	   }
	  }
	 };

	 /**
	  * While true, pre_calc does not move the bus; it only runs the guard and boy steps.
	  */
	 private boolean stop = false;
	 private container passengers = null;
	 public int front_wheel_index;
	 private int back_wheel_index;
	 private Vector2 back_wheel_center = new Vector2();
	 private Vector2 front_wheel_center = new Vector2();
	 
	 public boolean activated_passengers()
	 {
	  return passengers != null;
	 }
	 
	 /**
	  * Creates the passengers only once; later calls do nothing. pre_calc uses passengers without
	  * a null check in the early stages, so this must be called before them.
	  */
	 public void activate_passengers(CollectBoys.Bus bus)
	 {
	  if( passengers == null )
	   passengers = new container(bus);
	 }
	 
	 public boolean no_passengers()
	 {
	  return passengers==null? true : passengers.boys_is_empty();  
	 }
	 
	 private float radius;
	 private float wheel_distance;
	 private Rectangle rect = new Rectangle();
	 private Texture bus_wheel_texture = ComObject.stretch("england/buses/wheel.png", bus_factor);
	 private Bus_Wheel back_wheel;
	 private Bus_Wheel front_wheel;
	 private Texture body;
	 private Sprite sprite;
	 
	 /**
	  * The back wheel is placed at slot current_track_index. The front wheel goes on the slot
	  * found by the search below. The body's left edge sits 21% of the width behind the back
	  * wheel's center.
	  */
	 public Bus(Vector2 p, float angle)
	 {
	  TextureRectangle tr = ComObject.mipmap("england/buses/bus.png", bus_factor);
	  body = tr.texture;
	  sprite = new Sprite(new TextureRegion(body, (int)tr.rect.x, (int)tr.rect.y, (int)tr.rect.width, (int)tr.rect.height));
	  sprite.setOrigin(0,0);
	  rect.x = rect.y = 0;
	  rect.width = sprite.getWidth();
	  rect.height = sprite.getHeight();
	  
	  back_wheel = new Bus_Wheel(bus_wheel_texture, p, angle, false);
	  radius = back_wheel.radius;
	  back_wheel_center.x = back_wheel.curr_pos.x;
	  back_wheel_center.y = back_wheel.curr_pos.y+radius;
		  
	  // For example, a body width of 500 gives a wheel distance of about 286.1, so the search
	  // covers 429 slots.
	  wheel_distance = rect.width*0.57226795f;
	  
	  // track slot whose wheel center lies closest to the wheel distance
	  double min_diff = 2000;
	  int min_slot = 0;
	  for( int i=current_track_index; i<current_track_index + (int)(wheel_distance*1.5f) ; i++ )
	  {
	   Vector2 p1 = track_line.get(i);
	   Vector2 p2 = track_line.get(i+1);
	   double alph = Math.atan((p2.y-p1.y)/(p2.x-p1.x));
	   Vector2 center_d = new Vector2(p1.x-radius, (p1.y+radius/2.0f*0.9f*(float)Math.tan(alph))/world.height_factor);
	   center_d.y += radius;
	   float dx = center_d.x - back_wheel_center.x;
	   float dy = center_d.y - back_wheel_center.y;
	   double dl = Math.sqrt(dx*dx + dy*dy);
	   double diff = Math.abs(dl-wheel_distance);
	   if( diff < min_diff )
	   {
		min_diff = diff;
		min_slot = i;
	   }
	  }
	  
	  Vector2 p1 = track_line.get(min_slot);
	  Vector2 p2 = track_line.get(min_slot+1);
	  double alph = Math.atan((p2.y-p1.y)/(p2.x-p1.x));
	  front_wheel = new Bus_Wheel(bus_wheel_texture, p1, (float)alph, true);
	  front_wheel_center.x = front_wheel.curr_pos.x;
	  front_wheel_center.y = front_wheel.curr_pos.y+radius;
	  rect.x = back_wheel_center.x - rect.width*.21f;
	  rect.y = back_wheel_center.y;
	  // Relative to the back wheel's center, the turning point ends up 0.2797 − 0.21 ≈ 7% of the
	  // body width ahead.
	  sprite.setOrigin(rect.width*0.27967098f,0);
	  float dx = front_wheel_center.x-back_wheel_center.x;
	  float dy = front_wheel_center.y-back_wheel_center.y;
	  double center_angle = Math.atan(dy/dx);
	  sprite.setRotation(rad_grad*(float)center_angle);
	  sprite.setPosition(rect.x, rect.y);
	  
	  back_wheel_index = current_track_index;
	  front_wheel_index = min_slot;
	 }
	 
	 /**
	  * Slot 1380 is the point where draw moves the bus behind the bracket.
	  */
	 public boolean change()
	 {
	  return front_wheel_index > 1380;
	 }
	 
	 public void pre_calc()
	 {
	  // In the two driving stages, the state moves on only after both the driving sound and the
	  // stop sound have finished. The move into BOYS_START_POSITION_JUMPING also starts the 4000
	  // hint timer.
	  if( (state == states.BUS_FIRST_STAGE || state == states.BUS_SECOND_STAGE) && !driving.isPlaying() && !bus_stop.isPlaying() )
	  {
	   ++state;
	   if( state == states.BOYS_START_POSITION_JUMPING )
	    peer_timer = new SimpleTimer(4000);
	  }
	  if( stop )
	  {
	   if( state == states.GUARD_DOCKING )
	   {
	    passengers.pre_calc(0);
	   }
	   if( state == states.BOYS_START_POSITION_JUMPING )
	   {
	    passengers.pre_calc(0);
	   }
	   return;
	  }
	  // Near the end of the track the bus stops being updated and is marked as gone. get clamps
	  // slot indices, so reads never run past the last point.
	  if( front_wheel_index-speed >= track_line.track.length-2 )
	  {
	   bus_out = true;
	   if( state < states.BALOONS )
	   {
	    passengers.pre_calc(0);
	   }
	   return;
	  }
	  // The first stop comes at front slot 990 and the second at 2336. Each one pauses the driving
	  // sound and plays the stop sound.
	  if( !stop && front_wheel_index >= 990 && state == states.BUS_FIRST_STAGE )
	  {
	   driving.pause();
	   bus_stop.play();
	   stop = true;
	   return;
	  }
	  if( !stop && front_wheel_index >= 2336 && state == states.BUS_SECOND_STAGE )
	  {
	   driving.pause();
	   bus_stop.play();
	   stop = true;
	   second_stop = true;
	   return;
	  }
	  if( !stop && front_wheel_index >= 2700 && (state == states.BALOONS || state == states.BOYS) )
	   driving.pause();
	  
	  // After the second stop, the bus stops again if it is moving while boys are still aboard.
	  if( !stop && second_stop )
	   if( passengers != null && !passengers.boys_is_empty() )
	   {
		stop = true;
	 	return;
	   }
	      
	  front_wheel_index += speed;
	  back_wheel_index += speed;
	  front_wheel.pre_calc(front_wheel_index);
	  back_wheel.pre_calc(back_wheel_index);
	  
	  back_wheel_center.x = back_wheel.curr_pos.x;
	  back_wheel_center.y = back_wheel.curr_pos.y+radius;
	  rect.x = back_wheel_center.x - rect.width*.21f;
	  rect.y = back_wheel_center.y;
	  
	  front_wheel_center.x = front_wheel.curr_pos.x;
	  front_wheel_center.y = front_wheel.curr_pos.y+radius;
	  float dx = front_wheel_center.x-back_wheel_center.x;
	  float dy = front_wheel_center.y-back_wheel_center.y;
	  float center_angle = (float)Math.atan(dy/dx);
	  // keep the front wheel at a fixed distance from the back wheel
	  float dd = wheel_distance*wheel_distance-dy*dy;
	  // For example, with D = 286 and dy = 30, g = √80896 ≈ 284.4, and if dx is 283 the front
	  // wheel shifts by about 1.4.
	  float g = (float)Math.sqrt(dd);
	  float delta = g-dx;
	  
	  front_wheel.curr_pos.x += delta;
	  front_wheel.setPosition();
	  
	  sprite.setRotation(rad_grad*center_angle);
	  sprite.setPosition(rect.x, rect.y);
	  
	  // The boys and the guard only follow the bus before the balloon stage.
	  if( state < states.BALOONS )
	   passengers.pre_calc(center_angle);
	 }
	 
	 /**
	  * Once set, this is never cleared, and draw stops painting the body and wheels.
	  */
	 public boolean bus_out = false;
	 
	 private boolean second_stop = false;
	 /**
	  * Slots advance 8 per frame, and each slot is one unit of x along the track.
	  */
	 private int speed = 8;
	 public void draw()
	 {
	  // Passengers are drawn before the body so they show behind it. The guard is drawn after the
	  // body and wheels.
	  if( passengers != null )
	   passengers.draw();
	  if( !bus_out )
	  {
	   sprite.draw(batch);
	   front_wheel.draw();
	   back_wheel.draw();
	  }
	  if( passengers != null )
	  {
	   if( passengers.initiated )
	   {
		if( passengers.guard != null )
	     passengers.guard.draw();
	    if( passengers.jumped_guard != null )
	     passengers.jumped_guard.draw(batch);
	   }
	  }
	 }
	 
	 public void dispose()
	 {
	  if( passengers != null )
	   passengers.dispose();
	  if( front_wheel != null )
	   front_wheel.dispose();
	  if( back_wheel != null )
	   back_wheel.dispose();
	  if( body != null )
	   body.dispose();
	  if( bus_wheel_texture != null )
	   bus_wheel_texture.dispose();
	  
	  passengers = null;
	  front_wheel = null;
	  back_wheel = null;
	  body = null;
	  bus_wheel_texture = null;
	 }
 };

 /**
  * Swings the sun on a short arc, pausing briefly at each end, and drifts a cloud by up to 40 to
  * either side.
  */
 private class Sun
 {
  private Texture texture = new Texture("england/wheel/sun.png");
  private Texture cloud = new Texture("england/wheel/white_cloud.png");
  private Sprite sprite;
  private float current_angle;
  private float rad_grad;
  private float max_angle;
  private Vector2 init_point;
  private Vector2 current_point;
  
  private int tick_time;
  private int delay;
  private int delay_counter;
  private int curr_counter;
  private boolean first_init;
  
  private float radius;
  private float step;
  
  public Sun()
  {
   sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
   current_angle = 0f;
   rad_grad = MathUtils.radiansToDegrees;
   // 20 degrees is about 0.349 rad.
   max_angle = 20f/rad_grad;
   init_point  = new Vector2(world.world_width*0.12f, world.world_height*world.height_factor*0.8f);
   current_point  = new Vector2();
   
   tick_time = 16;
   delay = 100;
   // Integer division gives a pause of 100 / 16 = 6 frames.
   delay_counter = delay/tick_time;
   curr_counter = 0;
   first_init = true;
   
   radius = 50;
   // The step ranges from 4/2000 to 11/2000 rad per frame. At the slowest step, a swing from 0 to
   // the limit takes about 175 frames.
   step = rand.nextInt(8)+4;
   step /= 2000f;
   
   sprite.setOrigin(sprite.getWidth()/2, sprite.getHeight()/2);
   sprite.setScale(2f);
   
   cloud_point = new Vector2(init_point.x-50, init_point.y-40);
   cloud_x_0 = cloud_point.x;
   // Runs once here so the sprite has a position before the first draw.
   pre_calc();
  }
  
  public void pre_calc()
  {
   if( curr_counter > 0 )
   {
	--curr_counter;
	return;
   }
   current_angle += step;
   if( step > 0 && current_angle >= max_angle )
   {
	curr_counter = delay_counter;
	step *= -1f;
   }
   if( step < 0 && current_angle <= -max_angle )
   {
	curr_counter = delay_counter;
	step *= -1f;
   }
   
   // At angle 0 the sun sits a full radius above init_point.
   current_point.x = init_point.x + radius*(float)Math.sin(current_angle);
   current_point.y = init_point.y + radius*(float)Math.cos(current_angle);
   
   sprite.setRotation(-current_angle*rad_grad);
   sprite.setPosition(current_point.x, current_point.y);
   
   // At 0.1 per frame, a sweep from −40 to +40 takes 800 frames.
   curr_disp += cloud_step;
   if( cloud_step > 0 && curr_disp >= disp )
    cloud_step *= -1f;
   if( cloud_step < 0 && curr_disp <= -disp )
    cloud_step *= -1f;
   
   cloud_point.x = cloud_x_0+curr_disp;
  }
  
  private float cloud_x_0;
  private float curr_disp = 0;
  private float cloud_step = 0.1f;
  private float disp = 40;
  public Vector2 cloud_point;
  
  public void draw()
  {
   sprite.draw(batch);
   batch.draw(cloud, cloud_point.x, cloud_point.y);
  }
  
  public void dispose()
  {
   if( texture != null )
    texture.dispose();
   if( cloud != null )
    cloud.dispose();
  }
 };
 
 private Sun sun;
 /**
  * Scatters qty clouds in the top third of the sky. Each drifts at a fixed speed until it leaves
  * the screen, then stops moving.
  */
 private class Clouds
 {
  private class Cloud
  {
   private Texture t;
   private float width;
   private float step;
   public Vector2 p;
   public Cloud(Vector2 p)
   {
    this.p = p;
    
    if( (rand.nextInt()&1) == 1 )
     t = new Texture("england/wheel/white_cloud.png");
    else 
     t = new Texture("england/wheel/white_cloud_small.png");
    t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    width = t.getWidth();
    
    // right side drifts right, left side drifts left, middle is random
    float sign = p.x > world.world_width*0.75 ? 1f
    			 : p.x < world.world_width*0.25 ? -1f
    			 : ((rand.nextInt()&1) == 1? 1f : -1f);
    
    // Speed is a whole number from 10 to 19 divided by 5, giving 2 to 3.8 units per frame, with
    // the sign setting the direction.
    step = rand.nextInt(10)+10;
    step /= 5f;
    step *= sign;
   }
   
   /**
    * True while any part of the cloud lies within the world's width.
    */
   public boolean in_sky()
   {
    return p.x + width > 0 && p.x < world.world_width;
   }
   
   public void shift()
   {
    if( !in_sky() )
     return;
    
    p.x += step;
   }
   
   public void draw()
   {
    batch.draw(t, p.x, p.y);
   }
   
   public void dispose()
   {
    if( t != null )
     t.dispose();
   }
  };

  private Array<Cloud> clouds = new Array<Cloud>();
  
  public Clouds(int qty)
  {
   // With a height of 1200 and a factor of 1, y falls between 804 and 1199.
   int start_y = (int)(world.world_height*world.height_factor*0.67f);
   int end_y = (int)(world.world_height*world.height_factor);
   int end_x = (int)(world.world_width*world.width_factor);
   for( int i=0; i<qty; i++ )
   {
    Vector2 p = new Vector2(rand.nextInt(end_x), rand.nextInt(end_y-start_y) + start_y);
    clouds.add(new Cloud(p));
   }
  }
  
  public boolean clean_sky()
  {
   for( Cloud c : clouds )
    if( c.in_sky() )
     return false;
   return true;
  }
  
  public void pre_calc()
  {
   for( Cloud c : clouds )
    c.shift();
  }
  
  public void draw()
  {
   for( Cloud c : clouds )
    c.draw();
  }
  
  public void dispose()
  {
   for( Cloud c : clouds )
    c.dispose();
  }
 };
 private Clouds clouds;
 
 /**
  * Slots 0 to 479 continue the line off the left side of the screen. From slot 480 there is one
  * point per unit of x along the polyline, and after that the line continues to the right.
  * Everything has to fit in 2880 slots.
  */
 public class TrackLines
 {
  Vector2[] track = new Vector2[2880];
  
  private Vector2[] data_set;

  TrackLines()
  {
   // Holds x,y pairs separated by "/", in a 1920 by 1200 space with y pointing down.
   String tr = "0,1193/33,1180/73,1166/111,1151/153,1137/194,1122/234,1109/274,1096/316,1083/355,1070/395,1057/437,1046/476,1034/516,1021/559,1009/600,998/641,988/682,977/724,967/764,957/807,948/849,939/889,930/932,922/974,914/1015,907/1057,902/1099,894/1142,887/1183,881/1226,877/1268,872/1311,869/1353,865/1396,862/1438,860/1482,857/1523,857/1565,857/1609,858/1651,859/1692,862/1735,864/1778,868/1821,874/1862,880/1904,888/1920,892/";
   
   String[] strs = tr.split("/");
   data_set = new Vector2[strs.length];
   for( int i=0; i<data_set.length; i++ )
   {
    String[] xy = strs[i].split(",");
    float x = Integer.parseInt( xy[0].trim());
    float y = Integer.parseInt(xy[1].trim() );
    // Flips y to point up. For example, 1000 becomes 200, and the world factors are applied
    // afterwards.
    y = 1200-y;
    x *= world.width_factor;
    y *= world.height_factor;
    data_set[i] = new Vector2(x,y);
   }

   // one track point per pixel between the control points, starting at slot 480
   int index = 480;
   float alpha = 0.0f;
   for( int i=0; i<data_set.length-1; i++ )
   {
    Vector2 p1 = data_set[i];
    Vector2 p2 = data_set[i+1]; 
    float dx = p2.x - p1.x;
    float dy = p2.y - p1.y;
    // Each segment adds (int)dx − 1 points in between plus its endpoint. For example, a segment
    // from x 0 to 40 with dy −12 gives 39 points stepping y by −0.3, then the end point.
    int num_tics = (int)dx-1;
    float delta = dy/dx;
    if( i == 0 )
    {
     track[index++] = p1;
     // Keeps the first segment's slope with its sign flipped, so the left extension continues the
     // same line toward negative x.
     alpha = -delta;
    }
    for( int j=0; j<num_tics; j++ )
    {
     float _x = p1.x + j + 1;
     float _y = p1.y + (j+1)*delta;
     track[index++] = new Vector2(_x, _y);
    }
    track[index++] = new Vector2(p2);
   }
   
   Vector2 p1 = new Vector2(track[480]);
   Vector2 p2 = new Vector2(data_set[data_set.length-1]);
   Vector2 p2_ = data_set[data_set.length-2];
   // The slope of the last segment, used for the extension to the right, which starts at x 1920.
   float alpha_ = (p2.y-p2_.y)/(p2.x-p2_.x);
   
   // extend the track off screen on both sides
   int num_tics = 480;
   for( int i=num_tics-1, j=1; i>=0 ; i--,++j )
    track[i] = new Vector2( -j , p1.y + alpha * j);
   Vector2 last = track[index-1];
   for( int i=1; i<num_tics ; i++ )
    track[index++] = new Vector2( i + 1920 - 1 , last.y + i*alpha_);
  }
  
  /**
   * Indices past the end read the last point. Negative indices are not clamped.
   */
  public Vector2 get(int index)
  {
   if( index >= track.length )
    index = track.length-1;
   return track[index];
  }
  
  public void dispose()
  {
   track = null;
   data_set = null;
  }
 };

 private SimpleTimer finish_timer;

 /**
  * Idle animations for the waiting items: balloons and candies sway, and boys hop in place. init
  * rebuilds the list for the current stage from active_objects, so it must run after that list is
  * refilled.
  */
 private class small_movement
 {
  private Array<baloon_small_moving> baloons_objects = new Array<baloon_small_moving>();
  private Array<baloon_small_moving> candies_objects = new Array<baloon_small_moving>();

  private Array<boy_jumping> boys_objects = new Array<boy_jumping>();
  
  public small_movement()
  {
  }
  
  public void init()
  {
   if( state == states.BALOONS )
   {
    baloons_objects.clear();
    for( u_object u : active_objects )
     baloons_objects.add(new baloon_small_moving(u));
   }
   else if( state == states.BOYS )
   {
    boys_objects.clear();
    for( u_object obj : active_objects )
     boys_objects.add(new boy_jumping(obj));
   }
   else if( state == states.CANDIES )
   {
    candies_objects.clear();
    for( u_object u : active_objects )
     candies_objects.add(new baloon_small_moving(u));
   }
  }
  
  public void pre_calc()
  {
   switch(state)
   {
    case states.BOYS:
     for( boy_jumping bj : boys_objects )
      bj.pre_calc();
     break;
    case states.BALOONS:
     for( baloon_small_moving bm : baloons_objects )
      bm.pre_calc();
     break;
    case states.CANDIES:
     for( baloon_small_moving bm : candies_objects )
      bm.pre_calc();
     break;
   }
  }
  
  public void dispose()
  {
   baloons_objects.clear();
   boys_objects.clear();
   candies_objects.clear();
  }
 };
 
 private Sound new_object;
 private Sound pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
 private Sound correctSound;
 
 private Array<Integer> indexes = new Array<Integer>();
 
 private u_object touched_object = null; 
 /**
  * Once an item is grabbed, later calls keep dragging that same item wherever the point is. The
  * pick sound plays once per grab. On reaching the matching cabin the item starts docking and null
  * is returned; otherwise the dragged rect is returned.
  */
 public Rectangle touched(Vector3 touchPoint)
 {
  if( rolling_obj != null )
   return null;
  // An item that has started docking is no longer touchable, so calls return null until
  // reset_catched clears it.
  if( touched_object != null && !touched_object.touchable )
   return null;
 
  boolean is_first_time = false;
  if( touched_object == null )
  {
   for( u_object u_o : active_objects ) 
    if( u_o.touchable && u_o.rect.contains(touchPoint.x, touchPoint.y) )
    {
     is_first_time = true;
     touched_object = u_o;
     touched_object.catched = true;
     break;
    }
  }
  if( touched_object != null )
  {
   if( !flag_pick )
   {
    pick_object.play();
    flag_pick = true;
   }
   if( finger.running )
    finger.stop();
   // peer_timer is created when the state reaches BOYS_START_POSITION_JUMPING, before any item
   // becomes active, so it exists whenever an item has been grabbed.
   peer_timer.reset();
   touched_object.implement_touch(is_first_time, touchPoint);
   touched_object.update_overlap_rect();
   if( departure(touched_object) )
   {
	correctSound.play();
	return null;
   }  
   return touched_object.rect;
  }
  return null;
 }
 
 /**
  * Called on release. An item that is not docking is sent back to its slot, and the next grab
  * plays the pick sound again.
  */
 public void reset_catched()
 {
  flag_pick = false;
  
  if( touched_object != null )
  {
   touched_object.catched = false;
   if( !touched_object.departure )
    touched_object.go_back();
   touched_object = null;
  }
 }
 
 /**
  * An empty list counts as completed.
  */
 public boolean active_completed()
 {
  for( u_object u_o : active_objects )
   if( !u_o.departure )
    return false;
  return true;
 }

 /**
  * The item must overlap a cabin that has the same key. Its destination is taken from the cabin's
  * position getBezierSteps frames ahead, so the flight ends where the cabin will be. For example,
  * a boy 100 wide, with the cabin predicted at (900, 500) and 120 wide, lands at x 900 + 60 − 15 =
  * 945 and y 610 − d_y.
  */
 private boolean departure(u_object obj)
 {
  for( u_object u_o : koleso.wheel_cabins )
    if( obj.overlap_rect.overlaps(u_o.overlap_rect)
    	&& u_o.pair_key == obj.pair_key  )
     {
      obj.touchable = false;
      obj.catched = false;
      obj.departure = true;
      Vector2 v = koleso.predict_position(obj.pair_key, obj.getBezierSteps());
      if( v == null ) v = new Vector2(u_o.rect.x, u_o.rect.y); 
  	  switch( state )
  	  {
       case states.BOYS:
        obj.dest_point.x = v.x + u_o.rect.width/2 - obj.rect.width*.15f;
  	    obj.dest_point.y = v.y + boy_in_cabin_y;
  	    obj.setIntervalScaling(0.8f);
  	    break;
       case states.BALOONS:
        obj.dest_point.x = v.x + u_o.rect.width*0.8f - obj.rect.width/2;
  	    obj.dest_point.y = v.y + u_o.rect.height*0.4f;
        break;
       case states.CANDIES:
        obj.dest_point.x = v.x + u_o.rect.width*0.2f - obj.rect.width*.45f;
        obj.dest_point.y = v.y + u_o.rect.height*0.4f;
        break;
      }
      obj.dest_point.y -= obj.d_y;
      obj.start_rolling(createBezierDataSet(obj));
      // parent and rolling_obj tell pre_calc which cabin's docked list receives the item when it
      // lands.
      obj.parent = u_o;
      rolling_obj = obj;
      return true;
     }
  return false;
 }
 
 /**
  * Frees the textures, sounds and lists owned by the scene. The two music tracks passed to the
  * constructor are only paused, and correctSound is left alone, since the caller owns them.
  */
 public void dispose()
 {
  for( u_object u_o : boys )
   u_o.dispose();
  for( u_object u_o : baloons )
   u_o.dispose();
  for( u_object u_o : candies )
   u_o.dispose();
  
  if( koleso != null )
   koleso.dispose();
  if( bus != null )
   bus.dispose();
  if( clouds != null )
   clouds.dispose();
  if( sun != null )
   sun.dispose();
  
  koleso = null;
  bus = null;
  clouds = null;
  sun = null;
  
  if( new_object != null )
   new_object.dispose();
  if( pick_object != null )
   pick_object.dispose();

  if( end_o_level != null )
   end_o_level.dispose();

  if( finger != null )
   finger.dispose();
  
  new_object = null;
  pick_object = null;
  end_o_level = null;
  finger = null;
  
  s_m.dispose();
  
  boys.clear();
  baloons.clear();
  candies.clear();
  objects_set.clear();
  active_objects.clear();
  s_m = null;
  boys = null;
  baloons = null;
  candies = null;
  objects_set = null;
  active_objects = null;
  
  if( driving != null )
   driving.pause();
  if( bus_stop != null )
   bus_stop.pause();
  
  try{
  for( u_object u_o : dragged_objects )
   if( u_o != null )
	u_o.dispose();
  dragged_objects.clear();
  dragged_objects = null;
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  
  try
  {
  for( u_object u_o : active_objects )
   if( u_o != null )
	u_o.dispose();
  active_objects.clear();
  active_objects = null;
  }
  catch(Exception ex)
  {
   ex.printStackTrace();
  }
  
  track_line.dispose();
  track_line = null;
 }

 /**
  * Sways the item's rotation around 0 by up to 5 to 9 degrees, and holds still while it is caught
  * or docking. For example, with a limit of 6 and a step of 0.15, the swing reverses after 40
  * frames.
  */
 private class baloon_small_moving
 {
  private float current_angle = 0;
  private float start_angle = 0;
  private u_object uobj;
  private float max_angle_change;
  private float step;
  public baloon_small_moving(u_object uobj)
  {
   this.uobj = uobj;
   max_angle_change = (rand.nextInt(5)+5);
   step = rand.nextInt(4)+8f;
   step /= 60f;
  }
  
  public void pre_calc()
  {
   if( uobj.catched )
    return;
   if( uobj.departure )
    return;
  
   current_angle += step;
   if( current_angle >= start_angle + max_angle_change ||
   	   current_angle <= start_angle - max_angle_change )
    step *=-1;
   uobj.sprite.setRotation(current_angle);
  }
 };
 
 /**
  * Alternates two Bezier hops, 50 left and back, each rising 100 over 15 to 24 steps. After 2 to 4
  * hops the boy rests for 2 to 5 seconds. A random coin flip picks which hop comes first.
  */
 private class boy_jumping
 {
  private BezierDocking[] arr = new BezierDocking[2];
  private int using = 0;
  private int jumps = 0;
  private u_object uobj;
  private int count_jumping;
  private SimpleTimer dead_time;
  public boy_jumping(u_object uobj)
  {
   this.uobj = uobj;
   int steps = rand.nextInt(10)+15;
   Vector2 p0 = new Vector2(this.uobj.rect.x, this.uobj.rect.y);
   Vector2 p1 = new Vector2(p0.x-50, this.uobj.rect.y);
   Vector2 b = new Vector2((p0.x+p1.x)/2, this.uobj.rect.y+100);
   arr[0] = new BezierDocking(new Vector2[] { p0,p0,b,p1,p1 }, steps);
   arr[1] = new BezierDocking(new Vector2[] { p1,p1,b,p0,p0 }, steps);
   count_jumping = rand.nextInt(3)+2;
   dead_time = new SimpleTimer();
   if( (rand.nextInt(100)&1) == 1 )
    using = 1;
  }
  
  public void pre_calc()
  {
  // When a rest ends, the hop count is cleared and a new random limit is picked before hopping
  // resumes.
  if( dead_time.started )
  {
   if( !dead_time.ticked() )
	return;
   jumps = 0;
   count_jumping = rand.nextInt(3)+2;
   dead_time.started = false;
  }
  if( uobj.catched )
   return;
  if( uobj.departure )
   return;
  Vector2 v = arr[using].get_next();
  // A null result means the current hop has finished. The curves are swapped and the next one
  // reset, and after count_jumping hops the rest timer starts.
  if( v == null )
  {
   using ^=1;
   arr[using].reset();
   if( ++jumps<count_jumping )
   	return;
   dead_time.interval = (rand.nextInt(4)+2)*1000;
   dead_time.reset();
  }
  else
  {
   uobj.moveTo(v.x, v.y);
  }
  }
 };
 
}
