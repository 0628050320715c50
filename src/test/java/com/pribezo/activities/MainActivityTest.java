/*
 * Robolectric tests that drive the main screen against the test server from ApiTestCase: sign in,
 * build a fresh MainActivity, then read views, dialogs, started intents and the home-screen
 * widget. Most tests go through open, which signs in and then reopen, which waits until the talk
 * balance label has text; only then are balances, gauges and dialogs meaningful. Dialogs are
 * captured with nextDialog or found among ShadowDialog's record, and ShadowDialog.reset is called
 * before a reopen when later assertions must see only the new screen's dialogs. Started activities
 * are consumed one at a time from the activity shadow's queue, so each click is followed by its
 * own check. Tests that change the JVM-wide default time zone restore it in a finally block.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pribezo.ApiTestCase;
import com.pribezo.R;
import com.pribezo.Widget;
import com.pribezo.api.valueObjects.BalanceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import zendesk.support.Support;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ApiTestCase {

    /**
     * Namespace of the android-prefixed attributes in the shortcuts XML; getAttributeValue returns
     * null for shortcutId, action, targetPackage and targetClass without it.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs in and opens the main screen as sign-in does, once its balance has come back.
     */
    private MainActivity open(String msisdn) throws InterruptedException {
        // The activity sign-in starts is not used; reopen builds a separate main screen from the
        // session sign-in left in preferences.
        signIn(msisdn);
        return reopen();
    }

    private static MainActivity reopen() throws InterruptedException {
        // setup runs create, start and resume, but the balance comes back from the server
        // asynchronously, hence the wait on the first talk label before anything reads balances or
        // dialogs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(activity, R.id.lblBalanceTalk1).length() > 0);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static float angle(MainActivity activity, int id) {
        // Reads the gauge view's private _angleMax field by reflection, so renaming that field
        // breaks every gauge assertion.
        return ReflectionHelpers.<Float>getField(activity.findViewById(id), "_angleMax");
    }

    private static String startedActivity(MainActivity activity) {
        // Idling first lets starts that the activity posted to the main looper reach the shadow's
        // queue; each call then pops one intent, and throws if nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static AlertDialog shownDialog(String message) {
        // Searches every dialog shown so far rather than only the latest, because another dialog
        // may have been opened on top of the one wanted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The null check comes first because dialogs built around a custom view, such as the
            // email prompt, have no message and message() would throw on them.
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null && message(dialog).equals(message)) {
                return (AlertDialog) dialog;
            }
        }
        // Null means no matching dialog is still on screen, which the lifeline confirmation test
        // relies on.
        return null;
    }

    private static String widgetStats(int widgetId) {
        // The shadow widget manager keeps the rendered view for each widget id, so the label shows
        // whatever the last widget update put there.
        View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        return ((TextView) widget.findViewById(R.id.lblStats)).getText().toString();
    }

    @Test
    public void homeShowsTheBalancesGaugesAndButtonsAndUpdatesTheWidget() throws Exception {
        // The widget must exist before sign-in so the balance refresh has a widget to update.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.widget);
        MainActivity activity = open("5551234567");

        assertEquals("240", text(activity, R.id.lblBalanceTalk1));
        assertEquals("810", text(activity, R.id.lblBalanceText1));
        assertEquals("0.75GB", text(activity, R.id.lblBalanceData1));
        // The expected angles are each balance's share of a 300-degree sweep: 240 of 500 gives
        // 144, and 0.75 of 1GB gives 225.
        assertEquals(144f, angle(activity, R.id.viewGraphTalk1), 0);
        assertEquals(225f, angle(activity, R.id.viewGraphData1), 0);
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutGraphs1x3));
        assertEquals(View.GONE, visibility(activity, R.id.layoutGraphs2x2));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnPromoCode));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnBuyPlan));
        assertEquals(View.GONE, visibility(activity, R.id.btnRecertify));
        // The widget carries the same balances as the home page, with each limit, one line per
        // kind.
        assertEquals("Talk 240 of 500\nText 810 of 1000\nData 0.75 of 1GB", widgetStats(widgetId));
    }

    @Test
    public void lifelineHomeShowsUnlimitedTalkAndTheReloadCountdownThatTicks() throws Exception {
        MainActivity activity = open("5559876543");

        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutGraphs2x2));
        assertEquals("Unlimited", text(activity, R.id.lblBalanceTalk2));
        // Unlimited talk fills the whole 300-degree sweep.
        assertEquals(300f, angle(activity, R.id.viewGraphTalk2), 0);
        assertEquals(29f, angle(activity, R.id.viewGraphReload), 0);
        assertEquals("2d, 23h, 59m", text(activity, R.id.lblCountdownReload));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnRecertify));

        ((TextView) activity.findViewById(R.id.lblCountdownReload)).setText("");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        // The pattern allows the minutes to have dropped while the test ran, for example to "2d,
        // 23h, 58m".
        assertTrue(text(activity, R.id.lblCountdownReload).matches("2d, 23h, 5\\dm"));
    }

    @Test
    public void aSessionTheServerDoesNotKnowIsSignedOut() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.widget);
        // Seeds a stored session directly, without sign-in, so the main screen starts with a code
        // the server rejects.
        preferences().edit().putString("msisdn", "5551234567").putString("login_code", "999999").apply();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The rejection arrives asynchronously; finishing is the sign that the screen has reacted
        // to it.
        waitFor(activity::isFinishing);

        assertEquals(LoginActivity.class.getName(), startedActivity(activity));
        // Sign-out removes the stored number as well as leaving the screen, and the widget falls
        // back to its signed-out text.
        assertNull(preferences().getString("msisdn", null));
        assertEquals(app().getString(R.string.lbl_widget_signed_out), widgetStats(widgetId));
    }

    @Test
    public void anOutdatedAppIsAskedToUpgradeAndCannotPutItOff() throws Exception {
        signIn("5551234567");
        // Sign-in happens against the normal server; only after that is the server restarted with
        // a minimum app version, so only the main screen sees the version check.
        server.stop();
        restartServerWith("min_apk_version", "2.0.0");

        AlertDialog upgrade = nextDialog(() -> Robolectric.buildActivity(MainActivity.class).setup());

        assertEquals(app().getString(R.string.dlg_outdated_app), message(upgrade));
        // A non-cancelable dialog cannot be dismissed with back or an outside tap, so the upgrade
        // cannot be put off.
        assertFalse(shadowOf(upgrade).isCancelable());
    }

    @Test
    public void accountShowsThePlansButBP3WithTheirExpiryInESTTheDeviceAndTheNumber() throws Exception {
        TimeZone phoneZone = TimeZone.getDefault();
        // With the phone in Tokyo, any conversion of the server's time to the phone's zone would
        // shift the hour; the expected text keeps validTo's clock time and appends EST.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            MainActivity activity = open("5551234567");
            ListView plans = activity.findViewById(R.id.listViewPlans);

            // Two rows are expected, and the adapter's first row is the one whose name and expiry
            // are checked.
            assertEquals(2, plans.getAdapter().getCount());
            // A null convertView makes the adapter inflate a fresh row rather than reuse one.
            View plan = plans.getAdapter().getView(0, null, plans);
            assertEquals("30 Day Talk and Text", ((TextView) plan.findViewById(R.id.lblPlanName)).getText().toString());
            // The expiry is taken from the adapter's own item so the test follows whatever date
            // the server reports, for example a validTo with 15:30 reads "Expires <month day>,
            // 03:30 PM EST".
            String validTo = ((BalanceResponse.PlanBalance) plans.getAdapter().getItem(0)).balances[0].validTo;
            String expires = LocalDateTime.parse(validTo, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                    .format(DateTimeFormatter.ofPattern("MMMM d, hh:mm a", Locale.US));
            assertEquals("Expires " + expires + " EST", ((TextView) plan.findViewById(R.id.lblPlanDetail)).getText().toString());
            ViewGroup account = (ViewGroup) plans.getParent();
            // This is the device name Robolectric reports.
            assertEquals("robolectric", ((TextView) account.findViewById(R.id.lblDeviceName)).getText().toString());
            // The ten-digit number is shown grouped as (555) 123-4567.
            assertEquals("(555) 123-4567", ((TextView) account.findViewById(R.id.lblPhoneNumber)).getText().toString());
        } finally {
            // The default zone is JVM-wide; left in Tokyo it would leak into later tests in the
            // same sandbox.
            TimeZone.setDefault(phoneZone);
        }
    }

    @Test
    public void helpShowsAirplaneModeBatteryAndSignalWarningsAndOpensEmailCallAndFAQ() throws Exception {
        // Airplane mode is turned on in global settings before the screen is built, so the help
        // page reads it on first display.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // A sticky broadcast is delivered at once to any receiver registered later, so the help
        // page sees level 15 of scale 100 and shows 15%.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity activity = open("5551234567");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);

        assertEquals("On", text(activity, R.id.lblAirplaneModeStatus));
        assertEquals(View.VISIBLE, visibility(activity, R.id.lblAirplaneModeWarning));
        assertEquals(View.GONE, visibility(activity, R.id.lblSignalLevelWarning));
        assertEquals("15%", text(activity, R.id.lblBatteryLevelValue));
        assertEquals(View.VISIBLE, visibility(activity, R.id.lblBatteryLevelWarning));

        // Each click is checked before the next because every check pops one intent from the
        // started-activity queue.
        activity.findViewById(R.id.imgEmail).performClick();
        assertEquals("mailto:support@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.imgCallNow).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.imgFAQ).performClick();
        assertEquals(FAQActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void supportOpensANewRequestWhenThereIsNoneElseTheList() throws Exception {
        // Clears the support library's singleton, whose state can outlive a test in the same
        // sandbox, so the first tap finds no existing request.
        Support.INSTANCE.reset();
        MainActivity activity = open("5551234567");
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);

        activity.findViewById(R.id.imgSupport).performClick();
        assertEquals(RequestActivity.class.getName(), startedActivity(activity));

        // With one request on record, the same button now opens the request list instead of a new
        // request.
        Support.INSTANCE.provider().requestProvider().addRequest("My data does not work");
        activity.findViewById(R.id.imgSupport).performClick();
        assertEquals(RequestListActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void resourcesListTheResourceLinksAndGoWhenThereAreNone() throws Exception {
        MainActivity activity = open("5551234567");
        // A regular account gets four tabs, the fourth holding the resource list.
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.layoutTab)).getTabCount());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
        ListView resources = activity.findViewById(R.id.listViewComponents);
        View row = resources.getAdapter().getView(0, null, resources);
        assertEquals("How to get the most out of your plan.", ((TextView) row.findViewById(R.id.lblComponentDescription)).getText().toString());
        row.findViewById(R.id.btnComponent).performClick();
        // The row's button opens the resource's address in a view intent.
        assertEquals("http://localhost:8089/resources/guide", shadowOf(activity).getNextStartedActivity().getDataString());

        // Clearing preferences drops the session so the next open signs in as the lifeline number.
        preferences().edit().clear().apply();
        MainActivity lifeline = open("5559876543");
        // The lifeline account has three tabs and three pages, and the drawer entry for resources
        // is hidden.
        assertEquals(3, ((TabLayout) lifeline.findViewById(R.id.layoutTab)).getTabCount());
        assertEquals(3, ((ViewPager) lifeline.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(View.GONE, visibility(lifeline, R.id.lblResourcesDrawer));
    }

    @Test
    public void drawerOpensThePagesOffersTheUpgradeAndSignsOut() throws Exception {
        int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.widget);
        MainActivity activity = open("5551234567");

        activity.findViewById(R.id.lblAccountDrawer).performClick();
        // The account drawer entry moves the pager to page 1.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());

        AlertDialog upgrade = nextDialog(() -> activity.findViewById(R.id.lblUpgradeAppDrawer).performClick());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download is started from the main looper, so it must run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8089/app/latest.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        AlertDialog confirm = nextDialog(() -> activity.findViewById(R.id.lblSignOutDrawer).performClick());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), startedActivity(activity));
        // Signing out removes the login code and sets the widget back to its signed-out text.
        assertNull(preferences().getString("login_code", null));
        assertEquals(app().getString(R.string.lbl_widget_signed_out), widgetStats(widgetId));
    }

    /**
     * Taps the promo button, types the code into the prompt's EditText and confirms, returning the
     * dialog the server's answer produces rather than the prompt.
     */
    private static AlertDialog enterPromoCode(MainActivity activity, String code) throws InterruptedException {
        AlertDialog prompt = nextDialog(() -> activity.findViewById(R.id.btnPromoCode).performClick());
        ((EditText) shadowOf(prompt).getView()).setText(code);
        return nextDialog(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void aPromoCodeShowsTheMessageAndFireworksThenTheNewBalance() throws Exception {
        MainActivity activity = open("5551234567");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The child count before the code is entered marks where the fireworks image will be added
        // to the content view.
        int views = content.getChildCount();

        AlertDialog message = enterPromoCode(activity, "WELCOME");

        assertEquals("100 minutes were added to your balance.", message(message));
        assertTrue(content.getChildAt(views) instanceof ImageView);
        // Five seconds of looper time close the message while the balance still shows the old 240.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(message.isShowing());
        assertEquals("240", text(activity, R.id.lblBalanceTalk1));
        // Another 25 seconds, 30 in all, bring the balance refresh, which adds the code's 100
        // minutes: 240 becomes 340.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        waitFor(() -> text(activity, R.id.lblBalanceTalk1).equals("340"));

        // The same code a second time gets the already-used message instead of a credit.
        assertEquals("You have already used this promo code.", message(enterPromoCode(activity, "WELCOME")));
    }

    @Test
    public void homeButtonsOpenTopUpBuyPlanAndRecertify() throws Exception {
        // The lifeline number is used because the recertify button is only shown for that account.
        MainActivity activity = open("5559876543");

        activity.findViewById(R.id.btnTopUp).performClick();
        assertEquals(TopUpActivity.class.getName(), startedActivity(activity));
        activity.findViewById(R.id.btnBuyPlan).performClick();
        assertEquals(BuyPlanActivity.class.getName(), startedActivity(activity));
        activity.findViewById(R.id.btnRecertify).performClick();
        Intent recertify = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecertifyActivity.class.getName(), recertify.getComponent().getClassName());

        // RecertifyActivity is built from the captured intent so it gets the extras the main
        // screen put there.
        RecertifyActivity page = Robolectric.buildActivity(RecertifyActivity.class, recertify).setup().get();
        assertEquals("http://localhost:8089/recertify", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        BuyPlanActivity buyPlan = Robolectric.buildActivity(BuyPlanActivity.class).setup().get();
        assertEquals(View.VISIBLE, buyPlan.findViewById(R.id.webView).getVisibility());
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theEmailPromptSendsTheAddressAndWaitsADayAfterACancel() throws Exception {
        open("5559876543");
        // On a lifeline open the latest dialog is the email prompt, whose view is an EditText.
        AlertDialog prompt = latest();
        ((EditText) shadowOf(prompt).getView()).setText("maria@");
        // An address without a domain gets the validation dialog instead of being sent.
        assertEquals("Please enter a valid email address.", message(nextDialog(() -> prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick())));

        reopen();
        // After the rejected entry the next open shows the email prompt again.
        assertTrue(shadowOf(latest()).getView() instanceof EditText);
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After a cancel the next open shows the continue-service question instead of the prompt,
        // so a cancel holds the prompt back.
        reopen();
        assertEquals(app().getString(R.string.dlg_continueservice), message(latest()));

        // Removing the time of the last prompt lets it show again on the next open.
        preferences().edit().remove("emailVerifyLastNotification").apply();
        reopen();
        ((EditText) shadowOf(latest()).getView()).setText("maria@example.com");
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A complete address is sent to the server, which then has it on record for the lifeline
        // number.
        waitFor(() -> "maria@example.com".equals(server.email("5559876543")));
    }

    @Test
    public void lifelineServiceIsConfirmedAfterThreeDaysWithoutActivity() throws Exception {
        open("5559876543");
        String question = app().getString(R.string.dlg_continueservice);

        // The continue-service question is looked up by its message because other dialogs may be
        // shown on top of it.
        shownDialog(question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !latest().isShowing());
        // Forgetting the shown dialogs means the lookup below sees only what the reopened screen
        // shows.
        ShadowDialog.reset();
        reopen();

        // Once confirmed, the question is not asked again on the next open.
        assertNull(shownDialog(question));
    }

    @Test
    public void noticesShowAndDoNotShowAgainTellsTheServer() throws Exception {
        open("5551234567");
        // The notice only appears after two seconds of looper time, so nextDialog runs that idle
        // to capture it.
        AlertDialog notice = nextDialog(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)));
        assertEquals("Invite your friends", shadowOf(notice).getTitle().toString());

        // The negative button is the one that stops the notice, and the server is told.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
        reopen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // About half a second of sleeping and idling gives the server's reply time to be posted
        // and any notice time to show, so the null check below is not made too early.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theEarnShortcutOfTheLauncherActivityOpensTopUp() throws Exception {
        signIn("5551234567");
        // The shortcuts XML is declared in the launcher activity's meta-data, which GET_META_DATA
        // makes available.
        ActivityInfo launcher = app().getPackageManager().getActivityInfo(new ComponentName(app(), LoginActivity.class), PackageManager.GET_META_DATA);
        XmlResourceParser shortcuts = app().getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        String shortcut = null;
        Intent intent = null;
        // shortcut holds the id of the last opening shortcut tag, so the first intent element met
        // after the earn shortcut's tag is the one turned into an explicit intent; if none is
        // found the loop ends with intent still null.
        while (intent == null && shortcuts.next() != XmlResourceParser.END_DOCUMENT) {
            if ("shortcut".equals(shortcuts.getName()) && shortcuts.getEventType() == XmlResourceParser.START_TAG) {
                shortcut = shortcuts.getAttributeValue(ANDROID, "shortcutId");
            } else if ("intent".equals(shortcuts.getName()) && "earn".equals(shortcut)) {
                intent = new Intent(shortcuts.getAttributeValue(ANDROID, "action")).setClassName(
                        shortcuts.getAttributeValue(ANDROID, "targetPackage"), shortcuts.getAttributeValue(ANDROID, "targetClass"));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // The main screen forwards the earn shortcut to the top-up screen.
        assertEquals(TopUpActivity.class.getName(), startedActivity(activity));
    }

    @Test
    public void pageViewsButtonTapsAndThePositionAreLogged() throws Exception {
        // The location permission is granted before the screen is built so it can register for GPS
        // updates.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = open("5551234567");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.75);
        location.setLongitude(-73.99);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated position to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        activity.findViewById(R.id.btnPromoCode).performClick();
        activity.refreshBalance();

        // containsAll ignores order; the page view, the promo tap and the refresh carrying the
        // simulated position must all reach the server's log.
        waitFor(() -> server.loggedActions().containsAll(java.util.Arrays.asList("account", "promocode", "balanceRefresh at 40.75,-73.99")));
    }

    @Test
    public void aPauseReleasesTheAirplaneAndSignalWatchesAndTheEndReleasesTheGps() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn("5551234567");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // Pausing a second time, after a resume, checks that the watches registered again on
        // resume are also released.
        controller.pause().resume().pause();
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)));
        // No telephony events are listened for once the screen is paused.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getEventFlags());

        controller.stop().destroy();
        // The activity itself is the location listener, so after destroy it must no longer be
        // registered with the location manager.
        assertFalse(shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(activity));
    }

    /**
     * A sandbox is one process, and this configuration, which no other test uses, gives the widget
     * one in which no main screen has been built. The phone's zone is put where the plan's end,
     * three days from now, falls on another day than in EST, at any hour.
     */
    @Test
    @Config(instrumentedPackages = "com.pribezo.Widget")
    public void theWidgetShowsTheBalanceWhenSignedInElseTheSignInPrompt() throws Exception {
        TimeZone phoneZone = TimeZone.getDefault();
        // Worked example: at 03:00 in UTC-5 it is 08:00 UTC and 20:00 the day before in GMT-12; at
        // 10:00 in UTC-5 it is 15:00 UTC and 05:00 the next day in GMT+14.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalDateTime.now(ZoneOffset.ofHours(-5)).getHour() < 6 ? "GMT-12" : "GMT+14"));
        try {
            // This widget is created before sign-in and must show the sign-in prompt text.
            int signedOut = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.widget);
            assertEquals(app().getString(R.string.lbl_widget_signed_out), widgetStats(signedOut));

            signIn("5559876543");
            int widgetId = shadowOf(AppWidgetManager.getInstance(app())).createWidget(Widget.class, R.layout.widget);
            // The widget is filled in asynchronously after the balance comes back.
            waitFor(() -> widgetStats(widgetId).length() > 0);

            assertEquals("Talk Unlimited\nText 320 of 500\nData 2.83 of 4GB", widgetStats(widgetId));
            View widget = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
            // LocalDate.now uses the default zone set above, so the expected renewal date is the
            // phone's date three days on.
            assertEquals("Renews " + LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                    ((TextView) widget.findViewById(R.id.lblRenewDate)).getText().toString());

            // Comparing the Volley thread count before and after a refresh shows that refreshing
            // the widget leaves no extra dispatcher threads behind.
            long dispatchers = threads("com.android.volley.");
            MainActivity.refreshWidget(app());
            assertEquals(dispatchers, threads("com.android.volley."));
        } finally {
            TimeZone.setDefault(phoneZone);
        }
    }
}
