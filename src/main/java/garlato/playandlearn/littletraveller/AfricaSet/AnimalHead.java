/*
 * Provides the draggable head half of an animal puzzle piece, which starts at the top margin.
 * Touches go through implement_touch to a Dragging helper that moves rect, and the head then
 * either snaps back with go_back or snaps onto dest_rect with go_destination. After arrival, draw
 * animates it: emu, giraffe and zebra heads blink by swapping to a closed-eyes texture, and other
 * heads rock through a rotated sprite. go_destination must run before that animated draw, since it
 * builds the sprite and starts the blink timer, and create_overlap_rectangle must run before
 * go_back.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import garlato.playandlearn.littletraveller.OverlapRectangles.DynamicOverlapRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;

/** Animal head object */
public class AnimalHead extends AnimalObject {

   //Rectangle ot the initial place of head
   public Rectangle init_rect = null, dest_rect = null;

   //Dragging object for the animal head
   private Dragging drag;

   //Rectangle of overlap rectanlge of the animal head
   public DynamicOverlapRectangle overlap_rect = null;

   //Is the animal head touchable
   public boolean touchable = true;

   //Has the animal head left its initial place
   public boolean departure = false;

   //Sprite of animal head
   public Sprite sprite;
   /**
    * Rotation in degrees: each draw call moves the angle by step, and it bounces between
    * start_angle minus and plus max_angle_change.
    */
   private float max_angle_change = 10, current_angle = 0, start_angle = 0, step = 1;
   /**
    * Nanoseconds, because it is compared against TimeUtils.nanoTime; 500000000 ns is half a second
    * per blink frame.
    */
   private long start_time, interval = 500000000;
   /**
    * Holds the open-eyes texture at index 0 and the closed-eyes texture at index 1, only for
    * blinking animals; texture_index picks which one is drawn.
    */
   private Array<Texture> heads = new Array<Texture>();
   private int texture_index = 0;

   /** Constructor */
   public AnimalHead(ConfigurationsData conf_data, SpriteBatch batch, String _animal, int index, String _dir)
   {
      super(conf_data, batch, _animal, _dir + _animal + "_head.png", index);

      // Places the head so that its top edge sits top_margin below the top of the screen.
      rect.y = conf_data.sp.screen_height - conf_data.sp.top_margin - rect.height;

      // A separate copy, so moving rect while dragging leaves the saved start position intact.
      init_rect = new Rectangle(rect);

      if (animal.equals("emu") || animal.equals("giraffe") || animal.equals("zebra")) {

         close_eyes_texture = new Texture(_dir + _animal + "_head_closed.png");
         close_eyes_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
         heads.add(texture);
         heads.add(close_eyes_texture);
      }
   }

   /** touch result */
   public void implement_touch(boolean touched, Vector3 pos)
   {
      // Creates the helper lazily on the first touch, bound to rect and the start coordinates it
      // returns to.
      if (drag == null)
         drag = new Dragging(rect, init_rect.x, init_rect.y);

      drag.touch_result(touched, pos);
   }

   /** create dragging instance */
   public void create_drag_obj()
   {
      // Replaces any existing helper, which discards its drag state.
      drag = new Dragging(rect, init_rect.x, init_rect.y);
   }

   /** The animal head object returns to the initial place */
   public void go_back()
   {
      rect.x = init_rect.x;
      rect.y = init_rect.y;
      overlap_rect.reset();
   }

   /** The animal head object goes to its destination */
   public void go_destination()
   {
      rect.x = dest_rect.x;
      rect.y = dest_rect.y;
      departure = true;
      // The sprite covers the whole texture, and its origin is centred so that setRotation rocks
      // it around its middle.
      sprite = new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
      sprite.setOrigin(sprite.getWidth()/2, sprite.getHeight()/2);
      sprite.setPosition(dest_rect.x, dest_rect.y);
      start_time = TimeUtils.nanoTime();
   }

   //Create overlap rectangle
   public void create_overlap_rectangle()
   {
      overlap_rect = new DynamicOverlapRectangle(rect, conf_data.overlap_factor);
   }

   /** Draw head */
   public void draw()
   {
      if (departure) {
         if (close_eyes_texture != null) {

            if ((TimeUtils.nanoTime() - start_time) >= interval) {
               // Toggles between 0 and 1, flipping between open and closed eyes.
               texture_index = 1 - texture_index;
               start_time = TimeUtils.nanoTime();
            }
            batch.draw(heads.get(texture_index), rect.x, rect.y);
         }
         else {
            current_angle += step;
            // With step 1 the angle climbs from 0 to 10, step becomes -1, the angle falls to -10,
            // and then it turns back. The sprite stays at dest_rect.
            if (current_angle >= (start_angle + max_angle_change) || current_angle <= (start_angle - max_angle_change))
               step = -1f*step;
            sprite.setRotation(current_angle);
            sprite.draw(batch);
         }
      }
      else
         batch.draw(texture, rect.x, rect.y);
   }
}
