/*
 * A result record for the map's network POI loads: the constructor passes timestamp, resource and
 * category to RequestResult and stores the lists and counters as given. Raw lists go into typed
 * fields without a check, so callers must pass PointOfInterest items and PoiCluster clusters.
 */
package com.fennovo.requests.results;

import com.fennovo.model.PointOfInterest;
import com.fennovo.model.PoiCluster;

import java.util.List;

/**
 * POIs loaded by POINetworkRequest with the clusters they were asked for. total is the number of
 * POIs that page asked the server for, and number the page's number; the map loads a further page
 * while total is positive and number below 5.
 */
public class POIResultNetwork extends RequestResult {
  public List<PointOfInterest> items;
  public boolean newOnly;
  public List<PoiCluster> tiles;
  /**
   * The constructor never sets this, so it stays false unless a caller assigns it.
   */
  public boolean hasMore;
  public int total;
  public int number;

  public POIResultNetwork(final List items, final boolean newOnly, final List clusters, final long timestamp, final String resource, final String category, final int requestedCount, final int number) {
    super(timestamp, resource, category);
    this.items = items;
    this.newOnly = newOnly;
    this.tiles = clusters;
    // total holds the count that was asked for, not the number of items actually returned.
    this.total = requestedCount;
    this.number = number;
  }
}
