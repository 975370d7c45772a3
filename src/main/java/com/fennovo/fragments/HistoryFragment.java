/*
 * Shows the points of interest from the history, newest first. On each resume it first renders the
 * last sticky HistoryLoadedEvent, then starts a background HistoryLoader. The loader joins
 * history, points, routes and contents in the current language, and reuses or fills the shared
 * marker cache. It then posts a new sticky HistoryLoadedEvent, which onEventMainThread turns into
 * the list via setList.
 */
package com.fennovo.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

import com.fennovo.R;
import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.event.HistoryLoadedEvent;
import com.fennovo.model.DataSourced;
import com.fennovo.model.PointOfInterest;
import com.fennovo.model.RoutePointOfInterest;

import java.util.ArrayList;

/**
 * A fragment displaying the list of points of interest stored in the history.
 */
public class HistoryFragment extends ListViewFragment {

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onCreate(Bundle p_savedInstanceState) {
        super.onCreate(p_savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState) {
        View v = super.onCreateView(p_inflater, p_container, p_savedInstanceState);
        setEmptyText(R.string.fragment_history_empty);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If getStickyEvent returns a HistoryLoadedEvent, it is shown at once, before the fresh load
        // below finishes.
        if (EventBus.getDefault().getStickyEvent(HistoryLoadedEvent.class) != null) {
            onEventMainThread(EventBus.getDefault().getStickyEvent(HistoryLoadedEvent.class));
        }
        // A new loader thread is started on every resume. Its result arrives through
        // onEventMainThread.
        new HistoryLoader().start();
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the loaded history entries.
     *
     * @param p_event The history model object
     */
    public void onEventMainThread(HistoryLoadedEvent p_event) {
        setList(p_event.items);
    }

    private static class HistoryLoader extends Thread {
        @Override
        public void run() {
            // Background priority keeps the database work from competing with the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The LEFT JOIN on routes keeps points without a route. The IS not null test on the
            // title keeps only entries that have content in the current language.
            Cursor c = ImageCache.getExistingInstance().getReadableDb().rawQuery(
                    "SELECT * FROM history h JOIN pointsOfInterest p ON (h.tRemoteID = p.tRemoteID) LEFT JOIN routes r ON (r.tRemoteID = p.tRemoteID) " + "LEFT JOIN contents c ON (p.tRemoteID = c.tRemoteID AND p.tResource = c.tResource AND c.dLanguage = ?) WHERE c.dTitle IS not null order by hDate desc"
                    , new String[]{String.valueOf(SettingManager.getExistingInstance().language)});
            ArrayList<PointOfInterest> l = new ArrayList<>();
            // For an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // is skipped and an empty list is posted.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Reusing the cached object keeps one instance per remote id shared with the rest
                // of the app.
                PointOfInterest p = ImageCache.markerCache.get(c.getInt(c.getColumnIndex("tRemoteID")));
                if (p == null) {
                    // The resource type decides the class: visible resources get a
                    // RoutePointOfInterest, so the route cast below holds for new objects.
                    if (SettingManager.getExistingInstance().poiSettings.isResourceVisible(c.getString(c.getColumnIndex("tResource")))) {
                        p = new RoutePointOfInterest();
                    } else {
                        p = new PointOfInterest();
                    }
                    p.source = DataSourced.DataSource.DB;
                }
                // Objects that came from the network are not overwritten with database values.
                if (p.source != DataSourced.DataSource.Network) {
                    if (SettingManager.getExistingInstance().poiSettings.isResourceVisible(c.getString(c.getColumnIndex("tResource")))) {
                        RoutePointOfInterest.loadFromCursor((RoutePointOfInterest) p, c);
                    }
                    PointOfInterest.loadFromCursor(p, c);
                }
                ImageCache.markerCache.put(p.remoteId, p);
                l.add(p);
                // An interrupt stops the loop early, and the rows read so far are still posted.
                if (isInterrupted()) break;
                c.moveToNext();
            }
            c.close();
            EventBus.getDefault().postSticky(new HistoryLoadedEvent(l));
        }
    }
}
