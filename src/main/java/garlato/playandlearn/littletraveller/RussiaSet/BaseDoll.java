/*
 * Models one nesting doll drawn from bottom, top and mask textures, which are scaled with
 * ComObject.stretch unless factor is exactly 1. rect_bottom places the doll, rect_top sits
 * merge_factor of the bottom's height above it, and rect_merged covers both, with overlap_rect as
 * a centred shrunk copy of rect_merged. moveTo shifts all of these together, and the draw methods
 * read them, so sprites follow the rectangles. After setOpenHead or setCloseHead, calling
 * rotate_head once per frame turns the top sprite between 0 and about -90 degrees until it returns
 * false. setDestination writes where another doll should go inside this one.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;

@SuppressWarnings("Duplicates")
public  class BaseDoll {
    //
    public int uniq_name;
    //
    public float overlap_factor = 0.6f;
    /**
     * The top rectangle starts at this fraction of the bottom's height; for a bottom 100 high,
     * rect_top.y is start_y + 53.8.
     */
    protected float merge_factor = 0.53808355f;
    /**
     * Height of the top sprite's pivot, as a fraction of the bottom sprite's height.
     */
    private float rotate_y_factor = 0.21375921f;
    //
    public Vector2 destination_point = new Vector2();
    /**
     * Null until init_final_destination_point copies destination_point, so setDestination() may
     * only be called after that.
     */
    public Vector2 init_destination_point ;
    /**
     * Set from rect_merged.y by set_init_y.
     */
    protected float init_y;
    //
    private float max_angle_change = -90f;
    private float current_angle = 0f;
    /**
     * The sign of step picks the direction: negative opens and positive closes. At 0, rotate_head
     * takes the closing branch and returns false right away while the head is shut.
     */
    private float step = 0f;
    private float step_init = 2.4f;
    /**
     * rotate_head clears this when the head is fully closed.
     */
    public boolean flag_close_sound = false;
    public boolean draw_shadow = false;
    //
    protected Texture bottom;
    protected Texture top;
    protected  Texture mask;
    private Texture shadow;
    //
    private Sprite shadow_sprite;
    //
    protected SpriteBatch batch;
    //
    protected Sprite doll_bottom_sprite;
    protected Sprite doll_top_sprite;
    protected Sprite doll_mask_sprite;
    //
    private float center_x = 0.53404254f, center_y = 0.12285012f;
    //
    public Rectangle rect_bottom ;
    public Rectangle rect_bottom_0;
    public Rectangle rect_top;
    public Rectangle rect_top_0;
    public Rectangle rect_merged;
    //
    public Rectangle overlap_rect;
    /**
     * Copy of rect_merged as it was at construction.
     */
    protected Rectangle init_rect;
    //
    public BaseDoll(SpriteBatch batch, float start_x, float start_y, float factor, int uniq_name){
        //
        this.uniq_name= uniq_name;
        //
        if(factor == 1f) {
            // At factor 1 the files are loaded unscaled; the shadow below is always passed through
            // stretch.
            this.bottom = new Texture("russia/russian_doll_base.png");
            this.top = new Texture("russia/russian_doll_top.png");
            this.mask = new Texture("russia/russian_doll_mask.png");
        } else {

            this.bottom = ComObject.stretch("russia/russian_doll_base.png", factor);
            this.top = ComObject.stretch("russia/russian_doll_top.png", factor);
            this.mask = ComObject.stretch("russia/russian_doll_mask.png", factor);
        }
        //
        shadow =  ComObject.stretch("russia/shadow_doll.png", factor);
        //
        this.shadow_sprite = new Sprite(new TextureRegion(shadow, 0, 0, shadow.getWidth(), shadow.getHeight()));
        //
        this.shadow_sprite.setOrigin(this.shadow_sprite.getWidth()/2, this.shadow_sprite.getHeight()/2);
        //
        this.batch = batch;
        //
        //now doll sprites
        this.doll_bottom_sprite = new Sprite(new TextureRegion(this.bottom, 0, 0, this.bottom.getWidth(), this.bottom.getHeight()));
        this.doll_top_sprite = new Sprite(new TextureRegion(this.top, 0, 0, this.top.getWidth(), this.top.getHeight()));
        this.doll_mask_sprite = new Sprite(new TextureRegion(this.mask, 0, 0, this.mask.getWidth(), this.mask.getHeight()));

        //
        //rects
        this.rect_bottom = new Rectangle(start_x, start_y, this.bottom.getWidth(), this.bottom.getHeight());
        // Only the top is offset upward; both rectangles share start_x.
        this.rect_top = new Rectangle(start_x, start_y + (this.rect_bottom.height * merge_factor), this.top.getWidth(), this.top.getHeight());
        //
        this.doll_top_sprite.setOrigin(this.doll_bottom_sprite.getWidth() + 2, this.doll_bottom_sprite.getHeight() * rotate_y_factor);
        //
        //merged rect
        this.rect_merged = new Rectangle(this.rect_bottom.x, this.rect_bottom.y, this.rect_bottom.width, (this.rect_bottom.height * merge_factor) + this.rect_top.height);
        //
        this.overlap_rect = new Rectangle();
        // For example, with bottom height 100 and top height 60, rect_merged is 113.8 high; at
        // width 100 and factor 0.6, the overlap box is 60x68.28, offset by (20, 22.76).
        this.overlap_rect.width  = this.rect_merged.width * this.overlap_factor ; this.overlap_rect.height = this.rect_merged.height * this.overlap_factor;
        this.overlap_rect.x  = this.rect_merged.x + (this.rect_merged.width - this.overlap_rect.width) / 2;
        this.overlap_rect.y  = this.rect_merged.y + (this.rect_merged.height  - this.overlap_rect.height) / 2;
        //
        this.init_rect = new Rectangle(this.rect_merged);
        //
    }//constructor
    //
    public void init_final_destination_point(){
        //
        this.init_destination_point = new Vector2(this.destination_point);
        //
    }
    //
    public void setShadow(){
        //
        float shadow_x = ((this.rect_bottom.x + this.rect_bottom.width * this.center_x)  -  this.shadow.getWidth() / 2f);
        // Centres the shadow on the point given by center_x and center_y within rect_bottom; the
        // draw methods do not move the shadow, so this must be called again after moveTo.
        float shadow_y = ((this.rect_bottom.y + this.rect_bottom.height * this.center_y)- this.shadow.getHeight() / 2f);
        this.shadow_sprite.setPosition(shadow_x, shadow_y);
    }//method
    //
    public void update_overlap_rect(float factor){
        //
        this.overlap_factor = factor;
        //
        this.overlap_rect.width  = this.rect_merged.width * this.overlap_factor ; this.overlap_rect.height = this.rect_merged.height * this.overlap_factor;
        // Unlike the no-argument version, this recomputes the size from the new factor as well as
        // the position.
        this.overlap_rect.x  = this.rect_merged.x + (this.rect_merged.width - this.overlap_rect.width) / 2;
        this.overlap_rect.y  = this.rect_merged.y + (this.rect_merged.height  - this.overlap_rect.height) / 2;
    }//set the overlap rect
    //
    public void setDestination(BaseDoll base_doll){
        //
        base_doll.destination_point.x = this.rect_merged.x + (this.rect_merged.width - base_doll.rect_merged.width)/2;
        // Centres the other doll horizontally inside this one and puts it 10 units above this
        // doll's base; for example, this x=0 width 100 and other width 60 gives x=20.
        base_doll.destination_point.y = this.rect_merged.y + 10f;
    }//set the one belongs to BaseDoll
    //
    public void setDestination(){
        //
        this.destination_point.x = this.init_destination_point.x;
        // Restores the point saved by init_final_destination_point.
        this.destination_point.y = this.init_destination_point.y;
    }//method
    //
    public void set_init_y(){this.init_y = this.rect_merged.y;}
    //
    public void moveTo(float x, float y){
        //
        this.rect_bottom.x = x;
        // The top keeps its merge_factor offset and rect_merged takes the new corner; sizes are
        // unchanged, so overlap_rect is only moved, not resized.
        this.rect_bottom.y = y;
        //
        this.rect_top.x = x;
        this.rect_top.y = y + this.rect_bottom.height * this.merge_factor ;
        //
        this.rect_merged.x = this.rect_bottom.x; this.rect_merged.y = this.rect_bottom.y;
        //
        this.update_overlap_rect();
        //
    }//update
    //
    public  void update_overlap_rect(){
        //
        this.overlap_rect.x= this.rect_bottom.x + (this.rect_merged.width - this.overlap_rect.width) / 2;
        // rect_bottom and rect_merged share x and y after moveTo, so this keeps overlap_rect
        // centred in rect_merged.
        this.overlap_rect.y= this.rect_bottom.y  + (this.rect_merged.height - this.overlap_rect.height) / 2;
        //
    }//set the overlap rect
    //
    public void draw_bottom(){
        // draw_bottom, draw_top and draw_mask let a caller draw the layers one at a time; draw
        // covers shadow, bottom and top but never the mask.
        if(this.draw_shadow) this.shadow_sprite.draw(batch);
        //
        this.doll_bottom_sprite.setPosition(this.rect_bottom.x, this.rect_bottom.y);
        //
        this.doll_bottom_sprite.draw(batch);
        //
    }//draw
    //
    public void draw_top(){
        //
        this.doll_top_sprite.setPosition(this.rect_top.x, this.rect_top.y);
        //
        this.doll_top_sprite.draw(batch);
    }//draw
    //
    public void draw_mask(){
        //
        this.doll_mask_sprite.setPosition(this.rect_bottom.x, this.rect_bottom.y);
        //
        this.doll_mask_sprite.draw(batch);
        //
    }//draw
    //
    public void draw(){
        //
        if(this.draw_shadow) this.shadow_sprite.draw(batch);
        //
        this.doll_bottom_sprite.setPosition(this.rect_bottom.x, this.rect_bottom.y);
        //
        this.doll_bottom_sprite.draw(batch);
        //
        this.doll_top_sprite.setPosition(this.rect_top.x, this.rect_top.y);
        // Positions are set just before each draw, so the sprites always match the rectangles as
        // they are at draw time.
        this.doll_top_sprite.draw(batch);
        //
    }//draw
    //
    public void setOpenHead(){
        //
        this.step = -this.step_init;
        //
    }//method
    //
    public void setCloseHead(){this.step = this.step_init;}
    //
    public boolean rotate_head(){
        //
        if(this.step<0) {
            //opening doll
            if (this.current_angle > this.max_angle_change)  {
                //
            } else {
                // Opening continues while current_angle is above -90: from 0 with steps of 2.4,
                // the 38th call reaches -91.2, and the next call returns false. Closing adds 2.4
                // while the angle is below 0 and clamps at 0; at 0 it clears flag_close_sound and
                // returns false. Each true return leaves the new angle applied to the top sprite.
                return false;
            }
            //
        } else {
            //closing doll
            if (this.current_angle < 0f) {
                //
                this.percent_closing();
            } else {
                //
                this.flag_close_sound = false;
                //
                return false;
            }
            //
        }//(opening = false)
        //
        this.current_angle += this.step;
        //
        if(this.current_angle>0f) this.current_angle = 0f;
        //
        this.doll_top_sprite.setRotation(this.current_angle);
        //
        return true;
        //
    }//method
    //
    public float percent_closing(){
        //
        float vertical_angle = 90f, angle = Math.abs(this.doll_top_sprite.getRotation());
        //
        return ((vertical_angle - angle) / vertical_angle) * 100f;
        //
    }//method
    //
    public void dispose(){
        // The sprites still refer to these textures, so no draw method may run after dispose.
        if(this.bottom !=null) this.bottom.dispose();
        if(this.top !=null) this.top.dispose();
        if(this.mask !=null) this.mask.dispose();
        //
        if(this.shadow !=null) this.shadow.dispose();
        //
        this.shadow= null;
        // Fields are nulled after disposal, so a second dispose call skips them.
        this.shadow_sprite = null;
        this.bottom = null; this.top = null; this.mask = null;
    }//method
    //
}//class
