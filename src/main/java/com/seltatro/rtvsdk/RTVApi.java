/*
 * Holds the chosen RTVModule and routes login, purchase, logout and named events to it, while its
 * RTVApplication and RTVActivity helpers feed lifecycle calls into the same event path. The
 * Context constructor reads the module class name from the manifest meta-data key "RTVModule",
 * instantiates it by reflection, and calls prepare with a querier that adds the context. The other
 * constructor takes a ready module and does not call prepare. Either constructor stores itself in
 * a static field that getInstance returns.
 */
package com.seltatro.rtvsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public final class RTVApi {

	private final RTVModule rtvModule;
	private final RTVApplication rtvApplication;
	private final RTVActivity rtvActivity;
	private static RTVApi instance = null;
	
	public RTVApi(final Context context,final Querier querier) throws Exception {
		
		instance = this;
		
		this.rtvApplication = new RTVApplication(this);
		
		this.rtvActivity = new RTVActivity(this);
		
		// the module implementation class is named in the manifest meta-data
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		String clzName = appInfo.metaData.getString("RTVModule");
		this.rtvModule = (RTVModule) Class.forName(clzName).newInstance();
		this.rtvModule.prepare(new Querier() {

			@Override
			public Object query(String key) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(key)){
					return context;
				}else{
					return querier.query(key);
				}
			}
		}, new Callback() {
			
			@Override
			public <T> void done(T result, Exception e) {
				if(e!=null){
					// An error passed to done is rethrown here, on whichever thread the module
					// calls done from.
					throw new RuntimeException("RTVApi prepare failed",e);
				}
			}
		});
	}
	
	public RTVApi(RTVModule rtvModule){
		
		instance = this;
		
		this.rtvApplication = new RTVApplication(this);
		
		this.rtvActivity = new RTVActivity(this);
		
		this.rtvModule = rtvModule;
	}
	
	/**
	 * Returns the most recently constructed RTVApi, or null if none has been built yet.
	 */
	public static RTVApi getInstance(){
		return instance;
	}
	
	public RTVApplication getApplication(){
		return rtvApplication;
	}
	
	public RTVActivity getActivity(){
		return rtvActivity;
	}
	
	public void login(Querier querier, Callback callback){
		rtvModule.login(querier,callback);
	}
	
	public void purchase(Querier querier, Callback callback){
		rtvModule.purchase(querier,callback);
	}
	
	public void logout(Querier querier, Callback callback){
		rtvModule.logout(querier,callback);
	}
	
	public void event(String name, Querier querier, Callback callback){
		rtvModule.event(name,querier,callback);
	}
}
