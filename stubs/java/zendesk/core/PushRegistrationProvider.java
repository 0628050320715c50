// Stand-in for the Zendesk SDK's PushRegistrationProvider, for running the app under Robolectric
// here; not the real SDK. The identifier is kept in memory instead of being sent to a server.
package zendesk.core;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class PushRegistrationProvider {
    private final Zendesk zendesk;
    private String deviceIdentifier;

    PushRegistrationProvider(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    public void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
        if (!zendesk.isInitialized()) {
            callback.onError(new ErrorResponse("Zendesk is not initialized"));
        } else if (identifier == null || identifier.length() == 0) {
            callback.onError(new ErrorResponse("The device identifier is empty"));
        } else {
            deviceIdentifier = identifier;
            callback.onSuccess(identifier);
        }
    }

    /** Test hook: the identifier of the last successful registration, or null. */
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    void forget() {
        deviceIdentifier = null;
    }
}
