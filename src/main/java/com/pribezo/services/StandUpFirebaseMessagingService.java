/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is saved, posted to the API and
 * registered with Zendesk for push. An incoming push that carries a ticket id, title and body is
 * passed to the Zendesk Support SDK, and when the SDK does not refresh that request, a system
 * notification is posted that deep-links to the request through MainActivity. The Volley queue is
 * created in onCreate and used by onNewToken, and state shared with the rest of the app lives in
 * the package-named SharedPreferences under msisdn, fcmtoken and fcmtokenchanged.
 */
package com.pribezo.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pribezo.R;
import com.pribezo.activities.MainActivity;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.FCMTokenUpdateRequest;
import com.pribezo.api.valueObjects.FCMTokenUpdateResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.Map;

import zendesk.core.PushRegistrationProvider;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;

public class StandUpFirebaseMessagingService extends FirebaseMessagingService {
    private RequestQueue _requestQueue;

    private static final String ZD_MESSAGE_KEY = "message";
    private static final String ZD_REQUEST_ID_KEY = "zendesk_sdk_request_id";
    /**
     * A fixed id, so each new fallback notification replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 134345;

    @Override
    public void onCreate() {
        super.onCreate();
        _requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    @Override
    public void onNewToken(String token) {
        Log.d("", "Refreshed token: " + token);

        // Send the new token to the app server and register it with Zendesk
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        if (token != null) {
            // A token equal to the stored one is ignored, so repeated callbacks with the same
            // token cause no second upload or registration.
            if (!token.equals(sharedPreferences.getString("fcmtoken", ""))) {
                // Without a stored, non-empty msisdn nothing is saved, so the token is not marked
                // as seen and a later callback with it tries again.
                if (sharedPreferences.getString("msisdn", null) != null && !"".equals(sharedPreferences.getString("msisdn", ""))) {
                    // The token is stored and flagged as changed before the upload, and only a
                    // successful response clears the flag, so it stays true after a failed upload.
                    sharedPreferences.edit().putString("fcmtoken", token).apply();
                    sharedPreferences.edit().putBoolean("fcmtokenchanged", true).apply();

                    FCMTokenUpdateRequest request = new FCMTokenUpdateRequest();
                    request.msisdn = sharedPreferences.getString("msisdn", null);
                    request.fcm_token = token;

                    GsonRequest<FCMTokenUpdateResponse> gsonRequest = new GsonRequest<FCMTokenUpdateResponse>(getResources().getString(R.string.url_api), request, FCMTokenUpdateResponse.class, null, new Response.Listener<FCMTokenUpdateResponse>() {
                        @Override
                        public void onResponse(FCMTokenUpdateResponse response) {
                            sharedPreferences.edit().putBoolean("fcmtokenchanged", false).apply();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });

                    _requestQueue.add(gsonRequest);

                    // Register with Zendesk
                    PushRegistrationProvider provider = Zendesk.INSTANCE.provider().pushRegistrationProvider();
                    // This registration runs whatever the API upload's outcome, and both of its
                    // callbacks do nothing.
                    provider.registerWithDeviceIdentifier(token, new ZendeskCallback<String>() {
                        @Override
                        public void onSuccess(String deviceIdentifier) {
                            // Device identifier successfully registered with Zendesk
                        }

                        @Override
                        public void onError(ErrorResponse errorResponse) {
                            // Device identifier failed to register with Zendesk
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // Read from the data payload; when the key is absent this is null and the check below
        // drops the push.
        String requestId = data.get("ticket_id");

        // A data-only push has no notification, and so no title or body.
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;

        // All three must be non-empty, so a push missing any of them is dropped without a
        // notification, and that includes every data-only push.
        if (StringUtils.hasLengthMany(requestId, title, body)) {
            handleZendeskSdkPush(requestId, title, body);
        }
    }

    private void handleZendeskSdkPush(final String requestId, final String title, final String body) {
        // Initialize the SDK, if it hasn't been initialized already
        if (!Zendesk.INSTANCE.isInitialized()) {
            Context context = getApplicationContext();
            Zendesk zendesk = Zendesk.INSTANCE;
            zendesk.init(context, context.getString(R.string.zendesk_url), context.getString(R.string.zendesk_appid), context.getString(R.string.zendesk_clientid));
            Support.INSTANCE.init(Zendesk.INSTANCE);
        }

        // Try refreshing the request; otherwise show a regular notification
        if (!Support.INSTANCE.refreshRequest(requestId, getApplicationContext())) {
            showNotification(requestId, title, body);
        }
    }

    private void showNotification(String requestId, String title, String body) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getApplicationContext().getResources().getString(R.string.app_name);
        // From Android 8.0 on, a notification needs a channel. The channel id is the app name
        // string, and creating an existing id again leaves that single channel in place.
        createNotificationChannel(notificationManager, channelId);

        Intent notificationIntent = getDeepLinkIntent(requestId);
        // The deep-link intent is sent as a broadcast. Request code 1 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent and replaces its extras, so it carries only the latest request
        // id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        // Will display the notification in the notification bar
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(NotificationManager notificationManager, String channelId) {

        // Channels do not exist before API 26, so on older devices the notification is posted
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String name = getString(R.string.app_name);
        String description = getString(R.string.push_notification_fallback_title);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        // The values alternate off and on times in ms: wait 100, vibrate 200, wait 100, vibrate
        // 200.
        mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
        notificationManager.createNotificationChannel(mChannel);
    }

    private Intent getDeepLinkIntent(String requestId) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

        // The Support SDK builds the returned intent around the MainActivity intent and the given
        // request id.
        return RequestActivity.builder()
                .withRequestId(requestId)
                .deepLinkIntent(getApplicationContext(), notificationIntent);
    }

}
