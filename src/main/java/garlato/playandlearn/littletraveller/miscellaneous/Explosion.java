/*
 * Animates a particle burst. ignition scatters every particle to a random point inside a
 * rectangle, plays a sound and enters the exploding state. Each draw then moves every active
 * particle by its velocity and draws it until it leaves the world bounds. finished reports when
 * all particles have left and drops back to the neutral state. Particles share one sprite per
 * texture, which is repositioned before each draw.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class Explosion 
{
	private Random rand;
	private Array<particle> particles;
	private Array<Texture> textures;
	private Array<Sprite> sprites;
	private SpriteBatch batch;
	private World world;
	/**
	 * Counts particles that have left the world. Starting it at the particle count makes finished
	 * true before any ignition.
	 */
	public int inactive=0;
	public int state;
	
	private class states
	{
		public static final int NEUTRAL=0;
		public static final int START_EXPLOSION=1;
	}
	
	protected Sound boom;
	
	private class particle
	{	
		protected Sprite sprite;
		protected float x, y;
		protected float vx, vy;
		private float min_velocity, max_velocity;
		protected boolean active=true;
		private Explosion parent;
		private float medium_velocity = (float)(20*Math.sqrt(2) );
		
		public particle(Explosion _parent, final Sprite _sprite, float _x, float _y)
		{
			parent=_parent;
			min_velocity=0.8f*medium_velocity;
			max_velocity=1.2f*medium_velocity;
			x=_x;
			y=_y;
			sprite=_sprite;
			randomizeVelocity();
		}
		
		/**
		 * Picks a speed from 22 to 32 (0.8 and 1.2 times about 28.28, truncated), a horizontal
		 * part below it, and a vertical part that keeps that speed: speed 25 with vx 7 gives vy
		 * 24. Each sign then flips when a random draw is odd.
		 */
		private void randomizeVelocity()
		{			
			final int l = (int)min_velocity;
			final int h = (int)max_velocity;
			final int randomized = rand.nextInt(h-l) + l;
			vx = rand.nextInt(randomized);
			vy = (float)Math.sqrt(randomized*randomized - vx*vx);
			if((rand.nextInt(100) & 1)==1)
			{
				vx = -1f * vx;
			}		
			if((rand.nextInt(77) & 1)==1)
			{
				vy = -1f * vy;				
			}
		}

		public void draw()
		{			
			if(!active)
			{
				return;
			}
			x+=vx;
			y+=vy;			
			// Movement happens in draw, so the speed is per draw call. A particle that leaves is
			// counted only once, because inactive particles return early.
			if(x>world.world_width || x<0 || y>world.world_height || y<0)
			{
				active=false;
				parent.inactive++;
				return;
			}
			sprite.setPosition(x, y);			
			sprite.draw(batch);			
		}		
	}
	
	public Explosion(SpriteBatch _batch, World _world, Array<String> textures_path, int size)
	{
		rand = new Random();
		particles = new Array<particle>();
		textures = new Array<Texture>();
		sprites = new Array<Sprite>();
		batch = _batch;
		world = _world;
		for(String str : textures_path)
		{
			Texture t = new Texture(str);
			textures.add(t);
			sprites.add(new Sprite(new TextureRegion(t, 0, 0, t.getWidth(), t.getHeight())));
		}
		for(int i=0;i<size;i++)
		{
			particles.add(new particle(this, sprites.get(rand.nextInt(textures.size)), 0f, 0f));
		}
		inactive=particles.size;
		state=states.NEUTRAL;
		boom=Gdx.audio.newSound(Gdx.files.internal("boom2.mp3"));
	}
	
	public boolean explosion_process(){
		return state==states.START_EXPLOSION;
	}
	
	public void ignition(final Rectangle r){		
		inactive=0;
		// Velocities keep their constructor values; only positions and active flags are renewed.
		for(particle p : particles)
		{
			// The bounds (int)r.width and (int)r.height must be positive, or nextInt throws.
			p.x=rand.nextInt((int)r.width)+r.x;
			p.y=rand.nextInt((int)r.height)+r.y;
			p.active=true;
		}
		state=states.START_EXPLOSION;
		boom.play();
	}
	
	/**
	 * After reset, finished returns false while particles exist, because draw does nothing in the
	 * neutral state and nothing raises inactive until the next ignition.
	 */
	public void reset(){
		state=states.NEUTRAL;
		inactive=0;
	}
	
	public boolean finished(){
		boolean loc=false;
		loc = inactive == particles.size;
		if(loc && state==states.START_EXPLOSION){
			state=states.NEUTRAL;
		}
		return loc;		
	}
	
	public void draw()
	{
		if(state==states.START_EXPLOSION){
			for(particle p : particles)
			{
				p.draw();
			}
		}
	}
	
	public void dispose()
	{
		for(Texture t : textures){
			t.dispose();
		}		
		textures.clear();
		sprites.clear();
		particles.clear();
		textures = null;
		sprites = null;
		particles = null;		
		boom.dispose();
	}
}
