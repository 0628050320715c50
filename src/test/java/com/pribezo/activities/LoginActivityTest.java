/*
 * Exercises the sign-in screen against the ApiServer that ApiTestCase runs. The tests cover the
 * ten-digit gate on the button, asking for a code and entering it, the server's error and upgrade
 * replies, the other-vendor offer, a stored session, a prompt that survives a restart, the terms
 * page and the filled-in line number. Each test launches LoginActivity through setup, acts on its
 * views, then waits on the main looper for the dialog or the finish that follows. The phone number
 * picks the server's answer: going by the assertions, 5559876543 is a lifeline account and
 * 5550000000 belongs to another vendor.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ApiTestCase {

    /**
     * Takes the activity through create, start and resume, so its views and any start-up dialog
     * are ready.
     */
    private static LoginActivity launch() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void tenDigitsEnableTheButtonNineDoNot() {
        LoginActivity activity = launch();
        EditText phoneNumber = activity.findViewById(R.id.phoneNumber);
        Button button = activity.findViewById(R.id.btnLogin);

        // Nine digits keep the button off, and the formatted ten-digit number turns it on, so
        // punctuation does not count toward the ten.
        phoneNumber.setText("555123456");
        assertFalse(button.isEnabled());
        phoneNumber.setText("(555) 123-4567");
        assertTrue(button.isEnabled());
    }

    @Test
    public void anAccountsNumberGetsTheCodePromptAndItsCodeSignsIn() throws Exception {
        LoginActivity activity = launch();
        AlertDialog prompt = askForCode(activity, "5559876543");
        assertEquals(activity.getString(R.string.dlg_enter_verification_code), shadowOf(prompt).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());

        // The code used is the one the server last issued for this number, read back from the
        // server itself.
        enterCode(prompt, server.lastCode("5559876543"));
        waitFor(activity::isFinishing);

        // Signing in starts MainActivity and stores the number and the code. It also clears
        // login_code_sent and sets the lifeline flag from the account's reply.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("5559876543", preferences().getString("msisdn", null));
        assertEquals(server.lastCode("5559876543"), preferences().getString("login_code", null));
        assertNull(preferences().getString("login_code_sent", null));
        assertTrue(preferences().getBoolean("lifeline", false));
    }

    @Test
    public void aWrongCodeShowsTheServersMessage() throws Exception {
        LoginActivity activity = launch();
        AlertDialog prompt = askForCode(activity, "5551234567");

        // Picks a code that is sure to differ from the issued one: "111111" if the issued code
        // happens to be "000000", else "000000".
        AlertDialog error = nextDialog(() -> enterCode(prompt, "000000".equals(server.lastCode("5551234567")) ? "111111" : "000000"));

        assertEquals("The code you entered is not valid.", shadowOf(error).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anotherVendorsNumberGetsTheOfferWhichOpensItsPage() throws Exception {
        LoginActivity activity = launch();
        AlertDialog offer = askForCode(activity, "5550000000");

        // This number gets the offer dialog instead of the code prompt; its copy and its button
        // are filled from the getLoginCode reply.
        TextView copy = shadowOf(offer).getView().findViewById(R.id.lblBYOP);
        assertTrue(copy.getText().toString().startsWith("This number is not on our network"));
        shadowOf(offer).getView().findViewById(R.id.btnBYOP).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The offer url, here ending in l=en for an English phone, reaches BYOPActivity as an
        // intent extra, and the page loads that same url.
        assertEquals("http://localhost:8089/offer?l=en", intent.getStringExtra("BYOPActivity.INTENT_CAMPAIGN_OFFER_URL"));
        BYOPActivity page = Robolectric.buildActivity(BYOPActivity.class, intent).setup().get();
        assertEquals("http://localhost:8089/offer?l=en", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "es")
    public void theOfferIsInSpanishOnASpanishPhone() throws Exception {
        AlertDialog offer = askForCode(launch(), "5550000000");

        // With the es qualifier, the button shows the Spanish campaign text.
        assertEquals("Ver la oferta", ((Button) shadowOf(offer).getView().findViewById(R.id.btnBYOP)).getText().toString());
    }

    @Test
    public void anOutdatedAppIsAskedToUpgrade() throws Exception {
        // Raising the server's min_apk_version to 2.0.0 makes it turn this build away, so the code
        // request is answered with the upgrade prompt.
        restartServerWith("min_apk_version", "2.0.0");
        LoginActivity activity = launch();
        AlertDialog upgrade = askForCode(activity, "5551234567");

        assertEquals(activity.getString(R.string.dlg_outdated_app), shadowOf(upgrade).getMessage().toString());
        // The Upgrade button opens the reply's apk_deep_link as a view intent.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8089/app/latest.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherErrorsShowTheServersMessageAndNoServerShowsUnableToConnect() throws Exception {
        // A different api_token makes the server refuse the app's credentials, and its
        // error_message is shown as it came.
        restartServerWith("api_token", "another");
        LoginActivity activity = launch();
        assertEquals("Invalid API credentials", shadowOf(askForCode(activity, "5551234567")).getMessage().toString());

        // With the server stopped, the next request cannot connect, and afterwards the button is
        // enabled again so the user can retry.
        server.stop();
        AlertDialog error = askForCode(activity, "5551234568");
        assertEquals(activity.getString(R.string.dlg_unable_to_connect), shadowOf(error).getMessage().toString());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        // Puts a running server back into the field that ApiTestCase.stopServer stops after the
        // test.
        server = apiserver.ApiServer.start(apiserver.ApiServer.DEFAULT_PORT);
    }

    @Test
    public void aStoredSessionSkipsSignInAndPassesTheTicketOn() {
        // A saved msisdn and login_code mean a signed-in session. LoginActivity goes straight to
        // MainActivity and finishes, and it passes the ticket_id extra from the launch intent on
        // unchanged.
        preferences().edit().putString("msisdn", "5551234567").putString("login_code", "123456").apply();
        Intent launchIntent = new Intent().putExtra("ticket_id", "7");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launchIntent).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("ticket_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCodeAskedForAndNotEnteredReopensThePromptAfterARestart() throws Exception {
        // Asking for a code without entering it leaves the request marked as pending, so a second
        // launch reopens the code prompt on its own.
        askForCode(launch(), "5551234567");

        launch();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlg_enter_verification_code), shadowOf(prompt).getMessage().toString());
        assertTrue(prompt.isShowing());
    }

    @Test
    public void termsAndConditionsShowTheirPage() {
        LoginActivity activity = launch();
        // The terms link opens a dialog whose view is a WebView loaded with url_terms_conditions.
        activity.findViewById(R.id.termsAndConditions).performClick();

        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(activity.getString(R.string.url_terms_conditions), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theLineNumberFillsTheFieldOnceAllowed() {
        // With READ_PHONE_STATE granted, the line number "15551234567", which starts with country
        // code 1, fills the field as the ten digits "5551234567".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setLine1Number("15551234567");

        LoginActivity activity = launch();

        assertEquals("5551234567", ((EditText) activity.findViewById(R.id.phoneNumber)).getText().toString());
    }

    @Test
    public void phoneNumbersAreFormattedAndLifelineIsY() {
        // Ten bare digits and a +1 number both come out in the same form, while five digits are
        // too few and come back unchanged; neither null nor "N" counts as lifeline.
        assertEquals("(555) 123-4567", ActivityBase.formatPhoneNumber("5551234567"));
        assertEquals("(555) 123-4567", ActivityBase.formatPhoneNumber("+1 555-123-4567"));
        assertEquals("12345", ActivityBase.formatPhoneNumber("12345"));
        assertTrue(ActivityBase.isLifelineCustomer("Y"));
        assertFalse(ActivityBase.isLifelineCustomer("N"));
        assertFalse(ActivityBase.isLifelineCustomer(null));
    }
}
