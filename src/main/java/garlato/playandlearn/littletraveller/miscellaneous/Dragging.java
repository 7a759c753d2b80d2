/*
 * Turns a press and a release into a displacement: a press records the touch point, and a release
 * measures how far the touch moved from it.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class Dragging {
	
	private Vector2 init_touch_pos; 
	private Rectangle rect;
	private Vector2 init_pos;
	
	public Dragging(final Rectangle _rect, final float init_x, final float init_y)
	{
		init_pos = new Vector2(init_x, init_y);
		rect = _rect;	
	}
	
	public Dragging(final float init_x, final float init_y)
	{
		init_pos = new Vector2(init_x, init_y);
	}
	
	/**
	 * A press must come before any release, or init_touch_pos is null. The release puts rect at
	 * init_pos plus the offset: init_pos (100,50), press (10,10) and release (30,5) give (120,45).
	 * This path needs the constructor that takes a rectangle.
	 */
	public void touch_result(boolean touched, Vector3 touched_point)
	{
		if(touched)
		{
			init_touch_pos = new Vector2(touched_point.x, touched_point.y);
		}
		else
		{			
			final float dx = touched_point.x - init_touch_pos.x;
			final float dy = touched_point.y - init_touch_pos.y;
			rect.x = init_pos.x + dx;
			rect.y = init_pos.y + dy;
		}
	}
	
	public Vector2 touchResult(boolean touched, Vector3 touched_point)
	{
		if(touched)
		{
			init_touch_pos = new Vector2(touched_point.x, touched_point.y);
			return null;
		}
		else
		{			
			final float dx = touched_point.x - init_touch_pos.x;
			final float dy = touched_point.y - init_touch_pos.y;
			return new Vector2(dx, dy);
		}		
	}
}
