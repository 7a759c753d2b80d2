/*
 * Draws one region of the BG_white texture behind the window, with a smoking animation. draw shows
 * the region fixed, and drawTransition slides it into place. By default the region is the 520 ×
 * 481 patch at source (1400, 520), drawn 20 right and 10 up from the given corner.
 * setTransitionMode switches to the whole 1920 × 1200 image, shifted left and up. Each
 * drawTransition call then speeds it up and moves it until it rests at (0, 0), carrying the smoke
 * along.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;

public class TransitWindow
{
    private SpriteBatch batch;
    private Vector2 background_corner;

    private float init_x;
    private float init_y;

    private float init_src_x;
    private float init_src_y;

    private float init_width;
    private float init_height;
    public Texture texture;

    private float dx;
    private float dy;

    private float width;
    private float height;
    private boolean stop_transition = false;

    public SmokingAnimation smoking;

    public TransitWindow(SpriteBatch batch_, Vector2 back_corner)
    {
        batch=batch_;
        background_corner=back_corner;
        texture = new Texture("russia/BG_white.png");

        init_x = background_corner.x + 20;
        init_y = background_corner.y + 10;
        init_src_x = 1400;
        init_src_y = 520;
        init_width = 520;
        init_height = 481;
        // The smoke animation starts at (1110, 800).
        smoking = new SmokingAnimation(batch, 1110, 800, 0.5f);

    }

    /**
     * Must run before drawTransition, which moves by the dx and dy set here.
     */
    public void setTransitionMode(float origin_x, float origin_y)
    {
        init_x = background_corner.x + 20 + init_width;
        // With corner x 647: 647 + 20 + 520 = 1187, and 1187 − 1920 = −733, so the image starts
        // 733 to the left.
        init_x = -(1920 - (init_x));

        init_y = 420;

        init_src_x = 0;
        init_src_y = 0;
        init_width = 1920;
        init_height = 1200;

        dx = 2.8632812f;
        dy = 1.640625f;
    }

    public void drawTransition()
    {

        if (stop_transition == false)
        {
            // Acceleration: each call adds 0.0074 to dx and 0.008 to dy before moving.
            dx = dx + 0.0074f;
            dy = dy + 0.008f;

            init_x += dx;
            init_y = init_y - dy;

            // Clamping lands both coordinates exactly on 0, so the equality test below can end the
            // slide.
            if (init_x > 0)
                init_x = 0;
            if (init_y < 0)
                init_y = 0;

            if (init_x == 0 && init_y == 0)
                stop_transition = true;
            // The smoke moves by the same amounts so it keeps its place on the picture.
            smoking.shiftXY(dx, -dy);
        }
        else
            smoking.set_XY(1850, 408);

        // Math.round turns the float source fields into the int region arguments of
        // SpriteBatch.draw.
        batch.draw(texture, init_x, init_y, Math.round(init_src_x), Math.round(init_src_y), Math.round(init_width), Math.round(init_height));

        smoking.pre_calc();
        smoking.draw();
    }

    public void draw()
    {

        batch.draw(texture, init_x, init_y, Math.round(init_src_x), Math.round(init_src_y), Math.round(init_width), Math.round(init_height));


        smoking.pre_calc();
        smoking.draw();

    }

    public void dispose()
    {

    }
}
