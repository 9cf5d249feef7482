// Stand-in for android-maps-utils (clustering), which needs Play services and is not served here.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
