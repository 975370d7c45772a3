/*
 * Network state checker for the service; it performs no permission check and reports the network
 * as available on every call.
 */
package com.fennovo.services;

import android.content.Context;

import com.octo.android.robospice.networkstate.NetworkStateChecker;

class ServiceCallbacks implements NetworkStateChecker {

  final FennovoService service;

  ServiceCallbacks(FennovoService service) {
    this.service = service;
  }

  @Override
  public void checkPermissions(Context context) {
  }

  @Override
  public boolean isNetworkAvailable(Context context) {
    return true;
  }

}
