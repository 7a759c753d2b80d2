/*
 * Spawns FinishPairMasks from one image at a fixed start point, up to five. Each uses the default
 * tenth-of-width step. A new one is added once the newest has passed x = twice its width.
 */
package garlato.playandlearn.littletraveller.miscellaneous.MasksProcessor;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

public class MasksAnimator {

	Array<FinishPairMasks> arr = new Array<FinishPairMasks>();	
	SpriteBatch batch;

	String path;
	float start_x,start_y;
	
	public MasksAnimator (SpriteBatch b, String p, float x, float y)
	{
		this.batch = b;
		this.path = p;
		this.start_x = x;
		this.start_y = y;
		
		create_new_item();		
	}
	
	private void create_new_item ()
	{
		this.arr.add(new FinishPairMasks(batch, this.path,this.start_x, this.start_y));
	}
	
	public void draw()
	{
		for (FinishPairMasks tmp : this.arr)
		{
			tmp.draw();
		}
		
		FinishPairMasks last_one = this.arr.get(this.arr.size - 1);
		
		// Example: width 100, start_x 0 and step 10 add the next item after 21 draws, when x
		// reaches 210. The test uses absolute x, not distance from start_x.
		if (this.arr.size < 5 && last_one.get_x() > last_one.getWidth()*2)
		{
			create_new_item();
		}
	}
	
	public void dispose()
	{
		for (FinishPairMasks tmp : this.arr)
		{
			tmp.dispose();
		}
		
		this.arr.clear();
		this.arr = null;				
	}
}
