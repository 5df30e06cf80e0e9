/*
 * Checks HelpActivity's five-page pager and its row of five dots, in which only the current page's
 * dot shows the active image. Pages are visited out of order, 3, then 4, then back to 0. The
 * looper is idled after each change so the page listener has redrawn the dots before they are
 * compared.
 */
package com.ellarix.ilearnmore_campus.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ellarix.ilearnmore_campus.AppTestSupport;
import com.ellarix.ilearnmore_campus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    /**
     * Listed in page order, so index i belongs to page i.
     */
    private static final int[] DOTS = {R.id.ivDot1, R.id.ivDot2, R.id.ivDot3, R.id.ivDot4, R.id.ivDot5};

    @Test
    public void fivePagesWithADotFollowingThePage() {
        AppTestSupport.behindLicence();
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        ViewPager pager = help.findViewById(R.id.help_viewpager);
        assertEquals(5, pager.getAdapter().getCount());

        for (int page : new int[] {3, 4, 0}) {
            pager.setCurrentItem(page);
            AppTestSupport.idle();
            for (int i = 0; i < DOTS.length; i++) {
                ImageView dot = help.findViewById(DOTS[i]);
                assertEquals(i == page ? R.drawable.active_dot : R.drawable.deactive_dot,
                        shadowOf(dot.getDrawable()).getCreatedFromResId());
            }
            assertEquals(page, pager.getCurrentItem());
        }
    }
}
