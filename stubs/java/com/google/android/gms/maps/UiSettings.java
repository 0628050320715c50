// Stand-in for the Google Maps SDK's UiSettings, for running the app under Robolectric here;
// not the real SDK.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
