/*
 * Keeps an error log and a trace log in application preferences. The constructor loads what a
 * previous run stored into content and deb, then empties both keys. add and addString each append
 * one line and flush straight away.
 */
package garlato.playandlearn.littletraveller.miscellaneous;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class Error_Handler {
	public boolean available=true;
	private String deb;
	private String content;	
	private Preferences prefs;
	
	public Error_Handler(){
		content="";
		prefs=Gdx.app.getPreferences("BabyGame");
		content=prefs.getString("errors", "");
		deb=prefs.getString("track", "nothing");
		//blank and clean
		prefs.putString("track", "");
		prefs.putString("errors", "");		
		prefs.flush();
	}
	
	public void add(final String val){
		prefs.putString("errors", prefs.getString("errors", "") + val + "\n");
		prefs.flush();
	}
	
	public void addString(final String s){
		prefs.putString("track", prefs.getString("track", "") + s + "\n");
		prefs.flush();
	}
}
