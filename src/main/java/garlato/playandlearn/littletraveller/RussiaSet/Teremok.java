/*
 * Builds a window scene in layers. The TransitWindow background and its smoke go at the bottom,
 * the falling snow over them, and the window frame on top. pre_calc advances only the snow. One
 * constructor builds its own background and snow at the opening corner (647, 608); the other takes
 * instances owned by the caller. disposed releases the frame texture and the pick sound, and frees
 * the snow and smoke only when passed_objects is false.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

public class Teremok
{
    public SmokingAnimation smoking;

    protected Texture window_frame;

    protected SpriteBatch batch;

    protected boolean flag_pick = false;

    protected Sound pick_object;

    protected Sound correctSound;
    protected Sound wrongSound;
    protected Vector2 background_corner;
    protected Vector2 frame_corner;
    public TransitWindow transit_window;

    public Snow snow_window;

    /**
     * True when snow_window and smoking are owned elsewhere; disposed then leaves them to their
     * owner.
     */
    public boolean passed_objects = false;

    public Teremok(SpriteBatch hbatch, Sound correctSound_, Sound wrongSound_)
    {
        batch = hbatch;
        correctSound = correctSound_;
        wrongSound = wrongSound_;

        pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));

        window_frame = new Texture("russia/window_frame.png");
        window_frame.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        background_corner = new Vector2(647, 608);
        // The frame is drawn offset (−70, −68) from the opening corner.
        frame_corner = new Vector2(577, 540);

        transit_window = new TransitWindow(batch,background_corner);
        // Snow gets a fresh Rectangle because its constructor shrinks the one it receives.
        snow_window = new Snow(batch, new Rectangle(647, 608, 536, 481));
    }

    /**
     * Takes a shared Snow and TransitWindow; passed_objects must be true for disposed to leave the
     * shared snow alone.
     */
    public Teremok(SpriteBatch hbatch, Sound correctSound_, Sound wrongSound_,Snow snow_window_,TransitWindow transit_window_)
    {
        batch = hbatch;
        correctSound = correctSound_;
        wrongSound = wrongSound_;

        pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));

        window_frame = new Texture("russia/window_frame.png");

        background_corner = new Vector2(647, 608);
        frame_corner = new Vector2(577, 540);

        snow_window=  snow_window_;
        transit_window =transit_window_;
    }

    protected void pre_calc()
    {
        snow_window.pre_calc();

    }

    /**
     * Call order sets the layering: background first, then snow, then the frame over both.
     */
    protected void draw()
    {

        transit_window.draw();

        snow_window.draw();
        batch.draw(window_frame, frame_corner.x, frame_corner.y);


    }

    /**
     * correctSound and wrongSound come from the caller and are not disposed here.
     */
    protected void disposed()
    {
        if (window_frame != null)
            window_frame.dispose();
        if(!passed_objects)
        {
            if (snow_window != null)
                snow_window.dispose();
            if (smoking != null)
                smoking.dispose();
        }
        if(pick_object!=null)
            pick_object.dispose();

        window_frame = null;
        snow_window = null;
        smoking = null;
        pick_object = null;
    }
}
