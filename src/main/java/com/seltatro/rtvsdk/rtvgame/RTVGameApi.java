/*
 * Client for the game server's form-encoded POST API. The constructor restores a stored user uuid
 * from preferences, and login sends device, OS and package details, then either stores a newly
 * issued uuid or checks the known one and keeps the session string. game and call send later
 * requests that carry that uuid and session. All requests go through one single-thread executor,
 * so they are sent one at a time in submission order and every callback runs on that background
 * thread.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.seltatro.rtvsdk.util.Callback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RTVGameApi {
	private static final String TAG = RTVGameApi.class.getSimpleName();
	/**
	 * Preferences key under which the server-issued uuid persists between runs.
	 */
	private static final String PREFS_UUID = "user_uuid";

	/**
	 * One worker thread per instance; callbacks from call run on it, not on the UI thread.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	private static final String BASE_API = "https://api.example/";
	private static final String DEBUG_BASE_API = "https://debug-api.example/";
	
	/**
	 * Null until preferences hold one or the server issues one; once set, later logins must return
	 * the same value.
	 */
	private String uuid;
	/**
	 * Null until the first successful login; afterwards call appends it to every request body.
	 */
	private String session;

	public RTVGameApi(Context context) {
		SharedPreferences prefs = RTVPrefs.getInstance(context).getPreference();
		if (prefs.contains(PREFS_UUID)) {
			this.uuid = prefs.getString(PREFS_UUID, null);
		}

	}

	public void login(final Context context, final String gameId,
			final Callback callback) {
		try {
			JSONObject version = new JSONObject();
			version.put("release", Build.VERSION.RELEASE);
			version.put("codename", Build.VERSION.CODENAME);
			version.put("sdk", Build.VERSION.SDK_INT);

			// A missing package throws NameNotFoundException, which the outer catch reports as a
			// failed login.
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);

			JSONObject game = new JSONObject();
			game.put("version", pi.versionName);
			game.put("versioncode", pi.versionCode);
			game.put("package", pi.packageName);
			game.put("firstinstall", formatDate(pi.firstInstallTime));
			game.put("lastupdate", formatDate(pi.lastUpdateTime));
			game.put("installlocation", pi.installLocation);

			JSONObject build = new JSONObject();
			build.put("device", Build.DEVICE);
			build.put("brand", Build.BRAND);
			build.put("host", Build.HOST);
			build.put("manufacturer", Build.MANUFACTURER);
			build.put("model", Build.MODEL);
			build.put("product", Build.PRODUCT);
			build.put("user", Build.USER);
			build.put("fingerprint", Build.FINGERPRINT);
			build.put("serial", Build.SERIAL);
			build.put("version", version);

			JSONObject details = new JSONObject();
			details.put("build", build);
			details.put("game", game);

			Map<String, String> map = new HashMap<String, String>();
			// On first run no uuid is sent; the uuid in the reply is then stored below.
			if (uuid != null)
				map.put("uuid", uuid);
			map.put("detail", details.toString());
			map.put("game", gameId);

			// The inner callback runs on the executor thread after call has already required
			// result to be "done"; it also requires the reply's game to equal gameId.
			call("game/login", map, new Callback() {
				public <T> void done(T result, Exception e) {
					JSONObject ret = (JSONObject) result;
					if (ret != null) {
						Log.d(TAG, "login result: " + ret.optString("result"));

						if ("done".equals(ret.optString("result"))
								&& gameId.equals(ret.optString("game"))) {
							// First login adopts and persists the server's uuid; commit writes
							// synchronously, which is acceptable on this background thread.
							if (uuid == null) {
								uuid = ret.optString("uuid");
								final SharedPreferences prefs = RTVPrefs
										.getInstance(context).getPreference();
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString(PREFS_UUID, uuid);
								editor.commit();
							} else if (!uuid.equals(ret.optString("uuid"))) {
								callback.done(false, new RuntimeException(
										"user id not match"));
								return;
							}
							
							session = ret.optString("session");
							
							JSONObject additional = ret.optJSONObject("additional");
							
							// The caller gets only the optional "additional" object, which may be
							// null, not the whole reply.
							callback.done(additional, null);

						} else {
							callback.done(false, new RuntimeException(
									"result parse error"));
						}
					} else {
						// Network, parse, "error" and non-"done" replies all arrive from call as
						// null plus an exception and end here as false plus that exception.
						callback.done(false, e);
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "login", e);
			callback.done(false, e);
		}
	}
	
	/**
	 * Adds uuid and game to the caller's parameters, overwriting any same-named keys; a null uuid
	 * is sent as the text "null" by encode.
	 */
	public void game(final String gameId,final String request,final Map<String, String> params,final Callback callback) {
		Map<String, String> req = new HashMap<String, String>();
		if (params!=null)
			req.putAll(params);
		req.put("uuid", uuid);
		req.put("game", gameId);
		call(request, req,  callback);
	}

	private void call(final String api, final Map<String, String> map, final Callback callback) {
		// Builds key=value& pairs in the map's iteration order; e.g. {game: g1} with session s
		// gives "game=g1&session=s", and without a session the body ends in a trailing &.
		final StringBuffer params = new StringBuffer();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.append(entry.getKey()).append("=")
					.append(encode(entry.getValue())).append("&");
		}
		if (session!=null)
			params.append("session=").append(session);
		
		// The body is built on the caller's thread, so it uses the session current at submission
		// time, not at send time.
		final String postParams = params.toString();
		
		executorService.submit(new Runnable() {
			public void run() {
				// the server's address is a setting, BASE_API unless the system property is set
				String baseurl = System.getProperty("rtvgame.api", BASE_API);
				try {

					final URL requrl = new URL(baseurl + api);

					HttpURLConnection conn = (HttpURLConnection) requrl
							.openConnection();
					conn.setRequestMethod("POST");
					// Connecting may take up to 5 s and each read up to 2 s; a timeout throws and
					// reaches the catch below.
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(2000);
					conn.setDoOutput(true);
					OutputStream outStream = conn.getOutputStream();
					if (outStream != null) {
						outStream.write(postParams.getBytes());
						
						// getInputStream sends the request and throws for HTTP error statuses, so
						// an error body is never parsed.
						String resp=readInputStream(conn.getInputStream());
						JSONObject obj = new JSONObject(resp);
						// Reply rules: an "error" key fails, a "result" key must equal "done", and
						// a reply with neither key is passed on as success.
						if (obj.has("error")) {
							callback.done(null, new RuntimeException("server api call " + baseurl + api
									+ " error: " + obj.get("error")));
						} else if (obj.has("result")) {
							String result = obj.optString("result");
							if ("done".equals(result))
								callback.done(obj, null);
							else
								callback.done(null, new RuntimeException("server result fail: "+result));
						} else {							
							callback.done(obj, null);
						}
					} else {
						callback.done(null,
								new RuntimeException("httpURLConnection outputstream is null"));
					}
				} catch (Exception e) {
					callback.done(null,e);
				}
			}
		});
	}

	// form-encodes a parameter value; a missing value is sent as "null"
	private static String encode(String value) {
		if (value == null)
			return "null";
		try {
			// URLEncoder turns spaces into + and escapes & and =, so a value cannot break the
			// key=value pairs.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Formats a millisecond timestamp in the device's default time zone with US day and month
	 * names.
	 */
	private String formatDate(long d) {
		Date date = new Date(d);
		SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd/MMM/yyyy HH:mm:ss z", Locale.US);
		return sdf.format(date);
	}

	/**
	 * Collects the whole stream in 1 KB chunks before decoding it as UTF-8, so multibyte
	 * characters split across chunks stay intact.
	 */
	private String readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return new String(data, "UTF-8");
	}

}
