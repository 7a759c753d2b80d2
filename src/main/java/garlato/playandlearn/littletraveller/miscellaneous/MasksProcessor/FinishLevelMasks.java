/*
 * Slides three two-frame mask sprites in from the left and halts all three once the middle one's
 * centre reaches mid_x. The constructor loads each image only to read its width. It then places
 * the three FinishPairMasks left of x = 0, separated by gaps of a twentieth of the summed widths.
 * draw checks the stop condition first and then draws every pair.
 */
package garlato.playandlearn.littletraveller.miscellaneous.MasksProcessor;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;

public class FinishLevelMasks {

	
	Array<FinishPairMasks> masks = new Array<FinishPairMasks>();
	float midle_screen_x;
	
	boolean stop_x_moving = false;
	
	public FinishLevelMasks(SpriteBatch batch, String path1, String path2, String path3, float mid_x, float y) {
		
		this.midle_screen_x = mid_x;
		Texture t1 = new Texture(path1);
		Texture t2 = new Texture(path2);
		Texture t3 = new Texture(path3);

		float width_of_first_pair = t1.getWidth();
		float width_of_second_pair = t2.getWidth();
		float width_of_third_pair = t3.getWidth();

		t1.dispose();
		t2.dispose();
		t3.dispose();

		float delta_step = (width_of_first_pair + width_of_second_pair + width_of_third_pair) / 20.0f;

		float total_step = (width_of_first_pair + width_of_second_pair + width_of_third_pair);

		// Example with widths 100, 200 and 300: the gap is 30. path3 starts at -300, path2 at -530
		// and path1 at -660, and each moves 600/25 = 24 per draw.
		float x = -width_of_third_pair;
		masks.add(new FinishPairMasks(batch, path3, x, y));
		x -= (delta_step + width_of_second_pair);
		masks.add(new FinishPairMasks(batch, path2, x, y));
		x -= (delta_step + width_of_first_pair);
		masks.add(new FinishPairMasks(batch, path1, x, y));

		for (FinishPairMasks tmp : masks) {

			tmp.set_step(total_step/25);
		}
	}

	public void draw() {

		// Index 1 is the path2 pair. Once stopped, every step stays zero and the check is skipped.
		if (stop_x_moving == false)
			if (masks.get(1).get_middle_x() >= midle_screen_x) {
				stop_x_moving = true;

				for (FinishPairMasks tmp : masks) {

					tmp.reset_step();
				}
			}

		for (FinishPairMasks tmp : masks) {

			tmp.draw();
		}
	}

	public void dispose() {

		for (FinishPairMasks tmp : masks) {

			tmp.dispose();
		}

		masks.clear();
		masks = null;
	}
}
