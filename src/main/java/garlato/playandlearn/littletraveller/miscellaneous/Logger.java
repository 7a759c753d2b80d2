/*
 * Collects text records in order and joins them into one string.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.utils.Array;

public class Logger {
	private Array<String> log = new Array<String>();
	
	public void add(String new_rec) {
		log.add(new_rec);
	}
	
	String getString() {
		// The result starts with a newline and ends each record with one, so an empty log gives a
		// single newline.
		String result = "\n";
		for(String item: log) {
			result += item + "\n";
		}
		return result;
	}

}
