// Stand-in for the Zendesk SDK's Zendesk core entry point, for running the app under Robolectric
// here; not the real SDK. State is kept in memory for the life of the process.
package zendesk.core;

import android.content.Context;

import com.zendesk.util.StringUtils;

public enum Zendesk {
    INSTANCE;

    private final Provider provider = new Provider();
    private boolean initialized;
    private Identity identity;

    /** Initialized only when the URL, app id and client id are all non-empty. */
    public void init(Context context, String url, String appId, String clientId) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        initialized = StringUtils.hasLengthMany(url, appId, clientId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public Provider provider() {
        return provider;
    }

    /** Test hook: forgets initialization, identity and the registered device identifier. */
    public void reset() {
        initialized = false;
        identity = null;
        provider.pushRegistrationProvider.forget();
    }

    public class Provider {
        private final PushRegistrationProvider pushRegistrationProvider = new PushRegistrationProvider(Zendesk.this);

        public PushRegistrationProvider pushRegistrationProvider() {
            return pushRegistrationProvider;
        }
    }
}
