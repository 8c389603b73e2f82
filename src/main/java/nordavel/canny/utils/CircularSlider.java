/*
 * Draws a ring-shaped dial whose filled arc and pointer show a progress value, and turns touches
 * on the ring into new progress values that it reports to a listener. Attributes read at
 * construction set the colours, stroke, size and labels, and onMeasure derives the centre and
 * radii from the size attribute. onDraw recomputes the sweep, pointer angle and pointer position
 * from mprogress and mmax before painting. onTouchEvent converts a touch into a clockwise angle
 * from the start angle, updates mprogress, notifies the listener and invalidates, so the next
 * onDraw repaints from the new value.
 */
package nordavel.canny.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import nordavel.canny.mp.R;

public class CircularSlider extends View {

    /**
     * Pixels per dp from the display metrics; it scales the default stroke and size and the
     * minimum touch target.
     */
    protected final float DP_PX_FACTOR = getResources().getDisplayMetrics().density;
    /**
     * Minimum touch target in dp; half of it, in pixels, is the least ring thickness that accepts
     * touches.
     */
    protected final float MIN_TOUCH_TARGET_DP = 48;
    protected static final int DEF_COLOR_OUTER = Color.GRAY;
    protected static final int DEF_COLOR_INNER = Color.WHITE;
    protected static final int DEF_COLOR_PROGRESS = Color.BLACK;
    protected static final float DEF_STROKE_SIZE = 1.0f;
    protected static final float DEF_SLIDER_SIZE = 10;


    // color of parts of slider
    protected int mColorOuter = DEF_COLOR_OUTER;
    protected int mColorInner = DEF_COLOR_INNER;
    protected int mColorProgress = DEF_COLOR_PROGRESS;

    //Radii and size of border around inner circle
    protected float mradii = DEF_SLIDER_SIZE;
    /**
     * Ring thickness in pixels: innerRadius is outerRadius minus this, and the pointer path sits a
     * further stroke inward.
     */
    protected float mstroke = DEF_STROKE_SIZE;

    // size of slider
    protected float mssize = DEF_STROKE_SIZE;

    protected String mlabel = "";
    protected String mmaxtxt = "1";
    protected String mmintxt = "0";
    protected String mavgtxt = ".5";

    /**
     * Radius of the pointer dot in pixels; it is also added to the stroke to size the touchable
     * band.
     */
    private float pointerRadius = DEF_SLIDER_SIZE;

    /**
     * True from an ACTION_DOWN or ACTION_UP that lands on the arc until ACTION_UP or ACTION_CANCEL
     * clears it; it is passed to the listener as fromUser.
     */
    protected boolean muserMoving = false;

    // position and dimension
    private int width, height;
    /**
     * Dial centre, half of mssize on each axis, computed in onMeasure.
     */
    private float cx, cy;
    private float left, top, bottom, right;
    private float outerRadius, innerRadius;

    //Angles
    private float mstartAngle = -60;
    /**
     * Angles are in degrees in the Canvas convention, zero at three o'clock and growing clockwise;
     * start -60 and stop 240 leave a 60 degree gap centred at twelve o'clock.
     */
    private float mstopAngle = 240;
    private float mprogressAngle = 0;
    /**
     * Sweep of that gap, 360 minus mtotalAngle, painted in the inner colour to hide the outer disc
     * there.
     */
    protected float mstopperAngle;
    /**
     * Sweep of the usable arc, recomputed on each draw; it is 360 until the first draw, and touch
     * handling reads whatever the last draw left.
     */
    private float mtotalAngle = 360;
    private float mpointerAngle = 0;
    /**
     * Pointer centre in view pixels, set by calculatePointPosition.
     */
    protected float mpointerX = 0;
    protected float mpointerY = 0;

    /**
     * Clockwise degrees from the start angle to the latest touch; with the default start angle it
     * falls between 0 and 360.
     */
    protected float cw_dis_start;
    protected float cw_dis_stop;

    /**
     * Value that fills the whole arc; it must be non-zero because calculateProgressAngle divides
     * by it.
     */
    private int mmax = 100;
    /**
     * Current value in units of mmax, kept as a float; listeners receive it truncated to int.
     */
    private float mprogress = 70;
    private boolean isTouchEnabled = true;

    /**
     * When null, touches still update progress but no callbacks are made.
     */
    onCircularSliderChangeListener mCircularSliderChangeListener = null;
    private Paint circleOuter = new Paint();
    private Paint circleInner = new Paint();
    private Paint circleProgress = new Paint();
    private Paint textTitle = new Paint();
    private Paint textLabelL = new Paint();
    private Paint textLabelR = new Paint();
    private Paint textLabelC = new Paint();

    /**
     * Bounding square of the dial, used for both wedges and for the bitmap oval.
     */
    private RectF circle = new RectF();


    private Context mContext;

    /**
     * Called from onTouchEvent: start on ACTION_DOWN, change on each ACTION_MOVE, stop on
     * ACTION_UP or ACTION_CANCEL, with progress truncated to int and fromUser equal to muserMoving
     * at that moment.
     */
    public interface onCircularSliderChangeListener {
        void onProgressChanged(CircularSlider slider, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSlider slider, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSlider circularSlider, int progress, boolean fromUser);
    }

    public CircularSlider(Context context) {
        super(context);
        mContext=context;
        getAttribs(null, 0);
    }

    public CircularSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        getAttribs(attrs, 0);
    }

    public CircularSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext=context;
        getAttribs(attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircularSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext=context;
        getAttribs(attrs, defStyleAttr);
    }


    /**
     * Reads the CircularSlider styleable attributes when attrs is given, using the defaults for
     * any absent value, then pushes the colours into the paints, so it must run before the first
     * draw. Text sizes are raw pixels and are not scaled by density. The TypedArray is recycled in
     * finally even if a read throws.
     */
    protected void getAttribs(AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = mContext.getTheme().obtainStyledAttributes(attrs, R.styleable.CircularSlider, 0, 0);
            try {
                mmax = a.getInt(R.styleable.CircularSlider_max, 100);
                mColorInner = a.getColor(R.styleable.CircularSlider_colorInner, DEF_COLOR_INNER);
                mColorOuter = a.getColor(R.styleable.CircularSlider_colorStroke, DEF_COLOR_OUTER);
                mColorProgress = a.getColor(R.styleable.CircularSlider_colorProgress, DEF_COLOR_PROGRESS);
                mstroke = a.getDimension(R.styleable.CircularSlider_stroke, DEF_STROKE_SIZE * DP_PX_FACTOR);
                mlabel=a.getString(R.styleable.CircularSlider_label);
                mssize=a.getDimension(R.styleable.CircularSlider_size,DEF_STROKE_SIZE * DP_PX_FACTOR);
                Log.i("CannyMP","color i "+mColorInner+"color o"+mColorOuter+"color p"+mColorProgress);
                // getString returns null for an absent attribute, so each label gets a default and
                // drawText always receives a string.
                if (mlabel==null) {mlabel="";}

                mmaxtxt=a.getString(R.styleable.CircularSlider_maxtxt);
                if (mmaxtxt==null) {mmaxtxt="1";}
                mmintxt=a.getString(R.styleable.CircularSlider_mintxt);
                if (mmintxt==null) {mmintxt="0";}
                mavgtxt=a.getString(R.styleable.CircularSlider_avgtxt);
                if (mavgtxt==null) {mavgtxt=".5";}

            } finally {
                a.recycle();
            }
        }
        circleOuter.setColor(mColorOuter);
        circleInner.setColor(mColorInner);
        circleProgress.setColor(mColorProgress);
        textTitle.setTextSize(40);
        textTitle.setTextAlign(Paint.Align.CENTER);
        textTitle.setColor(mColorProgress);
        textLabelL.setTextSize(20);
        textLabelL.setTextAlign(Paint.Align.RIGHT);
        textLabelL.setColor(mColorProgress);
        textLabelR.setTextSize(20);
        textLabelR.setTextAlign(Paint.Align.LEFT);
        textLabelR.setColor(mColorProgress);
        textLabelC.setTextSize(20);
        textLabelC.setTextAlign(Paint.Align.CENTER);
        textLabelC.setColor(mColorProgress);

    }

    /**
     * The measured size comes from super.onMeasure, while the dial geometry comes only from
     * mssize. For a size of 200 px, cx = cy = outerRadius = 100 and innerRadius = 100 - stroke,
     * with integer division dropping the half for odd sizes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // scale to use maximum size provided
        width = (int) mssize;
        height = (int) mssize;
        int side = width > height ? height : width;

        // set variables for sizes
        cx = width / 2;
        cy = height / 2;
        outerRadius = side / 2;
        left = cx - outerRadius;
        right = cx + outerRadius;
        top = cy - outerRadius;
        bottom = cy + outerRadius;
        innerRadius = outerRadius - mstroke;

        circle.set(left, top, right, bottom);
    }

    /**
     * The angles are recomputed in dependency order: total first, then progress from total,
     * pointer from progress, position from pointer, and the stopper from total.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Calculate Positions
        calculateTotalAngle();
        calculateProgressAngle();
        calculatePointerAngle();
        calculatePointPosition();
        calculateStopperAngle();

        // draw to canvas
        canvas.drawCircle(cx, cy, outerRadius, circleOuter);
        // The painting order builds the ring: the full outer disc, the progress wedge over it,
        // then the gap wedge and the inner disc in the inner colour covering everything but the
        // band, and finally the pointer on top. Reordering these would hide the progress or leave
        // the centre filled.
        canvas.drawArc(circle, mstartAngle, mprogressAngle, true, circleProgress);
        canvas.drawArc(circle, mstopAngle, mstopperAngle, true, circleInner);
        canvas.drawCircle(cx, cy, innerRadius, circleInner);
        canvas.drawCircle(mpointerX, mpointerY, pointerRadius, circleProgress);

        // The title sits at the centre, and the min, max and mid labels sit on the inner radius at
        // the start, stop and halfway angles; with the defaults the mid label lands at 90 degrees,
        // six o'clock.
        canvas.drawText(mlabel,cx,cy,textTitle);
        canvas.drawText(mmintxt,cx+(float)Math.cos(mstartAngle*Math.PI/180)*innerRadius,cy+(float)Math.sin(mstartAngle*Math.PI/180)*innerRadius,textLabelL);
        canvas.drawText(mmaxtxt,cx+(float)Math.cos(mstopAngle*Math.PI/180)*innerRadius,cy+(float)Math.sin(mstopAngle*Math.PI/180)*innerRadius,textLabelR);
        canvas.drawText(mavgtxt,cx+(float)Math.cos((mstartAngle+mstopAngle)/2*Math.PI/180)*innerRadius,cy+(float)Math.sin((mstartAngle+mstopAngle)/2*Math.PI/180)*innerRadius,textLabelC);

        super.onDraw(canvas);
    }

    /**
     * Fills the dial's bounding oval with the audiotrack drawable through a clamp shader, which
     * repeats the bitmap's edge pixels beyond its size.
     */
    protected void initbit(Canvas canvas) {
        Bitmap mBitmap;
        mBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_audiotrack_black_24dp);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        mPaint.setShader(shader);
        canvas.drawOval(circle, mPaint);
    }

    public void setProgressAngle(float progressAngle) {
        mprogressAngle = progressAngle;
    }
    /**
     * Touches are measured from a centre at mssize/2 with y flipped upward, and the atan2 angle is
     * negated back to the clockwise Canvas convention and folded into [0, 360). A touch straight
     * right of centre gives 0 degrees, cw_dis_start 60 and, with mmax 100, progress 60/300*100 =
     * 20. A touch straight above gives 270 and cw_dis_start 330, beyond the 300 degree arc, so
     * progress stays as it was.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled) {
            return false;
        }

        float eventX = event.getX()-(mssize/2);
        float eventY = (mssize/2) - event.getY();
        float touchEventRadius = (float) Math.sqrt(Math.pow(eventX, 2) + Math.pow(eventY, 2));
        float touchAngle = (float) (-Math.atan2(eventY, eventX) * 180 / Math.PI); // returns degree [-180, +180]
        if (touchAngle < 0) {
            touchAngle = 360 + touchAngle;
        }

        // The accepted band runs inward from outerRadius by stroke plus pointer radius, widened to
        // at least 24 dp so a thin ring stays reachable.
        float min_touch_radius = (MIN_TOUCH_TARGET_DP * DP_PX_FACTOR) / 2;

        float add_radius = mstroke + pointerRadius; //radius difference
        if (add_radius < min_touch_radius) {
            add_radius = min_touch_radius;
        }

        float out_radius = outerRadius;
        float in_radius = outerRadius - add_radius;

        cw_dis_start = touchAngle - mstartAngle;
        cw_dis_start=(cw_dis_start > 360 ? cw_dis_start -360:cw_dis_start);

        // Every action returns true, so the view keeps receiving the rest of the gesture; touches
        // off the band or in the gap leave progress unchanged, but the listener is still called.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ((touchEventRadius <= out_radius) && (touchEventRadius >= in_radius)) {
                    if(cw_dis_start <= mtotalAngle) {
                        muserMoving = true;
                        mprogress = cw_dis_start / mtotalAngle * mmax;
                    }
                }
                if (mCircularSliderChangeListener != null){
                    mCircularSliderChangeListener.onStartTrackingTouch(this, (int) mprogress, muserMoving);
                }
                break;
            // MOVE does not set muserMoving, so fromUser reflects whether the DOWN landed on the
            // arc.
            case MotionEvent.ACTION_MOVE:
                if ((touchEventRadius <= out_radius) && (touchEventRadius >= in_radius)) {
                    if(cw_dis_start <= mtotalAngle) {
                        mprogress = cw_dis_start/mtotalAngle*mmax;
                    }
                }
                if (mCircularSliderChangeListener != null){
                    mCircularSliderChangeListener.onProgressChanged(this, (int) mprogress, muserMoving);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                muserMoving = false;
                if (mCircularSliderChangeListener != null){
                    mCircularSliderChangeListener.onStopTrackingTouch(this, (int) mprogress, muserMoving);
                }
                break;
            // UP reports the final value while muserMoving is still set, then clears it.
            case MotionEvent.ACTION_UP:
                if ((touchEventRadius <= out_radius) && (touchEventRadius >= in_radius)) {
                    if(cw_dis_start <= mtotalAngle) {
                        muserMoving = true;
                        mprogress = cw_dis_start/mtotalAngle*mmax;
                    }
                }
                if (mCircularSliderChangeListener != null){
                    mCircularSliderChangeListener.onStopTrackingTouch(this, (int) mprogress, muserMoving);
                }
                muserMoving = false;
                break;
        }
        // Redraw so that onDraw recomputes the angles from the new progress.
        invalidate();
        return true;
    }

    /**
     * No redraw happens here; the new maximum takes effect on the next draw.
     */
    public void setMax(int max){
        this.mmax=max;
    }
    /**
     * Values above mmax draw as a full arc because calculateProgressAngle caps the sweep, while
     * mprogress keeps the given value.
     */
    public void setProgress(float progress){
        if(this.mprogress!=progress)
        {
            this.mprogress=progress;
        }
        invalidate();
    }
    public void setonCircularSliderChangeListener(onCircularSliderChangeListener circularSliderChangeListener){
        this.mCircularSliderChangeListener=circularSliderChangeListener;
    }

    /**
     * With start -60 and stop 240: (360 - (-300)) % 360 = 300. A result of 0, which happens when
     * start and stop coincide, becomes a full circle.
     */
    protected void calculateTotalAngle() {
        mtotalAngle = (360 - (mstartAngle - mstopAngle)) % 360;
        if (mtotalAngle <= 0) mtotalAngle = 360;
    }

    /**
     * With mprogress 70 and mmax 100 over 300 degrees, delta is 3 and the sweep is 210 degrees,
     * capped at mtotalAngle.
     */
    protected void calculateProgressAngle() {
        float delta = (mtotalAngle /mmax);
        mprogressAngle = mprogress*delta;
        mprogressAngle = (mprogressAngle > mtotalAngle) ? mtotalAngle: mprogressAngle;
    }

    /**
     * Absolute pointer angle: 210 + (-60) = 150 degrees in that example, capped at the stop angle.
     */
    protected void calculatePointerAngle() {
        mpointerAngle = (mprogressAngle + mstartAngle);
        mpointerAngle = (mpointerAngle > mstopAngle) ? mstopAngle : mpointerAngle;
    }

    /**
     * innerRadius + mstroke equals outerRadius, which equals cx and cy because the dial is square,
     * so the pointer circles the centre at innerRadius - mstroke, one stroke inside the ring's
     * inner edge.
     */
    protected void calculatePointPosition() {
        mpointerX = (float) ((innerRadius - mstroke) * Math.cos(mpointerAngle * Math.PI / 180) + innerRadius + mstroke);
        mpointerY = (float) ((innerRadius - mstroke) * Math.sin(mpointerAngle * Math.PI / 180) + innerRadius + mstroke);
    }

    /**
     * The gap sweep is 60 degrees with the defaults and zero when the arc is a full circle.
     */
    protected void calculateStopperAngle() {
        mstopperAngle = 360 - mtotalAngle;
    }
}
