/*
 * Thin wrapper over the gdx-pay PurchaseSystem for one non-consumable entitlement. The constructor
 * stores the product identifier and set_key supplies the Android store key. An initialize method
 * then builds the offer configuration and installs the given observer. Purchase and restore
 * requests go through the shared PurchaseSystem only when a manager exists.
 */
package garlato.playandlearn.littletraveller;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.Offer;
import com.badlogic.gdx.pay.OfferType;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;

public class InAppPurchaseSystem {

    /**
     * Static, so each new instance overwrites it; all instances and MainModule.checkTransaction
     * compare against the latest value.
     */
    public static String SK_NON_CONSUMABLE = "";

    private String google_key = "";
    /**
     * Raised by MainModule before a request and lowered by MainModule when a result is stored.
     */
    public boolean flag_busy = false;

    public InAppPurchaseSystem(String prod_id){
    	//id of the item sold on the store
    	SK_NON_CONSUMABLE = prod_id;
    }

    /**
     * Must be called before initializeIAPForAndroid, because the Android configuration reads this
     * key when it is built.
     */
    public void set_key (String key){
        google_key = key;
    }

    public void initializeIAPForIOS(PurchaseObserver ai){

        PurchaseSystem.onAppRestarted();

        installIAP(ai, getConfigForIOS());
    }

    public void initializeIAPForAndroid(PurchaseObserver ai){

        PurchaseSystem.onAppRestarted();

        installIAP(ai, getConfigForAndroid());
    }

    private PurchaseManagerConfig getConfigForAndroid() {
        PurchaseManagerConfig config = new PurchaseManagerConfig();

        config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(SK_NON_CONSUMABLE));

        config.addStoreParam("GooglePlay", google_key);

        return config;
    }

    private PurchaseManagerConfig getConfigForIOS() {
        PurchaseManagerConfig config = new PurchaseManagerConfig();

        config.addOffer(new Offer().setType(OfferType.ENTITLEMENT).setIdentifier(SK_NON_CONSUMABLE));

        config.addStoreParam("AppleiOS",
                "NoKeyNeeded");

        return config;
    }

    /**
     * Installs only when a manager exists; otherwise nothing happens. Any exception thrown during
     * the install is caught and dropped.
     */
    private void installIAP(PurchaseObserver ai, PurchaseManagerConfig config) {

        if (PurchaseSystem.hasManager()) {
            try {
                PurchaseSystem.getManager();

                PurchaseSystem.install(ai, config, false);
            } catch (Exception e) {
            }
        }// check for IAP avability
    }// end of installIAP

    public void requestPurchase(String id) {

        if (PurchaseSystem.hasManager() && PurchaseSystem.getManager() != null)
            PurchaseSystem.purchase(id);

    }// purchase request

    public Information getInformation() {

        PurchaseManager pm = PurchaseSystem.getManager();
        return pm.getInformation(SK_NON_CONSUMABLE);

    }// item information

    public void requestPurchase() {
        if (PurchaseSystem.hasManager() && PurchaseSystem.getManager() != null) {
            PurchaseSystem.purchase(SK_NON_CONSUMABLE);
        }
    }// purchase request

    public void requestPurchaseRestore() {
        if (PurchaseSystem.hasManager() && PurchaseSystem.getManager() != null) {
            PurchaseSystem.purchaseRestore();
        }
    }// restore request

    public void dispose() {
         PurchaseSystem.dispose();
      
    }//End dispose

}
