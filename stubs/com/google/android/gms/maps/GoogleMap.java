// Stand-in for Google Maps' GoogleMap (play-services-maps, needs Google Play services): a map with
// no tiles that keeps its camera and markers and lists them on SupportMapFragment's placeholder.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom;
    TextView label;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // A placeholder without tiles draws no buildings.
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        showState();
    }

    public void addMarker(MarkerOptions options) {
        // Returns no Marker, unlike GoogleMap.addMarker.
        markers.add(options);
        showState();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    void showState() {
        if (label == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map");
        if (cameraTarget != null) {
            text.append("\ncamera ").append(cameraTarget).append(" zoom ").append(cameraZoom);
        }
        for (MarkerOptions marker : markers) {
            text.append("\nmarker ").append(marker.getPosition());
        }
        label.setText(text);
    }
}
