/*
 * Shows a web page in a WebView after posting a login form to it, choosing between two flows by
 * BuildUtil.isLiberty(). When that check is false, onCreate starts GetTokenTask. It fetches the
 * login page on a background thread, pulls the _token form value out of the HTML and copies the
 * response cookies into the shared CookieManager. Its onPostExecute then calls loginStandUp on the
 * main thread to post the token and the stored msisdn. When the check is true, no token is fetched
 * and loginLiberty posts only the msisdn at once, with getBaseURL picking the host for both flows.
 */
package com.pribezo.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribezo.R;
import com.pribezo.utils.BuildUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

public class BuyPlanActivity extends ActivityBase {

    private static final String TAG = BuyPlanActivity.class.getName();

    private WebView _webView;
    /**
     * Set by GetTokenTask.doInBackground; stays null if the page had no _token field or the
     * request threw.
     */
    private String _token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_webview);

        // The task only runs in the background here; its onPostExecute runs later on the main
        // thread, after onCreate has returned, so _webView below is already assigned when
        // loginStandUp uses it.
        if( !BuildUtil.isLiberty() ) {
            new GetTokenTask().execute();
        }

        _webView = (WebView) findViewById(R.id.webView);
        _webView.setWebViewClient(new WebViewClient());
        _webView.getSettings().setJavaScriptEnabled( true );

        if( BuildUtil.isLiberty() ){
            loginLiberty();
        }
    }

    /**
     * Called only from onPostExecute, so _token has been written by then; the cookies GetTokenTask
     * put into CookieManager are there for the WebView to use with this post to /post_login.
     */
    private void loginStandUp(){
        CookieManager cookieManager = CookieManager.getInstance();

        _webView.setVisibility( View.VISIBLE );

        String format = "_token=%s&phone=%s&isApp=1";
        String postData = String.format( format, _token, getPreference( "msisdn" ) );

        String url = getBaseURL() + "/post_login";
        _webView.postUrl( url, postData.getBytes( Charset.forName( "UTF-8" ) ) );
    }

    /**
     * Needs no token, so it posts just msisdn, as UTF-8 bytes, to the base address itself rather
     * than to a sub-path.
     */
    private void loginLiberty(){
        CookieManager cookieManager = CookieManager.getInstance();

        _webView.setVisibility( View.VISIBLE );

        String format = "msisdn=%s";
        String postData = String.format( format, getPreference( "msisdn" ) );

        String url = getBaseURL();
        _webView.postUrl( url, postData.getBytes( Charset.forName( "UTF-8" ) ) );
    }

    private class GetTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            HttpURLConnection connection = null;
            String token = null;

            try {
                // Requests the login page in the app language, e.g. language es gives /login?l=es
                // on the base URL.
                String urlString = getBaseURL() + String.format( "/login?l=%s", getLanguage( BuyPlanActivity.this ) );

                connection = (HttpURLConnection) new URL( urlString ).openConnection();
                connection.setRequestMethod( "GET" );

                InputStreamReader in = new InputStreamReader( (InputStream) connection.getContent() );
                BufferedReader buff = new BufferedReader( in );
                String content = "", line;
                do {
                    line = buff.readLine();
                    content += line;
                } while( line != null );

                // Finds the hidden field by plain text search: in value="abc" the position moves
                // past the pattern and the substring runs to the next quote, giving abc; if the
                // pattern is absent token stays null.
                String pattern = "\"_token\" value=\"";
                int pos = content.indexOf( pattern );
                if( pos != -1 ) {
                    pos += pattern.length();

                    token = content.substring( pos, content.indexOf( "\"", pos ) );
                }

                // Each Set-Cookie header is handed to the WebView's CookieManager so the later
                // WebView post can share this HTTP session.
                List<String> cookiesHeader = connection.getHeaderFields().get( "Set-Cookie" );

                CookieManager cookieManager = CookieManager.getInstance();
                if( cookiesHeader != null ) {
                    for( String cookie : cookiesHeader ) {
                        cookieManager.setCookie( urlString, cookie );
                    }
                }
            }
            catch( Exception e ) {
                // Any failure is only logged; the task still returns normally and onPostExecute
                // still runs the login post.
                Log.d( TAG, String.valueOf( e ) );
            }
            finally {
                if( connection != null ) {
                    connection.disconnect();
                }
            }

            // Written on the background thread; AsyncTask runs onPostExecute only after
            // doInBackground returns, so loginStandUp sees this value.
            _token = token;
            return token;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String token) {
            _token = _token;
            
            dismissProgressDialog();
            loginStandUp();
        }
    }

    /**
     * Returns one of two fixed addresses; the non-Liberty one has paths appended by callers, while
     * the Liberty one is already a full page address.
     */
    private String getBaseURL(){
        String baseURL = "https://myaccount.vendor-a.example";
        if( BuildUtil.isLiberty() ){
            baseURL = "https://app.vendor-b.example/add-airtime-app.php";
        }

        return baseURL;
    }
}
