package com.pribezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.pribezo.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Runs the API stand-in on the app's url_api around each test, and lets the app's calls to it
 * come back on the main looper.
 */
public abstract class ApiTestCase {
    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start(ApiServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Asks for a code for the number on the sign-in screen and leaves the code prompt showing.
     */
    protected static LoginActivity askForCode(String msisdn) throws InterruptedException {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(msisdn);
        final android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return activity;
    }

    /**
     * Signs in as the user does, with the code that the stand-in texted.
     */
    protected LoginActivity signIn(String msisdn) throws InterruptedException {
        LoginActivity activity = askForCode(msisdn);
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = (EditText) shadowOf(prompt).getView();
        code.setText(server.lastCode(msisdn));
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        return activity;
    }
}
