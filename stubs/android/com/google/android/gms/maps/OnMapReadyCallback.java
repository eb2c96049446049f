// Stand-in for the Maps SDK's OnMapReadyCallback (Java, so that callers may take the map as GoogleMap or GoogleMap?).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
