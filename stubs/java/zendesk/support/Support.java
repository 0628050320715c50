// Stand-in for the Zendesk Support SDK's Support entry point, for running the app under
// Robolectric here; not the real SDK.
package zendesk.support;

import android.content.Context;

import zendesk.core.Zendesk;
import zendesk.support.request.RequestActivity;

public enum Support {
    INSTANCE;

    private final Provider provider = new Provider();
    Zendesk zendesk;

    public void init(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    public Provider provider() {
        return provider;
    }

    /** True only when that request's screen is showing now; the screen is then refreshed. */
    public boolean refreshRequest(String requestId, Context context) {
        return isReady() && RequestActivity.refreshIfShowing(requestId);
    }

    /** Test hook: forgets initialization and every kept request. */
    public void reset() {
        zendesk = null;
        provider.requestProvider.forget();
    }

    boolean isReady() {
        return zendesk != null && zendesk.isInitialized();
    }

    public class Provider {
        private final RequestProvider requestProvider = new RequestProvider(Support.this);

        public RequestProvider requestProvider() {
            return requestProvider;
        }
    }
}
