/*
 * Wraps one picture as a sprite with a hit rectangle that swings back and forth by a small random
 * angle and grows while it is pressed. Of the three constructors, the first pads a pixmap onto a
 * square mipmapped texture, the second uses a texture passed in, and the third loads one from a
 * file. Each frame a caller runs pre_calc to move the rotation and scale, then draws with
 * draw_rotate, draw or draw1. The draw methods without rotation put the texture or disable_texture
 * at rect's corner. reset clears the press state, and dispose frees both textures.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;

import java.util.Random;

public class ImageObject{
	public String name = "";
	public Texture texture = null;
	public Texture disable_texture = null;
	public Sprite sprite = null;
	public Rectangle rect = null;
	private SpriteBatch batch = null;
	private float current_angle = 0f;
	private float start_angle = 0f;
	/**
	 * Half-width of the rotation swing in degrees, picked per object from 4 to 6.
	 */
	private float max_angle_change;
	public boolean press_flag = false; 
	/**
	 * Degrees added to current_angle on each pre_calc call: ±0.1 or ±0.2. The sign flips at each
	 * end of the swing.
	 */
	private float step; 
	/**
	 * Counts pre_calc or draw calls made while press_flag is set. It drives the scale and is
	 * cleared only by reset.
	 */
	private int cycles = 0;
	private boolean active = true;
	/**
	 * Set by pre_calc(int) near its limit to stop further scale changes until reset.
	 */
	private boolean frouzen = false;
	private boolean let_dispose = true;
	public boolean PURCHASE = false;
	
	/**
	 * The texture built here comes from a copy of the pixmap. The caller keeps the given pixmap.
	 * disable_image must not be null, because setFilter is called on it.
	 */
	public ImageObject(SpriteBatch b, String item_name, Pixmap pixmap, Texture disable_image, float pos_x, float pos_y) {
		batch = b;
		name = item_name;

		// the image is centred on a square canvas of 512 or 1024 pixels so that mipmaps can be built
		Pixmap pixmap1;
		// Example: a 300×200 pixmap has a largest side of 300, below 512, so it goes on a 512×512
		// canvas. A 600×400 pixmap goes on a 1024×1024 canvas.
		if(Math.max(pixmap.getWidth(), pixmap.getHeight()) < 512) {
			pixmap1 = new Pixmap(512, 512, pixmap.getFormat());
		}else {
			pixmap1 = new Pixmap(1024, 1024, pixmap.getFormat());
		}
		pixmap1.setColor(Color.CLEAR);
		pixmap1.fill();
		
		// Example: for 300×200 on 512, x = 106 and y = 156, which centres the picture.
		int x = (int) ((pixmap1.getWidth() - pixmap.getWidth()) / 2f);
		int y = (int) ((pixmap1.getHeight() - pixmap.getHeight()) / 2f);

		pixmap1.drawPixmap(pixmap, x, y, 0, 0, pixmap.getWidth(), pixmap.getHeight());
		texture = new Texture(pixmap1, true);
		texture.setFilter(TextureFilter.MipMapLinearLinear, TextureFilter.Linear);
		pixmap1.dispose();
		
		rect = new Rectangle();
		rect.x = pos_x;
		rect.y = pos_y;
		// rect keeps the picture's own size, not the padded canvas size.
		rect.width = pixmap.getWidth();
		rect.height = pixmap.getHeight();
		
		Random rng = new Random(); 
		// The random swing width and step make objects wobble out of step with each other.
		max_angle_change = 4 + rng.nextInt(3);
		current_angle = 0f;
		start_angle = 0f;
		step = (1 + rng.nextInt(2))/10f;
		// About half the time the swing starts in the negative direction.
		if((rng.nextInt(100) & 1) == 1) step *= -1f;
		// The region cuts out only the centred picture, so the clear padding is not part of the
		// sprite.
		sprite = new Sprite(new TextureRegion(texture, x, y, pixmap.getWidth(), pixmap.getHeight()));
		// A centred origin makes rotation and scaling pivot around the middle of the picture.
		sprite.setOrigin(sprite.getWidth()/2f, sprite.getHeight()/2f);
		sprite.setPosition(rect.x, rect.y);
		
		disable_texture = disable_image;
		disable_texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		
	}


	public ImageObject(SpriteBatch b, String item_name, Texture item_texture, Texture disable_image, float pos_x, float pos_y) {
		batch = b;
		name = item_name;
		
		texture = item_texture;
		
		if(name.contains("restore") || name.contains("unlock"))
			PURCHASE = true;
		
		// Names containing "Latin" are moved left by 117.5 and down by 47.5, half of 235 by 95,
		// before rect is built.
		if(name.contains("Latin")) {
			pos_x -= 235f/2f;
			pos_y -= 95f/2f;
		}
		
		rect = new Rectangle();
		rect.x = pos_x;
		rect.y = pos_y;
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
		
		Random rng = new Random(); 
		max_angle_change = 4 + rng.nextInt(3);
		current_angle = 0f;
		start_angle = 0f;
		step = (1 + rng.nextInt(2))/10f;
		if((rng.nextInt(100) & 1) == 1) step *= -1f;
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		sprite.setOrigin(sprite.getWidth()/2f, sprite.getHeight()/2f);
		sprite.setPosition(rect.x, rect.y);
		let_dispose = false;
		
		disable_texture = disable_image;
		disable_texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		
		
	}

	/**
	 * Loads the texture from a file. disable_texture is not set on this path.
	 */
	public ImageObject(SpriteBatch b, String item_name, String filename, float pos_x, float pos_y) {
		init(b, item_name, filename, pos_x, pos_y);
	}

	
	private void init(SpriteBatch b, String item_name, String filename, float pos_x, float pos_y) {
		batch = b;
		name = item_name;
		texture = new Texture(filename);
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

		rect = new Rectangle();
		rect.x = pos_x;
		rect.y = pos_y;
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
		
		Random rng = new Random(); 
		max_angle_change = 4 + rng.nextInt(3);
		current_angle = 0f;
		start_angle = 0f;
		step = (1 + rng.nextInt(2))/10f;
		if((rng.nextInt(100) & 1) == 1) step *= -1f;
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		sprite.setOrigin(sprite.getWidth()/2f, sprite.getHeight()/2f);
		sprite.setPosition(rect.x, rect.y);

	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void draw_disable() {
		batch.draw(disable_texture, rect.x, rect.y);
	}
	
	public int draw() {
		if(press_flag) {
			cycles ++;
			// Scale grows by 0.02 per call and reaches the 1.2 cap at cycles = 10.
			float scale = Math.min(1.2f, 1f + cycles/50f);
			sprite.setScale(scale);
			sprite.draw(batch);
		}else {
			batch.draw(disable_texture, rect.x, rect.y);
		}
		
		return cycles;
	}
	
	public int draw1(boolean disable) {
		if(press_flag) {
			cycles ++;
			float scale = Math.min(1.2f, 1f + cycles/50f);
			sprite.setScale(scale);
			sprite.draw(batch);
		}else {
			if(disable) {
				batch.draw(disable_texture, rect.x, rect.y);
			}else {
				// Draws the plain texture without the sprite's rotation or scale.
				if(active)
					batch.draw(texture, rect.x, rect.y);
				else
					batch.draw(disable_texture, rect.x, rect.y);
			}
		}
		
		return cycles;
	}

	
	
	public void reset() {
		press_flag = false;
		cycles = 0;
		frouzen = false;
		sprite.setScale(1f);
	}
	
	//return true if cycles > limit;
	public boolean pre_calc(int limit) {
		// The angle moves by step and turns back once it reaches or passes start_angle ±
		// max_angle_change. With step 0.2 and a width of 5, it swings within about ±5 degrees.
		current_angle = current_angle + step;
		if(current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change) {
			step *= -1f;
		}
		sprite.setRotation(current_angle);
		if(press_flag) {
			
			cycles ++;
			
			// Example with limit 5: scale goes 1.02, 1.04, 1.06, then cycles 4 leaves delta 1 and
			// freezes the scale at 1.06. The method first returns true on the sixth pressed call.
			int delta = limit - cycles;
			
			if(delta < 2)
				frouzen = true;
			if(!frouzen) {
				float scale = Math.min(1.2f, 1f + cycles/50f);
				sprite.setScale(scale);
			}
			
		}
		
		return cycles > limit;
		
	}

	
	public int pre_calc() {
		
		current_angle = current_angle + step;
		if(current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change) {
			step *= -1f;
		}
		sprite.setRotation(current_angle);
		if(press_flag) {
			
			cycles ++;
			
			float scale = Math.min(1.2f, 1f + cycles/50f);
			sprite.setScale(scale);
		}
		
		return cycles;
		
	}
	
	public void draw_rotate() {
		if(!active) {
			batch.draw(disable_texture, rect.x, rect.y);
			return;
		}
		sprite.draw(batch);
		
	}
	
	/**
	 * Each texture is freed in its own try, so a failure on the first still lets the second be
	 * freed.
	 */
	public void dispose() {
		
		try {
			if(texture != null) {
				texture.dispose();
			}
		}catch(Exception e) {
			
		}
		try {
			if(disable_texture != null)
				disable_texture.dispose();
		}catch(Exception e) {
			
		}
		
		texture = null;
		disable_texture = null;
		rect = null;
		
	}
	

}
