/*
 * Home screen that lists the saved routes and opens the other screens. onCreate wires the toolbar
 * buttons, then opens the admin list, opens the cloud list or shows the local list, depending on
 * the admin flag, the network and the local VallaLio folder. showList reads routes from disk on a
 * background thread only while the shared app.dataList is empty. It then sorts them newest first,
 * binds them to RouteListAdapter and starts ImageLoadTask to fill in thumbnails. Every child
 * screen is started with request code 111, and onActivityResult clears the current route and calls
 * showList again.
 */
package com.vallalio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.adapter.RouteListAdapter;
import com.vallalio.base.NetWorkUtils;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.base.SystemUtil;
import com.vallalio.bean.SketchData;
import com.vallalio.date.ConfirmDialog;
import com.tencent.wxop.stat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends BaseActivity {

	/**
	 * Shared application object; its dataList is the route list every screen works on, and
	 * getData/setSketchData hold the route being edited.
	 */
	public VallaLioApplication app;
	private ImageView tv_about;
	private TextView tv_hint;
	private TextView tv_title;
	private ImageView tv_cloud;
	private ImageView iv_add;
	private ListView lv_routes;
	private RouteListAdapter adapter;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		try {
			// Startup errors from the statistics service are swallowed so that onCreate still
			// finishes.
			StatService.startStatService(this, "YOUR_STAT_APP_KEY", "2.0.4");
		} catch (Exception e) {
		}
		StatService.trackCustomKVEvent(this, "homepage", null);
		app = (VallaLioApplication) getApplication();

		tv_about = findViewById(R.id.tv_about);
		tv_about.setVisibility(View.VISIBLE);
		tv_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});

		tv_title = findViewById(R.id.tv_title);
		tv_title.setVisibility(View.VISIBLE);

		tv_cloud = findViewById(R.id.tv_add);
		tv_cloud.setVisibility(View.VISIBLE);
		tv_cloud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetWorkUtils.isNetworkConnected(MainActivity.this)) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, CloudListActivity.class);
					MainActivity.this.startActivityForResult(intent, 111);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
				}
			}
		});

		iv_add = findViewById(R.id.iv_add);
		// Hidden until showList's onPostExecute makes it visible, so a new route can't be started
		// before the list is loaded.
		iv_add.setVisibility(View.INVISIBLE);
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while app.dataList is null.
				if (app.dataList != null) {
					if (app.getData() != null) {
						app.getData().erase();
					}
					SketchData sketchData = new SketchData();
					sketchData.strokeRecordList = new ArrayList<>();
					// The new, empty route goes into the shared list and becomes the current route
					// before the editor opens. The editor gets the marker "newRoute" in place of
					// the file name passed when an existing row is opened.
					app.dataList.add(sketchData);
					app.setSketchData(sketchData);
					Intent intent = new Intent();
					intent.putExtra("sketchData", "newRoute");
					intent.setClass(MainActivity.this, RouteEditActivity.class);
					MainActivity.this.startActivityForResult(intent, 111);
				}
			}
		});

		tv_hint = findViewById(R.id.tv_hint);
		progressBar = findViewById(R.id.progressBar);
		lv_routes = findViewById(R.id.lv_routes);

		//admin用户Activity处理
		if (VallaLioApplication.isAdmin) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, AdminListActivity.class);
			MainActivity.this.startActivityForResult(intent, 111);
		} else {
			// Wi-Fi always opens the cloud list. Mobile data opens it only when the local VallaLio
			// folder is missing or empty. With no connection, the local list is shown.
			if (NetWorkUtils.isWifiConnected(MainActivity.this)) {
				Intent intent = new Intent();
				intent.setClass(MainActivity.this, CloudListActivity.class);
				MainActivity.this.startActivityForResult(intent, 111);
			} else if (NetWorkUtils.isMobileConnected(MainActivity.this)) {
				File file = new File(Environment.getExternalStorageDirectory() + "/VallaLio");
				if (!file.exists() || file.listFiles().length == 0) {
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, CloudListActivity.class);
					MainActivity.this.startActivityForResult(intent, 111);
				} else {
					showList();
				}
			} else {
				showList();
			}
		}
	}

	/**
	 * 显示SketchData列表
	 */
	public void showList() {
		// The spinner and loading text appear only when nothing is cached, so a refresh with data
		// already loaded keeps the old rows on screen.
		if (app.dataList == null || app.dataList.size() == 0) {
			progressBar.setVisibility(View.VISIBLE);
			tv_hint.setVisibility(View.VISIBLE);
			tv_hint.setText(getResources().getString(R.string.data_loading));
		}
		new AsyncTask<Integer, Integer, Integer>() {

			// Filled on the background thread and handed to app.dataList only in onPostExecute on
			// the UI thread.
			ArrayList<SketchData> dataList = new ArrayList<SketchData>();

			@Override
			protected Integer doInBackground(Integer... params) {
				// When app.dataList already holds routes, the disk is not scanned and this task's
				// list stays empty.
				if (app.dataList == null || app.dataList.size() == 0) {
					File file = new File(Environment.getExternalStorageDirectory() + "/VallaLio");
					if (!file.exists()) {
						// On a first run this creates the folder, so listFiles returns an empty
						// array and the list shows the empty hint.
						file.mkdirs();
					}
					File[] files = file.listFiles();
					if (files != null) {
						for (File f : files) {
							if (f.isDirectory()) {
								// Each subdirectory of VallaLio is one route. Directories for which
								// getSketchData returns null are skipped.
								SketchData sketchData = SketchData.getSketchData(MainActivity.this, f.getName(), false);
								if (sketchData != null) {
									dataList.add(sketchData);
								}
							}
						}
					}
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// The freshly read list is used only if the shared list is still empty; otherwise
				// the shared list is kept.
				if (app.dataList == null || app.dataList.size() == 0) {
					app.dataList = dataList;
				}
				if (app.dataList.size() > 0) {
					sortSketchData(app.dataList);
				}

				if (adapter == null) {
					adapter = new RouteListAdapter(MainActivity.this, app.dataList);
				} else {
					adapter.dataList = app.dataList;
				}
				if (lv_routes.getAdapter() == null) {
					lv_routes.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();

				//设置ListView点击监听事件
				lv_routes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (app.getData() != null) {
							app.getData().erase();
						}
						// The tapped row becomes the current route, and its fileName tells
						// RouteEditActivity which route to load.
						app.setSketchData(adapter.getItem(position));
						Intent intentSketchActivity = new Intent(MainActivity.this, RouteEditActivity.class);
						intentSketchActivity.putExtra("sketchData", app.getData().fileName);
						MainActivity.this.startActivityForResult(intentSketchActivity, 111);
					}
				});

				//设置ListView长按监听事件
				lv_routes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
						ConfirmDialog confirm = new ConfirmDialog(MainActivity.this, new ConfirmDialog.ConfirmInterface() {

							@Override
							public void onClick(boolean isOk) {
								// The file path is read from the adapter before the row is removed
								// from the shared list. The folder is then deleted, and showList
								// refreshes. While other routes remain it does not rescan, but
								// after the last one is removed the empty list triggers a scan.
								File delFile = new File(adapter.getItem(position).getFilePath());
								app.dataList.remove(position);
								SystemUtil.deleteFile(delFile);
								showList();
							}
						});
						confirm.setSureButtonText(getResources().getString(R.string.app_ok));
						confirm.setTitle(getResources().getString(R.string.delete_vallalio));
						confirm.setHint(getResources().getString(R.string.delete_vallalio_hint));
						confirm.showDialog();
						return true;
					}
				});
				progressBar.setVisibility(View.INVISIBLE);
				//提示文字的显示处理
				if (app.dataList.size() > 0) {
					tv_hint.setVisibility(View.INVISIBLE);
				} else {
					tv_hint.setVisibility(View.VISIBLE);
					tv_hint.setText(getResources().getString(R.string.main_null_hint));
				}
				tv_about.setVisibility(View.VISIBLE);
				tv_cloud.setVisibility(View.VISIBLE);
				iv_add.setVisibility(View.VISIBLE);
				// A new thumbnail task runs after each load or refresh, and it skips routes whose
				// thumbnail is already decoded.
				ImageLoadTask imgLoad = new ImageLoadTask(getApplicationContext(), adapter);
				imgLoad.execute("");
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				progressBar.setVisibility(View.INVISIBLE);
				tv_hint.setVisibility(View.INVISIBLE);
				super.onCancelled();
			}

		}.execute(new Integer[] { 0 });
	}

	@Override
	protected void onResume() {
		// Redraws the rows on return, since a child screen may have changed the shared routes or
		// their thumbnails.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The current route is cleared, and the list is re-sorted and redrawn with whatever the
		// child screen changed.
		app.setSketchData(null);
		showList();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 按时间对轨迹列表进行排序
	 */
	public void sortSketchData(ArrayList<SketchData> list) {

		// 按时间降序排序
		Collections.sort(list, new Comparator<SketchData>() {
			// Compares year, then month, day, hour, minute and second; the first field that
			// differs decides, and the larger value sorts first. Example: 2021 against 2020
			// returns -1, so 2021 comes first; in the same year, month 5 against 3 puts 5 first.
			// It returns 0 only when all six fields match, and Collections.sort then keeps their
			// existing order because it is stable.
			public int compare(SketchData arg0, SketchData arg1) {
				if (arg0.year != arg1.year) {
					return arg0.year > arg1.year ? -1 : 1;
				} else if (arg0.monthOfYear != arg1.monthOfYear) {
					return arg0.monthOfYear > arg1.monthOfYear ? -1 : 1;
				} else if (arg0.dayOfMonth != arg1.dayOfMonth) {
					return arg0.dayOfMonth > arg1.dayOfMonth ? -1 : 1;
				} else if (arg0.hourOfDay != arg1.hourOfDay) {
					return arg0.hourOfDay > arg1.hourOfDay ? -1 : 1;
				} else if (arg0.minuteOfHour != arg1.minuteOfHour) {
					return arg0.minuteOfHour > arg1.minuteOfHour ? -1 : 1;
				} else if (arg0.second != arg1.second) {
					return arg0.second > arg1.second ? -1 : 1;
				}
				return 0;
			}
		});
	}

	/**
	 * 加载缩略图并显示的异步任务
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Void> {
		/**
		 * Used to decode the thumbnail files.
		 */
		private Context context;
		/**
		 * Notified after each thumbnail is decoded, so rows fill in one by one.
		 */
		private RouteListAdapter adapter;
		// A copy taken on the UI thread, since a delete removes rows from the shown list.
		private ArrayList<SketchData> dataList;

		public ImageLoadTask(Context context, RouteListAdapter adapter) {
			this.context = context;
			this.adapter = adapter;
			this.dataList = new ArrayList<SketchData>(adapter.dataList);
		}

		@Override
		protected Void doInBackground(String... params) {
			// Walks the copied list. Routes that already have a bitmap are skipped, and the others
			// are decoded on this background thread.
			for (int i = 0; i < dataList.size(); i++) {
				SketchData data = dataList.get(i);
				if (data.thumbnailBM != null) {
					continue;
				} else {
					// The copy holds the same SketchData objects the adapter shows, so the bitmap
					// set here appears in the list once the adapter is notified.
					data.thumbnailBM = SketchData.decodeThumbnailBitmap(data, context);
				}
				if (data.thumbnailBM != null) {
					// A refresh is posted only when decoding gave a bitmap, followed by a 100 ms
					// pause between decodes.
					publishProgress();
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
			// After cancel, no late refresh reaches the adapter.
			if (isCancelled())
				return;
			adapter.notifyDataSetChanged();
		}
	}
}
