/*
 * Models a hat as a collision surface for snowflakes, with a rectangle the size of its texture, a
 * top band and a bottom band placed at fixed fractions. Each band holds 10 random integer stop
 * heights in the lower 80% of the band. stop_top and stop_bottom choose one height from the
 * flake's x offset modulo 10 and report whether a rectangle inside the band has fallen to it,
 * while the in_interval methods test horizontal reach. moveTo shifts the bands, the stop heights
 * and every flake listed in snow.flakes_on_hat by the same amount, so init must run after snow is
 * set and before moveTo.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import java.util.HashSet;
import java.util.Random;

public class Hat {
    //
    private int array_size = 10;
    //
    private float topX = 0.057471264f, topY = 0.6966292f;
    //
    public Rectangle hat = new Rectangle();
    //
    public Rectangle top;
    /**
     * Offsets of the top band from the hat corner; they are stored in the constructor and reused
     * by moveTo.
     */
    private float incrX,incrY;
    private Random rand;
    public int[] top_random;
    //
    public Rectangle bottom;
    public int[] bottom_random;
    //
    public Snow snow;
    /**
     * Both are filled by init from snow and are null before that.
     */
    Array<Snow.snowflake> snow_flakes;
    HashSet on_hat;
    //
    public Hat(Texture tex, float hatX, float hatY){
        //
        this.hat.width = tex.getWidth() ; this.hat.height = tex.getHeight();
        this.hat.x = hatX; this.hat.y =  hatY;
        //
        this.top = new  Rectangle();
        // Each assignment also stores the offset; for a 100x100 hat at (0,0), top starts at (5.75,
        // 69.66).
        this.top.x = this.hat.x + (this.incrX = this.topX * this.hat.width);
        this.top.y = this.hat.y + (this.incrY = this.topY * this.hat.height);
        // nextInt needs a positive bound, so a band must be tall enough that height * 0.8
        // truncates to at least 1, or construction throws.
        this.top.width = this.hat.width *  0.6781609f ; this.top.height = this.hat.height * 0.30337077f;
        //
        this.rand = new Random();
        //
        this.top_random = new int[this.array_size];
        //
        for(int i=0; i< this.top_random.length ; i++){
            //
            this.top_random[i] = (int)this.top.y + this.rand.nextInt((int)( this.top.height *  0.8));
        }
        //
        this.bottom = new Rectangle(this.hat);
        // The bottom band shares the hat's corner and width; at height 100 it is 34.27 tall, so
        // the bound is 27 and the stop heights are bottom.y + 0..26.
        this.bottom.height = this.hat.height * 0.34269664f;
        //
        this.bottom_random = new int[this.array_size];
        //
        for(int i=0; i< this.bottom_random.length ; i++){
            //
            this.bottom_random[i] = (int)this.bottom.y + this.rand.nextInt((int)( this.bottom.height *  0.8));
        }
        //
    }//constructor
    //
    public void init(){
        //
        this.on_hat = this.snow.flakes_on_hat;
        this.snow_flakes = this.snow.snow_flakes;
        //
    }
    //
    public void moveTo(float hatX, float hatY){
        //
        float prev_x = this.hat.x, prev_y = this.hat.y;
        //
        this.hat.x = hatX; this.hat.y =  hatY;
        // dx and dy come from float positions and move the flakes resting on the hat; on_hat holds
        // indices into snow_flakes.
        float dx = this.hat.x - prev_x , dy = this.hat.y - prev_y ;
        //
        int prev_top_y = (int)  this.top.y, prev_bottom_y = (int)  this.bottom.y;
        //
        this.top.x = (this.hat.x + this.incrX) ;
        this.top.y = (this.hat.y + this.incrY);
        //
        this.bottom.x = this.hat.x ;
        this.bottom.y = this.hat.y  ;
        //
        //update random array
        for(int i=0, top_size =this.top_random.length; i< top_size ; i++){
            //
            this.top_random[i] += this.top.y - prev_top_y;
            // The shift is new y minus the truncated old y, and the compound assignment truncates
            // again; for example, old top.y 69.66 gives prev 69, new 79.66 adds 10.66, and 70
            // becomes 80.
            this.bottom_random[i] += this.bottom.y - prev_bottom_y;
        }
        //
        //update snow_flake
        //
        for(Object index : this.on_hat){
            //
            Snow.snowflake sf = this.snow_flakes.get((int) index);
            //
            sf.point.x += dx; sf.point.y += dy;
            //
            sf.setPos();
            //
        }
        //
    }//method
    //
    public boolean in_interval_top(Rectangle rect){
        //
        if(rect.x>= this.top.x - rect.width / 4 && rect.x <= this.top.x + this.top.width - rect.width / 4) return true;
        // Reach test: rect.x must lie in [top.x - w/4, top.x + top.width - w/4], where w is the
        // rectangle's width.
        return false;
    }//method
    //
    public boolean stop_top(Rectangle rect){
        //
        if( rect.y> this.top.y + this.top.height || rect.y<= this.top.y) return false;
        //
        int index = (int) ((rect.x - this.top.x) % this.array_size);
        //
        if(index < 0 || index >= this.top_random.length) return false;// it goes to -1 in the index calculation when rect.x< this.top.x
        //
        if((int)rect.y <= this.top_random[index]) return true;
        // Java's % keeps the sign, so a rect left of top.x gives a negative index and false;
        // rect.x = top.x + 23.5 gives 3.5, truncated to 3, and the result is true when (int)rect.y
        // <= top_random[3] while rect.y is in (top.y, top.y + height].
        return false;
    }//stop
    //
    public boolean in_interval_bottom(Rectangle rect){
        //
        if(rect.x>= this.bottom.x - rect.width / 4 && rect.x <= this.bottom.x + this.bottom.width - rect.width / 4) return true;
        // Same reach test as in_interval_top, against the bottom band.
        return false;
    }//method
    //
    public boolean stop_bottom(Rectangle rect){
        //
        if( rect.y> this.bottom.y + this.bottom.height || rect.y<= this.bottom.y) return false;
        //
        int index = (int) ((rect.x - this.bottom.x) % this.array_size);
        //
        if(index < 0 || index >= this.bottom_random.length) return false;// it goes to -1 when rect.x< this.bottom.x
        //
        if((int)rect.y <= this.bottom_random[index]) return true;
        // Same lookup as stop_top, against the bottom band and bottom_random.
        return false;
    }//stop
    //
}//class
