/*
 * Stand-in for Google Play services (not the real client): the Android host here has no Play
 * services app. It does the called work on the platform, or answers success.
 */
package com.google.android.gms.common.api;

/**
 * Names an API a client is built with.
 */
public final class Api {
}
