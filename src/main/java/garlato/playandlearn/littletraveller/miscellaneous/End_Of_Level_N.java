/*
 * Defers the end-of-level show: it is built with the quiet base constructor, and activate starts
 * the delay and the music, after which the inherited ticker drives the flashes.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class End_Of_Level_N extends End_Of_Level {
	public boolean activated=false;
	
	public End_Of_Level_N(SpriteBatch _batch, World _world){
		super(_batch, _world, true);
	}
	
	public void activate(){
		activated=true;
		delay=new SimpleTimer(2000); 
		end_of_level.play();
	}
	
	@Override
	public void draw()
	{
		if(finished)
		{
			return;
		}
		if(st==null)
		{
			return;
		}
		flash.draw();
	}	
}
