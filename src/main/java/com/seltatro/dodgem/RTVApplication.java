/*
 * Builds the SDK bridge when the application starts and forwards application-level events to it.
 * onCreate calls initModule, which loads a module class by name, wraps it in RTVApi and runs the
 * SDK's application onCreate only after the module's prepare reports back. If that path fails,
 * RTVApi is built from the context and querier instead. The other overrides forward to rtvApi only
 * once it has been created.
 */
package com.seltatro.dodgem;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

public class RTVApplication extends Application {
    private final String TAG = RTVApplication.class.getSimpleName();
    private RTVModule rtvModule;
    private RTVApi rtvApi;

    @Override
    public void onCreate() {
        super.onCreate();
        initModule();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rtvApi != null) {
            rtvApi.getApplication().onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (rtvApi != null) {
            rtvApi.getApplication().onLowMemory(this);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (rtvApi != null) {
            rtvApi.getApplication().attachBaseContext(this, base);
        }
    }

    private void initModule() {
        Querier querier = new RTVQuerier(this);
        try {
            Class<?> clazz = Class.forName("com.seltatro.rtvsdk.rtvgame.RTVModuleImpl");
            if (clazz != null) {
                rtvModule = (RTVModule) clazz.newInstance();
                rtvApi = new RTVApi(rtvModule);
                rtvModule.prepare(querier, new Callback() {
                    @Override
                    public <T> void done(T ret, Exception e) {
                        // Runs when prepare finishes, whether or not an exception is passed in.
                        rtvApi.getApplication().onCreate(RTVApplication.this);
                    }
                });
            } else {
                rtvApi = new RTVApi(this, querier);
            }
        } catch (Exception ignored) {
        }
        // Any failure above is swallowed, and this fallback runs only if rtvApi was never
        // assigned. An exception thrown by prepare therefore keeps the module-backed instance.
        if (rtvApi == null) {
            try {
                rtvApi = new RTVApi(this, querier);
            } catch (Exception e) {
                Log.e(TAG, "module create exception", e);
            }
        }
    }
}
