/*
 * Main RTVModule that ties the SDK to the game server through RTVGameApi and can wrap a second
 * module named in the app's manifest metadata. prepare must run first, since it creates the API
 * client and the optional delegate. login runs the delegate's login, ignoring its outcome, then
 * the server login. purchase always creates a server order first; with a delegate, the delegate
 * pays and a "success" state is checked by RTVVerifier, and without one RTVPayment shows a QR
 * payment. logout and event are only forwarded to the delegate.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RTVModuleImpl implements RTVModule {
	/**
	 * Null when the manifest names no module; set in prepare.
	 */
	private RTVModule delegateModule;
	
	/**
	 * Null until prepare runs; login and purchase use it without a check, so prepare must come
	 * first.
	 */
	private RTVGameApi gameApi;		
	
	public RTVModuleImpl() {

	}
	
	public RTVGameApi getGameApi() {
		return gameApi;
	}

	public void prepare(Querier querier, Callback callback) {
		try {
			Context context=querier.query("context");
			
			gameApi=new RTVGameApi(context);
			
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(
							context.getPackageName(), PackageManager.GET_META_DATA);
				
			if (appInfo.metaData != null && appInfo.metaData.containsKey("RTVModule")) {
				// The class is named by the "RTVModule" metadata key and is built through a
				// no-argument constructor. Without this key there is no delegate.
				String delegate = appInfo.metaData.getString("RTVModule");
				// A wrong class name or a class that is not an RTVModule throws, and prepare then
				// reports that exception instead of success.
				delegateModule = (RTVModule) (Class.forName(delegate)
						.newInstance());
				if (delegateModule != null) {
					// The delegate's prepare answers the callback in place of this module.
					delegateModule.prepare(querier, callback);

					return;
				}
			}
				
			callback.done(true, null);
		} catch (Exception e) {
			callback.done(null, e);
		}

	}

	public void login(final Querier querier, final Callback callback) {
		if (delegateModule != null)
			delegateModule.login(querier, new Callback() {
				// The delegate's result and error are discarded; the server login runs either way.
				public <T> void done(T ret, Exception e) {
					_login(querier, callback);
				}
			});
		else
			_login(querier, callback);
	}
	
	private void _login(Querier querier, Callback callback) {
		try {
			Context context=querier.query("context");
			
			String gameId = querier.query("com.seltatro.gameid");			
			
			gameApi.login(context,gameId,callback);
		} catch (Querier.NoKeyException e) {
			callback.done(null, e);
		}
	}

	public boolean isLogined() {
		return true;
	}

	public boolean canPurchase() {
		return true;
	}

	public void purchase(final Querier querier, final Callback callback) {
		if (delegateModule != null) {
			// With a delegate, the order is created on the server without the weixin flag, using
			// the caller's querier as is.
			_purchase(querier, new Callback() {
				public <T> void done(T ret, Exception e) {
					final JSONObject result = (JSONObject) ret;
					if (result == null) {
						callback.done(null, e);
						return;
					}
					if ("done".equals(result.optString("result"))) {
						
						final String orderId=result.optString("order");
							
						// Replaces com.seltatro.orderid so that the delegate pays against the
						// server's order id.
						final Querier orderQuerier=new Querier() {
							
							@Override
							public Object query(String key) throws Querier.NoKeyException {
								if ("com.seltatro.orderid".equals(key))
									return orderId;
								else
									return querier.query(key);
							}
						};
						
						delegateModule.purchase(orderQuerier, new Callback() {	
							
							public <T> void done(T ret, Exception e) {					
								// Only a state of "success" goes on to server verification; e.g. a
								// "failed" state becomes the error "purchase failed - failed".
								if (ret!=null) {
									JSONObject orderResult=(JSONObject)ret;
									String state=orderResult.optString("state");
									if ("success".equals(state)) {
										
										(new RTVVerifier(gameApi, true)).verify(orderQuerier,callback);
									} else {
										callback.done(null, new RuntimeException("purchase failed - "+state));
									}
								} else {
									callback.done(null, e);								
								}
							}
						});
					} else {
						callback.done(null, new RuntimeException("create order failed"));
					}
				}
			});
		} else {
			// Without a delegate, the weixin flag is forced to true so the order request carries
			// weixin=true.
			_purchase(new Querier() {
				@Override
				public Object query(String key) throws Querier.NoKeyException {
					if ("com.seltatro.pay.weixin".equals(key))
						return Boolean.TRUE;
					else
						return querier.query(key);					
				}				
			}, new Callback() {
				public <T> void done(T ret, Exception e) {

					final JSONObject result = (JSONObject) ret;
					if (result == null) {
						callback.done(null, e);
						return;
					}
					if ("done".equals(result.optString("result"))) {
						// The reply's weixin value and order id override those two keys for the
						// payment screen; all other keys fall through to the caller's querier.
						final String weixinurl=result.optString("weixin");
						final String orderId=result.optString("order");
						RTVPayment payment = new RTVPayment(getGameApi());
						payment.showPayment(new Querier() {
							
							@Override
							public Object query(String key) throws Querier.NoKeyException {
								if ("com.seltatro.pay.weixin".equals(key))
									return weixinurl;
								else if ("com.seltatro.orderid".equals(key))
									return orderId;
								else
									return querier.query(key);
							}
						},callback);
						
					} else {
						callback.done(null, new RuntimeException("create order failed"));
					}
				}			
			});
		}
	}

	private void _purchase(Querier querier,
			final Callback callback) {
		try {
			String gameId = querier.query("com.seltatro.gameid");
			Map<String,String> params=new HashMap<String,String>();
			// Each of these keys must be present, and toString sends numbers as text, e.g. an
			// amount of 3 becomes "3".
			params.put("method", querier.query("com.seltatro.method").toString());
			params.put("item", querier.query("com.seltatro.item").toString());
			params.put("amount", querier.query("com.seltatro.amount").toString());
			params.put("price", querier.query("com.seltatro.price").toString());		
			
			// A querier that returns null here leaves the flag off, while one that throws
			// NoKeyException fails the whole purchase.
			Boolean weixin=querier.query("com.seltatro.pay.weixin");
			if (weixin!=null && weixin)
				params.put("weixin", "true");
			
			gameApi.game(gameId,"game/purchase",params,callback);									
		} catch (Querier.NoKeyException e) {
			callback.done(null, e);
		}
	}
	

	public void logout(Querier querier, Callback callback) {
		// Without a delegate this does nothing and the callback is not called.
		if (delegateModule != null)
			delegateModule.logout(querier, callback);
	}
	
	public void event(String event, Querier querier, Callback callback) {
		if (delegateModule != null)
			delegateModule.event(event, querier, callback);
	}
}
