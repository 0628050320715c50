package com.pribezo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.pribezo.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
     * The app's preferences file, named after its package.
     */
    protected static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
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
     * Counts the live threads whose class name starts with the prefix.
     */
    protected static long threads(String classPrefix) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(classPrefix)).count();
    }

    /**
     * Starts the stand-in with one of its settings changed.
     */
    protected void restartServerWith(String setting, String value) throws IOException {
        server.stop();
        Path data = Files.createTempDirectory("apidata");
        for (Path file : Files.newDirectoryStream(Paths.get("stubs/data"))) {
            Files.copy(file, data.resolve(file.getFileName()));
        }
        JsonObject settings = JsonParser.parseString(Files.readString(data.resolve("settings.json"))).getAsJsonObject();
        settings.addProperty(setting, value);
        Files.writeString(data.resolve("settings.json"), settings.toString());
        server = ApiServer.start(ApiServer.DEFAULT_PORT, data);
    }

    /**
     * Runs the action and waits for the dialog that it leads to, past any progress dialog.
     */
    protected static AlertDialog nextDialog(Runnable action) throws InterruptedException {
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Asks for a code for the number on the sign-in screen; answers the dialog that follows.
     */
    protected static AlertDialog askForCode(LoginActivity activity, String msisdn) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText(msisdn);
        return nextDialog(() -> activity.findViewById(R.id.btnLogin).performClick());
    }

    /**
     * Enters the code in the code prompt; answers the activity, which finishes once signed in.
     */
    protected static void enterCode(AlertDialog prompt, String code) {
        ((EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Signs in from the launcher as the user does, with the code that the stand-in texted.
     */
    protected LoginActivity signIn(String msisdn) throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        enterCode(askForCode(activity, msisdn), server.lastCode(msisdn));
        waitFor(activity::isFinishing);
        return activity;
    }
}
