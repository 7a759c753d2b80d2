/*
 * Simulates snow behind a window. A timer adds flakes in pairs. pre_calc moves each falling flake
 * and decides where it stops, and draw renders the flakes with the shared batch. Stopped flakes
 * are kept in the list and later reset to their spawn point instead of being removed, so the list
 * stays bounded while snow keeps falling. Each frame needs pre_calc before draw, and dispose must
 * be the last call.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

/**
 * Spawns falling snowflakes in pairs and stops each one on the hat or at its own stop_y. Once more
 * than max_stopped flakes are stopped, it recycles one stopped flake per frame back to its spawn
 * point.
 */
public class Snow
{
    /**
     * Passed with each texture path to ComObject.stretch when the two flake textures are loaded.
     */
    private float factor=0.4f;

    /**
     * Every flake ever generated. Flakes are reused by reset, never removed, until dispose clears
     * the list; positions in it are the keys of flakes_on_hat.
     */
    public Array<snowflake> snow_flakes = new Array<snowflake>();
    /**
     * Indexes into snow_flakes of flakes that a hat test stopped; an index is dropped when that
     * flake is recycled.
     */
    public HashSet<Integer> flakes_on_hat=new HashSet<Integer>();

    private Random rand=new Random();
    /**
     * Spawn timer; its interval is re-rolled to 100..199 after every tick.
     */
    private SimpleTimer s_t = new SimpleTimer(100);
    /**
     * When set by setFullMode, draw skips the act_window overlap test.
     */
    private boolean full_mode=false;

    /**
     * Count of flakes with stopped set; raised at each stop, lowered at each recycle.
     */
    private int total_stopped=0;
    private Hat hat=null;
    private int max_stopped=50;
    /**
     * Flipped for each falling flake tested while a hat is set, so successive flakes alternate
     * between the hat's bottom and top tests; it carries over between frames.
     */
    private int top_bottom=0;

    private Texture snowflake_small;
    private Texture snowflake_big;

    /**
     * The caller's rectangle, shrunk in place by the constructor; outside full mode only flakes
     * overlapping it are drawn.
     */
    private Rectangle act_window;
    private SpriteBatch  batch;

    public class snowflake
    {
        public Vector2 point;
        /**
         * Spawn position that reset returns to.
         */
        private float x0, y0;
        public Sprite sprite;
        public Rectangle rect;
        private float current_angle=0.0f;
        private float start_angle=0.0f;
        private float max_angle_change;
        private float step;
        private float max_dx=10.0f;
        private float current_dx=0.0f;
        /**
         * Height at which the flake stops when no hat interval catches it; the full-size
         * constructor leaves it at 0.
         */
        public  float stop_y;


        private float dy;
        private float dx;
        public  boolean stopped=false;

        /**
         * Returns the flake to its spawn point and lets it fall again; angle, drift and speeds
         * keep their current values.
         */
        public void reset()
        {
            stopped=false; // stop mechanism.
            point.x=x0;
            point.y=y0;
            rect.x=point.x;
            rect.y=point.y;
        }

        /**
         * Rolls the motion: swing limit 40..69 degrees, rotation step ±0.1 or ±0.2 per call, fall
         * speed (10..19)/5 = 2.0..3.8 per call and drift 0..0.4.
         */
        public snowflake(Texture texture, float x, float y)
        {
            point=new Vector2(x,y);
            x0=x;
            y0=y;
            sprite=new Sprite(new TextureRegion(texture, 0,0, texture.getWidth(),texture.getHeight()));
            // A centre origin makes setRotation spin the flake about its middle.
            sprite.setOrigin(sprite.getWidth()/2.0f,sprite.getHeight()/2.0f);

            sprite.setPosition(x, y);
            // A copy of the bounds at creation; afterwards only its x and y follow point.
            rect = new Rectangle(sprite.getBoundingRectangle());

            max_angle_change=rand.nextInt(30)+40;
            current_angle=0;
            start_angle=0.0f;
            step=(rand.nextInt(2)+1)/10.0f;
            // The parity of a 0..99 roll picks the swing direction with even odds.
            if((rand.nextInt(100)&1)==1)
                step*=-1;
            dy=rand.nextInt(10)+10;
            dy/=5;
            dx=rand.nextInt(5)/10.0f;
        }

        /**
         * Same rolls as the full-size constructor, plus a uniform scale taken from scale_x and a
         * stop_y of 0..99.
         */
        public snowflake(Texture texture, float x, float y,float scale_x,float scale_y)
        {
            point=new Vector2(x,y);
            x0=x;
            y0=y;
            sprite=new Sprite(new TextureRegion(texture, 0,0, texture.getWidth(),texture.getHeight()));
            sprite.setOrigin(sprite.getWidth()/2.0f,sprite.getHeight()/2.0f);

            sprite.setPosition(x, y);
            sprite.setScale(scale_x);

            // Taken after setScale, so rect's width and height are the scaled size.
            rect = new Rectangle(sprite.getBoundingRectangle());

            max_angle_change=rand.nextInt(30)+40;
            current_angle=0;
            start_angle=0.0f;
            step=(rand.nextInt(2)+1)/10.0f;
            if((rand.nextInt(100)&1)==1)
                step*=-1;
            dy=rand.nextInt(10)+10;
            dy/=5;
            dx=rand.nextInt(5)/10.0f;
            stop_y=rand.nextInt(100);
        }

        /**
         * Advances one frame: drift, rotation swing, then fall, and copies the new position into
         * rect and the sprite.
         */
        public void pre_calc()
        {
            current_dx+=dx;
            // Once the accumulated drift reaches ±max_dx, dx is re-rolled to 0..0.4 in size, with
            // the sign that turns the drift back.
            if(current_dx>=max_dx || current_dx  <=  -max_dx)
            {
                // While the drift stays past the bound this runs on every call, so a roll of 0
                // only delays the turn by a frame.
                dx=rand.nextInt(5)/10.0f;
                if(current_dx>0)
                    dx*=-1;
            }

            current_angle+=step;
            // Example: with max_angle_change 50 and step 0.2 the angle reaches 50 after 250 calls,
            // then the step flips and it swings toward −50.
            if(current_angle>=start_angle+max_angle_change || current_angle<=start_angle-max_angle_change)
                step*=-1;
            point.y-=dy;
            // x moves against dx, so positive drift carries the flake left.
            point.x-=dx;

            rect.x=point.x;
            rect.y=point.y;

            sprite.setPosition(point.x,point.y);
            sprite.setRotation(current_angle);
        }

        /**
         * Re-syncs the sprite with point without moving the flake.
         */
        public void setPos()
        {
            sprite.setPosition(point.x,point.y);
        }
    }

    /**
     * Shrinks rec in place by 40 on the left, right and top and 80 at the bottom; Teremok's (647,
     * 608, 536, 481) becomes (687, 688, 456, 361).
     */
    public Snow(SpriteBatch b, Rectangle rec)
    {
        act_window=rec;

        act_window.x += 40;
        act_window.y += 80;
        act_window.height += -120;
        act_window.width += -80;

        batch=b;

        snowflake_big=ComObject.stretch("russia/snowflake_big.png", factor);
        snowflake_small=ComObject.stretch("russia/snowflake_small.png", factor);

        s_t.reset();
        s_t.interval = rand.nextInt(100)+100;
    }

    public void setFullMode()
    {
        full_mode=true;
    }

    public void passHatObject(Hat hat1)
    {
        hat=hat1;
    }

    public void pre_calc()
    {
        int ind;

        if(s_t.ticked())
        {
            // The size test runs before two flakes are added, so the list can reach 101.
            if (total_stopped < max_stopped && snow_flakes.size<100)
            {
                // Each tick adds one scaled flake with a random stop_y and one full-size flake
                // with stop_y 0.
                generate_snowflake(true);
                generate_snowflake(false);
            }

            s_t.reset();
            s_t.interval = rand.nextInt(100) + 100;
        }

        ind = -1;
        int count = 0;
        int size = snow_flakes.size;
        Rectangle rect;
        int del_index;

        // Picks which stopped flake, counted in list order, becomes the recycle candidate; if
        // fewer than del_index + 1 are stopped, ind stays −1 and nothing is recycled this frame.
        del_index=rand.nextInt(max_stopped);

        for (int i = 0; i < size; i++)
        {
            snowflake snow = snow_flakes.get(i);

            if (snow.stopped)
            {
                // Only flakes stopped before this pass are counted; flakes that stop later in the
                // pass become candidates next frame.
                if (ind == -1)
                {
                    if (count == del_index)
                        ind = i;
                    count += 1;
                }
            }
            else
            {
                snow.pre_calc();
                rect = snow.rect;
                // With a hat, a flake inside the tested interval can stop only on the hat; stop_y
                // applies only outside it.
                if (hat != null)
                {
                    top_bottom ^= 1;
                    if (top_bottom == 1)
                    {
                        if (hat.in_interval_bottom(rect))
                        {
                            if (hat.stop_bottom(rect))
                            {
                                total_stopped += 1;
                                snow.stopped = true;
                                flakes_on_hat.add(i);
                            }
                        }
                        else if (rect.y <= snow.stop_y)
                        {
                            total_stopped += 1;
                            snow.stopped = true;
                        }
                    }
                    else
                    {
                        if (hat.in_interval_top(rect))
                        {
                            if (hat.stop_top(rect))
                            {
                                total_stopped += 1;
                                snow.stopped = true;
                                flakes_on_hat.add(i);
                            }
                        }
                        else if (rect.y <= snow.stop_y)
                        {
                            total_stopped += 1;
                            snow.stopped = true;
                        }
                    }

                }
                else if (rect.y <= snow.stop_y)
                {
                    total_stopped += 1;
                    snow.stopped = true;
                }
            }
        }
        // At most one flake is recycled per frame, and only while the stopped count exceeds
        // max_stopped.
        if(total_stopped>max_stopped)
        {
            // Example: with 51 stopped and del_index 7, the eighth stopped flake is reset and the
            // count drops back to 50.
            if(ind!=-1)
            {
                snow_flakes.get(ind).reset();
                total_stopped -= 1;

                if(flakes_on_hat.contains(ind))
                    flakes_on_hat.remove(ind);
            }
        }
    }

    /**
     * Draws through the shared batch, so it must run between that batch's begin and end.
     */
    public void draw()
    {
        Iterator<snowflake> iter = snow_flakes.iterator();
        while (iter.hasNext())
        {
            snowflake snow = iter.next();
            if(full_mode)
                snow.sprite.draw(batch);
            else
            {
                Rectangle rect = snow.rect;
                if (act_window.overlaps(rect))
                {
                    snow.sprite.draw(batch);
                }
            }
        }
    }

    /**
     * Disposes both textures and nulls the lists, so no other method may be called afterwards.
     */
    public void dispose()
    {
        Iterator<snowflake> iter = snow_flakes.iterator();
        while (iter.hasNext())
        {
            snowflake snow = iter.next();
            snow.sprite=null;
        }

        snow_flakes.clear();
        flakes_on_hat.clear();

        if(snowflake_big!=null)
            snowflake_big.dispose();
        if(snowflake_small!=null)
            snowflake_small.dispose();


        snow_flakes=null;
        flakes_on_hat=null;

        snowflake_big =null;
        snowflake_small =null;
    }

    private void generate_snowflake(boolean scale)
    {
        float x, y, scale_x=1.0f, scale_y=1.0f;
        snowflake snow_;

        // Spawn x is −20..1939 and y is 1200..1349.
        x=rand.nextInt(1960)-20;
        y=rand.nextInt(150)+1200;

        if(scale)
        {
            // Scale is 0.5..0.8 in steps of 0.1.
            scale_x=(5+rand.nextInt(4))/10.0f;
            scale_y=scale_x;
        }

        // Big or small texture with even odds.
        if( (rand.nextInt(100)&1)==1)
        {
            if(scale)
                snow_=new snowflake(snowflake_big, x,y,scale_x,scale_y);
            else
                snow_=new snowflake(snowflake_big,x,y);
        }
        else
        {
            if(scale)
                snow_=new snowflake(snowflake_small, x,y,scale_x,scale_y);
            else
                snow_=new snowflake(snowflake_small,x,y);


        }
        snow_flakes.add(snow_);

    }
}
