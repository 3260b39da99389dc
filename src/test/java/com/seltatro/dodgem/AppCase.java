package com.seltatro.dodgem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import gameserver.GameServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs each test beside a fresh game-server stand-in that the address setting points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String CARS = "{\"productId\":\"DODGEM_CARS\",\"productName\":\"Cars\",\"quantity\":1}";
    protected final Context context = RuntimeEnvironment.getApplication();
    protected PayingServer server;

    @Before
    public void startServer() throws Exception {
        server = new PayingServer();
        System.setProperty("rtvgame.api", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The game-server stand-in, with the paying that only tests do. */
    static class PayingServer extends GameServer {
        PayingServer() throws IOException {
        }

        synchronized void pay(String orderId) throws JSONException {
            orders.get(orderId).put("state", "done");
        }
    }

    /** Starts the activity and runs the main looper past the 5 s login. */
    static UnityPlayerActivity startAndLogin() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        return activity;
    }

    /** Plays Android's part: runs the screen started for a result and hands its result back. */
    static void handBack(Activity activity, Intent intent) throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).create().get();
        shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Builds a new application, as Android would, around the manifest as it is now. */
    RTVApplication newApplication() {
        RTVApplication application = new RTVApplication();
        application.attachBaseContext(context);
        application.onCreate();
        return application;
    }

    Bundle metaData() {
        return shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    }

    /** Lets background calls run while the main looper advances by step, until the condition holds. */
    static void await(Duration step, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean() && System.nanoTime() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(step);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        await(Duration.ZERO, condition);
    }

    /** The messages Unity's object TSOM received for one callback. */
    static List<String> unity(String callback) {
        List<String> messages = new ArrayList<String>();
        for (String line : logs("Unity")) {
            if (line.startsWith("TSOM." + callback + " ")) {
                messages.add(line.substring(callback.length() + 6));
            }
        }
        return messages;
    }

    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }
}
