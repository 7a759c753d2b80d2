/*
 * Plays a four-frame smoke loop from the russia/smoke images, moving forward and then back through
 * the frames. pre_calc must be called each frame to advance the frame index, and draw paints the
 * current frame centred horizontally on x with its bottom at y. The scaled constructor draws
 * filtered, scaled sprites, while the rectangle constructor draws the raw textures at a point set
 * by updateXY.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

public class SmokingAnimation {
    /**
     * The sprites are built on these textures, so they cannot be drawn once dispose has freed
     * them.
     */
    private Array<Texture> smokes=new Array<Texture>();
    private Array<Sprite> sprites=new Array<Sprite>();
    protected SpriteBatch batch;
    private int smoke_counter=0;
    private int index=0;
    private boolean dir=true;
    /**
     * The frame changes when the counter exceeds delay, which happens once every 31 calls.
     */
    private int delay = 30;
    private float x,y;
    public float width, height;

    private float scale;
    public boolean use_sprite = false;

    public SmokingAnimation(SpriteBatch spB, float pos_x, float pos_y, float scale){

        batch=spB;
        set_XY(pos_x,pos_y);

        use_sprite = true;
        this.scale = scale;

        for(int i=1;i<=4;i++)
            smokes.add(new Texture("russia/smoke/smoke"+Integer.toString(i)+".png"));

        for (Texture it : smokes) {
            it.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        for (Texture ti : smokes) {
            Sprite sprite = new Sprite(new TextureRegion(ti, 0, 0,
                    ti.getWidth(), ti.getHeight()));
            sprite.setOrigin(0,0);
            sprite.setScale(this.scale);
            sprites.add(sprite);
        }
    }

    public SmokingAnimation(SpriteBatch spB, Rectangle r1){
        batch=spB;
        updateXY(r1);

        for(int i=1;i<=4;i++)
            smokes.add(new Texture( "russia/smoke/smoke"+Integer.toString(i)+".png"));
    }

    /**
     * The index runs 0,1,2,3,2,1,0,1 and so on. Reaching size 4 steps back to 2 and turns around,
     * and dropping to -1 steps up to 1 and turns around, so the end frames are not shown twice in
     * a row.
     */
    public void pre_calc(){
        smoke_counter++;
        if (smoke_counter>delay){
            smoke_counter=0;
            if (dir){
                index++;
                if (index==smokes.size)
                {   index -=2; dir=false; }
            }else{
                index--;
                if (index<0)
                {   index +=2; dir=true; }
            }
        }
    }

    /**
     * Anchors the smoke at 0.623 of the rectangle's width, on its top edge.
     */
    public void updateXY(Rectangle r1){
        x=r1.x+r1.width*0.623f;
        y=r1.y+r1.height;
    }

    public void shiftXY(float delta_x, float delta_y){
        x+=delta_x; y+=delta_y;
    }

    public void set_XY(float pos_x, float pos_y){
        x=pos_x;  y=pos_y;
    }

    public void draw(){


    if (use_sprite) {
        Sprite sprite = sprites.get(index);
        // The sprites scale from a bottom-left origin, so their drawn width is width times scale;
        // subtracting half of that centres the frame on x.
        sprite.setPosition(x - sprite.getWidth() * sprite.getScaleX() * 0.5f, y);
        sprite.draw(batch);
    }else {
        Texture texture = smokes.get(index);
        batch.draw(texture, x - texture.getWidth() * 0.5f, y);
    }

    }

    public void dispose() {

        if (smokes != null) {
            for (Texture it : smokes)
                if (it != null) it.dispose();
            smokes.clear();
            smokes=null;
        }
    }
}
