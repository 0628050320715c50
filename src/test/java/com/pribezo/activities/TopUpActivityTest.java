/*
 * Robolectric tests for TopUpActivity. They cover the cash locations listed and marked for the
 * device's postal code, row and marker taps, the error dialog when no postal code is found, and
 * the payslip tab. AddressBook replaces every Geocoder's lookup with one shared address. standAt
 * pairs that address with a GPS last-known location, and launchAt also grants fine location before
 * building the activity. Every test signs in first, then polls with waitFor because locations and
 * pages load asynchronously. The asserted names, phones and coordinates depend on what is served
 * for postal code 10001.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.pribezo.ApiTestCase;
import com.pribezo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TopUpActivityTest.AddressBook.class)
public class TopUpActivityTest extends ApiTestCase {

    /** Robolectric's geocoder keeps its answer per instance, and the app makes its own. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so any Geocoder instance answers with whatever standAt stored last. List.of
         * rejects null, so the activity must not geocode before standAt has set this.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored, and the answer is always a
            // one-element list.
            return List.of(address);
        }
    }

    @Before
    public void signIn() throws InterruptedException {
        // The payslip test expects this same number inside the payslip URL.
        signIn("5551234567");
    }

    /** Allowed to locate, at a GPS fix in New York whose address has the postal code. */
    private static TopUpActivity launchAt(String postalCode) {
        // The grant comes before the activity is built, so it finds the permission already held
        // during setup. The grant-afterwards test skips this step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        standAt(postalCode);
        // setup() drives the activity through create, start, resume and visible, so loading begins
        // before this returns.
        return Robolectric.buildActivity(TopUpActivity.class).setup().get();
    }

    private static void standAt(String postalCode) {
        Context context = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7506);
        fix.setLongitude(-73.9935);
        // Stored as the GPS provider's last known location, so it is available without any live
        // updates.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.US);
        // A null postal code is allowed here; noPostalCodeShowsUnableToConnect relies on it.
        address.setPostalCode(postalCode);
        AddressBook.address = address;
    }

    private static List<View> markers(TopUpActivity activity) {
        ViewGroup map = (ViewGroup) activity.findViewById(R.id.map);
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only direct children of the map view whose tag is a Marker are counted, kept in
            // child order. Tests index markers by that order.
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add(map.getChildAt(i));
            }
        }
        return markers;
    }

    private static CameraPosition camera(TopUpActivity activity) {
        // A one-element array lets the callback lambda hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling the main looper runs the getMapAsync callback; without it map[0] would still be
        // null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0].getCameraPosition();
    }

    private static AlertDialog tapMarker(TopUpActivity activity, int index) {
        markers(activity).get(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest dialog, so the click must open a fresh one or this yields an earlier
        // dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theLocationsForThePostalCodeAreListedAndMarkedAndARowCentresTheMap() throws Exception {
        TopUpActivity activity = launchAt("10001");
        ListView list = activity.findViewById(R.id.listViewLocation);
        // Waits for all three locations to arrive before reading rows, since list children exist
        // only after the adapter is filled.
        waitFor(() -> list.getAdapter().getCount() == 3);

        View row = list.getChildAt(0);
        assertEquals("Corner Market", ((TextView) row.findViewById(R.id.lblName)).getText().toString());
        assertEquals("350 W 34th St", ((TextView) row.findViewById(R.id.lblStreet)).getText().toString());
        assertEquals("0.3 miles", ((TextView) row.findViewById(R.id.lblDistance)).getText().toString());
        assertEquals("(212) 555-0101", ((TextView) row.findViewById(R.id.lblPhone)).getText().toString());
        List<View> markers = markers(activity);
        assertEquals(3, markers.size());
        // Marker 1 has the same latitude the camera moves to after row 1 is clicked, tying row and
        // marker order together.
        assertEquals(40.7484, ((Marker) markers.get(1).getTag()).getPosition().latitude, 1e-9);

        shadowOf(list).performItemClick(1);

        CameraPosition camera = camera(activity);
        assertEquals(40.7484, camera.target.latitude, 1e-9);
        assertEquals(-73.9897, camera.target.longitude, 1e-9);
        // A delta of 0 requires a zoom of exactly 17.
        assertEquals(17, camera.zoom, 0);
    }

    @Test
    public void aGrantAfterTheLocationsPageIsBuiltLoadsTheLocations() throws Exception {
        // The location and address are set, but permission is not granted, so the activity has to
        // request it during setup.
        standAt("10001");
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class).setup().get();
        // The request the activity made at setup. If none was made, this is null and the next
        // lines throw.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();

        // The grant is made in the shadow application first, so permission checks made while
        // handling the result see it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // One result matches a request for a single permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        waitFor(() -> markers(activity).size() == 3);
    }

    @Test
    public void aMarkerTapOpensItsMenuWhichDialsOrGuides() throws Exception {
        TopUpActivity activity = launchAt("10001");
        waitFor(() -> markers(activity).size() == 3);

        // Marker 2 is Chelsea Deli. Its menu item 0 dials and item 1 opens navigation.
        AlertDialog menu = tapMarker(activity, 2);
        assertEquals("Chelsea Deli", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        // getNextStartedActivity removes the intent it returns, so the directions check below sees
        // only the next start.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2125550103", dial.getDataString());

        shadowOf(tapMarker(activity, 0)).clickOnItem(1);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Navigation uses the marker's latitude and longitude joined by a comma.
        assertEquals("google.navigation:q=40.7527,-73.9946", directions.getDataString());
    }

    @Test
    public void noPostalCodeShowsUnableToConnect() throws Exception {
        // The address carries no postal code.
        AlertDialog error = nextDialog(() -> launchAt(null));

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dlg_unable_to_connect), shadowOf(error).getMessage().toString());
    }

    @Test
    public void thePayslipTabShowsTheServersPageAndKeepsItsAddress() throws Exception {
        // No permission grant or location is set up; the payslip tab needs neither.
        TopUpActivity activity = Robolectric.buildActivity(TopUpActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.layoutTab)).getTabAt(1).select();
        WebView page = activity.findViewById(R.id.webView);

        // 8089 is ApiServer.DEFAULT_PORT. The path ends with the signed-in number.
        waitFor(() -> "http://localhost:8089/payslip/5551234567".equals(shadowOf(page).getLastLoadedUrl()));
        // The activity also keeps the loaded address under the payslipURL preference.
        assertEquals("http://localhost:8089/payslip/5551234567", activity.getPreference("payslipURL"));
    }
}
