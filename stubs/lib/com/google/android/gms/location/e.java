// Stand-in for play-services-location's LocationServices under the name the code calls:
// e.a(Context) = getSettingsClient.
package com.google.android.gms.location;

import android.content.Context;

public class e {

    public static h a(Context context) {
        return new h(context);
    }
}
