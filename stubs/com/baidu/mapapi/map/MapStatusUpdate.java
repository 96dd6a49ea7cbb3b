// Stand-in for the Baidu map SDK: keeps what the app puts on the map so it can be read back; draws no map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final MapStatus status;
	private final LatLng target;
	private final Float zoom;

	MapStatusUpdate(MapStatus status, LatLng target, Float zoom) {
		this.status = status;
		this.target = target;
		this.zoom = zoom;
	}

	// A whole status replaces the current one; a target or a zoom changes only that part.
	MapStatus applyTo(MapStatus current) {
		if (status != null) {
			return new MapStatus(status.target != null ? status.target : current.target, status.zoom);
		}
		return new MapStatus(target != null ? target : current.target, zoom != null ? zoom : current.zoom);
	}
}
