/*
 * Builds the results screen shown after a test. It fills the next-test and today date labels,
 * today's time clock, and the accuracy, level, persistence and time badges from the shared
 * ReviewPlanner's database, and it wires up a right-side drawer menu plus share, exit and
 * badge-tooltip handlers. The upgrade flow can start from drawer item 100 or from cancelling the
 * reminder dialog; both set the "Upgrade" pref to 1 and launch NarcisServerActivity with request
 * code 1. onActivityResult clears the pref and, on success, activates the session and starts a
 * Timer that polls RefreshTask every 100 ms until the session is no longer busy, then restarts at
 * SplashActivity when status is 0 and finishes this screen.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.CalendarConverter;
import com.ellarix.ilearnmore_campus.database.CodeGenerator;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.Feedback;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.dialog.ReminderDialog;
import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.GregorianDate;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.tasks.LastFinishedUpdater;
import com.ellarix.ilearnmore_campus.ui.ImageHelper;
import com.ellarix.ilearnmore_campus.ui.MenuAdapter;
import com.ellarix.ilearnmore_campus.ui.ProgressHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PostTestActivity extends Activity {
	private ReviewPlanner planner;
	RegistryPrefs eventLogger;
	ActivationManager userSession;
	private TextView persistenceText, accuracyText, levelBadgeText;
	private ImageView levelBadge, levelStar, accuracyBadge, persistenceBadge, todayTimeBadge;
	private DrawerLayout drawerLayout;
	MenuAdapter menuAdapter;

	/**
	 * Shared between onActivityResult, which creates and schedules it, and RefreshTask, which
	 * cancels it and sets it to null once polling ends.
	 */
	private Timer timer;
	private RefreshTask refreshTask;

	/**
	 * Runs on the Timer's background thread and polls the activation singleton until it stops
	 * being busy; each tick while busy does nothing, so the next tick retries 100 ms later.
	 */
	final class RefreshTask extends TimerTask {
		Context context;

		public RefreshTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		public final void run() {
			if (!userSession.isBusy()) {
				// Cancelling and purging stops further ticks, so the splash launch and finish
				// below happen at most once per schedule.
				timer.cancel();
				timer.purge();
				timer = null;

				// Starting an activity and finishing must happen on the main thread, not on the
				// Timer thread this task runs on.
				runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						Intent intent = new Intent(context, SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Only status 0 reopens the app at SplashActivity; any other status just
						// closes this screen.
						if (userSession.status == 0) {
							startActivity(intent);
						}
						finish();
					}
				});
			}
		}
	}

	View.OnClickListener badgeClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// Stays 0 when the clicked view is not one of the five badge views, and the check
			// below then shows no toast.
			int resId = 0;
			switch (view.getId()) {
				case R.id.ivLevelbadge:
					resId = R.string.MSG_TODAY_LEVEL_BADGE;
					break;
				case R.id.ivPersistencebadge:
					resId = R.string.MSG_PERSISTENCE;
					break;
				case R.id.ivAccuracybadge:
					resId = R.string.MSG_TODAY_BADGE_ACCURACY;
					break;
				case R.id.clckTodayTimeSpent:
					resId = R.string.MSG_TODAY_TIME_SPENT;
					break;
				case R.id.ivTodayTimeBadge:
					resId = R.string.MSG_TODAY_TIME_BADGE;
					break;
			}

			if (resId > 0) {
				Toast toast = Toast.makeText(view.getContext(), resId, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
	};

	View.OnClickListener menuToggleListener=new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// The drawer is anchored on the right edge, so the same button opens or closes it
			// depending on its current state.
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
				drawerLayout.closeDrawers();
			else
				drawerLayout.openDrawer(Gravity.RIGHT);
		}
	};

	View.OnClickListener exitClickListener=new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			// Both exit controls go through onBackPressed so the user always gets the confirmation
			// dialog instead of an immediate finish.
			onBackPressed();
		}
	};

	View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			Feedback.playFeedback(PostTestActivity.this, Feedback.SOUND_CLICK);

			Intent send = new Intent(android.content.Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.MSG_SHARE_SUBJECT));
			send.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.MSG_SHARE));
			startActivity(Intent.createChooser(send, getString(R.string.MSG_SHARE_VIA)));
		}
	};

	/**
	 * The type value is the code that drawerItemClickListener switches on to decide what a menu
	 * row does.
	 */
	private static MenuItem createMenuItem(String pTitle, int pIconRes, int pType) {
		MenuItem item = new MenuItem();
		item.title = pTitle;
		item.iconRes = pIconRes;
		item.type = pType;
		return item;
	}

	AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Closed before any branch, so the drawer also closes when the header row is tapped.
			drawerLayout.closeDrawers();

			// The header added in onCreate reports a negative id; other rows use id as the index
			// into menuAdapter, which requires the adapter's item ids to equal their positions in
			// its list.
			if (id < 0)
				return; //<<<< return: header row

			MenuItem item = (MenuItem)(menuAdapter.getItem((int)id));
			switch (item.type) {
				// Types 1 and 2 replace this screen and finish it, while 3 and 4 open on top and
				// pass "page" so the target knows the caller; 5 goes through the exit
				// confirmation.
				case 5:
					onBackPressed();
					break;

				case 1:
					Intent intent1 = new Intent(view.getContext(), MainActivity.class);
					startActivity(intent1);
					finish();
					break;

				case 2:
					Intent intent3 = new Intent(view.getContext(), BundleActivity.class);
					startActivity(intent3);
					finish();
					break;

				case 3:
					Intent intent2 = new Intent(view.getContext(), SettingsActivity.class);
					intent2.putExtra("page", "PostTest");
					startActivity(intent2);
					break;

				//==========================
				case 4:
					Intent intent4 = new Intent(view.getContext(), HelpActivity.class);
					intent4.putExtra("page", "PostTest");
					startActivity(intent4);
					break;

				//==========================
				case 100:
					Context context = view.getContext();

					// Re-checked at tap time because the session flag is read from the singleton,
					// not from when the menu was built.
					if (!userSession.isFlagged())
						return; //<<<< return

					if (!userSession.isNetworkAvailable())
						Toast.makeText(context, R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
					else {
						//USES START ACTIVITY FOR RESULT
						eventLogger.putInt("Upgrade", 1);
						// Request code 1 is what onActivityResult matches; the "Upgrade" pref set
						// just above stays 1 until that result arrives.
						Intent intent5 = new Intent(context, NarcisServerActivity.class);
						intent5.putExtra("email", userSession.eMail);
						intent5.putExtra("RequestID", userSession.getDisplaySerial());
						intent5.putExtra("Factor", new CodeGenerator().generateCode());
						startActivityForResult(intent5, 1);
					}
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The pref is cleared for any result of request 1, whether the upgrade succeeded or was
		// cancelled.
		if (requestCode == 1) {
			eventLogger.putInt("Upgrade", 0);
			if (resultCode == Activity.RESULT_OK) {
				// The session singleton is given this activity as its context before activate, and
				// its previous response is reset so the busy and status values read by RefreshTask
				// come from this new activation.
				userSession.context = this;
				userSession.resetResponse();
				userSession.activate(userSession.eMail, userSession.getFormattedSerial());

				//START NEW LANDING SCREEN
				refreshTask = new RefreshTask(this);
				timer = new Timer();
				// First check after 100 ms and then every 100 ms; RefreshTask ends the polling
				// itself.
				timer.schedule(refreshTask, 100, 100);
			} else {
				Toast.makeText(getApplicationContext(), R.string.MSG_UPGRADE_CANCELED, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//PORTRAIT ONLY
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.posttest_activity);

		// Read from a static field, so the planner must be set before this screen opens; every
		// database read below goes through planner.database.
		planner = ReviewPlanner.instance;
		userSession = ActivationManager.getInstance();
		eventLogger = new RegistryPrefs(this);
		int currLevel;
		levelBadge = (ImageView)findViewById(R.id.ivLevelbadge);
		levelStar = (ImageView)findViewById(R.id.ivLevelStar);
		accuracyBadge = (ImageView)findViewById(R.id.ivAccuracybadge);
		persistenceBadge = (ImageView)findViewById(R.id.ivPersistencebadge);
		todayTimeBadge = (ImageView)findViewById(R.id.ivTodayTimeBadge);
		persistenceText = (TextView)findViewById(R.id.txtPersistance);
		accuracyText = (TextView)findViewById(R.id.txtAccuracy);
		levelBadgeText = (TextView)findViewById(R.id.txtTodayLevelbadge);
		TextView txtNextTestDay = (TextView)findViewById(R.id.txtNextTestDay);
		// The earliest value among rows whose counter lies strictly between 0 and 6; when queryInt
		// gives 0, formatDate returns an empty label.
		String querySQL="Select Min(B1BCBE) As FirstDate From B3FAK Where ((BDACL>0) AND (BDACL<7));";
		txtNextTestDay.setText(formatDate(planner.database.queryInt(querySQL, "FirstDate")));

		TextView txtTodayDate = (TextView)findViewById(R.id.txtTodayDate);
		// todayKey must use the same packed year-month-day integer that formatDate unpacks, and it
		// is also the filter key in the queries below.
		txtTodayDate.setText(formatDate(planner.todayKey()));
		// Total time logged today, which ProgressHelper spreads over the minute and hour bars of
		// the clock.
		int sumTime = planner.database.queryInt("Select Sum(T11FAE) As TTime From P29CAG Where (LACFE=" + planner.todayKey() + ");", "TTime");
		// The clock is an included layout, so its text and progress bars are looked up inside that
		// container rather than on the whole screen.
		TextView clckTodayTimeSpent = (TextView)findViewById(R.id.clckTodayTimeSpent).findViewById(R.id.txtClockValue);
		ProgressHelper.setTimeProgress(sumTime,
			(ProgressBar)findViewById(R.id.clckTodayTimeSpent).findViewById(R.id.pbMinutes),
			(ProgressBar)findViewById(R.id.clckTodayTimeSpent).findViewById(R.id.pbHours),
			clckTodayTimeSpent);
		((TextView)findViewById(R.id.clckTodayTimeSpent).findViewById(R.id.txtClockTitle)).setText(getString(R.string.LBL_TODAY_TIME_SPENT));

		//Share
		findViewById(R.id.llRecommend).setOnClickListener(shareClickListener);

		((TextView)findViewById(R.id.txtMainTitle)).setText(AppConstants.getCurrentDb());

		// The shared bottom button is repurposed here: its caption becomes Exit and it triggers
		// the same confirmation as the back key.
		TextView txtButtonTitle = (TextView)findViewById(R.id.txtButtonTitle);
		txtButtonTitle.setText(R.string.TEXT_EXIT);
		txtButtonTitle.setOnClickListener(exitClickListener);

		//REPLACE PLAY WITH EXIT
		((ImageView)findViewById(R.id.ivPlay)).setVisibility(View.GONE);
		ImageView ivNext = (ImageView)findViewById(R.id.ivNext);
		ivNext.setImageResource(R.drawable.exit_b);
		ivNext.setOnClickListener(exitClickListener);

		findViewById(R.id.llMenuButton).setOnClickListener(menuToggleListener);

		drawerLayout = ((DrawerLayout)findViewById(R.id.drawer_layout));

		// Initialize Menu
		View header = View.inflate(this, R.layout.menu_header, null);
		ListView drawerList = (ListView) findViewById(R.id.drawer_list);
		// The header occupies list position 0, which is why drawerItemClickListener skips the
		// negative header id before indexing the adapter.
		drawerList.addHeaderView(header);

		List<MenuItem> menuItems = new ArrayList<MenuItem>();
		menuItems.add(createMenuItem(getString(R.string.TEXT_DASHBOARD), R.drawable.dashboard, 1));
		menuItems.add(createMenuItem(getString(R.string.TEXT_SETTINGS), R.drawable.settings, 3));
		menuItems.add(createMenuItem(getString(R.string.TEXT_EXIT), R.drawable.exit_b, 5));
		// Only flagged sessions get the upgrade row, matching the isFlagged check repeated when it
		// is tapped.
		if (ActivationManager.getInstance().isFlagged())
			menuItems.add(createMenuItem(getString(R.string.TEXT_UPGRADE), R.drawable.upgrade, 100));

		//BIND LIST TO MENU
		menuAdapter = new MenuAdapter(this, menuItems);
		drawerList.setAdapter(menuAdapter);
		//SET DRAWER LIST ABOVE ITS TEMPLATES
		drawerList.bringToFront();
		((TextView)drawerLayout.findViewById(R.id.txtEmail)).setText(ActivationManager.getInstance().eMail);
		// Re-laid out after the email text changes so the drawer header shows the new value.
		drawerLayout.requestLayout();

		drawerList.setOnItemClickListener(drawerItemClickListener);

		//SET BADGE ACCURACY
		ImageHelper.setAccuracyImage(accuracyBadge, accuracyText, planner.getAccuracy(), ImageHelper.ColumnKind.ACCURACY);

		//SET BADGE LEVEL AND STAR AND ITEM COUNT
		currLevel = planner.getBestLevelStatus();
		// getBestLevelStatus is scaled down by 10 before it picks the badge, so for example 47
		// becomes level 4 through integer division, and the accuracy is read for that same level.
		currLevel = currLevel / 10;
		ImageHelper.setLevelImageWithText(levelBadge, levelStar, levelBadgeText, currLevel, planner.getAccuracyForLevel(currLevel));

		//SET BADGE PERSISTENCE
		ImageHelper.setAccuracyImage(persistenceBadge, persistenceText, planner.database.getAccuracyPercent(), ImageHelper.ColumnKind.PERSISTENCE);

		//SET BADGE TIME (a lower time per test earns a higher badge)
		int badge = 0;
		DatabaseManager database = planner.database;
		// Today's time per test is today's total time divided by the sum of two count columns, in
		// integer math; for example 600 over 10 plus 5 gives 40.
		int todayTs = database.queryInt("Select (Sum(T11FAE) / (Sum(CBB6T)+Sum(W643G ))) As Result From P29CAG Where (LACFE=" + planner.todayKey() + ");", "Result");
		int yesterdayTs = 0;
		// the previous day's value is the second of the two latest rows
		Cursor cursor = database.database.rawQuery("SELECT (T11FAE/(CBB6T+W643G)) As Result FROM P29CAG ORDER by LACFE DESC LIMIT 2;", null);
		if (cursor != null) {
			// With fewer than two rows yesterdayTs stays 0, so badge 1 is then only reached when
			// todayTs is 0 or less.
			if (cursor.getCount() == 2) {
				cursor.moveToLast();
				yesterdayTs = DatabaseManager.getIntColumn(cursor, "Result");
			}
			cursor.close();
		}
		int averageTs = database.getAverageTimePerTest();
		int totalTs = database.queryInt("Select (Sum(T11FAE) / (Sum(CBB6T)+Sum(W643G))) As Result From P29CAG;", "Result");
		// The first comparison that holds wins. For example, with todayTs 40, totalTs 35 and
		// averageTs 45, the first test fails and the second sets badge 2; when none hold, badge
		// stays 0.
		if (todayTs <= totalTs)
			badge=3;
		else if (todayTs <= averageTs)
			badge=2;
		else if (todayTs <= yesterdayTs)
			badge=1;

		ImageHelper.setTimeImage(todayTimeBadge, badge);

		//ADD EVENT HANDLERS
		accuracyBadge.setOnClickListener(badgeClickListener);
		persistenceBadge.setOnClickListener(badgeClickListener);
		levelBadge.setOnClickListener(badgeClickListener);
		// The whole clock container is clickable and maps to the time-spent message in
		// badgeClickListener.
		findViewById(R.id.clckTodayTimeSpent).setOnClickListener(badgeClickListener);
		todayTimeBadge.setOnClickListener(badgeClickListener);

		//SHOW THE UPGRADE REMINDER DIALOG
		if (userSession.isFlagged()) {
			CodeGenerator upgradeDialog = new CodeGenerator();

			// The reminder is shown only when randomOffset returns a positive value, and that
			// value along with suffixLength is passed to the dialog.
			int randValue = upgradeDialog.randomOffset();
			if (randValue > 0) {
				ReminderDialog dialog = new ReminderDialog(this, randValue, upgradeDialog.suffixLength());
				// Cancelling the reminder starts the same upgrade flow as drawer item 100,
				// including the flag and network checks.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Context context = PostTestActivity.this;
						if (!userSession.isFlagged())
							return; //<<<< RETURN

						if (!userSession.isNetworkAvailable())
							Toast.makeText(context, R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
						else {
							//USES START ACTIVITY FOR RESULT
							eventLogger.putInt("Upgrade", 1);
							Intent intent5 = new Intent(context, NarcisServerActivity.class);
							intent5.putExtra("email", userSession.eMail);
							intent5.putExtra("RequestID", userSession.getDisplaySerial());
							intent5.putExtra("Factor", new CodeGenerator().generateCode());
							startActivityForResult(intent5, 1);
						}
					}
				});
				dialog.show();
			}
		}

		// The finished sound plays only at an accuracy of 80 or more, using the same value that
		// drives the accuracy badge.
		if (planner.getAccuracy() >= 80)
			Feedback.playFeedback(PostTestActivity.this, Feedback.SOUND_FINISHED);

		//UPDATE FINISHED LESSONS
		LastFinishedUpdater.updateLastFinished(this);
	}

	@Override
	public void onBackPressed() {
		// The activity finishes only from the cancel listener, so closing the dialog any other way
		// keeps this screen open.
		ExitDialog dialog = new ExitDialog(this, getString(R.string.MSG_CONFIRM_EXIT));
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Unpacks a year-month-day integer: the last two digits are the day, the two before them the
	 * month, and the rest the year. A key of 0 becomes an empty string, and any invalid part
	 * throws instead of returning text.
	 */
	private static String formatDate(int dateKey) {
		if (dateKey == 0)
			return ""; //**** Return

		GregorianDate gregDate=new GregorianDate();
		gregDate.year = dateKey/10000;
		if (gregDate.year==0)
			throw new RuntimeException("Year 0 is invalid!");

		// The hundreds pair must be 1 to 12, which also keeps the daysInMonth lookup below within
		// the twelve months.
		gregDate.month = ((dateKey/100) % 100);
		if (gregDate.month <= 0 || gregDate.month > 12)
			throw new RuntimeException("month " + gregDate.month + " is out of range!");

		gregDate.day=dateKey % 100;
		if (gregDate.day <= 0)
			throw new RuntimeException("day " + gregDate.day + " is out of range!");

		// February is skipped here and checked against 29 or 28 below, depending on isLeapYear.
		if (gregDate.month != 2 && (gregDate.day > GregorianDate.daysInMonth[gregDate.month]))
			throw new RuntimeException("day " + gregDate.day + " is out of range!");
		if ((gregDate.month == 2) && gregDate.isLeapYear() && gregDate.day > 29)
			throw new RuntimeException("day " + gregDate.day + " is out of range!");
		if ((gregDate.month == 2) && !gregDate.isLeapYear() && gregDate.day > 28)
			throw new RuntimeException("day " + gregDate.day + " is out of range!");

		// The validated date is converted to the Persian calendar and printed as year/month/day
		// with no zero padding.
		CalendarDate persianDate = CalendarConverter.toPersian(gregDate);
		return persianDate.year+"/"+persianDate.month+"/"+persianDate.day;
	}
}
