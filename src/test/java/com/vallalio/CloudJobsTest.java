/*
 * Covers the runner side of the cloud: uploading a route to the upload bucket, listing published
 * routes from the download bucket, and reading one after download. publish() copies a saved route
 * to province/date address/name as map and routeData files, the layout CloudListActivity lists.
 * Clicking a row downloads it and sets app.cloudItem, which CloudReadActivity then shows. The
 * network type is switched between wifi, mobile and none to reach the size-confirmation and
 * no-network branches.
 */
package com.vallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.vallalio.R;

import com.vallalio.activity.CloudListActivity;
import com.vallalio.activity.CloudReadActivity;
import com.vallalio.activity.MapReadActivity;
import com.vallalio.activity.RouteEditActivity;
import com.vallalio.bean.CloudListItem;
import com.vallalio.bean.SketchData;
import com.vallalio.view.SharePopupWindow;
import com.vallalio.view.SketchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Upload, cloud list and cloud read against the folder buckets of the COS stand-in. */
public class CloudJobsTest extends AppTestBase {

    /** Puts a saved route into the download bucket as an admin publishes it. */
    private void publish(SketchData data, String province) throws Exception {
        // Unlike the upload key, the published key starts with a province folder and puts the
        // route's address after the date.
        File dir = new File(bucket("vallalio-download"),
                province + "/" + data.getDateStringNoTime() + " " + data.address + "/" + data.name);
        dir.mkdirs();
        Files.copy(new File(data.getMapPath()).toPath(), new File(dir, "map").toPath());
        Files.copy(new File(data.getJsonPath()).toPath(), new File(dir, "routeData").toPath());
    }

    @Test
    public void uploadFromTheSharePopupAndFromUploadMode() throws Exception {
        File upload = bucket("vallalio-upload");
        SketchData data = saveRoute(route("up", 2024, 7, 2, 2));
        app.setSketchData(data);
        MapReadActivity read = Robolectric.buildActivity(MapReadActivity.class).setup().get();
        idle();
        // Share popup btn_1 returns the cloud-share result code to the read screen. The screen
        // asks for confirmation and then uploads map and routeData into the route's folder.
        read.findViewById(R.id.tv_share).performClick();
        Intent popupIntent = shadowOf(read).getNextStartedActivity();
        SharePopupWindow popup = Robolectric.buildActivity(SharePopupWindow.class, popupIntent).setup().get();
        popup.findViewById(R.id.btn_1).performClick();
        assertEquals(SharePopupWindow.RESULT_CODE_CLOUD_SHARE, shadowOf(popup).getResultCode());
        shadowOf(read).receiveResult(popupIntent, shadowOf(popup).getResultCode(), null);
        clickSure();
        // getCloudMapName is appended to the date folder, and its parent is the route's folder
        // that holds both files.
        File folder = new File(upload, "2024-07-02" + data.getCloudMapName()).getParentFile();
        assertTrue(new File(folder, "map").exists());
        assertTrue(new File(folder, "routeData").exists());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        // A route whose map is lost uploads from RouteEditActivity's upload mode.
        new File(data.getMapPath()).delete();
        // The route is reloaded from disk by name after its map file is gone, and its address is
        // changed before the edit screen opens in upload mode.
        app.setSketchData(SketchData.getSketchData(app, "up", false));
        app.getData().address = "Hill";
        RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class,
                new Intent().putExtra("sketchData", "up")).setup().get();
        idle();
        // With no active network, the upload is refused with the check-network toast. On wifi it
        // uploads the JSON, and no map object appears because there is no local map to send.
        network(-1);
        edit.findViewById(R.id.tv_edit_map).performClick();
        idle();
        assertEquals(app.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
        network(ConnectivityManager.TYPE_WIFI);
        edit.findViewById(R.id.tv_edit_map).performClick();
        idle();
        assertTrue(new File(upload, "2024-07-02" + app.getData().getCloudJsonName()).exists());
        assertFalse(new File(upload, "2024-07-02" + app.getData().getCloudMapName()).exists());
    }

    private CloudListActivity startList() {
        CloudListActivity list = Robolectric.buildActivity(CloudListActivity.class).setup().get();
        idle();
        return list;
    }

    private static CloudListItem item(CloudListActivity list, int position) {
        return (CloudListItem) ((ListView) list.findViewById(R.id.lv_routes)).getAdapter().getItem(position);
    }

    private static int count(CloudListActivity list) {
        return ((ListView) list.findViewById(R.id.lv_routes)).getAdapter().getCount();
    }

    @Test
    public void cloudListPagesSortsSearchesAndDownloads() throws Exception {
        File download = bucket("vallalio-download");
        // A thousand one-byte keys in a folder that sorts before Beijing come ahead of every route
        // key. The list has to read past them, and none of them forms a route.
        File filler = new File(download, "0-filler");
        filler.mkdirs();
        for (int i = 0; i < 1000; i++) {
            Files.write(new File(filler, String.format("%04d", i)).toPath(), new byte[]{1});
        }
        for (int day = 1; day <= 7; day++) {
            publish(saveRoute(route("r" + day, 2024, 3, day, 2)), "Beijing");
        }
        // lonely sits in a later date folder, so if it were counted it would be the newest row. It
        // has a map but no routeData.
        File lonely = new File(download, "Beijing/2024-03-09 Park/lonely");
        lonely.mkdirs();
        Files.write(new File(lonely, "map").toPath(), new byte[]{1});
        CloudListActivity list = startList();
        assertEquals(7, count(list)); // a map with no routeData after it is not a route
        // Rows are sorted newest date first, so r7 is at the top and r1 at the bottom.
        assertTrue(item(list, 0).routeDataContent.key.contains("/2024-03-07 Park/r7/"));
        assertTrue(item(list, 6).routeDataContent.key.contains("/2024-03-01 Park/r1/"));
        // The title click reloads through an AsyncTask held by deferTasks, and runDeferred lets it
        // finish.
        List<Runnable> later = deferTasks();
        list.findViewById(R.id.tv_title).performClick();
        assertEquals(7, count(list)); // still the shown list while the reload runs
        runDeferred(later);
        assertEquals(7, count(list));

        // Search filters the shown rows by the typed text, so r3 matches one row. A text with no
        // match shows a toast and brings back all seven rows.
        View search = list.findViewById(R.id.tv_add);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_pupwindow_et)).setText("r3");
        clickSure();
        assertEquals(1, count(list));
        search.performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_pupwindow_et)).setText("nothing");
        clickSure();
        assertEquals("搜索不到相关的笔记", ShadowToast.getTextOfLatestToast());
        assertEquals(7, count(list));

        // On wifi, clicking a row downloads it into the cloud download dir without asking and then
        // opens the read screen.
        ListView routes = list.findViewById(R.id.lv_routes);
        shadowOf(routes).performItemClick(0);
        idle();
        assertEquals(CloudReadActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(item(list, 0).hasDownLoad(app, true));
        assertTrue(item(list, 0).getMapPath(app).startsWith(app.qServiceCfg.getCloudDownloadDir()));

        // On mobile data the click first shows a dialog with the size label and the route's sizes,
        // and it downloads only after confirmation.
        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(routes).performItemClick(1);
        TextView sizeHint = ShadowDialog.getLatestDialog().findViewById(R.id.tv_hint);
        assertEquals(app.getString(R.string.vallalio_size) + item(list, 1).getSizes(), sizeHint.getText().toString());
        clickSure();
        assertTrue(item(list, 1).hasDownLoad(app, true));

        // With no network the click is refused with a toast.
        network(-1);
        shadowOf(routes).performItemClick(2);
        assertEquals(app.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());

        // Deleting a row's map object from the bucket makes its download fail. The toast joins the
        // download_failure text, a comma and the service error, which names NoSuchKey.
        network(ConnectivityManager.TYPE_WIFI);
        String missing = item(list, 3).mapContent.key;
        assertTrue(new File(download, missing).delete());
        shadowOf(routes).performItemClick(3);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.download_failure) + ","));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("NoSuchKey"));
    }

    @Test
    public void cloudReadShowsTheDownloadedRoute() throws Exception {
        // Three sections and a summary. With no section selected the hint shows the summary, and
        // forward selects section 0 with its text. Two back presses from section 0 end on the last
        // section, index 2.
        SketchData data = route("cr", 2024, 3, 5, 3);
        data.summary = "good run";
        publish(saveRoute(data), "Beijing");
        CloudListActivity list = startList();
        shadowOf((ListView) list.findViewById(R.id.lv_routes)).performItemClick(0);
        idle();
        assertNotNull(app.cloudItem);
        ActivityController<CloudReadActivity> controller = Robolectric.buildActivity(CloudReadActivity.class).setup();
        CloudReadActivity read = controller.get();
        idle();
        TextView hint = read.findViewById(R.id.tv_hint);
        assertEquals("good run", hint.getText().toString());
        SketchView sketch = read.findViewById(R.id.sketch_view);
        read.findViewById(R.id.ic_arrow_forward).performClick();
        assertEquals(0, sketch.getOnClickIndex());
        assertEquals("leg 1", hint.getText().toString());
        read.findViewById(R.id.ic_arrow_back).performClick();
        read.findViewById(R.id.ic_arrow_back).performClick();
        assertEquals(2, sketch.getOnClickIndex());
        assertEquals("leg 3", hint.getText().toString());
        assertEquals(3, app.getData().getRecordListCount());

        // A share file that cannot be written is left out, and the share finds none.
        File blocked = new File(app.getData().getSharePath(read));
        // A folder sitting at the share image path keeps saveBitmap from writing the file. The
        // call has to return without throwing, and the folder is left in place.
        new File(blocked, "inside").mkdirs();
        CloudReadActivity.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), blocked.getPath());
        assertTrue(blocked.isDirectory());
    }
}
