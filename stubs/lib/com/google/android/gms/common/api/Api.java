// Stand-in for play-services-base's Api: the token a client adds (LocationServices.API).
package com.google.android.gms.common.api;

public class Api {
}
