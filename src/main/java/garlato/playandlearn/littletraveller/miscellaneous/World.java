/*
 * Holds world size, two scale factors and an initiated flag, all public fields set by callers.
 * initiated starts false.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

public class World 
{
	public float world_width;
	public float world_height;
	
	public float height_factor;
	public float width_factor;

	public boolean initiated = false;
	
	public World()
	{
		
	}
	
	public World(float w, float h)
	{
		world_height = h;
		world_width = w;
	}
}
