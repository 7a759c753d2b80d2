/*
 * Android entry point that starts the game module and carries out its platform requests. These are
 * opening a link or composing mail, rating the app on the Play Store, sharing the store link, and
 * forwarding purchase and restore calls to the billing wrapper. onCreate registers this activity
 * as the module's static callback before the module is built, so every later MainModule request is
 * routed here. Each outside activity is launched with the same request code. A successful launch
 * sets the module's out_there flag to true.
 */
package garlato.playandlearn.littletraveller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import java.util.Locale;

public class AndroidLauncher extends AndroidApplication implements MainModule.MyGameCallback{

	String default_language;
	MainModule main_module;
	/**
	 * Request code shared by every activity started from this class.
	 */
	final static int REQUEST_CODE = 1;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Two-letter language code such as "en"; it is passed to the module and appended to the
		// store link in rateApp.
		default_language = Locale.getDefault().getLanguage();
		
		MainModule.setMyGameCallback(this);
		
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		
		main_module = new MainModule(getPackageName(), default_language);
		// initialize must run before init_purchase, because it sets up Gdx.app, which
		// init_purchase needs in order to read libGDX preferences.
		initialize(main_module, config);

		//.. purchase system
		main_module.init_purchase();
	}
	
	@Override
	public void onOpenUrl(String url){
		try {
			// True only when the text contains "@" but no "http". A plain mail address goes to
			// composeEmail; anything starting with "http" opens a viewer and sets out_there.
			if (!(url.contains("http") || !(url.contains("@")))){
				
				//it's an email text address 
				String app_name = "Little Traveller";
				composeEmail(url, app_name);
				
			}
			else{
				Intent rateIntent = rateIntentForUrl(url);
				startActivityForResult(rateIntent, REQUEST_CODE);
				
				//out there
				main_module.out_there = true;
			}
		}
		catch (ActivityNotFoundException exce) {
			exce.printStackTrace();
		} 
		catch (Exception em) {
			em.printStackTrace();
		}
	}

	@Override
	public void onStartActivityRate() {
		rateApp();	
	}

	@Override
	public void onStartActivityShare() {
		shareAction();		
	}
	
	@Override
	public void onStartActivityLicense() {
		//Not relevant in this module
	}

	@Override
	public void onStartSomeActivity(int val, String text) {
		//Not relevant in this module
	}

	/**
	 * Opens the store page with the device language as hl, so for "en" the link ends in "&hl=en".
	 * If no activity can show it, the method retries once with the package name and no language.
	 * out_there is set only when one of the two launches succeeds; a second failure returns before
	 * reaching it.
	 */
	public void rateApp()
	{
		try {
			Intent rateIntent;
			String url1 = "https://play.google.com/store/apps/details?id=garlato.playandlearn.littletraveller&hl=" ; 
			
			String URL = url1 + default_language;
		    rateIntent = rateIntentForUrl(URL);
			startActivityForResult(rateIntent, REQUEST_CODE);
		} 
		catch (ActivityNotFoundException anfe) {
			try {
				Intent rateIntent;
				String URL = "https://play.google.com/store/apps/details?id=" + getPackageName();
			    rateIntent = rateIntentForUrl(URL); startActivityForResult(rateIntent, REQUEST_CODE);
			}
			catch (ActivityNotFoundException exce) {
				exce.printStackTrace();
				return;
			}
		}
		
		//out there
		main_module.out_there = true;
	}

	/**
	 * product_id is not passed on; the request always uses the identifier the billing wrapper was
	 * built with.
	 */
	@Override
	public void Purchase(String product_id) {
		//request purchase
		main_module.inAppPurchaseSystem.requestPurchase();
	}

	@Override
	public void Restore() {
		//request restore
		main_module.inAppPurchaseSystem.requestPurchaseRestore();
		
	}
	
	/**
	 * API 21 and later get FLAG_ACTIVITY_NEW_DOCUMENT, while older releases get the deprecated
	 * CLEAR_WHEN_TASK_RESET, hence the suppressed warning. Both keep NO_HISTORY and MULTIPLE_TASK,
	 * so the viewer is not kept in the history stack and may open in a task of its own.
	 */
	@SuppressWarnings("deprecation")
	private Intent rateIntentForUrl(String url) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			return intent;
		}
		else{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			return intent;
		}
	}
	
	private void composeEmail(String addr, String subject) {
		try {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // The subject comes first and the address is passed as a "to" query parameter; the
		    // subject is the fixed app name chosen in onOpenUrl.
		    String data = "mailto:?subject=" + subject + "&to=" + addr; 
		    intent.setData(Uri.parse(data));
		    // A chooser with an empty title lets the user pick the mail app. Any exception while
		    // launching clears out_there instead of setting it.
		    Intent intent_final = Intent.createChooser(intent , "");
		    startActivityForResult(intent_final, REQUEST_CODE);	 
			
			//out there
			main_module.out_there = true;
		}
		catch (Exception em) {
			em.printStackTrace();
			
			//out there
			main_module.out_there = false;
		}
	}

    private void shareAction() {
		try {	
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// Shares the store link for this installed package as plain text; a failure clears
			// out_there.
			sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
			
			Intent intent_final = Intent.createChooser(sendIntent, "Share via...");
			startActivityForResult(intent_final, REQUEST_CODE);	 
			
			//out there
			main_module.out_there = true;
		}
		catch (Exception em) {
			em.printStackTrace();
			
			//out there
			main_module.out_there = false;
		}
	}

}
