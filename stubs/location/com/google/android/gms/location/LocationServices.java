// Stand-in for Google Play services' fused location (it cannot run without Google Play
// services on the phone): only what the app calls, backed by the platform's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
