/*
 * Builds a two-column share image for two items. Each column is a cropped map with its route
 * strokes on top and a text block below it. The constructor sizes the paints from the 540-pixel
 * column width and creates the four parts. If the left column has no map, it copies the right one,
 * and mixMapParts then gives both maps one height. The caller sizes the canvas with getOutPutW and
 * getHeight, then calls draw.
 */
package com.vallalio.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;

import com.vallalio.view.SketchView;

import java.util.List;

public class ShareParts {
	Context mContext;
	CloudListItem item1,item2;
	shareMapOrTextPart partMap1,partText1,partMap2,partText2;
	/**
	 * indexRoute picks the route records through getRecordListIndex; time and summary are added
	 * only when indexRoute + 1 equals minCount.
	 */
	int indexRoute,minCount;
	Paint paint,strokePaint;
	TextPaint textpaint,textpaintSmall,textpaintBig;
	/**
	 * Width of one column in pixels; the whole output is twice this.
	 */
	int outPutW = 540;
	public ShareParts(Context context,CloudListItem item1,CloudListItem item2,int indexRoute,int minCount) {
		mContext = context;
		this.item1 = item1;
		this.item2 = item2;
		this.indexRoute = indexRoute;
		this.minCount = minCount;
		paint = new Paint();
		paint.setColor(Color.parseColor("#ff333333"));
		textpaint = new TextPaint(paint);
		// With integer division the sizes are 540/23 = 23, 540/18 = 30 and 540/28 = 19.
		textpaint.setTextSize(outPutW/23);
		textpaint.setAntiAlias(true);
		textpaintBig = new TextPaint(textpaint);
		textpaintBig.setTextSize(outPutW/18);
		textpaintSmall = new TextPaint(textpaint);
		textpaintSmall.setTextSize(outPutW/28);

		strokePaint  = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		int color = Color.parseColor("#ff33b5e5");
		// The base colour with alpha 0xBC, making strokes partly transparent.
		strokePaint.setColor(Color.argb(0xBC, Color.red(color), Color.green(color), Color.blue(color)));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(6);

		partMap1 = getMapPart(item1);
		partText1 = getTextPart(context,item1,partMap1);
		partMap2 = getMapPart(item2);
		partText2 = getTextPart(context,item2,partMap2);
		if(partMap1==null){
			// Without sketchData for item1, the left map reuses item2's bitmap with no records, so
			// mixMapParts copies item2's rects and height into it.
			partMap1 = new shareMapOrTextPart( partMap2.bitmap,null,null,outPutW, textpaintBig, false);
		}
		// Gives both map parts one height, so getMapHeight lines up the text row.
		shareMapOrTextPart.mixMapParts(partMap1,partMap2);
	}


	public void draw(Canvas canvas){
		drawMapPart(canvas, partMap1,item1.sketchData);
		canvas.translate(outPutW, 0);//两栏制
		drawMapPart(canvas, partMap2,item2.sketchData);
		// Return to the left column and move below the taller map. After draw the canvas stays
		// shifted down by getHeight().
		canvas.translate(-outPutW, getMapHeight());

		drawTextPart(canvas, partText1);
		canvas.translate(outPutW, 0);//两栏制
		drawTextPart(canvas, partText2);
		canvas.translate(-outPutW, getTextHeight());
	}


	public void drawMapPart(Canvas canvas,shareMapOrTextPart part,SketchData data){
		if(part==null)return;
		canvas.drawBitmap(part.bitmap, part.srcRect, part.dstRect, paint);
		if(part.recordList!=null&&data!=null){
			for (StrokeRecord record:part.recordList) {
				// 2: 路线笔画
				if(record.type== 2){
					canvas.drawPath(record.routePath.getSharePath(data,part.bitmap,
							part.srcRect, part.dstRect,null), strokePaint);
				}
			}
		}
	}
	public void drawTextPart(Canvas canvas,shareMapOrTextPart part){
		if(part==null)return;
		if(part.staticLayout!=null){
			part.staticLayout.draw(canvas);
		}
	}


	/**
	 * Example: with time "1:20" and an empty summary on the last route, "\n\n(总用时: 1:20) " is
	 * appended to the first record's share text.
	 */
	private shareMapOrTextPart  getTextPart(Context context,CloudListItem item,shareMapOrTextPart part){
		String text="";
		if(part!=null&&part.recordList!=null&&part.recordList.size()>0)
			text= part.recordList.get(0).getTextShare(context);

		if (indexRoute + 1 == minCount&&item.sketchData!=null) {
			String time = item.sketchData.getTimeString();
			String summary = item.sketchData.summary;
			if(time.length()>0||summary.length()>0){
				text +="\n";
			}
			if(time.length()>0){
				text+="\n";
				text+="(总用时: "+ time + ") ";
			}
			if(summary.length()>0){
				text += summary;
			}
		}
		if(text==null||text.length()==0)
			text =" ";
		return new shareMapOrTextPart(text, textpaintBig, Layout.Alignment.ALIGN_NORMAL,outPutW);
	}
	private shareMapOrTextPart  getMapPart(CloudListItem item){
		if(item.sketchData==null)return null;
		getBitmap(item);
		List<StrokeRecord> records = item.sketchData.getRecordListIndex(indexRoute);
		return new shareMapOrTextPart( item.sketchData.bitmapMap,item.sketchData,records,outPutW, paint,false);
	}
	private void getBitmap(CloudListItem item){
		if(item.sketchData!=null&&item.sketchData.bitmapMap==null){
			// Loads the map photo once and caches it on sketchData for later shares.
			item.sketchData.bitmapMap = SketchView.getSDCardPhoto(mContext,item.sketchData);
		}
	}
	/**
	 * 获取输出照片的可用宽度
	 */
	public int getOutPutW(){
		return 2*outPutW;
	}
	/**
	 * 获取地图部分的高度，注意，分两栏，左右可能一样，也可能不同
	 */
	public int getMapHeight(){
		return Math.max(partMap1.height, partMap2.height);
	}

	public int getTextHeight(){
		return Math.max(partText1.height, partText2.height);
	}
	/**
	 * 获取整体高度，包括 地图高度+文字高度，两栏共享
	 */
	public int getHeight(){
		return getMapHeight()+getTextHeight();
	}
	/**
	 * 获取第二栏地图的Config
	 */
	public Bitmap.Config getConfig(){
		// The config comes from the second column only, and is null when its bitmap is absent.
		if(item2.sketchData!=null&&item2.sketchData.bitmapMap!=null){
			return item2.sketchData.bitmapMap.getConfig();
		}else
			return null;
	}

}
