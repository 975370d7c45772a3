/*
 * Configures the background request service with four worker threads, no notification, a network
 * check that always reports a connection, and a new cache manager for each application.
 */
package com.fennovo.services;

import android.app.Application;
import android.app.Notification;

import com.octo.android.robospice.SpiceService;

public class FennovoService extends SpiceService {

  @Override
  public int getThreadCount() {
    return 4;
  }

  @Override
  public Notification createDefaultNotification() {
    return null;
  }

  @Override
  protected com.octo.android.robospice.networkstate.NetworkStateChecker getNetworkStateChecker() {
    return new ServiceCallbacks(this);
  }

  @Override
  public com.octo.android.robospice.persistence.CacheManager createCacheManager(Application application) {
    return new com.octo.android.robospice.persistence.CacheManager();
  }  

}
