/*
 * Serializable record of a photo's source rectangle, maximum zoom scale and transform matrix.
 */
package com.vallalio.bean;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.Serializable;

public class PhotoRecord implements Serializable{
	public RectF photoRectSrc = new RectF();
	public float scaleMax = 3;// 最大放大3倍
	public Matrix matrix;
}
