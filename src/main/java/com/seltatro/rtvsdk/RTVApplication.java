/*
 * Turns Android application lifecycle calls into named events through RTVApi.event, the same way
 * RTVActivity does for activities. Each method hands the module a Querier that answers
 * RTVConstants.KEY_CONTEXT with the application and returns null for unknown keys. Any result is
 * dropped through Callback.NONE.
 */
package com.seltatro.rtvsdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public final class RTVApplication {

	private final RTVApi rtvApi;
	
	RTVApplication(RTVApi rtvApi){
		this.rtvApi = rtvApi;
		if(rtvApi==null){
			throw new RuntimeException("RTVApplication init failed");
		}
	}
	
	public void onCreate(final Application application){
		rtvApi.event(RTVConstants.EVENT_APPLICATION_CREATED, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return application;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	/**
	 * Besides the context, the querier answers the literal key "newConfig" with the new
	 * Configuration; that key is not in RTVConstants, so a module must use the same literal.
	 */
	public void onConfigurationChanged(final Application application, final Configuration newConfig){
		rtvApi.event(RTVConstants.EVENT_APPLICATION_CONFIGURATION_CHANGED, new Querier(){
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return application;
				}else if("newConfig".equals(name)){
					return newConfig;
				}else {
					return null;
				}
			}}, Callback.NONE);
	}
	
	public void onLowMemory(final Application application){
		rtvApi.event(RTVConstants.EVENT_APPLICATION_LOW_MEMORY, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return application;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	/**
	 * KEY_CONTEXT still yields the application here, while the literal key "base" yields the base
	 * Context being attached.
	 */
	public void attachBaseContext(final Application application, final Context base){
		rtvApi.event(RTVConstants.EVENT_APPLICATION_ATTACH_BASE_CONTEXT, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return application;
				}else if("base".equals(name)){
					return base;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
}
