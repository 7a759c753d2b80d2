/*
 * A shrunk, centred hit box that follows a parent rectangle by keeping the offset it had when
 * built, and jumps back to its starting place on reset.
 */
package garlato.playandlearn.littletraveller.OverlapRectangles;

import com.badlogic.gdx.math.Rectangle;

public class DynamicOverlapRectangle extends StaticOverlapRectangle {
    //
    private float init_x, init_y;
    private float dx, dy;

    private Rectangle parent_rect;
    //
    public DynamicOverlapRectangle(Rectangle rect, float factor){
        super(rect, factor);
        dx = x - rect.x ; dy = y - rect.y;
        init_x = x; init_y = y;
        this.parent_rect = rect;
    }
    //
    public void update(){
        x = parent_rect.x + dx ;
        y = parent_rect.y + dy ;
    }
    //
    public void reset(){x = init_x; y = init_y;}
}//class
