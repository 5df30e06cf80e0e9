/*
 * Builds the home dashboard: a right-side drawer menu, a tabbed pager and one start button whose
 * label and target depend on ReviewPlanner's study state. States 1, 2 and 3 lead to the pre-test,
 * new-item guide and test screens, and state 4 means nothing is due. Drawer picks, the start
 * button and back press all route through openNextScreen or showExitDialog. When the activation
 * session is flagged, an upgrade entry and a reminder dialog can launch NarcisServerActivity with
 * request code 1. onActivityResult then reactivates the session and polls it with UpgradeCheckTask
 * before restarting at the splash screen.
 */
package com.ellarix.ilearnmore_campus.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.custom_view.PagerSlidingTabStrip;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.CodeGenerator;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.dialog.ReminderDialog;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.ui.MenuAdapter;
import com.ellarix.ilearnmore_campus.ui.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends FragmentActivity {
    private DrawerLayout drawerLayout;
    MenuAdapter menuAdapter;
    /**
     * Preference store whose "Upgrade" int is set to 1 while the upgrade screen is open and set
     * back to 0 when its result arrives.
     */
    RegistryPrefs tracker;
    ActivationManager session;
    /**
     * Created only after a successful upgrade result; UpgradeCheckTask cancels it and sets it to
     * null once the session stops being busy.
     */
    private Timer timer;
    private UpgradeCheckTask upgradeCheckTask;

    /**
     * Back does not leave directly; it opens the exit confirmation, whose cancel listener is the
     * path to finish().
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before super.onCreate and before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        session = ActivationManager.getInstance();
        tracker = new RegistryPrefs(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        View headerView = View.inflate(this, R.layout.menu_header, null);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list_main);
        // The header row takes list position 0, so drawer clicks are resolved by id rather than by
        // position (see menuItemClickListener).
        drawerList.addHeaderView(headerView);

        List<MenuItem> menuItemList = new ArrayList<>();

        // Only states 1 to 3 add a first entry, each with type 0 so a click runs openNextScreen;
        // in state 4 or any other value the menu starts with Settings.
        switch (ReviewPlanner.instance.getStudyState()) {
            case 1:
                menuItemList.add(createMenuItem(getString(R.string.TEXT_CONTINUE), R.drawable.next_b, 0));
                break;
            case 2:
                menuItemList.add(createMenuItem(getString(R.string.TEXT_NEW_ITEMS), R.drawable.next_b, 0));
                break;
            case 3:
                menuItemList.add(createMenuItem(getString(R.string.TEXT_START_TEST), R.drawable.next_b, 0));
                break;
        }

        menuItemList.add(createMenuItem(getString(R.string.TEXT_SETTINGS), R.drawable.settings, 1));
        menuItemList.add(createMenuItem(getString(R.string.TEXT_EXIT), R.drawable.exit_b, 4));

        // Type 100 is the upgrade entry; it only appears while the session is flagged, and its
        // click handler checks the flag again.
        if (ActivationManager.getInstance().isFlagged()) {
            menuItemList.add(createMenuItem(getString(R.string.TEXT_UPGRADE), R.drawable.upgrade, 100));
        }

        menuAdapter = new MenuAdapter(this, menuItemList);

        drawerList.setAdapter(menuAdapter);
        drawerList.bringToFront();

        String eMail = session.eMail;

        // The e-mail TextView belongs to the drawer header, so it is looked up through
        // drawerLayout after the header has been added.
        TextView tv = (TextView) drawerLayout.findViewById(R.id.txtEmail);
        tv.setText(eMail);
        drawerLayout.requestLayout();

        drawerList.setOnItemClickListener(menuItemClickListener);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        try {
            viewPager.setAdapter(tabPagerAdapter);
        } catch (Exception e) {
        }

        PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabsStrip.setViewPager(viewPager);

        ((TextView) findViewById(R.id.txtMainTitle)).setText(AppConstants.getCurrentDb());

        TextView txtButtonTitle = (TextView) findViewById(R.id.txtButtonTitle);

        // Same mapping as the drawer, plus state 4, which labels the button Exit; a click still
        // goes to openNextScreen, which in state 4 only finishes.
        switch (ReviewPlanner.instance.getStudyState()) {
            case 1:
                txtButtonTitle.setText(R.string.TEXT_CONTINUE);
                break;
            case 2:
                txtButtonTitle.setText(R.string.TEXT_NEW_ITEMS);
                break;
            case 3:
                txtButtonTitle.setText(R.string.TEXT_START_TEST);
                break;
            case 4:
                txtButtonTitle.setText(R.string.TEXT_EXIT);
                break;
        }

        txtButtonTitle.setOnClickListener(startButtonListener);
        // The play icon is hidden on this screen, and both the label and the next arrow share
        // startButtonListener.
        findViewById(R.id.ivPlay).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ivNext)).setOnClickListener(startButtonListener);

        findViewById(R.id.llMenuButton).setOnClickListener(drawerToggleListener);

        // The reminder is shown only when the session is flagged and randomOffset returns a
        // positive value; offset and suffixLength come from the same CodeGenerator instance.
        if (session.isFlagged()) {
            CodeGenerator codeGenerator = new CodeGenerator();
            int offset = codeGenerator.randomOffset();
            if (offset > 0) {
                ReminderDialog dialog = new ReminderDialog(this, offset, codeGenerator.suffixLength());
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the reminder runs the same launch as drawer type 100. It
                    // re-checks the flag, requires a network and marks "Upgrade" as 1. It then
                    // starts NarcisServerActivity for request code 1, passing the e-mail, the
                    // display serial and a freshly generated code as extras.
                    public void onCancel(DialogInterface dialog) {
                        if (session.isFlagged()) {
                            if (!session.isNetworkAvailable()) {
                                Toast.makeText(MainActivity.this, R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
                            } else {
                                tracker.putInt("Upgrade", 1);
                                Intent intent = new Intent(MainActivity.this, NarcisServerActivity.class);
                                intent.putExtra("email", session.eMail);
                                intent.putExtra("RequestID", session.getDisplaySerial());
                                intent.putExtra("Factor", new CodeGenerator().generateCode());
                                startActivityForResult(intent, 1);
                            }
                        }
                    }
                });
                dialog.show();
            }
        }

        // In state 4 a dialog offers to exit, and cancelling it finishes this activity; the title
        // and button texts are set as fields before show().
        if (ReviewPlanner.instance.getStudyState() == 4) {
            ExitDialog dialog = new ExitDialog(this, getString(R.string.MSG_NOTHING_TO_DO));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.title = "پیام";
            dialog.firstButtonText = getString(R.string.TEXT_EXIT);
            dialog.secondButtonText = getString(R.string.TEXT_CONTINUE);
            dialog.show();
        }
    }

    /**
     * Builds a drawer entry; type is the code that menuItemClickListener switches on.
     */
    private static MenuItem createMenuItem(String title, int iconRes, int type) {
            MenuItem m = new MenuItem();
        m.title = title;
        m.iconRes = iconRes;
        m.type = type;
        return m;
    }

    /**
     * Toggles the drawer anchored on the right edge: if it is open, every drawer is closed,
     * otherwise the right one opens.
     */
    View.OnClickListener drawerToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawers();
            else
                drawerLayout.openDrawer(Gravity.RIGHT);
        }
    };

    View.OnClickListener startButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            openNextScreen();
        }
    };

    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The drawer is closed before any row is acted on, the header row included.
            drawerLayout.closeDrawers();

            // A ListView with a header view wraps the adapter, and the header row reports id -1,
            // so this check ignores header clicks; for menu rows the id is passed to
            // menuAdapter.getItem as the index.
            if (id >= 0) {
                MenuItem menuItem = (MenuItem) menuAdapter.getItem((int) id);
                switch (menuItem.type) {
                    case 0:
                        openNextScreen();
                        break;
                    case 100:
                        if (session.isFlagged()) {
                            if (!session.isNetworkAvailable()) {
                                Toast.makeText(view.getContext(), R.string.TEXT_CONNECT_2_INTERNET, Toast.LENGTH_LONG).show();
                            } else {
                                tracker.putInt("Upgrade", 1);
                                Intent intent = new Intent(view.getContext(), NarcisServerActivity.class);
                                intent.putExtra("email", session.eMail);
                                intent.putExtra("RequestID", session.getDisplaySerial());
                                intent.putExtra("Factor", new CodeGenerator().generateCode());
                                startActivityForResult(intent, 1);
                            }
                        }
                        break;
                    // Settings and the bundle screen replace this activity through finish(), while
                    // help is started on top of it.
                    case 1:
                        Intent intent = new Intent(view.getContext(), SettingsActivity.class);
                        intent.putExtra("page", "Main");
                        startActivity(intent);
                        finish();
                        break;
                    case 3:
                        intent = new Intent(view.getContext(), HelpActivity.class);
                        intent.putExtra("page", "Main");
                        startActivity(intent);
                        break;
                    case 4:
                        showExitDialog();
                        break;
                    case 2:
                        intent = new Intent(view.getContext(), BundleActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        }
    };

    /**
     * The cancel listener is the only route from this dialog to finish().
     */
    private void showExitDialog() {
        // Register Dialog Cancel Button
        ExitDialog dialog = new ExitDialog(this, getString(R.string.MSG_CONFIRM_EXIT));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Picks the next screen from the current study state; states 2 and 3 refresh the planner
     * before opening their screens. finish() runs in every case, so in state 4 or an unknown state
     * the activity just closes with no successor.
     */
    final void openNextScreen() {
        switch (ReviewPlanner.instance.getStudyState()) {
            case 1:
                Intent intent = new Intent(MainActivity.this, PreTestActivity.class);
                startActivity(intent);
                break;
            case 2:
                ReviewPlanner.instance.refresh();
                intent = new Intent(this, MainItemGuideActivity.class);
                startActivity(intent);
                break;
            case 3:
                ReviewPlanner.instance.refresh();
                intent = new Intent(this, TestActivity.class);
                startActivity(intent);
                break;
        }
        finish();
    }

    /**
     * Handles only request code 1, the upgrade screen; "Upgrade" is reset to 0 whether or not the
     * result is OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            tracker.putInt("Upgrade", 0);
            if (resultCode == RESULT_OK) {
                // Upgrade done by user...
                session.context = this;
                // The activity becomes the session context before the reset and the reactivation
                // with the stored e-mail and formatted serial. The return of activate is not read
                // here; UpgradeCheckTask instead waits for isBusy to turn false.
                session.resetResponse();
                session.activate(session.eMail, session.getFormattedSerial());
                upgradeCheckTask = new UpgradeCheckTask(this);
                timer = new Timer();
                // The first check runs after 100 ms and then every 100 ms on the Timer's own
                // thread.
                timer.schedule(upgradeCheckTask, 100, 100);
            } else {
                Toast.makeText(getApplicationContext(),
                        R.string.MSG_UPGRADE_CANCELED, Toast.LENGTH_LONG).show();
            }
        }
    }

    final class UpgradeCheckTask extends TimerTask {
        // Polls until activation is no longer busy, then restarts through the splash screen
        Context context;

        public UpgradeCheckTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // While the session is busy each tick does nothing; the first idle tick stops and
            // discards the timer so no further ticks run.
            if (!session.isBusy()) {
                timer.cancel();
                timer.purge();
                timer = null;

                // Starting the activity and finishing run on the UI thread. The splash screen
                // starts in a new task only when session.status is 0, while finish() runs for any
                // status.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(context, SplashActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (session.status == 0)
                            startActivity(intent);
                        finish();
                    }
                });
            }
        }
    }
}
