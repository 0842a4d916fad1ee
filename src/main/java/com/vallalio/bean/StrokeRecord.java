package com.vallalio.bean;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * One record of a route: type 2 is a stroke of the route, type 7 a control point that starts a
 * section and carries the section's split time and text.
 */
public class StrokeRecord {
	public int type;
	public RoutePath routePath;
	public Paint paint;
	public RectF rect;
	public String text;
	public TextPaint textPaint;
	public int textWidth;
	public int textOffX;
	public int textOffY;
	public int minute;
	public int second;

	public StrokeRecord(int type) {
		this.type = type;
	}

	/**
	 * The hint under the map: head, then the section's time when set, then its text.
	 */
	public String getText(String head, Context context) {
		return head + getTextShare(context);
	}

	/**
	 * The caption of a share image: the section's time when set, then its text.
	 */
	public String getTextShare(Context context) {
		String result = "";
		if (minute > 0 || second > 0) {
			result = "用时" + minute + "分" + (second < 10 ? "0" : "") + second + "秒";
		}
		if (text != null && text.length() > 0) {
			result = result.length() > 0 ? result + "\n" + text : text;
		}
		return result;
	}
}
