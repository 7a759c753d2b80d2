/*
 * Runs a pizza-making mini game: a chief keeps a pizza base on the left, two conveyor columns on
 * the right scroll ingredient images downward, and the player taps the ingredient shown in the
 * chief's thought bubble so that a copy of it flies onto the pizza. The host drives it by calling
 * pre_calc every frame, then draw, by forwarding touches to touched and by polling completed;
 * dispose releases everything at the end. Chief.pre_calc is the state machine behind the whole
 * scene. Its first call builds the ingredient manager and the belts. Each pizza then goes through
 * a dip, a toss, a second dip that sends the pizza to the board, one thinking-and-tap round per
 * ingredient, a lift into the oven, and a dough ball that turns into the next base. Pizza_Manager
 * hands out, in matching order, the ingredient names to find and the smashed topping sprites laid
 * on the pizza; after three pizzas a finish timer sets the completed flag.
 */
package garlato.playandlearn.littletraveller.ItalianSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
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

import garlato.playandlearn.littletraveller.miscellaneous.BezierDocking;
import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.FlashElement;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleBase;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Every nested class is an inner class, so it reaches batch, rand, the sounds and the fields
 * pizza, rolling, vegetables, pizza_manager and finger of this instance directly; the order in
 * which those fields get values therefore matters.
 */
public class Pizza {
    private SpriteBatch batch;
    /**
     * The ingredient copy now flying to the pizza, or null. While it is set, touched ignores taps
     * and pre_calc advances it. Vegetable.pre_calc moves it to garbage and clears it when it
     * lands.
     */
    private Vegetable rolling;
    private Vegetables vegetables;
    private Pizza_Manager pizza_manager;
    private Random rand=new Random();
    /**
     * Scene objects released together by the first loop in dispose.
     */
    private Array<SimpleBase> attr_container=new Array<>();
    /**
     * Landed flying copies, kept here and disposed only in dispose.
     */
    private Array<Vegetable> garbage=new Array<>();
    /**
     * Smashed toppings taken off a finished pizza by PizzaObject.reset, held until dispose.
     */
    private Array<SimpleBase> garbage_sb=new Array<>();
    private Attribute glove;
    private Attribute doska;
    private Chief chief;
    /**
     * Created only when the third pizza has gone into the oven; once it ticks, pre_calc sets
     * finished and play stops.
     */
    private SimpleTimer finish_timer;
    private PizzaObject pizza;
    private Stable testo_small;
    private Stable testo_big;
    private Stable bricks;
    private Stable testo;
    private Animation fire_1;
    private Finger finger;
    /**
     * Idle timer for the finger hint. The stages that animate something reset it every frame, and
     * draw resets it while the finger plays, so a hint only starts after a full interval of
     * waiting in the thinking stage.
     */
    private SimpleTimer peer_timer;
    private boolean finished=false;
    private Sound correctSound;
    private Sound wrongSound;
    private Sound pick_object=Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
    private Sound new_object=Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
    private Music kamin=Gdx.audio.newMusic(Gdx.files.internal("italy/sounds/kamin.mp3"));
    /**
     * Lets pick_object sound only on the first correct tap, until reset clears it.
     */
    private boolean flag_pick=false;
    private Sound cake=Gdx.audio.newSound(Gdx.files.internal("italy/sounds/Cake.mp3"));
    protected World world;
    /**
     * Fixed step that Vegetables.pre_calc uses in place of the measured frame time, so belt speeds
     * act as pixels per second at 60 calls a second.
     */
    private float standard_delta=1/60f;
    private Vector2 center_start=new Vector2();

    /**
     * Gate for belt taps: a wrong tap resets it, and the whole tap check needs it to have ticked,
     * so repeated wrong taps give one wrong sound per interval.
     */
    private SimpleTimer wrong_timer=new SimpleTimer(1000);

    /**
     * Builds the fixed scene and starts the looping fireplace sound; the ingredient manager and
     * the belts are created later, on the chief's first pre_calc.
     */
    public Pizza(SpriteBatch batch, Sound correctSound, Sound wrongSound, World world){
        this.batch=batch;
        this.correctSound=correctSound;
        this.wrongSound=wrongSound;
        this.world=world;

        attr_container.add(chief=new Chief());
        attr_container.add(pizza=new PizzaObject("italy/pizza/pizza_down.png",1f));
        // Must come after the PizzaObject is created, because getUpDown reads pizza.up_down(), the
        // 20 px between the pizza's rest and dip heights.
        chief.getUpDown();
        // The last two arguments give the pivot as fractions of the texture size; setPosition then
        // puts that pivot at the given point.
        attr_container.add(doska=new Attribute("italy/pizza/doska.png",1f,0.45637584f,0.8888889f));
        attr_container.add(glove=new Attribute("italy/pizza/glove.png",1f,0.6875f,0.95454544f));
        doska.setPosition(new Vector2(68,710));
        glove.setPosition(new Vector2(131,718));
        // Flips the glove's step so it swings the opposite way to the board.
        glove.revert_angle_rotation();

        fire_1=new Animation(new String[]{"italy/pizza/fire1.png","italy/pizza/fire2.png"},320,330);

        attr_container.add(testo_small=new Stable("italy/pizza/testo2.png",1f,273,77));
        attr_container.add(testo_big=new Stable("italy/pizza/testo.png",1f,403,77));
        attr_container.add(bricks=new Stable("italy/pizza/bricks.png",1,143,294));
        // The small dough is used after the first pizza; Chief later switches testo to testo_big
        // and then to null.
        testo=testo_small;

        kamin.setVolume(0.25f);
        kamin.setLooping(true);
        kamin.play();

        finger=new Finger(this.batch, world);
        peer_timer=new SimpleTimer(8000);
    }

    /**
     * Order matters: createObjects reads each pool's full ordered list before the Vegetables
     * constructor takes the first product with getNextProduct, and Vegetables needs pizza_manager
     * to exist already.
     */
    private void main_init(){
        pizza_manager=new Pizza_Manager();
        pizza_manager.createObjects();
        vegetables=new Vegetables();
        vegetables.start();
    }

    public boolean completed(){
        return finished;
    }

    /**
     * Per-frame update. It may first start the finger hint, then scrolls the belts, then advances
     * board, glove, pizza, chief and the flying copy, unless the game has finished or the finish
     * timer fires on this call.
     */
    protected void pre_calc(){
        // ready_to_catch is true only in the thinking stage, which comes after main_init, so
        // vegetables is set by the time it is read here.
        if(finger.available && peer_timer!=null && chief.ready_to_catch() && peer_timer.ticked()){
            Vegetable to_touch=vegetables.active;
            if(to_touch==null){
            }else{
                // The hint appears only while the active ingredient crosses finger_area, the
                // middle band of the screen, and it starts from that ingredient's center.
                if(to_touch.rect.overlaps(vegetables.finger_area)){
                    center_start.x=to_touch.rect.x+to_touch.rect.width/2;
                    center_start.y=to_touch.rect.y+to_touch.rect.height/2;
                    finger.start(center_start);
                    peer_timer.reset();
                }
            }
        }

        // The belts keep scrolling even after the game has finished.
        if(vegetables!=null) vegetables.pre_calc();

        if(finished){
            return;
        }

        // While the finish timer runs, Chief.pre_calc returns at once, but the other objects still
        // animate until it ticks.
        if(finish_timer!=null && finish_timer.ticked()){
            finished=true;
            finish_timer=null;
            return;
        }
        doska.pre_calc();
        glove.pre_calc();
        if(pizza!=null) pizza.pre_calc();
        chief.pre_calc();
        if(rolling!=null) rolling.pre_calc();
    }

    /**
     * Draws back to front: belts, fire, bricks, glove, board, chief, dough balls, pizza, the
     * flying copy, and the hint finger on top.
     */
    protected void draw(){
        if(vegetables!=null) vegetables.draw();
        fire_1.draw();
        bricks.draw();
        glove.draw();
        doska.draw();
        chief.draw();
        if(testo_small!=null) testo_small.draw();
        if(testo_big!=null) testo_big.draw();
        if(pizza!=null) pizza.draw();
        if(rolling!=null) rolling.draw();
        // Resetting peer_timer on every frame the finger plays makes the next hint wait a full
        // interval after this one ends.
        if(finger!=null && finger.running){
            finger.draw();
            peer_timer.reset();
        }
    }

    /**
     * Releases textures, sounds and helpers, stopping the fireplace loop before disposing it, and
     * nulls the fields, so the instance is not used again after this call.
     */
    protected void dispose(){
        for(SimpleBase base:attr_container) if(base!=null) base.dispose();
        attr_container.clear();
        if(fire_1!=null) fire_1.dispose();
        if(vegetables!=null) vegetables.dispose();
        if(pizza_manager!=null) pizza_manager.dispose();
        if(new_object!=null) new_object.dispose();
        if(pick_object!=null) pick_object.dispose();
        if(kamin!=null){
            if(kamin.isPlaying()) kamin.stop();
            kamin.dispose();
        }
        if(finger!=null) finger.dispose();
        for(Vegetable vegetable:garbage) if(vegetable!=null) vegetable.dispose();
        garbage.clear();
        for(SimpleBase base:garbage_sb) if(base!=null) base.dispose();
        garbage_sb.clear();

        if(cake!=null) cake.dispose();
        cake=null;
        garbage_sb=null;
        garbage=null;
        finger=null;
        kamin=null;
        pick_object=null;
        pizza_manager=null;
        vegetables=null;
        fire_1=null;
        attr_container=null;
        new_object=null;
        wrong_timer=null;
        peer_timer=null;
        finish_timer=null;
    }

    /**
     * Only re-arms the one-time pick sound.
     */
    protected void reset(){
        flag_pick=false;
    }

    /**
     * Handles one touch in world coordinates and returns null on every path. A tap on the board or
     * the glove starts their wobble and uses up the touch; a tap in the belt area during the
     * thinking stage is checked against the active ingredient.
     */
    public Rectangle touched(Vector3 touch){
        if(finished) return null;
        if(finish_timer!=null) return null;

        // A swing still running on either object blocks a restart, so the two always start
        // together with 6 cycles.
        if(!doska.rotation && !glove.rotation){
            if(doska.rect.contains(touch.x,touch.y) || glove.rect.contains(touch.x,touch.y)){
                doska.start_rotation(6);
                glove.start_rotation(6);
                return null;
            }
        }

        if(vegetables.active.docking) return null;

        // Only one copy may fly at a time.
        if(rolling!=null) return null;

        // only touches on the transporters (right part of the screen) count
        if(touch.x>1524 && wrong_timer.ticked() && chief.ready_to_catch() && !vegetables.active.removed){
            // The hit box is overlap_rect, which is at least the 172 px column width, so a tap
            // beside a narrow ingredient still counts.
            if(vegetables.active.overlap_rect.contains(touch.x,touch.y)){
                if(!flag_pick){
                    pick_object.play();
                    flag_pick=true;
                }
                if(finger.running) finger.stop();
                if(peer_timer!=null) peer_timer.reset();
                correctSound.play();
                // Marks the belt item removed, which hides it and makes it untappable, and
                // launches its prebuilt copy toward the pizza.
                vegetables.active.createCopyToDocking();
                wrong_timer.ticked();
            }else{
                if(wrong_timer.ticked()){
                    // Only a tap on another visible ingredient counts as wrong; a tap on empty
                    // belt does nothing. Resetting wrong_timer makes later taps wait until it
                    // ticks again.
                    for(Vegetable vegetable:vegetables.vegetables){
                        if(vegetable.removed) continue;
                        if(vegetable.overlap_rect.contains(touch.x,touch.y)){
                            wrongSound.play();
                            wrong_timer.reset();
                            break;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A prop that wobbles about its pivot when tapped. start_rotation swings it between +5 and −5
     * degrees; each time a limit is reached, the direction flips and one cycle is used, and after
     * the last cycle it drifts back to 0 and stops.
     */
    class Attribute extends SimpleBase{
        private float max_angle_change=5;
        private float current_angle=0;
        private float start_angle=0;
        /**
         * A random step of 0.25 to 0.4375 degrees per frame, from (4..7)/16, so the board and the
         * glove usually swing at different speeds.
         */
        private float angle_step=(rand.nextInt(4)+4)/16f;
        private int cycles=0;
        private boolean rotation=false;
        private boolean rotate_back=false;

        private float center_x;
        private float center_y;
        private boolean revert=false;

        public Attribute(String path,float scale, float center_x,float center_y){
            super(batch,path,scale,"");
            this.center_x=center_x*rect.width;
            this.center_y=center_y*rect.height;
            sprite.setOrigin(this.center_x,this.center_y);
        }

        /**
         * Negating the step makes the swing start the other way; revert also flips the stop test
         * used on the way back.
         */
        protected void revert_angle_rotation(){
            angle_step*=(-1);
            revert=true;
        }

        protected void pre_calc(){
            if(rotation){
                if(rotate_back){
                    current_angle+=angle_step;
                    // Worked case without revert: the step starts positive, and after 6 flips it
                    // is positive again with the angle near −5, so it climbs until it reaches 0.
                    // With revert the signs mirror and it stops at or below 0.
                    if(revert?(current_angle<=0):(current_angle>=0)){
                        current_angle=0;
                        rotate_back=false;
                        rotation=false;
                    }
                }else{
                    current_angle+=angle_step;
                    // start_angle is never changed, so the limits are always ±max_angle_change,
                    // that is ±5 degrees.
                    if(current_angle>=start_angle+max_angle_change || current_angle<=start_angle-max_angle_change){
                        angle_step*=-1;
                        cycles--;
                        if(cycles==0) rotate_back=true;
                    }
                }
                // Runs after both branches, so the final 0 is applied on the call where rotation
                // ends.
                sprite.setRotation(current_angle);
            }
        }

        private void start_rotation(int cycles){
            rotation=true;
            rotate_back=false;
            this.cycles=cycles;
        }

        /**
         * Takes the pivot position, not the corner: the board's pivot at 0.456 of its width lands
         * on x = 68.
         */
        protected void setPosition(Vector2 position){
            super.setPosition(position.x-center_x,position.y-center_y);
        }

        protected void setRotation(float angle){
            sprite.setRotation(angle);
        }
    }

    /**
     * Builds ingredient sprites from the three pizza folders, deals them onto two belts, scrolls
     * the belts and tracks active, the ingredient the chief is thinking of.
     */
    private class Vegetables{
        private Array<Vegetable> vegs;
        /**
         * Work list while dealing, then refilled with the left belt's items followed by the
         * right's; touched scans it for wrong taps.
         */
        private Array<Vegetable> vegetables=new Array<>();
        private Transporter left_transp=new Transporter(true);
        private Transporter right_transp=new Transporter(false);
        private Vegetable active;
        public Rectangle finger_area=new Rectangle();
        private float left_speed=300;
        private float right_speed=300;
        private int speed_deviation=30;

        public Vegetables(){
            finger_area.x=left_transp.rect.x;
            finger_area.width=right_transp.rect.x+right_transp.rect.width;
            // A band a quarter of the world height tall, centered vertically: y runs from 0.375H
            // to 0.625H, for example 375 to 625 when H is 1000.
            finger_area.height=world.world_height*.25f;
            finger_area.y=world.world_height*0.75f/2;

            Array<String> list=new Array<>();
            for(int k=1;k<4;k++){
                String path="italy/pizza/pizza_"+String.valueOf(k)+"/";
                // Each of pizza_1 to pizza_3 adds its entries to the same list, with "smashed"
                // passed to ComObject.get_list.
                ComObject.get_list(path,"smashed",list);
            }
            for(String one_path:list){
                TextureRectangle new_one=ComObject.mipmap(one_path);
                Vegetable one_vegetable=new Vegetable(new_one.texture,one_path,new_one.rect);
                vegetables.add(one_vegetable);
            }

            // distribute the vegetables randomly, alternating between the two transporters
            String string_active=pizza_manager.getNextProduct();
            // Random picks alternate sides, so an odd count gives the left belt the extra item; 7
            // items give 4 left and 3 right.
            boolean flag_side=true;
            while(vegetables.size>0){
                int index=rand.nextInt(vegetables.size);
                Vegetable vegetable=vegetables.get(index);
                boolean set_active=false;
                // The first product of the current pool decides the initial active ingredient and
                // which belt holds it.
                if(vegetable.name.equals(string_active)){
                    active=vegetable;
                    set_active=true;
                }
                if(flag_side){
                    left_transp.add(vegetable);
                    if(set_active) left_transp.active_here=true;
                }else{
                    right_transp.add(vegetable);
                    if(set_active) right_transp.active_here=true;
                }
                flag_side=!flag_side;
                vegetables.removeIndex(index);
            }
            for(Vegetable vegetable:left_transp.vegs) vegetables.add(vegetable);
            for(Vegetable vegetable:right_transp.vegs) vegetables.add(vegetable);
            // The left belt is never smaller than the right, so its size bounds the interleaved
            // loops that index the right belt behind a size check.
            transporter_size=left_transp.vegs.size;

            // Each belt speed becomes 300 plus or minus 0 to 29, so between 271 and 329, and the
            // two belts drift apart over time.
            if(rand.nextBoolean()){
                left_speed+=rand.nextInt(speed_deviation);
            }else{
                left_speed-=rand.nextInt(speed_deviation);
            }

            if(rand.nextBoolean()){
                right_speed+=rand.nextInt(speed_deviation);
            }else{
                right_speed-=rand.nextInt(speed_deviation);
            }


        }

        /**
         * Takes the next product from the manager and makes the first matching item active,
         * scanning left[0], right[0], left[1] and so on. If no name matches, active keeps its old
         * value while both active_here flags stay false.
         */
        protected void setNextActive(){
            left_transp.active_here=false;
            right_transp.active_here=false;
            String string_active=pizza_manager.getNextProduct();
            int size=left_transp.vegs.size;
            for(int k=0;k<size;k++){
                Vegetable vegetable=left_transp.vegs.get(k);
                if(vegetable.name.equals(string_active)){
                    active=vegetable;
                    left_transp.active_here=true;
                    return;
                }
                if(k>=right_transp.vegs.size) continue;
                vegetable=right_transp.vegs.get(k);
                if(vegetable.name.equals(string_active)){
                    active=vegetable;
                    right_transp.active_here=true;
                    return;
                }
            }
        }

        /**
         * The same scan for a product that has already been taken from the manager; returns false
         * when nothing matches.
         */
        protected boolean setNextActive(String string_active) {
            left_transp.active_here=false;
            right_transp.active_here=false;
            int size=left_transp.vegs.size;
            for(int k=0;k<size;k++){
                Vegetable vegetable=left_transp.vegs.get(k);
                if(vegetable.name.equals(string_active)){
                    active=vegetable;
                    left_transp.active_here=true;
                    return true;
                }
                if(k>=right_transp.vegs.size) continue;
                vegetable=right_transp.vegs.get(k);
                if(vegetable.name.equals(string_active)){
                    active=vegetable;
                    right_transp.active_here=true;
                    return true;
                }
            }
            return false;
        }


        protected Vegetable getThinkingAbout(){
            return active;
        }

        protected void start(){
            left_transp.start();
            right_transp.start();
        }

        protected void pre_calc(){
            // The measured delta is overwritten by the fixed 1/60 step, so speed 300 moves a belt
            // 5 px per call whatever the frame rate.
            float delta=Gdx.graphics.getDeltaTime();delta=standard_delta;
            left_transp.pre_calc(left_speed*delta);
            right_transp.pre_calc(right_speed*delta);
            if(active!=null && active.docking){
                active.pre_calc();
            }
        }

        protected void draw(){
            for(int k=0;k<transporter_size;k++){
                Vegetable vegetable=left_transp.vegs.get(k);
                if(!vegetable.out && !vegetable.removed) vegetable.sprite.draw(batch);
                if(k>=right_transp.vegs.size) continue;
                vegetable=right_transp.vegs.get(k);
                if(!vegetable.out && !vegetable.removed) vegetable.sprite.draw(batch);
            }
        }

        protected void dispose(){
            left_transp.dispose();
            right_transp.dispose();
            left_transp=null;
            right_transp=null;
        }

        private int transporter_size;

        /**
         * One belt column: items stacked in 300 px slots scroll down, and any item that leaves at
         * the bottom is placed above the current topmost one, so the column loops without end.
         */
        private class Transporter{
            public Array<Vegetable> vegs=new Array<>();
            public float dy=5;
            private int count;
            private Vegetable upper;
            private boolean started=false;
            private boolean left;
            private float left_x;
            private float max_width=172;
            public Rectangle rect=new Rectangle();
            private boolean active_here=false;
            public Transporter(boolean left){
                this.left=left;
                if(this.left){
                    left_x=1524;
                }else{
                    left_x=1724;
                }
                // rect covers the full world height; its width is set to left_x plus max_width,
                // for example 1524 + 172 = 1696 for the left belt, and finger_area reads it.
                rect.x=left_x;rect.width=rect.x+max_width;rect.y=0;rect.height=world.world_height;
            }
            protected void init_transporter(){
                // count is fixed here, so pre_calc and draw only handle the items present when the
                // belt started.
                count=vegs.size;
                // stack the vegetables above the screen, one per 300px slot
                for(int k=0;k<count;k++){
                    Vegetable vegetable=vegs.get(k);
                    float st_height=vegetable.sprite.getHeight();
                    float st_width=vegetable.sprite.getWidth();
                    float real_estate=300;
                    // Centers each item in its 172 px column and 300 px slot above the screen: a
                    // 200 px tall item at k = 2 starts at y = H + 600 + 50, where H is the world
                    // height.
                    float dx_est=(max_width-st_width)/2;
                    float dy_int=(real_estate-st_height)/2;
                    vegetable.setPosition(left_x+dx_est,world.world_height+k*real_estate+dy_int);
                    // The last item placed is the highest one, the reference used when wrapping.
                    upper=vegetable;
                    // Widens the hit box to at least the column width, centered on the item.
                    vegetable.overlap_rect.width=Math.max(max_width,vegetable.rect.width);
                    float deviation=vegetable.overlap_rect.width-vegetable.rect.width;
                    vegetable.overlap_rect.x=vegetable.rect.x-deviation/2;
                }
            }

            protected void add(Vegetable vegetable){
                vegs.add(vegetable);
            }

            protected void start(){
                init_transporter();
                started=true;
            }

            /**
             * Moves every item down by shift. An item whose top has passed below 0 goes above
             * upper, and out marks items more than 5 px beyond either screen edge so that draw
             * skips them. Removed items keep cycling, just hidden.
             */
            protected void pre_calc(float shift){
                if(!started) return;
                for(int k=0;k<count;k++){
                    Vegetable veg=vegs.get(k);
                    veg.shiftY(-shift);
                    Rectangle rect=veg.rect;
                    if(rect.y+rect.height<0){
                        setUpper(veg);
                    }
                    veg.out = (rect.y-5>world.world_height || (rect.y+rect.height+5<0));
                    // Only y is refreshed here; the hit box keeps its x and width from
                    // init_transporter and its height from construction.
                    veg.overlap_rect.y=veg.rect.y;
                }
                // Only the belt holding the active ingredient passes its shift to the running
                // finger.
                if(active_here && finger.running){
                    finger.ticker(shift);
                }
            }

            // moves a vegetable that left the screen at the bottom on top of the current upper one
            private void setUpper(Vegetable veg){
                // Keeps the 300 px slot spacing: with upper at y = 1200 and 200 px tall, a 100 px
                // tall item goes to 1200 + 200 + 50 + 100 = 1550, centered in the slot above.
                float uper_deviation=(300-upper.rect.height)/2;
                float veg_deviation=(300-veg.rect.height)/2;
                float new_y=upper.rect.y+ upper.rect.height+uper_deviation+veg_deviation;
                veg.setPosition(veg.rect.x,new_y);
                upper=veg;
            }

            protected void draw(){
                if(!started) return;
                for(int k=0;k<count;k++){
                    Vegetable vegetable=vegs.get(k);
                    if(!vegetable.out && !vegetable.removed) vegetable.sprite.draw(batch);
                }
            }

            protected void dispose(){
                for(Vegetable vegetable:vegs) if(vegetable!=null) vegetable.dispose();
                vegs.clear();
                vegs=null;
            }
        }
    }

    /**
     * A belt item, or its flying copy. Each belt item builds its own copy, local_rolling, from the
     * same path, and createCopyToDocking sends that copy along a Bézier curve onto the pizza.
     */
    private class Vegetable extends SimpleBase{
        protected BezierDocking bezier;
        protected boolean docking=false;
        private boolean started=false;
        protected boolean removed=false;
        private boolean out=false;
        private Rectangle overlap_rect;
        private Vector2 start=new Vector2();
        private Vector2 end=new Vector2();
        private Vector2 middle=new Vector2();
        private Vector2 bezier_vector[]=new Vector2[5];
        private Vegetable local_rolling;

        /**
         * Shrinks oversized art to fit 260×280 while keeping its proportions: 520×200 gives
         * scale_w 0.5 and scale_h 1, so recreate_mipmap is called with 0.5.
         */
        public Vegetable(Texture texture,String path, Rectangle new_rect){
            super(batch,texture,path, new_rect);
            this.path=path;
            float width=sprite.getWidth();
            float height=sprite.getHeight();
            float scale_w=1;
            float scale_h=1;
            float max_veg_width=260;
            float max_veg_height=280;
            if(width>max_veg_width){
                scale_w=max_veg_width/width;
            }
            if(height>max_veg_height){
                scale_h=max_veg_height/height;
            }
            float min=Math.min(scale_w,scale_h);
            if(min<1){
                super.recreate_mipmap(this.path,min);
            }
            // The hit box starts as a copy of the given rectangle; Transporter.init_transporter
            // widens and places it.
            overlap_rect=new Rectangle(new_rect);
            // Builds the flying copy up front, through the path-only constructor, which creates no
            // copy of its own.
            local_rolling=new Vegetable(path);
        }

        /**
         * Used for the flying copy: the same 260×280 limit, but it rebuilds through recreate.
         */
        public Vegetable(String path){
            super(batch,path,1,path);
            float width=sprite.getWidth();
            float height=sprite.getHeight();
            float scale_w=1;
            float scale_h=1;
            float max_veg_width=260;
            float max_veg_height=280;
            if(width>max_veg_width){
                scale_w=max_veg_width/width;
            }
            if(height>max_veg_height){
                scale_h=max_veg_height/height;
            }
            float min=Math.min(scale_w,scale_h);
            if(min<1){
                super.recreate(path,min);
            }
            overlap_rect=new Rectangle(rect);
        }

        /**
         * Advances the flight. A null from get_next is taken as landing: the next smashed topping
         * is laid on the pizza and the copy goes to garbage. The next product then either starts
         * another thinking round or, when the pool returns an empty string, raises the pizza
         * toward the oven.
         */
        public void pre_calc(){
            if(started){
                Vector2 next=bezier.get_next();
                if(next==null){
                    started=false;
                    pizza.setSmashed();
                    // Here rolling is this object, since only the flying copy has started set.
                    garbage.add(rolling);
                    rolling=null;
                    bezier.dispose();
                    bezier=null;

                    String string_active=pizza_manager.getNextProduct();
                    if(string_active.length()>0){
                        vegetables.setNextActive(string_active);
                        chief.setThinkingStage();
                    }else{
                        chief.RisePizza();
                    }
                    return;
                }
                setPosition(next.x,next.y);
            }
        }

        /**
         * Called on the belt item: hides it and hands its copy to rolling at the item's current
         * spot.
         */
        protected void createCopyToDocking(){
            removed=true;
            rolling=local_rolling;
            rolling.setPosition(rect.x,rect.y);
            rolling.start_bezier();
        }

        /**
         * The path runs from the current spot up to y = 900 at mid-width and down to y = 65, with
         * x = 700 − width/2 so the copy ends centered on x = 700. Start and end are each given
         * twice, over 30 steps.
         */
        public void start_bezier(){
            start.x=rect.x;
            start.y=rect.y;
            end.x=700-rect.width/2;
            end.y=65;
            middle.x=(start.x+end.x)/2;
            middle.y=900;
            bezier_vector[0]=start;
            bezier_vector[1]=start;
            bezier_vector[2]=middle;
            bezier_vector[3]=end;
            bezier_vector[4]=end;
            int size=30;
            bezier=new BezierDocking(bezier_vector,size);
            docking=true;
            started=true;
            // Hides the thought bubble as soon as the right item is picked.
            chief.thinking.stop();
            cake.play();

        }

        @Override
        public Texture getTexture(){return texture;}
        public Sprite getSprite(){return sprite;}

        @Override
        public void dispose(){
            super.dispose();
            if(bezier!=null) bezier.dispose();bezier=null;
            if(local_rolling!=null) local_rolling.dispose();
        }
    }

    /**
     * The pizza base, a flattened sprite at y scale 0.5. The chief tosses it, it flies spinning to
     * the board, it collects smashed toppings in add_products, and AnimatePizza lifts and fades it
     * into the oven. started marks a toss or flight in progress, and the chief waits while it is
     * true.
     */
    private class PizzaObject extends SimpleBase{
        protected float down_y;
        private float gravity=1600;
        /**
         * With gravity 1600, a launch speed of 1131.36 gives flight_time ≈ 0.7071 s to the peak
         * and a peak height of v²/2g ≈ 400 px, which the falling branch uses as its end test.
         */
        private float launch_speed=1131.36f;
        private float flight_time=launch_speed/gravity;
        private boolean up=true;
        protected BezierDocking bezier;
        private boolean docking=false;
        private float curr_angle=0;
        private float incr_angle;
        private float start_x=1250;
        private float start_y=570;
        private float curr_y;
        private float max_y;
        protected Vector2 init_pos;
        private float delta_time;
        protected boolean started;
        protected Array<SimpleBase> add_products=new Array<>();
        protected AnimatePizza animate_pizza;

        public PizzaObject(String path, float scale){
            super(batch,path,scale,path);
            sprite.setOriginCenter();
            // The dip depth: up_down() gives 570 − 550 = 20 px.
            down_y=start_y-20;
            curr_y=start_y;
            setPosition(start_x,curr_y);
            init_pos=new Vector2(start_x,curr_y);
            sprite.setScale(1,.5f);
            // frame time in milliseconds
            delta_time=16.666668f;
            time=0;
        }

        /**
         * Prepares the sprite for a new pizza: the toppings move to garbage_sb for disposal later,
         * and the sprite goes back to scale (1, 0.5) at the start point. init_pos becomes a new
         * vector at (1250, 570), since curr_y only ever holds start_y.
         */
        protected void reset(){
            for(int k=0;k<add_products.size;k++){
                SimpleBase base=add_products.get(k);
                if(base!=null) garbage_sb.add(base);
            }
            add_products.clear();
            setPosition(start_x,curr_y);
            init_pos=new Vector2(start_x,curr_y);
            sprite.setScale(1,.5f);
            curr_y=start_y;
            time=0;
            docking=false;
            curr_angle=0;
            if(animate_pizza!=null) animate_pizza=null;
        }

        /**
         * Centers the next smashed topping on the pizza's rect. Objects and product names were
         * built from the same ordered list, and one object is taken per landed copy, so the
         * topping matches the ingredient just delivered; null, when the pool is empty, adds
         * nothing.
         */
        protected void setSmashed(){
            SimpleBase object=pizza_manager.getNextObject();
            if(object!=null){
                float center_x=rect.x+rect.width/2;
                float center_y=rect.y+rect.height/2;
                object.setPosition(center_x-object.rect.width/2,center_y-object.rect.height/2);
                add_products.add(object);
            }
        }

        /**
         * Flies the pizza from its rest place to the board at (554, −63.536) through a high arc
         * (middle y 970), using seven control points and 50 steps; incr_angle is 360/50 = 7.2, so
         * 50 points spin it exactly once.
         */
        protected void start_docking(){
            docking=true;
            if(bezier!=null){
                bezier.dispose();
                bezier=null;
            }
            Vector2 start=new Vector2(rect.x,rect.y);
            Vector2 finish=new Vector2(554,-63.536f);
            Vector2 middle=new Vector2((start.x+finish.x)/2,970);
            Vector2 first=new Vector2((start.x+middle.x)/2,(start.y+middle.y)/1.5f);
            Vector2 second=new Vector2((finish.x+middle.x)/2,(finish.y+middle.y)/1.5f);
            int steps=50;
            bezier=new BezierDocking(new Vector2[]{start,start,first,middle,second,finish,finish},steps);
            incr_angle=360f/steps;
            started=true;
        }

        protected float up_down(){return curr_y-down_y;}

        protected void shift_y(float shift){
            rect.y+=shift;
            setPosition(rect.x,rect.y);
        }

        protected void start(){
            started=true;
        }

        /**
         * Seconds since the current phase of the toss began; reset at the peak and on landing.
         */
        private float time;
        protected void pre_calc(){
            if(!started) return;
            if(started){
                if(docking){
                    // Keeps the hint from starting while the pizza flies.
                    peer_timer.reset();
                    curr_angle+=incr_angle;
                    Vector2 next=bezier.get_next();
                    // A null point ends the flight and opens the first thinking round for this
                    // pizza.
                    if(next==null){
                        sprite.setRotation(0);
                        docking=false;
                        chief.setThinkingStage();
                        started=false;
                        bezier.dispose();
                        bezier=null;
                        return;
                    }
                    setPosition(next.x,next.y);
                    sprite.setRotation(curr_angle);
                }else{
                    // The toss happens only on the first dip of each pizza, when total_cycles is
                    // 0; later dips dock instead.
                    if(chief.total_cycles==0){
                        // pizza tossed up and falling back, turning over during the flight
                        time+=delta_time/1000;
                        if(up){
                            float distance=launch_speed*time-gravity*time*time/2;
                            // Moves only the sprite, so rect keeps the rest position and the pizza
                            // lands back where it started.
                            sprite.setPosition(start_x,curr_y+distance);
                            // Rotation runs from 0 to 180 on the way up and from 180 to 360 while
                            // falling, one full flip in total.
                            sprite.setRotation(time/flight_time*180);
                            if(time>=flight_time){
                                up=false;
                                time=0;
                                max_y=curr_y+distance;
                                sprite.setRotation(180);
                            }
                        }else{
                            float fall=gravity*time*time/2;
                            sprite.setPosition(start_x,max_y-fall);
                            sprite.setRotation(180+180.0f*(time/flight_time));
                            // A 400 px fall brings it back to launch height; chief.reset then
                            // counts the cycle and repeats the dip, which this time ends in
                            // docking.
                            if(fall>=400){
                                up=true;
                                time=0;
                                sprite.setRotation(0);
                                chief.reset();
                                started=false;
                            }
                        }
                    }
                }
            }
        }

        /**
         * The chief passes shift_steps (64), so the growth to scale 1.2 spreads over the same
         * number of steps as its lift.
         */
        protected void startToOven(int up_turn_steps){
            if(animate_pizza!=null) animate_pizza=null;
            animate_pizza=new AnimatePizza(up_turn_steps);
        }
        protected boolean make_animation_step(){return animate_pizza!=null && animate_pizza.turn_and_lift();}
        protected boolean goto_oven(){if(animate_pizza!=null){ return animate_pizza.goto_oven();} return false;}

        /**
         * Two-phase exit. turn_and_lift grows the pizza and its toppings toward scale 1.2 while
         * raising them 1.5 px per step. goto_oven then moves, shrinks and fades them toward the
         * oven over 100 steps.
         */
        private class AnimatePizza{
            private float curr_scale_x=1;
            private float incr_y=1.5f;
            private float incr_x=incr_y;
            private float target_y=500;
            private float incr_scale_y;
            private float init_scale_y;
            private float curr_scale_y;
            private float incr_scale_x;
            private boolean first_step=true;
            private float curr_transparence=1.0f;
            private int to_oven_steps=100;
            private int up_turn_steps;

            public AnimatePizza(int up_turn_steps){
                this.up_turn_steps=up_turn_steps;
                init_scale_y=sprite.getScaleY();
                curr_scale_y=init_scale_y;
                // Example from scale (1, 0.5) over 64 steps: y grows 0.7/64 ≈ 0.0109 and x grows
                // 0.2/64 = 0.003125 per step, while the pizza rises 64 × 1.5 = 96 px.
                incr_scale_y=(1.2f-curr_scale_y)/this.up_turn_steps;
                incr_scale_x=(1.2f-curr_scale_x)/this.up_turn_steps;
            }

            public boolean turn_and_lift(){
                curr_scale_y+=incr_scale_y;
                curr_scale_x+=incr_scale_x;
                sprite.setScale(curr_scale_x,curr_scale_y);
                rect.y+=incr_y;
                setPosition(rect.x,rect.y);
                for(int k=0;k<add_products.size;k++){
                    SimpleBase base=add_products.get(k);
                    base.rect.y+=incr_y;
                    base.sprite.setPosition(base.rect.x,base.rect.y);
                    base.sprite.setScale(curr_scale_x,curr_scale_y);
                }
                // True while the y scale is under 1; the chief ignores this result and stops after
                // its own 64 steps.
                return curr_scale_y<1?true:false;
            }

            public boolean goto_oven(){
                if(first_step){
                    // The first call fixes per-step moves so that 100 steps reach y 500 and the
                    // oven x, (705 − width)/2 + 188, with the y scale shrinking linearly to 0.
                    float oven_x=(705-pizza.sprite.getWidth())/2+188;
                    incr_y = (target_y-rect.y)/to_oven_steps;
                    incr_x = (oven_x-rect.x)/to_oven_steps;
                    incr_scale_y=(curr_scale_y)/to_oven_steps;
                    incr_scale_x=(curr_scale_x*0.5f)/to_oven_steps;
                    first_step=false;
                }
                curr_scale_y-=incr_scale_y;
                curr_scale_x-=incr_scale_y*.5f;
                rect.y+=incr_y;
                rect.x+=incr_x;
                setPosition(rect.x,rect.y);
                sprite.setScale(curr_scale_x,curr_scale_y);
                // Opacity drops by the y-scale step: from scale 1.2 that is 0.012 per step, so it
                // reaches 0 after 84 calls, before the 100 position steps are done.
                curr_transparence-=incr_scale_y;
                if(curr_transparence<=0)curr_transparence=0;
                sprite.setAlpha(curr_transparence);
                for(int k=0;k<add_products.size;k++){
                    SimpleBase base=add_products.get(k);
                    base.rect.y+=incr_y;
                    base.rect.x+=incr_x;
                    base.sprite.setPosition(base.rect.x,base.rect.y);
                    base.sprite.setScale(curr_scale_x,curr_scale_y);
                    base.sprite.setAlpha(curr_transparence);
                }
                // Finished once the pizza reaches y 500 or has faded out completely.
                return (rect.y>=target_y || curr_transparence==0)?true:false;
            }
        }

        @Override
        public void draw(){
            // The toppings draw after the base so they lie on top of it.
            super.draw();
            for(int k=0;k<add_products.size;k++){
                SimpleBase base=add_products.get(k);
                base.draw();
            }
        }

        @Override
        public void dispose(){
            super.dispose();
            if(add_products!=null){
                for(SimpleBase base:add_products) if(base!=null) base.dispose();
                add_products.clear();
                add_products=null;
            }
            if(animate_pizza!=null) animate_pizza=null;
        }
    }

    /**
     * A dough ball. start_bezier flies it to the pizza's rest place while the reset pizza sprite
     * grows out of it and fades in as the dough fades out, so a new base appears.
     */
    private class Stable extends SimpleBase{
        protected BezierDocking bezier;
        private boolean started=false;
        private int steps=50;
        private float incr_tranparency;
        private float curr_tranparency;
        private float incr_scale_x;
        private float incr_scale_y;
        private float curr_scale_x;
        private float curr_scale_y;
        private float total_dx=-29;
        /**
         * −29/50 = −0.58 px. curr_dx grows by this on every step, so the pizza drifts left of the
         * dough path by up to about 29 px.
         */
        private float step_dx=total_dx/steps;
        private float curr_dx=step_dx;

        public Stable(String path, float scale, float x, float y){
            super(batch,path,scale,path);
            incr_tranparency=1.0f/steps;
            curr_tranparency=0;
            setPosition(x,y);
        }

        protected void start_bezier(Vector2 finish){
            // The +150 is added to the vector passed in, pizza.init_pos. pizza.reset() right after
            // replaces init_pos with a new vector at the rest place, so the dough path ends 150 px
            // right of where the pizza is held.
            finish.x+=150;
            Vector2 start=new Vector2(rect.x,rect.y);
            Vector2 middle=new Vector2((start.x+finish.x)/2,900);
            bezier=new BezierDocking(new Vector2[]{start,start,middle,finish,finish},steps);
            started=true;
            pizza.reset();
            Sprite sprite_local=pizza.sprite;
            sprite_local.setAlpha(curr_tranparency);
            pizza.setPosition(this.rect.x,this.rect.y);
            // The pizza starts as wide as the dough with half that as its y scale. incr_scale_y is
            // half of incr_scale_x, so the 2:1 ratio holds until it reaches (1, 0.5) after 50
            // steps.
            float scale_x=(this.sprite.getWidth())/sprite_local.getWidth();
            float scale_y=scale_x/2;
            sprite_local.setScale(scale_x,scale_y);
            curr_scale_x=scale_x;
            curr_scale_y=scale_y;
            incr_scale_x=(1-curr_scale_x)/steps;
            incr_scale_y=incr_scale_x/2;
        }

        /**
         * Returns false on the call where the animation ends and true otherwise, including when it
         * has not started; the chief waits for false.
         */
        protected boolean pre_calc(){
            if(started){
                Vector2 vec=bezier.get_next();
                if(vec==null){
                    started=false;
                    bezier.dispose();
                    bezier=null;
                    return false;
                }
                setPosition(vec.x,vec.y);
                Sprite sprite_local=pizza.sprite;
                // The pizza's origin is its center, so a scaled sprite's visible left edge lies
                // width × (1 − scale)/2 right of its position; subtracting that lines the visible
                // pizza up with the dough.
                float x=vec.x-sprite_local.getWidth()*(1-sprite_local.getScaleX())/2;
                float y=vec.y-sprite_local.getHeight()*(1-sprite_local.getScaleY())/2;
                x+=curr_dx;
                curr_dx+=step_dx;
                // In the second half of the path the pizza may not pass right of or below its rest
                // place; reaching it exactly ends the animation with both sprites opaque.
                if(bezier.get_progress()>0.5f){
                    if(x>pizza.init_pos.x) x = pizza.init_pos.x;
                    if(y<pizza.init_pos.y) y = pizza.init_pos.y;
                }
                pizza.setPosition(x,y);
                if(pizza.rect.x==pizza.init_pos.x && pizza.rect.y==pizza.init_pos.y){
                    sprite_local.setAlpha(1);
                    sprite.setAlpha(1);
                    started=false;
                    bezier.dispose();
                    bezier=null;
                    return false;
                }
                curr_scale_x+=incr_scale_x;
                curr_scale_y+=incr_scale_y;
                sprite_local.setScale(curr_scale_x,curr_scale_y);
                curr_tranparency+=incr_tranparency;
                if(curr_tranparency>1) curr_tranparency=1;
                sprite_local.setAlpha(curr_tranparency);
                // The dough fades out as the pizza fades in.
                sprite.setAlpha(1.0f-curr_tranparency);
            }
            return true;
        }
    }

    /**
     * A looping flipbook at one fixed place: each tick of its timer (500 plus 0 to 99) shows the
     * next sprite.
     */
    private class Animation{
        private Array<Texture> textures=new Array<>();
        private Array<Sprite> sprites=new Array<>();
        private SimpleTimer st;
        private int index=0;
        private Sprite curr_sprite;

        public Animation(String[] paths,float x, float y){
            for(String path:paths){
                textures.add(new Texture(path));
            }
            for(Texture texture:textures){
                sprites.add(new Sprite(new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight())));
            }
            for(Sprite sprite:sprites){
                sprite.setPosition(x,y);
            }
            st=new SimpleTimer(500+rand.nextInt(100));
            // Frame 0 shows first, and index already points to the next frame.
            curr_sprite=sprites.get(index++);
        }

        protected float getWidth(){
            return sprites.get(0).getWidth();
        }

        protected void draw(){
            if(st.ticked()){
                curr_sprite=sprites.get(index++);
                if(index==sprites.size) index=0;
                st.reset();
            }
            curr_sprite.draw(batch);
        }

        protected void dispose(){
            for(Texture texture:textures) texture.dispose();
            textures.clear();
            textures=null;
            sprites.clear();
            sprites=null;
        }
    }

    /**
     * The chief and the game's state machine. pre_calc advances stage and waits while the pizza
     * animates, and other classes switch it through setThinkingStage, RisePizza and reset.
     */
    private class Chief extends SimpleBase{
        private float up_down;
        private float pizza_dy;
        private float init_angle=-7f;
        private float curr_angle=0;
        private float incr_angle=4f;
        private SimpleTimer init_delay;
        private float shift_x;
        private boolean started=false;
        private float incr_x=5f;
        /**
         * 320 px of shift in 5 px steps gives shift_steps = 64, the length of the lift before the
         * oven.
         */
        private float max_shift_x=incr_x*64f;
        private int shift_steps=(int)(max_shift_x/incr_x);

        public int stage=stages.ZERO_ZERO;
        /**
         * abs((int)(−7/4)) = 1, so pizza_dy is the whole 20 px dip.
         */
        private int cycles=Math.abs((int)(init_angle/incr_angle));
        private Hand hand=new Hand();
        private Animation eyes;
        protected Thinking thinking;
        /**
         * Dips finished for the current pizza: 0 means the next dip ends in a toss, anything else
         * in docking.
         */
        private int total_cycles=0;

        public Chief(){
            super(batch,"italy/pizza/chief.png",1f,"");
            setPosition(667,-133);
            sprite.setOrigin(rect.width/2,0);
            eyes=new Animation(new String[]{"italy/pizza/eyes.png","italy/pizza/eyes_down.png"},rect.x+219,rect.y+821);
            thinking=new Thinking(1023,775);
        }

        protected void getUpDown(){
            up_down=pizza.up_down();
            pizza_dy=up_down/cycles;
        }

        /**
         * Called when the toss lands: counts it and starts a second dip.
         */
        protected void reset(){
            total_cycles=total_cycles+1;
            stage=stages.FIRST;
            curr_angle=0;
        }

        protected boolean ready_to_catch(){return stage==stages.THINKING;}

        protected void pre_calc(){
            if(finished) return;

            if(finish_timer!=null) return;

            if(pizza!=null && pizza.started) return;

            // On the first call it creates a short timer and runs main_init; the next call moves
            // to ZERO.
            if(stage==stages.ZERO_ZERO){
                if(init_delay==null){
                    init_delay=new SimpleTimer(1);
                    if(pizza_manager==null) main_init();
                    return;
                }
                stage=stages.ZERO;
            } else if(stage==stages.ZERO){
                if(init_delay!=null) {
                    if (init_delay.ticked()) {
                        // stage++ relies on ZERO, FIRST and SECOND being consecutive numbers.
                        stage++;
                        started=true;
                    }
                }
            } else if(stage==stages.FIRST){
                peer_timer.reset();
                if(started){
                    // The angle goes 0, −4, −8: two calls, each lowering the pizza and the hand by
                    // 20 px. The second call passes −7, plays the sound and moves to SECOND.
                    curr_angle-=incr_angle;
                    if(curr_angle<=init_angle){
                        stage++;
                        cake.play();
                    }
                    pizza.shift_y(-pizza_dy);
                    hand.setPosition(hand.rect.x,hand.rect.y-pizza_dy);
                }
            } else if(stage==stages.SECOND){
                peer_timer.reset();
                if(started){
                    // Back up in two calls, −4 and then 0, raising by the same 40 px, so the pizza
                    // is at its rest height when the toss or docking starts.
                    curr_angle+=incr_angle;
                    pizza.shift_y(pizza_dy);
                    hand.setPosition(hand.rect.x,hand.rect.y+pizza_dy);
                    // pizza.started is now true, so pre_calc returns early until that animation
                    // finishes.
                    if(curr_angle>=0){
                        if(total_cycles==0){
                            pizza.start();
                        }else{
                            pizza.start_docking();
                        }
                    }
                }
            } else if(stage==stages.THINKING){
                thinking.pre_calc();
            } else if(stage==stages.RIZUNG_PIZZA){
                if(started){
                    // 64 calls of 5 px bound the lift.
                    shift_x+=incr_x;
                    pizza.make_animation_step();
                    if(shift_x>=max_shift_x){
                        shift_x=max_shift_x;
                        stage=stages.PIZZA_TO_OVEN;
                    }
                }
            } else if(stage==stages.PIZZA_TO_OVEN){
                if(pizza.goto_oven()){
                    stage=stages.TESTO_DOCKING;
                    // A null testo means both dough balls have been used, so this was the third
                    // pizza: the pizza is removed and the finish timer starts.
                    if(testo==null){
                        pizza.dispose();
                        pizza=null;
                        finish_timer=new SimpleTimer(2000);
                        started=false;
                        return;
                    }
                    testo.start_bezier(pizza.init_pos);
                }
            } else if(stage==stages.TESTO_DOCKING){
                // Each dough is disposed after it lands and the next takes its place: small, then
                // big, then none.
                if(!testo.pre_calc()){
                    if(testo.equals(testo_small)){
                        testo_small.dispose();
                        testo_small=null;
                        testo=testo_big;
                    }else if(testo.equals(testo_big)){
                        testo_big.dispose();
                        testo_big=null;
                        testo=null;
                    }
                    stage=stages.TESTO_DOCKED;
                }
            } else if(stage==stages.TESTO_DOCKED){
                // Prepares the next pizza: it restarts from ZERO after a 1000 timer, moves to the
                // next ingredient pool and picks that pool's first active ingredient. This runs
                // only after the first and second pizzas, so the three pools never run out.
                started=false;
                stage=stages.ZERO;
                total_cycles=0;
                init_delay=new SimpleTimer(1000);
                pizza_manager.startNextPizza();
                vegetables.setNextActive();
                sprite.setOrigin(rect.width*0.3859649f,0);
            }
        }

        /**
         * Stage values: only ZERO, FIRST and SECOND need consecutive numbers for stage++, and the
         * rest are only compared for equality.
         */
        private class stages{
            public static final int ZERO_ZERO=0;
            public static final int ZERO=1;
            public static final int FIRST=2;
            public static final int SECOND=3;
            public static final int THINKING=50;
            public static final int RIZUNG_PIZZA=60;
            public static final int PIZZA_TO_OVEN=70;
            public static final int TESTO_DOCKING=90;
            public static final int TESTO_DOCKED=100;
        }

        /**
         * Called when the pool has no products left; the lift then runs for shift_steps calls.
         */
        protected void RisePizza(){
            stage=stages.RIZUNG_PIZZA;
            shift_x=0;
            pizza.startToOven(shift_steps);
        }

        /**
         * Shows the bubble for the current active ingredient; called after docking and after each
         * landed copy that leaves products.
         */
        protected void setThinkingStage(){
            stage=stages.THINKING;
            thinking.setThinkingAbout();
            thinking.start();
        }

        @Override
        public void draw(){
            if(hand!=null) hand.draw();
            super.draw();
            eyes.draw();
            if(thinking.appearance) thinking.draw();
        }

        @Override
        public void dispose(){
            super.dispose();
            if(eyes!=null) eyes.dispose();
            if(hand!=null) hand.dispose();
            if(thinking!=null) thinking.dispose();
            eyes=null;
            hand=null;
            thinking=null;
        }

        private class Hand extends SimpleBase{
            public Hand(){
                super(batch,"italy/pizza/chief_hand.png",1f,"hand");
                setPosition(1240,483);
            }
        }

        /**
         * The thought bubble. It fades in at 0.01 per call, about 100 calls, while the ingredient
         * image inside rocks up to 15 degrees each way; once it is half visible, it plays the
         * new-item sound and a flash once.
         */
        private class Thinking extends SimpleBase{
            public boolean appearance=false;
            private float transparency=0;
            private float incr_transp=0.01f;
            private Sprite vegetable_sprite;
            private Rectangle inner_wide=new Rectangle(81,128,331,235);
            private Vector2 rect_center=new Vector2();
            private float max_angle=15;
            private float incr_angle=0.2f;
            private float curr_angle=0;
            private boolean flag_sound=false;
            private FlashElement flash_element;

            public Thinking(float x, float y){
                super(batch,"italy/pizza/thinking.png",1,"");
                setPosition(x,y);
                sprite.setAlpha(0);
                // rect_center is still (0, 0) here; assing_position sets the real center, and
                // pre_calc resets the flash there.
                flash_element=new FlashElement(batch,rect_center.x,rect_center.y,null,true,false);
                flash_element.setIncrScale(.05f);
            }

            public void start(){
                appearance=true;
                transparency=0;
                curr_angle=0;
                flag_sound=false;
            }

            public void stop(){
                appearance=false;
                return;
            }

            public void pre_calc(){
                if(!appearance) return;

                curr_angle+=incr_angle;
                // Reverses at ±15 degrees; at 0.2 per call, one swing from −15 to 15 takes 150
                // calls.
                if(Math.abs(curr_angle)>=max_angle) incr_angle*=-1;
                vegetable_sprite.setRotation(curr_angle);

                if(transparency<1.0f){
                    transparency+=incr_transp;
                    if(transparency>=1.0f) transparency=1.0f;
                    sprite.setAlpha(transparency);
                    vegetable_sprite.setAlpha(transparency);
                    if(transparency>0.5f && !flag_sound){
                        new_object.play();
                        flash_element.reset(rect_center.x,rect_center.y);
                        flag_sound=true;
                    }
                }
                flash_element.ticker();
            }

            /**
             * Needs vegetables.active to be set; builds a fresh sprite from the whole texture of
             * the active ingredient.
             */
            protected void setThinkingAbout(){
                Vegetable vegetable=vegetables.getThinkingAbout();
                Texture texture=vegetable.getTexture();
                Sprite sprite=vegetable.getSprite();
                // The ratio between texture size and the ingredient's displayed size, applied on
                // top of the fit scale below.
                float basic_scale=Math.min(texture.getWidth()/sprite.getWidth(),texture.getHeight()/sprite.getHeight());
                TextureRegion region=new TextureRegion(texture,0,0,texture.getWidth(),texture.getHeight());
                vegetable_sprite=new Sprite(region);
                assing_position(vegetable.name.contains("pineapple"),basic_scale);
                vegetable_sprite.setAlpha(0);
            }

            @Override
            public void draw(){
                // Nothing is drawn while the bubble is hidden or still fully transparent.
                if(!appearance || transparency==0) return;
                super.draw();
                vegetable_sprite.draw(batch);
                if(flash_element!=null) flash_element.draw();
            }

            @Override
            public void dispose(){
                super.dispose();
                if(flash_element!=null) flash_element.dispose();
                flash_element=null;
                vegetable_sprite=null;
            }

            /**
             * Centers the unscaled image on the 331×235 inner area at (81, 128) of the bubble,
             * then scales it about its center, the Sprite default origin, to fit that area: 20%
             * larger for names containing pineapple, multiplied by global_scale. It also records
             * the bubble center for the flash.
             */
            private void assing_position(boolean is_pineapple, float global_scale){
                float act_width=vegetable_sprite.getWidth();
                float act_height=vegetable_sprite.getHeight();
                float center_x=inner_wide.x+inner_wide.width/2;
                float center_y=inner_wide.y+inner_wide.height/2;
                float scale_x=inner_wide.width/act_width;
                float scale_y=inner_wide.height/act_height;
                float scale=Math.min(scale_x,scale_y);
                if(is_pineapple) scale*=1.2f;
                float dx=center_x-act_width/2;
                float dy=center_y-act_height/2;
                vegetable_sprite.setPosition(rect.x+dx,rect.y+dy);
                vegetable_sprite.setScale(scale*global_scale);

                rect_center.x=rect.x+rect.width/2;
                rect_center.y=rect.y+rect.height/2;
            }
        }
    }

    /**
     * Holds three ingredient pools in random order, the first being current; each pool gives the
     * product names to find and matching smashed topping objects.
     */
    private class Pizza_Manager{
        private Array<Ingredients> ingredients=new Array<>();
        private Ingredients current_pool;
        public Pizza_Manager(){
            Array<Ingredients> temp=new Array<>();
            temp.add(new Ingredients("italy/pizza/pizza_1/","tomato"));
            temp.add(new Ingredients("italy/pizza/pizza_2/","green_peper"));
            temp.add(new Ingredients("italy/pizza/pizza_3/","cheese"));
            // A shuffle by random removal, so each remaining pool is equally likely to come next.
            while(temp.size>0){
                int index=rand.nextInt(temp.size);
                ingredients.add(temp.get(index));
                temp.removeIndex(index);
            }
            current_pool=ingredients.get(0);
        }
        protected void dispose(){
            for(Ingredients ingr:ingredients) if(ingr!=null) ingr.dispose();
            ingredients.clear();
            ingredients=null;
        }
        protected void createObjects(){for(Ingredients ingridient:ingredients) ingridient.createObjects();}

        protected String getNextProduct(){return current_pool.getNextIngredient();}
        protected SimpleBase getNextObject(){return current_pool.getNextObj();}
        /**
         * Drops the finished pool and makes the next one current.
         */
        protected void startNextPizza(){
            if(ingredients.size==0) return;
            ingredients.removeIndex(0);
            current_pool=ingredients.get(0);
        }

        /**
         * One pizza's ingredients from a folder: names containing preferred come first and the
         * others follow in random order, while files with smashed in the name are skipped.
         */
        private class Ingredients{
            private Array<String> paths=new Array<>();
            private Array<String> ordered=new Array<>();
            private Array<SimpleBase> ordered_objects=new Array<>();
            private String current="";
            public Ingredients(String path, String preferred){
                paths=ComObject.get_list(path);
                Array<String> temp=new Array<>();
                // the preferred ingredient goes first, the rest in random order
                for(String pth:paths){
                    if(pth.contains("smashed")) continue;
                    if(pth.contains(preferred)) ordered.add(pth);
                    else
                        temp.add(pth);
                }
                while(temp.size>0){
                    int index=rand.nextInt(temp.size);
                    ordered.add(temp.get(index));
                    temp.removeIndex(index);
                }
            }
            protected void dispose(){
                for(SimpleBase base:ordered_objects) if(base!=null) base.dispose();
                ordered_objects.clear();
                ordered_objects=null;
                paths.clear();
                paths=null;
                ordered.clear();
                ordered=null;
            }
            protected void createObjects(){
                for(String path:ordered){
                    // Replaces the last four characters of the path, so "tomato.png" would become
                    // "tomato_smashed.png".
                    String smashed_path=path.substring(0,path.length()-4)+"_smashed.png";
                    SimpleBase base=new SimpleBase(batch,smashed_path,1,smashed_path);
                    // Fits the topping into the pizza at 90%: a 400×400 pizza and a 500×250
                    // topping give min(0.8, 1.6) = 0.8, so it is rebuilt at 0.72. A ratio of
                    // exactly 1 is left unscaled.
                    float k1=pizza.rect.width/base.rect.width;
                    float k2=pizza.rect.height/base.rect.height;
                    float scale=Math.min(k1,k2);
                    if(scale!=1){
                        base.recreate(smashed_path,scale*0.90f);
                    }
                    // Flattens the topping with the pizza's y scale so it lies on the base.
                    base.sprite.setScale(1,pizza.sprite.getScaleY());
                    ordered_objects.add(base);
                }
            }

            /**
             * Returns null once the list is empty; setSmashed then adds nothing.
             */
            private SimpleBase getNextObj(){
                SimpleBase base=null;
                if(ordered_objects.size>0){
                    base=ordered_objects.get(0);
                    ordered_objects.removeIndex(0);
                }
                return base;
            }
            /**
             * An empty string marks the pool as used up; Vegetable.pre_calc then raises the pizza
             * toward the oven.
             */
            public String getNextIngredient(){
                if(ordered.size>0){
                    current=ordered.get(0);
                    ordered.removeIndex(0);
                }else{
                    current="";
                }
                return current;
            }
        }
    }
}
