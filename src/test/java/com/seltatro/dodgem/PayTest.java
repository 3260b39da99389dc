/*
 * Drives purchases through UnityPlayerActivity against the test server. The tests cover a paid and
 * an unpaid answer from the pay screen, and an order refused before login. They also cover
 * verification polling behind a dialog until payment or timeout, and the QR-code overlay used when
 * the manifest names no module. payCars starts a purchase and returns the pay screen's intent.
 * handBackPaid answers that intent as paid, so each test decides on the server whether the order
 * really was paid.
 */
package com.seltatro.dodgem;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltatro.rtvsdk.rtvgame.R;
import com.seltatro.rtvsdk.rtvgame.RTVModuleImpl;
import com.seltatro.rtvsdk.util.Callback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PayTest extends AppCase {

    @Test
    public void dangbeiPaidGrantsItemAndUnpaidFails() throws Exception {
        UnityPlayerActivity activity = loggedIn();
        Intent screen = payCars(activity);
        // Marking the order done before the answer lets the first verification find it paid.
        server.pay(screen.getStringExtra("order"));
        handBackPaid(activity, screen);
        await(() -> unity("OnPaySuc").size() == 1);
        // Unity receives the Unity product id, whereas the stored list holds the store id.
        assertEquals("{\"productId\":\"DODGEM_CARS\"}", unity("OnPaySuc").get(0));
        assertTrue(logs("UMGameAgent").containsAll(asList(
                "onEvent [purchase, google] 1 com.seltatro.dodgem.dodgem_cars", "pay 12.0 Cars 1 12.0 1")));
        // check sends the stored list again as a second OnLoginSuc, now holding the bought item.
        activity.check();
        assertEquals("[\"com.seltatro.dodgem.dodgem_cars\"]", unity("OnLoginSuc").get(1));

        // handBack runs the real pay screen, which answers unpaid, so verification fails with a
        // toast.
        handBack(activity, payCars(activity));
        assertEquals("支付失败: purchase failed - failed", ShadowToast.getTextOfLatestToast());
        // The failed purchase added no second OnPaySuc.
        assertEquals(1, unity("OnPaySuc").size());
    }

    @Test
    public void purchaseRefusedByServerShowsFailure() throws Exception {
        // before the 5 s login there is no session, so the server refuses the order
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().pay(CARS);
        // Only the refusal toast appears, since the order never reached a pay screen.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付失败: "));
        assertTrue(unity("OnPaySuc").isEmpty());
    }

    @Test
    public void verificationPollsUntilPaidOrTimeout() throws Exception {
        UnityPlayerActivity activity = loggedIn();
        Intent screen = payCars(activity);
        // the first check can't reach the server; polling goes on behind the dialog all the same
        System.setProperty("rtvgame.api", "http://127.0.0.1:1/");
        handBackPaid(activity, screen);
        await(() -> ShadowDialog.getShownDialogs().size() == 1);
        System.setProperty("rtvgame.api", server.url());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("正在验证支付结果", shadowOf(dialog).getTitle());
        server.pay(screen.getStringExtra("order"));
        // Advancing the main looper 10 s per step lets the polling retries come due.
        await(Duration.ofSeconds(10), () -> ShadowToast.showedToast("支付成功"));
        assertEquals(asList("{\"productId\":\"DODGEM_CARS\"}"), unity("OnPaySuc"));
        assertFalse(dialog.isShowing());

        handBackPaid(activity, payCars(activity));
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        long shown = SystemClock.uptimeMillis();
        await(Duration.ofSeconds(10), () -> ShadowToast.showedToast("暂时无法验证支付结果"));
        // Main-looper time since the dialog appeared shows the timeout came at least 200 000 ms
        // later.
        assertTrue(SystemClock.uptimeMillis() - shown >= 200000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The timeout toast is followed by a failure toast for the purchase itself.
        await(() -> "支付失败: payment check timeout".equals(ShadowToast.getTextOfLatestToast()));
        // each verification answered once: no toast came between 支付成功 and the timeout's two
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(1, unity("OnPaySuc").size());
    }

    @Test
    public void wechatQrCodePaysOnceOrderIsPaid() throws Exception {
        // Without a module name, the app falls back to the server-backed module and its QR code.
        metaData().remove("RTVModule");
        // with no module named, the server-backed module prepares without a delegate
        List<Object> prepared = new ArrayList<Object>();
        new RTVModuleImpl().prepare(new RTVQuerier(context), new Callback() {
            public <T> void done(T ret, Exception e) {
                prepared.add(ret);
            }
        });
        assertEquals(asList(true), prepared);
        // Rebuilt so the application reads the changed metadata.
        newApplication();
        UnityPlayerActivity activity = loggedIn();
        activity.pay(CARS);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // Views added after this count belong to the payment, so the overlay is the first of them.
        int before = windows.getViews().size();
        await(() -> windows.getViews().size() > before);
        View overlay = windows.getViews().get(before);
        Bitmap code = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.scancode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, with no scene around it.
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(url.startsWith("weixin://wxpay/bizpayurl?pr="));
        // The text after "pr=" is the order id the server knows.
        server.pay(url.substring(url.indexOf("pr=") + 3));
        await(Duration.ofSeconds(5), () -> unity("OnPaySuc").size() == 1);
        // Once paid, the overlay is removed.
        assertFalse(windows.getViews().contains(overlay));

        // unpaid when the activity finishes: polling ends and the overlay goes
        activity.pay(CARS);
        await(() -> windows.getViews().size() > before);
        // Finishing the activity while the order is unpaid stops polling and removes the overlay.
        activity.finish();
        await(Duration.ofSeconds(5), () -> windows.getViews().size() == before);
        assertEquals("支付失败: payment check cancelled", ShadowToast.getTextOfLatestToast());
    }

    private static UnityPlayerActivity loggedIn() throws InterruptedException {
        UnityPlayerActivity activity = startAndLogin();
        await(() -> unity("OnLoginSuc").size() == 1);
        return activity;
    }

    /** Pays for the cars: the pay screen the activity started for a result, once the server made the order. */
    private static Intent payCars(UnityPlayerActivity activity) throws InterruptedException {
        activity.pay(CARS);
        // peek leaves the entry in place while waiting; the get below removes it, so the next
        // payCars waits for a new screen.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Plays a pay screen that answers paid for the order it was started with. */
    private static void handBackPaid(UnityPlayerActivity activity, Intent screen) {
        // back = 1 is the paid code in RTVApiTest, and Out_trade_no names the order to verify.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
                new Intent().putExtra("back", 1).putExtra("Out_trade_no", screen.getStringExtra("order")));
    }
}
