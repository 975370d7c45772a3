/*
 * Fetches clustered map tiles from a URL template in the POI settings and turns the JSON reply
 * into PoiCluster objects. The constructor fills the position, zoom, size and resource
 * placeholders. The Filterable setters append query parameters to filters, and fetchTiles adds the
 * language and app filter before joining everything into the [filter] placeholder. It then
 * downloads and parses the tiles and hands them to a background thread that writes them to the
 * clusters table. The setters must run before fetchTiles, because fetchTiles replaces the [filter]
 * placeholder and it is gone afterwards.
 */
package com.fennovo.requests;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennovo.core.ImageCache;
import com.fennovo.core.SettingManager;
import com.fennovo.core.filter.QueryBuilder;
import com.fennovo.model.ClusterItem;
import com.fennovo.model.DataSourced;
import com.fennovo.model.PoiCluster;
import com.fennovo.requests.results.TileResultNetwork;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class TileNetworkRequest extends NetworkRequest implements Filterable {

  private int zoom;
  private String urlTemplate;
  private long timestamp;
  private String resource;
  private String category;
  /**
   * Encoded filter parameters from the setters and from fetchTiles, joined with commas into the
   * URL; hasFilters turns true as soon as any is added.
   */
  private List filters = new ArrayList();
  private boolean hasFilters;

  @Override
  public Object loadDataFromNetwork() throws UnsupportedEncodingException, JSONException {
    TileResultNetwork result = fetchTiles();
    return result;
  }

  public TileNetworkRequest() {

    super(TileResultNetwork.class);

  }
  
  public TileNetworkRequest(
    final GeoPoint center,
    final int zoom,
    final int width,
    final int height,
    final long timestamp,
    final String resource
  ) {
    super(TileResultNetwork.class);

    final SettingManager settings = SettingManager.getExistingInstance();

    // Coordinates are stored as E6 integers, so dividing by 1E6 gives degrees, e.g. 52500000
    // becomes 52.5. [oneResource] is filled before [resource], so a [resource] inside the inserted
    // setting text is filled too.
    urlTemplate = settings.poiSettings.tilesUrl    
      .replace("[lat]", center.getLatitudeE6()/1E6 + "")
      .replace("[lng]", center.getLongitudeE6()/1E6 + "")
      .replace("[zoom]", zoom+"")
      .replace("[width]", width+"")
      .replace("[height]", height+"")
      .replace("[oneResource]", SettingManager.getExistingInstance().poiSettings.tilesUrlOneResource)
      ;
    
      urlTemplate = urlTemplate.replace("[resource]", resource);

      this.resource = resource;
      this.timestamp = timestamp;
      this.zoom = zoom;

  }

  public TileResultNetwork fetchTiles() throws UnsupportedEncodingException, JSONException{

    // Language and app filter are appended here, on each call, rather than by the caller.
    setLanguage( SettingManager.getExistingInstance().language );

    if (SettingManager.getExistingInstance().poiSettings.appFilter != null && SettingManager.getExistingInstance().poiSettings.appFilter.length() > 0) {
      filters.add(SettingManager.getExistingInstance().poiSettings.appFilter );
      hasFilters = true;
    }

    String filterString = "";
    if (hasFilters) {
      // Joins with commas, e.g. ["a","b"] gives "a,b", which URL encoding turns into "a%2Cb"; with
      // no filters the placeholder becomes an empty string.
      for (int i=0; i<filters.size(); i++) {
        filterString += filters.get(i);
        if (i < filters.size() - 1) {
          filterString +=",";
        }
      }
    }

    urlTemplate = urlTemplate.replace("[filter]", URLEncoder.encode(filterString, "utf-8"));

    List tiles = new ArrayList();
    JSONArray jsonArray = new JSONArray(loadUrl(urlTemplate));

    for(int i = 0; i < jsonArray.length(); i++) {

      JSONObject json = jsonArray.getJSONObject(i);

      // reuse an already cached cluster for this tile if there is one
      PoiCluster tile = (PoiCluster)ImageCache.markerIconCache.get(json.getString("x") + "|" + json.getString("y"));
      if (tile == null) {
        tile = new PoiCluster();
      }

      tile.source = DataSourced.DataSource.Network;
      tile.tileX = json.getString("x");
      tile.tileY = json.getString("y");
      tile.zoom = this.zoom;

      tile.count = json.getInt("count");
      tile.latitude = json.getDouble("lat");
      tile.longitude = json.getDouble("lng");
      tile.offsetX = json.getJSONArray("offset").getDouble(0);
      tile.offsetY = json.getJSONArray("offset").getDouble(1);
      // A fresh list drops any items a cached cluster still held, so the tile carries only this
      // reply's items.
      tile.items = new ArrayList();
      tile.activeFilters = filterString;

      JSONArray boundsJson = json.getJSONArray("bounds");
      // Bounds arrive in degrees and are scaled to truncated E6 integers, e.g. 48.1234567 becomes
      // 48123456.
      tile.corner1 = new GeoPoint((int)(boundsJson.getDouble(0) * 1E6), (int)(boundsJson.getDouble(1) * 1E6));
      tile.corner2 = new GeoPoint((int)(boundsJson.getDouble(2) * 1E6), (int)(boundsJson.getDouble(3) * 1E6));

      JSONArray itemsJson = json.getJSONArray("items");
      for(int j = 0; j < itemsJson.length(); j++) {
        JSONObject item = itemsJson.getJSONObject(j);
        // A malformed item is logged and skipped while the remaining items are still read.
        try {
          ClusterItem tileItem = new ClusterItem();
          tileItem.resource = item.getString("resource");
          tileItem.latitude = item.getDouble("lat");
          tileItem.longitude = item.getDouble("lng");
          tileItem.remoteId = item.getInt("id");
          tileItem.id = item.getInt("remoteid");
          tile.items.add(tileItem);
          // Cancellation stops reading further items of this tile only; the outer loop goes on
          // with the next tile.
          if (isCancelled()) {
            break;
          }
        } catch (JSONException jx) {
          Log.e("TileRequestNework", jx.toString());
        }
      }

      // Takes the resource from the first parsed item; a tile without a readable item is left out.
      if (tile.items.size() == 0) {
        continue;
      }
      tile.resource = ((ClusterItem) tile.items.get(0)).resource;
      tiles.add(tile);
    }

    // The write runs on a separate minimum-priority thread, so the result returns without waiting
    // for the database; that thread gets the same list the result holds.
    Thread thr = new Thread(new DatabaseUpdater(tiles), "TileDatabaseWriter");
    thr.setPriority(Thread.MIN_PRIORITY);
    thr.start();

    return new TileResultNetwork(tiles, timestamp, resource, category);
  }

  /**
   * Inserts each cluster into the clusters table with CONFLICT_REPLACE, so a row with a clashing
   * key is overwritten. The first exception ends the loop, and the logged count shows how many
   * rows went in before it. Nothing is written when no ImageCache instance exists.
   */
  private class DatabaseUpdater implements Runnable {

    private List Results;

    public DatabaseUpdater(final List results) {
      this.Results = results;
    }

    @Override
    public void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      ImageCache cache = ImageCache.getExistingInstance();
      if (cache != null) {
        int count = 0;
        try {
          SQLiteDatabase db = cache.getWritableDb();
          for (Object obj : Results) {
            db.insertWithOnConflict("clusters", null, PoiCluster.toContentValues((PoiCluster)obj), android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            count++;
          }
        } catch (Exception x) {
          Log.v("DatabaseUpdater(Tiles)", "DB Update failed: " + x.getMessage());
        }
        Log.v("DatabaseUpdater(Tiles)", "Inserted " + count );
      }
    }
  }

  @Override
  public void setOnlyTheBest(boolean onlyTheBest) {
    if (onlyTheBest) {
      filters.add(QueryBuilder.ratingParam(onlyTheBest));
      hasFilters = true;
    }
  }

  @Override
  public void setLocation(double longitude, double latitude) {
    // The distance filter is skipped only when longitude is 0 and latitude is 500000 together.
    if (longitude != 0 || latitude != 500000) {
      filters.add(QueryBuilder.distanceParam(longitude, latitude));
      hasFilters = true;
    }
  }

  @Override
  public void setCategory(String category) {
    // The category is stored even when null because it is passed into the result; only a non-null
    // one becomes a filter.
    this.category = category;
    if (category != null) {
      filters.add(QueryBuilder.categoryParam(category));
      hasFilters = true;
    }
  }

  @Override
  public void setGround(String ground) {
    if (ground != null ) {
      filters.add(QueryBuilder.keyValueParam("ground", ground));
      hasFilters = true;
    }
  }

  @Override
  public void setLanguage(String language) {
    if (language != null ) {
      filters.add(QueryBuilder.keyValueParam("language", language));
      hasFilters = true;
    }
  }

}
