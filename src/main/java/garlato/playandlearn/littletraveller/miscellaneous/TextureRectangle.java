/*
 * Pairs a texture with the rectangle locating an image inside it.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;

public class TextureRectangle 
{
	public Texture texture;
	public Rectangle rect;
}
