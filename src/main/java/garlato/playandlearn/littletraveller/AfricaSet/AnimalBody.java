/*
 * Models the body half of an animal puzzle piece, which sits on the bottom margin and takes a
 * dragged head. overlap decides whether a touch rectangle counts as landing on the body, and
 * start_wrong_sound limits a repeated wrong-answer signal to one per interval.
 * create_overlap_rectangle must run after dest_rect is set and before overlap is called, because
 * overlap reads overlap_rect on every call.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.TimeUtils;

import garlato.playandlearn.littletraveller.OverlapRectangles.StaticOverlapRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;

/** Animal body object */
public class AnimalBody extends AnimalObject {

   //Rectangle of the place body to be dragged
   public Rectangle dest_rect = null;

   public StaticOverlapRectangle overlap_rect = null, bottom_overlap_rect = null, top_overlap_rect = null;

   //Has this object been completed
   public boolean completed = false;

   /**
    * Interval in milliseconds, since start_time comes from TimeUtils.millis.
    */
   private long start_time, interval = 2000;

   /** Constructor */
   public AnimalBody(ConfigurationsData conf_data, SpriteBatch batch, String _animal, int index, String _dir)
   {
      super(conf_data, batch, _animal, _dir + _animal + "_body.png", index);

      rect.y = conf_data.sp.bottom_margin;

      start_time = TimeUtils.millis();
   }

   /** reset timer */
   public void reset_timer()
   {
      // A negative start time makes the elapsed time in start_wrong_sound huge, so its next call
      // returns true at once. Math.abs keeps a repeated reset negative.
      start_time = -Math.abs(start_time);
   }

   /** start wrong sound */
   public boolean start_wrong_sound()
   {
      // A call 1500 ms after the last success returns false, and a call at 2100 ms returns true
      // and restarts the window.
      if ((TimeUtils.millis() - start_time) >= interval) {
         start_time = TimeUtils.millis();
         return true;
      }
      else
         return false;
   }

   /** Animal body and touched rectangle overlapped? */
   public boolean overlap(Rectangle r)
   {
      if (conf_data.easy_touch) {
         if (overlap_rect.overlaps(r))
            return true;
         else if (top_overlap_rect.overlaps(r))
            return true;
         else if (bottom_overlap_rect.overlaps(r))
            return true;
         else
            return false;
      }
      else
         return overlap_rect.overlaps(r);
   }

   //Create overlap rectangle
   public void create_overlap_rectangle()
   {
      overlap_rect = new StaticOverlapRectangle(dest_rect, conf_data.overlap_factor);

      if (conf_data.easy_touch && dest_rect != null) {

         // Both extra zones start at the body's own corner and use 1.5 times the normal factor.
         // The bottom zone keeps the full width but drops dest_rect's height, and the top zone
         // keeps the full height but drops dest_rect's width.
         bottom_overlap_rect = new StaticOverlapRectangle(rect.x, rect.y, rect.width, rect.height - dest_rect.height, 1.5f*conf_data.overlap_factor);
         top_overlap_rect = new StaticOverlapRectangle(rect.x, rect.y, rect.width - dest_rect.width, rect.height, 1.5f*conf_data.overlap_factor);
      }
   }
}
