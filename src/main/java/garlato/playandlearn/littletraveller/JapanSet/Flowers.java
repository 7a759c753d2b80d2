/*
 * Animates decorative flowers that drift leftwards from just past the right edge of the world,
 * bobbing up and down and swaying in rotation. The outer pre_calc adds a flower with a random one
 * of the three textures each time the timer ticks, then advances every flower; once any flower has
 * left the screen, spawning stops for good while the existing flowers keep cycling. draw renders
 * them with the shared batch, and dispose releases the textures that all sprites share.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Flowers {

    private Random rand = new Random();
    private Array<flower> container = new Array<flower>();
    private Array<Texture> textures = new Array<Texture>();
    /**
     * Set once a flower first passes the left edge and never cleared.
     */
    private boolean stop = false;

    private SpriteBatch batch;
    private World world;

    private SimpleTimer st;

    public Flowers(SpriteBatch batch, World world) {
        this.batch = batch;
        this.world = world;

        for (int i = 1; i <= 3; ++i) textures.add(new Texture("japan/flowers/flower" + Integer.toString(i) + ".png"));
        for (Texture texture : textures)
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        st = new SimpleTimer(1500L);
    }

    protected void pre_calc() {
        if (st.ticked() && !stop) {
            container.add(new flower(textures.get(rand.nextInt(textures.size))));
            st.reset();
        }

        for (flower flower : container) {
            if (!flower.pre_calc()) stop = true;
        }
    }

    protected void draw() {
        for (flower flower : container) flower.sprite.draw(batch);
    }

    protected void dispose() {
        for (Texture t : textures) t.dispose();
    }

    private class flower {
        private Vector2 init_pos = new Vector2();
        private Vector2 current_pos = new Vector2();
        private float max_dy = 60;
        private float current_dy = 0;
        private Sprite sprite;

        private float max_angle_change;
        private float current_angle;
        private float incr_angle;

        private float dy;
        private float dx;

        public flower(Texture t) {
            sprite = new Sprite(new TextureRegion(t, 0, 0, t.getWidth(), t.getHeight()));
            sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);

            reset();
            // Sway limit is 40 to 69 degrees, with a step of 0.1 or 0.2 per call whose sign is
            // picked by an odd or even draw.
            max_angle_change = rand.nextInt(30) + 40;
            current_angle = 0;
            incr_angle = ((rand.nextInt(2) + 1)) / 10f;
            if ((rand.nextInt(100) & 1) == 1) incr_angle *= -1;
            // Vertical step is (10..19)/45, about 0.22 to 0.42 per call, and horizontal step
            // (10..19)/30, e.g. 15/30 = 0.5 units; movement is per call, so speed follows the
            // frame rate.
            dy = rand.nextInt(10) + 10;
            dy /= 45f;
            dx = rand.nextInt(10) + 10;
            dx /= 30f;
        }

        protected void reset() {
            // A random height below world_height * height_factor, and 0 to 49 units beyond the
            // right edge, so the flower slides in from off screen.
            init_pos.y = rand.nextInt((int) (world.world_height * world.height_factor));
            init_pos.x = world.world_width + rand.nextInt(50);
            current_pos.x = init_pos.x;
            current_pos.y = init_pos.y;
        }

        protected boolean pre_calc() {
            current_pos.x -= dx;
            // Off screen means the sprite's width plus 10 units is past x = 0; the flower is
            // respawned on the right, and false makes the owner stop spawning.
            if (current_pos.x < -(sprite.getWidth() + 10)) {
                reset();
                return false;
            }

            current_dy += dy;
            // current_dy swings between about -60 and +60, overshooting by at most one step before
            // dy flips.
            if (Math.abs(current_dy) >= max_dy) dy *= -1;
            current_pos.y = init_pos.y + current_dy;

            current_angle += incr_angle;
            if (current_angle >= max_angle_change || current_angle <= -max_angle_change) incr_angle *= -1;

            sprite.setPosition(current_pos.x, current_pos.y);
            sprite.setRotation(current_angle);

            return true;
        }
    }
}
