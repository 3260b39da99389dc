/*
 * Checks the app's wiring around Unity. The manifest brings up RTVApplication, RTVApi and a
 * UnityPlayer content view. Lifecycle steps reach the analytics and player logs in order. analyze
 * turns JSON into analytics calls. Metadata lookups, check, and key, touch, focus and
 * configuration events reach the player. Application events reach a module named in the manifest
 * metadata, which Recorder captures.
 */
package com.seltatro.dodgem;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.seltatro.rtvsdk.RTVApi;
import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UnityPlayerActivityTest extends AppCase {

    @Test
    public void startsFromManifestAndPassesLifecycleOn() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The application instance is the one the manifest declares.
        assertTrue(context instanceof RTVApplication);
        assertNotNull(RTVApi.getInstance());
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        controller.pause().stop().destroy();
        // Pause, stop and destroy end with the analytics kill call and the player's quit.
        assertEquals(asList("setScenarioType E_UM_GAME_OEM"), logs("MobclickAgent"));
        assertEquals(asList("init", "onResume", "onPause", "onKillProcess"), logs("UMGameAgent"));
        assertEquals(asList("resume", "pause", "quit"), logs("Unity"));
    }

    @Test
    public void analyzeReachesUMGameAgent() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        int before = logs("UMGameAgent").size();
        // params may arrive as a JSON string or as an object; both give the same call.
        activity.analyze("{\"type\":\"onPageStart\",\"params\":\"{\\\"pageName\\\":\\\"garage\\\"}\"}");
        activity.analyze("{\"type\":\"onPageEnd\",\"params\":{\"pageName\":\"garage\"}}");
        activity.analyze("{\"type\":\"onEvent\",\"params\":{\"eventId\":\"crash\",\"label\":\"wall\"}}");
        activity.analyze("{\"type\":\"startLevel\",\"params\":{\"level\":\"1\"}}");
        activity.analyze("{\"type\":\"finishLevel\",\"params\":{\"level\":\"1\"}}");
        activity.analyze("{\"type\":\"failLevel\",\"params\":{\"level\":\"2\"}}");
        // A known type without params, and an unknown type, produce no call.
        activity.analyze("{\"type\":\"startLevel\"}");
        activity.analyze("{\"type\":\"unknown\",\"params\":{\"level\":\"3\"}}");
        List<String> calls = logs("UMGameAgent");
        assertEquals(asList("onPageStart garage", "onPageEnd garage", "onEvent crash wall", "startLevel 1",
                "finishLevel 1", "failLevel 2"), calls.subList(before, calls.size()));
    }

    @Test
    public void answersUnityAndPassesInputToPlayer() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertEquals("dodgem", activity.getMetaData("com.seltatro.gameid"));
        // A missing key answers "" rather than null.
        assertEquals("", activity.getMetaData("missing"));
        assertFalse(activity.isSupportExit());
        assertFalse(activity.isSupportLogout());
        activity.check();
        // With nothing stored, check sends an empty array.
        assertEquals(asList("[]"), unity("OnLoginSuc"));

        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The constructor taking characters makes an ACTION_MULTIPLE event.
        activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.onWindowFocusChanged(true);
        activity.onConfigurationChanged(new Configuration());
        List<String> player = logs("Unity");
        // Entries 0 and 1 are the resume and the OnLoginSuc message sent by check.
        assertTrue(player.get(2).startsWith("injectEvent KeyEvent { action=ACTION_DOWN, keyCode=29"));
        assertTrue(player.get(3).startsWith("injectEvent KeyEvent { action=ACTION_MULTIPLE"));
        assertTrue(player.get(4).startsWith("injectEvent MotionEvent { action=ACTION_DOWN"));
        assertEquals("windowFocusChanged true", player.get(5));
        assertTrue(player.get(6).startsWith("configurationChanged"));

        // a storage class that fails to load leaves check nothing to send
        metaData().putString("UnityStorage", "com.seltatro.dodgem.rtvgame.Missing");
        // This check sends nothing, so the list below keeps its single entry.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().check();
        assertEquals(asList("[]"), unity("OnLoginSuc"));
    }

    @Test
    public void applicationEventsReachModule() {
        metaData().putString("RTVModule", Recorder.class.getName());
        // The list is static and shared between tests, so it is emptied before use.
        Recorder.events.clear();
        RTVApplication application = newApplication();
        application.onConfigurationChanged(new Configuration());
        application.onLowMemory();
        // onApplicationCreated comes from onCreate inside newApplication.
        assertEquals(asList("onApplicationCreated", "onApplicationConfigurationChanged", "onApplicationLowMemory"),
                Recorder.events);
    }

    /** A payment delegate that records the events it is given. */
    public static class Recorder implements RTVModule {
        /**
         * Static because the module is created from its class name, so the test holds no instance.
         */
        static final List<String> events = new ArrayList<String>();

        public void prepare(Querier querier, Callback callback) {
            // Reports ready at once, so the module can be used right after preparation.
            callback.done(true, null);
        }

        public void login(Querier querier, Callback callback) {
        }

        public void purchase(Querier querier, Callback callback) {
        }

        public void logout(Querier querier, Callback callback) {
        }

        /**
         * Only the event name is recorded; the querier is ignored.
         */
        public void event(String name, Querier querier, Callback callback) {
            events.add(name);
        }

        public boolean isLogined() {
            return true;
        }

        public boolean canPurchase() {
            return true;
        }
    }
}
