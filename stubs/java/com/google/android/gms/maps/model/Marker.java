// Stand-in for Google Maps' Marker: a point shown on the map as a dot with its title.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng mPosition;
	private final String mTitle;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
		mTitle = options.getTitle();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}
}
