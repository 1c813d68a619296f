// Stand-in for Google Maps' SupportMapFragment (play-services-maps, needs Google Play services):
// shows a grey placeholder listing the camera and markers instead of map tiles.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setBackgroundColor(Color.LTGRAY);
        TextView label = new TextView(inflater.getContext());
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER);
        frame.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.label = label;
        map.showState();
        return frame;
    }

    // The map is handed over at once when the view exists, else from the main looper.
    public void getMapAsync(final OnMapReadyCallback callback) {
        // No main-thread check; the Maps SDK's getMapAsync throws off it.
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
    }
}
