/*
 * Holds the timestamp, resource and category a request was made with; subclasses add the loaded
 * data, and the three values cannot change after construction.
 */
package com.fennovo.requests.results;

public class RequestResult {
  
  private long timestamp;
  private String resource;
  private String category;

  public RequestResult(final long timestamp, final String resource, final String category) {
    this.timestamp = timestamp;
    this.resource = resource;
    this.category = category;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  public String getResource() {
    return resource;
  }
  
  public String getCategory() {
    return category;
  }
}
