package garlato.playandlearn.littletraveller.miscellaneous;

import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;

import org.junit.Test;
import org.lwjgl.opengl.GL11;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import garlato.playandlearn.littletraveller.GameWindow;

/** The shared parts the sets build on, used in the window as the sets use them. */
public class SharedPartsTest {

	/** Plays the script once the game stands on its front panel, as the sets' tests start. */
	static void play(GameWindow.Script script) throws Throwable {
		GameWindow.play(w -> {
			w.frontPanel();
			script.run(w);
		});
	}

	/** The texture's pixel at (x, y), rows counted from the top as in a Pixmap, as RGBA8888. */
	static int texel(Texture t, int x, int y) {
		ByteBuffer b = BufferUtils.newByteBuffer(t.getWidth() * t.getHeight() * 4);
		t.bind();
		GL11.glGetTexImage(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, b);
		return b.order(ByteOrder.BIG_ENDIAN).getInt((y * t.getWidth() + x) * 4);
	}

	static int pixel(String file, int x, int y) {
		Pixmap p = new Pixmap(Gdx.files.internal(file));
		int c = p.getPixel(x, y);
		p.dispose();
		return c;
	}

	@Test
	public void mergeStacksTheSecondImageAboveTheFirstWithTheOverlap() throws Throwable {
		play(w -> w.onGl(() -> {
			// finger.png 100x140 under camera.png 300x220, overlapping by 20 rows.
			Texture t = ComObject.merge("finger.png", "camera.png", 20);
			assertEquals(300, t.getWidth());
			assertEquals(340, t.getHeight());
			assertEquals(pixel("camera.png", 0, 0), texel(t, 0, 0));
			assertEquals(pixel("finger.png", 0, 139), texel(t, 0, 339));
			t.dispose();
			return null;
		}));
	}

	/** Flies an object turning by 90 degrees over 10 steps, a step a frame, and returns its angles. */
	static float[] flight(GameWindow w, boolean special) throws Exception {
		DraggedObject o = w.onGl(() -> {
			DraggedObject d = new DraggedObject(0);
			d.texture = new Texture("finger.png");
			d.use_rotation = true;
			d.end_angle = 90;
			d.bezier_steps = 10;
			d.init(new Vector2(200, 200));
			d.start_rolling(new Vector2(200, 200), new Vector2(900, 600));
			return d;
		});
		float last = 0;
		while (w.onGl(() -> special ? o.rolling_bezier_special() : o.rolling_bezier()))
			last = w.onGl(() -> o.sprite.getRotation());
		float[] angles = { last, w.onGl(() -> o.sprite.getRotation()) };
		w.run(o::dispose);
		return angles;
	}

	@Test
	public void aTurningFlightEndsOnTheAngleItTurnsTo() throws Throwable {
		play(w -> {
			float[] a = flight(w, false);
			assertEquals(-81, a[0], 0.01f);
			assertEquals(-90, a[1], 0.01f);
		});
	}

	@Test
	public void aTurningSpecialRollingEndsOnTheAngleItTurnsTo() throws Throwable {
		play(w -> {
			float[] a = flight(w, true);
			assertEquals(-81, a[0], 0.01f);
			assertEquals(-90, a[1], 0.01f);
		});
	}

	@Test
	public void anExplosionAwayFromTheOriginStartsInsideItsRectangle() throws Throwable {
		play(w -> w.onGl(() -> {
			Explosion e = new Explosion(null, new World(1920, 1200), Array.with("finger.png"), 200);
			Rectangle r = new Rectangle(800, 500, 200, 150);
			e.ignition(r);
			for (Object p : GameWindow.<Array<?>>get(e, "particles"))
				assertTrue(r.contains(GameWindow.<Float>get(p, "x"), GameWindow.<Float>get(p, "y")));
			e.dispose();
			return null;
		}));
	}

	@Test
	public void resettingAFlashWithSomeElementsStartedRestartsThem() throws Throwable {
		play(w -> w.run(() -> {
			Flash f = new Flash(null, new World(1920, 1200));
			f.activate();
			f.reset();
			f.dispose();
		}));
	}

	static float alpha(FlashElement e) throws Exception {
		return GameWindow.<Sprite>get(e, "sprite").getColor().a;
	}

	@Test
	public void aFlashResetAfterItFadedOutShowsWhileItGrows() throws Throwable {
		play(w -> {
			// As the chef's thought bubble in Pizza uses its flash, ticked once a frame.
			FlashElement e = w.onGl(() -> new FlashElement(null, 960, 600, null, true, false));
			w.run(() -> e.reset(960, 600));
			w.waitUntil(() -> {
				e.ticker();
				return !GameWindow.<Boolean>get(e, "st");
			}, 20000);
			assertEquals(0, w.onGl(() -> alpha(e)), 0);
			w.run(() -> {
				e.reset(700, 400);
				e.ticker();
			});
			assertEquals(1, w.onGl(() -> alpha(e)), 0);
			w.run(e::dispose);
		});
	}

	@Test
	public void aCameraFlashResetElsewhereHasItsCameraCentredOnIt() throws Throwable {
		play(w -> w.onGl(() -> {
			Texture camera = new Texture("camera.png");
			FlashElement e = new FlashElement(null, 500, 500, null, true, false);
			e.setCamera(camera);
			e.reset(1000, 700);
			Sprite c = GameWindow.get(e, "camera_sprite");
			assertEquals(1000, c.getX() + c.getWidth() / 2, 0.01f);
			assertEquals(700, c.getY() + c.getHeight() / 2, 0.01f);
			e.dispose();
			camera.dispose();
			return null;
		}));
	}
}
