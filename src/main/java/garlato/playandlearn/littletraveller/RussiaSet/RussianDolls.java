/*
 * Runs a nesting-doll activity: an intro animation opens a main doll and three smaller dolls one
 * inside another, then closes them back up. After that, the player drags the big, medium and small
 * dolls into the main doll in that order. Two integer state machines drive it, init_show_state for
 * the intro and dockingState for play; pre_calc() advances them a step per frame and draw()
 * renders the current state, layering bottoms, inner dolls, masks and tops so a doll looks nested.
 * touched() accepts drags only in neutral states, validates drops through departure() and
 * suit_map, and bumps dockingState into the matching opening sequence. peer_timer starts a hint
 * finger after inactivity, and finish_timer raises game_over at the end.
 */
package garlato.playandlearn.littletraveller.RussiaSet;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Random;

import garlato.playandlearn.littletraveller.miscellaneous.Finger;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;
import garlato.playandlearn.littletraveller.miscellaneous.World;

/**
 * Per-frame driver for the scene: pre_calc() must run before draw() each frame, and input arrives
 * through touched() while a finger is down and reset_catched() when it lifts.
 */
public class RussianDolls extends Teremok {

    /**
     * Outer container; its inner_container size is the running count of dolls placed so far and
     * decides which doll may go in next.
     */
    private MainDoll main_doll;
    private SingleDoll big_doll, medium_doll, small_doll;
    /**
     * Played when an inner doll finishes rolling back into its parent during the intro.
     */
    private Sound matroyshka;
    /**
     * True only between the frame touched() grabs a doll and the drop or release; a successful
     * drop clears it at once.
     */
    public boolean dragging = false;
    /**
     * Order is big, medium, small; it decides which doll wins a touch when rectangles overlap and
     * which doll the hint finger points at first.
     */
    Array<SingleDoll> dragged_objects = new Array<SingleDoll>();
    /**
     * Scale factors handed to each SingleDoll in place of the 1.0f used for the main doll.
     */
    private float big_factor = 0.6642512f,
            medium_factor = 0.5072464f,
            small_factor = 0.352657f;
    /**
     * Set once the small doll is closed inside the medium one, so the reused medium-docking chain
     * ends in FINISH instead of NEUTRAL_2, and draw() stops drawing small_doll separately.
     */
    boolean finalize = false;

    /**
     * The dockingState values in which the player may drag and the hint may run: NEUTRAL_0,
     * NEUTRAL_1 and NEUTRAL_2.
     */
    Array<Integer> neutrals = new Array<>();
    /**
     * Current play state from docking_state; it stays in a neutral value while waiting for input
     * and walks through the animation states after each correct drop.
     */
    int dockingState = 0;
    HashMap<Integer, Integer> suit_map = new HashMap<>();
    /**
     * st delays the intro start, peer_timer measures idle time before a hint, and finish_timer
     * delays game_over after the last close.
     */
    private SimpleTimer st, peer_timer, finish_timer;

    /**
     * Intro state from init_show; any value below init_show.FINISH makes pre_calc() and draw() run
     * the intro path only.
     */
    public int init_show_state = 0;

    public boolean  game_over = false,
                    postponed_time = false;

    /**
     * Counts draw_init() calls made while postponed_time is still true, that is, the frames spent
     * waiting for st to tick.
     */
    public long rendered = 0;

    /**
     * Size of the World given to the Finger helper.
     */
    private float   world_width = 1920, world_height = 1200;

    /**
     * Doll currently held; it is kept across touched() calls so a drag continues on the same doll,
     * and reset_catched() clears it.
     */
    private SingleDoll touched_doll = null;

    private Music   kamin = null;
    /**
     * Held as Music rather than Sound so each open can stop a still-playing instance and restart
     * it from the beginning.
     */
    private Music   open = Gdx.audio.newMusic(Gdx.files.internal("russia/sounds/Matryoshka_open2.mp3"));
    private Sound   close = Gdx.audio.newSound(Gdx.files.internal("russia/sounds/Matryoshka_close.mp3")),
                    nock = Gdx.audio.newSound(Gdx.files.internal("russia/sounds/Knockmatr.mp3"));

    /**
     * Percent of a head's closing rotation after which the close sound is played once.
     */
    private float start_close_criteria = 90.0f;

    private Finger finger;


    /**
     * Builds all dolls and sounds through init() before the Finger, so the intro is ready to start
     * on the first pre_calc().
     */
    public RussianDolls(SpriteBatch _sprite_batch, Sound _correctSound, Sound _wrongSound) {
        super(_sprite_batch, _correctSound, _wrongSound);
        init();

        finger = new Finger(_sprite_batch, new World(world_width, world_height));
    }

    /**
     * Places the main doll centred on x = 355 (a main width of 300 gives x = 205), sets the
     * docking order in suit_map, scatters the three small dolls to the right and arms the intro
     * delay.
     */
    private void init() {
        main_doll = new MainDoll(batch, 0, 0, 1.0f, object_size.MAIN);
        big_doll = new SingleDoll(batch, 0, 0, big_factor, object_size.BIG);
        medium_doll = new SingleDoll(batch, 0, 0, medium_factor, object_size.MEDIUM);
        small_doll = new SingleDoll(batch, 0, 0, small_factor, object_size.SMALL);
        float main_start_x = 355.0f - main_doll.rect_merged.width / 2.0f;
        main_doll.moveTo(main_start_x, 189);
        main_doll.draw_shadow = true;
        main_doll.setShadow();

        dragged_objects.add(big_doll);
        dragged_objects.add(medium_doll);
        dragged_objects.add(small_doll);

        // doll id -> number of dolls that must already be inside the main doll
        suit_map.put(object_size.BIG, 0);
        suit_map.put(object_size.MEDIUM, 1);
        suit_map.put(object_size.SMALL, 2);

        // Must run after dragged_objects is filled, since it shuffles from that list.
        setRandomPositions();

        // Gives each single doll the top edge of the main doll's bottom part as its doll_top_y.
        set_top_base();

        neutrals.add(docking_state.NEUTRAL_0);
        neutrals.add(docking_state.NEUTRAL_1);
        neutrals.add(docking_state.NEUTRAL_2);

        // postponed_time stays true until st ticks, which is when draw_init() stops counting
        // rendered frames.
        st = new SimpleTimer(1000);
        postponed_time = true;

        matroyshka = Gdx.audio.newSound(Gdx.files.internal("matroyshka.mp3"));

        open.setVolume(0.4f);
    }

    /**
     * Reads main_doll.rect_bottom, so the main doll has to be positioned first; it is run again at
     * intro end because the intro sets medium_doll.doll_top_y to 420.
     */
    private void set_top_base() {
        float base = main_doll.rect_bottom.y +
                main_doll.rect_bottom.height;
        big_doll.doll_top_y = base;
        medium_doll.doll_top_y = base;
        small_doll.doll_top_y = base;
    }

    /**
     * Lays the three dolls out left to right from x = 1015 in random order with 20 units between
     * them; for example, a first doll 300 wide puts the next at x = 1335. The second doll placed
     * is raised to y = 233, and the others sit at y = 193.
     */
    private void setRandomPositions() {
        Array<SingleDoll> copy = new Array<>(dragged_objects);
        Random rd = new Random();
        float from_x = 1015.0f;
        int count = 0;
        while (copy.size > 0) {
            // Drawing and removing from a copy picks each doll exactly once without altering
            // dragged_objects.
            int id = rd.nextInt(copy.size);
            SingleDoll  so = copy.get(id);
            if (count == 1) {
                so.moveTo(from_x, 233.0f);
            } else {
                so.moveTo(from_x, 193.0f);
            }
            // Records the scattered position as the doll's starting rectangles.
            so.set_init_rectangles();
            from_x += so.rect_merged.width + 20.0f;
            count++;
            copy.removeIndex(id);
        }
    }

    /**
     * Advances one docking step per call: stage 0 starts the Bezier move, stages 1 and 2 continue
     * it, and stage 3 knocks, switches dockingState to next_state and starts closing the opened
     * doll's head. Because dockingState changes at stage 3, the knock plays once.
     */
    private void close_head(BaseDoll opened, SingleDoll closing, int next_state) {
        if (closing.stage == 0) {
            closing.start_bezier_docking();
        } else if (closing.stage < 3) {
            closing.docking_bezier();
        } else if (closing.stage == 3) {
            nock.play();
            dockingState = next_state;
            opened.setCloseHead();
        }
    }

    /**
     * Intro sequence run once per frame until FINISH: open each head in turn and lift the next
     * doll out, then roll each doll back in reverse order and close the heads. Each step waits for
     * its animation call to return false before moving on.
     */
    public void pre_calc_init_show() {
        super.pre_calc();
        // The first wait lasts until st ticks; then the big doll is placed at its destination
        // inside the main doll before the head starts opening.
        if (init_show_state == init_show.START) {
            if (st.ticked()) {
                postponed_time = false;
                init_show_state = init_show.OPEN_MAIN_HEAD;
                main_doll.setOpenHead();

                main_doll.setDestination(big_doll);
                big_doll.init_final_destination_point();
                big_doll.moveTo(big_doll.destination_point.x, big_doll.destination_point.y);
                // Stopping first makes a new open restart the Music from its start.
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (init_show_state == init_show.OPEN_MAIN_HEAD) {
            // rotate_head() keeps returning true while turning; the state advances on the first
            // false.
            if (!main_doll.rotate_head()) {
                init_show_state = init_show.UPPING_BIG_DOLL;
                big_doll.set_init_y();
            }
        } else if (init_show_state == init_show.UPPING_BIG_DOLL) {
            if (!big_doll.upping_doll()) {
                init_show_state = init_show.OPENING_BIG_HEAD;

                big_doll.setOpenHead();

                big_doll.setDestination(medium_doll);
                medium_doll.init_final_destination_point();
                medium_doll.moveTo(medium_doll.destination_point.x, medium_doll.destination_point.y);
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (init_show_state == init_show.OPENING_BIG_HEAD) {
            if (!big_doll.rotate_head()) {
                init_show_state = init_show.UPPING_MEDIUM_DOLL;
                // The medium doll lifts to a fixed top of 420 rather than the main doll's base, so
                // set_top_base() is called again at FINISH.
                medium_doll.doll_top_y = 420.0f;
            }
        } else if (init_show_state == init_show.UPPING_MEDIUM_DOLL) {
            if (!medium_doll.upping_doll_medium()) {
                init_show_state = init_show.OPENING_MEDIUM_HEAD;
                medium_doll.setOpenHead();
                medium_doll.setDestination(small_doll);
                small_doll.init_final_destination_point();
                small_doll.moveTo(small_doll.destination_point.x, small_doll.destination_point.y);
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (init_show_state == init_show.OPENING_MEDIUM_HEAD) {
            if (!medium_doll.rotate_head()) {
                init_show_state = init_show.DOCKING_SMALL_DOLL;
                // The small doll never lifts; it rolls straight back after the medium head opens.
                small_doll.start_rolling_back();
            }
        } else if (init_show_state == init_show.DOCKING_SMALL_DOLL) {
            // Once the roll ends, the medium head closes and the small doll's shadow is restored.
            if (!small_doll.rolling_bezier()) {
                matroyshka.play();
                init_show_state = init_show.CLOSING_MEDIUM_HEAD;
                medium_doll.setCloseHead();
                small_doll.draw_shadow = true;
                small_doll.setShadow();
            }
        } else if (init_show_state == init_show.CLOSING_MEDIUM_HEAD) {
            // While the head is still turning, the close sound fires the first time the closing
            // percent passes start_close_criteria; flag_close_sound keeps it from repeating.
            if (!medium_doll.rotate_head()) {
                init_show_state = init_show.DOCKING_MEDIUM_HEAD;
                medium_doll.start_rolling_back();
            } else if (!medium_doll.flag_close_sound) {
                float percent = medium_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    medium_doll.flag_close_sound = true;
                }
            }
        } else if (init_show_state == init_show.DOCKING_MEDIUM_HEAD) {
            if (!medium_doll.rolling_bezier()) {
                matroyshka.play();
                init_show_state = init_show.CLOSING_BIG_HEAD;
                big_doll.setCloseHead();
                medium_doll.draw_shadow = true;
                medium_doll.setShadow();
            }
        } else if (init_show_state == init_show.CLOSING_BIG_HEAD) {
            if (!big_doll.rotate_head()) {
                init_show_state = init_show.DOCKING_BIG_HEAD;
                big_doll.start_rolling_back();
            } else if (!big_doll.flag_close_sound) {
                float percent = big_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    big_doll.flag_close_sound = true;
                }
            }
        } else if (init_show_state == init_show.DOCKING_BIG_HEAD) {
            if (!big_doll.rolling_bezier()) {
                matroyshka.play();
                init_show_state = init_show.CLOSING_MAIN_HEAD;
                main_doll.setCloseHead();
                big_doll.draw_shadow = true;
                big_doll.setShadow();
            }
        } else if (init_show_state == init_show.CLOSING_MAIN_HEAD) {
            // Last intro step: restore every doll's top base and start the 4000 idle timer that
            // triggers the hint finger.
            if (!main_doll.rotate_head()) {
                init_show_state = init_show.FINISH;
                set_top_base();
                peer_timer = new SimpleTimer(4000);
            } else if (!main_doll.flag_close_sound) {
                float percent = main_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    main_doll.flag_close_sound = true;
                }
            }
        }
    }

    /**
     * Intro rendering: calls later in each case paint over earlier ones, so drawing an opened
     * doll's bottom, then the inner doll, then the outer masks and tops makes the inner doll
     * appear to sit inside.
     */
    public void draw_init() {
        if (postponed_time) {
            rendered++;
        }
        // The START case shows only the closed main doll, since the others are still hidden inside
        // it.
        switch (init_show_state) {
            case init_show.START:
                main_doll.draw();
                break;
            case init_show.OPEN_MAIN_HEAD:
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            case init_show.UPPING_BIG_DOLL:
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            case init_show.OPENING_BIG_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                break;
            case init_show.UPPING_MEDIUM_DOLL:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                break;
            case init_show.OPENING_MEDIUM_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw_bottom();
                small_doll.draw();
                medium_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_mask();
                medium_doll.draw_top();
                big_doll.draw_top();
                main_doll.draw_top();
                main_doll.draw_mask();
                break;
            // DOCKING_SMALL_DOLL and CLOSING_MEDIUM_HEAD repeat OPENING_MEDIUM_HEAD's layering.
            case init_show.DOCKING_SMALL_DOLL:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw_bottom();
                small_doll.draw();
                medium_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_mask();
                medium_doll.draw_top();
                big_doll.draw_top();
                main_doll.draw_top();
                main_doll.draw_mask();
                break;
            case init_show.CLOSING_MEDIUM_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw_bottom();
                small_doll.draw();
                medium_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_mask();
                medium_doll.draw_top();
                big_doll.draw_top();
                main_doll.draw_top();
                main_doll.draw_mask();
                break;
            case init_show.DOCKING_MEDIUM_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                main_doll.draw_mask();
                big_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                main_doll.draw_mask();
                small_doll.draw();
                break;
            // Small and medium are drawn first here so the big doll's bottom and the main doll's
            // parts cover them while the big doll rolls back.
            case init_show.CLOSING_BIG_HEAD:
            case init_show.DOCKING_BIG_HEAD:
                small_doll.draw();
                medium_doll.draw();
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                break;
            // At the last step every doll is drawn whole, main doll first.
            case init_show.CLOSING_MAIN_HEAD:
                main_doll.draw();
                big_doll.draw();
                medium_doll.draw();
                small_doll.draw();
                break;
        }
    }

    /**
     * Returns a new Vector2 holding the main doll's merged rectangle x and y.
     */
    public Vector2 getMainDollCoordinates() {
        return new Vector2(main_doll.rect_merged.x, main_doll.rect_merged.y);
    }

    /**
     * Per-frame update: manages the hint and finish timers, then either runs the intro or advances
     * the docking state machine by one animation step.
     */
    @Override
    public void pre_calc() {
        // peer_timer is null until the intro ends; outside neutral play states it is held reset,
        // so idle time only counts while the player can act.
        if (peer_timer != null) {
            if (init_show_state == init_show.FINISH && neutrals.contains(dockingState, true)) {
                // The hint targets the first doll whose required count in suit_map equals how many
                // dolls are already inside, so it always shows the next correct move.
                if (peer_timer.ticked() && finger.available) {
                    SingleDoll sd = null;
                    for (SingleDoll so: dragged_objects) {
                        if (main_doll.inner_container.size == suit_map.get(so.uniq_name)) {
                            sd = so;
                            break;
                        }
                    }
                    if (sd != null) {
                        Rectangle doll_rect = sd.rect_merged;
                        Rectangle ch_rect = main_doll.overlap_rect;
                        // The finger drags from the doll's centre to the centre of the main doll's
                        // overlap rectangle.
                        Vector2 dragg_begin = new Vector2(doll_rect.x + doll_rect.width / 2, doll_rect.y + doll_rect.height / 2);
                        Vector2 dragg_end = new Vector2(ch_rect.x + ch_rect.width / 2, ch_rect.y + ch_rect.height / 2);
                        finger.start(dragg_begin, dragg_end, 50);
                    }
                }
            } else {
                peer_timer.reset();
            }
        }
        // finish_timer exists only after the final close, so game_over turns true once it ticks.
        if (finish_timer != null) {
            if (finish_timer.ticked()) {
                game_over = true;
            }
        }
        // pre_calc_init_show() calls super.pre_calc() itself, so the parent update runs once per
        // frame on either path.
        if (init_show_state < init_show.FINISH) {
            pre_calc_init_show();
            return;
        }
        super.pre_calc();
        // First drop: open the main head, dock the big doll inside, close the head, and return to
        // NEUTRAL_1.
        if (dockingState == docking_state.OPENING_MAIN_HEAD) {
            if (!main_doll.rotate_head()) {
                dockingState = docking_state.DOCKING_BIG_DOLL;
                big_doll.setDestination();
            }
        } else if (dockingState == docking_state.CLOSING_MAIN_HEAD) {
            if (!main_doll.rotate_head()) {
                dockingState = docking_state.NEUTRAL_1;
            } else if (!main_doll.flag_close_sound) {
                float percent = main_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    main_doll.flag_close_sound = true;
                }
            }
        } else if (dockingState == docking_state.DOCKING_BIG_DOLL) {
            // Runs each frame until close_head() reaches stage 3 and hands off to
            // CLOSING_MAIN_HEAD.
            close_head(main_doll, big_doll, docking_state.CLOSING_MAIN_HEAD);
        } else if (dockingState == docking_state.OPENING_MAIN_HEAD_2) {
            if (!main_doll.rotate_head()) {
                dockingState = docking_state.UPPING_BIG_DOLL;
                big_doll.set_init_y();
            }
        } else if (dockingState == docking_state.UPPING_BIG_DOLL) {
            // Second drop: the big doll is lifted out of the main doll and opened so the medium
            // doll can dock into it.
            if (!big_doll.upping_doll()) {
                dockingState = docking_state.OPENING_BIG_HEAD;
                big_doll.setOpenHead();
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (dockingState == docking_state.OPENING_BIG_HEAD) {
            if (!big_doll.rotate_head()) {
                dockingState = docking_state.DOCKING_MEDIUM_DOLL;
                medium_doll.setDestination();
            }
        } else if (dockingState == docking_state.DOCKING_MEDIUM_DOLL) {
            // Also reached after the small doll is closed inside the medium one; in that case
            // medium_doll starts at stage 2 and finalize is set.
            close_head(big_doll, medium_doll, docking_state.CLOSING_BIG_HEAD);
        } else if (dockingState == docking_state.CLOSING_BIG_HEAD) {
            if (!big_doll.rotate_head()) {
                dockingState = docking_state.DROPPING_BIG_DOLL;
            } else if (!big_doll.flag_close_sound) {
                float percent = big_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    big_doll.flag_close_sound = true;
                }
            }
        } else if (dockingState == docking_state.DROPPING_BIG_DOLL) {
            // After the big doll with its contents drops back, the main head closes.
            if (!big_doll.dropping_doll()) {
                nock.play();
                dockingState = docking_state.CLOSING_MAIN_HEAD_2;
                main_doll.setCloseHead();
            }
        } else if (dockingState == docking_state.CLOSING_MAIN_HEAD_2) {
            if (!main_doll.rotate_head()) {
                // finalize tells the two passes through this chain apart: after the medium doll
                // alone it waits in NEUTRAL_2, and after medium plus small it finishes and starts
                // the 1500 finish timer.
                if (finalize) {
                    dockingState = docking_state.FINISH;
                    finish_timer = new SimpleTimer(1500);
                } else {
                    dockingState = docking_state.NEUTRAL_2;
                }
            } else if (!main_doll.flag_close_sound) {
                float percent = main_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    main_doll.flag_close_sound = true;
                }
            }
        } else if (dockingState == docking_state.OPENING_MAIN_HEAD_3) {
            // Third drop: main opens, big lifts and opens, and medium lifts and opens so the small
            // doll can dock. The chain then closes medium and reuses DOCKING_MEDIUM_DOLL onward.
            if (!main_doll.rotate_head()) {
                dockingState = docking_state.UPPING_BIG_DOLL_2;
                big_doll.set_init_y();
            }
        } else if (dockingState == docking_state.UPPING_BIG_DOLL_2) {
            if (!big_doll.upping_doll()) {
                dockingState = docking_state.OPENING_BIG_HEAD_2;
                big_doll.setOpenHead();
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (dockingState == docking_state.OPENING_BIG_HEAD_2) {
            if (!big_doll.rotate_head()) {
                dockingState = docking_state.UPPING_MEDIUM_DOLL;
                // Same fixed lift height as in the intro.
                medium_doll.doll_top_y = 420.0f;
            }
        } else if (dockingState == docking_state.UPPING_MEDIUM_DOLL) {
            if (!medium_doll.upping_doll_medium()) {
                dockingState = docking_state.OPENING_MEDIUM_HEAD;
                medium_doll.setOpenHead();
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
            }
        } else if (dockingState == docking_state.OPENING_MEDIUM_HEAD) {
            if (!medium_doll.rotate_head()) {
                dockingState = docking_state.DOCKING_SMALL_DOLL;
                small_doll.setDestination();
            }
        } else if (dockingState == docking_state.DOCKING_SMALL_DOLL) {
            close_head(medium_doll, small_doll, docking_state.CLOSING_MEDIUM_HEAD);
        } else if (dockingState == docking_state.CLOSING_MEDIUM_HEAD) {
            if (!medium_doll.rotate_head()) {
                // the closed medium doll (with the small one inside) goes into the big doll
                dockingState = docking_state.DOCKING_MEDIUM_DOLL;
                // Stage 2 means close_head() continues the Bezier move rather than starting a new
                // one with start_bezier_docking().
                medium_doll.stage = 2;
                finalize = true;
            } else if (!medium_doll.flag_close_sound) {
                float percent = medium_doll.percent_closing();
                if (percent > start_close_criteria) {
                    close.play();
                    medium_doll.flag_close_sound = true;
                }
            }
        }
    }

    /**
     * Renders the current state after the parent; like draw_init(), later calls paint over earlier
     * ones to fake nesting. It also drives the hint finger.
     */
    @Override
    public void draw() {
        super.draw();
        if (init_show_state < init_show.FINISH) {
            draw_init();
            return;
        }
        switch (dockingState) {
            // Dolls not being held are drawn first so a held doll is painted on top of the others.
            case docking_state.NEUTRAL_0:
                main_doll.draw();
                for (SingleDoll so: dragged_objects) {
                    if (so != null && !so.catched) {
                        so.draw();
                    }
                }
                for (SingleDoll so: dragged_objects) {
                    if (so != null && so.catched) {
                        so.draw();
                    }
                }
                break;
            case docking_state.OPENING_MAIN_HEAD:
                main_doll.draw();
                for (SingleDoll so: dragged_objects) {
                    so.draw();
                }
                break;
            case docking_state.DOCKING_BIG_DOLL:
                medium_doll.draw();
                small_doll.draw();
                main_doll.draw();
                big_doll.draw();
                // The main doll's mask covers the big doll only in the later docking stages, so
                // the doll passes in front at first and then appears to sink in.
                if (big_doll.stage == 2 ||
                        big_doll.stage == 3) {
                    main_doll.draw_mask();
                }
                break;
            case docking_state.CLOSING_MAIN_HEAD:
                medium_doll.draw();
                small_doll.draw();
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            // The big doll is inside the main doll now, so only medium and small are drawn beside
            // it, the held one last.
            case docking_state.NEUTRAL_1:
                main_doll.draw();
                for (SingleDoll so: dragged_objects) {
                    if (so.uniq_name != object_size.BIG && !so.catched) {
                        so.draw();
                    }
                }
                for (SingleDoll so: dragged_objects) {
                    if (so.uniq_name != object_size.BIG && so.catched) {
                        so.draw();
                    }
                }
                break;
            case docking_state.OPENING_MAIN_HEAD_2:
                small_doll.draw();
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                medium_doll.draw();
                break;
            case docking_state.UPPING_BIG_DOLL:
                small_doll.draw();
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                medium_doll.draw();
                break;
            case docking_state.OPENING_BIG_HEAD:
                small_doll.draw();
                main_doll.draw_bottom();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                medium_doll.draw();
                break;
            case docking_state.DOCKING_MEDIUM_DOLL:
                // Once finalize is set the small doll is inside the medium one and is not drawn on
                // its own.
                if (!finalize) {
                    small_doll.draw();
                }
                main_doll.draw_bottom();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                medium_doll.draw();
                if (medium_doll.stage == 2 ||
                        medium_doll.stage == 3) {
                    big_doll.draw_mask();
                    main_doll.draw_mask();
                }
                break;
            case docking_state.CLOSING_BIG_HEAD:
                if (!finalize) {
                    small_doll.draw();
                }
                main_doll.draw_bottom();
                big_doll.draw();
                main_doll.draw_mask();
                medium_doll.draw();
                big_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            case docking_state.DROPPING_BIG_DOLL:
                if (!finalize) {
                    small_doll.draw();
                }
                main_doll.draw_bottom();
                big_doll.draw();
                main_doll.draw_mask();
                big_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            case docking_state.CLOSING_MAIN_HEAD_2:
                if (!finalize) {
                    small_doll.draw();
                }
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                break;
            // Only main and small remain visible, since big and medium are nested.
            case docking_state.NEUTRAL_2:
                main_doll.draw();
                small_doll.draw();
                break;
            case docking_state.OPENING_MAIN_HEAD_3:
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                small_doll.draw();
                break;
            case docking_state.UPPING_BIG_DOLL_2:
                main_doll.draw();
                big_doll.draw();
                main_doll.draw_mask();
                main_doll.draw_top();
                small_doll.draw();
                break;
            case docking_state.OPENING_BIG_HEAD_2:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                small_doll.draw();
                break;
            case docking_state.UPPING_MEDIUM_DOLL:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                small_doll.draw();
                break;
            case docking_state.OPENING_MEDIUM_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                small_doll.draw();
                break;
            // Outer masks are added only in docking stages 2 and 3, as in the big-doll case.
            case docking_state.DOCKING_SMALL_DOLL:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                small_doll.draw();
                if (small_doll.stage == 2 ||
                        small_doll.stage == 3) {
                    medium_doll.draw_mask();
                    big_doll.draw_mask();
                    main_doll.draw_mask();
                }
                break;
            case docking_state.CLOSING_MEDIUM_HEAD:
                main_doll.draw_bottom();
                big_doll.draw_bottom();
                medium_doll.draw_bottom();
                big_doll.draw_mask();
                main_doll.draw_mask();
                big_doll.draw_top();
                main_doll.draw_top();
                small_doll.draw();
                medium_doll.draw_top();
                big_doll.draw_top();
                main_doll.draw_top();
                medium_doll.draw_mask();
                big_doll.draw_mask();
                main_doll.draw_mask();
                break;
            // Everything is nested, so only the main doll is drawn.
            case docking_state.FINISH:
                main_doll.draw();
                break;
        }

        // While the hint runs, the finger is advanced and drawn here, and peer_timer is held reset
        // so no new hint is queued until it ends.
        if (finger != null) {
            if (finger.running) {
                finger.ticker();
                finger.draw();
                peer_timer.reset();
            }
        }
    }

    /**
     * Returns true when the doll overlaps the main doll and is the next one required (its suit_map
     * count equals the dolls already inside); it then locks the doll as placed. A wrong overlap
     * plays wrongSound only when main_doll.start_wrong_sound() returns true, and no overlap calls
     * main_doll.reset_timer().
     */
    private boolean departure(SingleDoll doll) {
        boolean overlaps = main_doll.overlap_rect.overlaps(doll.overlap_rect);
        boolean answer = false;
        if (overlaps) {
            // For example, the medium doll maps to 1, so it is accepted only after the big doll
            // has been added to inner_container.
            if (main_doll.inner_container.size == suit_map.get(doll.uniq_name)) {
                doll.touchable = false;
                doll.catched = false;
                doll.departure = true;
                answer = true;
            } else {
                if (main_doll.start_wrong_sound()) {
                    wrongSound.play();
                }
            }
        }
        if (!overlaps) {
            main_doll.reset_timer();
        }
        return answer;
    }

    /**
     * Release handler: a doll still held and not placed is sent back with go_back() and gets its
     * shadow again. A placed doll has catched cleared by departure(), so it stays where it is.
     */
    public void reset_catched() {
        dragging = false;
        flag_pick = false;
        if (touched_doll != null) {
            // Only a doll still marked catched goes back; a placed doll is just forgotten.
            if (touched_doll.catched) {
                touched_doll.catched = false;
                touched_doll.go_back();
                touched_doll.setShadow();
                touched_doll.draw_shadow = true;
            }
            touched_doll = null;
        }
    }

    /**
     * Drag handler called with the touch point; returns the held doll's rectangle, or null when
     * input is not accepted or nothing is under the point. A successful drop is checked on every
     * call, so the doll docks as soon as it overlaps, without waiting for release.
     */
    public Rectangle touched(Vector3 v) {
        boolean new_touch = false;
        dragging = false;

        // Input is ignored for the whole intro.
        if (init_show_state != init_show.FINISH) {
            return null;
        }

        // Input is ignored while any docking animation plays.
        if (!neutrals.contains(dockingState, true)) {
            return null;
        }

        // After a drop, touched_doll stays set to the placed doll until reset_catched(), so
        // further moves in the same gesture are ignored.
        if (touched_doll != null) {
            if (touched_doll.departure) {
                return null;
            }
        }

        // Hit-test only starts a new grab; the first touchable doll in dragged_objects order whose
        // rectangle holds the point wins.
        if (touched_doll == null) {
            for (SingleDoll so: dragged_objects) {
                if (so.touchable) {
                    if (so.rect_merged.contains(v.x, v.y)) {
                        so.catched = true;
                        touched_doll = so;
                        new_touch = true;
                        break;
                    }
                }
            }
        }

        if (touched_doll != null) {
            // flag_pick keeps the pick sound to once per grab; reset_catched() clears it.
            if (!flag_pick) {
                pick_object.play();
                flag_pick = true;
            }
            // Any touch cancels a running hint and restarts the idle count.
            if (finger != null) {
                if (finger.running) {
                    finger.stop();
                }
            }
            if (peer_timer != null) {
                if (peer_timer != null) {
                    peer_timer.reset();
                }
            }
            // new_touch is true only on the call that started the grab.
            touched_doll.implement_touch(new_touch, v);
            dragging = true;
            touched_doll.draw_shadow = false;
            // On a correct drop the doll joins the main doll's contents and the main head starts
            // opening right away.
            if (departure(touched_doll)) {
                dragging = false;
                correctSound.play();
                main_doll.inner_container.add(touched_doll);
                // Each neutral value sits just before its opening state, so the increment maps
                // NEUTRAL_0 (0) to 1, NEUTRAL_1 (4) to 5 and NEUTRAL_2 (12) to 13.
                ++dockingState;
                main_doll.setOpenHead();
                if (open.isPlaying()) {
                    open.stop();
                }
                open.play();
                // On the medium-doll drop, the overlap rectangles of the main and small dolls are
                // rescaled by 0.8 before the small doll's turn.
                if (dockingState == docking_state.OPENING_MAIN_HEAD_2) {
                    main_doll.update_overlap_rect(0.8f);
                    small_doll.update_overlap_rect(0.8f);
                }

                completed_phase();
            }
            return touched_doll.rect_merged;
        }

        return null;
    }

    /**
     * True only when every doll in dragged_objects has departure set; the loop stops at the first
     * doll still outside.
     */
    public boolean completed_phase() {
        boolean ok = true;
        for (int i = 0; i < dragged_objects.size; ++i) {
            if (!dragged_objects.get(i).departure) {
                ok = false;
                break;
            }
        }
        return ok;
    }

    /**
     * Frees every doll, sound and the finger, then nulls the fields; since pre_calc(), draw() and
     * touched() dereference them, the object cannot be used after this.
     */
    public void dispose() {
        if (main_doll != null) main_doll.dispose();
        if (big_doll != null) big_doll.dispose();
        if (medium_doll != null) medium_doll.dispose();
        if (small_doll != null) small_doll.dispose();
        if (matroyshka != null) matroyshka.dispose();
        if (finger != null) finger.dispose();
        if (kamin != null) kamin.dispose();
        if (open != null) open.dispose();
        if (close != null) close.dispose();
        if (nock != null) nock.dispose();
        super.disposed();
        main_doll = null;
        big_doll = null;
        medium_doll = null;
        small_doll = null;
        matroyshka = null;
        finger = null;
        kamin = null;
        open = null;
        close = null;
        nock = null;
        dragged_objects.clear();
        dragged_objects = null;
    }

    /**
     * Intro steps in the order pre_calc_init_show() walks them; FINISH is 100, so every step
     * compares below it with init_show_state < init_show.FINISH.
     */
    public class init_show {
        public static final int START = 0;
        public static final int OPEN_MAIN_HEAD = 1;
        public static final int UPPING_BIG_DOLL = 2;
        public static final int OPENING_BIG_HEAD = 3;
        public static final int UPPING_MEDIUM_DOLL = 4;
        public static final int OPENING_MEDIUM_HEAD = 5;
        public static final int DOCKING_SMALL_DOLL = 6;
        public static final int CLOSING_MEDIUM_HEAD = 7;
        public static final int DOCKING_MEDIUM_HEAD = 8;
        public static final int CLOSING_BIG_HEAD = 9;
        public static final int DOCKING_BIG_HEAD = 10;
        public static final int CLOSING_MAIN_HEAD = 11;
        public static final int FINISH = 100;

        private init_show() {}
    }

    /**
     * Ids passed to each doll and read back as uniq_name; MAIN has no entry in suit_map because
     * the main doll is never dragged.
     */
    private class object_size {
        public static final int MAIN = 0;
        public static final int BIG = 1;
        public static final int MEDIUM = 2;
        public static final int SMALL = 3;
    }

    /**
     * Play states in the order pre_calc() steps through them. Each neutral value is directly
     * followed by its opening state, which touched() relies on when it increments dockingState.
     */
    private class docking_state {
        public static final int NEUTRAL_0 = 0;
        public static final int OPENING_MAIN_HEAD = 1;
        public static final int DOCKING_BIG_DOLL = 2;
        public static final int CLOSING_MAIN_HEAD = 3;
        public static final int NEUTRAL_1 = 4;
        public static final int OPENING_MAIN_HEAD_2 = 5;
        public static final int UPPING_BIG_DOLL = 6;
        public static final int   OPENING_BIG_HEAD = 7;
        public static final int DOCKING_MEDIUM_DOLL = 8;
        public static final int   CLOSING_BIG_HEAD = 9;
        public static final int   DROPPING_BIG_DOLL = 10;
        public static final int CLOSING_MAIN_HEAD_2 = 11;
        public static final int NEUTRAL_2 = 12;
        public static final int OPENING_MAIN_HEAD_3 = 13;
        public static final int UPPING_BIG_DOLL_2 = 14;
        public static final int   OPENING_BIG_HEAD_2 = 15;
        public static final int   UPPING_MEDIUM_DOLL = 16;
        public static final int   OPENING_MEDIUM_HEAD = 17;
        public static final int DOCKING_SMALL_DOLL = 18;
        public static final int   CLOSING_MEDIUM_HEAD = 19;
        /**
         * Value set once the last close ends; draw() then shows only the main doll.
         */
        public static final int FINISH = 24;
    }
}
