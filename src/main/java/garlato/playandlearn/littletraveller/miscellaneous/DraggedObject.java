/*
 * Moves a textured sprite whose position lives in rect, either placed directly or stepped along a
 * path that a BezierDocking yields one point at a time. Set texture, bezier_steps and the rotation
 * and scaling options before calling one of the init variants, because those compute the per-step
 * rotation and scale from them. After init, a start_rolling call builds the path, and then
 * rolling_bezier or rolling_bezier_special is called once per frame until it returns false.
 * reset_bezier zeroes the shared step counter before another run, and go_back returns to the point
 * that init recorded.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class DraggedObject extends BaseObject
{
	
	/**
	 * Number of steps per run. It is the divisor for dr and incr_factor, so it must be nonzero
	 * whenever rotation or scaling is on.
	 */
	protected int bezier_steps;
	protected float dr;	
	protected float end_angle;
	protected Vector2[] data_set;
	public Sprite sprite;	
	public Texture texture;
	public Vector2 init_point=new Vector2();	
	public Vector2 dest_point=new Vector2();
	public boolean touchable=true;
	public boolean catched=false;
	public boolean departure=false;
		
	/**
	 * Each start_rolling disposes the previous path before making a new one, so at most one path
	 * is live. step counts the points used and is set back to zero only by reset_bezier.
	 */
	protected BezierDocking rolling=null;
	protected int step=0;
		
	public boolean use_rotation=false;
	public boolean use_scaling=false;
		
	private float init_scaling=1.0f;
	private float end_scale=1.0f;
	protected float scale_factor=1.0f;
	private float incr_factor=1.0f;
			
	public DraggedObject(final int _id) 
	{		
		super(_id);
	}
	
	public void init()
	{
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		setOverlapRect();
		sprite=new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		if(use_rotation){			
			// This is the rotation per step, so the sprite turns by end_angle (clockwise, the
			// rolling methods negate it) after bezier_steps steps. For example, 90 over 30 steps
			// gives 3 per step. bezier_steps must be set and nonzero before init.
			dr=end_angle/bezier_steps;			
			sprite.setOrigin(sprite.getWidth()/2.0f, sprite.getHeight()/2.0f);
		}
		if(use_scaling){			
			// With scale_factor 2 and bezier_steps 10, incr_factor is 0.1, so rolling_bezier
			// scales by 1/(1+0.1*step): 1 at step 0 and 0.5 at step 10.
			incr_factor=(scale_factor-1.0f)/bezier_steps;
		}
		setInitPoint();		
	}
	
	/**
	 * Unlike init, this sizes rect from the sprite before setOverlapRect, so the overlap area
	 * follows the texture size.
	 */
	public void init_2()
	{
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sprite=new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		rect.width=sprite.getWidth();
		rect.height=sprite.getHeight();
		if(use_rotation){			
			dr=end_angle/bezier_steps;			
			sprite.setOrigin(sprite.getWidth()/2.0f, sprite.getHeight()/2.0f);
		}
		if(use_scaling){			
			incr_factor=(scale_factor-1.0f)/bezier_steps;
		}
		setOverlapRect();
		setInitPoint();		
	}
	
	/**
	 * Places rect at v and sizes it to the texture before the overlap rectangle and init_point are
	 * taken, so go_back later returns to v.
	 */
	public void init(final Vector2 v)
	{
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		rect.x=v.x;
		rect.y=v.y;
		rect.width=texture.getWidth();
		rect.height=texture.getHeight();
		setOverlapRect();
		sprite=new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		if(use_rotation){
			dr=end_angle/bezier_steps;			
			sprite.setOrigin(sprite.getWidth()/2.0f, sprite.getHeight()/2.0f);
		}
		if(use_scaling){			
			incr_factor=(scale_factor-1.0f)/bezier_steps;
		}
		setInitPoint();		
	}
	
	public int getBezierSteps(){
		return bezier_steps;
	}
	
	public void reset_bezier(){
		step=0;
		if(rolling!=null){
			rolling.dispose();
			rolling=null;
		}
	}	
	
	/**
	 * Needs the sprite from an init call. Scaling runs linearly from the current x scale to
	 * _end_scale: for example, 1 to 0.5 over 10 steps gives -0.05 per step and 0.8 at step 4.
	 */
	public void setIntervalScaling(float _end_scale){
		end_scale=_end_scale;
		init_scaling=sprite.getScaleX();
		incr_factor=(end_scale-init_scaling)/bezier_steps;
	}
	
	public float getEndScale(){
		return end_scale;
	}
	
	public void setInitPoint(){
		init_point.x=rect.x;
		init_point.y=rect.y;
	}
	
	/**
	 * Copies the rect position to the sprite on every frame, because moveTo and dragging change
	 * only rect. While sprite is null, the raw texture is drawn unscaled.
	 */
	public void draw(SpriteBatch sb){
		if(sprite!=null){
			sprite.setPosition(rect.x, rect.y);
			sprite.draw(sb);
		}
		else {
			if(texture!=null){				
				sb.draw(texture, rect.x, rect.y);
			}
		}
	}
	
	public void start_rolling(final Vector2[] _data_set){
		//initialize the system
		if(rolling!=null){			
			rolling.dispose();
			rolling=null;
		}		
		rolling=new BezierDocking(_data_set, bezier_steps);
	}
	
	public void start_rolling(){
		//initialize the system
		if(rolling!=null){			
			rolling.dispose();
			rolling=null;
		}				
		rolling=new BezierDocking(data_set, bezier_steps);
	}	
	
	public void start_rolling(final Vector2[] _data_set, final int _bezier_steps){
		//initialize the system
		if(rolling!=null){			
			rolling.dispose();
			rolling=null;
		}		
		rolling=new BezierDocking(_data_set, _bezier_steps);
	}
	
	public void start_rolling(final Vector2 _p, final Vector2 _q, final int _b_steps){
		//initialize the system
		if(rolling!=null){			
			rolling.dispose();
			rolling=null;
		}		
		rolling=new BezierDocking(_p, _q, _b_steps);
	}
	
	public void start_rolling(final Vector2 _p1, final Vector2 _p2){
		//initialize the system
		if(rolling!=null){			
			rolling.dispose();
			rolling=null;
		}		
		rolling=new BezierDocking(_p1, _p2, bezier_steps);
	}	
	
	/**
	 * rolling must be set by start_rolling first. A null point ends the run and snaps the rotation
	 * to its final angle. Rotation and scale use step before it is incremented.
	 */
	public boolean rolling_bezier(){
		Vector2 val=rolling.get_next();
		if(val==null){
			rolling.dispose();
			if(use_rotation){
				sprite.setRotation(-end_angle);			
			}
			return false;
		}
		if(use_rotation){
			final float a=-dr*step;
			sprite.setRotation(a);
		}
		if(use_scaling){
			final float loc_scale=1.0f/(1.0f+incr_factor*step);
			sprite.setScale(loc_scale);
		}
		step++;
		moveTo(val.x, val.y);
		return true;
	}	
	
	/**
	 * Same stepping as rolling_bezier, but it returns false when there is no path. It drops the
	 * finished path, so later calls also return false, and it scales linearly from init_scaling as
	 * set by setIntervalScaling.
	 */
	public boolean rolling_bezier_special(){
		if(rolling==null){
			return false;
		}
		Vector2 val=rolling.get_next();		
		if(val==null){
			rolling.dispose();
			rolling=null;
			if(use_rotation){
				sprite.setRotation(-end_angle);			
			}
			return false;
		}
		if(use_rotation){
			final float a=-dr*step;			
			sprite.setRotation(a);
		}
		if(use_scaling){
			final float loc_scale=init_scaling+incr_factor*step;
			sprite.setScale(loc_scale);
		}
		step++;		
		moveTo(val.x, val.y);
		return true;
	}
	
	public void setScale(float val){	
		sprite.setScale(val);
	}
	
	public void moveTo(final float _x, final float _y){
		rect.x=_x;
		rect.y=_y;
	}
	
	public void	go_back(){
		rect.x=init_point.x;
		rect.y=init_point.y;
	}	
	
	public void go_dest(){
		rect.x=dest_point.x;
		rect.y=dest_point.y;
	}
	
	public void setDestinationPoint(final Vector2 p){
		dest_point.x=p.x;
		dest_point.y=p.y;
	}
	
	public void dispose(){
		if(texture!=null){
			texture.dispose();
		}
		texture=null;		
	}	
	
}
