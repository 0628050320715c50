/*
 * Loads the url_recertify address into the WebView layout from ActivityBase as soon as the screen
 * is created.
 */
package com.pribezo.activities;

import android.os.Bundle;

import com.pribezo.R;

/**
 * Shows the lifeline recertification page.
 */
public class RecertifyActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWebPage(getString(R.string.url_recertify));
    }
}
