/*
 * Runs the app's main screen: a ViewPager of up to four pages (home gauges, account plans, help
 * diagnostics and resources), with a tab bar and a navigation drawer that point at the same pages,
 * and it also keeps the home-screen widget's balance text up to date. refreshBalance sends a
 * BalanceRequest through queueAPICall. On success it fills the label and gauge fields that
 * getViewHome captured, the plan and component adapters that the account and resources pages bind,
 * the button visibility flags and the widget. The static refreshWidget does only the widget part
 * and uses its own Volley queue. onResume and onPause pair the airplane-mode receiver, the
 * minute-tick receiver and the signal listener, and onResume starts the notice poll that getNotice
 * reschedules from each reply. GPS fixes land in static fields that both balance calls read.
 */
package com.pribezo.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pribezo.R;
import com.pribezo.Widget;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.BalanceRequest;
import com.pribezo.api.valueObjects.BalanceResponse;
import com.pribezo.api.valueObjects.EmailVerifyRequest;
import com.pribezo.api.valueObjects.EmailVerifyResponse;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogCustomerInteractionRequest;
import com.pribezo.api.valueObjects.LogCustomerInteractionResponse;
import com.pribezo.api.valueObjects.LoginResponse;
import com.pribezo.api.valueObjects.NoticeDisplayRequest;
import com.pribezo.api.valueObjects.NoticeDisplayResponse;
import com.pribezo.api.valueObjects.NoticeRequest;
import com.pribezo.api.valueObjects.NoticeResponse;
import com.pribezo.api.valueObjects.PromoCodeRequest;
import com.pribezo.api.valueObjects.PromoCodeResponse;
import com.pribezo.utils.BuildUtil;
import com.pribezo.utils.DeviceUtil;
import com.pribezo.utils.PermissionUtil;
import com.pribezo.widgets.GaugeLayout;
import com.pribezo.widgets.SizedListView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.tabs.TabLayout;
import com.plattysoft.leonids.ParticleSystem;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/**
 * The activity is its own GPS LocationListener, registered in onCreate and removed in onDestroy.
 * It is also the rewarded-video listener, and of those callbacks only onRewardedVideoAdClosed does
 * anything.
 */
public class MainActivity extends ActivityBase implements RewardedVideoAdListener, LocationListener {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Cached airplane-mode state. onResume reads it from system settings and _airplaneModeReceiver
     * updates it afterwards. Both the airplane-mode labels and the signal bars read it, so the
     * bars go grey while it is on.
     */
    boolean _airplaneMode = false;
    /**
     * Signal level on a 0 to 4 scale, written by MyPhoneStateListener. A value of 0 or 1 shows the
     * low-signal warning.
     */
    int _signalStrength = 0;
    /**
     * Battery percentage, computed once per onResume from the sticky battery broadcast. It is not
     * updated while the activity stays resumed.
     */
    int _batteryLevel = 0;
    /**
     * Text for the earn-minutes dialog. Each balance reply copies it from the earn-minutes
     * component's description, in Spanish when the language is "es". It stays empty until a reply
     * carries that component.
     */
    String _rewardDialogText = "";

    /**
     * The home-page labels and gauges are null until getViewHome inflates that page. Each quantity
     * has a "1" and a "2" label and gauge, and refreshBalance always writes both sets, while
     * getViewHome shows either the 1x3 or the 2x2 graph layout depending on the lifeline
     * preference.
     */
    private TextView _lblBalanceTalk1;
    private TextView _lblBalanceText1;
    private TextView _lblBalanceData1;
    private TextView _lblBalanceTalk2;
    private TextView _lblBalanceText2;
    private TextView _lblBalanceData2;
    private TextView _lblReload;
    private TextView _lblCountdownReload;
    private TextView _lblData2;
    private TextView _lblPhoneNumber;
    private GaugeLayout _viewGraphTalk1;
    private GaugeLayout _viewGraphText1;
    private GaugeLayout _viewGraphData1;
    private GaugeLayout _viewGraphTalk2;
    private GaugeLayout _viewGraphText2;
    private GaugeLayout _viewGraphData2;
    private GaugeLayout _viewGraphReload;
    /**
     * The help-page views are null until getViewHelp inflates that page, which is why every
     * update*Display method checks for null before writing.
     */
    private TextView _lblSignalLevelWarning;
    private TextView _lblAirplaneModeStatus;
    private TextView _lblAirplaneModeWarning;
    private TextView _lblBatteryLevelValue;
    private TextView _lblBatteryLevelWarning;
    DrawerLayout _layoutDrawer;
    TabLayout _layoutTab;
    ViewPager _viewPager;
    /**
     * The adapters are created once in onCreate and kept for the activity's life. The account and
     * resources pages bind these same instances whenever the pager rebuilds them, so the lists
     * that refreshBalance fills show up on those pages.
     */
    CustomPagerAdapter _pagerAdapter;
    PlanAdapter _planAdapter;
    ComponentAdapter _componentAdapter;
    private Button _btnPromoCode;
    private Button _btnEarnMinutes;
    private Button _btnTopUp;
    private Button _btnBuyPlan;
    private Button _btnRecertify;
    private ImageView _imgDevice;

    /**
     * Component location ids. refreshBalance matches each component's locationId against these
     * strings to decide which home button the component labels, or whether it goes into the
     * resources list. A button is shown only when its id appears in the latest reply.
     */
    private static final String LOCATIONID_PROMOCODE = "1";
    private static final String LOCATIONID_EARNMINS = "2";
    private static final String LOCATIONID_RECERTIFY = "3";
    private static final String LOCATIONID_BUYPLAN = "4";
    private static final String LOCATIONID_RESOURCE = "5";
    private static final String LOCATIONID_EMAILVERIFY = "6";

    /**
     * The four bars of the help page's signal meter. They stay null until getViewHelp finds them.
     */
    private FrameLayout _signalBar1;
    private FrameLayout _signalBar2;
    private FrameLayout _signalBar3;
    private FrameLayout _signalBar4;

    /**
     * Whether the resources page counts as a pager page. onCreate reads it from the
     * "resourcesVisible" preference, and CustomPagerAdapter.showResources rewrites it after every
     * successful balance reply.
     */
    private boolean _showResources = true;

    private LocationManager _locationManager;
    /**
     * Registered in onResume and released in onPause.
     */
    private BroadcastReceiver _airplaneModeReceiver;
    private PhoneStateListener _phoneStateListener;
    /**
     * refreshWidget's queue, made on its first call and kept for the process.
     */
    private static RequestQueue _widgetRequestQueue;
    /**
     * Main-thread handler that runs _noticeThread. onResume posts the first run, and the reply
     * handling in getNotice posts each later one.
     */
    private Handler _customHandler;
    private RewardedVideoAd _rewardedVideoAd;
    /**
     * Created and loaded in onCreate only when the app ad id string is non-empty.
     */
    private InterstitialAd _interstitialAd;
    /**
     * The latest promo-code success alert. It is kept in a field so that a delayed runnable can
     * dismiss it five seconds after it appears.
     */
    private AlertDialog _alertDialog;

    /**
     * Two alternative graph layouts. getViewHome makes exactly one of them visible, chosen by the
     * "lifeline" preference.
     */
    private LinearLayout _layoutGraphs1x3;
    private LinearLayout _layoutGraphLabels1x3;
    private LinearLayout _layoutGraphs2x2;

    /**
     * Button visibility saved after each successful balance reply. getViewHome applies these flags
     * when the pager rebuilds the home page. Before the first reply they are all false, so those
     * buttons start hidden.
     */
    private boolean _btnPromoCodeVisible;
    private boolean _btnEarnMinutesVisible;
    private boolean _btnBuyPlanVisible;
    private boolean _btnRecertifyVisible;

    /**
     * Server timestamps arrive as "yyyy-MM-dd HH:mm:ss" in EST.
     */
    private static final SimpleDateFormat _dateFormatIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static { _dateFormatIn.setTimeZone(TimeZone.getTimeZone("EST")); }

    /**
     * Expiry of the plan that drives the reload countdown. refreshBalance sets it only for
     * lifeline accounts, and setCountdownLabel reads it, both while holding the
     * _expirationDateLock monitor.
     */
    Date _expirationDate = null;
    String _expirationDateLock = "_expirationDate";

    /**
     * The last GPS fix, written by onLocationChanged and sent with the balance calls, the static
     * refreshWidget included.
     */
    private static final Object _locationLock = new Object();
    /**
     * Both stay null until the first fix arrives. Until then, the balance requests send no
     * latitude or longitude.
     */
    private static Double _latitude = null;
    private static Double _longitude = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every findViewById below depends on it.
        setContentView(R.layout.activity_main);

        // From API 23 the location permission is asked for at run time through PermissionUtil.
        // Older versions grant it at install, so the permission is only recorded as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionUtil.checkPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, getString(R.string.dlg_permission_location));
        } else {
            PermissionUtil.allow(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // GPS updates start only if the permission is already granted at this point. A minimum
        // time and distance of 0 asks for every fix, and each fix goes to onLocationChanged.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            _locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        }

        // The default is true, so the pager starts with four pages until a balance reply with no
        // resource components turns the page off.
        _showResources = getPreferenceBoolean("resourcesVisible", true);

        AdView adView = findViewById(R.id.adView);
        // Ads are set up only when the app ad id string is non-empty. Otherwise the banner is
        // hidden and no interstitial is created.
        if (getResources().getString(R.string.ad_id_app).length() > 0) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("ACC8856B7BC8CE4ACF0CFAAC37F1A3CF")
                    .build();
            adView.loadAd(adRequest);

            adView.setVisibility(View.VISIBLE);

            _interstitialAd = new InterstitialAd(this);
            _interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
            _interstitialAd.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }

        _layoutDrawer = findViewById(R.id.layoutDrawer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The menu icon is wrapped and tinted with the theme's colorPrimary, so the drawer button
        // follows the theme instead of the drawable's own colour.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);
        drawable = DrawableCompat.wrap(drawable);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        DrawableCompat.setTint(drawable, typedValue.data);

        actionBar.setHomeAsUpIndicator(drawable);

        TextView lblAppVersion = findViewById(R.id.lblAppVersion);
        lblAppVersion.setText(String.format("v%s (%s)", "1.0.0", 12));

        _viewPager = findViewById(R.id.viewPager);
        // The adapter must be on the pager before setupWithViewPager below, which reads the page
        // count and titles from it.
        _pagerAdapter = new CustomPagerAdapter(this);
        _viewPager.setAdapter(_pagerAdapter);

        _layoutTab = findViewById(R.id.layoutTab);
        // The tabs added here carry tags 0 to 3. setupWithViewPager then fills the tab bar from
        // the adapter's getPageTitle values, so the adapter decides the tabs that are finally
        // shown.
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_home)).setTag(0));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_account)).setTag(1));
        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_help)).setTag(2));

        _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_resources)).setTag(3));

        _layoutTab.setTabGravity(TabLayout.GRAVITY_FILL);

        _layoutTab.setupWithViewPager(_viewPager);

        _planAdapter = new PlanAdapter(this, new ArrayList<BalanceResponse.PlanBalance>());
        _componentAdapter = new ComponentAdapter(this, new ArrayList<BalanceResponse.Component>());

        // Keeps the tab bar in step with swipes and logs one action name per page. An index beyond
        // 3 logs nothing.
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                _layoutTab.getTabAt(position).select();

                switch (position) {
                    case 0:
                        logAction(MainActivity.this, "home");
                        break;
                    case 1:
                        logAction(MainActivity.this, "account");
                        break;
                    case 2:
                        logAction(MainActivity.this, "help");
                        break;
                    case 3:
                        logAction(MainActivity.this, "resources");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The drawer header shows the stored msisdn, formatted by ActivityBase.formatPhoneNumber.
        TextView lblPhoneNumber = findViewById(R.id.lblPhoneNumberDrawer);
        lblPhoneNumber.setText(ActivityBase.formatPhoneNumber(getPreference("msisdn")));

        TextView lblHomeDrawer = findViewById(R.id.lblHomeDrawer);
        // Each drawer entry closes the drawer and moves the pager to its page: home 0, account 1,
        // contact 2 and resources 3.
        lblHomeDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(0);
                _viewPager.setCurrentItem(0);
            }
        });

        TextView lblAccountDrawer = findViewById(R.id.lblAccountDrawer);
        lblAccountDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(1);
                _viewPager.setCurrentItem(1);
            }
        });

        TextView lblContactUs = findViewById(R.id.lblContactUsDrawer);
        lblContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(2);
                _viewPager.setCurrentItem(2);
            }
        });

        TextView lblResources = findViewById(R.id.lblResourcesDrawer);
        lblResources.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _layoutDrawer.closeDrawers();
                _layoutTab.getTabAt(3);
                _viewPager.setCurrentItem(3);
            }
        });

        TextView lblShareContact = findViewById(R.id.lblShareContact);
        lblShareContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SelectContactsActivity.class);
                startActivity(intent);
            }
        });
        // Liberty builds hide the share-contacts entry.
        if (BuildUtil.isLiberty())
            lblShareContact.setVisibility(View.GONE);

        TextView lblUpgradeAppDrawer = findViewById(R.id.lblUpgradeAppDrawer);
        lblUpgradeAppDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a LoginResponse that holds only the stored apk link, so the outdated-app
                // dialog can be reused for an upgrade the user asks for.
                LoginResponse response = new LoginResponse();
                response.apk_deep_link = getPreference("apklink");
                showAlertOutdatedApp(response, true);
            }
        });

        TextView lblSignOutDrawer = findViewById(R.id.lblSignOutDrawer);
        lblSignOutDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-out asks for confirmation first. logout runs only from the OK button, and
                // dismissing the dialog leaves the session as it is.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.dlg_logout);
                builder.setMessage(R.string.dlg_logout_confirm);
                builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        logout();
                    }
                });
                builder.show();
            }
        });

        // An intent action of "earn" or "buy" starts that flow at once. "earn" opens TopUpActivity
        // in Liberty builds; otherwise it opens the stored rewards link and is skipped when no
        // link has been saved. "buy" opens BuyPlanActivity outside Liberty builds.
        String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "earn":
                    if (BuildUtil.isLiberty()) {
                        Intent intentTopUp = new Intent(MainActivity.this, TopUpActivity.class);
                        startActivity(intentTopUp);
                    } else {
                        logAction(MainActivity.this, "earnmins");
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        String url = getPreference("rewardslink");
                        if (url != null) {
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    }
                    break;
                case "buy":
                    if (BuildUtil.isLiberty()) {
                    } else {
                        logAction(MainActivity.this, "buyplan");
                        Intent intent = new Intent(MainActivity.this, BuyPlanActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }

        // Created here, before onResume runs, because onResume posts _noticeThread on it.
        _customHandler = new Handler();

        // Support is set up only when a Zendesk URL is configured. The identity is anonymous and
        // is named by the stored msisdn.
        if (getResources().getString(R.string.zendesk_url).length() > 0) {
            Zendesk.INSTANCE.init(this,
                    getString(R.string.zendesk_url),
                    getString(R.string.zendesk_appid),
                    getString(R.string.zendesk_clientid));

            Identity identity = new AnonymousIdentity.Builder()
                    .withNameIdentifier(getPreference("msisdn"))
                    .build();

            Zendesk.INSTANCE.setIdentity(identity);

            Support.INSTANCE.init(Zendesk.INSTANCE);

            // Push registration with the stored FCM token repeats on each onCreate until one call
            // succeeds. Only onSuccess sets the flag, and an error leaves it unset so the next
            // launch tries again.
            if (!getPreferenceBoolean("zendeskRegistered")) {
                String registrationId = getPreference("fcmtoken");
                Zendesk.INSTANCE.provider().pushRegistrationProvider().registerWithDeviceIdentifier(registrationId, new ZendeskCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        setPreferenceBoolean("zendeskRegistered", true);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // GPS updates are requested in onCreate, so they are removed here.
        if (_locationManager != null)
            _locationManager.removeUpdates(this);
    }

    @Override
    public void onPause() {
        // Everything unregistered below was registered in onResume.
        super.onPause();

        // The receivers and the signal listener are registered in onResume, so this pairs with it
        // and stops minute ticks, airplane-mode changes and signal reports while paused.
        if (_tickReceiver != null)
            unregisterReceiver(_tickReceiver);
        unregisterReceiver(_airplaneModeReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Once this flag is false, getNotice returns without querying, so the notice poll ends at
        // its next scheduled run.
        _isVisible = false;
    }

    @Override
    public void onResume() {
        // A new airplane-mode receiver is built on every resume, and onPause unregisters that same
        // instance.
        IntentFilter airplaneModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        _airplaneModeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("AirplaneMode", "Service state changed to " +
                        (intent.getBooleanExtra("state", false) ? "on" : "off"));

                // The broadcast's "state" extra carries the new mode.
                _airplaneMode = intent.getBooleanExtra("state", false);

                updateAirplaneModeDisplay();
            }
        };

        // The starting value is read from settings because the broadcast reports only later
        // changes. Below API 17 the setting is read through Settings.System.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            _airplaneMode = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            _airplaneMode = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }

        updateAirplaneModeDisplay();

        registerReceiver(_airplaneModeReceiver, airplaneModeFilter);

        // Redraws the countdown at once, because the tick receiver first fires at the next minute
        // boundary.
        setCountdownLabel();

        IntentFilter timeTickFilter = new IntentFilter( Intent.ACTION_TIME_TICK);
        registerReceiver(_tickReceiver,timeTickFilter);

        // Signal reports start here. MyPhoneStateListener writes _signalStrength from each report
        // and redraws the bars.
        _phoneStateListener = new MyPhoneStateListener();
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(_phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to it. For example, level 45 on scale 100 gives 45, and level 3 on scale 4
        // gives 75.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        _batteryLevel = Math.round(100 * (level / (float)scale));

        // The first notice check runs two seconds after resume. getNotice schedules every later
        // check.
        _customHandler.postDelayed(_noticeThread, 2000);

        _isVisible = true;

        // A "ticket_id" extra makes the activity broadcast the Zendesk RequestActivity deep-link
        // intent for that ticket, built with an intent back to MainActivity.
        if (getIntent().getExtras() != null)  {
            String ticketId = getIntent().getExtras().getString("ticket_id");

            if (ticketId != null) {
                sendBroadcast(RequestActivity.builder()
                        .withRequestId(ticketId)
                        .deepLinkIntent(getApplicationContext(), new Intent(getApplicationContext(), MainActivity.class)));
            }
        }

        // super.onResume is called last, after the receivers, the listener and the notice poll are
        // all in place.
        super.onResume();
    }

    /**
     * Bar n takes the primary colour when the level is above n - 1. For example, level 2 lights
     * bars 1 and 2 and leaves bars 3 and 4 in the signal-bar colour. In airplane mode every bar
     * gets the signal-bar colour and the warning is hidden. Nothing is drawn until the help page
     * exists.
     */
    private void updateSignalStrengthDisplay() {
        if (_signalBar1 != null && _signalBar2 != null && _signalBar3 != null && _signalBar4 != null) {
            if (_airplaneMode) {
                _signalBar1.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
                _signalBar2.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
                _signalBar3.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));
                _signalBar4.setBackgroundColor(getResources().getColor(R.color.colorSignalBar));

                _lblSignalLevelWarning.setVisibility(View.GONE);
            } else {
                _lblSignalLevelWarning.setVisibility(_signalStrength <= 1 ? View.VISIBLE : View.GONE);

                _signalBar1.setBackgroundColor((_signalStrength > 0) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
                _signalBar2.setBackgroundColor((_signalStrength > 1) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
                _signalBar3.setBackgroundColor((_signalStrength > 2) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
                _signalBar4.setBackgroundColor((_signalStrength > 3) ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorSignalBar));
            }
        }
    }

    /**
     * Shows the on or off text and shows the warning only while airplane mode is on. It is skipped
     * until the help page has been inflated.
     */
    private void updateAirplaneModeDisplay() {
        if (_lblAirplaneModeStatus != null) {
            _lblAirplaneModeStatus.setText(getResources().getString(_airplaneMode ? R.string.lbl_on : R.string.lbl_off));
            _lblAirplaneModeWarning.setVisibility(_airplaneMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The warning shows at 20 percent or less. For example, 20 shows it and 21 hides it.
     */
    private void updateBatteryLevelDisplay() {
        if (_lblBatteryLevelValue != null) {
            _lblBatteryLevelValue.setText(String.format("%d", _batteryLevel) + "%");
            _lblBatteryLevelWarning.setVisibility(_batteryLevel <= 20 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Turns each signal report into the 0 to 4 level kept in _signalStrength, then redraws the
     * bars.
     */
    class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            // Below API 23 the raw GSM value is mapped in steps: 30 and above gives 4, 20 to 29
            // gives 3, 12 to 19 gives 2, 5 to 11 gives 1, and anything lower gives 0. For example,
            // 14 gives 2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Log.d(TAG, "onSignalStrengthsChanged gsm " + String.valueOf(signalStrength.getGsmSignalStrength()));
                int signal = signalStrength.getGsmSignalStrength();
                if (signal >= 30) {
                    _signalStrength = 4;
                } else if (signal >= 20) {
                    _signalStrength = 3;
                } else if (signal >= 12) {
                    _signalStrength = 2;
                } else if (signal >= 5) {
                    _signalStrength = 1;
                } else {
                    _signalStrength = 0;
                }
            } else {
                // From API 23, getLevel already returns the 0 to 4 scale. An exception here leaves
                // the previous level in place.
                try {
                    Log.d(TAG, "onSignalStrengthsChanged " + String.valueOf(signalStrength.getLevel()));
                    _signalStrength = signalStrength.getLevel();
                } catch (Exception ex) {

                }
            }

            updateSignalStrengthDisplay();
        }
    }

    /**
     * Posted on _customHandler. Each run calls getNotice once, and getNotice decides whether
     * another run is scheduled.
     */
    Runnable _noticeThread =  new Runnable(){
        public void run(){
            getNotice();
        }
    };

    /**
     * While it is registered, from onResume to onPause, the system delivers ACTION_TIME_TICK once
     * a minute, and each tick redraws the countdown.
     */
    BroadcastReceiver _tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
                setCountdownLabel();
            }
        }
    };

    /**
     * True between onResume and onPause. getNotice checks it so the poll stops while the screen is
     * not shown.
     */
    boolean _isVisible = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's home button, tinted in onCreate, opens the navigation drawer.
            case android.R.id.home:
                _layoutDrawer.openDrawer(Gravity.START);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rows for the account page's plan list, which refreshBalance fills. Each row is inflated
     * fresh. The expiry line appears only when the plan's first balance has a validTo that parses;
     * it is printed in EST with the "MMMM d, hh:mm aaa" pattern, followed by " EST".
     */
    private class PlanAdapter extends ArrayAdapter<BalanceResponse.PlanBalance> {
        public PlanAdapter(Context context, List<BalanceResponse.PlanBalance> plans) {
            super(context, 0, plans);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.listitem_plan, parent, false);

            BalanceResponse.PlanBalance plan = getItem(position);

            TextView lblPlanName = row.findViewById(R.id.lblPlanName);
            lblPlanName.setText(plan.name);

            if (plan.balances != null && plan.balances.length > 0) {
                if (plan.balances[0].validTo != null) {
                    SimpleDateFormat dateFormatPlanOut = new SimpleDateFormat("MMMM d, hh:mm aaa");
                    dateFormatPlanOut.setTimeZone(TimeZone.getTimeZone("EST"));
                    try {
                        Date dtValidTo = _dateFormatIn.parse(plan.balances[0].validTo);

                        TextView lblPlanDetail = row.findViewById(R.id.lblPlanDetail);
                        lblPlanDetail.setText(getString(R.string.lbl_expires) + " " + dateFormatPlanOut.format(dtValidTo) + " EST");
                    } catch (ParseException ex) {

                    }
                }
            }

            return row;
        }
    }

    /**
     * Rows for the resources page. Each row shows a component's description and a button labelled
     * with its display text, in Spanish when the language is "es".
     */
    private class ComponentAdapter extends ArrayAdapter<BalanceResponse.Component> {
        public ComponentAdapter(Context context, List<BalanceResponse.Component> components) {
            super(context, 0, components);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.listitem_component, parent, false);

            final BalanceResponse.Component component = getItem(position);

            TextView lblComponentDescription = row.findViewById(R.id.lblComponentDescription);
            lblComponentDescription.setText(getLanguage(MainActivity.this) == "es" ? component.descriptionSpanish : component.description);

            Button btnComponent = row.findViewById(R.id.btnComponent);
            btnComponent.setText(getLanguage(MainActivity.this) == "es" ? component.displayTextSpanish : component.displayText);
            // A tap logs "component_" plus the component id, then opens the component's url with
            // ACTION_VIEW.
            btnComponent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "component_" + component.componentId);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(component.url));
                    startActivity(intent);
                }
            });

            return row;
        }
    }
    /**
     * Builds each pager page on demand: it inflates the page, adds it to the container and returns
     * the root view itself as the page key. isViewFromObject then matches pages by identity.
     * Whenever the pager destroys and later rebuilds a page, its getView* method runs again and
     * re-captures the fields that the update methods write.
     */
    public class CustomPagerAdapter extends PagerAdapter {
        private Context _context;

        public CustomPagerAdapter(Context context) {
            _context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
           switch (position) {
                case 0:
                    return getViewHome(collection);
                case 1:
                    return getViewAccount(collection);
                case 2:
                    return getViewHelp(collection);
                case 3:
                    return getViewResources(collection);
                default:
                    // Indexes beyond 3 get a bare View that is not added to the container.
                    return new View(_context);
            }
        }

        /**
         * Binds the shared _componentAdapter, so resource components from the latest balance reply
         * appear as soon as the page exists.
         */
        private Object getViewResources(ViewGroup collection) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_resources, collection, false);

            ListView listViewComponents = layout.findViewById(R.id.listViewComponents);
            listViewComponents.setAdapter(_componentAdapter);

            collection.addView(layout);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Resources is the last page, at index 3. Hiding it therefore drops only the final
            // page and leaves indexes 0 to 2 unchanged.
            return _showResources ? 4 : 3;
        }

        /**
         * notifyDataSetChanged makes the pager read getCount again. The preference is saved so the
         * next onCreate starts with the same page count.
         */
        public void showResources(boolean showResources) {
            _showResources = showResources;
            notifyDataSetChanged();

            setPreferenceBoolean("resourcesVisible", showResources);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Page titles, which setupWithViewPager uses for the tab labels. Indexes beyond 3 get an
         * empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_home);
                case 1:
                    return getString(R.string.tab_account);
                case 2:
                    return getString(R.string.tab_help);
                case 3:
                    return getString(R.string.tab_resources);
                default:
                    return "";
            }
        }

        /**
         * Binds the shared _planAdapter, so the plans from the latest balance reply appear on this
         * page.
         */
        private Object getViewAccount(ViewGroup collection) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_account, collection, false);

            SizedListView listViewPlans = layout.findViewById(R.id.listViewPlans);
            listViewPlans.setAdapter(_planAdapter);

            TextView lblDeviceName = layout.findViewById(R.id.lblDeviceName);
            lblDeviceName.setText(DeviceUtil.getDeviceDisplayName(MainActivity.this));

            TextView lblPhoneNumber = layout.findViewById(R.id.lblPhoneNumber);
            lblPhoneNumber.setText(ActivityBase.formatPhoneNumber(getPreference("msisdn")));

            collection.addView(layout);

            return layout;
        }

        /**
         * Captures the home-page labels, gauges and buttons into fields that refreshBalance writes
         * to. It ends by calling refreshBalance, so every rebuild of this page sends a new balance
         * request.
         */
        private Object getViewHome(ViewGroup collection) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_home, collection, false);

            _layoutGraphs1x3 = layout.findViewById(R.id.layoutGraphs1x3);
            _layoutGraphLabels1x3 = layout.findViewById(R.id.layoutGraphLabels1x3);
            _layoutGraphs2x2 = layout.findViewById(R.id.layoutGraphs2x2);
            _imgDevice = layout.findViewById(R.id.imgDevice);

            // The lifeline preference stored by the last balance reply chooses the graph layout
            // and whether the device image is shown.
            if (getPreferenceBoolean("lifeline")) {
                _layoutGraphs1x3.setVisibility(View.GONE);
                _layoutGraphLabels1x3.setVisibility(View.GONE);
                _layoutGraphs2x2.setVisibility(View.VISIBLE);
                _imgDevice.setVisibility(View.GONE);
            } else {
                _layoutGraphs1x3.setVisibility(View.VISIBLE);
                _layoutGraphLabels1x3.setVisibility(View.VISIBLE);
                _layoutGraphs2x2.setVisibility(View.GONE);
                _imgDevice.setVisibility(View.VISIBLE);
            }

            // Each gauge container is made square once its width is known after layout.
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphTalk1));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphText1));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphData1));

            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphTalk2));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphText2));
            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphData2));

            setViewHeightToWidth(layout.findViewById(R.id.layoutGraphReload));

            _lblBalanceTalk1 = layout.findViewById(R.id.lblBalanceTalk1);
            _lblBalanceText1 = layout.findViewById(R.id.lblBalanceText1);
            _lblBalanceData1 = layout.findViewById(R.id.lblBalanceData1);

            _lblBalanceTalk2 = layout.findViewById(R.id.lblBalanceTalk2);
            _lblBalanceText2 = layout.findViewById(R.id.lblBalanceText2);
            _lblBalanceData2 = layout.findViewById(R.id.lblBalanceData2);

            _lblCountdownReload = layout.findViewById(R.id.lblCountdownReload);
            _lblData2 = layout.findViewById(R.id.lblData2);
            _lblReload = layout.findViewById(R.id.lblReload);

            _viewGraphTalk1 = layout.findViewById(R.id.viewGraphTalk1);
            _viewGraphText1 = layout.findViewById(R.id.viewGraphText1);
            _viewGraphData1 = layout.findViewById(R.id.viewGraphData1);

            _viewGraphTalk2 = layout.findViewById(R.id.viewGraphTalk2);
            _viewGraphText2 = layout.findViewById(R.id.viewGraphText2);
            _viewGraphData2 = layout.findViewById(R.id.viewGraphData2);

            _viewGraphReload = layout.findViewById(R.id.viewGraphReload);

            TextView lblDeviceName = layout.findViewById(R.id.lblDeviceName);
            lblDeviceName.setText(DeviceUtil.getDeviceDisplayName(MainActivity.this));

            // The promo button opens a dialog with a text field. OK sends a PromoCodeRequest with
            // the stored msisdn and login code.
            _btnPromoCode = layout.findViewById(R.id.btnPromoCode);
            _btnPromoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "promocode");

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    final EditText txtPromoCode = new EditText(MainActivity.this);

                    builder.setTitle(R.string.dlg_promo_code);
                    builder.setMessage(R.string.dlg_enter_promo_code);
                    builder.setView(txtPromoCode);
                    builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            PromoCodeRequest requestPromoCode = new PromoCodeRequest();

                            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                            requestPromoCode.msisdn = prefs.getString("msisdn", "");
                            requestPromoCode.login_code = prefs.getString("login_code", "");

                            requestPromoCode.promo_code = txtPromoCode.getText().toString();

                            GsonRequest<PromoCodeResponse> gsonPromoCode = new GsonRequest<PromoCodeResponse>(
                                    getAPIUrl(MainActivity.this),
                                    requestPromoCode,
                                    PromoCodeResponse.class,
                                    null,
                                    new Response.Listener<PromoCodeResponse>() {
                                        @Override
                                        public void onResponse(PromoCodeResponse response) {
                                            dismissProgressDialog();

                                            // On success: the server's message appears in an alert
                                            // if there is one, an optional effect plays, the alert
                                            // is dismissed after 5 seconds and the balance is
                                            // re-fetched after 30 seconds.
                                            if (response.status.equals("success")) {
                                                if (response.message != null && response.message.length() > 0) {
                                                    _alertDialog = showAlert("", response.message);
                                                }

                                                if (response.effect != null) {
                                                    switch (response.effect) {
                                                        case "firework":
                                                            // For the "firework" effect, particles from the
                                                            // firework drawable live for 4000 ms, and one burst
                                                            // of 200 is emitted from the centerAnchor view. Any
                                                            // other effect value plays nothing.
                                                            new ParticleSystem(MainActivity.this, 200, R.drawable.firework, 4000)
                                                                    .setSpeedRange(0.1f, 0.4f)
                                                                    .oneShot(findViewById(R.id.centerAnchor), 200);
                                                            break;
                                                    }
                                                }

                                                final Runnable refreshBalanceRunnable = new Runnable() {
                                                    public void run() {
                                                        refreshBalance();
                                                    }
                                                };

                                                final Runnable dismissAlertRunnable = new Runnable() {
                                                    public void run() {
                                                        if (_alertDialog != null && _alertDialog.isShowing()) {
                                                            _alertDialog.dismiss();
                                                        }
                                                    }
                                                };

                                                final Handler handler = new Handler();
                                                handler.postDelayed(refreshBalanceRunnable, 30000);
                                                handler.postDelayed(dismissAlertRunnable, 5000);
                                            } else {
                                                // A non-success status shows the server's
                                                // error_message in an error alert.
                                                showAlert(getString(R.string.dlg_error), response.error_message);
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dismissProgressDialog();
                                            showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                                        }
                                    });

                            // The progress dialog is shown before the request is queued, and both
                            // response paths dismiss it.
                            showProgressDialog(getString(R.string.dlg_checking_promo_code));
                            queueAPICall(gsonPromoCode);
                        }
                    });
                    builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            _btnEarnMinutes = layout.findViewById(R.id.btnEarnMinutes);
            _btnTopUp = layout.findViewById(R.id.btnTopUp);

            // Liberty builds show the top-up button instead of earn-minutes.
            if (!BuildUtil.isLiberty()) {
                _btnEarnMinutes.setVisibility(View.VISIBLE);
                _btnTopUp.setVisibility(View.GONE);
            } else {
                _btnEarnMinutes.setVisibility(View.GONE);
                _btnTopUp.setVisibility(View.VISIBLE);
            }

            // The dialog text is the _rewardDialogText taken from the last balance reply. Continue
            // opens the stored rewards link and does nothing when no link has been saved.
            _btnEarnMinutes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "earnmins");

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(_rewardDialogText);
                    builder.setPositiveButton(R.string.dlg_button_continue, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            String url = getPreference("rewardslink");
                            if (url != null) {
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });

            _btnTopUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, TopUpActivity.class);
                    startActivity(intent);
                }
            });

            _btnBuyPlan = layout.findViewById(R.id.btnBuyPlan);
            _btnBuyPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "buyplan");

                    Intent intent = new Intent(MainActivity.this, BuyPlanActivity.class);
                    startActivity(intent);
                }
            });

            _btnRecertify = layout.findViewById(R.id.btnRecertify);
            _btnRecertify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "recertify");

                    Intent intent = new Intent(MainActivity.this, RecertifyActivity.class);
                    startActivity(intent);
                }
            });

            // This lifeline-based choice is overwritten a few lines below by the saved
            // _btnRecertifyVisible flag.
            if (getPreferenceBoolean("lifeline")) {
                _btnRecertify.setVisibility(View.VISIBLE);
            } else {
                _btnRecertify.setVisibility(View.GONE);
            }

            // Applies the visibility saved from the last balance reply. These buttons stay hidden
            // before any reply, and refreshBalance resets them on each reply.
            _btnPromoCode.setVisibility(_btnPromoCodeVisible ? View.VISIBLE : View.GONE);
            // In Liberty builds the earn-minutes button keeps the GONE set above, whatever the
            // saved flag says.
            if (!BuildUtil.isLiberty())
                _btnEarnMinutes.setVisibility(_btnEarnMinutesVisible ? View.VISIBLE : View.GONE);

            _btnBuyPlan.setVisibility(_btnBuyPlanVisible ? View.VISIBLE : View.GONE);
            _btnRecertify.setVisibility(_btnRecertifyVisible ? View.VISIBLE : View.GONE);

            TextView lblPhoneNumber = layout.findViewById(R.id.lblPhoneNumber);
            lblPhoneNumber.setText(ActivityBase.formatPhoneNumber(getPreference("msisdn")));

            // The page is added to the container before refreshBalance is queued, so the reply
            // always has attached views to fill.
            collection.addView(layout);

            setViewHeightToWidth(_viewGraphReload);

            // The home fields captured above are what refreshBalance writes, so this call has to
            // come after them.
            refreshBalance();

            return layout;
        }

        /**
         * Captures the diagnostic views and immediately draws the cached signal, airplane-mode and
         * battery state. The listener and receiver may already have fired before this page
         * existed.
         */
        private Object getViewHelp(ViewGroup collection) {
            LayoutInflater inflater = LayoutInflater.from(_context);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tabbody_contact, collection, false);

            _signalBar1 = layout.findViewById(R.id.signalBar1);
            _signalBar2 = layout.findViewById(R.id.signalBar2);
            _signalBar3 = layout.findViewById(R.id.signalBar3);
            _signalBar4 = layout.findViewById(R.id.signalBar4);

            _lblSignalLevelWarning = layout.findViewById(R.id.lblSignalLevelWarning);

            updateSignalStrengthDisplay();

            _lblAirplaneModeStatus = layout.findViewById(R.id.lblAirplaneModeStatus);
            _lblAirplaneModeWarning = layout.findViewById(R.id.lblAirplaneModeWarning);

            updateAirplaneModeDisplay();

            _lblBatteryLevelValue = layout.findViewById(R.id.lblBatteryLevelValue);
            _lblBatteryLevelWarning = layout.findViewById(R.id.lblBatteryLevelWarning);

            updateBatteryLevelDisplay();

            // The support entry works only when a Zendesk URL is configured; otherwise the whole
            // support row is hidden.
            if (getResources().getString(R.string.zendesk_url).length() > 0) {
                ImageView imgSupport = layout.findViewById(R.id.imgSupport);
                imgSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logAction(MainActivity.this, "support");

                        RequestProvider requestProvider = Support.INSTANCE.provider().requestProvider();

                        showProgressDialog("");
                        // Fetches the user's existing requests. With none, it opens a new-request
                        // screen; with some, it opens the request list; on error, it falls back to
                        // the new-request screen.
                        requestProvider.getAllRequests(new ZendeskCallback<List<Request>>() {
                            @Override
                            public void onSuccess(List<Request> requests) {
                                dismissProgressDialog();

                                if (requests.size() == 0) {
                                    RequestActivity.builder()
                                            .show(MainActivity.this);
                                } else {
                                    RequestListActivity.builder()
                                            .show(MainActivity.this);
                                }
                            }

                            @Override
                            public void onError(ErrorResponse errorResponse) {
                                dismissProgressDialog();

                                RequestActivity.builder()
                                        .show(MainActivity.this);
                            }
                        });
                    }
                });
            } else {
                LinearLayout layoutSupport = layout.findViewById(R.id.layoutSupport);
                layoutSupport.setVisibility(View.GONE);
            }

            ImageView imgEmail = layout.findViewById(R.id.imgEmail);
            imgEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "email");

                    // ACTION_SENDTO with a mailto URI opens an email app addressed to the support
                    // address string.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:" + getResources().getString(R.string.emailaddress_support)));
                    startActivity(emailIntent);
                }
            });

            ImageView imgCallNow = layout.findViewById(R.id.imgCallNow);
            imgCallNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "call");

                    // ACTION_DIAL opens the dialer with the support number filled in, without
                    // placing the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(getString(R.string.number_support_dial)));
                    startActivity(intent);
                }
            });

            ImageView imgFAQ = layout.findViewById(R.id.imgFAQ);
            imgFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logAction(MainActivity.this, "faqs");

                    Intent intent = new Intent(MainActivity.this, FAQActivity.class);
                    startActivity(intent);
                }
            });
            collection.addView(layout);

            return layout;
        }
    }

    /**
     * Static, so it can refresh the widget with no activity at hand, reading msisdn and login code
     * from the SharedPreferences named after the package. It first puts the widget into a loading
     * state, then fills it with the talk, text and data lines and the renewal date. A failed
     * request is only logged, and a non-success reply is ignored, so in those cases the widget
     * keeps its loading state.
     */
    public static void refreshWidget(final Context context) {
        final BalanceRequest requestBalance = new BalanceRequest();

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
        requestBalance.msisdn = prefs.getString("msisdn", "");
        requestBalance.login_code = prefs.getString("login_code", "");

        requestBalance.action = new LogActionRequest();
        requestBalance.action.action_type = "widgetBalanceRefresh";

        // The coordinates are read under the same lock that onLocationChanged uses, so latitude
        // and longitude always come from the same fix.
        synchronized(_locationLock) {
            if (_latitude != null && _longitude != null) {
                requestBalance.action.latitude = _latitude.toString();
                requestBalance.action.longitude = _longitude.toString();
            }
        }

        GsonRequest<BalanceResponse> gsonRequest = new GsonRequest<BalanceResponse>(
                getAPIUrl(context),
                requestBalance,
                BalanceResponse.class,
                null,
                new Response.Listener<BalanceResponse>() {
                    @Override
                    public void onResponse(BalanceResponse response) {
                        if (response.status.equals("success")) {
                            Date dtValidTo = null;
                            try {
                                // If maxValidTo does not parse, dtValidTo stays null and the
                                // renewal line is left empty.
                                dtValidTo = _dateFormatIn.parse(response.balances.totalBalance.maxValidTo);
                            } catch (ParseException ex) {

                            }

                            // Each of the three lines is built in its own try block, so a
                            // non-numeric allotment or balance drops only that line. For example,
                            // talk balance 150 of allotment 500 gives the talk label followed by
                            // "150 of 500", and "UNLTD" gives the unlimited label.
                            String stats = "";
                            try {
                                if (response.balances.totalBalance.allotmentTalk.equals("UNLTD")) {
                                    stats = context.getString(R.string.lbl_widget_talk) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentTalk);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceTalk);
                                    stats = context.getString(R.string.lbl_widget_talk) + " " + String.format("%d of %d", Math.round(balance), Math.round(allotment));
                                }
                            } catch (NumberFormatException ex) { }

                            try {
                                if (response.balances.totalBalance.allotmentText.equals("UNLTD")) {
                                    stats += "\n" + context.getString(R.string.lbl_widget_text) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentText);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceText);
                                    stats += "\n" + context.getString(R.string.lbl_widget_text) + " " + String.format("%d of %d", Math.round(balance), Math.round(allotment));
                                }
                            } catch (NumberFormatException ex) { }

                            try {
                                if (response.balances.totalBalance.allotmentData.equals("UNLTD")) {
                                    stats += "\n" + context.getString(R.string.lbl_widget_data) + " " + context.getString(R.string.lbl_unlimited);
                                } else {
                                    // Data values are divided by 1024. For example, balance 1536
                                    // and allotment 2048 give "1.50 of 2GB"; the balance keeps two
                                    // decimals and the allotment is rounded to a whole number.
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentData);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceData);
                                    DecimalFormat df = new DecimalFormat("#0.00");
                                    stats += "\n" + context.getString(R.string.lbl_widget_data) + " " + String.format("%s of %dGB", df.format(balance/1024), Math.round(allotment/1024));
                                }
                            } catch (NumberFormatException ex) { }

                            // Saving the link here lets the "earn" intent and the earn-minutes
                            // dialog open it even if the activity has not yet refreshed.
                            if (response.components != null) {
                                // As in refreshBalance, the earn-minutes component's url is kept.
                                for (BalanceResponse.Component c : response.components) {
                                    if (LOCATIONID_EARNMINS.equals(c.locationId)) {
                                        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), MODE_PRIVATE);
                                        prefs.edit().putString("rewardslink", c.url).apply();
                                    }
                                }
                            }

                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                            // A fresh RemoteViews carries only the values set below to
                            // Widget.setLoggedIn.
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

                            views.setTextViewText(R.id.lblStats, stats);
                            views.setViewVisibility(R.id.progressBarWidget, View.INVISIBLE);

                            // The renewal date uses the "MM/dd/yyyy" pattern in the formatter's
                            // default time zone.
                            if (dtValidTo != null) {
                                SimpleDateFormat dateFormatPlanOut = new SimpleDateFormat("MM/dd/yyyy");
                                String renewDate = context.getString(R.string.lbl_widget_renews) + " " + dateFormatPlanOut.format(dtValidTo);

                                views.setTextViewText(R.id.lblRenewDate, renewDate);
                            } else {
                                views.setTextViewText(R.id.lblRenewDate, "");
                            }

                            Widget.setLoggedIn(context, appWidgetManager, 0, new ComponentName(context, Widget.class), views);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());
                    }
                });

        // Before the request is queued, the widget shows the loading state: empty stats and
        // renewal text, with the progress bar visible. The success path hides the progress bar
        // again.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.lblStats, "");
        views.setTextViewText(R.id.lblRenewDate, "");
        views.setViewVisibility(R.id.progressBarWidget, View.VISIBLE);

        Widget.setLoggedIn(context, appWidgetManager, 0, new ComponentName(context, Widget.class), views);

        // This method is static and has no activity, so it makes its own Volley queue once.
        if (_widgetRequestQueue == null)
            _widgetRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        _widgetRequestQueue.add(gsonRequest);
    }

    /**
     * Sends a balance request tagged "balanceRefresh" through queueAPICall. On success it updates
     * the home gauges, the plan and component lists, the button labels and visibility, the saved
     * flags, the widget and the stored preferences, and it may open the service or email dialogs.
     * Non-success replies either log out, warn about an outdated app or show the error. It writes
     * home-page fields, so callers must run it only after getViewHome has built that page.
     */
    public void refreshBalance() {
        final BalanceRequest requestBalance = new BalanceRequest();

        requestBalance.msisdn = getPreference("msisdn");
        requestBalance.login_code = getPreference("login_code");

        requestBalance.action = new LogActionRequest();
        requestBalance.action.action_type = "balanceRefresh";

        synchronized(_locationLock) {
            if (_latitude != null && _longitude != null) {
                requestBalance.action.latitude = _latitude.toString();
                requestBalance.action.longitude = _longitude.toString();
            }
        }

        GsonRequest<BalanceResponse> gsonRequest = new GsonRequest<BalanceResponse>(
                getAPIUrl(this),
                requestBalance,
                BalanceResponse.class,
                null,
                new Response.Listener<BalanceResponse>() {
                    @Override
                    public void onResponse(BalanceResponse response) {
                        if (response.status.equals("success")) {
                            Date dtValidTo = null;
                            String stats = "";

                            // The apk link stored here is what the drawer's upgrade entry passes
                            // to the outdated-app dialog.
                            setPreference("apklink", response.apk_deep_link);
                            setPreference("firstName", response.firstName);
                            setPreference("lastName", response.lastName);

                            try {
                                dtValidTo = _dateFormatIn.parse(response.balances.totalBalance.maxValidTo);
                            } catch (ParseException ex) { }

                            // The gauges sweep 300 degrees at full balance. Unlimited shows a full
                            // 300, and otherwise the angle is balance / allotment * 300; for
                            // example, 150 of 500 gives 90 degrees. Labels show the balance
                            // rounded, so 149.6 becomes 150.
                            try {
                                if (response.balances.totalBalance.allotmentTalk.equals("UNLTD")) {
                                    _lblBalanceTalk1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphTalk1.setAngle(300f);

                                    _lblBalanceTalk2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphTalk2.setAngle(300f);

                                    stats = getApplicationContext().getString(R.string.lbl_widget_talk) + " " + getApplicationContext().getString(R.string.lbl_unlimited);
                                } else {
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentTalk);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceTalk);
                                    _lblBalanceTalk1.setText(String.format("%d", Math.round(balance)));
                                    _lblBalanceTalk2.setText(String.format("%d", Math.round(balance)));
                                    stats = String.format("%d of %d", Math.round(balance), Math.round(allotment));
                                    stats = getApplicationContext().getString(R.string.lbl_widget_talk) + " " + stats;

                                    _viewGraphTalk1.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                    _viewGraphTalk2.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                }
                            } catch (NumberFormatException ex) { }

                            try {
                                if (response.balances.totalBalance.allotmentText.equals("UNLTD")) {
                                    stats += "\n" + getApplicationContext().getString(R.string.lbl_widget_text) + " " + getApplicationContext().getString(R.string.lbl_unlimited);

                                    _lblBalanceText1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphText1.setAngle(300f);

                                    _lblBalanceText2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphText2.setAngle(300f);
                                } else {
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentText);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceText);
                                    _lblBalanceText1.setText(String.format("%d", Math.round(balance)));
                                    _lblBalanceText2.setText(String.format("%d", Math.round(balance)));
                                    String stats2 = String.format("%d of %d", Math.round(balance), Math.round(allotment));
                                    stats += "\n" + getApplicationContext().getString(R.string.lbl_widget_text) + " " + stats2;

                                    _viewGraphText1.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                    _viewGraphText2.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                }
                            } catch (NumberFormatException ex) { }

                            try {
                                if (response.balances.totalBalance.allotmentData.equals("UNLTD")) {
                                    _lblBalanceData1.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphData1.setAngle(300f);

                                    _lblBalanceData2.setText(getApplicationContext().getString(R.string.lbl_unlimited));
                                    _viewGraphData2.setAngle(300f);

                                    stats += "\n" + getApplicationContext().getString(R.string.lbl_widget_data) + " " + getApplicationContext().getString(R.string.lbl_unlimited);
                                } else {
                                    // The data labels show the balance divided by 1024 with two
                                    // decimals and "GB" added. For example, 1536 shows as
                                    // "1.50GB", and the gauge still uses the raw ratio, 1536 /
                                    // 2048 * 300 = 225 degrees.
                                    Double allotment = Double.valueOf(response.balances.totalBalance.allotmentData);
                                    Double balance = Double.valueOf(response.balances.totalBalance.balanceData);
                                    DecimalFormat df = new DecimalFormat("#0.00");
                                    String stats2 = String.format("%s of %dGB", df.format(balance/1024), Math.round(allotment/1024));
                                    Log.d(TAG, "balanceData: " + balance);
                                    _lblBalanceData1.setText(String.format("%sGB", df.format(balance/1024)));
                                    _lblBalanceData2.setText(String.format("%sGB", df.format(balance/1024)));
                                    stats += "\n" + getApplicationContext().getString(R.string.lbl_widget_data) + " " + stats2;

                                    _viewGraphData1.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                    _viewGraphData2.setAngle(Double.valueOf((balance / allotment) * 300).intValue());
                                }
                            } catch (NumberFormatException ex) { }

                            // The plan list is rebuilt from scratch on each reply. Plans with code
                            // "BP3" are left out of the list.
                            _planAdapter.clear();
                            String planNames = "";
                            for (BalanceResponse.PlanBalance p : response.balances.planBalances) {
                                if (!p.code.equals("BP3")) {
                                    _planAdapter.add(p);

                                    if (planNames.length() > 0) planNames += "\n\n";
                                    planNames += p.name;

                                    if (p.balances != null && p.balances.length > 0) {
                                        if (p.balances[0].validTo != null) {
                                            // This pattern sets no time zone, so the expiry is
                                            // formatted in the default zone, unlike the EST
                                            // formatting in PlanAdapter.
                                            SimpleDateFormat dateFormatPlanOut = new SimpleDateFormat("MMMM d, hh:mm");
                                            try {
                                                Date dtValidToPlan = _dateFormatIn.parse(p.balances[0].validTo);
                                                planNames += "\n" + getApplicationContext().getString(R.string.lbl_expires);
                                                planNames += " ";
                                                planNames += dateFormatPlanOut.format(dtValidToPlan);

                                                // For lifeline accounts, every plan with a parsable
                                                // expiry sets the reload gauge and the countdown, so
                                                // the last such plan in reply order wins. Thirty
                                                // days left maps to 300 degrees; for example, 15
                                                // days left gives 150 degrees.
                                                if (getPreferenceBoolean("lifeline")) {
                                                    Date c = Calendar.getInstance().getTime();
                                                    double days = ((double)dtValidToPlan.getTime() - (double)c.getTime()) / (1000.0 * 60 * 60 * 24);
                                                    int degrees = (int) Math.floor((days / 30) * 300);

                                                    _viewGraphReload.setAngle(degrees, true);

                                                    synchronized(_expirationDateLock) {
                                                        _expirationDate = dtValidToPlan;
                                                    }

                                                    // The countdown is redrawn at once rather than
                                                    // waiting for the next minute tick.
                                                    setCountdownLabel();
                                                }
                                            } catch (ParseException ex) {

                                            }
                                        }
                                    }
                                }
                            }
                            _planAdapter.notifyDataSetChanged();

                            // The lifeline flag is stored only after the plan loop, so that loop
                            // used the value from the previous reply. The recertify visibility
                            // below reads the new value.
                            setPreferenceBoolean("lifeline", isLifelineCustomer(response.lifeline_status));

                            // Collects every location id in the reply, so that the button
                            // visibility below depends only on this reply.
                            HashSet<String> locationIds = new HashSet<>();
                            _componentAdapter.clear();

                            BalanceResponse.Component componentEmailVerify = null;

                            if (response.components != null) {
                                for (BalanceResponse.Component c : response.components) {
                                    locationIds.add(c.locationId);

                                    // Ids that match no case are still counted in locationIds, but
                                    // they neither label a button nor add a row.
                                    switch (c.locationId) {
                                        case LOCATIONID_BUYPLAN:
                                            _btnBuyPlan.setText(getLanguage(MainActivity.this) == "es" ? c.displayTextSpanish : c.displayText);
                                            break;
                                        case LOCATIONID_EARNMINS:
                                            _btnEarnMinutes.setText(getLanguage(MainActivity.this) == "es" ? c.displayTextSpanish : c.displayText);

                                            // The stored rewards link is the one that the
                                            // earn-minutes dialog and the "earn" intent open.
                                            setPreference("rewardslink", c.url);

                                            _rewardDialogText = getLanguage(MainActivity.this) == "es" ? c.descriptionSpanish : c.description;
                                            break;
                                        case LOCATIONID_EMAILVERIFY:
                                            // prompt for email verification
                                            componentEmailVerify = c;
                                            break;
                                        case LOCATIONID_PROMOCODE:
                                            _btnPromoCode.setText(getLanguage(MainActivity.this) == "es" ? c.displayTextSpanish : c.displayText);
                                            break;
                                        case LOCATIONID_RECERTIFY:
                                            _btnRecertify.setText(getLanguage(MainActivity.this) == "es" ? c.displayTextSpanish : c.displayText);
                                            break;
                                        case LOCATIONID_RESOURCE:
                                            _componentAdapter.add(c);
                                            break;
                                    }

                                    if (c.locationId.equals(LOCATIONID_EMAILVERIFY)) {
                                        componentEmailVerify = c;
                                    }
                                }
                            }
                            _componentAdapter.notifyDataSetChanged();

                            // The resources page, its drawer entry and its tab follow whether any
                            // resource component arrived. The tab-count checks keep repeated
                            // replies from adding a second resources tab or removing a tab that is
                            // already gone.
                            if (_componentAdapter.isEmpty()) {
                                _pagerAdapter.showResources(false);
                                findViewById(R.id.lblResourcesDrawer).setVisibility(View.GONE);
                                if (_layoutTab.getTabCount() == 4) {
                                    _layoutTab.removeTabAt(3);
                                }
                            } else {
                                _pagerAdapter.showResources(true);
                                findViewById(R.id.lblResourcesDrawer).setVisibility(View.VISIBLE);
                                if (_layoutTab.getTabCount() == 3) {
                                    _layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_resources)).setTag(3));
                                }
                            }

                            // A button shows only when a component with its id is in this reply.
                            // Recertify also needs the lifeline flag stored just above.
                            _btnPromoCode.setVisibility(locationIds.contains(LOCATIONID_PROMOCODE) ? View.VISIBLE : View.GONE);

                            if (!BuildUtil.isLiberty())
                                _btnEarnMinutes.setVisibility(locationIds.contains(LOCATIONID_EARNMINS) ? View.VISIBLE : View.GONE);

                            _btnRecertify.setVisibility(locationIds.contains(LOCATIONID_RECERTIFY) && getPreferenceBoolean("lifeline") ? View.VISIBLE : View.GONE);
                            _btnBuyPlan.setVisibility(locationIds.contains(LOCATIONID_BUYPLAN) ? View.VISIBLE : View.GONE);

                            // These flags are saved for getViewHome, which applies them when the
                            // pager rebuilds the home page.
                            _btnPromoCodeVisible = _btnPromoCode.getVisibility() == View.VISIBLE;
                            _btnEarnMinutesVisible = _btnEarnMinutes.getVisibility() == View.VISIBLE;

                            _btnBuyPlanVisible = _btnBuyPlan.getVisibility() == View.VISIBLE;
                            _btnRecertifyVisible = _btnRecertify.getVisibility() == View.VISIBLE;

                            // The widget gets the same stats text that refreshWidget would build,
                            // with the progress bar left as it is.
                            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MainActivity.this);
                            RemoteViews views = new RemoteViews(MainActivity.this.getPackageName(), R.layout.widget);

                            views.setTextViewText(R.id.lblStats, stats);

                            if (dtValidTo != null) {
                                SimpleDateFormat dateFormatPlanOut = new SimpleDateFormat("MM/dd/yyyy");
                                String renewDate = getString(R.string.lbl_widget_renews) + " " + dateFormatPlanOut.format(dtValidTo);

                                views.setTextViewText(R.id.lblRenewDate, renewDate);
                            } else {
                                views.setTextViewText(R.id.lblRenewDate, "");
                            }

                            Widget.setLoggedIn(MainActivity.this, appWidgetManager, 0, new ComponentName(MainActivity.this, Widget.class), views);

                            // A lifeline account whose daysSinceLastActivity is above 3 gets the
                            // service confirmation dialog. For example, 4 shows it and 3 does not.
                            if (isLifelineCustomer(response.lifeline_status)) {
                                Integer daysSinceLastActivity = response.daysSinceLastActivity;
                                if (daysSinceLastActivity > 3) {
                                    showServiceConfirmationDialog();
                                }
                            }

                            // An email_verified_y_n of "N" asks for an email, and
                            // showEmailVerificationDialog limits that to once per 24 hours.
                            if (response.email_verified_y_n != null) {
                                if (response.email_verified_y_n.equals("N")) {
                                    showEmailVerificationDialog(componentEmailVerify);
                                }
                            }
                        } else {
                            // Error code "3000" logs out, and "4000" shows the outdated-app dialog
                            // with this response. Any other code shows error_message.
                            if (response.error_code.equals("3000")) {
                                logout();
                            } else if (response.error_code.equals("4000")) {
                                showAlertOutdatedApp(response, false);
                            } else {
                                showAlert(getString(R.string.dlg_error), response.error_message);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are only logged, and the screen keeps the values from
                        // the last successful reply.
                        Log.d(TAG, error.toString());
                    }
                });

        queueAPICall(gsonRequest);
    }

    /**
     * Shows the email prompt at most once per 24 hours. With no stored date, the default is
     * exactly one day ago, so hours comes out as 24 and the first prompt shows. Cancel and a
     * successful submit both record the time. A failed submit does not, so the prompt can return
     * on the next reply. For example, a prompt 23.5 hours ago gives hours 23, and the prompt is
     * skipped.
     */
    private void showEmailVerificationDialog(BalanceResponse.Component componentEmailVerify) {
        Date dtLastNotify = getPreferenceDate("emailVerifyLastNotification", new Date(new Date().getTime() - (1000 * 60 * 60 * 24)));
        Date dtNow = new Date();

        long diff = dtNow.getTime() - dtLastNotify.getTime();
        int hours = (int) (diff / (1000 * 60 * 60));

        if (hours >= 24) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            final EditText txtEmailAddress = new EditText(MainActivity.this);

            // A component with the email-verify id supplies the title from its description and the
            // message from its display text. Without one, the default strings are used.
            if (componentEmailVerify == null) {
                builder.setTitle(R.string.dlg_email_verify);
                builder.setMessage(R.string.dlg_email_enter);
            } else {
                builder.setTitle(getLanguage(MainActivity.this) == "es" ? componentEmailVerify.descriptionSpanish : componentEmailVerify.description);
                builder.setMessage(getLanguage(MainActivity.this) == "es" ? componentEmailVerify.displayTextSpanish : componentEmailVerify.displayText);
            }
            builder.setView(txtEmailAddress);
            builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    EmailVerifyRequest requestEmailVerify = new EmailVerifyRequest();

                    SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    requestEmailVerify.msisdn = prefs.getString("msisdn", "");
                    requestEmailVerify.login_code = prefs.getString("login_code", "");

                    requestEmailVerify.email = txtEmailAddress.getText().toString();

                    GsonRequest<EmailVerifyResponse> gsonEmailVerify = new GsonRequest<EmailVerifyResponse>(
                            getAPIUrl(MainActivity.this),
                            requestEmailVerify,
                            EmailVerifyResponse.class,
                            null,
                            new Response.Listener<EmailVerifyResponse>() {
                                @Override
                                public void onResponse(EmailVerifyResponse response) {
                                    dismissProgressDialog();

                                    if (response.status.equals("success")) {
                                        setPreferenceDate("emailVerifyLastNotification", new Date());
                                    } else {
                                        showAlert(getString(R.string.dlg_error), response.error_message);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    dismissProgressDialog();
                                    showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
                                }
                            });

                    showProgressDialog(getString(R.string.dlg_checking_email_address));
                    queueAPICall(gsonEmailVerify);
                }
            });
            builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setPreferenceDate("emailVerifyLastNotification", new Date());

                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Copies the expiry under the lock, then splits the time left into whole days, hours and
     * minutes, dropping the seconds. For example, 2 days 5 hours 7 minutes 30 seconds shows as
     * "2d, 5h, 7m". It does nothing until refreshBalance has set an expiry.
     */
    private void setCountdownLabel() {
        Date expirationDate;

        synchronized(_expirationDateLock) {
            expirationDate = _expirationDate;
        }

        if (expirationDate == null) return;

        // Get the representations of the dates from the calendar
        Date c = Calendar.getInstance().getTime();
        Date d = expirationDate;

        // Get msec from each, and subtract.
        long diff = d.getTime() - c.getTime();
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);

        // The label exists only after getViewHome has built the home page.
        if (_lblCountdownReload != null) {
            _lblCountdownReload.setText(String.format("%dd, %dh, %dm", diffDays, diffHours, diffMinutes));
        }
    }

    /**
     * The dialog has only an OK button. OK sends a LogCustomerInteractionRequest with the stored
     * credentials, and either outcome just clears the progress dialog.
     */
    private void showServiceConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.dlg_continueservice);
        builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                showProgressDialog("");

                LogCustomerInteractionRequest requestLogCustomerInteraction = new LogCustomerInteractionRequest();

                requestLogCustomerInteraction.msisdn = getPreference("msisdn");
                requestLogCustomerInteraction.login_code = getPreference("login_code");

                GsonRequest<LogCustomerInteractionResponse> gsonLifelineActivityValidation =
                        new GsonRequest<LogCustomerInteractionResponse>(
                                getAPIUrl(MainActivity.this),
                                requestLogCustomerInteraction,
                                LogCustomerInteractionResponse.class,
                                null,
                                new Response.Listener<LogCustomerInteractionResponse>() {
                                    @Override
                                    public void onResponse(LogCustomerInteractionResponse response) {
                                        dismissProgressDialog();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        dismissProgressDialog();
                                    }
                                });
                queueAPICall(gsonLifelineActivityValidation);
            }
        });
        builder.show();
    }

    /**
     * The load is posted to the UI thread, since the ad is loaded from callbacks such as
     * onRewardedVideoAdClosed.
     */
    private void loadRewardedVideoAd() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());
            }
        });
    }

    /**
     * Shows the rewarded ad if one is already loaded. Otherwise it shows a progress dialog, starts
     * a load on the UI thread, and shows the ad only if isLoaded is true right after that call;
     * the progress dialog is dismissed in both cases.
     */
    private void showRewardsAd() {
        if (_rewardedVideoAd.isLoaded()) {
            _rewardedVideoAd.show();
        } else {
            showProgressDialog("Loading...");

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _rewardedVideoAd.loadAd("ca-app-pub-3940256099942544/5224354917", new AdRequest.Builder().build());

                    if (_rewardedVideoAd.isLoaded()) {
                        dismissProgressDialog();
                        _rewardedVideoAd.show();
                    } else {
                        dismissProgressDialog();
                    }
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Starts loading the next ad as soon as one closes.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Stores each fix under _locationLock. Both refreshBalance and the static refreshWidget read
     * these values on their next request.
     */
    @Override
    public void onLocationChanged(Location location) {
        synchronized(_locationLock) {
            _latitude = location.getLatitude();
            _longitude = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Logs the action, clears the stored credentials, the email reminder date and the payslip URL,
     * switches the widget to its logged-out views, then opens LoginActivity and finishes this
     * activity.
     */
    private void logout() {
        logAction(MainActivity.this, "logout");

        setPreference("msisdn", null);
        setPreference("login_code", null);
        setPreference("emailVerifyLastNotification", null);
        setPreference("payslipURL", null);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        Widget.setLoggedOut(this, appWidgetManager, 0, new ComponentName(this, Widget.class), views);

        Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intentLogin);

        finish();
    }

    /**
     * Polls for a notice while the screen is visible. A reply with a notice and an interval
     * schedules the next poll and shows the notice; for example, "300" means 300000 ms. A notice
     * without an interval returns without scheduling, which stops the poll until the next
     * onResume. No notice means another try in 60 seconds, and a network error schedules nothing.
     */
    private void getNotice() {
        if (!_isVisible) {
            return;
        }

        NoticeRequest request = new NoticeRequest();

        request.msisdn = getPreference("msisdn");
        request.login_code = getPreference("login_code");

        // The language is read once, when the request is made, and the dialog texts use it.
        final String language = getLanguage(this);
        GsonRequest<NoticeResponse> gsonRequest = new GsonRequest<NoticeResponse>(
                getAPIUrl(this),
                request,
                NoticeResponse.class,
                null,
                new Response.Listener<NoticeResponse>() {
                    @Override
                    public void onResponse(final NoticeResponse response) {
                        if (response.notice != null) {
                            if (response.notice.interval_seconds == null) return;

                            _customHandler.postDelayed(_noticeThread, Integer.valueOf(response.notice.interval_seconds) * 1000);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setTitle(language.equals("es") ? response.notice.display_text_spanish : response.notice.display_text);
                            builder.setMessage(language.equals("es") ? response.notice.description_spanish : response.notice.description);

                            builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK opens SelectContactsActivity only for the in-app contacts
                                    // link; any other hyperlink just closes the dialog.
                                    if (response.notice.hyperlink != null && response.notice.hyperlink.equals("standupwireless://smscontacts")) {
                                        Intent intent = new Intent(MainActivity.this, SelectContactsActivity.class);
                                        startActivity(intent);
                                        dialog.cancel();
                                    } else {
                                        dialog.cancel();
                                    }
                                }
                            });
                            // "Do not show again" reports the notice id to the server through
                            // doNotShowNoticeAgain.
                            builder.setNegativeButton(R.string.dlg_button_do_not_show_again, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doNotShowNoticeAgain(response.notice.notice_id);
                                    dialog.dismiss();
                                }
                            });

                            builder.show();
                        } else {
                            _customHandler.postDelayed(_noticeThread, 60000);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        queueAPICall(gsonRequest);
    }

    /**
     * Sends the notice id with the stored credentials. Both the reply and any error are ignored.
     */
    private void doNotShowNoticeAgain(String notice_id) {
        NoticeDisplayRequest request = new NoticeDisplayRequest();

        request.msisdn = getPreference("msisdn");
        request.login_code = getPreference("login_code");
        request.notice_id = notice_id;

        GsonRequest<NoticeDisplayResponse> gsonRequest = new GsonRequest<NoticeDisplayResponse>(
                getAPIUrl(this),
                request,
                NoticeDisplayResponse.class,
                null,
                new Response.Listener<NoticeDisplayResponse>() {
                    @Override
                    public void onResponse(NoticeDisplayResponse response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        queueAPICall(gsonRequest);
    }

    /**
     * Waits for the first global layout, when the view's width has been measured, then sets its
     * height to that width and removes the listener so this runs once. For example, a measured
     * width of 240 px gives a height of 240 px.
     */
    private void setViewHeightToWidth(final View view) {
        final ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = view.getMeasuredWidth();
                view.setLayoutParams(params);

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
