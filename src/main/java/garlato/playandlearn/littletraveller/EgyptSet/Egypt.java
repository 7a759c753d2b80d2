/*
 * Runs the Egypt level as a screen with three stages played in order: a small-pyramid stage, a
 * big-pyramid stage and a camels stage, with touches routed to one stage at a time. The
 * constructor, and reset() on a restart, queues textures and sounds in an AssetManager that
 * render() advances each frame. When loading finishes, the camels stage is prebuilt into
 * pre_loaded and swapped in once the big pyramid ends. A decorative caravan walks a precomputed
 * sine-shaped track and a sand storm is drawn over everything each frame. Finishing the camels
 * stage or touching the home button while nothing is dragged disposes everything, sets flag_end
 * and returns to the front panel.
 */
package garlato.playandlearn.littletraveller.EgyptSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

import garlato.playandlearn.littletraveller.MainModule;
import garlato.playandlearn.littletraveller.MyScreen;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureDetector;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Egypt extends MyScreen {
    private static final String egypt_dir="egypt/";
    private Caravan caravan;
    private MyGestureDetector.touch_info touch_info;
    private Pyramids pyramids=null;
    private BigPyramid bigPyramid=null;
    private SimpleTimer tm=new SimpleTimer();
    private Camels camels=null;
    /**
     * Camels stage built as soon as the asset manager has loaded everything, held here until the
     * big-pyramid stage ends and it moves into camels.
     */
    private Camels pre_loaded=null;
    /**
     * Frame counter for the caravan; its value modulo 3 decides on which frames the caravan moves.
     */
    private int caravan_step=0;
    private Random rand=new Random();
    /**
     * Whether the current stage is dragging an object; copied from that stage each frame and
     * passed to the home-button check so a drag does not count as a button touch.
     */
    private boolean dragging=false;

    /**
     * Set once manager.update() reports every queued asset loaded; reset() clears it again.
     */
    private boolean resourses_loaded=false;
    private MyGestureListener mlistener;
    private MyGestureDetector gesture_detector;

    private AssetManager manager;
    private Music backgroundMusic;

    private SandStorm sand_storm;
    private Finger finger;
    private End_Of_Level_N end_of_level;

    public Egypt(MainModule game) {
        super(game,"egypt/egyptBackground.png");
        // Initialize gesture detector
        Gdx.input.setInputProcessor(gesture_detector=new MyGestureDetector(mlistener=new MyGestureListener(),camera,viewport));

        pyramids=new Pyramids(batch,egypt_dir,WORLD_WIDTH,WORLD_HEIGHT, top_margin, wrongSound, correctSound);
        pyramids.active=true;

        // load() only queues an asset; render() calls manager.update() each frame until all are
        // in. The artifact textures are queued before the big pyramid picture, an order render()
        // relies on.
        manager=new AssetManager();
        Array<String> all_small_pyramids=ComObject.get_list(egypt_dir+"pyramids/artifacts/");
        for(String pyramid:all_small_pyramids){
            manager.load(pyramid, Texture.class);
        }
        all_small_pyramids.clear();

        manager.load(egypt_dir+"pyramids/pyramid_big_full.png", Texture.class);

        Array<String> all_camels=ComObject.get_list(egypt_dir+"camels/");

        for(String camel:all_camels){
            manager.load(camel, Texture.class);
        }
        all_camels.clear();

        manager.load(egypt_dir+"sounds/camelwalks.mp3", Music.class);

        manager.load("picking_object.mp3", Sound.class);
        manager.load("new_object.mp3", Sound.class);

        // Background music is created directly rather than through the manager, so it is usable at
        // once and dispose() has to stop and free it separately.
        backgroundMusic=Gdx.audio.newMusic(Gdx.files.internal(egypt_dir+"sounds/piramidsland.mp3"));
        backgroundMusic.setLooping(true);

        sand_storm = new SandStorm(batch);

        // A local World of the world size is shared by the finger and end-of-level helpers; it is
        // not the inherited world field that render() checks.
        World world=new World(WORLD_WIDTH,WORLD_HEIGHT);
        finger=new Finger(batch,world);
        end_of_level=new End_Of_Level_N(batch,world);

        game.eh.addString("Egypt");
    }
    /**
     * Rebuilds the same state as the constructor for a restart. It also recreates tm, which
     * dispose() sets to null, and clears resourses_loaded, caravan_step and dragging. The caravan,
     * camels, bigPyramid and pre_loaded fields are not touched here, so they keep whatever
     * dispose() left in them.
     */
    private void reset(){
        Gdx.input.setInputProcessor(gesture_detector=new MyGestureDetector(mlistener=new MyGestureListener(),camera,viewport));

        pyramids=new Pyramids(batch,egypt_dir,WORLD_WIDTH,WORLD_HEIGHT, top_margin, wrongSound, correctSound);
        pyramids.active=true;

        manager=new AssetManager();
        Array<String> all_small_pyramids=ComObject.get_list(egypt_dir+"pyramids/artifacts/");
        for(String pyramid:all_small_pyramids){
            manager.load(pyramid, Texture.class);
        }
        all_small_pyramids.clear();

        manager.load(egypt_dir+"pyramids/pyramid_big_full.png", Texture.class);

        Array<String> all_camels=ComObject.get_list(egypt_dir+"camels/");

        for(String camel:all_camels){
            manager.load(camel, Texture.class);
        }
        all_camels.clear();

        manager.load(egypt_dir+"sounds/camelwalks.mp3", Music.class);

        manager.load("picking_object.mp3", Sound.class);
        manager.load("new_object.mp3", Sound.class);
        resourses_loaded=false;

        backgroundMusic=Gdx.audio.newMusic(Gdx.files.internal(egypt_dir+"sounds/piramidsland.mp3"));
        backgroundMusic.setLooping(true);

        sand_storm = new SandStorm(batch);

        World world=new World(WORLD_WIDTH,WORLD_HEIGHT);
        finger=new Finger(batch,world);
        end_of_level=new End_Of_Level_N(batch,world);

        tm=new SimpleTimer();
        caravan_step=0;
        dragging=false;
    }

    @Override
    public void render(float delta) {
        try {
            // check for restart from the MainModule point
            if (passive) {
                // passive is never set to true in this class; when it is, reset() rebuilds the
                // level and flag_end is cleared so frames are drawn again.
                reset();
                passive = false;
                flag_end = false;

                game.eh.addString("Egypt (passive)");
            }
            // Once the level has ended and been disposed, nothing is drawn or handled.
            if (flag_end){ return;}

            super.camera_batch();

            try {
                // Each update() call loads a little more and returns true once every queued asset
                // is in; the flag keeps the camels stage from being built twice. A loading or
                // construction error is printed and the frame carries on.
                if (!resourses_loaded && manager.update()) {
                    resourses_loaded = true;
                    pre_loaded = new Camels(batch, correctSound, wrongSound, WORLD_WIDTH, WORLD_HEIGHT, top_margin, manager,finger,end_of_level);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // The caravan is built on the first frame the inherited world exists, because its
            // track is sized from world_width and world_height.
            if(caravan==null && world!=null){
                caravan = new Caravan();
            }

            batch.begin();

            super.draw();

            if(pyramids.active) pyramids.draw_small_pyramid();
            if(caravan!=null) {
                // Moving only on every third frame sets the caravan's pace, while drawing still
                // happens every frame.
                if (caravan_step % 3 == 0)  caravan.pre_calc();
                caravan.draw();
                caravan_step++;

                // The counter goes back to 0 long before an int could overflow, and 0 is again a
                // multiple of 3.
                if (caravan_step >= 10000000) {
                    caravan_step = 0;
                }
            }

            if(pyramids.active){
                if(pyramids.flag_remove_small_and_medium){
                    // Fragments wait 1000 on the timer, and for the big pyramid's picture to load
                    // (its artifacts are queued before it and load first), before the scene is
                    // rebuilt. They are drawn every frame whichever branch runs.
                    if(!tm.started){
                        tm.start(1000);
                        pyramids.draw_fragments();
                    } else if(tm.ticked() && manager.isLoaded(egypt_dir + "pyramids/pyramid_big_full.png")) {
                        // A true result from rebuildScene() ends the small stage: the big pyramid
                        // is built from the manager's textures with stretch_big and becomes the
                        // active stage.
                        boolean flag=pyramids.rebuildScene();
                        pyramids.draw_fragments();
                        if(flag){
                            bigPyramid = new BigPyramid(batch, correctSound, wrongSound, egypt_dir + "pyramids/", WORLD_WIDTH, WORLD_HEIGHT, top_margin, 0, pyramids.stretch_big, manager);
                            bigPyramid.active = true;
                            pyramids.active = false;
                        }
                    } else pyramids.draw_fragments();
                } else pyramids.draw_fragments();
            }

            if(bigPyramid!=null) {
                // draw() returning false ends the big-pyramid stage. Camels are taken from
                // pre_loaded only the first time, once loading has built them: until then this
                // check runs again each frame.
                if(!bigPyramid.draw()) {
                    bigPyramid.active = false;
                    if (camels == null && pre_loaded != null) {
                        camels = pre_loaded;
                        pre_loaded = null;
                        camels.active = true;
                        camels.start_camel_steps();
                    }
                }
            }

            if(camels!=null) {
                camels.draw();
            }

            // Drawn last, so the sand covers every stage and the caravan.
            if(sand_storm!=null) sand_storm.draw();

            batch.end();

            // Checked after batch.end() so the batch is closed before disposal. dispose() is
            // called before flag_end is set because dispose() returns at once when flag_end is
            // already true.
            if(camels!=null && camels.finished()){
                dispose();
                flag_end=true;

                game.setScreen(game.items_references.front_panel);
                return;
            }

            // Priority follows stage order: camels once they exist, otherwise pyramids while
            // active, otherwise an active big pyramid.
            if(camels!=null) dragging=camels.dragging;
            else if(pyramids.active) dragging=pyramids.dragging;
            else if(bigPyramid!=null && bigPyramid.active) dragging=bigPyramid.dragging;
            else dragging=false;

            // A reset request from the detector drops whatever the current stage holds, and no
            // touch is handled this frame.
            if(gesture_detector.reset_active){
                if(pyramids.active) pyramids.reset_catched();
                else if(bigPyramid!=null && bigPyramid.active) bigPyramid.reset_catched();
                else if(camels!=null) camels.reset_catched();

                gesture_detector.reset_active=false;
                dragging=false;
            } else {
                touch_info = gesture_detector.touched();
                if (touch_info != null) {
                    touch_info.unproject(touchPos);
                    // The button counts only while nothing is dragged; leaving disposes before
                    // flag_end is set, for the same reason as above.
                    if (super.backHomebutton_touched(!dragging) && !dragging && !flag_end) {
                        dispose();
                        flag_end = true;

                        game.setScreen(game.items_references.front_panel);
                        return;
                    }

                    // -1000 means no pointer is latched. Once touch_performer has latched one,
                    // only that pointer is passed to the current stage and the other pointers are
                    // not looked at.
                    if (gesture_detector.real_index!=-1000) {
                        touch_info = gesture_detector.touches.get(gesture_detector.real_index);
                        touch_info.unproject(touchPos);
                        if(pyramids.active) pyramids.touched(touchPos);
                        else if(bigPyramid!=null && bigPyramid.active) bigPyramid.touched(touchPos);
                        else if(camels!=null) camels.touched(touchPos);
                    } else {
                        if(pyramids.active) touch_performer(state_machine.PYRAMIDS);
                        else if(bigPyramid!=null && bigPyramid.active) touch_performer(state_machine.BIG_PYRAMID);
                        else if(camels!=null) touch_performer(state_machine.CAMELS);
                    }
                }
            }
            // Checked every frame, so the loop starts on the first frame and is started again
            // whenever it is not playing.
            if(!backgroundMusic.isPlaying()) backgroundMusic.play();
            super.start_background_music();
            gesture_detector.reset();

            sleep();
        } catch (Exception e){
            // SpriteBatch.begin() throws if the batch is still drawing, so it is ended here before
            // the next frame; the detector is also cleared before the error is logged.
            if (batch.isDrawing()) batch.end();
            if (gesture_detector != null) gesture_detector.reset();
            game.eh.add("egypt render " + e.toString());
        }
    }

    /**
     * Scans pointers 0 through max_pointer inclusive and latches the first touched one whose world
     * position hits something in the given stage. The hit rectangle goes into
     * gesture_detector.rect, the pointer's index into real_index, and the pointer is marked real.
     * Any state other than PYRAMIDS or BIG_PYRAMID goes to camels. If nothing is hit, real_index
     * stays -1000 and the next touch scans again. Example: fingers 0 and 1 are down and only
     * finger 1 is on an object, so real_index becomes finger 1's index.
     */
    private void touch_performer(int state){
        for (int i = 0; i <= gesture_detector.max_pointer; ++i) {
            touch_info=gesture_detector.touches.get(i);
            if(touch_info.touched){
                touch_info.unproject(touchPos);
                if(state==state_machine.PYRAMIDS) gesture_detector.rect=pyramids.touched(touchPos);
                else if(state==state_machine.BIG_PYRAMID) gesture_detector.rect=bigPyramid.touched(touchPos);
                else gesture_detector.rect=camels.touched(touchPos);
                if(gesture_detector.rect!=null){
                    gesture_detector.real_index=touch_info.index;
                    touch_info.real=true;
                    return;
                }
            }
        }
    }

    /**
     * Releases only what the base screen holds and, unlike dispose(), leaves the stages, caravan
     * and manager alone.
     */
    public void clear(){
        super.dispose();
    }

    @Override
    public void dispose () {
        // Guarded by flag_end so that once render() has disposed and ended the level, a later call
        // frees nothing twice.
        if(flag_end){return;}

        super.dispose();

        tm=null;
        if(end_of_level!=null) end_of_level.dispose();
        end_of_level=null;

        if(finger!=null) finger.dispose();
        finger=null;

        if(pyramids!=null) pyramids.dispose();
        pyramids=null;

        if(bigPyramid!=null) bigPyramid.dispose();
        bigPyramid=null;

        if(camels!=null) camels.dispose();
        camels=null;

        if(pre_loaded!=null) pre_loaded.dispose();
        pre_loaded=null;

        if (null!= backgroundMusic){
            if(backgroundMusic.isPlaying())
                backgroundMusic.stop();

            backgroundMusic.dispose();
            backgroundMusic=null;
        }

        if(sand_storm!=null) sand_storm.dispose();
        sand_storm=null;

        // The detector is cancelled and dropped, so a new one must be installed by reset() before
        // touches are handled again.
        if(gesture_detector!=null) gesture_detector.cancel();
        gesture_detector=null;

        mlistener=null;

        if(caravan!=null) caravan.dispose();
        caravan=null;

        // dispose() unloads every asset loaded through the manager, including textures used by the
        // stages, and stops its loader thread. It runs after they are disposed. Exceptions here are
        // ignored.
        try{
            if(null!=manager) manager.dispose();
            manager=null;
        } catch (Exception e){}
    }

    /**
     * Stage identifiers that tell touch_performer which stage gets the hit test.
     */
    private class state_machine{
        public static final int PYRAMIDS=0;
        public static final int BIG_PYRAMID=1;
        public static final int CAMELS=2;
    }

    /**
     * Draws up to four camels walking toward larger x along a fixed track with one position per
     * world x unit. The track is computed once in the constructor; pre_calc() moves every camel
     * one step and adds followers, and draw() draws them.
     */
    private class Caravan {
        private Array<Camel> camels=new Array<Camel>();
        private Array<Position> track=new Array<Position>();
        private float tail;
        /**
         * base_y is a quarter of the world height, and the wave amplitude is 15% of base_y.
         */
        private float big_amplitude, base_line_factor=0.25f,base_y;
        /**
         * Cleared for good once four camels exist or any camel wraps back to the track start,
         * which stops new camels from being added.
         */
        private boolean create=true;

        /**
         * These images come from ComObject.mipmapN rather than the asset manager, so
         * Caravan.dispose() frees their textures itself.
         */
        TextureRectangle leader_1=ComObject.mipmapN(egypt_dir+"caravan/camel_walking.png");
        TextureRectangle leader_2=ComObject.mipmapN(egypt_dir+"caravan/camel_walking1.png");
        TextureRectangle usual_1=ComObject.mipmapN(egypt_dir+"caravan/camel_alone.png");
        TextureRectangle usual_2=ComObject.mipmapN(egypt_dir+"caravan/camel_alone1.png");
        TextureRectangle long_rope=ComObject.mipmapN(egypt_dir+"caravan/rope_long.png");
        TextureRectangle short_rope=ComObject.mipmapN(egypt_dir+"caravan/rope_short.png");

        private Texture texture_leader_1=leader_1.texture;
        private Texture texture_leader_2=leader_2.texture;
        private Texture texture_usual_1=usual_1.texture;
        private Texture texture_usual_2=usual_2.texture;

        private Texture rope_long=long_rope.texture, rope_short=short_rope.texture;

        /**
         * The follower image gives the camel size, which also sets the rope offsets in rope.
         */
        private float camel_width=usual_1.rect.width,camel_height=usual_1.rect.height;

        public void dispose(){
            camels.clear();
            camels=null;

            track.clear();
            track=null;

            if(texture_leader_1!=null) texture_leader_1.dispose();
            if(texture_leader_2!=null) texture_leader_2.dispose();
            if(texture_usual_1!=null) texture_usual_1.dispose();
            if(texture_usual_2!=null) texture_usual_2.dispose();
            if(rope_long!=null) rope_long.dispose();
            if(rope_short!=null) rope_short.dispose();

            texture_leader_1=null;
            texture_leader_2=null;
            texture_usual_1=null;
            texture_usual_2=null;
            rope_long=null;
            rope_short=null;

        }

        /**
         * One track point holding a position, a tilt and two rope anchors. The argument a is the
         * rise from the previous point over one x unit, so atan(a) is the slope angle, kept in
         * degrees for Sprite rotation. Each anchor lies stick_radius from (x, y) in the direction
         * a + stick_angle.
         */
        private class Position{
            public Vector2 l_r=new Vector2();
            public Vector2 s_r=new Vector2();
            private float x,y,angle;
            public Position(float x,float y,double a,rope l,rope s){
                this.angle=(float)Math.toDegrees(Math.atan(a));
                this.x=x;
                this.y=y;
                float beta=(float)a + l.stick_angle;
                l_r.x=this.x + l.stick_radius*(float)Math.cos(beta);
                l_r.y=this.y + l.stick_radius*(float)Math.sin(beta);
                beta=(float)a + s.stick_angle;
                s_r.x=this.x + s.stick_radius*(float)Math.cos(beta);
                s_r.y=this.y + s.stick_radius*(float)Math.sin(beta);
            }
        }

        /**
         * Polar offset from a camel's origin to where a rope sprite is placed. The offset is a
         * fixed fraction of the camel width across and a fixed fraction of its height, less that
         * rope image's height, up, stored as a radius and an angle so that Position can turn it
         * with the slope.
         */
        private class rope{
            public float stick_radius,stick_angle;
            public rope(boolean is_long){
                float rope_a= Caravan.this.camel_width*0.83752096f, rope_b=Caravan.this.camel_height*0.7381404f;
                if(is_long) rope_b-=Caravan.this.long_rope.rect.height;
                else rope_b-=Caravan.this.short_rope.rect.height;
                stick_radius=(float)Math.sqrt(rope_a*rope_a + rope_b*rope_b);
                stick_angle=(float)Math.atan(rope_b/rope_a);
            }
        }

        public Caravan() {
            tail=160.0f;
            big_amplitude=(base_y=base_line_factor*Egypt.this.world.world_height)*0.15f;
            // da spreads one full sine period over the whole track, so the path rises and falls
            // once. Example: with a world width of 1920 the loop makes 2080 points, from x = -160
            // to 1919, and da = 2π/2080.
            float da=(float)Math.PI*2/(Egypt.this.world.world_width + tail);
            rope l=new rope(true),s=new rope(false);
            float y_last;
            for (int x= -(int) tail, i=0; x<(int)Egypt.this.world.world_width; ++x,++i) {
                y_last=base_y + (float)Math.sin(da*i)*big_amplitude;
                // The first point gets slope 0; each later point uses its y difference from the
                // previous point, which is the slope because x steps by 1.
                track.add(new Position(x,y_last,(i > 0 ? (y_last - track.get(track.size-1).y) : 0),l,s));
            }
        }

        /**
         * The first call only places the leader at the track start. Later calls move every camel
         * one step. A new follower is inserted at index 0, at the track start, once the newest
         * camel has passed index 160 when it is the leader alone, or index 100 otherwise. Example:
         * the leader reaches index 161 and a follower appears; when that follower reaches 101, the
         * next one appears, up to four camels.
         */
        public void pre_calc(){
            if(camels.size==0){
                camels.add(new Camel(texture_leader_1,texture_leader_2,track.get(0)));
            } else {
                // Any camel wrapping back to index 0 ends the adding of camels.
                for (int i=0; i<camels.size; ++i) if(camels.get(i).move()) create=false;
                if (create) {
                    if (camels.get(0).curr_index>(camels.size==1 ? 160:100)) {
                        camels.insert(0,new Camel(texture_usual_1,texture_usual_2,track.get(0)));
                    }
                    if(camels.size >= 4) create=false;
                }
            }
        }

        public void draw(){
            for (int i=0; i<camels.size; ++i) camels.get(i).draw();
        }

        /**
         * One walking camel with two alternating frames and, for followers only, a rope sprite.
         */
        private class Camel{

            private Sprite sprites[]=new Sprite[2];
            private Sprite povodok;
            public int index=0;
            private float width,height;
            /**
             * Frame-switch timer with a random period from 200 to 299, which differs from camel to
             * camel.
             */
            private SimpleTimer s_t=new SimpleTimer(rand.nextInt(100)+200);
            private int curr_index;
            private boolean long_povodok;

            Camel(Texture t1,Texture t2,Position pos){
                // The texture decides the kind of camel: the follower texture gives a follower
                // with a rope, and any other texture gives a leader without one.
                if (t1.equals(texture_usual_1)) {
                    sprites[0] = new Sprite(new TextureRegion(t1, 0, 0, (int) usual_1.rect.width, (int) usual_1.rect.height));
                    sprites[1] = new Sprite(new TextureRegion(t2, 0, 0, (int) usual_2.rect.width, (int) usual_2.rect.height));
                } else {
                    sprites[0] = new Sprite(new TextureRegion(t1, 0, 0, (int) leader_1.rect.width, (int) leader_1.rect.height));
                    sprites[1] = new Sprite(new TextureRegion(t2, 0, 0, (int) leader_2.rect.width, (int) leader_2.rect.height));
                }

                // The origin is at the corner, so rotation pivots on the point that the track
                // position and rope anchors are measured from.
                sprites[0].setOrigin(0,0);
                sprites[1].setOrigin(0,0);
                if(t1.equals(texture_usual_1)){
                    // camels is the caravan's list, and its size here is the count before this
                    // camel is inserted. The first follower (size 1) gets the long rope to the
                    // leader, and later followers get the short rope.
                    if(camels.size>1) {
                        povodok=new Sprite(new TextureRegion(rope_short, 0, 0, (int)short_rope.rect.width, (int)short_rope.rect.height));
                        long_povodok=false;
                    } else {
                        povodok=new Sprite(new TextureRegion(rope_long, 0, 0, (int)long_rope.rect.width, (int)long_rope.rect.height));
                        long_povodok=true;
                    }
                    povodok.setOrigin(0,0);
                }
                this.width=sprites[0].getWidth();
                this.height=sprites[0].getHeight();

                setPosition(pos);
                curr_index=0;
            }

            /**
             * Moves to the next track point, wrapping to 0 at the end, and flips the walking frame
             * when s_t ticks; returns true on the wrap.
             */
            public boolean move(){
                if(++curr_index>=track.size) curr_index=0;
                setPosition(track.get(curr_index));
                if(s_t.ticked()){
                    index^=1;
                    s_t.reset();
                }
                return curr_index==0;
            }

            public void setPosition(Position pos){
                sprites[0].setPosition(pos.x,pos.y);
                sprites[1].setPosition(pos.x,pos.y);
                sprites[0].setRotation(pos.angle);
                sprites[1].setRotation(pos.angle);
                if(povodok!=null){
                    if(long_povodok) povodok.setPosition(pos.l_r.x,pos.l_r.y);
                    else povodok.setPosition(pos.s_r.x,pos.s_r.y);
                    povodok.setRotation(pos.angle);
                }
            }

            public void draw(){
                sprites[index].draw(Egypt.this.batch);
                if(povodok!=null) povodok.draw(Egypt.this.batch);
            }

            public void reset(){
                sprites[0].setPosition(-width-20,base_y);
                sprites[1].setPosition(-width-20,base_y);
            }
        }

    }
}
