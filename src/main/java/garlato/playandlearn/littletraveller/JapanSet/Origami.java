/*
 * Runs an origami matching game in which six shapes are shuffled into a store and shown three at a
 * time in a sidebar, and the player drags each one onto its matching outline. The constructor
 * builds the outlines and the shuffled store, then starts a drop-in animation; prec_calc advances
 * every animation each frame, draw renders, touched handles each touch of a drag and reset handles
 * release. A shape whose overlap rectangle meets the outline with the same pair_key docks there,
 * the next stored shape enters, and the column rearranges. The drop_down and rearrange flags block
 * input while those animations run.
 */
package garlato.playandlearn.littletraveller.JapanSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Origami {
    private Random rand = new Random();
    /**
     * Set once the end-of-level screen reports finished; from then on prec_calc, touched and reset
     * return early.
     */
    protected boolean finished = false;
    /**
     * True only while touched is moving a held object that has not docked; cleared at the start of
     * every touched call and in reset.
     */
    public boolean dragging = false;

    private Array<Contour> contours = new Array<>();
    /**
     * Shuffled shapes not yet shown; active_objects holds the at most three in the sidebar and
     * docked_objects those placed on their outlines.
     */
    private Array<DragObject> store = new Array<>();
    private Array<DragObject> active_objects = new Array<>();
    private Array<DragObject> docked_objects = new Array<>();

    /**
     * drop_down covers the opening fall, rearrange the shuffle after a dock; arranged counts
     * objects that reached their new y, and three ends the rearrange.
     */
    private boolean drop_down = false;
    private boolean rearrange = false;
    private int arranged = 0;

    private Sound pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
    /**
     * Makes the pick sound play once per drag rather than on every touch event; reset clears it on
     * release.
     */
    private boolean flag_pick = false;
    private Sound new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));

    private Music music;

    /**
     * Kept between touched calls so a drag continues even when the finger leaves the object's
     * rectangle.
     */
    private DragObject touched_object = null;
    private SpriteBatch batch;
    private Sound correctSound;
    private Sound wrongSound;
    private World world;
    private float margin;
    private Texture sideBar;

    private End_Of_Level_N end_of_level;
    private SimpleTimer finish_timer;


    public Origami(SpriteBatch batch, Sound correctSound, Sound wrongSound, World world) {
        this.batch = batch;	this.correctSound = correctSound; this.wrongSound = wrongSound; this.world = world;
        // Five percent of the world height, for example 54 for a height of 1080, used as top and
        // bottom padding in the sidebar and as the offset above the screen.
        margin = this.world.world_height * 0.05f;
        sideBar = new Texture("japan/origami/sidebar.png");

        //initialize the contours (complete image)
        for(int i = types.BIRD; i <= types.STAR; i++) contours.add(new Contour(i));

        //store array preperation
        Array<Integer> indices = new Array<Integer>();
        // Removing a random index each pass yields every type exactly once in random order.
        for(int i = types.BIRD; i <= types.STAR; i++) indices.add(i);
        while(indices.size > 0){
            int index = rand.nextInt(indices.size);
            store.add(new DragObject(indices.get(index)));
            indices.removeIndex(index);
        }

        //init the active objects array from store
        for(int i = 0; i < 3; i++){
            active_objects.add(store.get(0));
            store.removeIndex(0);
        }

        // Must follow the loop above because it reads active_objects indices 0 to 2.
        this.prepare_artifacts_to_drop_dawn();
        end_of_level = new End_Of_Level_N(this.batch, this.world);
        music = Gdx.audio.newMusic(Gdx.files.internal("japan/sounds/origami.mp3"));
    }

    protected void prec_calc(){
        // Checked before the finished test so the timer fires once, starts the end screen and is
        // dropped.
        if(finish_timer != null && finish_timer.ticked()) {end_of_level.activate(); finish_timer = null;}

        if(finished) return;
        // While the end screen runs, its ticker advances; outlines and objects still update in the
        // same frame until finished becomes true.
        if(end_of_level.activated) {end_of_level.ticker(); if(end_of_level.finished) {finished = true; return;}};

        for(Contour contour: contours) if(contour != null) contour.pre_calc();
        for(DragObject object: active_objects) object.pre_calc();
    }

    public void draw(){
        batch.draw(sideBar, world.world_width - sideBar.getWidth(), 0f);

        for(Contour contour: contours) if(contour != null) contour.draw(batch);

        // The held object is skipped here and drawn last so it stays above the others and the
        // docked shapes.
        DragObject dragging_object = null;
        for(DragObject object: active_objects){
            if(object.catched){
                dragging_object = object;
                continue;
            }
            object.draw();
        }

        for(DragObject object: docked_objects){
            object.draw();
        }

        if(dragging_object != null) dragging_object.draw();
        if(end_of_level.activated) end_of_level.draw();
    }

    public void reset(){
        flag_pick = false;
        dragging = false;
        // Flags are cleared first so a release always stops the pick sound flag and dragging, even
        // when the rest is skipped.
        if(drop_down || finished) return;

        if(touched_object != null) {
            // A shape that already docked stays where it is; only the reference is dropped.
            if(!touched_object.departure) {
                touched_object.go_back();
                touched_object.reset();
                touched_object.catched = false;
            }
            touched_object = null;
        }

        // Only the first highlighted outline is switched off, since a single held object
        // highlights only its own.
        for(Contour contour: contours) {
            if (contour.active) {
                contour.setActive(false);
                break;
            }
        }

        // Paused, not stopped, so the next drag resumes it with play.
        if(music.isPlaying()) music.pause();
    }

    /**
     * Docks the object when it overlaps an outline with the same pair_key: it stops being
     * touchable, takes the outline's dest_point, and the outline stops drawing without its
     * transparency being reset.
     */
    public boolean departure(DragObject object){
        for(Contour contour: contours){
            if(contour.overlap_rect.overlaps(object.overlap_rect) && contour.pair_key == object.pair_key){
                object.touchable = false;
                object.catched = false;
                object.departure = true;
                object.dest_point = contour.dest_point;
                contour.active = false;
                return true;
            }
        }
        return false;
    }

    private void activateContour(int pair_key) {
        for(Contour contour: contours){
            if(contour.pair_key == pair_key) {
                if(!contour.active) contour.setActive(true);
                break;
            }
        }
    }

    /**
     * Returns the held object's rectangle while it is being dragged, and null when input is
     * blocked, nothing is hit or the object has just docked.
     */
    public Rectangle touched(Vector3 touchpos){
        dragging = false;
        if(drop_down || rearrange) return null;
        if(finished) return null;
        // After a dock, touched_object keeps pointing at the non-touchable shape, so further
        // touches are ignored until reset clears it.
        if(touched_object != null && !touched_object.touchable) return null;
        boolean is_first = false;

        //no object is dragging
        if(touched_object == null) {
            for (DragObject object : active_objects) {
                if (object.touchable && object.rect.contains(touchpos.x, touchpos.y)) {
                    touched_object = object;
                    touched_object.catched = true;
                    is_first = true;
                    break;
                }
            }
        }

        //object is being dragged
        if(touched_object != null) {
            if(!flag_pick){pick_object.play(); flag_pick = true;}
            // is_first tells Dragging whether this touch picked the object up or continues a drag.
            touched_object.implement_touch(is_first, touchpos);
            // Highlights the held shape's matching outline while it is moved.
            activateContour(touched_object.pair_key);
            touched_object.update_overlap_rect();
            touched_object.updateParts();
            dragging = true;

            if(departure(touched_object)){
                dragging = false;
                touched_object.go_dest();
                correctSound.play();
                docked_objects.add(touched_object);

                active_objects.removeValue(touched_object, false);

                //check finish condition
                if(docked_objects.size == 6){
                    finish_timer = new SimpleTimer(2000L);
                    return null;
                }

                // The refill goes to the end of active_objects, which
                // prepare_artifacts_to_rearrange relies on to find the new shape.
                if(store.size > 0) {
                    active_objects.add(store.get(0));
                    store.removeIndex(0);
                    prepare_artifacts_to_rearrange(touched_object);
                }
                return null;
            }

            if(!music.isPlaying()) music.play();
            return touched_object.rect;
        }
        return null;
    }

    /**
     * The new shape takes the docked shape's slot, starts above the screen, and all three get a
     * destination y. Example with height 1080, margin 54 and three heights of 200: dist is (1080 -
     * 108 - 600) / 2 = 186, top lands at 826, middle at 826 - 186 - 200 = 440 and bottom at 54,
     * leaving equal 186 gaps.
     */
    private void prepare_artifacts_to_rearrange(DragObject old_object) {
        DragObject new_object = active_objects.get(active_objects.size - 1);
        new_object.vert_pos = old_object.vert_pos;

        //positioning new object off the screen
        new_object.rect.y = world.world_height + margin;
        // Centres the shape horizontally within the sidebar.
        new_object.rect.x = world.world_width - sideBar.getWidth() / 2f - new_object.rect.width / 2;

        // init_point.y matches the start height so the direction test below moves the new shape
        // downward.
        new_object.init_point.x = new_object.rect.x;
        new_object.init_point.y = new_object.rect.y;
        new_object.dest_point.x = new_object.rect.x;
        new_object.updateParts();

        float sum_height = 0;
        for(DragObject object: active_objects){
            sum_height += object.rect.height;
        }

        float dist = (world.world_height - margin * 2 - sum_height) / 2;
        DragObject top = null;
        DragObject middle = null;
        DragObject bottom = null;
        for(DragObject object: active_objects){
            // Expects the three objects to hold distinct slots; anything not TOP or MIDDLE is
            // treated as BOTTOM.
            if(object.vert_pos == vert_positions.TOP)
                top = object;
            else if(object.vert_pos == vert_positions.MIDDLE)
                middle = object;
            else
                bottom = object;
        }

        top.dest_point.y = world.world_height - margin - top.rect.height;
        middle.dest_point.y = top.dest_point.y - dist - middle.rect.height;
        bottom.dest_point.y = margin;

        /* calculating drop down distances and step_y(s)*/
        float step_y = world.world_height * 0.016f;
        for(DragObject object: active_objects){
            // pre_calc subtracts step_y, so a positive step moves down toward a lower destination;
            // shapes already on screen move at a tenth of the speed.
            if(object.dest_point.y <= object.init_point.y) object.step_y = step_y; else object.step_y = -step_y;
            if(!object.equals(new_object)) object.step_y /= 10;
            object.vert_dropping = true;
        }

        // Starting the count at zero matters because pre_calc ends the rearrange when exactly
        // three arrivals are counted.
        arranged = 0;
        rearrange = true;
    }

    /**
     * All three start above the screen and fall at different speeds chosen so they land stacked.
     * time is the frame count the fastest needs, 1 / 0.016 = 62.5; the others cover only their own
     * distance in those frames, so with margin 54 and a bottom-object height of 200 its step is
     * 308 / 62.5, about 4.93, landing at the top margin.
     */
    private void prepare_artifacts_to_drop_dawn(){
        DragObject top = active_objects.get(0);
        DragObject middle = active_objects.get(1);
        DragObject bottom = active_objects.get(2);

        top.step_y = world.world_height * 0.016f;
        float time = world.world_height / top.step_y;
        bottom.step_y = (margin * 2 + bottom.rect.height) / time;
        middle.step_y = (margin * 2 + bottom.rect.height + middle.rect.height + (world.world_height - (top.rect.height + middle.rect.height + bottom.rect.height + margin * 2)) / 2f) / time;

        for(DragObject object: active_objects){
            object.rect.y = world.world_height + margin;
            object.rect.x = world.world_width - sideBar.getWidth() / 2f - object.rect.width / 2;
            object.updateParts();
        }

        // While set, touched ignores input and each object's pre_calc keeps falling.
        drop_down = true;

        // The object called top falls fastest and ends at the bottom, so the slots are assigned in
        // reverse of the local names.
        top.vert_pos = vert_positions.BOTTOM;
        middle.vert_pos = vert_positions.MIDDLE;
        bottom.vert_pos = vert_positions.TOP;
    }

    /**
     * Leaves the arrays null, so no other method may be called afterwards; the correct and wrong
     * sounds passed in are not released here.
     */
    public void dispose(){
        for(Contour contour: contours) if(contour != null) contour.dispose();
        for(DragObject object: docked_objects) object.dispose();
        for(DragObject object: active_objects) object.dispose();
        for(DragObject object: store) object.dispose();
        contours.clear(); docked_objects.clear(); active_objects.clear(); store.clear();
        contours = null; docked_objects = null; active_objects = null; store = null;
        if(end_of_level != null) end_of_level.dispose();
        if(new_object != null) new_object.dispose();
        if(pick_object != null) pick_object.dispose();
        if(music != null) music.dispose();
        if(sideBar != null) sideBar.dispose();
    }

    /**
     * The constructor loops run from BIRD to STAR inclusive, so these ids must stay contiguous.
     */
    private class types{
        static final int BIRD = 0;
        static final int BOAT = 1;
        static final int BUTTERFLY = 2;
        static final int FROG = 3;
        static final int PLANE = 4;
        static final int STAR = 5;
    }

    private class vert_positions{
        static final int TOP = 0;
        static final int MIDDLE = 1;
        static final int BOTTOM = 2;
    }

    /**
     * Outline of a placed shape, drawn only while active and pulsing in transparency to hint where
     * the held shape belongs.
     */
    private class Contour extends DraggedObject{
        protected boolean active = false;
        private float step_transparency;
        private float current_transparency = 1f;
        public Contour(int type){
            super(type);

            /* getting the path, setting the destination point */
            String path = "";
            Vector2 position = new Vector2();
            switch(type){
                case types.BIRD:
                    path = "japan/origami/bird_contour.png";
                    // Fixed world coordinates that become this outline's dest_point, where a
                    // docked shape is sent.
                    position.x = 391; position.y = 473;
                    break;
                case types.PLANE:
                    path = "japan/origami/plane_contour.png";
                    position.x = 174; position.y = 814;
                    break;
                case types.STAR:
                    path = "japan/origami/star_contour.png";
                    position.x = 763; position.y = 814;
                    break;
                case types.BUTTERFLY:
                    path = "japan/origami/butterfly_contour.png";
                    position.x = 950; position.y = 451;
                    break;
                case types.BOAT:
                    path = "japan/origami/boat_contour.png";
                    position.x = 805; position.y = 78;
                    break;
                case types.FROG:
                    path = "japan/origami/frog_contour.png";
                    position.x = 160; position.y = 38;
                    break;
            }
            texture = new Texture(path);
            dest_point.x = position.x; dest_point.y = position.y;
            init(position);
        }

        /**
         * Alpha starts at 1 and falls by 0.02 per frame to 0.25, then rises back to 1 and repeats;
         * the first frame gives 0.98, so no flip occurs at the start.
         */
        protected void pre_calc() {
            if(active){
                current_transparency -= step_transparency;
                if(current_transparency >= 1){ current_transparency = 1; step_transparency *= -1; }
                else if(current_transparency <= 0.25){ current_transparency = 0.25f; step_transparency *= -1; }
                sprite.setAlpha(current_transparency);
            }
        }

        /**
         * Every activation restarts the pulse fully opaque and fading.
         */
        protected void setActive(boolean state){
            this.active = state;
            this.current_transparency = 1f;
            this.step_transparency = 0.02f;
        }

        @Override
        public void draw(SpriteBatch batch) {
            if(active) super.draw(batch);
        }
    }

    /**
     * Sidebar shape assembled from fragment images that share its position and wobble individually
     * while held.
     */
    private class DragObject extends DraggedObject {
        private Array<Fragment> fragments = new Array<>();
        private Dragging drag;
        protected int vert_pos;
        protected float step_y;
        protected boolean vert_dropping = false;

        DragObject(int type){
            super(type);

            //getting fragments
            String path = "";
            switch (type) {
                case types.BIRD:
                    path = "japan/origami/bird/";
                    break;
                case types.PLANE:
                    path = "japan/origami/plane/";
                    break;
                case types.STAR:
                    path = "japan/origami/star/";
                    break;
                case types.BUTTERFLY:
                    path = "japan/origami/butterfly/";
                    break;
                case types.BOAT:
                    path = "japan/origami/boat/";
                    break;
                case types.FROG:
                    path = "japan/origami/frog/";
                    break;
            }

            // One fragment per file listed under the type's folder; at least one file is required
            // because the first fragment's texture becomes the object's texture.
            for(String str_path: ComObject.get_list(path))
                fragments.add(new Fragment(type, str_path));

            texture = fragments.get(0).texture;
            init_2();
        }

        public void implement_touch(boolean is_first, Vector3 touchpos){
            // Created once on the first touch, so Dragging keeps the init_point values copied at
            // that moment even if init_point changes later.
            if(drag == null) drag = new Dragging(rect, init_point.x, init_point.y);
            drag.touch_result(is_first, touchpos);
        }

        protected void updateParts(){
            for(Fragment fragment: fragments){
                fragment.rect.x = rect.x;
                fragment.rect.y = rect.y;
            }
        }

        protected void reset(){
            for(Fragment fragment: fragments) fragment.reset();
        }

        protected void pre_calc(){
            // Uses the outer rearrange flag and arranged count shared by all three objects.
            if(rearrange && vert_dropping){
                rect.y -= step_y;
                //check if arrived
                if(         (step_y >= 0f && rect.y <= dest_point.y) ||
                            (step_y < 0f && rect.y >= dest_point.y)
                ){
                    rect.y = dest_point.y;
                    vert_dropping = false;
                    arranged++;

                    //check if whole objects dropped
                    if(arranged == 3){
                        rearrange = false;
                        new_object.play();
                    }

                    // After each arrival every object's overlap rectangle and init point are
                    // recalculated to its current position.
                    for(int i = 0; i < active_objects.size; i++) {
                        DragObject object = active_objects.get(i);
                        object.setOverlapRect();
                        object.setInitPoint();
                    }
                }

                updateParts();
                for(Fragment fragment: fragments) fragment.sprite.setPosition(rect.x, rect.y);

            }

            if(drop_down) {
                rect.y -= step_y;
                // The first object to reach the bottom margin ends the fall for all of them.
                if(rect.y <= margin){
                    if(rect.y < margin) rect.y = margin;
                    for(int i = 0; i < active_objects.size; i++){
                        DragObject object = active_objects.get(i);
                        object.setOverlapRect();
                        object.setInitPoint();
                    }
                    drop_down = false;
                    new_object.play();
                }
                updateParts();
                for(Fragment fragment: fragments) fragment.sprite.setPosition(rect.x, rect.y);
            }

            // Fragments rotate only while the object is held.
            if(catched)
                for(Fragment fragment: fragments) fragment.move();
        }

        protected void draw(){
            for(Fragment fragment: fragments) fragment.draw(batch);
        }

        @Override
        public void dispose() {
            for(Fragment fragment: fragments) fragment.dispose();
        }

        @Override
        public void go_back(){
            super.go_back();
            updateParts();
        }

        @Override
        public void go_dest(){
            // Rotation is cleared so a docked shape sits straight on its outline.
            super.go_dest();
            reset();
            updateParts();
        }

        /**
         * A single image of a shape that swings back and forth around its centre.
         */
        private class Fragment extends DraggedObject{
            private float max_angle_change = 22f;
            private float current_angle = 0f;
            private float start_angle = 0f;
            /**
             * nextInt(4) gives 0 to 3, so the step is 1, 1.5, 2 or 2.5 degrees per frame.
             */
            private float angle_step = (rand.nextInt(4) + 2) / 2f;

            public Fragment(int type, String path) {
                super(type);
                texture = new Texture(path);
                init_2();
                sprite.setOriginCenter();
            }

            protected void reset() {
                current_angle = 0f;
                sprite.setRotation(0f);
            }

            protected void move(){
                current_angle += angle_step;
                // The direction reverses once the angle reaches 22 degrees either side of
                // start_angle.
                if(current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change) angle_step *= -1;
                sprite.setRotation(current_angle);
            }
        }
    }
}
