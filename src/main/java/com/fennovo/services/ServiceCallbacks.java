package com.fennovo.services;

import android.content.Context;

import com.octo.android.robospice.b.b_2;

/**
 * Keeps the owning service. One callback does nothing, and the other always returns true.
 */
class ServiceCallbacks implements b_2 {

  final FennovoService service;

  ServiceCallbacks(FennovoService service) {
    this.service = service;
  }

  @Override
  public void b(Context context) {
  }

  @Override
  public boolean a(Context context) {
    return true;
  }

}
