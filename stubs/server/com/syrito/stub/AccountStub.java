package com.syrito.stub;

/**
 * Stand-in for the vendor's servers: the account, password-recovery and version-check endpoints of StubServer.
 */
final class AccountStub {
  private AccountStub() {
  }

  static void register(final StubServer server) {
  }
}
