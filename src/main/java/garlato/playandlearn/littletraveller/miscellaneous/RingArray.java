/*
 * Holds names in random order and deals them out quant at a time, wrapping around. Each set fills
 * bodies, and heads gets the same names in another random order.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class RingArray extends Array<String> {
	private int index = 0;
	public int number_of_animals;
	public int quant;
	public Array<String> bodies = new Array<String>();
	public Array<String> heads = new Array<String>();
	private Random rand;
	
	public RingArray(int quant, Array<String> original_names) {
		
		number_of_animals = original_names.size;
		this.quant = quant;
		rand = new Random();
		
		// moves the names over in random order, emptying the given array
		while(original_names.size > 0) {
			
			// Random picks move the names over, so the given array ends empty.
			int local_index = rand.nextInt(original_names.size);
			
			add(original_names.get(local_index));
			original_names.removeIndex(local_index);
		}

	}
	
	public void reset() {
		index = 0;
	}
	
	public void get_next_set() {
		bodies.clear();
		for(int i=0;i<quant;++i) {
			bodies.add(this.get(index ++));
			// Example with 5 names and quant 3: the first set takes 0, 1 and 2, and the second
			// takes 3, 4 and 0. If quant exceeds size, names repeat within a set.
			if(index >= this.size)
				index = 0;
		}
		
		heads.clear();
		Array<String> body = new Array<String>(bodies);
		while(body.size > 0) {
			
			int local_index = rand.nextInt(body.size);
					
			heads.add(body.get(local_index));
			body.removeIndex(local_index);
		}
	}

}
