/*
 * A SeekBar laid out, drawn and touched along its height. Measuring and sizing swap width and
 * height so the base class lays out a horizontal bar, and drawing turns it a quarter turn. Touches
 * are read here, not by SeekBar, and go through trackTouch to changeProgress. changeProgress sets
 * the value, lays the thumb out again and tells the listener kept in this class.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the maximum is at the top, and dragging up raises the progress.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is told of changes here rather than by SeekBar, which reads touches sideways.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class places track and thumb along its width, so it is given the height as the
        // width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result swapped back so the view stands
        // upright.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Turning by -90 makes the bar's length run upward; the shift by the height moves the
        // drawing back inside the view, with 0 at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        changeProgress(progress, false);
    }

    private void changeProgress(int progress, boolean fromUser) {
        final int old = getProgress();
        super.setProgress(progress);
        // The thumb is placed for the horizontal size, so the swapped size is applied again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        // The listener is called only when the value actually changed, so a repeated touch at the
        // same place gives no call.
        if (listener != null && getProgress() != old) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so it does not consume the touch.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setPressed(true);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so the bar keeps the whole gesture.
        return true;
    }

    private void trackTouch(MotionEvent event) {
        final int available = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height can be 0; returning here avoids dividing by zero.
        if (available <= 0) {
            return;
        }
        float y = event.getY() - getPaddingTop();
        // Touches above the track give the maximum, below it 0.
        y = Math.max(0, Math.min(available, y));
        // Height 220 with padding 10 at top and bottom gives 200; a touch at y 60 becomes 50, and
        // with a maximum of 100 the progress is round(100 * 150 / 200) = 75.
        final int progress = Math.round(getMax() * (available - y) / available);
        changeProgress(progress, true);
    }
}
