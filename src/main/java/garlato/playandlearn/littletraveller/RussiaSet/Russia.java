/*
 * Runs three games in turn, RussianDolls, then SamovarSunduk, then a zoom transition, then
 * Snegovik, after which control returns to the front panel. Each frame, render advances whichever
 * part is live and draws only that part. It hands shared objects (snow window, transit window,
 * smoke) from one part to the next and feeds touches from a gesture detector to the live part. A
 * part is finished by disposing it and setting its field to null, so the null checks on
 * russian_dolls and samovar_sunduk, plus snegovik.active, decide which stage is current. When the
 * base class marks the screen passive, reset rebuilds the whole chain so the screen can run again.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

public class Russia extends MyScreen {

    /**
     * Selector values that tell touch_performer which game receives the pointer position.
     */
    private class state_machine {
        public static final int RUSSIAN_DOLLS = 0;
        public static final int SAMOVAR_SUNDUK = 1;
        public static final int SNEGOVIK = 2;
    }

    private RussianDolls russian_dolls = null;
    private SamovarSunduk samovar_sunduk = null;
    private Snegovik snegovik = null;

    private Music background_music = null;

    /**
     * True while the zoom between SamovarSunduk and Snegovik plays; render then runs only
     * transition and gesture handling.
     */
    private boolean transition_flag = false;
    private Texture ZoomingBackground = null;
    private Sprite background_sprite = null;
    /**
     * The zoom grows from current_scaling up to end_scaling, and step_scaling itself grows each
     * frame, so the zoom speeds up as it goes.
     */
    private float end_scaling = 15.0f;
    private float step_scaling = 0.004f;
    private float current_scaling = 1.0f;
    /**
     * Pivot of the zoom sprite, and also the point handed to the transit window when the
     * transition starts.
     */
    private float origin_x = 1086; // 698+388;
    private float origin_y = 765; // 638+127;

    private MyGestureDetector gesture_detector = null;
    private MyGestureDetector.touch_info touch_info = null;
    /**
     * Copied each frame from the live game; while it is true the back button is ignored.
     */
    private boolean dragging = false;
    /**
     * Kept so that dispose can free the transit window's texture and smoke after the games that
     * held the window have been disposed.
     */
    private TransitWindow tw=null;
    boolean draw_screen_short = true;
    private MyGestureListener mlistener;

    /**
     * Builds the first and last games up front; SamovarSunduk is created only once the dolls are
     * done, because it needs their objects.
     */
    public Russia(final MainModule main_module) {
        super(main_module, "russia" + "/"+"teremok.png");

        // Make the gesture_detector absorb the inputs and
        // send out tap event when the screen is touched.
        //
        Gdx.input.setInputProcessor(gesture_detector = new MyGestureDetector(
                mlistener =new MyGestureListener(), camera, viewport));

        russian_dolls = new RussianDolls(batch, correctSound, wrongSound);

        snegovik=new Snegovik(batch, correctSound, wrongSound);

        // The music loops at volume 0.2 and is raised to full volume when Snegovik starts.
        background_music = Gdx.audio.newMusic(Gdx.files.internal("russia"+"/"+"sounds/Winter.mp3"));
        background_music.setLooping(true);
        background_music.setVolume(0.2f);
        background_music.play();
        tw=russian_dolls.transit_window;

        main_module.eh.addString("Russia");
    }

    /**
     * Rebuilds the same state as the constructor plus the zoom values, so a screen that was
     * disposed and left can run again from the first game.
     */
    private void reset(){
        super.changeBackground(new Texture("russia"+"/"+"teremok.png"));
        transition_flag = false;
        dragging=false;


        Gdx.input.setInputProcessor(gesture_detector = new MyGestureDetector(
                mlistener =new MyGestureListener(), camera, viewport));
        russian_dolls = new RussianDolls(batch, correctSound, wrongSound);

        snegovik=new Snegovik(batch, correctSound, wrongSound);

        background_music = Gdx.audio.newMusic(Gdx.files.internal("russia"+"/"+"sounds/Winter.mp3"));
        background_music.setLooping(true);
        background_music.setVolume(0.2f);
        background_music.play();
        tw=russian_dolls.transit_window;
        current_scaling = 1.0f;
        origin_x = 1086; // 698+388;
        origin_y = 765; // 638+127;
        step_scaling = 0.004f;
    }

    @Override
    public void render(float delta) {
        try {

        // passive is set outside this class; the first frame after it rebuilds everything and
        // clears flag_end so rendering resumes.
        if (passive){
            reset();
            passive = false;
            flag_end = false;
            game.eh.addString("Russia (passive)");
        }

        // After dispose the fields are null, so the frame stops here.
        if (flag_end)
            return;

        super.camera_batch();

        // When Snegovik finishes, the screen ends; dispose must run before flag_end is set,
        // because dispose returns at once when flag_end is already true.
        if (snegovik.active){
            if (snegovik.finish){
                dispose();
                flag_end=true;
                game.setScreen(game.items_references.front_panel);
                return;
            }else
                dragging=snegovik.dragging;
        }

        // During the zoom the normal update and draw path is skipped.
        if (transition_flag) {
            transition();
            gesture_implement();
            return;
        }

        if (samovar_sunduk!=null) {
            // Finishing SamovarSunduk starts the zoom and draws its first frame in the same call.
            if (samovar_sunduk.active && samovar_sunduk.finished()) {
                transition_flag = true;
                samovar_sunduk.transit_window.setTransitionMode(origin_x, origin_y);
                samovar_sunduk.snow_window.setFullMode();
                transition();
                return;
            }else if (samovar_sunduk.active)
                dragging=samovar_sunduk.dragging;
        }

        if (russian_dolls!=null){
            russian_dolls.pre_calc();
            if (russian_dolls.game_over) {
                // SamovarSunduk is built from the dolls' snow window, transit window and main doll
                // position, so it has to be created before the dolls are disposed and nulled.
                if (samovar_sunduk==null)
                    samovar_sunduk=new SamovarSunduk(batch,correctSound, wrongSound,
                    russian_dolls.snow_window, russian_dolls.transit_window, russian_dolls.getMainDollCoordinates(),game.eh);
                samovar_sunduk.active = true;
                russian_dolls.passed_objects = true;
                russian_dolls.dispose();
                russian_dolls = null;
            }else
                dragging=russian_dolls.dragging;
        }


        if (samovar_sunduk!= null && samovar_sunduk.active)
            samovar_sunduk.pre_calc();

        if (snegovik.active) snegovik.pre_calc();

        // Only one game is drawn, picked in the same order as in gesture handling: the dolls while
        // they exist, otherwise SamovarSunduk when active, otherwise Snegovik when active.
        batch.begin();
        batch.draw(background, 0, 0);
        if (russian_dolls!=null)
            russian_dolls.draw();
        else if (samovar_sunduk!=null){
            if (samovar_sunduk.active)
                samovar_sunduk.draw();
        }else if (snegovik.active)
            snegovik.draw();

        super.draw_buttons();
        batch.end();

        // The zoom texture is built once, after batch.end, on the frame SamovarSunduk asks for it;
        // transition later scales it.
        if (samovar_sunduk != null && ZoomingBackground == null &&
                samovar_sunduk.active && samovar_sunduk.time_to_screenShot()) {
            createZoomingBackground();
        }

        // A false result means the back button closed the screen, so the music start and sleep are
        // skipped.
        if (!gesture_implement()) return;
        super.start_background_music();

        sleep();
        } catch (Exception e) {
            // Ending an open batch keeps the next frame's begin from failing, and resetting the
            // detector drops the touch that was in progress.
            if (batch.isDrawing()) batch.end();
            if (gesture_detector != null) gesture_detector.reset();
            game.eh.add("russia render " + e.toString());
        }
    }

    /**
     * Returns false only when the back button disposed the screen. A reset request releases any
     * object the live game holds. Otherwise a pointer that already holds an object keeps sending
     * its position to that game, and a new touch is offered to the game through touch_performer.
     * The detector is cleared at the end of every call that does not leave the screen.
     */
    private boolean gesture_implement(){
        // Gestures ....
        //
        if (gesture_detector.reset_active){
            if (russian_dolls!=null)
                russian_dolls.reset_catched();
            else if (samovar_sunduk!=null){
                if(samovar_sunduk.active)
                    samovar_sunduk.reset_catched();
            }else if (snegovik.active)
                snegovik.reset_catched();
            gesture_detector.reset_active=false;
            dragging=false;
        }else {

            touch_info = gesture_detector.touched();

            if (touch_info != null) {
                touch_info.unproject(touchPos);
                // check for back button
                if (super.backHomebutton_touched(!dragging) &&
                        !dragging && !flag_end) {
                    dispose();
                    flag_end = true;
                    game.setScreen(game.items_references.front_panel);
                    return false;
                }

                // A pointer already holding an object ?
                if (gesture_detector.real_index != -1000) {
                    touch_info = gesture_detector.touches.get(gesture_detector.real_index);
                    touch_info.unproject(touchPos);
                    if (russian_dolls != null)
                        russian_dolls.touched(touchPos);
                    else if (samovar_sunduk != null) {
                        if (samovar_sunduk.active)
                            samovar_sunduk.touched(touchPos);
                    }else if (snegovik.active)
                        snegovik.touched(touchPos);
                } else {
                    if (russian_dolls != null) {
                        touch_performer(state_machine.RUSSIAN_DOLLS);
                    } else if (samovar_sunduk != null) {
                        if (samovar_sunduk.active) {
                            touch_performer(state_machine.SAMOVAR_SUNDUK);
                        }
                    } else if (snegovik.active)
                        touch_performer(state_machine.SNEGOVIK);
                }
            }
        }

        // Clear the gestures !!!
        //
        gesture_detector.reset();
        return true;
    }

    /**
     * Tries pointers from 0 up to max_pointer inclusive. The first one whose position hits an
     * object, which gives a non-null rectangle from touched, becomes the holding pointer, so later
     * frames go through the real_index branch of gesture_implement.
     */
    private void touch_performer(int state) {
        for (int i = 0; i <= gesture_detector.max_pointer; i++) {
            touch_info = gesture_detector.touches.get(i);
            if (touch_info.touched) {
                touch_info.unproject(touchPos);
                if (state == state_machine.RUSSIAN_DOLLS)
                    gesture_detector.rect = russian_dolls.touched(touchPos);
                else if (state == state_machine.SAMOVAR_SUNDUK)
                    gesture_detector.rect = samovar_sunduk.touched(touchPos);
                else
                    gesture_detector.rect = snegovik.touched(touchPos);
                if (gesture_detector.rect != null) {
                    // remember the pointer that grabbed an object
                    gesture_detector.real_index = touch_info.index;
                    touch_info.real = true;
                    break;
                }
            }
        }
    }

    /**
     * Each frame the step grows by 0.0004 before it is added, so from scale 1.0 and step 0.004 the
     * scale goes 1.0044, 1.0092, 1.0144 and passes 15.0 on the 255th frame; the next frame finds
     * it at or above 15 and hands over. Relies on createZoomingBackground having built
     * background_sprite.
     */
    private void transition(){
        boolean done=false;

        if (samovar_sunduk.active)  samovar_sunduk.pre_calc();


        if (current_scaling<end_scaling) {
            step_scaling+=0.0004f;
            current_scaling += step_scaling;
        }else
            done=true;

        batch.begin();

        samovar_sunduk.transit_window.drawTransition();

        samovar_sunduk.snow_window.draw();
        draw_transition(current_scaling);

        super.draw_buttons();
        batch.end();

        // Snegovik takes over the snow window and the transit window's smoke, the background
        // becomes the transit window's texture, and SamovarSunduk is marked as passed, disposed
        // and nulled.
        if (done) {
            snegovik.passObjects(samovar_sunduk.snow_window,
                    samovar_sunduk.transit_window.smoking);
            snegovik.active=true;

            super.changeBackground(samovar_sunduk.transit_window.texture);
            samovar_sunduk.passed_objects=true;
            samovar_sunduk.dispose();
            samovar_sunduk=null;
            transition_flag=false;
            background_music.setVolume(1.0f);
        }
    }

    /**
     * The sprite's origin is set to origin_x, origin_y, so setScale zooms around that point
     * instead of around the bottom-left corner.
     */
    public void createZoomingBackground(){
        ZoomingBackground=new Texture("russia"+"/"+"teremok_zoom.png");
        ZoomingBackground.setFilter(Texture.TextureFilter.Linear,Texture.TextureFilter.Linear);

        background_sprite=new Sprite(new TextureRegion(ZoomingBackground, 0, 0,
                ZoomingBackground.getWidth(), ZoomingBackground.getHeight()));
        background_sprite.setPosition(0,0);
        background_sprite.setOrigin(origin_x,origin_y);
    }

    public void draw_transition(float zoom){
        background_sprite.setScale(zoom);
        background_sprite.draw(batch);
    }

    /**
     * Frees only the base-class resources, without the flag_end guard and without the games.
     */
    public void clear() {
        super.dispose();
    }

    @Override
    public void dispose() {
        // A second call does nothing once flag_end is set, which render and the back-button path
        // do right after calling dispose.
        if (flag_end) return;
        super.dispose();
        // Each resource is freed in its own try, so one failure is logged and the rest are still
        // freed.
        try {
            if (russian_dolls != null) russian_dolls.dispose();
        }catch (Exception e){
            game.eh.add("russia dispose russian_dolls "+e.toString());
        }
        try {
            if (samovar_sunduk != null) samovar_sunduk.dispose();
        }catch (Exception e){
            game.eh.add("russia dispose samovar_sunduk "+e.toString());
        }
        try {
            if (ZoomingBackground != null) ZoomingBackground.dispose();
        }catch (Exception e){
            game.eh.add("russia dispose ZoomingBackground "+e.toString());
        }
        try {
            if (snegovik != null) snegovik.dispose();
        }catch (Exception e){
            game.eh.add("russia dispose snegovik "+e.toString());
        }
        try {
            if (background_music != null) background_music.dispose();
        }catch (Exception e){
            game.eh.add("russia dispose background_music "+e.toString());
        }
        try {
            gesture_detector.cancel();
        }catch (Exception e){
            game.eh.add("russia dispose gesture_detector "+e.toString());
        }
        try {
            if (tw != null) {
                if (tw.texture != null) tw.texture.dispose();
                tw.texture=null;
                if (tw.smoking!=null) tw.smoking.dispose();
                tw.smoking=null;
                tw=null;
            }

        }catch (Exception e){
          e.printStackTrace();
        }

        // With every field nulled, reset must rebuild them before the screen renders again.
        russian_dolls = null;
        samovar_sunduk = null;
        ZoomingBackground = null;
        snegovik = null;
        background_music = null;
        gesture_detector = null;
        mlistener = null;
        background_sprite = null;
        touch_info = null;
    }
}
