/*
 * Wraps a Sound as an AsyncTask so an executor can play it off the calling thread. call plays it
 * once and returns null, and dispose releases the sound.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.utils.async.AsyncTask;

public class SoundPlayer implements AsyncTask<Object>{

	public Sound sound;
	
	public SoundPlayer(Sound sound) {
		this.sound = sound;
	}

	@Override
	public Object call() throws Exception {
		sound.play();		
		return null;
	}

	public void dispose() {		
		sound.dispose();
	}	

}
