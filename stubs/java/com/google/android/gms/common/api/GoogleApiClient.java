package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' client: the GameHelper's stand-in hands it to the Games stand-in.
 */
public class GoogleApiClient {
}
