/*
 * Shows the list of question banks, with score, level, review and progress badges for each open
 * bank, plus a right-side drawer holding an exit entry. While the list is built, buildBankItems
 * switches the global database and settings to each open bank in turn to read its statistics.
 * Tapping an open bank selects it again in the fixed order database, settings, planner, then
 * starts MainActivity and closes this screen. Tapping a locked bank only shows a toast.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.AppConstants;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.BankItem;
import com.ellarix.ilearnmore_campus.model.CalendarDate;
import com.ellarix.ilearnmore_campus.model.MenuItem;
import com.ellarix.ilearnmore_campus.ui.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class BundleActivity extends Activity {
    com.ellarix.ilearnmore_campus.ui.MenuAdapter menuAdapter;

    /**
     * This array and the four after it are parallel, indexed by list position.
     * AppConstants.dbNames and dbVersions are read at the same index, but only for banks that are
     * not locked.
     */
    private static final String[] bankNames = new String[] {
            "CORE - Elementary 1",
            "CORE - Elementary 2",
            "CORE - Elementary 3"
    };

    private static final String[] bankShortNames = new String[] {
            "Elementary 1",
            "Elementary 2",
            "Elementary 3"
    };

    private static final int[] bankIcons = new int[] {
            R.drawable.bank_icon_1,
            R.drawable.bank_icon_2,
            R.drawable.bank_icon_3,
    };

    private static final int[] bankIconsDisabled = new int[] {
            R.drawable.bank_icon_disable_1,
            R.drawable.bank_icon_disable_2,
            R.drawable.bank_icon_disable_3
    };

    /**
     * Only the first bank is open. A locked bank shows its disabled icon, has no statistics read
     * for it, and only raises a toast when tapped.
     */
    private boolean[] bankLocked = new boolean[] {
            false,
            true,
            true
    };

    private DrawerLayout drawerLayout;

    /**
     * Toggles the drawer that is anchored to the right edge.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawers();
            else
                drawerLayout.openDrawer(Gravity.RIGHT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle);

        // buildBankItems runs here, so by the end of onCreate the last open bank is left as the
        // selected database and settings.
        BundleAdapter bundleAdapter = new BundleAdapter(this, buildBankItems());

        ListView list = (ListView) findViewById(R.id.lvBankList);
        list.setAdapter(bundleAdapter);

        AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The bank list has no header, so the tapped position is the bank index itself.
                if (!bankLocked[position]) {
                    // The database is selected and prefsName is set before load, because load
                    // reads the file named by prefsName; refresh is called only after both
                    // switches.
                    AppConstants.setCurrentDb(bankShortNames[position]);
                    DatabaseManager.instance.selectDatabase(position);
                    UserSettings.getInstance().prefsName = AppConstants.dbNames[position];
                    UserSettings.getInstance().load(BundleActivity.this);
                    ReviewPlanner.instance.refresh();
                    startActivity(new Intent(BundleActivity.this, MainActivity.class));
                    // finish removes this screen from the back stack, so pressing back in
                    // MainActivity does not return to the bank list.
                    finish();
                } else {
                    Toast.makeText(view.getContext(), R.string.MSG_BANK_IS_LOCKED, Toast.LENGTH_LONG).show();
                }
            }
        };
        list.setOnItemClickListener(listClickListener);

        // Converts today's Gregorian date to the Persian calendar for the title button.
        CalendarDate persianDate = com.ellarix.ilearnmore_campus.database.CalendarConverter.toPersian(
                new com.ellarix.ilearnmore_campus.model.GregorianDate());
        // Each field is padded to two digits and the fields are joined by single backslashes. A
        // month of 3 becomes 03, while a four-digit year stays whole.
        String persianDateText = String.format("%02d\\%02d\\%02d",
                                            persianDate.year, persianDate.month, persianDate.day);

        ((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.app_title);
        ((TextView) findViewById(R.id.txtButtonTitle)).setText(persianDateText);
        ((ImageView) findViewById(R.id.ivPlay)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ivNext)).setVisibility(View.GONE);

        // drawer
        findViewById(R.id.llMenuButton).setOnClickListener(menuClickListener);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The inflated header takes list position 0 in the drawer, which is why the drawer click
        // handler works from the item id and not the position.
        View menuHeader = View.inflate(this, R.layout.menu_header, null);
        ListView drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerList.addHeaderView(menuHeader);
        List<MenuItem> drawerItems = new ArrayList<MenuItem>();

        String titleText = this.getString(R.string.TEXT_EXIT);
        MenuItem item = new MenuItem();
        item.title = titleText;
        item.iconRes = R.drawable.exit_b;
        // exit entry
        item.type = 4;
        drawerItems.add(item);

        menuAdapter = new com.ellarix.ilearnmore_campus.ui.MenuAdapter(this, drawerItems);
        drawerList.setAdapter(menuAdapter);
        drawerList.bringToFront();

        ActivationManager am = ActivationManager.getInstance();
        ((TextView)drawerLayout.findViewById(R.id.txtEmail)).setText(am.eMail);
        drawerLayout.requestLayout();

        drawerList.setOnItemClickListener(drawerItemClickListener);
    }

    AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            drawerLayout.closeDrawers();
            // Clicks on the header report a negative id and are ignored. For menu entries the id
            // is used as the index into menuAdapter, so this relies on MenuAdapter's ids matching
            // its item positions.
            if (id < 0)
                return;
            // The entry's type picks the action; the exit entry built in onCreate has type 4.
            switch (((MenuItem)menuAdapter.getItem((int)id)).type) {
                // pre-test help
                case 3:
                    Intent intent = new Intent(view.getContext(), HelpActivity.class);
                    intent.putExtra("page", "PreTest");
                    startActivity(intent);
                    break;

                // exit
                case 4:
                    ExitDialog dlg = new ExitDialog(view.getContext(), BundleActivity.this.getString(R.string.MSG_CONFIRM_EXIT));
                    // Finishing is tied to the dialog's cancel event, so whatever cancels
                    // ExitDialog also closes this screen.
                    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    };
                    dlg.setOnCancelListener(listener);
                    dlg.show();
            }

        }
    };

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static final class ViewHolder {
        TextView nameView;
        ImageView logoView;
        ImageView accuracyBadge;
        ImageView persistenceBadge;
        ImageView levelBadge;
        ImageView levelStar;
        ImageView needsReviewBadge;
        TextView estimatedTimeView;
        ProgressBar progressBar;
        ImageView lockIcon;
        LinearLayout daysToGoLayout;
    }

    public final class BundleAdapter extends ArrayAdapter<BankItem> {
        public BundleAdapter(Context context, List<BankItem> bankItems) {
            // The resource id is 0 because getView inflates bundle_item itself, so ArrayAdapter's
            // own view creation is never used.
            super(context, 0, bankItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row is inflated with attachToRoot false so that the parent's layout params
            // apply; a recycled row takes its holder back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.bundle_item, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvBankName);
                viewHolder.logoView = (ImageView) convertView.findViewById(R.id.ivBankLogo);
                viewHolder.accuracyBadge = (ImageView) convertView.findViewById(R.id.ivAccuracyBadge);
                viewHolder.persistenceBadge = (ImageView) convertView.findViewById(R.id.ivPersistenceBadge);
                viewHolder.levelBadge = (ImageView) convertView.findViewById(R.id.ivLevelbadge);
                viewHolder.levelStar = (ImageView) convertView.findViewById(R.id.ivLevelStar);
                viewHolder.needsReviewBadge = (ImageView) convertView.findViewById(R.id.ivNeedsReview);
                viewHolder.estimatedTimeView = (TextView) convertView.findViewById(R.id.tvEstimatedTime);
                // The progress bar is looked up inside llDaysToGoSmall, so the id pbValue is
                // resolved within that sub-layout only.
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.llDaysToGoSmall).findViewById(R.id.pbValue);
                viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.ivLock);
                viewHolder.daysToGoLayout = (LinearLayout) convertView.findViewById(R.id.llDaysToGoSmall);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            BankItem bundleItem = getItem(position);

            // Every visibility and colour is set in both directions, because a recycled row may
            // still carry a previous bank's state. INVISIBLE rather than GONE keeps a locked row
            // at the same size.
            viewHolder.nameView.setTextColor(bundleItem.locked ?  0xFF909090 : 0xFF0F0F0F);
            viewHolder.lockIcon.setVisibility(bundleItem.locked ? View.VISIBLE : View.INVISIBLE);
            viewHolder.accuracyBadge.setVisibility(bundleItem.locked ? View.INVISIBLE : View.VISIBLE);
            viewHolder.persistenceBadge.setVisibility(bundleItem.locked ? View.INVISIBLE : View.VISIBLE);
            viewHolder.levelBadge.setVisibility(bundleItem.locked ? View.INVISIBLE : View.VISIBLE);
            viewHolder.daysToGoLayout.setVisibility(bundleItem.locked ? View.INVISIBLE : View.VISIBLE);

            // The title can hold the small italic test-count markup added in buildBankItems, so it
            // is parsed as HTML.
            viewHolder.nameView.setText(Html.fromHtml(bundleItem.title));
            viewHolder.logoView.setImageResource(bundleItem.iconRes);
            ImageHelper.setAccuracyImage(viewHolder.accuracyBadge, null, bundleItem.accuracy,
                    ImageHelper.ColumnKind.ACCURACY);
            ImageHelper.setAccuracyImage(viewHolder.persistenceBadge, null, bundleItem.persistence,
                    ImageHelper.ColumnKind.PERSISTENCE);
            // The level packs two digits: the tens pick the badge and the ones pick the star, so
            // 23 gives badge 2 and star 3.
            ImageHelper.setLevelImages(viewHolder.levelBadge, viewHolder.levelStar,
                    bundleItem.level / 10, bundleItem.level % 10);
            viewHolder.needsReviewBadge.setVisibility(bundleItem.needsReview ? View.VISIBLE : View.INVISIBLE);
            viewHolder.estimatedTimeView.setVisibility(bundleItem.needsReview ? View.VISIBLE : View.INVISIBLE);
            viewHolder.progressBar.setProgress(bundleItem.progress);

            // The formatted duration is also parsed as HTML before it is shown.
            viewHolder.estimatedTimeView.setText(Html.fromHtml(PersianFormat.formatDuration(bundleItem.estimatedTime)));

            return convertView;
        }
    }

    /**
     * Loops over every bank, switching the shared settings and current database to each open one
     * in turn, so the last open one stays selected afterwards; locked banks have no database.
     */
    private ArrayList<BankItem> buildBankItems() {
        ArrayList<BankItem> bankItems = new ArrayList<BankItem>();
        DatabaseManager dm = DatabaseManager.instance;
        ReviewPlanner reviewPlanner = ReviewPlanner.instance;

        for(int i = 0; i < bankNames.length; i++) {
            BankItem data = new BankItem();
            data.title = bankNames[i];
            data.locked = bankLocked[i];
            data.iconRes = bankLocked[i] ? bankIconsDisabled[i] : bankIcons[i];

            if (!bankLocked[i])
            {
                // prefsName has to be set before load so that this bank's own settings, including
                // newItemsCount, feed the estimate below.
                UserSettings.getInstance().prefsName = AppConstants.dbNames[i];
                UserSettings.getInstance().load(this);
                dm.selectDatabase(i);
                // With the shown value 1574 the title gains "1574 tests" in small italics.
                data.title += " <small><small><i>" + AppConstants.dbVersions[i] + " tests</i></small></small>";
                // The accuracy badge takes the score percent and the persistence badge takes the
                // accuracy percent.
                data.accuracy = dm.getScorePercent();
                data.persistence = dm.getAccuracyPercent();
                data.level = dm.getBestLevelStatus();
                data.needsReview = ReviewPlanner.instance.countDue() > 0;

                // Update estimated time
                data.estimatedTime = (reviewPlanner.countDue() + UserSettings.getInstance().newItemsCount) *
                        reviewPlanner.database.getAverageTimePerTest();

                // Progress is the share of days already visited out of visited plus the amount
                // computeProgress returns, in whole percent.
                int daysVisited = reviewPlanner.database.countLogDates();
                int remain = reviewPlanner.computeProgress() + daysVisited;
                // Integer division truncates: 6 visited with 18 to go gives 600 / 24 = 25. A total
                // of zero or less gives 0 instead of a division by zero.
                data.progress = remain > 0 ? daysVisited * 100 / remain : 0;
            }

            bankItems.add(data);
        }

        return bankItems;
    }
}
