/*
 * Starts AndroidLauncher under Robolectric and checks the work it does as a phone: libGDX runs,
 * preferences, the purchase flag with its ComObject backup, restoring a purchase, and the intents
 * for rate, share and openUrl. The purchase state lives in the BabyGame preferences under
 * "purchase", and the helpers read and write it there. Each test starts its own activity, and
 * PurchaseSystem is cleared before each one.
 */
package garlato.playandlearn.littletraveller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.pay.PurchaseObserver;
import com.badlogic.gdx.pay.PurchaseSystem;
import com.badlogic.gdx.pay.Transaction;
import com.badlogic.gdx.pay.android.IAP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import garlato.playandlearn.littletraveller.miscellaneous.ComObject;

/** AndroidLauncher as the phone starts it, under Robolectric, with the billing stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class AndroidLauncherTest {

	static final String STORE = "https://play.google.com/store/apps/details?id=garlato.playandlearn.littletraveller";

	@Before
	public void noManagerFromEarlierTests() {
		// PurchaseSystem holds its manager statically, so a manager from an earlier test would
		// otherwise decide installed() and getManager().
		PurchaseSystem.dispose();
	}

	static AndroidLauncher start() {
		// setup drives the activity through create, start and resume, which is where libGDX and
		// billing come up.
		return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
	}

	static boolean purchased() {
		return Gdx.app.getPreferences("BabyGame").getBoolean("purchase", false);
	}

	static void setPurchased(boolean value) {
		Preferences prefs = Gdx.app.getPreferences("BabyGame");
		prefs.putBoolean("purchase", value);
		// flush writes the value through to storage, so the next read or the next activity sees
		// it.
		prefs.flush();
	}

	static Intent started(AndroidLauncher a) {
		// Takes the next intent the activity started; null if it started none.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	@Test
	public void startRunsLibgdxAndInstallsBillingUnpaid() {
		AndroidLauncher a = start();
		assertSame(a, Gdx.app);
		assertEquals(Application.ApplicationType.Android, Gdx.app.getType());
		Gdx.app.getPreferences("BabyGame").putString("track", "x").flush();
		// The libGDX preferences named BabyGame are the Android SharedPreferences of the same
		// name.
		assertEquals("x", a.getSharedPreferences("BabyGame", Context.MODE_PRIVATE).getString("track", ""));
		assertEquals("littletraveller", InAppPurchaseSystem.SK_NON_CONSUMABLE);
		assertNotNull(a.main_module.inAppPurchaseSystem);
		assertTrue(PurchaseSystem.getManager() instanceof IAP);
		assertTrue(PurchaseSystem.installed());
		assertFalse(purchased());
		assertFalse(ComObject.read_purch_info());
	}

	@Test
	public void earlierPurchaseInPreferencesOrBackupIsHonouredWithoutBilling() {
		// The purchase is written before start, so the launcher sets up no billing and
		// inAppPurchaseSystem stays null.
		RuntimeEnvironment.getApplication().getSharedPreferences("BabyGame", Context.MODE_PRIVATE).edit().putBoolean("purchase", true).commit();
		AndroidLauncher a = start();
		assertNull(a.main_module.inAppPurchaseSystem);
		assertTrue(purchased());
		// The preference is cleared but the ComObject backup still says purchased, so the next
		// start restores the preference from the backup and again installs no PurchaseSystem.
		setPurchased(false);
		ComObject.save_purch_info();
		a = start();
		assertNull(a.main_module.inAppPurchaseSystem);
		assertTrue(purchased());
		assertFalse(PurchaseSystem.installed());
	}

	@Test
	public void restoreAfterInstallFallsBackToBackupWithoutTransactionsAndChecksTransactionsOtherwise() throws Exception {
		AndroidLauncher a = start();
		// Reads the private observer off the manager by reflection, so the test can call the
		// purchase callbacks directly.
		PurchaseObserver observer = GameWindow.get(PurchaseSystem.getManager(), "observer");
		ComObject.save_purch_info();
		// An install with a backup and no transactions is enough to set the purchase preference.
		observer.handleInstall();
		assertTrue(purchased());
		setPurchased(false);
		Transaction other = new Transaction();
		other.setIdentifier("other");
		// A restore that holds only another product's identifier leaves the game unpaid.
		observer.handleRestore(new Transaction[] { other });
		assertFalse(purchased());
		Transaction bought = new Transaction();
		bought.setIdentifier(InAppPurchaseSystem.SK_NON_CONSUMABLE);
		// The restore counts as bought when the SK_NON_CONSUMABLE identifier is anywhere in the
		// array, and the busy flag is cleared afterwards.
		observer.handleRestore(new Transaction[] { other, bought });
		assertTrue(purchased());
		assertFalse(a.main_module.inAppPurchaseSystem.flag_busy);
	}

	@Test
	public void purchaseAndRestoreUnpaidUnlockNothingAndASaleSetsPreferenceAndBackup() {
		AndroidLauncher a = start();
		// Purchase and Restore with nothing sold change neither the preference nor the backup.
		a.Purchase(InAppPurchaseSystem.SK_NON_CONSUMABLE);
		a.Restore();
		assertFalse(purchased());
		assertFalse(ComObject.read_purch_info());
		// After sellOnce, the purchase request sent as platformRequest(-20) succeeds and sets both
		// the preference and the backup.
		IAP.sellOnce();
		a.main_module.platformRequest(-20);
		assertTrue(purchased());
		assertTrue(ComObject.read_purch_info());
		assertFalse(a.main_module.inAppPurchaseSystem.flag_busy);
	}

	@Test
	@Config(qualifiers = "de")
	public void rateOpensTheStorePageWithPackageAndLanguage() {
		AndroidLauncher a = start();
		a.main_module.platformRequest(10);
		Intent rate = started(a);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(STORE + "&hl=de", rate.getDataString());
		// out_there is set once an activity has actually been started.
		assertTrue(a.main_module.out_there);
	}

	@Test
	public void rateWithNoAppForTheStoreLinkStartsNothingAndDoesNotCrash() {
		AndroidLauncher a = start();
		// With checkActivities on, starting an intent that nothing can handle throws. The launcher
		// must catch it, start nothing and leave out_there false.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		a.main_module.platformRequest(10);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertFalse(a.main_module.out_there);
	}

	@Test
	public void shareOffersTheStoreLinkInAChooser() {
		AndroidLauncher a = start();
		a.main_module.platformRequest(-10);
		Intent chooser = started(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is wrapped in a chooser and sends the store address as plain text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(a.main_module.out_there);
	}

	@Test
	public void openUrlComposesMailForAnAddressAndViewsAWebAddress() {
		AndroidLauncher a = start();
		// A mail address goes to a chooser around a mailto view that carries a fixed subject,
		// while a web address is viewed directly with no chooser.
		a.main_module.openUrl("someone@example.com");
		Intent chooser = started(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:?subject=Little Traveller&to=someone@example.com", mail.getDataString());
		assertTrue(a.main_module.out_there);
		// out_there is reset so the second call must set it again by itself.
		a.main_module.out_there = false;
		a.main_module.openUrl("https://www.example.com/a?b=1");
		Intent web = started(a);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.com/a?b=1", web.getDataString());
		assertTrue(a.main_module.out_there);
	}
}
