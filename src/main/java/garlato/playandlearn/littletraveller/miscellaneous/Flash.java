/*
 * Keeps a pool of 20 FlashElements at random spots and starts them one at a time through
 * activate(). The counter number records how many have started. ticker, draw and reset only visit
 * that prefix. All elements share one texture loaded here and, optionally, the camera texture from
 * setCamera. dispose releases both after disposing each element.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;
import java.util.Random;

public class Flash {

	private int max_size = 20;
	private Array<FlashElement> items;
	private SpriteBatch batch;
	private Texture texture = null;
	private Texture old_texture = null;
	private int number;
	private Texture camera;
	public Color color;
	public Flash(SpriteBatch _batch, World _world) {
		number = 0;
		color = null;
		items = new Array<FlashElement>();
		batch = _batch;
		Random random = new Random();
		old_texture = new Texture("flash_old.png");
		old_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		for (int i = 0; i < max_size; i++) {
			// nextInt(dimension - 100) + 100 gives 100 to dimension - 1, for example x in 100..799
			// for a world width of 800. Each world dimension must exceed 100 for nextInt to accept
			// the bound.
			items.add(new FlashElement(batch, random.nextInt((int) _world.world_width - 100) + 100,
					random.nextInt((int) _world.world_height - 100) + 100, old_texture));
		}
	}
	
	public void setCamera() {
		// One camera texture is shared by every element, and only Flash disposes it.
		camera = ComObject.stretch("camera.png", 0.573f);
		Iterator<FlashElement> iterator = items.iterator();
		while (iterator.hasNext()) {
			iterator.next().setCamera(camera);
		}
	}
	
	public void setColor(Color _color) {
		color = _color;
	}
	
	public void reset() {
		// Only started elements have the sound_timer that FlashElement.reset needs.
		for (int i = 0; i < number; i++) {
			items.get(i).reset();
		}
	}
	
	public void reset(float x, float y) {
		if(this.items.size==1) {
			items.get(0).reset(x, y);
		}
	}

	public int size() {
		return number;
	}

	/**
	 * Once all 20 elements have started, further calls do nothing.
	 */
	public void activate() {
		if (number >= max_size) {
			return;
		}
		items.get(number++).start();
	}

	public void ticker() {
		for (int i = 0; i < number; i++) {
			items.get(i).ticker();
		}
	}
	
	public void ticker(float y) {
		for (int i = 0; i < number; i++) {
			items.get(i).ticker(y);
		}
	}

	public void draw() {
		for (int i = 0; i < number; i++) {
			items.get(i).draw();
		}
	}

	public void dispose() {
		Iterator<FlashElement> iterator = items.iterator();
		while (iterator.hasNext()) {
			iterator.next().dispose();
		}
		items.clear();
		items = null;
		if (texture != null) {
			texture.dispose();
		}
		texture = null;
		if(camera!=null) {
			camera.dispose();
		}
		camera = null;
		if (old_texture != null) {
			old_texture.dispose();
		}
		old_texture = null;
	}
}
