/*
 * Draws one month of the Persian calendar as a 7×7 table: a header row of weekday letters, then
 * day cells showing each day number and, from ReviewPlanner.getDayStats, that day's item count.
 * The month shown is the current Persian month moved back by monthOffset. Tapping a day, or
 * today's cell during creation, calls selectDay. selectDay highlights the cell and pushes that
 * day's accuracy, persistence and time figures into the host CalendarFragment's progress views.
 * Both host and monthOffset must be set before onCreateView runs, and selectDay depends on the
 * dayRecords list filled there.
 */
package com.ellarix.ilearnmore_campus.main;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.CalendarConverter;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.DayRecord;
import com.ellarix.ilearnmore_campus.model.GregorianDate;
import com.ellarix.ilearnmore_campus.ui.ProgressHelper;

import java.util.Calendar;
import java.util.List;

public class CalendarMonthFragment extends Fragment {

    /**
     * Placed right to left: index 0 goes into column 6, so the week starts at the right edge.
     */
    private static final String[] dayNames = { "ش", "ی", "د", "س", "چ", "پ", "ج" };

    /**
     * Indexed by day number minus one; entries stay null for days never placed, which selectDay
     * checks before use.
     */
    TextView[] dayViews = new TextView[31];

    CalendarFragment host;
    TextView selectedDayView = null;
    int selectedDay;
    int monthOffset;
    String monthTitle;
    private ReviewPlanner dataSource = ReviewPlanner.instance;
    private List<DayRecord> dayRecords;

    View.OnClickListener dayClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			selectDay(view.getId());
		}
	};

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		LinearLayout rootLayout = new LinearLayout(activity);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		TableLayout layout = new TableLayout(activity);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setPadding(1, 0, 1, 0);

		TextView[][] cells = new TextView[7][7];

		for (int row = 0; row < 7; ++row) {
			TableRow rowLayout = new TableRow(activity);
			rowLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			for (int column = 0; column < 7; ++column) {
				TextView label = new TextView(activity);
				label.setGravity(Gravity.CENTER);

				if (row == 0) {
					label.setBackgroundResource(R.color.first_row_background_color);
					label.setTextColor(getResources().getColor(R.color.first_row_text_color));
					label.setTextSize(14); // sp
				} else {
					label.setBackgroundResource(R.drawable.days);
					label.setTextSize(20); // sp
				}

				cells[row][column] = label;

				rowLayout.addView(label);
			}

			layout.addView(rowLayout);
		}

		layout.setShrinkAllColumns(true);
		layout.setStretchAllColumns(true);

		rootLayout.addView(layout);

		CalendarDate persianNow = new CalendarDate();
		int thisMonth = persianNow.month;
		int thisYear = persianNow.year;

		// Zero-based month count relative to January of this year, negative when the offset
		// reaches into earlier years. Java division truncates toward zero. Example: month 3 with
		// offset 5 gives -3, so the year is thisYear - 1 + (-2)/12 = thisYear - 1 and the month is
		// (-2)%12 + 12 = 10. With offset 15 the count is -13, giving year thisYear - 2 and month
		// 12.
		int parentMonthNumber = thisMonth - monthOffset - 1;
		int currentMonth;
		int currentYear;

		if (parentMonthNumber < 0) {
			currentYear = thisYear - 1 + (parentMonthNumber + 1) / 12;
			currentMonth = (parentMonthNumber + 1) % 12 + 12;
		} else {
			currentYear = thisYear + parentMonthNumber / 12;
			currentMonth = parentMonthNumber % 12 + 1;
		}

		if (currentMonth <= 0 || currentMonth > 12)
			throw new RuntimeException("month " + currentMonth
					+ " is out of range!");
		else
			persianNow.month = currentMonth;

		if (currentYear == 0)
			throw new RuntimeException("Year 0 is invalid!");
		else
			persianNow.year = currentYear;

		// Day 1 is used so the Gregorian weekday found below is the weekday the month starts on.
		persianNow.setDay(1);

		GregorianDate gregorianNow = CalendarConverter.toGregorian(persianNow);

		Calendar calendar = Calendar.getInstance();

		calendar.set(Calendar.YEAR, gregorianNow.year);
		calendar.set(Calendar.MONTH, gregorianNow.month - 1);
		calendar.set(Calendar.DAY_OF_MONTH, gregorianNow.day);

		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, so % 7 gives Saturday 0, Sunday 1 and Friday 6.
		// That value is the starting column, lined up with dayNames.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) % 7;
		int row = 1;
		int column = dayOfWeek;

		monthTitle = PersianFormat.formatDate(persianNow);

		for (int index = 0; index < 7; ++index) {
			cells[0][6 - index].setText(dayNames[index]);
		}

		try {
			CalendarDate today = new CalendarDate();

			GregorianDate monthStart = CalendarConverter
					.toGregorian(new CalendarDate(currentYear, currentMonth, 1));

            // The stats are fetched by the Gregorian date of the month's first day, and the loop
            // reads entry day-1 for every day it places.
            dayRecords = dataSource.getDayStats(monthStart.year, monthStart.month, monthStart.day);

			// The loop always tries 31 days. Any RuntimeException inside it stops the filling,
			// such as a row index past 6 in cells. Cells placed so far keep their content and the
			// rest stay blank.
			for (int day = 1; day <= 31; ++day) {
				persianNow.setDay(day);

                int dayItemCount = dayRecords.get(day - 1).total;

				// A zero count adds nothing; otherwise the count is shown in gray for estimated
				// records and in blue for the rest.
				String dayItemCountText = (dayItemCount != 0) ?
						"<br><small><small><small><small><font color=\"" +
								(dayRecords.get(day-1).estimated ? "gray" : "blue") +
								"\">#" +
								dayItemCount +
								"</font></small></small></small></small>"
						:
						"";

				// Mirroring the column index makes days fill from the right, matching the header
				// order.
				TextView dayLabel = cells[row][6 - column];

				dayViews[day - 1] = dayLabel;
				dayLabel.setText(Html.fromHtml(PersianFormat
						.toPersianDigits(day) + dayItemCountText));

				// The view id is the zero-based day, so the click listener can pass it straight to
				// selectDay.
				dayLabel.setId(day - 1);
				dayLabel.setOnClickListener(dayClickListener);

				boolean isToday = (persianNow.day == today.day
						&& persianNow.month == today.month && persianNow.year == today.year);

				// Selecting today here calls selectDay during view creation, so host must already
				// be assigned.
				if (isToday) {
					dayLabel.setTextColor(Color.RED);
					selectDay(day - 1);
				}

				++column;
				if (column == 7) {
					column = 0;
					++row;
				}
			}
		} catch (RuntimeException e) {
			// the remaining cells stay empty
		}

		return rootLayout;
	}

	/**
	 * Ignores ids outside 0–30 and days with no placed cell. Otherwise it stores the selection,
	 * swaps the highlight from the old cell to the new one, and recomputes the host's three
	 * progress displays from dayRecords.
	 */
	public final void selectDay(int day) {
		if (day < 0 || day >= 31 || dayViews[day] == null)
			return;

		selectedDay = day;

		TextView dayLabel = dayViews[day];

		clearSelection();

		dayLabel.setBackgroundColor(Color.LTGRAY);
        selectedDayView = dayLabel;

        // update the host's progress views
        if (day >= 0 && day < 31) {
            DayRecord record = dayRecords.get(day);
            int timeSpent = record.totalTime;
            // Integer percent of correct answers; for example, 7 correct out of 9 gives 700/9 =
            // 77, and a zero total gives 0 rather than dividing.
            int accuracyPercent = record.total == 0 ? 0 : record.correct * 100 / record.total;
            int persistencePercent = 0;
            // Persistence stays 0 for estimated records and for days with no time spent.
            if (!record.estimated && timeSpent > 0) {
                // Packs the record date as yyyymmdd, for example year 2016, month 3, day 5 gives
                // 20160305.
                int dateKey = record.year * 10000 + record.month * 100 + record.day;
                // Takes the ten rows with a key at or before dateKey, newest first. It returns the
                // first summed column as an integer percent of both summed columns.
                persistencePercent = host.planner.database.queryInt("SELECT ((Sum(I844E)*100)/(Sum(I844E)+Sum(L3FEE))) As Result From (\n   SELECT LACFE, I844E, L3FEE FROM P2A37G WHERE (LACFE<="
                        + dateKey + ") ORDER by LACFE DESC LIMIT 10);", "Result");
            }
            ProgressHelper.setPercentProgress(accuracyPercent, host.accuracyBar, host.accuracyValueText);
            ProgressHelper.setPercentProgress(persistencePercent, host.persistenceBar, host.persistenceValueText);
            ProgressHelper.setTimeProgress(timeSpent, host.minutesBar, host.hoursBar, host.clockValueText);
        }
	}

	/**
	 * Restores the previously selected cell's normal background; the reference is left in place
	 * and is overwritten by the next selection.
	 */
	public final void clearSelection() {
		if (selectedDayView != null)
			selectedDayView.setBackgroundResource(R.drawable.days);
	}
}
