/*
 * Keeps an object's bounds in rect and a smaller centred hit box in overlap_rect, and limits a
 * repeated event to once per interval. Size rect, call setOverlapRect once, then call
 * update_overlap_rect after each move so the hit box follows without being resized.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.TimeUtils;

@SuppressWarnings("All")
public class BaseObject  {
    public Rectangle rect;
    public Rectangle overlap_rect;
    private long interval;
    private long start_time;
    public int pair_key;

    public BaseObject(int pair_key){
        this.rect = new Rectangle();
        this.overlap_rect = new Rectangle();
        this.overlap_factor = 0.4f;
        this.interval = 2000;
        this.pair_key = pair_key;
    }

    public float overlap_factor;
    /**
     * Scales both sides by overlap_factor and centres the box; rect width 100 at x 10 with 0.4
     * gives width 40 at x 40.
     */
    public void setOverlapRect(){
        overlap_rect.width = rect.width * overlap_factor;
        overlap_rect.height = rect.height * overlap_factor;
        overlap_rect.x = rect.x + (rect.width  - overlap_rect.width ) / 2f;
        overlap_rect.y = rect.y + (rect.height - overlap_rect.height) / 2f;
    }

    public void update_overlap_rect() {
        overlap_rect.x = rect.x + (rect.width  - overlap_rect.width ) / 2f;
        overlap_rect.y = rect.y + (rect.height - overlap_rect.height) / 2f;
    }

    public boolean start_wrong_sound() {
        if ((TimeUtils.millis() - start_time) >= interval){
            start_time = TimeUtils.millis();
            return true;
        }
        return false;
    }

    /**
     * Tests only this hit box against the other's full rect, so a.overlapped(b) can differ from
     * b.overlapped(a).
     */
    public boolean overlapped(BaseObject other_object){
        return this.overlap_rect.overlaps(other_object.rect);
    }

    /**
     * A non-positive start_time makes the elapsed time at least the current millis, so the next
     * start_wrong_sound call returns true.
     */
    public void reset_timer() {
        start_time = -Math.abs(start_time);
    }
}
