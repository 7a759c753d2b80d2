/*
 * Runs a bus-boarding drag game. A bus drives in from the left, and the player drags a randomly
 * chosen group of three boy figures onto it. The scene then scrolls one screen width to a second
 * stop, where a pair and a single boy are dragged aboard, and the bus drives off to the right. The
 * owner calls pre_calc each frame to advance the phase, draw to render it, and touched and
 * reset_catched to route drag input to the Multiplet groups. The inner classes share the outer
 * batch, speed, state, touched_boy, flag_pick and timers, so timers created inside
 * Multiplet.touched are what pre_calc later uses to change phase.
 */
package garlato.playandlearn.littletraveller.EnglandSet;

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

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Error_Handler;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SoundPlayer;
import garlato.playandlearn.littletraveller.miscellaneous.TextureRectangle;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class CollectBoys
{
    /**
     * Pool of figure numbers 1 to 6 that create_objects draws from while dealing boys to the three
     * groups; it ends holding only the single boy's number.
     */
    private Array<Integer> numbers = new Array();
    /**
     * Groups of three, two and one boys; the triplet boards at the first stop, the other two at
     * the second.
     */
    private Multiplet triplet,duplet,single;
    /**
     * busStation3 is on screen at the first stop; busStation2 and busStation1 start one world
     * width to the right and scroll in during NEXT_STOP_ARRIVING.
     */
    private BusStation busStation3,busStation2,busStation1;
    private float bus_station_factor=1f;
    private float bus_factor=1f;
    private float standard_delta = 1f/60f;
    /**
     * Fixed distance per pre_calc call, 960 * (1/60) = 16 world units, applied per frame rather
     * than per elapsed second and shared by the bus, the stations, the groups and the wheel
     * rotation.
     */
    private float speed = 960 * standard_delta;
    private Random rand = new Random();
    /**
     * Current phase, one of the states constants; several transitions use state++, so the values 0
     * to 4 must stay consecutive in play order.
     */
    private int state;
    /**
     * Horizontal offset of the background; it falls from 0 to -world_width while the scene scrolls
     * to the second stop and stays there afterwards.
     */
    private float takeoff;
    private Music bus_stop,driving;
    private Finger finger;
    /**
     * One-shot 500 ms timers created by Multiplet.touched: st_delay when the triplet boards,
     * st_finish when every group has boarded; pre_calc nulls each one after it fires.
     */
    private SimpleTimer st_delay,st_finish;
    private World world;
    private SoundPlayer pick_object;
    /**
     * Set on the first drag frame so the pick sound plays once per grab; reset_catched clears it.
     */
    private boolean flag_pick;
    /**
     * Boy currently held by the player, shared by all three groups; null when nothing is held.
     */
    private Boy touched_boy;
    private float[] arr;
    /**
     * 4000 ms idle timer that triggers the finger hint; it is reset during drives, during drags
     * and while a hint is shown.
     */
    private SimpleTimer peer_timer;
    private Texture backGround;
    private Sound correctSound;
    private SpriteBatch batch;
    private Rain rain;
    /**
     * Left half of the background texture, drawn in the first-stop phases instead of the full
     * image.
     */
    private Sprite left_side;
    private Error_Handler eh;

    /**
     * Stores the shared batch, sounds and world, loads the background and pick sound, and ends
     * with create_objects, which needs world for its positions.
     */
    public CollectBoys(SpriteBatch batch, Sound correctSound, Music driving, Music bus_stop, World world, Error_Handler eh)
    {
        pick_object = new SoundPlayer(Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3")));
        state = states.BUS_ARRIVING;
        takeoff = 0f;
        flag_pick = false;
        touched_boy = null;
        arr = new float[4];
        this.batch = batch;
        this.correctSound = correctSound;
        this.world = world;
        this.eh = eh;
        backGround = new Texture("england/collect_boys/backGround2.png");
        backGround.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        rain = new Rain(this.batch);

        left_side = new Sprite(new TextureRegion(backGround, 0, 0, (int) (backGround.getWidth()/2f), backGround.getHeight()));
        left_side.setPosition(0, 0);

        this.bus_stop = bus_stop;
        this.driving = driving;
        finger = new Finger(this.batch, this.world);

        create_objects();
    }

    /**
     * Phase constants; FINISH is assigned directly rather than reached by state++.
     */
    private class states
    {
        public static final int BUS_ARRIVING = 0;
        public static final int TRIPLET = 1;
        public static final int NEXT_STOP_ARRIVING = 2;
        public static final int DUPLET = 3;
        public static final int DEPARTURE = 4;
        public static final int FINISH = 100;
    }

    /**
     * Only the phase is rewound; bus position, takeoff, groups and timers keep their current
     * values.
     */
    public void reset_debug()
    {
        state = states.BUS_ARRIVING;
    }

    public boolean finished()
    {
        return (state==states.FINISH);
    }

    /**
     * Places the stations, builds the bus, then deals the six numbers: three random picks go to
     * the triplet, two of the remaining three to the duplet, and the last one to the single. The
     * bus must exist first because each Multiplet constructor reads the bus destination vectors.
     */
    private void create_objects()
    {
        // With the factor at 1, the second station sits 78 units right of the screen edge.
        float station_offset = 78*bus_station_factor;

        busStation3 = new BusStation(3, new Vector2(151, 300));
        busStation2 = new BusStation(2, new Vector2(world.world_width + station_offset, 331));
        busStation1 = new BusStation(1, new Vector2(world.world_width + 620, 331));
        for (int i = 1; i <= 6; i++) {numbers.add(i);}

        bus = new Bus();

        // This local array shadows the float field arr and is reused for each group's numbers.
        int[] arr = new int[3];
        Vector2[] pos = new Vector2[3];
        int i=0;
        // Stops when three numbers remain, so exactly three are drawn; removing each pick prevents
        // duplicates.
        while (numbers.size > 3)
        {
            int index = rand.nextInt(numbers.size);
            arr[i] = numbers.get(index);
            numbers.removeIndex(index);
            i++;
        }
        pos[0] = new Vector2(303/world.width_factor,337/world.height_factor);
        pos[1] = new Vector2(497/world.width_factor,337/world.height_factor);
        pos[2] = new Vector2(689/world.width_factor,337/world.height_factor);
        triplet = new Multiplet(arr,pos);

        arr = new int[2];
        i=0;
        while (numbers.size > 1)
        {
            int index = rand.nextInt(numbers.size);
            arr[i] = numbers.get(index);
            numbers.removeIndex(index);
            i++;
        }
        pos = new Vector2[arr.length];
        // Duplet and single start one world width to the right and reach the screen as shift moves
        // them during the scroll.
        pos[0] = new Vector2(203/world.width_factor + world.world_width,337/world.height_factor);
        pos[1] = new Vector2(377/world.width_factor + world.world_width,337/world.height_factor);

        duplet = new Multiplet(arr,pos);

        // numbers holds exactly one value here, and it is read without being removed.
        arr = new int[]{numbers.get(0)};
        pos = new Vector2[]{new Vector2(796/world.width_factor + world.world_width,337/world.height_factor)};
        single = new Multiplet(arr,pos);

        peer_timer = new SimpleTimer(4000);
    }

    /**
     * Per-frame update. It may first start a finger hint, then advances the rain and the
     * phase-specific motion, and finally checks the two timers that end a stop. Returning right
     * after a phase change keeps the timer checks from running in the same frame.
     */
    public void pre_calc()
    {
        if (state == states.FINISH) return;
        // A hint starts only in a dragging phase, when the finger is free and 4000 ms have passed
        // since the last reset.
        if ((state == states.TRIPLET) || (state == states.DUPLET)) if ((peer_timer!=null) && (finger.available) && (peer_timer.ticked()))
        {
            if (state == states.TRIPLET)
            {
                // The hint starts at the middle of the triplet's centre boy and ends at the bus's
                // triplet target.
                float x = triplet.center_rect.x + triplet.center_rect.width/2f;
                float y = triplet.center_rect.y + triplet.center_rect.height/2f;
                Vector2 from = new Vector2(x,y);
                Vector2 to = bus.triple_center;
                finger.start(from,to,50);
            }
            else
            {
                // At the second stop the hint picks at random among the groups not yet boarded;
                // with both boarded nothing starts, but the timer is still reset.
                Array<Multiplet> arr = new Array();
                if (!duplet.finished) arr.add(duplet);
                if (!single.finished) arr.add(single);
                int size = arr.size;
                if (size>0)
                {
                    int pick = rand.nextInt(size);
                    Multiplet mp = arr.get(pick);

                    Vector2 from, to;

                    if (mp.equals(duplet))
                    {
                        float x = duplet.center_rect.x + duplet.center_rect.width/2f;
                        float y = duplet.center_rect.y + duplet.center_rect.height/2f;
                        from = new Vector2(x,y);
                        to = bus.double_center;
                    }
                    else
                    {
                        float x = single.center_rect.x + single.center_rect.width/2f;
                        float y = single.center_rect.y + single.center_rect.height/2f;
                        from = new Vector2(x,y);
                        to = bus.single_center;
                    }
                    finger.start(from,to,50);
                }
            }

            peer_timer.reset();
        }

        if (rain!=null) rain.pre_calc();

        if (bus!=null)
        {
            if (state == states.BUS_ARRIVING)
            {
                // Resetting during the drive means the first hint comes 4000 ms after the bus
                // stops.
                peer_timer.reset();
                if (!bus.moveTo())
                {
                    state++;
                    driving.pause();
                    bus_stop.play();
                    return;
                }
            }
            else if (state == states.NEXT_STOP_ARRIVING)
            {
                peer_timer.reset();
                // The bus stays put while the background, stations and waiting groups move left by
                // speed and the wheels turn in place, so the bus appears to drive. Example: with
                // world_width 1920, the scroll lasts 120 frames of 16 units.
                takeoff-=speed;
                busStation1.setPosition();
                busStation2.setPosition();
                busStation3.setPosition();
                bus.rotate_wheels();
                duplet.shift();
                single.shift();
                // After a full screen width, the duplet and single overlap rectangles are
                // re-anchored to their shifted boys before dragging starts.
                if (takeoff<=-world.world_width)
                {
                    state++;
                    driving.pause();
                    bus_stop.play();
                    duplet.updateCoordinates();
                    single.updateCoordinates();
                    return;
                }
            }
            else if (state == states.DEPARTURE)
            {
                // The groups move right with the bus; the scene finishes once the bus reaches the
                // off-screen x0 set when st_finish fired.
                boolean moving = bus.moveTo();
                triplet.ahead();
                duplet.ahead();
                single.ahead();
                if (!moving) state = states.FINISH;
            }

            // st_delay moves TRIPLET on to NEXT_STOP_ARRIVING with the engine sound running.
            if (st_delay!=null) if (st_delay.ticked())
            {
                driving.play();
                state++;
                st_delay = null;
                return;
            }
            // st_finish starts departure: x0 becomes world_width + 50, so moveTo keeps driving
            // until the bus's left edge is past the right screen edge.
            if (st_finish!=null) if (st_finish.ticked())
            {
                st_finish = null;
                state = states.DEPARTURE;
                bus.setX0(world.world_width + 50f);
                driving.play();
            }
        }
    }

    /**
     * Routes a touch to the active group and returns the rectangle being dragged, or null when
     * nothing is held or a group has just boarded. At the second stop, each group is tried only
     * while the other is not caught and it is not finished, so one drag never grabs both; the
     * relay flag reaches only the duplet.
     */
    public Rectangle touched(Vector3 pos, boolean relay_occured)
    {
            if ((triplet!=null) && (((state == states.TRIPLET))))
            {
                return triplet.touched(pos,relay_occured);
            }
            else if ((state == states.DUPLET) && (duplet!=null) && (single!=null))
            {
                if ((!single.catched) && (!duplet.finished)) // duplet is touched
                {
                    Rectangle ret = duplet.touched(pos,relay_occured);
                    if (ret != null) return ret;
                }
                if ((!duplet.catched) && (!single.finished)) // single is touched
                {
                    Rectangle ret = single.touched(pos,false);
                    if (ret != null) return ret;
                }
            }
        return null;
    }

    /**
     * Called on release: clears flag_pick so the next grab plays the pick sound, and lets the held
     * group of the current phase drop its catch unless it has boarded.
     */
    public void reset_catched()
    {
        flag_pick = false;
        if ((triplet!=null) && ((state == states.TRIPLET))) triplet.reset_catched();
        if (state == states.DUPLET)
        {
            if ((duplet!=null) && (!duplet.finished)) if (duplet.catched) duplet.reset_catched();
            if ((single!=null) && (!single.finished)) if (single.catched) single.reset_catched();
        }
    }

    public void draw_debug()
    {
        bus.draw_debug();
    }

    /**
     * Draws by phase. Groups not being dragged are drawn before the bus and a dragged group after
     * it, so a carried group appears in front of the bus. Rain and the finger hint are drawn last
     * in every phase except FINISH.
     */
    public void draw()
    {
        if (state == states.FINISH) return;

        if (state == states.DEPARTURE)
        {
            batch.draw(backGround,takeoff,0);

            busStation2.draw();
            busStation1.draw();

            triplet.draw();
            duplet.draw();
            single.draw();

            bus.draw();
        }
        else if (state == states.DUPLET)
        {
            batch.draw(backGround,takeoff,0);

            busStation2.draw();
            busStation1.draw();

            triplet.draw();

            if ((duplet!=null) && (!duplet.catched)) duplet.draw();
            if ((single!=null) && (!single.catched)) single.draw();

            if (bus!=null) bus.draw();

            if ((duplet!=null) && (duplet.catched)) duplet.draw();
            if ((single!=null) && (single.catched)) single.draw();
        }
        else if (state == states.NEXT_STOP_ARRIVING)
        {
            batch.draw(backGround,takeoff,0);

            busStation3.draw();
            busStation2.draw();
            busStation1.draw();

            // Groups whose first boy is still touchable (still waiting) are drawn first, then
            // boarded groups, then the bus on top.
            if (triplet.boys[0].touchable) triplet.draw();
            if (duplet.boys[0].touchable) duplet.draw();
            if (single.boys[0].touchable) single.draw();

            if (!triplet.boys[0].touchable) triplet.draw();
            if (!duplet.boys[0].touchable) duplet.draw();
            if (!single.boys[0].touchable) single.draw();

            bus.draw();
        }
        else
        {
            // In BUS_ARRIVING and TRIPLET, only the left half of the background and the first
            // station are drawn, and the bus is skipped while it is fully left of the screen.
            left_side.draw(batch);
            busStation3.draw();
            if ((triplet!=null) && (!triplet.catched)) triplet.draw();
            if (bus!=null) if (!bus.out_of_screen()) bus.draw();
            if ((triplet!=null) && (triplet.catched)) triplet.draw();
        }

        rain.draw();

        if ((finger!=null) && (finger.running))
        {
            finger.ticker();
            finger.draw();
            // Resetting here makes the next hint countdown start when the current animation ends.
            peer_timer.reset();
        }
    }

    /**
     * Returns false during the two driving phases, BUS_ARRIVING and NEXT_STOP_ARRIVING, and true
     * in TRIPLET, DUPLET, DEPARTURE and FINISH.
     */
    public boolean let_asset_load()
    {
        if (state == states.BUS_ARRIVING)
        {
            return false;
        }
        else if (state == states.NEXT_STOP_ARRIVING)
        {
           return false;
        }
        else
            return true;
    }

    /**
     * Releases the textures and sounds created here and pauses the two music tracks, which were
     * passed in and are not disposed here; the references are nulled afterwards.
     */
    public void dispose()
    {
        if (backGround!=null) {backGround.dispose();}
        if (busStation1!=null) {busStation1.dispose();}
        if (busStation2!=null) {busStation2.dispose();}
        if (busStation3!=null) {busStation3.dispose();}
        if (triplet!=null){triplet.dispose();}
        if (duplet!=null){duplet.dispose();}
        if (single!=null) {single.dispose();}
        if (bus!=null) {bus.dispose();}
        if (pick_object!=null) {pick_object.dispose();}
        if (finger!=null) {finger.dispose();}
        if (bus_stop.isPlaying()) {bus_stop.pause();}
        if (driving.isPlaying()) {driving.pause();}
        backGround = null;
        busStation1 = null;
        busStation2 = null;
        busStation3 = null;
        triplet = null;
        duplet = null;
        single = null;
        bus = null;
        pick_object = null;
        finger = null;
    }

    public Sprite get_bus_sprite(){return bus.sprite;}

    /**
     * Created in create_objects before the groups, which read its destination vectors.
     */
    public Bus bus;

    /**
     * Bus sprite with rolling wheels and a guard figure. Boarding targets are computed from x0,
     * the stopping point, while the sprite itself starts one world width further left.
     */
    public class Bus
    {
        public Vector2[] triplet_destinations = new Vector2[3]; // coordinates around the current bus position
        public Vector2[] duplet_destinations = new Vector2[2]; // coordinates around the current bus position
        public Vector2[] single_destinations = new Vector2[1]; // coordinates around the current bus position

        public Vector2[] triplet_destinations_origin = new Vector2[3]; // coordinates of the destination containers
        public Vector2[] duplet_destinations_origin = new Vector2[2]; // coordinates of the destination containers
        public Vector2[] single_destinations_origin = new Vector2[1]; // coordinates of the destination containers

        /**
         * Guard offset from the bus origin, as fractions of the sprite size.
         */
        public Vector2 guard_point = new Vector2();

        /**
         * Boys that have boarded, in boarding order; getCoreBoys reads it.
         */
        public Array<Boy> boys = new Array();

        /**
         * Hint end points, computed relative to the stop position x0.
         */
        public Vector2 triple_center = new Vector2();
        public Vector2 double_center = new Vector2();
        public Vector2 single_center = new Vector2();

        private float updated_distance = 0;

        /**
         * Wheel and bus starting points before the constructor subtracts world_width.
         */
        private Vector2 front_wheel_point = new Vector2((1663 - 424),171);
        private Vector2 back_wheel_point = new Vector2((2148 - 424),171);
        private Vector2 point = new Vector2(1060,220);
        /**
         * Field initialisers run before the constructor body, so x0 takes 1060 before point.x is
         * moved left; x0 is the x at which moveTo stops.
         */
        public float x0 = point.x;

        /**
         * Wheel sprite with a highlight overlay; only the wheel sprite rotates, so the overlay
         * stays still while the wheel spins.
         */
        private class Bus_Wheel
        {
            public Sprite sprite;
            public float radius;
            public Blik blik;

            public Bus_Wheel()
            {
                sprite = new Sprite(new TextureRegion(wheel_texture,0,0,wheel_texture.getWidth(),wheel_texture.getHeight()));
                radius = sprite.getWidth()/2f;
                // Origin at the centre, so setRotation spins the wheel about its hub.
                sprite.setOrigin(radius,radius);
                blik = new Blik();
            }

            protected void setPosition(Vector2 pos)
            {
                blik.sprite.setPosition(pos.x,pos.y);
                sprite.setPosition(pos.x,pos.y);
            }

            protected void setRotation(float degrees)
            {
                sprite.setRotation(degrees);
            }

            public void draw()
            {
                sprite.draw(batch);
                blik.draw();
            }

            private class Blik
            {
                public Sprite sprite;

                public Blik()
                {
                    sprite  = new Sprite(new TextureRegion(blick_texture,0,0,blick_texture.getWidth(),blick_texture.getHeight()));
                }

                protected void setPosition(Vector2 pos)
                {
                    sprite.setPosition(pos.x,pos.y);
                }

                public void draw()
                {
                   sprite.draw(batch);
                }
            }
        }

        // the wheels read these textures while being created
        private Texture wheel_texture = new Texture("england/buses/wheel.png");
        private Texture blick_texture = new Texture("england/buses/wheel_bliki.png");

        private Bus_Wheel front_wheel = new Bus_Wheel();
        private Bus_Wheel back_wheel = new Bus_Wheel();

        /**
         * Converts radians to degrees, about 57.3 per radian.
         */
        private float rad_grad = 360f/(2*(float)Math.PI);
        private float pi_2 = (float)Math.PI*2f;
        /**
         * Wheel angle in radians, kept in (-2π, 0] by adding 2π whenever it reaches -2π.
         */
        private float current_angle = 0f;

        private Texture body;
        public Sprite sprite;

        private Vector2 targetPosition;

        /**
         * Target rectangles in absolute coordinates at the stop position; a group boards when its
         * overlap rectangle touches its target.
         */
        public Rectangle triplet_overlap,duplet_overlap,single_overlap;

        public Guard guard;

        /**
         * True once the sprite's right edge is left of x 0, i.e. the bus is entirely off the left
         * side.
         */
        public boolean out_of_screen()
        {
            return ((sprite.getX() + sprite.getWidth()) < 0);
        }

        /**
         * Builds a new array with one CoreBoy per boarded boy, from its offset inside the bus and
         * its pair_key.
         */
        public Array<CoreBoy> getCoreBoys()
        {
            Array<CoreBoy> ret = new Array();
            for (Boy boy : boys) ret.add(new CoreBoy(boy.origin_position,boy.pair_key));

            return ret;
        }

        /**
         * Places the sprite one world width left of its stop, then derives every target from x0
         * and point.y, so targets line up only once the bus has arrived. Fractions are of the
         * sprite size; with a sprite width of 1000, the first triplet seat would be at x0 +
         * 393.65.
         */
        public Bus()
        {
            TextureRectangle tex_rec = ComObject.mipmap("england/buses/bus.png");
            body = tex_rec.texture;
            sprite = new Sprite(new TextureRegion(body,(int)tex_rec.rect.x,(int)tex_rec.rect.y,(int)tex_rec.rect.width,(int)tex_rec.rect.height));
            sprite.setOrigin(0f,0f);

            point.x-=world.world_width;
            front_wheel_point.x-=world.world_width;
            back_wheel_point.x-=world.world_width;

            sprite.setPosition(point.x,point.y);
            front_wheel.setPosition(front_wheel_point);
            back_wheel.setPosition(back_wheel_point);

            targetPosition = new Vector2(x0,point.y);

            triple_center.x = x0 + 547f;
            triple_center.y = point.y + 374f;


            double_center.x = x0 + 322f;
            double_center.y = point.y + 174f;
            single_center.x = x0 + 114f;
            single_center.y = point.y + 374f;

            triplet_overlap = new Rectangle();
            triplet_overlap.x = x0 + sprite.getWidth() * 0.78848416f;
            triplet_overlap.y = point.y + sprite.getHeight() * 0.80803573f;
            triplet_overlap.width = sprite.getWidth() * 0.065804936f;
            triplet_overlap.height = sprite.getHeight() * 0.09151786f;

            Vector2 v1 = new Vector2();
            Vector2 v2 = new Vector2();
            Vector2 v3 = new Vector2();
            v1.y = sprite.getHeight() * 0.46875f;
            v2.y = v1.y;
            v3.y = v1.y;
            v1.x = sprite.getWidth() * 0.39365453f;
            v2.x = sprite.getWidth() * 0.57226795f;
            v3.x = sprite.getWidth() * 0.7356052f;

            triplet_destinations[0] = v1;
            triplet_destinations[1] = v2;
            triplet_destinations[2] = v3;
            // The _origin copies keep offsets relative to the bus; the arrays themselves are then
            // made absolute by adding x0 and point.y.
            triplet_destinations_origin[0] = new Vector2(v1);
            triplet_destinations_origin[1] = new Vector2(v2);
            triplet_destinations_origin[2] = new Vector2(v3);

            for (int i = 0; i < 3; i++)
            {
                triplet_destinations[i].x+=x0;
                triplet_destinations[i].y+=point.y;
            }

            duplet_overlap = new Rectangle();
            duplet_overlap.x = x0 + sprite.getWidth() * 0.41833138f;
            duplet_overlap.y = point.y + sprite.getHeight() * 0.3236607f;
            duplet_overlap.width = sprite.getWidth() * 0.072855465f;
            duplet_overlap.height = sprite.getHeight() * 0.09821428f;

            v1 = new Vector2();
            v2 = new Vector2();
            v1.y = sprite.getHeight() * 0.04464286f;
            v2.y = v1.y;
            v1.x = sprite.getWidth() * 0.2173913f;
            v2.x = sprite.getWidth() * 0.39365453f;


            duplet_destinations[0] = v1;
            duplet_destinations[1] = v2;
            duplet_destinations_origin[0] = new Vector2(v1);
            duplet_destinations_origin[1] = new Vector2(v2);

            for (int i = 0; i < 2; i++)
            {
                duplet_destinations[i].x+=x0;
                duplet_destinations[i].y+=point.y;
            }

            single_overlap = new Rectangle();
            single_overlap.x = x0 + sprite.getWidth() * 0.09635723f;
            single_overlap.y = point.y + sprite.getHeight() * 0.72321427f;
            single_overlap.width = sprite.getWidth() * 0.072855465f;
            single_overlap.height = sprite.getHeight() * 0.09821428f;

            v1 = new Vector2();
            v1.y = sprite.getHeight() * 0.46875f;
            v1.x = sprite.getWidth() * 0.058754407f;

            single_destinations[0] = v1;
            single_destinations_origin[0] = new Vector2(v1);

            single_destinations[0].x+=x0;
            single_destinations[0].y+=point.y;

            guard_point.x = sprite.getWidth() * 0.023501763f;
            guard_point.y = sprite.getHeight() * 0.029017856f;

            // The guard starts at the bus's initial point plus its offset and is carried along in
            // update_bus_attributes.
            guard = new Guard(new Vector2(point.x+guard_point.x,point.y+guard_point.y), bus_factor,batch);
            guard.init_point = new Vector2(guard_point);

            // Rolling without slip: angle in radians = distance / radius. With a radius of 40, 16
            // units give 0.4 rad, about 22.9 degrees per frame.
            incr_angle = speed/front_wheel.radius;
        }

        private float incr_angle;

        /**
         * Changes only the stop coordinate; targets computed in the constructor are not
         * recomputed.
         */
        public void setX0(float x)
        {x0 = x;}

        /**
         * Turns the wheels by one frame's distance without moving anything, used while the
         * background scrolls. Negative angles turn them clockwise, matching travel to the right.
         */
        public void rotate_wheels()
        {
            current_angle-=incr_angle;
            if (current_angle<=-pi_2) current_angle = current_angle + pi_2;
            float degrees = current_angle * rad_grad;
            front_wheel.setRotation(degrees);
            back_wheel.setRotation(degrees);
        }

        /**
         * Moves sprite, guard and wheels by delta and turns the wheels by delta / radius, the same
         * rule as rotate_wheels.
         */
        private void update_bus_attributes(float delta)
        {
            guard.point.x +=delta;
            guard.setPosition();

            sprite.translateX(delta);

            front_wheel_point.x += (delta);
            back_wheel_point.x += (delta);
            front_wheel.setPosition(front_wheel_point);
            back_wheel.setPosition(back_wheel_point);

            float angle = delta/front_wheel.radius;
            current_angle-=angle;
            if (current_angle<=-pi_2) current_angle = current_angle + pi_2;
            float degrees = current_angle * rad_grad;
            front_wheel.setRotation(degrees);
            back_wheel.setRotation(degrees);
        }

        /**
         * Advances the bus one step and returns true while it is still short of x0; the last step
         * may pass x0 when the distance is not a multiple of speed.
         */
        public boolean moveTo()
        {
            updated_distance = speed;
            point.x += updated_distance;
            update_bus_attributes(updated_distance);
            boolean arrived = (point.x>=x0);

            return !arrived;
        }

        public void draw_debug()
        {
            sprite.draw(batch);
        }

        public void draw()
        {
            sprite.draw(batch);

            guard.draw();

            front_wheel.draw();
            back_wheel.draw();
        }



        /**
         * Frees the bus body, the wheel and highlight textures, and the guard; the wheel sprites
         * were built on these textures.
         */
        public void dispose()
        {
            if (body != null) body.dispose();
            if (wheel_texture!=null) wheel_texture.dispose();
            if (blick_texture!=null) blick_texture.dispose();
            if (guard!=null) guard.dispose();
        }
    }

    /**
     * Station image drawn at a point that setPosition moves left by speed on each call; the point
     * is the vector passed in, not a copy.
     */
    private class BusStation
    {
        private Texture texture;
        private Vector2 point;
        private int number;

        BusStation(final int number, Vector2 v)
        {
            point = v;
            this.number = number;
            texture = new Texture("england/collect_boys/bus_station_" + Integer.toString(this.number) + ".png");
        }

        public void setPosition()
        {
            point.x -= speed;
        }

        /**
         * Draw failures, including OutOfMemoryError, are logged to the error handler with a
         * BusStationDraw prefix instead of propagating.
         */
        public void draw()
        {
            try
            {
                batch.draw(texture,point.x,point.y);
            }
            catch (OutOfMemoryError oome)
            {
                eh.add("BusStationDraw " + oome.getMessage());
            }
            catch (Exception e)
            {
                eh.add("BusStationDraw " + e.getMessage());
            }
        }

        public void dispose()
        {
            if (texture!=null){texture.dispose();}
        }
    }

    /**
     * Group of boys dragged as one unit. center_rect is the hint start area and overlap_rect the
     * area tested against the bus target; catched marks a drag in progress and finished marks a
     * boarded group.
     */
    private class Multiplet
    {
        private Boy[] boys;
        public boolean catched,finished;
        public Rectangle overlap_rect;
        public Rectangle center_rect = new Rectangle();

        public Multiplet(int[] arr, Vector2[] pos)
        {
            catched = false;
            finished = false;
            boys = new Boy[arr.length];
            if (arr.length == 3)
            {
                for (int i=0; i<arr.length; i++) boys[i] = new Boy(arr[i],pos[i], bus.triplet_destinations[i], bus.triplet_destinations_origin[i]);
                // center_rect refers to the middle boy's own rect, so it follows that boy.
                center_rect = boys[1].rect;

                overlap_rect = new Rectangle();
                overlap_rect.x = boys[0].rect.x;
                overlap_rect.y = boys[0].rect.y;
                overlap_rect.height = boys[0].rect.height;
                // Spans from the left edge of the first boy to the right edge of the third, given
                // positions laid out left to right.
                overlap_rect.width = (boys[2].rect.x+boys[2].rect.width)-boys[0].rect.x;
            }
            else if (arr.length == 2)
            {
                for (int i=0; i<arr.length; i++) boys[i] = new Boy(arr[i],pos[i], bus.duplet_destinations[i], bus.duplet_destinations_origin[i]);

                // The duplet starts one world width off screen, so center_rect is placed where the
                // pair will be after the scroll; it is a separate rectangle that shift does not
                // move.
                center_rect.x = boys[0].rect.x - world.world_width;
                center_rect.y = boys[0].rect.y;
                center_rect.height = boys[0].rect.height;
                center_rect.width = (boys[1].rect.x+boys[1].rect.width)-boys[0].rect.x;

                overlap_rect = new Rectangle();
                overlap_rect.x = boys[0].rect.x;
                overlap_rect.y = boys[0].rect.y;
                overlap_rect.height = boys[0].rect.height;
                overlap_rect.width = (boys[1].rect.x+boys[1].rect.width)-boys[0].rect.x;
            }
            else
            {
                boys[0] = new Boy(arr[0],pos[0], bus.single_destinations[0], bus.single_destinations_origin[0]);
                center_rect = boys[0].rect;
                // The single boy's own rectangles are used directly, so they move with the boy.
                overlap_rect = boys[0].overlap_rect;
            }
        }

        /**
         * Re-anchors overlap_rect's corner to the first boy; width and height keep their
         * construction values. For the single, this writes into the boy's own overlap_rect.
         */
        public void updateCoordinates()
        {
            if (boys.length==1)
            {
                overlap_rect.x = boys[0].rect.x;
                overlap_rect.y = boys[0].rect.y;
            }
            else
            {
                overlap_rect.x = boys[0].rect.x;
                overlap_rect.y = boys[0].rect.y;
            }
        }

        /**
         * Moves every boy's rectangle and start point left by speed so the two stay aligned during
         * the scroll; ahead does the same to the right during departure.
         */
        public void shift()
        {
            for (Boy boy: boys)
            {
                boy.init_point.x-=speed;
                boy.rect.x-=speed;
            }
        }

        public void ahead()
        {
            for (Boy boy: boys)
            {
                boy.init_point.x+=speed;
                boy.rect.x+=speed;
            }
        }

        /**
         * Ends a drag. If the held boy has not boarded, every boy in this group is sent back;
         * touched_boy is cleared either way.
         */
        public void reset_catched()
        {
            catched = false;
            if (touched_boy!=null)
            {
                if (!touched_boy.departure)
                {
                    for (Boy boy: boys)
                    {
                        boy.catched = false;
                        boy.go_back();
                    }
                }
                touched_boy = null;
            }
        }

        /**
         * Per-frame drag handler: picks the touched boy, moves the whole group by the same offset
         * and checks the target. Example: a touch at (500, 400) on a boy rect at (450, 330) sized
         * 80 by 120 gives an offset of (10, 10), applied to every boy.
         */
        public Rectangle touched(Vector3 pos, boolean relay_occured)
        {
            if (state == states.BUS_ARRIVING) return null;
            if (state == states.NEXT_STOP_ARRIVING) return null;

            if ((touched_boy!=null) && (!touched_boy.touchable)) { return null;}
            // When relay_occured is set, touched_boy is cleared so the search below picks a boy again.
            if (relay_occured) touched_boy = null;

            if (touched_boy == null)
            {

                for (Boy boy : boys) {
                    if ((boy.touchable) && (boy.rect.contains(pos.x, pos.y))) {
                        catched = true;
                        touched_boy = boy;
                        break;
                    }
                }
            }
            // offset that moves the touched boy's center onto the touch point
            if (touched_boy!=null)
            {
                float x = pos.x - touched_boy.rect.width/2f - touched_boy.rect.x;
                float y = pos.y - touched_boy.rect.height/2f - touched_boy.rect.y;

                // Sound errors are swallowed, so a failed playback never ends the drag.
                if (!flag_pick) {try
                {
                    pick_object.call();
                }
                catch (Exception e) {}

                    flag_pick = true;
                }

                // Any drag postpones the next hint and cancels one in progress.
                peer_timer.reset();
                if (finger.running) finger.stop();

                Rectangle destination_rect;
                if (boys.length ==  3) destination_rect = bus.triplet_overlap;
                else if (boys.length ==  2) destination_rect = bus.duplet_overlap;
                else destination_rect = bus.single_overlap;

                for (Boy boy : boys) {
                    boy.rect.x += x;
                    boy.rect.y += y;
                    boy.catched = true;
                }
                updateCoordinates();
                // On boarding, the boys become untouchable, are scaled to 0.9, sent toward their
                // bus seats and appended to bus.boys. A triplet starts st_delay, and st_finish
                // starts once all three groups are finished. Returning null ends the drag for the
                // caller.
                if (overlap_rect.overlaps(destination_rect)) {
                    finished = true;
                    catched = false;
                    for (Boy boy : boys) {
                        boy.touchable = false;
                        boy.catched = false;
                        boy.departure = true;
                        boy.sprite.setScale(0.9f);
                        boy.go_dest();
                        bus.boys.add(boy);
                    }
                    correctSound.play();
                    if (boys.length == 3) st_delay = new SimpleTimer(500);
                    if ((triplet.finished) && (duplet.finished) && (single.finished))
                        st_finish = new SimpleTimer(500);
                    touched_boy = null;
                    return null;
                }
                return overlap_rect;
            }
            return null;
        }

        public void draw()
        {
            for (Boy boy : boys) if (boy!=null) boy.draw(batch);
        }

        public void dispose()
        {
            for (Boy boy : boys) if (boy!=null) boy.dispose();
        }
    }

    /**
     * DraggedObject for one numbered figure; its texture is chosen by number, and init is called
     * after init_point, dest_point, texture and overlap_factor are set.
     */
    private class Boy extends DraggedObject
    {
        public Vector2 origin_position;

        public Boy(int number,Vector2 init_point,Vector2 dest_point, Vector2 origin_position)
        {
            super(number);
            this.origin_position = origin_position;
            this.init_point = init_point;
            this.dest_point = dest_point;
            texture = new Texture("england/wheel/boy" + Integer.toString(number) + ".png");
            overlap_factor = 0.6f;
            this.init(this.init_point);
            sprite.setPosition(rect.x, rect.y);
        }

        public void dispose()
        {
            super.dispose();
        }
    }
}
