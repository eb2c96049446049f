// Stand-in for Play services' LocationListener (Java, so that callers may take the fix as Location or Location?).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
