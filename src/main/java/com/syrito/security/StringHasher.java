/*
 * Multiplies by 31 per char ((h<<5)-h), wrapping on overflow: "ab" gives 97*31+98 = 3105.
 */
package com.syrito.security;

public final class StringHasher
{
	public static int hashString(String strToHash)
	{
		int hash = 0;
		for (int i = 0; i < strToHash.length(); i++)
		{
			hash = (hash << 5) - hash + strToHash.charAt(i);
		}
		return hash;
	}
}
