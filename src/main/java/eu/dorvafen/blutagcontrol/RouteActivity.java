/*
 * Draws the tracked route of the first measurement on a map. onCreate reads the $$pos array from
 * its logistics data, finishes at once when no entry is a JSON object, computes the bounds of all
 * points and attaches a MapFragment centred on them. When the map is ready, onMapReady adds a
 * marker for each point, titled with its time, joins the points with a line, and fits the camera
 * to the stored bounds once the map has loaded. The positions and bounds fields carry this data
 * from onCreate to onMapReady.
 */
package eu.dorvafen.blutagcontrol;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.dorvafen.blulib.json.JsonArray;
import eu.dorvafen.blulib.json.JsonObject;
import eu.dorvafen.blulib.datalogger.TdlLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RouteActivity extends MainActivity2 implements OnMapReadyCallback {

	private LatLngBounds bounds = null;
	private JsonArray positions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JsonObject logisticalData = TdlLogger.getInstance().getMeasurements().get(0).getLogistics();
		Log.i("logisticalDataRA", logisticalData.toString(1));
		positions = logisticalData.optJsonArray("$$pos");
		if (positions == null || positions.length() == 0) {
			finish();
			return;
		}
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		boolean hasLocationData = false;
		for (int i = 0; i < positions.length(); i++) {
			JsonObject o = positions.optJsonObject(i);
			if (o != null) {
				boundsBuilder.include(new LatLng(o.getDouble("lat"), o.getDouble("lon")));
				hasLocationData = true;
			}
		}
		if (!hasLocationData) {
			finish();
			return;
		}
		// build() throws when no point was included, which the hasLocationData check above rules
		// out.
		bounds = boundsBuilder.build();
		// Create MapOptions
		GoogleMapOptions options = new GoogleMapOptions();
		// Starting view only: centred on the bounds at zoom 7, and replaced by the bounds fit in
		// onMapReady.
		CameraPosition camera = new CameraPosition.Builder()
				.target(bounds.getCenter())
				.zoom(7).build();
		options.mapType(GoogleMap.MAP_TYPE_NORMAL)
				.d(true)
				.h(true)
				.g(true)
				.c(true)
				.camera(camera);

		// FragmentManager
		FragmentManager fm = getFragmentManager();
		// After recreation the fragment manager already holds the map fragment, so a new one is
		// added only when none is found.
		MapFragment fragment = (MapFragment) fm.findFragmentById(R.id.map);

		// We have to check null before add fragment
		if (fragment == null) {
			fragment = MapFragment.newInstance(options);

			FragmentTransaction fmTransaction = fm.beginTransaction();
			fmTransaction.add(R.id.map, fragment);
			fmTransaction.commit();
		}
		setContentView(R.layout.activity_route);
		// onMapReady runs later with the map; positions and bounds are already set by then.
		fragment.getMapAsync(this);
		setupActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_route, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings entry is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		final DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(getResources().getColor(R.color.Blu)).width(3.0F);
		MarkerOptions markerOptions;
		for (int i = 0; i < positions.length(); i++) {
			JsonObject junction = positions.optJsonObject(i);
			// Entries that are not objects have no position, as in onCreate.
			if (junction == null) {
				continue;
			}
			LatLng latLng = new LatLng(junction.getDouble("lat"), junction.getDouble("lon"));
			polylineOptions.add(latLng);
			// d is in seconds; multiplying by 1000 gives the milliseconds that Date expects.
			markerOptions = new MarkerOptions().position(latLng).title(df.format(new Date(junction.getLong("d") * 1000L)));
			// The last point and the first point get their own marker hues. With a single point
			// both tests pass, and the first-point hue wins because it is applied second. The
			// tests use the array index, so if entry 0 is not an object, no marker gets the
			// first-point hue.
			if (i == positions.length() - 1) {
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(240.0F));
			}
			if (i == 0) {
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(270.0F));
			}
			googleMap.addMarker(markerOptions);
		}
		googleMap.addPolyline(polylineOptions);
		// Fit the camera to the route once the map can be moved
		googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Fitting to bounds needs the map's size, which is known only after layout, hence
				// the load callback; 20 is the padding in pixels around the route.
				googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
			}
		});
	}
}
