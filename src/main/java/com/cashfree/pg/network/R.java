package com.cashfree.pg.network;

public final class R {
  private R() {}
}
