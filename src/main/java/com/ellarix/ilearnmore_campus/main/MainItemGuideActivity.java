/*
 * Shows word items one per page in a ViewPager, in one of two modes chosen by the launching
 * intent. With an "X_ItemGuide" extra it shows that single item with no tabs, drawer or menu
 * button, and the bottom button just returns. Without extras it pages through every item in
 * ReviewPlanner box 1, loading each WordItem by id as its fragment is created. Changing page plays
 * the item's audio and relabels the bottom button, which steps forward and on the last page opens
 * TestActivity. In box mode a drawer offers paging, dashboard, settings, test and exit, and a
 * usage help dialog appears until dismissed.
 */
package com.ellarix.ilearnmore_campus.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.RegistryPrefs;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.custom_view.ItemGuidePagerSlidingTabStrip;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.AudioPlayer;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.DemoDialog;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.model.WordItem;
import com.ellarix.ilearnmore_campus.ui.MenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainItemGuideActivity extends FragmentActivity {
    private DrawerLayout drawerLayout;
    MenuAdapter menuAdapter;
    ViewPager pager;
    /**
     * Index of the selected page; only onPageSelected updates it, and nextClickListener reads it.
     */
    int position;
    /**
     * Page count: 1 in single-item mode, otherwise countBoxItems(1), which must not exceed the
     * size of itemGuides because getItem indexes that list by page.
     */
    int itemCount;
    /**
     * True when the activity was opened with an item extra; it switches off the tabs, drawer and
     * menu button and makes the bottom button return.
     */
    boolean fromMenu;
    List<ItemGuideSummary> itemGuides;
    ReviewPlanner planner;
    /**
     * Set only in single-item mode; getItem tests it for null to choose between the box list and
     * this item.
     */
    WordItem initialItem = null;
    private RegistryPrefs settings;
    ImageView nextButton;
    TextView buttonTitle;
    private AudioPlayer audioPlayer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.main_itemguide_activity);

        audioPlayer = new AudioPlayer(this);
        settings = new RegistryPrefs(this);

        // Get Bundle of objects
        Bundle extras = getIntent().getExtras();
        // Any extras select single-item mode, and planner and itemGuides then stay null, so code
        // that uses them is only reached when fromMenu is false.
        if (extras != null) {
            initialItem = (WordItem) extras.get("X_ItemGuide");
            itemCount = 1;
            fromMenu = true;
        } else {
            planner = ReviewPlanner.instance;
            itemCount = planner.countBoxItems(1);
            itemGuides = planner.getItemsInBox(1);
            fromMenu = false;
        }

        pager = (ViewPager) findViewById(R.id.itemguide_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return itemCount;
            }

            @Override
            public Fragment getItem(int pos) {
                ItemGuideFragment fragment = new ItemGuideFragment();
                if (initialItem == null) {
                    ItemGuideSummary itemGuide = itemGuides.get(pos);
                    int lemmaID = itemGuide.id;
                    WordItem item2Load = planner.loadItem(lemmaID);
                    fragment.setItem(item2Load, fromMenu);
                } else {
                    fragment.setItem(initialItem, fromMenu);
                }
                return fragment;
            }
        });

        // The first item is spoken here directly, and onPageSelected handles later pages. Index 0
        // is read, so box 1 is expected to hold at least one item.
        if (!fromMenu) {
            // Setting Tab layout
            ItemGuidePagerSlidingTabStrip tabs = (ItemGuidePagerSlidingTabStrip) findViewById(R.id.itemguide_tabstrip);
            tabs.setViewPager(pager);
            // The page listener is registered only here, in box mode, so pageChangeListener never
            // runs while itemGuides is null.
            tabs.setOnPageChangeListener(pageChangeListener);
            int lemmaID = itemGuides.get(0).id;
            WordItem item2Load = planner.loadItem(lemmaID);
            speakItem(item2Load);
        } else {
            findViewById(R.id.itemguide_tabstrip).setVisibility(View.GONE);
            speakItem(initialItem);
        }
        pager.setCurrentItem(0);

        ((TextView) findViewById(R.id.txtMainTitle)).setText(AppConstants.getCurrentDb());

        buttonTitle = (TextView) findViewById(R.id.txtButtonTitle);
        buttonTitle.setOnClickListener(nextClickListener);
        findViewById(R.id.ivPlay).setVisibility(View.GONE);
        nextButton = (ImageView) findViewById(R.id.ivNext);
        nextButton.setOnClickListener(nextClickListener);

        // Update BarText
        updateNavigationButtons(0);

        if (fromMenu) {
            findViewById(R.id.llMenuButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.llMenuButton).setOnClickListener(
                    drawerToggleListener);
        }

        // drawerLayout is assigned only in box mode, which is also the only mode where
        // drawerToggleListener and menuItemClickListener are attached, so neither sees it null.
        if (!fromMenu) {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            View headerView = View.inflate(this, R.layout.menu_header, null);
            ListView drawerList = (ListView) findViewById(R.id.drawer_list);
            drawerList.addHeaderView(headerView);

            List<MenuItem> menuItemList = new ArrayList<>();

            if (fromMenu)
                menuItemList.add(createMenuItem(getString(R.string.TEXT_RETURN), R.drawable.exit_b, MenuTypeReturn));
            else {
                menuItemList.add(createMenuItem(getString(R.string.TEXT_START_TEST), R.drawable.next_b, MenuTypeStartTest));
                menuItemList.add(createMenuItem(getString(R.string.TEXT_NEXT_ITEM), R.drawable.next_item_b, MenuTypeNextWord));
                menuItemList.add(createMenuItem(getString(R.string.TEXT_PREV_ITEM), R.drawable.prev_item_b, MenuTypePrevWord));
                menuItemList.add(createMenuItem(getString(R.string.TEXT_DASHBOARD), R.drawable.dashboard, MenuTypeDashboard));
                menuItemList.add(createMenuItem(getString(R.string.TEXT_SETTINGS), R.drawable.settings, MenuTypeSettings));
                menuItemList.add(createMenuItem(getString(R.string.TEXT_EXIT), R.drawable.exit_b, MenuTypeExitApp));
            }

            menuAdapter = new MenuAdapter(this, menuItemList);
            drawerList.setAdapter(menuAdapter);
            drawerList.bringToFront();

            ActivationManager am = ActivationManager.getInstance();
            String eMail = am.eMail;

            TextView tv = (TextView) drawerLayout.findViewById(R.id.txtEmail);
            tv.setText(eMail);

            drawerLayout.requestLayout();

            drawerList.setOnItemClickListener(menuItemClickListener);

            // Show Demo Dialog (or not)
            final UserSettings settings = UserSettings.getInstance();
            settings.load(this);

            if (settings.showUsageHelp) {
                DemoDialog dialog = new DemoDialog(this);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        settings.showUsageHelp = false;
                        settings.save(MainItemGuideActivity.this);
                    }
                });
                dialog.show();
            }
        }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            // nothing
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // nothing
        }

        // Keeps position in step with the pager, loads the newly selected item to play its audio,
        // and relabels the bottom button for that page.
        @Override
        public void onPageSelected(int pos) {
            position = pos;
            ItemGuideSummary itemGuide = itemGuides.get(pos);
            int lemmaID = itemGuide.id;
            WordItem item2Load = planner.loadItem(lemmaID);

            speakItem(item2Load);
            updateNavigationButtons(position);
        }
    };

    private static MenuItem createMenuItem(String title, int iconRes,
                                           int type) {
        MenuItem m = new MenuItem();
        m.title = title;
        m.iconRes = iconRes;
        m.type = type;
        return m;
    }

    /**
     * Chooses the bottom button's label and icon. With itemCount 5, pages 0 to 3 show Next item
     * and page 4 shows Start test; single-item mode always shows Return.
     */
    private void updateNavigationButtons(int pos) {
        int ivBack;
        int textRes;
        if (fromMenu) {
            textRes = R.string.TEXT_RETURN;
            ivBack = R.drawable.exit_b;
        } else if (pos < itemCount - 1) {
            textRes = R.string.TEXT_NEXT_ITEM;
            ivBack = R.drawable.next_item_b;
        } else {
            textRes = R.string.TEXT_START_TEST;
            ivBack = R.drawable.next_b;
        }

        nextButton.setImageResource(ivBack);
        buttonTitle.setText(textRes);

    }

    /**
     * Audio plays only when the app is not in demo mode or the item has demoAccess 1, the item has
     * a non-empty audio file, and autoPlay is on in UserSettings. audioFile must be non-null for
     * the isEmpty check.
     */
    private void speakItem(WordItem item) {
        if (!isDemoMode() || item.demoAccess == 1)
            if (!item.audioFile.isEmpty())
                if (UserSettings.getInstance().autoPlay)
                    audioPlayer.play(item.audioFile);
    }

    View.OnClickListener drawerToggleListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawers();
            else
                drawerLayout.openDrawer(Gravity.RIGHT);
        }
    };

    /**
     * Mirrors updateNavigationButtons. In single-item mode it returns, and on the last page it
     * opens the test and finishes. Otherwise it moves one page on, which fires onPageSelected and
     * advances position. With itemCount 3 and position 1 a click shows page 2, and a second click
     * opens TestActivity.
     */
    View.OnClickListener nextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (fromMenu) {
                finish();
            } else if (position == itemCount - 1) {
                Intent intent = new Intent(MainItemGuideActivity.this, TestActivity.class);
                startActivity(intent);
                finish();
            } else
                pager.setCurrentItem(position + 1);
        }
    };

    /**
     * In box mode back reopens the dashboard before finishing; in single-item mode it only
     * finishes, returning to whatever launched it.
     */
    @Override
    public void onBackPressed() {
        if (!fromMenu) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Reads the "IsDemo" flag from the preference store on every call, so a changed setting is
     * seen on the next audio check.
     */
    public final boolean isDemoMode() {
        RegistryPrefs registryPrefs = settings;
        return registryPrefs.getBoolean("IsDemo");
    }

    /**
     * Type codes stored in MenuItem.type and switched on in menuItemClickListener; only some of
     * them are added to this drawer.
     */
    static final int MenuTypeNextWord = 3;
    static final int MenuTypePrevWord = 4;
    static final int MenuTypeReturn = 1;
    static final int MenuTypeDashboard = 5;
    static final int MenuTypeSettings = 7;
    static final int MenuTypeHelp = 8;
    static final int MenuTypeStartTest = 2;
    static final int MenuTypeBuy = 6;
    static final int MenuTypeExitApp = 9;

    AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            drawerLayout.closeDrawers();

            // The header row reports id -1 and is skipped. The position parameter hides the field,
            // so the paging cases read pager.getCurrentItem instead.
            if (id >= 0) {
                MenuItem menuItem = (MenuItem) menuAdapter.getItem((int) id);
                switch (menuItem.type) {
                    // Next and previous stay within 0 to itemCount - 1: on the last page next does
                    // nothing, and on page 0 previous does nothing.
                    case MenuTypeNextWord:
                        int pos = pager.getCurrentItem();
                        if (pos + 1 < itemCount)
                            pager.setCurrentItem(pos + 1);
                        break;
                    case MenuTypePrevWord:
                        pos = pager.getCurrentItem();
                        if (pos > 0)
                            pager.setCurrentItem(pos - 1);
                        break;
                    case MenuTypeDashboard:
                        Intent intent = new Intent(view.getContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    case MenuTypeStartTest:
                        intent = new Intent(MainItemGuideActivity.this, TestActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                    // Settings and help are started on top without finishing, so going back
                    // returns to this page, while dashboard, start test and buy replace this
                    // activity.
                    case MenuTypeSettings:
                        intent = new Intent(view.getContext(), SettingsActivity.class);
                        intent.putExtra("page", "ItemGuide");
                        startActivity(intent);
                        break;
                    case MenuTypeHelp:
                        intent = new Intent(view.getContext(), HelpActivity.class);
                        intent.putExtra("page", "ItemGuide");
                        startActivity(intent);
                        break;
                    case MenuTypeReturn:
                        finish();
                        break;
                    // Exit confirmation: cancelling it finishes only this activity.
                    case MenuTypeExitApp:
                        ExitDialog dialog = new ExitDialog(view.getContext(), getString(R.string.MSG_CONFIRM_EXIT));
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                        break;
                    case MenuTypeBuy:
                        intent = new Intent(view.getContext(), BundleActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        }
    };
}
