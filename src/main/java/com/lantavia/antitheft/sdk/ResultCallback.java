package com.lantavia.antitheft.sdk;

/**
 * Delivers results
 *
 */
public interface ResultCallback {
    /**
     * Called when a request finishes; the status code gives more details.
     */
    public void onResult(int statusCode);
}
