/*
 * Tracks up to capacity pointers in touch_info slots indexed by pointer id, keeping each slot's
 * screen position and touched state. touchDown and touchDragged write the slot. touchUp only marks
 * it, and the slot is cleared when reset() runs. One slot may be marked real. When a real touch is
 * released, use_relay_race lets the detector pass that role to another held pointer whose
 * unprojected position lies inside rect. reset_active, reset_any and relay_occured report the
 * outcome to whoever polls them.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.Viewport;

public class MyGestureDetector extends GestureDetector {
	public int capacity = 10;
	public Array<touch_info> touches = new Array<MyGestureDetector.touch_info>();
	
	private touch_info tinf;
	private OrthographicCamera camera;
	private Viewport viewport;
	private boolean[] tobe_reset;
	/**
	 * -1000 means no pointer currently holds the real role.
	 */
	public int real_index = -1000;
	/**
	 * Highest pointer index still touched. It bounds the relay search and is recomputed after each
	 * release.
	 */
	public int max_pointer = 0;
	public boolean reset_active = false;
	public boolean reset_any = false;
	private Vector3 position = new Vector3();
	public Rectangle rect;
	public boolean use_relay_race = true;
	public boolean use_dragging = true;

	public boolean relay_occured = false;
	
	public MyGestureDetector(GestureListener listener, OrthographicCamera camera) {
		super(listener);
		this.camera = camera;
		tobe_reset = new boolean[capacity];
		for(int i=0;i<capacity;++i) {
			touches.add(new touch_info(i));
			tobe_reset[i] = false; 
		}
	}

	public MyGestureDetector(GestureListener listener, OrthographicCamera camera, Viewport viewport) {
		super(listener);
		this.camera = camera;
		this.viewport = viewport;
		tobe_reset = new boolean[capacity];
		for(int i=0;i<capacity;++i) {
			touches.add(new touch_info(i));
			tobe_reset[i] = false; 
		}
	}
	
	/**
	 * Returns the lowest-indexed touched slot, or null if none.
	 */
	public touch_info touched() {
		for(touch_info item: touches) {
			if(item.touched) {
				return item;
			}
		}
		return null;
	}
	
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Pointers at or above capacity are ignored, but the event is still reported as handled.
		if(pointer < capacity) {
			tinf = touches.get(pointer);
			tinf.touchPos.x = x;
			tinf.touchPos.y = y;
			tinf.touched = true;
			max_pointer = Math.max(pointer, max_pointer);
		}
		return true;
	}
	
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if(pointer < capacity)  {
			// the touch is released later in reset()
			tobe_reset[pointer] = true;
		}
		return true;
	}
	
	@Override
	public void reset() {
		for(int i=0;i<capacity;++i) {
			if(tobe_reset[i]) {
				touches.get(i).reset();
				tobe_reset[i] = false; 
			}
		}
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		// With dragging off, positions are not updated and the event is reported as unhandled.
		if(!use_dragging) return false;
		
		if(pointer < capacity) {
			tinf = touches.get(pointer);
			tinf.touchPos.x = x;
			tinf.touchPos.y = y;
		}
		return true;
	}

	
	public class touch_info{
		public boolean touched = false;
		public boolean real = false;
		public int index;
		public Vector3 touchPos;

		public touch_info(int index) {
			this.index = index;
			touchPos = new Vector3();
		}

		public void reset() {
			if(real) {
				// Releasing the real touch clears real_index and sets reset_active, unless a relay
				// below takes over.
				real_index = -1000;
				reset_active = true;
				relay_occured = false;
				if(use_relay_race) {
					// hand the real touch over to another pointer that is still inside rect
					for(int i=0;i<=max_pointer;++i) {
						tinf = touches.get(i);
						
						if(index == i || !tinf.touched) continue;
						// With rect null no relay can happen, so reset_active stays true.
						if(rect != null) {
							position.x = tinf.touchPos.x;
							position.y = tinf.touchPos.y;
							
							// The screen position is turned into world coordinates through the
							// viewport when one is given, otherwise through the camera.
							if(viewport != null) viewport.unproject(position); else camera.unproject(position);
							
							if(rect.contains(position.x, position.y)) {
								tinf.real = true;
								real_index = i;
								reset_active = false;
								relay_occured = true;
								break;
							}
						}
					}
				}
			}else {
				reset_any = true;
			}
			touched = false;
			real = false;
			// Example: with pointers 0 and 3 touched and 3 released, max_pointer becomes 0. It is
			// also 0 when nothing is touched.
			max_pointer = 0;
			for(int i=0;i<capacity;++i) {
				if(touches.get(i).touched) max_pointer = i; 
			}
		}
		
		public void unproject(Vector3 vec3) {
			
			vec3.x = touchPos.x;
			vec3.y = touchPos.y;
			
			if(viewport != null) viewport.unproject(vec3); else camera.unproject(vec3);
			
		}
		
	}
}
