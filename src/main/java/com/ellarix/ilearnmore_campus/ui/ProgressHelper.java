/*
 * Static helpers that show scores, durations and percentages on progress bars, each with a
 * matching text label.
 */
package com.ellarix.ilearnmore_campus.ui;

import android.text.Html;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.database.PersianFormat;

/**
 *Helper class for set progresses.
 */
public final class ProgressHelper {

    @SuppressWarnings("deprecation")
    public static void setScoreProgress(int allScore, int currentScore, ProgressBar progressBar, TextView textView) {
        // This is an integer percentage of the total; for example, 7 of 20 gives 35. A total of 0
        // or less leaves it at 0.
        int percentage = 0;
        if (allScore > 0)
            percentage = (currentScore * 100) / allScore;
        progressBar.setProgress(percentage);
        textView.setText(String.valueOf(currentScore));
    }

    @SuppressWarnings("deprecation")
    public static void setTimeProgress(int totalSeconds, ProgressBar progressBarS, ProgressBar progressBarM, TextView textView) {

        int minute, second;
        // Under an hour the two bars show minutes and seconds, so 125 gives 2 and 5. From an hour
        // up they show hours and minutes, so 3725 gives 1 and 2.
        if (totalSeconds < 60) {
            minute = 0;
            second = totalSeconds;
        } else {
            if (totalSeconds < (60 * 60)) {
                second = totalSeconds % 60;
                minute = (totalSeconds / 60);
            } else {
                second = (totalSeconds / 60) % 60;
                minute = ((totalSeconds / 60) / 60);
            }
        }

        progressBarS.setProgress(second);
        progressBarM.setProgress(minute);
        // The duration text is parsed as HTML before it is displayed.
        textView.setText(Html.fromHtml(PersianFormat.formatDuration(totalSeconds)));

    }

    public static void setPercentProgress(int percent, ProgressBar progressBar, TextView textView) {
        progressBar.setProgress(percent);
        textView.setText(percent + "%");
    }

}
