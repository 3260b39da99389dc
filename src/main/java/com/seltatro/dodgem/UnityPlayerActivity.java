/*
 * Hosts the Unity player full-screen and connects it to the RTV SDK and the UMeng game analytics
 * agent. Lifecycle calls go to RTVApi.getInstance(), UMGameAgent and the UnityPlayer, and input
 * events are injected into the player. Five seconds after creation it logs in through the SDK, and
 * on success check sends the storage list to Unity. pay and analyze take JSON strings, and results
 * return to Unity through sendCallback. A StorageHandler, loaded by class name from meta-data
 * during onCreate, supplies per-product pay params, the item list and item delivery.
 */
package com.seltatro.dodgem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {
    /**
     * Every sendCallback message targets this Unity game object, and the CALLBACK_ constants are
     * method names on it.
     */
    public static final String CALLBACK_GAMEOBJECT_NAME = "TSOM";

    public static final String CALLBACK_LOGIN = "OnLoginSuc";
    public static final String CALLBACK_SWITCH_LOGIN = "OnSwitchLogin";
    public static final String CALLBACK_LOGOUT = "OnLogout";
    public static final String CALLBACK_PAY = "OnPaySuc";
    public static final String CALLBACK_INIT = "OnInitSuc";

    protected UnityPlayer mUnityPlayer;
    private static final String TAG = UnityPlayerActivity.class.getSimpleName();

    /**
     * Stays null when initStorage cannot load the class, and pay and check then send no Unity
     * callback.
     */
    private StorageHandler storageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_GAME_OEM);
        UMGameAgent.init(this);

        getWindow().setFormat(PixelFormat.RGBX_8888);
        mUnityPlayer = new UnityPlayer(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Each time the system UI visibility changes, the same immersive flags are set again.
            // The listener is detached during the reset and re-attached after it.
            mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Re-set the original flags
                        mUnityPlayer.setOnSystemUiVisibilityChangeListener(null);
                        mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                        mUnityPlayer.setOnSystemUiVisibilityChangeListener(this);
                    }
                }
            });
            mUnityPlayer.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        // Its map stays empty, so the SDK's login lookups are answered from "context" or manifest
        // meta-data.
        final Querier querier = new RTVQuerier(this);
        RTVApi.getInstance().getActivity().onCreate(this);
        //自动登录
        Handler handler=new Handler();
        // Login starts on this thread's looper 5000 ms after onCreate. Success runs check from the
        // callback, and failure posts a toast with runOnUiThread.
        handler.postDelayed(new Runnable() {
            public void run() {
                RTVApi.getInstance().login(querier, new Callback() {
                    @Override
                    public <T> void done(T ret, Exception e) {
                        if (e == null) {
                            check();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UnityPlayerActivity.this, "登录失败,请重新尝试", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                });
            }

        }, 5000);

        // Runs synchronously before onCreate returns, so storageHandler is already set, or left
        // null, when the delayed login calls check.
        initStorage();
    }

    private void initStorage() {
        // getMetaData returns an empty string for a missing key. The length test catches that
        // case, and the default class name is used.
        String storagecls = getMetaData("UnityStorage");
        if( (storagecls==null) || (storagecls.length() == 0)) {
            storagecls = "com.seltatro.dodgem.rtvgame.RTVStorage";
        }
        // A missing class, failed instantiation or failed cast shows a toast and leaves
        // storageHandler null.
        try {
            Class clz = Class.forName(storagecls);
            if (clz != null) {
                storageHandler = (StorageHandler) clz.newInstance();
            }
        } catch (Exception ignored) {
            Toast.makeText(UnityPlayerActivity.this, "初始化失败，可能无法存储数据！", Toast.LENGTH_LONG).show();
        }
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        // The SDK and analytics are told first, then the Unity player quits before the framework's
        // own teardown.
        RTVApi.getInstance().getActivity().onDestory(this);
        UMGameAgent.onKillProcess(this);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        RTVApi.getInstance().getActivity().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        RTVApi.getInstance().getActivity().onStop(this);
    }

    // Pause Unity
    @Override
    protected void onPause() {
        super.onPause();
        UMGameAgent.onPause(this);
        RTVApi.getInstance().getActivity().onPause(this);
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume() {
        super.onResume();
        UMGameAgent.onResume(this);
        RTVApi.getInstance().getActivity().onResume(this);
        mUnityPlayer.resume();
    }

    // Notify Unity of the configuration change.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // ACTION_MULTIPLE events go to Unity directly. Other key events take the normal path,
        // which reaches onKeyDown and onKeyUp below and is injected there.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)    { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)         { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Starts a purchase from Unity's JSON. For example, productId DODGEM_CARS sets the item to
     * com.seltatro.dodgem.dodgem_cars on a fresh querier that the SDK reads. When the SDK reports
     * state done, analytics are recorded, the storage handler delivers the item, and OnPaySuc is
     * sent with {"productId":"DODGEM_CARS"}.
     */
    public void pay(String data) {
        final RTVQuerier querier =    new RTVQuerier(this);
        querier.addPayParams(data, storageHandler);
        RTVApi.getInstance().purchase(querier, new Callback() {
            @Override
            public <T> void done(T ret, Exception e) {
                // A non-null result is cast to a JSONObject. Otherwise the failure toast shows the
                // exception's message.
                if (ret != null && ret != "") {
                    final JSONObject result = (JSONObject)ret;
                    try {
                        String state = result.getString("state");
                        // Any other state ends here with no toast and no Unity callback.
                        if (state.equals("done")) {
                            final JSONObject json = new JSONObject();
                            String item = result.getString("item");
                            // Unity's product id is the last dot segment of the item, upper-cased.
                            // For example, "com.seltatro.dodgem.dodgem_cars" becomes "DODGEM_CARS",
                            // the reverse of UNITY2RUULAI.
                            json.put("productId", item.split("\\.")[item.split("\\.").length - 1].toUpperCase());
                            // amount arrives as text, and a non-numeric value throws and ends in
                            // the status-failure toast below.
                            int amount = Integer.parseInt(result.getString("amount"));
                            // Reads back the productName that addPayParams stored on this same
                            // querier.
                            String name = querier.query("pay.name").toString();
                            try {
                                // Errors in this analytics event are swallowed so they cannot stop
                                // item delivery.
                                String method = (String) querier.query("com.seltatro.method");
                                List<String> events = new ArrayList<String>();
                                events.add("purchase");
                                events.add(method);
                                UMGameAgent.onEvent(UnityPlayerActivity.this, events, 1, item);
                            } catch (Exception e2){}
                            // The pay analytics call is made only when the result carries a price,
                            // and the same parsed price is passed as both the first and the fourth
                            // argument.
                            if (result.has("price")) {
                                double price = Double.parseDouble(result.getString("price"));
                                UMGameAgent.pay(price,
                                        name,
                                        amount,
                                        price,
                                        1);
                            }
//                          发放道具
                            if (storageHandler!=null) {
                                // The full item id, not the Unity product id, goes to the storage
                                // handler. OnPaySuc is sent once the handler calls back, whatever
                                // exception it passes.
                                storageHandler.purchase(UnityPlayerActivity.this, item, new Callback() {
                                    @Override
                                    public <T> void done(T ret, Exception e) {
                                        sendCallback(CALLBACK_PAY, json.toString());
                                    }
                                });
                            }
                        }
                    } catch (Exception e1) {
                        // Reached by any JSON or number-parsing error while reading the result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UnityPlayerActivity.this, "支付状态获取失败,请联系客服", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UnityPlayerActivity.this, "支付失败: "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called from the login callback. It asks the storage handler for the game's list and forwards
     * it to Unity.
     */
    public void check() {
        final Querier querier = new RTVQuerier(this);
        try {
            // The game id is read from the "com.seltatro.gameid" key, and the storage list's string
            // form is sent to Unity as the login result. Without a storage handler, as in pay, no
            // callback is sent.
            String gameId = querier.query("com.seltatro.gameid");
            if (storageHandler != null) {
                storageHandler.getList(this, gameId, new Callback() {
                            @Override
                            public <T> void done(T ret, Exception e) {
                                sendCallback(CALLBACK_LOGIN, ret.toString());
                            }
                        });
            }
        } catch (Querier.NoKeyException e) {
            // RTVQuerier returns null for a missing meta-data key instead of throwing, so with it
            // a missing game id reaches getList as null rather than landing here.
            throw new RuntimeException(e);
        }
    }

    // 从元数据中取，如果在实现的类中与该方法名称相同，那么会覆盖
    public String getMetaData( String name )
    {
        return getMetaDataValue(name);
    }

    public boolean isSupportExit() {
        return false;
    }

    public boolean isSupportLogout() {
        return false;
    }

    /**
     * Routes an analytics record by its type. For example,
     * {"type":"startLevel","params":"{\"level\":\"3\"}"} calls UMGameAgent.startLevel("3"), since
     * params is read with getString and parsed as its own JSON. An unknown type matches no case
     * and does nothing, and any parse or missing-field error is printed and dropped.
     */
    public void analyze(String analyzeInfo) {
        try {
            JSONObject json = new JSONObject(analyzeInfo);
            String analyzeType = json.getString("type");
            JSONObject params = new JSONObject(json.getString("params"));
            String eventId = null, label = null, level = null;
            switch (analyzeType) {
                case ("onPageStart"):
                    UMGameAgent.onPageStart(params.getString("pageName"));
                    break;
                case ("onPageEnd"):
                    UMGameAgent.onPageEnd(params.getString("pageName"));
                    break;
                case ("onEvent"):
                    eventId = params.getString("eventId");
                    label = params.getString("label");
                    UMGameAgent.onEvent(eventId, label);
                    break;
                case ("startLevel"):
                    level = params.getString("level");
                    UMGameAgent.startLevel(level);
                    break;
                case ("finishLevel"):
                    level = params.getString("level");
                    UMGameAgent.finishLevel(level);
                    break;
                case ("failLevel"):
                    level = params.getString("level");
                    UMGameAgent.failLevel(level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCallback(String callbackName, String jsonParams) {
        // A null payload is sent as an empty string.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, callbackName, jsonParams == null ? "" : jsonParams);
    }

    /**
     * Unlike RTVQuerier's version, an absent key or missing meta-data yields an empty string, and
     * unreadable package info throws instead of returning null.
     */
    private String getMetaDataValue(String name) {
        Object value = null;
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null &&
                    applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(
                    "Could not read the name in the manifest file.", e);
        }
        if (value == null) {
            value = "";
        }
        return value.toString();
    }

    private String getCountry() {
        Locale locale = getResources().getConfiguration().locale;
        String country = locale.getCountry();
        return country;
    }

    /**
     * Hands the result to the SDK as an onActivityResult event through a fresh querier holding the
     * codes and Intent. An error reported to the callback is rethrown unchecked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final RTVQuerier querier = new RTVQuerier(this);
        querier.setActivityResult(requestCode, resultCode, data);
        RTVApi.getInstance().event("onActivityResult", querier, new Callback() {
            @Override
            public <T> void done(T ret, Exception e) {
                if (e != null) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * productParams gets the Unity product id, such as DODGEM_CARS. purchase gets the full item id
     * from the SDK result, such as com.seltatro.dodgem.dodgem_cars, despite its parameter name.
     * getList receives the game id read in check.
     */
    public interface StorageHandler {
        void getList(Context context, String gameId, Callback callback);
        // 获得商品给UNITY所需的各项参数
        Map<String, String> productParams(String productId);
        // 支付成功后发放道具
        void purchase(Context context, String productId, Callback callback);
    }
}
