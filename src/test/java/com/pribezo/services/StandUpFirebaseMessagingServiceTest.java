package com.pribezo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;
import zendesk.core.Zendesk;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;

@RunWith(RobolectricTestRunner.class)
public class StandUpFirebaseMessagingServiceTest extends ApiTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandUpFirebaseMessagingService service;

    @Before
    public void createService() {
        Zendesk.INSTANCE.reset();
        Support.INSTANCE.reset();
        // Only create() runs; the tests call the messaging callbacks themselves.
        service = Robolectric.buildService(StandUpFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage push(String ticketId) {
        Bundle bundle = new Bundle();
        if (ticketId != null) {
            bundle.putString("ticket_id", ticketId);
        }
        // Firebase reads "gcm.n.e" = "1" as marking the data as a notification message, with the
        // gcm.n title and body below.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Support");
        bundle.putString("gcm.n.body", "We answered your request.");
        return new RemoteMessage(bundle);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aNewTokenIsSentOnceKeptAndRegisteredWithSupport() throws Exception {
        // As MainActivity has set up support for the signed-in number.
        Zendesk.INSTANCE.init(app, app.getString(R.string.zendesk_url), app.getString(R.string.zendesk_appid), app.getString(R.string.zendesk_clientid));
        // apply() writes asynchronously, but SharedPreferences updates its in-memory values at
        // once, so the service sees the number immediately.
        preferences().edit().putString("msisdn", "5551234567").apply();

        service.onNewToken("token-1");

        // The app clears the flag once the server has answered.
        waitFor(() -> !preferences().getBoolean("fcmtokenchanged", true));
        // fcmToken returns the token the server last received for that number through
        // updateFCMToken.
        assertEquals("token-1", server.fcmToken("5551234567"));
        assertEquals("token-1", preferences().getString("fcmtoken", null));
        assertEquals("token-1", Zendesk.INSTANCE.provider().pushRegistrationProvider().getDeviceIdentifier());

        // A freshly started server has no stored tokens. Assigning it to server lets the later
        // checks query the new instance.
        server.stop();
        server = ApiServer.start(ApiServer.DEFAULT_PORT);
        // Sending the unchanged token-1 again must not reach the server; the assertNull at the end
        // confirms this.
        service.onNewToken("token-1");
        preferences().edit().putString("msisdn", "5559876543").apply();
        // A different token under a new number must be uploaded for that number.
        service.onNewToken("token-2");
        waitFor(() -> "token-2".equals(server.fcmToken("5559876543")));
        assertNull(server.fcmToken("5551234567"));
    }

    @Test
    public void aTicketPushIsANotificationThatOpensTheTicket() throws Exception {
        service.onMessageReceived(push("7"));

        // get(0) is the first notification posted.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Support", shadowOf(notification).getContentTitle().toString());
        assertEquals("We answered your request.", shadowOf(notification).getContentText().toString());
        // Firing the content intent starts its activity, which the shadow application records; the
        // start is polled for below.
        notification.contentIntent.send();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ticket = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), ticket.getComponent().getClassName());
        // The ticket id travels under the extra key RequestActivity reads.
        assertEquals("7", ticket.getStringExtra("zendesk.support.request.REQUEST_ID"));
    }

    @Test
    public void aTicketPushWhileItsScreenShowsPostsNothing() {
        // show(app) only records a start intent. The next line builds RequestActivity from that
        // intent and resumes it, so the ticket screen is showing when the push arrives.
        RequestActivity.builder().withRequestId("7").show(app);
        ActivityController<RequestActivity> ticket = Robolectric.buildActivity(RequestActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        service.onMessageReceived(push("7"));
        // Paused only after the push, so the screen was in the resumed state throughout
        // onMessageReceived.
        ticket.pause();

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aPushWithoutTicketOrNotificationDoesNothing() {
        // Has notification fields but no ticket id.
        service.onMessageReceived(push(null));
        Bundle dataOnly = new Bundle();
        dataOnly.putString("ticket_id", "7");
        // Has a ticket id but no notification fields.
        service.onMessageReceived(new RemoteMessage(dataOnly));

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
