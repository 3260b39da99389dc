/*
 * Bridges the RTVModule contract to an external payment activity. prepare, login and logout report
 * success at once, and purchase reads the product and order fields from the querier, starts that
 * activity for a result and keeps the callback. The answer arrives later through
 * event("onActivityResult"), whose querier supplies request code, result code and intent;
 * handleActivityResult turns them into a JSON result for the stored callback.
 */
package com.seltatro.rtvsdk.dangbei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.seltatro.rtvsdk.RTVModule;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import org.json.JSONObject;

public class RTVModuleImpl implements RTVModule {
	/**
	 * Set by each purchase and read when the activity result arrives; a second purchase before the
	 * first answers replaces it, so only the latest caller hears back.
	 */
	private Callback currentCallback;
	public RTVModuleImpl() {

	}
	public void prepare(Querier querier, Callback callback) {
		callback.done(true, null);
	}

	public void login(Querier querier, Callback callback) {
		callback.done(true, null);
	}

	public boolean isLogined() {
		return true;
	}

	public boolean canPurchase() {
		return true;
	}

	public void purchase(Querier querier, Callback callback) {
		try {
			currentCallback=callback;

			// The context entry must be an Activity here, since startActivityForResult below needs
			// one.
			Activity context = querier.query("context");

			String productid=querier.query("pay.productid");
			String price=querier.query("com.seltatro.price");

			String name=querier.query("pay.name");
			String description=querier.query("pay.description");

			String orderid=querier.query("com.seltatro.orderid");

			Intent intent = new Intent();
			intent.setClass(context, DangBeiPayActivity.class);
			intent.putExtra("PID", productid);  //产品编号
			intent.putExtra("Pname", name);      //产品名称
			intent.putExtra("Pprice", price);              //产品价格           
			intent.putExtra("Pdesc", description);    //产品描述
			intent.putExtra("order", orderid);  //开发者自定义外部订单号             
			intent.putExtra("extra", "");
			// Request code 0 is what handleActivityResult matches on, so changing one side
			// requires changing the other.
			context.startActivityForResult(intent, 0);

		} catch (Querier.NoKeyException e) {
			// A missing key fails the call before the activity is started.
			callback.done(null, e);
		}
	}
	
	public void logout(Querier querier, Callback callback) {
		callback.done(true, null);
	}
	

	public void event(String event, Querier querier, Callback callback) {
		// Events other than onActivityResult are ignored and the callback is not called.
		if ("onActivityResult".equals(event)) {
			try {
				int requestCode = querier.query("pay.result.requestcode");
				int resultCode = querier.query("pay.result.resultcode");
				Intent data = querier.query("pay.result.intent");
				handleActivityResult(requestCode, resultCode, data);
			} catch (Querier.NoKeyException e) {
				callback.done(null, e);
			}
		}
	}

	private void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code 0 with RESULT_OK is handled; any other result is dropped here and the
		// stored callback is not called.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			int back = bundle.getInt("back");
			String Out_trade_no = bundle.getString("Out_trade_no");
			if (back == 0) {
				return;
			}
			if (currentCallback!=null){
				JSONObject ret = new JSONObject();
				try {
					ret.put("result", "done");
					ret.put("method", "dabgbei");
					ret.put("order", Out_trade_no);
					// Example: back 1 gives state "success", 2 or 3 give "failed"; any other
					// nonzero value leaves state unset while result, method and order are still
					// filled in.
					switch (back) {
					case 1:
						ret.put("state", "success");
						break;
					case 2:
						ret.put("state", "failed");
						break;
					case 3:
						ret.put("state", "failed");
						break;
					default:
						break;
					}
					// The callback receives the JSON object itself; the rtvgame module reads its
					// state field to decide whether to verify the order.
					currentCallback.done(ret,null);
				} catch (Exception e) {
					currentCallback.done(null, e);
				}
			}			
		}
	}
}
