/*
 * Shows the pre-test screen: how many learned items are due today, whether today's new items were
 * already added, an estimated session time, and controls for auto-guide, auto-pronunciation and
 * the number of new items. onCreate reads the shared ReviewPlanner, ActivationManager and
 * UserSettings singletons to fill the views, then wires the start button and a right-side drawer
 * menu to the listener fields. Starting, from the button or the drawer's first entry, runs
 * startTest, which writes the chosen options back to UserSettings and the planner, opens either
 * the guide or the test screen, and finishes this one.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.custom_view.ItemCountSelector;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.ui.MenuAdapter;

public class PreTestActivity extends Activity{
	private CheckBox autoGuideCheckBox;
	private CheckBox autoPronCheckBox;
	private ItemCountSelector itemCountSelector;
	private ReviewPlanner planner;
	private ActivationManager userAccount;

    private DrawerLayout drawerLayout;

	/**
	 * Checks and opens the same right edge, so the menu button toggles the one drawer this screen
	 * uses.
	 */
	View.OnClickListener drawerToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		}
	};
	
	View.OnClickListener newItemsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startTest(PreTestActivity.this);
		}
	};
    MenuAdapter menuAdapter;
    /**
     * Drawer taps always close the drawer first, whichever entry was chosen.
     */
    AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			drawerLayout.closeDrawers();

			// The list has a header row added in onCreate, which reports a negative id and is
			// ignored here; the item is looked up by id because position would also count that
			// header.
			if(id < 0)
				return;

			// The menu item's type, not its row, picks the branch; the list built in onCreate
			// holds types 0, 1, 3 and 5, in that order.
			int type = ((MenuItem)menuAdapter.getItem((int)id)).type;

			switch(type){
				case 0: //new items btn
					startTest(view.getContext());
					break;
				// Dashboard and store replace this screen through finish, while settings and help
				// open on top of it, so Back returns here; both of those pass "PreTest" as the
				// page extra.
				case 1: //dashboard btn
					startActivity(new Intent(view.getContext(), MainActivity.class));
					finish();
					break;
				case 2: //store btn
					startActivity(new Intent(view.getContext(), BundleActivity.class));
					finish();
					break;
				case 3: //settings btn
					Intent settingsIntent = new Intent(view.getContext(), SettingsActivity.class);
					settingsIntent.putExtra("page", "PreTest");
					startActivity(settingsIntent);
					break;
				case 4: //help btn
					Intent helpIntent = new Intent(view.getContext(), HelpActivity.class);
					helpIntent.putExtra("page", "PreTest");
					startActivity(helpIntent);
					break;
				case 5: //exit btn
					ExitDialog exitDialog = new ExitDialog(view.getContext(), getString(R.string.MSG_CONFIRM_EXIT));
					// Cancelling the exit dialog finishes this activity.
					exitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					exitDialog.show();
					break;
				default:
					break;
			}
		}
	};
    /**
     * Builds one drawer entry; type is the value the drawer click switch branches on.
     */
    static private MenuItem createMenuItem(String title, int drawable, int type){
        MenuItem newItem = new MenuItem();
        newItem.title = title;
        newItem.iconRes = drawable;
        newItem.type = type;
        return newItem;
    }

	/**
	 * Reads the live checkbox and selector state, so it can only run after onCreate has created
	 * them. The options are saved, and the chosen count becomes the planner's daily limit before
	 * the planner reloads its progress. If box 1 then holds any items, the guide screen opens
	 * first; otherwise the test starts directly.
	 */
	final void startTest(Context context) {
		//apply current settings
		UserSettings settings = UserSettings.getInstance();
		settings.autoGuide = autoGuideCheckBox.isChecked();
		settings.autoPlay = autoPronCheckBox.isChecked();
		settings.newItemsCount = itemCountSelector.getCount();
		settings.save(this);
		
		// The chained assignment sets planner.dailyLimit and the local in one step, before
		// planner.refresh() below.
		int newDailyLimit = planner.dailyLimit = itemCountSelector.getCount();
		UserSettings.getInstance().newItemsCount = newDailyLimit;
		UserSettings.getInstance().save(planner.context);
		
		//start test
		planner.refresh(); //reload test progress
		if (planner.countBoxItems(1) > 0)
			startActivity(new Intent(context, MainItemGuideActivity.class));
		else 
			startActivity(new Intent(context, TestActivity.class));
	
		// Finishing removes this screen from the back stack, so Back from the next screen does not
		// land here.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back always goes to MainActivity and closes this screen, rather than returning to
		// whatever launched it.
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		startActivity(intent);
		finish();
	}
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Portrait is requested before super.onCreate and setContentView, so the layout is first
		// inflated in that orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pretest_activity);

		planner = ReviewPlanner.instance;
		userAccount = ActivationManager.getInstance();

		//dueItems
		// if count is 0, show that nothing is due today
		TextView tv = (TextView)findViewById(R.id.tvItems2Repeat);
		// Html.fromHtml lets the message carry size, bold and colour tags around the due count; a
		// count of zero picks a separate plain message instead.
		tv.setText(Html.fromHtml((planner.countDue() == 0?
				"امروز نکته‌ای برای بازبینی و یادآوری وجود ندارد."
				:String.format("امروز نوبت تکرار و یادآوری " +
					"<big><big><b> <font color=\"#42b1c2\">%d</font></b></big></big> نکته" +
					" یادگرفته شده می باشد.", planner.countDue()
		))));//dueItems
		
		// check for new items
		tv=(TextView)findViewById(R.id.tvNewItems);
		// If the database already holds new items for today's key, the grey prompt is followed by
		// a red italic note; otherwise only the uncoloured prompt is shown.
		tv.setText(Html.fromHtml(
				planner.database.hasNewItemsFor(planner.todayKey())?

				"<font color=\"#909090\">"+
					"درصورت تمایل می توانید از لیست زیر، شمارش نکاتی را که می خواهید امروز شروع به یادگیری کنید، انتخاب کنید"+
				"</font>"+
				"  <i>"+
						"<font color=\"#F00000\">"+
							  "نکات امروز قبلا اضافه شده‌اند."+
					    "</font>"+
				    "</i>"

				:"درصورت تمایل می توانید از لیست زیر، شمارش نکاتی را که می خواهید امروز شروع به یادگیری کنید، انتخاب کنید"));

		// hide the demo restriction notice
		if(!userAccount.isFlagged())
			findViewById(R.id.llDemoRestriction).setVisibility(View.GONE);
		
		// Settings are loaded before the checkboxes and the selector are initialised from them.
		UserSettings.getInstance().load(this);
		
		autoPronCheckBox = (CheckBox) findViewById(R.id.cbAutoPron);
		autoPronCheckBox.setChecked(UserSettings.getInstance().autoPlay);
		autoGuideCheckBox = (CheckBox) findViewById(R.id.cbAutoGuide);
		autoGuideCheckBox.setChecked(UserSettings.getInstance().autoGuide);
		
		// Item number selection
		itemCountSelector = new ItemCountSelector();
		// The selector's range comes from userAccount.getMaxAttempts(), and the saved count is
		// applied only after init has run.
		itemCountSelector.init(this, userAccount.getMaxAttempts());
		itemCountSelector.setCount(UserSettings.getInstance().newItemsCount);
		// Due items plus chosen new items, times the average time per test, is treated as seconds
		// by the divisions below; e.g. 10 due + 40 new at 100 each gives 5000, which is 83 whole
		// minutes, shown as 23 on the minute bar and 1 on the hour bar.
		int estimatedTime = 
				(planner.countDue() + itemCountSelector.getCount()) * (planner.database.getAverageTimePerTest());
		int estimatedMinutes = (estimatedTime/60) % 60;
		int estimatedHours = ((estimatedTime/60))/60;
		
		//Estimated test time
		ProgressBar pbMinutes = (ProgressBar)findViewById(R.id.clckEstimatedTime).findViewById(R.id.pbMinutes);
		ProgressBar pbHours = (ProgressBar)findViewById(R.id.clckEstimatedTime).findViewById(R.id.pbHours);
		pbMinutes.setProgress(estimatedMinutes);
		pbHours.setProgress(estimatedHours);
		tv =  (TextView)findViewById(R.id.clckEstimatedTime).findViewById(R.id.txtClockValue);
		tv.setText(Html.fromHtml(PersianFormat.formatDuration(estimatedTime)));			
		tv =  (TextView)findViewById(R.id.clckEstimatedTime).findViewById(R.id.txtClockTitle);
		tv.setText(R.string.LBL_ESTIMATED_TIME);			
			
		
		tv=(TextView)findViewById(R.id.txtMainTitle);
		tv.setText(AppConstants.getCurrentDb());

		// Start buttons
		tv=(TextView)findViewById(R.id.txtButtonTitle);
		tv.setText(R.string.TEXT_NEW_ITEMS);
		// The title text and the next arrow share newItemsClickListener, and the play icon is
		// hidden, so both visible controls start the test.
		tv.setOnClickListener(newItemsClickListener);
		        
		((ImageView) findViewById(R.id.ivPlay)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.ivNext)).setOnClickListener(newItemsClickListener);
		

		
		// The listener reads drawerLayout only when clicked, and the field is assigned a few lines
		// below, before any click can arrive.
		findViewById(R.id.llMenuButton).setOnClickListener(drawerToggleListener);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		View menuHeader = View.inflate(this, R.layout.menu_header, null);
		ListView drawerList = ((ListView)findViewById(R.id.drawer_list));
		// The header is added before setAdapter, which older Android versions require.
		drawerList.addHeaderView(menuHeader);
        java.util.List<MenuItem> menuItems = new java.util.ArrayList<MenuItem>();

        menuItems.add(createMenuItem(getString(R.string.TEXT_NEW_ITEMS), R.drawable.next_b, 0));
        menuItems.add(createMenuItem(getString(R.string.TEXT_DASHBOARD), R.drawable.dashboard, 1));
        menuItems.add(createMenuItem(getString(R.string.TEXT_SETTINGS), R.drawable.settings, 3));
        menuItems.add(createMenuItem(getString(R.string.TEXT_EXIT), R.drawable.exit_b, 5));

        menuAdapter = new MenuAdapter(this, menuItems);
		drawerList.setAdapter(menuAdapter);
        // Raises the list within its parent so it draws over its sibling views and gets touches
        // before them.
        drawerList.bringToFront();

		((TextView)drawerLayout.findViewById(R.id.txtEmail)).setText(ActivationManager.getInstance().eMail);
		drawerLayout.requestLayout();
		drawerList.setOnItemClickListener(drawerItemClickListener);
	}
}
