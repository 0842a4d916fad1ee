/*
 * Shows a saved route map with its control points in a SketchView. The user can step through
 * control points or tap them, edit each point's time and note, share the route as a generated
 * JPEG, or upload it. onCreate wires the views, then initData loads the map bitmap off the main
 * thread and caches it on the application's SketchData before initView attaches the listeners. The
 * selected control point is held in the SketchView as its click index, where -1 means none; the
 * arrows, the edit button and sharing all read it from there. SharePopupWindow returns a result
 * code, and onActivityResult uses it to pick one of three bitmap builders through shareRoute,
 * while startShare and endShare remember the last shared section range so the next one can be
 * suggested.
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
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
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

import com.vallalio.base.NetWorkUtils;
import com.vallalio.base.VallaLioApplication;
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.bean.shareMapOrTextPart;
import com.vallalio.cloud.QServiceCfg;
import com.vallalio.date.ConfirmDialog;
import com.vallalio.date.SectionRegionDialog;
import com.vallalio.date.SectionTimeAndTextDialog;
import com.vallalio.view.SharePopupWindow;
import com.vallalio.view.SketchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapReadActivity extends BaseActivity {

    private ProgressBar progressBar;
    public VallaLioApplication app;
    private SketchView mSketchView;
    /**
     * Hint bar; tv_hint inside it shows either a general hint or the selected control point's
     * text.
     */
    private LinearLayout ll_hint;
    private ImageView ic_arrow_back;
    private ImageView ic_arrow_forward;
    private ImageView tv_share;
    private ImageView tv_back;
    private TextView tv_hint;
    private ImageView iv_edit;

    /**
     * Text popup layout inflated in onCreate; strokeET is looked up from it.
     */
    private View popupTextLayout;
    private PopupWindow textPopupWindow;
    private EditText strokeET;
    /**
     * Intrinsic width of the circle drawable, read in initDrawParams.
     */
    private int size;

    /**
     * Inclusive section range of the last successful multi-route share, -1 until one succeeds;
     * onActivityResult uses it to suggest the next range.
     */
    private int startShare = -1;
    private int endShare = -1;

    private static final int COLOR_BLUE = Color.parseColor("#ff33b5e5");

    /**
     * Map path read from the application's data in onCreate.
     */
    String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_read);

        app = (VallaLioApplication) getApplication();

        // Without loaded route data there is nothing to show, so the activity closes before
        // touching any views.
        if (app == null || app.getData() == null) {
            finish();
            return;
        }

        mSketchView = findViewById(R.id.sketch_view);
        // Registers this view with the shared data object so both refer to the same SketchView.
        app.getData().setSketchView(mSketchView);

        ll_hint = findViewById(R.id.ll_hint);
        tv_hint = findViewById(R.id.tv_hint);
        ic_arrow_back = findViewById(R.id.ic_arrow_back);
        // Arrows and share stay hidden until initView knows whether any control points exist.
        ic_arrow_back.setVisibility(View.GONE);
        ic_arrow_forward = findViewById(R.id.ic_arrow_forward);
        ic_arrow_forward.setVisibility(View.GONE);

        iv_edit = findViewById(R.id.iv_edit);

        progressBar = findViewById(R.id.progressBar);

        tv_back = findViewById(R.id.tv_back);
        tv_share = findViewById(R.id.tv_share);
        tv_share.setVisibility(View.GONE);

        // The back button shows a check icon and simply leaves through onBackPressed; the data
        // itself is saved in onStop.
        tv_back.setImageResource(R.drawable.ic_check_black_48dp);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupTextLayout = mLayoutInflater.inflate(R.layout.popup_sketch_text, null);
        strokeET = popupTextLayout.findViewById(R.id.text_pupwindow_et);
        imagePath = app.getData().getMapPath();

        // Draw parameters are set here, before loading starts, because initView runs later from
        // the async task's callback.
        initDrawParams();
        initData();
    }

    private void initDrawParams() {
        size = getResources().getDrawable(R.drawable.circle).getIntrinsicWidth();
        mSketchView.setStrokeColor(COLOR_BLUE);
        mSketchView.setStrokeAlpha(168);//0.66透明度
        mSketchView.setSize(SketchView.DEFAULT_STROKE_SIZE, 2);
    }

    private void initData() {
        // hasInited stays false while the map loads and becomes true only after initView has run,
        // in both outcomes.
        mSketchView.hasInited = false;

        progressBar.setVisibility(View.VISIBLE);
        // The sketch is hidden and the progress bar shown until loading ends or is cancelled.
        mSketchView.setVisibility(View.INVISIBLE);

        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                if (app != null && app.getData() != null) {
                    // The map bitmap is loaded only once and cached on the shared data, so coming
                    // back to this screen reuses it.
                    if (app.getData().bitmapMap == null) {
                        app.getData().bitmapMap = SketchView.getSDCardPhoto(MapReadActivity.this, app.getData());
                    }
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (app != null && app.getData() != null && app.getData().bitmapMap != null) {
                    initView();
                    mSketchView.hasInited = true;
                } else {
                    // initView runs first in the failure branch too; the lines after it then
                    // override the forward arrow, and calling initView afterwards would replace
                    // the upload listener with the navigation one.
                    initView();
                    mSketchView.hasInited = true;

                    ll_hint.setVisibility(View.VISIBLE);
                    tv_hint.setText(MapReadActivity.this.getResources().getString(R.string.data_lost));
                    ic_arrow_back.setVisibility(View.GONE);
                    // With no map, the forward arrow turns into an upload button and sharing stays
                    // hidden.
                    ic_arrow_forward.setImageResource(R.drawable.ic_cloud_upload_black_48dp);
                    ic_arrow_forward.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QServiceCfg.upLoadRouteToUpload(MapReadActivity.this);
                        }
                    });
                    tv_share.setVisibility(View.GONE);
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
        }.execute(0);
    }

    //拆分oncraete的初始化UI部分
    private void initView() {
        // Data is handed to the view before the null check, so the view receives it even when the
        // rest is skipped.
        mSketchView.setSketchData(app);//传递参数

        if (app.getData() == null) {
            return;
        }

        mSketchView.setPhotoByPath(app.getData().bitmapMap);
        mSketchView.setEditMode(SketchView.EDIT_MAP);

        // With no control points yet, a hint replaces a point's text.
        if (app.getData().strokeRecordList.size() == 0) {
            ll_hint.setVisibility(View.VISIBLE);
            tv_hint.setText(getResources().getString(R.string.map_read_hint_3));
        }

        mSketchView.setOnClickListening(new SketchView.OnClickListening() {
            @Override
            public void onClick(float x, float y) {
                // A negative index means the tap hit no control point; the view's click index is
                // updated either way, so a tap on empty space clears the selection.
                int curClickIndex = SketchView.getClickIndex(app.getData(), x, y);
                final StrokeRecord curControlPoint = SketchView.getControlRecord(app.getData(), curClickIndex);
                mSketchView.setOnClickIndex(curClickIndex);

                if (curClickIndex >= 0) {
                    iv_edit.setVisibility(View.VISIBLE);
                    tv_hint.setText(curControlPoint.getText(getResources().getString(R.string.map_read_hint_2), MapReadActivity.this));
                } else {
                    iv_edit.setVisibility(View.GONE);
                    tv_hint.setText(getResources().getString(R.string.map_read_hint_1));
                }
            }
        });

        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing needs a selected control point; with none (-1) the button does nothing.
                final int index = mSketchView.getOnClickIndex();
                if (index < 0)
                    return;

                final StrokeRecord curControlPoint = SketchView.getControlRecord(app.getData(), index);
                SectionTimeAndTextDialog sectionDialog = new SectionTimeAndTextDialog(MapReadActivity.this, new SectionTimeAndTextDialog.DateChooseInterface() {
                    @Override
                    public void getDateTime(int min, int second, String text) {
                        curControlPoint.minute = min;
                        curControlPoint.second = second;
                        curControlPoint.text = text;
                        tv_hint.setText(curControlPoint.getText(getResources().getString(R.string.map_read_hint_2), MapReadActivity.this));

                        // save
                        if (app.getData() != null) {
                            app.getData().saveRouteData();
                        }
                    }
                }, curControlPoint.minute, curControlPoint.second, curControlPoint.text);
                // The dialog title numbers control points from 1, so index 0 shows as control 1.
                sectionDialog.setDateDialogTitle(String.format(getResources().getString(R.string.control_n), index + 1));
                sectionDialog.setCanceledOnTouchOutside(false);
                sectionDialog.showDateChooseDialog();
            }
        });

        // Share and both arrows appear only when at least one control point exists.
        if (app.getData().strokeRecordList != null && app.getData().strokeRecordList.size() > 0) {
            tv_share.setVisibility(View.VISIBLE);
            ic_arrow_back.setVisibility(View.VISIBLE);
            ic_arrow_forward.setVisibility(View.VISIBLE);
        } else {
            tv_share.setVisibility(View.GONE);
            ic_arrow_back.setVisibility(View.GONE);
            ic_arrow_forward.setVisibility(View.GONE);
        }

        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getData().strokeRecordList.size() <= 0) {
                    return;
                }

                // The current selection goes to SharePopupWindow with request code 1; the chosen
                // share type comes back as the result code in onActivityResult.
                int index = mSketchView.getOnClickIndex();
                Intent intent2 = new Intent(MapReadActivity.this, SharePopupWindow.class);
                intent2.putExtra("onClickIndex", index);
                startActivityForResult(intent2, 1);
                MapReadActivity.this.overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
            }
        });

        ic_arrow_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getData().strokeRecordList.size() <= 0) {
                    return;
                }

                // Steps back through a cycle that includes -1 for no selection: with 3 points, 0
                // goes to -1, and -1 goes to -2, which wraps to the last index 2.
                int index = mSketchView.getOnClickIndex();
                index = index - 1;
                if (index == -2) {
                    index = app.getData().getRecordListCount() - 1;
                }

                final StrokeRecord curControlPoint = SketchView.getControlRecord(app.getData(), index);
                mSketchView.setOnClickIndex(index);
                // After the index is updated the view scrolls to the item and redraws, then the
                // hint and edit button follow the same rule as a tap.
                mSketchView.moveToClickItem();
                mSketchView.invalidate();

                if (index >= 0) {
                    iv_edit.setVisibility(View.VISIBLE);
                    tv_hint.setText(curControlPoint.getText(getResources().getString(R.string.map_read_hint_2), MapReadActivity.this));
                } else {
                    iv_edit.setVisibility(View.GONE);
                    tv_hint.setText(getResources().getString(R.string.map_read_hint_1));
                }
            }
        });

        ic_arrow_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getData().strokeRecordList.size() <= 0) {
                    return;
                }

                // Steps forward through the same cycle: with 3 points, 2 becomes 3, which equals
                // the count and wraps to -1 (no selection), and -1 becomes 0.
                int index = mSketchView.getOnClickIndex();
                index = index + 1;
                if (index == app.getData().getRecordListCount()) {
                    index = -1;
                }

                final StrokeRecord curControlPoint = SketchView.getControlRecord(app.getData(), index);
                mSketchView.setOnClickIndex(index);
                mSketchView.moveToClickItem();
                mSketchView.invalidate();

                if (index >= 0) {
                    iv_edit.setVisibility(View.VISIBLE);
                    tv_hint.setText(curControlPoint.getText(getResources().getString(R.string.map_read_hint_2), MapReadActivity.this));
                } else {
                    iv_edit.setVisibility(View.GONE);
                    tv_hint.setText(getResources().getString(R.string.map_read_hint_1));
                }
            }
        });
    }

    /**
     * Builds the share image for the given result code in the background, then opens the system
     * share chooser; start and end matter only for the multi-route section share. A non-cancelable
     * progress dialog covers the screen until the task finishes or is cancelled.
     */
    private void shareRoute(int type, int start, int end) {
        final ProgressDialog progressDialog = new ProgressDialog(MapReadActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(MapReadActivity.this.getResources().getString(R.string.share_picture_generating));
        progressDialog.show();

        // Selection and share path are read on the main thread before the task starts, so the
        // one-route image uses the point selected when sharing began.
        final int curControlIndex = mSketchView.getOnClickIndex();
        final String sharePath = app.getData().getSharePath(MapReadActivity.this);

        new AsyncTask<Integer, Integer, Integer>() {
            // These task fields carry results from doInBackground to onPostExecute; title stays
            // null for an unrecognised type, and then onPostExecute only dismisses the dialog.
            Bitmap bitmap = null;
            String title = null;

            @Override
            protected Integer doInBackground(Integer... params) {
                if (app.getData() != null) {
                    // Route data is saved first so the stored data matches what is shared.
                    app.getData().saveRouteData();
                }

                if (type == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE) {
                    // Section images are always 540 pixels wide; the range is recorded only when a
                    // bitmap was built, so a rejected range leaves the last suggestion unchanged.
                    bitmap = getMultiRouteShareBitmap(app.getData(), 540, start, end);
                    if (bitmap != null) {
                        startShare = start;
                        endShare = end;
                    }

                    // Empty but non-null, so a failed multi-route build still reaches the failure
                    // toast.
                    title = "";
                } else if (type == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE) {
                    bitmap = getAllMapShareBitmap(app.getData());
                    title = app.getData().name + " \n" + app.getData().getDateString() + " \n" + app.getData().address;
                } else if (type == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE) {
                    bitmap = getOneRouteShareBitmap(app.getData(), curControlIndex);
                    title = app.getData().name + " \n" + app.getData().getDateString() + " \n" + app.getData().address;
                }

                // The file is written only when both are set; onPostExecute checks again that it
                // exists on disk.
                if (bitmap != null && title != null) {
                    saveBitmap(bitmap, sharePath);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Three outcomes: image written and found opens the share chooser; image built but
                // file missing shows a not-exist toast; bitmap null with a known type shows a
                // generation-failure toast.
                if (bitmap != null && title != null) {
                    File f = new File(sharePath);
                    if (f.exists()) {
                        shareMsg(MapReadActivity.this, MapReadActivity.this.getResources().getString(R.string.vallalio_share), app.getData().name, title, sharePath);
                    } else {
                        Toast.makeText(MapReadActivity.this, MapReadActivity.this.getResources().getString(R.string.share_picture_not_exist), Toast.LENGTH_SHORT).show();
                    }
                } else if (title != null) {
                    Toast.makeText(MapReadActivity.this, getResources().getString(R.string.share_picture_generation_failure), Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();

                super.onPostExecute(result);
            }

            @Override
            protected void onCancelled() {
                progressDialog.dismiss();
                super.onCancelled();
            }
        }.execute(0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Suggests the section range after the last shared one, keeping its length. With 6 points,
        // a last share of 0..1 opens the dialog at 2..3; after 4..5, which ends at the last point,
        // it restarts at 0..5; after 3..4 it proposes 5..6, clamped to 5..5. Without a valid
        // previous share it offers the whole list.
        if (resultCode == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE) {
            int startIndex = 0;
            int endIndex = app.getData().getRecordListCount() - 1;

            if (startShare >= 0 && startShare <= endShare && endShare <= (app.getData().getRecordListCount() - 1)) {
                if (endShare == (app.getData().getRecordListCount() - 1)) {
                    startIndex = 0;
                    endIndex = app.getData().getRecordListCount() - 1;
                } else {
                    startIndex = endShare + 1;
                    endIndex = startIndex + (endShare - startShare);

                    if (endIndex > (app.getData().getRecordListCount() - 1)) {
                        endIndex = app.getData().getRecordListCount() - 1;
                    }
                }
            }

            SectionRegionDialog dialog = new SectionRegionDialog(this, new SectionRegionDialog.DateChooseInterface() {
                @Override
                public void getDateTime(int startSection, int endSection, String regionString) {
                    // The chosen range is passed on unchanged; getMultiRouteShareBitmap returns
                    // null for an invalid range, which ends in the failure toast.
                    shareRoute(resultCode, startSection, endSection);
                }
            }, startIndex, endIndex, app.getData().getRecordListCount() - 1);
            dialog.setDateDialogTitle(getResources().getString(R.string.share_multi_route_dialog_section_region));
            dialog.showDateChooseDialog();
        } else if (resultCode == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE || resultCode == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE) {
            // shareRoute ignores start and end for these two types.
            shareRoute(resultCode, 0, 0);
        } else if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE && !NetWorkUtils.isNetworkConnected(app)) {
            app.qServiceCfg.toastShow(getResources().getString(R.string.check_network));
        } else if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE) {
            ConfirmDialog confirmDialog = new ConfirmDialog(MapReadActivity.this, new ConfirmDialog.ConfirmInterface() {
                @Override
                public void onClick(boolean isSure) {
                    QServiceCfg.upLoadRouteToUpload(MapReadActivity.this);
                }
            });
            confirmDialog.setSureButtonText(getResources().getString(R.string.share_to_cloud_ok));
            confirmDialog.setTitle(getResources().getString(R.string.share_to_cloud));
            confirmDialog.setHint(getResources().getString(R.string.share_to_cloud_hint));
            confirmDialog.showDialog();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the given path, replacing any existing file. A
     * null bitmap, or a stream that cannot be opened, returns without writing; flush and close
     * failures are only printed.
     */
    public static void saveBitmap(Bitmap bitmap, String bitName) {
        if (bitmap == null) {
            return;
        }

        File file = new File(bitName);

        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fOut == null) {
            return;
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 通过系统选择器分享本地图片或纯文本
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null or empty path sends plain text with subject and body; otherwise an image is
        // attached as a file Uri only when the path is an existing regular file, and in that
        // branch the subject and text are not added.
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, msgTitle);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msgText);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            File f = new File(imgPath);
            if (f.exists() && f.isFile()) {
                intent.setType("image/jpeg");
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }

        // The chooser, titled activityTitle, lets the user pick the target app.
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * Stacks parts vertically into one image of the given width. A header (title, full map with
     * all routes, date, address) is added only when the range starts at 0, then each section i
     * adds its map crop and its text, and a footer is added only when the range ends at the last
     * section. Returns null for an invalid range or a missing map.
     */
    public Bitmap getMultiRouteShareBitmap(SketchData data, int width, int startIndex, int endIndex) {
        int recordSize = data.getRecordListCount();
        // The range is inclusive and must lie within 0..recordSize-1: with 4 sections, 1..3
        // passes, but 2..4 or 3..2 return null.
        if (startIndex < 0 || startIndex > endIndex || endIndex >= recordSize) {
            return null;
        }

        Paint keyPaint = new Paint();
        keyPaint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(keyPaint);
        // Text sizes scale with width using integer division: at 540 wide the body is 23, the
        // title 27 and the hint 19 pixels.
        textPaint.setTextSize(width / 23);
        textPaint.setAntiAlias(true);

        TextPaint titleTextPaint = new TextPaint(textPaint);
        titleTextPaint.setTextSize(width / 20);
        TextPaint hintTextPaint = new TextPaint(textPaint);
        hintTextPaint.setTextSize(width / 28);

        Bitmap mapbitmap = data.bitmapMap;
        // Without a map there is nothing to draw the sections on.
        if (mapbitmap == null) {
            return null;
        }

        List<shareMapOrTextPart> shareList = new ArrayList<shareMapOrTextPart>();

        // 如果是第一段分享
        if (startIndex == 0) {
            String title;
            // An empty route name falls back to the app name.
            if (data.name.length() > 0) {
                title = data.name;
            } else {
                title = getResources().getString(R.string.app_name);
            }
            shareList.add(new shareMapOrTextPart(title, titleTextPaint, Layout.Alignment.ALIGN_CENTER, width));
            // The true flag marks this map part as the overview with the full stroke list; section
            // parts below pass false.
            shareList.add(new shareMapOrTextPart(mapbitmap, data, data.strokeRecordList, width, keyPaint, true));

            shareList.add(new shareMapOrTextPart(getResources().getString(R.string.et_date) + data.getDateString(), textPaint, Layout.Alignment.ALIGN_NORMAL, width));

            if (data.address.length() > 0) {
                shareList.add(new shareMapOrTextPart(getResources().getString(R.string.et_addr) + data.address, textPaint, Layout.Alignment.ALIGN_NORMAL, width));
            }
        }

        for (int i = startIndex; i <= endIndex; i++) {
            List<StrokeRecord> strokeRecords = data.getRecordListIndex(i);
            shareList.add(new shareMapOrTextPart(mapbitmap, data, strokeRecords, width, keyPaint, false));

            // Section text comes from the section's first record; a null or empty text still adds
            // a single-space line so every section keeps a text row.
            String textString = strokeRecords.get(0).getTextShare(MapReadActivity.this);
            if (textString != null && textString.length() > 0) {
                shareList.add(new shareMapOrTextPart(textString, textPaint, Layout.Alignment.ALIGN_NORMAL, width));
            } else {
                shareList.add(new shareMapOrTextPart(" ", textPaint, Layout.Alignment.ALIGN_NORMAL, width));
            }
        }

        // 如果是最后一段分享
        if (endIndex == recordSize - 1) {
            // A blank line separates the last section from the totals, the summary and the closing
            // credit line.
            shareList.add(new shareMapOrTextPart(" ", textPaint, Layout.Alignment.ALIGN_NORMAL, width));

            String times = data.getTimeString();
            if (times.length() > 0) {
                shareList.add(new shareMapOrTextPart(getResources().getString(R.string.et_total_time) + data.getTimeString(), textPaint, Layout.Alignment.ALIGN_NORMAL, width));
            }

            if (data.summary.length() > 0) {
                shareList.add(new shareMapOrTextPart(getResources().getString(R.string.et_summary) + data.summary, textPaint, Layout.Alignment.ALIGN_NORMAL, width));
            }

            shareList.add(new shareMapOrTextPart(getResources().getString(R.string.share_multi_route_from_vallalio), hintTextPaint, Layout.Alignment.ALIGN_CENTER, width));
        }

        // The output height is the sum of the parts' heights, so each part must know its height
        // before anything is drawn.
        int height = 0;
        for (shareMapOrTextPart shareMapOrTextPart : shareList) {
            height += shareMapOrTextPart.height;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, mapbitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int offset = 0;
        for (shareMapOrTextPart shareMapOrTextPart : shareList) {
            // translate is cumulative, so each step moves by the previous part's height only:
            // offset is 0 for the first part and after that the height of the part just drawn.
            canvas.translate(0, offset);

            if (shareMapOrTextPart.staticLayout != null) {
                shareMapOrTextPart.staticLayout.draw(canvas);
            } else {
                // Map parts draw their crop of the map from srcRect into dstRect, then overlay the
                // route records.
                canvas.drawBitmap(mapbitmap, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, keyPaint);

                if (shareMapOrTextPart.recordList != null) {
                    PointF lastPoint = null;
                    for (StrokeRecord record : shareMapOrTextPart.recordList) {
                        // Only records of type 2 are drawn as routes, using a copy of the record's
                        // paint with a fixed 6-pixel stroke so the stored paint is not changed;
                        // each route's end point is passed to the next getSharePath call.
                        if (record.type == 2) {
                            Paint p = new Paint(record.paint);
                            p.setStrokeWidth(6.0F);
                            canvas.drawPath(record.routePath.getSharePath(data, mapbitmap, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, lastPoint), p);
                            lastPoint = record.routePath.getEndPoint();
                        }
                    }
                }
            }

            offset = shareMapOrTextPart.height;
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;
    }

    /**
     * Builds an image of the whole map with every type 2 route drawn on it, plus the summary text
     * below when there is one. Returns null when no map is loaded.
     */
    public Bitmap getAllMapShareBitmap(SketchData data) {
        Bitmap mapbitmap = data.bitmapMap;
        if (mapbitmap == null) {
            return null;
        }
        int mapWidth = mapbitmap.getWidth();
        int mapHeight = mapbitmap.getHeight();

        Rect src = new Rect(0, 0, mapWidth, mapHeight);
        // Width is capped at 3000 pixels and height keeps the aspect ratio: a 4000x2000 map
        // becomes 3000x1500, while a 1200x800 map stays 1200x800.
        int w = Math.min(mapWidth, 3000);
        int h = w * mapHeight / mapWidth;
        Rect dst = new Rect(0, 0, w, h); //原始合适大小

        Paint keyPaint = new Paint();
        keyPaint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(keyPaint);
        // At 3000 wide the summary text is 107 pixels (3000/28 with integer division).
        textPaint.setTextSize(w / 28);
        textPaint.setAntiAlias(true);

        StaticLayout layout = null;
        if (data.summary.length() > 0) {
            layout = new StaticLayout(data.summary, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
        }

        int height = h;
        if (layout != null) {
            height += layout.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(w, height, mapbitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(mapbitmap, src, dst, keyPaint);

        PointF lastPoint = null;
        for (StrokeRecord record : data.strokeRecordList) {
            if (record.type == 2) {
                Paint p = new Paint(record.paint);
                // Routes get a 12-pixel stroke here, twice that of the section images, on a copy
                // of each record's paint.
                p.setStrokeWidth(12.0F);
                canvas.drawPath(record.routePath.getSharePath(data, mapbitmap, src, dst, lastPoint), p);
                lastPoint = record.routePath.getEndPoint();
            }
        }

        // Moves the origin below the map so the summary layout is drawn under it.
        canvas.translate(0, h);

        if (layout != null) {
            layout.draw(canvas);
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;
    }

    /**
     * Builds an image of one section: the map crop around its records, scaled, with its routes and
     * its text below. Returns null when SketchData.getOneShareRect yields no rectangle.
     */
    public Bitmap getOneRouteShareBitmap(SketchData data, int index) {
        Bitmap mapbitmap = data.bitmapMap;
        List<StrokeRecord> strokeRecords = data.getRecordListIndex(index);
        Rect src = SketchData.getOneShareRect(mapbitmap, data, strokeRecords);
        if (src == null) {
            return null;
        }

        int mapWidth = src.width();
        int mapHeight = src.height();

        // Width is raised to at least 540 pixels and never reduced, and height follows the crop's
        // ratio: a 300x200 crop becomes 540x360, while an 800x400 crop stays 800x400.
        int w = Math.max(mapWidth, 540);
        int h = w * mapHeight / mapWidth;
        Rect dst = new Rect(0, 0, w, h); //原始合适大小

        Paint keyPaint = new Paint();
        keyPaint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(keyPaint);
        textPaint.setTextSize(w / 23);
        textPaint.setAntiAlias(true);

        StaticLayout layout = null;
        String textString = strokeRecords.get(0).getTextShare(MapReadActivity.this);
        if (textString != null && textString.length() > 0) {
            layout = new StaticLayout(textString, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);
        }

        int height = h;
        if (layout != null) {
            height += layout.getHeight();
        }
        Bitmap bitmap = Bitmap.createBitmap(w, height, mapbitmap.getConfig());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        canvas.drawBitmap(mapbitmap, src, dst, keyPaint);

        PointF lastPoint = null;
        for (StrokeRecord record : strokeRecords) {
            if (record.type == 2) {
                // Unlike the other builders, routes here are drawn with the record's own paint at
                // its stored width.
                canvas.drawPath(record.routePath.getSharePath(data, mapbitmap, src, dst, lastPoint), record.paint);
                lastPoint = record.routePath.getEndPoint();
            }
        }

        canvas.translate(0, h);

        if (layout != null) {
            layout.draw(canvas);
        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        return bitmap;
    }

    @Override
    protected void onStop() {
        // Saves route data each time the activity stops, which includes leaving through the check
        // button.
        if (app.getData() != null) {
            app.getData().saveRouteData();
        }

        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
