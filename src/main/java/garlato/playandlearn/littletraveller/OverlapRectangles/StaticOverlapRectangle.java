/*
 * A Rectangle scaled about the centre of a base box, for example a 100x50 box at (0,0) with factor
 * 0.6 becomes 60x30 at (20,10).
 */
package garlato.playandlearn.littletraveller.OverlapRectangles;

import com.badlogic.gdx.math.Rectangle;

public class StaticOverlapRectangle extends Rectangle {
    //
    public StaticOverlapRectangle(Rectangle base_rect, float scale){
        super();
        width = base_rect.width * scale ; height = base_rect.height * scale;
        x  = base_rect.x + (base_rect.width - width) / 2; y  = base_rect.y + (base_rect.height  - height) / 2;
    }
    //
    public StaticOverlapRectangle(float x, float y, float base_width, float base_height, float factor){
        super();
        width = base_width * factor ; height = base_height * factor;
        this.x  = x + (base_width - width) / 2;
        this.y  = y + (base_height  - height) / 2;
    }
}//class
