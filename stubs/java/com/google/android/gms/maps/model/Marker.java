// Stand-in for the Google Maps SDK's Marker, for running the app under Robolectric here;
// not the real SDK. GoogleMap shows each marker as a child view of the map whose view tag is
// this Marker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private Object tag;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
