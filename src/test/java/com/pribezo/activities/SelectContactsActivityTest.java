/*
 * Robolectric tests for choosing contacts to tell about a new number and for the SMS preview that
 * follows. A stub contacts provider is registered under the contacts authority, so the contact
 * screen reads a fixed set of rows, one of them a duplicate number in another format. The contact
 * screen lists each number once in one format, and the numbers ticked go to SendSMSActivity in a
 * list extra. The tests return results by hand with receiveResult: a sent result from the preview
 * finishes the contact screen, while a cancel keeps its ticks. The preview builds its message from
 * the stored customer name and number, opens the SMS app with every number, and logs the send to
 * the server.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectContactsActivityTest extends ApiTestCase {

    /** The phone's numbers, one row per number as in the contacts provider; Ann's is stored twice. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The query ignores uri, projection, selection and sort order and returns the same
            // four rows with only the name and number columns.
            MatrixCursor cursor = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[] {"Ann", "555-111-2222"});
            cursor.addRow(new Object[] {"Ann", "(555) 111-2222"});
            cursor.addRow(new Object[] {"Bob", "+1 555 333 4444"});
            cursor.addRow(new Object[] {"Cy", "5556667777"});
            return cursor;
        }

        /**
         * onCreate returns true so the provider is treated as loaded; the write methods do
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Opens the contact list with the permission granted and the phone book above. */
    private static ActivityController<SelectContactsActivity> open() {
        // The permission must be granted before setup, since the contact screen reads the provider
        // while it is being created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under the contacts authority routes the activity's contact queries to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        return Robolectric.buildActivity(SelectContactsActivity.class).setup();
    }

    private static boolean checked(ListView list, int row) {
        // getChildAt indexes visible rows, which matches the adapter positions here because all
        // three rows fit on screen.
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.checkContact)).isChecked();
    }

    @Test
    public void eachNumberIsListedOnceAndTheChosenOnesGoToThePreview() {
        SelectContactsActivity activity = open().get();
        ListView list = activity.findViewById(R.id.listViewContact);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText() + " " + ((TextView) list.getChildAt(i).findViewById(R.id.number)).getText());
        }
        // The two spellings of the first contact's number collapse into one row, and the country
        // code and spacing are rewritten into the same format.
        assertEquals(List.of("Ann (555) 111-2222", "Bob (555) 333-4444", "Cy (555) 666-7777"), rows);
        // Next stays disabled until at least one number is ticked.
        assertFalse(activity.findViewById(R.id.btnNext).isEnabled());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        assertTrue(checked(list, 2));
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());
        activity.findViewById(R.id.btnNext).performClick();

        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SendSMSActivity.class.getName(), preview.getComponent().getClassName());
        // The numbers are sorted before comparing because the test does not fix their order in the
        // extra.
        assertEquals(List.of("(555) 111-2222", "(555) 666-7777"), preview.getStringArrayListExtra("extra_numbers").stream().sorted().toList());
        // A sent result from the preview closes the contact screen.
        shadowOf(activity).receiveResult(preview, ActivityBase.RESULT_SENT, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePicksStayWhenThePreviewIsBackedOutOfAndCanBeUnticked() {
        ActivityController<SelectContactsActivity> controller = open();
        SelectContactsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listViewContact);
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        activity.findViewById(R.id.btnNext).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Pausing and stopping first delivers the result as it would arrive while the preview
        // covered the screen.
        controller.pause().stop();
        shadowOf(activity).receiveResult(preview, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();
        // Idling lets anything the resumed screen posted run before the ticks are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(checked(list, 0));
        // Rows 0 and 2 stay ticked after the cancel, and row 1, never touched, stays clear.
        assertFalse(checked(list, 1));
        assertTrue(checked(list, 2));

        // A second click on a ticked row unticks it, so only the last number is sent.
        shadowOf(list).performItemClick(0);
        assertFalse(checked(list, 0));
        activity.findViewById(R.id.btnNext).performClick();
        preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("(555) 666-7777"), preview.getStringArrayListExtra("extra_numbers"));
    }

    @Test
    public void thePreviewNamesTheCustomerAndSendGoesToTheSmsAppThenIsLogged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored number and names are what the preview message is built from.
        preferences().edit()
                .putString("msisdn", "5551234567").putString("firstName", "Pat").putString("lastName", "Lee").apply();
        Intent intent = new Intent(context, SendSMSActivity.class)
                .putStringArrayListExtra("extra_numbers", new ArrayList<>(List.of("(555) 111-2222", "(555) 666-7777")));
        SendSMSActivity activity = Robolectric.buildActivity(SendSMSActivity.class, intent).setup().get();

        String message = "Hey! It's Pat Lee; this is my new phone number: (555) 123-4567. Please update your contact information.";
        assertEquals(message, ((TextView) activity.findViewById(R.id.lblSMSPreview)).getText().toString());
        // The detail line counts the numbers passed in, here two.
        assertTrue(((TextView) activity.findViewById(R.id.lblSMSDetail)).getText().toString().contains(" 2 contacts."));
        activity.findViewById(R.id.btnSend).performClick();

        Intent sms = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Every number goes into one sms: address, joined by commas, with the message as the body
        // extra.
        assertEquals("sms:(555) 111-2222,(555) 666-7777", sms.getDataString());
        assertEquals(message, sms.getStringExtra("sms_body"));
        // Even a cancel from the SMS app is logged and the preview finishes with the sent result,
        // as the checks below expect.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_CANCELED, null);
        waitFor(() -> server.loggedActions().contains("smsContact"));
        assertTrue(activity.isFinishing());
        assertEquals(ActivityBase.RESULT_SENT, shadowOf(activity).getResultCode());
    }
}
