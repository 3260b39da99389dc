/*
 * Keeps the list of granted product ids as a JSON array string in the SDK's shared preferences.
 * getList reads the array and hands it to the callback. purchase appends an id, commits the new
 * array and then hands it on. productParams answers with a product's price under the SDK's price
 * key. A failed read or parse reaches the callback as its exception, with a null result.
 */
package com.seltatro.dodgem.rtvgame;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltatro.dodgem.UnityPlayerActivity;
import com.seltatro.rtvsdk.RTVConstants;
import com.seltatro.rtvsdk.rtvgame.RTVPrefs;
import com.seltatro.rtvsdk.util.Callback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Default storage handler: keeps the items granted after payment in the SDK's preferences, as a
 * JSON array that Unity receives with OnLoginSuc.
 */
public class RTVStorage implements UnityPlayerActivity.StorageHandler {
    private static final String PREFS_ITEMS = "granted_items";
    /**
     * Maps Unity product ids to their prices, for the same products as RTVQuerier.UNITY2RUULAI.
     */
    private static final Map<String, String> UNITY2PRICE = new HashMap<String, String>();

    static {
        UNITY2PRICE.put("DODGEM_MAP_ISLAND", "6.00");
        UNITY2PRICE.put("DODGEM_MAP_ICELAND", "6.00");
        UNITY2PRICE.put("DODGEM_MAP_SCIFI", "6.00");
        UNITY2PRICE.put("DODGEM_CARS", "12.00");
        UNITY2PRICE.put("DODGEM_ALL", "18.00");
        UNITY2PRICE.put("DODGEM_TEST", "0.01");
    }

    @Override
    public void getList(Context context, String gameId, Callback callback) {
        try {
            // Parse errors from a corrupt stored string land in the catch below rather than
            // reaching the caller.
            callback.done(items(context), null);
        } catch (Exception e) {
            callback.done(null, e);
        }
    }

    @Override
    public Map<String, String> productParams(String productId) {
        // "DODGEM_CARS" gives a one-entry map {RUULAI_PRICE: "12.00"}, which cannot be modified.
        return Collections.singletonMap(RTVConstants.RUULAI_PRICE, UNITY2PRICE.get(productId));
    }

    @Override
    public void purchase(Context context, String productId, Callback callback) {
        try {
            // put appends without looking for the id, so buying the same id twice stores it twice.
            JSONArray items = items(context).put(productId);
            // commit writes before returning, so the callback and any later getList see the new
            // list.
            prefs(context).edit().putString(PREFS_ITEMS, items.toString()).commit();
            callback.done(items, null);
        } catch (Exception e) {
            callback.done(null, e);
        }
    }

    private static JSONArray items(Context context) throws Exception {
        // Before any purchase the key is absent and the default "[]" gives an empty array.
        return new JSONArray(prefs(context).getString(PREFS_ITEMS, "[]"));
    }

    private static SharedPreferences prefs(Context context) {
        return RTVPrefs.getInstance(context).getPreference();
    }
}
