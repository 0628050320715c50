// Stand-in for the Google Maps SDK's BitmapDescriptorFactory, for running the app under
// Robolectric here; not the real SDK.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
