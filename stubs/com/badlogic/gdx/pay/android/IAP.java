package com.badlogic.gdx.pay.android;

import com.badlogic.gdx.pay.Information;
import com.badlogic.gdx.pay.PurchaseManager;
import com.badlogic.gdx.pay.PurchaseManagerConfig;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;

/**
 * Stand-in for gdx-pay's Android billing module (Google Play), which is not served. PurchaseSystem
 * finds this class on Android and calls setup(). The store it sets answers unpaid: install
 * succeeds, a purchase is cancelled and a restore returns no transactions. Only a test's own call
 * of sellOnce() lets the next purchase of an offered product go through.
 */
public class IAP implements PurchaseManager {

	private static boolean sell_once = false;

	private PurchaseObserver observer;
	private PurchaseManagerConfig config;

	public static void setup() {
		PurchaseSystem.setManager(new IAP());
	}

	/** For tests only: the next purchase of an offered product is sold. */
	public static void sellOnce() {
		sell_once = true;
	}

	@Override
	public String storeName() {
		return PurchaseManagerConfig.STORE_NAME_ANDROID_GOOGLE;
	}

	@Override
	public void install(PurchaseObserver observer, PurchaseManagerConfig config, boolean autoFetchInformation) {
		this.observer = observer;
		this.config = config;
		observer.handleInstall();
	}

	@Override
	public boolean installed() {
		return observer != null;
	}

	@Override
	public void dispose() {
		observer = null;
		config = null;
	}

	@Override
	public void purchase(String identifier) {
		if (observer == null)
			return;
		if (sell_once && config.getOffer(identifier) != null) {
			sell_once = false;
			Transaction transaction = new Transaction();
			transaction.setIdentifier(identifier);
			transaction.setStoreName(storeName());
			observer.handlePurchase(transaction);
		} else {
			observer.handlePurchaseCanceled();
		}
	}

	@Override
	public void purchaseRestore() {
		if (observer != null)
			observer.handleRestore(new Transaction[0]);
	}

	@Override
	public Information getInformation(String identifier) {
		return Information.UNAVAILABLE;
	}
}
