/*
 * Lists the route notes kept in one of two Tencent COS buckets and lets the user open or download
 * an entry, delete its local cache, or pick several entries and merge them into images that are
 * uploaded to a third bucket. Tapping the title switches between the upload and download buckets.
 * showList reads the bucket listing page by page in an AsyncTask, pairs each "routeData" object
 * with the "map" object listed just before it, sorts the items and hands them to the adapter. The
 * volatile hasClickItem flag is set by user actions and polled by ImageLoadTask, so thumbnail
 * decoding stops once the user interacts. Downloads and merged uploads also run in AsyncTasks and
 * report progress through Handlers to a ProgressDialog.
 */
package com.vallalio.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.adapter.AdminListAdapter;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.CloudListItem;
import com.vallalio.bean.ShareParts;
import com.vallalio.bean.SketchData;
import com.vallalio.date.ConfirmDialog;
import com.vallalio.date.ConfirmDialog.ConfirmInterface;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.model.bucket.GetBucketRequest;
import com.tencent.cos.xml.model.bucket.GetBucketResult;
import com.tencent.cos.xml.model.object.GetObjectRequest;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.tencent.cos.xml.model.tag.ListBucket;
import com.tencent.cos.xml.model.tag.ListBucket.Contents;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds the views, the current bucket choice and the selection mode; listing and transfer work is
 * started from click handlers and runs in AsyncTasks.
 */
public class AdminListActivity extends BaseActivity{

	/**
	 * Null until the first listing finishes; later listings keep this adapter and give it a new
	 * list.
	 */
	private AdminListAdapter adapter;
	/**
	 * Replaced by a new list on each showList call; the background task fills it and onPostExecute
	 * hands it to the adapter.
	 */
	private List<CloudListItem> cloudRouteList = new ArrayList<CloudListItem>();
	
	private ListView lv_routes;
	
	private ProgressBar progressBar;
	private TextView tv_hint;
	private TextView tv_refresh;
	private TextView tv_title;
	private TextView tv_add;
	
	public VallaLioApplication app;
	private GetBucketRequest getBucketRequest;
	/**
	 * True selects the upload bucket and false the download bucket; it also picks the sort rule
	 * and decides whether thumbnails are loaded.
	 */
	private boolean isUploadAdmin = true;
	/**
	 * When true, tapping a row toggles its check and tv_add acts as the merge button.
	 */
	private boolean isMultiselectMode = false;
	
	/**
	 * Written on the main thread and read by ImageLoadTask's background thread, hence volatile;
	 * any click sets it so the thumbnail loop stops.
	 */
	private volatile boolean hasClickItem = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_list);
		app = (VallaLioApplication) getApplication();
		
		// The refresh button reuses the tv_about view and stays hidden until the first listing has
		// finished.
		tv_refresh = findViewById(R.id.tv_about);
		tv_refresh.setText("刷新");
		tv_refresh.setVisibility(View.INVISIBLE);
		tv_refresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasClickItem = true;
				showList(isUploadAdmin);
			}
		});
		
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText("管理UpLoad");
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasClickItem = true;
				// Flipping the bucket also leaves multiselect mode, because checks belong to the
				// old list; the adapter receives the new mode in onPostExecute.
				if(isUploadAdmin){
					tv_title.setText("管理DownLoad");
					isUploadAdmin = false;
				}else{
					tv_title.setText("管理UpLoad");
					isUploadAdmin = true;
				}
				isMultiselectMode = false;
				tv_add.setText("多选");
				showList(isUploadAdmin);
			}
		});
		
		tv_add = findViewById(R.id.tv_add);
		tv_add.setText("多选");
		tv_add.setVisibility(View.VISIBLE);
		tv_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hasClickItem = true;
				// Before the first listing finishes the adapter is null, so taps here do nothing.
				if(adapter != null){
					if(isMultiselectMode){
						List<CloudListItem> checkedList = adapter.getCheckedList();
						// With two or more checked items the tap asks to merge them and the mode
						// stays on; with fewer it leaves multiselect mode.
						if(checkedList != null && checkedList.size() > 1){
							shareMultiRoute(checkedList);
						}else{
							isMultiselectMode = false;
							tv_add.setText("多选");
						}
					}else{
						isMultiselectMode = true;
						tv_add.setText("合并");
					}
				
					adapter.setMultiselectMode(isMultiselectMode);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		tv_hint = findViewById(R.id.tv_hint);
		progressBar = findViewById(R.id.progressBar);
		lv_routes = findViewById(R.id.lv_routes);
		
		showList(isUploadAdmin);
	}
	
	/**
	 * Makes a blocking network call, so it is only called from doInBackground. Returns the
	 * requested page, or null if either COS exception is thrown.
	 */
	private ListBucket getBucketList(String marker) {
		String bucket = "";
		if(isUploadAdmin){
			bucket = app.qServiceCfg.getBucketUpload();
		}else{
			bucket = app.qServiceCfg.getBucketDownload();
		}
		
		getBucketRequest = new GetBucketRequest(bucket);
		//设置签名有效时长
		getBucketRequest.setSign(600, null, null);
		//设置最大遍历出多少个对象
		getBucketRequest.setMaxKeys(1000);
		
		// A null or empty marker starts the listing from the first key.
		if(marker != null && marker.length() > 0){
			getBucketRequest.setMarker(marker);
		}
		
		try {
		    GetBucketResult getBucketResult = app.qServiceCfg.cosXmlService.getBucket(getBucketRequest);
		    return getBucketResult.listBucket;
		} catch (CosXmlClientException e) {
		   Log.v("TEST", "CosXmlClientException =" + e.toString());
		} catch (CosXmlServiceException e) {
		    Log.v("TEST", "CosXmlServiceException =" + e.toString());
		}
	    return null;
	}
	
	/**
	 * The parameter shadows the field, but every caller passes the field. The refresh and title
	 * views are disabled so the bucket cannot change mid-load; onPostExecute or onCancelled
	 * enables them again.
	 */
	public void showList(final boolean isUploadAdmin){
		tv_refresh.setEnabled(false);
		tv_title.setEnabled(false);
		
		progressBar.setVisibility(View.VISIBLE);
		tv_hint.setVisibility(View.VISIBLE);
		
		tv_hint.setText("数据加载中");
		
		// A new list is filled in the background; the adapter keeps showing the old one until
		// onPostExecute hands it the new one.
		cloudRouteList = new ArrayList<CloudListItem>();
		
		new AsyncTask<Integer, Integer, Integer>(){
			
			@Override
			protected Integer doInBackground(Integer... params) {
				// An empty marker asks for the first page.
				ListBucket listBucket = getBucketList("");
				if(listBucket != null){
					List<Contents> listContents = listBucket.contentsList;
					// Each page holds at most 1000 keys. Later pages are appended into the first
					// page's contentsList. If a later page fails, the keys gathered so far are kept.
					while(listBucket.nextMarker != null && listBucket.nextMarker.length() > 0){
						Log.v("vallalio", "nextMarker :" + listBucket.nextMarker);
						listBucket = getBucketList(listBucket.nextMarker);
						if(listBucket == null) break;
						listContents.addAll(listBucket.contentsList);
					}
					// An item is made for every key ending in "routeData", and its map is the key
					// listed just before it if that key ends in "map". Example: keys [a/map,
					// a/routeData, b/routeData] give item a with a map and item b without one.
					for(int i=0;listContents!= null && i<listContents.size();i++){
						Contents content = listContents.get(i);
						if(content.key.endsWith("routeData")){
							// The constructor argument is true when the download bucket is shown.
							CloudListItem cloudItem = new CloudListItem(!isUploadAdmin);
							cloudItem.routeDataContent = content;
							
							int mapIndex = i -1;
							if(mapIndex >= 0){
								Contents mapContent = listContents.get(mapIndex);
							    if(mapContent.key.endsWith("map")){
							    	cloudItem.mapContent = mapContent;
							    }
							}
							cloudRouteList.add(cloudItem);
						}
					}
				}
				// Sorting happens here, off the main thread, before the list reaches the adapter.
				sortCloudRouteList(cloudRouteList);
				// 1 tells onPostExecute that a page of the listing could not be read.
				return listBucket == null ? 1 : 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// On later loads the adapter is kept and only its dataList is swapped, so the
				// ListView needs no new adapter.
				if(adapter == null){
					adapter = new AdminListAdapter(AdminListActivity.this,cloudRouteList);
				}else{
					adapter.dataList = cloudRouteList;
				}
				adapter.setMultiselectMode(isMultiselectMode);
				if(lv_routes.getAdapter() == null){
					lv_routes.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				// Listeners are set again on each load. They read isMultiselectMode and the
				// adapter when a click happens, not when they are set.
				lv_routes.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						hasClickItem = true;
						final CloudListItem cloudItem = adapter.getItem(position);
						if(isMultiselectMode){
							cloudItem.isChecked = !cloudItem.isChecked;
							// Checking an item loads its data through getData; unchecking loads
							// nothing.
							if(cloudItem.isChecked){
								cloudItem.getData(AdminListActivity.this,adapter);
							}
							adapter.notifyDataSetChanged();
						}else{
							// A downloaded item is stored in app.cloudItem for the reader screen.
							// Otherwise its files are deleted first so that downLoadRoute's exists
							// checks fetch both files again.
							if(cloudItem.hasDownLoad(app,false)){
								app.cloudItem = cloudItem;
								Intent intent = new Intent(AdminListActivity.this,AdminReadActivity.class);
								startActivityForResult(intent, 111);
								
							}else{
								cloudItem.deleteFiles(app, false);
								downLoadRoute(cloudItem);
							}
						}
					}
				}); 
				lv_routes.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,View view, final int position, long id) {
						hasClickItem = true;
						// The callback deletes the local cache of the pressed item. Returning true
						// consumes the long press, so no item click follows it.
						ConfirmDialog confirmDialog = new ConfirmDialog(AdminListActivity.this, new ConfirmInterface() {
					        @Override
							public void onClick(boolean isConfirm) {
								adapter.getItem(position).deleteFiles(app, true);
							}
						});
						confirmDialog.setSureButtonText("确认");
						confirmDialog.setTitle("删除云笔记缓存");
						confirmDialog.setHint("确认删除云笔记缓存吗？");
						confirmDialog.showDialog();
						return true;
					}
				});
				
				lv_routes.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				
				// An empty list with result 0 shows "empty", and result 1 shows "failed" even when
				// items from earlier pages are listed.
				if(cloudRouteList.size() > 0 && result == 0){
					tv_hint.setVisibility(View.INVISIBLE);
				}else{
					tv_hint.setVisibility(View.VISIBLE);
					tv_hint.setText(result == 0 ? "数据为空" : "数据加载失败");
				}
				tv_refresh.setVisibility(View.VISIBLE);
				tv_refresh.setEnabled(true);
				tv_title.setEnabled(true);
				// Thumbnails are decoded only for the download bucket. The flag is cleared so the
				// new task is not stopped at once.
				if(!isUploadAdmin){
					hasClickItem = false;
					new ImageLoadTask(getApplicationContext(),adapter).execute("");
				}
				super.onPostExecute(result);
			} 

			@Override
			protected void onCancelled() {
				progressBar.setVisibility(View.INVISIBLE);
				tv_hint.setVisibility(View.INVISIBLE);
				tv_refresh.setEnabled(true);
				tv_title.setEnabled(true);
				super.onCancelled();
			}
		}.execute(0);
	}
	
	/**
	 * Sorts in place. Collections.sort is stable, so items that compare equal keep their listing
	 * order; lists with 0 or 1 item are returned unchanged.
	 */
	public void sortCloudRouteList(List<CloudListItem> cloudRouteList){
		if(cloudRouteList == null || cloudRouteList.size() <=1){
			return;
		}
		
		// Both items must return a non-null last-modified date here, since the dates are compared
		// without a null check.
		if(isUploadAdmin){
			// Newest last-modified date comes first; equal dates keep the listing order.
			Collections.sort(cloudRouteList, new Comparator<CloudListItem>() {
				@Override
				public int compare(CloudListItem o1, CloudListItem o2) {
					Date date1 = o1.getLastModifiedDate();
					Date date2 = o2.getLastModifiedDate();
					if(date1.before(date2)){
						return 1;
					}else if(date1.after(date2)){
						return -1;
					}
					return 0;
				}
			});
		}else{
			// Newest date comes first, and equal dates are ordered by key using a Chinese
			// collator. Items without a date come last.
			Collections.sort(cloudRouteList, new Comparator<CloudListItem>() {
				@Override
				public int compare(CloudListItem o1, CloudListItem o2) {
					Date date1 = o1.getDate();
					Date date2 = o2.getDate();
					if(date1 != null && date2 != null){
						if(date1.before(date2)){
							// Example: if o1 is older than o2 it returns 1, so o1 goes after o2.
							return 1;
						}else if(date1.after(date2)){
							return -1;
						}else{
							// A Chinese-locale collator is made for each tie and orders the two
							// keys.
							Collator instance = Collator.getInstance(Locale.CHINA);
					        return instance.compare(o1.routeDataContent.key, o2.routeDataContent.key);
						}
					}else{
						// Example: o1 without a date and o2 with one gives 1, so o1 goes after o2;
						// two null dates compare as equal.
						return date1 == null ? (date2 == null ? 0 : 1) : -1;
					}
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		// Stops a running thumbnail task before the activity closes.
		hasClickItem = true;
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		// Redraws the rows when returning to this screen and clears the app's current sketch data.
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		app.setSketchData(null);
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Thumbnail loading stopped when the row was clicked; it restarts here for the download
		// bucket, skipping items that already have a thumbnail.
		if(!isUploadAdmin){
			new ImageLoadTask(getApplicationContext(),adapter).execute("");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Always returns false; the outcome arrives later in onPostExecute, which opens the reader on
	 * success or shows a toast. The dialog cannot be cancelled by the user and is dismissed when
	 * the task ends.
	 */
	public boolean downLoadRoute(final CloudListItem cloudItem){

		final ProgressDialog pd = new ProgressDialog(AdminListActivity.this);
		pd.setCancelable(false);
		pd.setMessage("云笔记下载中");
		pd.show();

		 // Created on the main thread by the click listener, so handleMessage may update the
		 // dialog; msg.what carries the percentage.
		 final Handler handler = new Handler(){
	         public void handleMessage(Message msg) {
	         //进度百分比
	        	 pd.setMessage("云笔记下载中（"+ msg.what +"%）");
	         }
	     };

	     new AsyncTask<Integer, Integer, String>(){
			@Override
			protected String doInBackground(Integer... params) {
				// Saves the app's current data before anything is fetched.
				if(app.getData() != null){
					app.getData().saveRouteData();
				}
				
				String bucket = "";
				if(isUploadAdmin){
					bucket = app.qServiceCfg.getBucketUpload();
				}else{
					bucket = app.qServiceCfg.getBucketDownload();
				}
				String cosPath = cloudItem.routeDataContent.key ;//对象在存储桶中的位置标识符，即称对象键
				// The data file and the map file are both saved into the item's save path.
				GetObjectRequest dataReq = new GetObjectRequest(bucket, cosPath, cloudItem.getSavePath(app));
				GetObjectRequest mapReq = null;
				if(cloudItem.mapContent != null){
					String mapPath = cloudItem.mapContent.key ;
					mapReq = new GetObjectRequest(bucket, mapPath, cloudItem.getSavePath(app));
					//设置签名有效时长
					mapReq.setSign(600, null, null);
					// 设置返回进度回调
					mapReq.setProgressListener(new CosXmlProgressListener() {
						@Override
					    public void onProgress(long current, long target) {
							// Example: 512 of 2048 bytes gives 25, shown as 25%.
							float progress =(float) ( (current*100.0) / target);
							Message msg = new Message();
							msg.what = (int) progress ;// 使用 Handler 传递进度到主线程
					        handler.sendMessage(msg);
					    	Log.v("TEST", "下载进度 = " + (long)progress + "%");
					    }
					});
				}
				
				try {
					// A file that already exists is not fetched again.
					if(!new File(cloudItem.getRouteDataPath(app)).exists()){
						app.qServiceCfg.cosXmlService.getObject(dataReq);
					}
					if(!new File(cloudItem.getMapPath(app)).exists()){
						if(cloudItem.mapContent != null && mapReq != null){
							app.qServiceCfg.cosXmlService.getObject(mapReq);
						}
					}
				} catch (CosXmlServiceException e) {
					Log.v("TEST", "CosXmlServiceException =" + e.toString());
					// The exception text is returned; null means both steps succeeded.
					return e.toString();
				}   catch (CosXmlClientException e) {
					Log.v("TEST", "CosXmlClientException =" + e.toString());
					return e.toString();
				} 
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(result == null){
					app.cloudItem = cloudItem;
					Intent intent = new Intent(AdminListActivity.this,AdminReadActivity.class);
					startActivityForResult(intent, 111);
				}else if(result.length() > 0){
					app.qServiceCfg.toastShow("下载失败,"+result);
				}
				pd.dismiss();
				super.onPostExecute(result);
			}
			@Override
			protected void onCancelled() {
				pd.dismiss();
				super.onCancelled();
			}
		}.execute(0);

	    return false;
	}
	
	/**
	 * Returns the smallest record count among the checked items, which sets how many merged parts
	 * are made. Example: counts 3, 5, 2 give 2; an empty list gives 0.
	 */
	private int getMultiRouteMinCount(List<CloudListItem> checkedList){
		int count = 0;
		for(CloudListItem item : checkedList){
			if(count == 0){
				count = item.getRecordListCount();
			}else if(count > item.getRecordListCount()){
				count = item.getRecordListCount();
			}
		}
		return count;
	}
	
	/**
	 * True only for two or more items whose record counts all equal the first item's nonzero
	 * count.
	 */
	private boolean isMultiRouteCountEqual(List<CloudListItem> checkedList){
		if(checkedList == null || checkedList.size() < 2){
			return false;
		}
		if(checkedList.get(0).getRecordListCount() == 0){
			return false;
		}
		for(int i=1;i<checkedList.size();i++){
			if(checkedList.get(0).getRecordListCount() != checkedList.get(i).getRecordListCount()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The confirm text depends on the counts. Example: three notes with 4 parts each say all have
	 * 4 parts; counts 4 and 6 ask to make only the first 4 parts.
	 */
	private void shareMultiRoute(final List<CloudListItem> checkedList){
		ConfirmDialog confirmDialog = new ConfirmDialog(AdminListActivity.this, new ConfirmInterface() {
			@Override
			public void onClick(boolean isConfirm) {
				shareMultiRouteToCloud(checkedList);
			}
		});
		confirmDialog.setSureButtonText("确认");
		confirmDialog.setTitle("生成合并图片并上传");
		String hint = "";
		if(checkedList!=null && checkedList.size()>1 && isMultiRouteCountEqual(checkedList)){
			hint = "一共"+ checkedList.size() + "篇笔记，段数皆为"+checkedList.get(0).getRecordListCount() +"，确认生成吗？";
		}else{
			hint = "一共"+ checkedList.size() + "篇笔记，段数不一致，确认生成前"+this.getMultiRouteMinCount(checkedList)+"段吗？";
		}
		confirmDialog.setHint(hint);
		confirmDialog.showDialog();
	}
	
	private void shareMultiRouteToCloud(final List<CloudListItem> checkedList){
		final ProgressDialog pd = new ProgressDialog(AdminListActivity.this);
		pd.setCancelable(false);
		pd.setMessage("图片生成上传中");
		pd.show();
		
		// The number of parts to make and upload; it is also the total shown in the progress text.
		final int count = this.getMultiRouteMinCount(checkedList);
		
		final Handler handler = new Handler(){
	         public void handleMessage(Message msg) {
	         	pd.setMessage("图片生成上传中（"+ msg.what +"/"+count+"）");
	         }
	     };
	     
	     // The folder name is built from the first item in the list as passed, before
	     // doInBackground sorts it.
	     final SketchData sketchData = checkedList.get(0).sketchData;
	     
	     final String saveRoot = sketchData.getSharePath(this);
	     // The remote folder is "date province address/eventGroup_fileName", and each part is
	     // uploaded into it as its own file.
	     final String uploadPathRoot = sketchData.getDateStringNoTime() +" "+sketchData.province +" "+ sketchData.address +"/"+sketchData.eventGroup+"_"+sketchData.getFileName();
	     new AsyncTask<Integer, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Integer... params) {
				//先通过 Z-A 排序
				Collections.sort(checkedList, new Comparator<CloudListItem>() {
					@Override
					public int compare(CloudListItem o1, CloudListItem o2) {
						Collator instance = Collator.getInstance(Locale.CHINA);
						return instance.compare(o2.routeDataContent.key, o1.routeDataContent.key);
					}
				});
				
				//如果是奇数,添加空列表
				if(checkedList.size() % 2 == 1){
					CloudListItem cloudListItem = new CloudListItem(true);
					checkedList.add(0, cloudListItem);
				}
				
				//分多个部分生成
				int failed = 0;
				// Each part is written to the same local file saveRoot, which uploadImg then
				// uploads and deletes before the next part.
				for(int i=0;i<count;i++){
					Bitmap bitmap = getMultiRouteShareBitmap(checkedList,i,count);
					if(bitmap != null){
						AdminReadActivity.saveBitmap(bitmap, saveRoot);
					}
					String saveName = "";
					// Part names have two digits: index 0 gives "01.jpg" and index 11 gives
					// "12.jpg".
					if((i+1)<10){
						saveName = "0"+(i+1);
					}else{
						saveName = ""+(i+1);
					}
					String uploadPath = uploadPathRoot +"/"+saveName+".jpg";
					// A nonzero upload code counts as a failure; progress is still sent for each
					// part.
					if(uploadImg(saveRoot,uploadPath) != 0){
						failed++;
					}
					Message msg = new Message();
					msg.what = i+1;
					handler.sendMessage(msg);
				}
				
				return failed;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// result counts the parts whose upload failed.
				Toast.makeText(AdminListActivity.this, result == 0 ? "图片生成上传完毕" : "图片上传失败", Toast.LENGTH_LONG).show();
				pd.dismiss();
				super.onPostExecute(result);
			}
			@Override
			protected void onCancelled() {
				pd.dismiss();
				super.onCancelled();
			}
		}.execute(0);
	}
	
	/**
	 * Returns 0 after an upload or when the local file is missing, 1 on a client error and 2 on a
	 * service error. The local file is deleted only when no exception is thrown.
	 */
	private int uploadImg(String localPath,String uploadPath){
		String bucket = app.qServiceCfg.getBucketShareImg();
		PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, uploadPath, localPath);
		try {
			File file = new File(localPath);
			if(file.exists()){
				app.qServiceCfg.cosXmlService.putObject(putObjectRequest);
			}
			file.delete();
		} catch (CosXmlClientException e) {
			Log.v("TEST", "CosXmlClientException =" + e.toString());
			return 1;
		} catch (CosXmlServiceException e) {
			Log.v("TEST", "CosXmlServiceException =" + e.toString());
			return 2;
		}
		return 0;
	}
	
	/**
	 * Draws part partIndex of partCount as one image, with one ShareParts row per left/right pair
	 * stacked vertically. The width and config come from the first row, so at least one pair is
	 * needed. Example: rows 300 and 400 high give a 700-pixel image.
	 */
	public Bitmap getMultiRouteShareBitmap(List<CloudListItem> checkedList, int partIndex,int partCount) {
		if(partIndex >= partCount){
			return null;
		}
		
		List<ShareParts> partsList = new ArrayList<ShareParts>();
		for(int i=0;i<checkedList.size();i++){
			// Only even indices with a next item start a pair, so a trailing odd item would get no
			// row.
			if(i%2 == 0 && (i+1)<checkedList.size()){
				CloudListItem leftItem = checkedList.get(i);
				CloudListItem rightItem = checkedList.get(i+1);
				partsList.add(new ShareParts(this,leftItem,rightItem,partIndex,partCount));
			}
		}
		
		int height = 0;
		for(ShareParts parts : partsList){
			height += parts.getHeight();
		}
        Bitmap bm = Bitmap.createBitmap(partsList.get(0).getOutPutW(), height, partsList.get(0).getConfig());
        Canvas canvas = new Canvas(bm);
        // 画布填充成白色    
        canvas.drawColor(Color.WHITE);
    
        for(ShareParts parts : partsList){
        	parts.draw(canvas);
        }
        
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));//消除锯齿
    	canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG  
                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG );
        canvas.restore();
    	
        return bm;
	}
	
	
/**
 * An inner class, so it reads the activity's app and hasClickItem. It decodes the missing
 * thumbnails one by one and refreshes the list after each one, stopping once hasClickItem is set.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Void> {
    private Context context;
    private AdminListAdapter adapter;
    
    public ImageLoadTask(Context context, AdminListAdapter adapter) {
    	 // Runs on the thread that creates the task, clearing the flag so this task does not stop
    	 // at once.
    	 hasClickItem = false;//重置初始值
    	 this.context = context;
    	 this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(String... strings){
        // The list shown when the task started: a reload hands the adapter a new list and leaves
        // this one as it is.
        List<CloudListItem> list = adapter.dataList;
        for (int i = 0; i < list.size(); i++){
        	// The flag is checked before each item, so a click stops the loop after the current
        	// decode at most.
        	if(hasClickItem){
        		break;
        	}
        	final CloudListItem cloudItem = list.get(i);
            if(cloudItem.thumbnailBM == null){
            	cloudItem.thumbnailBM = cloudItem.decodeThumbnailBitmap(app,context);
                if(cloudItem.thumbnailBM != null){
                	// onProgressUpdate runs on the main thread and refreshes the rows; the 100 ms
                	// sleep spaces out those refreshes.
                	publishProgress();
                	try {
						Thread.sleep(100);
					} catch (Exception e) {}
                }
            }
        }
        return null;
    }

    @Override
    public void onProgressUpdate(Void... progress){
        // A cancelled task does not refresh the list.
        if (isCancelled())
            return;
        adapter.notifyDataSetChanged();
    }
}

}
