/*
 * Lets the user outline crop shapes with a finger over an image that may be zoomed or moved, and
 * keeps each closed outline in step with the image. Touches feed the inherited brush stroke. While
 * the finger moves, checkConnection decides whether the stroke may close, and on lift addPath
 * closes it and stores it with the image matrix of that moment. pathContainer keeps the stored
 * shapes in order, with null entries marking a clear, and drawing, cropping and saving walk it
 * from the end back to the last null. Before drawing or export, each stored shape is remapped by
 * getComputedMatrix to the matrix last given to setCurrentImageViewMatrix.
 */
package jp.quatenex.pick.android.camera.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.param.PhotoStampEditParam;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPathInfo;
import jp.quatenex.pick.android.camera.crop.model.FreeDrawPathInfoSaveInstance;
import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.PointItem;
import jp.quatenex.pick.android.camera.deco.brush.PaintBrush;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.TouchHelper;

/**
 * 기능 - 자르기 화면의 이미지를 손가락으로 그림
 * 그린 이미지 외 부분은 반투명 처리되며, 재 드로잉 할 수 있다(계속 그릴 수 있다).
 * 그린 이미지가 확대/축소/이동 하더라도 같은 위치/크기를 유지한다.
 */
public class FreeDrawDrawingStrategy  extends PaintBrush implements FreeDrawStrategy  {

	private static final int DRAWING_LINE_THICKNESS = 4;
	private static final int DRAWING_LINE_COLOR = 0xffd2ff00;
	private static final int CONNECTED_LINE_THICKNESS = 3;
	private static final int CONNECTED_LINE_COLOR = 0xff36ff00;
	private static final int PREIVEW_PAINT_COLOR = 0xff3d4650;
	/**
	 * The alpha byte 0xb2 leaves the dimmed area outside the shapes partly see-through.
	 */
	private static final int OUT_SIDE_COLOR = 0xb223282f;
	private static final String PRAM_PATH_INFO_SAVE_LIST = "paramPathInfoSaveList";
	
	private int connectionDistance = 0;				//자연스럽게 선을 연결하는 거리
	private boolean ableToConnection = false;		//선 연결 가능 여부
	private boolean isTouchMove = false;			//터치 이동여부
	private boolean isSatisfiedDistance = false;			//시작점과 현재 좌표가 연결 가능거리만큼이 떨어지고 모양(면적)을 가지고 있는지 여부
	
	/**
	 * Closed shapes in the order drawn. A null entry marks a clear, and only entries after the
	 * last null are live, so undo can drop the null to bring earlier shapes back.
	 */
	private ArrayList<FreeDrawPathInfo> pathContainer = new ArrayList<FreeDrawPathInfo>();
	private final Paint connectionPaint = new Paint();
	private final Paint outsidePaint = new Paint();
	private final Paint dashPaint = new Paint();
	private final Paint previewPaint = new Paint();
	
	/**
	 * Each stored shape is mapped from its own saved matrix to this one.
	 */
	private Matrix currentMatrix = new Matrix();
	private boolean previewMode = false;
	private PointF touchDownCoord = new PointF();
	private int touchSlop = 0;
	/**
	 * Scratch buffers reused on each call. transformPath and computedMatrix are handed back to
	 * callers and overwritten by the next call, so callers use them at once.
	 */
	private float[] matrixValues1 = new float[9];
	private float[] matrixValues2 = new float[9];
	private Matrix computedMatrix = new Matrix();
	private RectF computedRect = new RectF();
	private Path transformPath = new Path();
	private float[] points = new float[2];

	public FreeDrawDrawingStrategy(Context context) {
		super();
		
		resetPath(false);
		setThickness(DRAWING_LINE_THICKNESS);
		setColor(DRAWING_LINE_COLOR);

		// Twice the connected width, because drawFinishedPath draws with this paint on a canvas
		// clipped to outside every shape, so any part inside the shapes is cut off.
		connectionPaint.setStrokeWidth(CONNECTED_LINE_THICKNESS * 2);
		connectionPaint.setColor(CONNECTED_LINE_COLOR);
		setPaintDefaultProperties(connectionPaint);
		
		dashPaint.setStrokeWidth(CONNECTED_LINE_THICKNESS);
		dashPaint.setColor(CONNECTED_LINE_COLOR);
		setPaintDefaultProperties(dashPaint);
		// Dashes 6 on and 6 off, starting 2 into the pattern, for the hint line from the stroke's
		// start to its latest point.
		DashPathEffect dPathEffect = new DashPathEffect(
                new float[] { 6, 6, 6, 6 }, 2);
		dashPaint.setPathEffect(dPathEffect);
		
		outsidePaint.setColor(OUT_SIDE_COLOR);
		previewPaint.setColor(PREIVEW_PAINT_COLOR);
		
		// A stroke may close when its latest point is within this many pixels of its start.
		connectionDistance = context.getResources().getDimensionPixelSize(R.dimen.free_draw_drawing_crop_connection_distance);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		setIgnoreForceTouchDown(true);
		setAreaInvalidate(false);
	}
	
	@Override
	public TouchResult onTouchEvent(View parent, MotionEvent event, RectF availableRect) {
		// The action is unmasked, so a second finger's pointer down or up falls to the default
		// case.
		final int action = event.getAction();
		final float touchX = event.getX();
		final float touchY = event.getY();
		TouchResult result = null;
		
		switch (action) {
			// On lift the stroke is stored only if it could close, and the live stroke is cleared
			// either way.
			case MotionEvent.ACTION_UP: {
				isTouchMove = false;
				isSatisfiedDistance = false;
				addPath();
				clearPath();
				parent.invalidate();
				result = new TouchResult(true, true);
				break;
			}
			// Spacing is zero on down, so the move case leaves isTouchMove false.
			case MotionEvent.ACTION_DOWN: {
				touchDownCoord.set(touchX, touchY);
				//This statement is intended.
			}
			case MotionEvent.ACTION_MOVE: {
				// Once movement passes touch slop this stays true until lift, which hides the
				// dimming in clipPath while drawing.
				if (isTouchMove == false) {
					final float spacing = TouchHelper.spacing(touchX, touchY, touchDownCoord.xPos, touchDownCoord.yPos);
					isTouchMove = spacing > touchSlop;
				}
				// Recomputed on each down and move, then read by addPath on lift and by onDraw.
				ableToConnection = checkConnection(touchX, touchY);
				//This statement is intended.
			}
			default: {
				// In preview mode touches are consumed but nothing is drawn.
				if (previewMode) {
					result = new TouchResult(true, true);
				} else {
					//drawing대상여부는 frameDrawable영역을 벗어나지 않도록 한다
					boolean isDrawable = super.processTouchEvent(parent, event, availableRect, false);
					result = new TouchResult(isDrawable, true);
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Closes the stroke by appending its start point, then stores it with the current matrix
	 * unless every point already lies inside the union of live shapes. With no live shapes the
	 * merged region is empty, contains fails at the first point, and the shape is stored.
	 */
	private void addPath() {
		if (ableToConnection == false || pathList.isEmpty()) {
			return;
		}
		final PointF startPoint = pathList.get(0);
		pathList.add(startPoint);
		path.lineTo(startPoint.xPos, startPoint.yPos);

		boolean isIncludePoint = false;
		final Path mergedPath = getMergedPath();
		final RectF boundRect = new RectF();
		mergedPath.computeBounds(boundRect, true);
		
		final Region region = new Region();
		// Region.setPath needs a clip region, so the path bounds truncated to ints serve as one.
		region.setPath(mergedPath, new Region((int)boundRect.left, (int)boundRect.top, (int)boundRect.right, (int)boundRect.bottom));

		// Stops at the first point outside; isIncludePoint ends true only if every point,
		// including the appended start, is inside.
		for (PointF point : pathList) {
			isIncludePoint = region.contains((int)point.xPos, (int)point.yPos);
			if (isIncludePoint == false) {
				break;
			}
		}

		if (isIncludePoint == false) {
			//중복되는 경로가 있을 경우 넣지 않는다.
			//기존에 있던 경로를 다시 그리는 구조이기때문에 1을 그으면 1패스(경로내용), 2를그으면 2패스, 3을 그으면 3패스 .. 해당하는 Path로 넣는다
			final FreeDrawPathInfo pathInfo = new FreeDrawPathInfo(path, currentMatrix, pathList);
			pathContainer.add(pathInfo);
		}
	}

	/**
	 * Once the stroke has passed the size test, it may close at any distance when its start and
	 * current point both lie inside stored shapes. Otherwise the longest side of its bounds must
	 * reach connectionDistance / 2 (integer division), and the current point must be within
	 * connectionDistance of the start: with a distance of 40, bounds of 25 and a gap of 30 pass,
	 * while bounds of 15 fail.
	 */
	private boolean checkConnection(float currentX, float currentY) {
		boolean result = false;
		
		if (pathList.isEmpty() == false) {
			final PointF startPoint = pathList.get(0);
			final PointF currentPoint = new PointF(currentX, currentY);
			boolean isContain = false;

			if (isSatisfiedDistance == true) {
				final Path mergedPath = getMergedPath();
				final RectF boundRect = new RectF();
				mergedPath.computeBounds(boundRect, true);
				
				final Region region = new Region();
				region.setPath(mergedPath, new Region((int)boundRect.left, (int)boundRect.top, (int)boundRect.right, (int)boundRect.bottom));
				
				isContain = region.contains((int)startPoint.xPos, (int)startPoint.yPos) && region.contains((int)currentPoint.xPos, (int)currentPoint.yPos);
				if (isContain == true) {
					return true;
				}
			}
			
			final RectF boundRect = new RectF();
			path.computeBounds(boundRect, true);
			float boundSize = Math.max(boundRect.width(), boundRect.height());

			if (boundSize < connectionDistance / 2) {	//그리는 path의 bound가 지정된 범위를 넘어야 선연결이 가능하다
				return false;
			}

			// Stays set until lift, so the inside-shapes check above applies to later moves of
			// this stroke.
			isSatisfiedDistance  = true;
			result = TouchHelper.spacing(startPoint, currentPoint) <= connectionDistance;
		}
		
		return result;
	}
	
	/**
	 * Draws the stored shapes and dimming first, then the live stroke, then the closing hint, and
	 * in the minimap a dot at the latest point.
	 */
	public void onDraw(View parent, Canvas parentCanvas, boolean fromPreviewMinimap) {
		if (ableToConnection == true) {
			// The live stroke takes the connected width and color whenever the latest touch left
			// it closable.
			setThickness(CONNECTED_LINE_THICKNESS);
			setColor(CONNECTED_LINE_COLOR);
		} else {
			setThickness(DRAWING_LINE_THICKNESS);
			setColor(DRAWING_LINE_COLOR);
		}
		drawFinishedPath(parent, parentCanvas, fromPreviewMinimap);
		
		if (previewMode == false) {
			super.processDraw(parentCanvas);
		}
		
		//연결되는 선 표시
		if (ableToConnection == true && pathList.isEmpty() == false) {	
			final PointF startPoint = pathList.get(0);
			final PointF lastPoint = pathList.get(pathList.size() - 1);
			parentCanvas.drawLine(startPoint.xPos, startPoint.yPos, lastPoint.xPos, lastPoint.yPos, dashPaint);
		}
		
		//작업중 경로가 있을 때 점을 표시한다
		if (fromPreviewMinimap && pathList.isEmpty() == false) {
			final PointF lastPoint = pathList.get(pathList.size() - 1);
			// The old style is put back so later stroke drawing keeps its own style.
			final Paint.Style oldStyle = paint.getStyle();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			parentCanvas.drawCircle(lastPoint.xPos, lastPoint.yPos, 4, paint);
			paint.setStyle(oldStyle);
		}
	}

	//draw시 각 Path마다 Canvas를 오리는 방법 -> drawPath를 호출할 경우 한 Path만 그려진다
	private void drawFinishedPath(View parent, Canvas parentCanvas, boolean fromPreviewMinimap) {
		if (pathContainer.isEmpty() == true) {
			return;
		}
		
		final int pathCount = pathContainer.size();
		final FreeDrawPathInfo endInfo = pathContainer.get(pathCount - 1);
		if (endInfo == null) {
			return;
		}
		clipPath(parent, parentCanvas, fromPreviewMinimap);
		if (previewMode == true) {
			return;
		}
		final Path mergePath = new Path();
		
		//마지막 것 부터가 가장 안쪽으로 첫번째 것이 가장 바깥쪽 path
		parentCanvas.save();
		for (int i = pathCount - 1; i >= 0; i--) {
			final FreeDrawPathInfo info = pathContainer.get(i);
			if (info == null) {
				break;
			}
			
			final Path pathItem = getTransformPath(info);
			mergePath.addPath(pathItem);
			parentCanvas.clipPath(pathItem, Region.Op.DIFFERENCE);
		}

		parentCanvas.drawPath(mergePath, connectionPaint);
		parentCanvas.restore();
	}
	
	//Path내부를 오려서 Canvas에 넣는다
	private void clipPath(View parent, Canvas canvas, boolean fromPreviewMinimap) {
		if (isTouchMove == true && previewMode == false) {
			return;
		}

		//FIXME [REFACTOR]clip외부를 drawingRect. 이 부분은 여기 말고 다른 곳으로 빼라
		canvas.save();
		final int pathCount = pathContainer.size();
		
		for (int i = pathCount - 1; i >= 0; i--) {
			final FreeDrawPathInfo info = pathContainer.get(i);
			if (info == null) {
				break;
			}
			
			final Path pathItem = getTransformPath(info);
			canvas.clipPath(pathItem, Region.Op.DIFFERENCE);
		}
		if (fromPreviewMinimap == false) {
			final Rect bounds = new Rect();
			parent.getDrawingRect(bounds);
			canvas.drawRect(bounds, previewMode ? previewPaint : outsidePaint);
		}
		canvas.restore();
	}
	
	//sourcePath의 matrix(원본)와 현재 모양으로 변경할 포멧 비교해서 마지막 포멧대로 리턴
	private Path getTransformPath(FreeDrawPathInfo info) {
		final Matrix sourceMatrix = info.matrix;
		final Path sourcePath = info.path;
		
		if (currentMatrix.equals(sourceMatrix) == false) {	//matrix와 와 canvas matrix 가 일치하지 않을 경우 Path를 수정한다
			final Matrix compMatrix = getComputedMatrix(currentMatrix, info);
			transformPath.set(sourcePath);
			transformPath.transform(compMatrix);
			return transformPath;
		}
		
		return sourcePath;
	}
	
	//새로운(현재) 포멧에 의한 변경 matrix를 리턴한다
	private Matrix getComputedMatrix(Matrix newMatrix, FreeDrawPathInfo info) {
	    final Matrix oldMatrix = info.matrix;
	    final Path path = info.path;
	    
		newMatrix.getValues(matrixValues1);
		oldMatrix.getValues(matrixValues2);
		final float scaleRate = matrixValues1[0]/ matrixValues2[0];  //transformMatrix의 ScaleX로 크기를 비교
		
		//=== 원본 path의 중심
		path.computeBounds(computedRect, true);
		final float[] pathCenterXY = new float[] { computedRect.centerX(), computedRect.centerY() };
		oldMatrix.mapPoints(pathCenterXY);	

		//=== 현재 path의 중심
		final float[] currentPathCenterXY = new float[] { computedRect.centerX(), computedRect.centerY() };
		newMatrix.mapPoints(currentPathCenterXY);
	    
	    final float deltaX = currentPathCenterXY[0] - pathCenterXY[0];
	    final float deltaY = currentPathCenterXY[1] - pathCenterXY[1];
	    computedMatrix.reset();
	    computedMatrix.postScale(scaleRate, scaleRate, pathCenterXY[0], pathCenterXY[1]);
	    computedMatrix.postTranslate(deltaX, deltaY);

	    return computedMatrix;
	}
	
	//현재포멧으로 변경된 모든 Path들을 합친경로를 만들고 리턴한다
	private Path getMergedPath() {
		final Path merged = new Path();
	
		final int pathCount = pathContainer.size();
		for (int i = pathCount - 1; i >= 0; i--) {
			final FreeDrawPathInfo info = pathContainer.get(i);
			if (info == null) {
				break;
			}
			merged.addPath(getTransformPath(info));
		}
		
		return merged;
	}
	
	@Override
	public void clear() {
		clearPath();
		pathContainer.add(null);
	}

	@Override
	public boolean isClearable() {
		final int lastIndex = pathContainer.size() - 1;
		return pathContainer.isEmpty() == false && pathContainer.get(lastIndex) != null;
	}

	@Override
	public boolean isAbleToUndo() {
		// Null markers count too, so a clear can itself be undone.
		return pathContainer.isEmpty() == false;
	}

	@Override
	public boolean isAbleToCrop() {
		return isClearable();
	}

	@Override
	public void setCurrentImageViewMatrix(Matrix newMatrix) {
		currentMatrix.set(newMatrix);
	}

	@Override
	public Path getCropPath() {
		return getMergedPath();
	}

	@Override
	public List<PathItem> getCropPathItem(Matrix realBmpMatrix) {
		List<PathItem> pathItemList = new ArrayList<PathItem>();
		final int pathCount = pathContainer.size();
		for (int i = pathCount -1; i >= 0; i--) {
			final FreeDrawPathInfo info = pathContainer.get(i);
			if(info == null) {
				break;
			}
			final ArrayList<PointF> pathPointList = info.pathList;
			final int pathPointSize = pathPointList.size();
			for (int j = 0; j < pathPointSize; j++) {
				//screen 실제좌표
				final Matrix matrix = getComputedMatrix(currentMatrix, info);
				PointF point = pathPointList.get(j);
		        points[0] = point.xPos;
		        points[1] = point.yPos;
		        matrix.postConcat(realBmpMatrix);
		        //실제 image 좌표
		        matrix.mapPoints(points);
				
				List<PointItem> pointItemList = new ArrayList<PointItem>();
				pointItemList.add(new PointItem(points[0], points[1]));
				PathItem.PathType pathType = PathItem.PathType.L;
				if (j == 0) {
					pathType = PathItem.PathType.M;
				} else if(j == pathPointSize - 1) {
					pathType = PathItem.PathType.Z;
				}

				PathItem pathItem = new PathItem(pathType, pointItemList);
				pathItemList.add(pathItem);
			}
		}
		return pathItemList;
	}

	@Override
	public void undo() {
		final int pathSize = pathContainer.size();
		if (pathSize > 0) {
			pathContainer.remove(pathSize - 1);
		}
	}

	public void setPreviewMode(boolean flag) {
		// Preview turns on only when the last entry is a shape; otherwise it is forced off.
		boolean isPreviewMode = false;
		if (flag) {
			final int lastIndex = pathContainer.size() - 1;
			isPreviewMode = flag && pathContainer.isEmpty() == false &&
					pathContainer.get(lastIndex) != null;
		}
		previewMode = isPreviewMode;
	}
	
	@Override
	public boolean isPreviewMode() {
		return previewMode;
	}

	@Override
	public void resetTouchStatus() {
		clearPath();
	}

	@Override
	public void makeEditParam(PhotoStampEditParam param) {
		// The list is null when no entries exist.
		if (param != null) {
			param.freeDrawPathInfoList = getPathInfoSaveInstanceList();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		final ArrayList<FreeDrawPathInfoSaveInstance> saveInstanceList = getPathInfoSaveInstanceList();
		// Nothing is written for an empty list, and restore then leaves the container as it is.
		if(saveInstanceList != null && saveInstanceList.isEmpty()==false) {
			outState.putParcelableArrayList(PRAM_PATH_INFO_SAVE_LIST, saveInstanceList);
		}
	
	}
	
	/**
	 * Collects live shapes newest first, stopping at the last null. Returns null for an empty
	 * container and an empty list when the last entry is a clear.
	 */
	private ArrayList<FreeDrawPathInfoSaveInstance> getPathInfoSaveInstanceList() {
		if (pathContainer.isEmpty()) {
			return null;
		}
		ArrayList<FreeDrawPathInfoSaveInstance> list = new ArrayList<FreeDrawPathInfoSaveInstance>();
		final int pathCount = pathContainer.size();
		for (int i = pathCount - 1; i >= 0; i--) {
			FreeDrawPathInfo info = pathContainer.get(i);
			if (info == null) {
				return list;
			}
			list.add(new FreeDrawPathInfoSaveInstance(info.pathList, info.matrix));
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		final ArrayList<FreeDrawPathInfoSaveInstance> saveInstanceList = savedInstanceState
				.getParcelableArrayList(PRAM_PATH_INFO_SAVE_LIST);
		restorePathContainer(saveInstanceList);
	}
	
	/**
	 * Walks the saved list backward to undo its newest-first order, and appends to any existing
	 * entries.
	 */
	public void restorePathContainer(ArrayList<FreeDrawPathInfoSaveInstance> saveInstanceList){
		if (saveInstanceList == null || saveInstanceList.isEmpty()) {
			return;
		}
		final int pathCount = saveInstanceList.size();
		for (int i = pathCount - 1; i >= 0; i--) {
			FreeDrawPathInfoSaveInstance saveInstance = saveInstanceList.get(i);
			pathContainer.add(new FreeDrawPathInfo(saveInstance.matrixValues, saveInstance.pathList));
		}
	}
	
	public class PathInfoSaveInstance{
		public float[] matrixValues = new float[9]; 
		public ArrayList<PointF> pathList;
	}


}
