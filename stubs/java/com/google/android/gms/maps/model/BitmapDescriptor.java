// Stand-in for the Google Maps SDK's BitmapDescriptor, for running the app under Robolectric
// here; not the real SDK. It names a drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
