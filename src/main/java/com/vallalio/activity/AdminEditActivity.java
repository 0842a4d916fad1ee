/*
 * Editing screen for a route's details kept in a SketchData object: name, address, date, summary
 * and total time. onCreate takes the SketchData held by the application, wires the name, address
 * and date editors to it, and then calls initData. initData reads the full route from the cloud
 * item's save path on a background task and swaps it in, and only after that are the summary and
 * total-time editors shown. onStop and onBackPressed save the route once a date is set and loading
 * has produced data. If the application holds no data, the activity finishes right away.
 */
package com.vallalio.activity;

import android.content.Context;
import android.content.Intent;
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

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.SketchData;
import com.vallalio.date.DateTimeChooseDialog;
import com.vallalio.date.TotalTimeChooseDialog;
import com.vallalio.view.SelectPicPopupWindow;

import java.io.File;
import java.util.Calendar;

public class AdminEditActivity extends BaseActivity{

    /**
     * Controls whether editors start empty and whether initData reads from disk; onCreate sets it
     * to false.
     */
    private boolean isNewRoute = false;

    private ImageView tv_back;

    private ImageView tv_edit_map;

    private EditText et_summary;
    private EditText et_time;

    private EditText et_name;
    private EditText et_addr;
    private EditText et_date;

    private ProgressBar progressBar;

    private ImageView iv_map;

    private TextView tv_hint;

    private LinearLayout ll_summary;
    private LinearLayout ll_time;

    public VallaLioApplication app;

    /**
     * The object every editor writes into; initData replaces it once with the loaded route, or
     * with null if loading returned nothing.
     */
    private SketchData mSketchData;

    /**
     * Becomes true only once the background load has produced data, and it gates saving in onStop
     * and onBackPressed.
     */
    private boolean isDataReaded = false;

    private boolean isUpload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_edit);

        app = (VallaLioApplication) getApplication();
        this.getIntent().getStringExtra("sketchData");
        isNewRoute = false;
        // Without data from the application there is nothing to edit, so the else branch finishes
        // the activity.
        if (app != null && app.getData() != null) {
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
            ll_time = findViewById(R.id.ll_time);

            if (!isNewRoute) {
                // The summary and time rows stay hidden, and the spinner stays up, until
                // onPostExecute has data for them.
                ll_summary.setVisibility(View.INVISIBLE);
                ll_time.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
            mSketchData = app.getData();
            String dateStr = mSketchData.getDateString();

            // When the route has no date yet, the current time fills it and the date dialog opens
            // at once. Calendar.MONTH counts from zero, so January gives 0 and is stored as 1.
            if (dateStr == null || dateStr.length() <= 0) {
                Calendar calendar = Calendar.getInstance();
                mSketchData.year = calendar.get(Calendar.YEAR);
                mSketchData.monthOfYear = calendar.get(Calendar.MONTH) + 1;
                mSketchData.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                mSketchData.hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                mSketchData.minuteOfHour = calendar.get(Calendar.MINUTE);

                showDateChooseDialog();
            } else {
                et_date.setText(dateStr);
            }

            et_name = findViewById(R.id.et_name);
            et_name.setText(isNewRoute ? "" : mSketchData.name);
            // Moves the cursor to the end of the prefilled name.
            et_name.setSelection(et_name.getText().length());
            InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks the input method to hide the soft keyboard for the name field's window.
            imm.hideSoftInputFromWindow(et_name.getWindowToken(),0);
            et_name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The watchers write through the mSketchData field. initData hands what was
                    // typed before loading ended on to the loaded object.
                    mSketchData.name = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            et_addr = findViewById(R.id.et_addr);
            et_addr.setText(isNewRoute ? "" : mSketchData.address);
            et_addr.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mSketchData.address = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Tapping the date field reopens the dialog with the values currently stored.
            et_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateChooseDialog();
                }
            });

            // Called last, because onPostExecute uses the rows, editors and progress bar found
            // above.
            initData();
        } else {
            finish();
        }
    }

    private void initData() {

        new AsyncTask<Integer, Integer, Integer>() {
            SketchData loaded;

            @Override
            protected Integer doInBackground(Integer... integers) {
                if (!isNewRoute) {
                    // Runs off the UI thread. The route is read from the cloud item's save path;
                    // onPostExecute puts it in place of the object from app.getData().
                    loaded = SketchData.getSketchDataByPath(AdminEditActivity.this, app.cloudItem.getSavePath(app), true);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The name, address and date fields show and edit mSketchData, so the loaded route
                // takes what they hold before it replaces it.
                if (loaded != null) {
                    loaded.name = mSketchData.name;
                    loaded.address = mSketchData.address;
                    loaded.year = mSketchData.year;
                    loaded.monthOfYear = mSketchData.monthOfYear;
                    loaded.dayOfMonth = mSketchData.dayOfMonth;
                    loaded.hourOfDay = mSketchData.hourOfDay;
                    loaded.minuteOfHour = mSketchData.minuteOfHour;
                }
                // If loading returned null, the field becomes null: the rows stay hidden,
                // isDataReaded stays false and no save happens.
                mSketchData = loaded;
                if(app!=null&&mSketchData!=null) {
                    isDataReaded = true;

                    ll_summary.setVisibility(View.VISIBLE);
                    String summary = isNewRoute ? "" : mSketchData.summary;
                    et_summary.setText(summary);
                    // The watcher is added after setText, so filling in the loaded summary does
                    // not trigger a write back into the object.
                    et_summary.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            mSketchData.summary = s.toString();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    ll_time.setVisibility(View.VISIBLE);
                    String time = mSketchData.getTimeString();
                    et_time.setText(time);
                    et_time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog opens with the stored hours, minutes and seconds; the
                            // chosen values are written back and the label is formatted again.
                            TotalTimeChooseDialog totalTimeChooseDialog = new TotalTimeChooseDialog(AdminEditActivity.this, new TotalTimeChooseDialog.DateChooseInterface() {
                                @Override
                                public void getDateTime(int hour, int min, int sec) {
                                    mSketchData.hour = hour;
                                    mSketchData.minute = min;
                                    mSketchData.second = sec;
                                    et_time.setText(mSketchData.getTimeString());
                                }
                            }, mSketchData.hour, mSketchData.minute, mSketchData.second);
                            totalTimeChooseDialog.setDateDialogTitle("完赛的总用时");
                            totalTimeChooseDialog.showDateChooseDialog();
                        }
                    });

                }
                // The spinner is hidden whether or not data was loaded.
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
     * Opens the picture chooser with the route's map path under request code 1, using a fade
     * transition.
     */
    private void goSelectPic() {
        Intent intent = new Intent(this, SelectPicPopupWindow.class);
        intent.putExtra("mapPath", mSketchData.getMapPath());
        startActivityForResult(intent,1);

        // 淡入淡出效果
        overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
    }

    private void goMapEditActivity() {
        // Creates the route's directory before the map editor opens under request code 2.
        File dir = new File(mSketchData.getFilePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        Intent intent = new Intent();
        intent.setClass(this,MapEditActivity.class);
        startActivityForResult(intent,2);
    }

    /**
     * Opens the date dialog prefilled from mSketchData. The callback writes all five fields,
     * refreshes the label, and creates the directory given by getFilePath, which is read again
     * after the date changes.
     */
    private void showDateChooseDialog() {
        DateTimeChooseDialog dateTimeChooseDialog = new DateTimeChooseDialog(AdminEditActivity.this,
                new DateTimeChooseDialog.DateChooseInterface() {
                    public void getDateTime(int year, int monthOfYear,
                                            int dayOfMonth, int hourOfDay, int minuteOfHour) {
                        mSketchData.year = year;
                        mSketchData.monthOfYear = monthOfYear;
                        mSketchData.dayOfMonth = dayOfMonth;
                        mSketchData.hourOfDay = hourOfDay;
                        mSketchData.minuteOfHour = minuteOfHour;

                        et_date.setText(mSketchData.getDateString());

                        File dir = new File(mSketchData.getFilePath());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                    }

                },
                mSketchData.year,
                mSketchData.monthOfYear,
                mSketchData.dayOfMonth,
                mSketchData.hourOfDay,
                mSketchData.minuteOfHour);
        dateTimeChooseDialog.setDateDialogTitle("选择比赛的日期和时间");
        dateTimeChooseDialog.showDateChooseDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        if (mSketchData != null) {
            // Saves only when a date is shown and loading succeeded, so a screen still loading or
            // one that failed to load never writes.
            if (et_date.getText().length() > 0 && isDataReaded) {
                mSketchData.saveRouteData();
            }
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        if (mSketchData != null) {
            if (et_date.getText().length() > 0 && isDataReaded) {
                mSketchData.saveRouteData();
            }
            // Clearing the flag after the save here stops the onStop that follows finishing from
            // saving the same data a second time.
            isDataReaded = false;
        }
        super.onBackPressed();
    }
}
