/*
 * A millisecond timer: ticked reports true once interval ms have passed since the last start or
 * reset, and stays true until reset. The default interval is 1000 ms, and ticked ignores started.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.utils.TimeUtils;

public class SimpleTimer 
{

	/**
	 * This is zero until start runs, so a timer from the no-argument constructor ticks at once.
	 */
	private long start_time;
	public long interval;
	public boolean started;
	
	public SimpleTimer()
	{
		started = false;
		interval = 1000; 
	}
	
	public SimpleTimer (long sleep_interval)
	{
		interval = 1000;
		start(sleep_interval);
	}
	
	public void start()
	{
		start_time = TimeUtils.millis();
		started = true;
	}
	
	public void start(long sleep_interval)
	{
		interval = sleep_interval;
		start_time = TimeUtils.millis();
		started = true;		
	}
	
	public void reset()
	{
		start_time = TimeUtils.millis();
		started = true;		
	}
	
	public boolean ticked()
	{
		long cur_time = TimeUtils.millis();		
		if (cur_time - start_time >= interval)
			return true;
		else
			return false;		
	}
}
