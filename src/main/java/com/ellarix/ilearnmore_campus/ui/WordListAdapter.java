/*
 * List adapter that shows one row per word summary, with its title, an accuracy bar, its total
 * time and a background color taken from its box. Tapping a row first leaves the list layout's
 * edit mode if it is active, then asks the owning WordListActivity to show that word.
 */
package com.ellarix.ilearnmore_campus.ui;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.custom_view.WordListLayout;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.main.WordListActivity;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.LevelColors;

import java.util.List;

public final class WordListAdapter extends BaseAdapter {

    private List<ItemGuideSummary> words;
    Context context;
    /**
     * Consulted on each row tap to turn off edit mode before the word opens.
     */
    private WordListLayout layout;

    public WordListAdapter(WordListActivity activity, List<ItemGuideSummary> words, WordListLayout layout) {
        this.words = words;
        // Stored as a plain Context but cast back to WordListActivity in the click handler.
        this.context = activity;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every row, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ItemHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.wordlist_item, null);
            holder = new ItemHolder();
            holder.word = (TextView) view.findViewById(R.id.txtWord);
            holder.progress = (ProgressBar) view.findViewById(R.id.pbWordList);
            holder.time = (TextView) view.findViewById(R.id.txtTimeWordList);
            holder.background = (LinearLayout) view.findViewById(R.id.llWordList);
            holder.item = (LinearLayout) view.findViewById(R.id.llWordListItem);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        ItemGuideSummary item = words.get(position);
        int score = (item.correctCount + item.wrongCount);
        // This is the accuracy percentage: 3 correct and 1 wrong give 300 / 4 = 75. With no
        // answers it is 0, which also avoids dividing by zero.
        score = score == 0 ? 0 : (item.correctCount * 100 / score);

        holder.word.setText(item.title);
        holder.progress.setProgress(score);
        holder.time.setText(Html.fromHtml(PersianFormat.formatDuration(item.totalTime)));
        // Box values outside 0 to 7 get white.
        holder.background.setBackgroundColor(LevelColors.getColor(item.box));
        // A new listener is set on each bind, so a reused row opens the word it now shows rather
        // than the one it was built for.
        holder.item.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layout.editMode == WordListLayout.EditMode.ACTIVE)
                    layout.toggleEditMode();
                ((WordListActivity) context).showItem(position);
            }
        });

        return view;
    }


    public final class ItemHolder {
        public TextView word;
        public ProgressBar progress;
        public TextView time;
        public LinearLayout background;
        public LinearLayout item;
    }
}
