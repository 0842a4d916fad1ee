/*
 * Plain stand-in for Tencent MTA analytics (not served by any registry): the events are logged,
 * nothing is sent.
 */
package com.tencent.wxop.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
    public static boolean startStatService(Context context, String appKey, String sdkVersion) {
        Log.d("StatService", "start " + sdkVersion);
        return true;
    }

    public static void trackCustomKVEvent(Context context, String event, Properties properties) {
        Log.d("StatService", event + " " + properties);
    }
}
