/*
 * Shows a two-page screen: one page finds cash locations near the device and shows them both on a
 * map and in a list, and the other shows a payslip web page. The pager adapter builds each page
 * when it is needed. The locations page makes sure location permission is held and then requests
 * the map. When the map is ready, the screen centres on the last GPS fix and starts a background
 * task that turns that fix into a postal code. The postal code drives an API call whose results
 * fill the list adapter and add map markers. Each marker is tagged with its location, so clicking
 * a marker opens a context menu for calling the location or getting directions. The payslip URL is
 * cached with setPreference and fetched from the API when it is missing.
 */
package com.pribezo.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.CashLocationsRequest;
import com.pribezo.api.valueObjects.CashLocationsResponse;
import com.pribezo.api.valueObjects.PayslipURLRequest;
import com.pribezo.api.valueObjects.PayslipURLResponse;
import com.pribezo.utils.PermissionUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TopUpActivity extends ActivityBase implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener
{
	private static final String TAG = TopUpActivity.class.getName();
	private ViewPager _viewPager;
	private TabLayout _layoutTab;
	private CustomPagerAdapter _pagerAdapter;
	private LocationAdapter _locationAdapter;
	
	private ListView _listViewLocation;
	/**
	 * Null until onMapReady runs, which happens only after location permission is held; the
	 * list-click handler and the locations response both draw on it.
	 */
	private GoogleMap _map;
	/**
	 * Receives every marker added by the locations response; nothing here removes entries.
	 */
	private List<Marker> _listMarker = new ArrayList<Marker>();
	/**
	 * Set by onMarkerClick just before the context menu opens; onCreateContextMenu and
	 * onContextItemSelected read its tag to learn which location was chosen.
	 */
	private Marker _markerCurrent = null;
	/**
	 * Null until the payslip page is built, which is why the payslip response checks it before
	 * loading the URL.
	 */
	private WebView _webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topup);
		
		_viewPager = (ViewPager) findViewById(R.id.viewPager);
		_pagerAdapter = new CustomPagerAdapter(this);
		_viewPager.setAdapter(_pagerAdapter);
		
		_layoutTab = (TabLayout) findViewById(R.id.layoutTab);
		_layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_locations)).setTag(0));
		_layoutTab.addTab(_layoutTab.newTab().setText(getString(R.string.tab_payslip)).setTag(1));
		_layoutTab.setTabGravity(TabLayout.GRAVITY_FILL);
		// setupWithViewPager fills the tab strip from the adapter's page titles, so getPageTitle
		// must keep the same order as instantiateItem.
		_layoutTab.setupWithViewPager(_viewPager);
		
		//get PayslipURL
		if(getPreference("payslipURL") == null)
		{
			// The fetch runs only when no URL is cached yet; the payslip page runs the same check
			// again when it is built.
			getPayslipURL();
		}
	}
	
	/**
	 * Sends the stored msisdn and login code to the API through queueAPICall. On success the URL
	 * is cached and, if the payslip page already exists, loaded straight into it. On error nothing
	 * is stored, so the payslip page will request the URL again the next time it is built.
	 */
	private void getPayslipURL()
	{
		PayslipURLRequest request = new PayslipURLRequest();
		request.msisdn = getPreference("msisdn");
		request.login_code = getPreference("login_code");
		
		GsonRequest<PayslipURLResponse> asyncRequest = new GsonRequest<PayslipURLResponse>(getAPIUrl(TopUpActivity.this), request, PayslipURLResponse.class, null,
	        new Response.Listener<PayslipURLResponse>() {
	            @Override
	            public void onResponse(PayslipURLResponse response)
	            {
	            	setPreference("payslipURL", response.payslip_url);
	            	if(_webView != null)
	            	{
	            		_webView.loadUrl(response.payslip_url);
	            	}
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error)
	            {	            	
	            }
	        });
		queueAPICall(asyncRequest);
	}
	
	/**
	 * Serves exactly two pages: position 0 is locations and position 1 is payslip. Each page's
	 * root view is added to the container and also returned as the page key, so isViewFromObject
	 * only needs to compare identity.
	 */
	public class CustomPagerAdapter extends PagerAdapter 
    {
        private Context _context;

        public CustomPagerAdapter(Context context)
        {
            _context = context;
        }

        @Override
        public int getCount() 
        {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return (view == (View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
        	switch(position)
        	{
        		case 0:
        			return getViewLocations(container);
        		case 1:
        			return getViewPayslip(container);
        		default:
        			// Not reached in practice, because getCount limits positions to 0 and 1.
        			return new View(_context);
        	}
        }
        
        private Object getViewLocations(ViewGroup container)
        {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.tabbody_locations, container, false);
            
            // From API 23 on, location access is a runtime permission and is checked through
            // PermissionUtil; on older versions it is granted at install time and is only passed
            // to PermissionUtil.allow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
            	PermissionUtil.checkPermission(TopUpActivity.this, Manifest.permission.ACCESS_FINE_LOCATION, "");
            }
            else
            {
            	PermissionUtil.allow(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            
            // The map is requested here if location permission is already held at this moment;
            // otherwise onRequestPermissionsResult requests it once the permission is granted.
            if(ContextCompat.checkSelfPermission(TopUpActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	        {
            	SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            	mapFragment.getMapAsync(TopUpActivity.this);
	        }
            
           _listViewLocation = (ListView) layout.findViewById(R.id.listViewLocation);
           // A new adapter is made each time this page is built, and later location results are
           // added to whichever adapter is current.
           _locationAdapter = new LocationAdapter(TopUpActivity.this);
           _listViewLocation.setAdapter(_locationAdapter);
           
           _listViewLocation.setOnItemClickListener(new AdapterView.OnItemClickListener()
           {
        	   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	   {
        		   CashLocationsResponse.CashLocation l = (CashLocationsResponse.CashLocation)_locationAdapter.getItem(position); 
        		   // Coordinates arrive as strings and are parsed here; a latitude of "40.1"
        		   // becomes 40.1. The camera zooms to level 17, the same close zoom that zoomToMe
        		   // uses.
        		   _map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(l.latitude), Double.parseDouble(l.longitude)), 17));
        	   }
           });
           
            container.addView(layout);
            return layout;
        }
        
        private Object getViewPayslip(ViewGroup container)
        {
        	ViewGroup layout = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.tabbody_payslip, container, false);
            _webView = (WebView) layout.findViewById(R.id.webView);
            // With a plain WebViewClient set, links open inside this view instead of being handed
            // to an external browser.
            _webView.setWebViewClient(new WebViewClient());
            _webView.getSettings().setJavaScriptEnabled(true);
            _webView.getSettings().setDomStorageEnabled(true);
            // If a cached URL exists it is loaded at once; if not, getPayslipURL loads it into
            // this view when the response arrives.
            if(getPreference("payslipURL") != null)
            {
            	_webView.loadUrl(getPreference("payslipURL"));
            }
            else
            {
            	getPayslipURL();
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }
        
        @Override
        public CharSequence getPageTitle(int position)
        {
        	switch(position)
        	{
				case 0:
					return getString(R.string.tab_locations);
				case 1:
					return getString(R.string.tab_payslip);
				default:
					return "";
        	}
        }
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is read, which matches the single location permission that was
		// requested; a grant leads to the map being requested, just as in getViewLocations.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			mapFragment.getMapAsync(TopUpActivity.this);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map)
	{
		// The map is stored before zoomToMe runs, because zoomToMe and the later callbacks all go
		// through _map.
		_map = map;
		// The map view is registered for a context menu so that onMarkerClick can open the menu on
		// it.
		registerForContextMenu(findViewById(R.id.map)); 
		_map.setOnMarkerClickListener(this);
		// My-location is enabled only here, and this method is reached only after location
		// permission has been granted.
		_map.setMyLocationEnabled(true);
        _map.getUiSettings().setCompassEnabled(true);
        zoomToMe();
	}
	
	/**
	 * Uses the last known GPS fix rather than waiting for a new one. If there is no fix, the
	 * method does nothing: the camera does not move, no dialog appears and no search starts. The
	 * progress dialog shown here is dismissed by onPostExecute or by the API callbacks.
	 */
	private void zoomToMe()
	{
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
        {
            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if(location != null)
            {
            	double lat = location.getLatitude();
            	double lon = location.getLongitude();
            	
            	_map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17));
            	
            	showProgressDialog("Finding locations...");
            	new GetLocationTask().execute(location);
            }
        }
	}
	
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// The marker must be stored before the menu opens, because the menu callbacks read its
		// tag. Returning true consumes the click, so the map's default behaviour of showing an
		// info window and moving the camera does not happen.
		_markerCurrent = marker;
		openContextMenu(findViewById(R.id.map));
		return true;
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_marker, menu);
        
        // The tag is the CashLocation that the locations response attached to this marker.
        CashLocationsResponse.CashLocation l = (CashLocationsResponse.CashLocation)_markerCurrent.getTag(); 
        menu.setHeaderTitle(l.retailer);
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		CashLocationsResponse.CashLocation l = (CashLocationsResponse.CashLocation)_markerCurrent.getTag(); 
		
		switch (item.getItemId())
		{
			case R.id.itemCall:
				Uri uri = Uri.parse(String.format("tel:%s", l.phone));
        		// ACTION_DIAL opens the dialer with the number filled in but does not place the
        		// call.
        		startActivity(new Intent(Intent.ACTION_DIAL, uri));
	        	return true;
			case R.id.itemDirections:
				// Tries the navigation app's URI first. If no app can handle it,
				// ActivityNotFoundException triggers a fallback to a web maps directions address.
				// In both cases the destination is "lat,long", for example q=40.1,-75.2.
				try
				{
					uri = Uri.parse(String.format("google.navigation:q=%s,%s", l.latitude, l.longitude));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				catch(ActivityNotFoundException e)
				{
					uri = Uri.parse(String.format("http://maps.google.com/maps?daddr=%s,%s", l.latitude, l.longitude));
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Turns a Location into a postal code on a background thread, because the Geocoder lookup can
	 * block on I/O. onPostExecute then runs on the UI thread and starts the locations API call.
	 */
	private class GetLocationTask extends AsyncTask<Location, Void, String>
	{
		@Override
		protected String doInBackground(Location... params)
		{
			Location location = params[0];
			Geocoder geocoder = new Geocoder(TopUpActivity.this, Locale.getDefault());
			List<Address> addresses = new ArrayList<Address>();
		
			try
			{
				// Asks for at most one address. Any exception is swallowed and leaves the list
				// empty, which then leads to a null result.
				addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			}
			catch (Exception ioException)
			{
				//catch network or other I/O problems
			}
		
			if (addresses.size() > 0)
			{
				//extract the postal code
			    Address address = addresses.get(0);
			    // The address may have no postal code, in which case null is returned here as
			    // well.
			    return address.getPostalCode();
			}
			else
			{
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			
		}

		@Override
		protected void onPostExecute(String zip)
        {
			// Null covers three cases: no address found, a geocoder failure, or an address without
			// a postal code. Each of them ends the search with the connection error alert, after
			// the progress dialog is dismissed.
			if(zip == null)
			{
				dismissProgressDialog();
				showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
			}
			else
			{
				SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				CashLocationsRequest request = new CashLocationsRequest();
				// Reads the credentials from the package-named SharedPreferences, using an empty
				// string for any missing key.
				request.msisdn = prefs.getString("msisdn", "");
				request.login_code = prefs.getString("login_code", "");
				request.zip = zip;
				
				GsonRequest<CashLocationsResponse> asyncRequest = new GsonRequest<CashLocationsResponse>(getAPIUrl(TopUpActivity.this), request, CashLocationsResponse.class, null,
			        new Response.Listener<CashLocationsResponse>() {
			            @Override
			            public void onResponse(CashLocationsResponse response)
			            {
			            	// The builder collects every marker position so the camera can frame
			            	// all results at once; hasLocations protects the build below.
			            	LatLngBounds.Builder builder = new LatLngBounds.Builder();
			            	boolean hasLocations = false;
			            	// Results are appended to both the list adapter and the map; neither
			            	// the adapter nor _listMarker is cleared beforehand.
			            	for(CashLocationsResponse.CashLocation l : response.cash_locations)
			            	{
			            		_locationAdapter.add(l);
			            		
			            		MarkerOptions options = new MarkerOptions()
				                        .position(new LatLng(Double.parseDouble(l.latitude), Double.parseDouble(l.longitude)))
				                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.star));
			            		Marker m = _map.addMarker(options);
			            		// This tag is what links a clicked marker back to its location for
			            		// the context menu.
			            		m.setTag(l);
			            		_listMarker.add(m);
			            		
			            		 builder.include(m.getPosition());
			            		 hasLocations = true;
			            	}
			            	
			            	// Called once after the loop, so the list redraws a single time for
			            	// the whole batch.
			            	_locationAdapter.notifyDataSetChanged();
			            	
			            	// bounds can only be built when at least one point was included
			            	if(hasLocations)
			            	{
			            		LatLngBounds bounds = builder.build();
			            		// The 60 is the padding in pixels kept between the outermost
			            		// markers and the edge of the map.
			            		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 60);
			            		_map.animateCamera(cu);
			            	}
			            	
			            	// The progress dialog from zoomToMe is dismissed on both the success
			            	// path and the error path.
			            	dismissProgressDialog();
			            }
			        }, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error)
			            {
			            	dismissProgressDialog();
			            	showAlert(getString(R.string.dlg_error), getString(R.string.dlg_unable_to_connect));
			            }
			        });
			
				queueAPICall(asyncRequest);
			}
        }
	}
	
	/**
	 * Backs the location list with its own ArrayList, which grows only through add; callers must
	 * call notifyDataSetChanged after adding, as the locations response does.
	 */
	public class LocationAdapter extends BaseAdapter
	{
		private ArrayList<CashLocationsResponse.CashLocation> _listLocation = new ArrayList<CashLocationsResponse.CashLocation>();
		private Context _context;
		
		public LocationAdapter(Context context)
		{
			_context = context;
		}
		
		public void add(CashLocationsResponse.CashLocation location)
		{
			_listLocation.add(location);
		}
	
		@Override
		public int getCount()
		{
			return _listLocation.size();
		}
	
		@Override
		public Object getItem(int position)
		{
			return _listLocation.get(position);
		}
	
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			// A new row is inflated and its views are looked up only when there is no recycled
			// view; recycled rows get their holder back from the view's tag.
			if(convertView == null)
			{
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Because the parent is null, the attach flag is ignored and the inflated row is
				// returned unattached.
				convertView = inflater.inflate(R.layout.listitem_location, null, true);
				
				holder.lblName = (TextView) convertView.findViewById(R.id.lblName);
				holder.lblStreet = (TextView) convertView.findViewById(R.id.lblStreet);
				holder.lblCity = (TextView) convertView.findViewById(R.id.lblCity);
				holder.lblDistance = (TextView) convertView.findViewById(R.id.lblDistance);
				holder.lblPhone = (TextView) convertView.findViewById(R.id.lblPhone);
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			CashLocationsResponse.CashLocation l = _listLocation.get(position);
			
			holder.lblName.setText(l.retailer);
			holder.lblStreet.setText(l.street);
			holder.lblCity.setText(l.city);
			// Distance is shown as it arrives with " miles" appended, so "2.4" becomes "2.4
			// miles".
			holder.lblDistance.setText(l.distance + " miles");
			holder.lblPhone.setText(formatPhoneNumber(l.phone));
			
			return convertView;
		}
		
		/**
		 * Holds one row's text views so that getView avoids repeated findViewById calls on
		 * recycled rows.
		 */
		private class ViewHolder
		{
			protected TextView lblName;
			protected TextView lblStreet;
			protected TextView lblCity;
			protected TextView lblDistance;
			protected TextView lblPhone;
		}
	}
}
