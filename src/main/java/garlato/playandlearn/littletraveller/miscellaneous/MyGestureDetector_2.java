/*
 * Keeps the position and touched state of up to capacity pointers, indexed by pointer id, so a
 * caller can poll them and unproject them to world coordinates. touchUp only marks a slot, and
 * reset() later clears touched and sets that slot's reset_active.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.Viewport;

public class MyGestureDetector_2 extends GestureDetector {
	public int capacity = 10;
	public Array<touch_info> touches = new Array<MyGestureDetector_2.touch_info>();
	
	private touch_info tinf;
	private OrthographicCamera camera;
	private Viewport viewport;
	private boolean[] tobe_reset;
	
	public MyGestureDetector_2(GestureListener listener, OrthographicCamera camera) {
		super(listener);
		this.camera = camera;
		tobe_reset = new boolean[capacity];
		for(int i=0;i<capacity;++i) {
			touches.add(new touch_info());
			tobe_reset[i] = false; 
		}
	}

	public MyGestureDetector_2(GestureListener listener, OrthographicCamera camera, Viewport viewport) {
		super(listener);
		this.camera = camera;
		this.viewport = viewport;
		tobe_reset = new boolean[capacity];
		for(int i=0;i<capacity;++i) {
			touches.add(new touch_info());
			tobe_reset[i] = false; 
		}
	}
	
	
	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		// Pointers at or above capacity are ignored.
		if(pointer < capacity) {
			tinf = touches.get(pointer);
			tinf.touchPos.x = x;
			tinf.touchPos.y = y;
			tinf.touched = true;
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
				tinf = touches.get(i);
				tinf.touched = false;
				// Nothing in this class sets reset_active back to false.
				tinf.reset_active = true;
				tobe_reset[i] = false; 
			}
		}
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if(pointer < capacity) {
			tinf = touches.get(pointer);
			tinf.touchPos.x = x;
			tinf.touchPos.y = y;
		}
		// The position is recorded, but the drag is reported as unhandled.
		return false;
	}

	
	public class touch_info{
		public boolean touched = false;
		public boolean reset_active = false;
		public Vector3 touchPos = new Vector3();

		public void unproject(Vector3 vec3) {
			
			vec3.x = touchPos.x;
			vec3.y = touchPos.y;
			
			// Uses the viewport when given, else the camera.
			if(viewport != null) viewport.unproject(vec3); else camera.unproject(vec3);
			
		}
		
	}
}
