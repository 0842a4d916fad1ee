/*
 * Custom Android view that draws a map bitmap under a list of stroke records and turns touches
 * into new strokes or into pan, pinch-zoom and rotate changes of the current photo's matrix. The
 * stroke records are route paths, control points, ovals, rectangles and text. All shared state
 * lives in the SketchData returned by app.getData(): photoRecordList places the map,
 * strokeRecordList is drawn in order, and strokeRedoList backs undo and redo. onTouch passes each
 * event to touch_down, touch_move and touch_up, which build curStrokeRecord in EDIT_STROKE mode
 * and change curPhotoRecord.matrix in EDIT_MAP mode; onDraw then repaints from the lists. Control
 * points (type 7) split the route into numbered segments, and onClickIndex highlights one segment
 * while the rest draw faded. setSketchData must be called first, and hasInited must also be set
 * before anything is drawn.
 */
package com.vallalio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.vallalio.R;

import com.vallalio.base.VallaLioApplication;
import com.vallalio.base.SystemUtil;
import com.vallalio.bean.PhotoRecord;
import com.vallalio.bean.RouteAddPoint;
import com.vallalio.bean.RoutePath;
import com.vallalio.bean.SketchData;
import com.vallalio.bean.StrokeRecord;
import com.vallalio.util.BitmapUtils;
import com.vallalio.util.ScreenUtils;

import java.io.File;
import java.util.List;

/**
 * 画板核心绘画类
 *
 */
public class SketchView extends View implements View.OnTouchListener {

	/**
	 * Values for editMode: EDIT_STROKE makes touches add stroke records, EDIT_MAP makes them pan,
	 * zoom or rotate the current photo record.
	 */
	public static final int EDIT_STROKE = 1;
	public static final int EDIT_MAP = 2;
	/*
	 * 消除时笔宽 and 默认笔宽--------------------------
	 */
	public static final int DEFAULT_ERASER_SIZE = 50;
	public static final int DEFAULT_STROKE_SIZE = 8;
	/**
	 * Alpha from 0 to 255 that calculateColor combines with strokeColor to give strokeRealColor.
	 */
	public static final int DEFAULT_STROKE_ALPHA = 188;
	public VallaLioApplication app;
	private Paint strokePaint;
	/**
	 * Copy of strokePaint in strokeColor at alpha 88, used for route segments other than the
	 * selected one.
	 */
	private Paint strokePaintT;
	/**
	 * Opaque copy of strokePaint in strokeColor, used for the route segment at onClickIndex.
	 */
	private Paint strokePaintS;
	private float strokeSize = DEFAULT_STROKE_SIZE;
	/**
	 * Colour given to new strokes; starts black and is rebuilt from strokeColor and strokeAlpha by
	 * calculateColor.
	 */
	private int strokeRealColor = Color.BLACK;
	private int strokeColor = Color.parseColor("#ff33b5e5");
	private int strokeAlpha = DEFAULT_STROKE_ALPHA;
	private float eraserSize = DEFAULT_ERASER_SIZE;
	/*
	 * 手势状态--------------------------
	 */
	private static final int ACTION_NONE = 0;
	/**
	 * ACTION_DRAG pans, ACTION_SCALE zooms by pinch distance, ACTION_ROTATE turns and resizes
	 * around the photo centre; set in touch_down and when a second pointer goes down.
	 */
	private static final int ACTION_DRAG = 1;
	private static final int ACTION_SCALE = 2;
	private static final int ACTION_ROTATE = 3;
	private int actionMode;
	/**
	 * Finger distance at the last pinch step; each step divides the new distance by it and then
	 * stores the new one, so the scale factors are incremental.
	 */
	private float mStartDis;

	/*
	 * 默认缩放比例--------------------------
	 */
	private static float SCALE_MAX = 3.3f;
	/**
	 * Bounds on the centre-to-finger distance that onRotateAction accepts, as multiples of half
	 * the photo's source diagonal.
	 */
	private static float SCALE_MIN = 1;

	// 缩放距离控制
	private static float SCALE_MIN_LEN;

	/*
	 * 初始化标志--------------------------
	 */
	public boolean hasInited = false;
	/**
	 * strokeType starts at 2, the freehand route stroke that touch_up finishes with quadToEnd.
	 */
	private int editMode = EDIT_STROKE;
	private int strokeType = 2;
	/**
	 * Largest distance from the down point seen in the gesture, reset in touch_down; touch_up
	 * treats under 18 px as a click.
	 */
	private float moveMax = 0;
	private OnClickListening onClickListen;
	/**
	 * -1 means no segment is selected; otherwise the number of the control point whose following
	 * route is highlighted.
	 */
	private int onClickIndex = -1;
	public PhotoRecord curPhotoRecord = null;// 当前照片对象
	/**
	 * Hit areas for the copy, delete, rotate and reset marks; sized to their bitmaps here and
	 * moved onto the photo corners by drawMarks.
	 */
	private RectF markerCopyRect, markerDeleteRect, markerRotateRect,
			markerResetRect;
	private Bitmap copyMarkBM;
	private Bitmap deleteMarkBM;
	private Bitmap rotateMarkBM;
	private Bitmap resetMarkBM;
	private Paint controlPaintBlack;
	private Paint controlPaint;
	private Paint controlPaintT;
	// 航线 标记 传出的 在地图上的点
	public PointF pointBlack;
	private Context mContext;
	/**
	 * Whole display size from the WindowManager, which can differ from the view's own getWidth and
	 * getHeight.
	 */
	public int widthDisplay;
	public int heightDisplay;
	private OnDrawChangedListener onDrawChangedListener;
	/**
	 * Touch positions in view pixels: the gesture's down point, the current event, and the
	 * previous event used for incremental moves.
	 */
	private float downX;
	private float downY;
	private float curX;
	private float curY;
	private float preX;
	private float preY;
	/**
	 * Path of the stroke being drawn; touch_move extends it, and while it is null a move may start
	 * a new stroke.
	 */
	private RoutePath routePath;
	private StrokeRecord curStrokeRecord;
	/**
	 * Size taken in onMeasure, used as the size of the snapshot bitmap.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Size of the image last given to initPhotoRecordNew.
	 */
	private float mImageWidth;
	private float mImageHeight;
	/**
	 * Gray outline drawn around curPhotoRecord.
	 */
	Paint boardPaint;
	private TextWindowCallback textWindowCallback;

	/**
	 * 注册回调接口的方法，供外部调用
	 */
	public void setTextWindowCallback(TextWindowCallback callback) {
		this.textWindowCallback = callback;
	}

	/**
	 * 设置画笔类型
	 *
	 * @param strokeType
	 */
	public void setStrokeType(int strokeType) {
		this.strokeType = strokeType;
	}

	/**
	 * 获取笔迹类型
	 */
	public int getStrokeType() {
		return strokeType;
	}

	/**
	 * The first photo record, if the list has one, becomes curPhotoRecord.
	 */
	public void setSketchData(VallaLioApplication app) {
		this.app = app;
		// 加载底图
		if (app.getData() != null && app.getData().photoRecordList != null
				&& app.getData().photoRecordList.size() > 0) {
			curPhotoRecord = app.getData().photoRecordList.get(0);
		}
	}

	/**
	 * 移动到点击项的位置
	 */
	public void moveToClickItem() {
		// Gets the strokes of segment onClickIndex; with a result the view zooms to their padded
		// bounding box, otherwise it zooms far out and centres the whole map.
		List<StrokeRecord> mRecordList = app.getData().getRecordListIndex(onClickIndex);
		PointF mOnClickCenter;
		if (mRecordList != null) {
			// Padding passed to SketchData.getOneClickRect; it is smaller when the SystemUtil
			// check returns true.
			float padding = SystemUtil.isBlueStacks() ? 3.0f : 8.0f;
			Rect mClickRect = SketchData.getOneClickRect(app.getData(), mRecordList, padding);
			PointF mPointLeftTop = new PointF(mClickRect.left, mClickRect.top);
			PointF mPointLeftBottom = new PointF(mClickRect.left, mClickRect.bottom);
			PointF mPointRightTop = new PointF(mClickRect.right, mClickRect.top);
			// Three box corners are mapped into view space, so the box's width and height on
			// screen include the current matrix.
			PointF mViewLeftTop = RoutePath.getViewPointFormMapPoint(this, mPointLeftTop);
			PointF mViewLeftBottom = RoutePath.getViewPointFormMapPoint(this, mPointLeftBottom);
			PointF mViewRightTop = RoutePath.getViewPointFormMapPoint(this, mPointRightTop);
			// A null mapping ends the call with the zoom left unchanged.
			if (mViewRightTop == null) {
				return;
			}
			// Example: a box 200 px wide and 100 px high on a 1080×1920 display gives min(5.4,
			// 19.2) = 5.4.
			float clickWidth = mViewRightTop.x - mViewLeftTop.x;
			float clickHeight = mViewLeftBottom.y - mViewLeftTop.y;
			// The smaller of the two ratios makes the clicked segment's box fill the display in one
			// direction and fit inside it in the other. The box is then centred below.
			setZoomMatrix(Math.min(widthDisplay / clickWidth, heightDisplay / clickHeight));
			int centerX = (mClickRect.left + mClickRect.right) / 2;
			int centerY = (mClickRect.top + mClickRect.bottom) / 2;
			mOnClickCenter = new PointF(centerX, centerY);
		} else {
			// setZoomMatrix widens a factor this small back up so the photo width matches the view
			// once it would drop below it.
			setZoomMatrix(0.01f);
			mOnClickCenter = new PointF(app.getData().mapWidth / 2, app.getData().mapHeight / 2);
		}
		// The target centre is mapped to view space after the zoom and dragged to the display
		// centre; onDragAction still clamps that move to the view bounds.
		PointF mPointFCenter = RoutePath.getViewPointFormMapPoint(this, mOnClickCenter);
		if (mPointFCenter != null) {
			onDragAction(widthDisplay / 2 - mPointFCenter.x, heightDisplay / 2 - mPointFCenter.y);
		}
	}

	/**
	 * 设置 和地图定位标记的 点击位置
	 */
	public void setOnClickIndex(int onClickIndex) {
		this.onClickIndex = onClickIndex;
	}

	public int getOnClickIndex() {
		return this.onClickIndex;
	}



	/**
	 * Loads the four mark bitmaps and builds every paint; called once from the constructor before
	 * any drawing.
	 */
	private void initParams(Context context) {
		//照片编辑标记
		copyMarkBM = BitmapFactory.decodeResource(getResources(),
				R.drawable.mark_copy);
		deleteMarkBM = BitmapFactory.decodeResource(getResources(),
				R.drawable.mark_delete);
		rotateMarkBM = BitmapFactory.decodeResource(getResources(),
				R.drawable.mark_rotate);
		resetMarkBM = BitmapFactory.decodeResource(getResources(),
				R.drawable.mark_reset);
		markerCopyRect = new RectF(0, 0, copyMarkBM.getWidth(),
				copyMarkBM.getHeight());
		markerDeleteRect = new RectF(0, 0, deleteMarkBM.getWidth(),
				deleteMarkBM.getHeight());
		markerRotateRect = new RectF(0, 0, rotateMarkBM.getWidth(),
				rotateMarkBM.getHeight());
		markerResetRect = new RectF(0, 0, resetMarkBM.getWidth(),
				resetMarkBM.getHeight());

		setBackgroundColor(Color.WHITE);

		// 初始化画笔
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(strokeRealColor);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeSize);

		// The copies share strokePaint's style, join, cap and width; only their colour differs.
		strokePaintT = new Paint(strokePaint);
		strokePaintT.setColor(Color.argb(88,
				Color.red(strokeColor),
				Color.green(strokeColor),
				Color.blue(strokeColor)));


		strokePaintS = new Paint(strokePaint);
		strokePaintS.setColor(Color.argb(255,
				Color.red(strokeColor),
				Color.green(strokeColor),
				Color.blue(strokeColor)));


		controlPaint = new Paint();
		controlPaint.setAntiAlias(true);
		controlPaint.setDither(true);
		controlPaint.setColor(Color.argb(168, 255, 0, 0));
		controlPaint.setStyle(Paint.Style.STROKE);
		controlPaint.setStrokeJoin(Paint.Join.ROUND);
		controlPaint.setStrokeCap(Paint.Cap.ROUND);
		controlPaint.setStrokeWidth(5f);

		controlPaintT = new Paint(controlPaint);
		controlPaintT.setColor(Color.argb(88, 255, 0, 0));


		// Black paint used by drawBlack.
		controlPaintBlack = new Paint(controlPaint);
		controlPaintBlack.setColor(Color.argb(168, 0, 0, 0));

		//设置边框颜色
		boardPaint=new Paint();
		boardPaint.setColor(Color.GRAY);
		// mContext is assigned in the constructor before initParams runs, so it is set here.
		boardPaint.setStrokeWidth(ScreenUtils.dip2px(mContext,0.8f));
		boardPaint.setStyle(Paint.Style.STROKE);

		// 20 dp in pixels: the shortest centre-to-finger distance onRotateAction accepts for
		// resizing.
		SCALE_MIN_LEN = ScreenUtils.dip2px(context, 20);
	}

	/**
	 * 设置画笔透明度
	 *
	 * @param strokeAlpha
	 */
	public void setStrokeAlpha(int strokeAlpha) {
		// Rebuilds strokeRealColor, which touch_down copies into the paint of each stroke started
		// afterwards.
		this.strokeAlpha = strokeAlpha;
		calculateColor();
		strokePaint.setStrokeWidth(strokeSize);
	}

	/**
	 * 设置画笔颜色，透明度使用当前设置的值
	 *
	 * @param strokeColor 颜色值，可直接传入Color类的值
	 */
	public void setStrokeColor(int strokeColor) {
		// Keeps the current alpha; only the RGB channels of the argument are used.
		this.strokeColor = strokeColor;
		calculateColor();
		strokePaint.setColor(strokeRealColor);
	}

	/**
	 * Example: strokeColor 0xff33b5e5 with alpha 188 gives 0xbc33b5e5.
	 */
	private void calculateColor() {
		strokeRealColor = Color.argb(strokeAlpha, Color.red(strokeColor),
				Color.green(strokeColor), Color.blue(strokeColor));
	}


	public SketchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initParams(context);
		// The touch listener is attached only when the view is focusable, so a non-focusable
		// instance ignores touches.
		if (isFocusable()) {
			setOnTouchListener(this);
		}
		invalidate();

		// getDefaultDisplay().getWidth() and getHeight() give the whole display in pixels, not the
		// view's size.
		widthDisplay = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		heightDisplay = ((WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are taken as given whatever the mode, so the view fills what its parent
		// offers.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {


		// Without data every event is still consumed, so nothing underneath receives it.
		if (app == null || app.getData() == null) {
			return true;
		}
		curX = event.getX();
		curY = event.getY();

		// ACTION_MASK strips the pointer index, so ACTION_POINTER_DOWN matches for any extra
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touch_down(event);
				this.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touch_move(event, false);
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touch_up(event);
				this.invalidate();
				break;
			// 双点按下
			case MotionEvent.ACTION_POINTER_DOWN:
				// Stores the pinch start distance; only a gesture already in ACTION_DRAG with
				// fingers more than 10 px apart switches to scaling.
				mStartDis = distance(event);
				float dis = spacing(event);
				if (actionMode == ACTION_DRAG && dis > 10f) {
					actionMode = ACTION_SCALE;
				}
				break;
			default:
				break;
		}

		// touch_move also updates these; doing it here keeps them current after events the switch
		// ignores.
		preX = curX;
		preY = curY;
		return true;
	}

	/**
	 * 求距离 两点
	 *
	 * @param event
	 * @return
	 */
	private float spacing(MotionEvent event) {

		// Needs at least two pointers; gives the same value as distance.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until hasInited is set and data exists.
		if (!hasInited || app == null || app.getData() == null) {
			return;
		}
		
		drawBackground(canvas);

		drawRecord(canvas);
		drawBlack(canvas);
		// The listener fires after every redraw, including the one caused by each touch move.
		if (onDrawChangedListener != null) {
			onDrawChangedListener.onDrawChanged();
		}
	}


	/**
	 * Draws pointBlack as a dot of radius 12 px after mapping it from map to view coordinates.
	 */
	private void drawBlack(Canvas canvas) {
		if (canvas != null && pointBlack != null) {
			RectF oval = null;
			PointF mPointF = RoutePath.getViewPointFormMapPoint(this, pointBlack);
			float radius = 12;
			oval = new RectF(
					mPointF.x - radius,
					mPointF.y - radius,
					mPointF.x + radius,
					mPointF.y + radius);
			canvas.drawOval(oval, controlPaintBlack);
		}
	}

	private void drawRecord(Canvas canvas) {

		drawRecord(canvas, true);
	}

	/**
	 * Draws in list order, so later records cover earlier ones: the map bitmap for each photo
	 * record, the outline when drawMarks is true, then every stroke record.
	 */
	private void drawRecord(Canvas canvas, boolean drawMarks) {

		if (canvas == null || app.getData() == null) {
			return;
		}

		for (PhotoRecord record : app.getData().photoRecordList) {
			if (app.getData().bitmapMap != null && record != null) {
				// A record without a matrix is given the identity, so the bitmap draws at its own
				// pixel size at the origin.
				if (record.matrix == null) {
					record.matrix = new Matrix();
				}
				canvas.drawBitmap(app.getData().bitmapMap, record.matrix, null);
			}
		}
		if (drawMarks && curPhotoRecord != null) {
			// 照片边框
			drawBoard(canvas, calculateCorners(curPhotoRecord));
		}
		//下面是笔的数据
		if (app.getData() == null || app.getData().strokeRecordList == null) {
			return;
		}
		// End point of the previous route path, passed into the next getPath call.
		PointF lastPoint = null;
		// Control points seen so far minus one, so the routes after the k-th control point
		// (counting from 0) have indexP == k.
		int indexP = -1;
		//绘制标记点
		for (StrokeRecord record : app.getData().strokeRecordList) {
			switch (record.type) {
				case 1:
				case 2:
				case 3://路线
					if (record.routePath != null) {
						if (record.paint == null) {
							record.paint = strokePaint;
						}
						// With no selection each path uses its own paint; otherwise the segment
						// after control point onClickIndex draws opaque and all others faded.
						if(onClickIndex == -1){
							canvas.drawPath(record.routePath.getPath(lastPoint),
									record.paint);
						}else {
							if(indexP == onClickIndex){
								canvas.drawPath(record.routePath.getPath(lastPoint),
										strokePaintS);
							}else{
								canvas.drawPath(record.routePath.getPath(lastPoint),
										strokePaintT);
							}
						}

						lastPoint = record.routePath.getEndPoint();
					}
					break;
				case 7://控制点
					// Example: with onClickIndex 1, control points 1 and 2, which bound the
					// selected segment, stay solid red and the others are faded.
					indexP++;
					PointF mPointF = record.routePath.getControlPoint();
					RectF oval = null;
					float radius = 12;
					if (mPointF != null) {
						oval = new RectF(
								mPointF.x - radius,
								mPointF.y - radius,
								mPointF.x + radius,
								mPointF.y + radius);
						if(indexP == onClickIndex || indexP == (1+onClickIndex) || onClickIndex == -1){
							canvas.drawOval(oval, controlPaint);
						}else{
							canvas.drawOval(oval, controlPaintT);
						}

					}
					break;
				case 4://椭圆
					canvas.drawOval(record.rect, record.paint);
					break;
				case 5://矩形
					canvas.drawRect(record.rect, record.paint);
					break;
				case 6://文本
					if (record.text == null) {
						break;
					}
					// StaticLayout wraps the text at textWidth pixels; the canvas is shifted to
					// the text offset and shifted back so later records are unaffected.
					StaticLayout staticLayout = new StaticLayout(record.text, record.textPaint, record.textWidth,
							Layout.Alignment.ALIGN_NORMAL, 1.0F, 0f, true);

					canvas.translate(record.textOffX, record.textOffY);//平移
					staticLayout.draw(canvas);
					canvas.translate(-record.textOffX, -record.textOffY);
					break;
			}

		}

	}

	/**
	 * 画边框
	 *
	 * @param canvas
	 * @param corners
	 */
	private void drawBoard(Canvas canvas, float[] corners) {
		// Joins the mapped corners top-left, top-right, bottom-right, bottom-left and back to the
		// start.
		Path path=new Path();
		path.moveTo(corners[0],corners[1]);
		path.lineTo(corners[2],corners[3]);
		path.lineTo(corners[4],corners[5]);
		path.lineTo(corners[6],corners[7]);
		path.lineTo(corners[0],corners[1]);
		canvas.drawPath(path,boardPaint);
	}

	/**
	 * Centres each mark bitmap on a corner and moves its hit rect there, so isInMarkRect tests
	 * where the mark was last drawn: copy top-left, delete top-right, rotate bottom-right, reset
	 * bottom-left.
	 */
	private void drawMarks(Canvas canvas, float[] corners) {
		float oX = corners[0] - markerCopyRect.width() / 2;
		float oY = corners[1] - markerCopyRect.height() / 2;
		markerCopyRect.offsetTo(oX, oY);
		canvas.drawBitmap(copyMarkBM, oX, oY, null);

		oX = corners[2] - markerDeleteRect.width() / 2;
		oY = corners[3] - markerDeleteRect.height() / 2;
		markerDeleteRect.offsetTo(oX, oY);
		canvas.drawBitmap(deleteMarkBM, oX, oY, null);

		oX = corners[4] - markerRotateRect.width() / 2;
		oY = corners[5] - markerRotateRect.height() / 2;
		markerRotateRect.offsetTo(oX, oY);
		canvas.drawBitmap(rotateMarkBM, oX, oY, null);

		oX = corners[6] - markerResetRect.width() / 2;
		oY = corners[7] - markerResetRect.height() / 2;
		markerResetRect.offsetTo(oX, oY);
		canvas.drawBitmap(resetMarkBM, oX, oY, null);
	}


	/**
	 * Maps the source rect's corners and centre through record.matrix; indexes 0 to 7 are x,y
	 * pairs clockwise from top-left and 8 to 9 are the centre. A null record gives null.
	 */
	public static float[] calculateCorners(PhotoRecord record) {
		if (record == null) {
			return null;
		}
		float[] src = new float[10];
		float[] dst = new float[10];
		src[0] = record.photoRectSrc.left;
		src[1] = record.photoRectSrc.top;
		src[2] = record.photoRectSrc.right;
		src[3] = record.photoRectSrc.top;
		src[4] = record.photoRectSrc.right;
		src[5] = record.photoRectSrc.bottom;
		src[6] = record.photoRectSrc.left;
		src[7] = record.photoRectSrc.bottom;

		src[8] = record.photoRectSrc.centerX();
		src[9] = record.photoRectSrc.centerY();

		record.matrix.mapPoints(dst, src);
		return dst;
	}


	/**
	 * 添加笔迹对象到绘图表
	 *
	 * @param record
	 */
	public void addStrokeRecord(StrokeRecord record) {
		// Appends to the drawn list without touching the redo list.
		app.getData().strokeRecordList.add(record);
		this.invalidate();
	}

	/**
	 * Starts a gesture: in EDIT_STROKE it builds curStrokeRecord and its paint from the current
	 * settings; in EDIT_MAP it decides what the touch acts on.
	 */
	private void touch_down(MotionEvent event) {
		moveMax = 0;
		downX = event.getX();
		downY = event.getY();

		if (editMode == EDIT_STROKE) {
			// 记录画笔轨迹
			curStrokeRecord = new StrokeRecord(strokeType);

			switch (strokeType) {
				case 1://擦除
					routePath = new RoutePath(this);
					routePath.moveTo(downX, downY);//起始点
					// Type 1 changes strokePaint itself to white at eraserSize; types 2 to 5 reset
					// colour and width before copying, so the change does not carry over to them.
					strokePaint.setColor(Color.WHITE);
					strokePaint.setStrokeWidth(eraserSize);

					// Each record gets its own Paint copy, so later changes to strokePaint leave
					// finished strokes unchanged.
					curStrokeRecord.paint = new Paint(strokePaint);
					curStrokeRecord.routePath = routePath;
					break;
				case 2:
				case 3://路线
					routePath = new RoutePath(this);
					routePath.moveTo(downX, downY);//起始点

					curStrokeRecord.routePath = routePath;

					strokePaint.setColor(strokeRealColor);
					strokePaint.setStrokeWidth(strokeSize);
					curStrokeRecord.paint = new Paint(strokePaint);
					break;
				case 4://椭圆
				case 5://矩形
					RectF rect = new RectF(downX, downY, downX, downY);
					curStrokeRecord.rect = rect;
					strokePaint.setColor(strokeRealColor);
					strokePaint.setStrokeWidth(strokeSize);
					curStrokeRecord.paint = new Paint(strokePaint);
					break;
				case 6://插入文本
					// Text records are handed to textWindowCallback and returned from early, so
					// the code below does not add them to the list.
					curStrokeRecord.textOffX = (int) downX;
					curStrokeRecord.textOffY = (int) downY;
					TextPaint paint = new TextPaint();
					paint.setColor(strokeRealColor);
					curStrokeRecord.textPaint = paint;

					textWindowCallback.onText(SketchView.this, curStrokeRecord);
					return;
			}
			// 添加路线点
			if(app.getData().strokeRecordList.size() == 0){//如果地图对象没有数据 就直接 补充一个控制点
				StrokeRecord controlRecord = new StrokeRecord(7);
				controlRecord.routePath = new RoutePath(this);
				controlRecord.routePath.setControlViewPoint(downX,downY);
				app.getData().strokeRecordList.add(controlRecord);
			}
			app.getData().strokeRecordList.add(curStrokeRecord);

		} else if (editMode == EDIT_MAP) {


			// Marks are tested first, then the current photo, then the others from the top down.
			float[] src = new float[]{downX, downY};
			if (isInMarkRect(src)) {
				return;
			}
			if (isInPhotoRect(curPhotoRecord, src)) {
				actionMode = ACTION_DRAG;
				return;
			}
			selectPhoto(src);
		}
	}

	/**
	 * 遍历list，查找被点击到的photorecord
	 *
	 * @param src
	 */
	private void selectPhoto(float[] src) {
		PhotoRecord photo = null;

		// Searches from the end so the photo drawn last, which lies on top, wins.
		for (int i = app.getData().photoRecordList.size() - 1; i >= 0; i--) {
			photo = app.getData().photoRecordList.get(i);
			if (isInPhotoRect(photo, src)) {
				break;
			}
			photo = null;
		}
		if (photo != null) {
			setCurPhotoRecord(photo);
			actionMode = ACTION_DRAG;
		} else {
			// A miss leaves moves doing nothing until the next down.
			actionMode = ACTION_NONE;
		}
	}

	/**
	 * Tests rotate, delete, copy and reset in that order; the first hit sets actionMode and
	 * returns true.
	 */
	private boolean isInMarkRect(float[] src) {

		//旋转
		if (markerRotateRect.contains(src[0], (int) src[1])) {
			actionMode = ACTION_ROTATE;
			return true;
		}
		//删除
		if (markerDeleteRect.contains(src[0], (int) src[1])) {
			// setCurPhotoRecord(null) leaves the photo list holding one null entry, which
			// drawRecord skips.
			app.getData().photoRecordList.remove(curPhotoRecord);
			setCurPhotoRecord(null);
			actionMode = ACTION_NONE;
			return true;
		}
		//复制
		if (markerCopyRect.contains(src[0], (int) src[1])) {
			// The copy starts from the current matrix shifted 20 dp right and down, then replaces
			// the list's only entry.
			PhotoRecord newPhotoRecord = initPhotoRecordNew(app.getData().bitmapMap);
			newPhotoRecord.matrix = new Matrix(curPhotoRecord.matrix);
			newPhotoRecord.matrix.postTranslate(
					ScreenUtils.dip2px(mContext, 20),
					ScreenUtils.dip2px(mContext, 20));//右下移动的距离
			setCurPhotoRecord(newPhotoRecord);
			actionMode = ACTION_NONE;
			return true;
		}
		//还原
		if (markerResetRect.contains(src[0], (int) src[1])) {
			// Clears scale and rotation and centres the photo at source size; e.g. 400×300 in a
			// 1080×1920 view is translated to (340, 810).
			curPhotoRecord.matrix.reset();
			curPhotoRecord.matrix.setTranslate(this.getWidth() / 2 - curPhotoRecord.photoRectSrc.width() / 2,
					this.getHeight() / 2 - curPhotoRecord.photoRectSrc.height() / 2);
			actionMode = ACTION_NONE;
			return true;
		}

		return false;
	}

	/**
	 * Maps the touch back through the inverse matrix, so a rotated or scaled photo is hit-tested
	 * against its source rect.
	 */
	private boolean isInPhotoRect(PhotoRecord record, float[] src) {
		if (record != null) {
			float[] dst = new float[2];
			Matrix mr = new Matrix();
			record.matrix.invert(mr);
			mr.mapPoints(dst, src);
			if (record.photoRectSrc.contains(dst[0], dst[1])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * up is true when called from touch_up, so a type 2 curve ends with quadToEnd.
	 */
	private void touch_move(MotionEvent event, boolean up) {
		if (editMode == EDIT_STROKE) {

			// A move with no path yet starts a new stroke here, but only for types 1 and 2. Ovals
			// and rectangles (4 and 5) need no path: their rect was made in touch_down.
			if (routePath == null && strokeType != 4 && strokeType != 5) {
				if(strokeType == 1 || strokeType == 2){
					touch_down(event);
				}
				return;
			}
			switch (strokeType) {
				case 1://擦除
					routePath.quadTo(preX, preY, curX, curY);
					break;
				case 2://曲线
					if (up) {
						routePath.quadToEnd(preX, preY, curX, curY);
					} else {
						routePath.quadTo(preX, preY, curX, curY);
					}
					break;
				case 3://直线
					// A straight line is rebuilt from the down point on every move, so only the
					// latest position counts.
					routePath.reset();
					routePath.moveTo(downX, downY);
					routePath.lineTo(curX, curY);
					break;
				case 4:
				case 5:
					// Normalises the corners whatever the drag direction; e.g. down (100,50) and
					// current (40,80) give (40,50,100,80).
					curStrokeRecord.rect
							.set((downX < curX ? downX : curX),
									(downY < curY ? downY : curY),
									(downX > curX ? downX : curX),
									(downY > curY ? downY : curY));
					break;
			}
		} else if (editMode == EDIT_MAP) {

			if (curPhotoRecord != null) {
				if (actionMode == ACTION_DRAG) {
					float moveDis = (float) Math.sqrt((curX - downX)
							* (curX - downX) + (curY - downY) * (curY - downY));
					if (moveDis > moveMax) {
						moveMax = moveDis;
					}
					// Pans by the change since the previous event, not since the down point.
					onDragAction(curX - preX, curY - preY);
				} else if (actionMode == ACTION_ROTATE) {//旋转
					onRotateAction(curPhotoRecord);
				} else if (actionMode == ACTION_SCALE) {
					setZoomMatrix(event);
				}
			}
		}

		preX = curX;
		preY = curY;
	}

	/**
	 * 根据双指距离缩放图片
	 *
	 * @param event
	 */
	private void setZoomMatrix(MotionEvent event) {
		// Each step scales by the new distance over the previous one, e.g. 200 to 220 px gives
		// 1.1; fingers within 10 px are skipped.
		if (event.getPointerCount() < 2) {
			return;
		}
		float distance = distance(event);
		if (distance > 10f) {
			// 缩放比例
			float scale = distance / mStartDis;

			mStartDis = distance;// 移动之后的计算放大倍数的手指again距离
			setZoomMatrix(scale);
		}
	}

	/**
	 * 设置屏幕缩放，控制缩放上下限大小
	 *
	 * @param scale
	 */
	private void setZoomMatrix(float scale) {
		// Three outcomes: if the scaled width would fall below the view width the photo is scaled
		// to fill it exactly; if the diagonal would pass the cap it is scaled to the cap;
		// otherwise it scales about getCenter's pivot.
		float[] corners = calculateCorners(curPhotoRecord);
		if (corners == null) {
			return;
		}
		//照片对角线长度
		float preLen = (float) Math.sqrt(Math.pow(corners[0] - corners[4], 2) + Math.pow(corners[1] - corners[5], 2));

		double mapLen = Math.sqrt(Math.pow(app.getData().mapWidth,2) + Math.pow(app.getData().mapHeight,2));
		double screenLen = Math.sqrt(Math.pow(widthDisplay,2) + Math.pow(heightDisplay,2));

		double factor;

		if (SystemUtil.isBlueStacks()) {
			factor = 0.5;
		} else {
			factor = 1.5;
		}
		// 允许的最大对角线长度
		mapLen = Math.max(Math.min(mapLen, 5000), 3 * screenLen) * factor;

		// 只处理缩小，或未超过上限时的放大
		if (!(scale < 1.0f || scale > 1.0f && preLen <= mapLen)) {
			return;
		}


		// 缩放照片边长，保持宽高比，若放大后在允许范围内则继续执行接下来的放大操作
		if ((corners[2] - corners[0]) * scale < getWidth()) {//缩小状态


			// 图片宽度小于屏幕宽度时，将图片宽度适配屏幕
			float desScale = ((float) getWidth()) / (corners[2] - corners[0]);
			// This pivot sends the left edge to 0 and the right edge to getWidth(); e.g. left 100,
			// width 540, view 1080 gives desScale 2 and focusX 200.
			float focusX = corners[0] * desScale / (desScale - 1);

			curPhotoRecord.matrix.postScale(desScale, desScale, focusX, getHeight() / 2);
			return;
		}

		if (scale * preLen > mapLen) {
			// Scales the diagonal to exactly the cap, about the view centre.
			float desScale = (float) (mapLen / preLen);
			curPhotoRecord.matrix.postScale(desScale, desScale, getWidth() / 2, getHeight() / 2);
			return;
		}

		PointF newPoint = getCenter(scale, corners);
		curPhotoRecord.matrix.postScale(scale, scale, newPoint.x, newPoint.y);
		return;
	}

	/**
	 * 获取缩放中心点，纵向取屏幕中心，横向根据图片两边位置取左边、屏幕宽度或中点
	 *
	 * @return
	 */
	private PointF getCenter(float scale, float[] corners) {
		// The vertical pivot is the view centre; the second horizontal test runs after the first
		// and wins when both hold.
		float pivotX = getWidth() / 2;
		float pivotY = getHeight() / 2;

		pivotX = (corners[2] - corners[0]) * scale < (corners[2] + corners[0]) ?
				0 : pivotX;

		pivotX = (corners[2] + corners[0]) + (corners[2] - corners[0]) * scale < 2 * widthDisplay ?
				widthDisplay : pivotX;
		return new PointF(pivotX, pivotY);
	}

	/**
	 * 计算两点距离
	 *
	 * @param event
	 * @return
	 */
	private float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 根据手势旋转图片
	 */
	private void onRotateAction(PhotoRecord record) {
		// The finger's distance from the centre sets the size; e.g. a 400×300 source has
		// half-diagonal 250, and with the current half-diagonal 250 a finger 300 px away scales by
		// 1.2.
		float[] corners = calculateCorners(record);

		// 缩放系数
		float scale = (float) Math.sqrt(Math.pow(curX - corners[8], 2) + Math.pow(curY - corners[9], 2));
		float origin = (float) Math.sqrt(Math.pow(corners[4] - corners[0], 2) + Math.pow(corners[5] - corners[1], 2)) / 2;
		double maxLen = Math.sqrt(Math.pow(record.photoRectSrc.width(), 2) + Math.pow(record.photoRectSrc.height(), 2)) / 2;
		if (scale >= maxLen * SCALE_MIN && scale >= SCALE_MIN_LEN && scale <= maxLen * SCALE_MAX) {
			scale /= origin;
			record.matrix.postScale(scale, scale, corners[8], corners[9]); // 以图片的中点做缩放点
		}

		// 旋转角度
		float step = 0;
		PointF vPre = new PointF();
		PointF vCur = new PointF();

		vPre.set(preX - corners[8], preY - corners[9]);
		vCur.set(curX - corners[8], curY - corners[9]);
		double aPre = getVectorLength(vPre);//向量的模
		double aCur = getVectorLength(vCur);

		// The cosine is capped at 1 so rounding just above 1 cannot make acos return NaN.
		double dotCross = vPre.x * vCur.x + vPre.y * vCur.y;
		double cosAngle = dotCross / (aPre * aCur);
		step = (float) (Math.acos(cosAngle > 1 ? 1 : cosAngle) * 180 / Math.PI);

		// 旋转方向
		vPre.x /= aPre;
		vPre.y /= aPre;
		vCur.x /= aCur;
		vCur.y /= aCur;
		// vCross is vCur turned a quarter turn; the sign of its dot product with vPre sets the
		// direction of the turn.
		PointF vCross = new PointF(vCur.y, -vCur.x);
		dotCross = vPre.x * vCross.x + vPre.y * vCross.y;
		step = dotCross > 0 ? step : -step;

		// Turns by the angle in degrees about the current centre.
		record.matrix.postRotate(step, corners[8], corners[9]);
	}


	double getVectorLength(PointF mPointF) {
		return Math.sqrt(mPointF.x * mPointF.x + mPointF.y * mPointF.y);
	}


	/**
	 * 根据手势移动图片
	 *
	 * @param dx
	 * @param dy
	 */
	private void onDragAction(float dx, float dy) {
		// Both deltas are clamped before translating, and the result is cut to whole pixels.
		float[] corners = calculateCorners(curPhotoRecord);
		dy = checkDyBound(corners, dy);
		dx = checkDxBound(corners, dx);
		curPhotoRecord.matrix.postTranslate((int) dx, (int) dy);
	}

	/**
	 * 限制图片拖动范围<br/>
	 * 超过屏幕大小的边拖动不能离开屏幕边界<br/>
	 * 未超屏幕的边不能超过屏幕边界
	 *
	 * @param corners
	 * @param dy
	 * @return
	 */
	private float checkDyBound(float[] corners, float dy) {
		// Shorter than the view, the photo may not leave it; taller, no gap may open at either
		// edge. E.g. height 500, view 1000, bottom 900, dy 150 gives dy 100.
		float viewHeight = getHeight();
		if ((corners[5] - corners[1]) < viewHeight) { // 高度未超过屏幕
			if ((corners[5] + dy) > viewHeight) {
				if (corners[5] < viewHeight) {
					dy = viewHeight - corners[5];
				} else if (dy > 0) {
					dy = 0;
				}
			} else
				// 上边越界
				if ((corners[1] + dy) < 0) {
					if (corners[1] > 0) {
						dy = -corners[1];
					} else if (dy < 0) {
						dy = 0;
					}
				}
		} else { // 高度超过屏幕
			if ((corners[5] + dy) < viewHeight) {
				if (corners[5] > viewHeight) {
					dy = viewHeight - corners[5];
				} else if (dy < 0) {
					dy = 0;
				}
			} else if ((corners[1] + dy) > 0) {
				if (corners[1] < 0) {
					dy = -corners[1];
				} else if (dy > 0) {
					dy = 0;
				}
			}
		}
		return dy;
	}

	/**
	 * 限制图片拖动范围<br/>
	 * 超过屏幕大小的边拖动不能离开屏幕边界<br/>
	 * 未超屏幕的边不能超过屏幕边界
	 *
	 * @param corners
	 * @param dx
	 * @return
	 */
	private float checkDxBound(float[] corners, float dx) {
		// Same rule horizontally; e.g. width 2000 in a 1080 view with left at -50 and dx 80 gives
		// dx 50, stopping the left edge at 0.
		float viewWidth = getWidth();
		if ((corners[2] - corners[0]) < viewWidth) { // 宽度未超过屏幕
			if ((corners[2] + dx) > viewWidth) {
				if (corners[2] < viewWidth) {
					dx = viewWidth - corners[2];
				} else if (dx > 0) {
					dx = 0;
				}
			} else
				// 左边越界
				if ((corners[0] + dx) < 0) {
					if (corners[0] > 0) {
						dx = -corners[0];
					} else if (dx < 0) {
						dx = 0;
					}
				}
		} else { // 宽度超过屏幕
			if ((corners[2] + dx) < viewWidth) {
				if (corners[2] > viewWidth) {
					dx = viewWidth - corners[2];
				} else if (dx < 0) {
					dx = 0;
				}
			} else if ((corners[0] + dx) > 0) {
				if (corners[0] < 0) {
					dx = -corners[0];
				} else if (dx > 0) {
					dx = 0;
				}
			}
		}
		return dx;
	}

	private void touch_up(MotionEvent event) {

		// A freehand curve is always finished with quadToEnd and never counted as a click.
		if (editMode == EDIT_STROKE && strokeType == 2) {
			touch_move(event, true);
			return;
		}
		// 检测是否是点击
		float moveDis = (float) Math.sqrt((curX - downX) * (curX - downX)
				+ (curY - downY) * (curY - downY));
		if (moveDis > moveMax) {
			moveMax = moveDis;
		}
		// Under 18 px of total movement counts as a click: the listener gets the up position and
		// no final move is applied.
		if (moveMax < 18) {
			if (onClickListen != null) {
				onClickListen.onClick(event.getX(), event.getY());
			}
		} else {
			touch_move(event, true);
		}
	}


	/*****
	 * 获取画板截图
	 *
	 * @return
	 */
	@NonNull
	public Bitmap getResultBitmap() {

		// RGB_565 holds no alpha; the snapshot is mWidth×mHeight from the last measure and leaves
		// out the outline.
		Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mBitmap);
		// 去锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		drawBackground(canvas);

		drawRecord(canvas, false);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();

		return mBitmap;

	}


	/**
	 * Counts control points, minus one when a list of two or more ends with one; e.g. types
	 * [7,2,7] give 1.
	 */
	public int getCurControlPointNo() {
		int index = 0;
		for (int j = 0; j < app.getData().strokeRecordList.size(); j++) {
			if (app.getData().strokeRecordList.get(j).type == 7) {
				index++;
			}
		}

		int lastIndex = app.getData().strokeRecordList.size() - 1;
		if (lastIndex > 0 && app.getData().strokeRecordList.get(lastIndex).type == 7) {
			index--;
		}


		return index;
	}

	/**
	 * Searches backward from the second-to-last entry, so a control point in the last slot is
	 * skipped; fewer than two entries give null.
	 */
	public StrokeRecord getCurControlPoint() {
		int lastIndex = app.getData().strokeRecordList.size() - 1;

		if (lastIndex > 0) {
			for (int i = lastIndex - 1; i >= 0; i--) {
				if (app.getData().strokeRecordList.get(i).type == 7) {
					return app.getData().strokeRecordList.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Works only after a type 2 stroke; the new control point is placed at that stroke's end
	 * point.
	 */
	public void addControlPoint() {
		if (app.getData().strokeRecordList.size() > 0) {
			int indexP = app.getData().strokeRecordList.size()-1;
			//最后一条是路线
			if(app.getData().strokeRecordList.get(indexP).type == 2 ){
				PointF mPointF = app.getData().strokeRecordList.get(indexP).routePath.getEndPoint();
				//创建
				StrokeRecord controlRecord = new StrokeRecord(7);
				controlRecord.routePath = new RoutePath(this);
				controlRecord.routePath.setControlMapPoint(mPointF);
				app.getData().strokeRecordList.add(controlRecord);
				invalidate();
			}
		}
	}

	/**
	 * 撤销
	 */
	public void undo() {
		// Moves the last record onto the redo stack.
		if (app.getData().strokeRecordList.size() > 0) {
			app.getData().strokeRedoList.add(
					app.getData().strokeRecordList.get(app.getData().strokeRecordList.size() - 1));
			app.getData().strokeRecordList.remove(app.getData().strokeRecordList.size() - 1);
			// 只剩一个控制点时一并移除 (kept for redo, which brings it back with the stroke)
			if (app.getData().strokeRecordList.size() == 1 && app.getData().strokeRecordList.get(0).type == 7) {
				app.getData().strokeRedoList.add(app.getData().strokeRecordList.remove(0));
			}

			invalidate();
		}
	}

	/**
	 * 重做
	 */
	public void redo() {
		// Moves the top of the redo stack back to the end of the record list; invalidate runs even
		// when there was nothing to redo.
		if (app.getData().strokeRedoList.size() > 0) {
			app.getData().strokeRecordList.add(
					app.getData().strokeRedoList.get(app.getData().strokeRedoList.size() - 1));
			app.getData().strokeRedoList.remove(app.getData().strokeRedoList.size() - 1);
			// A lone start control point came off with the stroke after it: that stroke comes back too.
			if (app.getData().strokeRecordList.size() == 1 && app.getData().strokeRecordList.get(0).type == 7
					&& app.getData().strokeRedoList.size() > 0) {
				redo();
			}
		}
		this.invalidate();
	}

	public int getRedoCount() {
		if (app.getData().strokeRedoList != null) {
			return app.getData().strokeRedoList.size();
		}
		return 0;
	}

	/**
	 * Sum of stroke and photo records, or 0 when either list is null.
	 */
	public int getRecordCount() {
		if (app.getData().strokeRecordList != null && app.getData().photoRecordList != null) {
			return app.getData().strokeRecordList.size() + app.getData().photoRecordList.size();
		}
		return 0;
	}

	public int getStrokeRecordCount() {
		if (app.getData().strokeRecordList != null) {
			return app.getData().strokeRecordList.size();
		}
		return 0;
	}

	public int getStrokeSize() {
		return Math.round(strokeSize);
	}

	/**
	 * 设置宽度/设置大小
	 *
	 * @param size
	 * @param strokeType
	 *            1 擦除宽度, 2 画笔宽度
	 */
	public void setSize(int size, int strokeType) {
		// Other values are ignored; the new size applies only to strokes started afterwards.
		switch (strokeType) {
			case 1:
				eraserSize = size;
				break;
			case 2:
				strokeSize = size;
				break;

			default:
				break;
		}
	}

	public void setOnDrawChangedListener(OnDrawChangedListener listener) {
		this.onDrawChangedListener = listener;
	}


	/**
	 * 设置照片
	 */
	public void setPhotoByPath(Bitmap bitmap) {
		// Builds a record sized to the bitmap, or to the map when it is null, and makes it the
		// only photo.
		setCurPhotoRecord(initPhotoRecordNew(bitmap));
	}


	/**
	 * 设置图片
	 *
	 * @return
	 */
	private PhotoRecord initPhotoRecordNew(Bitmap bitmap) {
		// Fits the image to the display width and centres it vertically; e.g. 2000×1000 on
		// 1080×1920 gives scale 0.54 and a y shift of (1920 − 540) / 2 = 690.
		PhotoRecord imageRecord = new PhotoRecord();


		if (bitmap != null) {
			mImageWidth = bitmap.getWidth();
			mImageHeight = bitmap.getHeight();
		} else {
			if (app.getData() == null || app.getData().mapWidth <= 0 || app.getData().mapHeight <= 0) {
				mImageWidth = 0;
				mImageHeight = 0;
			} else {
				mImageWidth = app.getData().mapWidth;
				mImageHeight = app.getData().mapHeight;
			}
		}


		float scale = (widthDisplay * 1.0f / mImageWidth);
		imageRecord.photoRectSrc = new RectF(0, 0, mImageWidth, mImageHeight);
		imageRecord.scaleMax = (mImageWidth * 1.0f / widthDisplay);
		imageRecord.matrix = new Matrix();
		imageRecord.matrix.postScale(scale, scale);//平面缩放
		imageRecord.matrix.postTranslate(0,
				((heightDisplay - widthDisplay * mImageHeight * 1.0f / mImageWidth))/2);//平面移动
		return imageRecord;
	}


	/**
	 * 设置加载的图片到当前list，以及利用curo替换当前地图数据对象
	 *
	 * @param photoRecord
	 */
	private void setCurPhotoRecord(PhotoRecord photoRecord) {

		// The photo list keeps a single entry: it is cleared and the given record, even null, is
		// added.
		if (app.getData() != null && app.getData().photoRecordList != null) {
			app.getData().photoRecordList.clear();
			app.getData().photoRecordList.add(photoRecord);
		}

		this.curPhotoRecord = photoRecord;
	}

	/**
	 * 加载SD中的图片 且在首次加载时初始化 sketchData.mapWidth  sketchData.mapHeight
	 *
	 * @param sketchData
	 * @return
	 */
	public static Bitmap getSDCardPhoto(Context mContext, SketchData sketchData) {
		// Reads only the header first; mapWidth and mapHeight are stored only when both are 0, a
		// mismatch is only logged, and each branch decodes with 2800, 2800. A missing file gives
		// null.
		String path = sketchData.getMapPath();
		Bitmap bitmap = null;
		File file = new File(path);
		if (file.exists()) {
			//初始化  sketchData.mapWidth  sketchData.mapHeight
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (sketchData.mapWidth == 0 && sketchData.mapHeight == 0) {//第一次 不存在 存贮
				sketchData.mapWidth = options.outWidth;
				sketchData.mapHeight = options.outHeight;
				return BitmapUtils.decodeSampleBitMap(mContext, path, 2800, 2800);
			} else if (sketchData.mapWidth != options.outWidth || sketchData.mapHeight != options.outHeight) {
				//地图尺寸与存储的尺寸不一致
				Log.v("TEST", "sketchData.mapWidth =" + sketchData.mapWidth);
				Log.v("TEST", "options.outWidth =" + options.outWidth);
				Log.v("TEST", "sketchData.mapHeight =" + sketchData.mapHeight);
				Log.v("TEST", "options.outHeight =" + options.outHeight);
				return BitmapUtils.decodeSampleBitMap(mContext, path, 2800, 2800);
			}else{
				return BitmapUtils.decodeSampleBitMap(mContext, path, 2800, 2800);
			}
		}
		return bitmap;
	}

	public Bitmap getAssetsPhoto(String path) {
		return BitmapUtils.getBitmapFromAssets(mContext, path);
	}


	private void drawBackground(Canvas canvas) {
	}


	public void setBackgroundByPath(String path) {}


	/**
	 * 设置当前编辑的模式 编辑笔触还是编辑照片
	 *
	 * @param editMode
	 */
	public void setEditMode(int editMode) {
		this.editMode = editMode;
		invalidate();
	}

	/*****
	 * 清除当前照片
	 *
	 */
	public void erase() {
		// Clears only curPhotoRecord, so the map bitmap still draws from the photo list but the
		// outline and photo moves stop.
		curPhotoRecord = null;
		System.gc();
		invalidate();
	}

	public int getEditMode() {
		return editMode;
	}


	/**
	 * 获取添加航线点的 位置信息
	 *
	 * @param index
	 * @param x
	 * @param y
	 * @return 最靠近最近点 插入位置前的 其实索引  id
	 */
	public RouteAddPoint getRouteAddPoint(int index, float x, float y) {

		// Maps the touch to map coordinates and finds the nearest point among type 2 strokes after
		// control point index, returning it with its stroke and point indexes; with none found the
		// point is null and both indexes are -1.
		RouteAddPoint routeAddPoint = null;

		SketchData sketchData = app.getData();
		if (sketchData == null || index < 0) {
			return routeAddPoint;
		}
		PointF mPointMapTempClick = null;
		PointF mPointFCom = new PointF(x, y);
		//把 view 体系的 坐标点 转换为 点击 地图的点位
		PointF mapPoint = RoutePath.getMapPointFormViewPoint(sketchData, mPointFCom);
		int indexP = -1;
		int tempSIndex = -1;
		int tempPIndex = -1;

		//遍历所有的 点将 找到 和原始点 最近的点
		for (int k = 0; k < sketchData.strokeRecordList.size(); k++) {
			StrokeRecord itemStroke = sketchData.strokeRecordList.get(k);
			if (itemStroke.type == 7) {
				indexP++;
			} else if (itemStroke.type == 2) {
				if (indexP == index) {//找到控制点之后
					for (int j = 0; j < itemStroke.routePath.pointFList.size(); j++) {
						PointF pointF = itemStroke.routePath.pointFList.get(j);
						if (mPointMapTempClick == null) {
							mPointMapTempClick = pointF;
							tempSIndex = k;
							tempPIndex = j;
						} else if (twoPointD(pointF,mapPoint) < twoPointD(mPointMapTempClick,mapPoint)) {
							mPointMapTempClick = pointF;
							tempSIndex = k;
							tempPIndex = j;
						}
					}

				}
			}
			// Stops once the next control point is passed, since later strokes belong to other
			// segments.
			if (indexP > index) {
				break;
			}

		}
		routeAddPoint = new RouteAddPoint(mPointMapTempClick,tempSIndex,tempPIndex);
		return routeAddPoint;
	}


	/**
	 * @param sketchData
	 * @param x
	 * @param y
	 * @return 找到最近的点 并且 返回当前 的id 或者-1
	 */
	public static int getClickIndex(SketchData sketchData, float x, float y) {
		// Finds the route point nearest the touch over all type 2 strokes and returns the number
		// of the control point before it, but only if that point lies within 20 view pixels of the
		// touch; otherwise -1.
		int index = -1;
		if (sketchData.strokeRecordList == null || sketchData.strokeRecordList.size() == 0 ||
				sketchData.photoRecordList == null || sketchData.photoRecordList.size() == 0) {
			return index;
		}


		PointF mPointMapTempClick = null;
		PointF mPointFCom = new PointF(x, y);
		PointF mapPoint = RoutePath.getMapPointFormViewPoint(sketchData, mPointFCom);
		int indexP = -1;
		for (StrokeRecord itemStroke : sketchData.strokeRecordList) {
			if (itemStroke.type == 7) {
				indexP++;
			} else if (itemStroke.type == 2) {
				for (PointF pointF : itemStroke.routePath.pointFList) {

					// Only a strictly closer point replaces the current one, so on a tie the
					// earlier point is kept.
					if (mPointMapTempClick == null) {
						mPointMapTempClick = pointF;
						//跟新索引
						index = indexP;
					} else if (twoPointD(pointF, mapPoint) < twoPointD(mPointMapTempClick, mapPoint)) {
						mPointMapTempClick = pointF;
						//跟新索引
						index = indexP;
					}

				}
			}
		}

		// No route point at all: nothing can be near the touch.
		if (mPointMapTempClick == null) {
			return -1;
		}
		//最短距离设置为 20像素
		PointF pointViewMark = RoutePath.getViewPointFormMapPoint(sketchData,mPointMapTempClick);
		if(twoPointD(pointViewMark,mPointFCom) < 20){
			return index;
		}
		return -1;
	}

	public static double twoPointD(PointF mPointFA,PointF mPointFB){
		return Math.sqrt((mPointFA.x - mPointFB.x) * (mPointFA.x - mPointFB.x) + (mPointFA.y - mPointFB.y) * (mPointFA.y - mPointFB.y));
	}




	/**
	 * Called at the end of each onDraw that gets past its guard.
	 */
	public interface OnDrawChangedListener {
		void onDrawChanged();
	}

	/**
	 * Receives the text record made on a type 6 down; the view does not add it to the list itself.
	 */
	public interface TextWindowCallback {
		void onText(View view, StrokeRecord record);
	}

	/**
	 * Receives the up position of a gesture that moved less than 18 px.
	 */
	public interface OnClickListening {
		void onClick(float x, float y);
	}

	public void setOnClickListening(OnClickListening onClickListening) {
		this.onClickListen = onClickListening;
	}

	//获取控制点
	public static StrokeRecord getControlRecord(SketchData sketchData,int index) {
		int indexP = -1;
		for (StrokeRecord itemStroke : sketchData.strokeRecordList) {
			if (itemStroke.type == 7) {
				indexP ++;
				if(indexP == index){
					return itemStroke;
				}
			}

		}
		return null;

	}
}
