/*
 * Declares an empty, package-private final class that has no members or behaviour.
 */
package com.lantavia.websecurity;

final class EventReporter {
}
