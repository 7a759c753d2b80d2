/*
 * Spawns short-lived fading sprites at random spots across the world. Once per frame, pre_calc
 * adds one element per tick of the spawn timer while fewer than max_number exist, and it drops
 * finished elements. draw fades each element up to full opacity and back down, after which the
 * element marks itself inactive. The four ball textures are loaded once and shared by all
 * elements, and dispose releases them.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/** Class for marevo */
public class Marevo {

   private Array<element> elements = new Array<>();

   private World world = null;

   private Random rand = null;

   private float min_y = 0;

   private SpriteBatch batch = null;

   private Array<Texture> textures = null;

   private SimpleTimer st = null;

   private int max_number = 0;

   public Marevo(SpriteBatch _batch, World _world, int _max_number, int _element_time_interval)
   {
      max_number = _max_number;

      batch = _batch;

      world = _world;

      rand = new Random();

      textures = new Array<>();

      for(int i = 1; i<=4; i++)
         textures.add(new Texture("africa/balls/ball" + String.valueOf(i) + ".png"));

      min_y = 211;

      st = new SimpleTimer(_element_time_interval);
   }



   /** pre-drawing calculations */
   public void pre_calc()
   {
      if (st.ticked()) {
         // Restarting the timer here makes the next spawn wait a full interval.
         st.reset();

         //Create elements
         if (elements.size < max_number)
            elements.add(new element(textures.get(rand.nextInt(textures.size))));
      }


      //Remove at most one inactive element per call
      for(int i=0; i<elements.size; i++) {

         element el = elements.get(i);
         if (!el.active) {
            el.sprite = null; el.st = null;
            // The break is needed because removeIndex shifts later items down, so continuing the
            // loop would skip the item that moves into slot i.
            elements.removeIndex(i);
            break;
         }
      }
   }

   /** Draw elements */
   public void draw()
   {
      for(element el : elements)
         el.draw();
   }

   /** Get random xy */
   private Vector2 getRandomCoordinate()
   {
      Vector2 v = new Vector2();

      // Gives integer coordinates from 0 up to just below each truncated world dimension, used as
      // the sprite's lower-left corner.
      v.y = rand.nextInt((int) world.world_height);
      v.x = rand.nextInt((int) world.world_width);

      return v;
   }

   /** Dispose */
   public void dispose() {

      for (Texture tx : textures) tx.dispose();
      textures.clear();
      textures = null;

      for (element el : elements) {
         el.sprite = null;
         el.st = null;
      }
      elements.clear();
      elements = null;
   }

   /** The class of single marevo element */
   private class element
   {
      private float current_transparency = 0, sign = 1f, step;
      private boolean active = true;
      public SimpleTimer st;
      public Sprite sprite;
      private int life_time;

      public element(Texture text)
      {
         sprite = new Sprite(new TextureRegion(text,0,0,text.getWidth(), text.getHeight()));

         Vector2 v = getRandomCoordinate();
         sprite.setPosition(v.x,v.y);

         //Life time
         life_time = 500 + rand.nextInt(500);

         //Set simple timer
         st = new SimpleTimer(16);

         // Alpha gained per tick, halved. With an interval of 16 and a life_time of 800, the step
         // is 16/800 = 0.02, halved to 0.01, so alpha reaches 1 after 100 ticks and falls below 0
         // after about 100 more.
         step = ((float)st.interval / life_time);

         step = step/2f;
      }

      public void draw()
      {
         // An inactive element draws nothing until pre_calc removes it.
         if (!active) return;

         if (st.ticked()) {
            st.reset();

            current_transparency += step*sign;

            // The element ends only on the way down, returning before drawing so it is never drawn
            // with negative alpha.
            if (sign < 0 && current_transparency < 0) {
               active = false;
               return;
            }

            // Clamps alpha to 1 and reverses the fade at its peak.
            if (sign > 0 && current_transparency >= 1) {
               sign = -1f;
               current_transparency = 1;
            }
         }

         sprite.setAlpha(current_transparency);

         sprite.draw(batch);
      }

   }
}
