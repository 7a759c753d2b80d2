/*
 * Serves as the shared base for animal pieces. It loads one texture with linear filtering, sizes
 * rect to match it, and centres each piece in its own equal-width column across the screen.
 * Subclasses set rect.y and may add close_eyes_texture, which dispose releases together with the
 * main texture.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;

import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;

public abstract class AnimalObject {

   public Rectangle                 rect = null;

   public Texture texture = null, close_eyes_texture = null;

   public String animal = "";

   //Animal is catched
   public boolean catched = false;

   protected SpriteBatch batch;

   public ConfigurationsData conf_data;

   AnimalObject(ConfigurationsData conf_data, SpriteBatch batch_,
                String _animal, String _file_name, int index)
   {
      batch = batch_;

      animal = _animal;

      //Create texture
      texture = new Texture(_file_name);
      texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

      //Rectengale coordinates
      rect = new Rectangle();
      rect.width = texture.getWidth();
      rect.height = texture.getHeight();

      this.conf_data = conf_data;

      // Column width per animal. With screen width 1200 and 4 animals, step is 300, so a 100-wide
      // texture at index 2 gets x = 600 + (300 - 100)/2 = 700.
      float step = conf_data.sp.screen_width/conf_data.number_of_animal;

      rect.x = index * step + (step-rect.width)/2f;
   }

   public void draw() {
      batch.draw(texture, rect.x, rect.y);
   }

   /** Dispose textures */
   public void dispose()
   {
      if (rect != null) rect = null;

      if (texture != null) texture.dispose();

      if (close_eyes_texture != null) close_eyes_texture.dispose();
   }
}
