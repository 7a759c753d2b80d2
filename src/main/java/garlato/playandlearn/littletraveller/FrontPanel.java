/*
 * Runs the start menu: on first launch it queues every menu asset in an AssetManager and shows a
 * preloader with a moving train and a progress bar, then draws the background, eight destination
 * stamps and a parental panel. Each render frame hit-tests the touches gathered by the gesture
 * detector in a fixed priority order and reacts in that frame or in the next frame with no touch.
 * Tapping the number box or a locked stamp opens a radial keyboard whose answer to a random task
 * unlocks the parent buttons. Tapping an active stamp plays a tune and starts a train animation;
 * once the tune ends the screen disposes itself and hands over to the matching country screen. The
 * stored "purchase" preference decides which stamps and buttons are usable, and the flags passive
 * and flag_end let a disposed instance be shown again.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.FitViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.util.Random;

import garlato.playandlearn.littletraveller.AfricaSet.Africa;
import garlato.playandlearn.littletraveller.ChinaSet.China;
import garlato.playandlearn.littletraveller.EgyptSet.Egypt;
import garlato.playandlearn.littletraveller.EnglandSet.England;
import garlato.playandlearn.littletraveller.ItalianSet.Italy;
import garlato.playandlearn.littletraveller.JapanSet.Japan;
import garlato.playandlearn.littletraveller.LatinSet.Latin;
import garlato.playandlearn.littletraveller.RussiaSet.Russia;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.ImageObject;
import garlato.playandlearn.littletraveller.miscellaneous.LicenseDialog;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector_2;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTrack;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Most members below exist only after createObjectsN has run, which is why reset_parents_buttons
 * and render's menu part wait for resourses_loaded.
 */
public class FrontPanel implements Screen
{
	private Stage stage;   
	private Texture background = null;

	/**
	 * All drawing coordinates are in this 1920 x 1200 world; the FitViewport scales it to the real
	 * screen.
	 */
	private static final float WORLD_WIDTH = 1920.0f;
	private static final float WORLD_HEIGHT = 1200.0f;
	
	private float top_margin_factor = 0.05f;
	private float bottom_margin_factor = 0.05f;
	
	private Viewport viewport;
	private OrthographicCamera camera;
	
	private static final String front_panel_dir = "front_panel/";
	/**
	 * Replaced in the constructor by the language folder, which always ends with a slash so file
	 * names can be appended directly.
	 */
	private String localization_dir = front_panel_dir;

	private ShapeRenderer shape_renderer;
	
	private Music background_music,load_music;

	/**
	 * One vector reused for every touch: render unprojects into it, and touch_inactive_stamp,
	 * stamp_touched, button_touched and the keyboard all read the world coordinates from it.
	 */
	private Vector3 touchPos;
	
	// добавляем возможность останавливать обработку тачей
	private boolean stop_touch = false;
	
	/**
	 * Null means no input processor of this screen is installed; render builds a new detector
	 * whenever it finds this null while the license dialog is hidden.
	 */
	private MyGestureDetector_2 gesture_detector_2;
	
	private SpriteBatch batch;
	
	private Array<ImageObject> stamps;
	
	private Array<ImageObject> parents_buttons;
	
	private Texture preloader;
	private SmallTrain small_train;
	private Texture progress_bar;
	private Texture progress_bar_blue;
	private Sprite progress_bar_blue_sprite;
	private Rectangle progress_rect;

	/**
	 * Name of the chosen stamp, empty while none is chosen. A non-empty value turns off
	 * parent-button handling and selects the next screen once the tune has finished.
	 */
	private String marka = "";

	/**
	 * Stays true until the parent answers the task correctly; while true, parent buttons are
	 * disabled and tapping them opens the keyboard instead.
	 */
	private boolean parent_blocked = true;

	private key_board k_b;
	private input_number i_n;
	private task_for_parents tfr;
	
	/**
	 * Set by button_touched when a locked parent button is tapped and consumed in the first later
	 * frame that has no touch, where it may open the keyboard.
	 */
	private boolean touch_button_inactive = false;
	
	/**
	 * Set at the end of dispose so render, resize and a second dispose do nothing; resume and hide
	 * clear it again.
	 */
	private boolean flag_end = false;
	
	private long cnt = 0;
	private boolean ios = false;
	/**
	 * Edge detector for game.out_there on iOS, so the parent panel is relocked once each time the
	 * value turns true rather than every frame.
	 */
	private boolean popup_trigger = false;

	private MainModule game;

	private Music chooze_level;
	private AssetManager manager;
	
	private boolean resourses_loaded = false;
	/**
	 * Last size passed to resize; the loading screen draws nothing while these are zero or while
	 * the screen is taller than wide.
	 */
	private float real_width = 0,real_height = 0;
	
	/**
	 * Distance the blue sprite slides over the whole load: at progress 0.5 it sits 425.5 units
	 * right of init_x.
	 */
	private float pb_width = 851;

	private Texture for_parents;
	private Texture unlock_text;

	/**
	 * Raised in the frame in which manager.update() reports completion, so that frame still draws
	 * the full bar; the next render call then performs the switch to the menu.
	 */
	private boolean flag_init_n = false;

	/**
	 * flag_show is set by show(); init_x and init_y hold the start position of the blue progress
	 * sprite.
	 */
	private boolean flag_show = false; 
	private float init_x = 0; 
	private float init_y = 227;

	/**
	 * Makes the very first loading frame draw the preloader without calling manager.update, so
	 * something is on screen before loading begins.
	 */
	private boolean first_flash = true;
	
	/**
	 * Draws the localized caption images; it must run between batch.begin and batch.end, as render
	 * does.
	 */
	private void add_draw()
	{
		batch.draw(for_parents, 1210, 660);
		batch.draw(unlock_text, 1210, 545);
	}
	
	/**
	 * Set by dispose; the next render then restarts the menu music, installs a fresh gesture
	 * detector and relocks the parent panel.
	 */
	private boolean passive = false;
	private String default_language;
	
	/**
	 * Public switches read by render: while flag_check_purchase is true setPurchaseFlag rereads
	 * the stored purchase, and flag_check_restore sends one -30 platform request and clears
	 * itself.
	 */
	public boolean flag_check_purchase = true,flag_check_restore = false;
	
	public boolean hidden = true;
	
	/**
	 * When true, render only clears the screen to white and draws the stage, skipping all menu
	 * logic.
	 */
	private boolean DEBUG = false;
	
	/**
	 * When true, the constructor treats the game as not purchased and render never calls
	 * setPurchaseFlag.
	 */
	private boolean setUnlocked = false;

	/**
	 * Two start paths: with no AssetManager in the game this is the first launch, so assets are
	 * queued and the preloader objects are built; otherwise the assets are already loaded and the
	 * menu is built at once.
	 */
	public FrontPanel(MainModule game)
	{
		this.game = game;
		this.default_language = game.default_language;
		// Two-letter language codes map to folders; any code not listed, for example "pt", falls
		// back to front_panel/languages/english.
		localization_dir = default_language.equals("en") ? front_panel_dir+"languages/"+"english":default_language.equals("ru") ? front_panel_dir+"languages/"+"russian":
							default_language.equals("fr") ? front_panel_dir+"languages/"+"french":default_language.equals("de") ? front_panel_dir+"languages/"+"german":
							default_language.equals("it") ? front_panel_dir+"languages/"+"italian":default_language.equals("es") ? front_panel_dir+"languages/"+"spanish":
							default_language.equals("el") ? front_panel_dir+"languages/"+"greek":default_language.equals("zh") ? front_panel_dir+"languages/"+"chinese":
							default_language.equals("ja") ? front_panel_dir+"languages/"+"japan":default_language.equals("ar") ? front_panel_dir+"languages/"+"arabic":front_panel_dir+"languages/"+"english";
		localization_dir+="/";
		Preferences prefs = Gdx.app.getPreferences ( "BabyGame" );
		if (setUnlocked)
			activated = false;
		else
			activated = prefs.getBoolean("purchase",false);
		manager = game.manager;
		game.items_references.front_panel = this;
		
		ios = Gdx.app.getType() == Application.ApplicationType.iOS;
		
		// These sounds and the parent picture are created here rather than through the manager, so
		// clear() disposes them itself.
		unlock = Gdx.audio.newSound(Gdx.files.internal(front_panel_dir+"unlock.mp3"));
		parent = new Texture(front_panel_dir+"parent.png");
		
		correctSound = Gdx.audio.newSound(Gdx.files.internal("correct.mp3"));
		wrongSound = Gdx.audio.newSound(Gdx.files.internal("wrong.mp3"));
		
		// init must run before the license dialog is built, because the dialog takes the viewport
		// created there.
		init();
		
		if (manager == null)
		{
			// Created directly rather than taken from the manager because it has to play while the
			// manager is still loading; render stops it once loading is complete.
			load_music = Gdx.audio.newMusic(Gdx.files.internal("level_choose_short.mp3"));
			load_music.setLooping(true);
			load_music.setVolume(0.25f);
			load_music.play();
			
			preloader = new Texture("preloader.png");
			progress_rect = new Rectangle();
			
			manager = new AssetManager();
			game.manager = manager;
			
			// Only queues the files; render drives the actual loading by calling manager.update
			// each frame.
			load_resourses_n();
			small_train = new SmallTrain();
			progress_bar = new Texture("progress_bar_corr_var_1.png");
			progress_bar_blue = new Texture("progress_bar_blue.png");
			progress_bar_blue_sprite = new Sprite(new TextureRegion(progress_bar_blue,0,0,progress_bar_blue.getWidth(),progress_bar_blue.getHeight()));
			progress_bar_blue_sprite.setScale(1,0.9f);
			progress_bar_blue_sprite.setOrigin(0, 0);
			// Places the blue sprite so its right edge sits two units past x = 576; a 900-wide
			// texture, for example, gives init_x = 576 - 900 + 2 = -322, and full progress moves
			// it to 529.
			init_x = 576 - progress_bar_blue.getWidth() + 2;
			progress_bar_blue_sprite.setPosition(init_x, init_y);
		}
		else
		{
			// Assets from an earlier run are still in the manager, so loading is skipped and the
			// menu objects are built immediately.
			game.items_references.release();
			resourses_loaded = true;
			init_n();
		}
		
		game.eh.addString("FronPanel");

		license_dialog = new LicenseDialog(viewport,new World(WORLD_WIDTH,WORLD_HEIGHT),game);
		
		// The ring animation exists only for a game that is not activated; every use of gif_image
		// in render sits behind a !activated check.
		if (!activated) gif_image = new GifImage(1555, 295, 150);
		
		activated_image = ComObject.stretch("front_panel/activated_inactive.png", 0.8f); 
	}
	
	/**
	 * Takes finished assets out of the manager, so it may only run after loading completes.
	 * Background music restarts on every call, while the stamps, buttons and keyboard are built
	 * only the first time, when stamps is still null.
	 */
	void init_n()
	{
		chooze_level = manager.get("level_choose_short.mp3",Music.class);
		chooze_level.setVolume(0.25f);
		chooze_level.setLooping(false);
		
		background_music = manager.get("start_page.mp3",Music.class);
		background_music.setLooping(true);
		background_music.play();
		
		background = manager.get(front_panel_dir+"frontPanelBackground.png",Texture.class);
		
		background.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
		if (stamps == null)
			createObjectsN();
	}

	/**
	 * Nothing is drawn until show() and resize have both run. The blue sprite is positioned from
	 * the load progress, for example 0.25 gives x = init_x + 212.75, and the frame image is drawn
	 * after it so it lies on top.
	 */
	private void draw_progress_bar(boolean show_progress)
	{
		if (!flag_show) return;
		if (real_width == 0) return;
		if (real_height == 0) return; 
		
		if (show_progress)
		{
			float progress = manager.getProgress();
			
			float width = pb_width*progress;
			progress_bar_blue_sprite.setPosition(init_x + width,init_y);
			progress_bar_blue_sprite.draw(batch);
		}
		
		batch.draw(progress_bar,0,0);	
	}
	
    /**
     * Centres the camera on the world middle (960, 600) and wraps it in a FitViewport; the batch
     * is shared with the game, not owned here.
     */
    void init()
    {
        camera = new OrthographicCamera(Gdx.graphics.getWidth(),Gdx.graphics.getHeight());  
        camera.position.set(WORLD_WIDTH/2, WORLD_HEIGHT/2, 0);
        camera.update();
        
        viewport = new FitViewport(WORLD_WIDTH,WORLD_HEIGHT,camera);
		       
		batch = game.batch;
		
		touchPos = new Vector3();
    }
	
	/**
	 * Queues every asset the menu needs. In the loop, i from 0 to 4 queues the task images 2, 4,
	 * 6, 7 and 9; i from 0 to 8 queues keyboard buttons 1 to 9; i from 1 to 9 queues correct and
	 * wrong digits 1 to 9. For example, i = 0 queues task 2 and button 1, and i = 9 queues only
	 * digit 9.
	 */
	private void load_resourses_n()
	{
		try 
		{
			manager.load(front_panel_dir+"frontPanelBackground.png",Texture.class);
			manager.load("start_page.mp3",Music.class);
			
			for (int i = 0; i<=9; ++i)
			{
				if (i < new int[]{2,4,6,7,9}.length)
					manager.load(front_panel_dir+"for_parents/"+Integer.toString(new int[]{2,4,6,7,9}[i])+".png",Texture.class); 
				
				if (i != 9)
					manager.load(front_panel_dir+"for_parents/buttons/"+Integer.toString(i+1)+".png",Texture.class);
				
				if (i > 0)
				{
					manager.load(front_panel_dir+"for_parents/correct_numbers/"+Integer.toString(i)+".png",Texture.class);
					manager.load(front_panel_dir+"for_parents/wrong_numbers/"+Integer.toString(i)+".png",Texture.class);
				}
			}
			
			// загрузка марок
			manager.load(front_panel_dir+"limpopo_stamps/limpopo_stamp.png",Pixmap.class);
			// Each stamp has an active image queued as a Pixmap and an inactive one as a Texture,
			// matching the types createObjectsN asks the manager for.
			manager.load(front_panel_dir+"limpopo_stamps/limpopo_stamp_inactive.png",Texture.class);

			manager.load(front_panel_dir+"egypt_stamps/ancientland_stamp.png",Pixmap.class);
			manager.load(front_panel_dir+"egypt_stamps/ancientland_stamp_inactive.png",Texture.class);

			manager.load(front_panel_dir+"russian_stamps/frozen_stamp.png",Pixmap.class);
			manager.load(front_panel_dir+"russian_stamps/frozen_stamp_inactive.png",Texture.class);

			manager.load(front_panel_dir+"japan_stamps/japan_stamp.png",Pixmap.class);
			manager.load(front_panel_dir+"japan_stamps/japan_stamp_inactive.png",Texture.class);
			
			manager.load(front_panel_dir+"england_stamps/Britannika.png",Pixmap.class);
			manager.load(front_panel_dir+"england_stamps/Britannika_inactive.png",Texture.class);
			
			manager.load(front_panel_dir+"italy_stamps/italy_stamp.png",Pixmap.class);
			manager.load(front_panel_dir+"italy_stamps/italy_stamp_inactive.png",Texture.class);
			
			manager.load(front_panel_dir+"latin_stamps/latin_stamp.png",Pixmap.class);
			manager.load(front_panel_dir+"latin_stamps/latin_stamp_inactive.png",Texture.class);
			
			manager.load(front_panel_dir+"china_stamps/Schanghiao.png",Pixmap.class);
			manager.load(front_panel_dir+"china_stamps/Schanghiao_inactive.png",Texture.class);

			manager.load(localization_dir+"unlock_btn.png",Texture.class);
			manager.load(localization_dir+"unlock_btn_inactive.png",Texture.class);
			
			manager.load(localization_dir+"rate_btn.png",Texture.class);
			manager.load(localization_dir+"rate_btn_inactive.png",Texture.class);
			
			manager.load(localization_dir+"share_btn.png",Texture.class);
			manager.load(localization_dir+"share_btn_inactive.png",Texture.class);
			
			manager.load(localization_dir+"about_btn.png",Texture.class);
			manager.load(localization_dir+"about_btn_inactive.png",Texture.class);
			
			manager.load(localization_dir+"for_parents.png",Texture.class);
			manager.load(localization_dir+"unlock.png",Texture.class);
			
			// The restore images are queued only on iOS, the same condition createObjectsN uses to
			// create the restore button.
			if (ios)
			{
				manager.load(front_panel_dir+"restore.png",Texture.class);
				manager.load(front_panel_dir+"restore_inactive.png",Texture.class);
			}
			
	    	// This manager copy of the tune is the one the menu later plays as chooze_level;
	    	// load_music is a separate instance used only during loading.
	    	manager.load("level_choose_short.mp3",Music.class);
		} 
		catch (Exception e) 
		{
			// A failure while queuing is only recorded through game.eh; the constructor carries
			// on.
			game.eh.add("load_resourses_n "+e.getMessage());
		}
	}
	
    private void draw_loading_progress(boolean show_progress)
    {
    	// Nothing is drawn while the screen is taller than wide. Draw order is preloader stretched
    	// over the whole world, then the small train, then the progress bar.
    	if (real_width < real_height) return; 
        batch.begin();
            batch.draw(preloader,0,0,WORLD_WIDTH,WORLD_HEIGHT);
            small_train.draw();
            draw_progress_bar(show_progress);
        batch.end();	
    }
	
	@Override
	public void render(float delta) 
	{
		// The debug path never reaches the menu, the loading logic or the purchase checks.
		if (DEBUG)
		{
			Gdx.gl.glClearColor (1, 1, 1, 1);
	        Gdx.gl.glClear (GL20.GL_COLOR_BUFFER_BIT);
	        stage.act();
	        stage.draw();
	        return;
		}
		
		// After dispose this screen is inert until resume or hide clears flag_end.
		if (flag_end) 
		{
			return;
		}
		
		// First frame after coming back to a disposed screen: restarts music and input and relocks
		// the panel, then continues with a normal frame.
		if (passive)
		{
			passive = false;
			flag_end = false;
			background_music.play();
			Gdx.input.setInputProcessor(gesture_detector_2 = new MyGestureDetector_2(new MyGestureListener(),camera,viewport));
			reset_parents_buttons();
			
			game.items_references.release();
		}
		else if (!license_dialog.to_show)
	    {
	    	// Reinstalls input after the about button has nulled the detector and the dialog has
	    	// since been closed.
	    	if (gesture_detector_2 == null)
	    	{
	    		Gdx.input.setInputProcessor(gesture_detector_2 = new MyGestureDetector_2(new MyGestureListener(),camera,viewport));   
				reset_parents_buttons();
	    	}
	    }
		
		// очищаем цвет экрана
        Gdx.gl.glClearColor (0.0f, 0.0f, 0.0f, 1);
        Gdx.gl.glClear (GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        
        batch.setProjectionMatrix (camera.combined);  
        
		// Runs one frame after loading finished: builds the menu, frees the small train and both
		// progress-bar textures, hands the music to the license dialog and installs input. The
		// preloader texture and load_music object stay until dispose.
		if (flag_init_n)
		{
			init_n();
			small_train.dispose();
			progress_bar.dispose();
			progress_bar_blue.dispose();
			
			small_train = null;
			progress_bar = null;
			progress_bar_blue = null;
			
			flag_init_n = false;
			resourses_loaded = true;
			load_music.stop();
			license_dialog.background_music = background_music;
			Gdx.input.setInputProcessor(gesture_detector_2 = new MyGestureDetector_2(new MyGestureListener(),camera,viewport));
		}
		try 
		{
			// While loading, each frame updates the manager and draws progress, then returns so
			// nothing of the menu is touched before its objects exist.
			if (!resourses_loaded)
			{
				if (first_flash)
				{
					draw_loading_progress(false);
					first_flash = false;
					return;
				}
				
				if (manager.update())
				{
					flag_init_n = true;
				}
				
				draw_loading_progress(true);
				return;
			}
		} catch (Exception e) 
		{
			// Exceptions from loading are only printed.
			e.printStackTrace();
		}
        
		if (ios)
		{
			// On iOS this platform request is sent every frame, and game.out_there is then checked
			// for a change.
			game.platformRequest(1000);
			
			if (!popup_trigger)
			{
				if (game.out_there)
				{
					popup_trigger = true;
					reset_parents_buttons();
				}
			}
			else if (popup_trigger)
			{
				if (!game.out_there) popup_trigger = false;
			}			
		}

        // Draw order sets layering: background, captions, parent picture, activated badge, parent
        // buttons, task, keyboard, entered digit, stamps, train and ring animation; later items
        // cover earlier ones.
        batch.begin();        	
        batch.draw(background,0,0);
        	
        add_draw();
        
        batch.draw(parent,1705,656);
        
        if (activated)	batch.draw(activated_image,1310,227);

        // A button is acted on only when its draw1 value exceeds 10 while its press_flag is set;
        // if several qualify the last one in the list wins.
        ImageObject pressed_button = null;
		for (ImageObject button:parents_buttons)
		{
			if (button.draw1(parent_blocked) > 10)
			{
				if (button.press_flag)
					pressed_button = button;
			}
		}
        
		tfr.draw();
        k_b.draw();
        i_n.draw();
        
		for (ImageObject stamp:stamps)
		{
			stamp.draw_rotate();
		}
        
        // The train appears only after a stamp has been chosen.
        if (train != null && marka.length() > 0) train.draw();
        
        // отрисовка гифки
        if (!activated && game.purchase_system_busy())
        	gif_image.draw();
        
        batch.end();
        
        // While the license dialog is open it is rendered on top and all touch handling below is
        // skipped.
        if (license_dialog.to_show)
        {
        	license_dialog.render();
        	return;
        }
        
        // Parent buttons act only while no stamp is chosen. The button and detector are reset and
        // touchPos is zeroed so the same press is not seen again by the hit tests below.
        if (pressed_button != null && gesture_detector_2 != null && marka.length() == 0) 
		{
			pressed_button.reset();
        	gesture_detector_2.reset();
        	touchPos.x = 0;
        	touchPos.y = 0;
        	
            if (pressed_button.name.equals("unlock"))
			{
				// Requires no pending timeout, no stored purchase and an idle purchase system. It
				// sends request -20 and starts a 60000 timeout whose tick, near the end of render,
				// rebuilds the billing system.
				if (time_out == null && !activated && !game.purchase_system_busy())
				{
					gif_image.reset();
					license_dialog.hide();
					
					game.platformRequest(-20);
					
					// инициализируем таймер на 1 минуту
	        		time_out = new SimpleTimer(60000);
	        		// сбрасываем кнопки
	        		reset_parents_buttons();
	        		return;
				}
			}
			
			else if (pressed_button.name.equals("about"))
			{
				// The detector is cancelled and dropped so the dialog gets input; the check at the
				// top of render installs a new one once the dialog is hidden.
				gesture_detector_2.cancel();
				gesture_detector_2 = null;
				license_dialog.show();
				return;
			}
			
			else if (pressed_button.name.equals("rate"))
			{
				license_dialog.hide();
				// Rate and share only forward request codes 10 and -10 to the platform.
				game.platformRequest(10);
				return;
			}
			
			else if (pressed_button.name.equals("share"))
			{
				license_dialog.hide();
				game.platformRequest(-10);
				return;
			}
			
			else if (pressed_button.name.equals("restore") && ios)
			{
				// Same guard as unlock, but it sends request -30 and uses a shorter 10000 timeout.
				if (time_out == null && !activated && !game.purchase_system_busy())
				{
					gif_image.reset();
					license_dialog.hide();
					
					game.platformRequest(-30);
					
					// инициализируем таймер на 10 секунд
	        		time_out = new SimpleTimer(10000);
	        		// сбрасываем кнопки
	        		reset_parents_buttons();
	        		return;
				}
			}
		}
        
		try {
	        // stop_touch is set once an active stamp is tapped and blocks all further touch
	        // handling until dispose clears it. Any exception here is swallowed.
	        if (!stop_touch && !license_dialog.to_show && gesture_detector_2 != null)
	        {	
				boolean trigger = false;
				
				for (MyGestureDetector_2.touch_info t_i:gesture_detector_2.touches)
				{
					// A touch flagged for reset is skipped once and its flag cleared.
					if (t_i.reset_active) 
					{
						t_i.reset_active = false;
						continue;
					}
					
			        // Hit tests run in priority order: the number box, then a locked stamp, then
			        // keyboard or parent buttons, and only then an active stamp.
			        if  (t_i.touched)  
			        {
			        	t_i.unproject(touchPos);      
			        	
			        	if  (i_n.overlap_rect.contains( touchPos.x, touchPos.y ) )
			            {
			        		// The keyboard opens from the number box only while the panel is
			        		// locked, the keyboard is hidden, no timeout is running and the
			        		// purchase system is idle; a new task is drawn and the old digit
			        		// cleared.
			        		if (parent_blocked && !k_b.show && time_out == null && !game.purchase_system_busy())
			        		{
			        			k_b.show = true;
			        			unlock.play();
			        			
			        			i_n.reset(); 
			        			tfr.reset();
			        		}   
			            }
			        	// если попали в неактивную наклейку, если не выведена цифровая кнопка и если не запущен таймер активации 
			        	else if  (time_out == null && !game.purchase_system_busy() && touch_inactive_stamp() )
			            {
			            	k_b.show = true;
			            	unlock.play();
			            	
		        			tfr.reset();
		        			i_n.reset();
			            }
			        	else if ((k_b.show && k_b.pressed(touchPos)) || button_touched())
			            {}
			        	else
			        	{
			        		stamp_touched();
			        	}
			        	
			        	// Any live touch in this frame postpones the answer handling below to a
			        	// frame with no touch, so a keyboard answer is judged after the finger
			        	// lifts.
			        	trigger = true;
			        }
				}
				
				if (!trigger)
				{
					if (k_b.show)
					{
						// Example: the task shows 7 and the child taps button 7, so result(7) is
						// true, the green 7 appears, the panel unlocks and the buttons activate.
						// Tapping 4 instead shows the red 4, keeps the buttons disabled and plays
						// the wrong sound.
						int number = k_b.pressed_button;
						if (number != -1)
						{
							k_b.reset(); 
							if (tfr.result(number))
							{
								i_n.setNumber(number, true);
								parent_blocked = false;
								k_b.show = false;
								k_b.hide();
								setParentButtons(true);
								
								correctSound.play();
							}
							else
							{
								i_n.reset();
								i_n.setNumber(number, false);
								k_b.show = false;
								k_b.hide();
								
								setParentButtons(false);
								parent_blocked = true;
								
								wrongSound.play();
							}
						}
					}
					else if (touch_button_inactive)
					{
						touch_button_inactive = false;
						// Unlike the other keyboard triggers, this one also opens while the
						// purchase system is busy if the game is already activated.
						if (time_out == null && !k_b.show && parent_blocked && (activated || !game.purchase_system_busy()))
						{
							k_b.show = true;
		        			unlock.play();
		        			
		        			tfr.reset();
		        			i_n.reset();
						}
					}
				}
				 
	        }
		}
		catch(Exception e)
		{
			
		}
		
        // Switching waits for the tune to finish. Background music is stopped when a stamp is
        // chosen, so this block is entered once the tune ends; each marka value must equal a stamp
        // name from createObjectsN.
        if (chooze_level.isPlaying()) return;
        if (!background_music.isPlaying())
        {
        	if (marka.equals("Limpopo"))
        	{
        		background_music.stop();
        		chooze_level.pause();
        		
        		// Each country method disposes this screen before setting the new one, so the
        		// return keeps the rest of this frame from using it.
        		limpopo();
            	return; 
        	}
            if (marka.equals("Anubis Land"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	egypt();
            	return;  
            }
            if (marka.equals("Russia"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	russia();
            	return;
            }
            if (marka.equals("England"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	england();
            	return; 
            }
            if (marka.equals("Japan"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	japan();
            	return;
            }
            if (marka.equals("Italy"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	italy();
            	return;
            }
            if (marka.equals("Latin"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	latin();
            	return;
            }
            if (marka.equals("China"))
            {
            	background_music.stop();
            	chooze_level.pause();
            	
            	china();
            	return;
            }
        } 
        
        for (ImageObject stamp:stamps)
        {
        	// A stamp counts as chosen when pre_calc(10) is true while its press_flag is set;
        	// choosing stops the menu music, plays the tune, records the stamp name and creates
        	// the big train.
        	if (stamp.pre_calc(10) && stamp.press_flag)
        	{ 
        		license_dialog.hide();
        		background_music.stop();
        		chooze_level.play();
        		marka = stamp.name;
        		train = new Train();
        	}
        }
        
        // The detector is reset every frame, so touches are only seen in the frame they were
        // collected for.
        if (gesture_detector_2 != null) gesture_detector_2.reset();
        
        // устанавливаем текущий уровень покупок
        if (!setUnlocked)
			setPurchaseFlag();
        
        // When a pending purchase or restore times out, the busy flag is cleared, the purchase
        // system dropped and billing reinitialized for the current platform.
        if (time_out != null && time_out.ticked())
        {
        	game.inAppPurchaseSystem.flag_busy = false;
        	
        	time_out = null;
        	game.inAppPurchaseSystem = null;
			
			if (Gdx.app.getType() == Application.ApplicationType.Android)
				game.initializeInAppBillingForAndroid(ComObject.get_important_data());
            else if (Gdx.app.getType() == Application.ApplicationType.iOS)
            	game.initializeInAppBillingForIOS();
        }
        
        if (flag_check_restore)
        {
        	game.platformRequest(-30);
        	flag_check_restore = false;
        }
        
	}

	/**
	 * Does nothing before the menu exists, because i_n, tfr and k_b are created only in
	 * createObjectsN.
	 */
	private void reset_parents_buttons() 
	{
		if (!resourses_loaded) return;
		// сброс того, что ввел пользователь и сброс родительских кнопок
		i_n.reset();
		tfr.reset();
		k_b.show = false;
		setParentButtons(false);
		parent_blocked = true;
	}
	
	@Override
	public void pause()
	{
		// Pausing relocks the parent panel, so after returning the task must be answered again.
		hidden = true;
		reset_parents_buttons();
	}
	
	@Override
	public void resume()
	{
		// Clearing flag_end lets a disposed screen render again; render then sees passive and
		// restores input and music.
		hidden = false;
        flag_end = false;
	}
	
	@Override
	public void hide() 
	{
		hidden = true;
        flag_end = false;
	}
	
	@Override
	public void resize(int x, int y) 
	{
		// The viewport keeps its size after dispose. Otherwise the size is stored for the
		// preloader checks and the dialog's stage viewport is updated without re-centring its
		// camera.
		if (flag_end) return;
		if (viewport != null)
		{
			viewport.update(x,y);
			real_height = y;
			real_width = x;
		}

		if (license_dialog != null)
			license_dialog.stage.getViewport().update(x,y,false);
	}
	
	@Override
	public void show() 
	{
		hidden = false;
		flag_show = true;
	}
	
	/**
	 * Frees the sounds, picture, stamps, buttons, keyboard, dialog and images built by this screen
	 * and nulls the fields, so render must not run on this instance afterwards.
	 */
	public void clear()
	{
		k_b.dispose();
		k_b = null;
		tfr = null;
		i_n = null; 
		
		unlock.dispose();
		unlock = null;
		parent.dispose();
		parent = null;
		
		correctSound.dispose(); 
		wrongSound.dispose();
		
		correctSound = null;
		wrongSound = null;
		
		for (ImageObject object:stamps)
		{
			if (object != null) object.dispose();
		}	
		stamps.clear();
		stamps = null;
		
		for (ImageObject object:parents_buttons)  
		{
			if (object != null) object.dispose();
		}
		parents_buttons.clear();
		parents_buttons = null;
		
		if (license_dialog != null) license_dialog.dispose();
		license_dialog = null;
		
		if (gif_image != null) 
		{
			gif_image.dispose();
			gif_image = null;
		}
		
		if (activated_image != null)
		{
			activated_image.dispose();
			activated_image = null;
		}
		
		for_parents.dispose();
		unlock_text.dispose();
	}
	
	// повторный вызов dispose игнорируется благодаря flag_end
	@Override
	public void dispose()
	{
		// Does not free the menu itself: it resets stamp selection, marks the screen passive for
		// reuse, drops input and frees only loading-phase objects and the big train.
		if (flag_end) return;
		license_dialog.hide();
		try 
		{
			for (ImageObject object:stamps)
			{
				object.reset();
			}
			marka = "";
			passive = true;
			stop_touch = false;
			if (gesture_detector_2 != null) gesture_detector_2.cancel();
			gesture_detector_2 = null; 
			
			if (load_music != null)
			{
				if (load_music.isPlaying())	load_music.stop();
				load_music.dispose();
			}
			
			if (preloader != null) preloader.dispose();
			if (small_train != null) small_train.dispose();
			if (progress_bar != null) progress_bar.dispose();
			if (progress_bar_blue != null) progress_bar_blue.dispose();
			if (train != null) train.dispose();
			
			train = null;
			small_train = null;
			progress_bar = null;
			progress_bar_blue = null;
			preloader = null;
			load_music = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		flag_end = true;
	}
	
	/**
	 * Only while the panel is locked and the keyboard hidden: true when touchPos falls inside a
	 * stamp that is inactive.
	 */
	private boolean touch_inactive_stamp()
	{
		if (parent_blocked && !k_b.show)
		{
			for (ImageObject stamp:stamps)
			{
				if (!stamp.isActive() && stamp.rect.contains(touchPos.x, touchPos.y))
					return true;
			}
		}
		return false;
	}
	
	private boolean stamp_touched()
	{
		// Picks the first active stamp under the touch, marks it pressed, moves it last so it
		// draws on top and blocks further touches.
		for (ImageObject stamp:stamps)
		{
			if (stamp.isActive() && stamp.rect.contains(touchPos.x, touchPos.y))
			{
				stamp.press_flag = true;
				set_render_last(stamps);
				stop_touch = true;
				return true;
			}
		}
		return false;
	}
	
	// нажатая марка меняется местами с последней, чтобы рисоваться поверх остальных
	private void set_render_last(Array<ImageObject> array)
	{
		// Example: with eight stamps and Italy at index 5 pressed, last is 7, so Italy and China
		// swap places and the other six keep their order.
		int last = array.size - 1;
		for (int k=0;k<array.size;++k)
		{
			if (array.get(k).press_flag)
			{
				if (k == last) return;
				ImageObject object = array.get(last);
				array.set(last, array.get(k));
				array.set(k, object);
				return;
			}
		}
	}
	
	/**
	 * Returns true for any parent button under the touch so render does not pass it on to the
	 * stamps. A purchase button returns false while the game is activated, the system is busy or a
	 * timeout runs, letting the touch reach stamp_touched.
	 */
	private boolean button_touched()
	{
		for (ImageObject button:parents_buttons)
		{
			if (button.rect.contains(touchPos.x, touchPos.y))
			{
				if (parent_blocked)
				{
					touch_button_inactive = true;
				}
				else if (button.isActive())
				{
					if (button.PURCHASE && (activated || game.purchase_system_busy() || time_out != null))
						return false;
					button.press_flag = true;
				}
				return true;
			}
		}
		return false;
	}
	
	private void remove_purchase_buttons()
	{
		// Each pass removes only the first button flagged PURCHASE and stops, so the two passes
		// remove at most two such buttons without skipping any because of the shifted indices.
		for (int k=0;k<parents_buttons.size;++k)
		{
			ImageObject button = parents_buttons.get(k);
			if (button.PURCHASE)
			{
				button.dispose();
				parents_buttons.removeIndex(k);
				break;
			}
		}
		
		for (int k=0;k<parents_buttons.size;++k)
		{
			ImageObject button = parents_buttons.get(k);
			if (button.PURCHASE)
			{
				button.dispose();
				parents_buttons.removeIndex(k);
				break;
			}
		}
	}
	
	/**
	 * Runs only while flag_check_purchase is set and clears it. With the stored purchase every
	 * stamp activates and purchase buttons are disabled; without it only stamps whose name
	 * contains Italy or Latin stay active. Either way the timeout is dropped, and purchase buttons
	 * are removed when activated.
	 */
	private void setPurchaseFlag()
	{
		if (!flag_check_purchase) return;
		
		if (Gdx.app.getPreferences("BabyGame").getBoolean("purchase", false))
		{
			for (ImageObject stamp:stamps)
			{
				stamp.setActive(true);
			}
			
			for (ImageObject button:parents_buttons)
			{
				if (button.PURCHASE)
					button.setActive(false);
				else
					button.setActive(!parent_blocked);
			}
			
			activated = true;
			if (game.inAppPurchaseSystem != null) game.inAppPurchaseSystem = null;
		}
		else
		{
			// без покупки доступны только Италия и Латинская Америка
			for (ImageObject stamp:stamps)
			{
				stamp.setActive(stamp.name.contains("Italy") || stamp.name.contains("Latin"));
			}
			
			for (ImageObject button:parents_buttons)
			{
				button.setActive(!parent_blocked);
			}
			
			activated = false;
		}
		
		time_out = null;
		flag_check_purchase = false;
		
		if (activated) remove_purchase_buttons();
	}
	
	private void setParentButtons(boolean active)
	{
		// Once a purchase is stored, buttons whose names contain restore or unlock stay disabled
		// whatever active says.
		boolean purchased = Gdx.app.getPreferences("BabyGame").getBoolean("purchase", false);
		for (ImageObject button:parents_buttons)
		{
			if (purchased && (button.name.contains("restore") || button.name.contains("unlock")))
				button.setActive(false);
			else
				button.setActive(active);
		}
	}
	
	private void createObjectsN()
	{
		// The number box is 131 x 59 at (1685, 547); the keyboard centre is (1500, 100) with
		// radius 190; the task picture sits at (1524, 544).
		i_n = new input_number(new Rectangle(1685, 547, 131, 59));
		k_b = new key_board(1500, 100, 190);
		tfr = new task_for_parents(1524, 544);
		
		stamps = new Array<ImageObject>();
		// Stamp names double as the marka keys checked in render, and this insertion order is also
		// the initial draw order.
		stamps.add(new ImageObject(batch, "Limpopo",
				manager.get(front_panel_dir+"limpopo_stamps/limpopo_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"limpopo_stamps/limpopo_stamp_inactive.png",Texture.class), 100, 870));
		stamps.add(new ImageObject(batch, "Anubis Land",
				manager.get(front_panel_dir+"egypt_stamps/ancientland_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"egypt_stamps/ancientland_stamp_inactive.png",Texture.class), 550, 870));
		stamps.add(new ImageObject(batch, "Russia",
				manager.get(front_panel_dir+"russian_stamps/frozen_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"russian_stamps/frozen_stamp_inactive.png",Texture.class), 100, 398));
		stamps.add(new ImageObject(batch, "Japan",
				manager.get(front_panel_dir+"japan_stamps/japan_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"japan_stamps/japan_stamp_inactive.png",Texture.class), 404, 552));
		stamps.add(new ImageObject(batch, "England",
				manager.get(front_panel_dir+"england_stamps/Britannika.png",Pixmap.class),
				manager.get(front_panel_dir+"england_stamps/Britannika_inactive.png",Texture.class), 839, 459));
		stamps.add(new ImageObject(batch, "Italy",
				manager.get(front_panel_dir+"italy_stamps/italy_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"italy_stamps/italy_stamp_inactive.png",Texture.class), 100, 81));
		stamps.add(new ImageObject(batch, "Latin",
				manager.get(front_panel_dir+"latin_stamps/latin_stamp.png",Pixmap.class),
				manager.get(front_panel_dir+"latin_stamps/latin_stamp_inactive.png",Texture.class), 521, 81));
		stamps.add(new ImageObject(batch, "China",
				manager.get(front_panel_dir+"china_stamps/Schanghiao.png",Pixmap.class),
				manager.get(front_panel_dir+"china_stamps/Schanghiao_inactive.png",Texture.class), 839, 81));
		
		if (!activated)
		{
			for (ImageObject stamp:stamps)
			{
				stamp.setActive(stamp.name.contains("Italy") || stamp.name.contains("Latin"));
			}
		}
		
		parents_buttons = new Array<ImageObject>();
		try
		{
			// The unlock button exists only when not activated, and restore only on iOS when not
			// activated.
			if (!activated)
				parents_buttons.add(new ImageObject(batch, "unlock",
						manager.get(localization_dir+"unlock_btn.png",Texture.class),
						manager.get(localization_dir+"unlock_btn_inactive.png",Texture.class), 1207, 217));
			
			parents_buttons.add(new ImageObject(batch, "rate",
					manager.get(localization_dir+"rate_btn.png",Texture.class),
					manager.get(localization_dir+"rate_btn_inactive.png",Texture.class), 1570, 233));
			parents_buttons.add(new ImageObject(batch, "share",
					manager.get(localization_dir+"share_btn.png",Texture.class),
					manager.get(localization_dir+"share_btn_inactive.png",Texture.class), 1449, 81));
			parents_buttons.add(new ImageObject(batch, "about",
					manager.get(localization_dir+"about_btn.png",Texture.class),
					manager.get(localization_dir+"about_btn_inactive.png",Texture.class), 1207, 81));
			
			if (!activated && ios)
				parents_buttons.add(new ImageObject(batch, "restore",
						manager.get(front_panel_dir+"restore.png",Texture.class),
						manager.get(front_panel_dir+"restore_inactive.png",Texture.class), 1437, 423));
			
			for_parents = manager.get(localization_dir+"for_parents.png",Texture.class);
			unlock_text = manager.get(localization_dir+"unlock.png",Texture.class);
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		
		// The panel starts locked, with every parent button disabled.
		setParentButtons(false);
	}
	
	private void china()
	{
		// Each country switch disposes this screen first and stores the new screen in
		// items_references before setting it.
		dispose();
		game.setScreen(game.items_references.china = new China(game));
	}
	
	private void latin()
	{
		dispose();
		game.setScreen(game.items_references.latin = new Latin(game));
	}
	
	private void italy()
	{
		dispose();
		game.setScreen(game.items_references.italy = new Italy(game));
	}
	
	private void limpopo()
	{
		dispose();
		game.setScreen(game.items_references.africa = new Africa(game));
	}
	
	private void egypt()
	{
		dispose();
		game.setScreen(game.items_references.egypt = new Egypt(game));
	}
	
	private void russia()
	{
		dispose();
		game.setScreen(game.items_references.russia = new Russia(game));
	}
	
	private void england()
	{
		dispose();
		game.setScreen(game.items_references.england = new England(game));
	}
	
	private void japan()
	{
		dispose();
		game.setScreen(game.items_references.japan = new Japan(game));
	}
	
	private class input_number
	{
		// флаг, размечен или нет
		private boolean show = false;
		// так это размеры цифры любой
		public Rectangle input_box;
		/**
		 * Touch area grown by half the box size toward the lower left: the box at (1685, 547)
		 * sized 131 x 59 gives x 1619.5, y 517.5, width 196.5, height 88.5, so its right and top
		 * edges match the box.
		 */
		public Rectangle overlap_rect;
		
		private Texture texture;
		
		public input_number(Rectangle input_box)
		{
			this.input_box = input_box;
			overlap_rect = new Rectangle(input_box.x - input_box.width/2, input_box.y - input_box.height/2, input_box.width*1.5f,input_box.height*1.5f);
		}
		
		public void setNumber(int number, boolean is_correct)
		{
			// Only digits 1 to 9 have images; any other number leaves the shown digit unchanged.
			if (number < 1 || number > 9) return;
			if (is_correct)
			{
				texture = manager.get(front_panel_dir+"for_parents/correct_numbers/"+Integer.toString(number)+".png",Texture.class);
			}
			else
			{
				texture = manager.get(front_panel_dir+"for_parents/wrong_numbers/"+Integer.toString(number)+".png",Texture.class);
			}
			texture.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
			show = true;
		}
		
		public void reset()
		{
			show = false;
		}
		
		public void draw()
		{
			if (show) 
			{
				// The digit is drawn 10 units right of the box corner.
				batch.draw(texture,input_box.x+10, input_box.y);
			}
		}
		
		public void dispose()
		{
		}
	}
	
	/*
	 * Класс, устанавливающий запросы и вопросы для родителя.
	 */
	private class task_for_parents 
	{
		/**
		 * Shows the task image for the current correct answer; correct is always one of 2, 4, 6, 7
		 * or 9, the task images queued at load time.
		 */
		private Texture texture = null;
		
		private float x,y;
		
		private int correct;
		
		// какое сейчас показано на экране
		private int current = -1;
		
		public task_for_parents(float x, float y)
		{
			this.x = x;
			this.y = y;
			reset();
		}
		
		/*
		 * Метод выбирает новое задание для пользователя,
		 * гарантируя, что новое отличается от прошлого
		 */
		public void reset()
		{
			int[] numbers = new int[]{2,4,6,7,9};
			
			Random r = new Random();
			
			// Up to 100 random draws are tried until the index differs from the previous one; the
			// first reset starts from -1, so its first draw is always taken.
			for (int k=0;k<100;++k)
			{	
				int current_temp = r.nextInt(numbers.length);
				if (current_temp != current)
				{
					current = current_temp;
					break;
				}	
			}
		 
			correct = numbers[current];
			
			texture = manager.get(front_panel_dir+"for_parents/"+Integer.toString(correct)+".png",Texture.class);
			texture.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
		}
		
		public void draw()
		{
			batch.draw(texture,x,y);
		}
		
		/*
		 * Метод проверяет, правильное ли число передано.
		 */
		public boolean result(int of_number)
		{
			// Answers are compared directly with the digit chosen in reset.
			return of_number == correct;
		}
		
		public void dispose()
		{}
		
	}
	
	private class key_board
	{
		private boolean show = false;
		private Array<button> buttons = new Array<button>();
		/**
		 * Number 1 to 9 of the last button hit, or -1 when none; render reads it and calls reset
		 * after handling it.
		 */
		private int pressed_button = -1;
		
		public key_board(float x, float y, float radius)
		{	
			int k=0;
			float angle = 40;
			
			// The circle centre is lifted by the radius, so with y 100 and radius 190 the centre
			// is at (1500, 290).
			y += radius;
			
			while (k < 9)
			{
				double rad = Math.toRadians(angle*k);
				// The number uses the incremented k while the angle uses the old one, so button n
				// sits at 40*(n-1) degrees clockwise from the top. Button 1 goes to (1500, 480)
				// and button 3, at 80 degrees, to about (1687.1, 323.0).
				button b = new button(++k, x,y, x + (float)(radius * Math.sin(rad)),y + (float)(radius * Math.cos(rad)));
				buttons.add(b);
			}
		}
		
		public void hide()
		{
			// Puts every button back into tracking and resets its track, so the next time it is
			// shown the buttons move out again.
			for (button b:buttons)
			{
				b.reset();
			}
		}
		
		public void reset()
		{
			if (pressed_button != -1)
			{
				// Button numbers start at 1, so button n is stored at index n - 1.
				buttons.get(pressed_button-1).pressed = false; 
				pressed_button = -1;
			}
		}
		
		public void draw()
		{
			if (show) 
			{
				for (button b:buttons)
				{
					b.draw();
				}	
			}
		}
		
		public boolean pressed(Vector3 touch)
		{
			// Stops at the first button under the touch; that button's pressed flag is set in
			// touched.
			for (button b:buttons)
			{		
				int k = b.touched(touch); 
				if (k != -1)
				{
					pressed_button = k;
					return true;
				}
			}
			
			return false;
		}
		
		public void dispose()
		{
			for (button b:buttons )
			{
				b.dispose();
			}
			
			buttons.clear();
			buttons = null;
		}
		
		private class button
		{
			// сама кнопка, чтобы узнать размеры и далее рисовать
			private Texture btn;
			private Rectangle rect;
			
			// номер кнопки
			private int number;
			
			// двигается к цели или уже нет
			private boolean tracking = true;
			
			// траектория
			private SimpleTrack track;
			
			/**
			 * Each button starts at the circle centre and moves toward the target point shifted by
			 * half its size, so the target becomes the button's centre.
			 */
			public button(int number, float start_x, float start_y, float target_x, float target_y)
			{
				this.number = number;
				String number_picture = front_panel_dir+"for_parents/buttons/"+Integer.toString(this.number)+".png";
				btn = manager.get(number_picture,Texture.class);
				btn.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);
				rect = new Rectangle();
				rect.width = btn.getWidth();
				rect.height = btn.getHeight();
				
				rect.x = start_x;
				rect.y = start_y;
				
				track = new SimpleTrack(25);
				track.init(start_x, start_y, target_x - rect.width/2, target_y - rect.height/2);
			}
			
			public void reset()
			{
				tracking = true;
				track.reset();
			}
			
			public boolean pressed = false;
			
			public void draw()
			{
				if (tracking)
				{
					// While moving, rect follows each track point so hit tests match the drawn
					// position; when the track returns null the button stays where it last was.
					Vector2 xy = track.get_next();
					if (xy == null) 
					{
						tracking = false;
						batch.draw(btn, rect.x, rect.y);	
					}
					else
					{
						batch.draw(btn, xy.x, xy.y);
						
						rect.x = xy.x;
						rect.y = xy.y;
						
					}
				}
				else if (pressed)
				{
					// A pressed button is drawn shifted 5 right and 5 down.
					batch.draw(btn, rect.x+5, rect.y-5);
				}
				else	
				{	
					batch.draw(btn, rect.x, rect.y);
				}
			}
			
			public int touched(Vector3 touch)
			{
				if (rect.contains(touch.x,touch.y))
				{
					pressed = true;
					return number;
				}
				return -1;
			}
			
			public void dispose()
			{
				track.dispose();
			}
		}
	}
	
	/**
	 * Mirrors the stored purchase after the constructor or setPurchaseFlag has read it; it decides
	 * which stamps, buttons and badges exist.
	 */
	private boolean activated;
	
	private Sound unlock; 
	
	private Texture parent;
	
	protected Sound correctSound;
    protected Sound wrongSound;
    
    /**
     * Non-null only after a stamp has been chosen; dispose frees it.
     */
    private Train train;
    
    private class Train
    {	
    	/**
    	 * Four full-size train frames shown in turn, with a boy sprite whose offset depends on the
    	 * current frame.
    	 */
    	private final int count = 4;
    	private Texture[] textures = new Texture[count];
    	private Sprite[] sprites = new Sprite[count];
    	private int index = 0;
    	
    	// сам мальчуган, выбирается случайно
    	// индекс 1,2,3,4
    	private Texture boy;
    	private Sprite sboy;
    	
    	private float angle = 1.0f;
    	
    	private SimpleTimer st;
    	
    	private Array<Vector2> boys_position = new Array<Vector2>();
    	
    	private int init_counter = 1;
    	
    	public Train()
    	{
    		for (int k = 1; k <= count; ++k)
    		{
    			Texture texture = new Texture("train/train" + String.valueOf(k) + ".png");
    			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    			
    			Sprite sprite = new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight()));
    			sprite.setOrigin(sprite.getWidth()/2,sprite.getHeight()/2);
    			textures[k-1] = texture;
    			sprites[k-1] = sprite;
    		}
    		
    		st = new SimpleTimer(250);
    		
    		int b = new Random().nextInt(4) + 1; 
    		boy = new Texture("train/boy" + String.valueOf(b) + ".png");
    		boy.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    		
    		sboy = new Sprite(new TextureRegion(boy,0,0,boy.getWidth(),boy.getHeight()));
    		sboy.setOrigin(sboy.getWidth()/2, 0);
    		
    		// инициализация массива x,y
    		boys_position.add(new Vector2(104,437));
    		boys_position.add(new Vector2(104,461));
    		boys_position.add(new Vector2(104,457));
    		boys_position.add(new Vector2(104,443));
    		
    		setPosition();
    	}
    	
    	@SuppressWarnings("unused")
		void save_inside(Pixmap pixmap,String file_name)
        {
            final String path_sc = Gdx.files.getExternalStoragePath() + "/my_pictures/" + file_name;
            try
            {
                PixmapIO.writePNG(Gdx.files.absolute(path_sc), pixmap);
                pixmap.dispose(); 
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    	
    	public void setPosition()
    	{
    		// Centres the train on the world. If a frame is 800 wide, x is 960 - 400 = 560 and the
    		// boy's x becomes 104 + 560 - 110 = 554. The offsets are added to the stored vectors
    		// in place, which the constructor's single call relies on.
    		float x = WORLD_WIDTH/2 - sprites[0].getWidth()/2;
    		float y = WORLD_HEIGHT/2 - sprites[0].getHeight()/2;
    		
    		for (int k=0;k<sprites.length;++k)
    		{
    			sprites[k].setPosition(x, y);
    			
    			Vector2 v = boys_position.get(k);
    			v.x += x - 110;
    			v.y += y - 10;
    		}
    	}
    	
    	public void draw()
    	{
    		// One index selects both the train frame and the boy offset; on each tick it moves on,
    		// wrapping from 3 to 0, and the boy's tilt flips between 1 and -1 degrees.
    		sprites[index].draw(batch);
    		
    		Vector2 v = boys_position.get(index); 
			sboy.setPosition(v.x,v.y); 
			sboy.setRotation(angle);
    		sboy.draw(batch);
    		
    		if (st.ticked())
    		{
    			++index;
    			if (index == sprites.length)
    			{
    				index = 0;
    			}
    			
    			angle *= -1.0f;
    			st.reset();
    		}
    	}
    	
    	public void dispose()
    	{
    		for (int k = 0; k < count; k++)
    		{
    			textures[k].dispose();
    		}
    		
    		boy.dispose();
    		textures = null;
    		sprites = null;
    		
    		boys_position.clear();
    		boys_position = null;
    	}
    }
    
    private LicenseDialog license_dialog;
    
    private class SmallTrain
    {
    	/**
    	 * A quarter-size train for the loading screen that alternates between two different train
    	 * images.
    	 */
    	private Texture[] trains = new Texture[2];
    	private Sprite[] strains = new Sprite[2];
    	private int index = 0;
    	
    	private Texture boy;
    	private Sprite sboy;
    	
    	private float angle = 1.0f;
    	
    	private SimpleTimer st;
    	
    	private Vector2 pos = new Vector2();
    	private float factor = 0.25f;
    	
    	public SmallTrain()
    	{
    		Array<Integer> a = new Array<Integer>();
    		for (int k=1;k<=4;++k)
    		{
    			a.add(k);
    		}
    		
    		Random r = new Random();
    		
    		// Removing the first pick from the list of 1 to 4 and drawing the second from the
    		// three left ensures the two frames differ.
    		int first_index = r.nextInt(4);
    		int first_train = a.get(first_index);
        	a.removeIndex(first_index);
        	
    		int second_train = a.get(r.nextInt(3));
    		
    		int b = r.nextInt(4) + 1;
    		
    		trains[0] = ComObject.stretch("train/train" +  String.valueOf(first_train) + ".png", factor);
    		trains[1] = ComObject.stretch("train/train" +  String.valueOf(second_train) + ".png", factor);
    		
    		boy = ComObject.stretch("train/boy" + String.valueOf(b) + ".png", factor);
    		
    		for (int k=0;k<2;++k)
    		{
    			Sprite s = new Sprite(new TextureRegion(trains[k],0,0,trains[k].getWidth(),trains[k].getHeight()));
    			s.setOrigin(s.getWidth()/2, 0);
    			strains[k] = s;
    		}
    		
    		sboy = new Sprite(new TextureRegion(boy,0,0,boy.getWidth(),boy.getHeight()));
    		Vector2 v = new Vector2();
    		{
    			switch (b)
    			{
    				case 1:v.x = 104;v.y = 437;break;
    				case 2:v.x = 104;v.y = 461;break;
    				case 3:v.x = 104;v.y = 457;break;
    				case 4:v.x = 104;v.y = 443;break;
    			}
    		}
    		
    		// The boy's offset is scaled with the picture. For boy 2, (104, 461) becomes (26,
    		// 115.25); adding 1260 - 27.5 and 602 - 2.5 places him at (1258.5, 714.75).
    		v.x *= factor;
    		v.y *= factor;
    		
			pos.x = 1260;
    		pos.y = 602;
    		v.x += pos.x - 110*factor;
    		v.y += pos.y - 10*factor;
    		
    		strains[0].setPosition(pos.x,pos.y);
    		strains[1].setPosition(pos.x,pos.y);
    		sboy.setPosition(v.x, v.y);
    		
	    	st = new SimpleTimer(250);
    	}
    	
    	public void draw()
    	{
    		strains[index].draw(batch);
    		sboy.setRotation(angle);
    		sboy.draw(batch);
    		if (st.ticked())
    		{
    			// XOR with 1 flips the index between the two frames.
    			index ^= 1;
    			angle *= -1.0f;
    			st.reset();
    		}
    	}
    	
    	public void dispose()
    	{
    		for (int k=0;k<2;++k)
    		{
    			trains[k].dispose();
    			boy.dispose();
    		}
    	}
    }
    
    private GifImage gif_image;
    
    private Texture activated_image;
    
    private class GifImage
    {
    	/**
    	 * A ring of 24 rays, each 15 degrees apart, starting at 90 degrees and going clockwise.
    	 */
    	private Array<sprite_pair> sprites = new Array<sprite_pair>();
    	private Texture light;
    	private Texture dark;
    	
    	private int count = 24;
    	
    	private float radius;
    	private boolean first_stage = true;
    	private int counter;
    	
    	private SimpleTimer st = new SimpleTimer(100);
    	
    	private class sprite_pair
    	{
    		private Sprite light_sprite;
    		private Sprite dark_sprite;
    		
    		public sprite_pair(float angle,float x,float y)
    		{
    			light_sprite = new Sprite(new TextureRegion(light,light.getWidth(),light.getHeight()));
    			
    			// Each ray is scaled so its texture width equals the radius, and the origin at its
    			// left middle makes it rotate about that point.
    			float scale = radius/light_sprite.getWidth();
    			light_sprite.setOrigin(0, light_sprite.getHeight()/2);
    			light_sprite.setScale(scale);
    				
    			dark_sprite = new Sprite(new TextureRegion(dark,dark.getWidth(),dark.getHeight()));
    			dark_sprite.setOrigin(0, dark_sprite.getHeight()/2);
    			dark_sprite.setScale(scale);
    			
    			light_sprite.setPosition(x,y - light_sprite.getWidth()/2);
    			dark_sprite.setPosition(x , y - dark_sprite.getWidth()/2);
    			light_sprite.setRotation(angle);
    			dark_sprite.setRotation(angle);
    			
    			// мирроринг
    			light_sprite.flip(true, false);
    			dark_sprite.flip(true, false);
    		}
    		
    		public void draw(boolean light)
    		{
    			if (light)
    				light_sprite.draw(batch);
    			else
    				dark_sprite.draw(batch);
    		}
    		
    		public void dispose()
    		{
    			light_sprite = null;
    			dark_sprite = null;
    		}
    	}
    	
    	public GifImage(float x,float y,float radius)
    	{
    		this.radius = radius;
    		light = new Texture(front_panel_dir+"progress_bar.png");
    		dark = new Texture(front_panel_dir+"progress_bar_dark.png");
    		
    		float part = 360f/count;
    		for (int k=0;k<count;++k)
    		{
    			sprites.add(new sprite_pair(-part*k + 90, x, y));
    		}
    		
    		counter = 0;
    	}
    	
    	public void reset()
    	{
    		counter = 0;
    		first_stage = true;
    	}
    	
    	public void draw()
    	{
    		for (int k=0;k<count;++k)
    		{
    			// In the first stage the rays up to counter show dark and the rest light; in the
    			// second, those rays show light. After 24 ticks the stage flips, giving an
    			// alternating fill-and-empty sweep.
    			if (first_stage)
    				sprites.get(k).draw(!(k <= counter));
    			else
    				sprites.get(k).draw(k <= counter);
    		}
    		
    		
    		if (st != null && st.ticked())
    		{
    			++counter;
    			if (counter == count)
    			{
    				counter = 0;
    				first_stage = !first_stage;
    			}
    			
    			st.reset();
    		}
    	}

    	public void dispose()
    	{
    		if (light != null)
    		{
    			light.dispose();
    			light = null;
    		}
    		
    		if (dark != null)
    		{
    			dark.dispose();
    			dark = null;
    		}
    		
    		for (sprite_pair sp:sprites)
    		{
    			sp.dispose();
    		}
    		
    		sprites.clear();
    		
    		sprites = null;
    		st = null;
    	}
    }
    
    /**
     * Non-null while a purchase or restore request is pending; it blocks the keyboard and the
     * purchase buttons until it ticks or setPurchaseFlag clears it.
     */
    private SimpleTimer time_out;
    
}
