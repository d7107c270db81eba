/*
 * Measures a MaxHeightScrollView that holds one child at a fixed width of 200, using the child's
 * minimum height as the content height, and checks the measured height against the maximum and the
 * parent's height spec.
 */
package com.mivaria.operate.support.component;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaxHeightScrollViewTest {

    /**
     * Builds a fresh view per call, so no state carries between measurements.
     */
    static int measure(int contentHeight, int maxHeight, int heightSpec) {
        MaxHeightScrollView view = new MaxHeightScrollView(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // A plain View with WRAP_CONTENT reports its minimum height as its measured height.
        child.setMinimumHeight(contentHeight);
        view.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setMaxHeightIntValue(maxHeight);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), heightSpec);
        return view.getMeasuredHeight();
    }

    @Test
    public void heightIsCappedAtTheMaximumButShortContentKeepsItsHeight() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Content of 500 against a maximum of 140, with no parent limit, measures 140; content of
        // 60 stays 60.
        assertEquals(140, measure(500, 140, unspecified));
        assertEquals(60, measure(60, 140, unspecified));
        // A tighter parent limit wins; no maximum means no cap.
        assertEquals(80, measure(500, 140, MeasureSpec.makeMeasureSpec(80, MeasureSpec.AT_MOST)));
        // With a maximum of 0, the 500 of content is bounded only by the parent's 300.
        assertEquals(300, measure(500, 0, MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));
    }
}
