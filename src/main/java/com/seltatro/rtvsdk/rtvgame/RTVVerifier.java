/*
 * Confirms a purchase with the server: it requests the order named by the querier's order id
 * through RTVGameApi and accepts it only if the returned order's method, item, amount and price
 * equal the querier's values and its state is "done". verify makes one check and, on failure,
 * switches to the UI thread to create the shared handler, then either polls behind a progress
 * dialog within a 180000 ms budget or re-runs verify every 5000 ms. The handler must exist before
 * _handleVerifying posts to it, which verify guarantees by creating it before showing the dialog.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RTVVerifier {
    private final String TAG = RTVVerifier.class.getSimpleName();
    private final RTVGameApi gameApi;
    private final boolean showProgress;
    /**
     * Replaced each time a check fails. It is created on the UI thread, so the runnables posted to
     * it run there.
     */
    private Handler handler = null;

    public RTVVerifier(final RTVGameApi gameApi, final boolean showProgress) {
        this.gameApi = gameApi;
        this.showProgress = showProgress;
    }

    /**
     * Checks once. On failure it either polls behind a dialog or retries verify every 5000 ms
     * until _orderVerify returns true, or reports an error once the activity is finishing.
     */
    public void verify(final Querier querier, final Callback callback) {
        // The server response reaches the callback as ret. The error argument is ignored, and a
        // null ret simply counts as not verified.
        _orderOnce(querier, new Callback() {
            @Override
            public <T> void done(T ret, Exception e) {
                if (!_orderVerify((JSONObject) ret, querier, callback)) {
                    try {
                        final Activity context = querier.query("context");
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // new Handler() binds to the looper of the current thread, which
                                // is why it is created inside runOnUiThread.
                                handler = new Handler();
                                if (showProgress) {
                                    _orderVerifyingDialog(querier, callback);
                                } else {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checking isFinishing here is what ends this retry
                                            // loop once the activity is closing.
                                            if (context.isFinishing())
                                                callback.done(null, new RuntimeException("payment check cancelled"));
                                            else
                                                verify(querier, callback);
                                        }
                                    }, 5000);
                                }
                            }
                        });
                    } catch (Querier.NoKeyException ne) {
                        // Reached when the querier has no "context" entry.
                        callback.done(null, ne);
                    }
                }
            }
        });
    }

    /**
     * Sends a single order lookup with the gameid key as the game and the orderid key's string
     * form as the "order" parameter. A missing key goes straight to the callback with a null
     * result.
     */
    private void _orderOnce(final Querier querier, final Callback callback) {
        try {
            String gameId = querier.query("com.seltatro.gameid");
            Map<String, String> params = new HashMap<String, String>();
            params.put("order", querier.query("com.seltatro.orderid").toString());
            gameApi.game(gameId, "game/order", params, callback);
        } catch (Querier.NoKeyException ne) {
            callback.done(null, ne);
        }
    }

    private void _orderVerifyingDialog(final Querier querier, final Callback callback) {
        try {
            final Activity context = querier.query("context");
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("正在验证支付结果");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelling only shows a message.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(context, "暂时无法验证支付结果, 若支付成功, 稍后重新进入即可", Toast.LENGTH_LONG).show();
                }
            });
            // Polling starts only once the dialog is actually visible, with a 180000 ms budget.
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    _handleVerifying(180000, querier, callback, context, progressDialog);
                }
            });
            progressDialog.show();
        } catch (Querier.NoKeyException ne) {
            callback.done(null, ne);
        }
    }

    /**
     * Each round waits, checks once, and recurses with the budget reduced by that wait. From
     * 180000 the waits are 20000 at 180000, 160000, 140000 and 120000, then 40000 at 100000, 60000
     * and 20000. That makes seven checks over 200000 ms, after which -20000 triggers the timeout.
     */
    private void _handleVerifying(final int lefttime, final Querier querier, final Callback callback, final Activity context, final ProgressDialog progressDialog) {
        if (lefttime <= 0) {
            dismissDialog(context, progressDialog, "暂时无法验证支付结果");
            callback.done(null, new RuntimeException("payment check timeout"));
        } else {
            int next = 20000;
            // poll less often during the last two minutes
            if (lefttime < 120000) {
                next = 40000;
            }
            final int nexttime = next;
            // The delay comes before the check, so the first dialog poll happens 20000 ms after
            // the dialog appears.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _orderOnce(querier, new Callback() {
                        @Override
                        public <T> void done(T ret, Exception e) {
                            // On success _orderVerify has already passed the order to the
                            // callback, so only the dialog is closed here.
                            if (_orderVerify((JSONObject) ret, querier, callback)) {
                                dismissDialog(context, progressDialog, "支付成功");
                            } else
                                _handleVerifying(lefttime - nexttime, querier, callback, context, progressDialog);
                        }
                    });
                }
            }, next);
        }
    }

    /**
     * Dismissal and the toast are posted to the UI thread so this can be called from whatever
     * thread the request callback uses.
     */
    private void dismissDialog(final Activity ctx, final ProgressDialog dialog, final String msg) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns true only when result is "done", the order matches the purchase and its state is
     * "done"; the callback then receives the order here. A failed request (a null ret) returns
     * false, so polling goes on. An exception, such as a missing key, is reported to the callback
     * and returns false.
     */
    private boolean _orderVerify(final JSONObject ret, final Querier querier, final Callback callback) {
        if (ret == null)
            return false;
        // optString yields an empty string for a missing key, so an absent result simply fails the
        // "done" test.
        String result = ret.optString("result");
        boolean verified = false;
        if ("done".equals(result)) {
            try {
                JSONObject order = _verifyOrderResult(querier, ret.optJSONObject("order"));
                if (order != null) {
                    String state = order.optString("state");
                    if ("done".equals(state)) {
                        callback.done(order, null);
                        verified = true;
                    }
                }
            } catch (Exception ve) {
                callback.done(null, ve);
            }
        }
        return verified;
    }

    /**
     * Returns the order unchanged when all four fields match, otherwise null. A missing querier
     * key throws, which _orderVerify reports.
     */
    private JSONObject _verifyOrderResult(Querier querier, JSONObject order) throws Exception {
        String method = querier.query("com.seltatro.method").toString();
        String item = querier.query("com.seltatro.item").toString();
        String amount = querier.query("com.seltatro.amount").toString();
        String price = querier.query("com.seltatro.price").toString();

        String rmethod = order.optString("method");
        String ritem = order.optString("item");
        String ramount = order.optString("amount");
        String rprice = order.optString("price");
        // Values are compared as strings. For example, an amount stored as the number 3 becomes
        // "3" and must equal the order's amount text exactly.
        if (!method.equals(rmethod) || !item.equals(ritem) || !amount.equals(ramount) || !price.equals(rprice))
            return null;
        return order;
    }

}
