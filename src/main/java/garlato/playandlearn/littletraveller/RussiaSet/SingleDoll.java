/*
 * Moves one doll, kept as top, bottom and merged rectangles in BaseDoll, by drag, by straight
 * steps of 15 units and along curves from BezierDocking. set_init_rectangles must run before any
 * dragging, because implement_touch anchors its Dragging to init_rect_top. The first call of
 * implement_touch also stores the current rectangles as the base for every later offset, and
 * move_To uses the same stored base. The per-frame methods return false, or reach a final stage,
 * when their motion is done, so a caller polls them each frame.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;

public class SingleDoll extends BaseDoll {

    public boolean touchable = true;
    public boolean catched = false;
    public boolean departure = false;
    private float big_doll_up_factor = 0.6f;
    public float doll_top_y;

    /**
     * stage follows bezier_stages; docking_bezier moves it from MAIN to DOWN to END.
     */
    public int stage = 0;
    public class bezier_stages {
        public static final int VOID = 0;
        public static final int MAIN = 1;
        public static final int DOWN = 2;
        public static final int END = 3;
    }

    public SingleDoll(SpriteBatch spB,
                      float x, float y, float scale, int index) {
        super(spB, x,y,scale,index);
    }

    private Dragging drag = null;
    public Rectangle  init_rect_top, init_rect_bottom;

    private float   dx ,dy;
    private float step = 15.0f;

    /**
     * Offsets from Dragging are added to the rectangles as they were at the first touch, not to
     * their current positions.
     */
    public void implement_touch(boolean touch, Vector3 touchPos) {

        if (drag == null){
            rect_top_0 = new Rectangle (rect_top);
            rect_bottom_0 = new Rectangle (rect_bottom);
            drag = new Dragging (init_rect_top.x,init_rect_top.y);
        }

        Vector2 result = drag.touchResult(touch, touchPos);

        if (result !=null){

            rect_bottom.x = rect_bottom_0.x+result.x;
            rect_bottom.y = rect_bottom_0.y+result.y;

            rect_top.x = rect_top_0.x+result.x;
            rect_top.y = rect_top_0.y+result.y;

            rect_merged.x=rect_bottom.x;
            rect_merged.y=rect_bottom.y;

            update_overlap_rect();
        }
    }

    public void move_To(float X, float Y){

        rect_bottom.x = rect_bottom_0.x+X;
        rect_bottom.y = rect_bottom_0.y+Y;

        rect_top.x = rect_top_0.x+X;
        rect_top.y = rect_top_0.y+Y;

        rect_merged.x=rect_bottom.x;
        rect_merged.y=rect_bottom.y;

        update_overlap_rect();
    }

    private BezierDocking b_d=null;
    /**
     * The curve runs from the doll's current spot to a point above its destination at height
     * doll_top_y; stage 1 hands control to docking_bezier.
     */
    public void start_bezier_docking(){
        if (b_d!=null) b_d=null;

        Vector2 start= new Vector2(rect_merged.x, rect_merged.y);
        Vector2  middle = new Vector2(destination_point.x, doll_top_y);

        b_d=new BezierDocking(start, middle, 50);
        stage=1;
    }

    private BezierDocking rolling=null;
    /**
     * Control points are the current spot, a point 400 further in y, a point 600 further in x, and
     * the home position from init_rect_bottom, with both ends listed twice. Poll the result with
     * rolling_bezier.
     */
    public void start_rolling_back(){

        Vector2 start= new Vector2(rect_merged.x, rect_merged.y),
                down= new Vector2(rect_merged.x, rect_merged.y+400.0f),
                lat= new Vector2(rect_merged.x+600.0f, rect_merged.y+400.0f),
                last=new Vector2(init_rect_bottom.x, init_rect_bottom.y);
        Vector2[] control = {start,start,down,lat,last,last};
        rolling = new BezierDocking(control, 50);
    }

    /**
     * Each call moves the doll to the curve's next point; when the curve runs out it is disposed
     * and false is returned.
     */
    public boolean rolling_bezier(){

        Vector2 res;
        if ((res = rolling.get_next()) == null) {
            rolling.dispose();
            return false;
        }else
            moveTo(res.x, res.y);
        return true;
    }


    /**
     * Stage 2 descends 15 per call until the doll is at or below destination_point.y, then snaps
     * onto it. For example, from y 300 with destination 260 the doll goes to 285, 270 and 255,
     * then snaps to 260 and stage becomes 3.
     */
    public void docking_bezier() {
        if (stage==1) {
            Vector2 res;
            if ((res = b_d.get_next()) == null) {
                stage=2;
                dx=0.0f;
                dy=-step;
                b_d.dispose();
            }else
                moveTo(res.x, res.y);
        }else if (stage==2){
            if (rect_merged.y<=destination_point.y) {
                stage=3;
                moveTo(destination_point.x, destination_point.y);
            }else {
                moveTo(rect_merged.x,rect_merged.y+dy);
            }
        }
    }

    /**
     * Rises 15 per call and returns false on the call that goes past 0.6 of doll_top_y, for
     * example past 300 when doll_top_y is 500; that last step is still taken.
     */
    public boolean upping_doll(){
        float y = rect_merged.y+step;
        moveTo(rect_merged.x,y);
        if (y>doll_top_y*big_doll_up_factor) return false;
        return true;
    }

    public boolean upping_doll_medium(){
        float y = rect_merged.y+step;
        moveTo(rect_merged.x,y);
        if (y>doll_top_y) return false;
        return true;
    }

    /**
     * Descends 15 per call; a step that goes below init_y is clamped to init_y and ends the
     * motion.
     */
    public boolean dropping_doll(){
        float y = rect_merged.y-step;
        float x = rect_merged.x;
        moveTo(x,y);
        if (y<init_y) {
            moveTo(x,init_y);
            return false;
        }

        return true;
    }

    /**
     * Stores copies, so later moves leave the home rectangles unchanged.
     */
    public void set_init_rectangles(){
        init_rect_top = new Rectangle (rect_top);
        init_rect_bottom = new Rectangle (rect_bottom);
    }

    public void go_back(){
        rect_top.x=init_rect_top.x;
        rect_top.y=init_rect_top.y;
        rect_bottom.x=init_rect_bottom.x;
        rect_bottom.y=init_rect_bottom.y;
        rect_merged.x=rect_bottom.x;
        rect_merged.y=rect_bottom.y;
        update_overlap_rect();
    }
}
