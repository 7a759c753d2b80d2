/*
 * Runs an Africa-themed peekaboo round: pairs of animal heads peek out from trees, bushes, rocks
 * and an oasis, a tap on a head makes that animal jump to a fixed landing point and explode, and
 * when both animals of the pair have exploded a new layout with the next pair is built, until the
 * shuffled list runs out and an end-of-level sequence plays. The owner constructs it, calls start
 * with the World, then activate, and afterwards calls pre_calc and draw each frame and touched on
 * input. Landscape and the bushes read world in their constructors, so activate would fail on a
 * null world if start had not run first. The inner classes share the enclosing batch, rand, crds,
 * landscapes and animals. Work passes between methods through flags: touched starts a jump, draw
 * notices its end and creates explosion_delay, pre_calc fires the explosion, and draw sets
 * set_next_scene, which pre_calc then acts on.
 */
package garlato.playandlearn.littletraveller.AfricaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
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

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Explosion;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Peekaboo {

    /**
     * Shared explosion effect, ignited at each departing animal's rectangle.
     */
    private Explosion explosion;
    /**
     * Three bush images drawn over the hiders each frame; created in activate.
     */
    private oasis_kustiji ch_kust;
    private SimpleTimer finish_timer;
    private SpriteBatch batch;
    private Random rand = new Random();
    private Animals animals = null;
    private HidersN hiders = null;
    /**
     * Set by activate; pre_calc does its timer and hint work only while this is true.
     */
    public boolean active = false;
    /**
     * Animal that is currently jumping, waiting or exploding. touched replaces it and a new scene
     * sets it back to null. While it is set and not yet explosed, touched ignores taps.
     */
    private Animal active_animal = null;
    private SimpleTimer pause_timer;
    /**
     * Raised by draw when every animal of the current pair has exploded, and consumed by the next
     * pre_calc, which loads the next pair or starts the end of level.
     */
    private boolean set_next_scene = false;
    public World world;
    private End_Of_Level_N end_of_level;
    private boolean finished = false;
    /**
     * One-second pause between the end of a jump and the explosion. draw creates it and pre_calc
     * polls and clears it. While it is non-null, the hider is no longer redrawn over the animal.
     */
    private SimpleTimer explosion_delay = null;
    /**
     * Common landing point for every jump, set in activate from the converted oasis height.
     */
    private Vector2 jump_dest;
    private Sound pick_object;
    /**
     * Loaded during field initialization, so the object must be constructed after the libGDX audio
     * backend is ready; it plays when a new pair appears.
     */
    private Sound new_object = Gdx.audio.newSound(Gdx.files.internal("new_object.mp3"));
    private Landscape landscapes;
    /**
     * Idle-hint timer of 8000 ms, created lazily in pre_calc. Taps, explosions and a running
     * finger hint all reset it, so a hint only appears after a stretch with none of them.
     */
    private SimpleTimer peer_timer;
    /**
     * Limits the pick sound to one play until reset_catched clears it.
     */
    private boolean flag_pick = false;
    private Finger finger;

    /**
     * Shuffles the names so that croc and hippo never share a pair. It then builds one Animal per
     * name, and each Animal loads its textures here. It also builds the head-placement table.
     */
    public Peekaboo(Array<String> _names, SpriteBatch _batch, Sound _pick_object) {
        this.batch = _batch;
        animals = new Animals(randomizeAnimals(_names));
        crds = new coordinates();

        pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));

        // Loads the first pair now, so that setScene, run from activate, finds animals.actives
        // already filled.
        animals.getNextAnimals();
    }

    /**
     * Supplies the World that Landscape, the bushes, the end-of-level sequence and the finger
     * need; this must run before activate.
     */
    public void start(World _world) {
        world = _world;
        end_of_level = new End_Of_Level_N(batch, world);
    }

    /**
     * Turns true only when pre_calc sees the end-of-level sequence report finished.
     */
    public boolean finished() {
        return finished;
    }

    /**
     * Repeats a full shuffle until no pair (0,1), (2,3) and so on holds both croc and hippo.
     * getNextAnimals takes animals two at a time, and setScene would put both of those on the
     * single oasis hider. Example: [lion, croc, hippo, zebra] gives the pairs (lion, croc) and
     * (hippo, zebra) and is kept, while [croc, hippo, lion, zebra] is drawn again. With an odd
     * count, the last name stays unpaired and is never checked.
     */
    private Array<String> randomizeAnimals(Array<String> _names) {
        boolean ok = false;
        Array<String> inner_anims = new Array<String>();
        while (true) {
            inner_anims.clear();
            // Draws without replacement: each step moves a random remaining name from the copy
            // into the result, which gives a uniform shuffle.
            Array<String> temp = new Array<String>(_names);
            while (temp.size > 0) {
                int rr = rand.nextInt(temp.size);
                inner_anims.add(temp.get(rr));
                temp.removeIndex(rr);
            }

            ok = true;
            // Steps by two; the bound size - 1 keeps o + 1 in range when the count is odd.
            for (int o = 0; o < inner_anims.size - 1; o = o + 2) {
                String e1 = inner_anims.get(o);
                String e2 = inner_anims.get(o + 1);

                if ((e1.equals("croc") && e2.equals("hippo")) || (e1.equals("hippo") && e2.equals("croc"))) {
                    ok = false;
                    break;
                }
            }

            if (ok)
                break;

            temp.clear();
        }
        return inner_anims;
    }

    /**
     * Re-enables the pick sound for the next tap.
     */
    public void reset_catched(){
        flag_pick = false;
    }

    /**
     * Takes a point already in world coordinates and returns the rectangle of the visible head it
     * hits, or null. Taps are ignored while an animal is still in flight or exploding, after the
     * round has finished, or while finish_timer is set. Otherwise the first active hider whose
     * visible head contains the point wins: the head is hidden, the idle-hint timer restarts, and
     * the animal with the head's name starts its jump.
     */
    public Rectangle touched(Vector3 _world_coord) {
        if (active_animal != null && !active_animal.explosed)
            return null;

        if (finished)
            return null;

        if (finish_timer != null)
            return null;

        for (Hider h : hiders.actives) {
            Hider.Head hd = h.head;
            // Heads that were already tapped stay hidden for the rest of the scene and are skipped
            // here.
            if(!hd.let_draw)
                continue;
            if (hd.rectangle.contains(_world_coord.x, _world_coord.y)) {
                hd.let_draw = false;
                peer_timer.reset();
                active_animal = animals.getAnimalByName(hd.name);
                if (active_animal != null) {
                    if (!flag_pick) {
                        pick_object.play();
                        flag_pick = true;
                    }
                    start_jumping(h, hd);
                }
                // The rectangle is returned even when no animal matches the head name, but in that
                // case no jump starts.
                return hd.rectangle;
            }
        }

        return null;
    }

    /**
     * Places the animal at the tapped head's corner, mirrors it to match the head, shrinks it to a
     * tenth of its size, and hands the path to start_rolling. The scale must be set before
     * createBezierData runs, because that method reads the sprite scale to place the start point.
     */
    private void start_jumping(Hider _h, Hider.Head _hd) {
        active_animal.setHider(_h);
        active_animal.init(new Vector2(_hd.rectangle.x, _hd.rectangle.y));

        if (_hd.flipped)
            active_animal.flip_animal();

        active_animal.setScale(0.1f);
        active_animal.setIntervalScaling(1f);

        active_animal.start_rolling(createBezierData());
    }

    /**
     * Builds five path points from the animal's position to the landing point. The start and end
     * are each given twice, with the midpoint between them, so all five lie on one straight
     * segment. The start subtracts half of the size lost to scaling: with scale 0.1 and a rect 200
     * wide, x moves left by 200 * 0.9 / 2 = 90. The start y is then multiplied by height_factor.
     */
    private Vector2[] createBezierData() {
        float start_scale = active_animal.sprite.getScaleX();
        Rectangle hrect = new Rectangle(active_animal.rect);
        hrect.y = hrect.y - hrect.height * (1f - start_scale) / 2;
        hrect.y = hrect.y * world.height_factor;

        hrect.x = hrect.x - hrect.width * (1f - start_scale) / 2;

        Vector2 p1 = new Vector2(hrect.x, hrect.y);
        // The landing x centres the animal's full width on jump_dest.x.
        Vector2 p2 = new Vector2(jump_dest.x - hrect.width / 2, jump_dest.y);

        // The giraffe lands at a fixed y of 5 instead of the computed landing height.
        if (active_animal.name.equals("giraffe"))
            p2.y = 5;
        else {
            // Shifts the landing y by half the height lost at the end scale, then applies
            // height_factor.
            p2.y = p2.y - hrect.height * (1f - active_animal.getEndScale()) / 2;
            p2.y = p2.y * world.height_factor;
        }

        Vector2[] result = new Vector2[5];

        result[0] = p1;
        result[1] = p1;

        // Example: p1 (100, 200) and p2 (1400, 500) give a midpoint of (750, 350).
        Vector2 p_m = new Vector2((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

        result[2] = p_m;
        result[3] = p2;
        result[4] = p2;

        return result;
    }

    /**
     * Fixed table of head placements, with rows keyed by hider type and animal. Each row holds an
     * offset inside the unscaled hider image (x from its left edge, y from its top), a head scale
     * and a mirror flag. setHead picks one row at random for its hider and animal.
     */
    public class coordinates {
        private Array<coordinate> coordinates = new Array<coordinate>();

        public coordinates() {
            //---- tree_background

            coordinates.add(new coordinate("tree_background", "cheetah", 162, 241, 0.8f, true));
            // Rows with the same hider and animal are alternatives, and getRandomHead chooses
            // among them with equal chance.
            coordinates.add(new coordinate("tree_background", "cheetah", 228, 661, 0.8f, true));

            coordinates.add(new coordinate("tree_background", "elefant", 12, 309, 0.8f, true));
            coordinates.add(new coordinate("tree_background", "elefant", 247, 687, 0.5f, true));

            coordinates.add(new coordinate("tree_background", "emu", 5, 223, 1.2f, true));
            coordinates.add(new coordinate("tree_background", "emu", 184, 153, 1.2f, true));

            coordinates.add(new coordinate("tree_background", "giraffe", 46, 202, 1f, true));
            coordinates.add(new coordinate("tree_background", "giraffe", 256, 416, 1f, true));

            coordinates.add(new coordinate("tree_background", "lion", 199, 486, 0.8f, false));
            coordinates.add(new coordinate("tree_background", "lion", 238, 711, 0.8f, false));

            coordinates.add(new coordinate("tree_background", "monkey", 143, 202, 0.8f, true));
            coordinates.add(new coordinate("tree_background", "monkey", 231, 639, 0.8f, true));

            coordinates.add(new coordinate("tree_background", "rhino", 43, 382, 0.8f, true));

            coordinates.add(new coordinate("tree_background", "zebra", 0, 229, 0.8f, true));
            coordinates.add(new coordinate("tree_background", "zebra", 202, 651, 0.8f, true));

            //---- tall_tree

            coordinates.add(new coordinate("tall_tree", "cheetah", 22, 315, 0.8f, true));
            coordinates.add(new coordinate("tall_tree", "cheetah", 347, 385, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "cheetah", 906, 253, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "cheetah", 666, 593, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "cheetah", 257, 761, 0.5f, true));

            coordinates.add(new coordinate("tall_tree", "elefant", 95, 448, 0.8f, true));
            coordinates.add(new coordinate("tall_tree", "elefant", 560, 285, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "elefant", 649, 597, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "elefant", 241, 906, 0.5f, true));

            coordinates.add(new coordinate("tall_tree", "emu", 40, 254, 1.2f, true));
            coordinates.add(new coordinate("tall_tree", "emu", 245, 576, 1.2f, true));
            coordinates.add(new coordinate("tall_tree", "emu", 961, 172, 1.2f, false));
            coordinates.add(new coordinate("tall_tree", "emu", 602, 417, 1.2f, false));

            coordinates.add(new coordinate("tall_tree", "giraffe", 26, 278, 1f, true));
            coordinates.add(new coordinate("tall_tree", "giraffe", 216, 482, 1f, true));
            coordinates.add(new coordinate("tall_tree", "giraffe", 596, 258, 1f, false));
            coordinates.add(new coordinate("tall_tree", "giraffe", 596, 553, 1f, false));

            coordinates.add(new coordinate("tall_tree", "lion", 23, 357, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "lion", 298, 373, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "lion", 576, 606, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "lion", 911, 491, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "lion", 337, 906, 0.5f, false));

            coordinates.add(new coordinate("tall_tree", "monkey", 185, 286, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "monkey", 661, 195, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "monkey", 287, 652, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "monkey", 669, 614, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "monkey", 960, 439, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "monkey", 344, 797, 0.5f, false));

            coordinates.add(new coordinate("tall_tree", "rhino", 44, 270, 0.8f, true));
            coordinates.add(new coordinate("tall_tree", "rhino", 578, 261, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "rhino", 284, 521, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "rhino", 680, 600, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "rhino", 239, 895, 0.5f, true));

            coordinates.add(new coordinate("tall_tree", "zebra", 247, 845, 0.5f, true));
            coordinates.add(new coordinate("tall_tree", "zebra", 34, 282, 0.8f, true));
            coordinates.add(new coordinate("tall_tree", "zebra", 604, 272, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "zebra", 915, 237, 0.8f, false));
            coordinates.add(new coordinate("tall_tree", "zebra", 884, 465, 0.8f, false));

            //---- medium_tree

            coordinates.add(new coordinate("medium_tree", "cheetah", 234, 370, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "cheetah", 124, 786, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "cheetah", 633, 1002, 0.5f, true));
            coordinates.add(new coordinate("medium_tree", "cheetah", 785, 893, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "cheetah", 934, 605, 0.8f, false));

            coordinates.add(new coordinate("medium_tree", "elefant", 76, 460, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "elefant", 823, 523, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "elefant", 646, 931, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "elefant", 583, 1110, 0.5f, true));

            coordinates.add(new coordinate("medium_tree", "emu", 363, 178, 1.2f, true));
            coordinates.add(new coordinate("medium_tree", "emu", 770, 205, 1.2f, false));
            coordinates.add(new coordinate("medium_tree", "emu", 108, 591, 1.2f, true));
            coordinates.add(new coordinate("medium_tree", "emu", 839, 863, 1.2f, false));

            coordinates.add(new coordinate("medium_tree", "giraffe", 13, 357, 1f, true));
            coordinates.add(new coordinate("medium_tree", "giraffe", 754, 203, 1f, false));
            coordinates.add(new coordinate("medium_tree", "giraffe", 1011, 232, 1f, false));
            coordinates.add(new coordinate("medium_tree", "giraffe", 98, 670, 1f, true));

            coordinates.add(new coordinate("medium_tree", "lion", 263, 387, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "lion", 811, 344, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "lion", 64, 682, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "lion", 459, 974, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "lion", 948, 826, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "lion", 739, 1079, 0.5f, true));

            coordinates.add(new coordinate("medium_tree", "monkey", 225, 359, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "monkey", 66, 686, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "monkey", 832, 303, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "monkey", 923, 585, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "monkey", 795, 882, 0.8f, false));

            coordinates.add(new coordinate("medium_tree", "rhino", 211, 370, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "rhino", 57, 730, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "rhino", 610, 1025, 0.5f, true));
            coordinates.add(new coordinate("medium_tree", "rhino", 653, 310, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "rhino", 811, 894, 0.8f, false));

            coordinates.add(new coordinate("medium_tree", "zebra", 67, 400, 0.8f, true));
            coordinates.add(new coordinate("medium_tree", "zebra", 590, 1104, 0.5f, true));
            coordinates.add(new coordinate("medium_tree", "zebra", 768, 314, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "zebra", 699, 967, 0.8f, false));
            coordinates.add(new coordinate("medium_tree", "zebra", 966, 740, 0.8f, false));

            //---- small_tree

            coordinates.add(new coordinate("small_tree", "cheetah", 172, 301, 0.8f, false));
            coordinates.add(new coordinate("small_tree", "cheetah", 98, 659, 0.8f, true));
            coordinates.add(new coordinate("small_tree", "cheetah", 192, 892, 0.8f, false));

            coordinates.add(new coordinate("small_tree", "elefant", 165, 232, 0.7f, false));
            coordinates.add(new coordinate("small_tree", "elefant", 45, 585, 0.7f, false));
            coordinates.add(new coordinate("small_tree", "elefant", 46, 873, 0.7f, true));

            coordinates.add(new coordinate("small_tree", "emu", 186, 146, 1.2f, false));
            coordinates.add(new coordinate("small_tree", "emu", 146, 545, 1.2f, true));
            coordinates.add(new coordinate("small_tree", "emu", 26, 764, 1.2f, true));
            coordinates.add(new coordinate("small_tree", "emu", 276, 791, 1.2f, false));

            coordinates.add(new coordinate("small_tree", "giraffe", 269, 286, 1f, false));
            coordinates.add(new coordinate("small_tree", "giraffe", 116, 401, 1f, true));
            coordinates.add(new coordinate("small_tree", "giraffe", 90, 674, 1f, true));
            coordinates.add(new coordinate("small_tree", "giraffe", 247, 925, 1f, false));

            coordinates.add(new coordinate("small_tree", "lion", 200, 367, 0.8f, false));
            coordinates.add(new coordinate("small_tree", "lion", 44, 826, 0.8f, false));

            coordinates.add(new coordinate("small_tree", "monkey", 227, 301, 0.8f, false));
            coordinates.add(new coordinate("small_tree", "monkey", 98, 645, 0.8f, true));
            coordinates.add(new coordinate("small_tree", "monkey", 240, 850, 0.8f, false));

            coordinates.add(new coordinate("small_tree", "rhino", 102, 449, 0.8f, false));
            coordinates.add(new coordinate("small_tree", "rhino", 25, 841, 0.8f, true));

            coordinates.add(new coordinate("small_tree", "zebra", 30, 448, 0.8f, true));
            coordinates.add(new coordinate("small_tree", "zebra", 194, 794, 0.8f, false));

            //---- kustik

            coordinates.add(new coordinate("kustik", "cheetah", 0, 300, 0.8f, true));
            coordinates.add(new coordinate("kustik", "cheetah", 224, 300, 0.8f, false));

            coordinates.add(new coordinate("kustik", "elefant", 1, 287, 0.7f, true));
            coordinates.add(new coordinate("kustik", "elefant", 78, 287, 0.7f, false));

            coordinates.add(new coordinate("kustik", "emu", 8, 138, 1.2f, true));
            coordinates.add(new coordinate("kustik", "emu", 304, 319, 1.2f, false));

            coordinates.add(new coordinate("kustik", "giraffe", 44, 314, 1f, true));
            coordinates.add(new coordinate("kustik", "giraffe", 208, 179, 1f, false));

            // A negative x places the head partly left of the hider's edge.
            coordinates.add(new coordinate("kustik", "lion", -30, 289, 0.8f, false));
            coordinates.add(new coordinate("kustik", "lion", 230, 356, 0.8f, true));

            coordinates.add(new coordinate("kustik", "monkey", 3, 313, 0.8f, true));
            coordinates.add(new coordinate("kustik", "monkey", 230, 188, 0.8f, false));

            coordinates.add(new coordinate("kustik", "rhino", 5, 330, 0.8f, true));
            coordinates.add(new coordinate("kustik", "rhino", 148, 247, 0.8f, false));

            coordinates.add(new coordinate("kustik", "zebra", 0, 211, 0.8f, true));
            coordinates.add(new coordinate("kustik", "zebra", 208, 354, 0.8f, true));
            //---- rocks

            coordinates.add(new coordinate("rocks", "cheetah", 14, 300, 0.8f, true));
            coordinates.add(new coordinate("rocks", "cheetah", 212, 284, 0.8f, false));

            coordinates.add(new coordinate("rocks", "elefant", 50, 280, 0.7f, false));

            coordinates.add(new coordinate("rocks", "emu", 7, 258, 1.2f, true));
            coordinates.add(new coordinate("rocks", "emu", 254, 214, 1.2f, false));

            coordinates.add(new coordinate("rocks", "giraffe", 78, 238, 1f, true));
            coordinates.add(new coordinate("rocks", "giraffe", 252, 252, 1f, false));

            coordinates.add(new coordinate("rocks", "lion", 0, 314, 0.8f, false));
            coordinates.add(new coordinate("rocks", "lion", 195, 318, 0.8f, true));

            coordinates.add(new coordinate("rocks", "monkey", 12, 258, 0.8f, true));
            coordinates.add(new coordinate("rocks", "monkey", 236, 257, 0.8f, false));

            coordinates.add(new coordinate("rocks", "rhino", 111, 264, 0.8f, false));

            coordinates.add(new coordinate("rocks", "zebra", 30, 262, 0.8f, true));
            coordinates.add(new coordinate("rocks", "zebra", 196, 251, 0.8f, false));

            //---- oasis

            coordinates.add(new coordinate("oasis", "croc", 80, 115, 1f, true));
            // Croc and hippo rows appear twice with the same offset, once mirrored and once not,
            // so the only random choice for them is which way they face.
            coordinates.add(new coordinate("oasis", "croc", 80, 115, 1f, false));

            coordinates.add(new coordinate("oasis", "hippo", 105, 115, 0.7f, true));
            coordinates.add(new coordinate("oasis", "hippo", 105, 115, 0.7f, false));
        }

        /**
         * Collects every row that matches both names and returns one at random, or null when none
         * matches. setHead uses the result directly, so every hider-and-animal combination that
         * setScene can produce needs at least one row here.
         */
        public coordinate getRandomHead(String _hider_name, String _animal_name) {

            Array<coordinate> temp = new Array<coordinate>();
            for (coordinate c : coordinates) {
                if (c.hider_name.equals(_hider_name) && c.animal_name.equals(_animal_name))
                    temp.add(c);
            }

            if (temp.size == 0)
                return null;

            return temp.get(rand.nextInt(temp.size));
        }

        /**
         * Returns every row for one hider type in table order; an unknown name gives an empty
         * array.
         */
        public Array<coordinate> getAnimals(String _hider_name) {
            Array<coordinate> result = new Array<coordinate>();

            for (coordinate c : coordinates) {
                if (c.hider_name.equals(_hider_name))
                    result.add(c);
            }

            return result;
        }

        /**
         * Only empties the table; the rows hold plain values.
         */
        public void dispose() {

            coordinates.clear();
        }
    }

    private coordinates crds;

    /**
     * One table row. setHead copies point into a new Vector2 before passing it on, so the row
     * itself is never moved.
     */
    private class coordinate {
        private String hider_name;
        private String animal_name;
        private Vector2 point;
        private float scale;
        private boolean flipped;

        public coordinate(String _hider_name, String _animal_name, float _x, float _y, float _scale, boolean _flipped) {
            hider_name = _hider_name;
            animal_name = _animal_name;
            point = new Vector2(_x, _y);
            scale = _scale;
            flipped = _flipped;
        }
    }

    /**
     * Builds the scene objects that need world, so it must follow start. Landscape has to exist
     * before HidersN, whose constructor calls setScene and takes a layout from it. jump_dest is
     * set only after Landscape has converted oasis_y to world units, and its y is 40 % of that
     * value. The loop over i = 3 and 4 gives the explosion two ball images.
     */
    public void activate() {
        active = true;
        ch_kust = new oasis_kustiji();
        landscapes = new Landscape();
        jump_dest = new Vector2(1535, landscapes.oasis_y * 0.4f);

        hiders = new HidersN();

        Array<String> balls = new Array<String>();
        for (int i = 3; i < 5; i++)
            balls.add("africa/balls/ball" + String.valueOf(i) + ".png");

        explosion = new Explosion(batch, world, balls, 200);
    }

    /**
     * Per-frame logic that runs before draw. It creates the hint timer and finger once, shows a
     * hint on a head after idle time, fires the pending explosion, and switches to the next pair
     * or to the end-of-level sequence.
     */
    public void pre_calc() {
        if (active) {
            // Created lazily because world only arrives through start.
            if (world != null && peer_timer == null) {
                peer_timer = new SimpleTimer(8000);
                finger = new Finger(batch, world);
            }
        }

        if (active && peer_timer != null && finger != null) {
            // A hint starts only when the idle timer has run out and the finger is free.
            if (peer_timer.ticked() && finger.available && animals != null) {
                Array<Hider> available_hiders = hiders.actives;

                if (available_hiders.size > 0) {
                    // rr is the low bit of a number from 0 to 10, so index 0 comes up six times in
                    // eleven and index 1 five times. This assumes actives holds both hiders of the
                    // current pair.
                    int rr = rand.nextInt(11) & 1;
                    Hider h = available_hiders.get(rr);
                    //check for dead animal
                    Animal animal_1 = animals.getAnimalByName(h.head_name);

                    // If the chosen head's animal has already departed, the other head (rr ^ 1) is
                    // tried; if both have departed, no hint starts.
                    Hider h2 = null;
                    if (!animal_1.departure)
                        h2 = h;
                    else {
                        h = available_hiders.get(rr ^ 1);
                        //check for dead animal
                        if (!animals.getAnimalByName(h.head_name).departure)
                            h2 = h;
                    }

                    if (h2 != null) {
                        h = h2;
                        Rectangle r = h.head.rectangle;
                        Vector2 start_from = new Vector2(r.x + r.width / 2, r.y + r.height / 2);
                        Vector2 end_to = new Vector2(start_from);
                        // Start and end are the same point, the centre of the head, so the finger
                        // points at one spot.
                        finger.start(start_from, end_to, 5);
                    }
                }
            }

            // The idle timer is held at its start while the hint plays, so the next countdown
            // begins only after the hint ends.
            if (finger.running) {
                finger.ticker();
                peer_timer.reset();
            }
        }

        // After the one-second pause created in draw, the animal is marked departed, so draw stops
        // drawing it, and the explosion starts at its rectangle. Returning here skips the scene
        // checks for this frame.
        if (explosion_delay != null && explosion_delay.ticked()) {
            explosion_delay = null;
            active_animal.departure = true;

            explosion.ignition(active_animal.rect);
            return;
        }

        // getNextAnimals disposes the finished pair and loads the next one. A false result means
        // the list is used up, and the end-of-level sequence is activated only once.
        if (set_next_scene) {
            set_next_scene = false;
            if (animals.getNextAnimals()) {
                //continue with new animals
                hiders.setScene();
                active_animal = null;
                new_object.play();
            } else if (!end_of_level.activated)
                end_of_level.activate();
        } else if (end_of_level.activated) {
            // When the end-of-level sequence reports finished, it is switched off and finished()
            // turns true; until then it is ticked each frame.
            if (end_of_level.finished) {
                end_of_level.activated = false;
                finished = true;
            }
            else if (end_of_level.activated)
                end_of_level.ticker();
        }
    }

    /**
     * Draws in layers: hiders with their heads, the bushes, the jumping animal, the hider again on
     * top of it, then the explosion, the end-of-level overlay and the finger hint. It also detects
     * the changes that pre_calc acts on: the end of a jump creates explosion_delay, and a finished
     * explosion for the last animal of the pair sets set_next_scene.
     */
    public void draw() {
        hiders.draw();
        ch_kust.draw();

        if (active_animal != null) {
            if (!active_animal.departure) {
                // rolling_bezier_special returning false is taken as the end of the jump; the
                // one-second delay is created only once.
                if (explosion_delay == null && !active_animal.rolling_bezier_special()) {
                    explosion_delay = new SimpleTimer(1000);
                }
                active_animal.draw(batch);
            }
            // Drawing the hider again over the animal makes it look as if it comes out from
            // behind. Oasis hiders and bushes scaled below 1 skip this, and so does any hider once
            // the delay has started.
            if (explosion_delay == null && !active_animal.departure && active_animal.hider.draw_after()) {
                active_animal.hider.draw();
            }
        }

        //explosion
        if (explosion != null && active_animal != null) {
            // A true result from explosion_process restarts the idle-hint timer. When the
            // explosion has also finished, the animal is marked explosed, which lets touched
            // accept taps again. Once every animal of the pair is explosed, the scene switch is
            // flagged. In every other case the explosion is drawn.
            boolean result = explosion.explosion_process();
            if (result)
                peer_timer.reset();
            if (result && explosion.finished()) {
                active_animal.explosed = true;
                if (animals.explosed()) {
                    set_next_scene = true;
                }
            } else
                explosion.draw();
        }

        if (end_of_level.activated) {
            end_of_level.draw();
        }

        if (finger != null && finger.running)
            finger.draw();
    }

    /**
     * Releases each owned resource behind a null check, because activate or pre_calc may never
     * have run, and then drops the references. The shared batch passed to the constructor is not
     * disposed here.
     */
    public void dispose() {
        if (animals != null)
            animals.dispose();

        if (hiders != null)
            hiders.dispose();

        if (crds != null)
            crds.dispose();

        if (landscapes != null)
            landscapes.dispose();

        if (ch_kust != null)
            ch_kust.dispose();

        if (explosion != null)
            explosion.dispose();

        if (pick_object != null)
            pick_object.dispose();

        if (end_of_level != null)
            end_of_level.dispose();

        if (new_object != null)
            new_object.dispose();

        if (finger != null)
            finger.dispose();

        animals = null;
        finger = null;
        new_object = null;
        end_of_level = null;
        pick_object = null;
        hiders = null;
        crds = null;
        landscapes = null;
        ch_kust = null;
        explosion = null;
    }

    /**
     * Holds one Animal per shuffled name, in shuffled order, and hands them out two at a time.
     * actives is the current pair, which setScene places and explosed checks.
     */
    private class Animals {
        private Array<Animal> animals = new Array<Animal>();
        public Array<Animal> actives = new Array<Animal>();

        private int index = 0;

        public Animals(Array<String> _names) {
            for (int i = 0; i < _names.size; i++)
                animals.add(new Animal(i, _names.get(i)));
        }

        /**
         * Disposes the textures of the finished pair, then takes the next two by index. It returns
         * false only when not even one animal is left. Example: five names give (0,1), then (2,3),
         * then (4) alone, then false.
         */
        public boolean getNextAnimals() {
            for (Animal a : actives) {
                a.dispose();
            }

            actives.clear();

            Animal a = getNext();
            if (a != null)
                actives.add(a);
            else
                return false;

            a = getNext();
            if (a != null)
                actives.add(a);


            return true;
        }

        /**
         * True when every animal of the current pair has exploded; an empty pair also returns
         * true.
         */
        public boolean explosed() {
            for (Animal a : actives) {
                if (!a.explosed)
                    return false;
            }
            return true;
        }

        /**
         * Searches all animals, not just the current pair, and returns the first match or null.
         */
        public Animal getAnimalByName(String _name) {
            for (Animal a : animals) {
                if (a.name.equals(_name))
                    return a;
            }
            return null;
        }

        private Animal getNext() {
            if (index == animals.size)
                return null;

            return animals.get(index++);
        }

        /**
         * Animal.dispose nulls its head texture, so animals already released by getNextAnimals
         * skip that part here.
         */
        public void dispose() {

            for (Animal a : animals) {
                a.dispose();
            }

            animals.clear();
            animals = null;
        }
    }

    /**
     * The jumping figure: a DraggedObject whose texture is the body image with the head image
     * pasted into its top-right corner.
     */
    private class Animal extends DraggedObject {
        private String name;
        private Texture head_texture;
        public Sprite head;

        public Hider hider;
        public boolean explosed = false;
        private boolean flipped = false;

        public Animal(int _id, String _name) {
            super(_id);
            name = _name;

            String body = "africa/animals/" + name + "_body.png";
            String head = "africa/animals/" + name + "_head.png";

            head_texture = new Texture(head);
            head_texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            this.head = new Sprite(new TextureRegion(head_texture, 0, 0, head_texture.getWidth(), head_texture.getHeight()));

            this.head.setOrigin(this.head.getWidth() / 2, this.head.getHeight() / 2);


            // Sets the inherited drawing state: the merged texture, scaling on, rotation off, and
            // 20 bezier steps.
            texture = merge(body, head);
            use_scaling = true;
            use_rotation = false;
            bezier_steps = 20;
        }

        public void setHider(Hider _h) {
            hider = _h;
        }

        /**
         * Scales only the sprite and leaves rect as it is; createBezierData depends on this when
         * it subtracts half the size lost to scaling.
         */
        @Override
        public void setScale(float _scale) {
            sprite.setScale(_scale);
        }

        public void flip_animal() {
            sprite.flip(true, false);
        }

        /**
         * Pastes the head into the body at x = bodyWidth - headWidth and y = 0, where pixmap y
         * counts from the top, so the head lands in the top-right corner. Example: a body 400 wide
         * and a head 150 wide put the head at x 250. Both pixmaps are released once the texture
         * has been created.
         */
        private Texture merge(String _body, String _head) {
            Pixmap pixmap = new Pixmap(Gdx.files.internal(_body));
            Pixmap pix2 = new Pixmap(Gdx.files.internal(_head));

            float original_width = pixmap.getWidth();
            float head_width = pix2.getWidth();

            pixmap.drawPixmap(pix2, (int) (original_width - head_width), 0, 0, 0, (int) head_width, pix2.getHeight());
            Texture result = new Texture(pixmap);
            result.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            pixmap.dispose();
            pix2.dispose();

            return result;
        }

        @Override
        public void dispose() {
            super.dispose();
            if (head_texture != null)
                head_texture.dispose();
            head_texture = null;
        }
    }

    /**
     * One landscape piece, such as a tree, bush, rocks or the oasis, that may carry a head. rect
     * holds its drawn bounds in world units, with x and y at the lower-left corner. The image is
     * stretched when scale is not 1, so rect matches the stretched size.
     */
    private class Hider {
        public Head head;
        public String name,head_name;
        private Texture texture;
        private Sprite sprite;
        private Rectangle rect;
        public float scale  = 1f;

        public Hider(String _name, String _full_filename, Vector2 _position,float _scale) {
            name = _name;
            scale = _scale;
            if(scale != 1f){
                texture = ComObject.stretch(_full_filename, scale);
            }else{
                texture = new Texture(_full_filename);
            }
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));

            rect = new Rectangle();
            rect.width = sprite.getWidth();
            rect.height = sprite.getHeight();

            rect.x = _position.x;
            rect.y = _position.y;
            sprite.setPosition(rect.x, rect.y);
        }

        /**
         * Decides whether the hider is drawn a second time over the jumping animal; the oasis and
         * bushes smaller than scale 1 are not.
         */
        public boolean draw_after() {
            if (name.equals("oasis"))
                return false;

            if (name.equals("kustik")) {
                if (scale < 1f)
                    return false;
            }

            return true;
        }

        public float getWidth() {
            return rect.width;
        }

        /**
         * head_name must be set before the Head is built, because the Head constructor loads the
         * closed-eyes image through parent.head_name. Croc and hippo use their own peekaboo
         * images, and the other animals reuse their head images.
         */
        public void setHead(String _name) {
            head_name = _name;

            coordinate cd = crds.getRandomHead(name, head_name);

            if (head_name.equals("croc"))
                head = new Head(this, new Vector2(cd.point), "africa/peekaboo/crocodile.png", cd.scale, cd.flipped,scale,"croc");
            else if (head_name.equals("hippo"))
                head = new Head(this, new Vector2(cd.point), "africa/peekaboo/hippo.png", cd.scale, cd.flipped,scale,"hippo");
            else
                head = new Head(this, new Vector2(cd.point), "africa/animals/" + cd.animal_name + "_head.png", cd.scale, cd.flipped,scale,cd.animal_name);
        }

        /**
         * Without a head, only the hider is drawn. An oasis head is drawn over the water; any
         * other head is drawn first so that the hider covers part of it.
         */
        public void draw() {
            if(head == null){
                sprite.draw(batch);
            }
            else if(head.in_oasis){
                sprite.draw(batch);
                head.draw();
            }else{
                head.draw();
                sprite.draw(batch);
            }
        }

        public void dispose() {

            if (texture != null)
                texture.dispose();

            if (head != null) {
                head.dispose();
            }

            texture = null;
            head = null;
        }

        /**
         * A head peeking out from its hider. It sways by up to deviation, either sideways or up
         * and down. It tilts unless it is an oasis, emu, zebra or giraffe head, and emu, zebra and
         * giraffe heads blink instead. All of this motion happens only while the shared Dead_Time
         * is active and this head still has cycles left.
         */
        private class Head {
            public String name;
            private Hider parent;
            /**
             * Pixels moved per draw call while swaying.
             */
            private float step = 2f;
            private float shift = 0f;
            private boolean hor_deviation = true;
            private Rectangle rectangle = new Rectangle();
            private Rectangle parent_rect;
            private HidersN.Dead_Time d_t;
            public int cycle_counter = 0;
            public Head other_head = null;
            private boolean rotate = true;
            private float max_angle_change = 22;
            private float current_angle = 0f;
            private float start_angle = 0f;
            /**
             * Tilt speed per frame: nextInt(4) gives 0 to 3, so the step is 1, 1.5, 2 or 2.5
             * degrees.
             */
            private float angle_step = (rand.nextInt(4) + 2) / 2f;
            private Texture closed_eyes = null;
            /**
             * Eyes-open and eyes-closed sprites; for heads that do not blink, both slots hold the
             * same sprite.
             */
            private Sprite[] sprites = new Sprite[2];
            private Sprite closed_eyes_sprite;
            private int sprite_index = 0;
            /**
             * Cleared by touched after a tap, after which the head stays hidden.
             */
            public boolean let_draw = true;
            public boolean flipped;

            private Texture texture;
            private Sprite sprite;
            private float deviation;
            private SimpleTimer winker;
            public boolean in_oasis = false;

            /**
             * _position is the offset from the coordinates table in unscaled hider pixels, x from
             * the hider's left edge and y from its top. The offset and the head scale _scale are both
             * multiplied by the hider scale _hider_scale.
             */
            public Head(Hider _parent, Vector2 _position, String _full_filename, float _scale, boolean _flipped,float _hider_scale,String _name) {
                flipped = _flipped;
                name = _name;
                parent = _parent;
                parent_rect = parent.rect;

                rectangle.x = _position.x;
                rectangle.y = _position.y;

                rectangle.x = rectangle.x * _hider_scale;//hider rect should be taken into account
                // rect here is the enclosing Hider's rect, the same object as parent_rect.
                rectangle.x = rect.x + rectangle.x;//x
                // Turns the top-down offset into world y. With the hider at y 100, height 500, an
                // offset of 241 and scale 1, the head's y becomes 100 + 500 - 241 = 359.
                rectangle.y = rect.height - rectangle.y * _hider_scale;
                rectangle.y = rect.y + rectangle.y;

                _scale = _scale * _hider_scale;

                texture = ComObject.stretch(_full_filename, _scale);
                sprite = new Sprite(new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight()));

                sprite.setPosition(rectangle.x, rectangle.y);

                sprite.setOrigin(sprite.getWidth() / 2, sprite.getHeight() / 2);

                if (flipped)
                    sprite.flip(true, false);

                // Sway amplitude: a head 160 wide moves up to 20 pixels either way.
                deviation = sprite.getWidth() / 8;

                rectangle.width = sprite.getWidth();
                rectangle.height = sprite.getHeight();

                // Oasis heads get a hit area one and a half times their size, grown rightward and
                // upward from x, y, and they do not tilt.
                if (_full_filename.indexOf("croc") != -1 || _full_filename.indexOf("hippo") != -1) {
                    in_oasis = true;
                    rotate = false;
                    rectangle.width *= 1.5f;
                    rectangle.height *= 1.5f;
                }

                // These heads blink instead of tilting: a 300 ms timer swaps between open and
                // closed eyes while the head moves.
                if (_full_filename.indexOf("emu") != -1 || _full_filename.indexOf("zebra") != -1 || _full_filename.indexOf("giraffe") != -1) {
                    rotate = false;
                    closed_eyes = ComObject.stretch("africa/animals/" + parent.head_name + "_head_closed.png", _scale);
                    closed_eyes_sprite = new Sprite(new TextureRegion(closed_eyes, 0, 0, closed_eyes.getWidth(), closed_eyes.getHeight()));

                    closed_eyes_sprite.setPosition(rectangle.x, rectangle.y);

                    if (flipped)
                        closed_eyes_sprite.flip(true, false);

                    sprites[0] = sprite;
                    sprites[1] = closed_eyes_sprite;
                    winker = new SimpleTimer(300);
                } else
                    sprites[0] = sprites[1] = sprite;
            }

            public void assignCommonTimer(HidersN.Dead_Time _d_t) {
                d_t = _d_t;
            }

            /**
             * With false, the head sways vertically, and a head within deviation + 10 of the
             * hider's bottom or top edge is moved that far inward. Example: with deviation 20,
             * hider y 100 and head y 105, the gap of 5 is under 30, so the head moves to 135. Only
             * rectangle changes here; the sprites take the new y when draw next positions them.
             */
            public void setHorVertDeviation(boolean _hor) {
                hor_deviation = _hor;

                if (!hor_deviation) {
                    if (Math.abs(parent_rect.y - rectangle.y) < deviation + 10) {
                        rectangle.y += deviation + 10;
                    } else if (Math.abs((parent_rect.y + parent_rect.height) - (rectangle.y + rectangle.height)) < deviation + 10) {
                        rectangle.y -= deviation + 10;
                    }
                }
            }

            /**
             * Moves only while d_t is active and this head still has cycles. shift runs out to
             * plus or minus deviation in steps of 2, and each reversal counts one cycle. After
             * inner_cycles reversals, the other head's counter is reset so that it starts moving.
             * After two such hand-offs, d_t is stopped and reset, and the heads stay still until
             * its timer runs again. shift keeps its last value in the meantime.
             */
            public void draw() {
                Sprite _s = sprite;

                if (d_t.is_active() && cycle_counter < d_t.inner_cycles) {
                    shift += step;
                    if (shift >= deviation || shift <= -deviation) {
                        step *= -1;
                        cycle_counter++;
                        if (cycle_counter == d_t.inner_cycles) {
                            other_head.cycle_counter = 0;
                            d_t.total_counter++;

                            if (d_t.total_counter == 2) {
                                d_t.active = 0;
                                d_t.reset();
                                d_t.total_counter = 0;
                            }
                        }
                    }

                    if (winker != null) {
                        if (winker.ticked()) {
                            winker.reset();
                            sprite_index ^= 1;
                        }
                        // Picks the blink sprite; the rotation below then applies to whichever
                        // sprite is current.
                        _s = sprites[sprite_index];
                    }

                    if (rotate) {
                        current_angle += angle_step;
                        if (current_angle >= start_angle + max_angle_change || current_angle <= start_angle - max_angle_change) {
                            angle_step *= -1;
                        }

                        _s.setRotation(current_angle);
                    }

                    // Both sprites are moved together so that switching eyes never makes the head
                    // jump.
                    if (hor_deviation) {
                        sprites[0].setPosition(rectangle.x + shift, rectangle.y);
                        sprites[1].setPosition(rectangle.x + shift, rectangle.y);
                    } else {
                        sprites[0].setPosition(rectangle.x, rectangle.y + shift);
                        sprites[1].setPosition(rectangle.x, rectangle.y + shift);
                    }
                }

                // Hidden heads are still animated; only the drawing is skipped.
                if (let_draw) {
                    _s.draw(batch);
                }
            }

            public void dispose() {
                if (texture != null)
                    texture.dispose();

                if (closed_eyes != null)
                    closed_eyes.dispose();

                texture = null;
                closed_eyes = null;
            }
        }
    }

    /**
     * The hiders of the current scene. It builds them from a random layout, gives each animal of
     * the current pair a head on a suitable hider, and links the two heads through a shared
     * Dead_Time so that they take turns moving.
     */
    private class HidersN {
        private Array<Hider> hiders = new Array<Hider>();
        public Array<Hider> actives = new Array<Hider>();
        private Array<landscape_element> landscape;
        private Dead_Time d_t = null;

        HidersN() {
            setScene();
            if (pause_timer != null) {
                pause_timer = null;
                pause_timer = new SimpleTimer(3000);
            }
        }

        /**
         * Rebuilds the scene for animals.actives. It disposes the old hiders, takes a layout that
         * Landscape removes from its pool, and creates one Hider per element. Croc and hippo go to
         * the oasis. Other animals go to a random non-oasis hider that has no head yet and whose
         * type is not already in use. The search always ends for a pair, because every layout has
         * a tree_background and at least one other non-oasis type.
         */
        public void setScene() {
            if (d_t != null) {
                d_t = null;
            }

            for (Hider h : hiders)
                h.dispose();

            hiders.clear();

            if (landscape != null)
                landscape.clear();

            landscape = landscapes.getRandomGroup();

            int oasis_index = -1;
            for (int i = 0; i < landscape.size; i++) {
                landscape_element elem = landscape.get(i);
                String fullfilename = "";

                if (elem.name.equals("oasis")) {
                    // The oasis index is remembered so that croc and hippo can be placed on it
                    // below.
                    oasis_index = i;
                    fullfilename = "egypt/camels/oasis.png";
                } else if (elem.name.equals("tree_background"))
                    fullfilename = "africa/peekaboo/tree_background.png";
                else
                    fullfilename = "africa/peekaboo/" + elem.name + ".png";

                hiders.add(new Hider(elem.name, fullfilename, new Vector2(elem.x, elem.y),elem.scale));
            }

            actives.clear();
            Array<String> h_names = new Array<String>();
            for (Animal a : animals.actives) {
                String h_name = a.name;
                int rnd_hider_ind = -1;
                Hider h = null;
                if (h_name.equals("croc") || h_name.equals("hippo")) {
                    h = hiders.get(oasis_index);
                    h.setHead(h_name);
                    actives.add(h);
                } else {
                    while (true) {
                        rnd_hider_ind = rand.nextInt(hiders.size);
                        if (rnd_hider_ind == oasis_index)
                            continue;

                        h = hiders.get(rnd_hider_ind);

                        // Skips hiders that already carry a head, and hiders whose type was
                        // already used for this pair.
                        if (h.head != null || h_names.contains(h.name, false))
                            continue;

                        h.setHead(h_name);
                        actives.add(h);

                        break;
                    }
                }
                h_names.add(h.name);
            }

            // Requires two active animals.
            Hider m_h = actives.get(0);
            Hider s_h = actives.get(1);


            // At most one head is switched to vertical swaying, and never an oasis or rocks head.
            // When the oasis is paired with rocks, both heads stay horizontal; when neither is
            // involved, the first head is chosen.
            if (m_h.name.equals("oasis")) {
                if (!s_h.name.equals("rocks"))
                    s_h.head.setHorVertDeviation(false);
            } else if (s_h.name.equals("oasis")) {
                if (!m_h.name.equals("rocks"))
                    m_h.head.setHorVertDeviation(false);
            } else if (m_h.name.equals("rocks")) {
                //make 2nd with vert move
                s_h.head.setHorVertDeviation(false);
            } else if (s_h.name.equals("rocks")) {
                //make 1st with vert move
                m_h.head.setHorVertDeviation(false);
            } else
                m_h.head.setHorVertDeviation(false);


            // Starting m_h at inner_cycles keeps it still, so the second head moves first. Each
            // head points to the other for the hand-off in Head.draw.
            d_t = new Dead_Time(m_h.head, s_h.head);
            m_h.head.cycle_counter = d_t.inner_cycles;
            s_h.head.other_head = m_h.head;
            m_h.head.other_head = s_h.head;
        }

        public void draw() {
            for (Hider h : hiders)
                h.draw();
        }

        public void dispose() {
            for (Hider h : hiders)
                h.dispose();

            if (landscape != null)
                landscape.clear();

            hiders.clear();
            hiders = null;
            landscape = null;
        }

        /**
         * Shared on/off gate for the two heads' motion. is_active latches active to 1 once its
         * 3000 ms timer has been started and has ticked. Head.draw sets it back to 0 and resets
         * the timer after two hand-offs.
         */
        private class Dead_Time {
            private SimpleTimer ticker = new SimpleTimer(3000);
            private int active = 0;
            private Hider.Head head_1;
            private Hider.Head head_2;
            public int total_counter = 0;
            /**
             * Number of sway reversals each head makes per turn.
             */
            private int inner_cycles = 5;

            public Dead_Time(Hider.Head h_1, Hider.Head h_2) {
                head_1 = h_1;
                head_2 = h_2;

                head_1.assignCommonTimer(this);
                head_2.assignCommonTimer(this);
            }

            public void reset() {
                active = 0;
                ticker.reset();
            }

            public void start() {
                ticker.start();
            }

            /**
             * Clearing started makes the latch happen only once per timer run.
             */
            public boolean is_active() {
                if (ticker.started && ticker.ticked()) {
                    ticker.started = false;
                    active = 1;
                }

                return active == 1;
            }
        }
    }

    /**
     * Pool of scene layouts. Each group begins with a tree_background and an oasis from
     * add_standards, followed by one to three trees, bushes or rocks, each with a scale. Positions
     * are written in top-down design units and converted once at the end of the constructor.
     */
    private class Landscape {
        private Array<Array<landscape_element>> groups = new Array<Array<landscape_element>>();
        private Array<landscape_element> elements = new Array<landscape_element>();
        /**
         * Design y of the oasis. add_standards reads it before conversion, and the constructor
         * converts it afterwards for jump_dest.
         */
        public float oasis_y = 1067f;

        public Landscape() {
            add_standards();
            // The first group fills the array created by the field initializer, and each later
            // group starts with a new array, because add_standards appends to elements.
            elements.add(new landscape_element("tall_tree", 17, 1085, 1));
            elements.add(new landscape_element("rocks", 659, 1169, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("tall_tree", 27, 1081, 1));
            elements.add(new landscape_element("kustik", 727, 1200, 1));
            elements.add(new landscape_element("kustik", 1385, 852, 0.7f));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("tall_tree", 209, 1045, 1));
            elements.add(new landscape_element("rocks", 45, 1179, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("tall_tree", 209, 1045, 1));
            elements.add(new landscape_element("kustik", 37, 1159, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("medium_tree", 175, 1139, 1));
            elements.add(new landscape_element("rocks", 149, 1179, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 85, 1167, 1));
            elements.add(new landscape_element("medium_tree", 175, 1139, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("tall_tree", 27, 1081, 1));
            elements.add(new landscape_element("kustik", 1385, 852, 0.7f));
            elements.add(new landscape_element("rocks", 711, 1187, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 1063, 951, 1));
            elements.add(new landscape_element("small_tree", 95, 1131, 1));
            elements.add(new landscape_element("rocks", 609, 1179, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 83, 1185, 1));
            elements.add(new landscape_element("rocks", 815, 1190, 1));
            elements.add(new landscape_element("small_tree", 542, 1011, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 95, 1163, 1));
            elements.add(new landscape_element("kustik", 819, 1157, 1));
            elements.add(new landscape_element("small_tree", 475, 1125, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 43, 1180, 1));
            elements.add(new landscape_element("kustik", 1385, 852, 0.7f));
            elements.add(new landscape_element("medium_tree", 12, 1125, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("rocks", 187, 1160, 1));
            elements.add(new landscape_element("kustik", 1385, 852, 0.7f));
            elements.add(new landscape_element("medium_tree", 115, 1117, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("rocks", 115, 1173, 1));
            elements.add(new landscape_element("rocks", 905, 1173, 1));
            elements.add(new landscape_element("small_tree", 475, 1077, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("rocks", 929, 1029, 1));
            elements.add(new landscape_element("small_tree", 29, 1179, 1));
            elements.add(new landscape_element("small_tree", 455, 1029, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("rocks", 925, 1031, 1));
            elements.add(new landscape_element("tall_tree", 29, 1135, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("medium_tree", 75, 1127, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 63, 1139, 1));
            elements.add(new landscape_element("rocks", 573, 1137, 1));
            elements.add(new landscape_element("small_tree", 847, 1035, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 47, 1175, 1));
            elements.add(new landscape_element("rocks", 449, 1175, 1));
            elements.add(new landscape_element("medium_tree", 251, 1091, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("kustik", 63, 1200, 1));
            elements.add(new landscape_element("small_tree", 509, 1097, 1));
            elements.add(new landscape_element("small_tree", 937, 993, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            // This group repeats the previous one, which doubles its chance of being drawn.
            elements.add(new landscape_element("kustik", 63, 1200, 1));
            elements.add(new landscape_element("small_tree", 509, 1097, 1));
            elements.add(new landscape_element("small_tree", 937, 993, 1));
            groups.add(elements);

            elements = new Array<landscape_element>();
            add_standards();
            elements.add(new landscape_element("small_tree", 121, 1000, 1));
            elements.add(new landscape_element("kustik", 715, 1167, 1));
            elements.add(new landscape_element("kustik", 1385, 852, 0.7f));
            groups.add(elements);

            //fix y coordinates
            for (Array<landscape_element> group : groups) {
                for (landscape_element ge : group) {
                    // Flips y to count from the bottom and applies height_factor. For example,
                    // with world_height 1536 and height_factor 1, a design y of 1085 becomes 451.
                    ge.y = (world.world_height - ge.y) * world.height_factor;
                }
            }

            // Converted separately from the groups, because each oasis element holds its own copy
            // of the value.
            oasis_y = (world.world_height - oasis_y) * world.height_factor;
        }

        /**
         * Removes the chosen group, so each layout is used at most once per game. The pool holds
         * 21 groups, and a 22nd scene would make nextInt throw on a zero bound.
         */
        public Array<landscape_element> getRandomGroup() {
            int rand_index = rand.nextInt(groups.size);
            Array<landscape_element> l = groups.get(rand_index);
            groups.removeIndex(rand_index);

            return l;
        }

        /**
         * Appends the two pieces that every layout shares to the group currently being built.
         */
        private void add_standards() {
            elements.add(new landscape_element("tree_background", 1452, 780, 1));
            elements.add(new landscape_element("oasis", 1265, oasis_y, 1.2f));
        }

        /**
         * Clears the layouts, which hold only plain values.
         */
        public void dispose() {
            for (Array<landscape_element> elements : groups)
                elements.clear();

            groups.clear();
            groups = null;
        }
    }

    /**
     * One layout entry: a name, a position whose y Landscape converts in place, and the scale for
     * its Hider.
     */
    private class landscape_element {
        private String name;
        private float x, y,scale;

        public landscape_element(String _name, float _x, float _y,float _scale) {
            name = _name;
            x = _x;
            y = _y;
            scale = _scale;
        }
    }

    /**
     * Three copies of one bush image at fixed spots around the oasis, drawn after the hiders so
     * that they cover them. The y values are converted like the layout positions, and the third x
     * centres the image on 1609.
     */
    private class oasis_kustiji {
        private Vector2 p1, p2, p3;
        private Texture texture = new Texture("africa/peekaboo/chahliy_kustik.png");

        public oasis_kustiji() {
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            p1 = new Vector2(1356, (world.world_height - 1100) * world.height_factor);
            p2 = new Vector2(1625, (world.world_height - 1060) * world.height_factor);
            p3 = new Vector2(1609 - texture.getWidth() / 2, (world.world_height - 1051) * world.height_factor);
        }

        public void draw() {
            batch.draw(texture, p1.x, p1.y);
            batch.draw(texture, p2.x, p2.y);
            batch.draw(texture, p3.x, p3.y);
        }

        /**
         * Releases the bush texture; draw must not be called afterwards.
         */
        public void dispose() {
            if (texture != null)
                texture.dispose();

            texture = null;
        }
    }
}
