/*
 * Checks login end to end. The list stored by RTVStorage reaches Unity's OnLoginSuc. The user uuid
 * survives a rebuilt application. Failed logins toast instead of reaching Unity. RTVGameApi turns
 * each server reply into either a result or an error.
 */
package com.seltatro.dodgem;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.seltatro.dodgem.rtvgame.RTVStorage;
import com.seltatro.rtvsdk.rtvgame.RTVGameApi;
import com.seltatro.rtvsdk.rtvgame.RTVPrefs;
import com.seltatro.rtvsdk.util.Callback;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppCase {
    private static final String FAILED = "登录失败,请重新尝试";

    @Test
    public void loginSendsStoredListAndKeepsUuid() throws Exception {
        new RTVStorage().purchase(context, "com.seltatro.dodgem.dodgem_cars", Callback.NONE);
        startAndLogin();
        // Login completes off the main thread, so the test polls rather than asserting at once.
        await(() -> unity("OnLoginSuc").size() == 1);
        // The message is the stored array text as purchase wrote it, under the store-side id.
        assertEquals("[\"com.seltatro.dodgem.dodgem_cars\"]", unity("OnLoginSuc").get(0));
        SharedPreferences prefs = RTVPrefs.getInstance(context).getPreference();
        String uuid = prefs.getString("user_uuid", null);
        assertNotNull(uuid);

        // A new process reads the stored uuid and sends it; the server would issue another otherwise.
        newApplication();
        startAndLogin();
        await(() -> unity("OnLoginSuc").size() == 2);
        assertEquals(uuid, prefs.getString("user_uuid", null));
        // Neither login showed any toast, so no failure was reported.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedLoginShowsToast() throws Exception {
        // The same address the pay tests use for a server that can't be reached.
        System.setProperty("rtvgame.api", "http://127.0.0.1:1/");
        startAndLogin();
        await(() -> ShadowToast.showedToast(FAILED));

        System.setProperty("rtvgame.api", server.url());
        // A uuid the server never issued; the test expects this login to fail too.
        RTVPrefs.getInstance(context).getPreference().edit().putString("user_uuid", "someone-else").commit();
        newApplication();
        startAndLogin();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        // Neither failure sent anything to Unity.
        assertTrue(unity("OnLoginSuc").isEmpty());
    }

    @Test
    public void gameApiReplyRules() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final Map<String, String> replies = Map.of("/error", "{\"error\":\"denied\"}",
                "/fail", "{\"result\":\"fail\"}", "/plain", "{\"plain\":1}");
        http.createContext("/", exchange -> {
            byte[] reply = replies.get(exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        System.setProperty("rtvgame.api", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        // Capacity 3 matches the three requests made below.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(3);
        Callback callback = new Callback() {
            public <T> void done(T result, Exception e) {
                // A failure is kept as its message, so the asserts compare text.
                answers.add(e == null ? result : e.getMessage());
            }
        };
        RTVGameApi api = new RTVGameApi(context);
        for (String request : asList("error", "fail", "plain")) {
            api.game("dodgem", request, null, callback);
        }
        // Answers are polled in request order: an "error" field becomes an exception whose message
        // ends with "error: denied".
        assertTrue(answers.poll(5, TimeUnit.SECONDS).toString().endsWith("error: denied"));
        // A "result" of "fail" becomes an exception with this message.
        assertEquals("server result fail: fail", answers.poll(5, TimeUnit.SECONDS));
        // Any other object passes through as the result itself.
        assertEquals(1, ((JSONObject) answers.poll(5, TimeUnit.SECONDS)).getInt("plain"));
        http.stop(0);
    }
}
