/*
 * Exercises RTVApi with the module the library's manifest names. login and logout each answer
 * true. purchase starts the pay screen from the map's activity, passing the order id. An
 * onActivityResult event turns the screen's codes into a success or failed state, and a purchase
 * whose map lacks order keys answers null.
 */
package com.seltatro.rtvsdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RTVApiTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> answers = new ArrayList<Object>();
    private final Callback callback = new Callback() {
        public <T> void done(T result, Exception e) {
            // Each JSON result is reduced to its "state" value, so the list compares plain
            // strings.
            answers.add(result instanceof JSONObject ? ((JSONObject) result).optString("state") : result);
        }
    };

    @Test
    public void libraryLoadsManifestModuleAndForwardsCalls() throws Exception {
        RTVApi api = new RTVApi(RuntimeEnvironment.getApplication(), Querier.NONE);
        api.login(Querier.NONE, callback);
        api.logout(Querier.NONE, callback);
        api.purchase(Querier.Creator.createMapQuerier(order()), callback);
        // The screen is started for a result from the activity given under "context".
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DangBeiPayActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("order-1", screen.getStringExtra("order"));
        api.event("onActivityResult", result(0, Activity.RESULT_OK, 1), callback);
        // true for login, true for logout, then "success" for back = 1.
        assertEquals(asList(true, true, "success"), answers);
    }

    @Test
    public void dangbeiResultCodes() throws Exception {
        RTVApi api = new RTVApi(RuntimeEnvironment.getApplication(), Querier.NONE);
        // a key the map lacks refuses the purchase
        api.purchase(Querier.Creator.createMapQuerier(Map.of("context", activity)), callback);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        api.purchase(Querier.Creator.createMapQuerier(order()), callback);
        for (int back : new int[] {1, 2, 3, 0}) {
            api.event("onActivityResult", result(0, Activity.RESULT_OK, back), callback);
        }
        api.event("onActivityResult", result(1, Activity.RESULT_OK, 1), callback);
        api.event("onActivityResult", result(0, Activity.RESULT_CANCELED, 1), callback);
        // Six result events yield three answers after the refusal's null: one success and two
        // failures.
        assertEquals(asList(null, "success", "failed", "failed"), answers);
    }

    private Map<String, Object> order() {
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("context", activity);
        order.put("com.seltatro.orderid", "order-1");
        // Each key holds its own name, so every field the purchase reads is present.
        for (String key : asList("pay.productid", "com.seltatro.price", "pay.name", "pay.description")) {
            order.put(key, key);
        }
        return order;
    }

    private static Querier result(int requestCode, int resultCode, int back) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Keys under which the module reads the screen's request code, result code and result
        // intent.
        result.put("pay.result.requestcode", requestCode);
        result.put("pay.result.resultcode", resultCode);
        result.put("pay.result.intent", new Intent().putExtra("back", back).putExtra("Out_trade_no", "order-1"));
        return Querier.Creator.createMapQuerier(result);
    }
}
