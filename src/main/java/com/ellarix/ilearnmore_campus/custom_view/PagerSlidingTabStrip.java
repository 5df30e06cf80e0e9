/*
 * Builds one tab view per page of the pager's adapter inside a horizontal LinearLayout, and draws
 * an underline, a sliding indicator and dividers that follow the pager. setViewPager installs a
 * private PageListener on the pager, replacing any listener set there directly, so outside code
 * gets page events only through setOnPageChangeListener. PageListener updates currentPosition and
 * currentOffset before forwarding each event, and onDraw reads those two fields to slide the
 * indicator from the current tab toward the next during a swipe. Style values are read once from
 * attributes in the constructor. setViewPager needs a pager that already has its adapter, and it
 * rebuilds every tab on each call.
 */
package com.ellarix.ilearnmore_campus.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.Attrs;

/**
 * A row of tabs, one per page of a ViewPager: an icon when the adapter is an IconTabProvider,
 * otherwise the page title or number. The current tab is selected and underlined; a tap on a tab
 * shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * When the adapter implements this, each tab is an ImageButton showing the drawable returned
     * for its position instead of a title.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    /**
     * Child i is always the tab of page i, which selectTab, onDraw and PageListener rely on when
     * they index children by page position.
     */
    private final LinearLayout tabsContainer;
    /**
     * Shared by all three drawing passes in onDraw, each of which sets its colour first.
     */
    private final Paint paint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page whose tab the indicator starts from; set by selectTab and by every scroll event.
     */
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way to the next page during a swipe; onDraw interpolates the
     * indicator with it.
     */
    private float currentOffset;

    private final int indicatorColor, underlineColor, dividerColor;
    private final int indicatorHeight, underlineHeight, dividerPadding, tabPadding, scrollOffset;
    private final int tabBackground;
    private final boolean shouldExpand, textAllCaps;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // Lets onDraw run, which paints the underline, indicator and dividers.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.PagerStyleable.PagerSlidingTabStrip);
        indicatorColor = a.getColor(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF42B1C2);
        underlineColor = a.getColor(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
        // The pstsTabDviderColor attribute wins when present; otherwise pstsDividerColor,
        // otherwise the built-in default.
        dividerColor = a.getColor(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsTabDviderColor,
                a.getColor(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsDividerColor, 0x1A000000));
        indicatorHeight = a.getDimensionPixelSize(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3));
        underlineHeight = a.getDimensionPixelSize(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1));
        dividerPadding = a.getDimensionPixelSize(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
        tabPadding = a.getDimensionPixelSize(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
        scrollOffset = a.getDimensionPixelSize(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
        // Zero means no background is applied to tabs (checked when tabs are built).
        tabBackground = a.getResourceId(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsTabBackground, 0);
        shouldExpand = a.getBoolean(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsShouldExpand, false);
        textAllCaps = a.getBoolean(Attrs.PagerStyleable.PagerSlidingTabStrip_pstsTextAllCaps, true);
        a.recycle();
    }

    /**
     * Converts dp to whole pixels, truncating: at density 1.5, dp(3) is 4.5, which becomes 4.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        // Replaces whatever listener the pager had, so PageListener is the only one the pager
        // calls directly.
        pager.setOnPageChangeListener(new PageListener());
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof IconTabProvider) {
                ImageButton icon = new ImageButton(getContext());
                icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
                tab = icon;
            } else {
                TextView text = new TextView(getContext());
                CharSequence title = adapter.getPageTitle(i);
                // A missing title falls back to the 1-based page number, so page 0 shows "1".
                text.setText(title != null ? title : String.valueOf(i + 1));
                text.setGravity(Gravity.CENTER);
                text.setAllCaps(textAllCaps);
                tab = text;
            }
            // Final copy of the loop index, so each tab's click handler switches to its own page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            if (tabBackground != 0)
                tab.setBackgroundResource(tabBackground);
            // With shouldExpand every tab gets zero width and weight 1, so all tabs share the
            // strip's width equally; otherwise each takes its content's width.
            tabsContainer.addView(tab, shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Marks the pager's current page at once, since no onPageSelected arrives for a page that
        // is already showing.
        selectTab(pager.getCurrentItem());
    }

    /** The listener that the pager's page changes are handed on to. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /**
     * Only the child at position becomes selected, so state-list backgrounds highlight one tab; a
     * position outside the children selects none.
     */
    private void selectTab(int position) {
        currentPosition = position;
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            tabsContainer.getChildAt(i).setSelected(i == position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        // Leaves before getChildAt(currentPosition) could return null on an empty strip.
        if (count == 0)
            return;
        int height = getHeight();
        paint.setColor(underlineColor);
        // The underline spans the whole tab row, which can be wider than the visible strip.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between pages both edges move toward the next tab: current 0..100, next 100..250, offset
        // 0.5 gives 50..175. The last tab has no next tab, so it never interpolates.
        if (currentOffset > 0f && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        paint.setColor(indicatorColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);

        paint.setColor(dividerColor);
        // One one-pixel divider at the right edge of every tab but the last, inset by
        // dividerPadding at top and bottom.
        for (int i = 0; i < count - 1; i++) {
            int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawRect(x, dividerPadding, x + 1, height - dividerPadding, paint);
        }
    }

    private final class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a swipe, position is the page on the left of the two visible ones, so the
            // indicator starts from it.
            currentPosition = position;
            currentOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            if (tab != null)
                scrollTo(Math.max(0, tab.getLeft() + (int) (positionOffset * tab.getWidth()) - scrollOffset), 0);
            invalidate();
            if (pageChangeListener != null)
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Selection and redraw happen before the outside listener hears of the change.
            selectTab(position);
            if (pageChangeListener != null)
                pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Nothing in the strip depends on scroll state; it is only forwarded.
            if (pageChangeListener != null)
                pageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
