/*
 * Shows a saved sketch map from a cloud item read-only and lets the user step through its recorded
 * routes and share them. onCreate checks that the map image exists, then initData loads the sketch
 * data on a background task and hands it to initView, which wires map taps and the back and
 * forward arrows to one shared selected index in the sketch view. Share results come back through
 * onActivityResult, which renders one of three share images off the UI thread, writes it to the
 * share path with saveBitmap and passes it to shareMsg. Pressing back saves route data before
 * leaving.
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
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.bean.shareMapOrTextPart;
import com.vallalio.cloud.QServiceCfg;
import com.vallalio.date.ConfirmDialog;
import com.vallalio.view.SharePopupWindow;
import com.vallalio.view.SketchView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CloudReadActivity extends BaseActivity{
    /**
     * Holds the current cloud item and the loaded sketch data, which the load task stores here
     * with setSketchData.
     */
    public VallaLioApplication app;
    /**
     * Renders the map and routes and keeps the selected record index that taps, arrows and sharing
     * all read.
     */
    private SketchView mSketchView;
    /**
     * Null until the load task finishes, so every handler that runs before then must allow for
     * null.
     */
    private SketchData mSketchData;
    private EditText strokeET;
    private TextView tv_hint;
    private ImageView iv_edit;
    private LinearLayout ll_hint;
    private ImageView ic_arrow_back;
    private ImageView ic_arrow_forward;
    private ProgressBar progressBar;
    private ImageView tv_back;
    /**
     * Intrinsic width of the circle drawable, read in initDrawParams.
     */
    private int size;
    private PopupWindow textPopupWindow;
    private View popupTextLayout;
    /**
     * Path of the map image from the cloud item; onCreate loads data only when this file exists.
     */
    String imagePath;
    int textOffX;
    int textOffY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_read);
        app = ((VallaLioApplication) getApplication());
        // Without an application object or a cloud item there is nothing to show, so the activity
        // closes before any view is looked up.
        if (app == null || app.cloudItem == null) {
            finish();
            return;
        }
        mSketchView = findViewById(R.id.sketch_view);
        ll_hint = findViewById(R.id.ll_hint);
        tv_hint = findViewById(R.id.tv_hint);
        ic_arrow_back = findViewById(R.id.ic_arrow_back);
        // The arrows stay hidden until initView finds at least one stroke record to step through.
        ic_arrow_back.setVisibility(View.GONE);
        ic_arrow_forward = findViewById(R.id.ic_arrow_forward);
        ic_arrow_forward.setVisibility(View.GONE);
        iv_edit = findViewById(R.id.iv_edit);
        progressBar = findViewById(R.id.progressBar);
        tv_back = findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The text popup layout is inflated here and its input field looked up.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        //加载布局资源
        popupTextLayout = inflater.inflate(R.layout.popup_sketch_text, null);
        //根据popwindow资源id获取输入框
        strokeET = popupTextLayout.findViewById(R.id.text_pupwindow_et);
        imagePath = app.cloudItem.getMapPath(app);

        // A missing map image leaves the hint showing the failure text; the load task is never
        // started, so mSketchData stays null.
        File file = new File(imagePath);
        if (!file.exists() || app.cloudItem == null) {
            ll_hint.setVisibility(View.VISIBLE);
            tv_hint.setText(getResources().getString(R.string.map_reading_failure));
        }else {
            initDrawParams();
            initData();
        }
    }

    private void initDrawParams(){
        Drawable circle = getResources().getDrawable(R.drawable.circle);
        // Only the size is kept; the drawable itself is not used afterwards.
        size = circle.getIntrinsicWidth();
        mSketchView.setStrokeColor(COLOR_BLUE);
        // Alpha 168 of 255 makes strokes about two thirds opaque.
        mSketchView.setStrokeAlpha(168);
        mSketchView.setSize(SketchView.DEFAULT_STROKE_SIZE, 2);
    }

    /**
     * Loads the sketch data off the UI thread while the sketch view is hidden and the progress bar
     * shows, then builds the view on the UI thread.
     */
    private void initData() {
        // Stays false while loading and is set true only after initView has run.
        mSketchView.hasInited = false;
        progressBar.setVisibility(View.VISIBLE);
        mSketchView.setVisibility(View.INVISIBLE);
        new AsyncTask<Integer,Integer,Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                // Reads the sketch data from the cloud item's save path, links it to the sketch
                // view and publishes it to the application before the view is built.
                mSketchData = SketchData.getSketchDataByPath(CloudReadActivity.this, app.cloudItem.getSavePath(app), true);
                mSketchData.setSketchView(mSketchView);
                app.setSketchData(mSketchData);
                // The map bitmap is loaded from storage only when the saved data did not already
                // carry one.
                if (mSketchData.bitmapMap == null) {
                    mSketchData.bitmapMap = SketchView.getSDCardPhoto(CloudReadActivity.this, mSketchData);
                }
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // initView runs only when data was loaded; the progress bar and view visibility
                // are reset in every case, including cancellation.
                if (app != null && mSketchData != null) {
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
        }.execute(0);
    }

    private static final int COLOR_BLUE = Color.parseColor("#ff33b5e5");

    /**
     * Hands the loaded data and map to the sketch view, switches to map mode and installs the tap
     * and arrow handlers.
     */
    private void initView(){
        mSketchView.setSketchData(app);
        mSketchView.setPhotoByPath(mSketchData.bitmapMap);
        // When the application's data still has no map bitmap after loading, the cloud item's
        // files are deleted.
        if (app.getData() != null && app.getData().bitmapMap == null){
            app.cloudItem.deleteFiles(app, true);
        }
        mSketchView.setEditMode(SketchView.EDIT_MAP);
        ll_hint.setVisibility(View.VISIBLE);
        setSummaryHint();
        mSketchView.setOnClickListening(new SketchView.OnClickListening() {
            @Override
            public void onClick(float x, float y) {
                // A tap is turned into a record index; a negative index means no record was hit,
                // so the summary is shown again instead of a record's text.
                int index = SketchView.getClickIndex(mSketchData, x, y);
                StrokeRecord record = SketchView.getControlRecord(mSketchData, index);
                mSketchView.setOnClickIndex(index);
                if (index >= 0) {
                    tv_hint.setText(record.getText("", CloudReadActivity.this));
                } else {
                    setSummaryHint();
                }
            }
        });

        iv_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The arrows are offered only when there is at least one stroke record.
        if (mSketchData.strokeRecordList != null && mSketchData.strokeRecordList.size() > 0) {
            ic_arrow_back.setVisibility(View.VISIBLE);
            ic_arrow_forward.setVisibility(View.VISIBLE);
        } else {
            ic_arrow_back.setVisibility(View.GONE);
            ic_arrow_forward.setVisibility(View.GONE);
        }

        ic_arrow_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSketchData.strokeRecordList != null && mSketchData.strokeRecordList.size() > 0) {
                    // Steps back one record. From index 2 this gives 1; from 0 it gives -1, which
                    // selects nothing and shows the summary; from -1 it gives -2, which the check
                    // below turns into the last record.
                    int index = mSketchView.getOnClickIndex() - 1;
                    // wrap from "nothing selected" to the last record
                    if (index == -2){
                        index = mSketchData.getRecordListCount() - 1;
                    }
                    StrokeRecord record = SketchView.getControlRecord(mSketchData, index);
                    mSketchView.setOnClickIndex(index);
                    // The view is moved to the selected item and redrawn before the hint text
                    // changes.
                    mSketchView.moveToClickItem();
                    mSketchView.invalidate();
                    if (index >= 0) {
                        tv_hint.setText(record.getText(""  , CloudReadActivity.this));
                    } else {
                        setSummaryHint();
                    }
                }
            }
        });
        ic_arrow_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSketchData.strokeRecordList != null && mSketchData.strokeRecordList.size() > 0) {
                    // Steps forward one record. With 3 records, index 2 gives 3, which equals the
                    // count and becomes -1 (summary); from -1 the next press gives 0, the first
                    // record, so the cycle is -1, 0, 1, 2, -1.
                    int index = mSketchView.getOnClickIndex() + 1;
                    // past the last record means "nothing selected"
                    if (index == mSketchData.getRecordListCount()){
                        index = -1;
                    }
                    StrokeRecord record = SketchView.getControlRecord(mSketchData, index);
                    mSketchView.setOnClickIndex(index);
                    mSketchView.moveToClickItem();
                    mSketchView.invalidate();
                    if (index >= 0) {
                        tv_hint.setText(record.getText("", CloudReadActivity.this));
                    } else {
                        setSummaryHint();
                    }
                }
            }
        });
    }

    /**
     * Builds the hint as "(total time label + time) summary", leaving out whichever part is empty;
     * when both are empty the hint keeps its earlier text.
     */
    private void setSummaryHint() {
        if (mSketchData.summary != null && mSketchData.summary.length() > 0 || mSketchData.getTimeString().length() > 0) {
            String head = "";
            if (mSketchData.getTimeString().length() > 0) {
                head += "(" + getResources().getString(R.string.et_total_time) + mSketchData.getTimeString() + ") ";
            }
            if (mSketchData.summary != null && mSketchData.summary.length() > 0){
                head += mSketchData.summary;
            }
            tv_hint.setText(head);
        }
        // The edit button is hidden whenever the summary is shown.
        iv_edit.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // The three image share results render a picture in the background; any other result code
        // goes to the cloud-upload branch below.
        if (resultCode == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE ||
                resultCode == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE ||
                resultCode == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE){
            final ProgressDialog progressDialog = new ProgressDialog(this);
            // The dialog cannot be dismissed by the user, so it stays until the task finishes or
            // is cancelled.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.share_picture_generating));
            progressDialog.show();
            // The selected index and share path are read on the UI thread before the task starts,
            // so later taps cannot change which route is shared.
            final int index = mSketchView.getOnClickIndex();
            final String path = mSketchData.getSharePath(this);
            new AsyncTask<Integer,Integer,Integer>() {
                Bitmap bitmap = null;
                String text = null;
                @Override
                protected Integer doInBackground(Integer... params) {
                    if(mSketchData != null){
                        // Route data is saved before the image is built.
                        mSketchData.saveRouteData();
                    }
                    if (resultCode == SharePopupWindow.RESULT_CODE_ALL_ROUTE_SHARE){
                        // The all-routes image is 1080 / 2 = 540 pixels wide; its text is empty
                        // because the image itself carries the title, date and address.
                        bitmap = getAllRouteShareBitmap(mSketchData, 1080 / 2);
                        text = "";
                    }else if (resultCode == SharePopupWindow.RESULT_CODE_ALL_MAP_SHARE){
                        bitmap = getAllMapShareBitmap(mSketchData);
                        text = mSketchData.name + " \n" + mSketchData.getDateString() + " \n" + mSketchData.address;
                    }else if (resultCode == SharePopupWindow.RESULT_CODE_ONE_ROUTE_SHARE){
                        bitmap = getOneRouteShareBitmap(mSketchData, index);
                        text = mSketchData.name + " \n" + mSketchData.getDateString() + " \n" + mSketchData.address;
                    }

                    // A file is written only when a bitmap was produced and a share branch set the
                    // text.
                    if(bitmap != null && text != null){
                        saveBitmap(bitmap, path);
                    }
                    return 0;
                }

                /**
                 * 调用系统方式分享
                 */
                @Override
                protected void onPostExecute(Integer result) {
                    // Sharing goes ahead only when the file really exists after saving; otherwise
                    // a toast explains why. A null bitmap with text set means rendering failed,
                    // such as a map with no bitmap.
                    if(bitmap != null && text != null){
                        if (new File(path).exists()) {
                            shareMsg(CloudReadActivity.this, getResources().getString(R.string.vallalio_share), mSketchData.name, text, path);
                        }
                        else {
                            Toast.makeText(CloudReadActivity.this, getResources().getString(R.string.share_picture_not_exist), Toast.LENGTH_SHORT).show();
                        }
                    }else if(text != null){
                        Toast.makeText(CloudReadActivity.this, getResources().getString(R.string.share_picture_generation_failure), Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is dismissed on both the success and the cancelled path.
                    progressDialog.dismiss();
                    super.onPostExecute(result);
                }

                @Override
                protected void onCancelled() {
                    progressDialog.dismiss();
                    super.onCancelled();
                }
            }.execute(0);
        }else {
            // Without a network the upload shows the network toast; other result codes, such as a
            // closed popup, do nothing.
            if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE && !NetWorkUtils.isNetworkConnected(app)) {
                app.qServiceCfg.toastShow(getResources().getString(R.string.check_network));
            }else if (resultCode == SharePopupWindow.RESULT_CODE_CLOUD_SHARE) {
                // The upload starts from the confirm dialog's callback, whatever boolean it
                // receives.
                ConfirmDialog confirmDialog = new ConfirmDialog( this, new ConfirmDialog.ConfirmInterface(){
                    @Override
                    public void onClick(boolean bool) {
                        QServiceCfg.upLoadRouteToUpload(CloudReadActivity.this);
                    }});
                confirmDialog.setSureButtonText(getResources().getString(R.string.share_to_cloud_ok));
                confirmDialog.setTitle(getResources().getString(R.string.share_to_cloud));
                confirmDialog.setHint(getResources().getString(R.string.share_to_cloud_hint));
                confirmDialog.showDialog();
            }
        }
        // The base class sees every result, shared or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any existing file at the path.
     */
    public static void saveBitmap(Bitmap b, String path){
        File file = new File(path);
        if (file.exists()){
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            // No file is written; the caller finds none and tells the user.
            e.printStackTrace();
            return;
        }
        // flush and close each catch their own IOException, so a failed flush still closes the
        // stream.
        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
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
     * Opens the system chooser for an ACTION_SEND intent: plain text with subject and body when no
     * image path is given, otherwise a JPEG file stream.
     */
    public static void shareMsg(Context context, String activityTitle, String msgTitle, String msgText, String imagePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if ((imagePath == null) || imagePath.equals(""))
        {
            intent.setType("text/plain"); // 纯文本
            intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
            intent.putExtra(Intent.EXTRA_TEXT, msgText);
            // This flag lets a non-activity context start the chooser; it is set only in the text
            // branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            File f = new File(imagePath);
            // The image type and stream are set only when the path names an existing regular file.
            if (f != null && f.exists() && f.isFile())
            {
                intent.setType("image/jpeg");
                Uri u = Uri.fromFile(f);
                intent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        context.startActivity(Intent.createChooser(intent, activityTitle));
    }

    /**
     * Renders the whole map scaled to at most 3000 pixels wide, draws every route on it, and adds
     * the summary as text below. Returns null when no map bitmap is loaded.
     */
    public Bitmap getAllMapShareBitmap(SketchData sketchData){
        final Bitmap bitmap = sketchData.bitmapMap;
        if (bitmap == null){
            return null;
        }
        Bitmap b = null;
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        Rect srcRect = new Rect(0, 0, bWidth, bHeight);
        int finalWidth = Math.min(bWidth, 3000);
        // Height keeps the map's aspect ratio: a 4000 x 2000 map becomes 3000 x 1500, while a 1200
        // x 900 map stays 1200 x 900.
        int finalHeight = finalWidth * bHeight / bWidth;
        Rect dstRect = new Rect(0, 0, finalWidth, finalHeight);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(paint);
        // Integer division sets the text size: a 3000 wide image gets 3000 / 28 = 107.
        textPaint.setTextSize(finalWidth / 28);
        textPaint.setAntiAlias(true);
        int finalLayoutHeight = finalHeight;
        StaticLayout layout = null;
        // The summary layout is measured first so the output bitmap can be made tall enough for
        // the map plus the text.
        if (sketchData.summary.length() > 0){
            layout = new StaticLayout(sketchData.summary, textPaint, finalWidth,
                    Layout.Alignment.ALIGN_NORMAL,1.0F, 1.0F, true);
            finalLayoutHeight += layout.getHeight();
        }

        b = Bitmap.createBitmap(finalWidth, finalLayoutHeight, bitmap.getConfig());

        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        PointF pointBefore = null;
        // Only records of type 2 are drawn as routes. Each path is mapped from source to
        // destination coordinates and gets the previous route's end point, so consecutive routes
        // join up.
        for (StrokeRecord record : sketchData.strokeRecordList){
            if(record.type == 2){
                Paint paint1 = new Paint(record.paint);
                // The copied paint leaves the record's own paint unchanged while the width is
                // forced to 12.
                paint1.setStrokeWidth(12);
                Path path = record.routePath.getSharePath(sketchData, bitmap, srcRect, dstRect, pointBefore);
                canvas.drawPath(path, paint1);
                pointBefore = record.routePath.getEndPoint();
            }
        }
        // Moving the origin down by the map height puts the text directly under the map.
        canvas.translate(0, finalHeight);
        if (layout != null){
            layout.draw(canvas);
        }

        //用于消除锯齿,如果将此工具添加到画布上的话则进行消除
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
        canvas.restore();

        return b;
    }

    /**
     * Renders the part of the map around the records at the given index, scaled up to at least 540
     * pixels wide, with those routes and the first record's share text below. Returns null when no
     * crop rectangle is found.
     */
    public Bitmap getOneRouteShareBitmap(SketchData sketchData, int index){
        final Bitmap bitmap = sketchData.bitmapMap;
        List<StrokeRecord> recordList = sketchData.getRecordListIndex(index);
        Bitmap b = null;
        Rect rect = SketchData.getOneShareRect(bitmap, sketchData, recordList);
        if (rect == null){
            return null;
        }
        int bWidth = rect.width();
        int bHeight = rect.height();
        // Small crops are enlarged and large ones kept: a 300 x 200 crop becomes 540 x 360, a 900
        // x 600 crop stays 900 x 600.
        int finalWidth = Math.max(bWidth, 1080 / 2);
        int finalHeight = finalWidth * bHeight / bWidth;
        Rect srcRect = rect;
        Rect dstRect = new Rect(0, 0, finalWidth, finalHeight);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(finalWidth / 23);
        textPaint.setAntiAlias(true);
        int finalLayoutHeight = finalHeight;
        StaticLayout layout = null;
        // Only the first record of the group supplies the caption text.
        String text = recordList.get(0).getTextShare(this);
        if (text != null && text.length() > 0){
            layout = new StaticLayout(text, textPaint, finalWidth,
                    Layout.Alignment.ALIGN_NORMAL,1.0F, 1.0F, true);
            finalLayoutHeight += layout.getHeight();
        }

        b = Bitmap.createBitmap(finalWidth, finalLayoutHeight, bitmap.getConfig());

        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        PointF pointBefore = null;
        for (StrokeRecord record : recordList){
            if(record.type == 2){
                Path path = record.routePath.getSharePath(sketchData, bitmap, srcRect, dstRect, pointBefore);
                // Unlike the other two renderers, the record's paint is used as is, without a copy
                // or a changed width.
                canvas.drawPath(path, record.paint);
                pointBefore = record.routePath.getEndPoint();
            }
        }
        canvas.translate(0, finalHeight);
        if (layout != null){
            layout.draw(canvas);
        }
        //用于消除锯齿,如果将此工具添加到画布上的话则进行消除
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
        canvas.restore();

        return b;
    }

    /**
     * Stacks a column of text blocks and map pieces, each of known height, into one tall image of
     * the given width. Returns null when no map bitmap is loaded.
     */
    public Bitmap getAllRouteShareBitmap(SketchData sketchData, int finalWidth){
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff333333"));
        TextPaint textPaint = new TextPaint(paint);
        // With a width of 540 the body, title and footer text sizes are 540 / 23 = 23, 540 / 20 =
        // 27 and 540 / 28 = 19.
        textPaint.setTextSize(finalWidth / 23);
        textPaint.setAntiAlias(true);
        TextPaint textPaintTitle = new TextPaint(textPaint);
        textPaintTitle.setTextSize(finalWidth / 20);
        TextPaint textPaintTitleBottom = new TextPaint(textPaint);
        textPaintTitleBottom.setTextSize(finalWidth / 28);

        final Bitmap bitmap = sketchData.bitmapMap;
        if (bitmap == null){
            return null;
        }

        List<shareMapOrTextPart> list = new ArrayList<>();
        // An empty sketch name falls back to the app name as the title.
        String title = sketchData.name.length() > 0 ? sketchData.name : getResources().getString(R.string.app_name);
        list.add(new shareMapOrTextPart(title, textPaintTitle, Layout.Alignment.ALIGN_CENTER, finalWidth));
        // The full map with all stroke records comes first; the true flag marks it apart from the
        // per-record map pieces added in the loop.
        list.add(new shareMapOrTextPart(bitmap, sketchData, sketchData.strokeRecordList, finalWidth, paint, true));
        list.add(new shareMapOrTextPart(getResources().getString(R.string.et_date)+sketchData.getDateString(), textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
        if (sketchData.address.length() > 0) {
            list.add(new shareMapOrTextPart(getResources().getString(R.string.et_addr)+sketchData.address, textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
        }
        int recordCount = sketchData.getRecordListCount();
        // Each record group adds a map piece followed by its caption, or a single space so every
        // group still gets a text line.
        for (int i = 0; i < recordCount; i++){
            List<StrokeRecord> recordList = sketchData.getRecordListIndex(i);
            list.add(new shareMapOrTextPart(bitmap, sketchData, recordList, finalWidth, paint, false));
            String text = recordList.get(0).getTextShare(this);
            if (text != null && text.length() > 0) {
                list.add(new shareMapOrTextPart(text, textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
            } else {
                list.add(new shareMapOrTextPart(" ", textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
            }
        }
        // A blank line separates the route list from the total time, summary and centered footer.
        list.add(new shareMapOrTextPart(" ", textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
        if (sketchData.getTimeString().length() > 0){
            list.add(new shareMapOrTextPart(getResources().getString(R.string.et_total_time)+sketchData.getTimeString(), textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
        }
        if (sketchData.summary.length() > 0) {
            list.add(new shareMapOrTextPart(getResources().getString(R.string.et_summary)+sketchData.summary, textPaint, Layout.Alignment.ALIGN_NORMAL, finalWidth));
        }
        list.add(new shareMapOrTextPart(getResources().getString(R.string.share_multi_route_from_vallalio), textPaintTitleBottom, Layout.Alignment.ALIGN_CENTER, finalWidth));

        Bitmap b = null;
        int totalHeight = 0;
        // The heights of all parts are summed to size the output bitmap, so each part's height
        // must match what it draws.
        for (shareMapOrTextPart part : list){
            totalHeight += part.height;
        }
        b = Bitmap.createBitmap(finalWidth, totalHeight, bitmap.getConfig());

        Canvas canvas = new Canvas(b);
        canvas.drawColor(Color.WHITE);
        float recordTransY = 0;
        for (shareMapOrTextPart part : list){
            // translate is relative, so moving by the previous part's height each time puts the
            // origin at the top of the current part: with heights 30, 300 and 25 the origins are
            // 0, 30 and 330.
            canvas.translate(0, recordTransY);
            if (part.staticLayout != null){
                part.staticLayout.draw(canvas);
            }else {
                // Map parts draw their own source rectangle of the map into their destination
                // rectangle; only parts that carry records get routes drawn over them.
                canvas.drawBitmap(bitmap, part.srcRect, part.dstRect, paint);
                if (part.recordList != null){
                    PointF pointBefore = null;
                    for (StrokeRecord record : part.recordList){
                        if(record.type == 2){
                            Paint paint1 = new Paint(record.paint);
                            // Routes here are drawn 6 pixels wide on a copied paint.
                            paint1.setStrokeWidth(6);
                            Path path = record.routePath.getSharePath(sketchData, bitmap, part.srcRect, part.dstRect, pointBefore);
                            canvas.drawPath(path, paint1);
                            pointBefore = record.routePath.getEndPoint();
                        }
                    }
                }
            }
            recordTransY = part.height;
        }

        //用于消除锯齿,如果将此工具添加到画布上的话则进行消除
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        canvas.save(Canvas.ALL_SAVE_FLAG);// 保存
        canvas.restore();

        return b;
    }

    @Override
    public void onBackPressed() {
        // Route data is saved before the activity closes; when loading never finished, mSketchData
        // is null and nothing is saved.
        if(mSketchData != null){
            mSketchData.saveRouteData();
        }
        super.onBackPressed();
    }
}
