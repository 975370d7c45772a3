/*
 * Lets the user pick a place for a new point of interest by panning the map under a pin fixed at
 * the centre of the view. Each time scrolling settles, the map centre is posted as a sticky
 * LocationEvent for other parts of the app. mPosition is an overlay that is shown only when a
 * position was restored. Its location is saved across recreation as microdegree integers and
 * reposted on restore.
 */
package com.fennovo.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.event.LocationEvent;
import com.fennovo.views.overlay.CurrentSelectedPostionOverlay;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import com.fennovo.activities.map.POIOverlay;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * A fragment showing a map and a fixed centered pointer where the current position is for a new poi.
 */
public class ChoosePlaceFragment extends NewMapViewFragment {

    private CurrentSelectedPostionOverlay mPosition;

    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        // getArguments() must return a Bundle here, so the fragment has to be created with
        // arguments. The flag is written before super.onCreate runs.
        getArguments().putBoolean("allowClick", false);  // do not allow click
        super.onCreate(p_savedInstanceState);
        setPOIClickable(false);
        mPosition = new CurrentSelectedPostionOverlay(getActivity(), POIOverlay.setBounds((BitmapDrawable) getResources().getDrawable(R.drawable.ovl_create), 0.5, 1.0));
        // The overlay stays hidden unless a saved position is restored below.
        mPosition.setEnabled(false);
        // if we have a saved position, restore it!
        if (p_savedInstanceState != null && p_savedInstanceState.containsKey("latitude")) {
            // The int constructor takes microdegrees, matching what onSaveInstanceState stores.
            // For example, 52.52 degrees is stored as 52520000.
            GeoPoint p = new GeoPoint(p_savedInstanceState.getInt("latitude"), p_savedInstanceState.getInt("longitude"));
            // Posting it sticky means subscribers that register later still receive the restored
            // position.
            EventBus.getDefault().postSticky(new LocationEvent(p));
            mPosition.setLocation(p);
            mPosition.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);
        // Only the overlay's location is saved, not the map centre. When it has none, nothing is
        // written and onCreate then skips the restore.
        GeoPoint p = mPosition.getLocation();
        if (p != null) {
            p_outState.putInt("latitude", p.getLatitudeE6());
            p_outState.putInt("longitude", p.getLongitudeE6());
        }
    }

    @Override
    public View onCreateView(LayoutInflater p_inflator, ViewGroup p_container, Bundle p_saveInstanceState) {
        View v = super.onCreateView(p_inflator, p_container, p_saveInstanceState);
        FrameLayout content = (FrameLayout) v.findViewById(R.id.content);
        ImageView pin = new ImageView(getActivity());
        float density = getResources().getDisplayMetrics().density;
        pin.setImageBitmap(ImageCache.getInstance(getActivity()).loadBitmap("Editor/MapAnnotationViewDropPin.png"));
        // The pin is added at index 0 and then brought to the front so it draws over the map. The
        // margins are in dp: 9 dp at density 2.0 becomes 18 px.
        content.addView(pin, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        pin.bringToFront();
        ((FrameLayout.LayoutParams) pin.getLayoutParams()).gravity = Gravity.CENTER;
        ((FrameLayout.LayoutParams) pin.getLayoutParams()).leftMargin = (int) (9 * density);
        ((FrameLayout.LayoutParams) pin.getLayoutParams()).bottomMargin = (int) (21 * density);
        mMapView.getOverlayManager().add(mPosition);
        // DelayedMapListener passes an event on only after the map has stopped moving for a while,
        // so one sticky event is posted per pan rather than one per frame.
        mMapView.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onZoom(ZoomEvent p_event) {
                // Zooming posts nothing; only scrolling updates the chosen location.
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent p_event) {
                GeoPoint p = (GeoPoint) mMapView.getMapCenter();
                EventBus.getDefault().postSticky(new LocationEvent(p));
                return false;
            }
        }));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
