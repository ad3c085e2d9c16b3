/*
 * Robolectric tests that measure an AspectRatioImageView built from attributes and given a
 * fixed-size ShapeDrawable. With an exact width and an unspecified height, the measured height
 * must follow the drawable's proportions.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    @Test
    public void fitWidthTakesItsHeightFromTheDrawableEvenWithAReferenceOutsideItsAncestors()
    {
        // The view is later placed in this activity's content, whose parent chain does not contain
        // android:id/button1, so the reference view cannot be found among its ancestors.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFitMode, "width")
                .addAttribute(R.attr.aspectRefView, "@android:id/button1")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        activity.setContentView(view);

        // An exact width of 320 with an unspecified height gives 320 * 50 / 100 = 160.
        view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(320, view.getMeasuredWidth());
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void fitBothInAScrollingContainerFitsTheWidthAlone()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // "width|height" with an unspecified height is the scrolling case; this view is never
        // attached to a parent.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFitMode, "width|height").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        // The width stays exactly 300, and the height comes out as 300 * 100 / 200 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
