/*
 * Runs the China map game screen around a Wheel object. Each render call reinstalls input if the
 * screen was passive, builds the wheel on the first active frame, advances it, and returns to the
 * front panel once it is finished. It then draws the background, wheel and buttons in one batch
 * pass and passes buffered gesture touches to the back-home button or to the wheel. flag_end stops
 * rendering after leaving, and it also turns dispose into a no-op on later calls.
 */
package garlato.playandlearn.littletraveller.ChinaSet;

import com.badlogic.gdx.Gdx;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector_2;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

/** China map game */
public class China extends MyScreen {

    private Wheel wheel;

    private MyGestureDetector_2                 gesture_detector_2;
    private MyGestureListener                   mlistener;

    /**
     * Constructor
     */
    public China(MainModule _game) {
        super(_game, "china/background_china.png");
        // The detector collects touches into its touches list, which render reads each frame
        // before calling reset.
        gesture_detector_2 = new MyGestureDetector_2(mlistener = new MyGestureListener(), camera, viewport);
        Gdx.input.setInputProcessor(gesture_detector_2);
        _game.eh.addString("China");
    }

    @Override
    public void render(float delta) {

        try {

            // On coming back after the screen was marked passive, a fresh detector is installed
            // and flag_end is cleared so that rendering resumes.
            if (passive) {
                gesture_detector_2 = new MyGestureDetector_2(mlistener = new MyGestureListener(), camera, viewport);
                Gdx.input.setInputProcessor(gesture_detector_2);
                passive = false;
                flag_end = false;
                game.eh.addString("China (passive)");
            }
            if (flag_end) return;

            super.camera_batch();

            //Create the game object once
            if (wheel == null) {
                // Built lazily, so after dispose sets wheel to null a later visit creates a new
                // one.
                wheel = new Wheel(batch, correctSound, wrongSound, world);
            }

            if (wheel != null) {
                wheel.pre_calc();
                if (wheel.finished()) {
                    // dispose runs before flag_end is set, because dispose returns immediately
                    // once flag_end is true.
                    dispose();
                    flag_end = true;
                    game.setScreen((game.items_references.front_panel));
                    return;
                }
            }

            batch.begin();

            batch.draw(background, 0, 0);

            if (wheel != null)
                wheel.draw();

            super.draw_buttons();

            batch.end();

            //Process touches
            for (MyGestureDetector_2.touch_info touch : gesture_detector_2.touches) {

                // A reset entry restarts the wheel and skips any position handling for that touch.
                if (touch.reset_active) {
                    wheel.reset();
                    touch.reset_active = false;
                    continue;
                }

                if (touch.touched) {
                    // Converts the touch into world coordinates in touchPos, which both the button
                    // check and the wheel read.
                    touch.unproject(touchPos);

                    //Is back home button pressed ?
                    if (super.backHomebutton_touched(true)) {

                        //Dispose game resources
                        if (wheel != null) wheel.flag_dispose = true;

                        dispose();
                        flag_end = true;

                        game.setScreen((game.items_references.front_panel));
                        return;
                    }

                    //Touch game object
                    wheel.touched(touchPos);
                }
            }

            super.start_background_music();

            gesture_detector_2.reset();

            sleep();
        }
        catch (Exception e) {
            // Ends an unfinished batch so that the next frame's begin does not fail on an already
            // drawing batch, and logs the error through game.eh instead of letting it escape
            // render.
            if (batch.isDrawing()) batch.end();
            if (gesture_detector_2 != null) gesture_detector_2.reset();
            game.eh.add("China render " + e.toString());
        }
    }

    public void clear() {
        // Releases only the base screen's resources, leaves the wheel and detector alone, and
        // skips the flag_end check.
        super.dispose();
    }

    /** Dispose objects */
    @Override
    public void dispose() {

        if (flag_end) return;

        super.dispose();

        //Dispose game object
        try {
            // Any failure here is swallowed so that the detector cleanup below still runs.
            if (wheel != null)
                wheel.dispose();

            wheel = null;
        }
        catch (Exception ignore) {}

        //Dispose touch gesture listener
        try {

            if (gesture_detector_2 != null) {
                gesture_detector_2.cancel();
                gesture_detector_2 = null;
                mlistener = null;
            }
        }
        catch (Exception ignore) {}
    }
}
