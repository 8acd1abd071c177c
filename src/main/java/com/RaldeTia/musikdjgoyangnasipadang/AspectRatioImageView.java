/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, and can first cap the space it
 * may use to a fraction of a chosen ancestor's size. The constructor reads the mode flags, the
 * ancestor id and the two ratios from styled attributes into final fields, and onMeasure uses them
 * on every measure pass. onMeasure works out the content space (spec size minus padding), shrinks
 * it to the ancestor cap if one applies, then picks width-driven, height-driven or fit-inside
 * scaling. It hands exact specs to ImageView's own measuring, or the specs unchanged when no mode
 * is set or the drawable has no usable size.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Set alone, width follows the incoming spec and height is derived from the drawable's ratio;
	 * set with useHeightRatio, the image is fitted inside both dimensions.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int parentViewId;
	/**
	 * Fraction of the ancestor's width (and below, height) used as the cap; both default to 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioMode is a bit set: 1 means width-driven, 2 means height-driven, and 3 sets
        // both fields, giving fit-inside scaling.
        int useRatioFlags = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
        useWidthRatio = (useRatioFlags & 1) == 1;
        useHeightRatio = (useRatioFlags & 2) == 2;
        // No id means no ancestor cap; a ratio of exactly 1.0 on both axes also disables the cap.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled after the last read; the final fields have to be
        // assigned before it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Content space excludes padding; padding is added back when building the exact specs.
        double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        View parent = null;

        // Limit the available size by a fraction of the given ancestor's size
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the root, whose parent is not a View.
            parent = getParent() instanceof View ? (View) getParent() : null;

            // Climbs one ancestor at a time and stops at the first one whose id matches; views
            // further up are never checked.
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used for them.
                        // Example: width 1000, ratio 0.5, padding 20 gives a cap of 480.
                        final double parentWidth = layoutParams.width > 0 ? (layoutParams.width * widthRatio) - horizontalPadding : (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        final double parentHeight = layoutParams.height > 0 ? (layoutParams.height * heightRatio) - verticalPadding : (parent.getMeasuredHeight() * heightRatio) - verticalPadding;

                        // The cap can only shrink the space, and a cap of zero or less is ignored.
                        viewHeight = parentHeight > 0 && viewHeight > parentHeight ? parentHeight : viewHeight;
                        viewWidth = parentWidth > 0 && viewWidth > parentWidth ? parentWidth : viewWidth;
                    }

                    break;
                }

                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // Fit-inside takes the smaller scale. Example: space 400x300, drawable 200x100
                // gives scales 2 and 3, so scale 2 and a 400x200 result; adding 0.5 before the int
                // cast rounds to nearest.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double widthScale = Math.abs(viewWidth / drawableWidth);
                    double heightScale = Math.abs(viewHeight / drawableHeight);
                    double scale = Math.min(widthScale, heightScale);
                    heightSize = (int) ((scale * drawableHeight) + 0.5);
                    widthSize = (int) ((scale * drawableWidth) + 0.5);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    // A drawable without an intrinsic size (for example a ColorDrawable, which
                    // reports -1) cannot give a ratio, so the incoming specs are kept.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Example: width 300 with a 600x400 drawable gives height 200; the width spec
                    // is passed on unchanged.
                    heightSize = (int) ((viewWidth * drawableHeight / drawableWidth) + 0.5);
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(heightSize + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: width comes from the available height times the
                    // drawable's width-to-height ratio.
                    widthSize = (int) ((drawableWidth * viewHeight / drawableHeight) + 0.5);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(widthSize + horizontalPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No mode bits set, so the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
