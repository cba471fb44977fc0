/*
 * Draws brush and eraser strokes into an offscreen transparent bitmap the size of the view, and
 * lets a two-finger gesture zoom and pan the view matrix. Brushes report each finished stroke
 * through brushCommandListener. pushCommand appends the stroke to commandStack, the ordered list
 * of commands that make up the current picture. It also pushes a copy of that list onto
 * commandContainerStack, whose entries are the undo history; a null entry marks a clearAll. Undo
 * restores commandStack from that history and schedules reDraw, which erases the bitmap and
 * replays every command while holding a lock on commandStack. onDraw captures the initial canvas
 * matrix on its first call, creates the bitmap lazily and composites it; save and restore keep
 * only the visible command list and rebuild the bitmap by replaying it.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.deco.brush.BrushCommand;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectInfo;
import jp.quatenex.pick.android.camera.deco.brush.BrushEffectType;
import jp.quatenex.pick.android.camera.deco.brush.BrushHelper;
import jp.quatenex.pick.android.camera.deco.brush.BrushSaveInstance;
import jp.quatenex.pick.android.camera.deco.brush.EraserAddCommand;
import jp.quatenex.pick.android.camera.deco.brush.EraserBrush;
import jp.quatenex.pick.android.camera.deco.brush.PaintAddCommand;
import jp.quatenex.pick.android.camera.deco.brush.PaintBrush;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.TouchHelper;
import jp.quatenex.pick.android.common.helper.ViewHelper;

public class BrushView extends ImageView {

    /**
     * Handler message code for a deferred reDrawAsync; senders remove any pending one first, so a
     * burst of undos collapses into one redraw.
     */
    private static final int MSG_REDRAW = 0;
    /**
     * Delay in milliseconds passed to sendMessageDelayed for MSG_REDRAW.
     */
    private static final int MSG_DELAY = 50;

    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; the command list itself is
     * stored under PRAM_BRUSH_PROPERTIES_LIST.
     */
    private static final String PARAM_VIEW_WIDTH                     = "paramViewWidth";
    private static final String PARAM_VIEW_HEIGHT                    = "paramViewHeight";
    private static final String PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO = "paramOriginPaintEffectInfo";
    private static final String PARAM_CURRENT_PAINT_EFFECT_INFO      = "paramCurrentPaintEffectInfo";
    private static final String PARAM_IS_COMMAND_CONTAINER_EMPTY     = "paramIsCommandContainerEmpty";
    private static final String PARAM_VIEW_ENABLED                   = "paramViewEnabled";

	private static final String PARAM_IS_MULTI_TOUCH_ENABLED       = "paramIsMultiTouchEnabled";

    private static final String PRAM_BRUSH_PROPERTIES_LIST           = "paramBrushProperties";

    /**
     * Offscreen layer that commands draw into. It is created lazily in initSafeBitmap or supplied
     * by setSafeBitmap, and onDraw composites it.
     */
    private SafeBitmap safeBitmap;
    /**
     * Canvas over safeBitmap's bitmap. Both brushes and every replay share it, so it must be
     * rebuilt whenever the layer changes.
     */
    private Canvas myCanvas;

    private PaintBrush paintBrush = new PaintBrush();
    private EraserBrush eraserBrush = new EraserBrush();

    /**
     * View size when the layer was first created, 0 until then; it clamps the drawing rect and is
     * saved so restore can recreate a layer of that size.
     */
    private int originalViewWidth = 0;
    private int originalViewHeight = 0;

    /**
     * When false, an undo with empty history pops commandStack directly through
     * undoBackgroundView.
     */
    private boolean isFrontView = true;

    /**
     * isMultiTouchEnabled decides whether a second finger zooms or only shows a toast.
     * isMultiTouchMode stays true from a qualifying second-finger down until the final ACTION_UP,
     * and keeps events away from the brushes meanwhile.
     */
    private boolean isMultiTouchEnabled = true;
    private boolean isMultiTouchMode = false;
    /**
     * Finger spacing at gesture start; zoom divides the current spacing by it to get the scale.
     */
    private float oldDist;
    private PointF midPoint = new PointF();
    private PointF newMidPoint = new PointF();
    /**
     * matrix is the view transform applied in onDraw and is null until the first onDraw copies the
     * canvas matrix. savedMatrix holds it at gesture start and resetMatrix the first captured
     * value. prevMatrix holds the last accepted zoom result, which is restored when a gesture
     * overshoots MAX_ZOOM_SCALE.
     */
    private Matrix matrix = null;
    private Matrix savedMatrix = null;
    private Matrix prevMatrix = new Matrix();
    private Matrix resetMatrix = null;
    /**
     * Offset at which safeBitmap is drawn; identity unless setSafeBitmap supplied a translation.
     */
    private Matrix bitmapTransMatrix = new Matrix();
    /**
     * Minimum spacing in pixels between two fingers for a zoom to start or update.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;

    /**
     * Top offset kept in the matrix for the status bar, computed by setStatusBarHeight and passed
     * to both brushes.
     */
    private float statusBarHeight = 0;

    // default paint properties
    private BrushType brushType;

    // stack
    private Stack<BrushCommand> commandStack = new Stack<BrushCommand>();
    /**
     * Strokes removed by a clearAll made while the history was empty, kept so that undoing that
     * clear can bring them back.
     */
    private Stack<BrushCommand> backUpCommandStack = new Stack<BrushCommand>();
    /**
     * Undo history. Each entry is a copy of commandStack taken after a push, or null for a
     * clearAll, so the top entry normally matches commandStack.
     */
    private Stack<Stack<BrushCommand>> commandContainerStack = new Stack<Stack<BrushCommand>>();
    /**
     * Cap on history entries, shared with an external container when commandContainerListener is
     * set.
     */
    private static final int MAX_COMMAND_CONTAINER_STACK_SIZE = 30;


    private Context context;
    private boolean isFullScreenMode = false;

    public BrushView(Context context) {
        super(context);
        init(context);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both brushes get the same command listener before any touch can arrive. The status bar
     * height is computed after ViewHelper.setLayerTypeToSoftware because setStatusBarHeight reads
     * getLayerType.
     */
    private void init(Context context) {

        ViewHelper.setLayerTypeToSoftware(this);

        // 초기화
        this.context = context;
        setBrushType(BrushType.PAINT);

        setCommandListener();

        // 기본 속성 설정
        paintBrush.setOriginBrushEffect(context, BrushEffectInfo.SIMPLE_WHITE);

        // status bar height
        this.setStatusBarHeight();
    }

    private void setCommandListener() {
        paintBrush.setCommandListener(brushCommandListener);
        eraserBrush.setCommandListener(brushCommandListener);
    }

    // for command (command container and command stack)
    public boolean deleteFirstCommand() {
        // Drops the oldest history entry, since index 0 is the bottom of the Stack; returns false
        // only when the history is empty.
        boolean rtnObj = false;
        if (commandContainerStack.isEmpty() == false) {
            commandContainerStack.remove(0);
            rtnObj = true;
        }
        return rtnObj;
    }

    /**
     * Runs before a new command is pushed. Without an external container, a full history of 30
     * entries loses its oldest entry, so the push keeps it at 30. With one, both counts are
     * summed: 20 here plus 10 there reaches 30, so the external container drops its oldest entry.
     * Only an eraser command also trims this history, and only when this history alone is full.
     */
    private void checkStackMaxSize(BrushCommand command) {
        int cmdStackSize = commandContainerStack.size();

        if (commandContainerListener == null) {
            if (cmdStackSize >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                deleteFirstCommand();
            }
        } else {
            int commStackSize = commandContainerListener.getCount();
            int total = cmdStackSize + commStackSize;
            if (total >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                if (command instanceof EraserAddCommand) {
                    if (cmdStackSize >= MAX_COMMAND_CONTAINER_STACK_SIZE) {
                        deleteFirstCommand();
                    }
                }
                commandContainerListener.deleteFirstCommand();
            }
        }
    }

    private OnCommandContainerListener commandContainerListener;
    public void setOnCommandContainerListener(OnCommandContainerListener commandContainerListener) {
        this.commandContainerListener = commandContainerListener;
    }

    private OnBrushTouchListener brushTouchListener;
    public void setOnBrushTouchListener(OnBrushTouchListener brushTouchListener) {
        this.brushTouchListener = brushTouchListener;
    }


    public void setFrontViewFlag(boolean isFrontView) {
        this.isFrontView = isFrontView;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setFullScreenMode(boolean isFullScreenMode) {
        this.isFullScreenMode = isFullScreenMode;
        this.setStatusBarHeight();
    }

    /**
     * Full screen gives 0. On Honeycomb and later, a software or hardware layer also gives 0.
     * Otherwise the value is 25dp rounded up: density 1.5 gives ceil(37.5) = 38 pixels. Each
     * recomputation is pushed to both brushes.
     */
    private void setStatusBarHeight() {

        if (isFullScreenMode) {
            statusBarHeight = 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (this.getLayerType() == View.LAYER_TYPE_SOFTWARE ||
                this.getLayerType() == View.LAYER_TYPE_HARDWARE)
            {
                statusBarHeight = 0;
            }
            else {
                float density = getResources().getDisplayMetrics().density;
                statusBarHeight = (int) Math.ceil(25 * density);
            }
        } else {
            float density = getResources().getDisplayMetrics().density;
            statusBarHeight = (int) Math.ceil(25 * density);
        }

        paintBrush.setStatusBarHeight(statusBarHeight);
        eraserBrush.setStatusBarHeight(statusBarHeight);
    }

    public void setBrushType(BrushType brushType) {
        this.brushType = brushType;
    }

    public BrushType getBrushType() {
        return brushType;
    }

    public void setPaintBrushRollingImageRatio(float ratio) {
        paintBrush.setRollingImageRatio(ratio);
    }

    /**
     * Applies to whichever brush brushType selects at call time, so the type must be set first.
     */
    public void setBrushThickness(int thickness) {

        if (brushType == BrushType.PAINT) {
            paintBrush.setThickness(thickness);
        } else if(brushType == BrushType.ERASER) {
            eraserBrush.setThickness(thickness);
        }
    }

    /**
     * Reports the eraser width in eraser mode and the paint width otherwise, truncated to int.
     */
    public int getBrushThickness() {
        if(brushType == BrushType.ERASER)
            return (int) eraserBrush.getThickness();
        return (int) paintBrush.getThickness();
    }

    public void setPaintBrushColor(int color) {
        paintBrush.setColor(color);
    }

    public int getPaintBrushColor() {
        return paintBrush.getColor();
    }

    public void setOriginPaintBrushEffect(BrushEffectInfo object) {
        paintBrush.setOriginBrushEffect(context, object);
    }

    public void setPaintBrushEffect(BrushEffectInfo object) {
        paintBrush.setBrushEffect(context, object);
    }
    public BrushEffectType getPaintBrushEffectType() {
        return paintBrush.getBrushEffectType();
    }
    public BrushEffectInfo getOriginPaintBrushEffectInfo() {
        return paintBrush.getOriginBrushEffectInfo();
    }
    public BrushEffectInfo getPaintBrushEffectInfo() {
        return paintBrush.getBrushEffectInfo();
    }
    public void setPaintBrushFillEffect(boolean isFill) {
        paintBrush.setFillEffect(isFill);
    }
    public boolean getPaintBrushFillEffect() {
        return paintBrush.getFillEffect();
    }

    /**
     * Returns null when BrushHelper.isTransparentBitmap reports the layer as transparent;
     * getOriginalSafeBitmap returns the layer regardless.
     */
    public SafeBitmap getSafeBitmap() {
        boolean isEmptySafeBitmap = false;
        isEmptySafeBitmap = BrushHelper.isTransparentBitmap(safeBitmap);

        if (isEmptySafeBitmap) {
            return null;
        } else {
            return safeBitmap;
        }
    }

    public SafeBitmap getOriginalSafeBitmap() {
        return safeBitmap;
    }

    public Rect getEffectiveDrawingRect() {
        return getEffectiveDrawingRect(false);
    }

    /**
     * With clearAll true the bounds cover every history entry, skipping null clear markers, plus
     * the current commands; otherwise they cover only the current commands. The Rect stays empty
     * when no paint command exists.
     */
    public Rect getEffectiveDrawingRect(boolean clearAll) {
        Rect rtnObj = new Rect();

        if (clearAll) {
            Iterator<Stack<BrushCommand>> iteratorOfStackList = commandContainerStack.iterator();
            while (iteratorOfStackList.hasNext()) {
                Stack<BrushCommand> tempBrushCommandStack = iteratorOfStackList.next();
                if (tempBrushCommandStack == null) continue;
                computeDrawingRect(rtnObj, tempBrushCommandStack);
            }
            computeDrawingRect(rtnObj, commandStack);
        } else {
            computeDrawingRect(rtnObj, commandStack);
        }

        return rtnObj;
    }

    /**
     * Only paint commands count, so eraser strokes do not extend the rect. The first contribution
     * is clamped to the original view size and set directly; later ones are merged by
     * setDrawingDstRect.
     */
    private void computeDrawingRect(Rect originRect, Stack<BrushCommand> targetStack) {
        Iterator<BrushCommand> iterator = targetStack.iterator();
        while (iterator.hasNext()) {
            BrushCommand brushCommand = iterator.next();
            if (brushCommand instanceof PaintAddCommand) {
                Path path = ((PaintAddCommand) brushCommand).path;
                // The cast binds before the multiply, so strokeWidth 5.7 gives 5*2 = 10, and path
                // bounds (10,10)-(50,50) become (0,0)-(60,60) after clamping.
                int strokeWidth = (int) ((PaintAddCommand) brushCommand).strokeWidth*2;

                RectF rectF = new RectF();
                path.computeBounds(rectF, true);
                int left = (int) (rectF.left-strokeWidth);
                int top = (int) (rectF.top-strokeWidth);
                int right = (int) (rectF.right+strokeWidth);
                int bottom = (int) (rectF.bottom+strokeWidth);

                if (originRect.isEmpty()) {
                    if (left < 0) left = 0;
                    if (top < 0) top = 0;
                    if (right > originalViewWidth) right = originalViewWidth;
                    if (bottom > originalViewHeight) bottom = originalViewHeight;
                    originRect.set(left, top, right, bottom);
                } else {
                    setDrawingDstRect(originRect, left, top, right, bottom);
                }
            }
        }
    }

    // 값 셋팅 해준다.
    private void setDrawingDstRect(Rect rect, int left, int top, int right, int bottom) {
        // left
        if (rect.left > left) {
            // Edges only move outward. An edge is replaced only when the new one extends further,
            // and the clamp to 0 or to the original view size is applied only then.
            if (left < 0) left = 0;
            rect.left = left;
        }

        // top
        if (rect.top > top) {
            if (top < 0) top = 0;
            rect.top = top;
        }

        // right
        if (rect.right < right) {
            if (right > originalViewWidth) right = originalViewWidth;
            rect.right = right;
        }

        // bottom
        if (rect.bottom < bottom) {
            if (bottom > originalViewHeight) bottom = originalViewHeight;
            rect.bottom = bottom;
        }

    }

    /* command list for background view, like collage's view */
    private void undoBackgroundView() {
        // Only a background view undoes without history: it drops the newest command and schedules
        // a redraw after MSG_DELAY, replacing any pending one. A front view with empty history
        // does nothing here.
        if (!isFrontView) {
            if (!commandStack.isEmpty()) {
                commandStack.pop();
                handler.removeMessages(MSG_REDRAW);
                Message message = new Message();
                message.what = MSG_REDRAW;
                handler.sendMessageDelayed(message, MSG_DELAY);
            }
        }
    }

    /**
     * With history, the top entry is popped and commandStack becomes the new top. Example: strokes
     * A then B leave history [A],[A,B]. One undo restores [A]. A second undo pops [A], finds the
     * history empty and rebuilds commandStack from that popped entry minus its last command,
     * leaving it empty. A popped null or empty bottom entry means a clearAll, so the backup taken
     * by clearAll is restored once and then dropped.
     */
    public void undo() {

        if (commandContainerStack.isEmpty()) {
            undoBackgroundView();
        } else {

            // Cancels any pending deferred redraw so that only the one sent at the end runs.
            handler.removeMessages(MSG_REDRAW);
            Stack<BrushCommand> tempCommandStack = commandContainerStack.pop();

            if (commandContainerStack.isEmpty()) {

                if (tempCommandStack != null && tempCommandStack.isEmpty() == false) {

                    // 데이터 복구
                    commandStack.clear();
                    commandStack.addAll(tempCommandStack);
                    commandStack.pop();
                } else {

                    // clearAll 했던 데이터 복구
                    if (backUpCommandStack.empty() == false) {
                        commandStack.clear();
                        commandStack.addAll(backUpCommandStack);
                        backUpCommandStack.clear();
                    }
                }
            } else {
                commandStack.clear();
                // A null top, which is a clearAll marker, leaves commandStack empty.
                tempCommandStack = commandContainerStack.peek();
                if (tempCommandStack != null) commandStack.addAll(tempCommandStack);
            }

            // The layer is rebuilt asynchronously after MSG_DELAY rather than here.
            Message message = new Message();
            message.what = MSG_REDRAW;
            handler.sendMessageDelayed(message, MSG_DELAY);
        }
    }

    // current command type
    public BrushCommand.CommandType getLastCommandType(){

        // Classifies the most recent action. A null top history entry means CLEAR. Otherwise the
        // last command of the top entry, or of commandStack when there is no history, gives ERASER
        // or PAINT. NONE is returned when both are empty, and any command that is not an eraser
        // counts as PAINT.
        BrushCommand.CommandType commandType = BrushCommand.CommandType.NONE;

        if(commandContainerStack.isEmpty() == false){
            Stack<BrushCommand> tempCommandStack = commandContainerStack.peek();
            if (tempCommandStack == null) {
                commandType = BrushCommand.CommandType.CLEAR;
            } else {
                BrushCommand brushCommand = tempCommandStack.peek();
                if(brushCommand instanceof EraserAddCommand){
                    commandType = BrushCommand.CommandType.ERASER;
                } else {
                    commandType = BrushCommand.CommandType.PAINT;
                }
            }
        }else if(commandStack.isEmpty() == false){
            BrushCommand brushCommand = commandStack.peek();
            if(brushCommand instanceof EraserAddCommand){
                commandType = BrushCommand.CommandType.ERASER;
            } else {
                commandType = BrushCommand.CommandType.PAINT;
            }
        }

        return commandType;
    }

    public int getCommandContainerSize() {
        return commandContainerStack.size();
    }

    /**
     * 이 메소드를 주의해서 사용할 것.
     * commandStack은 사용자가 그림을 그릴 때마다 commandContainerStack에 계속 저장이 되는 것임,
     * 그 말인 즉은, BrushView 입장에서 관리가 되고 있는 것이지, 별도로 저장한 놈은 아니라는 것임.
     */
    public Stack<BrushCommand> getNewCommandStack(){

        // The list is new but the BrushCommand objects are shared with commandStack.
        Stack<BrushCommand> copyStack = new Stack<BrushCommand>();
        copyStack.addAll(commandStack);

        return copyStack;
    }

    public boolean hasBrushData(){
        return commandStack.isEmpty() != true;
    }

    /**
     * Counts history only; the background-view path of undo is not reflected here.
     */
    public boolean isAvaliableUndo(){
        return commandContainerStack.isEmpty() != true;
    }

    /**
     * clears all commands and the bitmap and resets the matrix.
     */
    public void reset() {
        // Unlike clearAll, no null marker is left and the backup is dropped, so this clear cannot
        // be undone.
        resetMatrix();
        paintBrush.clearOverlapAndRollingPath();
        commandStack.clear();
        backUpCommandStack.clear();
        commandContainerStack.clear();
        clearBitmap();
    }

    /**
     * Restores the matrix captured on the first onDraw and clears the gesture start matrix. Before
     * the first onDraw both are null, and the brushes receive null.
     */
    public void resetMatrix() {
        if (matrix != null) {
            matrix.set(resetMatrix);
        }
        if (savedMatrix != null) {
            savedMatrix.reset();
        }

        paintBrush.setMatrix(matrix);
        eraserBrush.setMatrix(matrix);
    }

    /**
     * Pushes a null history entry so that undo can reverse the clear. The current commands are
     * backed up only when history is empty; otherwise the entry below the marker already holds
     * them, and undo restores them from there.
     */
    public void clearAll() {

        if (commandContainerStack.isEmpty()) {

            // clearAll 했을때 backup
            if (commandStack.isEmpty() == false) {
                backUpCommandStack.clear();
                backUpCommandStack.addAll(commandStack);
            }
        }

        commandStack.clear();
        commandContainerStack.push(null);

        paintBrush.clearOverlapAndRollingPath();
        clearBitmap();
    }

    /**
     * Erases pixels only. Commands and history are untouched, so a later reDraw can paint them
     * back.
     */
    private void clearBitmap() {
        if (safeBitmap != null) {
            Bitmap bitmap = safeBitmap.getBitmap();
            if (bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);
                invalidate();
            }
        }
    }

    /**
     * After this, the next onDraw creates a fresh layer at the current view size through
     * initSafeBitmap.
     */
    public void releaseBitmap() {
        if(safeBitmap != null) {
            safeBitmap.release();
            safeBitmap = null;
        }
    }

    /**
     * Task currently replaying commands. reDrawAsync checks it, and processTouchEvent ignores
     * touches until it has finished.
     */
    HandyAsyncTaskEx reDrawTask;
    /**
     * Created with the constructing thread's looper, so a MSG_REDRAW posted by undo runs
     * reDrawAsync on that thread after the delay.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REDRAW) {
                reDrawAsync();
            }
        };
    };

    /**
     * Set to stop a running reDraw loop at its next command; it is volatile so that a write made
     * while a task runs is seen by the loop.
     */
    volatile boolean reDrawCancelled = false;
    private void reDrawAsync() {

        if (reDrawTask != null && reDrawTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel는 별다른 용도가 아니고 currentStatus가 running이면 finished로 되는 그런 기능이 아님.
            // task(thread)이 한번 실행이 되어서 그 후에 자기가 알아서 finished가 될때까지는 이 메소드로는 작동을 멈출 수 없음.
            // 따라서 finished를 직접 변겨해야 함이 마땅함, 그러한 방법이 reDrawCancelled를 true로 직접 바꿔주는 것 뿐이다.
            reDrawCancelled = true;
            reDrawTask.cancel();
        } else {
            //만약 Finished 됐거나 reDrawTask가 null이라면 굳이 finish로 직접 하지 않아도 된다. 그래야 reDraw에서 영향을 받지 않고 정상적으로 작동될 수 있다.
            reDrawCancelled = false;
        }

        // A false result from reDraw, whether from cancellation or a missing layer, skips
        // invalidate.
        reDrawTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                // reDraw holds the commandStack lock while it draws, so the previous task has
                // either stopped or finished before the flag is cleared for this task.
                synchronized (commandStack) {
                    reDrawCancelled = false;
                }
                return reDraw(myCanvas);
            }

            @Override
            public void onResult(boolean isSuccess, Exception e) {
                if (isSuccess) {
                    invalidate();
                }
            }
        });
        reDrawTask.execute();
    }

    /**
     * Erases the layer, then replays commandStack in order while holding its lock. Before each
     * paint command the paint brush receives that command's overlap path and the command itself as
     * the previous command; an eraser command clears both. Returns false when there is no layer or
     * the replay was cancelled midway, which leaves the layer partly drawn.
     */
    private boolean reDraw(Canvas canvas) {
        boolean result = false;

        if(safeBitmap != null) {
            Bitmap bitmap = safeBitmap.getBitmap();
            if(bitmap != null) {
                bitmap.eraseColor(Color.TRANSPARENT);

                synchronized (commandStack) {
                    if (!commandStack.isEmpty()) {
                        BrushCommand brushCommand = null;
                        int stackSize = commandStack.size();
                        for (int i = 0; i < stackSize; i++) {
                            // Checked before each command so that a newer reDrawAsync can stop
                            // this loop; the flag is reset before returning.
                            if (reDrawCancelled) {
                                reDrawCancelled = false;
                                return result;
                            }
                            brushCommand = commandStack.get(i);

                            // Of a run of consecutive paint commands with equal properties, only
                            // the last is executed. For paint, paint, eraser where the two paints
                            // match, only the second paint and the eraser run.
                            if (i + 1 < stackSize) {
                                if (equalsPaintCommand(brushCommand, commandStack.get(i + 1))) {
                                    continue;
                                }
                            }

                            if (brushCommand instanceof PaintAddCommand) {
                                PaintAddCommand paintAddCommand = (PaintAddCommand) brushCommand;
                                paintBrush.setOverlapAndRollingPath(paintAddCommand.path, paintAddCommand.pathList); // set override path
                                paintBrush.setPrevCommand(paintAddCommand);
                            } else {
                                // EraserAddCommand
                                paintBrush.clearOverlapAndRollingPath();
                                paintBrush.setPrevCommand(null);
                            }

                            brushCommand.doCommand(context, canvas);
                        }
                        result =  true;
                    } else {
                        // With no commands the layer stays erased and the paint brush's overlap
                        // path is dropped.
                        paintBrush.clearOverlapAndRollingPath();
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /*
     * return true only if target properties is the same.
     * used for when redraw.
     */
    private boolean equalsPaintCommand(BrushCommand compValue1, BrushCommand compValue2) {
        boolean result = false;
        if (compValue1 instanceof PaintAddCommand &&
                compValue2 instanceof PaintAddCommand) {
            PaintAddCommand addCompValue1 = (PaintAddCommand) compValue1;
            PaintAddCommand addCompValue2 = (PaintAddCommand) compValue2;

            // The second command's type, stroke width, fill flag and effect info are checked
            // against the first through equalsProperties; any non-paint argument gives false.
            result = addCompValue1.equalsProperties(
                    addCompValue2.type,
                    addCompValue2.strokeWidth,
                    addCompValue2.enabledFillEffect,
                    addCompValue2.brushEffectInfo);
        }
        return result;
    }

    /**
     * Reused scratch arrays for matrix values, so drawing and zooming allocate no new arrays.
     */
    private float[] drawMatrixValues = new float[9];
    private float[] matrixValues = new float[9];
    private float[] prevMatrixValues = new float[9];
    private float[] tmpMatrixValues = new float[9];
    /**
     * When matrix or savedMatrix is null, the canvas matrix is copied and its Y translation raised
     * to at least statusBarHeight. Copies become the gesture start and reset matrices, and both
     * brushes receive the matrix. The layer is then composited at its offset, and in paint mode
     * the brush draws its preview on top.
     */
    @Override
    protected void onDraw (Canvas canvas) {
        super.onDraw(canvas);

        //matrix setting
        if (matrix == null || savedMatrix == null) {
            matrix = canvas.getMatrix();
            matrix.getValues(drawMatrixValues);
            if (drawMatrixValues[Matrix.MTRANS_Y] < statusBarHeight) {
                drawMatrixValues[Matrix.MTRANS_Y] = statusBarHeight;
            }
            matrix.setValues(drawMatrixValues);

            savedMatrix = new Matrix(matrix);
            resetMatrix = new Matrix(matrix);

            paintBrush.setMatrix(matrix);
            eraserBrush.setMatrix(matrix);
        }

        // Replaces the canvas transform on every frame, so a zoom takes effect by changing matrix
        // and invalidating.
        canvas.setMatrix(matrix);

        // draw safeBitmap created from commandStack
        initSafeBitmap(getWidth(), getHeight());
        if (bitmapTransMatrix.isIdentity() == false) {
            canvas.drawBitmap(safeBitmap.getBitmap(), bitmapTransMatrix, null);
        } else {
            canvas.drawBitmap(safeBitmap.getBitmap(), 0, 0, null);
        }

        if (brushType == BrushType.PAINT) {
            //paint brush's privew line (when user select the paint)
            paintBrush.processDraw(canvas);
        }
    }

    /**
     * Acts only when no layer exists and both sizes are positive. The original size is recorded
     * only while it is still 0, so a size set by restore is kept. The offset is reset because a
     * fresh layer covers the whole view.
     */
    private void initSafeBitmap(int w, int h) {
        if (safeBitmap == null && w > 0 && h > 0) {
            if (originalViewWidth == 0 || originalViewHeight == 0) {
                originalViewWidth = w;
                originalViewHeight = h;
            }
            bitmapTransMatrix.reset();
            safeBitmap = CameraBitmapDecoder.createBitmap(w, h, Bitmap.Config.ARGB_8888, "BrushView.bitmap" + this.hashCode(), 0);
            initCanvas(safeBitmap);
        }
    }

    /**
     * Adopts a caller-supplied layer drawn at (transX, transY). The drawing canvas is translated
     * by the negative offset so that view coordinates land in bitmap coordinates, and onDraw draws
     * the bitmap back at the offset. For transX 100 and transY 40, a stroke at view (150, 90)
     * lands at bitmap (50, 50) and shows at (150, 90). A null or recycled bitmap is ignored and
     * the current layer kept; otherwise the current layer is released first.
     */
    public void setSafeBitmap(SafeBitmap safeBitmap, int transX, int transY) {
        if (safeBitmap == null) return;
        Bitmap bitmap = safeBitmap.getBitmap();

        if (bitmap == null || bitmap.isRecycled() == true) return;
        bitmapTransMatrix.setTranslate(transX, transY);

        releaseBitmap();
        this.safeBitmap = safeBitmap;

        initCanvas(this.safeBitmap);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-transX, -transY);
        myCanvas.setMatrix(matrix);
    }

    /**
     * Returns a copy, so callers cannot change the offset that onDraw uses.
     */
    public Matrix getBitmapTransMatrix() {
        return new Matrix(bitmapTransMatrix);
    }

    /**
     * Both brushes draw to this one canvas, so it is recreated whenever the layer changes.
     */
    private void initCanvas(SafeBitmap safeBitmap) {
        myCanvas = new Canvas(safeBitmap.getBitmap());
        myCanvas.drawColor(Color.TRANSPARENT);
        paintBrush.setCanvas(myCanvas);
        eraserBrush.setCanvas(myCanvas);
    }

    /**
     * A second-finger down runs the zoom check. If the gesture qualifies, the active brush's
     * stroke is force-ended at the event position and the event is consumed. In multi-touch mode,
     * moves zoom instead of drawing, and the final ACTION_UP ends the mode without reaching the
     * brush. Every other event goes to the active brush. getAction() keeps the pointer index bits,
     * so the two down cases match a non-primary pointer going down at index 0 or 1.
     */
    public boolean processTouchEvent(MotionEvent event) {
        boolean result = true;

        // 만약 예전 그림이 아직도 그려지고 있거나, 조금 만이라도 Task가 살아있으면 아래 코드는 바로 return false를 해야 나머지 이벤트가 초기화되지 않고 살아있게 된다.
        if (reDrawTask != null && reDrawTask.getStatus() != AsyncTask.Status.FINISHED) {
            return false;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_POINTER_DOWN  :
            case MotionEvent.ACTION_POINTER_2_DOWN  :
                startZoom(event);
                if(isMultiTouchMode){
                    processMultiTouch(event.getX(), event.getY());
                    return result;
                }
                break;
            case MotionEvent.ACTION_MOVE  :
                if (isMultiTouchMode) {
                    zoom(event);
                    return result;
                }
                break;
            case MotionEvent.ACTION_UP  :
                if(onTouchUp()) {
                    return result;
                }
                break;
            default:
                break;
        }
        result = processBrushTouchEvent(event);

        return result;
    }

    /**
     * Returns true only when this up ends a multi-touch gesture, so the brush does not see that
     * up; in that case the active brush's setCheckActionMove flag is set.
     */
    private boolean onTouchUp() {

        boolean result = false;
        if (isMultiTouchMode) {
            isMultiTouchMode = false;
            result = true;
            if (brushType == BrushType.PAINT) {
                paintBrush.setCheckActionMove(true);
            } else if(brushType == BrushType.ERASER) {
                eraserBrush.setCheckActionMove(true);
            }
        }
        return result;
    }

    /**
     * A disabled view falls back to ImageView handling. An enabled view passes every raw event to
     * brushTouchListener before processing it, including events that are then ignored during a
     * redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

    	boolean result = false;

        if (!isEnabled())   result = super.onTouchEvent(event);
        else {
            if (brushTouchListener != null) {
                brushTouchListener.onTouch(event);
            }
          	result = processTouchEvent (event);
        }
        return result;
    }

    /**
     * Returns false when brushType is neither PAINT nor ERASER.
     */
    private boolean processBrushTouchEvent(MotionEvent event) {
        boolean result = false;
        if(brushType == BrushType.PAINT) {
            result = paintBrush.processTouchEvent(this, event);
        } else if(brushType == BrushType.ERASER) {
            result = eraserBrush.processTouchEvent(this, event);
        }

        return result;
    }

    /**
     * The eraser is force-ended for any type other than PAINT.
     */
    private void processMultiTouch(float x, float y) {

        //multi touch가 발생하면 TouchUp을 강제로 발생시킨다.
        if (brushType == BrushType.PAINT) {
            paintBrush.forceTouchUp(this, x, y);
        } else {
            eraserBrush.forceTouchUp(this, x, y);
        }
    }

    private void sendStrokeEndStatus() {
        if (brushTouchListener != null) {
            brushTouchListener.endStroke();
        }
    }

    /**
     * With multi-touch disabled the view still enters multi-touch mode, so drawing stops until the
     * last finger lifts, but zoom ignores the moves and a toast is shown. Otherwise the mode
     * starts only when the fingers are more than 20 pixels apart and the first onDraw has run. The
     * current matrix and the finger midpoint then become the gesture's reference.
     */
    private void startZoom(MotionEvent event) {

        if (!isMultiTouchEnabled) {
        	isMultiTouchMode = true;
        	CustomToastHelper.show(R.string.alert_collage_zoom_not_supported);
        } else {
            oldDist = TouchHelper.spacingSafely(event);
            if (oldDist > MULTI_TOUCH_AVALIABLE_DISTANCE && savedMatrix != null) {
                savedMatrix.set(matrix);

                midPoint = TouchHelper.midPointF(event);
                newMidPoint = TouchHelper.midPointF(event);

                isMultiTouchMode = true;
            }
        }
    }

    /**
     * Each move rebuilds the matrix from the gesture start: it scales by newDist/oldDist about the
     * start midpoint, then translates by how far the midpoint has moved. For oldDist 100 and
     * newDist 150 the scale is 1.5 over the start matrix. The result is clamped by
     * getZoomMatrixValues, remembered in prevMatrix and pushed to both brushes.
     */
    private void zoom(MotionEvent event) {
        if (isMultiTouchEnabled) {
        	float newDist = TouchHelper.spacingSafely(event);
            if (newDist > MULTI_TOUCH_AVALIABLE_DISTANCE && savedMatrix != null && matrix != null) {

                matrix.set(savedMatrix);

                float scale = newDist / oldDist;
                matrix.postScale(scale, scale, midPoint.xPos, midPoint.yPos);

                newMidPoint = TouchHelper.midPointF(event);
                matrix.postTranslate(newMidPoint.xPos - midPoint.xPos, newMidPoint.yPos - midPoint.yPos);

                float[] values = getZoomMatrixValues();
                matrix.setValues(values);
                prevMatrix.set(matrix);

                paintBrush.setMatrix(matrix);
                eraserBrush.setMatrix(matrix);

                // The listener gets a copy with statusBarHeight subtracted from the Y translation,
                // the reverse of what zoomImmediately adds back.
                if (brushTouchListener != null) {
                	Matrix trackerMatrix = new Matrix(matrix);
                	trackerMatrix.getValues(tmpMatrixValues);
                	tmpMatrixValues[Matrix.MTRANS_Y] = tmpMatrixValues[Matrix.MTRANS_Y] - statusBarHeight;
                	trackerMatrix.setValues(tmpMatrixValues);
                    brushTouchListener.zoom(trackerMatrix, isMaxScale);
                }
                invalidate();
            }
        }
    }

    /**
     * Applies a matrix from another view, given in the listener's coordinates, by adding back the
     * Y translation of resetMatrix. It is ignored before the first onDraw, and no zoom clamping is
     * applied.
     */
    public void zoomImmediately(Matrix matrix) {
     	if (this.matrix != null) {
     		Matrix trackerMatrix = new Matrix(matrix);
    		resetMatrix.getValues(matrixValues);
    		this.matrix.set(trackerMatrix);
    		this.matrix.postTranslate(0, matrixValues[Matrix.MTRANS_Y]);
            paintBrush.setMatrix(this.matrix);
            eraserBrush.setMatrix(this.matrix);
            invalidate();
    	}
    }

    /**
     * Clamps so that the content keeps covering the view: translation X is at most 0, Y at most
     * statusBarHeight, and scale at least 1, with both axes set together. A scale above 4 reverts
     * scale and translation to the last accepted matrix and sets isMaxScale. Returns the shared
     * matrixValues array, which is valid only until the next call.
     */
    private float[] getZoomMatrixValues() {
        matrix.getValues(matrixValues);
        prevMatrix.getValues(prevMatrixValues);

        if (matrixValues[Matrix.MTRANS_X] > 0) {
            matrixValues[Matrix.MTRANS_X] = 0;
        }
        if (matrixValues[Matrix.MTRANS_Y] > statusBarHeight) {
            matrixValues[Matrix.MTRANS_Y] = statusBarHeight;
        }
        if (matrixValues[Matrix.MSCALE_X] < MIN_ZOOM_SCALE) {
            matrixValues[Matrix.MSCALE_X] = MIN_ZOOM_SCALE;
            matrixValues[Matrix.MSCALE_Y] = MIN_ZOOM_SCALE;
        }

        isMaxScale = matrixValues[Matrix.MSCALE_X] > MAX_ZOOM_SCALE;
        if (isMaxScale) {
            matrixValues[Matrix.MSCALE_X] = prevMatrixValues[Matrix.MSCALE_X];
            matrixValues[Matrix.MSCALE_Y] = prevMatrixValues[Matrix.MSCALE_Y];
            matrixValues[Matrix.MTRANS_X] = prevMatrixValues[Matrix.MTRANS_X];
            matrixValues[Matrix.MTRANS_Y] = prevMatrixValues[Matrix.MTRANS_Y];
        }

        // The right and bottom edges are pulled back to the view edge. For width 1000, scale 2 and
        // translation X -1200, diffWidth is 1000*(1-2)+1200 = 200, so X becomes -1000 and the
        // scaled content ends exactly at 1000. The height check adds statusBarHeight because the
        // top limit is offset by it.
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float diffHeight = ((viewHeight * (1 - matrixValues[Matrix.MSCALE_Y])) - matrixValues[Matrix.MTRANS_Y]) + statusBarHeight;
        float diffWidth = ((viewWidth * (1 - matrixValues[Matrix.MSCALE_X])) - matrixValues[Matrix.MTRANS_X]);

        if (diffHeight > 0) {
            matrixValues[Matrix.MTRANS_Y] += diffHeight;
        }

        if (diffWidth > 0) {
            matrixValues[Matrix.MTRANS_X] += diffWidth;
        }

        return matrixValues;
    }


    public void setMultiTouchEnabled(boolean isMultiTouchEnabled) {
        this.isMultiTouchEnabled = isMultiTouchEnabled;
    }

    public void onSaveInstanceState(Bundle outState) {

//      saveList 는 현재 보여지고 있는 commandStack만 저장
        boolean isCommandContainerEmpty = commandContainerStack.isEmpty();
        // After a clearAll the top entry is null, so no list is written and restore brings back no
        // commands; deeper history is not saved at all.
        this.onSaveBrushCommandList(outState, isCommandContainerEmpty ? commandStack : commandContainerStack.peek(), PRAM_BRUSH_PROPERTIES_LIST);

        outState.putBoolean(PARAM_IS_COMMAND_CONTAINER_EMPTY, isCommandContainerEmpty);

//        saveInstance 는 bitmap 은 저장하지 않음.
//      saveInstance 에 저장하고 있는 brush정보로 restore 시 사용자가 그렸던 bitmap을 다시 그림

        outState.putInt(PARAM_VIEW_WIDTH, originalViewWidth);
        outState.putInt(PARAM_VIEW_HEIGHT, originalViewHeight);

        outState.putSerializable(PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO, paintBrush.getOriginBrushEffectInfo());
        outState.putSerializable(PARAM_CURRENT_PAINT_EFFECT_INFO, paintBrush.getBrushEffectInfo());

        outState.putBoolean(PARAM_VIEW_ENABLED, this.isEnabled());
        outState.putBoolean(PARAM_IS_MULTI_TOUCH_ENABLED, isMultiTouchEnabled);
    }

    /**
     * Converts commands into BrushSaveInstance parcelables. Eraser entries keep the path and
     * stroke width; paint entries keep the type, point list, width, effect and fill flag. Other
     * command types are skipped, and a null stack writes nothing under the key.
     */
    public void onSaveBrushCommandList(Bundle outState, Stack<BrushCommand> brushCommandStack, String key) {
        ArrayList<BrushSaveInstance> saveList = new ArrayList<BrushSaveInstance>();

        if(brushCommandStack != null) {
            for (BrushCommand brushCommand : brushCommandStack) {
                if (brushCommand instanceof EraserAddCommand) {
                    saveList.add(new BrushSaveInstance(true,
                            null,
                            ((EraserAddCommand) brushCommand).path,
                            ((EraserAddCommand) brushCommand).paint.getStrokeWidth(),
                            null,
                            false));
                } else if (brushCommand instanceof PaintAddCommand) {
                    saveList.add(new BrushSaveInstance(((PaintAddCommand) brushCommand).type,
                            ((PaintAddCommand) brushCommand).pathList,
                            ((PaintAddCommand) brushCommand).strokeWidth,
                            ((PaintAddCommand) brushCommand).brushEffectInfo,
                            ((PaintAddCommand) brushCommand).enabledFillEffect));
                }
            }
            outState.putParcelableArrayList(key, saveList);
        }
    }

    /**
     * @param savedInstanceState
     * @param isEnabledStatusRestore false: don't set to make the commandContainer enable / true : setEnabled
     */
    public void onRestoreInstanceState(Bundle savedInstanceState, boolean isEnabledStatusRestore) {

        // The empty flag defaults to false, so a bundle without it restores with one history entry
        // per command.
        boolean isCommandContainerEmpty = savedInstanceState.getBoolean(PARAM_IS_COMMAND_CONTAINER_EMPTY, false);
        this.onRestoreBrushCommandList(savedInstanceState,
                PRAM_BRUSH_PROPERTIES_LIST,
                commandStack, commandContainerStack,
                isCommandContainerEmpty);

        BrushEffectInfo originBrushEffectInfo = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_CURRENT_ORIGIN_PAINT_EFFECT_INFO);
        BrushEffectInfo brushEffectInfo = (BrushEffectInfo) savedInstanceState.getSerializable(PARAM_CURRENT_PAINT_EFFECT_INFO);

        // The origin effect is applied before the current effect.
        paintBrush.setOriginBrushEffect(context, originBrushEffectInfo);
        paintBrush.setBrushEffect(context, brushEffectInfo);

        originalViewWidth = savedInstanceState.getInt(PARAM_VIEW_WIDTH);
        originalViewHeight = savedInstanceState.getInt(PARAM_VIEW_HEIGHT);

        isMultiTouchEnabled = savedInstanceState.getBoolean(PARAM_IS_MULTI_TOUCH_ENABLED, true);

        // Recreates the layer at the saved size if none exists, then replays synchronously on this
        // thread instead of through the deferred handler path.
        initSafeBitmap(originalViewWidth, originalViewHeight);
        reDraw(myCanvas);

        // The enabled state is reapplied only when the caller asks for it, and defaults to
        // enabled.
        if (isEnabledStatusRestore) {
            setEnabled(savedInstanceState.getBoolean(PARAM_VIEW_ENABLED, true));
        }

    }

    @SuppressWarnings("unchecked")
    /**
     * BrushView 가 사용할 brush properties 를 saveInstance (onRestoreInstanceState) 에서 restore 시킴
     */
    public void onRestoreBrushCommandList(Bundle savedInstanceState, String key,
                                          Stack<BrushCommand> targetCommandStack,
                                          Stack<Stack<BrushCommand>> targetCommandContainerStack,
                                          boolean isCommandContainerEmpty) {
        // Commands are appended to the given stacks without clearing them first; a missing or
        // empty list changes nothing.
        ArrayList<BrushSaveInstance> saveList = savedInstanceState.getParcelableArrayList(key);
        if(saveList == null || saveList.isEmpty()) return;

        Paint pathPaint;
        Paint deco;
        Paint blur;

        // One eraser Paint, set up once, serves every eraser entry; its stroke width is set to
        // each entry's width just before that command is built.
        Paint eraserPaint = new Paint();
        eraserBrush.setEraserDefaultProperties(eraserPaint);

        BrushCommand command = null;
        Path restorePath = null;

        for(BrushSaveInstance brushSaveInstance : saveList) {
            if (brushSaveInstance.isEraserMode) {
                eraserPaint.setStrokeWidth(brushSaveInstance.strokeWidth);
                command = new EraserAddCommand(eraserPaint, brushSaveInstance.pathList);
            } else {
                // Paint entries get three fresh Paints with default properties; the brush type
                // then applies its effect and its thickness to them. The blur Paint is attached
                // only when the effect gave it a mask filter.
                pathPaint = new Paint();
                deco = new Paint();
                blur = new Paint();
                paintBrush.setPaintDefaultProperties(pathPaint);
                paintBrush.setPaintDefaultProperties(deco);
                paintBrush.setPaintDefaultProperties(blur);
                pathPaint.setStrokeWidth(brushSaveInstance.strokeWidth);
                // Deco 속성 설정
                (brushSaveInstance.type).applyBrushEffect(pathPaint, deco, blur, context, brushSaveInstance.brushEffectInfo);
                // Deco 굵기 설정
                (brushSaveInstance.type).applyBrushThickness(pathPaint, deco, blur);

                // The stroke path is rebuilt from the saved points through applyCorrection. The
                // points and effect stay on the command so that it can be saved again.
                restorePath = paintBrush.applyCorrection(brushSaveInstance.pathList);
                command = new PaintAddCommand.Builder(brushSaveInstance.type,
                                                      pathPaint,
                                                      restorePath,
                                                      brushSaveInstance.strokeWidth)
                                             .decoPaint(deco)
                                             .subPaint(blur.getMaskFilter() == null ? null : blur)
                                             .setFillEffect(brushSaveInstance.enabledFillEffect)
                                             .setRestoreInfo(brushSaveInstance.pathList, brushSaveInstance.brushEffectInfo)
                                             .build();
            }

            targetCommandStack.push(command);

            // Each restored command also pushes a snapshot, so history grows by one entry per
            // command and undo steps back through them. With the empty flag set, no history is
            // created.
            if (isCommandContainerEmpty == false && targetCommandContainerStack != null) {
                Stack<BrushCommand> copyStack = new Stack<BrushCommand>();
                copyStack.addAll(targetCommandStack);
                targetCommandContainerStack.push(copyStack); // copy
            }
        }
    }

    //brush stroke type
    public enum BrushType {
        PAINT(0),
        ERASER(1);

        int type;

        private BrushType(int type){
            this.type =type;
        }
    };

    /* Brush Touch Listener */
    public interface OnBrushTouchListener {
        /**
         * onTouch receives each event while the view is enabled, and endStroke fires after each
         * committed command. zoom receives the view matrix minus the status bar offset, together
         * with whether the scale hit its maximum.
         */
        public void onTouch(MotionEvent event);
        public void endStroke();
        public void zoom(Matrix matrix, boolean isMaxZoom);
    }

    public interface OnCommandContainerListener {
        /**
         * Lets an external history share the 30-entry cap: getCount is added to this view's count,
         * and deleteFirstCommand is called once the total is reached.
         */
        public int getCount();
        public void deleteFirstCommand();
    }

    public interface BrushCommandListener {
        /**
         * Brushes call pushCommand to commit a finished stroke.
         */
        public void pushCommand(BrushCommand brushCommand);
    }

    /**
     * Zoom is kept between scale 1 and 4; a gesture that exceeds 4 keeps the previous matrix.
     */
    private static final float MIN_ZOOM_SCALE = 1.0f;
    private static final float MAX_ZOOM_SCALE = 4.0f;
    /**
     * Set by getZoomMatrixValues and reported to the listener with each zoom.
     */
    private boolean isMaxScale = false;

    BrushCommandListener brushCommandListener = new BrushCommandListener() {

        // Commits a stroke: trims history, appends the command and records a snapshot of the whole
        // list as a new history entry, so A then B gives [A] then [A,B]. An eraser stroke causes
        // no replay here; only the paint brush's overlap path is cleared. A paint stroke triggers
        // an erase and a synchronous full replay on myCanvas, skipping matching consecutive paint
        // commands as reDraw does, before the stroke-end callback.
        @Override
        public void pushCommand(BrushCommand brushCommand) {
            checkStackMaxSize(brushCommand);

            commandStack.push(brushCommand);

            Stack<BrushCommand> copyStack = new Stack<BrushCommand>();
            copyStack.addAll(commandStack);
            commandContainerStack.push(copyStack);

            if(brushCommand instanceof EraserAddCommand) {
                // PaintBrush의 Path를 Clear시킨다.
                paintBrush.clearOverlapAndRollingPath();
                sendStrokeEndStatus();
            } else {
                clearBitmap();

                // bitmap draw
                int stackSize = commandStack.size();
                for(int i = 0; i < stackSize; i++) {
                    BrushCommand tempCommand = commandStack.get(i);

                    if (i+1 < stackSize) {
                        if (equalsPaintCommand(tempCommand, commandStack.get(i + 1))) {
                            continue;
                        }
                    }

                    tempCommand.doCommand(context, myCanvas);
                }
                sendStrokeEndStatus();
            }

        }
    };
}
