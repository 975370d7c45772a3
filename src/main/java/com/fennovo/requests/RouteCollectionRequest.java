/*
 * Downloads the user's route collection as a JSON array of remote ids, mirrors the ids into the
 * local collection table on a separate thread, fetches the matching points through
 * POINetworkRequest and posts them as a sticky CollectionEvent. Credentials come from the default
 * shared preferences and are inserted into the configured collection URL at construction.
 * loadCollection, reached through loadDataFromNetwork, does the rest on the calling thread and
 * returns the points, or an empty list.
 */
package com.fennovo.requests;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.event.CollectionEvent;
import com.fennovo.model.PointOfInterest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteCollectionRequest extends NetworkRequest {
    private String username;
    private String password;
    private String collectionUrl;

    @Override
    public Object loadDataFromNetwork() {
        return this.loadCollection();
    }

    public RouteCollectionRequest(Context context) {
        super(List.class, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        username = sharedPref.getString("pref_username", "");
        password = sharedPref.getString("pref_password", "");
        collectionUrl = SettingManager.getInstance(context).loginSettings.routeCollectionUrl;

        try {
            // The user name is URL-encoded and the stored token is inserted as it is; UTF-8 is
            // always supported by Java, so the catch is not reached in practice.
            collectionUrl = collectionUrl.replace("[user]", URLEncoder.encode(username, "UTF-8")).replace("[token]", password);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @SneakyThrows
    public List loadCollection() {
        List remoteIds;
        boolean success = true;
        String json = this.loadUrl(collectionUrl);

        // A response that parses as an object with an "error" key marks failure; getString throws
        // when the key is missing, so success stays true; any text that is not an object,
        // including a plain array, also sets success to false.
        try {
            JSONObject response = new JSONObject(json);
            try {
                // Error handling
                String error = response.getString("error");
                if (error != null) {
                    success = false;
                }
            } catch (Exception e) {}
        } catch (Exception e) {
            success = false;
        }

        JSONArray collection;

        // "[4,9]" yields ids 4 and 9; if this parse fails, {"error":"x"} leads to an exception
        // while {} leads to an empty list.
        try {
            collection = new JSONArray(json);
            remoteIds = new ArrayList();

            for (int i = 0; i < collection.length(); i++) {
                remoteIds.add(collection.getInt(i));
            }

            // The writer keeps the id list; reassigning remoteIds below does not change the list
            // it holds.
            Thread writer = new Thread(new DatabaseUpdater(remoteIds), "CollectionWriter");
            writer.setPriority(Thread.MAX_PRIORITY);
            writer.start();

            // The app name serves as the resource; the call blocks until the details are loaded,
            // after which remoteIds holds points, not ids.
            POINetworkRequest poiNr = new POINetworkRequest(remoteIds, SettingManager.getExistingInstance().appName);
            remoteIds = poiNr.loadPois().items;

            for(Object o: remoteIds) {
                ((PointOfInterest)o).fromDatabase = true;
            }

            // Posted sticky so that subscribers registering later still receive the latest
            // collection.
            EventBus.getDefault().postSticky(new CollectionEvent(remoteIds));
        } catch (Exception e) {
            if (!success) {
                // SneakyThrows lets this checked Exception leave the method without a throws
                // clause.
                throw new Exception("Failed to load route collection");
            }

            remoteIds = new ArrayList();
        }

        return remoteIds;
    }

    private class DatabaseUpdater implements Runnable {
        private List collections;

        public DatabaseUpdater(List collections) {
            this.collections = collections;
        }

        @Override
        public void run() {
            ImageCache imageCache = ImageCache.getExistingInstance();

            if (imageCache != null) {
                int deb = 0;
                try {
                    SQLiteDatabase db = imageCache.getWritableDb();

                    // The delete and the inserts form one transaction; if an insert throws,
                    // endTransaction runs without setTransactionSuccessful, so the changes are
                    // rolled back and the old collection remains.
                    db.beginTransaction();
                    try {
                        db.execSQL("DELETE FROM collection");

                        for (Object o : collections) {
                            ContentValues collection = new ContentValues();
                            collection.put("tRemoteID", (Integer) o);
                            db.insertWithOnConflict("collection", null, collection, SQLiteDatabase.CONFLICT_REPLACE);
                            deb++;
                        }

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                } catch (Exception e) {
                    Log.v("DatabaseUpdater(Collection)", "DB Update failed: " + e.getMessage());
                }

                // On failure deb still shows the rows inserted before the error, even though they
                // were rolled back.
                Log.v("DatabaseUpdater(Collection)", "Inserted " + deb);
            }
        }
    }
}
