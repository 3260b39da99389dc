/*
 * Adapts an in-app billing helper to the RTVModule lifecycle. prepare builds the helper from a
 * context and app key read through the Querier, and reports setup success later from a callback.
 * purchase stores the caller's callback and starts a purchase flow with RC_REQUEST. The host must
 * forward activity results through event so the helper can deliver the outcome to
 * mPurchaseFinishedListener, which builds a JSON result and clears the stored callback. Login,
 * logout and the capability checks succeed at once.
 */
package com.seltatro.rtvsdk.google;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.google.util.IabHelper;
import com.seltatro.rtvsdk.google.util.IabResult;
import com.seltatro.rtvsdk.google.util.Purchase;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import org.json.JSONObject;

public class RTVModuleImpl implements RTVModule {
	static final int RC_REQUEST = 10001; // request code of the google purchase flow

	private Activity activity = null;
	private IabHelper mHelper = null;
	/**
	 * Callback of the purchase in progress; only one is held, so a second purchase before the
	 * first finishes replaces it.
	 */
	private Callback iapcallback = null;

	@Override
	public void prepare(final Querier querier, final Callback callback) {
		try {
			// The same "context" key is cast to Application here but to Activity in purchase, so
			// the stored value must fit whichever cast each call makes.
			Application activity = (Application)querier.query("context");
			String googlekey = (String)querier.query("pay.google.appkey");
			mHelper = new IabHelper(activity, googlekey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Setup failure reports a null result with an error; success reports true.
						callback.done(null, new RuntimeException("iab setup failed"));
					} else {
						callback.done(true, null);
					}
				}
			});
		} catch (Exception e) {
			// Covers a missing key, a failed cast, or an exception thrown while building or
			// starting the helper.
			callback.done(null, e);
		}
	}

	@Override
	public void login(Querier querier, Callback callback) {
		callback.done(true, null);
	}

	@Override
	public boolean isLogined() {
		return true;
	}

	@Override
	public boolean canPurchase() {
		return true;
	}

	@Override
	public void purchase(Querier querier, Callback callback) {
		try {
			Activity context = (Activity)querier.query("context");
			String productId = (String)querier.query("com.seltatro.item");
			String orderId = (String)querier.query("com.seltatro.orderid");

			// Stored before launching because the listener runs later, from handleActivityResult,
			// and needs this callback.
			iapcallback = callback;
			mHelper.launchPurchaseFlow(context, productId, RC_REQUEST, mPurchaseFinishedListener, orderId);
		} catch (Exception e) {
			callback.done(null, e);
		}
	}

	@Override
	public void logout(Querier querier, Callback callback) {
		callback.done(true, null);
	}

	@Override
	public void event(String event, Querier querier, Callback callback) {
		if ("onActivityCreated".equals(event)) {
			try {
				Activity activity = (Activity)querier.query("context");
			} catch (Exception e) {
				callback.done(null, e);
			}
		} else if ("onActivityDestory".equals(event)) {
			if (mHelper != null) {
				// Nulling the helper makes later activity results and listener calls skip helper
				// work.
				mHelper.disposeWhenFinished();
				mHelper = null;
			}
		} else if ("onActivityResult".equals(event)) {
			try {
				activity = (Activity)querier.query("context");
				// Only NoKeyException is caught below, so other failures, such as a failed cast,
				// propagate to the caller of event.
				int requestCode = (Integer)querier.query("pay.result.requestcode");
				int resultCode = (Integer)querier.query("pay.result.resultcode");
				Intent data = (Intent)querier.query("pay.result.intent");
				handleActivityResult(activity, requestCode, resultCode, data);
			} catch (Querier.NoKeyException e) {
				callback.done(null, e);
			}
		}
	}
	
	private void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results that arrive after the destroy event are dropped here because the helper is null.
		if (mHelper != null)
			mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A successful result reports "done" after consumption, and an unsuccessful one
			// reports "failed". With no helper or no purchase, the helper's message is passed on
			// as an error.
			if (mHelper != null && purchase != null) {
				final JSONObject ret = new JSONObject();
				try {
					if (result.isSuccess()) {
						ret.put("state", "done");
						ret.put("method", "google");
						ret.put("item", purchase.getSku());
						// Each flow buys one unit, so the amount is the fixed string "1".
						ret.put("amount", "1");
						// consume the item so it can be bought again, then report
						mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
							@Override
							public void onConsumeFinished(Purchase purchase,
									IabResult result) {
							// Reported regardless of the consume result, which is not checked.
							iapcallback.done(ret, null);
							iapcallback = null;
							}
						});
					} else {
						ret.put("state", "failed");
						ret.put("method", "google");
						ret.put("item", purchase.getSku());
						iapcallback.done(ret, null);
						iapcallback = null;
					}
				} catch (Exception e) {
					iapcallback.done(null, e);
					iapcallback = null;
				}
			} else
				iapcallback.done(null, new RuntimeException(result.getMessage()));
		}
	};
}
