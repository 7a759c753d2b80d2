/*
 * Shows one image as two frames, the second mirrored horizontally, and swaps them about every half
 * second. Its x position advances by a fixed step on each draw. The object owns its Texture, which
 * dispose releases, while the SpriteBatch is shared with the caller.
 */
package garlato.playandlearn.littletraveller.miscellaneous.MasksProcessor;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

public class FinishPairMasks {

	private Rectangle rect = null;
	private SpriteBatch batch;

	private long start_time;
	/**
	 * The interval is in nanoseconds: 500000000 ns is 0.5 s, matching the differences of
	 * TimeUtils.nanoTime readings.
	 */
	private long interval = 500000000L;

	private Array<TextureRegion> masks = new Array<TextureRegion>();

	private Texture texture;
	private int texture_index = 0;

	private float step;

	public FinishPairMasks(SpriteBatch b, String path, float x, float y) {

		this.texture = new Texture(path);
		
		masks.add(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));

		masks.add(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));
		masks.get(1).flip(true, false);
		
		this.batch = b;
		this.rect = new Rectangle();
		
		rect.width = texture.getWidth();
		rect.height = texture.getHeight();
		
		this.rect.x = x;
		this.rect.y = y;
		// The default step is a tenth of the width per draw, so a 120-pixel image moves 12 per
		// draw until set_step or reset_step replaces it.
		step = this.rect.width/10;
		
		this.start_time = TimeUtils.nanoTime();	
	}

	public float get_x()
	{
		return rect.x;		
	}

	public float get_middle_x() {

		return this.rect.x + (this.rect.width / 2.0f);
	}

	public void set_step(float new_step) {
		step = new_step;
	}

	public void reset_step() {
		step = 0;
	}

	public float getWidth() {
		return rect.width;
	}

	public void draw() {
	  	// Movement is per draw call, not per elapsed time, so speed follows the frame rate.
	  	batch.draw(this.masks.get(texture_index), this.rect.x, this.rect.y);
		this.rect.x += step;

		long cur_time = TimeUtils.nanoTime();

		if (cur_time - start_time >= interval) {

			texture_index = texture_index == 0 ? 1 : 0;
			// Restarting from a fresh reading means a long frame yields one swap, not several.
			start_time = TimeUtils.nanoTime();
		}
	}

	public void dispose() {

		if (this.texture != null)
			this.texture.dispose();
		
		masks.clear();
		masks = null;
	}
	
}
