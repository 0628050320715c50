package com.pribezo.activities;

import android.os.Bundle;

/**
 * Shows the other vendor's offer page that the sign-in code answer named.
 */
public class BYOPActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(getIntent().getStringExtra("BYOPActivity.INTENT_CAMPAIGN_OFFER_URL"));
    }
}
