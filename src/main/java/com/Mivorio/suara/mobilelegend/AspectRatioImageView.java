package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the image to keep the drawable's aspect ratio. It can also cap that size by a fraction of
 * an ancestor view's size, set through targetViewId, widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {

    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;
    private final boolean matchWidth;
    private final boolean matchHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Mode is a bit mask: 1 matches width, 2 matches height, and 3 does both. Indices follow
        // the entry order of R.styleable.AspectRatioImageView.
        int mode = a.getInt(0, 0);
        matchWidth = ((mode & 1) == 1);
        matchHeight = ((mode & 2) == 2);
        // -1 means no target, and onMeasure then skips the ancestor search.
        targetViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthConstraint = MeasureSpec.getSize(widthMeasureSpec);
        int heightConstraint = MeasureSpec.getSize(heightMeasureSpec);

        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();

        // Limits exclude padding and go negative when the padding exceeds the offered size.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // With both ratios at 1.0 the target is never consulted, even when targetViewId is set.
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View targetView = null;
            ViewParent parent = getParent();
            // Seek up the hierarchy until we find the target view.
            while ((targetView = (View)parent) != null) {
                if (targetView.getId() == targetViewId) {
                    // Now that we have a target view, we need to find what its dimensions are.
                    // First, check on the layout params - they can (if set) indicate what is desired.
                    ViewGroup.LayoutParams layout = targetView.getLayoutParams();
                    if (layout != null) {
                        // Only a positive layout size is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT fall back to the measured size. Example: width 400,
                        // widthRatio 0.5 and padding 20 give 180.
                        double targetWidth = (layout.width > 0 ?
                                layout.width : targetView.getMeasuredWidth()) * widthRatio - widthPadding;
                        double targetHeight = (layout.height > 0 ?
                                layout.height : targetView.getMeasuredHeight()) * heightRatio - heightPadding;

                        // Compare both dimensions with our constraints, and shrink as needed.
                        if (targetWidth > 0 && (widthLimit > targetWidth)) {
                            widthLimit = targetWidth;
                        }
                        if (targetHeight > 0 && (heightLimit > targetHeight)) {
                            heightLimit = targetHeight;
                        }
                    }
                    break;
                }
                parent = targetView.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                // These locals shadow the ratio fields and hold the drawable's intrinsic size,
                // which is -1 for drawables that have none.
                double widthRatio = d.getIntrinsicWidth();
                double heightRatio = d.getIntrinsicHeight();
                if (widthRatio > 0 && heightRatio > 0) {
                    // Scale by the tighter axis. Limits of 300x300 with a 200x100 drawable give
                    // min(1.5, 3) = 1.5, so the view is 300x150 plus padding. abs keeps the factor
                    // non-negative when a limit is negative.
                    double adjustFactor = Math.min(Math.abs(widthLimit / widthRatio), Math.abs(heightLimit / heightRatio));
                    // Constrain dimensions by ratio
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(adjustFactor * widthRatio + 0.5) + widthPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(adjustFactor * heightRatio + 0.5) + heightPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else {
                // If we're matching to width, constrain height to maintain aspect ratio
                // Conversely, if matching to height, constrain width
                if (matchWidth) {
                    // Width is specified constant, now determine correct height
                    double widthRatio = d.getIntrinsicWidth();
                    // Width keeps the parent's spec, but height is derived from widthLimit, which
                    // the target cap may have shrunk. Example: a limit of 300 and a 200x100
                    // drawable give 150 plus padding.
                    if (widthRatio > 0) {
                        // sizeX = widthLimit = width - widthPadding
                        // ratio = d.getIntrinsicWidth() / d.getIntrinsicHeight()
                        //
                        // ratio = sizeX / sizeY
                        // thus
                        // sizeY = sizeX / ratio
                        // Constrain height
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec((int)(0.5 + widthLimit * d.getIntrinsicHeight() / widthRatio) + heightPadding, MeasureSpec.EXACTLY));
                        return;
                    }
                } else if (matchHeight) {
                    // Height is specified constant, now determine correct width
                    double heightRatio = d.getIntrinsicHeight();
                    if (heightRatio > 0) {
                        // sizeY = heightLimit = height - heightPadding
                        // ratio = d.getIntrinsicHeight() / d.getIntrinsicWidth()
                        //       = sizeY / sizeX
                        // thus
                        // sizeX = sizeY / ratio
                        // Constrain width
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + heightLimit * d.getIntrinsicWidth() / heightRatio) + widthPadding, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        return;
                    }
                }
            }
        }

        // Reached when no match flag is set, the drawable is null, or its intrinsic size is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
