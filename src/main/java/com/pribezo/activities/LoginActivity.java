/*
 * Runs the phone-number login: the user enters a 10-digit number, the API is asked to send a login
 * code, and a dialog collects that code for a second API call. If preferences already hold msisdn
 * and login_code, onCreate skips all of this and opens MainActivity, passing on any ticket_id
 * extra. Preferences carry state between launches: login_code_sent makes the code dialog reappear
 * next time, and a successful login stores login_code and clears login_code_sent. Failed responses
 * branch on error_code: 3000 opens a dialog linking to BYOPActivity, and 4000 goes to
 * showAlertOutdatedApp. The phone field may be filled from the device's line number.
 */
package com.pribezo.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.LoginCodeRequest;
import com.pribezo.api.valueObjects.LoginCodeResponse;
import com.pribezo.api.valueObjects.LoginRequest;
import com.pribezo.api.valueObjects.LoginResponse;
import com.pribezo.services.ETService;
import com.pribezo.utils.PermissionUtil;
import com.google.android.gms.ads.MobileAds;

public class LoginActivity extends ActivityBase {

    private static final String TAG = LoginActivity.class.getName();

    private EditText _phoneNumber = null;
    private Button _btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These start on every launch, before the early exit below, so they run for users who are
        // already logged in too.
        MobileAds.initialize(this, getString(R.string.ad_id_app));
        startService(new Intent(this, ETService.class));

        // Forwarded to MainActivity only on the already-logged-in path; the full login path later
        // opens MainActivity without it.
        String ticketID = null;
        if( getIntent().getExtras() != null ) {
            ticketID = getIntent().getExtras().getString( "ticket_id" );
        }

        // Both keys are written only by a successful login in showCodeDialog, so their presence
        // means the user has already logged in.
        if(getPreference("msisdn") != null && getPreference("login_code") != null){

            Intent intent = new Intent(this, MainActivity.class);
            if( ticketID != null ) {
                intent.putExtra( "ticket_id", ticketID );
            }
            startActivity(intent);
            // finish removes this screen from the back stack, and return skips inflating the login
            // layout.
            finish();
            return;
        }

        // Check if it have permission to Read Phone's info (Necessary for 6.0 or higher)
        if(Build.VERSION.SDK_INT>=23) {
            // On API 23 and up the grant is handled at runtime and onRequestPermissionsResult
            // fills the number in once it is granted; earlier versions grant it at install, so
            // PermissionUtil is just told it is allowed.
            PermissionUtil.checkPermission(this, Manifest.permission.READ_PHONE_STATE, getString(R.string.dlg_phone_number_necessary));
        } else {
            PermissionUtil.allow(Manifest.permission.READ_PHONE_STATE);
        }

        setContentView(R.layout.activity_login);

        TextView lblAppVersion = (TextView)findViewById( R.id.lblAppVersion );
        lblAppVersion.setText(String.format("v%s (%s)", "1.0.0", 12));

        _phoneNumber = (EditText) findViewById( R.id.phoneNumber );
        _phoneNumber.setTransformationMethod( new NumericKeyBoardTransformationMethod() );
        // _btnLogin is assigned a few lines below; this watcher fires only on later edits, and
        // populatePhoneNumber sets text only after that assignment.
        _phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables the button only at exactly 10 characters after cleaning: (555) 123-4567
                // becomes 5551234567 and enables it, while 15551234567 has 11 and does not.
                String phoneNumber = cleanPhoneNumber(s.toString());
                _btnLogin.setEnabled( phoneNumber.length() == 10 );
            }
        });
        _btnLogin = (Button)findViewById( R.id.btnLogin );
        // Starts disabled until the watcher sees a valid number.
        _btnLogin.setEnabled( false );

        //Try to populate the phone number
        populatePhoneNumber();

        // Click button to validate number
        _btnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                //Disable button to prevent another calls
                _btnLogin.setEnabled( false );
                final LoginCodeRequest loginCodeRequest = new LoginCodeRequest();
                // The number is sent in its cleaned form, the same form the watcher accepted.
                loginCodeRequest.msisdn = cleanPhoneNumber( _phoneNumber.getEditableText().toString() );

                GsonRequest loginCodeRequestCall = new GsonRequest<LoginCodeResponse>(
                        getAPIUrl(LoginActivity.this),
                        loginCodeRequest,
                        LoginCodeResponse.class,
                        null,
                        new Response.Listener<LoginCodeResponse>() {

                            @Override
                            public void onResponse(final LoginCodeResponse loginCodeResponse) {
                                dismissProgressDialog();

                                // Saving msisdn and login_code_sent before showing the dialog
                                // means that if the app closes before the code is entered, the
                                // check at the end of onCreate reopens the dialog on the next
                                // launch.
                                if( loginCodeResponse.status.equals( "success" ) ) {
                                    setPreference( "msisdn", cleanPhoneNumber( loginCodeRequest.msisdn ) );
                                    setPreference( "login_code_sent", "true" );

                                    showCodeDialog( loginCodeRequest.msisdn );
                                }
                                else {
                                    // Only error codes 3000 and 4000 get their own dialogs; any
                                    // other failure shows the server's error_message.
                                    if(loginCodeResponse.error_code.equals("3000")){ //Others vendors
                                        showAlertOtherVendor(loginCodeResponse);
                                    }
                                    else if(loginCodeResponse.error_code.equals("4000")){
                                        showAlertOutdatedApp(loginCodeResponse, true);
                                    }
                                    else {
                                        showAlert(getString(R.string.dlg_error), loginCodeResponse.error_message);
                                    }
                                }

                                // Re-enabled after every response, success or not, so the user can
                                // request another code.
                                _btnLogin.setEnabled( true );
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                dismissProgressDialog();
                                showAlert( getString( R.string.dlg_error ), getString( R.string.dlg_unable_to_connect ) );
                                // Same re-enable on network failure, since the button was disabled
                                // before queuing.
                                _btnLogin.setEnabled( true );
                            }
                        });

                showProgressDialog( getString( R.string.dlg_validating_number ) );
                queueAPICall( loginCodeRequestCall );
            }
        } );

        View termsAndConditions = findViewById(R.id.termsAndConditions);
        termsAndConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms open in a WebView inside an alert; the client loads every clicked link in
                // that same WebView and returns true, so links are not handed to another app.
                AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
                alert.setTitle(R.string.dlg_terms_conditions);

                WebView wv = new WebView(LoginActivity.this);
                wv.loadUrl(getString(R.string.url_terms_conditions));
                wv.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url){
                        view.loadUrl(url);

                        return true;
                    }
                });

                alert.setView(wv);
                alert.setNegativeButton(R.string.dlg_button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        });

        // Runs after the layout is built so the dialog shows over it; this resumes a code request
        // made in an earlier session.
        if(getPreference("msisdn") != null && getPreference("login_code_sent") != null){
            showCodeDialog(getPreference("msisdn"));
        }
    }

    /**
     * Shown for error_code 3000: text and button label come from the response, the Spanish
     * versions when the language is es. The button opens BYOPActivity with campaign_offer_url plus
     * ?l= and the language, e.g. en gives ...?l=en, then cancels the dialog.
     */
    private void showAlertOtherVendor(final LoginCodeResponse response){
        LayoutInflater inflater = getLayoutInflater();
        final View dialoglayout = inflater.inflate( R.layout.dialog_byop, null );

        AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );
        builder.setView( dialoglayout );

        builder.setCancelable( true );

        final String language = getLanguage( LoginActivity.this );
        // Created before the listeners are attached so they can capture it and cancel it.
        final AlertDialog dialog = builder.create();

        View sendButton = dialoglayout.findViewById( R.id.btnBYOP );
        sendButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent intent = new Intent( LoginActivity.this, BYOPActivity.class );
                intent.putExtra( "BYOPActivity.INTENT_CAMPAIGN_OFFER_URL", response.campaign_offer_url + "?l=" + language );
                startActivity( intent );

                dialog.cancel();
            }
        } );

        View cancelButton = dialoglayout.findViewById( R.id.lblCancel );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                dialog.cancel();
            }
        } );

        TextView lblByop = (TextView)dialoglayout.findViewById( R.id.lblBYOP );
        lblByop.setText( language.equals( "es" ) ? response.campaign_copy_spanish : response.campaign_copy );

        // Same view as sendButton above, looked up again as a Button to set its label.
        Button btnByop = (Button)dialoglayout.findViewById( R.id.btnBYOP );
        btnByop.setText( language.equals( "es" ) ? response.campaign_button_spanish : response.campaign_button );

        dialog.show();
    }

    /**
     * msisdn comes either from the request just confirmed or from preferences when resuming; the
     * entered code is sent with it in a LoginRequest.
     */
    private void showCodeDialog(final String msisdn){
        AlertDialog.Builder builder = new AlertDialog.Builder( LoginActivity.this );

        final EditText txtAppVerification = new EditText( LoginActivity.this );
        txtAppVerification.setTransformationMethod( new NumericKeyBoardTransformationMethod() );
        txtAppVerification.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setTitle(R.string.dlg_app_verification);
        builder.setMessage(R.string.dlg_enter_verification_code);
        builder.setView( txtAppVerification );
        builder.setPositiveButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Closing the input dialog first leaves only the progress dialog on screen during
                // the call.
                dialogInterface.cancel();

                final LoginRequest loginRequest = new LoginRequest();
                loginRequest.msisdn = msisdn;
                loginRequest.login_code = txtAppVerification.getEditableText().toString();

                GsonRequest loginRequestCall = new GsonRequest<LoginResponse>(
                        getAPIUrl(LoginActivity.this),
                        loginRequest,
                        LoginResponse.class,
                        null,
                        new Response.Listener<LoginResponse>() {

                            @Override
                            public void onResponse( LoginResponse loginResponse ) {
                                dismissProgressDialog();

                                if( loginResponse.status.equals( "success" ) ) {
                                    // These become the credentials the early check in onCreate
                                    // looks for; login_code_sent is cleared so the code dialog is
                                    // not offered again, and the lifeline flag comes from
                                    // isLifelineCustomer on lifeline_status.
                                    setPreference( "msisdn", cleanPhoneNumber( loginRequest.msisdn ) );
                                    setPreference( "login_code", loginRequest.login_code );
                                    setPreference( "login_code_sent", null );
                                    setPreferenceBoolean( "lifeline", isLifelineCustomer( loginResponse.lifeline_status ) );

                                    Intent intent = new Intent( LoginActivity.this, MainActivity.class );
                                    startActivity( intent );
                                    // finish keeps the back button from returning to the login
                                    // screen.
                                    finish();
                                }
                                else {
                                    // Unlike the code request, 3000 gets no special handling here;
                                    // only 4000 does.
                                    if(loginResponse.error_code.equals("4000")){
                                        showAlertOutdatedApp(loginResponse, true);
                                    }
                                    else {
                                        showAlert(getString(R.string.dlg_error), loginResponse.error_message);
                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed login leaves login_code_sent set, so the code dialog
                                // also returns on the next launch.
                                dismissProgressDialog();
                                showAlert( getString( R.string.dlg_error ), getString( R.string.dlg_unable_to_connect ) );
                            }
                        });

                showProgressDialog( getString( R.string.dlg_logging_in ) );
                queueAPICall( loginRequestCall );
            }
        });
        builder.show();
    }

    /**
     * Extends PasswordTransformationMethod but hands the source back unchanged, so typed
     * characters show as they are instead of being masked.
     */
    private class NumericKeyBoardTransformationMethod extends PasswordTransformationMethod {

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source; //do nothing
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked; when it is granted, the phone field is filled
        // again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            populatePhoneNumber();
        }
    }

    /**
     * Fills the field from the SIM's line number when it has 11 characters, none of them ?, and
     * drops a leading 1: 15551234567 becomes 5551234567, which the watcher accepts. Any exception,
     * such as a missing permission, is swallowed and leaves the field as it was.
     */
    private void populatePhoneNumber(){
        try {

            TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String phone = tMgr.getLine1Number();

            //Get the phone number if its only have 11 numbers and prevent some "hiding";
            if(phone.length()==11 && phone.indexOf("?")==-1){
                //Do nothing
            }
            else {
                phone = null;
            }

            //Clean the country code (1)
            if (phone.length() == 11 && phone.indexOf("1") == 0) {
                phone = phone.substring(1);
            }

            _phoneNumber.setText(phone);
        }
        catch ( Exception e ) { }
    }

    /**
     * Removes only spaces, dashes, brackets and underscores; other characters stay, so +1 555 123
     * 4567 cleans to +15551234567, 12 characters, which the watcher rejects.
     */
    private String cleanPhoneNumber(String text){
        return text.replace(" ", "").replace("-", "").replace("(", "").replace(")", "").replace("_", "");
    }
}
