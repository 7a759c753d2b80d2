/*
 * Provides the shared base for the game screens: a fixed 1920×1200 virtual world shown through a
 * fit viewport, a background and back-home button, common sounds and looping background music.
 * Subclasses call camera_batch() before drawing, call draw() inside their own batch begin and end,
 * set touchPos before backHomebutton_touched(), and call sleep() at the end of a frame to cap the
 * rate. The sprite batch is borrowed from the game object, and dispose() here never touches it.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import garlato.playandlearn.littletraveller.miscellaneous.World;

public class MyScreen implements Screen {	
	protected static final float WORLD_WIDTH = 1920;    
	protected static final float WORLD_HEIGHT = 1200;
    
	protected OrthographicCamera camera;
	protected Viewport viewport;
	protected SpriteBatch batch;
	protected MainModule game;
	protected static final String russia_dir = "russia/";
	/**
	 * With the factor 0.05 both margins come to 1200 × 0.05 = 60 world units.
	 */
	protected float top_margin_factor = 0.05f;
	protected float top_margin; // =WORLD_HEIGHT*top_margin_factor
	protected float bottom_margin_factor = 0.05f;
	protected float bottom_margin;	
	protected float height_factor;
	protected String path_background = "";
	
	protected Texture backHome_button;
	protected Rectangle backHome_rect, backHome_overlap;
	
	protected Texture background;
	
	protected boolean touch_screen = false;
	
	public World world = new World();
	
	protected Sound correctSound;
	protected Sound wrongSound;
	
	protected Vector3 touchPos;

	protected Music background_music;
	
	public boolean flag_end = false;
	
	
	private long start = TimeUtils.nanoTime();
	private long diff;
	private long targetDelay = 16666666L; // 1/60 s in nanoseconds
	
	/**
	 * Subclasses check this flag at the start of render() to decide whether to rebuild their
	 * state.
	 */
	public boolean passive = false;
	
	public MyScreen(MainModule game, String path_background) {
		this.path_background = path_background;
		
		this.game = game; 
		
		top_margin = WORLD_HEIGHT*top_margin_factor;
		bottom_margin = WORLD_HEIGHT*bottom_margin_factor;
		
		backHome_button = new Texture(Gdx.files.internal("backHome.png"));
		backHome_button.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// The button sits a quarter margin (15 units) in from the left and top edges of the world.
		backHome_rect = new Rectangle(top_margin/4, WORLD_HEIGHT-backHome_button.getHeight()-top_margin/4, 
				backHome_button.getWidth(), backHome_button.getHeight());
		// The hit area is 25% larger than the image and grows right and up from the same
		// bottom-left corner, which makes the button easier to tap.
		backHome_overlap = new Rectangle(backHome_rect);
		backHome_overlap.width *= 1.25f;
		backHome_overlap.height *= 1.25f;
		
		background = new Texture(Gdx.files.internal(path_background));
		background.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		correctSound = Gdx.audio.newSound(Gdx.files.internal("correct.mp3"));
		wrongSound = Gdx.audio.newSound(Gdx.files.internal("wrong.mp3"));
		
		background_music = Gdx.audio.newMusic(Gdx.files.internal("music_travel_game.mp3"));
        background_music.setLooping(true);
        background_music.setVolume(0.15f);
        
		// The camera is centred on the world, so world coordinates from 0 to 1920 and 0 to 1200
		// fill the viewport.
		camera = new OrthographicCamera(Gdx.graphics.getWidth(),Gdx.graphics.getHeight());
		camera.position.set(WORLD_WIDTH / 2, WORLD_HEIGHT / 2, 0);
		viewport = new FitViewport(WORLD_WIDTH, WORLD_HEIGHT,camera);
		
		batch = game.batch;
		
		touchPos = new Vector3();
		
		// The world is fixed at scale 1, so positions multiplied by height_factor in subclasses
		// stay unchanged.
		world.height_factor = 1;
		world.width_factor = 1;
		world.world_width = WORLD_WIDTH;
		world.world_height = WORLD_HEIGHT;
		world.initiated = true;
	}
	
	public void start_background_music(){        	
		if(background_music!=null && !background_music.isPlaying())
			background_music.play();
	}
	
	public void sleep(){
		// Holds the frame to at least targetDelay since the last call.
		diff = TimeUtils.nanoTime() - start;
		// Integer division drops the fraction, for example a 10 ms frame sleeps (16.67 − 10) → 6
		// ms, and a frame that ran longer than the target does not sleep. start is reset after the
		// sleep, so the next frame is measured from here.
		if (diff < targetDelay)
			try { Thread.sleep((targetDelay - diff) / 1000000L); } catch (InterruptedException e) {}
		start = TimeUtils.nanoTime();
	}
	
	protected void draw() {
		if (flag_end)
			return;
		
		batch.draw(background, 0, 0);
		
		batch.draw(backHome_button, backHome_rect.x, backHome_rect.y);
	} 
	
	protected void draw_buttons(){
		batch.draw(backHome_button, backHome_rect.x, backHome_rect.y);
	}
	
	/**
	 * Takes ownership of the given texture and frees the old one, but swaps only when both are
	 * non-null; otherwise nothing changes.
	 */
	protected void changeBackground(Texture background){
	  if (background != null && this.background != null){
		  this.background.dispose();
		  this.background = null;
		  this.background = background;
	  }
	}
	
	protected void changeBackground(String path_background){
	  // Loading is skipped when the path already matches, which avoids reloading the same image
	  // every frame.
	  if (path_background.equals(this.path_background))
		  return;
	  
	  if (background != null){
		  background.dispose();
		  background = null;
	  }
	  
	  background = new Texture(Gdx.files.internal(path_background));
	  this.path_background = path_background;
	}	
	
	/**
	 * Tests the enlarged hit area against touchPos, which must already hold world coordinates; it
	 * returns false once the screen has ended.
	 */
	protected boolean backHomebutton_touched(boolean play_sound){		
		if (flag_end)
			return false;
		
		if (backHome_overlap.contains(touchPos.x, touchPos.y)){
			if (play_sound)
				game.back_home_sound();
			return true;
		}
		return false;
	}
	
	protected void camera_batch(){
		// Clears to black and sets the projection, so this must run before batch.begin() each
		// frame.
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.setProjectionMatrix(camera.combined);	
	}
	
	@Override
	public void show() {
		
	}

	@Override
	public void render(float delta) {
		
	}

	@Override
	public void resize(int width, int height ) {
		if (flag_end)
			return;
		viewport.update(width, height);
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {
	
	}

	@Override
	public void hide() {
	}

	@Override
	public void dispose() {
		if (correctSound!=null) 
			correctSound.dispose();		
		if (wrongSound!=null) 
			wrongSound.dispose();
		if (background_music!=null) 
			background_music.dispose();
		if (backHome_button!=null) 
			backHome_button.dispose();
		if (background!=null) 
			background.dispose();
		correctSound = null;
		wrongSound = null;
		background_music = null;
		backHome_button = null;
		background = null;
	}
}
