/*
 * Records a drawn route as a list of points and rebuilds an Android Path from them, either in view
 * coordinates for the screen or in share-image coordinates. When a SketchView is present, each
 * point is stored in map coordinates: it is scaled against the displayed rectangle of the first
 * photo record to mapWidth by mapHeight. The live drawing calls draw on the internal path in view
 * coordinates and store the converted point. getPath and getSharePath reset that same path and
 * rebuild it, each point after the first reached by a quadratic curve that uses the previous point
 * as control and ends halfway.
 */
package com.vallalio.bean;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.vallalio.view.SketchView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoutePath implements Serializable {
	/**
	 * Map coordinates when sketchView is set, otherwise the raw coordinates given to addPoint.
	 */
	public List<PointF> pointFList; // 地图上的点
	public PointF controlPoint;// 控制点
	/**
	 * Source of the SketchData used for every coordinate conversion; when it is null, getPath
	 * returns the path as it stands.
	 */
	public SketchView sketchView;
	/**
	 * Stored by getPath when it is given a start point; getSharePath falls back to it when passed
	 * null.
	 */
	public PointF lastEndPoint;//最后一笔的结束点。

	public RoutePath(SketchView sketchView) {
		super();
		this.sketchView = sketchView;
		path = new Path();
		pointFList = new ArrayList<>();
	}

	/**
	 * One Path reused by every call, so a Path returned earlier changes when getPath or
	 * getSharePath runs again.
	 */
	private Path path;

	public void setControlViewPoint(float x, float y) {
		this.controlPoint = getMapPointFormViewPoint(sketchView, new PointF(x, y));
	}

	public void setControlMapPoint(PointF controlPoint) {// 原始控制点
		this.controlPoint = controlPoint;
	}

	public PointF getControlPoint() {// 返回view点的控制点
		// The control point is kept in map coordinates and converted on each call, so it follows
		// the current view position and scale.
		return getViewPointFormMapPoint(sketchView, controlPoint);
	}

	public PointF getEndPoint() {
		if (pointFList != null) {
			return pointFList.get(pointFList.size() - 1);
		} else {
			return null;
		}
	}

	private PointF getBitmapPointFormMapPoint(SketchData data,Bitmap bitmap,Rect srcRect,Rect dstRect, PointF mapPointF){
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		// Worked example: map x 500, mapWidth 1000, bitmap width 2000 gives bx 1000; srcRect.left
		// 200 gives 800; dstRect width 540 over srcRect width 1080 gives 400.
		float bx = mapPointF.x*bitmapW/data.mapWidth;
		float by = mapPointF.y*bitmapH/data.mapHeight;
		//地图坐标->bitmap坐标
		bx = bx-srcRect.left;
		by = by-srcRect.top;
		//bitmap坐标->世界坐标（分享图坐标）
		bx = bx*dstRect.width()/srcRect.width();
		by = by*dstRect.height()/srcRect.height();
		return new PointF(bx, by);
	}

	/**
	 * The stroke ends at the midpoint of its last two points, not exactly on the last point as
	 * getPath draws it.
	 */
	public Path getSharePath(SketchData data,Bitmap bitmap,Rect srcRect,Rect dstRect, PointF lastEndPoint) {
		PointF ep = null;
		float cx = 0;
		float cy = 0;
		path.reset();
		for (int i = 0; i < pointFList.size(); i++) {
			PointF ip = getBitmapPointFormMapPoint(data, bitmap, srcRect, dstRect, pointFList.get(i));
			if (i == 0) {
				if(lastEndPoint==null){
					lastEndPoint = this.lastEndPoint;
				}
				if (lastEndPoint != null) {// 第一笔mRoutePath
					ep = getBitmapPointFormMapPoint(data, bitmap, srcRect, dstRect, lastEndPoint);
					path.moveTo(ep.x, ep.y);
					cx = ep.x;
					cy = ep.y;
					// The control equals the start, so this segment is a straight line from the
					// previous stroke's end to halfway to the first point.
					path.quadTo(cx, cy, (ip.x + cx) / 2, (ip.y + cy) / 2);
				} else {
					path.moveTo(ip.x, ip.y);
				}
			} else {
				path.quadTo(cx, cy, (ip.x + cx) / 2, (ip.y + cy) / 2);
			}
			// The current point becomes the control for the next segment.
			cx = ip.x;
			cy = ip.y;
		}
		return path;
	}

	public Path getPath(PointF lastEndPoint) {
		if (sketchView == null)
			return path;
		PointF ip = null;
		PointF ep = null;
		float sx = 0;
		float sy = 0;
		path.reset();
		for (int i = 0; i < pointFList.size(); i++) {
			ip = getViewPointFormMapPoint(sketchView, pointFList.get(i));
			// 没有地图数据时无法换算出view上的点
			if(ip==null)
				break;
			if (i == 0) {
				if (lastEndPoint != null) {// 第一笔mRoutePath
					this.lastEndPoint = lastEndPoint;
					ep = getViewPointFormMapPoint(sketchView, lastEndPoint);
					path.moveTo(ep.x, ep.y);
					sx = ep.x;
					sy = ep.y;
					path.quadTo(sx, sy, (ip.x + sx) / 2, (ip.y + sy) / 2);
				} else {
					path.moveTo(ip.x, ip.y);
				}
			} else {
				// The last point is reached exactly: points A, B, C give moveTo A, a curve to the
				// midpoint of AB, then a curve with control B ending on C.
				if (i == pointFList.size() - 1) {
					
					path.quadTo(sx, sy, ip.x, ip.y);
				} else {
					path.quadTo(sx, sy, (ip.x + sx) / 2, (ip.y + sy) / 2);
				}
			}
			sx = ip.x;
			sy = ip.y;
		}
		return path;
	}

	// 从地图的坐标反算出此坐标在屏幕view中的点
	public static PointF getViewPointFormMapPoint(SketchData data, PointF mapPointF) {
		// Returns null when data or the first photo record is null. Example: view corners x 100 to
		// 600 and mapWidth 1000 give scaleW 2, so map x 400 becomes view x 300.
		if (data != null && data.photoRecordList.get(0) != null) {
			float[] floats = SketchView.calculateCorners(data.photoRecordList.get(0));
			// 显示出来的sketchView宽和高
			float viewWidth = floats[2] - floats[0];
			float viewheight = floats[5] - floats[1];
			float scaleW = data.mapWidth / viewWidth;
			float scaleH = data.mapHeight / viewheight;
			float viewX = mapPointF.x / scaleW + floats[0];
			float viewY = mapPointF.y / scaleH + floats[1];
			return new PointF(viewX, viewY);
		} else {
			return null;
		}
	}

	public static PointF getViewPointFormMapPoint(SketchView sketchView, PointF mapPointF) {
		// Reads the data through the view's app.
		return getViewPointFormMapPoint(sketchView.app.getData(), mapPointF);
	}

	// 把屏幕view画的点转换成地图上的点
	public static PointF getMapPointFormViewPoint(SketchData sketchData, PointF viewPointF) {
		// Inverse of getViewPointFormMapPoint: view x 300 with left corner 100 and scaleW 2 gives
		// map x 400.
		float[] floats = SketchView.calculateCorners(sketchData.photoRecordList.get(0));
		float viewWidth = floats[2] - floats[0];
		float viewheight = floats[5] - floats[1];
		// 原始图像的实有宽度和高度
		float realW = sketchData.mapWidth;
		float realH = sketchData.mapHeight;
		float scaleW = realW / viewWidth;
		float scaleH = realH / viewheight;
		float w = (viewPointF.x - floats[0]) * scaleW;// 在原始图片上的分辨率
		float h = (viewPointF.y - floats[1]) * scaleH;// 在实际像素图上高度
		return new PointF(w, h);
	}

	public static PointF getMapPointFormViewPoint(SketchView sketchView, PointF viewPointF) {
		return getMapPointFormViewPoint(sketchView.app.getData(), viewPointF);
	}

	private void addPoint(float x, float y) {
		// Only the stored point is converted; the internal path keeps the view coordinates.
		if (sketchView != null) {// 传入原始地图点。
			pointFList.add(getMapPointFormViewPoint(sketchView, new PointF(x, y)));
		} else {// 有可能没有view，只有点
			pointFList.add(new PointF(x, y));
		}
	}

	public void moveTo(float x, float y) {
		path.moveTo(x, y);
		addPoint(x,y);
	}

	public void quadTo(float sx, float sy, float ex, float ey) {
		// Only (ex, ey) is stored and (sx, sy) is not, so a rebuilt path uses the previous stored
		// point as its control.
		path.quadTo(sx, sy, (ex + sx) / 2, (ey + sy) / 2);
		addPoint(ex,ey);
	}

	public void quadToEnd(float sx, float sy, float ex, float ey) {
		// Ends exactly on (ex, ey), like the last segment that getPath builds.
		path.quadTo(sx, sy, ex, ey);
		addPoint(ex,ey);
	}

	public void lineTo(float x, float y) {
		path.lineTo(x, y);
		addPoint(x,y);
	}

	
	public void reset() {
		// controlPoint and lastEndPoint are left as they were.
		path.reset();
		pointFList.clear();
	}

}
