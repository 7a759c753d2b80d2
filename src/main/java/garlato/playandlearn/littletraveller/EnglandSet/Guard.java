/*
 * Draws a guard image as one sprite whose position, rotation and scale the caller sets. Each
 * instance loads its own copy of the texture and frees it in dispose, so every Guard, copies
 * included, must be disposed.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class Guard {
	public SpriteBatch batch;
	public Vector2 point;
	public Vector2 init_point;
	public Texture texture;
	public Sprite sprite;
	/**
	 * The copy shares the batch but gets new point and init_point vectors, so moving the copy
	 * leaves the source where it is.
	 */
	public Guard(Guard g) {
		this.batch=g.batch;
		this.point=new Vector2(g.point);
		this.init_point=new Vector2(g.init_point);
		texture= new Texture("england/buses/guard.png");
		sprite= new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
		sprite.setPosition(point.x, point.y);
		// With the origin at (0,0), rotation and scaling pivot around the sprite's bottom-left
		// corner.
		sprite.setOrigin(0,0);
		
	}
	/**
	 * The point is stored by reference, so a caller that changes it and then calls setPosition
	 * moves the sprite.
	 */
	public Guard(Vector2 p,float angle,SpriteBatch batch) {
		this.batch=batch;
		this.point=p;
		texture= new Texture("england/buses/guard.png");
		sprite= new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
		sprite.setPosition(point.x, point.y);
		sprite.setOrigin(0,0);
	}
	/**
	 * Copies the current point into the sprite; changes to point do not show until this is called.
	 */
	public void setPosition() {
		sprite.setPosition(point.x, point.y);
	}
	public void setRotation(float angle) {
		sprite.setRotation(angle);
	}
	public void setScale(float scale) {
		sprite.setScale(scale);
		init_point.x*=scale;
		init_point.y*=scale;
	}
	public Sprite getSprite() {
		return sprite;
	}
	
	public void draw() {
		sprite.draw(batch);
	}
	public void dispose() {
        if(texture!=null) texture.dispose();
	}
}
