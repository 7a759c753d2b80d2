/*
 * Pairs a Texture with a Sprite, plus a Rectangle holding size and position, and draws the sprite
 * on a shared batch. Constructors load from a path (directly at scale 1, otherwise via
 * ComObject.stretch), wrap a given texture whole, or cut the region named by a rectangle. recreate
 * and recreate_mipmap swap in a new texture but keep the previous one until the next swap or
 * dispose. setPosition and shiftY move rect and, where asked, the sprite.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;

public class SimpleBase
{

	public String path = "";
	
	public Rectangle rect = new Rectangle();

	public String name;

	public Sprite sprite;

	protected Texture texture;
	
	private SpriteBatch batch;
	
	public float using_scale;
	
	/**
	 * Holds the texture replaced by the last recreate call, one swap longer, before it is
	 * released.
	 */
	private Texture old_texture = null; 
	
	public SimpleBase(SpriteBatch batch, String path, float scale, String name)
	{
		this.batch = batch;
		this.name = name;
		
		this.path = path;
		this.using_scale = scale;
		
		// This is an exact float comparison: any scale other than exactly 1, such as 0.999, goes
		// through stretch without the linear filter set here.
		if (scale == 1)
		{
			this.texture = new Texture(this.path);
			this.texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}	
		else
			this.texture = ComObject.stretch(this.path, scale);
			
		sprite = new Sprite(new TextureRegion(this.texture, 0, 0, this.texture.getWidth(), this.texture.getHeight()));
		
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
	}

	public Texture getTexture()
	{
		return this.texture;
	}
	
	public void recreate (String path, float scale)
	{
		// The texture being replaced is kept in old_texture, which dispose releases. The one kept
		// before it is released here.
		if (this.old_texture != null)
			this.old_texture.dispose();
		this.old_texture = this.texture;
		
		this.using_scale = scale;
		
		this.texture = ComObject.stretch(path , scale);
		sprite = new Sprite(new TextureRegion(this.texture, 0, 0, this.texture.getWidth(), this.texture.getHeight()));			
		
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
	}
	
	public void recreate_mipmap (String path, float scale)
	{
		if (this.old_texture != null)
			this.old_texture.dispose();
		this.old_texture = this.texture;
		
		this.using_scale = scale;

		// The result's rect locates the image inside the returned texture. The size comes from
		// that rect, not from the texture size.
		TextureRectangle tr = ComObject.mipmap(path, scale);		
		this.texture = tr.texture;	
		rect.width = tr.rect.width;
		rect.height = tr.rect.height;
		sprite = new Sprite(new TextureRegion(this.texture, (int) tr.rect.x, (int) tr.rect.y, (int) tr.rect.width, (int) tr.rect.height));
	}
	
	public SimpleBase(SpriteBatch batch, Texture texture, String name)
	{
		this.batch = batch;
		this.name = name;
		this.texture = texture;
		
		sprite = new Sprite(new TextureRegion(this.texture, 0, 0, this.texture.getWidth(), this.texture.getHeight()));
		
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
	}
	
	/**
	 * rt is used both as the region inside t and as the initial rect, so rect.x and rect.y start
	 * as texture coordinates. The sprite keeps its default position until setPosition.
	 */
	public SimpleBase(SpriteBatch b, Texture t, String n,  Rectangle rt)
	{
		batch = b;
		name = n;
		
		rect.width = rt.width;
		rect.height = rt.height;
		rect.x = rt.x;
		rect.y = rt.y;
		
		texture = t;
		sprite = new Sprite(new TextureRegion(this.texture, (int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height));				
	}

	/**
	 * sprite stays null here, so draw, setPosition and the one-argument shiftY must not be called
	 * on such an object.
	 */
	public SimpleBase(SpriteBatch b, Texture t, String n,  Rectangle rt, boolean no_sprite)
	{
		batch = b;
		name = n;
		
		rect.width = rt.width;
		rect.height = rt.height;
		rect.x = rt.x;
		rect.y = rt.y;
		
		texture = t;
	}
	
	public SimpleBase(SpriteBatch b, Texture t, String n,  Rectangle rt, float scale)
	{
		batch = b;
		name = n;
		
		rect.width = rt.width;
		rect.height = rt.height;
		rect.x = rt.x;
		rect.y = rt.y;
		
		texture = t;
		sprite = new Sprite(new TextureRegion(this.texture, (int) rect.x, (int) rect.y, (int) rect.width, (int) rect.height));				
		// The scale is applied to the sprite only; rect keeps the unscaled size.
		sprite.setScale(scale);		
	}

			
	public void setPosition(float x, float y)
	{
		rect.x = x;
		rect.y = y;
		sprite.setPosition(x, y);
	}
	
	public void shiftY (float diff)
	{
		rect.y += diff;
		
		sprite.setPosition(rect.x, rect.y);
	}
	
	public void shiftY (float diff, boolean apply_sprite)
	{
		rect.y += diff;

		// When false, only rect moves and the sprite stays where it was drawn until a later
		// positioning call.
		if (apply_sprite == true)
			sprite.setPosition(rect.x, rect.y);
	}
		
	public void draw()
	{
		sprite.draw(batch);		
	}
		
	/**
	 * The texture is disposed whichever constructor supplied it, so a texture passed in becomes
	 * owned by this object.
	 */
	public void dispose()
	{
		if (texture != null)
			texture.dispose();

		
		if (old_texture != null)
			old_texture.dispose();

		texture = null;		
		old_texture = null;
	}
}
