/*
 * Defines the module contract RTVApi delegates to: a prepare step, login, purchase, logout and
 * named events, each reporting through a Callback, plus two state checks.
 */
package com.seltatro.rtvsdk;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public interface RTVModule {

	void prepare(Querier querier, Callback callback);
	
	void login(Querier querier, Callback callback);
	
	void purchase(Querier querier, Callback callback);
	
	void logout(Querier querier, Callback callback);
	
	void event(String name, Querier querier, Callback callback);
	
	boolean isLogined();
	
	boolean canPurchase();
}
