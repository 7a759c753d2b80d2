/*
 * Runs a cocktail glass for a drag-and-drop game: ingredient sprites are dragged into the glass,
 * each fruit cross-fades the liquid to its own colour, and the lime, umbrella and chili attach at
 * fixed spots. The glass can be dragged or flown along a Bezier path while it shrinks. The
 * constructor builds the glass, liquid, shadow and bubbles, then result_randomly or getFruits
 * fills the fruit list. activate_next shows one ingredient at a time, Dragable.go_dest places it
 * and moves it to used, and pre_calc and draw run each frame. The counter departured_number,
 * compared with total_number, starts completed_timer once every ingredient has arrived.
 */
package garlato.playandlearn.littletraveller.LatinSet;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTrack;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Stakan 
{
	/**
	 * Offset of the liquid inside the glass at scale 1; set_Positions multiplies it by curr_scale.
	 */
	private Vector2 liquid_position=new Vector2();
	/**
	 * Glass fade-in alpha; at 0.01 per frame it reaches 1 after about 100 frames, and only then do
	 * the bubbles start.
	 */
	private float curr_transp=0;
	private float incr_transp=0.01f;
	private Random rand=new Random();

	/**
	 * Ingredients not yet placed; after filling, the last two are the lime and then the umbrella.
	 */
	private Array<Dragable> fruits=new Array<Dragable>();
	public Array<String> names=new Array<String>();
	public Dragable active=null;
	/**
	 * -1 until activate_next runs; while it is -1, removeActive does nothing.
	 */
	private int active_index=-1;
	/**
	 * Fraction of a sprite's size used for the hit rectangles of the glass and of each Dragable.
	 */
	private float overlap_factor=0.4f;

	private Array<Dragable> used=new Array<Dragable>();
	public boolean filled_flag=false;
	private float init_liquid_alpha=0.4f;
	private float end_liquid_alpha=0.9f;
	public boolean departure=false;
	public boolean catched=false;
	/**
	 * Rest position of the glass; go_back returns here and pre_calc moves it to the landing spot
	 * when a Bezier flight ends.
	 */
	private Vector2 init_point=new Vector2();
	public Rectangle overlap_rect=new Rectangle();
	
	/**
	 * Drops from 1 toward end_scale by incr_scale on each Bezier step; every offset in
	 * set_Positions is multiplied by it.
	 */
	public float curr_scale=1.0f;
	public float end_scale=0.5f;

	/**
	 * Reference art size; offsets such as 77/468 or 341/468 are fractions of it, and float
	 * division keeps them fractional.
	 */
	private float stakan_width=384;
	private float stakan_height=468;
	private BezierDocking bd;
	private float incr_scale;
	public Vector2 dest_point;
	private String last_fruit;
	public Vector2 wrong_dest_point;
	/**
	 * Ingredients that have reached the glass; completion starts when it equals total_number.
	 */
	private int departured_number=0;

	private boolean draw_shadow=true;				

	SpriteBatch batch;			
	private World world;   
	private Sound new_object;
	private float stakan_scale;

	public SimpleBase glass;
	public SimpleBase liquid;
	public SimpleBase glass_shadow;
	private Dragable chili_obj;
	
	private Bubbles bubbles;
	private Dragging drag; 
	private Liquids liquids;
	private float incr_alpha;
	private Dragable lime_object;
	private Dragable umbrella_object;
	private SimpleTimer completed_timer;
	private int total_number;

	/**
	 * With get_fruits_randomly false, getFruits must be called before positioning or drawing,
	 * because it creates liquids, umbrella_object and lime_object.
	 */
	public Stakan(SpriteBatch batch,float scale,boolean get_fruits_randomly,World world,Sound new_object)
	{
		stakan_scale=scale;
		this.batch=batch;

		this.world=world;
		this.new_object=new_object;

		TextureRectangle glass_tr=ComObject.mipmap("latin/coctail/glass.png",scale);
		glass=new SimpleBase(this.batch,glass_tr.texture,"stakan",glass_tr.rect);

		TextureRectangle liquid_tr=ComObject.mipmap("latin/coctail/glass_liquid.png",scale);
		liquid=new SimpleBase(this.batch,liquid_tr.texture,"liquid",liquid_tr.rect);
		glass_shadow=new SimpleBase(this.batch,"russia/shadow_doll.png",scale,"shadow");

		// Centres the liquid horizontally and lifts it by 77/468 of the glass height; for a
		// 468-high glass that is 77 units.
		liquid_position.x=(glass.rect.width-liquid.rect.width)/2;
		liquid_position.y=(77/stakan_height)*glass.rect.height;

		bubbles=new Bubbles();
		
		incr_alpha=(1.0f * (end_liquid_alpha - init_liquid_alpha) / (total_number - 2));
		liquid.sprite.setAlpha(init_liquid_alpha);

		if(get_fruits_randomly)  result_randomly(); 

		// glass.rect is already scaled, so dividing by scale keeps the hit area at 0.4 of the
		// unscaled glass; at scale 0.5 the factor is 0.8 of the scaled size.
		float scale_liquid=overlap_factor/scale;

		overlap_rect.width =scale_liquid*glass.rect.width;
		overlap_rect.height=scale_liquid*glass.rect.height;
	}

    /**
     * Shuffles the five fruit names by repeatedly drawing a random index and removing it, so each
     * name appears exactly once, then always appends the lime and the umbrella; total_number
     * becomes 7.
     */
    private void result_randomly()
	{	
		Array<String> a=new Array<String>();
		a.add("apple");a.add("grusha");a.add("kivi");a.add("lemon");a.add("chili");
		while(a.size>0)
		{
			int index=rand.nextInt(a.size);
			fruits.add(new Dragable(a.get(index),stakan_scale));
			names.add(a.get(index));
			a.removeIndex(index);
		}
	    
		// last_fruit is the final non-chili fruit: if chili was drawn last, the one before it is
		// used.
		last_fruit=fruits.get(fruits.size-1).name;
		if(last_fruit.equals("chili"))
		{
			last_fruit=fruits.get(fruits.size-2).name;
		}
		
    	fruits.add(new Dragable("lime",stakan_scale));
    	// The umbrella texture is loaded at 0.7 of the glass scale, the same factor the name-based
    	// Dragable constructor applies to an umbrella.
    	TextureRectangle umbrella=ComObject.mipmap("latin/coctail/umbrella.png",0.7f * stakan_scale);
    	fruits.add(new Dragable(umbrella.texture,"umbrella",umbrella.rect));

    	total_number=fruits.size;
		
		names.add("lime");
		names.add("umbrella");
		
		umbrella_object=fruits.get(fruits.size-1);
		lime_object=fruits.get(fruits.size-2);
		
		liquids=new Liquids();
	}

	/**
	 * The list must end with the lime and then the umbrella, and must hold at least three names,
	 * or four if chili is third from the end. This method does not fill names.
	 */
	public void getFruits(Array<String> fruit_names)
	{
		for(int i=0;i<fruit_names.size;i++)
		{
			String name=fruit_names.get(i);
			fruits.add(new Dragable(name,stakan_scale));
		}
		
		umbrella_object=fruits.get(fruits.size-1);
		lime_object=fruits.get(fruits.size-2);
		total_number=fruits.size;
		last_fruit=fruits.get(fruits.size-3).name;
		
		if(last_fruit.equals("chili"))
		{
			last_fruit=fruits.get(fruits.size-4).name;
		}

		liquids=new Liquids();
	}

	/**
	 * dest_point must be set before the call; true only when that point lies inside overlap_rect.
	 */
	protected boolean overlapped()
	{
		if(!overlap_rect.contains(dest_point.x, dest_point.y)) return false;
		return true;
	}

	/**
	 * Same test as overlapped, using wrong_dest_point.
	 */
	protected boolean wrong_overlapped()
	{
		if(overlap_rect.contains(wrong_dest_point.x,wrong_dest_point.y))
		{
			return true;
		}

		return false;
	}

	public void implement_touch(boolean down,Vector3 globalV)
	{		
		// The Dragging helper is created on the first touch and receives init_point's coordinates
		// as they are at that moment.
		if(drag==null)
		{
			drag=new Dragging(glass.rect,init_point.x,init_point.y);
		}

		drag.touch_result(down,globalV);
		glass.sprite.setPosition(glass.rect.x,glass.rect.y);
		// Keeps the hit rectangle centred horizontally on the glass and aligned with its bottom
		// edge.
		overlap_rect.x=glass.rect.x + (glass.rect.width - overlap_rect.width)/2;
		overlap_rect.y=glass.rect.y;

		// Moves the liquid and the garnishes after the glass so they stay attached while it is
		// dragged.
		set_Positions(glass.rect.x,glass.rect.y);
	}

	public void go_back()
	{
		set_Positions(init_point.x,init_point.y);
	}
	
	public void go_dest(Vector2 dest)
	{
		set_Positions(dest.x,dest.y);
		departure=true;
	}

	/**
	 * Places every child relative to the liquid, with offsets scaled by curr_scale; with origins
	 * at 0,0 the whole group shrinks toward its bottom-left corner. Needs liquids,
	 * umbrella_object, lime_object and chili_obj to be set; chili_obj is set only when the chili's
	 * go_dest runs.
	 */
	public void set_Positions(float x,float y)
	{
		glass.setPosition(x,y);

		liquid.setPosition(x + liquid_position.x * curr_scale,y + liquid_position.y * curr_scale);
		liquids.update_position_scale();
		
		// Umbrella sits left of the liquid by a quarter of its width and 80/468 of its height up.
		float umbrella_x=liquid.rect.x - 0.25f*(liquid.rect.width) * curr_scale;
		float umbrella_y=liquid.rect.y + liquid.rect.height*(80/stakan_height) * curr_scale;

		umbrella_object.setPosition(umbrella_x,umbrella_y);

		// Lime offset: with a 384-wide, 468-high liquid it lands 100 units left and 341 units up
		// from the liquid corner.
		float lime_x=liquid.rect.x + liquid.rect.width * (-100/stakan_width) * curr_scale;
		float lime_y=liquid.rect.y + liquid.rect.height * (341/stakan_height) * curr_scale;

		lime_object.sprite.setPosition(lime_x,lime_y);

		// Chili is centred at mid-width and at a quarter of the liquid's height, less half of its
		// own sprite size.
		float chili_x=liquid.rect.x + liquid.rect.width/2 * curr_scale - chili_obj.sprite.getWidth()/2;
		float chili_y=liquid.rect.y + liquid.rect.height/4 * curr_scale - chili_obj.sprite.getHeight()/2;
		chili_obj.setPosition(chili_x, chili_y);
	}

	/**
	 * False until the last ingredient has started completed_timer, and then until that timer
	 * reports ticked.
	 */
	public boolean completed()
	{
		if(completed_timer!=null && completed_timer.ticked()) return true;
		return false;
	}

	/**
	 * Starts a flight from the glass corner to dest. All five control points lie on one segment,
	 * so the path is straight.
	 */
	public void prepare_to_bezier(float dest_x,float dest_y,int steps)
	{
		Vector2 start=new Vector2(glass.rect.x,glass.rect.y);
		Vector2 dest=new Vector2(dest_x,dest_y);
		Vector2 center=new Vector2();
		center.x=(start.x + dest.x) / 2;
		center.y=(start.y + dest.y) / 2;
	
		bd=new BezierDocking
		(
			new Vector2[]{start,start,center,dest,dest},
			steps
		);

		// Per-step scale change that reaches end_scale after steps; for example (1 - 0.5) / 50 =
		// 0.01.
		incr_scale=(curr_scale - end_scale) / steps;

		 // Zero origins make setScale shrink toward the bottom-left corner, matching the
		 // corner-based offsets in set_Positions.
		 glass.sprite.setOrigin(0,0);
		liquid.sprite.setOrigin(0,0);
		lime_object.sprite.setOrigin(0,0);
		umbrella_object.sprite.setOrigin(0,0);
		// Stage 1 switches bubbles to the motion that scales with curr_scale.
		if(bubbles!=null) bubbles.stage=1;

		draw_shadow=false;
	}

	/**
	 * Also sets filled_flag once no fruits remain, which switches pre_calc and draw to the
	 * finished state.
	 */
	public int getSize()
	{
		int size=fruits.size;
        filled_flag=size==0;
        return size;
	}

	/**
	 * Moves the active ingredient from fruits to used, where pre_calc keeps animating it.
	 */
	public void removeActive()
	{
		if(active_index!=-1)
		{
			fruits.removeIndex(active_index);
			used.add(active);
		}
	}

	/**
	 * Disposes used ingredients except the garnishes, which stay drawn through umbrella_object,
	 * lime_object and chili_obj; used is emptied either way.
	 */
	public void clearUnnecessary()
	{
		for(Dragable drag:used)
		{
			if(!drag.umbrella && !drag.lime && !drag.chili)
			{
				drag.dispose();
			}
		}

		used.clear();
	}

	/**
	 * Shows fruit index centred on center_x with its middle at y 940, fully transparent;
	 * Dragable.pre_calc then fades it in.
	 */
	public void activate_next(int index,float center_x)
	{
		active_index=index;
		active=fruits.get(active_index);
		
		float x=center_x - active.rect.width/2;
		float y=940 - active.rect.height/2;
		
		active.set_Position(x,y);
		active.sprite.setAlpha(0.0f);
		active.active_curr_transp=0.0f;
	}

	public float get_centerX()
	{
		float centerx=glass.rect.x + glass.rect.width/2;
		return centerx;
	}

	/**
	 * Returns a new rectangle at 0.4 of the glass, centred on both axes; a 384x468 glass at 0,0
	 * gives 153.6x187.2 at 115.2,140.4.
	 */
	public Rectangle get_overlap_rect() 
	{
		Rectangle base=glass.rect;
		Rectangle res = new Rectangle();
		res.width=(base.width)*overlap_factor;
		res.height=(base.height)*overlap_factor;
		
		res.x=base.x + (base.width - res.width)/2;
		res.y=base.y + (base.height - res.height)/2;
		
		return res;
	}

	private void setTotalScale()
	{
		glass.sprite.setScale(curr_scale);
		liquid.sprite.setScale(curr_scale);
		umbrella_object.sprite.setScale(curr_scale);
		lime_object.sprite.setScale(curr_scale);
		// The chili keeps the 0.4 factor that go_dest gave it, relative to the glass scale.
		chili_obj.sprite.setScale(curr_scale * 0.4f);

		if(bubbles!=null) bubbles.Scaling();
	}

	public void pre_calc()
	{
		if(bd!=null)
		{
			// A null next point ends the flight: liquids stop copying the base scale and the
			// landing spot becomes the new rest position.
			Vector2 next=bd.get_next();
			if(next==null)
			{
				bd.dispose();
				bd=null;
				liquids.scaling=false;
				init_point.x=glass.rect.x;
				init_point.y=glass.rect.y;
			}
			else
			{
				// Scale is lowered before positioning so the new offsets already use it.
				curr_scale-=incr_scale;
				setTotalScale();
				set_Positions(next.x,next.y);
			}
		}

		//glass fades in first, bubbles start once it is fully visible
		if(curr_transp < 1)
		{
			curr_transp+=incr_transp;
			if(curr_transp > 1) curr_transp=1;

			glass.sprite.setAlpha(curr_transp);
			// The liquid follows the glass fade only up to init_liquid_alpha, 0.4, and then keeps
			// that alpha.
			if(curr_transp <= init_liquid_alpha)
			{
				liquid.sprite.setAlpha(curr_transp);
			}
		}
		else
		{
			if(bubbles!=null) bubbles.pre_calc();
		}

		if(active!=null) active.pre_calc();

		// Before the glass is full, every placed ingredient keeps animating; afterwards only the
		// chili rocks.
		if(!filled_flag)
		{
			for(Dragable drag:used)
			{
				drag.pre_calc();
			}
		}
		else
		{
			chili_obj.pre_calc();
		}
	}

	/**
	 * Spawns up to 20 bubbles, one per timer tick, that rise through the liquid and burst into a
	 * fan of clap sprites near the surface; stage 0 uses fixed speeds and stage 1 scales them with
	 * curr_scale.
	 */
	class Bubbles
	{
		private class Bubble extends SimpleBase
		{
				private float x_deviation=0;
				private float max_deviation=10;
				private Vector2 init = new Vector2();
				public Claps claps=new Claps(10,new Vector2());
				/**
				 * Height offset below the surface where a bubble bursts; it reads sparcle, so
				 * Bubbles must load that texture before any Bubble is built.
				 */
				private float hh=0.75f * sparcle.getHeight();
				private float sprite_width;
				private float local_scale;
				public Vector2 curr;

			private float dy;
			private float dx;
			
			public Bubble()
			{
				super(Stakan.this.batch,sparcle,"sparcle");
				sprite.setAlpha(0.7f);
				sprite.setOrigin(0,0);

				sprite_width=sprite.getWidth();
				// nextInt(5)+6 gives 6 to 10, so each bubble is drawn at 0.6 to 1.0 of the glass
				// scale.
				local_scale=((float)(rand.nextInt(5)+6)/10)*stakan_scale;
				sprite.setScale(	  curr_scale*local_scale);
				sprite.setOrigin(0,0);

				// Random x between left and the right edge minus the bubble width, relative to the
				// liquid; that range must be positive, because nextInt throws on a bound of zero
				// or less.
				int x_pos=(int) left + rand.nextInt((int)((right - sprite_width * curr_scale * local_scale) - left));
				// Starts 0 to 19 units below the liquid bottom, which staggers the bubbles; draw
				// hides them while y is negative.
				int y_pos=-1 * rand.nextInt(20);

				init.x=x_pos;
				init.y=y_pos;

				curr=new Vector2(init);

				// Rise speed (10..19)/5, that is 2 to 3.8, times the glass scale.
				dy=rand.nextInt(10)+10;
					dy/=5;
					dy*=stakan_scale;
					
				// Sideways drift of 0 to 0.4 with a random sign.
				dx=(float)rand.nextInt(5)/10;
				if(rand.nextBoolean())
				{
					dx=-1*dx;
				}
			}

			private void reset()
   			{
				int x_pos=(int) left + rand.nextInt((int)((right - sprite_width * curr_scale * local_scale) - left));
				int y_pos=-1 * rand.nextInt(20);

				init.x=x_pos;
				init.y=y_pos;

				curr.x=init.x;
				curr.y=init.y;
   			}

			/**
			 * Stage-0 step: the wobble reverses once its size reaches 10, and on reaching the
			 * surface the bubble bursts and respawns at the bottom.
			 */
			public void precalc()
			{
				curr.y+=dy;
				x_deviation+=dx;

				if(Math.abs(x_deviation) >= max_deviation)
				{
					dx*=-1;
				}

				curr.x = init.x + x_deviation;
				sprite.setPosition(curr.x + liquid.rect.x,curr.y + liquid.rect.y);

				if(curr.y >= liquid.rect.height - hh * local_scale * curr_scale)
				{
					claps.reset
					(
							curr.x + (sprite_width/2)* local_scale * curr_scale,
							liquid.rect.height
					);
					
					reset();
				}

				claps.pre_calc();
			}

			/**
			 * Stage-1 step: speed, wobble limit and surface height are all multiplied by
			 * curr_scale, and claps burst only left of 80% of the liquid width.
			 */
			public void pre_calc()
			{
				if(stakan_scale==1.0f) stakan_scale=1.0f;
				curr.y += dy * curr_scale;
				x_deviation += dx * curr_scale;

				if(Math.abs(x_deviation) >= max_deviation * curr_scale)
				{
					dx*=-1;
				}

				curr.x = init.x + x_deviation;
				sprite.setPosition(curr.x + liquid.rect.x,curr.y + liquid.rect.y);

				if(curr.y >= liquid.rect.height * curr_scale - hh * local_scale * curr_scale)
				{
					if(sprite.getX() < liquid.rect.x + liquid.rect.width*0.8 * curr_scale)
					{
						claps.reset
						(
								curr.x + (sprite_width/2)* local_scale * curr_scale,
								liquid.rect.height * curr_scale
						);
					}
					
					reset();
				}

				claps.pre_calc();
			}

			@Override
			public void draw()
			{
				// Hidden below the liquid bottom and beyond 80% of its width; claps still draw.
				if(curr.y >= 0)
				{
					if(sprite.getX() < liquid.rect.x + liquid.rect.width*0.8 * curr_scale)
					{
						super.draw();
					}
				}

				claps.draw();
			}

			@Override
			public void dispose()
			{
				super.dispose();
				claps.dispose();
			}

			/**
			 * Fan of number sprites on an arc from 30 degrees, spaced 120/number apart; for 10
			 * sprites that is 30, 42 and so on up to 138. The radius grows by incr_radius each
			 * frame for 51 frames, cnt 0 to 50.
			 */
			private class Claps
			{
				private Array<Sprite> claps=new Array<Sprite>();
				private float radius=0;
				
				public float incr_radius=0.9f*stakan_scale;
				
				private float start_angle=30;
				private float incr_angle;
				private int cnt=0;
				private int max_cnt=50;
				public Vector2 init_pos;
				private boolean started=false;

				public Claps(int number,Vector2 init_pos)
				{
					this.init_pos=new Vector2(init_pos);

					for(int i=0;i<number;i++)
					{
						 Sprite spr;
						 spr=new Sprite(new TextureRegion(clap,0,0,clap.getWidth(),clap.getHeight()));
						 spr.setOrigin(0,0);
						 claps.add(spr);
					}

					incr_angle=120f/number;
				}

				/**
				 * Pushing cnt past max_cnt makes both pre_calc and draw skip.
				 */
				public void stop()
				{
					radius=0;
					cnt=max_cnt+1;
					started=false;
				}

				/**
				 * Keeps the given vector itself rather than a copy, so later changes to it move
				 * the claps.
				 */
				public void reset(Vector2 init_pos)
				{
					this.init_pos=init_pos;
					radius=0;
					cnt=0;
					started=true;
				}

				/**
				 * Overwrites the stored position in place instead of replacing the vector.
				 */
				public void reset(float x,float y)
				{
					init_pos.x=x;
					init_pos.y=y;

					radius=0;
					cnt=0;
					started=true;
				}
				
				public void pre_calc()
				{
					if(!started) return;
					
					if(cnt>max_cnt)
					{
						started=false;
						return;
					}

					radius+=incr_radius;
					// Positions are kept relative to the liquid and converted each frame, so the
					// claps follow a moving glass.
					float origin_x=init_pos.x + liquid.rect.x;
					float origin_y=init_pos.y + liquid.rect.y;
					
					for(int i=0;i<claps.size;i++)
					{
						float angle=(float)Math.toRadians(start_angle + i * incr_angle);
						float x=radius * (float)Math.cos(angle);
						float y=radius * (float)Math.sin(angle);

						x+=origin_x;
						y+=origin_y;

						claps.get(i).setPosition(x,y);
					}

					cnt++;
				}

				
				public void draw()
				{
					if(cnt > max_cnt) return;
					if(!started) return;
					
					for(Sprite spr:claps)
					{
						spr.draw(batch);
					}
				}

				
				/**
				 * Drops only the sprite list; the shared clap texture is released by
				 * Bubbles.dispose.
				 */
				public void dispose()
				{
					claps.clear();
					claps=null;
				}

			}
		
		}
		
		private Texture sparcle=null;
		private Texture clap;
		private Array<Bubble> bubbles=new Array<Bubble>();
		public int stage=0;
		private SimpleTimer st;

		/**
		 * A margin of 0.185 on each side keeps spawn points within the middle 63% of the liquid.
		 */
		private float side_margin=0.185f ;
		
		public float left;
		public float right;
		public float clap_scale=stakan_scale * 0.15f;

		public Bubbles()
		{
			pos_synchro();
			sparcle=new Texture("latin/coctail/sparcle.png");
			sparcle.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

			clap=ComObject.stretch("latin/coctail/clap.png",clap_scale);
			
			st=new SimpleTimer(250);
		}

		public void pre_calc()
		{
			// During a flight the spawn range is recomputed to fit the shrinking liquid.
			if(bd!=null) pos_synchro();
			
			if(st!=null)
			{
				// After 20 bubbles the timer is dropped, and the existing bubbles recycle through
				// reset.
				if(bubbles.size<20)
				{
					if(st.ticked())
					{
						bubbles.add(new Bubble());
						st.reset();
					}
				}
				else
				{
					st=null;
				}
			}

			for(Bubble bubble:bubbles)
			{
				if(stage==0)
				{
					bubble.precalc();
				}
				else if(stage==1)
				{
					bubble.pre_calc();
				}
			}
		}

		public void draw()
		{
			for(Bubble bubble:bubbles)
			{
				bubble.draw();
			}
		}

		public void dispose()
		{
			if(sparcle!=null) sparcle.dispose();
			if(clap!=null) clap.dispose();
			
			sparcle=null;
			clap=null;
			
			for(Bubble bubble:bubbles)
			{
				bubble.dispose();
			}

			bubbles.clear();
			bubbles=null;

			st=null;
		}

		/**
		 * Called on each Bezier step; multiplying the offsets by 1 - incr_scale shrinks them along
		 * with the glass, for example by 0.99 per step when incr_scale is 0.01.
		 */
		public void Scaling()
		{
			float decreaser=(1-incr_scale);	
			for(Bubble bbl:bubbles)
			{
				bbl.sprite.setScale(curr_scale*bbl.local_scale);
				
				bbl.curr.x *= decreaser;
				bbl.curr.y *= decreaser;
				
				bbl.claps.init_pos.x *= decreaser;
				bbl.claps.init_pos.y *= decreaser;
				
				bbl.claps.incr_radius *= decreaser;
			}
		}

		private void pos_synchro()
		{
			left=liquid.rect.width*side_margin * curr_scale;
			right=liquid.rect.width*(1-side_margin) * curr_scale;
		}
	}
	
	/**
	 * One ingredient. The umbrella, lime and chili flags come from substrings of its name, and all
	 * other ingredients count as fruits that change the liquid colour.
	 */
	public class Dragable extends SimpleBase
	{
		public boolean touchable=true;
		private Dragging drag;
		private SimpleTrack simple_track;
		public boolean catched=false;
		public boolean departure=false;
		public Rectangle overlap_rect=new Rectangle();
		private Vector2 init_point=new Vector2();
		public boolean umbrella=false;
		public boolean lime=false;
		public boolean chili=false;
		public float active_curr_transp=0;

		private float curr_angle=0;
		private float incr_angle=0.2f;
		private float max_angle=30;

		private float incr_umbrella=0.01f;
		private boolean start_incr=false;
		/**
		 * When not held, the sprite sways within 5 to 9 degrees of start_angle, at (8..11)/60
		 * degrees per frame.
		 */
		private float max_angle_change=rand.nextInt(5) + 5;
		private float current_angle=0;
		private float start_angle=0;
		private float step=(rand.nextInt(4) + 8)/60.0f;

		/**
		 * Must be assigned before overlapped or wrong_overlapped is called.
		 */
		public Rectangle owner_overlap_rect;
		public Rectangle wrong_owner_overlap_rect;

		private float scale;
		private float curr_scale;
		private float incr_liquid_alpha;
		private float incr_factor;
		private int track_steps=20;
		private boolean smooth_umbrella=true;
		
		public Dragable(String name,float scale)
		{
			super(Stakan.this.batch,"latin/coctail/"+name+".png",(name.equals("umbrella")) ? scale*0.7f : scale,name);
			this.scale=scale;
			
			if(name.contains("umbrella"))
			{
				umbrella=true;
			}
			else if(name.contains("lime"))
			{
				lime=true;
			}
			else if(name.contains("chili"))
			{
				chili=true;
			}

			overlap_rect.width	=rect.width	* overlap_factor;
			overlap_rect.height	=rect.height * overlap_factor;

			// palish is 1 / (0.01 * 2) = 50, so incr_liquid_alpha is incr_alpha / 50.
			float palish=1.0f/(incr_transp * 2);
			incr_liquid_alpha=incr_alpha/palish;
		}
	
		public Dragable(Texture texture,String name,Rectangle rect)
		{
			super(Stakan.this.batch,texture,name,rect);
			this.scale=stakan_scale;

			if(name.contains("umbrella"))
			{
				umbrella=true;
			}
			else if(name.contains("lime"))
			{
				lime=true;
			}
			else if(name.contains("chili"))
			{
				chili=true;
			}

			overlap_rect.width	=rect.width	* overlap_factor;
			overlap_rect.height	=rect.height * overlap_factor;

			float palish=1.0f/(incr_transp * 2);
			incr_liquid_alpha=incr_alpha/palish;
			
		}

		protected boolean overlapped()
		{
			if(!overlap_rect.overlaps(owner_overlap_rect)) return false;
			
			return true;
		}

		protected boolean wrong_overlapped()
		{
			if(overlap_rect.overlaps(wrong_owner_overlap_rect))
			{
				return true;
			}

			return false;
		}

		
		/**
		 * Per-frame update: advances the umbrella's track, fades out or rocks after departure,
		 * otherwise fades in and sways.
		 */
		public void pre_calc()
		{
			if(simple_track!=null)
			{
				Vector2 next=simple_track.get_next();
				if(next==null)
				{
					// At the end of the track the umbrella returns to scale 1 and snaps to its
					// resting spot at 92/468 of the liquid height. In smooth mode it is counted
					// here rather than in go_dest, and this is where completion is checked.
					sprite.setScale(1.0f);
					
					setPosition
					(
							liquid.rect.x - 0.25f*(liquid.rect.width),
	 						liquid.rect.y + liquid.rect.height*(92/stakan_height)
					);
					
					simple_track.dispose();
					simple_track=null;

					departured_number++;
					if(departured_number==total_number)
					{
						completed_timer=new SimpleTimer(1000);
					}
				}
				else
				{	//do actual calculation
					// Scale rises by incr_factor on each step and reaches 1 after track_steps.
					curr_scale+=incr_factor;
					sprite.setScale(curr_scale);
					sprite.setPosition(next.x,next.y);
				}
			}
			
			if(departure)
			{
				if(!umbrella  &&  !lime  &&  !chili)
				{
					// The fruit fades by 0.02 per frame. The old liquid loses 0.01 per frame while
					// the new one gains 0.01 up to 0.4, so from 0 the swap takes 40 frames, after
					// which the candidate becomes the active liquid.
					if(this.active_curr_transp > 0 || liquids.ready)
					{
						active_curr_transp -= incr_transp*2;
						if(active_curr_transp < 0) active_curr_transp = 0;

						this.sprite.setAlpha(active_curr_transp);

						//cross-fade the current liquid into the new one
						if(liquids.ready)
						{
							SimpleBase inside=liquids.active;
							SimpleBase outside=liquids.candidate;

							float cur_alpha=inside.sprite.getColor().a - incr_transp;
							inside.sprite.setAlpha(cur_alpha <= 0 ? 0 : cur_alpha);
							float next_alpha=outside.sprite.getColor().a + incr_transp;
							outside.sprite.setAlpha(Math.min(0.4f,next_alpha));

							if(next_alpha >= 0.4f)
							{
								float prev_alpha=inside.sprite.getColor().a;
								
								liquids.active.sprite.setAlpha(0.0f);
								
								liquids.active=liquids.candidate;
								liquids.ready=false;
								liquids.candidate=null;
								
								if(liquids.active.sprite.getColor().a==0.87878f && prev_alpha==0.88f)
								{
									return;
								}
							}
						}
					}
				}

				// The chili rocks between -30 and 30 degrees at 0.2 degrees per frame.
				if(chili)
				{
					curr_angle+=incr_angle;
					
					if(Math.abs(curr_angle)>=max_angle)
					{
						incr_angle*=-1;
					}
					
					sprite.setRotation(curr_angle);
				}
			}
			else
			{
				// Fades in at 0.01 per frame, and the new-object sound plays on the frame the fade
				// passes 1.
				if(active_curr_transp < 1)
				{
					active_curr_transp += incr_transp;

					if(active_curr_transp > 1)
					{
						active_curr_transp=1;
						new_object.play();
					}

					sprite.setAlpha(active_curr_transp);
				}

				if(!catched)
				{
					current_angle+=step;
					
					if(current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change)
					{
						step*=-1;
					}

					sprite.setRotation(current_angle);
				}
			}

			if(this.start_incr)
			{
				float currentScale=sprite.getScaleX();
				currentScale+=incr_umbrella;
				
				if(currentScale >= 40.0f/28)
				{
					start_incr=false;

					String umbrella_path="latin/coctail/umbrella_intheglass.png";
					recreate_mipmap(umbrella_path,scale);
					
					this.setPosition
					(
						liquid.rect.x - 0.25f*(liquid.rect.width),
						 						liquid.rect.y + liquid.rect.height*(80/stakan_height)
					);
				}
				else
				{
					sprite.setScale(currentScale);
				}
			}
		}

		/**
		 * Records the position as init_point, the place go_back returns to.
		 */
		public void set_Position(float x,float y)
		{
			if(umbrella && stakan_scale==1.0f)
			{
				x=x;
			}
			
			init_point.x=x;
			init_point.y=y;

			setPosition(x, y);
		}

		public void go_back()
		{
			this.setPosition(init_point.x,init_point.y);
		}
		
		public void go_dest()
		{
			if(umbrella)
			{
				// Smooth mode swaps in the in-glass texture, then rescales it so the on-screen
				// width is unchanged, for example an old width of 100 and a new width of 200 give
				// 0.5. It then tracks to the resting spot over 20 steps while the scale climbs
				// back to 1.
				if(smooth_umbrella)
				{
					float old_width=sprite.getWidth();
					float init_x=sprite.getX();
					float init_y=sprite.getY();
					
					String umbrella_path="latin/coctail/umbrella_intheglass.png";
					recreate_mipmap(umbrella_path,scale);
					sprite.setOrigin(0,0);

					curr_scale=old_width/sprite.getWidth();
					sprite.setScale(curr_scale);
					sprite.setPosition(init_x,init_y);

					simple_track=new SimpleTrack(track_steps);
					
					float target_x=liquid.rect.x - 0.25f*(liquid.rect.width);
					float target_y=liquid.rect.y + liquid.rect.height*(92/stakan_height);
					
					simple_track.init
					(
				    	init_x,
				    	init_y,
				    	target_x,
				    	target_y
					);
					
					incr_factor=(1-curr_scale)/track_steps;
				}
				else
				{
					String umbrella_path="latin/coctail/umbrella_intheglass.png";
					recreate_mipmap(umbrella_path,scale);
					
					this.setPosition
					(
						liquid.rect.x - 0.25f*(liquid.rect.width),
						liquid.rect.y + liquid.rect.height*(92/stakan_height)
					);
				}
			}
			else
			{
				// The lime is placed at the unscaled offset, without curr_scale.
				if(lime)
				{
					float x=liquid.rect.x + liquid.rect.width * (-100/stakan_width);
					float y=liquid.rect.y + liquid.rect.height * (341/stakan_height);
					
					setPosition(x,y);
					sprite.setOrigin(0,0);
				}
				else if(chili)
				{
					// A centred origin makes the chili scale and rotate about its middle; storing
					// it in chili_obj lets the glass move it later.
					sprite.setOrigin(sprite.getWidth()/2,sprite.getHeight()/2);
					sprite.setScale(0.4f);
					
					float x=liquid.rect.x + liquid.rect.width/2 - sprite.getWidth()/2;
					float y=liquid.rect.y + liquid.rect.height/4 - sprite.getHeight()/2; 
					
					setPosition(x,y);
					
					chili_obj=this;
					
				}
				else
				{
					// A fruit is centred on the glass, and its colour becomes the liquid candidate
					// for the cross-fade.
					float centerX=glass.rect.x + glass.rect.width/2;
					float centerY=glass.rect.y + glass.rect.height/2;
					
					
					float result_x=centerX - rect.width/2;
					float result_y=centerY - rect.height/2;
					
					this.setPosition(result_x,result_y);

					liquids.setActive(name);
				}
			}

			if(chili)
			{
				sprite.setAlpha(0.5f);
			}
			else
			{
				sprite.setAlpha(1.0f);
			}
			
			// Assumes this object is the active one, since removeActive moves the active index
			// from fruits to used.
			departure=true;
			removeActive();
			
			// In smooth mode, ingredients other than the umbrella count here without a completion
			// check, so completion starts only when the umbrella's track ends.
			if(smooth_umbrella)
			{
				if(!umbrella)
				{
					departured_number++;
				}
			}
			else
			{
				departured_number++;
				if(departured_number==total_number)
				{
					completed_timer=new SimpleTimer(1000);
				}
			}
		}


		
		public void implement_touch(boolean down,Vector3 globalV)
		{
			if(drag==null)
			{
				this.drag=new Dragging(this.rect,init_point.x,init_point.y);
			}

			drag.touch_result(down,globalV);
			this.sprite.setPosition(rect.x,rect.y);

			// Keeps the 40% hit rectangle centred on the sprite while it is dragged.
			overlap_rect.x=rect.x + (rect.width - overlap_rect.width)/2;
			overlap_rect.y=rect.y + (rect.height - overlap_rect.height)/2;
		}
		
	}
	
	/**
	 * Holds the four coloured liquid layers. active starts as the base liquid, and a candidate
	 * fades in over it until it replaces active.
	 */
	private class Liquids
	{
		private Array<SimpleBase> arr=new Array<SimpleBase>();
		private SimpleBase apple,grusha,kivi,lemon;
		public SimpleBase active,candidate;
		/**
		 * The base liquid sprite; active layers copy its position and, while scaling is true, its
		 * scale.
		 */
		private Sprite base_sprite=liquid.sprite;
		public boolean ready=false;
		public boolean in_use=true;
		public boolean scaling=true;

		public Liquids()
		{
			apple=new SimpleBase(batch,"latin/coctail/liquids/apple_liquid.png",		stakan_scale,"apple");
			arr.add(apple);
			grusha=new SimpleBase(batch,"latin/coctail/liquids/grusha_liquid.png",		stakan_scale,"grusha");
			arr.add(grusha);
			kivi=new SimpleBase(batch,"latin/coctail/liquids/kivi_liquid.png",			stakan_scale,"kivi");
			arr.add(kivi);
			lemon=new SimpleBase(batch,"latin/coctail/liquids/lemon_liquid.png",		stakan_scale,"lemon");
			arr.add(lemon);

			active=liquid;
		}

		public void update_position_scale()
		{
			active.sprite.setPosition(base_sprite.getX(),base_sprite.getY());
			// Turned off when a flight ends, so the active layer keeps its last scale.
			if(scaling)
			{
				active.sprite.setScale(base_sprite.getScaleX());
			}
		}


		/**
		 * Matches by substring; a name matching no liquid leaves candidate null and ready false,
		 * so no cross-fade happens.
		 */
		public void setActive(String name)
		{
			SimpleBase toActive=null;
			if(name.contains("apple"))
			{
				toActive=apple;
			}
			else if(name.contains("grusha"))
			{
				toActive=grusha;
			}
			else if(name.contains("kivi"))
			{
				toActive=kivi;
			}
			else if(name.contains("lemon"))
			{
				toActive=lemon;
			}
			
			candidate=toActive;
			
			if(candidate!=null)
			{
				// The candidate starts transparent at the base liquid's position.
				candidate.setPosition(liquid.sprite.getX(),liquid.sprite.getY());
				candidate.sprite.setAlpha(0.0f);
				candidate.sprite.setOrigin(0,0);

				ready=true;
			}
		}

		/**
		 * Releases only the coloured layers; Stakan.dispose releases the base liquid.
		 */
		public void dispose()
		{
			for(SimpleBase simple:arr)
			{
				if(simple!=null)
				{
					simple.dispose();
				}
			}

			arr.clear();
			arr=null;
		}

		public void draw()
		{
			if(active!=null)
			{
				active.draw();
			}

			// The candidate is drawn over the active layer so the cross-fade shows.
			if(ready && candidate!=null)
			{
				candidate.draw();
			}
		}
	}

	/**
	 * Unlike set_Positions, this ignores curr_scale and also places the shadow, centred under the
	 * glass and lowered by 35% of the shadow's height.
	 */
	public void set_Position(float x, float y)
	{
		glass.setPosition(x,y);
		liquid.setPosition(liquid_position.x + x,liquid_position.y + y);
		float gl_x = x + (glass.rect.width/2 - glass_shadow.rect.width/2);
		float gl_y = y - glass_shadow.rect.height*0.35f;
		glass_shadow.setPosition(gl_x,gl_y);
	}
	
	/**
	 * Draws from back to front: placed garnishes, shadow, glass, bubbles, fruits still fading out,
	 * the active ingredient, and the liquid layer last, on top of them all.
	 */
	public void draw()
	{
		if(umbrella_object.departure) umbrella_object.draw();
		
		if(lime_object.departure) lime_object.draw();
		
		if(chili_obj!=null && chili_obj.departure) chili_obj.draw();

		if(draw_shadow)
		{
			 glass_shadow.draw();
		}

		glass.draw();


		if(bubbles!=null)
		{
			bubbles.draw();
		}


		if(!filled_flag)
		{
			for(Dragable drag:used)
			{
				if(drag.active_curr_transp > 0)
				{
					if(!drag.equals(umbrella_object) && !drag.equals(lime_object) && !drag.equals(chili_obj))
					{
						drag.draw();
					}
				}
			}
		}

		// The active ingredient is hidden during a flight and after it departs.
		if(bd==null && active!=null && !active.departure)
		{
			active.draw();
		}

		if(liquids.in_use)
		{
			liquids.draw();
		}
		else
		{
			liquid.draw();
		}
	}

	public void dispose()
	{
		if( glass!=null)  glass.dispose();
		glass=null;
		
		if( liquid!=null)  liquid.dispose();
		liquid=null;

		if( glass_shadow!=null)  glass_shadow.dispose();
		glass_shadow=null;

		if(bubbles!=null) bubbles.dispose();
		bubbles=null;

		
		// In the finished state, used is kept and only the umbrella and the lime are released here.
		if(!filled_flag)
		{
			for(Dragable used_obj:used) if(used_obj!=null) used_obj.dispose();
			used.clear();
			used=null;
		}
		else
		{
			umbrella_object.dispose();
			umbrella_object=null;
			lime_object.dispose();
			lime_object=null;
		}
		
		// Disposes the ingredients still waiting, then nulls the collections, so the object cannot
		// be used after this call.
		for(Dragable fruit:fruits) fruit.dispose();
		fruits.clear();
		fruits=null;
		
		if(bd!=null) bd.dispose();
		bd=null;
		
		// The chili is released here because clearUnnecessary keeps the garnishes.
		if(chili_obj!=null)
		{
			chili_obj.dispose();
			chili_obj=null;
		}

		if(liquids!=null) liquids.dispose();
		liquids=null;

		names.clear();
		names=null;

		liquid_position=null;
		overlap_rect=null;
		

		completed_timer=null;
	}

}
