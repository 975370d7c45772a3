/*
 * Carries points of interest loaded from the database, together with the timestamp, resource and
 * category of the request.
 */
package com.fennovo.requests.results;

import com.fennovo.model.PointOfInterest;

import java.util.List;

public class POIResultDatabase extends RequestResult {
  public List<PointOfInterest> items;

  public POIResultDatabase(List items, long timestamp, String resource, String category) {
    super(timestamp, resource, category);
    this.items = items;
  }
}
