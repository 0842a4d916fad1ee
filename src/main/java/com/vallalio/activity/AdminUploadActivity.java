/*
 * Lets an admin edit the route data shared through the application (name, province, address, date,
 * remark, event group, summary and total time) before uploading it. onCreate closes the screen if
 * no data is held; otherwise it binds the views, fills the basic fields and opens the date dialog
 * when no date is set. initData then shows the remaining fields, the map and coordinate size hints
 * and the upload button. Every field writes its text straight into mSketchData through a listener.
 * The back button saves that object only after initData has finished and a date is shown.
 */
package com.vallalio.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.SketchData;
import com.vallalio.cloud.QServiceCfg;
import com.vallalio.date.DateTimeChooseDialog;
import com.vallalio.date.TotalTimeChooseDialog;
import com.vallalio.view.SelectPicPopupWindow;

import java.io.File;
import java.util.Calendar;

/**
 * 修改地图路线页面
 */
public class AdminUploadActivity extends BaseActivity {

	private TextView tv_back;
	private TextView tv_hint;
	private TextView tv_hint_map;
	private Button btn_map_size;
	private Button btn_rotate;
	private TextView tv_edit_map;
	private ProgressBar progressBar;
	private ImageView iv_map;
	private EditText et_summary;
	private EditText et_date;
	private EditText et_addr;
	private EditText et_name;
	private EditText et_province;
	/**
	 * Application object that holds the shared SketchData; onPostExecute checks it again before
	 * building the late fields.
	 */
	public VallaLioApplication app;
	private SketchData mSketchData;
	/**
	 * Set to false in onCreate and never changed here, so every `isNewRoute ? "" : ...` below
	 * fills fields from the stored data.
	 */
	private boolean isNewRoute = false;
	private LinearLayout ll_summary;
	private LinearLayout ll_time;
	private EditText et_event_group;
	private EditText et_remark;
	private EditText et_time;
	/**
	 * Set to true in onPostExecute and checked in onBackPressed, so data is not saved before all
	 * fields were filled from it.
	 */
	private boolean isDataReaded = false;
	/**
	 * Map image size in pixels, measured by updateHint; both stay 0 if there is neither a map file
	 * nor a cached bitmap.
	 */
	private int mapOutW;
	private int mapOutH;
	private boolean isUpload = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_upload);
		//获取数据
		app = (VallaLioApplication)getApplication();
		Intent intent = getIntent();
		@SuppressWarnings("unused")
		String routeName = intent.getStringExtra("sketchData");

		isNewRoute = false;

		//如果没有路线
		if(app == null || app.getData() == null){
			// mSketchData stays null on this path, so onBackPressed skips saving and initData
			// never runs.
			finish();
		}else{
			//数据
			progressBar = findViewById(R.id.progressBar);
			//路线示例图像
			iv_map = findViewById(R.id.iv_map);
			//坐标系宽高提示
			tv_hint = findViewById(R.id.tv_hint);
			tv_hint_map = findViewById(R.id.tv_hint_map);
			btn_map_size = findViewById(R.id.btn_map_size);
			btn_rotate = findViewById(R.id.btn_rotate);
			//日期
			et_date = findViewById(R.id.et_date);
			tv_back = findViewById(R.id.tv_back);

			tv_back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			//编辑地图
			tv_edit_map = findViewById(R.id.tv_edit_map);
			tv_edit_map.setVisibility(View.GONE);
			//路线简介
			et_summary = findViewById(R.id.et_summary);
			//赛事组别
			et_event_group = findViewById(R.id.et_event_group);
			//备注
			et_remark = findViewById(R.id.et_remark);
			//总用时
			et_time = findViewById(R.id.et_time);
			ll_summary = findViewById(R.id.ll_summary);
			ll_time = findViewById(R.id.ll_time);

			// The summary and time rows stay hidden and the spinner shows until onPostExecute
			// fills them.
			if(!isNewRoute){
				ll_summary.setVisibility(View.INVISIBLE);
				ll_time.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}

			mSketchData = app.getData();
			String dateString = mSketchData.getDateString();
			//比赛日期
			if(dateString != null && dateString.length() > 0){
				et_date.setText(dateString);
			}else{
				// No stored date, so the current time becomes the default. Calendar.MONTH counts
				// from zero, hence the +1: March gives 2 and is stored as 3.
				Calendar c = Calendar.getInstance();
				mSketchData.year = c.get(Calendar.YEAR);
				mSketchData.monthOfYear = c.get(Calendar.MONTH)+ 1;
				mSketchData.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				mSketchData.hourOfDay = c.get(Calendar.HOUR_OF_DAY);
				mSketchData.minuteOfHour = c.get(Calendar.MINUTE);

				// The dialog opens with the defaults just set; choosing a value writes it back and
				// shows it in et_date.
				showDateChooseDialog();
			}

			//名称
			et_name = findViewById(R.id.et_name);
			et_name.setText(isNewRoute ? "" : mSketchData.name);
			// Puts the cursor after the existing name.
			et_name.setSelection(et_name.getText().length());

			//关闭软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);

			et_name.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Each keystroke replaces the stored name. The listener is added after
					// setText, so filling the field does not trigger it.
					mSketchData.name = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			//省份
			et_province = findViewById(R.id.et_province);
			et_province.setText(isNewRoute ? "" : mSketchData.province);
			et_province.setSelection(et_province.getText().length());

			et_province.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					mSketchData.province = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			//地址
			et_addr = findViewById(R.id.et_addr);
			et_addr.setText(isNewRoute ? "" : mSketchData.address);

			et_addr.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					mSketchData.address = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {}
			});

			//选择比赛日期
			et_date.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDateChooseDialog();
				}
			});

			// Builds the second group of fields only after the basic ones above are bound.
			initData();
		}
	}

	private void initData(){
		// The background step does no work and returns 0; all the UI work runs in onPostExecute on
		// the main thread.
		new AsyncTask<Integer, Integer, Integer>(){
			@Override
			protected Integer doInBackground(Integer... params) {
				if(!isNewRoute){
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// If either reference is null, only the spinner is hidden, no late fields show,
				// and back will not save.
				if(app != null && mSketchData != null){
					isDataReaded = true;
					//备注
					et_remark.setVisibility(View.VISIBLE);
					// Each field is filled before its listener is added, so the stored text is not
					// written back by the fill.
					et_remark.setText(isNewRoute ? "" : mSketchData.remark);
					et_remark.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							mSketchData.remark = s.toString();
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {}
					});

					//赛事组别
					et_event_group.setVisibility(View.VISIBLE);
					et_event_group.setText(isNewRoute ? "" : mSketchData.eventGroup);
					et_event_group.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							mSketchData.eventGroup = s.toString();
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {}
					});

					//路线简介
					ll_summary.setVisibility(View.VISIBLE);
					et_summary.setText(isNewRoute ? "" : mSketchData.summary);
					et_summary.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							mSketchData.summary = s.toString();
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {}
					});

					//比赛用时
					ll_time.setVisibility(View.VISIBLE);
					// Shows the stored total time; tapping opens a dialog seeded with the current
					// hour, minute and second.
					et_time.setText(mSketchData.getTimeString());
					et_time.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//选择完赛用时
							TotalTimeChooseDialog dial = new TotalTimeChooseDialog(AdminUploadActivity.this, new TotalTimeChooseDialog.DateChooseInterface() {

								@Override
								public void getDateTime(int hour, int minute, int second) {
									mSketchData.hour = hour;
									mSketchData.minute = minute;
									mSketchData.second = second;
									// The chosen values are stored first, so the text is rebuilt
									// from the updated data.
									et_time.setText(mSketchData.getTimeString());
								}
							}, mSketchData.hour, mSketchData.minute, mSketchData.second);
							dial.setDateDialogTitle("完赛的总用时");
							dial.showDateChooseDialog();
						}
					});

					// Measures the map and binds the size buttons before the upload button
					// appears.
					updateHint();
					//上传路线
					tv_edit_map.setVisibility(View.VISIBLE);
					tv_edit_map.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Upload needs a non-empty province, event group, address and time
							// string; a null or empty value stops it with a toast. Name and date
							// are not checked here.
							if(mSketchData.province == null || mSketchData.province.length() <= 0
									|| mSketchData.eventGroup == null || mSketchData.eventGroup.length() <= 0
									|| mSketchData.address == null || mSketchData.address.length() <= 0
									|| mSketchData.getTimeString().length() <= 0){

								Toast.makeText(getApplicationContext(), "信息不完整", Toast.LENGTH_SHORT).show();
								return ;
							}

							// Receives this activity and uploads the route with the current
							// mSketchData values.
							QServiceCfg.upLoadRouteToDownload(AdminUploadActivity.this);
						}
					});
				}

				progressBar.setVisibility(View.GONE);
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}
		}.execute(0);
	}

	/**
	 * 开启选图界面
	 */
	private void goSelectPic(){
		//添加图片
		Intent intent = new Intent(this,SelectPicPopupWindow.class);
		intent.putExtra("mapPath", mSketchData.getMapPath());
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.alpha_show_anim,R.anim.alpha_hide_anim);
	}

	/**
	 * 开启编辑地图界面
	 */
	private void goMapEditActivity(){
		File file = new File(mSketchData.getFilePath());
		if(!file.exists()){
			file.mkdirs();
		}
		Intent mIntent = new Intent();
		mIntent.setClass(AdminUploadActivity.this, MapEditActivity.class);
		startActivityForResult(mIntent, 2);
	}
	/**
	 * 日期控制
	 */
	private void showDateChooseDialog(){
		DateTimeChooseDialog dateChooseDialog = new DateTimeChooseDialog(this, 
				new DateTimeChooseDialog.DateChooseInterface() {
			@Override
			public void getDateTime(int year, int monthOfYear, int dayOfMonth,
					int hourOfDay, int minuteOfHour) {
				mSketchData.year = year;
				mSketchData.monthOfYear = monthOfYear;
				mSketchData.dayOfMonth = dayOfMonth;
				mSketchData.hourOfDay = hourOfDay;
				mSketchData.minuteOfHour = minuteOfHour;
				et_date.setText(mSketchData.getDateString());
				// mkdirs also creates any missing parent directories of the path from getFilePath.
				File file = new File(mSketchData.getFilePath());
				if(!file.exists()){
					file.mkdirs();
				}
			}
		}, mSketchData.year, mSketchData.monthOfYear, mSketchData.dayOfMonth,
		mSketchData.hourOfDay, mSketchData.minuteOfHour);

		dateChooseDialog.setDateDialogTitle("选择比赛的日期和时间");
		dateChooseDialog.showDateChooseDialog();
	}

	private void updateHint(){

		String mapPath = mSketchData.getMapPath();

		// The map file is used when it exists; otherwise the size comes from the cached bitmap in
		// mSketchData.
		File file = new File(mapPath);	//如果没有地图，就看缓存
		if(file.exists()){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds, decodeFile reads only the header and fills outWidth and
			// outHeight, so no pixel memory is allocated.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mapPath, opts);
			mapOutW = opts.outWidth;
			mapOutH = opts.outHeight;
		} else if(mSketchData.bitmapMap != null){
			mapOutW = mSketchData.bitmapMap.getWidth();
			mapOutH = mSketchData.bitmapMap.getHeight();
		}

		// The map size is shown next to the coordinate size so the admin can compare them.
		tv_hint_map.setVisibility(View.VISIBLE);
		tv_hint_map.setText("[地图]宽:" + mapOutW + " 高:" + mapOutH);

		tv_hint.setVisibility(View.VISIBLE);
		tv_hint.setText("[坐标]宽:" + mSketchData.mapWidth + " 高:" + mSketchData.mapHeight);

		btn_map_size.setText("坐标适应地图大小");
		btn_map_size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Fits the coordinate size to the measured map size, then refreshes the coordinate
				// text.
				mSketchData.zoomWH(mapOutW, mapOutH);
				tv_hint.setText("[坐标]宽:" + mSketchData.mapWidth + " 高:" + mSketchData.mapHeight);
			}
		});

		btn_rotate.setText("坐标逆时针旋转");
		btn_rotate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Rotates the stored coordinate size and shows the new width and height.
				mSketchData.rotateWH();
				tv_hint.setText("[坐标]宽:" + mSketchData.mapWidth + " 高:" + mSketchData.mapHeight);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Saves only when the date field shows text and the late fields were filled. The flag is
		// reset so the state is not reused before the activity closes.
		if(mSketchData != null){
			if(et_date.getText().length() > 0 && isDataReaded){
				mSketchData.saveRouteData();
			}
			isDataReaded = false;
		}
		super.onBackPressed();
	}
}
