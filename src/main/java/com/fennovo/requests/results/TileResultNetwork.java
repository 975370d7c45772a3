/*
 * Carries the tiles parsed by a network tile request, along with that request's timestamp,
 * resource and category.
 */
package com.fennovo.requests.results;

import java.util.List;

public class TileResultNetwork extends RequestResult {
  public List tiles;

  public TileResultNetwork(final List tiles, final long timestamp, final String resource, String category) {
    super(timestamp, resource, category);
    this.tiles = tiles;
  }
}
