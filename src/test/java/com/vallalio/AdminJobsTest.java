/*
 * Runs the admin screens against app-storage folders that play the COS buckets. The tests list
 * uploaded routes, switch between the upload and download buckets, read and edit a route, publish
 * one, and merge several into share images. Routes are saved locally with the AppTestBase helpers
 * and then copied into the upload bucket's date/name folder as map and routeData files, which
 * AdminListActivity lists. Opening a list row downloads that route and leaves the item in
 * app.cloudItem, which AdminReadActivity and AdminEditActivity read, so tests open a row before
 * building those screens. AsyncTasks run in place, and idle() drains the main looper after each
 * step so posted results are visible.
 */
package com.vallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.vallalio.R;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.bucket.GetBucketRequest;
import com.tencent.cos.xml.model.bucket.GetBucketResult;
import com.vallalio.activity.AdminEditActivity;
import com.vallalio.activity.AdminListActivity;
import com.vallalio.activity.AdminReadActivity;
import com.vallalio.activity.AdminUploadActivity;
import com.vallalio.activity.CloudListActivity;
import com.vallalio.bean.CloudListItem;
import com.vallalio.bean.SketchData;
import com.vallalio.date.widget.WheelView;
import com.vallalio.view.SharePopupWindow;
import com.vallalio.view.SketchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The admin jobs against the folder buckets of the COS stand-in. */
public class AdminJobsTest extends AppTestBase {

    /** Puts a saved route into the upload bucket as a runner's upload leaves it. */
    private void uploaded(SketchData data) throws Exception {
        // The upload key is the route's date without time, then its name. The map image and the
        // route JSON are stored under the fixed names map and routeData.
        File dir = new File(bucket("vallalio-upload"), data.getDateStringNoTime() + "/" + data.name);
        dir.mkdirs();
        Files.copy(new File(data.getMapPath()).toPath(), new File(dir, "map").toPath());
        Files.copy(new File(data.getJsonPath()).toPath(), new File(dir, "routeData").toPath());
    }

    private AdminListActivity startList() throws Exception {
        // Three routes on consecutive May days: days 1 and 2 get 2 sections and day 3 gets 3, so
        // merging all three finds unequal section counts. All are uploaded before the list is
        // built, because the list loads while it is being created.
        for (int day = 1; day <= 3; day++) {
            uploaded(saveRoute(route("u" + day, 2024, 5, day, day == 3 ? 3 : 2)));
        }
        AdminListActivity list = Robolectric.buildActivity(AdminListActivity.class).setup().get();
        idle();
        return list;
    }

    private static ListView routes(AdminListActivity list) {
        return list.findViewById(R.id.lv_routes);
    }

    /**
     * Row 0 is opened with wifi active, as set before each test. The click downloads the row and
     * starts AdminReadActivity, and the returned item is the one stored in app.cloudItem for that
     * screen.
     */
    private CloudListItem openFirst(AdminListActivity list) {
        shadowOf(routes(list)).performItemClick(0);
        idle();
        assertEquals(AdminReadActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        return app.cloudItem;
    }

    @Test
    public void adminListTogglesDownloadsDeletesAndMerges() throws Exception {
        // Creates an empty download bucket, so switching to it lists zero rows.
        bucket("vallalio-download");
        AdminListActivity list = startList();
        assertEquals(3, routes(list).getAdapter().getCount());
        TextView title = list.findViewById(R.id.tv_title);
        // The title click toggles which bucket is listed, and its label changes with it. The
        // second click switches back, and tv_about reloads the upload bucket's three rows.
        title.performClick();
        idle();
        assertEquals("管理DownLoad", title.getText().toString());
        assertEquals(0, routes(list).getAdapter().getCount());
        title.performClick();
        idle();
        list.findViewById(R.id.tv_about).performClick();
        idle();
        assertEquals(3, routes(list).getAdapter().getCount());

        // An admin download is stored under the admin download dir. A long press on the same row
        // asks for confirmation and then deletes that local copy.
        CloudListItem first = openFirst(list);
        assertTrue(first.hasDownLoad(app, true));
        assertTrue(first.getMapPath(app).startsWith(app.qServiceCfg.getAdminDownloadDir()));
        routes(list).getOnItemLongClickListener().onItemLongClick(routes(list), null, 0, 0);
        clickSure();
        assertFalse(new File(first.getSavePath(app)).exists());

        // Outside multi-select mode, each click opens and downloads that row, as happened for row
        // 0.
        for (int i = 0; i < 3; i++) {
            shadowOf(routes(list)).performItemClick(i);
            idle();
        }
        TextView multi = list.findViewById(R.id.tv_add);
        // tv_add switches into multi-select mode and relabels itself. The rows clicked afterwards
        // are the ones merged by the second tv_add click.
        multi.performClick();
        assertEquals("合并", multi.getText().toString());
        for (int i = 0; i < 3; i++) {
            shadowOf(routes(list)).performItemClick(i);
            idle();
        }
        multi.performClick();
        // With 2, 2 and 3 sections, the confirmation offers to build only the first 2 sections,
        // the count all three share.
        assertEquals("一共3篇笔记，段数不一致，确认生成前2段吗？",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_hint)).getText().toString());
        clickSure();
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast()); // no share-image bucket yet
        // Once the share-image bucket exists, the same merge succeeds. The images land in one top
        // folder and its first subfolder: 01.jpg and 02.jpg, but no 03.jpg because only 2 sections
        // were built.
        File shareImg = bucket("vallalio-shareimg");
        multi.performClick();
        clickSure();
        assertEquals("图片生成上传完毕", ShadowToast.getTextOfLatestToast());
        String[] folders = shareImg.list();
        assertEquals(1, folders.length);
        File parts = new File(shareImg, folders[0]).listFiles()[0];
        assertTrue(new File(parts, "01.jpg").exists());
        assertTrue(new File(parts, "02.jpg").exists());
        assertFalse(new File(parts, "03.jpg").exists());
    }

    @Test
    public void refreshKeepsTheShownRowsAndTellsAFailedPage() throws Exception {
        AdminListActivity list = startList();
        // deferTasks holds the reload's AsyncTask, so the adapter still shows the old rows while
        // it waits. After runDeferred, the reloaded list has the same three rows.
        List<Runnable> later = deferTasks();
        list.findViewById(R.id.tv_about).performClick();
        assertEquals(3, routes(list).getAdapter().getCount()); // still the shown list while the reload runs
        runDeferred(later);
        assertEquals(3, routes(list).getAdapter().getCount());

        // The listing says more pages follow, and the next page cannot be read.
        app.qServiceCfg.cosXmlService = new CosXmlService(app) {
            // Overrides getBucket so that any request carrying a marker, which is a follow-up
            // page, throws a service error.
            @Override
            public GetBucketResult getBucket(GetBucketRequest request) throws CosXmlClientException, CosXmlServiceException {
                if (request.marker != null) {
                    throw new CosXmlServiceException("InternalError");
                }
                // The first page is the normal listing with nextMarker forced non-null, so the
                // list asks for another page, and that page fails.
                GetBucketResult result = super.getBucket(request);
                result.listBucket.nextMarker = "~";
                return result;
            }
        };
        // After the second page fails, the three rows from the first page stay shown and the hint
        // view shows the load-failure text.
        list.findViewById(R.id.tv_about).performClick();
        idle();
        assertEquals(3, routes(list).getAdapter().getCount());
        assertEquals("数据加载失败", ((TextView) list.findViewById(R.id.tv_hint)).getText().toString());
    }

    /**
     * Opens row 0 of a fresh list so that app.cloudItem is set and downloaded. It then builds the
     * read screen on that item and draws the sketch once before any click, as the screen would.
     */
    private AdminReadActivity startRead() throws Exception {
        openFirst(startList());
        AdminReadActivity read = Robolectric.buildActivity(AdminReadActivity.class).setup().get();
        idle();
        drawn(read.findViewById(R.id.sketch_view));
        return read;
    }

    @Test
    public void adminReadEditsSectionsAndInsertsAPoint() throws Exception {
        AdminReadActivity read = startRead();
        SketchView sketch = read.findViewById(R.id.sketch_view);
        // With no section selected, the hint click opens the publish screen. After the forward
        // arrow selects section 0, the same click opens a time picker for that section instead.
        read.findViewById(R.id.ll_hint).performClick();
        assertEquals(AdminUploadActivity.class.getName(),
                shadowOf(read).getNextStartedActivity().getComponent().getClassName());

        read.findViewById(R.id.ic_arrow_forward).performClick();
        assertEquals(0, sketch.getOnClickIndex());
        read.findViewById(R.id.ll_hint).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.minute_wv)).setCurrentItem(9);
        // Confirming a minute of 9 writes the section's time into the route file at the item's
        // save path. Reading that file back fresh shows the change was saved, not only held in
        // memory.
        clickSure();
        SketchData saved = SketchData.getSketchDataByPath(app, app.cloudItem.getSavePath(app), true);
        assertEquals(9, SketchView.getControlRecord(saved, 0).minute);

        // Entering add-point mode, stepping forward and pressing add again splits section 0 in
        // two. The count rises by one, the selection moves to index 1, and the minute of 9 now
        // belongs to the second section while the new first section starts at 0.
        int sections = app.getData().getRecordListCount();
        read.findViewById(R.id.iv_add_circle).performClick();
        read.findViewById(R.id.ic_arrow_forward).performClick();
        read.findViewById(R.id.iv_add_circle).performClick();
        assertEquals(sections + 1, app.getData().getRecordListCount());
        assertEquals(1, sketch.getOnClickIndex());
        assertEquals(0, SketchView.getControlRecord(app.getData(), 0).minute);
        assertEquals(9, SketchView.getControlRecord(app.getData(), 1).minute);

        // Long-press on the back arrow merges the selected section into the one before.
        read.findViewById(R.id.ic_arrow_back).performLongClick();
        // Confirming the merge undoes the split: the count returns, the selection goes back to 0,
        // and the joined text holds the section's text twice, separated by a space.
        clickSure();
        assertEquals(sections, app.getData().getRecordListCount());
        assertEquals(0, sketch.getOnClickIndex());
        assertEquals("leg 1 leg 1", SketchView.getControlRecord(app.getData(), 0).text);
        // In add-point mode it deletes the marked point of the stroke.
        read.findViewById(R.id.iv_add_circle).performClick();
        // Element 1 of section 0 is the stroke after its start control point, matching how route()
        // builds each section.
        int points = app.getData().getRecordListIndex(0).get(1).routePath.pointFList.size();
        read.findViewById(R.id.ic_arrow_back).performLongClick();
        clickSure();
        // Confirming the long press removes exactly one point from that stroke.
        assertEquals(points - 1, app.getData().getRecordListIndex(0).get(1).routePath.pointFList.size());
    }

    /**
     * Opens the share menu from the back button and runs the popup as its own activity. It presses
     * one button, then passes the popup's result code back to the read screen, as the system would
     * deliver the activity result.
     */
    private void shareMenu(AdminReadActivity read, int button) {
        read.findViewById(R.id.tv_back).performClick();
        Intent menu = shadowOf(read).getNextStartedActivity();
        SharePopupWindow popup = Robolectric.buildActivity(SharePopupWindow.class, menu).setup().get();
        popup.findViewById(button).performClick();
        shadowOf(read).receiveResult(menu, shadowOf(popup).getResultCode(), null);
        idle();
    }

    @Test
    public void adminShareMenuProposesTheNextRangeAndOpensPublish() throws Exception {
        AdminReadActivity read = startRead();
        // btn_3 shares at once through a chooser. btn_2 first asks for a time range, here with
        // second 0, and then shares. Opening btn_2 again proposes minute 1 and second 1. btn_1
        // opens the publish screen.
        shareMenu(read, R.id.btn_3);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(read).getNextStartedActivity().getAction());
        shareMenu(read, R.id.btn_2);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.second_wv)).setCurrentItem(0);
        clickSure();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(read).getNextStartedActivity().getAction());
        shareMenu(read, R.id.btn_2);
        assertEquals(1, ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.minute_wv)).getCurrentItem());
        assertEquals(1, ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.second_wv)).getCurrentItem());
        shareMenu(read, R.id.btn_1);
        assertEquals(AdminUploadActivity.class.getName(),
                shadowOf(read).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rangeShareOfARouteWithoutAMapFails() throws Exception {
        // The route is uploaded and then its map object is deleted from the bucket, so the read
        // screen has routeData but no map. The range share then cannot build its image and reports
        // the failure by toast.
        SketchData data = saveRoute(route("nomap", 2024, 5, 1, 2));
        uploaded(data);
        assertTrue(new File(bucket("vallalio-upload"), "2024-05-01/nomap/map").delete());
        openFirst(Robolectric.buildActivity(AdminListActivity.class).setup().get());
        AdminReadActivity read = Robolectric.buildActivity(AdminReadActivity.class).setup().get();
        idle();
        shareMenu(read, R.id.btn_2);
        clickSure();
        assertEquals("分享图片生成失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adminPublishChecksFieldsFitsRotatesAndUploads() throws Exception {
        // Creates the download bucket so the publish has a place to write.
        File download = bucket("vallalio-download");
        SketchData data = saveRoute(route("pub", 2024, 8, 3, 2));
        // The coordinate hint shows the map size of 500 by 400. btn_map_size doubles it to 1000 by
        // 800, and btn_rotate swaps width and height to 800 by 1000.
        data.mapWidth = 500;
        data.mapHeight = 400;
        app.setSketchData(data);
        AdminUploadActivity upload = Robolectric.buildActivity(AdminUploadActivity.class).setup().get();
        idle();
        TextView coords = upload.findViewById(R.id.tv_hint);
        assertEquals("[坐标]宽:500 高:400", coords.getText().toString());
        upload.findViewById(R.id.btn_map_size).performClick();
        assertEquals("[坐标]宽:1000 高:800", coords.getText().toString());
        upload.findViewById(R.id.btn_rotate).performClick();
        assertEquals("[坐标]宽:800 高:1000", coords.getText().toString());

        // Publishing before the province, event group and time are filled is refused with a toast.
        // After they are filled, with minute 40 picked, the same click uploads.
        upload.findViewById(R.id.tv_edit_map).performClick();
        assertEquals("信息不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.et_province)).setText("Beijing");
        ((EditText) upload.findViewById(R.id.et_event_group)).setText("W35");
        upload.findViewById(R.id.et_time).performClick();
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.minute_wv)).setCurrentItem(40);
        clickSure();
        upload.findViewById(R.id.tv_edit_map).performClick();
        idle();
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // The published JSON lands under province, then date plus address, the layout the cloud
        // list reads. A fresh CloudListActivity therefore finds exactly this one route.
        assertTrue(new File(download, "Beijing/2024-08-03 Park" + data.getCloudJsonName()).exists());

        CloudListActivity cloud = Robolectric.buildActivity(CloudListActivity.class).setup().get();
        idle();
        ListView list = cloud.findViewById(R.id.lv_routes);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void adminEditSavesTheChosenRoute() throws Exception {
        startRead();
        // startRead leaves the opened route in app.cloudItem, and its save path is where the edit
        // screen writes back.
        String savePath = app.cloudItem.getSavePath(app);
        // Holds the route load so a name can be typed before the load finishes. The saved name
        // shows that the finished load does not overwrite the typed text.
        List<Runnable> later = deferTasks();
        AdminEditActivity edit = Robolectric.buildActivity(AdminEditActivity.class,
                new Intent().putExtra("sketchData", "edit")).setup().get();
        ((EditText) edit.findViewById(R.id.et_name)).setText("renamed"); // typed while the route still loads
        runDeferred(later);
        ((EditText) edit.findViewById(R.id.et_addr)).setText("Lake");
        ((EditText) edit.findViewById(R.id.et_summary)).setText("windy");
        // A back press saves the edited fields to the save path, and reading the file again
        // returns all three.
        edit.onBackPressed();
        SketchData saved = SketchData.getSketchDataByPath(app, savePath, true);
        assertEquals("renamed", saved.name);
        assertEquals("Lake", saved.address);
        assertEquals("windy", saved.summary);
    }
}
