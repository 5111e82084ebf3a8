/*
 * Shows the coupon rules from its layout, with a back button that closes the screen.
 */
package com.renvivex.yusen.activity;

import android.os.Bundle;
import android.view.View;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.yusen.R;

/**
 * The coupon rules, as plain text.
 */
public class CouponExplainActivity extends CBSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_explain);

        // Back closes the screen; no other work is done.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
