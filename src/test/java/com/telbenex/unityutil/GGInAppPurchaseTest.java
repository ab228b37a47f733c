/*
 * Checks GGInAppPurchase by reading what reaches Unity, both with a helper that answers as for a
 * paying user and with no helper installed. The UnityPlayer stub logs each message under the tag
 * Unity, and unity() reads them back as object.method(argument), so assertions compare exact
 * message lists. Before each test, setUp clears the purchase object's activity, helper and setup
 * flags. startPaid then installs PaidHelper, runs setup and clears the log so only later messages
 * count. Inventory results are expected only after the main looper idles.
 */
package com.telbenex.unityutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GGInAppPurchaseTest {

	static final IabResult OK = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "ok");
	/**
	 * Any response other than BILLING_RESPONSE_RESULT_OK makes isSuccess false, so this result
	 * fails whichever call it is set on.
	 */
	static final IabResult FAILED = new IabResult(6, "error");

	// Answers as a store would for a user who paid: set into mHelper by the tests alone.
	static class PaidHelper extends IabHelper {
		/**
		 * One answer for setup, inventory query and purchase alike, so setting FAILED here fails
		 * all three at once.
		 */
		IabResult result = OK;
		/**
		 * Kept apart from result so a purchase can succeed while its consume fails.
		 */
		IabResult consumeResult = OK;
		List<Purchase> owned = new ArrayList<Purchase>();
		/**
		 * Token of every consume requested, recorded before the listener runs and so even when
		 * consumeResult fails.
		 */
		List<String> consumed = new ArrayList<String>();
		boolean disposed;

		PaidHelper(Context context) {
			super(context, "key");
		}

		@Override
		public void startSetup(OnIabSetupFinishedListener listener) {
			listener.onIabSetupFinished(result);
		}

		@Override
		public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
			listener.onQueryInventoryFinished(result, new Inventory(owned));
		}

		@Override
		public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
			// The token is built from the sku, so buying coins yields token-coins, as the consume
			// assertions expect.
			listener.onIabPurchaseFinished(result, new Purchase(sku, "token-" + sku));
		}

		@Override
		public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
			consumed.add(purchase.getToken());
			listener.onConsumeFinished(purchase, consumeResult);
		}

		@Override
		public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
			// Claims every activity result, so a true from onActivityResult shows that the call
			// reached this helper.
			return true;
		}

		@Override
		public void dispose() {
			disposed = true;
		}
	}

	Activity activity;
	GGInAppPurchase purchase;
	PaidHelper paid;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The purchase object is expected to fall back to this activity while mActivity is null,
		// as onCreateBindsTheGamesActivity checks first.
		UnityPlayer.currentActivity = activity;
		purchase = GGInAppPurchase.instance();
		// Clears state that an earlier test may have left on the object instance() returns.
		purchase.mActivity = null;
		purchase.mHelper = null;
		purchase.isSetupStarted = false;
		purchase.isSetupFinished = false;
		paid = new PaidHelper(activity);
	}

	static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	void startPaid(String consumables) {
		// Installed before startSetup, which is expected to use a helper that is already set
		// rather than make its own.
		purchase.mHelper = paid;
		purchase.startSetup("key", consumables, true);
		ShadowLog.clear();
	}

	@Test
	public void onCreateBindsTheGamesActivity() {
		assertSame(activity, purchase.getActivity());
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		purchase.onCreate(game);
		assertSame(game, purchase.getActivity());
	}

	@Test
	public void startSetupRecordsConsumablesAndReportsSuccess() {
		assertFalse(purchase.isSetupStarted());
		// Consumables are a comma-separated list: after coins,gems, gems counts as consumable and
		// noads doesn't.
		purchase.startSetup("key", "coins,gems", false);
		assertTrue(purchase.isSetupStarted());
		assertTrue(purchase.isSetupFinished());
		assertTrue(purchase.isConsumable("gems"));
		assertFalse(purchase.isConsumable("noads"));
		assertEquals(Arrays.asList("GGInAppPurchase.setupFinished(Success)"), unity());
	}

	@Test
	public void failedSetupIsStartedButNotFinished() {
		paid.result = FAILED;
		purchase.mHelper = paid;
		purchase.startSetup("key", "coins", false);
		assertTrue(purchase.isSetupStarted());
		// A failed setup still counts as started, so only isSetupFinished tells whether billing
		// can be used.
		assertFalse(purchase.isSetupFinished());
		assertEquals(Arrays.asList("GGInAppPurchase.setupFinished(Failed)"), unity());
	}

	@Test
	public void queryInventoryRestoresOwnedAndConsumesUnrecordedTokensOnce() {
		startPaid("coins");
		// Records token old as already handled, so of the two coins purchases only new should be
		// consumed.
		purchase.getSharedPreferences().edit().putBoolean("old", true).commit();
		paid.owned.add(new Purchase("noads", "t1"));
		paid.owned.add(new Purchase("coins", "new"));
		paid.owned.add(new Purchase("coins", "old"));
		purchase.queryInventory();
		// Nothing arrives until the main looper runs, so the results are expected to be posted
		// there.
		assertTrue(unity().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		// Each owned sku is reported once, even coins with two purchases. The token t1 is not
		// consumed because noads isn't consumable, and new is afterwards stored as true.
		assertEquals(Arrays.asList("GGInAppPurchase.purchaseComplete(noads)", "GGInAppPurchase.purchaseComplete(coins)"), unity());
		assertEquals(Arrays.asList("new"), paid.consumed);
		assertTrue(activity.getSharedPreferences("GGInAppPurchasePrefs", Context.MODE_PRIVATE).getBoolean("new", false));
	}

	@Test
	public void failedQuerySendsNothing() {
		startPaid("coins");
		paid.owned.add(new Purchase("noads", "t1"));
		// A failed query reports nothing, not even for the items the helper lists as owned.
		paid.result = FAILED;
		purchase.queryInventory();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(unity().isEmpty());
	}

	@Test
	public void unpaidPurchaseFails() {
		purchase.startSetup("key", "coins", false);
		ShadowLog.clear();
		// Without a PaidHelper the purchase is expected to fail, and this failure names no sku,
		// unlike a failed consume.
		purchase.startPurchaseFlow("coins");
		assertEquals(Arrays.asList("GGInAppPurchase.purchaseFailed()"), unity());
	}

	@Test
	public void paidPurchasesCompleteAndConsumablesAreConsumedFirst() {
		startPaid("coins");
		purchase.startPurchaseFlow("noads");
		// The non-consumable noads completes without a consume, while coins is consumed first and
		// completes only after that.
		assertTrue(paid.consumed.isEmpty());
		purchase.startPurchaseFlow("coins");
		assertEquals(Arrays.asList("token-coins"), paid.consumed);
		assertEquals(Arrays.asList("GGInAppPurchase.purchaseComplete(noads)", "GGInAppPurchase.purchaseComplete(coins)"), unity());
	}

	@Test
	public void failedConsumeSendsPurchaseFailedWithTheSku() {
		startPaid("coins");
		paid.consumeResult = FAILED;
		purchase.startPurchaseFlow("coins");
		// A failed consume turns the purchase into purchaseFailed with its sku, and no
		// purchaseComplete is sent.
		assertEquals(Arrays.asList("GGInAppPurchase.purchaseFailed(coins)"), unity());
	}

	@Test
	public void onActivityResultIsHandedOnOnlyAfterSetup() {
		purchase.mHelper = paid;
		// Before setup the call returns false even though the installed helper would claim it;
		// after setup the helper's true is passed back.
		assertFalse(purchase.onActivityResult(GGInAppPurchase.RC_REQUEST, Activity.RESULT_OK, new Intent()));
		purchase.startSetup("key", "coins", false);
		assertTrue(purchase.onActivityResult(GGInAppPurchase.RC_REQUEST, Activity.RESULT_OK, new Intent()));
	}

	@Test
	public void onDestroyDisposesAndLateCallbacksSendNothing() {
		startPaid("coins");
		purchase.onDestroy();
		assertTrue(paid.disposed);
		// The listeners are called directly after onDestroy and must send nothing once the helper
		// is disposed.
		purchase.mPurchaseFinishedListener.onIabPurchaseFinished(OK, new Purchase("noads", "t"));
		purchase.mConsumeFinishedListener.onConsumeFinished(new Purchase("coins", "t"), OK);
		assertTrue(unity().isEmpty());
	}
}
