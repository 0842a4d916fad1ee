/*
 * Holds one route sketch (map size, date and duration, text fields, stroke records and bitmaps)
 * and stores it as encrypted JSON in a routeData file inside a per-route folder. Loading runs
 * getSketchData, getSketchDataByPath, getFileText and getSketchDataFromJson. That last step fills
 * the header and, on request, calls setSketchDataList to rebuild StrokeRecord and RoutePath
 * objects; saveRouteData reverses this through getJsonByGson. Geometry helpers rotate or rescale
 * every stored point in place and compute crop boxes around the strokes. Path helpers derive
 * folder, map, thumbnail and cloud names, caching fileName and filePath on first use.
 */
package com.vallalio.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallalio.activity.MapReadActivity;
import com.vallalio.cloud.QServiceCfg;
import com.vallalio.util.AESUtils;
import com.vallalio.util.BitmapUtils;
import com.vallalio.view.SketchView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ORoute基本数据
 */
public class SketchData implements Serializable {

    /**
     * Defaults to 1 for new sketches. getSketchDataFromJson overwrites it with the stored value,
     * which becomes 0 when the file has no "version" key.
     */
    public int version = 1;
    /**
     * These strings start empty, but loading assigns getJsonObjectString results, so each becomes
     * null when its key is missing. Name and address are always loaded; summary, province,
     * eventGroup and remark are loaded only when records are requested.
     */
    public String name = "";
    public String address = "";
    public String summary = "";
    public String province = "";
    public String eventGroup = "";
    public String remark = "";
    //json文件编号
    private static  final String  JSON_VERSION="version";
    //json地图宽度
    private static  final String FIELD_MAP_W="mapWidth";
    //json地图高度
    private static  final String FIELD_MAP_H="mapHeight";
    //json年份
    private static  final String FIELD_YEAR="year";
    //json月份
    private static  final String FIELD_MONTH_OF_YEAR="monthOfYear";
    //json日期
    private static  final String FIELD_DAY_OF_MONTH="dayOfMonth";
    //json小时
    private static  final String FIELD_HOUR_OF_DAY="hourOfDay";
    //json分钟
    private static  final String FIELD_MINUTE_OF_HOUR="minuteOfHour";
    //json名字
    private static  final String FIELD_NAME="name";
    //json地址
    private static  final String FIELD_ADDRESS="address";
    //json摘要
    private static  final String FIELD_SUMMARY="summary";
    //json标签
    private static  final String FIELD_PROVINCE="province";
    //json采集事件
    private static  final String  FIELD_EVENT_GROUP="eventGroup";
    //json   备注
    private static  final String FIELD_REMARK="remark";
    //json   小时
    private static  final String FIELD_HOUR="hour";
    //json   分钟
    private static  final String FIELD_MINUTE="minute";
    //json   秒
    private static  final String FIELD_SECOND="second";
    //json 轨迹记录
    private  static  final  String FIELD_STROKE_RECORD_LIST="strokeRecordList";
    //json 轨迹类型
    private  static  final  String FIELD_STROKE_TYPE="type";
    //json 控制点
    private  static  final  String FIELD_STROKE_CONTROL_POINT="controlPoint";
    //json 轨迹文本
    private  static  final  String FIELD_STROKE_TEXT="text";
    //json 轨迹分钟
    private  static  final  String FIELD_STROKE_MINUTE="minute";
    //json 轨迹秒
    private  static  final  String FIELD_STROKE_SECOND="second";
    //json 轨迹点
    private static final String FIELD_STROKE_POINTF_LIST="pointFList";



    /**
     * 轨迹记录列表
     */
    public List<StrokeRecord> strokeRecordList;

    /**
     * Not written to or read from the routeData JSON; it exists only in memory.
     */
    public List<PhotoRecord> photoRecordList = new ArrayList<>();
    /**
     * erase clears this list but keeps the list object, unlike strokeRecordList, which it sets to
     * null.
     */
    public List<StrokeRecord> strokeRedoList = new ArrayList<>();

    /**
     * Folder name under the VallaLio directory. getFileName fills it from the date fields when it
     * is null or empty.
     */
    public String fileName;
    /**
     * 地图
     */
    public Bitmap bitmapMap;
    /**
     * getThumbnailBitmap only returns this field. The static decodeThumbnailBitmap methods are
     * what load a thumbnail from disk.
     */
    public Bitmap thumbnailBM;
    /**
     * Map size in the coordinate space of all stroke points. rotateWH swaps the two values, and
     * zoomWH replaces them while rescaling the points to match.
     */
    public int mapWidth, mapHeight;
    /**
     * The first five fields are the creation date used by getFileName and the date strings. hour,
     * minute and second are a duration used by getTimeString and getCloudFileName, stored at the
     * top level of the JSON.
     */
    public int year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, hour, minute, second;
    /**
     * 存储路径
     */
    public String filePath;

    public SketchData() {

    }

    /**
     * Copies only filePath and fileName from the argument, not from this instance, into a new
     * object. Every other field keeps its default, so the copy has no records, bitmaps or dates.
     */
    public SketchData clone(SketchData copyData) {
        SketchData sketchData = new SketchData();
        sketchData.filePath = copyData.filePath;
        sketchData.fileName = copyData.fileName;
        return sketchData;
    }

    /**
     * Counts type 7 records, which getRecordListIndex treats as the starts of segments.
     */
    public int getRecordListCount() {
        if (strokeRecordList == null) {
            return 0;
        }

        List<RoutePath> list = new ArrayList<>();
        int count = 0;
        // 类型7为文本记录
        for (StrokeRecord strokeRecord : strokeRecordList) {
            if (strokeRecord.type == 7) {
                count++;
            }

        }
        // A trailing type 7 record in a list of two or more is not counted, so types [7,2,2,7]
        // give 2 - 1 = 1. A list holding a single type 7 still counts 1.
        if (strokeRecordList != null && strokeRecordList.size() > 1) {
            if (strokeRecordList.get(strokeRecordList.size() - 1).type == 7) {
                count--;
            }
        }
        return count;
    }

    /**
     * Returns segment number index: the index-th type 7 record followed by every type 2 record up
     * to the next type 7, with other types skipped. For types [7,2,2,7,2] and index 1, the result
     * is the second 7 and the last 2. A negative index or a null list gives null, and an index
     * past the last segment gives an empty list.
     */
    public List<StrokeRecord> getRecordListIndex(int index) {
        if (index < 0 || strokeRecordList == null) {
            return null;
        }

        List<StrokeRecord> list = new ArrayList<>();
        // Starting at -1 makes the first type 7 open segment 0. Any type 2 records before it fall
        // in segment -1, which no valid index reaches.
        int count = -1;
        // 类型7的记录开始新的一段, 类型2的轨迹属于当前段
        for (StrokeRecord strokeRecord : strokeRecordList) {
            switch (strokeRecord.type) {
                case 7:
                    count++;
                    if (count == index) {
                        list.add(strokeRecord);
                    }
                    break;
                case 2:
                    if (count == index) {
                        list.add(strokeRecord);
                    }
                    break;
                default:
                    break;
            }

        }

        return list;
    }

    /**
     * Rotates the sketch a quarter turn in place: every control point and path point goes through
     * rotatePoint with the current size, then width and height swap. strokeRecordList must be
     * non-null, and each record with a routePath needs a non-null pointFList.
     */
    public void rotateWH() {
        int tempH = mapHeight;
        int tempW = mapWidth;

        for (StrokeRecord strokeRecord : strokeRecordList) {

            if (strokeRecord.routePath != null) {
                rotatePoint(strokeRecord.routePath.controlPoint, mapWidth, mapHeight);
                for (PointF pointF : strokeRecord.routePath.pointFList) {
                    rotatePoint(pointF, mapWidth, mapHeight);
                }
            }
        }
        // The swap must come after the loop, because rotatePoint needs the width from before the
        // rotation.
        mapWidth = tempH;
        mapHeight = tempW;
    }

    /**
     * Maps (x, y) to (y, mapWidth - x). With mapWidth 1000, (100, 200) first becomes x = 900, then
     * x and y swap to give (200, 900). Null points are left alone.
     */
    private void rotatePoint(PointF p, int mapWidth, int mapHeight) {
        if (p != null) {
            p.x = mapWidth - p.x;
            float temp = p.x;
            p.x = p.y;
            p.y = temp;
        }
    }

    /**
     * Rescales every control point and path point from the current map size to w by h, then stores
     * the new size. If either side is under 100, nothing changes at all. For a 1000 by 500 map
     * zoomed to 2000 by 1000, both scales are 2 and (100, 50) becomes (200, 100).
     */
    public void zoomWH(int w, int h) {
        if (w < 100 || h < 100) {
            return;
        }
        int srcWidth = mapWidth;
        int srcHeight = mapHeight;
        // When the size already matches, no points are touched and the assignments below write
        // back the same values. When it differs, strokeRecordList must be non-null.
        if (w != mapWidth || h != mapHeight) {
            float wScale = w * 1.0f / srcWidth;
            float hScale = h * 1.0f / srcHeight;

            for (StrokeRecord strokeRecord : strokeRecordList) {
                if (strokeRecord.routePath != null) {
                    zoomPoint(strokeRecord.routePath.controlPoint, wScale, hScale);
                    for (PointF pointF : strokeRecord.routePath.pointFList) {
                        zoomPoint(pointF, wScale, hScale);
                    }
                }
            }


        }
        mapWidth = w;
        mapHeight = h;
    }

    /**
     * Multiplies x and y by separate factors, so width and height can scale differently. A null
     * point or a non-positive factor leaves the point unchanged.
     */
    private void zoomPoint(PointF p, float wScale, float hScale) {
        if (p == null) {
            return;
        }

        if (wScale <= 0 || hScale <= 0) {
            return;
        }

        p.x *= wScale;
        p.y *= hScale;

    }

    /**
     * Passes -1 as scale, which skips the aspect-ratio step and returns only the padded bounding
     * box.
     */
    public static Rect getOneClickRect(SketchData currDataGo, List<StrokeRecord> strokeRecordList, float percent) {
        return getOneClickRect(currDataGo,strokeRecordList,percent,-1);
    }
    /**
     * 获取一键分享范围
     *
     * @param strokeRecordList
     * @return
     */
    public static Rect getOneClickRect(SketchData currDataGo, List<StrokeRecord> strokeRecordList, float percent,float scale) {
        // Starts with an inverted box (left and top at the map size, right and bottom at 0), so
        // the first point found sets all four edges. The box then grows over each record's
        // lastEndPoint and every point of type 2 records. Each record needs a non-null routePath,
        // and each type 2 record a non-null pointFList; a null list gives null.
        int left = currDataGo.mapWidth;
        int top = currDataGo.mapHeight;
        int right = 0, bottom = 0;

        if (strokeRecordList == null) {
            return null;
        }

        for (StrokeRecord strokeRecord : strokeRecordList) {
            if (strokeRecord.routePath.lastEndPoint != null) {
                left = Math.min(left, (int) strokeRecord.routePath.lastEndPoint.x);
                top = Math.min(top, (int) strokeRecord.routePath.lastEndPoint.y);
                right = Math.max(right, (int) strokeRecord.routePath.lastEndPoint.x);
                bottom = Math.max(bottom, (int) strokeRecord.routePath.lastEndPoint.y);
            }

            if (strokeRecord.type == 2) {
                for (PointF pointF : strokeRecord.routePath.pointFList) {
                    left = Math.min(left, (int) pointF.x);
                    top = Math.min(top, (int) pointF.y);
                    right = Math.max(right, (int) pointF.x);
                    bottom = Math.max(bottom, (int) pointF.y);
                }
            }
        }

        // Padding is the shorter map side divided by percent, clamped to the map. With a 1380 by
        // 2000 map and percent 13.8, fMap is 100, so a left edge of 300 and a right edge of 500
        // become 200 and 600.
        int fMap = (int) (Math.min(currDataGo.mapWidth, currDataGo.mapHeight) / percent);
        left = Math.max(left - fMap, 0);
        top = Math.max(top - fMap, 0);
        right = Math.min(right + fMap, currDataGo.mapWidth);
        bottom = Math.min(bottom + fMap, currDataGo.mapHeight);
        // With a positive scale, the box widens on one axis toward height / width == scale, half
        // the extra going to each side and clamped to the map, so near the edges the ratio can
        // fall short. A box 400 wide and 200 high with scale 1 has ratio 0.5. The height target is
        // then 400, fADDY is 100, and top and bottom each move out by 100.
        if(scale>0){
            int curH=bottom-top;
            int curW=right-left;
            float curRadio=1.0f*curH/curW;
            if(curRadio<scale){
                int fHeightAdd=(int)(curW*scale);

                int fADDY=(fHeightAdd-curH)/2;
                top=Math.max(top-fADDY,0);
                bottom=Math.min(bottom+fADDY,currDataGo.mapHeight);
            }else if(curRadio>scale){
                // Here the box is too tall, so the width target is curH / scale. A box 400 high
                // and 200 wide with scale 1 gets a target of 400, and left and right each move out
                // by 100.
                int fWidthAdd=(int)(curH/scale);
                int fADDX=(fWidthAdd-curW)/2;
                left=Math.max(left-fADDX,0);
                right=Math.min(right+fADDX,currDataGo.mapWidth);
            }

        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Passes -1, so no aspect ratio is forced.
     */
    public static Rect getOneShareRect(Bitmap bitmapCurr, SketchData currDataGo, List<StrokeRecord> strokeRecordList) {
        return getOneShareRect(bitmapCurr,currDataGo,strokeRecordList,-1);
    }

    /**
     * Returns the stroke box converted from map coordinates to pixels of bitmapCurr. A null bitmap
     * gives null, and a null record list gives the whole bitmap. The box comes from
     * getOneClickRect with percent 13.8, so the padding is the shorter map side / 13.8.
     */
    public static Rect getOneShareRect(Bitmap bitmapCurr, SketchData currDataGo, List<StrokeRecord> strokeRecordList, float width_height_ratio) {
        if (bitmapCurr == null) {
            return null;
        }
        int oldBMWidth = bitmapCurr.getWidth();
        int oldBMHeight = bitmapCurr.getHeight();
        if (strokeRecordList == null) {
            return new Rect(0, 0, oldBMWidth, oldBMHeight);
        }
        Rect rect = getOneClickRect(currDataGo, strokeRecordList, 13.8f,width_height_ratio);

        // The bitmap may differ in size from the map. With a 1000-wide map and a 500-wide bitmap,
        // wScale is 0.5 and a left edge of 200 becomes 100. Each axis scales separately and
        // truncates to int.
        float wScale = bitmapCurr.getWidth() * 1.0f / currDataGo.mapWidth;
        float hScale = bitmapCurr.getHeight() * 1.0f / currDataGo.mapHeight;

        int left = (int) (rect.left * wScale);
        int top = (int) (rect.top * hScale);
        int right = (int) (rect.right * wScale);
        int bottom = (int) (rect.bottom * hScale);
        return new Rect(left, top, right, bottom);

    }


    /**
     * getMapPath is resolved before the rename, so when only map.jpg exists the thumbnail is made
     * from map.jpg. Afterwards map.jpg is renamed to the "/map" path, so later calls find the new
     * name.
     */
    public static Bitmap decodeThumbnailBitmap(SketchData dataGo, Context mContext){
        Bitmap thumbnailBM = decodeThumbnailBitmap(mContext, dataGo.getMapThumbnailPath(), dataGo.getMapPath());
        File fileOld = new File(dataGo.getMapPathOld());
        if (fileOld.exists()) {
            fileOld.renameTo(new File(dataGo.getMapPathNew()));
        }
        return thumbnailBM;
    }

    /**
     * Returns null when no file exists at mapPathNew. An existing thumbnail file is decoded
     * directly. Otherwise the map goes through BitmapUtils.decodeSampleBitMap with 580 by 580 and,
     * if that succeeds, is saved to thumbnailPath so the next call takes the direct path.
     */
    public static Bitmap decodeThumbnailBitmap(Context mContext, String thumbnailPath, String mapPathNew) {
        Bitmap dst = null;
        File fileMapNew = new File(mapPathNew);

        if (fileMapNew.exists()) {

            if (new File(thumbnailPath).exists()) {
                dst = BitmapFactory.decodeFile(thumbnailPath);
            } else {

                dst = BitmapUtils.decodeSampleBitMap(mContext, mapPathNew, 580, 580);
                if (dst != null) {
                    MapReadActivity.saveBitmap(dst, thumbnailPath);
                }
            }
        }
        return dst;
    }

    /**
     * The context is not used; the result is whatever thumbnailBM holds, possibly null.
     */
    public Bitmap getThumbnailBitmap(Context mContext) {
        return thumbnailBM;
    }

    /**
     * setSketchDataList builds every record with RoutePath(null), so this attaches the view to
     * each routePath after loading. Null records and records without a routePath are skipped.
     */
    public void setSketchView(SketchView sketchView) {
        if (strokeRecordList == null) {
            return;
        }
        int i = 0;
        while (strokeRecordList != null && i < strokeRecordList.size()) {
            StrokeRecord strokeRecord = strokeRecordList.get(i);
            if (strokeRecord != null && strokeRecord.routePath != null) {
                strokeRecord.routePath.sketchView = sketchView;
            }
            i++;
        }

    }

    /**
     * Returns 0 when the object, the key or the member is absent, so missing numeric fields load
     * as 0. A member that Gson cannot read as an int throws out of this helper.
     */
    private static int getJsonObjectInt(JsonObject jsonObject, String jsonKey) {
        int num = 0;
        if (jsonObject != null && jsonKey != null && jsonKey.length() > 0 && jsonObject.get(jsonKey) != null) {
            num = jsonObject.get(jsonKey).getAsInt();
        }
        return num;
    }

    /**
     * Returns null, not "", when the member is absent, which is why the text fields can be null
     * after loading.
     */
    public static String getJsonObjectString(JsonObject jsonObject, String jsonKey) {
        String text = null;
        if (jsonObject != null && jsonKey != null && jsonKey.length() > 0 && jsonObject.get(jsonKey) != null) {
            text = jsonObject.get(jsonKey).getAsString();
        }
        return text;
    }

    /**
     * Returns null when the member is absent; a member that is not an array throws from
     * getAsJsonArray.
     */
    private static JsonArray getJsonObjectJsonArray(JsonObject jsonObject, String jsonKey) {
        JsonArray jsonArray = null;
        if (jsonObject != null && jsonKey != null && jsonKey.length() > 0 && jsonObject.get(jsonKey) != null) {
            jsonArray = jsonObject.get(jsonKey).getAsJsonArray();
        }
        return jsonArray;
    }

    /**
     * Decrypts the text with AESUtils, parses it with Gson and fills the header fields. Only with
     * isHaveRecord are the duration, the remaining text fields and the stroke records read, via
     * setSketchDataList. Null or empty input returns null, and any exception during parsing or
     * record building also returns null, dropping the partly filled object.
     */
    public static SketchData getSketchDataFromJson(String json, boolean isHaveRecord) {
        Log.d("vallalio", "sb text:" + json);
        if (json == null || json.length() == 0) {
            return null;
        }
        json = AESUtils.decrypt("PLACEHOLDER_AES_KEY", json);
        Log.d("vallalio", "sb json:" + json);
        SketchData dataGo = null;
        try {
            dataGo = new SketchData();
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

            dataGo.version = getJsonObjectInt(jsonObject,JSON_VERSION);
            dataGo.mapWidth = getJsonObjectInt(jsonObject,FIELD_MAP_W);
            dataGo.mapHeight = getJsonObjectInt(jsonObject,FIELD_MAP_H);
            dataGo.year = getJsonObjectInt(jsonObject,FIELD_YEAR);
            dataGo.monthOfYear = getJsonObjectInt(jsonObject,FIELD_MONTH_OF_YEAR);
            dataGo.dayOfMonth = getJsonObjectInt(jsonObject,FIELD_DAY_OF_MONTH);
            dataGo.hourOfDay = getJsonObjectInt(jsonObject,FIELD_HOUR_OF_DAY);
            dataGo.minuteOfHour = getJsonObjectInt(jsonObject,FIELD_MINUTE_OF_HOUR);
            dataGo.name = getJsonObjectString(jsonObject,FIELD_NAME);
            dataGo.address = getJsonObjectString(jsonObject,FIELD_ADDRESS);

            if (isHaveRecord) {
                setSketchDataList(dataGo, jsonObject);
            }

        } catch (Exception e) {
            return null;
        }
        return dataGo;
    }

    /**
     * Appends to dataGo.strokeRecordList rather than replacing it, creating the list only when it
     * is null, so loading twice into one object repeats the records. Each JSON record becomes a
     * StrokeRecord with a fresh RoutePath. Type 2 records take their points, type 7 records their
     * control point, text, minute and second, and other types keep an empty RoutePath.
     */
    public static void setSketchDataList(SketchData dataGo,  JsonObject jsonObject) {
        dataGo.hour = getJsonObjectInt(jsonObject,FIELD_HOUR);
        dataGo.minute = getJsonObjectInt(jsonObject,FIELD_MINUTE);
        dataGo.second = getJsonObjectInt(jsonObject,FIELD_SECOND);
        dataGo.summary = getJsonObjectString(jsonObject,FIELD_SUMMARY);
        dataGo.province = getJsonObjectString(jsonObject,FIELD_PROVINCE);
        dataGo.eventGroup = getJsonObjectString(jsonObject,FIELD_EVENT_GROUP);
        dataGo.remark = getJsonObjectString(jsonObject,FIELD_REMARK);
        if (dataGo.strokeRecordList == null) {
            dataGo.strokeRecordList = new ArrayList<>();
        }
        StrokeRecord strokeRecord;
        RoutePath routePath;
        // Holds the end point of the previous type 2 record, linking each type 2 path to the one
        // before it. The first gets a null lastEndPoint, and type 7 records between paths do not
        // reset it.
        PointF lastPoint = null;
        JsonArray jsonArrayRecordList = getJsonObjectJsonArray(jsonObject,FIELD_STROKE_RECORD_LIST);
        if (jsonArrayRecordList != null && jsonArrayRecordList.size() > 0) {
            for (int i = 0; i < jsonArrayRecordList.size(); i++) {
                JsonObject jo = jsonArrayRecordList.get(i).getAsJsonObject();
                int type = getJsonObjectInt(jo,FIELD_STROKE_TYPE);
                strokeRecord = new StrokeRecord(type);
                routePath = new RoutePath(null);
                if (type == 2) {
                    JsonArray jsonArrayPointF = getJsonObjectJsonArray(jo,FIELD_STROKE_POINTF_LIST);
                    if (jsonArrayPointF != null && jsonArrayPointF.size() > 0) {
                        List<PointF> pointFList = new ArrayList<PointF>();
                        for (int j = 0; j < jsonArrayPointF.size(); j++) {
                            // Each point is stored as "x,y" text, as getJsonByGson writes it, so
                            // "12.5,30.0" gives PointF(12.5, 30.0). A string without a comma
                            // throws ArrayIndexOutOfBoundsException.
                            String s = jsonArrayPointF.get(j).getAsString();
                            String[] ff = s.split(",");
                            pointFList.add(new PointF(Float.parseFloat(ff[0]), Float.parseFloat(ff[1])));
                        }
                        routePath.pointFList = pointFList;
                    }
                    routePath.lastEndPoint = lastPoint;
                    lastPoint = routePath.getEndPoint();
                } else if (type == 7) {
                    String pointCt = getJsonObjectString(jo,FIELD_STROKE_CONTROL_POINT);
                    // The control point uses the same "x,y" form. A missing key leaves pointCt
                    // null, so split throws out of this method.
                    String[] ff = pointCt.split(",");
                    routePath.controlPoint = new PointF(Float.parseFloat(ff[0]), Float.parseFloat(ff[1]));
                    strokeRecord.text = getJsonObjectString(jo,FIELD_STROKE_TEXT);
                    strokeRecord.minute = getJsonObjectInt(jo,FIELD_STROKE_MINUTE);
                    strokeRecord.second = getJsonObjectInt(jo,FIELD_STROKE_SECOND);
                }
                strokeRecord.routePath = routePath;

                if (dataGo.strokeRecordList != null) {
                    dataGo.strokeRecordList.add(strokeRecord);
                } else {
                    break;
                }
            }
        }
    }


    /**
     * SketchData转成加密的JSON文本
     *
     * @param dataGo
     * @return
     * @throws JSONException
     */
    public static String getJsonByGson(SketchData dataGo) throws JSONException {
        // Writes with org.json under the same keys that the Gson reader uses, then encrypts the
        // whole text with AESUtils; a null argument gives "". The duration fields are always
        // written, while the reader restores them only when records are requested.
        if (dataGo != null) {
            JSONObject jo1 = new JSONObject();
            jo1.put(JSON_VERSION, dataGo.version);
            jo1.put(FIELD_MAP_W, dataGo.mapWidth);
            jo1.put(FIELD_MAP_H, dataGo.mapHeight);
            jo1.put(FIELD_YEAR, dataGo.year);
            jo1.put(FIELD_MONTH_OF_YEAR, dataGo.monthOfYear);
            jo1.put(FIELD_DAY_OF_MONTH, dataGo.dayOfMonth);
            jo1.put(FIELD_HOUR_OF_DAY, dataGo.hourOfDay);
            jo1.put(FIELD_MINUTE_OF_HOUR, dataGo.minuteOfHour);
            jo1.put(FIELD_HOUR, dataGo.hour);
            jo1.put(FIELD_MINUTE, dataGo.minute);
            jo1.put(FIELD_SECOND, dataGo.second);
            jo1.put(FIELD_NAME, dataGo.name);
            jo1.put(FIELD_ADDRESS, dataGo.address);
            jo1.put(FIELD_SUMMARY, dataGo.summary);
            jo1.put(FIELD_PROVINCE, dataGo.province);
            jo1.put(FIELD_EVENT_GROUP, dataGo.eventGroup);
            jo1.put(FIELD_REMARK, dataGo.remark);

            // A null or empty list writes no strokeRecordList key, which the reader treats as no
            // records.
            if (dataGo.strokeRecordList != null && dataGo.strokeRecordList.size() > 0) {
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < dataGo.strokeRecordList.size(); i++) {
                    StrokeRecord strokeRecord = dataGo.strokeRecordList.get(i);
                    JSONObject jsonObjectRecord = new JSONObject();
                    jsonObjectRecord.put(FIELD_STROKE_TYPE, strokeRecord.type);
                    // Type 2 records store only their points, each as p.x + "," + p.y.
                    // lastEndPoint is not stored, because setSketchDataList rebuilds it from
                    // record order. Records of types other than 2 and 7 keep only their type.
                    if (strokeRecord.type == 2) {
                        if (strokeRecord.routePath != null) {
                            List<PointF> pointFList = strokeRecord.routePath.pointFList;
                            if (pointFList != null && pointFList.size() > 0) {
                                JSONArray pointListArray = new JSONArray();
                                for (int j = 0; j < pointFList.size(); j++) {
                                    PointF p = pointFList.get(j);
                                    String pText = p.x + "," + p.y;
                                    pointListArray.put(pText);
                                }
                                jsonObjectRecord.put(FIELD_STROKE_POINTF_LIST, pointListArray);
                            }
                        }
                    } else if (strokeRecord.type == 7) {
                        if (strokeRecord.routePath != null) {
                            PointF ctP = strokeRecord.routePath.controlPoint;
                            String ctText = ctP.x + "," + ctP.y;
                            jsonObjectRecord.put(FIELD_STROKE_CONTROL_POINT, ctText);
                        }
                        jsonObjectRecord.put(FIELD_STROKE_TEXT, strokeRecord.text);
                        jsonObjectRecord.put(FIELD_STROKE_MINUTE, strokeRecord.minute);
                        jsonObjectRecord.put(FIELD_STROKE_SECOND, strokeRecord.second);
                    }
                    jsonArray.put(jsonObjectRecord);
                }

                jo1.put(FIELD_STROKE_RECORD_LIST, jsonArray);
            }
            String jsonText = jo1.toString();
            jsonText = AESUtils.encrypt("PLACEHOLDER_AES_KEY", jsonText);
            return jsonText;
        }
        return "";
    }

    /**
     * Never returns null: a missing or unreadable routeData file yields a fresh SketchData.
     * filePath is set only when the file exists; otherwise getFilePath later builds a path from
     * fileName or the date.
     */
    public static SketchData getSketchDataByPath(Context mContext, String filePath, boolean isHaveRecord) {
        SketchData dataGo = null;
        File file = new File(filePath + "/routeData");
        if (file.exists()) {
            String text = getFileText(mContext, file);
            dataGo = getSketchDataFromJson(text, isHaveRecord);
            if (dataGo == null) {
                dataGo = new SketchData();
            }
            dataGo.filePath = filePath;
        }
        if (dataGo == null) {
            dataGo = new SketchData();
        }

        return dataGo;
    }

    /**
     * Builds the folder from fileName under the VallaLio folder on external storage and records
     * fileName on the result. getFileName then returns that name instead of building one from the
     * date.
     */
    public static SketchData getSketchData(Context mContext, String fileName, boolean isHaveRecord) {
        SketchData dataGo = getSketchDataByPath(mContext,
                Environment.getExternalStorageDirectory() + "/VallaLio/" + fileName, isHaveRecord);
        if (dataGo == null) {
            dataGo = new SketchData();
        }
        dataGo.fileName = fileName;
        return dataGo;
    }

    /**
     * Loads the stroke records, and the fields setSketchDataList sets, into this object from
     * getJsonPath; header fields are not read. A missing or empty file does nothing. Parse errors
     * are not caught here, and records are appended to any already in strokeRecordList.
     */
    public void getDataListFromFile(Context mContext) {
        File file = new File(getJsonPath());
        if (file.exists()) {
            String text = getFileText(mContext, file);
            if (text != null && text.length() > 0) {
                text = AESUtils.decrypt("PLACEHOLDER_AES_KEY", text);
                if (text != null) {
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(text).getAsJsonObject();
                    if (jsonObject != null) {
                        setSketchDataList(this, jsonObject);
                    }
                }
            }
        }
    }

    /**
     * Returns "" when the file cannot be opened or read, and getSketchDataFromJson then returns
     * null for that empty text. The whole file is read with one read call sized by available() and
     * decoded as UTF-8.
     */
    public static String getFileText(Context mContext, File file) {
        String text = "";
        InputStream is = null;
        try {

            is = new FileInputStream(file);
            int size = is.available();
            // Read the entire file into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed on a failed read as well.
            try { if (is != null) is.close(); } catch (Exception ignored) { }
        }
        return text;
    }

    /**
     * Creates the folder from getFilePath if needed, then overwrites routeData with the encrypted
     * JSON from getJsonByGson. getFilePath and getFileName cache their results, so the first save
     * fixes the folder name. Exceptions are printed, not rethrown, so the caller gets no sign of a
     * failure.
     */
    public void saveRouteData() {
        File fileFolder = new File(getFilePath());
        if (!fileFolder.exists()) {
            fileFolder.mkdirs();
        }

        File file = new File(getJsonPath());
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try {

            file.createNewFile();
            fos = new FileOutputStream(file);
            osw = new OutputStreamWriter(fos);
            String text = SketchData.getJsonByGson(this);

            osw.write(text);
            osw.flush();
            osw.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            // The file is closed on a failed write as well.
            try { if (fos != null) fos.close(); } catch (Exception ignored) { }
        }

    }

    /**
     * Matches each of the characters \ / : * ? " < > |, which filenameFilter deletes, so "a/b:c"
     * becomes "abc".
     */
    private static Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");

    public static String filenameFilter(String str) {
        return str == null ? null : FilePattern.matcher(str).replaceAll(""); // 替换掉符号
    }


    /**
     * Joins address, name and eventGroup with "_", skipping null or empty ones, and adds
     * hour_minute_second when any of the three is positive. It then prefixes getFileName() and
     * "_". With fileName "f", address "A", name "N", no eventGroup and a duration of 1, 2, 3, the
     * result is "f_A_N_1_2_3"; with nothing set it is just the fileName. Reserved file-name
     * characters are removed last.
     */
    public String getCloudFileName() {
        String text = "";
        if (address != null && address.length() > 0) {
            text = address;
        }
        if (name != null && name.length() > 0) {
            if (text.length() > 0) {
                text = text + "_" + name;
            } else {
                text = name;
            }
        }

        //行程
        if (eventGroup != null && eventGroup.length() > 0) {
            if (text.length() > 0) {
                text = text + "_" + eventGroup;
            } else {
                text = eventGroup;
            }
        }
        if (hour > 0 || minute > 0 || second > 0) {

            if (text.length() > 0) {
                text = text + "_";
            }

            text = text + String.valueOf(hour) + "_" + String.valueOf(minute) + "_" + String.valueOf(second);
        }
        String result = getFileName();
        if (text != null && text.length() > 0) {
            result = result + "_" + text;
        }

        return filenameFilter(result);
    }


    /**
     * With the example above this gives "/f_A_N_1_2_3/routeData", mirroring the local folder and
     * file layout.
     */
    public String getCloudJsonName() {
        return "/" + getCloudFileName() + getJsonName();
    }

    public String getJsonPath() {
        return getFilePath() + getJsonName();
    }

    public String getJsonName() {
        return "/routeData";
    }

    public String getSharePath(Context mContext) {
        // Removes any share.jpg left in the external VallaLio folder; the returned path is in the
        // cache directory instead.
        String path = Environment.getExternalStorageDirectory() + "/VallaLio/share.jpg";
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        path = QServiceCfg.getCacheDir(mContext) + "/share.jpg";
        return path;
    }

    public String getCloudMapName() {
        return "/" + getCloudFileName() + getMapNameNew();
    }

    /**
     * Prefers the "/map" file and falls back to "/map.jpg". When neither exists it returns the
     * "/map" path, so new maps are saved under that name.
     */
    public String getMapPath() {

        File fileOld = new File(getMapPathOld());
        File fileNew = new File(getMapPathNew());
        if (fileNew.exists()) {
            return getMapPathNew();
        }
        if (fileOld.exists()) {
            return getMapPathOld();
        }
        return getMapPathNew();
    }

    public String getMapPathOld() {
        return getFilePath() + "/map.jpg";
    }

    public String getMapPathNew() {
        return getFilePath() + getMapNameNew();

    }

    public String getMapNameNew() {
        return "/map";
    }

    /**
     * Returns the "mapThumbnail.jpg" path only if that file exists; otherwise "mapThumbnail",
     * which decodeThumbnailBitmap creates when needed.
     */
    public String getMapThumbnailPath() {
        File fileThumbnailOld = new File(getFilePath() + "/mapThumbnail.jpg");
        if (fileThumbnailOld.exists()) {
            return getFilePath() + "/mapThumbnail.jpg";
        }
        return getFilePath() + "/mapThumbnail";
    }

    /**
     * Any non-null filePath is returned as is. Otherwise a path under the VallaLio folder on
     * external storage is built from getFileName and cached.
     */
    public String getFilePath() {
        if (filePath != null && filePath.length() >= 0) {
            return filePath;
        }
        filePath = Environment.getExternalStorageDirectory() + "/VallaLio/" + getFileName();
        return filePath;
    }

    /**
     * When fileName is unset, builds year_MM_dd_HH_mm_ss with two-digit padding; month 3, day 7,
     * hour 9, minute 5 and clock second 4 give year + "_03_07_09_05_04". The seconds come from the
     * current clock, not the second field. The name is cached, so the date fields must be set
     * before the first call.
     */
    public String getFileName() {
        if (fileName == null || fileName.length() == 0) {
            String month = "", day = "", hour = "";
            String minute = "", second = "";
            month = month + ((monthOfYear < 10) ? "0" : "") + monthOfYear;
            day = day + ((dayOfMonth < 10) ? "0" : "") + dayOfMonth;
            hour = hour + ((hourOfDay < 10) ? "0" : "") + hourOfDay;
            minute = minute + ((minuteOfHour < 10) ? "0" : "") + minuteOfHour;
            int second_1 = Calendar.getInstance().get(Calendar.SECOND);
            second = second + ((second_1 < 10) ? "0" : "") + second_1;


            fileName = year + "_" + month + "_" + day + "_" + hour + "_" + minute + "_" + second;

        }

        return fileName;

    }


    public String getDateString() {
        return getDateString(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour);
    }

    public String getDateStringNoTime() {
        return getDateString(year, monthOfYear, dayOfMonth);
    }

    public String getTimeString() {
        return getTimeString(hour, minute, second);
    }

    /**
     * Returns "" unless year is above 1900. Month and day are padded, so month 3 and day 7 give
     * year + "-03-07".
     */
    private String getDateString(int year, int monthOfYear, int dayOfMonth) {
        String text = "";
        if (year > 1900) {
            String str1 = monthOfYear + "";
            String ds1 = str1.length() == 1 ? "0" + str1 : str1;
            str1 = dayOfMonth + "";
            String ds2 = str1.length() == 1 ? "0" + str1 : str1;
            text = year + "-" + ds1 + "-" + ds2;
        }
        return text;
    }

    /**
     * Unlike the three-argument form, month and day are not padded while hour and minute are:
     * month 3, day 7 and 9:05 give year + "-3-7 09:05". Years of 1900 or below give "".
     */
    private String getDateString(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
        String text = "";
        if (year > 1900) {
            String str1 = hourOfDay + "";
            String ds1 = str1.length() == 1 ? "0" + str1 : str1;
            str1 = minuteOfHour + "";
            String ds2 = str1.length() == 1 ? "0" + str1 : str1;
            text = year + "-" + monthOfYear + "-" + dayOfMonth + " " + ds1 + ":" + ds2;
        }
        return text;
    }

    /**
     * Returns "" when all three are 0. Otherwise the hour stays unpadded while minute and second
     * get two digits, so 1, 2, 3 gives "1:02:03" and 0, 5, 0 gives "0:05:00".
     */
    private String getTimeString(int hour, int minute, int second) {
        String text = "";
        if (hour > 0 || minute > 0 || second > 0) {
            String str1 = minute + "";
            String ds1 = str1.length() == 1 ? "0" + str1 : str1;
            str1 = second + "";
            String ds2 = str1.length() == 1 ? "0" + str1 : str1;

            text = hour + ":" + ds1 + ":" + ds2;
        }
        return text;
    }

    /**
     * Recycles the map bitmap, drops the stroke list and empties the redo list, keeping
     * thumbnailBM and photoRecordList. strokeRecordList is null afterwards, so it must be reloaded
     * before rotateWH or zoomWH runs.
     */
    public void erase() {

        if (bitmapMap != null && !bitmapMap.isRecycled()) {

            bitmapMap.recycle();
            bitmapMap = null;
        }

        if (strokeRecordList != null) {
            strokeRecordList.clear();
            strokeRecordList = null;
        }

        if (strokeRedoList != null) {
            strokeRedoList.clear();
        }
        System.gc();

    }

}
