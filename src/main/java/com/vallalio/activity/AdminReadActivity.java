/*
 * Shows a stored route map for editing and sharing, built on a SketchView whose data lives in the
 * shared VallaLioApplication. onCreate wires the views, then initData loads the sketch data and
 * map bitmap in the background, and only then does initView install the tap, arrow and add-point
 * handlers. Those handlers share a selected control index kept by the SketchView, plus an
 * add-point mode flag and a RouteAddPoint cursor in this activity. Share choices come back through
 * onActivityResult and go to shareRoute, which renders one of three share bitmaps off the main
 * thread, writes it as JPEG and hands it to a chooser.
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
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import com.vallalio.bean.RouteAddPoint;
import com.vallalio.bean.RoutePath;
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.bean.shareMapOrTextPart;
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

/**
 * Every handler reads and changes the same SketchData from app.getData(), so edits made here are
 * what saveRouteData later writes and what the share bitmaps draw.
 */
public class AdminReadActivity extends BaseActivity {
    /**
     * Route stroke colour handed to the SketchView in initDrawParams.
     */
    private static final int COLOR_BLUE = Color.parseColor("#ff33b5e5");
    private SketchView mSketchView;
    private TextView tv_back;
    private LinearLayout ll_hint;
    private TextView tv_hint;
    private ProgressBar progressBar;
    private EditText strokeET;
    /**
     * Intrinsic width of the circle drawable, set in initDrawParams.
     */
    private int size;
    private View popupTextLayout;
    private PopupWindow textPopupWindow;
    private ImageView ic_arrow_back;
    private ImageView ic_arrow_forward;
    private ImageView iv_edit;
    private ImageView iv_add_circle;

    /**
     * Holds cloudItem and the loaded SketchData; onCreate finishes the activity when either the
     * application or cloudItem is null.
     */
    public VallaLioApplication app;

    int textOffX, textOffY;
    String imagePath;
    /**
     * When true, map taps and the arrow buttons move a point cursor along the route instead of
     * changing the selected section.
     */
    private boolean isAddPointMode = false;
    /**
     * Cursor used in add-point mode: strokeRecordIndex is a position in strokeRecordList,
     * routePathIndex a position in that record's point list, and point the point shown as
     * pointBlack.
     */
    RouteAddPoint routeAddPoint;
    /**
     * Last range shared through the all-route option, stored only when that bitmap was built; both
     * stay -1 until then, and onActivityResult uses them to suggest the next range.
     */
    private int startShare = -1;
    private int endShare = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_read);

        app = (VallaLioApplication) getApplication();
        // Finishing before any view lookup keeps the later code from reading a null cloudItem;
        // return stops the rest of onCreate.
        if (app == null || app.cloudItem == null) {
            finish();
            return;
        }

        mSketchView = findViewById(R.id.sketch_view);
        ll_hint = findViewById(R.id.ll_hint);
        tv_hint = findViewById(R.id.tv_hint);
        ic_arrow_back = findViewById(R.id.ic_arrow_back);
        // The arrows and add button stay hidden until initView knows whether the route has any
        // records.
        ic_arrow_back.setVisibility(View.GONE);
        ic_arrow_forward = findViewById(R.id.ic_arrow_forward);
        ic_arrow_forward.setVisibility(View.GONE);
        iv_add_circle = findViewById(R.id.iv_add_circle);
        iv_add_circle.setVisibility(View.GONE);
        iv_edit = findViewById(R.id.iv_edit);
        progressBar = findViewById(R.id.progressBar);
        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the share menu with the current selection; its result code is handled in
                // onActivityResult, where it picks the share type.
                Intent intent = new Intent(AdminReadActivity.this, SharePopupWindow.class);
                intent.putExtra("onClickIndex", mSketchView.getOnClickIndex());
                AdminReadActivity.this.startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.alpha_show_anim, R.anim.alpha_hide_anim);
            }
        });

        // The text popup layout is inflated here, and only its EditText is looked up.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupTextLayout = layoutInflater.inflate(R.layout.popup_sketch_text, null);
        strokeET = popupTextLayout.findViewById(R.id.text_pupwindow_et);

        // Map path taken from the cloud item, resolved against the application.
        imagePath = app.cloudItem.getMapPath(app);

        // Drawing parameters are set before the data load starts, so the view is ready when
        // initView runs.
        initDrawParams();
        initData();
    }

    private void initDrawParams() {
        Drawable pointBrush = getResources().getDrawable(R.drawable.circle);
        // Reads the drawable only to get its intrinsic width.
        size = pointBrush.getIntrinsicWidth();

        mSketchView.setStrokeColor(COLOR_BLUE);
        // 255 * 0.66 = 168.3, rounded to 168, so strokes draw at about two-thirds opacity.
        mSketchView.setStrokeAlpha(Math.round(255 * 0.66f));
        mSketchView.setSize(SketchView.DEFAULT_STROKE_SIZE, 2);
    }

    /**
     * Loads the sketch data off the main thread while the progress bar shows and the sketch view
     * is hidden; hasInited stays false until initView has run.
     */
    private void initData() {
        mSketchView.hasInited = false;
        progressBar.setVisibility(View.VISIBLE);
        mSketchView.setVisibility(View.INVISIBLE);
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                // Reads the sketch data from the cloud item's save path, stores it in the
                // application and links it to the view, all in the background thread.
                app.setSketchData(SketchData.getSketchDataByPath(AdminReadActivity.this, app.cloudItem.getSavePath(app), true));
                app.getData().setSketchView(mSketchView);
                // The map bitmap is read from storage only when the data does not already hold
                // one.
                if (app.getData().bitmapMap == null) {
                    app.getData().bitmapMap = SketchView.getSDCardPhoto(AdminReadActivity.this, app.getData());
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // initView runs only when data was loaded; either way the spinner is hidden and
                // the view made visible again.
                if (app != null && app.getData() != null) {
                    initView();
                    mSketchView.hasInited = true;
                }
                progressBar.setVisibility(View.GONE);
                mSketchView.setVisibility(View.VISIBLE);
                super.onPostExecute(result);
            }

            // On cancel the same visibility is restored, but initView is not run.
            @Override
            protected void onCancelled() {
                progressBar.setVisibility(View.GONE);
                mSketchView.setVisibility(View.VISIBLE);
                super.onCancelled();
            }
        }.execute(0);
    }

    /**
     * Binds the loaded data to the view and installs every interactive handler; the handlers
     * depend on app.getData() having been set by initData.
     */
    private void initView() {
        mSketchView.setSketchData(app);
        mSketchView.setPhotoByPath(app.getData().bitmapMap);
        // With no map bitmap the cloud item's files are deleted through deleteFiles(app, true).
        if (app.getData().bitmapMap == null)
            app.cloudItem.deleteFiles(app, true);
        mSketchView.setEditMode(SketchView.EDIT_MAP);

        // The hint bar starts with the route summary, since nothing is selected yet.
        ll_hint.setVisibility(View.VISIBLE);
        setSummaryHint();

        mSketchView.setOnClickListening(new SketchView.OnClickListening() {
            @Override
            public void onClick(float x, float y) {
                // In add-point mode a tap moves the cursor to the route point that
                // getRouteAddPoint picks for the selected section and the tap position.
                if (isAddPointMode) {
                    int onClickIndex = mSketchView.getOnClickIndex();
                    routeAddPoint = mSketchView.getRouteAddPoint(onClickIndex, x, y);
                    mSketchView.pointBlack = routeAddPoint.point;
                } else {
                    // Otherwise the tap picks a control index; a negative index means no section,
                    // and the hint falls back to the summary.
                    int clickIndex = SketchView.getClickIndex(app.getData(), x, y);
                    StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), clickIndex);
                    mSketchView.setOnClickIndex(clickIndex);
                    if (clickIndex >= 0) {
                        ll_hint.setVisibility(View.VISIBLE);
                        tv_hint.setText(controlRecord.getText("", AdminReadActivity.this));
                    } else {
                        setSummaryHint();
                    }
                }
            }
        });
        // Tapping the hint edits the selected section's time and text, or opens
        // AdminUploadActivity when nothing is selected.
        ll_hint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int onClickIndex = mSketchView.getOnClickIndex();
                if (onClickIndex >= 0) {
                    final StrokeRecord curControlPoint = SketchView.getControlRecord(app.getData(), onClickIndex);
                    SectionTimeAndTextDialog sectionTimeAndTextDialog =
                            new SectionTimeAndTextDialog(
                                    AdminReadActivity.this,
                                    new SectionTimeAndTextDialog.DateChooseInterface() {
                                        @Override
                                        public void getDateTime(int minute, int second, String text) {
                                            // The dialog result is written straight into the
                                            // record and saved at once with saveRouteData.
                                            curControlPoint.minute = minute;
                                            curControlPoint.second = second;
                                            curControlPoint.text = text;
                                            tv_hint.setText(curControlPoint.getText("", AdminReadActivity.this));
                                            if (app.getData() != null) {
                                                app.getData().saveRouteData();
                                            }
                                        }
                                    },
                                    curControlPoint.minute,
                                    curControlPoint.second,
                                    curControlPoint.text);
                    // Title reads "point No. n", numbered from 1, so control index 0 shows as
                    // point 1.
                    sectionTimeAndTextDialog.setDateDialogTitle((onClickIndex + 1) + "号点");
                    sectionTimeAndTextDialog.showDateChooseDialog();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AdminReadActivity.this, AdminUploadActivity.class);
                    startActivityForResult(intent, 1);
                }
            }
        });
        // Navigation and add buttons appear only when the stroke list is non-null and non-empty.
        if (app.getData().strokeRecordList != null && app.getData().strokeRecordList.size() > 0) {
            ic_arrow_back.setVisibility(View.VISIBLE);
            ic_arrow_forward.setVisibility(View.VISIBLE);
            iv_add_circle.setVisibility(View.VISIBLE);
        } else {
            ic_arrow_back.setVisibility(View.GONE);
            ic_arrow_forward.setVisibility(View.GONE);
            iv_add_circle.setVisibility(View.GONE);
        }
        // The add button toggles add-point mode: the first press enters it at the selected
        // section's control point, and the second press inserts a new control record at the cursor
        // and leaves the mode.
        iv_add_circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int onClickIndex = mSketchView.getOnClickIndex();
                if (isAddPointMode) {
                    if (routeAddPoint != null && routeAddPoint.point != null) {
                        // The selected control record gives its text and time to the new record;
                        // the time moves, being zeroed on the old record, while the text is copied
                        // and kept on both.
                        StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), onClickIndex);

                        // The new record is created with type 7 and takes the cursor's coordinates
                        // as its control point; the cursor point is copied, not shared.
                        StrokeRecord newRecord = new StrokeRecord(7);
                        RoutePath newRoutePath = new RoutePath(mSketchView);
                        PointF point = new PointF(routeAddPoint.point.x, routeAddPoint.point.y);
                        newRoutePath.controlPoint = point;
                        newRecord.routePath = newRoutePath;
                        newRecord.text = controlRecord.text;
                        newRecord.minute = controlRecord.minute;
                        controlRecord.minute = 0;
                        newRecord.second = controlRecord.second;
                        controlRecord.second = 0;

                        SketchData sketchData = mSketchView.app.getData();

                        // Where the record goes depends on the cursor position: at index 0 it goes
                        // before the stroke, at the last point it goes after it, and in the middle
                        // the stroke is split.
                        if (routeAddPoint.strokeRecordIndex < sketchData.strokeRecordList.size()) {
                            StrokeRecord strokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex);
                            if (routeAddPoint.routePathIndex == 0) {
                                sketchData.strokeRecordList.add(routeAddPoint.strokeRecordIndex, newRecord);
                            } else if (routeAddPoint.routePathIndex == strokeRecord.routePath.pointFList.size() - 1) {
                                sketchData.strokeRecordList.add(routeAddPoint.strokeRecordIndex + 1, newRecord);
                            } else {
                                // For a split the points after the cursor move to a new type 2
                                // record. Example: 5 points, cursor at 2, loop i = 4, 3 with
                                // add(0, ...) keeps their order, so the old stroke keeps p0..p2
                                // and the new one gets p3, p4.
                                StrokeRecord newRecord2 = new StrokeRecord(2);
                                RoutePath newRoutePath2 = new RoutePath(mSketchView);
                                for (int i = strokeRecord.routePath.pointFList.size() - 1; i > routeAddPoint.routePathIndex; i--) {
                                    newRoutePath2.pointFList.add(0, strokeRecord.routePath.pointFList.get(i));
                                    strokeRecord.routePath.pointFList.remove(i);
                                }
                                newRecord2.routePath = newRoutePath2;
                                // Order after a split is original stroke, new control record, then
                                // the tail stroke.
                                sketchData.strokeRecordList.add(routeAddPoint.strokeRecordIndex + 1, newRecord);
                                sketchData.strokeRecordList.add(routeAddPoint.strokeRecordIndex + 2, newRecord2);
                            }
                        }
                    }
                    // Leaving the mode always resets the icon, hint bar, marker and cursor,
                    // whether or not a point was inserted.
                    isAddPointMode = false;
                    iv_add_circle.setImageResource(R.drawable.ic_add_circle_outline_black_48dp);
                    ll_hint.setVisibility(View.VISIBLE);
                    mSketchView.pointBlack = null;
                    routeAddPoint = null;

                    // Selection then moves one control index forward.
                    StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), onClickIndex + 1);
                    mSketchView.setOnClickIndex(onClickIndex + 1);
                    mSketchView.moveToClickItem();
                    mSketchView.invalidate();
                    if (onClickIndex >= 0) {
                        tv_hint.setText(controlRecord.getText("", AdminReadActivity.this));
                    } else {
                        setSummaryHint();
                    }
                } else {
                    // Add-point mode can be entered only with a section selected; the cursor
                    // starts at the section's control point, and the hint bar hides while the mode
                    // is active.
                    if (onClickIndex >= 0) {
                        isAddPointMode = true;
                        iv_add_circle.setImageResource(R.drawable.ic_check_black_48dp);
                        ll_hint.setVisibility(View.GONE);
                        StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), onClickIndex);
                        PointF center = controlRecord.routePath.getControlPoint();
                        routeAddPoint = mSketchView.getRouteAddPoint(onClickIndex, center.x, center.y);
                        mSketchView.pointBlack = routeAddPoint.point;
                    }
                }
            }
        });
        // A long press on the back arrow deletes the cursor point in add-point mode, and otherwise
        // merges the selected section into the one before it; both ask for confirmation first.
        ic_arrow_back.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (isAddPointMode) {
                    if (routeAddPoint != null && routeAddPoint.point != null) {
                        ConfirmDialog pointDeleteDialog =
                                new ConfirmDialog(AdminReadActivity.this, new ConfirmDialog.ConfirmInterface() {
                                    @Override
                                    public void onClick(boolean sure) {
                                        SketchData sketchData = mSketchView.app.getData();
                                        if (routeAddPoint.strokeRecordIndex < sketchData.strokeRecordList.size()) {
                                            StrokeRecord strokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex);
                                            // Only type 2 records with a valid cursor index are
                                            // changed: the point is removed, or the whole record
                                            // if it was its only point, and then add-point mode is
                                            // left.
                                            if (strokeRecord.type == 2 && routeAddPoint.routePathIndex < strokeRecord.routePath.pointFList.size()) {
                                                if (strokeRecord.routePath.pointFList.size() > 1) {
                                                    strokeRecord.routePath.pointFList.remove(routeAddPoint.routePathIndex);
                                                } else {
                                                    sketchData.strokeRecordList.remove(routeAddPoint.strokeRecordIndex);
                                                }
                                                isAddPointMode = false;
                                                iv_add_circle.setImageResource(R.drawable.ic_add_circle_outline_black_48dp);
                                                ll_hint.setVisibility(View.VISIBLE);
                                                mSketchView.pointBlack = null;
                                                routeAddPoint = null;
                                                mSketchView.invalidate();
                                            }
                                        }
                                    }
                                });
                        pointDeleteDialog.setSureButtonText("确认");
                        pointDeleteDialog.setTitle("删除点");
                        pointDeleteDialog.setHint("确认删除此点吗？");
                        pointDeleteDialog.showDialog();
                    }
                } else {
                    // Merge needs index > 0, since section 0 has no section before it.
                    final int index = mSketchView.getOnClickIndex();
                    if (index > 0) {
                        ConfirmDialog sectionMergeDialog =
                                new ConfirmDialog(AdminReadActivity.this, new ConfirmDialog.ConfirmInterface() {
                                    @Override
                                    public void onClick(boolean sure) {
                                        final StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), index);
                                        StrokeRecord beforeControlRecord = SketchView.getControlRecord(app.getData(), index - 1);
                                        // Text is joined with a space when both sections have
                                        // text, and otherwise the later section's text is used; an
                                        // empty later text leaves the earlier one as it is.
                                        if (controlRecord.text != null && controlRecord.text.length() > 0) {
                                            if (beforeControlRecord.text != null && beforeControlRecord.text.length() > 0) {
                                                beforeControlRecord.text = beforeControlRecord.text + " " + controlRecord.text;
                                            } else {
                                                beforeControlRecord.text = controlRecord.text;
                                            }
                                        }
                                        // Time fields are copied only when positive, so a zero in
                                        // the removed section keeps the earlier values. Example:
                                        // minute 0, second 30 over 5:10 gives 5:30.
                                        if (controlRecord.minute > 0) {
                                            beforeControlRecord.minute = controlRecord.minute;
                                        }
                                        if (controlRecord.second > 0) {
                                            beforeControlRecord.second = controlRecord.second;
                                        }
                                        // The control record is removed by identity, and the
                                        // selection moves back to the merged section.
                                        app.getData().strokeRecordList.remove(controlRecord);
                                        mSketchView.setOnClickIndex(index - 1);
                                        mSketchView.moveToClickItem();
                                        mSketchView.invalidate();
                                        tv_hint.setText(beforeControlRecord.getText("", AdminReadActivity.this));
                                    }
                                });
                        sectionMergeDialog.setSureButtonText("确认");
                        sectionMergeDialog.setTitle("合并前段");
                        sectionMergeDialog.setHint("确认跟前一段合并吗？");
                        sectionMergeDialog.showDialog();
                    }
                }
                // Returning true consumes the long press, so the back arrow's click handler does
                // not also fire.
                return true;
            }
        });
        // Back arrow: in add-point mode it steps the cursor one point back along the route, and
        // otherwise it selects the previous section.
        ic_arrow_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddPointMode) {
                    if (routeAddPoint != null) {
                        SketchData sketchData = mSketchView.app.getData();
                        if (routeAddPoint.strokeRecordIndex < sketchData.strokeRecordList.size()) {
                            StrokeRecord strokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex);
                            // Within a stroke the cursor moves to the prior point; at index 0 it
                            // jumps to the last point of the previous record, but only when that
                            // record is type 2.
                            if (routeAddPoint.routePathIndex > 0) {
                                routeAddPoint.point = strokeRecord.routePath.pointFList.get(routeAddPoint.routePathIndex - 1);
                                mSketchView.pointBlack = new PointF(routeAddPoint.point.x, routeAddPoint.point.y);
                                routeAddPoint.routePathIndex--;
                            } else if (routeAddPoint.strokeRecordIndex > 0) {
                                StrokeRecord beforeStrokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex - 1);
                                if (beforeStrokeRecord.type == 2) {
                                    routeAddPoint.point = beforeStrokeRecord.routePath.pointFList.get(beforeStrokeRecord.routePath.pointFList.size() - 1);
                                    mSketchView.pointBlack = new PointF(routeAddPoint.point.x, routeAddPoint.point.y);
                                    routeAddPoint.strokeRecordIndex--;
                                    routeAddPoint.routePathIndex = beforeStrokeRecord.routePath.pointFList.size() - 1;
                                }
                            }
                        }
                        mSketchView.invalidate();
                    }
                } else {
                    // Selection cycles through -1, 0, …, count-1, where -1 shows the summary.
                    // Going back from -1 gives -2, which wraps to count-1; with 3 sections that is
                    // 2.
                    if (app.getData().strokeRecordList != null && app.getData().strokeRecordList.size() > 0) {
                        int clickIndex = mSketchView.getOnClickIndex();
                        clickIndex = clickIndex - 1;
                        if (clickIndex == -2)
                            clickIndex = app.getData().getRecordListCount() - 1;
                        StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), clickIndex);
                        mSketchView.setOnClickIndex(clickIndex);
                        mSketchView.moveToClickItem();
                        mSketchView.invalidate();
                        if (clickIndex >= 0) {
                            tv_hint.setText(controlRecord.getText("", AdminReadActivity.this));
                        } else {
                            setSummaryHint();
                        }
                    }
                }
            }
        });
        // Forward arrow mirrors the back arrow, stepping the cursor or the selection forward.
        ic_arrow_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAddPointMode) {
                    if (routeAddPoint != null) {
                        SketchData sketchData = mSketchView.app.getData();
                        if (routeAddPoint.strokeRecordIndex < sketchData.strokeRecordList.size()) {
                            StrokeRecord strokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex);
                            // The cursor advances within a stroke and, past its last point, moves
                            // to the first point of the next record when that record is type 2.
                            if (routeAddPoint.routePathIndex < strokeRecord.routePath.pointFList.size() - 1) {
                                routeAddPoint.point = strokeRecord.routePath.pointFList.get(routeAddPoint.routePathIndex + 1);
                                mSketchView.pointBlack = new PointF(routeAddPoint.point.x, routeAddPoint.point.y);
                                routeAddPoint.routePathIndex++;
                            } else if (routeAddPoint.strokeRecordIndex < sketchData.strokeRecordList.size() - 1) {
                                StrokeRecord afterStrokeRecord = sketchData.strokeRecordList.get(routeAddPoint.strokeRecordIndex + 1);
                                if (afterStrokeRecord.type == 2) {
                                    routeAddPoint.point = afterStrokeRecord.routePath.pointFList.get(0);
                                    mSketchView.pointBlack = new PointF(routeAddPoint.point.x, routeAddPoint.point.y);
                                    routeAddPoint.strokeRecordIndex++;
                                    routeAddPoint.routePathIndex = 0;
                                }
                            }
                        }
                        mSketchView.invalidate();
                    }
                } else {
                    if (app.getData().strokeRecordList.size() > 0) {
                        int clickIndex = mSketchView.getOnClickIndex();
                        // Going past the last section returns to -1 (the summary). Example: count
                        // 3, index 2 gives 3, which becomes -1.
                        clickIndex = clickIndex + 1;
                        if (clickIndex == app.getData().getRecordListCount())
                            clickIndex = -1;
                        StrokeRecord controlRecord = SketchView.getControlRecord(app.getData(), clickIndex);
                        mSketchView.setOnClickIndex(clickIndex);
                        mSketchView.moveToClickItem();
                        mSketchView.invalidate();
                        if (clickIndex >= 0) {
                            tv_hint.setText(controlRecord.getText("", AdminReadActivity.this));
                        } else {
                            setSummaryHint();
                        }
                    }
                }
            }
        });
    }

    /**
     * Fills the hint with total time and summary. With time string T and summary S it shows
     * "(总用时：T) S" ("total time"), and with neither it shows "无信息" ("no information").
     */
    private void setSummaryHint() {
        ll_hint.setVisibility(View.VISIBLE);
        if ((app.getData().summary != null && app.getData().summary.length() > 0) || app.getData().getTimeString().length() > 0) {
            String time = "";
            if (app.getData().getTimeString().length() > 0) {
                time = "(总用时：" + app.getData().getTimeString() + ") ";
            }
            if (app.getData().summary != null && app.getData().summary.length() > 0) {
                time = time + app.getData().summary;
            }
            tv_hint.setText(time);
        } else {
            tv_hint.setText("无信息");
        }
        // The edit icon is hidden whenever the summary is shown.
        iv_edit.setVisibility(View.GONE);
    }

    /**
     * Builds the chosen share image in the background and then starts the share chooser. start and
     * end matter only for the all-route option; the other options receive 0, 0.
     */
    private void shareRoute(final int resultCode, final int start, final int end) {
        final ProgressDialog progressDialog = new ProgressDialog(AdminReadActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("分享图片生成中");
        progressDialog.show();
        // Selection and share path are captured on the main thread before the task starts.
        final int onClickIndex = mSketchView.getOnClickIndex();
        final String sharePath = app.getData().getSharePath(AdminReadActivity.this);
        new AsyncTask<Integer, Integer, Integer>() {
            Bitmap shareBitmap = null;
            String msgText = null;

            @Override
            protected Integer doInBackground(Integer... params) {
                if (app.getData() != null) {
                    // Data is saved before rendering, so edits made in this session are on disk.
                    app.getData().saveRouteData();
                }
                // Chooses the bitmap by result code; an unknown code leaves msgText null, so
                // onPostExecute neither shares nor warns.
                if (resultCode == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE) {
                    shareBitmap = getMultiRouteShareBitmap(app.getData(), 540, start, end);
                    if (shareBitmap != null) {
                        // The range is remembered only for a bitmap that was built, for the next
                        // range suggestion.
                        startShare = start;
                        endShare = end;
                    }
                    // All-route shares carry an empty message, unlike the other two, which send
                    // name, date and address.
                    msgText = "";
                } else if (resultCode == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE) {
                    shareBitmap = getAllMapShareBitmap(app.getData());
                    msgText = app.getData().name + " \n" + app.getData().getDateString() + " \n" + app.getData().address;
                } else if (resultCode == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE) {
                    shareBitmap = getOneRouteShareBitmap(app.getData(), onClickIndex);
                    msgText = app.getData().name + " \n" + app.getData().getDateString() + " \n" + app.getData().address;
                }

                // The bitmap is written only when both the bitmap and the message exist.
                if (shareBitmap != null && msgText != null) {
                    saveBitmap(shareBitmap, sharePath);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The chooser opens only if the file was really written; a null bitmap with a set
                // message shows "share image generation failed", and a missing file shows "share
                // image does not exist".
                if (shareBitmap != null && msgText != null) {
                    File file = new File(sharePath);
                    if (file.exists()) {
                        shareMsg(AdminReadActivity.this, "定向笔记分享", app.getData().name, msgText, sharePath);
                    } else {
                        Toast.makeText(AdminReadActivity.this, "分享图片不存在", Toast.LENGTH_SHORT).show();
                    }
                } else if (msgText != null) {
                    Toast.makeText(AdminReadActivity.this, "分享图片生成失败", Toast.LENGTH_SHORT).show();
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
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (resultCode == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE) {
            int start = 0;
            int end = app.getData().getRecordListCount() - 1;

            // Suggests the range after the last one shared, with the same length. Example: 10
            // sections, last 0..3 gives 4..7; last 4..7 gives 8..11, clamped to 9; last 6..9 ended
            // at the end, so it restarts at 0..9.
            if (startShare >= 0 && startShare <= endShare && endShare <= app.getData().getRecordListCount() - 1) {
                if (endShare == app.getData().getRecordListCount() - 1) {
                    start = 0;
                    end = app.getData().getRecordListCount() - 1;
                } else {
                    start = endShare + 1;
                    end = endShare - startShare + start;
                    if (end > app.getData().getRecordListCount() - 1)
                        end = app.getData().getRecordListCount() - 1;
                }
            }

            // The dialog's chosen start and end go to shareRoute; the last argument is the highest
            // selectable index.
            SectionRegionDialog sectionRegionDialog =
                    new SectionRegionDialog(
                            this,
                            new SectionRegionDialog.DateChooseInterface() {
                                @Override
                                public void getDateTime(int start, int end, String info) {
                                    shareRoute(resultCode, start, end);
                                }
                            },
                            start,
                            end,
                            app.getData().getRecordListCount() - 1);
            sectionRegionDialog.setDateDialogTitle("设定分享范围");
            sectionRegionDialog.showDateChooseDialog();
        } else if (resultCode == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE || resultCode == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE) {
            // Whole-map and single-section shares need no range, so 0, 0 are passed.
            shareRoute(resultCode, 0, 0);
        } else if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE && !NetWorkUtils.isNetworkConnected(app)) {
            // Cloud share without a network only shows a toast asking the user to check the
            // network.
            app.qServiceCfg.toastShow("请检查网络状态");
        } else if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE) {
            Intent intent = new Intent();
            intent.setClass(AdminReadActivity.this, AdminUploadActivity.class);
            startActivityForResult(intent, 1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the bitmap as JPEG at quality 100, deleting any existing file first; if the file
     * cannot be opened it prints the error and returns without writing.
     */
    public static void saveBitmap(Bitmap bm, String bitmapPath) {
        File file = new File(bitmapPath);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // The boolean result of compress is not checked; flush and close failures are only
        // printed.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a send chooser. A null or empty image path sends plain text with subject and body,
     * while a path to an existing file sends it as image/jpeg through EXTRA_STREAM.
     */
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText,
                                String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only the text branch sets FLAG_ACTIVITY_NEW_TASK and the subject and text extras.
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
            intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
            intent.putExtra(Intent.EXTRA_TEXT, msgText);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            File f = new File(imgPath);
            // If the file is missing or not a regular file, the intent gets no type and no stream.
            if (f.exists() && f.isFile()) {
                intent.setType("image/jpeg");
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * Upper limit on the width of the whole-map share image.
     */
    private static final int defaultWidthAll = 3000;

    /**
     * Renders the full map scaled to at most 3000 px wide, draws every type 2 route on it with
     * width 12, and places the summary text below; returns null without a map bitmap.
     */
    public Bitmap getAllMapShareBitmap(SketchData sketchData) {
        Bitmap bm = sketchData.bitmapMap;
        if (bm == null)
            return null;
        int bitmapW = bm.getWidth();
        int bitmapH = bm.getHeight();
        Rect rectBitmap = new Rect(0, 0, bitmapW, bitmapH);

        // Keeps the aspect ratio using integer division. Example: 4000x3000 becomes 3000x2250, and
        // the text size is 3000 / 28 = 107.
        int dstW = Math.min(bitmapW, defaultWidthAll);
        int dstH = dstW * bitmapH / bitmapW;
        Rect rectMap = new Rect(0, 0, dstW, dstH);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaintTitle = new TextPaint(paint);
        textPaintTitle.setTextSize(dstW / 28);
        textPaintTitle.setAntiAlias(true);

        StaticLayout staticLayout = null;
        int height = dstH;
        // summary is used without a null check, and the text block adds its height only when the
        // summary is non-empty.
        if (sketchData.summary.length() > 0) {
            staticLayout = new StaticLayout(
                    sketchData.summary,
                    textPaintTitle,
                    dstW,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    1.0F,
                    true);
            height = dstH + staticLayout.getHeight();
        }
        Bitmap target = Bitmap.createBitmap(dstW, height, bm.getConfig());

        Canvas c = new Canvas(target);
        c.drawColor(Color.WHITE);

        // 绘制bitmap背景
        c.drawBitmap(bm, rectBitmap, rectMap, paint);
        // Each route's path starts from the end point of the previous type 2 record, so
        // consecutive sections join up.
        PointF startShareF = null;
        for (StrokeRecord strokeRecord : sketchData.strokeRecordList) {
            if (strokeRecord.type == 2) {
                Paint curPaint = new Paint(strokeRecord.paint);
                curPaint.setStrokeWidth(12);
                Path path = strokeRecord.routePath.getSharePath(sketchData, bm, rectBitmap, rectMap, startShareF);
                c.drawPath(path, curPaint);
                startShareF = strokeRecord.routePath.getEndPoint();
            }
        }
        // The text is drawn below the map by moving the origin down dstH.
        c.translate(0, dstH);
        if (staticLayout != null)
            staticLayout.draw(c);

        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return target;
    }

    /**
     * Lower limit on the width of a single-section share image.
     */
    private static final int defaultWidthOne = 540;

    /**
     * Renders one section: the map is cropped to the rectangle getOneShareRect returns, scaled to
     * at least 540 px wide, and the section's share text is placed below; returns null when there
     * is no rectangle.
     */
    public Bitmap getOneRouteShareBitmap(SketchData sketchData, int index) {
        Bitmap bm = sketchData.bitmapMap;
        List<StrokeRecord> strokeRecordList = sketchData.getRecordListIndex(index);
        // Uses bm before any null check, so the rectangle helper receives whatever bitmapMap
        // holds.
        Rect rectBitmap = SketchData.getOneShareRect(bm, sketchData, strokeRecordList);
        if (rectBitmap == null)
            return null;

        int bitmapW = rectBitmap.width();
        int bitmapH = rectBitmap.height();

        // Small crops are scaled up. Example: 300x200 becomes 540x360 (540 * 200 / 300), with text
        // size 540 / 23 = 23.
        int dstW = Math.max(bitmapW, defaultWidthOne);
        int dstH = dstW * bitmapH / bitmapW;
        Rect rectMap = new Rect(0, 0, dstW, dstH);

        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaintTitle = new TextPaint(paint);
        textPaintTitle.setTextSize(dstW / 23);
        textPaintTitle.setAntiAlias(true);

        StaticLayout staticLayout = null;
        int height = dstH;
        // The first record of the section provides the text shown under the map.
        String text = strokeRecordList.get(0).getTextShare(AdminReadActivity.this);
        if (text != null && text.length() > 0) {
            staticLayout = new StaticLayout(
                    text,
                    textPaintTitle,
                    dstW,
                    Layout.Alignment.ALIGN_NORMAL,
                    1.0F,
                    1.0F,
                    true);
            height = dstH + staticLayout.getHeight();
        }
        Bitmap target = Bitmap.createBitmap(dstW, height, bm.getConfig());

        Canvas c = new Canvas(target);
        c.drawColor(Color.WHITE);

        // 绘制bitmap背景
        c.drawBitmap(bm, rectBitmap, rectMap, paint);
        PointF startShareF = null;
        for (StrokeRecord strokeRecord : strokeRecordList) {
            if (strokeRecord.type == 2) {
                Path path = strokeRecord.routePath.getSharePath(sketchData, bm, rectBitmap, rectMap, startShareF);
                // Unlike the other renderers, this one draws with the record's own paint and keeps
                // its stroke width.
                c.drawPath(path, strokeRecord.paint);
                startShareF = strokeRecord.routePath.getEndPoint();
            }
        }
        c.translate(0, dstH);
        if (staticLayout != null)
            staticLayout.draw(c);

        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return target;
    }

    /**
     * Stacks sections start..end as map-and-text blocks into one image of the given width; an
     * invalid range returns null. When the range reaches the last section it adds total time,
     * summary and a "来自 定向笔记" ("from 定向笔记") footer.
     */
    public Bitmap getMultiRouteShareBitmap(SketchData sketchData, int width, int start, int end) {
        int size = sketchData.getRecordListCount();
        if (start < 0 || start > end || end >= size)
            return null;

        Paint paintOne = new Paint();
        paintOne.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaintMessage = new TextPaint(paintOne);
        // Text sizes are integer fractions of the width; at 540 they are 23, 27 and 19.
        textPaintMessage.setTextSize(width / 23);
        textPaintMessage.setAntiAlias(true);
        TextPaint textPaintTitle = new TextPaint(textPaintMessage);
        textPaintTitle.setTextSize(width / 20);
        TextPaint textPaintSmall = new TextPaint(textPaintMessage);
        textPaintSmall.setTextSize(width / 28);

        Bitmap bm = sketchData.bitmapMap;
        // Without a map there is nothing to draw the sections on.
        if (bm == null)
            return null;
        // Parts are built first so the total height is known before the bitmap is allocated.
        List<shareMapOrTextPart> shareMapOrTextParts = new ArrayList<>();
        int height = 0;
        List<StrokeRecord> strokeRecordList;
        for (int i = start; i <= end; i++) {
            strokeRecordList = sketchData.getRecordListIndex(i);
            shareMapOrTextParts.add(new shareMapOrTextPart(bm, sketchData, strokeRecordList, width, paintOne, false));
            // Each section gets a text part, a single space when it has none, so every map block
            // is followed by a text row.
            String text = strokeRecordList.get(0).getTextShare(AdminReadActivity.this);
            if (text != null && text.length() > 0)
                shareMapOrTextParts.add(new shareMapOrTextPart(text, textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
            else
                shareMapOrTextParts.add(new shareMapOrTextPart(" ", textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        }
        // The trailing blank line and totals are added only when the range ends at the last
        // section.
        if (end == size - 1) {
            shareMapOrTextParts.add(new shareMapOrTextPart(" ", textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
            if (sketchData.getTimeString().length() > 0)
                shareMapOrTextParts.add(new shareMapOrTextPart("总用时: " + sketchData.getTimeString(), textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
            if (sketchData.summary.length() > 0)
                shareMapOrTextParts.add(new shareMapOrTextPart("总结: " + sketchData.summary, textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
            shareMapOrTextParts.add(new shareMapOrTextPart("来自 定向笔记", textPaintSmall, Layout.Alignment.ALIGN_CENTER, width));
        }
        for (shareMapOrTextPart shareMapOrTextPart : shareMapOrTextParts)
            height += shareMapOrTextPart.height;

        Bitmap target = Bitmap.createBitmap(width, height, bm.getConfig());

        Canvas c = new Canvas(target);
        c.drawColor(Color.WHITE);

        // Reset per map part, so route joining never crosses blocks.
        PointF startShareF;
        int dy = 0;
        for (shareMapOrTextPart shareMapOrTextPart : shareMapOrTextParts) {
            // Canvas translations add up, so shifting by the previous part's height puts each part
            // right below the one before. Example: heights 300, 40 place parts at y 0, 300 and
            // 340.
            c.translate(0, dy);
            if (shareMapOrTextPart.staticLayout != null) {
                shareMapOrTextPart.staticLayout.draw(c);
            } else {
                c.drawBitmap(bm, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, paintOne);

                // 绘制bitmap背景
                startShareF = null;
                if (shareMapOrTextPart.recordList != null)
                    for (StrokeRecord strokeRecord : shareMapOrTextPart.recordList) {
                        if (strokeRecord.type == 2) {
                            Paint curPaint = new Paint(strokeRecord.paint);
                            curPaint.setStrokeWidth(6);
                            Path path = strokeRecord.routePath.getSharePath(sketchData, bm, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, startShareF);
                            c.drawPath(path, curPaint);
                            startShareF = strokeRecord.routePath.getEndPoint();
                        }
                    }
            }
            // The next part is shifted by this part's height, which the following translate adds
            // to the current offset.
            dy = shareMapOrTextPart.height;
        }
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return target;
    }

    /**
     * Builds a full report image: title, whole route map, date and address, then every section's
     * map and text, then totals and footer, stacked in the given width.
     */
    public Bitmap getAllRouteShareBitmap(SketchData sketchData, int width) {
        Paint paintOne = new Paint();
        paintOne.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaintMessage = new TextPaint(paintOne);
        textPaintMessage.setTextSize(width / 23);
        textPaintMessage.setAntiAlias(true);
        TextPaint textPaintTitle = new TextPaint(textPaintMessage);
        textPaintTitle.setTextSize(width / 20);
        TextPaint textPaintSmall = new TextPaint(textPaintMessage);
        textPaintSmall.setTextSize(width / 28);

        Bitmap bm = sketchData.bitmapMap;
        List<shareMapOrTextPart> shareMapOrTextParts = new ArrayList<>();
        int height = 0;
        String titleName = "定向笔记";
        // Falls back to the default title "定向笔记" when the name is empty.
        if (sketchData.name.length() > 0)
            titleName = sketchData.name;
        shareMapOrTextParts.add(new shareMapOrTextPart(titleName, textPaintTitle, Layout.Alignment.ALIGN_CENTER, width));
        // The true flag marks this part as the overview map of all records, unlike the per-section
        // parts built with false.
        shareMapOrTextParts.add(new shareMapOrTextPart(bm, sketchData, sketchData.strokeRecordList, width, paintOne, true));
        shareMapOrTextParts.add(new shareMapOrTextPart(" 日期: " + sketchData.getDateString(), textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        if (sketchData.address.length() > 0) {
            shareMapOrTextParts.add(new shareMapOrTextPart(" 地点: " + sketchData.address, textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        }
        int size = sketchData.getRecordListCount();
        List<StrokeRecord> strokeRecordList;
        // Every section from 0 to count-1 is included, each followed by its text or a single
        // space.
        for (int i = 0; i < size; i++) {
            strokeRecordList = sketchData.getRecordListIndex(i);
            shareMapOrTextParts.add(new shareMapOrTextPart(bm, sketchData, strokeRecordList, width, paintOne, false));
            String text = strokeRecordList.get(0).getTextShare(AdminReadActivity.this);
            if (text != null && text.length() > 0)
                shareMapOrTextParts.add(new shareMapOrTextPart(text, textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
            else
                shareMapOrTextParts.add(new shareMapOrTextPart(" ", textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        }
        shareMapOrTextParts.add(new shareMapOrTextPart(" ", textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        if (sketchData.getTimeString().length() > 0)
            shareMapOrTextParts.add(new shareMapOrTextPart("总用时: " + sketchData.getTimeString(), textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        if (sketchData.summary.length() > 0)
            shareMapOrTextParts.add(new shareMapOrTextPart("总结: " + sketchData.summary, textPaintMessage, Layout.Alignment.ALIGN_NORMAL, width));
        shareMapOrTextParts.add(new shareMapOrTextPart("来自 定向笔记", textPaintSmall, Layout.Alignment.ALIGN_CENTER, width));

        for (shareMapOrTextPart shareMapOrTextPart : shareMapOrTextParts)
            height += shareMapOrTextPart.height;

        // Height is the sum of all part heights, found before allocation.
        Bitmap target = Bitmap.createBitmap(width, height, bm.getConfig());

        Canvas c = new Canvas(target);
        c.drawColor(Color.WHITE);

        PointF startShareF;
        int dy = 0;
        for (shareMapOrTextPart shareMapOrTextPart : shareMapOrTextParts) {
            c.translate(0, dy);
            if (shareMapOrTextPart.staticLayout != null) {
                shareMapOrTextPart.staticLayout.draw(c);
            } else {
                c.drawBitmap(bm, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, paintOne);

                // 绘制bitmap背景
                startShareF = null;
                if (shareMapOrTextPart.recordList != null)
                    for (StrokeRecord strokeRecord : shareMapOrTextPart.recordList) {
                        if (strokeRecord.type == 2) {
                            Paint curPaint = new Paint(strokeRecord.paint);
                            curPaint.setStrokeWidth(6);
                            Path path = strokeRecord.routePath.getSharePath(sketchData, bm, shareMapOrTextPart.srcRect, shareMapOrTextPart.dstRect, startShareF);
                            c.drawPath(path, curPaint);
                            startShareF = strokeRecord.routePath.getEndPoint();
                        }
                    }
            }
            // Same cumulative offset as in getMultiRouteShareBitmap: each part is shifted by the
            // height of the one before.
            dy = shareMapOrTextPart.height;
        }
        c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
                | Paint.FILTER_BITMAP_FLAG));
        c.save(Canvas.ALL_SAVE_FLAG);
        c.restore();
        return target;
    }

    /**
     * Saves the route data on back before the activity finishes, so edits made in this session
     * reach storage.
     */
    @Override
    public void onBackPressed() {
        if (app.getData() != null) {
            app.getData().saveRouteData();
        }
        super.onBackPressed();
    }
}
