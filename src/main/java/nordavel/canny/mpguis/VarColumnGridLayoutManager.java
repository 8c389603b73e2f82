/*
 * Grid layout manager that sets its column count to a given view's width divided by a minimum item
 * width, with a floor of one, and then lowers it until it divides the item count evenly. The span
 * is recomputed before each layout pass and during measuring. Measuring takes its sizes from the
 * parent's specs.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VarColumnGridLayoutManager extends GridLayoutManager {

    private int minItemWidth ;

    Context mContext;
    int[] mMeasuredDimension = new int[2];
    private int count;
    private View view;

    public VarColumnGridLayoutManager(Context context, int minItemWidth, int count, View v){
        super(context ,1);
        mContext = context;
        // The item count is fixed here, so the span rule does not follow later adapter changes.
        this.count = count;
        this.view = v;
        this.minItemWidth = minItemWidth;
    }
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,int widthSpec,int heightSpec){

        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);

        // 20 px are taken off the offered width before it becomes the measured width.
        final int widthSize = View.MeasureSpec.getSize(widthSpec) - 20;
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = mMeasuredDimension[0];
        int height = mMeasuredDimension[1];

        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
                updateSpanCount();
                int spanCount = view.getWidth() / minItemWidth;
                if (spanCount < 1) {
                    spanCount = 1;
                }
                while(count / spanCount != 0 && count % spanCount !=0){
                    spanCount = spanCount - 1;
                }
                width = widthSize;
                break;
            default:
                break;
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

                height = heightSize;
                break;
            default:
                break;
        }

        // All three measure modes take their size from the spec, so the stored array values are
        // replaced by the spec sizes.
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Recomputing first lets the columns follow the view's width, which can change between
        // layouts.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    private void updateSpanCount() {
        // minItemWidth must be above zero or this divides by zero. A view that is not yet laid out
        // has width 0 and gets one column.
        int spanCount = view.getWidth() / minItemWidth;
        if (spanCount < 1) {
            spanCount = 1;
        }
        // The loop stops once span divides count or exceeds it. With width 1000 and a minimum of
        // 300 the span starts at 3; for 10 items, 10 % 3 is 1, so it drops to 2, which divides 10.
        // For 2 items, 2 / 3 is 0, so 3 stays. At worst it ends at 1.
        while(count / spanCount != 0 && count % spanCount !=0){
            spanCount = spanCount - 1;
        }
        this.setSpanCount(spanCount);
    }


}
