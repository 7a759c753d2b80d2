/*
 * Top-level libGDX game that opens FrontPanel, shares the sprite batch and error handler, and
 * sends platform work through a static MyGameCallback set by the launcher. It also owns the
 * single-product purchase flow, built on the "purchase" flag in the "BabyGame" preferences and
 * backed by ComObject. That flag decides whether billing starts at all. When billing does start, a
 * PurchaseObserver turns install, purchase and restore results into the flag and asks the front
 * panel to check it again. platformRequest maps integer codes sent by the screens to callback
 * actions or purchase requests.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;
import garlato.playandlearn.littletraveller.miscellaneous.Error_Handler;
import garlato.playandlearn.littletraveller.miscellaneous.ItemsReference;
import garlato.playandlearn.littletraveller.miscellaneous.SimpleTimer;

public class MainModule extends Game {
	
	/**
	 * Implemented by the platform launcher; every method runs on the platform side.
	 */
	public interface MyGameCallback {
		void Purchase(String product_id);
		void Restore();
		void onOpenUrl(String url);
		void onStartActivityRate();
		void onStartActivityShare();
		void onStartActivityLicense();
		void onStartSomeActivity(int val, String text);
	}

	
	/**
	 * Static and set through setMyGameCallback, so it must be assigned before openUrl or
	 * platformRequest is used. platformRequest skips everything while it is null.
	 */
	private static MyGameCallback myGameCallback;

	public Error_Handler eh; 
	public SpriteBatch batch;
	public AssetManager manager;
	public String default_language = "en";
	
	public ItemsReference items_references;
	/**
	 * Set by the launcher when an outside activity has been opened.
	 */
	public boolean out_there = false;
	public boolean license_dialog_active = false;

	//for the purchase
	private String app_packet;
	public InAppPurchaseSystem inAppPurchaseSystem;
	private Sound home;

	protected int entries = 0;

	private Skin _skin;
	private SimpleTimer st;
	
	public MainModule(String app_packet, String language)
	{
		super();
		items_references = new ItemsReference();
		
		default_language = language;
		
		this.app_packet = app_packet;
	}
	
	/**
	 * Returns the text after the last dot of the package name:
	 * "garlato.playandlearn.littletraveller" gives "littletraveller". That value becomes the store
	 * product identifier. With no dot, lastIndexOf gives -1 and the whole name is returned.
	 */
	public String get_app_id(){
		int last = app_packet.lastIndexOf(".");
		
		return app_packet.substring(last + 1);
	}
	
	public boolean is_iOS() {
		return (Gdx.app.getType() == Application.ApplicationType.iOS);
	}
	
	public void openUrl(String url) {
		myGameCallback.onOpenUrl(url);
	}

	/**
	 * Codes: 10 rate, -10 share, 0 license, 1000 a popup activity, -20 purchase, -30 restore. Any
	 * other code does nothing.
	 */
	public void platformRequest(int code) {

		if (myGameCallback != null) {

			if (code == 10) {
				myGameCallback.onStartActivityRate();
			}
			else if (code == -10) {
				myGameCallback.onStartActivityShare();
			}
			else if (code == 0) {
				myGameCallback.onStartActivityLicense();
			}
			else if (code == 1000) {
				myGameCallback.onStartSomeActivity(9, "popup");
			}
			else if (code == -20) {

				Preferences prefs_temp = Gdx.app.getPreferences("BabyGame");
				boolean purchase = prefs_temp.getBoolean("purchase", false);

				// Once the stored flag says purchased, the billing wrapper is dropped. After that
				// no purchase or restore request is sent, and purchase_system_busy reports true.
				if (purchase  && inAppPurchaseSystem!= null){
					inAppPurchaseSystem = null;
				}

				if (inAppPurchaseSystem!= null) {
					// Marked busy before the request; setPurchaseStatusFlag clears it when a
					// result is stored.
					inAppPurchaseSystem.flag_busy = true;

					inAppPurchaseSystem.requestPurchase();
				}
			}
			else if (code == -30) {

				Preferences prefs_temp = Gdx.app.getPreferences("BabyGame");
				boolean purchase = prefs_temp.getBoolean("purchase", false);

				if (purchase  && inAppPurchaseSystem!= null){
					inAppPurchaseSystem = null;
				}

				if (inAppPurchaseSystem!= null) {
					inAppPurchaseSystem.flag_busy = true;

					inAppPurchaseSystem.requestPurchaseRestore();
				}
			}

		}
	}

	public static void setMyGameCallback(MyGameCallback callback) {
		myGameCallback = callback;
	}
	
	/**
	 * If either the preference or the ComObject backup says bought, the preference is rewritten as
	 * true and billing is never set up, leaving inAppPurchaseSystem null. Otherwise billing starts
	 * with the key from ComObject.get_important_data as the Android store key.
	 */
	public void init_purchase(){
		
		Preferences prefs = Gdx.app.getPreferences("BabyGame");
		boolean purchase = prefs.getBoolean("purchase", false);
		
		
		//skip purchase if already bought (preferences or backup)
		if (purchase || ComObject.read_purch_info()){

			prefs.putBoolean("purchase", true);
			prefs.flush();
		}
		else{
			//not purchased yet: start billing
			initializeInAppBillingForAndroid(ComObject.get_important_data());
		}
	}

	@Override
	public void create() {
		
		eh = new Error_Handler();

		batch = new SpriteBatch();

		setScreen(new FrontPanel(this));
		
		home = Gdx.audio.newSound(Gdx.files.internal("front_panel/unlock.mp3"));
		
	}

	@Override
	public void render() {
		super.render();
	}
	
	public void back_home_sound() {
		if (home != null){
			home.play();	
		}	
	}
	
	/**
	 * Releases assets, sounds, skin, batch and billing, nulling each field. Errors from
	 * manager.clear are ignored.
	 */
	public void disposeAll() {
		
		try{
			if (manager != null){
				manager.clear();
			}
			
		}catch(Exception e){}
		
		if (home != null){
			home.dispose();
			home = null;
		}
		
		if (_skin != null){
			_skin.dispose();
			_skin = null;
		}
		
		if (items_references != null) 
			items_references.call_dispose(); 
		
		batch.dispose();
		batch = null; 
		
		manager = null; 
		
		items_references = null; 
		
		eh = null;
		
		if (inAppPurchaseSystem != null){
			inAppPurchaseSystem.dispose();
			inAppPurchaseSystem = null;
		}
		
	}

	@Override
	public void dispose() {
		
		disposeAll();
		
		super.dispose(); //technically it is better to call super dispose at the end
	}
	
	/**
	 * A missing billing wrapper counts as busy, so both "already bought" and "billing never
	 * started" look the same as a pending request.
	 */
	public boolean purchase_system_busy() {
		
		if (inAppPurchaseSystem == null)
			return true;
		
		return inAppPurchaseSystem.flag_busy;
	}
	
	public InAppPurchaseSystem getInAppPurchaseSystem(){
		return this.inAppPurchaseSystem;
	}
	
	 /************************************* IN APP BILLING ************************************/
	/*********************** START ********************/
	public void initializeInAppBillingForAndroid(String key) {

		//just generate one purchaseSystem
		inAppPurchaseSystem = new InAppPurchaseSystem(get_app_id());
		
		// The key must be set before initializeIAPForAndroid builds its configuration.
		inAppPurchaseSystem.set_key(key);

		// Passing true makes the observer request a restore as soon as install finishes, so
		// earlier purchases are picked up at start; the iOS path passes false.
		PurchaseObserver ai = createPurchaseObserver(true); 
		
		inAppPurchaseSystem.initializeIAPForAndroid(ai);
	}

	public void initializeInAppBillingForIOS() {

		inAppPurchaseSystem = new InAppPurchaseSystem(get_app_id()); 
		
		PurchaseObserver ai = createPurchaseObserver(false);
		
		inAppPurchaseSystem.initializeIAPForIOS(ai);
	}
	
	private PurchaseObserver createPurchaseObserver(final boolean restorePurchaseAfterInstall) {
	    
		PurchaseObserver ai = new PurchaseObserver() {

	           @Override
	           public void handleInstall() {
	                try {
	                    if (restorePurchaseAfterInstall) {
	                        inAppPurchaseSystem.requestPurchaseRestore();		
	                    }
	                    
	                } catch (Exception e) { e.printStackTrace();
	                }
	           }

	           @Override
	           public void handleInstallError(Throwable e) {
	           }

	           @Override
	           public void handlePurchase(Transaction trans) {
	            	checkTransaction(trans.getIdentifier());
	           }

	           // An error or a cancel only clears the front panel's restore check.
	           @Override
	           public void handlePurchaseError(Throwable e) {
					if (items_references.front_panel != null)
						items_references.front_panel.flag_check_restore = false;
	           }

	           @Override
	           public void handlePurchaseCanceled() {
					if (items_references.front_panel != null)
						items_references.front_panel.flag_check_restore = false;
	           }
	           
	           @Override
	           public void handleRestore(Transaction[] transactions) {
	         
	        	   // An empty restore falls back to the ComObject backup and sets the flag only
	        	   // when the backup says purchased; otherwise nothing changes.
	        	   if (transactions.length > 0) {
	                for ( int i = 0; i < transactions.length; i++ ) {
	                    checkTransaction(transactions[i].getIdentifier());
	                }
	            
	           } else {
	        	   //check backup solution
	        	   boolean flag_already_purch = ComObject.read_purch_info();
	        	   
	        	   if (flag_already_purch)
	        		   setPurchaseStatusFlag(true);
	           }
	        }
	          
	        // A failed restore stores false through setPurchaseStatusFlag.
	        @Override
	       	public void handleRestoreError(Throwable e) { 
	        	
	        	//restore not possible
	            setPurchaseStatusFlag(false);
	        }
		};
		
		return ai;
	}
	
	/**
	 * Only the configured entitlement sets the purchased flag; other identifiers are ignored, as
	 * is every call made while the wrapper is null. The result is always true.
	 */
	protected boolean checkTransaction(String product_id) {
		
		if (inAppPurchaseSystem != null) {
 		
			if (product_id.equals(InAppPurchaseSystem.SK_NON_CONSUMABLE)) {
				setPurchaseStatusFlag(true);
	 		}
		}
		
	   	return true;
	}
	
	/**
	 * Writes and flushes the flag, asks the front panel to check the purchase again, and clears
	 * flag_busy. A purchase is also saved to the ComObject backup, which init_purchase reads
	 * alongside the preference.
	 */
	private void setPurchaseStatusFlag(boolean purchased) {
		
		//store the purchase flag
		Preferences prefs = Gdx.app.getPreferences("BabyGame");
		prefs.putBoolean("purchase", purchased);
		prefs.flush();
		
		if (items_references.front_panel != null)
			items_references.front_panel.flag_check_purchase = true;
		
		if (inAppPurchaseSystem != null)
			inAppPurchaseSystem.flag_busy = false;
		
		if (purchased)
			ComObject.save_purch_info();
	}
	
	/*********************** END ********************/
	
    protected Skin getSkin() {
	      // Loaded on first use and kept until disposeAll.
	      if (_skin == null) {
	         _skin = new Skin(Gdx.files.internal("old/uiskin.json"));
	      }
	      return _skin;
	}
}
