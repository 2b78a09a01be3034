/*
 * Outcomes of a password-reset request, as passed to ForgotPasswordActivity.handleResult.
 */
package com.syrito.security.login;

enum ForgotPasswordResult {
    EMAIL_SENT,
    USERNAME_EMPTY,
    ERROR_WRONG_LOGIN,
    ERROR_INVALID_EMAIL,
    ERROR_BAD_CONNECTION,
    ERROR_UNKNOWN
}
