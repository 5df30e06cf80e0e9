/*
 * Builds a read-only progress dashboard in one pass of onCreateView. It reads counts, accuracies
 * and durations from the ReviewPlanner singleton and its database, turns them into integer
 * percentages, and writes them into level bars, badges, a cumulative pie chart and axis labels.
 * The activation flag read at creation decides whether levels 4 to 6 are shown locked, and the
 * level click listener consults the same field later. Bars carry integer tags that the level
 * listener turns into box numbers before it opens WordListActivity. Badges and summary bars share
 * a second listener that only shows an explanatory toast.
 */
package com.ellarix.ilearnmore_campus.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.DatabaseManager;
import com.ellarix.ilearnmore_campus.database.Feedback;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.ui.ImageHelper;
import com.ellarix.ilearnmore_campus.ui.ProgressHelper;

/**
 * The dashboard fragment.
 */
public final class DashboardFragment extends Fragment {

    /** Progress bars for each level. */
    private ProgressBar[] levelBars = new ProgressBar[6];

    /** Accuracy labels below each level. */
    private TextView[] levelAccuracyTexts = new TextView[6];

    /** Badge icons shown above each level. */
    private ImageView[] levelBadges = new ImageView[6];

    /** Star overlays on each badge. */
    private ImageView[] levelStars = new ImageView[6];

    /** ReviewPlanner singleton for reading progress data. */
    private ReviewPlanner progressStore;

    /** Whether levels 4-6 are locked (trial mode). */
    private boolean lockUpperLevels = true;

    /**
     * Creates the dashboard view: progress bars, badges, and statistics.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dashboardView = inflater.inflate(R.layout.dashboard_fragment, container, false);

        // Captured once here and reused by the level click listener, so that listener depends on
        // onCreateView having run first.
        progressStore = ReviewPlanner.instance;
        // Read only when the view is created, so a later change of activation state shows only
        // after the view is rebuilt.
        lockUpperLevels = ActivationManager.getInstance().isFlagged();

        // --- Level progress bars (levels 1-6) ---
        int[] barIds = { R.id.pbLevel1, R.id.pbLevel2, R.id.pbLevel3, R.id.pbLevel4, R.id.pbLevel5, R.id.pbLevel6 };
        // Tags 0 to 5 become boxes 1 to 6 in levelClickListener after it adds one.
        for (int i = 0; i < 6; i++) {
            levelBars[i] = (ProgressBar) dashboardView.findViewById(barIds[i]);
            levelBars[i].setMax(120);
            levelBars[i].setTag(i);
        }

        // --- Level badge icons ---
        int[] badgeIds = { R.id.ivLevelbadge1, R.id.ivLevelbadge2, R.id.ivLevelbadge3,
                R.id.ivLevelbadge4, R.id.ivLevelbadge5, R.id.ivLevelbadge6 };
        int[] starIds = { R.id.ivLevelStar1, R.id.ivLevelStar2, R.id.ivLevelStar3,
                R.id.ivLevelStar4, R.id.ivLevelStar5, R.id.ivLevelStar6 };
        int[] accuracyIds = { R.id.txtLevelAccuracy1, R.id.txtLevelAccuracy2, R.id.txtLevelAccuracy3,
                R.id.txtLevelAccuracy4, R.id.txtLevelAccuracy5, R.id.txtLevelAccuracy6 };
        for (int i = 0; i < 6; i++) {
            levelBadges[i] = (ImageView) dashboardView.findViewById(badgeIds[i]);
            levelStars[i] = (ImageView) dashboardView.findViewById(starIds[i]);
            levelAccuracyTexts[i] = (TextView) dashboardView.findViewById(accuracyIds[i]);
        }

        // --- Persistence and accuracy badges ---
        TextView persistenceTitle = (TextView) dashboardView.findViewById(R.id.txtPersistence);
        TextView accuracyTitle = (TextView) dashboardView.findViewById(R.id.txtAccuracy);
        ImageView persistenceImage = (ImageView) dashboardView.findViewById(R.id.ivPersistenceBadge);
        ImageView accuracyImage = (ImageView) dashboardView.findViewById(R.id.ivAccuracyBadge);
        // The persistence badge is driven by getAccuracyPercent and the accuracy badge by
        // getScorePercent. Each call pairs an image and its title with a ColumnKind.
        ImageHelper.setAccuracyImage(persistenceImage, persistenceTitle, progressStore.database.getAccuracyPercent(), ImageHelper.ColumnKind.PERSISTENCE);
        ImageHelper.setAccuracyImage(accuracyImage, accuracyTitle, progressStore.database.getScorePercent(), ImageHelper.ColumnKind.ACCURACY);

        // Shared denominator for the mobile and brain percentages, and the total passed for the
        // items-started bar.
        final int totalItems = progressStore.countAll();

        // --- Mobile vocabulary progress bar ---
        TextView mobilePercent = (TextView) dashboardView.findViewById(R.id.txtMobile);
        ProgressBar mobileBar = (ProgressBar) dashboardView.findViewById(R.id.pbMobile);
        mobileBar.setMax(100);
        // Tag -1 becomes box 0 in levelClickListener, which matches the countBoxItems(0) count
        // shown on this bar.
        mobileBar.setTag(-1);
        final int mobileCount = progressStore.countBoxItems(0);
        // Integer percent, truncated: 37 of 250 items gives 14; an empty item table gives 0.
        final int mobileScore = (totalItems == 0) ? 0 : mobileCount * 100 / totalItems;
        mobilePercent.setText(mobileScore + "%");
        mobileBar.setProgress(mobileScore);

        // --- Brain vocabulary progress bar ---
        TextView brainPercent = (TextView) dashboardView.findViewById(R.id.txtBrain);
        ProgressBar brainBar = (ProgressBar) dashboardView.findViewById(R.id.pbBrain);
        brainBar.setMax(100);
        // Tag 6 becomes box 7 after the listener's increment, the same box counted below. For
        // example, 45 of 300 items in box 7 shows 15%.
        brainBar.setTag(6);
        final int brainCount = progressStore.countBoxItems(7);
        final int brainScore = (totalItems == 0) ? 0 : brainCount * 100 / totalItems;
        brainPercent.setText(brainScore + "%");
        brainBar.setProgress(brainScore);

        // --- Level progress: items per level relative to the maximum count ---
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            ProgressBar bar = levelBars[levelIndex];
            DatabaseManager db = progressStore.database;
            // The denominator is the database's maximum item count, re-read on each iteration, not
            // totalItems. A zero maximum sets every bar to 0 instead of dividing by zero.
            int dbTotal = db.getMaxItemCount();
            if (dbTotal == 0) {
                bar.setProgress(0);
                continue;
            }
            int sampleCount = db.countItemsInBox(levelIndex + 1);
            // Truncated percent: 30 items in box 3 against a maximum of 600 gives 5.
            bar.setProgress(sampleCount * 100 / dbTotal);
        }

        // --- Statistics: total days and items started ---
        final int loggedDays = progressStore.database.countLogDates();
        // Total days is logged days plus computeProgress(), so loggedDays is passed below as the
        // achieved part of that total.
        final int totalDays = loggedDays + progressStore.computeProgress();

        // Items started = all items minus those still in category 0
        View itemsStartedView = dashboardView.findViewById(R.id.pbItemsStarted);
        ProgressBar itemsProgressBar = (ProgressBar) itemsStartedView.findViewById(R.id.pbValue);
        TextView itemsProgressLabel = (TextView) itemsStartedView.findViewById(R.id.txtPbValue);
        TextView itemsProgressTitle = (TextView) itemsStartedView.findViewById(R.id.txtPbTitle);
        itemsProgressTitle.setText(R.string.LBL_TOTAL_ITEMS);
        DatabaseManager db = progressStore.database;
        final int startedItems = db.itemTable.countItems() - db.countItemsInBox(0);
        // The total comes first and the achieved value second; the days bar below uses the same
        // order.
        ProgressHelper.setScoreProgress(totalItems, startedItems, itemsProgressBar, itemsProgressLabel);

        // Days progress
        View daysProgressView = dashboardView.findViewById(R.id.pbDaysToGo);
        ProgressBar daysProgressBar = (ProgressBar) daysProgressView.findViewById(R.id.pbValue);
        TextView daysProgressLabel = (TextView) daysProgressView.findViewById(R.id.txtPbValue);
        TextView daysProgressTitle = (TextView) daysProgressView.findViewById(R.id.txtPbTitle);
        daysProgressTitle.setText(R.string.LBL_TOTAL_DAYS);
        ProgressHelper.setScoreProgress(totalDays, loggedDays, daysProgressBar, daysProgressLabel);

        // --- Pie chart: cumulative time up to each level ---
        final int[] levelDurations = new int[6];
        int totalDurationMinutes = 0;
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            // The level number comes from the loop index, so only the values 1 to 6 ever reach
            // this query.
            String query = "SELECT Sum(T11FAE) AS SumOfTT FROM P29CAG GROUP BY L628L HAVING (L628L=" + (levelIndex + 1) + ");";
            // Reads the SumOfTT column of the result. What a level with no rows yields depends on
            // queryInt.
            int levelMinutes = progressStore.database.queryInt(query, "SumOfTT");
            totalDurationMinutes += levelMinutes;
            // Stores running totals, not per-level amounts: level values 10, 20, 0, 30, 0, 40 give
            // 10, 30, 30, 60, 60, 100.
            levelDurations[levelIndex] = totalDurationMinutes;
        }

        int[] pieBarIds = { R.id.pbPieLevel1, R.id.pbPieLevel2, R.id.pbPieLevel3, R.id.pbPieLevel4, R.id.pbPieLevel5, R.id.pbPieLevel6 };
        ProgressBar[] pieBars = new ProgressBar[6];
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            pieBars[levelIndex] = (ProgressBar) dashboardView.findViewById(pieBarIds[levelIndex]);
            // Each bar shows its cumulative share, so the last bar reads 100 whenever any time
            // exists. With the totals above the bars read 10, 30, 30, 60, 60, 100, and all read 0
            // when the total is zero.
            int levelPercent = (totalDurationMinutes == 0) ? 0 : (levelDurations[levelIndex] * 100 / totalDurationMinutes);
            pieBars[levelIndex].setProgress(levelPercent);
        }

        // Center of the chart: total time
        TextView chartCenterText = (TextView) dashboardView.findViewById(R.id.txtProgressBar_middle);
        // The result of formatDuration is parsed as HTML, so it can carry markup into the center
        // label.
        chartCenterText.setText(Html.fromHtml(PersianFormat.formatDuration(totalDurationMinutes)));

        // --- Level badges with accuracy ---
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            int levelNumber = levelIndex + 1;
            // Level numbers 1 to 6, not array indices, are passed to both the accuracy lookup and
            // the badge helper.
            int accuracy = progressStore.getAccuracyForLevel(levelNumber);
            ImageHelper.setLevelImageWithText(levelBadges[levelIndex], levelStars[levelIndex], levelAccuracyTexts[levelIndex], levelNumber, accuracy);
        }

        // --- Chart axis labels ---
        int vocabSize = progressStore.database.getMaxItemCount();
        // An empty vocabulary falls back to 10 so the labels still rise. A stride of 10/6 gives 1,
        // 3, 5, 6, 8, 10 after truncation, while a maximum of 600 gives 100 to 600 in steps of
        // 100.
        vocabSize = (vocabSize == 0) ? 10 : vocabSize;
        double axisStride = vocabSize / 6.0;
        int[] chartLabelIds = { R.id.txtChartLabel1, R.id.txtChartLabel2, R.id.txtChartLabel3,
                R.id.txtChartLabel4, R.id.txtChartLabel5, R.id.txtChartLabel6 };
        for (int levelIndex = 0; levelIndex < 6; levelIndex++) {
            TextView labelView = (TextView) dashboardView.findViewById(chartLabelIds[levelIndex]);
            labelView.setText(String.valueOf((int) ((levelIndex + 1) * axisStride)));
        }

        // --- Lock overlays for levels 4-6 in trial mode ---
        dashboardView.findViewById(R.id.ivLevel4).setVisibility(lockUpperLevels ? View.VISIBLE : View.GONE);
        dashboardView.findViewById(R.id.ivLevel5).setVisibility(lockUpperLevels ? View.VISIBLE : View.GONE);
        dashboardView.findViewById(R.id.ivLevel6).setVisibility(lockUpperLevels ? View.VISIBLE : View.GONE);

        // Dim the labels of locked levels
        if (lockUpperLevels) {
            ((TextView) dashboardView.findViewById(R.id.txtLable4)).setTextColor(Color.GRAY);
            ((TextView) dashboardView.findViewById(R.id.txtLable5)).setTextColor(Color.GRAY);
            ((TextView) dashboardView.findViewById(R.id.txtLable6)).setTextColor(Color.GRAY);
            // Indices 3 to 5 of the accuracy labels belong to levels 4 to 6, matching the three
            // level labels grayed just above.
            levelAccuracyTexts[3].setTextColor(Color.GRAY);
            levelAccuracyTexts[4].setTextColor(Color.GRAY);
            levelAccuracyTexts[5].setTextColor(Color.GRAY);
        }

        // --- Click listeners ---
        mobileBar.setOnClickListener(levelClickListener);
        brainBar.setOnClickListener(levelClickListener);
        for (int i = 0; i < 6; i++)
            levelBars[i].setOnClickListener(levelClickListener);
        // The summary bars and both badges share badgeClickListener, which picks its toast text by
        // view id.
        dashboardView.findViewById(R.id.pbItemsStarted).setOnClickListener(badgeClickListener);
        dashboardView.findViewById(R.id.pbLevelAT).setOnClickListener(badgeClickListener);
        dashboardView.findViewById(R.id.pbDaysToGo).setOnClickListener(badgeClickListener);
        accuracyImage.setOnClickListener(badgeClickListener);
        persistenceImage.setOnClickListener(badgeClickListener);

        return dashboardView;
    }

    /** Shows an explanation toast when a badge or chart bar is tapped. */
    OnClickListener badgeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays 0 for any id not matched below. Every view registered with this listener in
            // onCreateView has a matching case.
            int tipMessage = 0;
            switch (v.getId()) {
            case R.id.ivPersistenceBadge:
                tipMessage = R.string.MSG_PERSISTENCE;
                break;
            case R.id.ivAccuracyBadge:
                tipMessage = R.string.MSG_BADGE_ACCURACY;
                break;
            case R.id.pbItemsStarted:
                tipMessage = R.string.MSG_ITEMSS_TARTED;
                break;
            case R.id.pbLevelAT:
                tipMessage = R.string.MSG_LEVEL_AT;
                break;
            case R.id.pbDaysToGo:
                tipMessage = R.string.MSG_DAYS_TO_GO;
                break;
            default:
                break;
            }
            Toast toast = Toast.makeText(v.getContext(), tipMessage, Toast.LENGTH_LONG);
            // Centers the toast vertically with no offset.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    };

    /** Navigates to WordListActivity for the tapped level. */
    OnClickListener levelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final Context context = v.getContext();
            Feedback.playFeedback(context, Feedback.SOUND_CLICK);
            // The tag is the Integer set in onCreateView: -1 for the mobile bar, 0 to 5 for the
            // levels and 6 for the brain bar.
            int levelCode = (Integer) v.getTag();

            // Guard for tags below the lowest assigned value. Such a tap has already played the
            // click sound, since feedback runs first.
            if (levelCode < -1)
                return;

            // Tags start at -1; box numbers start at 0
            levelCode++;

            // While locked, box 0 (the mobile bar) is always refused, and so is any box above
            // getRetryCount(). For example, with a retry count of 3, boxes 1 to 3 open and boxes 4
            // to 7 show the upgrade toast.
            if (lockUpperLevels && (levelCode > ActivationManager.getInstance().getRetryCount() || levelCode == 0)) {
                Toast.makeText(context, R.string.MSG_UPGRADE_ME, Toast.LENGTH_LONG).show();
                return;
            }

            // If no words in this level, show a warning toast
            if (progressStore.countBoxItems(levelCode) == 0) {
                // An empty box stops here, so WordListActivity is never started for a box with no
                // items.
                Toast.makeText(context, R.string.MSG_EMPTY_LEVEL, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(context, WordListActivity.class);
            // The extra carries the box number, 0 to 7, that passed both checks above.
            intent.putExtra("Level", levelCode);
            startActivity(intent);
        }
    };
}
