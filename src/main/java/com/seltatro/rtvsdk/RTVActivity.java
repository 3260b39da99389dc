/*
 * Turns Android activity lifecycle calls into named events sent through RTVApi.event. Each public
 * method wraps the given activity in an anonymous Querier that returns it for
 * RTVConstants.KEY_CONTEXT and null for any other key. It then passes the event name with
 * Callback.NONE, so nothing comes back to the caller. The constructor is package-private, and each
 * RTVApi constructor builds one instance for itself.
 */
package com.seltatro.rtvsdk;

import android.app.Activity;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public class RTVActivity {

	private final RTVApi rtvApi;
	
	/**
	 * Rejects a null RTVApi by throwing, so the methods below can call rtvApi.event without a null
	 * check; the throw keeps the object from ever being returned.
	 */
	RTVActivity(RTVApi rtvApi){
		this.rtvApi = rtvApi;
		if(rtvApi==null){
			throw new RuntimeException("RTVActivity init failed");
		}
	}
	
	/**
	 * Unknown keys yield null rather than NoKeyException, so a module asking these queriers for
	 * anything but the context gets null.
	 */
	public void onCreate(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_CREATED, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return activity;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	public void onDestory(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_DESTORY, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return activity;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	public void onStart(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_START, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return activity;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	public void onResume(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_RESUME, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return activity;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	public void onStop(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_STOP, new Querier() {
			
			@Override
			public Object query(String name) throws NoKeyException {
				if(RTVConstants.KEY_CONTEXT.equals(name)){
					return activity;
				}else{
					return null;
				}
			}
		}, Callback.NONE);
	}
	
	public void onPause(final Activity activity){
		rtvApi.event(RTVConstants.EVENT_ACTIVITY_PAUSE, new Querier() {
				
				@Override
				public Object query(String name) throws NoKeyException {
					if(RTVConstants.KEY_CONTEXT.equals(name)){
						return activity;
					}else{
						return null;
					}
				}
			}, Callback.NONE);
	}
	
}
