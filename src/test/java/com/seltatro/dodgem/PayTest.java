package com.seltatro.dodgem;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltatro.rtvsdk.rtvgame.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PayTest extends AppCase {

    @Test
    public void dangbeiPaidGrantsItemAndUnpaidFails() throws Exception {
        UnityPlayerActivity activity = loggedIn();
        Intent screen = payPaidOnScreen(activity);
        server.pay(screen.getStringExtra("order"));
        handBack(activity, screen);
        await(() -> unity("OnPaySuc").size() == 1);
        assertEquals("{\"productId\":\"DODGEM_CARS\"}", unity("OnPaySuc").get(0));
        assertTrue(logs("UMGameAgent").containsAll(asList(
                "onEvent [purchase, google] 1 com.seltatro.dodgem.dodgem_cars", "pay 12.0 Cars 1 12.0 1")));
        activity.check();
        assertEquals("[\"com.seltatro.dodgem.dodgem_cars\"]", unity("OnLoginSuc").get(1));

        activity.pay(CARS);
        handBack(activity, started(activity));
        assertEquals("支付失败: purchase failed - failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, unity("OnPaySuc").size());
    }

    @Test
    public void verificationPollsUntilPaidOrTimeout() throws Exception {
        UnityPlayerActivity activity = loggedIn();
        Intent screen = payPaidOnScreen(activity);
        handBack(activity, screen);
        await(() -> ShadowDialog.getShownDialogs().size() == 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("正在验证支付结果", shadowOf(dialog).getTitle());
        server.pay(screen.getStringExtra("order"));
        await(Duration.ofSeconds(10), () -> ShadowToast.showedToast("支付成功"));
        assertEquals(asList("{\"productId\":\"DODGEM_CARS\"}"), unity("OnPaySuc"));
        assertFalse(dialog.isShowing());

        handBack(activity, payPaidOnScreen(activity));
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        long shown = SystemClock.uptimeMillis();
        await(Duration.ofSeconds(10), () -> ShadowToast.showedToast("暂时无法验证支付结果"));
        assertTrue(SystemClock.uptimeMillis() - shown >= 200000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, unity("OnPaySuc").size());
    }

    @Test
    public void wechatQrCodePaysOnceOrderIsPaid() throws Exception {
        metaData().remove("RTVModule");
        newApplication();
        UnityPlayerActivity activity = loggedIn();
        activity.pay(CARS);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        await(() -> windows.getViews().size() > before);
        View overlay = windows.getViews().get(before);
        Bitmap code = ((BitmapDrawable) ((ImageView) overlay.findViewById(R.id.scancode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertTrue(url.startsWith("weixin://wxpay/bizpayurl?pr="));
        server.pay(url.substring(url.indexOf("pr=") + 3));
        await(Duration.ofSeconds(5), () -> unity("OnPaySuc").size() == 1);
        assertFalse(windows.getViews().contains(overlay));
    }

    private static UnityPlayerActivity loggedIn() throws InterruptedException {
        UnityPlayerActivity activity = startAndLogin();
        await(() -> unity("OnLoginSuc").size() == 1);
        return activity;
    }

    /** Pays for the cars, with the next pay screen answering paid whatever the server says. */
    private static Intent payPaidOnScreen(UnityPlayerActivity activity) throws InterruptedException {
        DangBeiPayActivity.answerNext(1);
        activity.pay(CARS);
        return started(activity);
    }

    /** The pay screen the activity started for a result, once the server has made the order. */
    private static Intent started(UnityPlayerActivity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }
}
