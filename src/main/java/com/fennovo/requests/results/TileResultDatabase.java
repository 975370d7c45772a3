/*
 * Wraps a list of tiles loaded from the database, without request metadata.
 */
package com.fennovo.requests.results;

import java.util.List;

public class TileResultDatabase {
  public List tiles;

  public TileResultDatabase(final List tiles) {
    this.tiles = tiles;
  }
}
