/*
 * Runs an end-of-level show: music plays, a delay timer runs, then a faster timer adds flashes one
 * at a time until max are present, after which finished stops all drawing and ticking. Nothing
 * advances unless ticker is called each frame, and draw shows nothing until the delay has passed
 * and st exists.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

public class End_Of_Level
{
	protected Flash flash;
	protected SimpleTimer st;
	protected SimpleTimer delay;
	private SpriteBatch batch;
	private World world;
	protected Music end_of_level;
	private int max=16;	
	public boolean finished=false;
	
	public End_Of_Level(SpriteBatch _batch, World _world)
	{
		batch = _batch;
		world = _world;
		end_of_level = Gdx.audio.newMusic(Gdx.files.internal("end_of_level_success.mp3"));
		flash=new Flash(batch, world);		
		delay=new SimpleTimer(2000); 
		end_of_level.play();
	}
	
	/**
	 * Loads the music and the flash but starts neither the delay nor playback, so nothing happens
	 * until a subclass sets delay.
	 */
	public End_Of_Level(SpriteBatch _batch, World _world, boolean auto)
	{
		batch = _batch;
		world = _world;
		end_of_level = Gdx.audio.newMusic(Gdx.files.internal("end_of_level_success.mp3"));
		flash=new Flash(batch, world);		
		flash.setCamera();
	}
	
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
	
	public void ticker()
	{
		if(finished)
		{
			return;
		}
		if(st!=null)
		{
			if(st.ticked()){
				// Each tick of st adds one flash until flash.size() reaches max, which is 16 here.
				if(flash.size()<max){				
					flash.activate();
					st.reset();
					return;
				}
				else {
					finished=true;
					return;
				}
			}
			else {			
				flash.ticker();
			}
		}
		
		if(delay!=null)
		{
			if(delay.ticked())
			{
				if(st==null){
					st=new SimpleTimer(250);
				}
				delay=null;
			}
		}
	}
	
	public void dispose()
	{
		if(delay!=null){
			delay=null;
		}
		if(st!=null){
			st=null;
		}
		if(flash!=null){
			flash.dispose();
		}
		flash=null;		
		if(end_of_level!=null){
			end_of_level.dispose();
		}
		end_of_level=null;
	}
}
