/*
 * Marker item for the Google Maps clustering utility. The clusterer reads its fixed position
 * through getPosition, while name, thumb and instituteId are carried as immutable data for
 * callers. toString leaves out instituteId.
 */
package com.alnedor.bean;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MyItem implements ClusterItem {
    private final LatLng mPosition;
    public final String name;
    public final int thumb;
    public final String instituteId;
	@Override
	public String toString() {
		return "MyItem [mPosition=" + mPosition + ", name=" + name + ", thumb="
				+ thumb + "]";
	}

    public MyItem(LatLng position, String name, int thumb, String instituteId) {
        mPosition = position;
        this.name = name;
        this.thumb = thumb;
        this.instituteId = instituteId;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }
}
