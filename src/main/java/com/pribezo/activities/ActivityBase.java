package com.pribezo.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogActionResponse;
import com.pribezo.api.valueObjects.ResponseBase;

import java.util.Date;

/**
 * Base of every screen: the API queue, the preferences file named after the package, and the
 * dialogs that all screens share.
 */
public class ActivityBase extends AppCompatActivity {

    /**
     * Result of SendSMSActivity once the message was handed on, which also closes the contact
     * selection.
     */
    public static final int RESULT_SENT = RESULT_FIRST_USER;

    private RequestQueue _requestQueue;
    private ProgressDialog _progressDialog;

    public static String getAPIUrl(Context context) {
        return context.getString(R.string.url_api);
    }

    /**
     * The phone's language as a two-letter code, such as "en" or "es".
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * "5551234567" and "+1 555-123-4567" both show as "(555) 123-4567". Anything that is not ten
     * digits, after a leading country code 1, is returned as it came.
     */
    public static String formatPhoneNumber(String number) {
        if (number == null) {
            return "";
        }

        String digits = number.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            digits = digits.substring(1);
        }
        if (digits.length() != 10) {
            return number;
        }

        return String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6));
    }

    /**
     * Lifeline accounts have lifeline_status "Y".
     */
    public static boolean isLifelineCustomer(String lifelineStatus) {
        return "Y".equalsIgnoreCase(lifelineStatus);
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    public String getPreference(String key) {
        return preferences().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setPreference(String key, String value) {
        if (value == null) {
            preferences().edit().remove(key).apply();
        } else {
            preferences().edit().putString(key, value).apply();
        }
    }

    public boolean getPreferenceBoolean(String key) {
        return getPreferenceBoolean(key, false);
    }

    public boolean getPreferenceBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public void setPreferenceBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public Date getPreferenceDate(String key, Date defaultValue) {
        return preferences().contains(key) ? new Date(preferences().getLong(key, 0)) : defaultValue;
    }

    public void setPreferenceDate(String key, Date value) {
        preferences().edit().putLong(key, value.getTime()).apply();
    }

    public void queueAPICall(Request<?> request) {
        if (_requestQueue == null) {
            _requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        _requestQueue.add(request);
    }

    /**
     * Logs a page view or a button tap for the signed-in number. The answer is not used.
     */
    public void logAction(Context context, String action) {
        LogActionRequest request = new LogActionRequest();
        request.msisdn = getPreference("msisdn");
        request.login_code = getPreference("login_code");
        request.action_type = action;

        queueAPICall(new GsonRequest<LogActionResponse>(getAPIUrl(context), request, LogActionResponse.class, null, new Response.Listener<LogActionResponse>() {
            @Override
            public void onResponse(LogActionResponse response) {
            }
        }, null));
    }

    public AlertDialog showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    public void showProgressDialog(String message) {
        if (_progressDialog == null) {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setCancelable(false);
        }
        _progressDialog.setMessage(message);
        _progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    /**
     * Asks for the newer build at the response's apk_deep_link. Only a cancelable prompt can be
     * put off.
     */
    public void showAlertOutdatedApp(final ResponseBase response, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dlg_upgrade);
        builder.setMessage(R.string.dlg_outdated_app);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.dlg_button_upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (response.apk_deep_link != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.apk_deep_link)));
                }
            }
        });
        if (cancelable) {
            builder.setNegativeButton(R.string.dlg_button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }
        builder.show();
    }

    /**
     * Shows the page at url in the screen's WebView, following its links inside it.
     */
    protected void showWebPage(String url) {
        setContentView(R.layout.activity_webview);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
