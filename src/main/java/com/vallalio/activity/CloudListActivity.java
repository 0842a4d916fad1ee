/*
 * Lists route files stored in a cloud storage bucket, shows them as a list, and opens a tapped
 * route in CloudReadActivity, downloading it first if needed. getList reads the bucket listing
 * page by page on a background thread, pairs each map object with its routeData object into
 * cloudRouteList and sorts them, then showList hands the result to the adapter and wires the
 * search and item-click handlers. A non-empty searchRouteList takes priority over cloudRouteList
 * whenever showList runs. ImageLoadTask decodes thumbnails in the background and stops as soon as
 * the shared hasClickItem flag is set by any tap, back press or reload.
 */
package com.vallalio.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.adapter.AdminListAdapter;
import com.vallalio.base.NetWorkUtils;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.CloudListItem;
import com.vallalio.date.ConfirmDialog;
import com.vallalio.date.SectionTimeAndTextDialog;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.bucket.GetBucketRequest;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.tag.ListBucket;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudListActivity extends BaseActivity {

    public VallaLioApplication app;
    private ImageView tv_back;
    private ImageView tv_search;
    private TextView tv_title;
    private ListView lv_routes;
    private ProgressBar progressBar;
    private TextView tv_hint;
    private AdminListAdapter adapter;
    private GetBucketRequest getBucketRequest;

    private List<CloudListItem> cloudRouteList = new ArrayList<>();
    private List<CloudListItem> searchRouteList = new ArrayList<>();

    /**
     * Written on the UI thread and read by ImageLoadTask's background loop, hence volatile.
     * Setting it to true stops the thumbnail loop at its next item, and each new ImageLoadTask
     * sets it back to false in its constructor.
     */
    private volatile boolean hasClickItem = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_list);
        app = (VallaLioApplication) getApplication();

        tv_back = findViewById(R.id.tv_about);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudListActivity.this.onBackPressed();
            }
        });

        tv_title = findViewById(R.id.tv_title);
        tv_title.setVisibility(View.VISIBLE);
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops the thumbnail loop and drops any search result, so that showList falls
                // back to the freshly loaded full list.
                hasClickItem=true;
                searchRouteList = new ArrayList<>();
                getList();
            }
        });
        tv_search= findViewById(R.id.tv_add);
        tv_hint = findViewById(R.id.tv_hint);
        progressBar = findViewById(R.id.progressBar);
        lv_routes = findViewById(R.id.lv_routes);
        getList();
    }

    /**
     * Blocking call that must run off the UI thread; here it is only called from getList's
     * doInBackground. It fetches one page of at most 1000 keys, signed with duration 600; a null
     * or empty marker asks for the first page. Client and service failures are only logged, and
     * both give null.
     */
    private ListBucket getBucketList(String marker) {
        String bucket = app.qServiceCfg.getBucketDownload();
        getBucketRequest = new GetBucketRequest(bucket);
        getBucketRequest.setSign(600, null, null);
        getBucketRequest.setMaxKeys(1000);
        if (marker != null && marker.length()>0) {
            getBucketRequest.setMarker(marker);
        }
        ListBucket listBucket = null;
        try {
            listBucket = app.qServiceCfg.cosXmlService.getBucket(getBucketRequest).listBucket;
        } catch (CosXmlClientException e) {
            Log.v("TEST", "CosXmlClientException =" + e.toString());
        } catch (CosXmlServiceException e) {
            Log.v("TEST", "CosXmlServiceException =" + e.toString());
        }
        return listBucket;
    }

    public void getList() {
        // Keeps the title from starting a second overlapping reload; onPostExecute and onCancelled
        // make it clickable again.
        tv_title.setClickable(false);
        progressBar.setVisibility(View.VISIBLE);
        tv_hint.setVisibility(View.VISIBLE);
        tv_hint.setText(getResources().getString(R.string.data_loading));
        // A new list is filled in the background; the adapter keeps showing the old one until
        // showList hands it the new one.
        cloudRouteList = new ArrayList<>();
        new AsyncTask<Integer, Integer, Integer>() {
            protected Integer doInBackground(Integer... params) {
                ListBucket listBucket = getBucketList("");
                if (listBucket != null) {
                    // The first page's list collects the contents of every later page, while
                    // listBucket moves on to each next page until nextMarker is empty. A failed
                    // page ends the loop with listBucket null, keeping the routes read so far.
                    List<ListBucket.Contents> contentsList = listBucket.contentsList;
                    while (listBucket.nextMarker != null && listBucket.nextMarker.length()>0) {
                        Log.v("vallalio", "nextMarker :" + listBucket.nextMarker);
                        listBucket = getBucketList(listBucket.nextMarker);
                        if (listBucket == null) break;
                        contentsList.addAll(listBucket.contentsList);
                    }
                    // A route is a "map" object directly followed by its "routeData" object
                    ListBucket.Contents contents;
                    for (int i = 0; i < contentsList.size(); i++) {
                        contents = contentsList.get(i);
                        // Example: keys a.map, a.routeData, b.map, c.routeData give one item, for
                        // a. b.map is dropped because the next key is not a routeData key, and
                        // c.routeData is never looked at on its own. The pairing therefore depends
                        // on the listing order putting each routeData key right after its map key.
                        if (contents.key.endsWith("map")) {
                            CloudListItem item = new CloudListItem(true);
                            item.mapContent = contents;
                            if(i+1<contentsList.size() && contentsList.get(i+1).key.endsWith("routeData")){
                                item.routeDataContent = contentsList.get(i + 1);
                                cloudRouteList.add(item);
                            }

                        }
                    }
                }
                // Sorting happens here, off the UI thread, before showList gives the list to the
                // adapter.
                sortCloudRouteList(cloudRouteList);

                // 1 when a page of the listing could not be read, so it is told apart from an
                // empty bucket.
                return listBucket == null ? 1 : 0;
            }

            protected void onPostExecute(Integer result) {
                showList();
                // Replaces the hint that showList just set with a load-failure message, but only
                // while a network is connected. With no network, showList's check-network hint
                // stays.
                if (result != 0 && NetWorkUtils.isNetworkConnected(CloudListActivity.this)) {
                    tv_hint.setVisibility(View.VISIBLE);
                    tv_hint.setText("数据加载失败");
                }
                tv_title.setClickable(true);
                super.onPostExecute(result);
            }

            protected void onCancelled() {
                tv_title.setClickable(true);
                progressBar.setVisibility(View.INVISIBLE);
                tv_hint.setVisibility(View.INVISIBLE);
                super.onCancelled();
            }
        }.execute(0);
    }

    /**
     * The search runs over the already loaded cloudRouteList only, by substring match on each
     * routeData key, and issues no new bucket request. Empty or null text clears searchRouteList,
     * so showList goes back to the full list.
     */
    private void searchList(final String text){
        progressBar.setVisibility(View.VISIBLE);
        tv_hint.setVisibility(View.VISIBLE);
        tv_hint.setText(getResources().getString(R.string.cloud_vallalio_searching));
        new AsyncTask<Integer, Integer, Integer>() {
            protected Integer doInBackground(Integer... params) {
                if (text != null && text.length() != 0 ) {
                    if (cloudRouteList != null && cloudRouteList.size() > 0) {
                        // A new list, since the adapter may be showing the last search result.
                        searchRouteList = new ArrayList<>();
                        for (int i = 0; i < cloudRouteList.size(); i++) {
                            CloudListItem item = cloudRouteList.get(i);
                            if (item.routeDataContent.key.contains(text)) {
                                searchRouteList.add(item);
                            }
                        }
                    }
                }else {
                    searchRouteList = new ArrayList<>();
                }

                return 0;
            }

            protected void onPostExecute(Integer result) {
                // A non-empty search with no match shows a toast. Because the search list is then
                // empty, showList keeps or restores the full list rather than showing an empty
                // one.
                if(text!=null && text.length()>0 && searchRouteList.size()==0){
                    Toast.makeText(getApplicationContext(),"搜索不到相关的笔记",Toast.LENGTH_LONG).show();
                }
                showList();
                super.onPostExecute(result);
            }

            protected void onCancelled() {
                progressBar.setVisibility(View.INVISIBLE);
                tv_hint.setVisibility(View.INVISIBLE);
                super.onCancelled();
            }
        }.execute(0);
    }

    public void showList() {
        // A non-empty search result wins over the full list. An empty one means no search is
        // active.
        List<CloudListItem> currentRoutelist = cloudRouteList;
        if (searchRouteList!=null && searchRouteList.size()>0){
            currentRoutelist = searchRouteList;
        }
        // One adapter is reused for the activity's lifetime, and later calls only swap its data
        // list. This means a running ImageLoadTask keeps walking the list it started with.
        if (adapter == null) {
            adapter = new AdminListAdapter(this, currentRoutelist);
        } else {
            adapter.dataList = currentRoutelist;
        }
        if (lv_routes.getAdapter() == null) lv_routes.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The search button is offered only when more than 6 routes are shown, for example at 7
        // but not at 6.
        if(currentRoutelist!=null && currentRoutelist.size()>6){
            tv_search.setVisibility(View.VISIBLE);
            tv_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hasClickItem = true;
                    // The time-and-text dialog is used as a plain text prompt: its date part is
                    // closed, and the minute and second values passed back are ignored.
                    SectionTimeAndTextDialog dialog = new SectionTimeAndTextDialog(CloudListActivity.this,
                            new SectionTimeAndTextDialog.DateChooseInterface() {
                                @Override
                                public void getDateTime(int minute, int second, String text) {
                                    hasClickItem = true;
                                    searchList(text);
                                }
                            }, 0, 0, "");
                    dialog.closeDateLayout();
                    dialog.setDateDialogTitle(getResources().getString(R.string.button_search));
                    dialog.setHint(getResources().getString(R.string.search_hint));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.showDateChooseDialog();
                }
            });
        }
        lv_routes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                hasClickItem=true;
                // A route that is already fully on disk opens at once through app.cloudItem, which
                // CloudReadActivity reads.
                if(adapter.getItem(position).hasDownLoad(app,true)) {
                    app.cloudItem = adapter.getItem(position);
                    Intent intent = new Intent(CloudListActivity.this, CloudReadActivity.class);
                    startActivity(intent);
                }else{
                    if(NetWorkUtils.isWifiConnected(CloudListActivity.this)){
                        // downLoadRoute fetches only the files that do not exist yet, so leftover
                        // files are deleted first to make it download both files again.
                        adapter.getItem(position).deleteFiles(app,true);
                        downLoadRoute(adapter.getItem(position));
                    }else if(NetWorkUtils.isMobileConnected(CloudListActivity.this)){
                        // On mobile data the download waits for a dialog that shows the route's
                        // size. With no connection at all, only a toast is shown.
                        ConfirmDialog.ConfirmInterface confirmInterface = new ConfirmDialog.ConfirmInterface() {
                            @Override
                            public void onClick(boolean confirm) {
                                adapter.getItem(position).deleteFiles(app,true);
                                downLoadRoute(adapter.getItem(position));
                            }
                        };
                        ConfirmDialog confirmDialog = new ConfirmDialog(CloudListActivity.this,confirmInterface);
                        confirmDialog.setSureButtonText(getResources().getString(R.string.button_download));
                        confirmDialog.setTitle(getResources().getString(R.string.cloud_vallalio));
                        confirmDialog.setHint(getResources().getString(R.string.vallalio_size)+adapter.getItem(position).getSizes());
                        confirmDialog.showDialog();
                    }else {
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.check_network),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        lv_routes.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // The hint depends on the full list even while a search result is shown. An empty list
        // shows either the check-network hint or the no-data hint, depending on connectivity.
        if (cloudRouteList.size() > 0) {
            tv_hint.setVisibility(View.INVISIBLE);
        } else {
            tv_hint.setVisibility(View.VISIBLE);
            if (!NetWorkUtils.isNetworkConnected(this)) {
                tv_hint.setText(getResources().getString(R.string.check_network));
            } else {
                tv_hint.setText(getResources().getString(R.string.data_null));
            }
        }
        tv_back.setVisibility(View.VISIBLE);
        // Each showList starts a new thumbnail task, which also clears hasClickItem.
        new ImageLoadTask(getApplicationContext(), adapter).execute("");
    }

    /**
     * Newest first: if a is later than b, compare returns -1 and a comes first. Equal dates fall
     * back to a Chinese-locale collation of the routeData keys. The list is sorted in place, and
     * lists of 0 or 1 item are left alone.
     */
    public void sortCloudRouteList(final List<CloudListItem> list) {
        if (list != null && list.size() > 1) {
            Collections.sort(list, new Comparator<CloudListItem>() {
                @Override
                public int compare(CloudListItem a, CloudListItem b) {
                    Date aDate = a.getDate();
                    Date bDate = b.getDate();
                    if (aDate != null && bDate != null) {

                        if (aDate.before(bDate)) return 1;
                        if (aDate.after(bDate)) return -1;
                        return Collator.getInstance(Locale.CHINA).compare(a.routeDataContent.key, b.routeDataContent.key);

                    }
                    // Routes without a date come last.
                    return aDate == null ? (bDate == null ? 0 : 1) : -1;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the thumbnail loop before the activity goes away.
        hasClickItem=true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Coming back, for example from the reader, refreshes the rows and restarts thumbnail
        // decoding for items that still lack one. The application's sketch data is cleared each
        // time.
        if (adapter != null) adapter.notifyDataSetChanged();
        if (adapter != null) new ImageLoadTask(getApplicationContext(), adapter).execute("");
        app.setSketchData(null);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always returns false, whether or not the download works. Success is shown only by opening
     * CloudReadActivity from onPostExecute. An item with no map object does nothing.
     */
    public boolean downLoadRoute(final CloudListItem item){
        if(item.mapContent==null) return false;
        final ProgressDialog progressDialog = new ProgressDialog(CloudListActivity.this);
        // The dialog cannot be dismissed by the user, and stays until the task finishes or is
        // cancelled.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.downloading));
        progressDialog.show();

        // Created on the UI thread, so progress messages sent from the download thread update the
        // dialog text there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progressDialog.setMessage(getResources().getString(R.string.downloading)+"（"+msg.what+"%）");
            }
        };

        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... integers) {
                app.saveRouteData();
                String bucket = app.qServiceCfg.getBucketDownload();
                String routeDataKey = item.routeDataContent.key;
                GetObjectRequest routeDataRequest = new GetObjectRequest(bucket, routeDataKey, item.getSavePath(app));
                String mapKey = item.mapContent.key;
                // Both objects are saved under the same folder from getSavePath. Only the map
                // request is signed and reports progress, so the percentage shown covers the map
                // download alone.
                GetObjectRequest mapRequest = new GetObjectRequest(bucket, mapKey, item.getSavePath(app));
                mapRequest.setSign(600, null, null);
                mapRequest.setProgressListener(new CosXmlProgressListener() {
                    @Override
                    public void onProgress(long complete, long target) {
                        // Example: 512 of 2048 bytes gives 25.0, sent as what = 25 and shown as
                        // "(25%)".
                        float progress = (float) (100.0 * complete / target);
                        Message message = new Message();
                        message.what = (int) progress;
                        handler.sendMessage(message);
                        Log.v("TEST","下载进度 = "+(long)progress+"%");
                    }
                });
                try {
                    File routeDataFile = new File(item.getRouteDataPath(app));
                    // Files already on disk are skipped, which is why a fresh download needs the
                    // earlier deleteFiles call.
                    if(!routeDataFile.exists()) {
                        app.qServiceCfg.cosXmlService.getObject(routeDataRequest);
                    }
                    File mapFile = new File(item.getMapPath(app));
                    if(!mapFile.exists()){
                        app.qServiceCfg.cosXmlService.getObject(mapRequest);
                    }

                } catch (CosXmlClientException e) {
                    Log.v("TEST", "CosXmlClientException =" + e.toString());
                    // The exception text becomes the task result, and onPostExecute shows it in
                    // the failure toast.
                    return e.toString();
                } catch (CosXmlServiceException e) {
                    Log.v("TEST", "CosXmlServiceException =" + e.toString());
                    return e.toString();
                }
                return null;
            }

            protected void onPostExecute(String result) {
                // null means both files are present, so the route is handed to the reader just as
                // for an already downloaded item.
                if(result==null){
                    app.cloudItem = item;
                    Intent intent = new Intent(CloudListActivity.this, CloudReadActivity.class);
                    startActivity(intent);
                }else if(result.length()>0){
                    app.qServiceCfg.toastShow(getResources().getString(R.string.download_failure)+","+result);
                }
                progressDialog.dismiss();
                super.onPostExecute(result);

            }

            protected void onCancelled() {
                progressDialog.dismiss();
                super.onCancelled();
            }
        }.execute(0);

        return false;
    }


    /**
     * Fills in missing thumbnails one item at a time and refreshes the list after each one it
     * decodes. Because hasClickItem is shared by every task, one tap stops all running loops, and
     * constructing any new task lets them go on.
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Void> {
        private Context context;
        private AdminListAdapter adapter;

        public ImageLoadTask(Context context, AdminListAdapter adapter) {
            hasClickItem=false;
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The list shown when the task started: a reload or a search hands the adapter a new
            // list and leaves this one as it is.
            List<CloudListItem> list = adapter.dataList;
            for (int i = 0; i < list.size(); i++) {
                if(hasClickItem) break;
                CloudListItem item = list.get(i);
                // Items that already have a thumbnail are skipped, so a restarted task only
                // decodes the ones still missing. A failed decode stays null and is tried again by
                // the next task.
                if (item.thumbnailBM == null) {
                    item.thumbnailBM = item.decodeThumbnailBitmap(app, context);
                    if (item.thumbnailBM != null) {
                        publishProgress();
                        try {
                            // A short pause between decoded thumbnails spaces out the list
                            // refreshes. An interruption only cuts the pause short.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            return null;
        }

        public void onProgressUpdate(Void... progress) {
            // A cancelled task no longer refreshes the adapter.
            if (isCancelled()) {
                return;
            }
            adapter.notifyDataSetChanged();
        }
    }


}
