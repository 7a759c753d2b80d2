/*
 * A level in which a doll first flies in and lands inside a chest, and then a shuffled queue of
 * items drops in one at a time at the top centre for the player to drag onto the chest or the
 * samovar. init builds the queue, and each item's target is its pair_key (CHEST or SAMOVAR).
 * pre_calc runs once per frame and steps the state machine: VOID, DOCKING_DOLL, ACTIVATE_THING,
 * DRAGGING, DOCKING, then back to ACTIVATE_THING or on to FINISH and START_TRANSITION. touched and
 * reset_catched feed pointer input into DRAGGING, and departure switches to DOCKING on a correct
 * drop. draw layers everything according to the same state, and a Finger hint is shown when
 * peer_timer fires.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.BaseObject;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.Error_Handler;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Shares state, current_number, active_obj and touched_dragable between the per-frame update, the
 * drawing and the touch handlers.
 */
public class SamovarSunduk extends Teremok{
    /**
     * Drop targets that departure tests for overlap; init adds the chest and the samovar.
     */
    private Array<BaseObject> base_objects = new Array<>();
    /**
     * Items in play order; current_number indexes into it, and the order is fixed once init has
     * shuffled it.
     */
    private Array<dragable> dragged_objects = new Array<>();
    private Vector2 left_point;

    /**
     * Extra drop zone for the samovar: samovar.overlapped also accepts any rectangle that overlaps
     * this one.
     */
    private Rectangle add_samovar_rect = new Rectangle(27, 120,700,164);
    /**
     * Left empty here and sized by the chest constructor into a thin strip along the chest's left
     * side.
     */
    private Rectangle add_sunduk_rect = new Rectangle();


    /**
     * Back-to-front draw order inside the chest, with the doll between the balalaika and the
     * valenki.
     */
    private Array<DraggedObject> draw_conseq_sunduk = new Array<>();
    /**
     * Back-to-front draw order around the samovar: kotel and sushki are drawn behind smv, caviar
     * and cup in front of it.
     */
    private Array<DraggedObject> draw_conseq_samovar = new Array<>();

    /**
     * 500 ms delay before the doll launches; it is set to null once it fires, so the launch
     * happens only once.
     */
    private SimpleTimer start_timer;

    private samovar smv;
    /**
     * Steam of the kettle item, assigned by dragable.create and advanced every frame by pre_calc.
     */
    private SmokingAnimation steam_ptr;
    /**
     * Created only after the last item docks; when it fires, the level moves to START_TRANSITION.
     */
    private SimpleTimer finish_timer;
    private chest sunduk;
    private matreshka mtr;
    private dragable active_obj;
    private Sound new_object;
    private int current_number = 0;
    private int state = state_machine.VOID;
    public boolean active = false;
    /**
     * 4000 ms idle timer for the hint; touches and a running finger reset it.
     */
    private SimpleTimer peer_timer;
    private Finger finger;
    private float world_width = 1920, world_height = 1200;
    public boolean dragging = false;

    private Texture cavier_shadow, kotelok_shadow, sushki_shadow, sunduk_shadow, cup_shadow;

    /**
     * Spawn point for new items: each one is centred on x = 971 with its top edge at y = 1150.
     */
    private Vector2 center_xy = new Vector2(971, 1150);
    private Sound doll_fly;
    private Error_Handler eh;


    public SamovarSunduk(SpriteBatch bch, Sound correct_st, Sound wrong_st, Snow snow, TransitWindow transit,
                         Vector2 lp, Error_Handler eh){
        // init runs after left_point is set, because the matreshka built there starts its flight
        // from left_point.
        super(bch, correct_st, wrong_st, snow, transit);
        doll_fly = Gdx.audio.newSound(Gdx.files.internal("italy/sounds/Cake.mp3"));
        this.eh = eh;
        left_point = new Vector2(lp);
        init();
    }

    /**
     * True during the 2-second FINISH window, before finish_timer fires.
     */
    public boolean time_to_screenShot(){
        return state == state_machine.FINISH;
    }

    /**
     * True once finish_timer has fired, and from then on pre_calc does nothing but advance the
     * steam.
     */
    public boolean finished(){
        return state == state_machine.START_TRANSITION;
    }

    /**
     * The order of steps matters: sunduk must exist before the matreshka, whose flight path reads
     * sunduk.rect, and the queue must be complete before setDestinations and findByName search it.
     */
    void init(){
        start_timer = new SimpleTimer(500);
        sunduk = new chest(1160, 136);
        smv = new samovar(39, 220);
        base_objects.add(sunduk);
        base_objects.add(smv);

        mtr = new matreshka(left_point);

        Array<dragable> array_food = new Array<>();
        // Every file in the chest directory becomes a CHEST item; the samovar directory below
        // gives SAMOVAR items.
        Array<String> part = get_list("russia/sunduk_samovar/sunduk/");
        Iterator<String> it = part.iterator();
        while (it.hasNext()){
            String current = it.next();
            array_food.add(new dragable(type.CHEST, current));
        }
        part.clear();

        part = get_list("russia/sunduk_samovar/samovar/");
        it = part.iterator();
        while (it.hasNext()){
            String current = it.next();
            array_food.add(new dragable(type.SAMOVAR, current));
        }


        // Shuffles by repeatedly taking a random remaining item. A SUSHKI pick is skipped and
        // redrawn while no CUP has been queued yet, so the cup always comes before the sushki. For
        // example, with sushki, cup and horse left and index 0 drawn, nothing moves and the loop
        // draws again.
        Random rnd = new Random();
        while (array_food.size > 0) {
            int index = rnd.nextInt(array_food.size);
            dragable obj =  array_food.get(index);
            // sushki may only come after the cup has been queued
            if (obj.pair_key == type.SAMOVAR && obj.food_id == samovar_object.SUSHKI && !containsCup() )
                continue;
            dragged_objects.add(array_food.get(index));
            array_food.removeIndex(index);
        }

        // Destinations are set by matching substrings of the item paths, so they do not depend on
        // the shuffled order.
        setDestinations();


        // The names are substrings of the paths, and findByName returns the first queued item
        // whose path contains one.
        draw_conseq_sunduk.add(findByName("horse"));
        draw_conseq_sunduk.add(findByName("harmon"));
        draw_conseq_sunduk.add(findByName("balal"));
        draw_conseq_sunduk.add(mtr);
        draw_conseq_sunduk.add(findByName("valen"));

        draw_conseq_samovar.add(findByName("kotel"));
        draw_conseq_samovar.add(findByName("such"));
        draw_conseq_samovar.add(smv);
        draw_conseq_samovar.add(findByName("cavi"));
        draw_conseq_samovar.add(findByName("cup"));

        new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
        // The Finger hint works in the same 1920 x 1200 world as the level.
        finger = new Finger(batch,new World(world_width, world_height));

        cup_shadow = new Texture("russia/sunduk_samovar/shadows/samovar_shadow.png");
        cavier_shadow = new Texture("russia/sunduk_samovar/shadows/samovar_shadow.png");
        kotelok_shadow = new Texture("russia/sunduk_samovar/shadows/kotelok_shadow.png");
        sushki_shadow = new Texture("russia/sunduk_samovar/shadows/suchki_shadow.png");
        sunduk_shadow = new Texture("russia/sunduk_samovar/shadows/sunduk_shadow.png");

        // Linear filtering smooths the shadows when they are drawn at non-integer positions.
        cup_shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        cavier_shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        kotelok_shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        sushki_shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        sunduk_shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    /**
     * Scans only the items already queued, not the pool that is still to be shuffled.
     */
    private boolean containsCup(){ // find, if cup is available
        Iterator<dragable> it = dragged_objects.iterator();
        while (it.hasNext()){
            dragable obj = it.next();
            if (obj.food_id == samovar_object.CUP)
                return true;
        }
        return false;
    }

    /**
     * Gives each item its docking corner in world coordinates. The first matching substring wins,
     * and an item that matches none keeps its dest_point unchanged. dragable.create later shifts
     * these points to allow for scaling.
     */
    private void setDestinations(){
        Iterator<dragable> it = dragged_objects.iterator();
        while (it.hasNext()){
            dragable current = it.next();
            if (current.path.indexOf("caviar") != -1){
                current.dest_point.x = 413;
                current.dest_point.y = 50;
                continue;
            }
            if (current.path.indexOf("kotel") != -1){
                current.dest_point.x = 370;
                current.dest_point.y = 150;
                continue;
            }
            if (current.path.indexOf("cup") != -1){
                current.dest_point.x = -20;
                current.dest_point.y = 60;
                continue;
            }
            if (current.path.indexOf("spoons") != -1){
                current.dest_point.x = 403;
                current.dest_point.y = 285;
                continue;
            }
            if (current.path.indexOf("suchki") != -1){
                current.dest_point.x = 20;
                current.dest_point.y = 100;
                continue;
            }
            if (current.path.indexOf("balala") != -1){
                current.dest_point.x = 1230;
                current.dest_point.y = 200;
                continue;
            }
            if (current.path.indexOf("harmon") != -1){
                current.dest_point.x = 1160;
                current.dest_point.y = 300;
                continue;
            }
            if (current.path.indexOf("horse") != -1){
                current.dest_point.x = 1320;
                current.dest_point.y = 225;
                continue;
            }
            if (current.path.indexOf("valenki") != -1){
                current.dest_point.x = 1370;
                current.dest_point.y = 130;
                continue;
            }
        }
    }

    /**
     * Linear search by substring; returns null when no path contains name.
     */
    private dragable findByName(String name){
        Iterator<dragable> it = dragged_objects.iterator();
        while (it.hasNext()){
            dragable current = it.next();
            if (current.path.indexOf(name) != -1)
                return current;
        }
        return null;
    }

   /**
    * Lists the entries of an internal asset directory as path strings, in the order
    * FileHandle.list returns them.
    */
   private Array<String> get_list(String path){
        Array<String> ret = new Array<String>();
        FileHandle dirHandle = Gdx.files.internal(path);
        for (FileHandle entry: dirHandle.list()) {
            ret.add(entry.toString());
        }
        return ret;
    }

    /**
     * Per-frame update. The hint check comes first, so a due hint can start in the same frame the
     * state changes.
     */
    @Override
    public void pre_calc(){
        super.pre_calc();
        // Once the hint timer fires and the finger is free, the finger moves from the centre of
        // the active item's overlap rectangle to the centre of its destination. For example, an
        // overlap rect of (100, 200, 50, 40) gives a source of (125, 220).
        if (peer_timer != null && state != state_machine.START_TRANSITION)
            if (peer_timer.ticked()) {
                if (finger.available) {
                    Rectangle overlap_rect = active_obj.overlap_rect;
                    Rectangle dest_rect = new Rectangle(active_obj.dest_point.x, active_obj.dest_point.y, active_obj.rect.width, active_obj.rect.height);

                    Vector2 source = new Vector2(overlap_rect.x + overlap_rect.width / 2, overlap_rect.y + overlap_rect.height / 2);
                    Vector2 dest = new Vector2(dest_rect.x + dest_rect.width / 2, dest_rect.y + dest_rect.height / 2);
                    finger.start(source, dest, 50);
                }
            }

        // The steam keeps animating in every state, including after the transition has started.
        if (steam_ptr != null){
            steam_ptr.pre_calc();
        }

        if (state == state_machine.START_TRANSITION)
            return;

        if (start_timer != null){
            // Launches the doll and hides its shadow so that the shadow does not trail it along
            // the flight.
            if (start_timer.ticked()) {
                state = state_machine.DOCKING_DOLL;
                mtr.draw_shadow = false;
                mtr.start_rolling();
                start_timer = null;
                doll_fly.play();
            }
        }


        // The return skips the state steps below for the frame in which the transition starts.
        if (finish_timer != null)
            if (finish_timer.ticked()) {
                state = state_machine.START_TRANSITION;
                finish_timer = null;
                return;
            }


        if (state == state_machine.DOCKING_DOLL) {
            // rolling_bezier returns false once the doll's path is finished, and then the first
            // item is activated.
            if (!mtr.rolling_bezier()) {
                state = state_machine.ACTIVATE_THING;
            }
        } else {
            // ACTIVATE_THING lasts a single frame. It creates a fresh hint timer, builds the next
            // queued item at the spawn point and hands control to DRAGGING.
            if (state == state_machine.ACTIVATE_THING) {
                peer_timer = new SimpleTimer(4000);
                active_obj = dragged_objects.get(current_number);
                active_obj.create();
                state = state_machine.DRAGGING;
                new_object.play();
            } else {
                if (state == state_machine.DOCKING) {
                    // When the docking roll ends, the steam is moved to the item's final rect,
                    // offset by (-20, -40). The state then advances to the next item or to FINISH,
                    // and departure is set so that the item's shadow starts to be drawn.
                    if (!active_obj.rolling_bezier()) {
                        if (active_obj.steam != null){
                            active_obj.steam.updateXY(active_obj.rect);
                            active_obj.steam.shiftXY(-20, -40);
                        }
                        current_number += 1;
                        if (current_number < dragged_objects.size) {
                            state = state_machine.ACTIVATE_THING;
                        } else {
                            finish_timer = new SimpleTimer(2000);
                            state = state_machine.FINISH;
                        }
                        active_obj.departure = true;
                    } else{
                        // While the item is still rolling, the steam follows its rect every frame.
                        if (active_obj.steam != null)
                            active_obj.steam.updateXY(active_obj.rect);
                    }
                }
            }
        }
    }
    @Override
    public void draw() {
        super.draw();
        switch (state) {
            case state_machine.VOID: {
                // Before launch the doll is drawn first, so both chest parts cover it.
                mtr.draw(batch);
                sunduk.draw_top();
                sunduk.draw_bottom();
                break;
            }
            // In flight the doll is drawn between the lid and the body, so it appears to drop into
            // the chest.
            case state_machine.DOCKING_DOLL: {
                sunduk.draw_top();
                mtr.draw(batch);
                sunduk.draw_bottom();
                break;
            }
            // Items not yet created have a null texture and are skipped. The caught item is left
            // out of the layered lists and drawn last through active_obj, so it stays on top while
            // dragged.
            case state_machine.DRAGGING:{
                sunduk.draw_top();
                Iterator<DraggedObject> it = draw_conseq_sunduk.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    if (current.texture != null)
                        if (!current.catched) {
                            current.draw(batch);
                        }
                }
                sunduk.draw_bottom();
                it = draw_conseq_samovar.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    if (current.texture != null)
                        if (!current.catched) {
                            // The samovar uses its own draw() so that its shadow is drawn as well.
                            if (current.equals(smv))
                                smv.draw();
                            else
                                current.draw(batch);
                        }
                }
                active_obj.draw(batch);
                break;
            }
            case state_machine.FINISH:
            // By now every item has been created, so the texture checks are dropped.
            case state_machine.START_TRANSITION:{
                sunduk.draw_top();
                Iterator<DraggedObject> it = draw_conseq_sunduk.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    current.draw(batch);
                }
                sunduk.draw_bottom();
                it = draw_conseq_samovar.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    if (current.equals(smv))
                        smv.draw();
                    else
                        current.draw(batch);
                }
                break;
            }
            case state_machine.ACTIVATE_THING:
            // The docking item is drawn in its own layer, not on top.
            case state_machine.DOCKING:{
                sunduk.draw_top();
                Iterator<DraggedObject> it = draw_conseq_sunduk.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    if (current.texture != null)
                        current.draw(batch);
                }
                sunduk.draw_bottom();
                it = draw_conseq_samovar.iterator();
                while (it.hasNext()) {
                    DraggedObject current = it.next();
                    if (current.texture != null) {
                        if (current.equals(smv))
                            smv.draw();
                        else
                            current.draw(batch);
                    }
                }
                break;
            }
            default:
        }

        if (finger != null) {
            // The hint timer is reset every frame while the finger animates, so the next hint
            // comes only 4 seconds after this one ends.
            if (finger.running) {
                finger.ticker();
                finger.draw();
                peer_timer.reset();
            }
        }
    }

    /**
     * Drop target for CHEST items, drawn in two halves so that items can appear inside it.
     */
    private class chest extends BaseObject{
        private Texture bottom;
        private Texture top;
        public Vector2 point;
        private float shadow_x, shadow_y;

        public chest(float x, float y ){
            super(type.CHEST);
            point = new Vector2(x, y);
            bottom = new Texture("russia/sunduk_samovar/bottom.png");
            top = new Texture("russia/sunduk_samovar/top.png");

            rect = new Rectangle();
            rect.width = bottom.getWidth();
            rect.height = bottom.getHeight();
            rect.x = x;
            rect.y = y;

            // A strip 10 units wide just left of the chest, at 80% of its height; with the chest
            // at x = 1160 it covers x 1150 to 1160.
            add_sunduk_rect.x = rect.x - 10;
            add_sunduk_rect.y = rect.y;
            add_sunduk_rect.height = rect.height * 0.8f;
            add_sunduk_rect.width = 10;

            overlap_factor = 0.8f;
            setOverlapRect();

            // The shadow sits 5% of the chest's width to the right and 5% of its height below.
            shadow_x = rect.x + rect.width * 0.05f;
            shadow_y = rect.y - rect.height * 0.05f;
        }

        @Override
        public boolean overlapped(BaseObject obj) {
            // Accepts an overlap with the chest itself or with the side strip.
            return super.overlapped(obj) || add_sunduk_rect.overlaps(obj.rect);
        }

        public void draw_bottom(){
            batch.draw(sunduk_shadow, shadow_x, shadow_y);
            batch.draw(bottom, point.x, point.y);
        }

        public void draw_top(){
            // The lid is drawn 224 units above the base point.
            batch.draw(top, point.x - 0, point.y + 224);
        }

        public void dispose(){
            if (top != null)
                top.dispose();
            if (bottom != null)
                bottom.dispose();
            top = null;
            bottom = null;
        }
    }

    /**
     * Drop target for SAMOVAR items; it also appears in draw_conseq_samovar so that items can be
     * layered around it.
     */
    private class samovar extends DraggedObject{
        private Texture shadow;
        private float shadow_x, shadow_y;

        public samovar(float x, float y){
            super(type.SAMOVAR);
            texture = new Texture("russia/sunduk_samovar/samovar.png");

            rect = new Rectangle();
            rect.width = texture.getWidth();
            rect.height = texture.getHeight();
            rect.x = x;
            rect.y = y;
            setOverlapRect();

            shadow = new Texture("russia/sunduk_samovar/shadows/samovar_shadow.png");
            shadow.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            // Centres the shadow horizontally under the samovar, aligned with its bottom edge.
            shadow_x = rect.x + rect.width / 2 - shadow.getWidth() / 2f;
            shadow_y = rect.y;

        }

        @Override
        public boolean overlapped(BaseObject obj) {
            return super.overlapped(obj) || add_samovar_rect.overlaps(obj.rect);
        }

        public void draw(){
            batch.draw(shadow, shadow_x, shadow_y);
            batch.draw(texture, rect.x, rect.y);
        }

        @Override
        public void dispose(){
            if (texture != null)
                texture.dispose();
            texture = null;

            if (shadow != null)
                shadow.dispose();
            shadow = null;
        }
    }



    /**
     * The doll that flies from left_point into the chest, scaling and turning a full 360 degrees
     * over 50 path steps.
     */
    private class matreshka extends DraggedObject{
        /**
         * Fraction of the height of the image loaded into top_pixmap that overlaps the other image
         * when merge joins them.
         */
        private float merge_factor = 0.3003195f;
        private Vector2 point = null;
        public boolean draw_shadow = true;
        private Texture shadow;
        private Sprite shadow_sprite;

        public matreshka(Vector2 from_point){
            super(type.SAMOVAR);
            point = new Vector2(from_point);
            // merge must run before create_bezier_dataset, which reads the merged texture's size.
            merge();
            use_scaling = true;
            use_rotation = true;
            scale_factor = 2.3f;
            end_angle = 360;
            bezier_steps = 50;
            create_bezier_dataset();
            init(point);

            shadow = new Texture("russia/shadow_doll.png");
            shadow_sprite = new Sprite(new TextureRegion(shadow, 0, 0,
                    shadow.getWidth(), shadow.getHeight()));
            shadow_sprite.setOrigin(shadow_sprite.getWidth() / 2.0f, shadow_sprite.getHeight() / 2.0f);

            shadow_sprite.setPosition(168, 168.5f);
        }



        @Override
        public void draw(SpriteBatch bch){
            if (draw_shadow)
                shadow_sprite.draw(bch);
            super.draw(bch);
        }

        /**
         * The end point centres the doll over the chest, 50 units to the right. The y is lowered
         * by half the height that scaling takes off, then raised by 75; with scale_factor 2.3 that
         * is (1 - 1/2.3) / 2, about 0.28 of the texture height. The start and end points are
         * repeated, so the path begins and ends at them.
         */
        private void create_bezier_dataset(){
            float destX = sunduk.rect.x + sunduk.rect.width / 2 - texture.getWidth() / 2f + 50 ;
            float destY = sunduk.rect.y - texture.getHeight() * (1 - 1/scale_factor) / 2 +75;

            Vector2 start_p = new Vector2(point.x, point.y);
            Vector2 end_p = new Vector2(destX,destY);
            Vector2 rise_point_1 = new Vector2(700,500);
            Vector2 rise_point_2 = new Vector2(1200,500);



            data_set = new Vector2[]{start_p,start_p,rise_point_1,rise_point_2, end_p ,end_p};
        }

        /**
         * Joins the two doll images vertically into one texture. Pixmap rows grow downward: with
         * heights 300 and 200 and a factor of 0.3, the overlap is 90 and the total height is 410.
         * top_pixmap is placed at row 110, and bottom_pixmap fills rows 0 to 199 and is drawn
         * second, over the 90 shared rows.
         */
        private void merge(){

            Pixmap bottom_pixmap = new Pixmap(Gdx.files.internal("russia/russian_doll_top.png"));
            Pixmap top_pixmap = new Pixmap(Gdx.files.internal("russia/russian_doll_mask.png"));

            float bottom_height = bottom_pixmap.getHeight();
            float top_height = top_pixmap.getHeight() * merge_factor;
            float total_height = top_pixmap.getHeight() + bottom_height - top_height;
            float total_width = top_pixmap.getWidth();
            Pixmap combinedImage = new Pixmap((int)total_width, (int)(total_height), top_pixmap.getFormat());
            combinedImage.drawPixmap(top_pixmap, 0, (int)(total_height- top_pixmap.getHeight()), 0, 0,
                    (int)total_width, top_pixmap.getHeight());
            combinedImage.drawPixmap(bottom_pixmap, 0, 0, 0, 0, (int)total_width, (int)bottom_height);

            texture = new Texture(combinedImage);

            // The pixmaps are released once the Texture has been uploaded from the combined image.
            bottom_pixmap.dispose();
            top_pixmap.dispose();
            combinedImage.dispose();
        }

        @Override
        public void dispose(){
            if (texture != null)
                texture.dispose();
            texture = null;

            if (shadow != null)
                shadow.dispose();
            shadow = null;
            shadow_sprite = null;
        }


    }

    /**
     * One queued item. create builds its texture and scaling when it becomes active, and it is
     * dragged until departure sends it rolling to dest_point.
     */
    private class dragable extends DraggedObject{
        private Dragging drag;
        private String path;
        /**
         * Stays -1 for chest items and for any samovar item whose path matches none of the names;
         * draw uses it to pick a shadow.
         */
        public int food_id = -1;
        public SmokingAnimation steam;

        public dragable(int key_type, String src_path){
            super(key_type);
            path = src_path;
            if (pair_key == type.CHEST)
                overlap_factor = 0.8f;

            if (key_type == type.SAMOVAR){
                if (path.contains("caviar"))
                    food_id = samovar_object.CAVIAR;
                else if (path.contains("cup"))
                    food_id = samovar_object.CUP;
                else if (path.contains("kotelok"))
                    food_id = samovar_object.KOTELOK;
                else if (path.contains("suchki"))
                    food_id = samovar_object.SUSHKI;
            }
        }

        /**
         * The Dragging helper is created on the first touch, anchored at init_point, and is kept
         * for later touches.
         */
        public void implement_touch(boolean first_time, Vector3 touch_coord){
            if (drag == null) {
                drag = new Dragging(rect, init_point.x, init_point.y);
            }
            drag.touch_result(first_time, touch_coord);
        }

        /**
         * Builds the texture at scale k, 0.7 for samovar items and 0.84 for chest items, and
         * places it at the spawn point. The docking scale_factor is k times a multiplier: 1.2 for
         * chest items, 1.8 for samovar items, 1.3 for kotel, 1.7 for valen. shriking_coef matches
         * the multiplier, and the later checks override the earlier ones.
         */
        public void create(){
            float k = 0.7f;
            if (pair_key != type.SAMOVAR)
                k = 0.84f;
            texture = ComObject.stretch(path, k);
            rect.width = texture.getWidth();
            rect.height = texture.getHeight();
            rect.x = center_xy.x - rect.width / 2;
            rect.y = center_xy.y - rect.height;


            use_scaling = true;
            use_rotation = false;
            scale_factor = k * 1.2f;
            float shriking_coef = 1.2f;
            if (pair_key == type.SAMOVAR){
                    scale_factor = k * 1.8f;
                shriking_coef = 1.8f;
            }

            if (path.indexOf("kotel") != -1) {
                scale_factor = k * 1.3f;
                // Only the kettle gets steam, and steam_ptr lets pre_calc advance it every frame.
                steam = new SmokingAnimation(batch, rect);
                steam_ptr = steam;
                shriking_coef = 1.3f;
            }

            if (path.indexOf("valen") != -1) {
                scale_factor = k * 1.7f;
                shriking_coef = 1.7f;
            }

            bezier_steps = 20;

            init();

            // Moves dest_point by half the difference between the size lost to shriking_coef at
            // full scale and the size lost to scale_factor. For example, a chest item 84 wide with
            // k = 0.84: the first part is 100 × (1 - 1/1.2) ≈ 16.67, the second is 84 × (1 -
            // 1/1.008) ≈ 0.67, so dx ≈ 16 and x moves by 8.
            float origin_width = texture.getWidth();
            float origin_height = texture.getHeight();
            float dp = (1f - 1/shriking_coef );
            float shrink_width_front = origin_width / k * dp;
            float shrink_height_front = origin_height / k * dp;
            float backward_scale = (1f - 1/scale_factor) ;
            float shrink_width_backward = origin_width * backward_scale;
            float shrink_height_backward = origin_height * backward_scale;
            float dx = shrink_width_front - shrink_width_backward;
            float dy = shrink_height_front - shrink_height_backward;
            dest_point.x += dx / 2;
            dest_point.y += dy / 2;
        }

        @Override
        public void dispose(){
            super.dispose();
            if (steam != null)
                steam.dispose();
            steam = null;
        }

        @Override
        public void draw(SpriteBatch bch) {
            if (food_id != -1) {
                if (departure) {
                    if (food_id == samovar_object.CAVIAR)
                        bch.draw(cavier_shadow, rect.x + rect.width * 0.3f, rect.y + rect.height * 0.22f);
                    else
                    if (food_id == samovar_object.CUP)
                        bch.draw(cup_shadow, rect.x + rect.width * 0.12f, rect.y - rect.height * 0.005f);
                    else
                    if (food_id == samovar_object.KOTELOK)
                        bch.draw(kotelok_shadow, rect.x + rect.width * 0.1f, rect.y - rect.height * 0.05f);
                    else
                    if (food_id == samovar_object.SUSHKI)
                        bch.draw(sushki_shadow, rect.x + rect.width * 0.35f, rect.y + rect.height * 0.025f);
                }
            }


            super.draw(bch);
            if (steam != null)
                steam.draw();
        }
    }


    /**
     * Pair keys: an item docks only on a target with the same key.
     */
    private class type{
        public static final int SAMOVAR = 0;
        public static final int CHEST = 1;
    }

    /**
     * FINISH and START_TRANSITION are the values the public methods time_to_screenShot and
     * finished test.
     */
    private class state_machine{
        public static final int VOID = 0;
        public static final int DOCKING_DOLL = 1;
        public static final int ACTIVATE_THING = 2;
        public static final int DRAGGING = 3;
        public static final int DOCKING = 4;
        public static final int FINISH = 100;
        public static final int START_TRANSITION =200;

    };

    private class samovar_object{
        public static final int KOTELOK = 0;
        public static final int SUSHKI = 1;
        public static final int CAVIAR = 2;
        public static final int CUP = 3;
    };


    /**
     * The item held across successive touch events until reset_catched clears it.
     */
    private dragable touched_dragable = null;

    /**
     * Releases the hold. An item that is still caught, and so not docked, goes back to its start,
     * and its steam is moved to active_obj's rect.
     */
    public void reset_catched(){
        flag_pick = false;
        dragging = false;
        if ( touched_dragable != null) {
            if (touched_dragable.catched) {
                touched_dragable.catched = false;
                touched_dragable.go_back();
                if (touched_dragable.steam != null)
                    touched_dragable.steam.updateXY(active_obj.rect);
            }
            touched_dragable = null;
        }
    }

    /**
     * Handles a touch only in DRAGGING. With nothing held, it grabs the first touchable item under
     * the point. The pick sound plays once per grab, the hint is stopped and its timer reset, and
     * the item is moved. The return is the item's rect, or null when nothing is held or the held
     * item has already docked.
     */
    public Rectangle touched(Vector3 touch_coord){
        dragging = false;
        if (state != state_machine.DRAGGING)
            return null;

        if (touched_dragable != null) {
            if (!touched_dragable.touchable) {
                return null;
            }
        }

        boolean first_time = false;
        if ( touched_dragable == null)
            for (dragable obj: dragged_objects)
                if ((obj.touchable)&&
                        (obj.rect.contains(touch_coord.x, touch_coord.y))) {
                    obj.catched = true;
                    touched_dragable = obj;
                    first_time = true;
                    break;
                }

        if ( touched_dragable != null) {
            if (!flag_pick) {
                pick_object.play();
                flag_pick = true;
            }
            if (finger != null)
                if (finger.running)
                    finger.stop();
            if (peer_timer != null)
                peer_timer.reset();

            touched_dragable.implement_touch(first_time, touch_coord);
            touched_dragable.update_overlap_rect();
            dragging = true;
            if (touched_dragable.steam != null){
                touched_dragable.steam.updateXY(touched_dragable.rect);
            }

            // On a correct drop the item starts docking and stops responding, because departure
            // cleared touchable.
            if (departure(touched_dragable)) {
                dragging = false;
                touched_dragable.go_dest();
                correctSound.play();
            }
            return touched_dragable.rect;
        }
        return null;
    }

    /**
     * Checks each target. A matching pair_key locks the item, sets DOCKING and starts its roll. A
     * mismatch plays the wrong sound when the target's start_wrong_sound allows it. When no target
     * is hit wrongly, every target's timer is reset. A matching target later in the list still
     * wins after an earlier mismatch.
     */
    private boolean departure(dragable dr_object){
        boolean wrong = false;

        Iterator<BaseObject> bas_it = base_objects.iterator();
        while (bas_it.hasNext()){
            BaseObject current = bas_it.next();
            if (current.overlapped(dr_object)) {
                if (current.pair_key == dr_object.pair_key) {
                    dr_object.touchable = false;
                    dr_object.catched = false;
                    state = state_machine.DOCKING;
                    dr_object.start_rolling(createBezierDataSet(dr_object));
                    return true;
                }else {
                    if (current.start_wrong_sound())
                        wrongSound.play();
                    wrong = true;
                }
            }
        }

        if (!wrong) {
            bas_it = base_objects.iterator();
            while (bas_it.hasNext()){
                BaseObject current = bas_it.next();
                current.reset_timer();
            }

        }

        return false;
    }

    /**
     * Chest items arc through the fixed point (1361, 975). Samovar items arc through the midpoint
     * raised to 1.1 times the higher y: from (900, 800) to (20, 100) the rise point is (460, 880).
     * The array holds dest_point itself, and the end points are doubled.
     */
    private Vector2[] createBezierDataSet(dragable dr_object){
        Vector2 start_p = new Vector2(dr_object.rect.x, dr_object.rect.y);
        Vector2 dest_point = dr_object.dest_point;
        Vector2 rise_point;
        if (dr_object.pair_key == type.CHEST) {
            rise_point = new Vector2(1361, 975);
        }else{
            rise_point = new Vector2((start_p.x + dest_point.x)/2, Math.max(start_p.y, dest_point.y) *1.1f);
        }
        return new Vector2[]{start_p, start_p, rise_point, dest_point, dest_point};
    }

    /**
     * Releases the textures and sounds owned here and by the items, then nulls the fields, so the
     * level cannot be drawn again afterwards.
     */
    public void dispose() {
        if (mtr != null)
            mtr.dispose();

        if (sunduk != null)
            sunduk.dispose();

        if (smv != null)
            smv.dispose();

        Iterator<dragable> it = dragged_objects.iterator();
        while (it.hasNext()) {
            dragable current = it.next();
            if (current != null)
                current.dispose();
        }
        dragged_objects.clear();

        if (new_object != null)
            new_object.dispose();

        if (finger != null)
            finger.dispose();

        if (doll_fly != null)
            doll_fly.dispose();


        if (cup_shadow != null)
            cup_shadow.dispose();
        if (cavier_shadow != null)
            cavier_shadow.dispose();
        if (kotelok_shadow != null)
            kotelok_shadow.dispose();
        if (sushki_shadow != null)
            sushki_shadow.dispose();
        if (sunduk_shadow != null)
            sunduk_shadow.dispose();

        cup_shadow = null;
        cavier_shadow = null;
        kotelok_shadow = null;
        sushki_shadow = null;
        sunduk_shadow = null;

        mtr = null;
        sunduk = null;
        smv = null;
        dragged_objects = null;
        new_object = null;
        finger = null;
        doll_fly = null;

        // Called last, after everything owned by this level has been released.
        super.disposed();
    }
}
