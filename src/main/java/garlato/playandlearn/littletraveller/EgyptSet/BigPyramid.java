/*
 * Runs a drag-and-match mini-game on a large pyramid picture over three rounds. Each frame, draw
 * first grows the pyramid sprite from scale 1.0 to about 1.5. It then places three outline images
 * on the pyramid and drops three matching artifact images from above the top edge into a column on
 * the right. touched moves the grabbed artifact and, when its central overlap area meets the
 * outline with the same pair_key, snaps it there; once all three are placed a short timer starts a
 * shared fade, the next randomly ordered set is loaded, and after the last set the pyramid slides
 * off to the left and draw returns false. draw issues SpriteBatch draws, so it must run between
 * batch.begin() and end(); touched is fed each touch or drag, and reset_catched each release.
 */
package garlato.playandlearn.littletraveller.EgyptSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SoundPlayer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class BigPyramid {

    /**
     * x0 and y0 are the offset that keeps the scaled pyramid's lower-left corner at the margin
     * while scaling; x0 is then decreased by step during the exit slide.
     */
    float x0;
    float y0;
    float step; //to make horizontal step change
    private float pyramid_center_x;
    private float pyramid_center_y;
    private float pyramid_center_left_down_x;
    private float pyramid_center_left_down_y;
    private float pyramid_center_right_down_x;
    private float pyramid_center_right_down_y;
    private String base_path = ""; //base path for the pyramid, then for the artifacts
    private Sound correctSound = null;
    private Sound wrongSound = null;
    private Texture texture = null;
    public Sprite sprite = null;
    public Rectangle rect = new Rectangle();
    /**
     * scale_factor starts at 1.0 and gains scale_step each growth frame until it reaches
     * init_scale_factor, so growth takes about 0.5 / 0.005 = 100 frames.
     */
    private float init_scale_factor = 1.5f;
    private float scale_factor = 1.0f;
    private float scale_step = 0.005f;
    private boolean to_scale = true;
    private boolean drop_down = true;
    private boolean set_artifacts = true; //only once
    public boolean dragging = false;
    private float width_0 = 0;
    private float height_0 = 0;

    /**
     * Fixed world-space area whose left and right quarter points, at half height, become the two
     * lower slot centres; it does not follow the pyramid's scale or position.
     */
    private Rectangle virt_rect = new Rectangle(425f, 165f, 703f, 325f);

    private SimpleTimer st = new SimpleTimer();

    /**
     * The current round's three outlines and three artifacts, index-aligned so slot i's outline
     * and artifact share pair_key i; init_artifacts refills them from pools.
     */
    private Array<base_object> base_objects = new Array<>();
    private Array<dragable> dragged_objects = new Array<>();
    private Pools pools = new Pools(3); // one pool per artifact set

    float artifact_scale = 1.35f;
    /**
     * Shared by every drawn object: each object's draw subtracts step_transpareny from the same
     * current_transparency, so with six visible objects it falls by 0.024 per frame and reaches 0
     * in about 42 frames.
     */
    boolean transparency = false;
    float step_transpareny = 0.004f;
    float current_transparency = 1;

    /**
     * Holds the three name sets in random order (filled by the constructor); art_set_count is the
     * number of rounds loaded so far, 1 right after construction.
     */
    Array<String[]> set_of_artifacts = new Array<>();
    int art_set_count = 0;
    /**
     * Once set, draw only slides the pyramid out and draws nothing else.
     */
    boolean ready_to_finish = false;

    private Random rand = new Random();

    private SoundPlayer pick_object = new SoundPlayer(Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3")));
    /**
     * Limits the pick sound to once per grab; reset_catched clears it.
     */
    private boolean flag_pick = false;
    private SoundPlayer new_object = new SoundPlayer(Gdx.audio.newSound(Gdx.files.internal("new_object.mp3")));

    /**
     * Reused on each hint tick to list the indexes of artifacts that are not yet placed.
     */
    private Array<Integer> indexes = new Array<>();

    /**
     * The artifact held since the last reset_catched; it stays set after being placed, so later
     * calls in the same gesture return null.
     */
    private dragable touched_dragable = null;

    public boolean active = false;
    private boolean resourses_loaded = false;
    private float world_width;
    private float world_height;
    private float margin;
    private float bottom_margin;

    private SpriteBatch batch;

    /**
     * Gates the hint in draw; it is reset while objects fall or fade, while the finger runs and on
     * each handled touch.
     */
    private SimpleTimer peer_timer;
    private Finger finger;

    /**
     * Null with the first constructor; base_object then creates textures from files instead of
     * asking the manager.
     */
    private AssetManager manager;


    //The pool of decorated and dragable parts of the original big pyramid
    private class Pools {
        public Pool[] pools;
        public Pools(int n){
            pools = new Pool[n];
            for(int i = 0; i < n; i++){
                pools[i] = new Pool();
            }
        }
        /**
         * Needs set_of_artifacts filled and base_path already ending in "artifacts/". Pool i gets
         * set i's names in order, so for a set starting with "cat" the paths are base_path +
         * "cat_form.png" and "cat_real.png", both with key 0.
         */
        public void init(){
            for(int i = 0; i < 3; i++){
                String[] arr = set_of_artifacts.get(i);
                for(int j = 0; j < 3; j++){
                    pools[i].base_objects.add(new base_object(base_path + arr[j] + "_form.png", 0, 0, j));
                    pools[i].dragged_objects.add(new dragable(base_path + arr[j] + "_real.png", 0, 0, j));
                }
            }
        }

        /**
         * Disposes every object's texture and then drops all references; the Pools object cannot
         * be used afterwards.
         */
        public void dispose(){
            for(int i = 0; i < pools.length; i++){
                pools[i].dispose();
            }
            pools = null;
        }

        public class Pool{
            public Array<base_object> base_objects = new Array<>();
            public Array<dragable> dragged_objects = new Array<>();
            public Pool(){
            }
            public void dispose(){
                for(base_object item: base_objects){
                    item.dispose();
                }
                for(dragable item: dragged_objects){
                    item.dispose();
                }
                base_objects.clear();
                base_objects = null;
                dragged_objects.clear();
                dragged_objects = null;
            }
        }

    }

    /**
     * One image with a position rect and a smaller centred overlap_rect used for matching; used
     * directly for the outlines on the pyramid.
     */
    private class base_object{
        /**
         * Only assigned for dragables, when their drop ends.
         */
        protected Rectangle init_rect;

        protected Rectangle rect = new Rectangle();
        protected Rectangle overlap_rect = new Rectangle();
        /**
         * With 0.4, a 200x100 texture gets an 80x40 overlap_rect offset by (60, 30) inside rect,
         * so a match needs the centres close together, not just touching edges.
         */
        protected float overlap_factor = 0.4f;
        public boolean todraw = false;
        private long start_time;
        /**
         * Milliseconds, compared against TimeUtils.millis() in start_wrong_sound.
         */
        private long interval = 2000; //2sec
        public boolean completed = false;
        public int pair_key;
        protected Texture texture;
        public Sprite sprite;

        public base_object(String path, float x, float y, int key){
            pair_key = key;
            if(manager != null){
                // AssetManager.get throws if the asset has not finished loading, so the manager
                // must already hold every form and real texture.
                texture = manager.get(path, Texture.class);
            }else {
                texture = new Texture(path);
            }
            rect.width = texture.getWidth();
            rect.height = texture.getHeight();
            rect.x = x;
            rect.y = y;
            sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));

            overlap_rect.width = rect.width * overlap_factor;
            overlap_rect.height = rect.height * overlap_factor;
            overlap_rect.x = rect.x + (rect.width - overlap_rect.width) / 2;
            overlap_rect.y = rect.y + (rect.height - overlap_rect.height) / 2;

            // Starting the window now means a wrong overlap within interval of creation is silent
            // unless reset_timer runs first.
            start_time  = TimeUtils.millis();
        }
        private String extract_file_name(String resource_id){
            return resource_id.substring(resource_id.lastIndexOf("/") + 1);
        }

        /**
         * Writes the pixmap as PNG under the external storage path plus "/my_pictures/"; the
         * pixmap is disposed only when writing succeeds, and errors are printed and swallowed.
         */
        void save_inside(Pixmap pixmap, String path){
            // saves the pixmap as PNG under my_pictures in external storage
            try {
                String env_external_path = Gdx.files.getExternalStoragePath();
                PixmapIO.writePNG(Gdx.files.absolute(env_external_path + "/my_pictures/" + path), pixmap);
                pixmap.dispose();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void draw(){
            if(todraw) {
                // During the fade, each outline lowers the shared current_transparency, clamps it
                // at 0 and applies it as sprite alpha.
                if(transparency){
                    peer_timer.reset();
                    current_transparency -= step_transpareny;
                    if(current_transparency < 0){
                        current_transparency = 0;
                    }
                    sprite.setAlpha(current_transparency);
                }
                sprite.setPosition(rect.x, rect.y);
                sprite.draw(batch);
            }
        }

        public void dispose(){
            texture.dispose();
            texture = null;
        }

        /**
         * The overlap size is fixed at construction, so after every move that matters for matching
         * only the position needs recentring.
         */
        public void update_overlap_rect(){
            overlap_rect.x = rect.x + (rect.width - overlap_rect.width) / 2;
            overlap_rect.y = rect.y + (rect.height - overlap_rect.height) / 2;
        }

        /**
         * Returns true at most once per interval and restarts the window when it does.
         */
        public boolean start_wrong_sound(){
            if((TimeUtils.millis() - start_time) >= interval){
                start_time = TimeUtils.millis();
                return true;
            }
            return false;
        }

        /**
         * start_time becomes -|start_time|, also on later calls. millis() minus that is always at
         * least interval, so the next wrong overlap plays its sound at once.
         */
        public void reset_timer(){
            start_time = -Math.abs(start_time);
        }
    }

    /**
     * An artifact that falls in, is dragged, and then either returns to init_rect or snaps onto
     * dest_rect.
     */
    private class dragable extends base_object{
        /**
         * Fall distance per frame, set by drop_down_behavor.
         */
        public float step_y;
        /**
         * The same Rectangle object as the outline's rect, so go_dest copies the outline's current
         * position.
         */
        public Rectangle dest_rect;
        public boolean touchable = true;
        /**
         * A caught item is drawn last in draw so it appears above the others; departure becomes
         * true once it is placed.
         */
        public boolean catched = false;
        public boolean departure = false;
        private Dragging drag;

        public dragable(String path, float x, float y, int key){
            super(path, x, y, key);
        }
        public void setDestRect(base_object base_obj){
            dest_rect = base_obj.rect;
        }
        public void implement_touch(boolean change, Vector3 position){
            if(drag == null){
                // Created lazily on the first touch from init_rect; touched returns null while
                // drop_down is true, so init_rect is always set by then.
                drag = new Dragging(rect, init_rect.x, init_rect.y);
            }
            drag.touch_result(change, position);
        }

        public void draw(){
            if(todraw) {
                // drop_down is shared, so the first artifact to reach margin clears it and every
                // other artifact stops where it is. An overshoot below margin is undone by one
                // step, leaving it between margin and margin + step_y; new_object then plays once
                // per drop.
                if(drop_down){
                    peer_timer.reset();
                    rect.y -= step_y;
                    if (rect.y <= margin){
                        if(rect.y < margin){
                            rect.y += step_y;
                        }
                        drop_down = false;
                        try{
                            new_object.call();
                        }catch(Exception e){
                        }
                    }
                }
                // Same shared fade as in base_object.draw.
                if(transparency){
                    current_transparency -= step_transpareny;
                    if(current_transparency < 0){
                        current_transparency = 0;
                    }
                    sprite.setAlpha(current_transparency);
                }          sprite.setPosition(rect.x, rect.y);
                sprite.draw(batch);
            }
        }
        /**
         * Puts the artifact back at its landing position and recentres its overlap area so it can
         * be matched again.
         */
        public void go_back(){
            rect.x = init_rect.x;
            rect.y = init_rect.y;
            update_overlap_rect();
        }
        /**
         * The overlap area is not moved here; the item is no longer touchable, so it is not tested
         * again.
         */
        public void go_dest(){
            rect.x = dest_rect.x;
            rect.y = dest_rect.y;
            departure = true;
        }
    }

    private class artifact_name{
        public final static int CAT = 0;
        public final static int AMPHORA = 1;
        public final static int STICKS = 2;
    }

    /**
     * margin is a quarter of unit and doubles as bottom_margin; the pyramid rect starts at
     * (margin, margin) with the texture's own size.
     */
    public BigPyramid(SpriteBatch batch, Sound correctSound, Sound wrongSound, String path, float world_width, float world_height, float unit, float width, float height){
        base_path = path;
        this.batch = batch;
        this.correctSound = correctSound;
        this.wrongSound = wrongSound;
        this.world_width = world_width;
        this.world_height = world_height;
        margin = unit/4;

        texture = new Texture(base_path + "pyramid_big_full.png");
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        bottom_margin = margin;
        float full_height = texture.getHeight();
        float full_width = texture.getWidth();
        sprite = new Sprite(new TextureRegion(texture, 0, 0, Math.round(full_width), Math.round(full_height)));
        rect.width = full_width;
        rect.height = full_height;
        rect.x = margin;
        rect.y = margin;

        width_0 = full_width;
        height_0 = full_height;

        // Appended only after the pyramid texture is loaded, so every artifact path lives under
        // the "artifacts/" subfolder.
        base_path += "artifacts/";

        String[] curr_set1 = {"cat", "amphora", "sticks"};
        String[] curr_set2 = {"nefertiti", "pharaon", "bug"};
        String[] curr_set3 = {"anubis", "key", "seth"};
        Array<String[]> temp = new Array<>();
        temp.add(curr_set1);
        temp.add(curr_set2);
        temp.add(curr_set3);

        // Draws the three sets in random order into set_of_artifacts, which fixes the order of the
        // rounds.
        while(temp.size > 0){
            int curr_taken_index = rand.nextInt(temp.size);
            set_of_artifacts.add(temp.get(curr_taken_index));
            temp.removeIndex(curr_taken_index);
        }

        // libGDX Array.set throws for an index at or beyond size, so both lists are sized to 3
        // before init_artifacts fills them.
        base_objects.setSize(3);
        dragged_objects.setSize(3);

        // pools.init reads set_of_artifacts, so it must follow the shuffle; init_artifacts then
        // loads round one.
        pools.init();
        init_artifacts();

        peer_timer = new SimpleTimer(4000);
        finger = new Finger(batch, new World(world_width, world_height));
    }

    public BigPyramid(SpriteBatch batch, Sound correctSound, Sound wrongSound, String path, float world_width, float world_height, float unit, float width, float height, AssetManager manager){
        base_path = path;
        // Set before pools.init because the base_object constructor decides from manager where its
        // textures come from.
        this.manager = manager;
        this.batch = batch;
        this.correctSound = correctSound;
        this.wrongSound = wrongSound;
        this.world_width = world_width;
        this.world_height = world_height;
        margin = unit/4;

        texture = manager.get(base_path + "pyramid_big_full.png", Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        bottom_margin = margin;
        float full_height = texture.getHeight();
        float full_width = texture.getWidth();
        sprite = new Sprite(new TextureRegion(texture, 0, 0, Math.round(full_width), Math.round(full_height)));
        rect.width = full_width;
        rect.height = full_height;
        rect.x = margin;
        rect.y = margin;

        width_0 = full_width;
        height_0 = full_height;

        base_path += "artifacts/";

        String[] curr_set1 = {"cat", "amphora", "sticks"};
        String[] curr_set2 = {"nefertiti", "pharaon", "bug"};
        String[] curr_set3 = {"anubis", "key", "seth"};
        Array<String[]> temp = new Array<>();
        temp.add(curr_set1);
        temp.add(curr_set2);
        temp.add(curr_set3);

        while(temp.size > 0){
            int curr_taken_index = rand.nextInt(temp.size);
            set_of_artifacts.add(temp.get(curr_taken_index));
            temp.removeIndex(curr_taken_index);
        }

        base_objects.setSize(3);
        dragged_objects.setSize(3);

        pools.init();
        init_artifacts();

        peer_timer = new SimpleTimer(4000);
        finger = new Finger(batch, new World(world_width, world_height));
    }

    /**
     * Takes the pool at art_set_count and then increments it, so the first call uses pool 0 and
     * leaves the count at 1. Each artifact is linked to the outline with the same index as its
     * destination.
     */
    private void init_artifacts(){
        Pools.Pool pool = pools.pools[art_set_count++];
        for(int i = 0; i < 3; i++){
            base_objects.set(i, pool.base_objects.get(i));
            dragged_objects.set(i, pool.dragged_objects.get(i));
            dragged_objects.get(i).setDestRect(base_objects.get(i));
        }
    }



    /**
     * Called once per growth frame. On the call that reaches init_scale_factor, rect is grown by
     * the previous factor, scale_factor - scale_step, about 1.495 if the sum lands on 1.5, while
     * the sprite keeps scale_factor. With width_0 400 this gives a rect of about 598 and a step of
     * about 14.95.
     */
    private void scaling(){
        scale_factor += scale_step;
        if(scale_factor >= init_scale_factor){
            to_scale = false;
            rect.width = rect.width * (scale_factor - scale_step);
            rect.height = rect.height * (scale_factor - scale_step);
            step = rect.width / 40;
            calc_center_n();
        }
    }


    private void calc_center_n(){ //slot centers on the pyramid; the lower ones come from virt_rect
        // The top slot centre is at rect.x + 0.54 * width and 70% of the height; with rect.x 10
        // and width 600, x = 10 + 48 + 276 = 334.
        float x = rect.x + rect.width * 0.08f;
        float y = rect.y;
        float w = rect.width * 0.92f;
        float h = rect.height;
        pyramid_center_x = x + w/2;
        pyramid_center_y = y + h * 0.7f;

        // With virt_rect (425, 165, 703, 325), the left centre is (600.75, 327.5) and the right
        // centre is (952.25, 327.5).
        pyramid_center_left_down_x = virt_rect.x + virt_rect.width/4;
        pyramid_center_left_down_y = virt_rect.y + virt_rect.height/2;
        pyramid_center_right_down_x = virt_rect.x + virt_rect.width * 0.75f;
        pyramid_center_right_down_y = pyramid_center_left_down_y;

    }

    /**
     * Outline 0 goes to the top slot and outlines 1 and 2 to the lower left and right; each
     * becomes visible, and the new artifacts are then set up to fall.
     */
    private void put_artifacts_on_pyramid(){
        base_object obj_big = base_objects.get(0);
        base_object obj_small1 = base_objects.get(1);
        base_object obj_small2 = base_objects.get(2);

        obj_big.rect.x = pyramid_center_x - obj_big.rect.width/2;
        obj_big.rect.y = pyramid_center_y - obj_big.rect.height/2;
        obj_big.update_overlap_rect();
        obj_big.todraw = true;

        obj_small1.rect.x = pyramid_center_left_down_x - obj_small1.rect.width/2;
        obj_small1.rect.y = pyramid_center_left_down_y - obj_small1.rect.height/2;
        obj_small1.todraw = true;

        obj_small2.rect.x = pyramid_center_right_down_x - obj_small2.rect.width/2;
        obj_small2.rect.y = pyramid_center_right_down_y - obj_small2.rect.height/2;
        obj_small2.todraw = true;

        //now position adjust
        if(obj_small1.rect.width > obj_small2.rect.width){
            // Both lower outlines shift by 30% of their width difference away from the wider one;
            // with widths 100 and 60 both move right by 12.
            obj_small2.rect.x += (obj_small1.rect.width - obj_small2.rect.width)*0.3f;
            obj_small1.rect.x += (obj_small1.rect.width - obj_small2.rect.width)*0.3f;
        }else if(obj_small1.rect.width < obj_small2.rect.width){
            obj_small1.rect.x -= (obj_small2.rect.width - obj_small1.rect.width)*0.3f;
            obj_small2.rect.x -= (obj_small2.rect.width - obj_small1.rect.width)*0.3f;
        }
        // Recentred only after the shift, since the shift moves both rects.
        obj_small2.update_overlap_rect();
        obj_small1.update_overlap_rect();

        prepare_artifacts_to_drop_dawn();
    }

    /**
     * A random permutation decides which artifact lands at the bottom, middle and top; the bottom
     * one falls 1.6% of the world height per frame.
     */
    private void prepare_artifacts_to_drop_dawn(){
        Array<Integer> temp = new Array<>();
        temp.add(0);
        temp.add(1);
        temp.add(2);

        // This local list hides the field of the same name; the field is only used by the hint in
        // draw.
        Array<Integer> indexes = new Array<>();
        while(temp.size > 0){
            int curr_taken_index = rand.nextInt(temp.size);
            indexes.add(temp.get(curr_taken_index));
            temp.removeIndex(curr_taken_index);
        }

        drop_down_behavor(dragged_objects.get(indexes.get(0)), dragged_objects.get(indexes.get(1)), dragged_objects.get(indexes.get(2)), world_height * 0.016f);

        indexes.clear();

        // w is the widest artifact. The x formula puts every artifact's centre at world_width -
        // 2*margin - w/2, so they share one vertical centre line; with world_width 1280, margin 10
        // and w 200 that line is at 1160.
        float w = 0;
        for(dragable dr_obj : dragged_objects){
            w = Math.max(w, dr_obj.rect.width);
        }

        for(int i = 0; i < 3; i++){
            dragable dr_obj = dragged_objects.get(i);
            dr_obj.rect.y = world_height + margin ;
            dr_obj.rect.x = world_width - dr_obj.rect.width - margin * 2 - (w - dr_obj.rect.width)/2;
            dr_obj.todraw = true;
        }
    }

    // per-object fall speeds so the three artifacts land stacked at different times
    private void drop_down_behavor(dragable curr_obj1, dragable curr_obj2, dragable curr_obj3, float first_step){
        // curr_obj1 needs fall_steps frames to fall world_height, from world_height + margin down
        // to margin. In the same frames curr_obj3 falls h3 + 2*margin, ending with its top at
        // world_height - margin, and curr_obj2 ends with equal gaps of half the spare height above
        // and below it. With world_height 720 the step is 11.52 and fall_steps is 62.5; with h3
        // 100 and margin 10, curr_obj3 falls 1.92 per frame.
        curr_obj1.step_y = first_step;
        float fall_steps = world_height/curr_obj1.step_y;
        curr_obj3.step_y = (curr_obj3.rect.height + margin * 2)/fall_steps;
        curr_obj2.step_y = (curr_obj3.rect.height + curr_obj2.rect.height + margin * 2 +
                (world_height - (curr_obj2.rect.height + curr_obj1.rect.height + curr_obj3.rect.height + margin * 2))/2)/fall_steps;
    }

    /**
     * Returns false only on the frame the exit slide finishes; the caller can then stop calling
     * it.
     */
    public boolean draw(){

        // When peer_timer ticks and the finger is free, a random unplaced artifact is chosen for
        // the hint.
        if((peer_timer != null) && peer_timer.ticked()){
            if(finger.available) {
                indexes.clear();
                for (int i = 0; i < dragged_objects.size; i++) {
                    if (!dragged_objects.get(i).departure) {
                        indexes.add(i);
                    }
                }
                if (indexes.size > 0) {
                    int index = rand.nextInt(indexes.size);
                    dragable dragable_obj = dragged_objects.get(indexes.get(index));
                    // init_rect is null until the first landing, so no hint appears before the
                    // artifacts come to rest.
                    if(dragable_obj.init_rect != null && dragable_obj.dest_rect != null) {
                        Rectangle r = dragable_obj.init_rect;
                        Rectangle d = dragable_obj.dest_rect;
                        Vector2 from = new Vector2(r.x + r.width / 2, r.y + r.height / 2);
                        Vector2 to = new Vector2(d.x + d.width / 2, d.y + d.height / 2);
                        finger.start(from, to, 50);
                    }
                }
            }
        }
        // Exit phase. With width_0 400, scale 1.5, step 15 and x0 starting at 100, it ends when x0
        // < -605, after 48 frames.
        if(ready_to_finish){
            sprite.setScale(scale_factor);
            sprite.setPosition(x0 + margin, bottom_margin + y0);
            sprite.draw(batch);
            x0 -= step; //to left
            if(x0 + width_0 * scale_factor < -5){
                return false; //we've finished
            }
            return true;
        }
        if(to_scale) {
            scaling();
            // Sprite scales about its centre, so w_add and h_add keep its lower-left corner at
            // (margin, bottom_margin); at scale 1.2 with width_0 400, w_add is 40.
            float w_add = (width_0 * (scale_factor - 1))/2;
            float h_add = (height_0 * (scale_factor - 1))/2;
            sprite.setPosition(w_add + margin, bottom_margin + h_add);
            x0 = w_add;
            y0 = h_add;
        }else if(set_artifacts){
            put_artifacts_on_pyramid();
            set_artifacts = false;
        }
        sprite.setScale(scale_factor);
        sprite.draw(batch);

        for(base_object item : base_objects){
            item.draw();
        }

        // A change of drop_down during the artifact draws means the drop ended this frame. Each
        // landing spot is then copied into a new init_rect for go_back and the hint.
        boolean drop_down_before = drop_down;
        dragable catched_one = null;
        for(dragable item : dragged_objects){
            if(item.catched){
                catched_one = item;
                continue;
            }
            item.draw();
        }
        if(catched_one != null){
            catched_one.draw();
        }

        if(drop_down_before != drop_down){ //drop finished: remember start positions
            for(dragable item : dragged_objects){
                item.init_rect = new Rectangle(item.rect);
            }
        }

        // st is started by touched when a round is complete; when it ticks, the shared fade
        // begins.
        if(st.started && st.ticked()){
            st.started = false;
            transparency = true;
            current_transparency = 1;
        }

        // An exact test is enough because the draw methods clamp the value to 0. Setting drop_down
        // again makes the next round's artifacts fall; with no sets left, draw switches to the
        // exit slide.
        if(current_transparency == 0){
           transparency = false;
           current_transparency = 1;
           drop_down = true;

            if(art_set_count < set_of_artifacts.size) {
                init_artifacts();
                put_artifacts_on_pyramid();
            }else{
                ready_to_finish = true;
            }
        }
        // While the hint plays it is advanced and drawn each frame, and peer_timer is held back.
        if((finger != null) && finger.running){
            finger.ticker();
            finger.draw();
            peer_timer.reset();
        }
        return true;
    }

    //Pass through touch coordinates from the main method
    public Rectangle touched(Vector3 position){
        dragging = false;
        if(drop_down){ //wait until the artifacts have dropped
            return null;
        }
        //1. We have selected one
        boolean changes = false;
        // Grabs only when nothing is held: the first touchable artifact under the point in list
        // order. changes is true only on that grab call.
        if(touched_dragable == null){
            for(dragable item: dragged_objects){
                if(item.touchable && item.rect.contains(position.x, position.y)) {
                    changes = true;
                    touched_dragable = item;
                    touched_dragable.catched = true;
                    break;
                }
            }
        }

        //2. We only drag
        if(touched_dragable != null) {

            if (touched_dragable.departure) {
                return null;
            }
            if(!flag_pick){
                try {
                    pick_object.call();
                }catch(Exception e){

                }
                flag_pick = true;
            }
            // A touch cancels a running hint.
            if(finger.running){
                finger.stop();
            }
            peer_timer.reset();
            // Passes the touch to the Dragging helper built on this rect, then recentres the
            // overlap area for the match test.
            touched_dragable.implement_touch(changes, position);
            touched_dragable.update_overlap_rect();

            dragging = true;
            //3. We've possibly agreed
            if (departure(touched_dragable)) {
                dragging = false;
                touched_dragable.go_dest();
                correctSound.play();
                // When all three are placed the correct sound plays a second time and st is
                // started with 1000, which leads to the fade in draw.
                if(completed_phase()) {
                    correctSound.play();
                    if(art_set_count <= set_of_artifacts.size) {
                        st.start(1000);
                    }
                }
                return null;
            }
            return touched_dragable.rect;
        }
        return null; //no change
    }

    /**
     * Compares the artifact's overlap area with every outline's. The first outline with the same
     * pair_key locks both and returns true. A different, uncompleted outline plays the wrong sound
     * at most once per interval for that outline. If nothing overlapped, every outline's timer is
     * reset so the next wrong overlap sounds at once.
     */
    private boolean departure(dragable item){
        boolean touched_something = false;
        for(base_object obj: base_objects){
            if(item.overlap_rect.overlaps(obj.overlap_rect)){
                if((obj.pair_key == item.pair_key)){
                    item.touchable = false;//no more touch
                    item.catched = false;
                    obj.completed = true;//cannot be taken again
                    return true;
                }else{
                    if(!obj.completed){
                        if(obj.start_wrong_sound()){
                            wrongSound.play();
                        }
                    }
                    touched_something = true;
                }
            }
        }
        if(!touched_something){
            for(base_object obj: base_objects){
                obj.reset_timer();
            }
        }
        return false;
    }

    /**
     * On release, an unplaced artifact returns to its landing spot. The held item and the pick
     * flag are cleared either way, so the next touch can grab again.
     */
    public void reset_catched(){
        if(touched_dragable != null){
            if(!touched_dragable.departure) {
                touched_dragable.catched = false;
                touched_dragable.go_back();
            }
            touched_dragable = null;
        }
        flag_pick = false;
    }

    /**
     * True only when every artifact of the current round has departure set.
     */
    public boolean completed_phase(){
        for(int i = 0; i < dragged_objects.size; i++){
            if(!dragged_objects.get(i).departure){
                return false;
            }
        }
        return true;
    }


    /**
     * Releases the pyramid texture, every pool object, both SoundPlayers and the finger;
     * correctSound and wrongSound are passed in and are not disposed here.
     */
    public void dispose(){
        if(texture != null) {
            texture.dispose();
        }
        texture = null;
        if(pools != null){
            pools.dispose();
        }
        pools = null;
        if(pick_object != null){
            pick_object.dispose();
        }
        pick_object = null;
        if(new_object != null){
            new_object.dispose();
        }
        new_object = null;
        if(finger != null){
            finger.dispose();
        }
        finger = null;
    }

}
