/*
 * Draws a sand storm of 75 grain sprites and reveals one more grain per frame. Each grain starts
 * just before x = 0 or just before y = 0, moves by its own fixed random step on every draw, and
 * jumps back to its start once x passes 1920 or y passes 1200.
 */
package garlato.playandlearn.littletraveller.EgyptSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;

public class SandStorm {
    private SpriteBatch batch;
    private Texture sand1, sand2;
    private Sand sand_storm_back[];
    private Random rand=new Random();
    private int size=100;
    private int progress_back=1, progress_front=1;

    public SandStorm(SpriteBatch batch){
        this.batch=batch;
        sand1= ComObject.stretch("egypt/sand.png",2);
        sand2= ComObject.stretch("egypt/sand_small.png",2);
        // 75 grains. Indexes above 37 start along the x edge, and the rest start along the y edge.
        sand_storm_back=new Sand[(int)(size*0.75)];


        for(int  i=0; i<sand_storm_back.length;++i){
            sand_storm_back[i]=new Sand(rand.nextBoolean() ? sand1 : sand2,i>sand_storm_back.length/2);
        }

    }

    public void draw(){
        // Grows by one per draw up to 73, so grains fade in gradually; only indexes below it are
        // drawn.
        if(progress_back < sand_storm_back.length-2){
            ++progress_back;
        }

        for(int i=0;i<progress_back;++i) sand_storm_back[i].draw();
    }

    public void dispose(){
        if(sand1!=null) sand1.dispose();
        if(sand2!=null) sand2.dispose();
        sand1=null;
        sand2=null;
        for(int i=0; i<sand_storm_back.length;++i) sand_storm_back[i]=null;
        sand_storm_back=null;
    }

    private class Sand{
        public Sprite sprite;
        public float x,y;
        private float dx,dy;
        private float x0,y0;

        public Sand(Texture texture,boolean left_edge){
            sprite=new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
            // Each grain's step is 5 to 9 in x and 1 to 2 in y per draw.
            dx=rand.nextInt(5)+5;
            dy=rand.nextInt(2)+1;
            if(left_edge){
                x=rand.nextInt(10)-20;
                y=rand.nextInt(300);
            } else {
                y=rand.nextInt(10)-20;
                x=rand.nextInt(1800);
            }
            x0=x;
            y0=y;
        }

        public void draw(){
            x+=dx;
            y+=dy;

            if(x>1920 || y>1200){
                x=x0;
                y=y0;
            }
            sprite.setPosition(x,y);
            sprite.draw(batch);
        }
    }
}
