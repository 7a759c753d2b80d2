/*
 * Holds one position, copied on construction, together with an integer key.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import com.badlogic.gdx.math.Vector2;

public class CoreBoy {
	public Vector2 point;
	public int uniq_key;
	public CoreBoy(Vector2 p,int k) {
		point = new Vector2(p);
		uniq_key = k;
	}
}
