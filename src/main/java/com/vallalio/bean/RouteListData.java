/*
 * Serializes the header fields of a SketchData into a JSON string built with org.json: its
 * version, its date and time parts, its name and its address. The key names are the constants
 * declared here.
 */
package com.vallalio.bean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteListData {
    
    private static final String FIELD_YEAR = "year";
    private static final String FIELD_MONTH_OF_YEAR = "monthOfYear";
    private static final String FIELD_DAY_OF_MONTH = "dayOfMonth";
    private static final String FIELD_HOUR_OF_DAY = "hourOfDay";
    private static final String FIELD_MINUTE_OF_HOUR = "minuteOfHour";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ADDRESS = "address";

    private static final String JSON_VERSION = "version";

    private ArrayList<SketchData> dataList = new ArrayList<SketchData>();

    /**
     * @return 数据的JSON字符串，数据为空时返回空字符串
     * @throws JSONException
     */
    public static String getJsonByGson(SketchData sketchData)
	    throws JSONException {
	String str = "";

	if (sketchData != null){
	    JSONObject obj = new JSONObject();
	    // The output is one flat object, e.g. {"version":…,"year":…,…,"address":…}. A null name or
	    // address is left out, since JSONObject.put with null removes the key.
	    obj.put(JSON_VERSION, sketchData.version);

	    obj.put(FIELD_YEAR, sketchData.year);
	    obj.put(FIELD_MONTH_OF_YEAR, sketchData.monthOfYear);
	    obj.put(FIELD_DAY_OF_MONTH, sketchData.dayOfMonth);
	    obj.put(FIELD_HOUR_OF_DAY, sketchData.hourOfDay);
	    obj.put(FIELD_MINUTE_OF_HOUR, sketchData.minuteOfHour);
	    obj.put(FIELD_NAME, sketchData.name);
	    obj.put(FIELD_ADDRESS, sketchData.address);


	    str = obj.toString();
	    
	}

	return str;
    }
}
