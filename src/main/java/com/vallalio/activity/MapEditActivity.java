/*
 * Screen for editing the current route's map and its numbered control points, drawn on a
 * SketchView. It needs app.getData() to be set beforehand and closes right away without it. The
 * map bitmap is decoded once in the background and cached on the route, and then initView wires
 * the tool buttons to the view. The buttons switch between moving the map and drawing strokes, add
 * a control point, set a point's time and text, and undo. Route data is saved after each new
 * control point and again in onStop.
 */
package com.vallalio.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.date.SectionTimeAndTextDialog;
import com.vallalio.view.SketchView;

import java.io.File;
import java.util.ArrayList;

public class MapEditActivity extends BaseActivity {
	public VallaLioApplication app;
	private SketchView mSketchView;
	private ImageView tv_title;
	private ImageView iv_undo;
	private ImageView iv_text;
	private ImageView iv_circle;
	private ImageView iv_draw_or_drag;
	private String imagePath;
	private PopupWindow textPopupWindow;
	private View popupTextLayout;
	private EditText strokeET;
	private TextView tv_hint;
	private LinearLayout ll_hint;
	private ProgressBar progressBar;

	/**
	 * Stroke colour for drawing; initDrawParams pairs it with alpha 168 of 255, about 66% opaque.
	 */
	private static final int COLOR_BLUE = Color.parseColor("#ff33b5e5");

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_edit);
		app = (VallaLioApplication) getApplication();
		// Without a current route the screen closes before any view is looked up.
		if (app == null || app.getData() == null) {
			MapEditActivity.this.finish();
			return;
		}
		mSketchView = findViewById(R.id.sketch_view);
		// Links the route to this view before the bitmap loads.
		app.getData().setSketchView(mSketchView);
		iv_undo = findViewById(R.id.iv_undo);
		iv_text = findViewById(R.id.iv_text);
		iv_circle = findViewById(R.id.iv_circle);
		iv_draw_or_drag = findViewById(R.id.iv_draw_or_drag);
		ll_hint = findViewById(R.id.ll_hint);
		tv_hint = findViewById(R.id.tv_hint);
		tv_title = findViewById(R.id.tv_title);
		progressBar = findViewById(R.id.progressBar);
		
		tv_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupTextLayout = inflater.inflate(R.layout.popup_sketch_text, null);
		strokeET = popupTextLayout.findViewById(R.id.text_pupwindow_et);
		imagePath = app.getData().getMapPath();
		// The map image file has to exist. Otherwise only the failure hint is shown, and because
		// the tool listeners are set in initView, the buttons do nothing.
		if (new File(imagePath).exists() && app.getData() != null) {
			initDrawParams();
			initData();
		} else {
			ll_hint.setVisibility(View.VISIBLE);
			tv_hint.setText(getResources().getString(R.string.map_reading_failure));
		}
	}

	/**
	 * 初始化绘图参数
	 */
	private void initDrawParams() {
		mSketchView.setStrokeColor(COLOR_BLUE);
		mSketchView.setStrokeAlpha(168);
		mSketchView.setSize(SketchView.DEFAULT_STROKE_SIZE, 2);
	}

	private void initData() {
		// hasInited stays false and the view stays hidden while the bitmap loads; both change only
		// once initView has run.
		mSketchView.hasInited = false;
		progressBar.setVisibility(View.VISIBLE);
		mSketchView.setVisibility(View.INVISIBLE);
		new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				// The bitmap is decoded only once per route; later visits reuse the cached
				// bitmapMap.
				if (app.getData().bitmapMap == null) {
					app.getData().bitmapMap = SketchView.getSDCardPhoto(MapEditActivity.this, app.getData());
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// If the current route was cleared while loading, the view is shown again without
				// any wiring.
				if (app != null && app.getData() != null) {
					initView();
					mSketchView.hasInited = true;
				}
				progressBar.setVisibility(View.GONE);
				mSketchView.setVisibility(View.VISIBLE);
				super.onPostExecute(result);
			}

			@Override
			protected void onCancelled() {
				progressBar.setVisibility(View.GONE);
				mSketchView.setVisibility(View.VISIBLE);
				super.onCancelled();
			}

		}.execute(new Integer[] { 0 });
	}

	private void initView() {
		mSketchView.setSketchData(app);
		mSketchView.setPhotoByPath(app.getData().bitmapMap);
		// Editing starts in map mode, which matches the first hint shown below.
		mSketchView.setEditMode(SketchView.EDIT_MAP);
		// An empty list replaces null so that the size checks in the listeners can't fail.
		if (app.getData().strokeRecordList == null) {
			app.getData().strokeRecordList = new ArrayList<StrokeRecord>();
		}
		if (app.getData().strokeRecordList.size() == 0) {
			ll_hint.setVisibility(View.VISIBLE);
			tv_hint.setText(getResources().getString(R.string.map_edit_hint_1));
		}

		iv_draw_or_drag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between map and stroke editing. Entering stroke editing also sets stroke
				// type 2. The hint text depends on the mode and on whether any points exist.
				if (mSketchView.getEditMode() == SketchView.EDIT_MAP) {
					mSketchView.setEditMode(SketchView.EDIT_STROKE);
					mSketchView.setStrokeType(2);
					iv_draw_or_drag.setImageResource(R.drawable.ic_drag);
					if (app.getData().strokeRecordList.size() == 0) {
						ll_hint.setVisibility(View.VISIBLE);
						tv_hint.setText(getResources().getString(R.string.map_edit_hint_2));
					} else {
						ll_hint.setVisibility(View.GONE);
					}
				} else {
					mSketchView.setEditMode(SketchView.EDIT_MAP);
					iv_draw_or_drag.setImageResource(R.drawable.stroke_type_rbtn_draw_bold_checked);
					if (app.getData().strokeRecordList.size() == 0) {
						ll_hint.setVisibility(View.VISIBLE);
						tv_hint.setText(getResources().getString(R.string.map_edit_hint_1));
					} else {
						ll_hint.setVisibility(View.GONE);
					}
				}
			}
		});

		iv_circle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The hint depends on the count before the point is added. With 2 records, hint 3
				// is shown. With 0, the hint row is hidden and hint 7 is shown as a toast.
				if (app.getData().strokeRecordList.size() == 2) {
					ll_hint.setVisibility(View.VISIBLE);
					tv_hint.setText(getResources().getString(R.string.map_edit_hint_3));
				} else {
					ll_hint.setVisibility(View.GONE);
					if(app.getData().strokeRecordList.size() == 0){
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.map_edit_hint_7), Toast.LENGTH_SHORT).show();
					}
				}
				// The route is saved right after each added point, and the toast reports the
				// current point's number through the map_edit_hint_6 format.
				mSketchView.addControlPoint();
				if(app.getData() != null){
					app.getData().saveRouteData();
				}
				iv_circle.setImageResource(R.drawable.stroke_type_rbtn_circle_checked);
				String text = String.format(getResources().getString(R.string.map_edit_hint_6), mSketchView.getCurControlPointNo());
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});

		iv_text.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				iv_text.setImageResource(R.drawable.stroke_type_rbtn_text_checked);
				final int controlPointNo = mSketchView.getCurControlPointNo();
				final StrokeRecord strokeRecord = mSketchView.getCurControlPoint();
				// Runs only when a current control point exists and its number is above 0. Point 1
				// also shows a hint that depends on the edit mode.
				if (controlPointNo > 0 && strokeRecord != null) {
					if (controlPointNo == 1) {
						ll_hint.setVisibility(View.VISIBLE);
						if (mSketchView.getEditMode() == SketchView.EDIT_MAP) {
							tv_hint.setText(getResources().getString(R.string.map_edit_hint_4));
						} else {
							tv_hint.setText(getResources().getString(R.string.map_edit_hint_5));
						}
					} else {
						ll_hint.setVisibility(View.GONE);
					}
					// The dialog starts with the point's current minute, second and text. Its
					// callback writes the new values into that same StrokeRecord, and they reach
					// storage on the next save.
					SectionTimeAndTextDialog dateChooseDialog = new SectionTimeAndTextDialog(MapEditActivity.this, new SectionTimeAndTextDialog.DateChooseInterface() {
						@Override
						public void getDateTime(int minute, int second, String text) {
							strokeRecord.minute = minute;
							strokeRecord.second = second;
							strokeRecord.text = text;
						}
					}, strokeRecord.minute, strokeRecord.second, strokeRecord.text);

					dateChooseDialog
							.setDateDialogTitle(String.format(getResources().getString(R.string.control_n), controlPointNo));
					// The dialog can be closed only through its own buttons.
					dateChooseDialog.setCanceledOnTouchOutside(false);
					dateChooseDialog.showDateChooseDialog();
				} else {
					if (app.getData().strokeRecordList.size() == 0) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.map_edit_hint_8), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		iv_undo.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View arg0) {
				// The toast only warns that nothing has been drawn; undo is still called.
				if (app.getData().strokeRecordList.size() == 0) {
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.map_edit_hint_9), Toast.LENGTH_SHORT).show();
				}
				mSketchView.undo();
			}
		});

		mSketchView.setTextWindowCallback(new SketchView.TextWindowCallback() {
			@Override
			public void onText(View anchor, StrokeRecord strokeRecord) {
			}
		});
	}

	@Override
	protected void onStop() {
		// Saves any edits, including dialog changes that have not been written yet, whenever the
		// screen stops.
		if(app.getData() != null){
			app.getData().saveRouteData();
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


}
