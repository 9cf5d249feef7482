// Stand-in for Google Maps (Play services maps), which is not served here: a marker on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final MarkerOptions options;
    private final List<Marker> markers;

    public Marker(MarkerOptions options, List<Marker> markers) {
        this.options = options;
        this.markers = markers;
    }

    public String getTitle() {
        return options.title;
    }

    public void remove() {
        markers.remove(this);
    }
}
