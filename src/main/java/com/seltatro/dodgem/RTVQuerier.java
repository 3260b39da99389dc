/*
 * Answers key lookups for the SDK in three ways. "context" returns the stored context, and keys
 * placed in this instance's map come back as stored. Every other key is looked up in the
 * application's manifest meta-data and returned as text. The map starts empty for each instance,
 * so pay or activity-result data reach the SDK only through the same querier that addPayParams or
 * setActivityResult filled.
 */
package com.seltatro.dodgem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RTVQuerier implements Querier {

    private final Context context;
    /**
     * Holds per-call values: Strings from addPayParams and the storage handler, plus boxed
     * Integers and an Intent from setActivityResult.
     */
    private Map<String, Object> mapping = new HashMap<String, Object>();
    /**
     * Maps Unity product ids to item ids. An unknown id maps to null, and that null is still
     * stored under "com.seltatro.item".
     */
    private static final Map<String, String> UNITY2RUULAI = new HashMap<String, String>();

    static {
        UNITY2RUULAI.put("DODGEM_MAP_ISLAND", "com.seltatro.dodgem.dodgem_map_island");
        UNITY2RUULAI.put("DODGEM_MAP_ICELAND", "com.seltatro.dodgem.dodgem_map_iceland");
        UNITY2RUULAI.put("DODGEM_MAP_SCIFI", "com.seltatro.dodgem.dodgem_map_scifi");
        UNITY2RUULAI.put("DODGEM_CARS", "com.seltatro.dodgem.dodgem_cars");
        UNITY2RUULAI.put("DODGEM_ALL", "com.seltatro.dodgem.dodgem_all");
        UNITY2RUULAI.put("DODGEM_TEST", "com.seltatro.dodgem.dodgem_test");
    }

    public RTVQuerier(Context ctx) {
        context = ctx;
    }

    @Override
    public Object query(String key) {
        if ("context".equals(key)) {
            return context;
        } else {
            // Key presence is checked rather than a null value. A key stored with null, such as an
            // unmapped item, returns null instead of falling back to meta-data.
            if (mapping.containsKey(key)) {
                return mapping.get(key);
            }
            return getMetaDataValue(key);
        }
    }

    /**
     * Returns null when the package info cannot be read, the manifest has no meta-data, or the key
     * is absent. Otherwise it returns the value's toString, so a numeric entry comes back as its
     * decimal text.
     */
    private String getMetaDataValue(String name) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null &&
                    applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(name);
            }
            if ( value == null ) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return value.toString();
    }

    /**
     * Fills the pay keys from Unity's JSON. For example,
     * {"productId":"DODGEM_CARS","productName":"Cars","quantity":1} gives com.seltatro.item =
     * "com.seltatro.dodgem.dodgem_cars" and com.seltatro.amount = "1". A missing field stops the
     * remaining puts but keeps the ones already made.
     */
    public void addPayParams(String paystr, UnityPlayerActivity.StorageHandler storage) {
        // Set before parsing, so it stays even when the JSON is malformed.
        mapping.put("com.seltatro.method", "google");
        try {
            JSONObject json = new JSONObject(paystr);
            String productId = json.getString("productId");
            mapping.put("com.seltatro.item", UNITY2RUULAI.get(productId));
            mapping.put("pay.productid", json.getString("productId"));
            mapping.put("pay.name", json.getString("productName"));
            mapping.put("com.seltatro.amount", String.valueOf(json.getInt("quantity")));
            mapping.put("pay.description", json.getString("productName"));
            // Params from the storage handler are merged last and replace any same-named key
            // above. A null storage ends in the catch with the pay keys already stored.
            Map<String, String> map = storage.productParams(productId);
            if (map!=null) {
                mapping.putAll(map);
            }

        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Stores the activity result under pay.result keys for the SDK's onActivityResult event. The
     * codes are boxed Integers, and the Intent is kept as given, including null.
     */
    public void setActivityResult(int reqcode, int resultcode, Intent data) {
        mapping.put("pay.result.requestcode", reqcode);
        mapping.put("pay.result.resultcode", resultcode);
        mapping.put("pay.result.intent", data);
    }
}
