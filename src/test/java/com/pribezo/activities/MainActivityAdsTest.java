/*
 * Checks that the main screen shows its ad banner once it is built from the intent that sign-in
 * starts, rather than from a blank one.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityAdsTest extends ApiTestCase {

    @Test
    public void aBuildWithAnAdsAppIdShowsTheBanner() throws Exception {
        LoginActivity login = signIn("5551234567");

        // The next started intent is the one the login screen fired after sign-in, so the main
        // screen is created with the same extras a real sign-in would hand it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
