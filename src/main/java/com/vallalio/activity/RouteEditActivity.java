/*
 * Edits one route held by the application object as app.getData(): its name, address, start date,
 * event group, summary, total time and map image. Text watchers and dialog callbacks write each
 * change straight into that shared data object, and onStop persists it through
 * app.saveRouteData(). For an existing route, a background task loads the stroke list and map
 * bitmap, then reveals the hidden sections and wires their listeners. updateHint picks between
 * edit, change and upload modes from whether a bitmap and strokes exist. Leaving with no date
 * removes the route from app.dataList.
 */
package com.vallalio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.cloud.QServiceCfg;
import com.vallalio.date.DateTimeChooseDialog;
import com.vallalio.date.TotalTimeChooseDialog;
import com.vallalio.util.BitmapUtils;
import com.vallalio.view.SelectPicPopupWindow;

import java.io.File;
import java.util.Calendar;

/**
 * 路线编辑页面
 */
public class RouteEditActivity extends BaseActivity {

    /**
     * Used as the request code when starting the picker, and also as the value onActivityResult
     * compares against the result code.
     */
    private static final int SELECT_PIC_KITKAT = 1;

    /**
     * Request code for MapEditActivity; onActivityResult has no branch that tests it.
     */
    private static final int REQ_FOR_MAP_EDIT_ACT = 2;

    /**
     * Request code for MapReadActivity; like the edit code, onActivityResult never tests it.
     */
    private static final int REQ_FOR_MAP_READ_ACT = 3;

    /**
     * Holds the current route via getData() and the route list dataList; every field on this
     * screen reads from and writes into it.
     */
    public VallaLioApplication app;

    /** 是否是新添加的路线 */
    private boolean isNewRoute = false;

    private ImageView iv_map;
    /**
     * An ImageView despite its prefix; it stays hidden until loading finishes, and updateHint
     * swaps its icon between edit and cloud upload.
     */
    private ImageView tv_edit_map;
    private ImageView tv_back;
    private TextView tv_hint;

    private EditText et_name;
    private EditText et_summary;
    private EditText et_addr;
    private EditText et_date;
    private EditText et_time;
    private EditText et_eventGroup;

    private LinearLayout ll_summary;
    private LinearLayout ll_time;
    private LinearLayout ll_eventGroup;

    /**
     * Decoded map image; null means no image, which gates map taps, the edit-versus-pick choice
     * and the state updateHint shows. It is written on the background thread in initData and on
     * the main thread in onActivityResult.
     */
    private Bitmap bitmap;

    /**
     * Becomes true only in onPostExecute, so onStop cannot save the route before its stroke list
     * has been loaded.
     */
    private boolean isDataReaded = false;

    /** 是否上传：有轨迹记录但地图图片丢失时为 true */
    private boolean isUpload = false;

    /**
     * Shown for existing routes while they load; onPostExecute hides it whether or not data was
     * found.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_edit);
        app = (VallaLioApplication) getApplication();

        Intent intent = getIntent();
        String flag = intent.getStringExtra("sketchData");

        // A missing extra counts as a new route: "newRoute" or null gives true, and any other
        // string gives false.
        isNewRoute = (flag != null) ? flag.equals("newRoute") : true;

        // Everything below reads app.getData(), so with no current route the screen closes at
        // once.
        if (app == null || app.getData() == null) {
            finish();
            return;
        }

        progressBar = findViewById(R.id.progressBar);

        iv_map = findViewById(R.id.iv_map);

        tv_hint = findViewById(R.id.tv_hint);

        et_date = findViewById(R.id.et_date);

        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_edit_map = findViewById(R.id.tv_edit_map);
        tv_edit_map.setVisibility(View.GONE);

        et_summary = findViewById(R.id.et_summary);
        et_time = findViewById(R.id.et_time);

        ll_summary = findViewById(R.id.ll_summary);
        ll_eventGroup = findViewById(R.id.ll_eventGroup);
        ll_time = findViewById(R.id.ll_time);

        // Existing routes hide these sections behind the spinner until onPostExecute fills them
        // with loaded values.
        if (!isNewRoute) {
            ll_summary.setVisibility(View.INVISIBLE);
            ll_eventGroup.setVisibility(View.INVISIBLE);
            ll_time.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        String dateString = app.getData().getDateString();

        // With no stored date, the data gets the current time and the picker opens prefilled with
        // it. MONTH is zero-based, so March gives 2 and 3 is stored. et_date is filled only by the
        // picker callback, so until the user confirms, the field stays empty.
        if (dateString == null || dateString.length() <= 0) {
            Calendar calendar = Calendar.getInstance();
            app.getData().year = calendar.get(Calendar.YEAR);
            app.getData().monthOfYear = calendar.get(Calendar.MONTH) + 1;
            app.getData().dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

            app.getData().hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            app.getData().minuteOfHour = calendar.get(Calendar.MINUTE);
            showDateChooseDialog();
        } else
            et_date.setText(dateString);

        et_name = findViewById(R.id.et_name);
        // New routes start blank even if the data object holds a name. The cursor is placed after
        // any existing text.
        et_name.setText(isNewRoute ? "" : app.getData().name);
        et_name.setSelection(et_name.getText().length());

        // 不自动弹出键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);

        // Added after setText so the initial fill is not echoed back. From here on, each keystroke
        // overwrites the name on the shared data object, and persistence waits for onStop.
        et_name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                app.getData().name = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_addr = findViewById(R.id.et_addr);
        et_addr.setText(isNewRoute ? "" : app.getData().address);
        // Same pattern as the name field: the address is filled first, then every edit is written
        // straight to the data.
        et_addr.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                app.getData().address = s.toString();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tapping the date reopens the picker, whose callback is the only code that writes this
        // field.
        et_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDateChooseDialog();
            }
        });

        // Called last so every view it touches, except et_eventGroup, has already been found.
        initData();
    }

    /**
     * 获取地图图片路径对象和数据列表对象，并初始化其他对象
     */
    private void initData() {

        // The Integer parameter and result carry nothing (the result is always 0); the loaded
        // values travel back through the bitmap field and the data's strokeRecordList.
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                // New routes load nothing, so onPostExecute runs with bitmap still null.
                if (!isNewRoute) {
                    // The stroke list is read from file only when it is not already in memory.
                    if (app.getData() != null && app.getData().strokeRecordList == null)
                        app.getData().getDataListFromFile(app);

                    // Decodes only when no bitmap is held yet, from the route's map path at scale
                    // 1.0F.
                    if (app.getData() != null && (bitmap == null))
                        bitmap = BitmapUtils.decodeSampleBitMapFromFile(RouteEditActivity.this,
                                app.getData().getMapPath(), 1.0F);

                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {

                // If the current route vanished during loading, no section is revealed and the
                // save flag stays false, but the spinner is still hidden.
                if (app != null && app.getData() != null) {

                    isDataReaded = true;
                    ll_eventGroup.setVisibility(View.VISIBLE);

                    et_eventGroup = findViewById(R.id.et_eventGroup);
                    // The text is set before the watcher is attached, so this initial fill does
                    // not write back into the data.
                    et_eventGroup.setText(isNewRoute ? "" : app.getData().eventGroup);
                    et_eventGroup.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (app.getData() != null)
                                app.getData().eventGroup = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    ll_summary.setVisibility(View.VISIBLE);
                    et_summary.setText(isNewRoute ? "" : app.getData().summary);
                    et_summary.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            app.getData().summary = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    ll_time.setVisibility(View.VISIBLE);
                    // Shows the total duration built from the stored hour, minute and second
                    // fields.
                    et_time.setText(app.getData().getTimeString());
                    et_time.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (app == null || app.getData() == null)
                                return;

                            // The dialog starts at the stored duration; its callback stores all
                            // three parts and refreshes the field.
                            TotalTimeChooseDialog dialog = new TotalTimeChooseDialog(RouteEditActivity.this,
                                    new TotalTimeChooseDialog.DateChooseInterface() {

                                        @Override
                                        public void getDateTime(int hourOfDay, int minuteOfHour, int secondOfHour) {

                                            app.getData().hour = hourOfDay;
                                            app.getData().minute = minuteOfHour;
                                            app.getData().second = secondOfHour;

                                            et_time.setText(app.getData().getTimeString());
                                        }
                                    }, app.getData().hour, app.getData().minute, app.getData().second);

                            dialog.setDateDialogTitle(getResources().getString(R.string.et_time_title));
                            dialog.showDateChooseDialog();
                        }
                    });

                    // Taps do nothing while no bitmap is held. With no strokes, a tap picks a new
                    // image; with strokes, it opens the read-only map view.
                    iv_map.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (bitmap == null)
                                return;

                            if (app.getData().strokeRecordList == null || app.getData().strokeRecordList.size() <= 0) {
                                goSelectPic();
                            } else {
                                Intent intent = new Intent();
                                intent.setClass(RouteEditActivity.this, MapReadActivity.class);
                                startActivityForResult(intent, REQ_FOR_MAP_READ_ACT);
                            }
                        }
                    });

                    if (bitmap != null)
                        iv_map.setImageBitmap(bitmap);
                    // Runs after the listener above so that, when strokes exist but no bitmap
                    // loaded, its error-state listener replaces that one. The first onResume may
                    // have run it before the data was ready.
                    updateHint();
                    // The edit button appears only once loading has finished.
                    tv_edit_map.setVisibility(View.VISIBLE);
                    tv_edit_map.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // In upload mode the button uploads the route instead of editing it,
                            // and this check comes before the date check, so uploading needs no
                            // date.
                            if (isUpload) {
                                QServiceCfg.upLoadRouteToUpload(RouteEditActivity.this);
                                return;
                            }

                            // A map cannot be edited or picked until a start date has been chosen.
                            if (et_date.getText().length() <= 0) {
                                Toast.makeText(getApplicationContext(), R.string.select_date_hint_null,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // With an image, the editor opens directly; without one, the picker
                            // runs first and onActivityResult opens the editor after a successful
                            // pick.
                            if (bitmap != null) {
                                goMapEditActivity();
                            } else {
                                goSelectPic();
                            }
                        }
                    });

                }

                // Reached on every path, so the spinner never stays visible after loading.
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
     * 选择地图图片
     */
    private void goSelectPic() {
        // Passes the route's map path to the picker; its answer comes back in onActivityResult,
        // and the picker opens and closes with fade animations.
        Intent intent = new Intent(this, SelectPicPopupWindow.class);
        intent.putExtra("mapPath", app.getData().getMapPath());
        startActivityForResult(intent, SELECT_PIC_KITKAT);
        overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
    }

    /**
     * 进入地图编辑页面
     */
    private void goMapEditActivity() {

        // Creates the route's directory, with any missing parents, before the editor opens; the
        // intent carries no extras.
        File file = new File(app.getData().getFilePath());
        if (!file.exists())
            file.mkdirs();

        Intent intent = new Intent();
        intent.setClass(this, MapEditActivity.class);
        startActivityForResult(intent, REQ_FOR_MAP_EDIT_ACT);
    }

    /**
     * 确定路线开始时间
     */
    private void showDateChooseDialog() {
        // No route means no dialog, because the dialog is prefilled from the route's fields.
        if (app.getData() == null)
            return;

        // The picker starts at the stored date and time. Confirming overwrites all five fields,
        // refreshes et_date and ensures the directory at getFilePath exists.
        DateTimeChooseDialog dialog = new DateTimeChooseDialog(this, new DateTimeChooseDialog.DateChooseInterface() {

            @Override
            public void getDateTime(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {

                if (app.getData() != null) {
                    app.getData().year = year;
                    app.getData().monthOfYear = monthOfYear;
                    app.getData().dayOfMonth = dayOfMonth;
                    app.getData().hourOfDay = hourOfDay;
                    app.getData().minuteOfHour = minuteOfHour;

                    et_date.setText(app.getData().getDateString());

                    File file = new File(app.getData().getFilePath());
                    if (!file.exists())
                        file.mkdirs();
                }
            }
        }, app.getData().year, app.getData().monthOfYear, app.getData().dayOfMonth, app.getData().hourOfDay,
                app.getData().minuteOfHour);

        dialog.setDateDialogTitle(getResources().getString(R.string.select_date_hint));
        dialog.showDateChooseDialog();

    }

    /**
     * 更新地图提示；有轨迹但地图图片丢失时切换为上传模式
     */
    private void updateHint() {
        // This method produces one of three states. With a bitmap, the hint tells the user either
        // to change the map (no strokes) or how to use it (strokes present). With no bitmap and no
        // strokes, the hint is hidden. With no bitmap but strokes present, it shows an error image
        // that opens the read view, switches the edit button to upload, and sets isUpload. A bitmap
        // that arrives later (the first resume may come before the load ends) clears upload mode.
        if (bitmap != null && app != null && app.getData() != null) {
            isUpload = false;
            tv_edit_map.setImageResource(R.drawable.ic_mode_edit_white_48dp);
            tv_hint.setVisibility(View.VISIBLE);
            if (app.getData().strokeRecordList == null || app.getData().strokeRecordList.size() <= 0) {
                tv_hint.setText(getResources().getString(R.string.map_change));
            } else
                tv_hint.setText(getResources().getString(R.string.map_hint));
        } else {
            if (app.getData() == null || app.getData().strokeRecordList == null
                    || app.getData().strokeRecordList.size() <= 0) {
                tv_hint.setVisibility(View.GONE);
            } else {
                iv_map.setVisibility(View.VISIBLE);
                // The error image replaces the map, and this listener skips the bitmap check, so
                // the read view opens even though no image is held.
                iv_map.setImageResource(R.drawable.default_error);
                iv_map.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(RouteEditActivity.this, MapReadActivity.class);
                        startActivityForResult(intent, REQ_FOR_MAP_READ_ACT);
                    }
                });
                tv_hint.setVisibility(View.VISIBLE);
                tv_hint.setText(getResources().getString(R.string.map_lost));
                tv_edit_map.setImageResource(R.drawable.ic_cloud_upload_white_48dp);
                isUpload = true;
            }

        }
    }

    @Override
    protected void onResume() {
        // Runs on every return, including from the picker and the editor. On the first resume the
        // load may still be running, so the hint can start hidden until onPostExecute calls this
        // again.
        updateHint();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code and the presence of data are tested, not the request code, so any
        // returning activity whose result code equals SELECT_PIC_KITKAT takes this path.
        if (resultCode == SELECT_PIC_KITKAT && data != null) {

            Uri imageUri = data.getData();

            // The thumbnail file is deleted whenever a new map is accepted.
            File file = new File(app.getData().getMapThumbnailPath());
            if (imageUri != null) {
                try {
                    // The chosen image is resolved to a file path, decoded for display and copied
                    // onto the route's map path; both the decode and the copy must succeed for the
                    // image to be accepted.
                    String path = BitmapUtils.getPath(RouteEditActivity.this, imageUri);

                    bitmap = BitmapUtils.decodeSampleBitMapFromFile(RouteEditActivity.this, path, 1.0F);

                    boolean ishave = BitmapUtils.CopySdcardFile(path, app.getData().getMapPath());
                    if (bitmap != null && ishave) {
                        // The data object's bitmapMap is cleared together with the thumbnail.
                        app.getData().bitmapMap = null;
                        if (file.exists())
                            file.delete();
                        iv_map.setImageBitmap(bitmap);
                        goMapEditActivity();
                    } else {
                        // On failure the bitmap is reset to null, so the map-tap and edit checks
                        // behave as if no image were held.
                        bitmap = null;
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_write_failure), Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Exception e) {
                    // The exception text is appended to the failure message after a full-width
                    // comma.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_write_failure) + "，" + e.toString(),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                // With no URI, the image is decoded from the route's own map path, the same path
                // handed to the picker as mapPath.
                bitmap = BitmapUtils.decodeSampleBitMapFromFile(RouteEditActivity.this, app.getData().getMapPath(), 1.0F);
                if (bitmap != null) {
                    app.getData().bitmapMap = null;
                    if (file.exists())
                        file.delete();
                    iv_map.setImageBitmap(bitmap);
                    tv_hint.setVisibility(View.VISIBLE);
                    goMapEditActivity();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.picture_write_failure), Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        // Saves only when a route exists, a date is set and loading has finished; for example, a
        // new route whose date picker was never confirmed is not saved.
        if (app.getData() != null && et_date.getText().length() > 0 && isDataReaded)
            app.saveRouteData();
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // Called directly so the route is saved before navigating back; the system's own onStop
        // later can save it again if the same conditions hold.
        onStop();

        // A route that still has no date is removed from the list instead of being kept.
        if (app.getData() != null && et_date.getText().length() <= 0)
            app.dataList.remove(app.getData());
        super.onBackPressed();
    }

}
