// Stand-in for Google Play services location: only the members the messaging SDK calls. See GeofencingClient.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
