/*
 * Implements every GestureDetector.GestureListener callback as a no-op that returns false. A
 * detector built on it therefore reports every touch and gesture as not handled, and under an
 * InputMultiplexer each event goes on to the next processor.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

/**
 * The listener every screen hands to its gesture detector. The detectors keep their own touch
 * state, so no gesture is handled here.
 */
public class MyGestureListener implements GestureDetector.GestureListener {

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		// GestureDetector.touchDown returns this value, so false leaves the down event free for
		// other processors.
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		return false;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
		return false;
	}

	@Override
	public void pinchStop() {
	}
}
