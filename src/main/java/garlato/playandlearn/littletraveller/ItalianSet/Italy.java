/*
 * Runs the Italian screen as two minigames in sequence: a Pizza to complete, then a CuttingPizza,
 * after which the screen disposes itself and returns to the front panel. Each render advances the
 * active game, draws it over the background, then passes touches from MyGestureDetector to it. A
 * touch that the game reports as a hit claims its pointer through real_index, and later touches
 * are read from that pointer only. Setting passive rebuilds the detector and the pizza for a
 * replay, and flag_end stops all work once the screen has handed off.
 */
package garlato.playandlearn.littletraveller.ItalianSet;

import com.badlogic.gdx.Gdx;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

public class Italy extends MyScreen {

    /**
     * Null until the pizza is completed; from then on pizza is null, so at most one of the two is
     * set, and render uses that to choose which game is drawn, reset and touched.
     */
    private CuttingPizza cut_pizza;

    private MyGestureDetector.touch_info touch_info;
    /**
     * True while a claimed pointer is over a game object; it keeps the back-home button from
     * firing in the middle of a drag.
     */
    private boolean dragging = false;
    private MyGestureListener mlistener;
    private MyGestureDetector gesture_detector;

    private Pizza pizza;

    public boolean passive = false;

    public Italy(MainModule game) {
        super(game, "italy/italy.png");

        mlistener = new MyGestureListener();
        gesture_detector = new MyGestureDetector(mlistener, camera, viewport);
        // Render reads touches only from this detector, so it must be the input processor; relay
        // and drag modes stay off for the pizza and are switched on when cutting starts.
        Gdx.input.setInputProcessor(gesture_detector);

        gesture_detector.use_relay_race = false;
        gesture_detector.use_dragging = false;

        pizza = new Pizza(batch, correctSound, wrongSound, world);
    }

    @Override
    public void render(float delta) {
        try {
            // A passive screen is reused: what the constructor built is rebuilt and flag_end is
            // cleared, so the rest of the frame runs again.
            if (passive) {
                super.changeBackground("italy/italy.png");

                mlistener = new MyGestureListener();
                gesture_detector = new MyGestureDetector(mlistener, camera, viewport);
                Gdx.input.setInputProcessor(gesture_detector);

                gesture_detector.use_relay_race = false;
                gesture_detector.use_dragging = false;

                pizza = new Pizza(batch, correctSound, wrongSound, world);

                passive = false;
                flag_end = false;

                game.eh.addString("Italy (passive)");
            }

            if (flag_end) return;

            super.camera_batch();

            if (pizza != null) {
                pizza.pre_calc();
                // The switch happens before drawing, so the finished pizza is released and nulled
                // and only the cutting board is shown in this same frame.
                if (pizza.completed()) {
                    cut_pizza = new CuttingPizza(batch, correctSound, wrongSound, world);
                    pizza.dispose();
                    pizza = null;
                    super.changeBackground("italy/cutting_pizza/BG_board.png");
                    gesture_detector.use_relay_race = true;
                    gesture_detector.use_dragging = true;
                }
            }

            if (cut_pizza != null) {
                cut_pizza.pre_cals();
                if (cut_pizza.completed()) {
                    // dispose must run before flag_end is set, because dispose returns at once
                    // when flag_end is true.
                    dispose();
                    flag_end = true;
                    game.setScreen(game.items_references.front_panel);
                    return;
                }
            }

            batch.begin();
            batch.draw(background, 0, 0);

            if (pizza != null) {
                pizza.draw();
            } else if (cut_pizza != null) cut_pizza.draw();

            super.draw_buttons();

            batch.end();

            // A reset request restarts the active game instead of handling a touch this frame.
            if (gesture_detector.reset_active) {
                if (cut_pizza != null) cut_pizza.reset();
                else if (pizza != null) pizza.reset();
                gesture_detector.reset_active = false;
            } else {
                touch_info = gesture_detector.touched();

                if (touch_info != null) {
                    touch_info.unproject(touchPos);

                    if (super.backHomebutton_touched(!dragging) && !dragging && !flag_end) {
                        dispose();
                        flag_end = true;
                        this.game.setScreen(this.game.items_references.front_panel);
                        return;
                    }

                    // -1000 means no pointer is claimed; once one is, only its position is sent to
                    // the active game, so other fingers are ignored.
                    if (gesture_detector.real_index != -1000) {
                        touch_info = gesture_detector.touches.get(gesture_detector.real_index);

                        touch_info.unproject(touchPos);

                        if (cut_pizza != null) {
                            cut_pizza.touched(touchPos);
                            gesture_detector.relay_occured = false;
                        } else if (pizza != null) dragging = pizza.touched(touchPos) != null;
                    } else {
                        // Pointers 0 to max_pointer inclusive are tried in order; the first whose
                        // position hits something (non-null rect) is claimed and the scan stops,
                        // while each touched pointer that misses clears dragging.
                        for (int i = 0; i <= gesture_detector.max_pointer; ++i) {
                            touch_info = gesture_detector.touches.get(i);
                            if (touch_info.touched) {
                                touch_info.unproject(touchPos);
                                if (cut_pizza != null) gesture_detector.rect = cut_pizza.touched(touchPos);
                                else if (pizza != null) gesture_detector.rect = pizza.touched(touchPos);
                                if (gesture_detector.rect != null) {
                                    dragging = true;
                                    gesture_detector.real_index = touch_info.index;
                                    touch_info.real = true;
                                    break;
                                }
                                dragging = false;
                            }
                        }
                    }
                }
            }

            super.start_background_music();

            gesture_detector.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases only the base screen's resources, skipping the flag_end check and the game and
     * detector cleanup done by dispose.
     */
    public void clear() {
        super.dispose();
    }

    @Override
    public void dispose() {
        // After render has set flag_end, further calls do nothing, so resources are not released
        // twice.
        if (flag_end) return;
        super.dispose();

        if (cut_pizza != null) cut_pizza.dispose();
        cut_pizza = null;

        if (pizza != null) pizza.dispose();
        pizza = null;

        if (gesture_detector != null) gesture_detector.cancel();
        gesture_detector = null;

        mlistener = null;
        touch_info = null;
    }
}
