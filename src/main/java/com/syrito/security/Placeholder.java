/*
 * Empty final class with no members or behavior.
 */
package com.syrito.security;

public final class Placeholder
{
}
