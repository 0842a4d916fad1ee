/*
 * Checks the rules under the screens with small prepared routes and hand-built cloud listings. It
 * covers the encrypted route file, how records group into sections, map rotation, zoom and
 * framing, and the sort orders of local and cloud lists. Each test builds its input directly and
 * calls model or activity methods without going through the screens' flows.
 */
package com.vallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.Rect;

import com.tencent.cos.xml.model.tag.ListBucket;
import com.vallalio.activity.AdminListActivity;
import com.vallalio.activity.CloudListActivity;
import com.vallalio.activity.MainActivity;
import com.vallalio.bean.CloudListItem;
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.util.AESUtils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: the route file, sections, coordinates, order and cloud items. */
public class RulesTest extends AppTestBase {

    @Test
    public void routeFileRoundTripsEncryptedAndRejectsBadInput() throws Exception {
        SketchData data = route("file", 2024, 2, 29, 2);
        data.summary = "中文 summary";
        data.minute = 42;
        // The stored text is encrypted, so field names such as summary do not appear in it.
        String stored = SketchData.getJsonByGson(data);
        assertFalse(stored.contains("summary"));
        // Reading with true restores all five records, the non-ASCII summary and the minute;
        // record 3's lastEndPoint equals record 1's end point (300,100), which links the sections.
        SketchData read = SketchData.getSketchDataFromJson(stored, true);
        assertEquals("中文 summary", read.summary);
        assertEquals(42, read.minute);
        assertEquals(5, read.strokeRecordList.size());
        assertEquals(new PointF(300, 100), read.strokeRecordList.get(1).routePath.getEndPoint());
        assertEquals(read.strokeRecordList.get(1).routePath.getEndPoint(), read.strokeRecordList.get(3).routePath.lastEndPoint);
        // With false only the header is read: strokeRecordList stays null and summary comes back
        // empty.
        SketchData header = SketchData.getSketchDataFromJson(stored, false);
        assertNull(header.strokeRecordList);
        assertEquals("", header.summary);

        // Text that is not a route, and a route with its last four characters cut off, both read
        // as null.
        assertNull(SketchData.getSketchDataFromJson("not a route", true));
        assertNull(SketchData.getSketchDataFromJson(stored.substring(0, stored.length() - 4), true));
        // Decrypting with a different key gives null, while the same key returns the plain text.
        assertNull(AESUtils.decrypt("another key", AESUtils.encrypt("PLACEHOLDER_AES_KEY", "{}")));
        assertEquals("{}", AESUtils.decrypt("PLACEHOLDER_AES_KEY", AESUtils.encrypt("PLACEHOLDER_AES_KEY", "{}")));
    }

    @Test
    public void sectionsCountAndSplitAtControlPoints() {
        SketchData data = route("s", 2024, 1, 1, 3);
        // A route built with 3 as its last argument has three sections; section 1 holds two
        // records, the first carrying the text leg 2, and a negative index gives null.
        assertEquals(3, data.getRecordListCount());
        assertEquals(2, data.getRecordListIndex(1).size());
        assertEquals("leg 2", data.getRecordListIndex(1).get(0).text);
        assertEquals(1, data.getRecordListIndex(3).size());
        assertTrue(data.getRecordListIndex(4).isEmpty());
        assertNull(data.getRecordListIndex(-1));
        // Removing the last record leaves the count at 3, and a list of a single type-7 record
        // counts as one section.
        data.strokeRecordList.remove(data.strokeRecordList.size() - 1);
        assertEquals(3, data.getRecordListCount());
        data.strokeRecordList = new ArrayList<>(Arrays.asList(new StrokeRecord(7)));
        assertEquals(1, data.getRecordListCount());
    }

    @Test
    public void coordinatesRotateZoomAndFrameASection() {
        SketchData data = route("c", 2024, 1, 1, 1);
        // rotateWH turns the map to 800 by 1000 and moves every point with it.
        data.rotateWH();
        assertEquals(800, data.mapWidth);
        assertEquals(1000, data.mapHeight);
        assertEquals(new PointF(100, 900), data.strokeRecordList.get(1).routePath.pointFList.get(0));
        // zoomWH(400,500) halves both sides, so (100,900) becomes (50,450); zoomWH(99,500) then
        // leaves the width at 400.
        data.zoomWH(400, 500);
        assertEquals(new PointF(50, 450), data.strokeRecordList.get(1).routePath.pointFList.get(0));
        data.zoomWH(99, 500);
        assertEquals(400, data.mapWidth);

        SketchData frame = route("f", 2024, 1, 1, 1);
        Rect rect = SketchData.getOneClickRect(frame, frame.getRecordListIndex(0), 8f);
        assertEquals(new Rect(0, 0, 400, 400), rect);
        Rect square = SketchData.getOneClickRect(frame, frame.getRecordListIndex(0), 8f, 1.5f);
        assertEquals(new Rect(0, 0, 400, 500), square); // 100 added below; the top is clamped at the edge
    }

    @Test
    public void localRoutesSortNewestFirst() {
        ArrayList<SketchData> list = new ArrayList<>(Arrays.asList(
                route("a", 2023, 12, 31, 0), route("b", 2024, 1, 1, 0), route("c", 2024, 1, 2, 0)));
        // The routes sort by date and time, newest first, across the year boundary.
        list.get(2).hourOfDay = 8;
        new MainActivity().sortSketchData(list);
        assertEquals("c", list.get(0).name);
        assertEquals("b", list.get(1).name);
        assertEquals("a", list.get(2).name);
    }

    private static ListBucket.Contents contents(String key, long size, String modified) {
        ListBucket.Contents contents = new ListBucket.Contents();
        contents.key = key;
        contents.size = size;
        contents.lastModified = modified;
        return contents;
    }

    @Test
    public void cloudItemsDateSizeAndLocalCopies() throws Exception {
        CloudListItem item = new CloudListItem(true);
        // The date comes from the folder name 2024-03-07 in the key, not from lastModified
        // 2024-05-01.
        item.routeDataContent = contents("Beijing/2024-03-07 Park/r7/routeData", 1536, "2024-05-01T10:00:00.000Z");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2024-03-07", day.format(item.getDate()));
        // 1536 bytes is 1536/1024 = 1.50KB; adding the map's 1048576-1536 bytes makes exactly
        // 1048576, shown as 1.00MB.
        assertEquals("1.50KB", item.getSizes());
        item.mapContent = contents("Beijing/2024-03-07 Park/r7/map", 1048576 - 1536, "2024-05-01T10:00:00.000Z");
        assertEquals("1.00MB", item.getSizes());

        CloudListItem upload = new CloudListItem(false);
        // For an upload item the date is the last-modified time, even though its key starts with a
        // date.
        upload.routeDataContent = contents("2024-03-07/r7/routeData", 10, "2024-05-01T10:00:00.000Z");
        assertNotNull(upload.getLastModifiedDate());
        assertEquals(upload.getLastModifiedDate(), upload.getDate());

        // With no local files the route is not downloaded; once a map and a 1536-byte routeData
        // are written, the check with false passes, the check with true fails, and
        // hasDownLoadAndChange reports a change.
        assertFalse(item.hasDownLoad(app, false));
        writeImage(new java.io.File(item.getMapPath(app)), 10, 10);
        java.nio.file.Files.write(new java.io.File(item.getRouteDataPath(app)).toPath(), new byte[1536]);
        assertTrue(item.hasDownLoad(app, false));
        assertFalse(item.hasDownLoad(app, true));
        assertTrue(item.hasDownLoadAndChange(app));

        // Counts this process's open file descriptors through /proc on Linux; 100 checks with true
        // must add fewer than 50.
        int open = new java.io.File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            item.hasDownLoad(app, true);
        }
        assertTrue(new java.io.File("/proc/self/fd").list().length < open + 50); // size checks close their files
    }

    private static CloudListItem listed(boolean cloud, String key, String modified) {
        CloudListItem item = new CloudListItem(cloud);
        item.routeDataContent = contents(key, 1, modified);
        return item;
    }

    @Test
    public void cloudListsSortTheSameWayWhateverTheListingOrder() {
        CloudListItem dated = listed(true, "Beijing/2024-03-07 Park/a/routeData", "");
        CloudListItem undated = listed(true, "Beijing/Park/b/routeData", "");
        AdminListActivity admin = org.robolectric.Robolectric.buildActivity(AdminListActivity.class).setup().get();
        admin.findViewById(cn.vallalio.R.id.tv_title).performClick(); // the download bucket
        // Sorting the dated and the undated key from both listing orders must give the same first
        // item.
        for (List<CloudListItem> order : Arrays.asList(Arrays.asList(dated, undated), Arrays.asList(undated, dated))) {
            List<CloudListItem> cloud = new ArrayList<>(order);
            new CloudListActivity().sortCloudRouteList(cloud);
            assertSame(dated, cloud.get(0)); // a route without a date comes last
            List<CloudListItem> downloads = new ArrayList<>(order);
            admin.sortCloudRouteList(downloads);
            assertSame(dated, downloads.get(0));
        }
        // Uploads of the same moment keep the listing order.
        CloudListItem first = listed(false, "2024-03-07/a/routeData", "2024-05-01T10:00:00.000Z");
        CloudListItem second = listed(false, "2024-03-07/b/routeData", "2024-05-01T10:00:00.000Z");
        List<CloudListItem> uploads = new ArrayList<>(Arrays.asList(first, second));
        new AdminListActivity().sortCloudRouteList(uploads);
        assertSame(first, uploads.get(0));
    }
}
