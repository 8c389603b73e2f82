package nordavel.canny.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: it is measured, laid out and drawn rotated by -90 degrees, so the top
 * end is the maximum. Touches are mapped from the y axis, and the listener hears
 * onStartTrackingTouch before and onStopTrackingTouch after every drag.
 */
public class VerticalSlider extends SeekBar {

    protected OnSeekBarChangeListener mSeekBarChangeListener = null;

    public VerticalSlider(Context context) {
        super(context);
    }

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal SeekBar lays out its track and thumb along the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * The thumb position is worked out for the rotated size, so it is laid out again whenever the
     * progress is set, from code or by a drag.
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mSeekBarChangeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mSeekBarChangeListener != null)
                    mSeekBarChangeListener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mSeekBarChangeListener != null)
                    mSeekBarChangeListener.onStopTrackingTouch(this);
                break;
        }
        invalidate();
        return true;
    }

    // Top of the track is the maximum, bottom is the minimum; setProgress clamps the rest.
    protected void trackTouch(MotionEvent event) {
        int span = getHeight() - getPaddingLeft() - getPaddingRight();
        if (span <= 0)
            return;
        float y = event.getY() - getPaddingRight();
        setProgress(getMax() - (int) (getMax() * y / span));
    }
}
