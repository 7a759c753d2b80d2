/*
 * Runs a snowman-building mini game: the player drags the medium ball, small ball, hands, hat and
 * nose onto a fixed big ball in a set order, and each part snaps into place when it overlaps a
 * holder that accepts it. The outer screen must call passObjects once before pre_calc or draw,
 * then feed touches through touched and releases through reset_catched, and call pre_calc and draw
 * each frame. All parts share dragged_objects, touched_dragged, the idle timer peer_timer and the
 * animation timer. When every part is placed, a two-frame face and hands animation runs, then the
 * end-of-level effect, and finally finish is set.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.DraggedObject;
import garlato.playandlearn.littletraveller.miscellaneous.Dragging;
import garlato.playandlearn.littletraveller.miscellaneous.End_Of_Level_N;
import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.MyGestureListener;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

public class Snegovik {

    /**
     * Logical world size, passed to Finger and End_Of_Level_N and used to center the big ball
     * horizontally.
     */
    private float world_width = 1920f;
    private float world_height = 1200f;

    private float margin = 40f;
    /**
     * Passed to ComObject.stretch for every texture loaded here, so rectangle sizes are the
     * stretched texture sizes.
     */
    private float scaling = 1.25f;

    /**
     * True only while a part is being moved by a touch; cleared when it snaps, when the touch
     * finds nothing, and on release.
     */
    public boolean dragging = false;
    /**
     * Map {id --> array of id 배열}
     */
    ObjectMap<Integer, int[]> slots = new ObjectMap<>();

    /**
     * Function: Store all drag type objects
     */
    Array<base_dragged> dragged_objects = new Array<>();

    /**
     * Function: Status value required for animation processing
     */
    private boolean status = false;

    /**
     * Role: Finish flag
     */
    public boolean finish = false;
    /**
     * Neither active nor flag_pick is read outside this class; flag_pick keeps the pick sound to
     * one play per grab until reset_catched clears it.
     */
    public boolean active = false;
    private boolean flag_pick = false;

    /**
     * Function: Finger animation
     */
    private Array<Integer> indexes = new Array<>();
    /**
     * Function: Generate random numbers
     */
    private Random rand = new Random();
    /**
     * Function: Fonger animation time length
     */
    private final int FINGER_ACTIVATE = 50;

    /**
     * Role: touched object by the user
     */
    private base_dragged touched_dragged = null;

    /**
     * Each constant is a part's pair_key and the key into slots; keys are distinct, so draw and
     * departure can tell parts apart by key alone.
     */
    private class type {
        public static final int BALL_BIG = 0;
        public static final int BALL_MEDIUM = 1;
        public static final int BALL_SMALL = 2;
        public static final int HANDS = 3;
        public static final int HAT = 4;
        public static final int NOSE = 5;
    }

    private SpriteBatch batch;
    private Sound correctSound, wrongSound;
    /**
     * Function: Animation objects
     */
    private SmokingAnimation smoking;
    private Snow snow;
    private base_dragged hat;

    private Sound pick_object;
    /**
     * Role: Guide objects during the user's inactivity
     */
    private Finger finger;
    private End_Of_Level_N end_of_level;

    /**
     * Function: Handling user action time
     */
    private SimpleTimer peer_timer;
    private SimpleTimer animation;

    /**
     * Function: Snowman simple motion
     */
    private AnimatedObject animatedObject;
    private MyGestureListener gesture;

    /**
     * The order parts are added matters: index 0 must be BALL_BIG, and the finger hint scans in
     * this order (BIG, MEDIUM, HANDS, SMALL, HAT, NOSE).
     */
    Snegovik(SpriteBatch batch, Sound correctSound, Sound wrongSound) {
        this.batch = batch;
        this.correctSound = correctSound;
        this.wrongSound = wrongSound;

        dragged_objects.add(new base_dragged(type.BALL_BIG, "russia/snegovik/ball_big.png")); //Core
        dragged_objects.add(new base_dragged(type.BALL_MEDIUM, "russia/snegovik/ball_medium.png", 160, 167));//Body
        dragged_objects.add(new base_dragged(type.HANDS, "russia/snegovik/snowman_hands.png", 1305, 55));
        dragged_objects.add(new base_dragged(type.BALL_SMALL, "russia/snegovik/ball_small.png", 1429, 225));//Face
        hat = new base_dragged(type.HAT, "russia/snegovik/snowman_hat.png", 416, 34);
        dragged_objects.add(hat);
        dragged_objects.add(new base_dragged(type.NOSE, "russia/snegovik/snowman_nose.png", 1383, 100));

        /**
         * Role: fixed-position objects by default
         */
        dragged_objects.get(0).touchable = false;
        // The big ball counts as already placed, so it is the first holder that suit accepts.
        dragged_objects.get(0).departure = true;


        /**
         * Function: Store matching part ids in the array for ∼ component
         */
        slots.put(type.BALL_BIG, new int[]{type.BALL_MEDIUM});
        // HANDS, HAT and NOSE get no entry, so slots.get returns null for them and suit never
        // treats them as holders.
        slots.put(type.BALL_MEDIUM, new int[]{type.BALL_SMALL, type.HANDS});
        slots.put(type.BALL_SMALL, new int[]{type.HAT, type.NOSE});

        // Played once per grab in touched, not on every drag move.
        pick_object = Gdx.audio.newSound(Gdx.files.internal("picking_object.mp3"));
        finger = new Finger(this.batch, new World(world_width, world_height));
        end_of_level = new End_Of_Level_N(this.batch, new World(world_width, world_height));
    }

    /**
     * Must run before pre_calc or draw, since both dereference snow and smoking, and before the
     * hat can be attached to the snow object.
     */
    public void passObjects(Snow snow, SmokingAnimation smoking) {
        this.snow = snow;
        this.smoking = smoking;
        hat.initHat();
    }

    /**
     * Function: Check if holder and part ids are appropriate
     *
     * @param holder: 0 ~ <-- 1 ~ <-- 2
     * @param part:   Which parts should be assembled
     * @return True: Combination True
     */
    private boolean suit(base_dragged holder, base_dragged part) {
        // A holder must itself be placed first; for example, the hat is rejected by the small ball
        // until the small ball has snapped onto the medium one.
        if (holder.departure == false) return false;

        int[] ports = slots.get(holder.pair_key);
        if (ports != null) {
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] == part.pair_key) return true;
            }
        }
        return false;
    }

    /**
     * True if any placed part can take this one now; used to choose which unplaced parts the
     * finger hint may point at.
     */
    private boolean finger_acceptable(base_dragged myobject) {
        for (base_dragged dragged_object : dragged_objects) {
            if (suit(dragged_object, myobject)) return true;
        }
        return false;
    }

    /**
     * Returns the first holder in list order that accepts the part, or null if none is placed yet.
     */
    private base_dragged base_acceptable(base_dragged part) {
        for (base_dragged dragged_object : dragged_objects) {
            if (suit(dragged_object, part)) return dragged_object;
        }
        return null;
    }

    /**
     * Tests the dragged part's overlap rectangle against every other part; on the first overlap
     * with an accepting holder it locks the part and lets the holder compute its dest_point.
     */
    private boolean departure(base_dragged myobject) {
        for (base_dragged dragged_object : dragged_objects) {
            // Skips the part itself; comparing pair_key works because every key is unique.
            if (myobject.pair_key == dragged_object.pair_key) continue;
            if (myobject.overlap_rect.overlaps(dragged_object.overlap_rect)) {
                if (suit(dragged_object, myobject)) {
                    myobject.touchable = false;
                    myobject.catched = false;
                    myobject.departure = true;
                    dragged_object.getDestination(myobject);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Function: Release Catch
     */
    public void reset_catched() {
        // Called when the touch ends; a part still caught at that point did not snap, so it
        // returns to its start point and the hat sprite follows it.
        flag_pick = false;
        dragging = false;
        if (touched_dragged != null) {
            if (touched_dragged.catched) {
                touched_dragged.catched = false;
                touched_dragged.go_back();
                touched_dragged.hatMove();
            }
            touched_dragged = null;
        }
    }

    /**
     * True once every part, the pre-placed big ball included, has snapped.
     */
    public boolean completed_phase() {
        for (int i = 0; i < dragged_objects.size; i++) {
            if (!dragged_objects.get(i).departure) return false;
        }
        return true;
    }

    /**
     * Returns the dragged part's rectangle while a drag is in progress, or null when nothing is
     * grabbed or the part has just snapped into place.
     */
    public Rectangle touched(Vector3 touch_point) {
        dragging = false;
        if (touched_dragged != null) {
            // A locked part cannot keep being dragged even if it is still referenced.
            if (!touched_dragged.touchable) return null;
        }

        boolean first_touch = false;
        // Only picks a new part when none is held, so a fast finger cannot switch parts mid-drag;
        // the first touchable hit in list order wins.
        if (touched_dragged == null) {
            for (base_dragged dragged_object : dragged_objects) {
                if (dragged_object.touchable) {
                    if (dragged_object.rect.contains(touch_point.x, touch_point.y)) {
                        dragged_object.catched = true;
                        touched_dragged = dragged_object;
                        first_touch = true;
                        break;
                    }
                }
            }
        }
        if (touched_dragged != null) {
            if (!flag_pick) {
                pick_object.play();
                flag_pick = true;
            }
            // Any interaction restarts the idle countdown and cancels a running hint.
            if (peer_timer != null) peer_timer.reset();
            if (finger.running) finger.stop();
            touched_dragged.implement_touch(first_touch, touch_point);
            // The overlap rectangle must follow the new position before departure tests it.
            touched_dragged.update_overlap_rect();
            dragging = true;
            if (departure(touched_dragged)) {
                dragging = false;
                // Snap to the spot computed by the holder's getDestination, refresh the overlap
                // rect there so later parts collide with the final position, and move the hat
                // sprite with it.
                touched_dragged.go_dest();
                touched_dragged.update_overlap_rect();
                touched_dragged.hatMove();
                touched_dragged = null;

                correctSound.play();

                // The last snap starts the celebration: a fresh AnimatedObject reads the placed
                // hands and face positions, and a 500 ms timer drives the frame swap in draw.
                if(completed_phase()) {
                    animatedObject = new AnimatedObject();
                    animation = new SimpleTimer(500);
                }
                return null;
            }
            touched_dragged.hatMove();
            return touched_dragged.rect;
        }
        return null;
    }

    public void pre_calc() {
        smoking.pre_calc();
        snow.pre_calc();
        /**
         * Function: Finger animation triggers only when the passed time is large enough
         */
        if (peer_timer != null) {
            // peer_timer only exists after some part finishes fading in, so no hint appears before
            // then.
            if (peer_timer.ticked()) {
                if (finger.available) {
                    indexes.clear();
                    // Collects unplaced parts that an already placed holder accepts; with the list
                    // order, at the start only MEDIUM qualifies, after it HANDS and SMALL, and
                    // after SMALL any of HANDS, HAT and NOSE still left.
                    for (int i = 0; i < dragged_objects.size; i++) {
                        base_dragged part = dragged_objects.get(i);
                        if (!part.departure) {
                            if (finger_acceptable(part)) {
                                indexes.add(i);
                                /**
                                 * Role: BALL_MEDIUM or BALL_SMALL must be placed first, so the search stops once one of them is found
                                 */
                                if (part.pair_key == type.BALL_MEDIUM || part.pair_key == type.BALL_SMALL) {
                                    break;
                                }
                            }
                        }
                    }
                    if (indexes.size > 0) {
                        // Picks one of the candidates at random; with HANDS at index 2 and SMALL
                        // at 3 both listed, each has a one-in-two chance.
                        int index = indexes.get(rand.nextInt(indexes.size));
                        base_dragged mytouch = dragged_objects.get(index);
                        base_dragged destination = base_acceptable(mytouch);
                        if (destination != null) {
                            // The hint starts from the part's starting point rather than its
                            // current rectangle, so it stays right if the part was dropped
                            // elsewhere.
                            Rectangle catched_out = new Rectangle(mytouch.init_point.x, mytouch.init_point.y, mytouch.rect.width, mytouch.rect.height);
                            Rectangle dest_in = destination.overlap_rect;
                            Vector2 src = new Vector2(catched_out.x + catched_out.width / 2, catched_out.y + catched_out.height / 2);
                            Vector2 dest = new Vector2(dest_in.x + dest_in.width / 2, dest_in.y + dest_in.height / 2);
                            if(mytouch.pair_key == type.NOSE) {
                                // The nose's hint target is lowered by 50 units from the small
                                // ball's overlap center.
                                dest.y -= 50;
                            }
                            finger.start(src, dest, FINGER_ACTIVATE);
                        }
                    }
                }
            }
        }

        // end_of_level is activated from draw on the first animation tick; once it finishes,
        // finish is raised for the caller and animation is cleared, so draw returns to its normal
        // branch.
        if (end_of_level.activated) {
            end_of_level.ticker();
            if (end_of_level.finished) {
                finish = true;
                animation = null;
                end_of_level.activated = false;
            }
        }
    }

    /**
     * Function: Multiple object drawing together
     */
    public void draw() {
        smoking.draw();

        // During the celebration each 500 ms tick flips status; status starts false, so the first
        // half second shows raised hands and closed eyes, then frames alternate.
        if(animation != null)       {
            if(animation.ticked()) {
                animation.reset();
                if(!end_of_level.activated) end_of_level.activate();
                status = !status;
            }
            if(status) {
                // Normal pose: all parts with the hands-down texture, plus open eyes from
                // AnimatedObject.
                for (base_dragged obj : dragged_objects) obj.draw();
                animatedObject.draw(0);
            }
            else {
                // The NOSE part is held back and drawn after the eyes, so it stays above
                // them. The HANDS part is skipped because this frame draws the raised-hands
                // texture instead.
                base_dragged nose = null;
                for (base_dragged obj : dragged_objects) {
                    if (obj.pair_key == type.NOSE) {
                        nose = obj;
                        continue;
                    }
                    if (obj.pair_key != type.HANDS) obj.draw();
                }
                animatedObject.draw(1);
                if(nose != null) nose.draw();
            }
        }
        else {
            // Outside the animation, the held part is drawn last so it stays above the parts it
            // passes over.
            if (touched_dragged == null) {
                for (base_dragged obj : dragged_objects) obj.draw();
            }
            else {
                for (base_dragged obj : dragged_objects) {
                    if (obj.pair_key != touched_dragged.pair_key) obj.draw();
                }
                touched_dragged.draw();
            }
        }
        snow.draw();
        if (end_of_level.activated) end_of_level.draw();
        // The hint only plays after the idle timer exists; resetting it on every running frame
        // keeps a new hint from starting until this one ends.
        if (finger != null) {
            if(peer_timer != null) {
                if (finger.running) {
                    finger.ticker();
                    finger.draw();
                    peer_timer.reset(); //현재 움직이고 있음
                }
            }
        }
    }

    /**
     * Holds the two-frame pose shown after completion; the constructor copies positions from the
     * placed parts, so it must be built only after all parts have snapped.
     */
    private class AnimatedObject {
        private Texture[] faces = new Texture[2];
        private Vector2 face_point = new Vector2();
        private Vector2 hands_point = new Vector2();
        private Texture init_face = ComObject.stretch("russia/snegovik/snowman_eyes.png", scaling);
        private Texture smile_face = ComObject.stretch("russia/snegovik/snowman_eyes_closed.png", scaling);
        private Texture hands;

        public AnimatedObject() {
            faces[0] = init_face;
            faces[1] = smile_face;
            hands = ComObject.stretch("russia/snegovik/snowman_hands_up.png", scaling);
            for(base_dragged dragged_object : dragged_objects) {
                if(dragged_object.pair_key == type.HANDS) {
                    hands_point.x = dragged_object.rect.x;
                    hands_point.y = dragged_object.rect.y;
                    // Raised-hands texture is shifted right by 15% of its own width from the
                    // placed hands' corner.
                    hands_point.x += hands.getWidth() * 0.15f;
                }
                else if(dragged_object.pair_key == type.BALL_SMALL) {
                    // Eyes are drawn at the small ball's corner, the same spot the per-part face
                    // sprite used.
                    face_point.x = dragged_object.rect.x;
                    face_point.y = dragged_object.rect.y;
                }
            }
        }

        /**
         * Index 0 draws open eyes only; index 1 adds the raised hands and uses closed eyes.
         */
        public void draw(int index_) {
            if(index_ == 1) batch.draw(hands, hands_point.x, hands_point.y);

            batch.draw(faces[index_], face_point.x, face_point.y);
        }

        public void dispose() {
            if(init_face != null) init_face.dispose();
            if(smile_face != null) smile_face.dispose();
            if(hands != null) hands.dispose();
            init_face = null;
            smile_face = null;
            hands = null;
        }
    }

    /**
     * Releases textures and sounds owned here and nulls references; the batch and the correct and
     * wrong sounds came from the caller and are left alone.
     */
    public void dispose() {
        if (smoking != null) smoking.dispose();
        if (snow != null) snow.dispose();
        for (base_dragged dragged_object : dragged_objects) {
            if (dragged_object != null) dragged_object.dispose();
        }
        dragged_objects.clear();
        if(animatedObject != null) animatedObject.dispose();
        if(pick_object != null) pick_object.dispose();
        if(end_of_level != null) end_of_level.dispose();
        if(finger != null) finger.dispose();

        smoking = null;
        snow = null;
        dragged_objects = null;
        animatedObject = null;
        pick_object = null;
        end_of_level = null;
        finger = null;
    }

    private class base_dragged extends DraggedObject {
        private Dragging my_drag;
        /**
         * Alpha rises by step_transpareny per draw call, so a part reaches full opacity after
         * about 100 frames.
         */
        private float current_transparency = 0.f;
        private float step_transpareny = 0.01f;
        private boolean stop_transparence = false;
        private Hat hat = null;
        private Sprite face_sprite;
        private Texture face;

        /**
         * Used only for the big ball: centered horizontally and resting on the bottom margin, with
         * the default overlap factor.
         */
        public base_dragged(int pair_key_, String path) {
            super(pair_key_);
            texture = ComObject.stretch(path, scaling);
            this.rect = new Rectangle();
            this.rect.width = texture.getWidth();
            this.rect.height = texture.getHeight();
            // Centered horizontally, resting on the bottom margin
            this.rect.x = world_width / 2 - this.rect.width / 2;
            this.rect.y = margin;

            use_scaling = false;
            use_rotation = false;
            init();
        }

        public base_dragged(int pair_key_, String path, float xx, float yy) {
            super(pair_key_);

            // Only the small ball carries a face sprite, drawn on top of it until the celebration
            // starts.
            if(pair_key_ == type.BALL_SMALL) {
                face = ComObject.stretch("russia/snegovik/snowman_eyes.png", scaling);
                this.face_sprite = new Sprite(new TextureRegion(face, 0, 0, face.getWidth(), face.getHeight()));
            }
            texture = ComObject.stretch(path, scaling);
            this.rect = new Rectangle();
            this.rect.width = texture.getWidth();
            this.rect.height = texture.getHeight();
            this.rect.x = xx;
            this.rect.y = yy;


            if(pair_key_ == type.NOSE) {
                // Grows the nose's rectangle around its picture so it is easier to grab and hit;
                // for a 40x20 texture at (1383, 100) the rect becomes x 1323, y 85, width about
                // 53.3, height 80.
                this.rect.x -= rect.width * 3 / 2;
                this.rect.y -= rect.height * 3 / 4;
                this.rect.height *= 4;
                this.rect.width *= 4.f / 3.f;
            }

            // Overlap rectangles here use 0.8 of the touch rect, so a part must sit well over its
            // holder to snap.
            overlap_factor = 0.8f;
            use_scaling = false;
            use_rotation = false;
            init();
            // Only the HAT part gets a Hat helper, so hatMove is a no-op for every other part.
            if(pair_key_ == type.HAT) {
                hat = new Hat(texture, this.rect.x, this.rect.y);
            }
        }

        /**
         * Function: Must be used after the snow object has been passed in
         */
        protected void initHat() {
            // Wires the hat into the snow object; calling this before passObjects would pass a
            // null snow.
            hat.snow = snow;
            snow.passHatObject(hat);
            hat.init();
        }

        public void implement_touch(boolean first_touch, Vector3 touch_point) {
            // The Dragging helper is created lazily on first touch and keeps the start point for
            // later drags.
            if(my_drag == null) my_drag = new Dragging(rect, this.init_point.x, this.init_point.y);
            my_drag.touch_result(first_touch, touch_point);
        }

        public void hatMove() {
            if(hat != null) hat.moveTo(rect.x, rect.y);
        }

        /**
         * Called on the holder with the part being placed; places the part relative to this
         * holder's current rectangle, for example a medium ball lands with its bottom at 70% of
         * the big ball's height above the big ball's y.
         */
        public void getDestination(base_dragged mine) {
            switch (pair_key) {
                case type.BALL_BIG: {
                    float center = rect.x + rect.width * 0.49328858f;
                    mine.dest_point.x = center - mine.rect.width/2;
                    mine.dest_point.y = rect.y + rect.height * 0.7f;
                    break;
                }
                case type.BALL_MEDIUM:
                    if(mine.pair_key == type.BALL_SMALL) {
                        float center = rect.x + rect.width * 0.5f;
                        mine.dest_point.x = center - mine.rect.width/2;
                        mine.dest_point.y = rect.y + rect.height * 0.7f;
                    }
                    else if(mine.pair_key == type.HANDS) {
                        // Hands go to the left of the medium ball, offset by 83% of its width, at
                        // half its height.
                        mine.dest_point.x = rect.x - rect.width * 0.83f;
                        mine.dest_point.y = rect.y + rect.height * 0.5f;
                    }
                    break;
                case type.BALL_SMALL:
                    if(mine.pair_key == type.HAT) {
                        float center = rect.x + rect.width * 0.5f;
                        mine.dest_point.x = center - mine.rect.width/2;
                        mine.dest_point.y = rect.y + rect.height * 0.65f;
                    }
                    else if(mine.pair_key == type.NOSE) {
                        mine.dest_point.x = rect.x + rect.width * 0.65f;
                        mine.dest_point.y = rect.y + rect.height * 0.4f;
                    }
                    break;
            }
        }

        public void draw() {
            // Fade-in on first appearance
            if(!stop_transparence) {
                current_transparency += step_transpareny;
                if (current_transparency >= 1.f) {
                    current_transparency = 1.f;
                    stop_transparence = true;
                    peer_timer = new SimpleTimer(8000);
                }

                sprite.setAlpha(current_transparency);
            }
            super.draw(batch);

            // Once the celebration starts AnimatedObject draws the eyes instead; after animation
            // is cleared this face sprite shows again.
            if(pair_key == type.BALL_SMALL && animation == null) {
                face_sprite.setPosition(rect.x, rect.y);
                face_sprite.draw(batch);
            }
        }

        @Override
        public void dispose() {
            // Disposes only the part's own textures; the Hat helper was given the same texture, so
            // it is released here as well.
            if (texture != null) texture.dispose();
            if(face != null) face.dispose();
            texture = null;
            face = null;
        }
    }
}
