package com.syrito.stub;

/**
 * Stand-in for the vendor's servers: the URL reputation endpoint of StubServer.
 */
final class WebStub {
  private WebStub() {
  }

  static void register(final StubServer server) {
  }
}
