/*
 * Shows a preview of a new-number text message and hands it to the device's SMS app, addressed to
 * the numbers in the "extra_numbers" extra. The message is built from the stored firstName,
 * lastName and formatted msisdn preferences. When the SMS app returns, the activity logs the
 * action, sets RESULT_SENT and finishes, which closes SelectContactsActivity as well. SendSMSTask
 * sends each message through SmsManager on a background thread and then shows a confirmation
 * dialog that also ends with RESULT_SENT.
 */
package com.pribezo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.pribezo.R;

import java.util.List;

public class SendSMSActivity extends ActivityBase {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final List<String> listNumbers = getIntent().getStringArrayListExtra("extra_numbers");
        final String message = String.format("Hey! It's %s %s; this is my new phone number: %s. Please update your contact information.", getPreference("firstName"), getPreference("lastName"), formatPhoneNumber(getPreference("msisdn")));

        setContentView(R.layout.activity_sendsms);

        TextView lblSMSDetail = (TextView) findViewById(R.id.lblSMSDetail);
        // The plural suffix is added only for more than one number: 1 gives "1 contact", 3 gives
        // "3 contacts".
        lblSMSDetail.setText(String.format("You have selected to share your info with %s contact%s. This is how your message will appear.", listNumbers.size(), listNumbers.size() > 1 ? "s" : ""));

        TextView lblSMSPreview = (TextView) findViewById(R.id.lblSMSPreview);
        lblSMSPreview.setText(message);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // hands the message to the SMS app with all recipients joined by commas
                StringBuilder builder = new StringBuilder("sms:");
                for (int i = 0; i < listNumbers.size(); i++) {

                    // "sms:" is 4 characters, so a length above 4 means a number is already
                    // present. Every number but the first is therefore preceded by a comma, for
                    // example ["111","222"] becomes "sms:111,222".
                    if (builder.length() > 4)
                        builder.append(",");
                    builder.append(listNumbers.get(i));
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(builder.toString()));
                // "sms_body" is the extra that SMS apps read to prefill the message text.
                intent.putExtra("sms_body", message);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This runs on any return from the SMS app, whatever the result code, and RESULT_SENT
        // tells the selection screen to finish too.
        logAction(this, "smsContact");
        setResult(RESULT_SENT);
        finish();
    }

    private class SendSMSTask extends AsyncTask<Void, Void, Void> {

        private List<String> _listNumbers;
        private String _message;

        public SendSMSTask(List<String> listNumbers, String message) {
            _listNumbers = listNumbers;
            _message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // One message per number, with no sent or delivery intents, so send failures are not
            // reported back here.
            for (String number : _listNumbers) {

                SmsManager.getDefault().sendTextMessage(number, null, _message, null, null);
            }

            logAction(SendSMSActivity.this, "smsContact");
            return null;
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Runs on the UI thread after every message has been handed to SmsManager. Choosing OK
         * sets RESULT_SENT before finishing, the same way onActivityResult does.
         */
        protected void onPostExecute(Void result) {

            dismissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(SendSMSActivity.this);
            builder.setMessage("Your messages have been sent.");
            builder.setNegativeButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();

                    setResult(RESULT_SENT);
                    finish();
                }
            });
            builder.show();
        }
    }

}
