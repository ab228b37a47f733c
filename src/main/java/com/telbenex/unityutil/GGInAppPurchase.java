/*
 * Connects a Unity game to an in-app billing helper and reports results back to the Unity object
 * named "GGInAppPurchase" through UnitySendMessage. startSetup creates the helper once, records
 * which SKUs are consumable and reports whether setup worked. Purchases and inventory queries come
 * back through three listeners. A non-consumable SKU is reported as complete at once, while a
 * consumable one is reported only after it is consumed. Tokens of consumed purchases are saved in
 * shared preferences so an inventory query does not consume them again. The host activity must
 * pass its activity results to onActivityResult so the helper can finish a purchase flow.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GGInAppPurchase {

	static final String TAG = "GGInAppPurchase";
	static final String PREFS_NAME = "GGInAppPurchasePrefs";
	/**
	 * The helper receives this request code when a purchase flow starts and matches it in
	 * handleActivityResult.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Created on the first instance() call and shared after that.
	 */
	private static GGInAppPurchase _instance;

	protected Activity mActivity;
	protected IabHelper mHelper;
	protected boolean isSetupFinished;
	protected boolean isSetupStarted;
	/**
	 * Maps each consumable SKU to true; a SKU missing from the map counts as non-consumable.
	 */
	protected Map<String, Boolean> consumablesMap = new HashMap<String, Boolean>();

	public static GGInAppPurchase instance() {
		if (_instance == null) {
			_instance = new GGInAppPurchase();
		}
		return _instance;
	}

	public Activity getActivity() {
        // Falls back to Unity's current activity when onCreate was never called.
        return mActivity == null ?  UnityPlayer.currentActivity : mActivity;
	}

	public void onCreate(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Setting mHelper to null makes every listener return early, so callbacks that arrive after
	 * disposal are dropped.
	 */
	public void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		boolean result = false;
		// Returns false before setup succeeds, after onDestroy, or when the helper throws
		// IllegalStateException, so the caller treats the result as not handled.
		if (mHelper != null && isSetupFinished) {
			try {
				result = mHelper.handleActivityResult(requestCode, resultCode, data);
			} catch (IllegalStateException ignored) {
			}
		}
		return result;
	}

	/**
	 * Replays owned purchases: each unconsumed consumable is consumed, and each non-consumable is
	 * reported as complete every time the query runs.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d(TAG, "Query inventory finished.");

			if (mHelper == null) return;
			if (result.isFailure()) return;

			SharedPreferences prefs = getSharedPreferences();

			List<Purchase> purchases = inventory.getAllPurchases();

			for (Purchase p : purchases) {

				String sku = p.getSku();

				boolean isConsumable = isConsumable(sku);

				if (isConsumable) {

					// The purchase token is the preference key; tokens never saved read as false,
					// meaning not yet consumed.
					boolean isConsumed = prefs.getBoolean(p.getToken(), false);
					if (!isConsumed){
						mHelper.consumeAsync(p, mConsumeFinishedListener);
					}
				}
				else {
					SendPurchaseSuccess(sku);
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) return;

			// A failed purchase is reported with an empty SKU because the purchase may be null.
			if (result.isFailure() || purchase == null) {
				SendPurchaseFailed("");
				return;
			}

			String sku = purchase.getSku();

			boolean isConsumable = isConsumable(sku);

			if (isConsumable) {
				// Success for a consumable is reported later, from mConsumeFinishedListener.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else {
				SendPurchaseSuccess(sku);
			}

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: , result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// Success is sent before the token is saved; commit writes it synchronously so a later
			// inventory query skips this purchase.
			if (result.isSuccess()) {
				SendPurchaseSuccess(purchase.getSku());

				SharedPreferences prefs = getSharedPreferences();
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean(purchase.getToken(), true);
				ed.commit();

			} else if (purchase != null){
				SendPurchaseFailed(purchase.getSku());
			}
			else {
				SendPurchaseFailed("");
			}

		}
	};

	public void startSetup(String key, String consumableKeys, boolean isTest) {

		// The helper is built only once, so later calls keep the first key and debug setting.
		if (mHelper == null){
				mHelper = new IabHelper(getActivity(), key);
				mHelper.enableDebugLogging(isTest);
		}

		// Splits on commas without trimming, so "a, b" stores the key " b".
		String[] keys = consumableKeys.split(",");
		consumablesMap.clear();
		for (String k: keys){
			consumablesMap.put(k, true);
		}

		// Marked as started before the asynchronous result arrives; isSetupFinished becomes true
		// only on success.
		isSetupStarted = true;
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(final IabResult result) {
				isSetupFinished = result.isSuccess();
				Log.d(TAG, "Setup Complete " + (isSetupFinished ? "Success" : "Error"));
				SendSetupFinished(isSetupFinished);
			}
		});
	}

	public boolean isSetupFinished() {
		return isSetupFinished;
	}

	public boolean isSetupStarted() {
		return isSetupStarted;
	}

	public void queryInventory() {

		// Posts the query to the main looper so it starts on the UI thread whatever thread Unity
		// called from.
		Handler handler = new Handler(getActivity().getMainLooper());
        handler.post(new Runnable(){
            @Override
            public void run() {
				mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}

	public void startPurchaseFlow(String sku) {
		// Passes an empty payload; the outcome arrives in mPurchaseFinishedListener once
		// onActivityResult hands the result to the helper.
		mHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, mPurchaseFinishedListener, "");
	}

	protected void SendSetupFinished(boolean success) {
		UnityPlayer.UnitySendMessage("GGInAppPurchase", "setupFinished", success ? "Success" : "Failed");
	}

	protected void SendPurchaseFailed(String sku) {
		UnityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseFailed", sku);
	}

	protected void SendPurchaseSuccess(String sku) {
		UnityPlayer.UnitySendMessage("GGInAppPurchase", "purchaseComplete", sku);
	}

	protected SharedPreferences getSharedPreferences() {
		return getActivity().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * The containsKey check avoids unboxing a null Boolean for an unknown SKU.
	 */
	protected boolean isConsumable(String sku) {

		boolean v = false;

		if (consumablesMap.containsKey(sku)) {
			v = consumablesMap.get(sku);
		}

		return v;
	}
}
