/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio. The constructor
 * reads a fit-mode bitmask, an optional ancestor view id and two size ratios from styled
 * attributes. onMeasure works out the space inside the padding and may cap it by a fraction of the
 * matching ancestor's size. It then scales the drawable into that space and passes EXACTLY specs
 * to ImageView's own measuring. Without a drawable, a fit mode or a usable intrinsic size, the
 * incoming specs pass through unchanged.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int aspectRefId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int fitMode = a.getInt(R.styleable.AspectRatioImageView_aspectFitMode, 0);
        // Bit 1 fits the width and bit 2 the height, so 3 fits both; the default 0 turns scaling
        // off.
        fitWidth = (fitMode & 1) == 1;
        fitHeight = (fitMode & 2) == 2;
        // -1 means no reference ancestor, and the ancestor cap is then skipped.
        aspectRefId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRefView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
        // Recycling comes after every read, since the TypedArray cannot be used afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        double availableWidth = measuredWidth - (getPaddingLeft() + getPaddingRight());
        double availableHeight = measuredHeight - (getPaddingTop() + getPaddingBottom());
        // When both are fitted, an UNSPECIFIED side, as in a scrolling container, sets no limit of
        // its own; the ancestor cap below can still set one.
        if (fitWidth && fitHeight) {
            if (measuredWidthMode == MeasureSpec.UNSPECIFIED) availableWidth = Double.POSITIVE_INFINITY;
            if (measuredHeightMode == MeasureSpec.UNSPECIFIED) availableHeight = Double.POSITIVE_INFINITY;
        }
        
        // Limit the available size to a fraction of the referenced ancestor's size.
        if (aspectRefId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // The walk only runs when a ratio differs from 1. It climbs the parents until the
            // first view with the matching id; if none matches, no cap applies.
            View p = getParent() instanceof View ? (View)getParent() : null;
            while (p != null) {
                if (p.getId() == aspectRefId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout width is used directly; otherwise the ancestor's
                        // last measured width is used, which is 0 before its first measure.
                        double w = params.width > 0 ? params.width : p.getMeasuredWidth();
                        w *= widthRatio;
                        w -= (getPaddingLeft() + getPaddingRight());
                        
                        double h = params.height > 0 ? params.height : p.getMeasuredHeight();
                        h *= heightRatio;
                        h -= (getPaddingTop() + getPaddingBottom());
                        
                        // The cap can only shrink the space, and a non-positive result is ignored.
                        // For example, an ancestor 1000 wide with ratio 0.5 and 20 px of padding
                        // gives 480, so 700 available becomes 480.
                        if (w > 0 && availableWidth > w) {
                            availableWidth = w;
                        }
                        if (h > 0 && availableHeight > h) {
                            availableHeight = h;
                        }
                    }
                    break;
                }
                p = p.getParent() instanceof View ? (View)p.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                // both dimensions are to be scaled
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so no ratio can be computed; nor
                // can a scale be when no side sets a limit.
                if (w > 0 && h > 0 && Math.min(availableWidth, availableHeight) < Double.POSITIVE_INFINITY) {
                    // The smaller quotient decides, so the image fits both ways. For example, a
                    // 200x100 drawable in 480x300 gets min(2.4, 3) = 2.4, giving 480x240 before
                    // padding. An infinite side yields an infinite quotient and leaves the other
                    // side to decide.
                    double scale = Math.min(Math.abs(availableWidth / w), Math.abs(availableHeight / h));
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel. Padding is added back because the specs cover the whole view.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(w * scale + 0.5) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(h * scale + 0.5) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY)
                    );
                } else {
                    // can't do any calculation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                // only width is to be scaled
                double w = d.getIntrinsicWidth();
                // fit width ratio to determine height
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    // The width spec passes through unchanged, and the height follows the
                    // available width. For example, 300 available and a 200x100 drawable give 150
                    // plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + availableWidth * h / w) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY)
                    );
                } else {
                    // can't do any calculation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                // only height is to be scaled
                double h = d.getIntrinsicHeight();
                // fit height ratio to determine width
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // This mirrors the width-only case: 300 available height and a 200x100
                    // drawable give a width of 600 plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(0.5 + availableHeight * w / h) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    // can't do any calculation
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // nothing to scale
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no image to scale
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
