/*
 * Animates rain from a fixed pool of 100 drop sprites that share one texture. Calling pre_calc
 * once per frame adds one active drop per call until the pool is full. Each active drop falls and
 * fades, then jumps back to its start height. After stop_rain, a timer removes drops one at a time
 * and then freezes the effect; draw renders only the active drops.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

public class Rain {
	private SpriteBatch batch;
	private Texture texture;
	private Sprite template_sprite;
	
	private SimpleTimer stop_rain_ticker; 
	
	private float world_width=1920,world_height=1200;
	private Random rand=new Random();
	private int drops_number=100;
	private drop[] drops_tank= new drop[drops_number];
	private int drops_active=0;
	private int seconds=10;
	private boolean stop=false;
	private boolean stop_flag=false;
	public Rain(SpriteBatch b) {
		this.batch=b;
		texture= new Texture("england/drop.png");
		template_sprite= new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
		for(int i=0;i<drops_number;++i) drops_tank[i]=new drop();
	}
	
	
	/**
	 * Only sets a request. Draining waits until more than 90 drops are active, so rain that is
	 * stopped early still builds up first.
	 */
	public void stop_rain(int secs) {
		stop_flag=true;
		seconds=secs;
	}
	
	public void pre_calc() {
		if(stop) return;
		
		
		if(stop_flag&&(drops_active>(drops_number-10))) {//if we are close to the end waiting for stop rain
		// The tick period is seconds*1000/drops_number in integer math, for example 10*1000/100 =
		// 100. Each tick removes one drop, so 100 ticks empty the pool.
		if(stop_rain_ticker==null)
				stop_rain_ticker= new SimpleTimer(seconds*1000/drops_number);
		}
		
        if(stop_rain_ticker!=null)
		if(stop_rain_ticker.ticked()) {
			// A tick that finds no drops left sets stop, after which pre_calc returns at once and
			// draw renders nothing.
			if(drops_active>0)
				--drops_active;
			else {
				drops_active=0;
				stop=true;
				return;
			}
			stop_rain_ticker.reset();
		}
		
        // Once draining has started, no new drops are added.
        if(stop_rain_ticker==null)
		if(drops_active<drops_number) ++drops_active;
		
		for(int i=0;i<drops_active;++i) drops_tank[i].pre_calc();
	}

	public void draw() {		
		for(int i=0;i<drops_active;++i) drops_tank[i].draw();
		
	}

	public void dispose() {
        if(texture!=null) texture.dispose();
    	drops_active=0;
    	for(int i=0;i<drops_tank.length;++i) {
    		drops_tank[i].sprite=null;
    		drops_tank[i]=null;
    	}
    	drops_tank=null;

	}
	
	private class drop {
		private float x,y,y0;
		/**
		 * The field initializer runs before the constructor body, so the value 10–19 is then
		 * divided by 4, giving a fall of 2.5–4.75 per frame.
		 */
		private float dy=(rand.nextInt(10)+10);
		public Sprite sprite;
		public drop() {
			// Drops are created in Rain's constructor after template_sprite is assigned; built any
			// earlier, this copy would fail.
			this.sprite= new Sprite(template_sprite);
			dy/=4;
			x=rand.nextInt((int)world_width);
			y0=y=world_height+rand.nextInt(100);
		}
		public void draw() {
			sprite.draw(batch);
		}

		private void pre_calc() {
			y-=dy;
			if(y<(world_height/2)) {y=y0;return;}
			// Alpha is y/600 − 1, clamped to 0–1. For example, y = 900 gives 0.5, any y of 1200 or
			// more stays fully opaque, and drops fade out as they near mid-screen.
			float shadow= (-1f)+(y/(world_height/2));
			do {
			if(shadow<0) {shadow=0;break;}
			if(shadow>1) {shadow=1;break;}
			} while(false);
			sprite.setAlpha(shadow);
			sprite.setPosition(x, y);

		}
	}
	
}
