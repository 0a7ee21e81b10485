package com.ixtalor.sdk.ui.auth;

/**
 * The ways to log in. The order is the order of the login tabs, and name() is what the preferences
 * and the login records store.
 */
public enum AuthType {
    /**
     * Renaming a constant orphans stored names; reordering moves the tabs.
     */
    MOBILE,
    ACCOUNT,
    QUICK,
    APP_AUTH
}
