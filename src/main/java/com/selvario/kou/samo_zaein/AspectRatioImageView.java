/*
 * An ImageView that, during measuring, sizes itself so its drawable keeps its intrinsic aspect
 * ratio, driven by XML attributes read once in the constructor. The aspectSource flags choose
 * whether height follows width, width follows height, or the drawable is scaled to fit both. An
 * optional ancestor id and width and height ratios cap the usable space before that math runs.
 * Measuring falls back to ImageView's own behavior when there is no drawable, no positive
 * intrinsic size or no source flag.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When set alone, the height is derived from the width; with ratioFromHeight also set, the
     * drawable is scaled to fit both dimensions.
     */
    private final boolean ratioFromWidth;

    /**
     * When set alone, the width is derived from the height.
     */
    private final boolean ratioFromHeight;

    /**
     * Id of an ancestor whose size, times the ratios, caps the space available to this view; the
     * default -1 disables the cap.
     */
    private final int parentViewId;

    /**
     * Fractions of the ancestor's size allowed for this view; the cap is skipped only when both
     * ratios are 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
            R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // bit 1: scaled from width, bit 2: scaled from height
        ratioFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectSource, 0) & 1) == 1;
        ratioFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectSource, 0) & 2) == 2;

        this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        typedArray.recycle();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
        final int verticalPaddings = getPaddingTop() + getPaddingBottom();

        // Content sizes without padding; the cap and the scaling work on these, and padding is
        // added back before calling super.
        double adjustedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - horizontalPaddings;
        double adjustedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - verticalPaddings;

        // limit the available size by the ancestor view with the configured id
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) this.getParent();
            while (parent != null) {
                if (parent.getId() == parentViewId) {
                    double maxWidth, maxHeight;
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width (a fixed size) wins over the measured width,
                        // since match_parent and wrap_content are negative constants; e.g. a 400px
                        // ancestor, widthRatio 0.5 and 20px padding give maxWidth 180.
                        maxWidth = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - horizontalPaddings;
                        maxHeight = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio -
                                verticalPaddings;

                        // The cap only shrinks the available size; a non-positive cap, such as
                        // from an ancestor not yet measured, is ignored.
                        if (maxWidth > 0 && adjustedWidthSize > maxWidth) {
                            adjustedWidthSize = maxWidth;
                        }
                        if (maxHeight > 0 && adjustedHeightSize > maxHeight) {
                            adjustedHeightSize = maxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used; if none matches, the sizes
                    // stay as the specs gave them.
                    break;
                }
                // The walk ends at the window root, whose parent is not a view.
                parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            double drawableSourceSize, scaleFactor;
            int width, height;
            if (ratioFromWidth && ratioFromHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // scale drawable to fit the available space
                    scaleFactor = Math.max(0, Math.min(adjustedWidthSize / drawableWidth, adjustedHeightSize / drawableHeight));
                    width = (int)(scaleFactor * drawableWidth + 0.5);
                    height = (int)(scaleFactor * drawableHeight + 0.5);
                    widthSize = width + horizontalPaddings;
                    heightSize = height + verticalPaddings;
                    // Both specs become EXACTLY, so ImageView takes the computed size regardless
                    // of the incoming modes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // cannot resize image, fallback to native behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromWidth) {
                drawableSourceSize = drawable.getIntrinsicWidth();
                if (drawableSourceSize > 0) {
                    // Adding 0.5 before the cast rounds to the nearest pixel; e.g. 300px content
                    // width and a 200x100 drawable give height 150 plus vertical padding, while
                    // the width spec is passed on unchanged.
                    heightSize = (int)(0.5 + adjustedWidthSize * drawable.getIntrinsicHeight() / drawableSourceSize) + verticalPaddings;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    // cannot resize image, fallback to native behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (ratioFromHeight) {
                drawableSourceSize = drawable.getIntrinsicHeight();
                if (drawableSourceSize > 0) {
                    // Mirror of the width case: 150px content height and a 200x100 drawable give
                    // width 300 plus horizontal padding.
                    widthSize = (int)(0.5 + adjustedHeightSize * drawable.getIntrinsicWidth() / drawableSourceSize) + horizontalPaddings;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // cannot resize image, fallback to native behavior
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // neither width nor height is the source, fallback to native behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no drawable set, fallback to native behavior
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
