/*
 * Drives the app's local route screens end to end under Robolectric. Each test builds activities,
 * clicks their views, sets dialog wheels and hands activity results across by hand. It then checks
 * the intents that were started and the route files read back from disk. Screens pass a route on
 * in one of two ways: by name in the sketchData extra, or as the application's current data. So a
 * test sets one of these before it opens an editor or a reader.
 */
package com.vallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.vallalio.R;

import com.tencent.bugly.beta.Beta;
import com.vallalio.activity.AdminListActivity;
import com.vallalio.activity.CloudListActivity;
import com.vallalio.activity.MainActivity;
import com.vallalio.activity.MapEditActivity;
import com.vallalio.activity.MapReadActivity;
import com.vallalio.activity.RouteEditActivity;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.RoutePath;
import com.vallalio.bean.SketchData;
import com.vallalio.date.widget.WheelView;
import com.vallalio.view.SelectPicPopupWindow;
import com.vallalio.view.SharePopupWindow;
import com.vallalio.view.SketchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** The local route jobs, run from the screens that lead to them. */
public class LocalJobsTest extends AppTestBase {

    private static File vallalio() {
        return new File(Environment.getExternalStorageDirectory(), "VallaLio");
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call returns the
     * next activity started after the last one read, or null if none was started since.
     */
    private static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * Looks the wheel up in the most recently shown dialog, so it only works after the click that
     * opened the date, time or text dialog; the sure button then writes what the wheels show.
     */
    private static WheelView wheel(int id) {
        return (WheelView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * setup runs create, start and resume; idle then runs the work they posted, such as the jump
     * to a list screen, before the test looks at the result.
     */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void startRoutesByAdminFlagAndNetwork() throws Exception {
        // The application has built its API client and cloud config, and set the upgrade dialog
        // layout, before any screen is checked.
        assertNotNull(app.api);
        assertNotNull(app.qServiceCfg);
        assertEquals(R.layout.upgrade_dialog, Beta.upgradeDialogLayoutId);

        // isAdmin is a static field and keeps its value for later tests in the same run, so it is
        // set back to false once the admin case is checked.
        VallaLioApplication.isAdmin = true;
        assertEquals(AdminListActivity.class.getName(), nextStarted(startMain()));
        VallaLioApplication.isAdmin = false;
        assertEquals(CloudListActivity.class.getName(), nextStarted(startMain()));
        // With no local route the cloud list still opens on a mobile connection; once a route is
        // saved, MainActivity stays in front and lists it in lv_routes.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(CloudListActivity.class.getName(), nextStarted(startMain()));
        saveRoute(route("a", 2024, 5, 1, 1));
        MainActivity main = startMain();
        assertNull(nextStarted(main));
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_routes)).getAdapter().getCount());
        // With the network type set to -1 no list screen is opened either.
        network(-1);
        assertNull(nextStarted(startMain()));
    }

    @Test
    public void localListNewestFirstWithThumbnails() throws Exception {
        network(-1);
        // Without network and without saved routes the screen shows the empty-list hint.
        TextView hint = startMain().findViewById(R.id.tv_hint);
        assertEquals(app.getString(R.string.main_null_hint), hint.getText().toString());

        app.dataList = null;
        SketchData older = saveRoute(route("older", 2023, 4, 2, 1));
        saveRoute(route("newer", 2024, 1, 9, 1));
        ListView list = startMain().findViewById(R.id.lv_routes);
        // Routes are listed newest first, so the 2024 route comes before the 2023 one even though
        // it was saved second.
        assertEquals("newer", ((SketchData) list.getAdapter().getItem(0)).name);
        assertEquals("older", ((SketchData) list.getAdapter().getItem(1)).name);
        // Each listed route has a mapThumbnail file in its folder and a thumbnail bitmap on its
        // list item.
        assertTrue(new File(older.getFilePath(), "mapThumbnail").exists());
        assertNotNull(((SketchData) list.getAdapter().getItem(1)).thumbnailBM);
    }

    @Test
    public void newRouteThroughTheDialogsIsSaved() {
        network(-1);
        MainActivity main = startMain();
        // The add button opens the route editor with the value newRoute in the sketchData extra,
        // where an existing route passes its name.
        main.findViewById(R.id.iv_add).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("newRoute", intent.getStringExtra("sketchData"));

        RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        idle();
        // The year wheel starts at 1990, so index 34 is 2024.
        wheel(R.id.year_wv).setCurrentItem(2024 - 1990);
        wheel(R.id.date_wv).setCurrentItem(31 + 29 + 31 + 9); // 2024 is a leap year: index 100 is 10 April
        // Hour 8 and minute 5 are written zero-padded as 08:05, while the month and day stay
        // unpadded.
        wheel(R.id.hour_wv).setCurrentItem(8);
        wheel(R.id.minute_wv).setCurrentItem(5);
        clickSure();
        assertEquals("2024-4-10 08:05", ((EditText) edit.findViewById(R.id.et_date)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_name)).setText("Sprint");
        ((EditText) edit.findViewById(R.id.et_addr)).setText("Forest");
        ((EditText) edit.findViewById(R.id.et_eventGroup)).setText("M21");
        ((EditText) edit.findViewById(R.id.et_summary)).setText("fast");
        // et_time opens a second wheel dialog with a seconds wheel; its result pads minutes and
        // seconds but not the hour.
        edit.findViewById(R.id.et_time).performClick();
        wheel(R.id.hour_wv).setCurrentItem(1);
        wheel(R.id.minute_wv).setCurrentItem(2);
        wheel(R.id.second_wv).setCurrentItem(3);
        clickSure();
        assertEquals("1:02:03", ((EditText) edit.findViewById(R.id.et_time)).getText().toString());
        // Back saves the edited fields to disk before leaving, which is what the read below sees.
        edit.onBackPressed();

        // app.getData() holds the route just saved, and its file name locates the file; true reads
        // the full route rather than only the header.
        SketchData saved = SketchData.getSketchData(app, app.getData().getFileName(), true);
        assertEquals("Sprint", saved.name);
        assertEquals("Forest", saved.address);
        assertEquals("M21", saved.eventGroup);
        assertEquals("fast", saved.summary);
        // The month is stored as 4 for April, not zero-based.
        assertEquals(4, saved.monthOfYear);
        assertEquals(3, saved.second);
    }

    @Test
    public void newRouteWithoutDateIsDropped() {
        network(-1);
        MainActivity main = startMain();
        main.findViewById(R.id.iv_add).performClick();
        RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        // Leaving without picking a date discards the new route: nothing is listed and no JSON
        // file exists at its path.
        edit.onBackPressed();
        assertEquals(0, app.dataList.size());
        assertFalse(new File(app.getData().getJsonPath()).exists());
    }

    @Test
    public void editRouteShowsAndSavesFields() throws Exception {
        network(-1);
        saveRoute(route("walk", 2024, 6, 1, 2));
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.lv_routes);
        // Clicking row 0 opens the editor with that route's name, walk, as the sketchData extra.
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("walk", intent.getStringExtra("sketchData"));

        RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        idle();
        EditText name = edit.findViewById(R.id.et_name);
        assertEquals("walk", name.getText().toString());
        name.setText("walk 2");
        // The renamed route is still saved under its file name walk, so only the name field
        // changes.
        edit.onBackPressed();
        assertEquals("walk 2", SketchData.getSketchData(app, "walk", true).name);

        // Opened again with the strokes in memory, the first resume comes before the map is read:
        // once it is, the edit button edits the map and does not upload.
        List<Runnable> later = deferTasks();
        RouteEditActivity again = Robolectric.buildActivity(RouteEditActivity.class, intent).setup().get();
        runDeferred(later);
        // The click comes after the deferred tasks have run, so the map has already been read when
        // the button decides where to go.
        again.findViewById(R.id.tv_edit_map).performClick();
        assertEquals(MapEditActivity.class.getName(), nextStarted(again));
    }

    @Test
    public void deleteRouteAfterConfirm() throws Exception {
        network(-1);
        SketchData data = saveRoute(route("gone", 2024, 6, 1, 1));
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.lv_routes);
        // getView builds a row to pass to the long-click listener, which is called directly rather
        // than through a long-press gesture.
        View row = list.getAdapter().getView(0, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        // Confirming removes the route's whole folder, and with the list now empty the empty hint
        // returns.
        clickSure();
        assertFalse(new File(data.getFilePath()).exists());
        assertEquals(app.getString(R.string.main_null_hint),
                ((TextView) main.findViewById(R.id.tv_hint)).getText().toString());
    }

    @Test
    public void galleryPickIsCopiedToTheMapAndOpensTheEditor() throws Exception {
        network(-1);
        SketchData data = route("nomap", 2024, 6, 1, 0);
        // With strokeRecordList null, the edit-map button asks for a picture instead of opening
        // the map editor.
        data.strokeRecordList = null;
        data.fileName = "nomap";
        // saveRouteData writes the route under fileName, which the editor then finds through the
        // sketchData extra nomap.
        data.saveRouteData();
        app.setSketchData(data);
        Intent open = new Intent().putExtra("sketchData", "nomap");
        RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class, open).setup().get();
        idle();
        edit.findViewById(R.id.tv_edit_map).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(SelectPicPopupWindow.class.getName(), pick.getComponent().getClassName());
        // The picker receives the map path, where the chosen picture must end up.
        assertEquals(data.getMapPath(), pick.getStringExtra("mapPath"));

        SelectPicPopupWindow popup = Robolectric.buildActivity(SelectPicPopupWindow.class, new Intent(pick)).setup().get();
        popup.findViewById(R.id.btn_1).performClick();
        // The camera button asks the camera app to write straight to the map file through
        // EXTRA_OUTPUT.
        Intent camera = shadowOf(popup).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Uri.fromFile(new File(data.getMapPath())), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        popup.findViewById(R.id.btn_2).performClick();
        Intent gallery = shadowOf(popup).getNextStartedActivity();
        File picked = writeImage(new File(app.getCacheDir(), "photo.png"), 600, 400);
        // A file Uri from the gallery finishes the popup; its result code and intent are passed on
        // to the editor by hand, because the two activities are built separately.
        shadowOf(popup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(popup.isFinishing());

        // The editor copies the picture to the map path and then opens the map editor.
        shadowOf(edit).receiveResult(pick, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertTrue(new File(data.getMapPath()).exists());
        assertEquals(MapEditActivity.class.getName(), nextStarted(edit));

        // A gallery that hands a content Uri: the picture is read through the content resolver.
        Uri content = Uri.parse("content://media/external/images/media/7");
        File other = writeImage(new File(app.getCacheDir(), "other.png"), 300, 200);
        shadowOf(app.getContentResolver()).registerInputStream(content, new java.io.FileInputStream(other));
        // Result code 1 rather than RESULT_OK (-1) still leads to the copy, and the map file ends
        // up with the source's exact length.
        shadowOf(edit).receiveResult(pick, 1, new Intent().setData(content));
        assertEquals(other.length(), new File(data.getMapPath()).length());
        assertEquals(MapEditActivity.class.getName(), nextStarted(edit));
    }

    /**
     * downTime and eventTime are both now and metaState is 0; dispatchTouchEvent sends the event
     * through the view's own touch handling, as a finger would.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawRouteAddPointEditTextUndoAndSave() throws Exception {
        SketchData data = route("draw", 2024, 6, 1, 0);
        data.strokeRecordList = null;
        saveRoute(data);
        app.setSketchData(data);
        // The controller is kept so the test can later pause and stop the activity, which is when
        // the strokes reach disk.
        ActivityController<MapEditActivity> controller = Robolectric.buildActivity(MapEditActivity.class).setup();
        MapEditActivity edit = controller.get();
        idle();
        SketchView sketch = edit.findViewById(R.id.sketch_view);
        // The draw-or-drag button switches the sketch view into stroke editing.
        edit.findViewById(R.id.iv_draw_or_drag).performClick();
        assertEquals(SketchView.EDIT_STROKE, sketch.getEditMode());

        touch(sketch, MotionEvent.ACTION_DOWN, 50, 300);
        touch(sketch, MotionEvent.ACTION_MOVE, 100, 320);
        touch(sketch, MotionEvent.ACTION_MOVE, 150, 340);
        touch(sketch, MotionEvent.ACTION_UP, 200, 360);
        // The first stroke on an empty route adds two records: one of type 7 at index 0 and the
        // drawn path of type 2.
        assertEquals(2, data.strokeRecordList.size());
        assertEquals(7, data.strokeRecordList.get(0).type);
        assertEquals(2, data.strokeRecordList.get(1).type);

        // iv_circle adds a third record whose control point is the end point of the path just
        // drawn.
        edit.findViewById(R.id.iv_circle).performClick();
        assertEquals(3, data.strokeRecordList.size());
        PointF end = data.strokeRecordList.get(1).routePath.getEndPoint();
        assertEquals(end, data.strokeRecordList.get(2).routePath.controlPoint);

        touch(sketch, MotionEvent.ACTION_DOWN, 200, 360);
        touch(sketch, MotionEvent.ACTION_UP, 250, 400);
        // After a short drag, iv_text opens a dialog that sets the text, minute and second of
        // record 2.
        edit.findViewById(R.id.iv_text).performClick();
        wheel(R.id.minute_wv).setCurrentItem(12);
        wheel(R.id.second_wv).setCurrentItem(34);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_pupwindow_et)).setText("over the hill");
        clickSure();
        assertEquals("over the hill", data.strokeRecordList.get(2).text);

        // Undo leaves three records here, so the text and time reach the saved file.
        edit.findViewById(R.id.iv_undo).performClick();
        assertEquals(3, data.strokeRecordList.size());
        // Pausing and stopping saves the route; the file read back holds minute 12 and second 34
        // from the wheels.
        controller.pause().stop();

        SketchData saved = SketchData.getSketchData(app, "draw", true);
        assertEquals(3, saved.strokeRecordList.size());
        assertEquals(12, saved.strokeRecordList.get(2).minute);
        assertEquals(34, saved.strokeRecordList.get(2).second);
        assertEquals("over the hill", saved.strokeRecordList.get(2).text);
    }

    @Test
    public void ovalGrowsTapFindsNoStrokeAndRedoBringsBackTheStart() throws Exception {
        SketchData data = route("oval", 2024, 6, 1, 0);
        data.strokeRecordList = null;
        app.setSketchData(saveRoute(data));
        MapEditActivity edit = Robolectric.buildActivity(MapEditActivity.class).setup().get();
        idle();
        SketchView sketch = edit.findViewById(R.id.sketch_view);
        edit.findViewById(R.id.iv_draw_or_drag).performClick();
        // With stroke type 4 the drag records a rect from the down point (50,300) to the up point
        // (150,380).
        sketch.setStrokeType(4);
        touch(sketch, MotionEvent.ACTION_DOWN, 50, 300);
        touch(sketch, MotionEvent.ACTION_MOVE, 150, 380);
        touch(sketch, MotionEvent.ACTION_UP, 150, 380);
        assertEquals(new RectF(50, 300, 150, 380), data.strokeRecordList.get(1).rect);
        assertEquals(-1, SketchView.getClickIndex(data, 50, 300)); // no route point to be near

        // One undo removes both records the first stroke created, emptying the list, and one redo
        // restores both in their old order.
        sketch.undo();
        assertEquals(0, data.strokeRecordList.size());
        sketch.redo();
        assertEquals(2, data.strokeRecordList.size());
        assertEquals(7, data.strokeRecordList.get(0).type);
        assertEquals(4, data.strokeRecordList.get(1).type);
    }

    private MapReadActivity startRead(SketchData data) {
        // The reader is built without an intent and takes the route from the application, so it
        // must be set first.
        app.setSketchData(data);
        MapReadActivity read = Robolectric.buildActivity(MapReadActivity.class).setup().get();
        idle();
        drawn(read.findViewById(R.id.sketch_view));
        return read;
    }

    @Test
    public void readRouteSelectsStepsAndEditsSections() throws Exception {
        SketchData data = saveRoute(route("read", 2024, 6, 1, 3));
        MapReadActivity read = startRead(data);
        SketchView sketch = read.findViewById(R.id.sketch_view);
        TextView hint = read.findViewById(R.id.tv_hint);

        // Converting the map point (400,300) to view coordinates makes the tap land on it at any
        // zoom; it lies on section 1, whose hint ends with leg 2.
        PointF onSecond = RoutePath.getViewPointFormMapPoint(data, new PointF(400, 300));
        touch(sketch, MotionEvent.ACTION_DOWN, onSecond.x, onSecond.y);
        touch(sketch, MotionEvent.ACTION_UP, onSecond.x, onSecond.y);
        assertEquals(1, sketch.getOnClickIndex());
        assertTrue(hint.getText().toString().endsWith("leg 2"));

        // Forward steps through sections 0 to 2 and then past the last one to -1, where nothing is
        // selected and the general hint returns; back from -1 goes to the last section, 2.
        View forward = read.findViewById(R.id.ic_arrow_forward);
        forward.performClick();
        assertEquals(2, sketch.getOnClickIndex());
        forward.performClick();
        assertEquals(-1, sketch.getOnClickIndex());
        assertEquals(app.getString(R.string.map_read_hint_1), hint.getText().toString());
        read.findViewById(R.id.ic_arrow_back).performClick();
        assertEquals(2, sketch.getOnClickIndex());

        // iv_edit opens the text and time dialog for the selected section's control record, and
        // the change is on disk as soon as sure is clicked.
        read.findViewById(R.id.iv_edit).performClick();
        wheel(R.id.minute_wv).setCurrentItem(7);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_pupwindow_et)).setText("finish");
        clickSure();
        SketchData saved = SketchData.getSketchData(app, "read", true);
        assertEquals("finish", SketchView.getControlRecord(saved, 2).text);
        assertEquals(7, SketchView.getControlRecord(saved, 2).minute);
    }

    @Test
    public void aTallSectionIsZoomedToFitTheScreen() throws Exception {
        SketchData data = route("tall", 2024, 6, 1, 1);
        // Moving the path's third point and the next record's control point to (150,750) together
        // keeps them joined while stretching the section downwards.
        data.strokeRecordList.get(1).routePath.pointFList.set(2, new PointF(150, 750));
        data.strokeRecordList.get(2).routePath.controlPoint = new PointF(150, 750);
        MapReadActivity read = startRead(saveRoute(data));
        SketchView sketch = read.findViewById(R.id.sketch_view);
        // From no selection, forward selects section 0 and zooms to frame it, so both (100,100)
        // and (150,750) fall within the displayed height.
        read.findViewById(R.id.ic_arrow_forward).performClick();
        assertEquals(0, sketch.getOnClickIndex());
        PointF top = RoutePath.getViewPointFormMapPoint(data, new PointF(100, 100));
        PointF bottom = RoutePath.getViewPointFormMapPoint(data, new PointF(150, 750));
        assertTrue(top.y >= 0);
        assertTrue(bottom.y <= sketch.heightDisplay);
    }

    private void share(MapReadActivity read, int button) {
        // Opens the share popup, presses one button and passes the popup's result back to the
        // reader by hand; idle lets the reader finish and start the chooser.
        read.findViewById(R.id.tv_share).performClick();
        Intent popupIntent = shadowOf(read).getNextStartedActivity();
        SharePopupWindow popup = Robolectric.buildActivity(SharePopupWindow.class, popupIntent).setup().get();
        popup.findViewById(button).performClick();
        shadowOf(read).receiveResult(popupIntent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        idle();
    }

    private void assertShared(MapReadActivity read) {
        // Stripping share.jpg from the share path gives its folder; the chooser must wrap a send
        // intent whose EXTRA_STREAM is share.jpg in that folder.
        File jpg = new File(app.getData().getSharePath(read).replace("share.jpg", ""), "share.jpg");
        Intent chooser = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareImagesOfRangeWholeMapAndSection() throws Exception {
        MapReadActivity read = startRead(saveRoute(route("share", 2024, 6, 1, 3)));
        share(read, R.id.btn_3);
        assertShared(read);

        // btn_2 first asks for a minute and a second through the wheel dialog before sharing.
        share(read, R.id.btn_2);
        wheel(R.id.minute_wv).setCurrentItem(1);
        wheel(R.id.second_wv).setCurrentItem(2);
        clickSure();
        assertShared(read);

        // btn_1 is pressed after forward has selected section 0.
        read.findViewById(R.id.ic_arrow_forward).performClick();
        share(read, R.id.btn_1);
        assertShared(read);
    }
}
