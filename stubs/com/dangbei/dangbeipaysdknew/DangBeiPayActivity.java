/*
 * Stand-in for Dangbei's pay screen (a billing service, not rebuilt here): it pays nothing. It
 * finishes at once with RESULT_OK, "back" = 2 (failed, unpaid) and "Out_trade_no" = the order it
 * was started with. Only a test's own call to answerNext makes the next screen give another code.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
    private static final int UNPAID = 2;
    private static int nextBack = UNPAID;

    public static void answerNext(int back) {
        nextBack = back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("back", nextBack);
        result.putExtra("Out_trade_no", getIntent().getStringExtra("order"));
        nextBack = UNPAID;
        setResult(RESULT_OK, result);
        finish();
    }
}
