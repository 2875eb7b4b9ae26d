/*
 * Robolectric tests of AspectRatioImageView in fromWidth mode with an ancestor cap. The height
 * follows the drawable's 2:1 shape from the width the view is given, and a named ancestor, when
 * found, limits that width to widthRatio of its own width. An id that no ancestor carries leaves
 * the width uncapped.
 */
package com.selvario.kou.samo_zaein;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A view deriving its height from its width, capped at half the width of the ancestor
     * parentViewId, showing a 200x100 drawable.
     */
    private static AspectRatioImageView halfWidthView(Context context, String parentViewId) {
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "fromWidth")
                .addAttribute(R.attr.parentViewId, parentViewId)
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 drawable makes the height half of whatever width is used.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsTheDrawableRatioWithinTheAncestorCap() {
        final AspectRatioImageView view = halfWidthView(RuntimeEnvironment.getApplication(), "@android:id/content");
        final int width = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        final int height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        view.measure(width, height);
        // The view is not attached yet, so no ancestor caps it: 300 * 100 / 200 = 150.
        assertEquals(150, view.getMeasuredHeight());

        // half of a 400 px wide ancestor caps the width the height is derived from
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(width, height);
        // Half of the 400 px ancestor is 200, which is below 300, so the height becomes 200 * 100
        // / 200 = 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anIdMissingAmongTheAncestorsEndsTheWalkAtTheWindowRoot() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final AspectRatioImageView view = halfWidthView(activity, "@android:id/button1");
        // As the content view it gains a chain of parents up to the window root to search.
        activity.setContentView(view);

        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // No ancestor has button1, so no cap applies, and 300 px gives 150 as in the unattached
        // case.
        assertEquals(150, view.getMeasuredHeight());
    }
}
