/*
 * An empty final class with no members and no behaviour.
 */
package com.lantavia.antitheft.sdk;

public final class SdkPlaceholder {
}
