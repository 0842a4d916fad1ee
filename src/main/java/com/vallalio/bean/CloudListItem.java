/*
 * Models one remote route entry listed from cloud object storage: a required routeData object, an
 * optional map object, a lazily loaded SketchData and list UI state. Local paths are built from
 * the object keys under the cloud or admin download directory, chosen by isCloudORAdmin. Download
 * and modification checks compare those files with the listed sizes.
 */
package com.vallalio.bean;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.vallalio.adapter.AdminListAdapter;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.base.SystemUtil;
import com.tencent.cos.xml.model.tag.ListBucket;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CloudListItem {
	public Bitmap thumbnailBM;
	public SketchData sketchData;
	public ListBucket.Contents mapContent; 
	public ListBucket.Contents routeDataContent;
	public boolean isChecked = false;
	
	public boolean isCloudORAdmin;
	public CloudListItem(boolean isCloudORAdmin){
		this.isCloudORAdmin = isCloudORAdmin;
	}
	/**
	 * Loads SketchData once in a background task, then refreshes the adapter on the UI thread so
	 * row counts update. While a load runs, sketchData is still null, so another call starts
	 * another task.
	 */
	public void getData(final Activity context,final AdminListAdapter adapter){
		if(sketchData!=null)
			return;
		
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {
				VallaLioApplication app = ((VallaLioApplication)context.getApplication());
				String savePath = getSavePath(app);
				sketchData = SketchData.getSketchDataByPath(context,savePath,true);	
				return 0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		}.execute(0);
	}
	
	public int getRecordListCount(){
		if(sketchData!=null)
			return sketchData.getRecordListCount();
		return 0;
	}

	
	public String getSizes(){
		if(mapContent != null){
			// Sums both objects' listed sizes when a map exists, otherwise uses routeData alone.
			return formatFileSize(mapContent.size+routeDataContent.size);
		}else{
			return formatFileSize(routeDataContent.size);
		}
	}
	public String getTime(){
		Date d = getLastModifiedDate();
		if(d!=null){
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return fmt.format(d);
		}else{
			return "";
		}
	}

	//获取时间，路径中的日期无法解析时使用最后修改时间
	public Date getDate(){
		// Example: a key shaped "owner/yyyy-MM-dd/name/routeData" splits into three parts, and the
		// second part is parsed. Keys with one part, or with an unparseable second part, fall back
		// to the last-modified time.
		String[] keyPaths = routeDataContent.key.replace("/routeData", "").split("/");
		if(keyPaths.length>1){
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			try {
				return dateFormat.parse(keyPaths[1]);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return getLastModifiedDate();
	}
	
	//获取最后修改时间
	public Date getLastModifiedDate(){
		// Turns the trailing 'Z' of the listed timestamp into " UTC" so the ' Z' zone field of the
		// pattern can read it; returns null if parsing fails.
		String lastModified = routeDataContent.lastModified.replace("Z", " UTC");
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
		try {
			return fmt.parse(lastModified);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**是否下载并修改的文件*/
	public boolean hasDownLoadAndChange(VallaLioApplication app) {
		// True when either local file exists with a byte count that differs from its listed size;
		// the map is checked first, and any exception yields false.
		try {
			File file = new File(getMapPath(app));
			
			if(file.exists() && mapContent!=null 
					&& getFileSize(file) != mapContent.size){
				return true;
			}
			file = new File(getRouteDataPath(app));
			if(file.exists() && routeDataContent!=null 
					&& getFileSize(file) != routeDataContent.size){
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	

	/**是否已下载*/
	public boolean hasDownLoad(VallaLioApplication app,boolean sizeTest) {
		File file = new File(getMapPath(app));
		try {
			// With sizeTest false, both local files need only exist. With it true, each must also
			// match its listed size, and a missing map object makes the result false.
			if(file.exists() && (!sizeTest || (mapContent!=null 
					&& getFileSize(file) == mapContent.size))){
				file = new File(getRouteDataPath(app));
				if(file.exists() && (!sizeTest || getFileSize(file) == routeDataContent.size)){
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
	/**删除本地文件*/
	public void deleteFiles(VallaLioApplication app, boolean mapORrd) {
		if(mapORrd){
			SystemUtil.deleteFile(new File(getSavePath(app)));
		}else{
			SystemUtil.deleteFile(new File(getRouteDataPath(app)));
		}
	}
	public String getSavePath(VallaLioApplication app){
		// Strips every "/map" occurrence, e.g. ".../name/map" becomes ".../name".
		return getMapPath(app).replace("/map", "");
	}
	//保存本地地址
	public String getMapPath(VallaLioApplication app){
		if(mapContent != null){
			return (isCloudORAdmin?app.qServiceCfg.getCloudDownloadDir():app.qServiceCfg.getAdminDownloadDir())+File.separator+toLocalName(mapContent.key);
		}else{
			// Without a map object the path comes from the routeData key, e.g. "a/b/routeData"
			// gives "a/b/map".
			return (isCloudORAdmin?app.qServiceCfg.getCloudDownloadDir():app.qServiceCfg.getAdminDownloadDir())+File.separator+toLocalName(routeDataContent.key).replace("routeData", "map");
		}
	}
	//保存本地地址
	public String getRouteDataPath(VallaLioApplication app){
		return (isCloudORAdmin?app.qServiceCfg.getCloudDownloadDir():app.qServiceCfg.getAdminDownloadDir())+File.separator+toLocalName(routeDataContent.key);
	}
	public String getMapThumbnailPath(VallaLioApplication app){
		return (isCloudORAdmin?app.qServiceCfg.getCloudDownloadDir():app.qServiceCfg.getAdminDownloadDir())+File.separator+toLocalName(routeDataContent.key).replace("routeData", "mapThumbnail");
	}
	public Bitmap decodeThumbnailBitmap(final VallaLioApplication app, Context context){
		return SketchData.decodeThumbnailBitmap(context,getMapThumbnailPath(app),getMapPath(app));
	}
	private String toLocalName(String key){
		// Makes keys usable as local names, e.g. "x【y】:z" becomes "x[y]_z".
		return key.replace("【", "[").replace("】","]").replace(":", "_");
	}
	public static long getFileSize(File f) throws Exception {
		long size = 0;
		if(f == null)
			return 0;
		if(f.exists()){
			FileInputStream fis = new FileInputStream(f);
			// available() on the freshly opened stream is taken as the file's length; a null or
			// missing file counts as 0.
			size = fis.available();
			fis.close();
		}
		return size;
	}

	private static String formatFileSize(long fileS) {
		// Units step by 1024 and keep two decimals, e.g. 1536 gives "1.50KB" and 500 gives
		// "500.00B"; zero is special-cased to "0B".
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS == 0) {
			fileSizeString = "0B";
		} else if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "GB";
		}
		return fileSizeString;
	}
	
}
