// Stand-in for the Google Maps SDK's CameraUpdate, for running the app under Robolectric here;
// not the real SDK. Positions use a plain Web Mercator projection, 256 pixels wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    static final double WORLD_SIZE = 256;
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update on a map of the given size in pixels. */
    CameraPosition resolve(int width, int height) {
        if (bounds == null) {
            return position;
        }
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        LatLng center = new LatLng(latitude((north + south) / 2),
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double zoom = Math.min(zoomToFit(east - west, width - 2 * padding), zoomToFit(south - north, height - 2 * padding));
        return new CameraPosition(center, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    /** Longitude as a fraction of the world's width, from the west edge. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude as a fraction of the world's height, from the north edge. */
    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    // The world is WORLD_SIZE * 2^zoom pixels wide, so a span (a fraction of it) fills the
    // pixels at zoom log2(pixels / (span * WORLD_SIZE)).
    private static double zoomToFit(double span, int pixels) {
        if (span <= 0) {
            return MAX_ZOOM;
        }
        return Math.log(Math.max(pixels, 1) / (span * WORLD_SIZE)) / Math.log(2);
    }
}
