/*
 * Pairs a PointF with a stroke record index and a route path index, all supplied through the
 * constructor.
 */
package com.vallalio.bean;

import android.graphics.PointF;

public class RouteAddPoint{

	public RouteAddPoint(PointF point, int strokeRecordIndex, int routePathIndex) {
		super();
		this.point = point;
		this.strokeRecordIndex = strokeRecordIndex;
		this.routePathIndex = routePathIndex;
	}
	public PointF point;
	public int strokeRecordIndex;
	public int routePathIndex;
}
