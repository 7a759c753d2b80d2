/*
 * Manages the paired animal bodies and heads of one round of a matching game. create_objects fills
 * both arrays from the next set of a RingArray and then sets each head's target to the top-right
 * corner of its body. departure checks a released head against every body, and completed_phase
 * reports when all heads have departed. The arrays belong to the caller and are filled and emptied
 * in place, with clear_objects disposing the old pieces before each new round.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

import garlato.playandlearn.littletraveller.AfricaSet.AnimalBody;
import garlato.playandlearn.littletraveller.AfricaSet.AnimalHead;
import garlato.playandlearn.littletraveller.miscellaneous.ConfigurationsData;
import garlato.playandlearn.littletraveller.miscellaneous.RingArray;

public class ContainersPerformer {
	
	private Array <AnimalBody> bodies;
	private Array <AnimalHead> heads;
	private ConfigurationsData conf_data;
	private String sub_dir;
	
	/**
	 * Loaded once per instance and released in dispose.
	 */
	private Sound wrongSound;
	
	public ContainersPerformer(Array <AnimalBody> body_array, Array <AnimalHead> head_array, 
	ConfigurationsData cfg, String sub_dir){
		
		this.bodies = body_array;
		this.heads = head_array;
		this.conf_data = cfg;
		this.sub_dir = sub_dir;
		
		wrongSound = Gdx.audio.newSound(Gdx.files.internal("wrong.mp3"));
	}
	
	/**
	 * Each body and its same-named head end up holding one shared Rectangle instance as dest_rect.
	 * Overlap rectangles are built only after that target is known.
	 */
	public void setDestinationRectangle(){

		AnimalHead searched_head;

		for(AnimalBody now: bodies){

			searched_head = getHead(now.animal);

			//the head's target is the top-right corner of its body
			now.dest_rect = new Rectangle(searched_head.rect);
			// Right-aligns the head on its body. Body x 100, body width 200 and head width 50 give
			// x 250; the next line does the same with heights for the top edge.
			now.dest_rect.x = now.rect.x + now.rect.width - searched_head.rect.width;
			now.dest_rect.y = now.rect.y + now.rect.height - searched_head.rect.height;
			searched_head.dest_rect = now.dest_rect;
			
			now.create_overlap_rectangle();
			searched_head.create_overlap_rectangle();
		}
	}
	
	/**
	 * Linear search by animal name; returns null when no head matches.
	 */
	private AnimalHead getHead(String animal) {
		for (AnimalHead head : heads) {
			if (head.animal.equals(animal)){
				return head;
			}
		}
		return null;
	}

	public void clear_objects() {

		for (AnimalBody now : bodies) {
			now.dispose();
		}

		bodies.clear();

		for (AnimalHead now : heads) {
			now.dispose();
		}

		heads.clear();
	}  
	
	/**
	 * True only when every head has departure set; an empty head array also yields true.
	 */
	public boolean completed_phase() {

		for (int i=0; i<heads.size; i++) {

			if (heads.get(i).departure == false) {
				return false;
			}
		}

		return true;
	}	
	
	public AnimalBody get_body(String name){
		for (AnimalBody body: bodies){
			if (body.animal.equals(name))
				return body;
		}
		
		return null;
	}
	
	/**
	 * A head over the body of the same animal is locked, that body is marked completed, and true
	 * is returned at once. Over any other body that is not yet completed, the wrong sound plays
	 * whenever start_wrong_sound allows it. All body timers are reset only when no wrong overlap
	 * was found, so the wrong-sound timing keeps running while the head stays on a wrong body.
	 */
	public boolean departure (AnimalHead head){
		boolean wrong_touch = false;
		
		for(AnimalBody now: bodies){
			if(now.overlap(head.overlap_rect)){

				if (now.animal.equals(head.animal)){
					head.touchable = false;
					head.catched = false;
					now.completed = true;
					return true;
				}
				else{
					//play the wrong sound 
					wrong_touch = true;		
					
					if (!now.completed){
						//start wrong sound
						if (now.start_wrong_sound())
							wrongSound.play();
					}
				}
			}
		}
		
		if (!wrong_touch){
			for(AnimalBody now: bodies){
				now.reset_timer();
			}
		}
		
		return false;
	}
	
	/**
	 * Old pieces are disposed before the ring advances, and piece i of bodies and of heads both
	 * get index i.
	 */
	public void create_objects(RingArray rarray, SpriteBatch batch){

		clear_objects();
		rarray.get_next_set();
		
		String rand_item; 
		int giraffe_body = -1;
		int giraffe_head = -1;
		
		for (int i=0; i<rarray.quant;i++){

			rand_item=rarray.bodies.get(i);

			bodies.add(new AnimalBody(conf_data, batch, rand_item, i, sub_dir + "animals/"));
			
			rand_item=rarray.heads.get(i);

			heads.add(new AnimalHead(conf_data, batch, rand_item, i, sub_dir + "animals/"));
			
			if (rand_item.equals("giraffe")){
				giraffe_head = i;
			}
			
			if (rarray.bodies.get(i).equals("giraffe")){
				giraffe_body = i;
			}
			
		}
		
		// With two animals, when the giraffe body is present and its head sits at another index,
		// the other head is shifted left by 7% of the screen width, for example 70 on a 1000-wide
		// screen. init_rect is updated too, so the shift is part of the head's starting position.
		if (conf_data.number_of_animal == 2){
			//adjustment giraffe: move the head that is not the giraffe's
			int other_head = -1;

			if (giraffe_body != -1 && giraffe_body != giraffe_head){
				// Picks index 1 when the giraffe head is at 0, otherwise index 0.
				other_head = giraffe_head == 0 ? 1: 0;
				
				AnimalHead now = heads.get(other_head);
				
				now.rect.x -= 0.07f * conf_data.sp.screen_width; 
				now.init_rect.x = now.rect.x; 
			}
		}
		
		//..
		setDestinationRectangle();
	}

	public void dispose() {

		clear_objects();
		
		bodies = null; 
		heads = null; 
		
		if (wrongSound != null)
			wrongSound.dispose();
		
		wrongSound = null;
	}

}
