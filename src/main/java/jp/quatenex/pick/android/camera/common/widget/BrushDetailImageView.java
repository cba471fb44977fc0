/*
 * Shows a preview of a brush effect, either by stroking sample paths with up to three paints or,
 * for rolling effect types, by showing a bitmap or drawable. Construction starts an async load of
 * two sample shapes from a raw resource into path and patternPath, fits them to the layout size,
 * and then applies the current effect. setBrushEffect stores the effect and reruns
 * applyBrushEffct, which rebuilds the paints and invalidates. onDraw strokes only when
 * checkAbleToDrawing passes. The view owns the bitmap given to setDetailImageBitmap and recycles
 * it when a different bitmap replaces it, when setBrushEffect recycles it, and in onDestroy.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.crop.resource.PathItem;
import jp.quatenex.pick.android.camera.crop.resource.ShapeItem;
import jp.quatenex.pick.android.camera.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.camera.R;

/**
 * <pre>
 * deco > paint > brush 상세화면의 가운데에서 브러시를 적용한 미리보기를 표시해주는 뷰.
 * 파라메터로 브러시 효과를 전달받아 . 미리그려진 패스에 적용하여 캔버스에 패스를 그린다.
 * 사용자에 브러시 크기를 입력받아 브러시 굵기를 변화시킬수도 있다.
 * </pre>
 */
public class BrushDetailImageView extends ImageView {
    /**
     * Solid-stroke sample path, filled from the shape named brush_sample_path_android. Drawing
     * waits until both this path and patternPath are non-empty.
     */
    private Path path = new Path();
    /**
     * Sample path used by bitmap-pattern effect types, filled from the other loaded shape.
     */
    private Path patternPath = new Path();
    /**
     * initPaint gives this width to paint. transformPath scales it down from DEFAULT_STROKE_WIDTH
     * when it shrinks an oversized path, so the next initPaint uses the thinner width.
     */
    private float strokeWidth = 20f;
    static private final float DEFAULT_STROKE_WIDTH = 20f;
    /**
     * Set by forceTransformPath and never cleared. It lets transformPath shrink paths larger than
     * the layout, including paths that finish loading after the call.
     */
    private boolean isForceTransformed = false;

    /**
     * Preview image shown for rolling effect types. It is owned here and recycled by
     * bitmapRecycleSafely.
     */
    private Bitmap bitmap = null;
    private BrushEffectInfo info;

    private Paint paint;
    private Paint decoPaint;
    private Paint subPaint;
    
    public BrushDetailImageView(Context context) {
        super(context);
        initPaint();
        init();
    }

    public BrushDetailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initPaint();
    }

    public BrushDetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        setPaintDefaultProperties(paint);

        decoPaint = new Paint();
        setPaintDefaultProperties(decoPaint);

        subPaint = new Paint();
        setPaintDefaultProperties(subPaint);
    }

    /**
     * Round joins and caps keep the sample strokes smooth at corners and line ends.
     */
    private void setPaintDefaultProperties(Paint paint) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        paint.setStyle(Paint.Style.STROKE);
        
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void init() {
        // 소프트웨어 레이어로 그린다.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        // Parsing runs in executeExceptionSafely, and the two parsed shapes reach onResult through
        // shapeItemList, which both callbacks share.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            ArrayList<ShapeItem> shapeItemList = new ArrayList<ShapeItem>();
            
            @Override
            public boolean executeExceptionSafely() {
                ShapeResourceParserImpl parser = new ShapeResourceParserImpl(getContext(), R.raw.stamp_draw_brush_preview);
                parser.run();

                // path는 2개를 정의해서 path와 patternPath로 구분한다.
                shapeItemList.add(parser.getShapeItemByName("brush_sample_path_android"));
                shapeItemList.add(parser.getShapeItemByName("brush_sample_path2_android"));
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                // If loading failed, both paths stay empty, so checkAbleToDrawing keeps
                // applyBrushEffct and onDraw from stroking anything.
                if (result) {
                    for (ShapeItem shapeItem : shapeItemList) {
                        Path targetPath = path; // default path...
                        // The name is matched case-insensitively. Any shape with another name goes
                        // into patternPath, so each item is built into exactly one of the two
                        // paths.
                        if (false == shapeItem.name.equalsIgnoreCase("brush_sample_path_android")) {
                            targetPath = patternPath;
                        }
                        
                        // Creating path
                        for (PathItem pathItem : shapeItem.pathList) {
                            // Each PathItem's pathType builds its points into the same target, so
                            // several path items form one combined path.
                            pathItem.pathType.buildPath(targetPath, pathItem.pointList);
                        }

                        // Matrix로 Path를 정리한다
                        transformPath(targetPath);
                    }

                    applyBrushEffct();
                }
            }
        });
        task.execute();
    }

    public void forceTransformPath() {
        // The flag is set before the empty check so that paths still loading get the shrinking
        // branch of transformPath when onResult fits them.
        isForceTransformed = true;

        if (path.isEmpty() || patternPath.isEmpty()) {
            return;
        }

        transformPath(path);
        transformPath(patternPath);
        applyBrushEffct();
    }

    /**
     * 캔버스의 사이즈에 적절히 흘러넘치지 않도록
     * path를 반드시 변형해줘야 한다.
     * @param targetPath 변형시킬 패스.
     */
    private void transformPath(Path targetPath) {
        // The layout params' width and height serve as the canvas size, so the view needs layout
        // params before any path is transformed.
        ViewGroup.LayoutParams params = getLayoutParams();
        RectF bounds = new RectF();
        targetPath.computeBounds(bounds, true);

        // A path narrower or shorter than the view is only translated so its bounds are centred.
        // With width 300 and bounds 200 wide at left 10, dx = (300 - 200) / 2 - 10 = 40, which
        // moves left to 50.
        if (bounds.width() < params.width || bounds.height() < params.height) {
            float dx = (params.width - bounds.width()) / 2 - bounds.left;
            float dy = (params.height - bounds.height()) / 2 - bounds.top;

            Matrix matrix = new Matrix();
            matrix.postTranslate(dx, dy);
            targetPath.transform(matrix);
        } else {
            // A path at least as large as the view in both directions is shrunk only when forced;
            // without the flag it is left as is.
            if (isForceTransformed) {
                if (bounds.width() > params.width
                        || bounds.height() > params.height) {
                    // path가 캔버스 사이즈보다 더 크므로 path를 줄여준다.
                    float widthScale = (params.width - 10) / bounds.width();// width scale
                    float heightScale = (params.height - 10) / bounds.height();// height scale
                    float widthHeightScale = Math.min(widthScale, heightScale);// w, h중 더 작은걸 찾고
                    strokeWidth = DEFAULT_STROKE_WIDTH * widthHeightScale;// 그걸 stroke에 적용한다.

                    widthScale = (params.width - 10) / (bounds.width() - strokeWidth);// width scale
                    heightScale = (params.height - 10) / (bounds.height() - strokeWidth);// height scale
                    widthHeightScale = Math.min(widthScale, heightScale);// w, h중 더 작은걸 찾고
                    
                    Matrix matrix = new Matrix();
                    // The path is moved so its top-left sits at (10, 10) and is then scaled about
                    // the origin, which scales that 10-pixel margin as well.
                    matrix.postTranslate(-bounds.left + 10, -bounds.top + 10);
                    matrix.postScale(widthHeightScale, widthHeightScale);
                    targetPath.transform(matrix);
                }
            }
        }
    }

    public BrushEffectInfo getBrushEffectInfo() {
        return info;
    }

    /**
     * Null is ignored. Otherwise the current bitmap is always cleared and recycled, so rolling
     * types fall back to info.historyResourceId until a new bitmap is set.
     */
    public void setBrushEffect(BrushEffectInfo info) {
        if (info != null) {
            this.info = info;

            bitmapRecycleSafely();
            applyBrushEffct();
        }
    }

    /**
     * Works like the one-argument form, but the bitmap is kept unless force is true.
     */
    public void setBrushEffect(BrushEffectInfo info, boolean force) {
        if (info != null) {
            this.info = info;

            if (force) { 
                bitmapRecycleSafely();
            }

            applyBrushEffct();
        }
    }

    /**
     * Passing the same bitmap again keeps it, while a different one or null recycles the old
     * bitmap first. The new bitmap is displayed only by the next applyBrushEffct.
     */
    public void setDetailImageBitmap(Bitmap bitmap) {
        if (this.bitmap != bitmap) {
            bitmapRecycleSafely();
        }
        this.bitmap = bitmap;
    }

    private void bitmapRecycleSafely() {
        // The image is cleared before recycling so the view never draws a recycled bitmap.
        setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void applyBrushEffct() {
        // info must already be set, because its type is read before any check. Rolling types show
        // the bitmap, or the history resource when there is none. Other types get fresh paints
        // from initPaint so the previous effect's settings do not carry over; the type then
        // configures them, and invalidate triggers onDraw.
        final BrushEffectType type = info.type;
        
        if (type.isRollingEffectType()) {
            if (bitmap != null) {
                setImageBitmap(bitmap);
            } else {
                setImageResource(info.historyResourceId);
            }
        } else {
            if (checkAbleToDrawing()) {
                initPaint();
                type.applyBrushEffect(paint, decoPaint, subPaint, getContext(), info);
                type.applyBrushThickness(paint, decoPaint, subPaint);

                invalidate();
            }
        }
    }

    private boolean checkAbleToDrawing() {
        if (info == null) {
            return false;
        }
        BrushEffectType type = info.type;
        // Drawing needs an effect with a type, both sample paths loaded, and a non-rolling type,
        // since rolling types are shown as an image instead.
        return (type != null && info != null && false == path.isEmpty() && false == patternPath.isEmpty() && false == type.isRollingEffectType()); 
    }

    public void onDestroy() {
        bitmapRecycleSafely();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw draws any image set for rolling types. The path strokes below are drawn
        // only for the other types.
        super.onDraw(canvas);

        if (checkAbleToDrawing()) {
            BrushEffectType type = info.type;
            Path targetPath = path;
            // Bitmap-pattern types stroke patternPath, and every other type strokes path.
            if (type.isBitmapPatternEffectType()) {
                targetPath = patternPath;
            }

            // 3개의 페인트를 이용해서 rendering을 한다.
            canvas.drawPath(targetPath, paint);
            // Paints are stroked in the order paint, decoPaint, subPaint, so each later paint
            // draws over the earlier ones. The type's flags decide whether the last two are used.
            if (type.useDecoPaint) {
                canvas.drawPath(targetPath, decoPaint);
            }
            if (type.useSubPaint) {
                canvas.drawPath(targetPath, subPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
