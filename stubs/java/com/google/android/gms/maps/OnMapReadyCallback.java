// Stand-in for the Google Maps SDK's OnMapReadyCallback, for running the app under Robolectric
// here; not the real SDK.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
