/*
 * Supplies configuration values to modules by string key. NONE answers null for every key. The
 * map-backed querier tells a missing key, which throws NoKeyException, apart from a key stored
 * with a null value.
 */
package com.seltatro.rtvsdk.util;

import java.util.Map;

public interface Querier {
	public <T> T query(String key) throws NoKeyException;

	public static final Querier NONE = new Querier() {
		public <T> T query(String key) throws Querier.NoKeyException {
			return null;
		}
	};

	public final static class Creator {
		public static Querier createMapQuerier(final Map<String, Object> map) {
			return new Querier() {
				@SuppressWarnings("unchecked")
				@Override
				public <T> T query(String key) throws Querier.NoKeyException {
					// A missing key throws NoKeyException, unlike a stored null.
					if (!map.containsKey(key))
						throw new Querier.NoKeyException(key);
					// Unchecked cast: a wrong type fails with ClassCastException where the caller
					// assigns the result, not here.
					return (T) map.get(key);
				}
			};
		}
	}

	public static class NoKeyException extends Exception {
		private final String key;

		public NoKeyException(String key) {
			// The missing key is kept for handlers; the exception message stays unset.
			this.key = key;
		}

		public String getKey() {
			return this.key;
		}
	}
}
