// Stand-in for the Google Maps SDK's GoogleMap, for running the app under Robolectric here;
// not the real SDK. There are no tiles: markers are image views over the map's plain
// FrameLayout, placed by projecting their position around the camera target. Each marker view's
// tag is its Marker, and a click on it goes to the marker click listener.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private boolean myLocationEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);

    GoogleMap(FrameLayout view) {
        this.view = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeMarkers();
            }
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Like the real map, refuses to enable the location layer without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            throw new SecurityException("the my-location layer needs a location permission");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Moves the camera at once (no animation). */
    public void animateCamera(CameraUpdate update) {
        camera = update.resolve(width(), height());
        placeMarkers();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("the marker has no position");
        }
        final Marker marker = new Marker(options.getPosition());
        ImageView icon = new ImageView(view.getContext());
        icon.setImageResource(options.getIcon() != null ? options.getIcon().getResourceId() : android.R.drawable.ic_dialog_map);
        icon.setTag(marker);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unless the listener consumes the click, the camera centres on the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
            }
        });
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        place(icon, marker);
        return marker;
    }

    private void placeMarkers() {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTag() instanceof Marker) {
                place((ImageView) child, (Marker) child.getTag());
            }
        }
    }

    // The bottom centre of the icon points at the marker's position.
    private void place(ImageView icon, Marker marker) {
        double scale = CameraUpdate.WORLD_SIZE * Math.pow(2, camera.zoom);
        double x = (CameraUpdate.x(marker.getPosition().longitude) - CameraUpdate.x(camera.target.longitude)) * scale + width() / 2.0;
        double y = (CameraUpdate.y(marker.getPosition().latitude) - CameraUpdate.y(camera.target.latitude)) * scale + height() / 2.0;
        Drawable drawable = icon.getDrawable();
        int iconWidth = drawable != null ? Math.max(drawable.getIntrinsicWidth(), 0) : 0;
        int iconHeight = drawable != null ? Math.max(drawable.getIntrinsicHeight(), 0) : 0;
        icon.setTranslationX((float) (x - iconWidth / 2.0));
        icon.setTranslationY((float) (y - iconHeight));
    }

    // Before the first layout the screen size stands in for the map's.
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private boolean hasPermission(String permission) {
        Context context = view.getContext();
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
