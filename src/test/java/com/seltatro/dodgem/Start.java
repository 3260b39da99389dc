package com.seltatro.dodgem;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;

import gameserver.GameServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start, not a test: runs the app under Robolectric beside the game-server stand-in, passes the
 * 5 s login, then calls the activity as Unity's scripts do, a line "METHOD [ARGUMENT]" of the file
 * named by -Dcalls at a time. The log (what Unity receives, the analytics calls) goes to standard
 * output, with each toast, overlay and dialog shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private UnityPlayerActivity activity;
    private int toasts, overlays, dialogs;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        GameServer server = GameServer.start();
        System.setProperty("rtvgame.api", server.url());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        overlays = windows().getViews().size();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            Object ret = call.length == 1 ? UnityPlayerActivity.class.getMethod(call[0]).invoke(activity)
                    : UnityPlayerActivity.class.getMethod(call[0], String.class).invoke(activity, call[1]);
            if (ret != null) {
                System.out.println("= " + (ret instanceof String ? "\"" + ret + "\"" : ret));
            }
            settle();
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Runs the main looper until the app has been quiet for half a second, playing Android's part
     * for each activity started for a result, and prints what was shown.
     */
    private void settle() throws Exception {
        for (int quiet = 0, seen = -1; quiet < 5; ) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                AppCase.handBack(activity, started.intent);
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (; overlays < windows().getViews().size(); overlays++) {
                System.out.println("overlay: " + windows().getViews().get(overlays));
            }
            for (; dialogs < ShadowDialog.getShownDialogs().size(); dialogs++) {
                Dialog dialog = ShadowDialog.getShownDialogs().get(dialogs);
                System.out.println("dialog: " + shadowOf(dialog).getTitle());
            }
            int now = ShadowLog.getLogs().size() + toasts + overlays + dialogs;
            quiet = started == null && now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    private ShadowWindowManagerImpl windows() {
        return Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
    }
}
