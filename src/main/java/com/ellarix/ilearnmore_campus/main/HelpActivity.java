/*
 * Shows the help pages in a portrait-locked ViewPager fed by HelpPagerAdapter. Five indicator dots
 * follow the selected page, with the dot at index i standing for page i.
 */
package com.ellarix.ilearnmore_campus.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.ellarix.ilearnmore_campus.R;

public class HelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate and the layout, so the screen is
        // fixed to portrait from the start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.help_activity);

        ViewPager pager = (ViewPager) findViewById(R.id.help_viewpager);
        HelpPagerAdapter adapter = new HelpPagerAdapter(this, getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Five dot ids, one for each of the adapter's five pages. The two counts must stay equal,
        // or the loop below misses dots or indexes past this array.
        final int[] dotIds = new int[]{R.id.ivDot1,R.id.ivDot2,R.id.ivDot3,R.id.ivDot4,R.id.ivDot5};
        final ImageView[] dots = new ImageView[dotIds.length];
        for(int i = 0 ; i < dots.length ; i++)
            dots[i] = ((ImageView)findViewById(dotIds[i]));

        // Only page selection is handled, so until the first swipe the dots keep whatever state
        // the layout gives them.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // highlight the dot of the shown page
                for(int i = 0 ; i < dotIds.length; i++)
                    dots[i].setImageResource(position==i ? R.drawable.active_dot : R.drawable.deactive_dot);
            }
        });
    }
}
