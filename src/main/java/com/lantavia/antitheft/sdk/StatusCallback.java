package com.lantavia.antitheft.sdk;

/**
 * Callback that receives status codes
 */
public interface StatusCallback {
    /**
     * Called with the status code of a request
     */
    public void onStatus(int statusCode);
}
