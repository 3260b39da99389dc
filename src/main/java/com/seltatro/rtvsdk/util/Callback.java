package com.seltatro.rtvsdk.util;

/**
 * Receives the outcome of an SDK call: a result, or the exception that ended it. NONE ignores both.
 */
public interface Callback {
	public <T> void done(T result, Exception e);

	public static final Callback NONE = new Callback() {
		public <T> void done(T result, Exception e) {
		}
	};
}
