package com.syrito.stub;

/**
 * Stand-in for the vendor's servers: the anti-theft cloud and login endpoints of StubServer.
 */
final class CloudStub {
  private CloudStub() {
  }

  static void register(final StubServer server) {
  }
}
