/*
 * Precomputes size points along a Catmull-Rom spline, then hands them out one at a time through
 * get_next. step is the cursor that is_last and get_progress read and that reset rewinds.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.Vector2;

@SuppressWarnings({"unused", "SuspiciousNameCombination", "UnnecessaryLocalVariable"})
public class BezierDocking {
    // Path sampled from a Catmull-Rom spline
    private int               step;
    private int               size;
    private Vector2[]         bezier_path;

    public BezierDocking(Vector2 start, Vector2 end, int size) {
        step   = 0;
        this.size = size;

        Vector2 v0 = new Vector2();
        Vector2 v1 = new Vector2();
        Vector2 v2 = new Vector2();
        Vector2 v3 = new Vector2();
        Vector2 v4 = new Vector2();

        // The middle control point is pushed sideways past start, away from end; start.x 100 and
        // end.x 300 give 100 - 200, clamped to 0.
        if (start.x >= end.x) v2.x = start.x + (start.x - end.x); // margin_right
        else           v2.x = Math.max(0, start.x - (end.x - start.x));// margin_left

        // Set Y
        v2.y = (start.y + end.y)  / 2f;
        v1.set(start);
        v0.set(start);
        v3.set(end);
        v4.set(end);

        // A Catmull-Rom curve runs only between its inner points, so repeating start and end as
        // outer points makes the path begin exactly at start and finish exactly at end.
        Vector2[] points = {v0, v1, v2, v3, v4};

        bezier_path = new Vector2[this.size];

        CatmullRomSpline<Vector2> bezier  = new CatmullRomSpline<Vector2>(points, false);
        // size needs to be at least 2 so progress runs from 0 at the first sample to exactly 1 at
        // the last.
        float n2 = size-1;
        for (int i = 0; i < this.size; i++) {
            bezier_path[i] = new Vector2();
            float progress = (float)i/n2;
            bezier.valueAt(bezier_path[i], progress);
        }
    }
    
    public BezierDocking(Vector2[] points, int size) {
        step   = 0;
        this.size = size;

        bezier_path = new Vector2[this.size];

        CatmullRomSpline<Vector2> bezier  = new CatmullRomSpline<Vector2>(points, false);
        float n2 = size-1;
        for (int i = 0; i < this.size; i++) {
            bezier_path[i] = new Vector2();
            float progress = (float)i/n2;
            bezier.valueAt(bezier_path[i], progress);
        }

    }

    // Reaches 1 only once every point has been taken.
    public float get_progress() {
        return (float)step / (float)size;
    }
    
    public boolean is_last() {
        return step == size;
    }

    public Vector2 get_next() {
        if (step >= size) return null;
        return bezier_path[step++];
    }

    public void reset() {
        step = 0;
    }

    public void dispose() {
        if (bezier_path != null) bezier_path = null;
    }

}
