// Stand-in for the Baidu map SDK: keeps what the app puts on the map so it can be read back; draws no map.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	private final int resourceId;
	private boolean recycled;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void recycle() {
		recycled = true;
	}
}
