/*
 * Selects which step a LoginActionRunnable performs when it runs.
 */
package com.syrito.security.login;

enum LoginAction {
    ACTION_ERROR, ACTION_ENABLE_LOGIN, ACTION_SHOW_DIALOG, ACTION_DISMISS_DIALOG;
}
