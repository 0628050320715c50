// Stand-in for the Zendesk Support SDK's RequestActivity, for running the app under Robolectric
// here; not the real SDK. Without a request id it asks for a new request and keeps it in memory;
// with one it shows that request's description.
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import zendesk.support.Request;
import zendesk.support.Support;

public class RequestActivity extends Activity {
    static final String EXTRA_REQUEST_ID = "zendesk.support.request.REQUEST_ID";
    static final String EXTRA_BACK_INTENT = "zendesk.support.request.BACK_INTENT";

    // The resumed request screen, if any.
    private static RequestActivity showing;

    private String requestId;
    private TextView description;

    public static Builder builder() {
        return new Builder();
    }

    /** Refreshes the screen of this request if it is the one showing now. */
    public static boolean refreshIfShowing(String requestId) {
        if (showing == null || requestId == null || !requestId.equals(showing.requestId)) {
            return false;
        }
        showing.showDescription();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        if (requestId == null) {
            final EditText input = new EditText(this);
            input.setHint("How can we help?");
            Button send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.getText().toString().trim();
                    if (text.length() == 0) {
                        input.setError("Enter a message");
                    } else if (Support.INSTANCE.provider().requestProvider().addRequest(text) == null) {
                        input.setError("Support is not set up");
                    } else {
                        finish();
                    }
                }
            });
            layout.addView(input);
            layout.addView(send);
        } else {
            description = new TextView(this);
            layout.addView(description);
            showDescription();
        }
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (showing == this) {
            showing = null;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void finish() {
        // A deep link opens this screen in a task of its own; leaving it goes to the back intent.
        Intent back = getIntent().getParcelableExtra(EXTRA_BACK_INTENT);
        if (back != null && isTaskRoot()) {
            startActivity(back);
        }
        super.finish();
    }

    private void showDescription() {
        Request request = Support.INSTANCE.provider().requestProvider().findRequest(requestId);
        description.setText(request != null ? request.getDescription() : "Request " + requestId);
    }

    public static class Builder {
        private String requestId;

        public Builder withRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, RequestActivity.class).putExtra(EXTRA_REQUEST_ID, requestId);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        /** A broadcast for DeepLinkReceiver, which opens this request's screen. */
        public Intent deepLinkIntent(Context context, Intent backIntent) {
            return new Intent(context, DeepLinkReceiver.class)
                    .putExtra(EXTRA_REQUEST_ID, requestId)
                    .putExtra(EXTRA_BACK_INTENT, backIntent);
        }
    }
}
