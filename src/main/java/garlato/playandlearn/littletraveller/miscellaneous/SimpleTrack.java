/*
 * Precomputes evenly spaced points on a straight segment and hands them out one per call,
 * returning null after the last until reset or init.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.math.Vector2;

public class SimpleTrack {

	private Vector2[] arr;
	private int index;
	private int steps;
	
	public SimpleTrack(int number_of_steps) {

		this.steps = number_of_steps;
		arr = new Vector2[number_of_steps];
		for (int i = 0; i < number_of_steps; i++) {

			arr[i] = new Vector2();
		}
	}

	public void init(float start_x, float start_y, float end_x, float end_y) {
		float dx = (end_x - start_x)/steps;
 		float dy = (end_y - start_y) / steps;

		for (int i = 0; i < steps; i++) {
			// Points begin one step past the start and end exactly at the end: 4 steps from (0,0)
			// to (8,4) give (2,1), (4,2), (6,3), (8,4).
			arr[i].x = start_x + dx * (i + 1);
			arr[i].y = start_y + dy * (i + 1);
		}

		this.index = 0;
	}
	
	public void reset () {
		this.index = 0;
	}

	public Vector2 get_next() {
		if (index >= steps)
			return null;

		// This returns the stored vector itself, so a later init changes points already handed
		// out.
		return arr[index++];
	}

	public void dispose() {

		for (int i = 0; i < steps; i++) {
			arr[i] = null;
		}
		arr = null;
	}

}
