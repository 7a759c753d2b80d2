/*
 * A game screen that builds a Desert scene on its first drawn frame, draws the background, the
 * scene and the buttons each frame, then routes touch input from a MyGestureDetector. The
 * detector's reset flags clear the scene's drag state. A home-button tap while nothing is dragged
 * disposes the screen and returns to the front panel. Otherwise the first pointer whose touch hits
 * a desert item is locked through real_index, so later frames follow only that pointer. The
 * dragging and flag_end fields carry state between frames, and gesture_detector.reset must run
 * after touched on every frame.
 */
package garlato.playandlearn.littletraveller.LatinSet;

import com.badlogic.gdx.Gdx;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;

public class Latin extends MyScreen {

    /**
     * Stays null until the first render call after camera_batch, and is set back to null by
     * dispose.
     */
    private Desert desert;
    private MyGestureDetector gesture_detector;
    private MyGestureListener mlistener;
    /**
     * Scratch record for the pointer being examined; it is overwritten several times within one
     * frame.
     */
    private MyGestureDetector.touch_info touch_info;
    /**
     * True while a pointer holds a desert item; its negation goes to backHomebutton_touched, so
     * the home button does not react during a drag.
     */
    private boolean dragging;
    //
    public Latin(MainModule game) {
        // The background texture path goes to the base screen, and render draws it at the origin.
        super(game, "latin/mexico.png");
        //
        this.desert = null;
        this.gesture_detector = null;
        this.touch_info = null;
        this.mlistener = null;
        this.dragging = false;
        //
        this.mlistener = new MyGestureListener();
        // The detector gets the listener, camera and viewport; setInputProcessor replaces any
        // earlier processor, so touches go to this detector.
        this.gesture_detector = new MyGestureDetector(mlistener, this.camera, this.viewport);
        //
        Gdx.input.setInputProcessor(gesture_detector);
        //
        this.game.eh.addString("Latin");
    }
    //
    @SuppressWarnings("Duplicates")
    @Override
    public void render(float delta) {
        try {
            //
            if (this.passive) {
                // When the screen is shown again, clearing flag_end lets rendering resume; dispose
                // cancelled and nulled the old detector, so a new listener and detector are
                // installed here.
                this.passive = false;
                super.flag_end = false;
                //
                this.game.eh.addString("Latin (passive)");
                //
                this.mlistener = new MyGestureListener();
                this.gesture_detector = new MyGestureDetector(mlistener, this.camera, this.viewport);
                //
                Gdx.input.setInputProcessor(gesture_detector);
                //
            }
            //
            if (flag_end) return;
            //
            super.camera_batch();
            //
            if(this.desert==null) this.desert = new Desert(batch, correctSound, wrongSound, world);
            //
            if(this.desert!=null) {
                // pre_calc runs before drawing so that a finished desert leaves without drawing
                // another frame; dispose is called before flag_end is set because dispose returns
                // at once when flag_end is already true.
                this.desert.pre_calc();
                if(this.desert.finished){
                    this.dispose();
                    this.flag_end = true;
                    this.game.setScreen(game.items_references.front_panel);
                    return;
                }
            }
            //
            batch.begin();
            //
            batch.draw(this.background,0,0);
            //
            if(this.desert!=null) this.desert.draw();
            //
            super.draw_buttons();
            //
            batch.end();
            //
            //code block decides which button is touched and to manage multi touch
            //
            if (this.gesture_detector.reset_active == true) {
                //
                if(this.desert!=null) this.desert.reset();
                //
                this.gesture_detector.reset_active = false;
                // Any reset also ends a drag, so the home button reacts again on the next touch.
                this.dragging = false;
                //
            } else if (this.gesture_detector.reset_any == true) {
                //
                if(this.desert!=null) this.desert.reset_any();
                //
                this.gesture_detector.reset_any = false;
                this.dragging = false;
            } else {
                // This branch handles a touch only when touched returns a record.
                this.touch_info = this.gesture_detector.touched();
                //
                if ((this.touch_info) != null) {
                    //
                    this.touch_info.unproject(touchPos);
                    //
                    if (super.backHomebutton_touched(!this.dragging) == true) {
                        // The repeated dragging and flag_end checks make sure a drag passing over
                        // the home button never leaves the screen, and that the screen is left at
                        // most once.
                        if (this.dragging == false) {
                            if (flag_end == false) {
                                this.dispose();
                                this.flag_end = true;
                                this.game.setScreen(game.items_references.front_panel);
                                return;
                            }
                        }
                    }
                    //
                    if (this.gesture_detector.real_index != -1000) {
                        // -1000 means no pointer is locked; once one is locked, only that pointer
                        // is hit-tested, so a second finger cannot take over the drag.
                        this.touch_info = this.gesture_detector.touches.get(this.gesture_detector.real_index);
                        //
                        this.touch_info.unproject(touchPos);
                        //
                        if(this.desert!=null) {
                            //
                            if (this.desert.touched(touchPos) != null) {
                                // Dragging stays true only while the locked pointer is still over
                                // an item.
                                this.dragging = true;
                                //
                            } else {
                                this.dragging = false;
                            }
                        }//if(...desert touched)
                        //
                    } else { //
                        //
                        for (int index = 0; index <= this.gesture_detector.max_pointer; index++) {
                            //
                            this.touch_info = this.gesture_detector.touches.get(index);
                            //
                            if (this.touch_info.touched == true) {
                                //
                                this.touch_info.unproject(touchPos);
                                //
                                this.gesture_detector.rect = this.desert.touched(touchPos);
                                //
                                if (this.gesture_detector.rect != null) {
                                    //
                                    this.dragging = true;
                                    //
                                    this.gesture_detector.real_index = this.touch_info.index;
                                    // The loop runs from pointer 0 to max_pointer inclusive and
                                    // stops at the first hit, so the lowest-indexed touching
                                    // pointer wins; real_index and real mark it for the following
                                    // frames.
                                    this.touch_info.real = true;
                                    //
                                    break;
                                    //
                                } else {
                                    this.dragging = false;
                                }
                                //
                            }
                            //
                        }//(index)
                        //
                    }//(else - real_index == -1000)
                    //
                }//(touch_info != null)
                //
            }//(reset_any)
            //
            super.start_background_music();
            //
            gesture_detector.reset();//always  after touched
            // The detector is reset only after touched has been read this frame, so its per-frame
            // touch data is not lost before use.
            super.sleep();
            //
        } catch (Exception e) {
            // If an exception escaped between begin and end, the batch is still drawing and the
            // next begin would throw, so it is closed here before the detector is reset and the
            // error is logged.
            if (batch.isDrawing()) batch.end();
            if (gesture_detector != null) gesture_detector.reset();
            game.eh.add("Latin render " + e.toString());
        }//try
    }//method

    /**
     * Releases only the base screen's resources, without the flag_end guard and without touching
     * the desert or the detector.
     */
    public void clear() {super.dispose();}
    //
    @Override
    public void dispose() {
        //
        if(super.flag_end==true) return;
        //
        try {
            //
            super.dispose();
            //
            if(this.desert!=null) this.desert.dispose();
            // The detector is cancelled before it is nulled; a later passive render creates a new
            // one.
            if(this.gesture_detector!=null) this.gesture_detector.cancel();
            //set them null for garbage collector
            this.desert= null;
            this.gesture_detector = null;
            this.mlistener = null;
        }catch (Exception e){
            this.game.eh.add("Latin dispose "+ e.toString());
        }
    }//method
}//class
