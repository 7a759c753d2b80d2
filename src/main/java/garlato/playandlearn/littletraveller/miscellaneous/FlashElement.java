/*
 * Animates one spinning flash burst. While its SimpleTimer(370) has not ticked, the sprite grows
 * by incr_scale each tick; after that it fades by 0.05 per tick and switches itself off at zero.
 * The constructors differ in whether the burst runs and plays its sound at once, and start and
 * both reset methods rearm the timer and replay. The ticker variants run the same grow-then-fade
 * step while staying put, scrolling by y or following a point. An optional camera sprite, drawn
 * beneath the flash, takes the same transparency.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.Random;

public class FlashElement {
	private SpriteBatch batch;
	private Texture texture;
	private Sprite sprite;
	/**
	 * Each element loads its own Music instance, which dispose releases.
	 */
	private Music sound = Gdx.audio.newMusic(Gdx.files.internal("flashcamera.mp3"));
	private boolean st = false;
	private float incr_scale = 0.10f;
	private float incr_transparency = 0.05f;
	private float incr_angle = 1.0f;
	private float curr_angle = 0;
	private float curr_scale;
	private float curr_transparency;
	private boolean silence = false;
	private SimpleTimer sound_timer;
	private Random rand = new Random();
	private Vector2 point = new Vector2();
	/**
	 * True only when the texture was loaded here; a texture passed in is left to its owner.
	 */
	private boolean dispose_texture = false;
	private Sprite camera_sprite = null;

	/**
	 * FlashElement
	 * 
	 * @param _batch
	 *            SpriteBatch
	 * @param x
	 *            Starting location x
	 * @param y
	 *            Starting location y
	 */
	public FlashElement(SpriteBatch _batch, float x, float y, Texture _texture) {
		// This form stays idle and creates no sound_timer, so start() must run before reset() can
		// rearm it.
		batch = _batch;
		texture = _texture;
		if (texture == null) {
			texture = new Texture("flash_old.png");
			dispose_texture = true;
		}
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(),
				texture.getHeight()));
		// Half the sprite size is subtracted so (x, y) becomes the sprite's centre: a 128-pixel
		// texture at (400, 300) sits at (336, 236).
		float dx = x - (sprite.getWidth() / 2);
		float dy = y - (sprite.getHeight() / 2);
		point.x = dx;
		point.y = dy;
		curr_scale = 0.20f;
		// A centred origin makes scaling and rotation pivot around (x, y).
		sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);
		sprite.setScale(curr_scale);
		sprite.setPosition(dx, dy);
		curr_transparency = 1.0f;
		// Six of the twelve possible values are odd, so about half the elements spin the other
		// way.
		if ((rand.nextInt(12) & 1) == 1) {
			incr_angle = incr_angle * -1;
		}
	}

	/**
	 * FlashElement
	 * 
	 * @param _batch
	 *            SpriteBatch
	 * @param x
	 *            Starting location x
	 * @param y
	 *            Starting location y
	 * @param _texture
	 */
	public FlashElement(SpriteBatch _batch, float x, float y, Texture _texture, boolean _silence) {
		batch = _batch;
		texture = _texture;
		if (texture == null) {
			texture = new Texture("flash_old.png");
			dispose_texture = true;
		}
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(),
				texture.getHeight()));
		float dx = x - (sprite.getWidth() / 2);
		float dy = y - (sprite.getHeight() / 2);
		point.x = dx;
		point.y = dy;
		curr_scale = 0.20f;
		silence = _silence;
		sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);
		sprite.setScale(curr_scale);
		sprite.setPosition(dx, dy);
		curr_transparency = 1.0f;
		// Starts running at once and plays the sound unless silenced.
		st = true;
		if (!silence)
			sound.play();
		sound_timer = new SimpleTimer(370);
	}
	
	public FlashElement(SpriteBatch _batch, float x, float y, Texture _texture, boolean _silence, boolean init) {
		batch = _batch;
		texture = _texture;
		if (texture == null) {
			texture = new Texture("flash_old.png");
			dispose_texture = true;
		}
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(),
				texture.getHeight()));
		float dx = x - (sprite.getWidth() / 2);
		float dy = y - (sprite.getHeight() / 2);
		point.x = dx;
		point.y = dy;
		curr_scale = 0.20f;
		silence = _silence;
		sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);
		sprite.setScale(curr_scale);
		sprite.setPosition(dx, dy);
		curr_transparency = 1.0f;
		// init only decides whether the burst runs; the sound still plays unless silenced, and the
		// timer starts either way.
		st = init;
		if (!silence)
			sound.play();
		sound_timer = new SimpleTimer(370);
	}

	public void start() {
		st = true;
		sound_timer = new SimpleTimer(370);
		sound.play();
	}
	
	public void setCamera(Texture _texture) {
		camera_sprite = new Sprite(new TextureRegion(_texture,
				0, 0, _texture.getWidth(), _texture.getHeight()));
		camera_sprite.setOrigin(camera_sprite.getWidth()/2,
				camera_sprite.getHeight()/2);
		camera_sprite.setPosition(
				sprite.getX()+sprite.getWidth()/2 - camera_sprite.getWidth()/2,
				sprite.getY()+sprite.getHeight()/2 - camera_sprite.getHeight()/2);
	}

	public void setIncrScale(float incr_s) {
		incr_scale = incr_s;
	}

	public void reset() {
		curr_scale  = 0.20f;
		curr_transparency = 1.0f;
		sprite.setAlpha(curr_transparency);
		// Each reset reverses the spin direction, while curr_angle keeps its value.
		incr_angle = incr_angle * -1;
		st = true;
		if (!silence)
			sound.play();
		sound_timer.reset();
	}

	public void reset(float x, float y) {
		float dx = x - (sprite.getWidth() / 2);
		float dy = y - (sprite.getHeight() / 2);
		point.x = dx;
		point.y = dy;
		sprite.setPosition(dx, dy);
		curr_scale  = 0.20f;
		curr_transparency = 1.0f;
		sprite.setAlpha(curr_transparency);
		incr_angle = incr_angle * -1;
		st = true;
		if (!silence)
			sound.play();
		sound_timer.reset();
		if(camera_sprite!=null) {
			// The camera sprite is centred on (x, y) directly, since it is never scaled.
			camera_sprite.setPosition(x - camera_sprite.getWidth()/2, y - camera_sprite.getHeight()/2);
		}
	}

	public void ticker() {
		if (st) {
			curr_angle += incr_angle;
			sprite.setRotation(curr_angle);
			// Until the timer ticks, the scale grows, for example from 0.20 by 0.10 per tick.
			// After that, transparency drops by 0.05 per tick, reaching zero in 20 ticks, and st
			// turns off, which also stops drawing.
			if (!sound_timer.ticked()) {
				curr_scale += incr_scale;
				sprite.setScale(curr_scale);
			} else {
				curr_transparency -= incr_transparency;
				if (curr_transparency <= 0) {
					curr_transparency = 0;
					st = false;
				}
				sprite.setAlpha(curr_transparency);
			}
			if(camera_sprite!=null) {
				camera_sprite.setAlpha(curr_transparency);
			}
		}
	}
	
	public void ticker(float y) {
		if (st) {
			// The scroll offset accumulates in point, and the camera sprite moves by the same y.
			point.y += y;
			sprite.setPosition(point.x, point.y);
			curr_angle += incr_angle;
			sprite.setRotation(curr_angle);
			if (!sound_timer.ticked()) {
				curr_scale += incr_scale;
				sprite.setScale(curr_scale);
			} else {
				curr_transparency -= incr_transparency;
				if (curr_transparency <= 0) {
					curr_transparency = 0;
					st = false;
				}
				sprite.setAlpha(curr_transparency);
			}	
			if(camera_sprite!=null) {
				camera_sprite.translateY(y);
				camera_sprite.setAlpha(curr_transparency);
			}
		}
	}
	
	public void ticker(Vector2 vector) {
		if (st) {
			// Recentres the sprite on the given point every tick.
			point.x = vector.x - sprite.getWidth() / 2;
			point.y = vector.y - sprite.getHeight() / 2;
			sprite.setPosition(point.x, point.y);
			curr_angle += incr_angle;
			sprite.setRotation(curr_angle);
			if (!sound_timer.ticked()) {
				curr_scale += incr_scale;
				sprite.setScale(curr_scale);
			} else {
				curr_transparency -= incr_transparency;
				if (curr_transparency <= 0) {
					curr_transparency = 0;
					st = false;
				}
				sprite.setAlpha(curr_transparency);
			}
			if(camera_sprite!=null) {
				camera_sprite.setAlpha(curr_transparency);
			}
		}
	}

	public void draw() {
		// Nothing is drawn once st is off; the camera sprite goes first so the flash covers it.
		if (st) {
			if(camera_sprite!=null) {
				camera_sprite.draw(batch);
			}
			sprite.draw(batch);
		}
	}

	public void dispose() {
		// The sound is always disposed, but the texture only when this element loaded it.
		if (sound != null) {
			sound.dispose();
		}
		if (dispose_texture && texture != null) {
			texture.dispose();
		}
	}
}
