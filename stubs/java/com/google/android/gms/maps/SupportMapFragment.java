// Stand-in for the Google Maps Android API: SupportMapFragment, a support-library Fragment showing a
// plain FrameLayout and handing its stand-in GoogleMap to getMapAsync callbacks on the main thread,
// posted once the fragment is resumed (so, as on a device, after the activity's onStart/onResume).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (isResumed()) deliverPending();
    }

    @Override
    public void onResume() {
        super.onResume();
        deliverPending();
    }

    private void deliverPending() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(pending);
                pending.clear();
                for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (map != null) map.setMyLocationEnabled(false);
        super.onDestroy();
    }
}
