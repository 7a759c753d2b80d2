/*
 * Starts the game inside the desktop Lwjgl3Application on the calling thread, which blocks until
 * the game exits, while a daemon driver thread runs the script. Work crosses to the render thread
 * as posted runnables whose results come back through CompletableFuture, so every onGl call from
 * the driver costs about one frame. Calls already on the render thread run at once, which lets
 * helpers such as down be used inside an onGl block. Touches are given in the game's 1920x1200
 * world and turned into window pixels before they reach the current input processor.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector_2;

/**
 * Runs the game in a window as the desktop start joins it, with fresh preferences, and drives it
 * from a second thread: calls on the render thread, frames, and touches at world coordinates.
 */
public class GameWindow {

	public interface Script {
		void run(GameWindow w) throws Throwable;
	}

	/**
	 * render_thread is set by the driver and read on both threads, hence volatile.
	 */
	public final MainModule game = DesktopLauncher.game();
	private volatile Thread render_thread;

	public static void play(Script script) throws Throwable {
		// Deleted before the application starts; the tests read the preferences named "BabyGame".
		new File(System.getProperty("user.home"), ".prefs/BabyGame").delete();
		// Cleared so that the driver waits for this run's application, not one left over from an
		// earlier play.
		Gdx.app = null;
		GameWindow w = new GameWindow();
		Throwable[] failure = new Throwable[1];
		Thread driver = new Thread(() -> {
			try {
				while (Gdx.app == null) Thread.sleep(10);
				// render_thread is still null here, so this call is posted, and it records the
				// render thread.
				w.render_thread = w.onGl(Thread::currentThread);
				script.run(w);
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				// Exits on success and on failure alike, so the blocking constructor below
				// returns.
				if (Gdx.app != null) Gdx.app.exit();
			}
		});
		// A daemon, so a driver still stuck after the join cannot keep the JVM alive.
		driver.setDaemon(true);
		driver.start();
		for (int tries = 1; ; ++tries) {
			try {
				// Blocks until Gdx.app.exit ends the game loop.
				new Lwjgl3Application(w.game, DesktopLauncher.config());
				break;
			} catch (GdxRuntimeException e) {
				// The X server may refuse GLFW for a moment; GLFW is then started again.
				if (tries == 3 || !"Unable to initialize GLFW".equals(e.getMessage())) throw e;
				// Clears the static errorCallback field by reflection before another attempt, up
				// to three in all, one second apart.
				Field callback = Lwjgl3Application.class.getDeclaredField("errorCallback");
				callback.setAccessible(true);
				callback.set(null, null);
				Thread.sleep(1000);
			}
		}
		// Waits at most ten seconds for the driver to finish before its failure, if any, is
		// rethrown.
		driver.join(10000);
		if (failure[0] != null)
			throw failure[0];
	}

	/** Runs the call on the render thread (at once when already there) and returns its result. */
	public <T> T onGl(Callable<T> call) throws Exception {
		if (Thread.currentThread() == render_thread)
			return call.call();
		return result(post(call));
	}

	/** Runs the call on the render thread after the next frame. */
	private static <T> CompletableFuture<T> post(Callable<T> call) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				// A failure is kept in the future, so the waiting thread sees it instead of the
				// render loop.
				result.complete(call.call());
			} catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result;
	}

	private static <T> T result(CompletableFuture<T> result) throws Exception {
		try {
			// A call not done within 20 seconds throws TimeoutException.
			return result.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Failed assertions are rethrown as they are, so JUnit reports them as failures rather
			// than wrapped errors.
			if (e.getCause() instanceof AssertionError) throw (AssertionError) e.getCause();
			throw e;
		}
	}

	public void run(Runnable r) throws Exception {
		onGl(() -> {
			r.run();
			return null;
		});
	}

	public void frames(int n) throws Exception {
		// Each empty posted call is one round trip, about one frame.
		for (int i = 0; i < n; ++i)
			run(() -> {});
	}

	/** Checks the condition on the render thread once a frame until it holds. */
	public void waitUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Tests once per round trip; the deadline is checked only after a false result, so a
		// condition that holds late still passes.
		while (!onGl(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
		}
	}

	public Screen screen() throws Exception {
		return onGl(game::getScreen);
	}

	/** Waits until loading has ended and the front panel takes touches. */
	public FrontPanel frontPanel() throws Exception {
		// A front panel that is loaded but not yet taking touches is not enough.
		waitUntil(() -> game.getScreen() instanceof FrontPanel && GameWindow.<Boolean>get(game.getScreen(), "resourses_loaded")
				&& Gdx.input.getInputProcessor() instanceof MyGestureDetector_2, 60000);
		return (FrontPanel) screen();
	}

	/** Opens a set as FrontPanel does once its stamp is chosen, without the stamp's lock. */
	public <T extends Screen> T open(Function<MainModule, T> set) throws Exception {
		frontPanel();
		return onGl(() -> {
			// The front panel is disposed before the set is built, as when its stamp opens a set.
			game.items_references.front_panel.dispose();
			T screen = set.apply(game);
			game.setScreen(screen);
			return screen;
		});
	}

	private float[] toScreen(float x, float y) {
		float w = Gdx.graphics.getWidth(), h = Gdx.graphics.getHeight();
		// Fits 1920x1200 into the window and centres it: a 1920x1080 window gives scale 0.9 and
		// side bars of 96 pixels, so world x 0 maps to pixel 96.
		float scale = Math.min(w / 1920f, h / 1200f);
		// World y grows upwards and window y downwards: in that window, world y 0 maps to pixel
		// 1080 and world y 1200 to pixel 0.
		return new float[] { (w - 1920 * scale) / 2 + x * scale, h - ((h - 1200 * scale) / 2 + y * scale) };
	}

	public void down(float x, float y, int pointer) throws Exception {
		// Pixel coordinates are truncated to int.
		run(() -> { float[] s = toScreen(x, y); Gdx.input.getInputProcessor().touchDown((int) s[0], (int) s[1], pointer, 0); });
	}

	public void move(float x, float y, int pointer) throws Exception {
		run(() -> { float[] s = toScreen(x, y); Gdx.input.getInputProcessor().touchDragged((int) s[0], (int) s[1], pointer); });
	}

	/**
	 * Moves the finger and returns what then reads on the render thread right after the frame that
	 * takes the move, however late this thread comes back: the game's real-time timers may have
	 * moved the state on by then.
	 */
	public <T> T move(float x, float y, int pointer, Callable<T> then) throws Exception {
		return result(onGl(() -> {
			// Runs directly, since this block is already on the render thread; post then schedules
			// the read for the next pass, and result waits for it here.
			move(x, y, pointer);
			return post(then);
		}));
	}

	public void up(float x, float y, int pointer) throws Exception {
		run(() -> { float[] s = toScreen(x, y); Gdx.input.getInputProcessor().touchUp((int) s[0], (int) s[1], pointer, 0); });
	}

	/** A finger tap: down, held for a few frames, up. */
	public void tap(float x, float y) throws Exception {
		down(x, y, 0);
		frames(3);
		up(x, y, 0);
		frames(3);
	}

	/**
	 * Waits until the spot is found (null: never will be), touches it down in the same frame, so
	 * the next render takes the touch where the spot was found, then holds and lifts as tap does.
	 */
	public float[] tapWhen(Callable<float[]> spot, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		float[] at;
		while ((at = onGl(() -> {
			float[] s = spot.call();
			// null ends the wait at once with no touch; an empty array means not yet, so the loop
			// asks again next frame.
			if (s != null && s.length > 0) down(s[0], s[1], 0);
			return s;
		})) != null && at.length == 0) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
		}
		// A found spot is held for three frames and released at the same point.
		if (at != null) {
			frames(3);
			up(at[0], at[1], 0);
			frames(3);
		}
		return at;
	}

	/** A finger drag from one point to another in steps, one frame each. */
	public void drag(float x0, float y0, float x1, float y1, int steps) throws Exception {
		drag(x0, y0, x1, y1, steps, () -> false, () -> null);
	}

	/**
	 * A drag as the one above that returns what then reads on the render thread right after the
	 * frame in which when first holds (null if it never does): the state then, before the game's
	 * real-time timers move it on.
	 */
	public <T> T drag(float x0, float y0, float x1, float y1, int steps, Callable<Boolean> when, Callable<T> then) throws Exception {
		Object[] seen = { null };
		boolean[] held = { false };
		Callable<Void> look = () -> {
			// Only the first pass in which `when` holds records a value; later passes leave it
			// alone.
			if (!held[0] && when.call()) {
				held[0] = true;
				seen[0] = then.call();
			}
			return null;
		};
		down(x0, y0, 0);
		// Two frames after the press, as toCabin does, before the first move.
		for (int i = 0; i < 2; ++i)
			onGl(look);
		for (int i = 1; i <= steps; ++i)
			move(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0, look);
		up(x1, y1, 0);
		// Three passes after the release let a check that holds only once the finger is up be
		// recorded.
		for (int i = 0; i < 3; ++i)
			onGl(look);
		@SuppressWarnings("unchecked")
		T result = (T) seen[0];
		return result;
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				// Searches the class and then each superclass, so private fields of base classes
				// are found; NoSuchFieldException is thrown once the chain runs out.
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}

	public static void set(Object o, String name, Object value) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				// Searches the same way as get, through the class and its superclasses.
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o, value);
				return;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) throw e;
			}
		}
	}
}
