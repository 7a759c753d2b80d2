/*
 * Shows a finger sprite that points at a spot on screen and fades in and out, paired with a silent
 * FlashElement burst at the touched point. In one mode the finger follows a supplied position
 * through ticker(Vector2), or scrolls through ticker(float), fading in and out at a quarter of
 * incr_alpha per tick. In the other mode it fades in at the full step, walks a BezierDocking path
 * in ticker(), and then fades out. Every start call marks the finger busy (available false,
 * running true), and the end of the fade-out marks it free again. The flash is drawn over the
 * finger once start(Vector2) or start(source, target) has placed it.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * Touch Display Finger touched.
 */
public class Finger {

	private BezierDocking bd;
	private SpriteBatch batch;
	private Texture texture;
	private float width, height;
	/**
	 * Current sprite alpha, clamped to 0..1 by every ticker variant.
	 */
	private float curr_alpha;
	/**
	 * Alpha step per tick: positive while fading in, negative while fading out.
	 */
	private float incr_alpha = 0.1f;
	/**
	 * True while ticker() is in a fade phase of a path run.
	 */
	private boolean appdiss = false;
	/**
	 * True while ticker() advances along the BezierDocking path.
	 */
	private boolean st = false;
	private int steps;
	/**
	 * Offset subtracted from every target, so the sprite's corner at (x + width, y + height) lands
	 * on the given point.
	 */
	private Vector2 point = new Vector2();
	private Sprite sprite;
	private float x_factor = 1.0f;
	private float y_factor = 1.0f;
	public boolean available = true;
	public boolean running = false;
	private Vector2 attach_vector = new Vector2();
	private boolean flash_set = false;
	private World world;
	private FlashElement flash;
	
	/**
	 * Finger
	 * @param _batch SpriteBatch
	 * @param _world World
	 */
	public Finger(SpriteBatch _batch, World _world) {
		batch = _batch;
		world = _world;
		Pixmap pixmap = new Pixmap(Gdx.files.internal("finger.png"));
		texture = new Texture(pixmap);
		pixmap.dispose();
		texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		width = texture.getWidth();
		height = texture.getHeight();
		// With both factors at 1 the offset equals the texture size: for a 64x64 texture it is
		// (64, 64), so a point at (200, 300) places the sprite at (136, 236).
		point.x = x_factor * width;
		point.y = y_factor * height;
		// The texture is null and silence is true, so the flash loads its own image, never plays
		// its sound and animates from the start; its growth step is 0.05 instead of 0.10.
		flash = new FlashElement(_batch, point.x, point.y, null, true);
		flash.setIncrScale(0.05f);
	}

	public void start(Vector2 vector) {
		// A finished Bezier run leaves incr_alpha negative, and the fade-in needs it positive.
		incr_alpha = Math.abs(incr_alpha);
		attach_vector.x = vector.x;
		attach_vector.y = vector.y;
		// The flash is centred on the raw point before attach_vector is shifted by the offset.
		setFlash(attach_vector);
		attach_vector.x -= point.x;
		attach_vector.y -= point.y;
		sprite.setPosition(attach_vector.x, attach_vector.y);
		running = true;
		available = false;
	}

	public void ticker(Vector2 vector) {
		attach_vector.x = vector.x - point.x;
		attach_vector.y = vector.y - point.y;
		sprite.setPosition(attach_vector.x, attach_vector.y);
		if(flash!=null && flash_set) {
			flash.ticker(vector);
		}
		// The fade step is a quarter of incr_alpha, 0.025 per tick, so it takes 40 ticks to fade
		// in and 40 to fade out before the finger frees itself.
		curr_alpha += (incr_alpha / 4);
		// Clamping lets the exact equality tests below match even though repeated float additions
		// of 0.025 drift.
		if (curr_alpha >= 1) {
			curr_alpha = 1;
		} else if (curr_alpha <= 0) {
			curr_alpha = 0;
		}
		sprite.setAlpha(curr_alpha);
		if (curr_alpha == 1 && incr_alpha > 0) {
			incr_alpha = incr_alpha * -1;
		} else if (curr_alpha == 0 && incr_alpha <0) {
			running = false;
			available = true;
			curr_alpha = 0.0f;
			incr_alpha = Math.abs(incr_alpha);
		}
	}
	
	/**
	 * Scroll variant: moves the attached point down by y and the flash by the same amount, with
	 * the same quarter-step fade.
	 */
	public void ticker(float y) {
		attach_vector.y -= y;
		sprite.setPosition(attach_vector.x, attach_vector.y);
		if(flash!=null && flash_set) {
			flash.ticker(-y);
		}
		curr_alpha += (incr_alpha / 4);
		if (curr_alpha >= 1) {
			curr_alpha = 1;
		} else if (curr_alpha <= 0) {
			curr_alpha = 0;
		}
		sprite.setAlpha(curr_alpha);
		if (curr_alpha == 1 && incr_alpha > 0) {
			incr_alpha = incr_alpha * -1;
		} else if (curr_alpha == 0 &&incr_alpha < 0) {
			running = false;
			available = true;
			curr_alpha = 0.0f;
			incr_alpha = Math.abs(incr_alpha);
		}
	}
	
	private void setFlash(Vector2 vector) {
		flash.reset(vector.x, vector.y);
		flash_set = true;
	}

	public void start(Vector2[] vectors, int _steps, boolean embed) {
		available = false;
		steps = _steps;
		incr_alpha = Math.abs(incr_alpha);
		curr_alpha = 0;
		appdiss = true;
		curr_alpha = 0;
		running = true;
		sprite.setAlpha(0);
		// With embed, the caller's own Vector2 objects are shifted in place by the offset; without
		// it the points are taken as sprite positions already.
		if (embed) {
			for (int i = 0; i < vectors.length; i++) {
				vectors[i].x = vectors[i].x - point.x;
				vectors[i].y = vectors[i].y - point.y;
			}
		}
		bd = new BezierDocking(vectors, steps);
		sprite.setPosition(vectors[0].x, vectors[0].y);
	}

	public void start(Vector2 source, Vector2 target, int _steps) {
		available = false;
		steps = _steps;
		incr_alpha = Math.abs(incr_alpha);
		curr_alpha = 0;
		appdiss = true;
		curr_alpha = 0;
		running = true;
		sprite.setAlpha(0);
		Vector2 source_point = new Vector2();
		source_point.x = source.x;
		source_point.y = source.y;
		setFlash(source_point);
		source_point.x -= point.x;
		source_point.y -= point.y;
		Vector2 target_point = new Vector2();
		target_point.x = target.x - point.x;
		target_point.y = target.y - point.y;
		Vector2 middle_point = new Vector2();
		middle_point.x = (source_point.x + target_point.x) / 2;
		middle_point.y = (source_point.y + target_point.y) / 2;
		// Source and target are each repeated around the midpoint: source (100, 100), target (300,
		// 500) and a 64x64 texture give (36,36), (36,36), (136,236), (236,436), (236,436).
		Vector2[] vectors = new Vector2[5];
		vectors[0] = vectors[1] = source_point;
		vectors[3] = vectors[4] = target_point;
		vectors[2] = middle_point;
		bd = new BezierDocking(vectors, steps);
		sprite.setPosition(source_point.x, source_point.y);
	}

	public void start_moving() {
		st = true;
	}

	public int getAppearTicks() {
		// The number of ticks ticker() needs for a full fade: 1 / 0.1 gives 10, and abs keeps the
		// count positive while fading out.
		return Math.abs((int) (1 / incr_alpha));
	}

	/**
	 * Ends any run at once and sets alpha to 0 for the next fade-in, but the sprite's alpha is
	 * only updated on a later tick.
	 */
	public void stop() {
		running = false;
		available = true;
		st = false;
		appdiss = false;
		curr_alpha = 0;
	}

	public void ticker() {
		if(flash!=null && flash_set) {
			flash.ticker();
		}
		if (appdiss) {
			curr_alpha += incr_alpha;
			if (curr_alpha >= 1) {
				curr_alpha = 1;
			} else if (curr_alpha <= 0) {
				curr_alpha = 0;
			}
			sprite.setAlpha(curr_alpha);
			// At full alpha, start_moving sets st, so the same tick already takes the first path
			// point.
			if (curr_alpha == 1 && incr_alpha > 0) {
				appdiss = false;
				start_moving();
			} else if (curr_alpha == 0 && incr_alpha < 0) {
				appdiss = false;
				available = true;
				running = false;
			}
		}
		if (st) {
			Vector2 vector = bd.get_next();
			// A null point ends the path: BezierDocking is released, the step turns negative and
			// appdiss runs the fade-out, which frees the finger at alpha 0.
			if (vector == null) {
				bd.dispose();
				bd = null;
				st = false;
				appdiss = true;
				incr_alpha = incr_alpha * -1;
			} else {
				sprite.setPosition(vector.x, vector.y);
			}
		}
	}

	public void draw() {
		sprite.draw(batch);
		// The flash is drawn after the finger so it appears above it.
		if(flash!=null && flash_set) {
			flash.draw();
		}
	}

	public void dispose() {
		if (texture != null)
			texture.dispose();
		if(flash!=null) {
			flash.dispose();
		}
	}
}
