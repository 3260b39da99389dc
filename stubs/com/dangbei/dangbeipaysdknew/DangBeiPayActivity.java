/*
 * Stand-in for Dangbei's pay screen (a billing service, not rebuilt here): it pays nothing. It
 * finishes at once with RESULT_OK, "back" = 2 (failed, unpaid) and "Out_trade_no" = the order it
 * was started with, always. Nothing in the project makes it answer paid: a test that needs a paid
 * screen plays that answer with its own code.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
    private static final int UNPAID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra("back", UNPAID);
        result.putExtra("Out_trade_no", getIntent().getStringExtra("order"));
        setResult(RESULT_OK, result);
        finish();
    }
}
