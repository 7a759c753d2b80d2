/*
 * Runs the Japanese screen as three minigames in fixed order (Scale, then Temples, then Origami)
 * over drifting Flowers, with looping background music started on construction. Scale and an
 * inactive Temples are created together; when Scale finishes it is dropped and Temples is
 * activated, and when Temples finishes Origami replaces it. Completing Origami, or pressing back
 * home, disposes the screen and returns to the front panel. Touches go to the current game,
 * checked in the order scale, temples, origami, with the first hit pointer claimed through
 * real_index.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

public class Japan extends MyScreen {
    private MyGestureDetector.touch_info touch_info;
    private boolean dragging = false;
    private MyGestureListener mlistener;
    private MyGestureDetector gesture_detector;
    private Music background_music;

    private Scale scale;
    private Flowers flowers;
    private Origami origami;
    private Temples temples;

    public Japan(MainModule game) {
        super(game, "japan/japan.png");
        mlistener = new MyGestureListener();
        gesture_detector = new MyGestureDetector(mlistener, camera, viewport);
        Gdx.input.setInputProcessor(gesture_detector);

        background_music = Gdx.audio.newMusic(Gdx.files.internal("japan/sounds/Japan.mp3"));
        background_music.setLooping(true);
        background_music.play();

        game.eh.addString("Japan");
    }

    /**
     * Rebuilds the detector and restarts the music for a passive reuse; render recreates any
     * minigame that is null.
     */
    private void reset() {
        dragging = false;

        mlistener = new MyGestureListener();
        gesture_detector = new MyGestureDetector(mlistener, camera, viewport);
        Gdx.input.setInputProcessor(gesture_detector);

        background_music = Gdx.audio.newMusic(Gdx.files.internal("japan/sounds/Japan.mp3"));
        background_music.setLooping(true);
        background_music.play();
    }

    @Override
    public void render(float delta) {
        try {
            if (passive) {
                reset();
                passive = false;
                flag_end = false;
                game.eh.addString("Japan (passive)");
            }

            if (flag_end) return;

            super.camera_batch();

            // Flowers are created on the first frame that has a world and advanced on each later
            // frame.
            if (flowers == null && world != null) flowers = new Flowers(batch, world);
            else flowers.pre_calc();

            if (world != null) {
                // Scale is only created before origami exists and while temples is absent or not
                // yet activated, so it is not recreated after its phase ends; temples is created
                // alongside it but stays inactive until scale finishes.
                if (scale == null && origami == null && (temples == null || !temples.activated))
                    scale = new Scale(batch, correctSound, wrongSound, world);
                if (temples == null && origami == null)
                    temples = new Temples(batch, correctSound, wrongSound, world);
            }

            if (scale != null) {
                scale.pre_calc();
                if (scale.finished) {
                    scale.dispose();
                    scale = null;
                    // Activating here lets temples be advanced in this same frame.
                    temples.activate();
                }
            }

            if (temples != null && temples.activated) temples.prec_calc();

            if (origami != null) {
                origami.prec_calc();
                if (origami.finished) {
                    dispose();
                    origami = null;
                    flag_end = true;
                    game.setScreen(game.items_references.front_panel);
                    return;
                }
            }

            // Checked after origami is advanced, so a new Origami first moves on the next frame.
            if (temples != null && temples.finished) {
                temples.dispose();
                temples = null;
                origami = new Origami(batch, correctSound, wrongSound, world);
            }

            batch.begin();
            batch.draw(background, 0, 0);

            // Flowers are drawn behind the games and scale on top; temples is drawn even before it
            // is activated.
            if (flowers != null) flowers.draw();

            if (origami != null) origami.draw();
            if (temples != null) temples.draw();
            if (scale != null) scale.draw();

            super.draw_buttons();

            batch.end();

            // dragging mirrors the current game, using the same priority as reset and touch
            // routing.
            if(scale != null) dragging = scale.dragging;
            else if(temples != null) dragging = temples.dragging;
            else if(origami != null) dragging = origami.dragging;
            else dragging = false;

            if (gesture_detector.reset_active) {
                if (scale != null) scale.reset();
                else if (temples != null) temples.reset();
                else if (origami != null) origami.reset();
                gesture_detector.reset_active = false;

                dragging = false;
            } else {
                touch_info = gesture_detector.touched();

                if (touch_info != null) {
                    touch_info.unproject(touchPos);
                    if (super.backHomebutton_touched(!dragging) && !dragging && !flag_end) {
                        dispose();
                        flag_end = true;
                        game.setScreen(game.items_references.front_panel);
                        return;
                    }

                    // With a claimed pointer only its position reaches the game; otherwise
                    // touch_performer looks for one to claim.
                    if (gesture_detector.real_index != -1000) {
                        touch_info = gesture_detector.touches.get(gesture_detector.real_index);
                        touch_info.unproject(touchPos);
                        if (scale != null) scale.touched(touchPos);
                        else if (temples != null) temples.touched(touchPos);
                        else if (origami != null) origami.touched(touchPos);
                    } else {
                        if (scale != null) {
                            touch_performer(state_machine.SCALE);
                        } else if (temples != null) touch_performer(state_machine.TEMPLES);
                        else if (origami != null) touch_performer(state_machine.ORIGAMI);
                    }
                }
            }

            super.start_background_music();

            gesture_detector.reset();
            sleep();
        } catch (Exception e) {
            // Ending an open batch keeps the next frame's begin from failing because drawing is
            // still in progress; the error is logged through game.eh and the rest of the frame is
            // skipped.
            if (batch.isDrawing()) batch.end();
            if (gesture_detector != null) gesture_detector.reset();
            game.eh.add("Japan render " + e.toString());
        }
    }

    /**
     * Tries pointers 0 to max_pointer inclusive and claims the first one that the chosen game
     * reports as a hit (non-null rect), marking it real and storing its index.
     */
    private void touch_performer(int state) {
        for (int i = 0; i <= gesture_detector.max_pointer; ++i) {
            touch_info = gesture_detector.touches.get(i);
            if (touch_info.touched) {
                touch_info.unproject(touchPos);
                if (state == state_machine.SCALE) gesture_detector.rect = scale.touched(touchPos);
                else if (state == state_machine.TEMPLES) gesture_detector.rect = temples.touched(touchPos);
                else gesture_detector.rect = origami.touched(touchPos);
                if (gesture_detector.rect != null) {
                    gesture_detector.real_index = touch_info.index;
                    touch_info.real = true;
                    return;
                }
            }
        }
    }

    public void clear() {
        super.dispose();
    }

    @Override
    public void dispose() {
        // Returns at once once the screen has ended, so nothing is released twice; render calls
        // this before setting flag_end.
        if (flag_end) return;
        super.dispose();
        if (origami != null) origami.dispose();
        if (scale != null) scale.dispose();
        if (flowers != null) flowers.dispose();
        if (temples != null) temples.dispose();
        if (background_music != null) {
            if (background_music.isPlaying())
                background_music.stop();
            background_music.dispose();
        }

        if (gesture_detector != null) gesture_detector.cancel();
        gesture_detector = null;
        mlistener = null;

        temples = null;
        flowers = null;
        scale = null;
        origami = null;
        background_music = null;
    }

    /**
     * Selectors for touch_performer; any value other than SCALE or TEMPLES sends the touch to
     * origami.
     */
    private class state_machine {
        public static final int SCALE = 0;
        public static final int TEMPLES = 1;
        public static final int ORIGAMI = 2;
    }
}
