/*
 * Shows a swipeable calendar of 48 month pages, starting on page 24, with previous and next
 * buttons and three stat widgets (accuracy, persistence and time spent) that show an explanatory
 * toast when clicked. The nested pager adapter creates a CalendarMonthFragment for each page. It
 * gives that page a back reference to this fragment and a monthOffset of position minus 24, and
 * records the page's fragment tag. Pages can later be looked up through the child fragment manager
 * by that tag. On each page change the day selected on the old page is carried to the new page,
 * and the month label takes the new page's monthTitle.
 */
package com.ellarix.ilearnmore_campus.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.CalendarDate;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class CalendarFragment.
 */
public final class CalendarFragment extends Fragment
{
	
	/** The root view. */
	View rootView;
	
	/** The review planner. */
	ReviewPlanner planner;
	
	/** The selected day. */
	int selectedDay;	
	
	/** The pager adapter. */
	CalendarPagerAdapter pagerAdapter;
	
	/** The pager. */
	private ViewPager pager;
	
	/** The current page. */
	int currentPage = 24;
	
	
	/** The accuracy value txt. */
	TextView accuracyValueText;
	
	/** The progress bar. */
	ProgressBar accuracyBar;
	
	/** The persistence value text. */
	TextView persistenceValueText;
	
	/** The persistence progress bar. */
	ProgressBar persistenceBar;
	
	/** The minutes progress bar. */
	ProgressBar minutesBar;
	
	/** The hours progress bar. */
	ProgressBar hoursBar;
	
	/** The clock value txt. */
	TextView clockValueText;
	
	/** The current fragment. */
	CalendarMonthFragment currentFragment;
	
	
	/** The next month click listener. */
	private View.OnClickListener nextMonthClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			// showPage ignores indexes outside 0 to COUNT - 1, so on the last page (47) this
			// button does nothing.
			showPage(currentPage + 1);
		}
	};
	
	/** The prev month click listener. */
	private View.OnClickListener prevMonthClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			// On page 0 the index would be -1, which showPage rejects, so the button does nothing
			// there.
			showPage(currentPage - 1);
		}
	};
	
	/** The info click listener. */
	View.OnClickListener infoClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			// All three stat widgets share this listener, and the clicked container's id picks
			// which message resource the toast shows.
			int msgRes = 0;
			switch(v.getId())
			{
				case R.id.pbCalendarAccuracy:
					msgRes = R.string.MSG_CALENDAR_ACCURACY;
					break;
				case R.id.clckTimeSpent:
					msgRes = R.string.MSG_CALENDAR_TIME_SPENT;
					break;
				case R.id.pbCalendarPersistence:
					msgRes = R.string.MSG_PERSISTENCE;
					break;
			}
			
			// The toast is long and centred vertically so it sits over the widgets rather than at
			// the screen bottom.
			Toast t = Toast.makeText(v.getContext(), msgRes, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
		}
	};
	
	
	/**
	 * Inflates the calendar view and wires up its controls.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		// attachToRoot is false because the fragment returns the view and the framework attaches
		// it to the container.
		rootView = inflater.inflate(R.layout.calendar_fragment, container, false);
		// The month pages are nested fragments owned by this fragment's child manager, and
		// getCachedFragment looks tags up in that same manager.
		pagerAdapter = new CalendarPagerAdapter(getChildFragmentManager());
        pager = (ViewPager) rootView.findViewById(R.id.calendar_pager);
        pager.setAdapter(pagerAdapter);
        // Page 24 of 48 is the page whose monthOffset is 0, leaving 24 pages before it and 23
        // after.
        currentPage = 24;
        // The page is set before the change listener is attached, so no onPageSelected runs for
        // it. currentFragment stays null until the first page change, and the label is filled from
        // today's date further down.
        pager.setCurrentItem(currentPage);
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public final void onPageSelected(int position) {
				// On the first page change currentFragment is still null, so selectedDay keeps the
				// value set from today's date.
				if (currentFragment != null)
				{
					selectedDay = currentFragment.selectedDay;
					currentFragment.clearSelection();
				}
				
				// The selected page's fragment is found through the tag that instantiateItem
				// recorded for that position.
				currentFragment = (CalendarMonthFragment)pagerAdapter.getCachedFragment(position);						
				// Selects the same day index on the new month that was selected on the month just
				// left.
				currentFragment.selectDay(selectedDay);
				currentPage = position;
				((TextView)rootView.findViewById(R.id.tvMonthName)).setText(currentFragment.monthTitle);
			}
			
			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public final void onPageScrollStateChanged(int state) {
			}
		});
        // The day is stored one lower than CalendarDate.day, so a day of 15 is kept as 14.
        selectedDay = new CalendarDate().day - 1;
        planner = ReviewPlanner.instance;
        
        rootView.findViewById(R.id.ivNextMonth).setOnClickListener(nextMonthClickListener);
        rootView.findViewById(R.id.ivPrevMonth).setOnClickListener(prevMonthClickListener);
        
        ((TextView)rootView.findViewById(R.id.pbCalendarAccuracy).findViewById(R.id.txtPbTitle)).setText(R.string.LBL_ACCURACY);
        ((TextView)rootView.findViewById(R.id.pbCalendarPersistence).findViewById(R.id.txtPbTitle)).setText(R.string.LBL_PERSISTENCE);
        ((TextView)rootView.findViewById(R.id.clckTimeSpent).findViewById(R.id.txtClockTitle)).setText(R.string.LBL_TEST_TIME);
        
        CalendarDate date = new CalendarDate();
        // The initial label comes from today's date because no page has been selected through the
        // listener yet.
        String yearMonth = PersianFormat.formatDate(date);
        ((TextView)rootView.findViewById(R.id.tvMonthName)).setText(yearMonth);
        
        // Each stat widget is an included layout whose children share ids such as pbValue and
        // txtPbValue. Each lookup therefore finds the container first and then the child inside
        // it.
        accuracyBar = (ProgressBar) rootView.findViewById(R.id.pbCalendarAccuracy).findViewById(R.id.pbValue);
        accuracyValueText = (TextView) rootView.findViewById(R.id.pbCalendarAccuracy).findViewById(R.id.txtPbValue);
        persistenceBar = (ProgressBar) rootView.findViewById(R.id.pbCalendarPersistence).findViewById(R.id.pbValue);
        persistenceValueText = (TextView) rootView.findViewById(R.id.pbCalendarPersistence).findViewById(R.id.txtPbValue);
        minutesBar = (ProgressBar) rootView.findViewById(R.id.clckTimeSpent).findViewById(R.id.pbMinutes);
        hoursBar = (ProgressBar) rootView.findViewById(R.id.clckTimeSpent).findViewById(R.id.pbHours);
        clockValueText = (TextView) rootView.findViewById(R.id.clckTimeSpent).findViewById(R.id.txtClockValue);
        
        rootView.findViewById(R.id.pbCalendarAccuracy).setOnClickListener(infoClickListener);
        rootView.findViewById(R.id.clckTimeSpent).setOnClickListener(infoClickListener);
        rootView.findViewById(R.id.pbCalendarPersistence).setOnClickListener(infoClickListener);
        
        
        return rootView;
	}
	
	/**
	 * Show page.
	 *
	 * @param i the page index
	 */
	final void showPage(int i)
	{
		// Only indexes from 0 to 47 move the pager; any other value leaves page and label
		// unchanged.
		if (i >= 0 && i < CalendarPagerAdapter.COUNT)
		{
			currentPage = i;						
	        // Changing the pager's item also fires onPageSelected through the listener, which
	        // carries the selected day over to the new page.
	        pager.setCurrentItem(currentPage);
	        CalendarMonthFragment calendarFragment = (CalendarMonthFragment)pagerAdapter.getCachedFragment(currentPage);
	        // If the target page has not been instantiated yet, no tag is recorded for it, and the
	        // label is not set here.
	        if (calendarFragment != null)
	        	((TextView)rootView.findViewById(R.id.tvMonthName)).setText(calendarFragment.monthTitle);
		}
	}
	
	/**
	 * The Class CalendarPagerAdapter.
	 *
	 */
	/*ViewPager Adapter*/
	public final class CalendarPagerAdapter extends FragmentPagerAdapter
	{
		
		/** The count. */
		public final static int COUNT = 48;
        
        /** The page keys. */
        private Map<Integer, String> pageKeys;
        
        /** The fragment manager. */
        private FragmentManager fragmentManager;

        /**
         * Instantiates a new calendar pager adapter.
         *
         * @param fm the fragment manager
         */
        public CalendarPagerAdapter(FragmentManager fm) {
        	// FragmentPagerAdapter tags the fragments it adds, and the manager is kept so
        	// getCachedFragment can find them by those tags.
        	super(fm);
            this.fragmentManager = fm;
            pageKeys = new HashMap<Integer, String>();
        }

        /**
         * Creates the month page fragment.
         */
        @Override
        public final Fragment getItem(int position) 
        {
            // Each page is a new CalendarMonthFragment; which month it shows is set later from its
            // position in the instantiate callback.
            return Fragment.instantiate(CalendarFragment.this.getActivity().getApplicationContext(), CalendarMonthFragment.class.getName(), null);
        }

        /**
         * Instantiates the page and remembers its fragment tag.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) 
        {
            // The base call reuses a fragment the manager already holds for this position or else
            // calls getItem. host and monthOffset are therefore set again on every instantiation,
            // including reused fragments.
            Object obj = super.instantiateItem(container, position);
            if (obj instanceof Fragment) 
            {
            	Fragment fragment = (Fragment) obj;
                ((CalendarMonthFragment)obj).host = CalendarFragment.this;
                ((CalendarMonthFragment)obj).monthOffset = position - 24;
                String key = fragment.getTag();
                // The map is keyed by page position, and a later instantiation of the same
                // position replaces the stored tag.
                pageKeys.put(position, key);
            }
            return obj;
        }

        /**
         * Returns the page count.
         */
        @Override
        public final int getCount() {
            // The page count is fixed at 48, matching the range that showPage accepts.
            return COUNT;
        }
        
        /**
         * Gets the cached fragment.
         *
         * @param position the position
         * @return the cached fragment
         */
        public final Fragment getCachedFragment(final int position)
        {
        	String key = pageKeys.get(position);
        	// Returns null for any position whose page has never been instantiated, since no tag
        	// was recorded for it.
        	return (key == null)? null : fragmentManager.findFragmentByTag(key);
        }
    }
}
