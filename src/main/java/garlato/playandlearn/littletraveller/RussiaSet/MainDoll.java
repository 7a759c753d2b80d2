package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * The outer doll. It holds inner_container and throttles the wrong-answer sound.
 */
public class MainDoll extends BaseDoll {
    //
    private long start_time;
    public Array<SingleDoll> inner_container = new Array<SingleDoll>();
    /**
     * start_wrong_sound returns true at most once per 2000 ms. reset_timer makes start_time negative, for
     * example 5000 to -5000 (and keeps it so on later calls), so the next call returns true.
     */
    private long interval = 2000;
    //
    public MainDoll(SpriteBatch batch, float start_x, float start_y, float factor, int uniq_name){
        super(batch, start_x, start_y, factor, uniq_name);
    }//constructor
    //
    public boolean start_wrong_sound(){
        //
        if(TimeUtils.millis() - this.start_time>=this.interval) {
            //
            this.start_time = TimeUtils.millis();
            //
            return true;
        }
        //
        return false;
    }//method
    //
    public void reset_timer(){
        //
        this.start_time = -Math.abs(this.start_time);
    }
    //
}//class
