// Stand-in for play-services-maps' GoogleMap: keeps markers, polylines and the camera and draws them plainly, the
// coordinates projected linearly into the view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    final View view;

    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraPosition position;
    private CameraUpdate update;

    GoogleMap(Context context, GoogleMapOptions options) {
        position = options != null ? options.camera : null;
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                render(canvas);
            }
        };
    }

    /**
     * Returns nothing, unlike the library's addMarker and addPolyline, which return the Marker or
     * Polyline added.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    /**
     * The library's GoogleMap has no such getters; both hand out the lists that render draws from.
     */
    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    /**
     * Called after the view's first layout, or at once when it has been laid out.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (view.isLaidOut()) {
            callback.onMapLoaded();
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                callback.onMapLoaded();
            }
        });
    }

    /**
     * Stored even before layout, where the library throws for a bounds update; in render these
     * bounds then outrank the starting camera.
     */
    public void moveCamera(CameraUpdate update) {
        this.update = update;
        view.invalidate();
    }

    private void render(Canvas canvas) {
        int width = view.getWidth(), height = view.getHeight();
        float density = view.getResources().getDisplayMetrics().density;
        canvas.drawColor(Color.rgb(234, 230, 223));

        // Centre and degrees per pixel: from the fitted bounds, else from the camera's target and
        // zoom (256 dp span the world at zoom 0).
        double lat = 0, lon = 0, scale = 360.0 / (256 * density);
        if (position != null) {
            lat = position.target.latitude;
            lon = position.target.longitude;
            scale /= Math.pow(2, position.zoom);
        }
        if (update != null) {
            LatLngBounds b = update.bounds;
            lat = b.getCenter().latitude;
            lon = b.getCenter().longitude;
            // Degrees per pixel: spans of 0.02 by 0.04 in a 1000 by 800 view with padding 100 give
            // max(0.02/600, 0.04/800), which is 5e-5; a single point keeps the zoom scale.
            double fit = Math.max(
                    (b.northeast.latitude - b.southwest.latitude) / Math.max(1, height - 2 * update.padding),
                    (b.northeast.longitude - b.southwest.longitude) / Math.max(1, width - 2 * update.padding));
            if (fit > 0) scale = fit;
        }

        paint.setStyle(Paint.Style.STROKE);
        for (PolylineOptions line : polylines) {
            Path path = new Path();
            for (LatLng p : line.getPoints()) {
                float x = (float) (width / 2.0 + (p.longitude - lon) / scale);
                float y = (float) (height / 2.0 - (p.latitude - lat) / scale);
                if (path.isEmpty()) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        for (MarkerOptions marker : markers) {
            float x = (float) (width / 2.0 + (marker.getPosition().longitude - lon) / scale);
            float y = (float) (height / 2.0 - (marker.getPosition().latitude - lat) / scale);
            float hue = marker.getIcon() != null ? marker.getIcon().hue : 0f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
            canvas.drawCircle(x, y, 6 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(x, y, 6 * density, paint);
        }
    }
}
