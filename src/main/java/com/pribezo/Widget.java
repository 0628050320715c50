package com.pribezo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.pribezo.activities.LoginActivity;
import com.pribezo.activities.MainActivity;

/**
 * Home-screen widget with the talk, text and data balances and the renew date. A tap opens the
 * app.
 */
public class Widget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("login_code", null) != null) {
            MainActivity.refreshWidget(context);
        } else {
            setLoggedOut(context, appWidgetManager, 0, new ComponentName(context, Widget.class), new RemoteViews(context.getPackageName(), R.layout.widget));
        }
    }

    /**
     * Shows the views as the caller filled them, on every instance of the widget.
     */
    public static void setLoggedIn(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ComponentName componentName, RemoteViews views) {
        Intent intent = new Intent(context, LoginActivity.class);
        views.setOnClickPendingIntent(R.id.lblStats, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
    }

    /**
     * Replaces the balances with the sign-in prompt.
     */
    public static void setLoggedOut(Context context, AppWidgetManager appWidgetManager, int appWidgetId, ComponentName componentName, RemoteViews views) {
        views.setTextViewText(R.id.lblStats, context.getString(R.string.lbl_widget_signed_out));
        views.setTextViewText(R.id.lblRenewDate, "");
        views.setViewVisibility(R.id.progressBarWidget, View.INVISIBLE);
        setLoggedIn(context, appWidgetManager, appWidgetId, componentName, views);
    }
}
