package com.vallalio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.vallalio.R;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.object.PutObjectRequest;
import com.vallalio.base.NetWorkUtils;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.SketchData;

import java.io.File;

/**
 * Cloud settings: the COS service, the bucket names and the local download folders.
 */
public class QServiceCfg {

	private static final String BUCKET_DOWNLOAD = "vallalio-download";
	private static final String BUCKET_UPLOAD = "vallalio-upload";
	private static final String BUCKET_SHARE_IMG = "vallalio-shareimg";

	private static QServiceCfg instance;

	public CosXmlService cosXmlService;
	private Context context;

	private QServiceCfg(Context context) {
		this.context = context.getApplicationContext();
		cosXmlService = new CosXmlService(this.context);
	}

	public static QServiceCfg instance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new QServiceCfg(context);
		}
		return instance;
	}

	public String getBucketDownload() {
		return BUCKET_DOWNLOAD;
	}

	public String getBucketUpload() {
		return BUCKET_UPLOAD;
	}

	public String getBucketShareImg() {
		return BUCKET_SHARE_IMG;
	}

	/** Routes downloaded from the download bucket. */
	public String getCloudDownloadDir() {
		return context.getExternalFilesDir(null) + "/cloud";
	}

	/** Routes the admin downloaded from either bucket. */
	public String getAdminDownloadDir() {
		return context.getExternalFilesDir(null) + "/admin";
	}

	public void toastShow(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static String getCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return (dir != null ? dir : context.getCacheDir()).getPath();
	}

	/** Puts the current route into the upload bucket under its date. */
	public static void upLoadRouteToUpload(Activity activity) {
		SketchData data = ((VallaLioApplication) activity.getApplication()).getData();
		if (data != null) {
			upLoadRoute(activity, BUCKET_UPLOAD, data.getDateStringNoTime());
		}
	}

	/** Puts the current route into the download bucket under its province, date and address. */
	public static void upLoadRouteToDownload(Activity activity) {
		SketchData data = ((VallaLioApplication) activity.getApplication()).getData();
		if (data != null) {
			upLoadRoute(activity, BUCKET_DOWNLOAD, data.province + "/" + data.getDateStringNoTime() + " " + data.address);
		}
	}

	/**
	 * Saves the route, then puts its map (when there is one) and its routeData under prefix, with
	 * a progress dialog; the outcome is told in a toast.
	 */
	private static void upLoadRoute(final Activity activity, final String bucket, final String prefix) {
		final VallaLioApplication app = (VallaLioApplication) activity.getApplication();
		final QServiceCfg cfg = app.qServiceCfg;
		if (!NetWorkUtils.isNetworkConnected(activity)) {
			cfg.toastShow(activity.getResources().getString(R.string.check_network));
			return;
		}
		final SketchData data = app.getData();
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("上传中");
		progressDialog.show();

		new AsyncTask<Integer, Integer, String>() {
			@Override
			protected String doInBackground(Integer... params) {
				data.saveRouteData();
				try {
					if (new File(data.getMapPath()).exists()) {
						cfg.cosXmlService.putObject(new PutObjectRequest(bucket, prefix + data.getCloudMapName(), data.getMapPath()));
					}
					cfg.cosXmlService.putObject(new PutObjectRequest(bucket, prefix + data.getCloudJsonName(), data.getJsonPath()));
				} catch (CosXmlClientException | CosXmlServiceException e) {
					return e.toString();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				cfg.toastShow(result == null ? "上传成功" : "上传失败," + result);
			}
		}.execute(0);
	}
}
