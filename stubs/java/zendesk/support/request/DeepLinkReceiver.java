// Part of the stand-in for the Zendesk Support SDK, for running the app under Robolectric here;
// not the real SDK. Receives RequestActivity deep-link broadcasts and opens that request.
package zendesk.support.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeepLinkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String requestId = intent.getStringExtra(RequestActivity.EXTRA_REQUEST_ID);
        if (requestId == null || RequestActivity.refreshIfShowing(requestId)) {
            return;
        }
        Intent open = new Intent(context, RequestActivity.class);
        open.putExtras(intent);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
