/*
 * Holds screen width and height plus top and bottom margins, all set by the constructor.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

public class ScreenParameters {
	
	public ScreenParameters(float w, float h, float tm, float bm) {
		screen_width = w;
		screen_height = h;

		top_margin = tm;
		bottom_margin = bm;
	}

	public float screen_width;
	public float screen_height;
	public float top_margin;
	public float bottom_margin;
	
}
