// Stand-in for the Baidu map SDK: keeps what the app puts on the map so it can be read back; draws no map.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
	// Keeps only the resource id, so it needs no context and works in field initialisers.
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
