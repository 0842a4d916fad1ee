/*
 * One cell of a share image. It holds either text laid out by StaticLayout at a fixed width, or a
 * map crop in which srcRect is the bitmap region and dstRect is that region scaled to the cell
 * width. The cell height follows the crop's aspect, and mixMapParts re-crops two cells until their
 * heights agree where the crops allow it.
 */
package com.vallalio.bean;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.List;

public class shareMapOrTextPart {
	public int width;
	public int height;
	public StaticLayout staticLayout;
	public Paint paint;
	public Rect srcRect;
	public Rect dstRect;
	public List<StrokeRecord> recordList;
	Bitmap bitmap;
	SketchData data;
	public shareMapOrTextPart(String text,TextPaint textPaint,Layout.Alignment alignment,int width) {
		// Spacing multiplier 1, extra 1, with font padding; the cell height is the laid-out text
		// height.
		staticLayout= new StaticLayout(text, textPaint, width,alignment, 1.0F, 1.0F, true);
		paint = textPaint;
		this.width = width;
		height = staticLayout.getHeight();
	}

	public shareMapOrTextPart(Bitmap bitmap,SketchData data,
			List<StrokeRecord> records,int width,Paint paint,boolean wholeMap) {
		this.data = data;
		this.bitmap = bitmap;
		this.width = width;
		this.paint = paint;
		this.recordList = records;
		// The rects are set only when data and records are both present; otherwise they stay null
		// and height stays 0.
		if(data!=null&&records!=null){
			if(wholeMap){
				int bitmapw,bitmapH;
				bitmapw =bitmap!=null?bitmap.getWidth():data.mapWidth;
				bitmapH = bitmap!=null?bitmap.getHeight():data.mapHeight;
				srcRect = new Rect(0,0, bitmapw, bitmapH);
			}else
				srcRect = SketchData.getOneShareRect(
						bitmap, data, records);
			// Keeps the crop aspect: a 1080×720 crop at width 540 gives height 360.
			if(srcRect.width()>0)
			this.height = srcRect.height()*this.width/srcRect.width();
			dstRect = new Rect(0,0,this.width,height);
		}
	}
	public float getHeightWidthRatio(){
		return height*1.0f/width;
	}
	public void changeHeightWidthRatio(float ratio){
		// The height is recomputed from the crop SketchData returns, which may not match the
		// requested ratio.
		srcRect = SketchData.getOneShareRect(
				bitmap, data, recordList,ratio);
		if(srcRect.width()>0)
			this.height = srcRect.height()*this.width/srcRect.width();
		dstRect = new Rect(0,0,this.width,height);
	}

	public static void mixMapParts(shareMapOrTextPart part1 ,shareMapOrTextPart part2){
		// A part without records takes the other part's crop and height. Then the shorter part is
		// asked for the taller part's ratio, and if it still comes out shorter, the taller takes
		// its ratio: heights 400 and 300 with a result of 350 give part1 re-cropped to 350/540.
		if(part1.recordList==null){
			part1.srcRect = part2.srcRect;
			part1.dstRect = part2.dstRect;
			part1.height = part2.height;
		}
		float outRatio;
		if(part1.height>part2.height){
			outRatio = part1.getHeightWidthRatio();
			part2.changeHeightWidthRatio(outRatio);

			if(part1.height>part2.height){
				outRatio = part2.getHeightWidthRatio();
				part1.changeHeightWidthRatio(outRatio);
			}
		}else if(part1.height<part2.height){
			outRatio = part2.getHeightWidthRatio();
			part1.changeHeightWidthRatio(outRatio);

			if(part1.height<part2.height){
				outRatio = part1.getHeightWidthRatio();
				part2.changeHeightWidthRatio(outRatio);
			}
		}
	}
}
