package com.vallalio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.RoutePath;
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the job tests share: the app as the manifest makes it, AsyncTasks run in place, the network
 * state, and routes written to disk the way the app writes them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {

    protected VallaLioApplication app;

    @Before
    public void setUpApp() {
        VallaLioApplication.isAdmin = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (VallaLioApplication) RuntimeEnvironment.getApplication();
        network(ConnectivityManager.TYPE_WIFI);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AsyncTasks started from now on wait in the returned list, as if their thread were slow. */
    protected static List<Runnable> deferTasks() {
        List<Runnable> later = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        return later;
    }

    /** Lets the deferred tasks run and finish on the main thread; tasks started later run in place. */
    protected static void runDeferred(List<Runnable> later) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : new ArrayList<>(later)) {
            task.run();
        }
        idle();
    }

    /** Presses the sure button of the dialog on top, as the user confirms it. */
    protected static void clickSure() {
        ShadowDialog.getLatestDialog().findViewById(cn.vallalio.R.id.sure_btn).performClick();
        idle();
    }

    /** A bucket of the COS stand-in: a folder under the app's own storage. */
    protected File bucket(String name) {
        File dir = new File(app.getFilesDir(), "cos/" + name);
        dir.mkdirs();
        return dir;
    }

    /** Draws the view once, as the screen does before the user can touch it. */
    protected static void drawn(android.view.View view) {
        view.draw(new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)));
    }

    /** The active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
    protected void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    protected static File writeImage(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(120, 200, 120));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A route of sections: per section its start control point (with the section's text) and a stroke; then the finish. */
    protected static SketchData route(String name, int year, int month, int day, int sections) {
        SketchData data = new SketchData();
        data.name = name;
        data.address = "Park";
        data.year = year;
        data.monthOfYear = month;
        data.dayOfMonth = day;
        data.hourOfDay = 9;
        data.minuteOfHour = 30;
        data.mapWidth = 1000;
        data.mapHeight = 800;
        data.strokeRecordList = new ArrayList<>();
        for (int i = 0; i < sections; i++) {
            data.strokeRecordList.add(control(100 + i * 200, 100, "leg " + (i + 1)));
            StrokeRecord stroke = new StrokeRecord(2);
            stroke.routePath = new RoutePath(null);
            stroke.routePath.pointFList.add(new PointF(100 + i * 200, 100));
            stroke.routePath.pointFList.add(new PointF(200 + i * 200, 300));
            stroke.routePath.pointFList.add(new PointF(300 + i * 200, 100));
            data.strokeRecordList.add(stroke);
        }
        data.strokeRecordList.add(control(100 + sections * 200, 100, ""));
        return data;
    }

    private static StrokeRecord control(float x, float y, String text) {
        StrokeRecord record = new StrokeRecord(7);
        record.routePath = new RoutePath(null);
        record.routePath.controlPoint = new PointF(x, y);
        record.text = text;
        return record;
    }

    /** Saves the route into its VallaLio folder with a map image, as the app leaves it. */
    protected static SketchData saveRoute(SketchData data) throws Exception {
        data.fileName = data.name;
        data.filePath = Environment.getExternalStorageDirectory() + "/VallaLio/" + data.name;
        data.saveRouteData();
        writeImage(new File(data.getMapPathNew()), data.mapWidth, data.mapHeight);
        return data;
    }
}
