package garlato.playandlearn.littletraveller.EgyptSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.SoundPlayer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Pyramids
{
    private class pyramid_name
    {
        public static final int BIG = 0;
        public static final int MEDIUM = 1;
        public static final int SMALL = 2;
    }

    private class pyramid_position
    {
        public static final int LEFT = 0;
        public static final int CENTER = 1;
        public static final int RIGHT = 2;
    }

    public class fragment_layer
    {
        public static final int BOTTOM = 0;
        public static final int MIDDLE = 1;
        public static final int TOP = 2;

        private fragment_layer()
        {
        }
    }

    /**
     * One family's three layer pieces, built bottom, middle, top.
     */
    private class fragments // all fragments
    {
        public int name;
        private fragment big_fragment;
        private fragment medium_fragment;
        private fragment small_fragment;

        public boolean completed = false;// if all the 3 layers are assembled

        /**
         * Pieces are appended to the shared layer lists as they are made, so creating families in
         * the order BIG, MEDIUM, SMALL gives each list that same index order.
         */
        public fragments(SpriteBatch batch, int family)
        {
            name = family;

            big_fragment = new fragment(this,  batch, fragment_layer.BOTTOM);
            big_fragments.add(big_fragment);

            medium_fragment = new fragment(this,  batch, fragment_layer.MIDDLE);
            medium_fragments.add(medium_fragment);

            small_fragment = new fragment(this,  batch, fragment_layer.TOP);
            small_fragments.add(small_fragment);
        }

        /**
         * Takes a fragment_layer value; any other value gives null.
         */
        public fragment get_fragment(int layer)
        {
            if(layer == fragment_layer.BOTTOM)
                return big_fragment;
            else if(layer == fragment_layer.TOP)
                return small_fragment;
            else if(layer == fragment_layer.MIDDLE)
                return medium_fragment;

            return null; // dummy
        }

        public void dispose()
        {
            big_fragment.dispose();
            medium_fragment.dispose();
            small_fragment.dispose();
        }
    }

    /**
     * A full or merged pyramid image drawn at its texture size; hidden until todraw is set.
     */
    private class whole_object//An object which is a whole pyramid, i.e. all three layers
    {
        private boolean todraw = false;
        private Texture texture;
        public Rectangle rect = new Rectangle();

        public whole_object(String path, float stretch, float x, float y)
        {
            texture = new Texture(path);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            rect.width = texture.getWidth() ;
            rect.height = texture.getHeight() ;

            rect.x = x ;
            rect.y = y ;
        }

        public void draw()
        {
            if(todraw)
                batch.draw(texture, rect.x, rect.y);
        }

        public void dispose()
        {
            texture.dispose();
        }
    }

    /**
     * One layer piece: rect follows the drag, init_rect is its start slot and dest_rect its place
     * on the pyramid.
     */
    public class fragment//an object which is only a  layer of the pyramid
    {
        private SpriteBatch batch;
        private Dragging drag;
        public Texture texture;

        public int layer;//equivalent to fragment_layer.BOTTOM, fragment_layer.MIDDLE or fragment_layer.TOP
        public int pos; // equivalent to pyramid_position.LEFT, pyramid_position.CENTER or pyramid_position.RIGHT
        public int family_name;//to which pyramid does it belong?

        public Rectangle rect = new Rectangle();//current position
        public Rectangle init_rect = new Rectangle();
        public Rectangle dest_rect = new Rectangle();//position when assembled

        public Rectangle overlap_rect = new Rectangle();
        private float overlap_factor = 0.4f;

        public boolean todraw = true;
        public boolean touchable = true;
        public boolean catched = false;

        public boolean departure = false;//true when it has been assembled into the pyramid

        private long start_time;
        private long interval = 1000*2; // 2 secs

        public fragments parent;

        public fragment(fragments parent, SpriteBatch batch, int layer)
        {
            this.parent = parent;
            this.layer = layer;
            this.batch = batch;
            family_name = this.parent.name; // name is either equivalent to pyramid_name.BIG or pyramid_name.MEDIUM or pyramid_name.SMALL

            // Example: family BIG, layer MIDDLE gives
            // "egypt/pyramids/pyramid_big_middle_SEPARATE.png".
            String common_to_all = base_path + "pyramid_";
            String separate = common_to_all + pyramid_key_name.get(this.parent.name) + "_";
            String last = separate + pyramid_key_layer.get(this.layer) + "_SEPARATE.png";

            texture = new Texture(last);
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            rect.width = texture.getWidth();
            rect.height = texture.getHeight() ;

//Creating another rect to help with dragging
            overlap_rect.width = rect.width * overlap_factor; // 40% of the fragment's width
            overlap_rect.height = rect.height ;

            dest_rect.width = rect.width;
            dest_rect.height = rect.height ;

            init_rect.width = rect.width ;
            init_rect.height = rect.height ;

            start_time = TimeUtils.millis();
        }

        /**
         * Dragging is made on the first touch, after set_fragments has filled init_rect.
         */
        public void implement_touch(boolean flag_touched, Vector3 coord)
        {

            if(drag == null)
            {
                drag = new Dragging(rect, init_rect.x, init_rect.y);
            }

            drag.touch_result(flag_touched, coord);
        }

        public void dispose()
        {
            texture.dispose();
        }

        public void update_overlap_rect()
        {
            // Example: a 200-wide piece has an 80-wide overlap_rect starting 60 px in from rect.x,
            // so only overlaps near the centre count.
            overlap_rect.x = rect.x + (rect.width - overlap_rect.width)/2f;//centering
            overlap_rect.y = rect.y ;//with the rest
        }

        public boolean isCompleted()
        {
            return parent.completed;
        }

        public void go_dest()//snaps to its final position
        {
            rect.x = dest_rect.x;
            rect.y = dest_rect.y;

            departure = true;
            update_overlap_rect();
        }

        public void go_back()
        {
            rect.x = init_rect.x;
            rect.y = init_rect.y;

            update_overlap_rect();
        }

        /**
         * Throttles the wrong sound per piece: returns true at most once every 2000 ms and
         * restarts the count each time it does.
         */
        public boolean start_wrong_sound()
        {
            long delta = TimeUtils.millis() - start_time; // milli secs passed
           if(delta >= (interval))
           {
                start_time = TimeUtils.millis(); // extend interval
                return true;
           }
           return false;
        }

        public void reset_timer()
        {
            // Turns start_time into its negative, e.g. 5000 becomes -5000 (and stays so on later
            // calls), so the next start_wrong_sound call sees a delta of now + 5000, far past
            // 2000 ms, and returns true at once.
            start_time = -Math.abs(start_time);
        }

        public void set_position(int position)
        {
            pos = position; // this shall be the position where it is initially
       }

        public void draw()
        {
            if(todraw)
                batch.draw(texture, rect.x, rect.y);
        }

    }

    private HashMap<Integer, String> pyramid_key_name = new HashMap<Integer, String>();
    private HashMap<Integer, String> pyramid_key_layer = new HashMap<Integer, String>();

    private HashMap<Integer, whole_object> whole_objects = new HashMap<Integer, whole_object>();
    private HashMap<Integer, whole_object> bottoms_middles = new HashMap<Integer, whole_object>();
    Array<fragments> fragments_set = new Array<fragments>();//order is big, medium, small

    public Array<fragment> big_fragments = new Array<fragment>();
    private Array<fragment> medium_fragments = new Array<fragment>();
    private Array<fragment> small_fragments = new Array<fragment>();

    private Array<fragment> render_big = new Array<fragment>();//new pyramids
    private Array<fragment> render_medium = new Array<fragment>();//new pyramids
    private Array<fragment> render_small = new Array<fragment>(); // new pyramids

    private Array<fragment> caps = null;//medium, then small
    private Array<Integer> render_fragments = new Array<Integer>();//order of rendering these fragments

    private Array<Integer> indexes = new Array<Integer>(); // To randomly select an item from the set of caps.
    private int state = 1;//1 while placing the middle layers, 2 while placing the top layers

    public float stretch_big = 0.67f;//default
    private float stretch_medium = .5f;//default
    private float stretch_small = .35f;//default

    private float ammendment = 1f;//correction factor for the merged stretches

    public float stretch_big_merged = 0.7f * ammendment;//default
    private float stretch_medium_merged = .5f * ammendment;//default
    private float stretch_small_merged = .35f * ammendment;//default

    private HashMap<Integer, Float> stretchers = new HashMap<Integer, Float>();

    private String base_path = "egypt/pyramids/";

    float world_width;
    float world_height;

    public boolean dragging = false; // indicates whether the user is dragging a fragment
    Sound wrongSound;
    Sound correctSound;
    Random rand;

    public HashMap<Integer, Array<fragment>> rendering = new HashMap<Integer, Array<fragment>>();//contains the render lists
    private boolean flag_pick = false;
    private fragment touched_object = null;
    float margin;
    SpriteBatch batch;
    public boolean flag_remove_small_and_medium = false;
    public boolean draw_all_pyramids = true;
    float step;//for the animation at the end of the game

    private SoundPlayer pick_object;
    private SoundPlayer new_object ;

    private SimpleTimer peer_timer ;
    private Finger finger;

    public boolean active = false;
    public Pyramids(SpriteBatch _batch, String _base_path, float _world_width, float _world_height, float _margin, Sound _wrongSound, Sound _correctSound)
    {
        batch = _batch;

        world_width = _world_width;
        world_height = _world_height;

        // All layout uses a quarter of the margin passed in.
        margin = _margin / 4f;

        wrongSound = _wrongSound;
        correctSound = _correctSound ;

        rand = new Random();

//Phase initiation
        pyramid_key_name.put(pyramid_name.BIG, "big");
        pyramid_key_name.put(pyramid_name.MEDIUM, "medium");
        pyramid_key_name.put(pyramid_name.SMALL, "small");

        // Keyed with pyramid_name constants but looked up with fragment_layer values; both run
        // 0..2, so BOTTOM finds "down", MIDDLE "middle" and TOP "top".
        pyramid_key_layer.put(pyramid_name.BIG, "down");
        pyramid_key_layer.put(pyramid_name.MEDIUM, "middle");
        pyramid_key_layer.put(pyramid_name.SMALL, "top");

        stretchers.put(pyramid_name.BIG, stretch_big);
        stretchers.put(pyramid_name.MEDIUM, stretch_medium);
        stretchers.put(pyramid_name.SMALL, stretch_small);

//Rendering objects
        fragments_set.add(new fragments(batch, pyramid_name.BIG));
        fragments_set.add(new fragments(batch, pyramid_name.MEDIUM));
        fragments_set.add(new fragments(batch, pyramid_name.SMALL));

//        Phases initiation
        inrange_within_equal_fragments(big_fragments); // This is the function that initiates 3 fragment object with positions 0, 1, 2
        random_within_equal_fragments(medium_fragments);
        random_within_equal_fragments(small_fragments);

//        Having the rendering lists
        rendering.put(pyramid_name.BIG, render_big);
        rendering.put(pyramid_name.MEDIUM, render_medium);
        rendering.put(pyramid_name.SMALL, render_small);

//        Assigning positions according to the predefined reference

        set_big_fragments();//set all the positions for 3 big fragments in the main group (big, medium, small)
        set_fragments(fragment_layer.MIDDLE);
        set_fragments(fragment_layer.TOP);
        // TOP is left out until state 2, so top pieces are not drawn before all middles are
        // placed.
        render_fragments.add(fragment_layer.BOTTOM);
        render_fragments.add(fragment_layer.MIDDLE);

        // step is 1/40 of the medium family's middle layer width, e.g. 200 px gives 5 px per move
        // in rebuildScene.
        step = (fragments_set.get(1).get_fragment(fragment_layer.MIDDLE).rect.width)/40f;//for the animation at the end

//Participators in this phase
       caps = render_medium;//initial phase
        pick_object = new SoundPlayer(Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3")));
        new_object = new SoundPlayer(Gdx.audio.newSound(Gdx.files.internal("new_object.mp3")));

//      Peering mechanism
        peer_timer = new SimpleTimer(1000 * 4);

        finger = new Finger(batch, new World(world_width, world_height));
    }

    /**
     * Called for each touch frame. Keeps the same piece until reset_catched clears it; a new pick
     * happens only when none is held. Returns the piece's rect while it is dragged, null when
     * nothing is held or the piece has just been placed.
     */
    public Rectangle touched(Vector3 vector3)//throughout the game
    {
        boolean flag_touch = false;
        dragging = false;

        if(touched_object == null)
            for(fragment frag : caps)
                if(frag.touchable) // all of the pyramids in caps (medium, small or at start, small, medium)
                {
                    if(frag.rect.contains(vector3.x, vector3.y))
                    {
                        touched_object = frag;
                        touched_object.catched = true;

                        // flag_touch reaches implement_touch as true only on the frame the piece
                        // is picked.
                        flag_touch = true;
                        break;
                    }
                }

        if(touched_object != null)
        {
            if(touched_object.departure)//to distinguish items in stage which have already departed from those that are still upstage, this is to allow swapping of objects within caps
                return null;

            // The pick sound plays once per drag; reset_catched clears flag_pick. An exception
            // from the sound player is swallowed so it cannot stop the drag.
            if(!flag_pick)
            {
                try{
                    pick_object.call();
                    }
                catch(Exception e){}
                flag_pick = true;
            }
            // Any drag restarts the 4 s hint countdown and stops a running finger hint.
            peer_timer.reset();//allowed to cooldown again
            if(finger.running)
                finger.stop();

            dragging = true;
            touched_object.implement_touch(flag_touch, vector3);
            touched_object.update_overlap_rect();

            // state == 1 makes the bottoms the reference layer; in state 2 the middles are.
            if(departure(touched_object, wrongSound, state == 1))
            {
                dragging = false;//not any longer

                // go_dest sets departure, so reset_catched will not send the piece back.
                touched_object.go_dest();//do not return to where from, go to its final destination
                correctSound.play();

                if(state == 1)
                    replace_with_merged(touched_object);//in state 1 the middle layers are placed, so bottom and middle get replaced by their merged counterpart
                else
                    bottoms_middles.get(touched_object.family_name).todraw = false;// in state 2 the merged bottom and middle is no longer needed


                // State 1 ends when all middles are placed, state 2 when all tops are.
                if(completed_phase(caps))//completion of phase 1 shifts to state 2, and completion of phase 2 shifts to final animation
                {
                    if(state == 1)
                    {
                        try{
                            new_object.call();
                            }
                        catch(Exception e){}
                        caps = render_small;// this group of objects gets drawn last so there are currently drawn top most
                        // From now on the top list is drawn after the bottom and middle lists.
                        render_fragments.add(fragment_layer.TOP);
                        state = 2;
                    }
                    else if(state == 2)
                        flag_remove_small_and_medium = true;
                }


                return null;
            }
            else
                return touched_object.rect;
        }
        return null;

    }

    /**
     * Shows the merged bottom-and-middle image for this family and hides its separate middle and
     * bottom pieces.
     */
    private void replace_with_merged(fragment frag)//bottom and middle are being replaced by their merged version
    {
        int key = frag.family_name;
        bottoms_middles.get(key).todraw = true;

//        Medium
        for(fragment them : render_medium)
            if(them.family_name == frag.family_name)
            {
                them.todraw = false;
                break;
            }

//        Big
       for(fragment them : render_big)
            if(them.family_name == frag.family_name)
            {
                them.todraw = false;
                break;
            }

    }

    /**
     * Called when a drag ends. Placed pieces stay at their destination; others go back to
     * init_rect. With nothing held it only clears the flags.
     */
    public void reset_catched()//when the dragging is done, where should it go back to, Initial position or Destination
    {
        flag_pick = false;
        dragging = false;
        if(touched_object != null)
        {
            if(!touched_object.departure)
            {
                touched_object.catched = false;
                touched_object.go_back();
            }

            touched_object = null;
        }

    }

    /**
     * An empty list counts as completed.
     */
    public boolean completed_phase(Array<fragment> caps)//true when all of them have reached their destination
    {
        for(int x = 0; x < caps.size; x++)
            if(caps.get(x).departure == false)
                return false;
        return true;
    }

    /**
     * Called once per frame for the end animation. Returns true once the big pyramid has reached
     * the left margin, or started there, and both other pyramids lie past world_width + 20. min_x
     * starts at twice the world width so the first min always takes a real x.
     */
    public boolean rebuildScene()//end animation: big pyramid moves left, the others move off to the right
    {
        float min_x = world_width * 2;
        boolean flag_at_origin = false;
        for(fragments fr : fragments_set)
        {

            if(fr.name == pyramid_name.BIG)
            {
                whole_object big = whole_objects.get(pyramid_name.BIG);
                // A big pyramid that started LEFT already sits at margin and is never moved.
                if(big.rect.x <= margin || fr.big_fragment.pos == pyramid_position.LEFT)
                    flag_at_origin = true;
                else
                {
                    big.rect.x -= step;
                    if(big.rect.x < margin)
                        big.rect.x = margin;
                }
            }
            else
            {
                // This branch runs once for the MEDIUM entry and once for the SMALL entry, so both
                // pyramids move 2 * step per call; with step 5 that is 10 px a frame.
                whole_objects.get(pyramid_name.MEDIUM).rect.x += step;
                min_x  = Math.min(min_x, whole_objects.get(pyramid_name.MEDIUM).rect.x);
                whole_objects.get(pyramid_name.SMALL).rect.x += step;
                min_x  = Math.min(min_x, whole_objects.get(pyramid_name.SMALL).rect.x);
            }
        }

        if(flag_at_origin == true && min_x > world_width + 20)
        {
            flag_remove_small_and_medium = false;
            draw_all_pyramids = false;
            return true;
        }
        else
            return false;
    }

    /**
     * Draws only the small family's images and pieces, the counterpart of draw_fragments.
     */
    public void draw_small_pyramid()
    {
        whole_objects.get(pyramid_name.SMALL).draw();
        bottoms_middles.get(pyramid_name.SMALL).draw();

        fragment queue = null;//the dragged fragment, drawn last so it stays on top
        for(int x = 0; x < render_fragments.size; x++)
        {
            Array<fragment> layer = rendering.get(render_fragments.get(x));
            if(layer != null)
            {
                for(fragment frag : layer)
                {
                    // After the end animation clears draw_all_pyramids, only big-family pieces are
                    // drawn here too.
                    if(draw_all_pyramids)
                    {
                        if(!frag.catched)
                        {
                            if(frag.family_name == pyramid_name.SMALL)
                                frag.draw();
                        }
                        else
                            queue = frag;
                    }
                    else if(frag.family_name != pyramid_name.BIG)//should leave out the left over 'remains' of medium and small.
                        continue;
                    else
                    {
                        if(!frag.catched)
                            frag.draw();
                        else
                            queue = frag;
                    }

                }
            }
        }
        if(queue != null)
            queue.draw();
    }

    /**
     * Draws the big and medium families; the small family is drawn by draw_small_pyramid. A caught
     * piece of any family is held back and drawn last so it stays on top.
     */
    public void draw_fragments()
    {
        // Hint: when the 4 s countdown ticks, a finger moves from a random still-touchable piece's
        // start centre to its destination centre. indexes maps the random pick back to a touchable
        // index in caps.
        if(peer_timer.ticked() && finger.available)
        {
            indexes.clear();
            for(int x = 0; x< caps.size; x++)
                if(caps.get(x).touchable)
                    indexes.add(x);

            if(indexes.size > 0) // while approaching the end
            {
                int ind = rand.nextInt(indexes.size);
                ind = indexes.get(ind);
                fragment frag = caps.get(ind);
                Rectangle start = frag.init_rect;
                Rectangle stop = frag.dest_rect;
                Vector2 first = new Vector2(start.x + start.width/2f, start.y + start.height/2f);
                Vector2 second = new Vector2(stop.x + stop.width/2f, stop.y + stop.height/2f);
                finger.start(first, second, 25);
            }
        }

        whole_objects.get(pyramid_name.BIG).draw();
        whole_objects.get(pyramid_name.MEDIUM).draw();

        bottoms_middles.get(pyramid_name.BIG).draw();
        bottoms_middles.get(pyramid_name.MEDIUM).draw();

        fragment queue = null;//the dragged fragment, drawn last so it stays on top
        for(int x = 0; x < render_fragments.size; x++)
        {
            Array<fragment> layer = rendering.get(render_fragments.get(x));
            if(layer != null)
            {
                for(fragment frag : layer)
                {
                    // After the end animation clears draw_all_pyramids, only big-family pieces are
                    // drawn.
                    if(draw_all_pyramids)
                    {
                        if(!frag.catched)
                        {
                            if(frag.family_name != pyramid_name.SMALL)
                                frag.draw();
                        }
                        else
                            queue = frag;
                    }
                    else if(frag.family_name != pyramid_name.BIG)//should leave out the left over 'remains' of medium and small.
                        continue;
                    else
                    {
                        if(!frag.catched)
                            frag.draw();
                        else
                            queue = frag;
                    }

                }
            }
        }
        if(queue != null)
            queue.draw();

        if(finger != null)
            if(finger.running)
            {
                finger.ticker();
                finger.draw();
                // While the finger runs the countdown is reset every frame, so the next hint waits
                // 4 s after this one ends.
                peer_timer.reset();
            }
    }

    private void inrange_within_equal_fragments(Array<fragment> fragments)
    {
        if((rand.nextInt() & 1) == 1)
        {
            // The bottoms go either L, C, R or R, C, L, so the medium family's bottom is always in
            // the centre and big and small trade ends.
            fragments.get(0).set_position(pyramid_position.LEFT);
            fragments.get(1).set_position(pyramid_position.CENTER);
            fragments.get(2).set_position(pyramid_position.RIGHT);
        }
        else
        {
            fragments.get(0).set_position(pyramid_position.RIGHT);
            fragments.get(1).set_position(pyramid_position.CENTER);
            fragments.get(2).set_position(pyramid_position.LEFT);
        }
    }

    /**
     * Gives each of the six orders an equal chance by drawing from the positions still left; the
     * third piece takes the one remaining.
     */
    private void random_within_equal_fragments(Array<fragment> fragments)
    {
        Array<Integer> collection = new Array<Integer>();
        collection.add(pyramid_position.LEFT);
        collection.add(pyramid_position.CENTER);
        collection.add(pyramid_position.RIGHT);

        int index = rand.nextInt(3);
        fragments.get(0).set_position(collection.get(index));
        collection.removeIndex(index);

        index = rand.nextInt(2);
        fragments.get(1).set_position(collection.get(index));
        collection.removeIndex(index);

        fragments.get(2).set_position(collection.get(0));//the only member left in the collection
    }

    /**
     * Checks the dragged piece against the layer below it: bottoms while placing_middles is true,
     * middles otherwise. A match needs the same family_name and overlapping overlap_rects; it makes
     * the piece untouchable and returns true. Overlapping a piece of another family plays
     * wrongSound, throttled, unless that family is marked completed.
     */
    public boolean departure(fragment fragment, Sound wrongSound, boolean placing_middles)
    {
        boolean touched_something = false;

        Array<fragment> reference_list;
        if(placing_middles)//while placing the middle layers
            reference_list = big_fragments;
        else
            reference_list = medium_fragments;

        for(fragment frag : reference_list)
        {
            if(frag.overlap_rect.overlaps(fragment.overlap_rect))
            {
                touched_something = true;
                if(frag.family_name == fragment.family_name)
                {
                    fragment.touchable = false;
                    fragment.catched = false;
                    arrange_render_objects(placing_middles, frag.family_name);

                    return true;
                }
                else
                {
                    // The wrong sound is throttled by the piece being overlapped, not by the
                    // dragged one.
                    if(frag.isCompleted()==false)
                        if(frag.start_wrong_sound())
                            wrongSound.play();
                }
            }
        }

        // Only when the dragged piece overlaps no reference piece at all are the reference pieces'
        // timers cleared, so the next wrong overlap sounds immediately instead of waiting out the
        // 2 s.
        if(!touched_something)
            for(fragment frag : reference_list)
                frag.reset_timer();

        return false;
    }

    /**
     * Only in state 2 (placing_middles false) does this hide the family's three pieces and show its
     * full pyramid image; in state 1 replace_with_merged does the swap instead.
     */
    private void arrange_render_objects(boolean placing_middles, int name) // this triggers the switch from drawing fragments to drawing whole pyramids
    {
        if(!placing_middles)//when dealing with small objects, is it all done yet
        {
            for(fragments it : fragments_set)
            {
                if(it.name == name)
                {
                    it.big_fragment.todraw = false;
                    it.medium_fragment.todraw = false;
                    it.small_fragment.todraw = false;
                    break;
                }
            }
            whole_objects.get(name).todraw = true;
        }
    }

    public void set_fragments(int layer)//the level of the pyramid being treated
    {
        float max =0;
        fragment mid_one = null;
        fragment left_one = null;
        fragment right_one = null;

        Array<fragment> render_list = rendering.get(layer);

        for(fragments object : fragments_set)
        {
            fragment frag = object.get_fragment(layer);
            render_list.add(frag);

            int pos = frag.pos;

            // Row for middle and top layers; all three pieces of a layer share this y, 4 * margin
            // below the world top.
            frag.rect.y = world_height - 4 * margin - frag.rect.height;//the line where everything is to be separated from the rest

            if(pos == pyramid_position.LEFT)
            {
                left_one = frag;
                // The left piece sits 152 px further in than the left bottom piece.
                frag.rect.x = margin + 152;
            }
            else if(pos == pyramid_position.CENTER)
            {
                mid_one = frag;
            }
            else
            {
                right_one = frag;
                frag.rect.x = world_width - frag.rect.width - margin ;
            }

            max = Math.max(max, frag.rect.height);
        }

        // Same centring as for the bottoms; needs one piece at each position.
        float mid_point = ((left_one.rect.x + left_one.rect.width) + (right_one.rect.x))/2f;//the center in space in between two points ...midpoint of equals
        mid_one.rect.x = mid_point - mid_one.rect.width / 2f;//middle fragment should be located at this particular point

        // init_rect is where go_back returns the piece when a drag ends without a match, so it is
        // copied only after x and y are final.
        left_one.init_rect.x = left_one.rect.x;
        left_one.init_rect.y = left_one.rect.y;

        right_one.init_rect.x = right_one.rect.x;
        right_one.init_rect.y = right_one.rect.y;

        mid_one.init_rect.x = mid_one.rect.x;
        mid_one.init_rect.y = mid_one.rect.y;

        left_one.update_overlap_rect();
        mid_one.update_overlap_rect();
        right_one.update_overlap_rect();
    }

    public void set_big_fragments()
    {
        fragment mid_one = null;
        fragment left_one = null;
        fragment right_one = null;

        fragment big_one = null;
        fragment medium_one = null;
        fragment small_one = null;

        for(fragments object : fragments_set)
        {
            fragment frag = object.get_fragment(fragment_layer.BOTTOM);

            switch(object.name)
            {
                case pyramid_name.BIG:
                    big_one = frag;
                    break;
                case pyramid_name.MEDIUM:
                    medium_one = frag;
                    break;
                case pyramid_name.SMALL:
                    small_one = frag;
                    break;
            }

            // Rows by family: big at margin, medium at 15 * margin, small at 26 * margin.
            if(frag.family_name == pyramid_name.BIG)
                frag.rect.y = margin;
            else if(frag.family_name == pyramid_name.MEDIUM)
                frag.rect.y = margin * 15f;
            else
                frag.rect.y = margin * 26f;//rect.y tells us how low

            render_big.add(frag);

            int pos = frag.pos;
            if(pos == pyramid_position.LEFT)
            {
                left_one = frag;
                frag.rect.x = margin;
            }
            else if(pos == pyramid_position.CENTER)
            {
                mid_one = frag;
            }
            else
            {
                right_one = frag;
                frag.rect.x = world_width - frag.rect.width - margin;
            }
        }

        // Example: left piece at x 10 with width 100 ends at 110, right piece starts at 500, so
        // mid_point is 305 and an 80-wide centre piece gets x 265. Needs exactly one piece at each
        // position, otherwise a null *_one throws here.
        float mid_point = ((left_one.rect.x + left_one.rect.width) + (right_one.rect.x))/2f;//the center in space in between two points ...midpoint of equals
        mid_one.rect.x = mid_point - mid_one.rect.width / 2f;//middle fragment should be located at this particular point

        left_one.update_overlap_rect();
        mid_one.update_overlap_rect();
        right_one.update_overlap_rect();

        // set_rectangles reads the bottoms' final rects, so it must run after the bottoms are
        // placed above.
        set_rectangles();

//whole sets and merged together
        whole_objects.put(pyramid_name.BIG, new whole_object(base_path + "pyramid_big_full.png", stretch_big, big_one.rect.x, big_one.rect.y));
        whole_objects.put(pyramid_name.MEDIUM, new whole_object(base_path + "pyramid_medium_full.png", stretch_medium, medium_one.rect.x, medium_one.rect.y));//mid
        whole_objects.put(pyramid_name.SMALL, new whole_object(base_path + "pyramid_small_full.png", stretch_small, small_one.rect.x, small_one.rect.y));//top

        bottoms_middles.put(pyramid_name.BIG, new whole_object(base_path + "pyramid_big_merged.png", stretch_big_merged, big_one.rect.x, big_one.rect.y));
        bottoms_middles.put(pyramid_name.MEDIUM, new whole_object(base_path + "pyramid_medium_merged.png", stretch_medium_merged, medium_one.rect.x, medium_one.rect.y));//mid
        bottoms_middles.put(pyramid_name.SMALL, new whole_object(base_path + "pyramid_small_merged.png", stretch_small_merged, small_one.rect.x, small_one.rect.y));//top

    }

    private void set_rectangles()//relative to the bottom ones
    {
        for(fragments object : fragments_set)
        {
            fragment bottom_frag = object.get_fragment(fragment_layer.BOTTOM);
            fragment middle_frag = object.get_fragment(fragment_layer.MIDDLE);
            fragment top_frag = object.get_fragment(fragment_layer.TOP);

            // The middle destination sits on top of the bottom piece and is centred on it, e.g.
            // bottom at (100, 50) sized 300 x 120 with a 200-wide middle gives (150, 170).
            middle_frag.dest_rect.y = bottom_frag.rect.y +  bottom_frag.rect.height;
            middle_frag.dest_rect.x = bottom_frag.rect.x + (bottom_frag.rect.width - middle_frag.rect.width)/2f;

            // The top destination is stacked using the bottom piece's height, not the middle's.
            top_frag.dest_rect.y = middle_frag.dest_rect.y +  bottom_frag.rect.height;
            top_frag.dest_rect.x = middle_frag.dest_rect.x + (middle_frag.rect.width - top_frag.rect.width)/2f;

            // The per-family pixel corrections are subtracted after the centring; running this a
            // second time would shift the destinations again. For the big example above the middle
            // ends at (143, 112).
            hardcoded_destinations(middle_frag, object.name);
            hardcoded_destinations(top_frag, object.name);
        }
    }

    /**
     * Pixel offsets per family and layer; a bottom layer is left unchanged.
     */
    private void hardcoded_destinations(fragment frag, int family)// adjusting the dest for middle and top
    {
        switch (family)
        {
            case pyramid_name.BIG:
                if(frag.layer == fragment_layer.MIDDLE)
                {
                    frag.dest_rect.y -=58;
                    frag.dest_rect.x -=7;
                }
                else if(frag.layer == fragment_layer.TOP)
                {
                    frag.dest_rect.y -=71;
                    frag.dest_rect.x -=5;
                }

                break;

            case pyramid_name.MEDIUM:
                if (frag.layer == fragment_layer.MIDDLE)  //mid
                {
                    frag.dest_rect.y -= 41;
                    frag.dest_rect.x -= 6;
                }
                else if (frag.layer == fragment_layer.TOP)  //top
                {
                    frag.dest_rect.y -= 38;
                    frag.dest_rect.x -= 5;
                }
                break;

            case pyramid_name.SMALL:
                if(frag.layer == fragment_layer.MIDDLE)//mid
                {
                    frag.dest_rect.y  -= 29;
                    frag.dest_rect.x -= 5;
                }
                else if(frag.layer == fragment_layer.TOP)//top
                {
                    frag.dest_rect.y  -= 27;
                    frag.dest_rect.x -= 5;
                }
                break;
        }
    }

    /**
     * Must be the last call: it nulls the lists and maps every other method uses. Piece textures
     * are freed through fragments_set; the wrong and correct sounds passed in are not disposed
     * here.
     */
    public void dispose()
    {
        whole_objects.get(pyramid_name.BIG).dispose();
        whole_objects.get(pyramid_name.MEDIUM).dispose();
        whole_objects.get(pyramid_name.SMALL).dispose();
        whole_objects.clear();
        whole_objects = null;

        bottoms_middles.get(pyramid_name.BIG).dispose();
        bottoms_middles.get(pyramid_name.MEDIUM).dispose();
        bottoms_middles.get(pyramid_name.SMALL).dispose();
        bottoms_middles.clear();
        bottoms_middles = null;

        big_fragments.clear();
        medium_fragments.clear();
        small_fragments.clear();
        big_fragments = null;
        medium_fragments = null;
        small_fragments = null;

        render_big.clear();
        render_medium.clear();
        render_small.clear();
        rendering.clear();
        render_big = null;
        render_medium = null;
        render_small = null;
        rendering = null;

        for(fragments object : fragments_set)
            object.dispose();
        fragments_set.clear();
        fragments_set = null;

        if(pick_object != null)
            pick_object.dispose();
        pick_object = null;
        if(new_object != null)
            new_object.dispose();
        new_object = null;

        if(finger != null)
            finger.dispose();
        finger = null;
    }

}// End Of Pyramids
