/*
 * Runs a background loop that, once a day, sends a logDeviceId action carrying the stored msisdn
 * and the device's ANDROID_ID to the API. onCreate builds the Volley queue, and the loop thread
 * uses it. _thread is shared between onStartCommand, which starts a loop only when none is
 * running, and onDestroy, which clears it and interrupts the loop. Replies are not acted on, and
 * nothing is retried before the next daily pass.
 */
package com.pribezo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pribezo.activities.ActivityBase;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LogActionRequest;
import com.pribezo.api.valueObjects.LogActionResponse;

public class ETService extends Service {
    private RequestQueue _requestQueue;
    /**
     * Volatile because the loop reads it on its own thread and must see the clear made by
     * onDestroy.
     */
    private volatile Thread _thread;

    @Override
    public void onCreate() {
        super.onCreate();

        _requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The loop runs on its own thread, while the request itself is queued on Volley. One loop
        // runs per service, and the interrupt from onDestroy ends it.
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        // A fresh request is built on each pass, so a msisdn saved after the
                        // service started is sent on the next pass; an empty string is sent when
                        // none is stored.
                        LogActionRequest logActionRequest = new LogActionRequest();
                        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                        logActionRequest.msisdn = sharedPreferences.getString("msisdn", "");
                        logActionRequest.action_type = "logDeviceId";
                        logActionRequest.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        connectivityManager.getActiveNetworkInfo();

                        GsonRequest request = new GsonRequest<LogActionResponse>(ActivityBase.getAPIUrl(getApplicationContext()), logActionRequest, LogActionResponse.class, null, new Response.Listener<LogActionResponse>() {
                            @Override
                            public void onResponse(LogActionResponse response) {
                                Log.d("", "");
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("", "");
                            }
                        });

                        // Adding only queues the request, and the send and its callbacks run on
                        // Volley's threads, so this pass does not wait for the reply.
                        _requestQueue.add(request);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try{
                        // onDestroy clears _thread before it interrupts, so a stop that came
                        // during the pass above, whose interrupt may have been swallowed there,
                        // ends the loop here.
                        if (_thread != this) {
                            return;
                        }
                        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int.
                        Thread.sleep(24 * 60 * 60 * 1000);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        };

        // A second start while the loop runs builds a thread object that is dropped without being
        // started.
        if (_thread == null) {
            _thread = thread;
            thread.start();
        }
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Thread thread = _thread;
        _thread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
