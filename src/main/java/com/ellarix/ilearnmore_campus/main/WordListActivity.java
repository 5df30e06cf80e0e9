/*
 * Lists the items of one review level, passed as the "Level" int extra, and shows a detail panel
 * for the current item. The panel holds the word, meanings, phonetics, part of speech, level
 * colour, examples, accuracy, total time and an optional image from assets. showItem is the
 * central step: it loads the full item through ReviewPlanner and fills the panel. After the first
 * call it also plays the item's audio when autoPlay is on and the activation flag is not set. The
 * delete action opens a confirmation dialog; when that dialog is cancelled, the item is reset in
 * the planner, removed from the list, and a neighbouring item is shown. An edit mode on the custom
 * layout is toggled by the menu button and turned off by scrolling or the back key.
 */
package com.ellarix.ilearnmore_campus.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.config.UserSettings;
import com.ellarix.ilearnmore_campus.custom_view.WordListLayout;
import com.ellarix.ilearnmore_campus.database.ActivationManager;
import com.ellarix.ilearnmore_campus.database.AudioPlayer;
import com.ellarix.ilearnmore_campus.database.PersianFormat;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.ItemGuideSummary;
import com.ellarix.ilearnmore_campus.model.LevelColors;
import com.ellarix.ilearnmore_campus.model.WordItem;
import com.ellarix.ilearnmore_campus.ui.WordListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class WordListActivity.
 */
public class WordListActivity extends Activity
{
	
	/** The audio player. */
	private AudioPlayer audioPlayer;
		
	/** The layout. */
	private WordListLayout layout;
	
	/** The level. */
	private int level = 0;
	
	/** The current item. */
	WordItem currentItem;
	
	/** The items. */
	List<ItemGuideSummary> items = new ArrayList<>();
	
	/** The position. */
	private int position;
	
	/** The first load. */
	private boolean firstLoad = true;
	
	/** The detail text views. */
	TextView wordGuideText, totalTimeText, accuracyText, meanText, meanDetailText, phoneticsText, posText, levelText, exampleText, exampleMeaningText;
	
	/** The progress bar. */
	ProgressBar progressBar;
	
	/** The level color view. */
	RelativeLayout levelColorView;
	
	/** The adapter. */
	WordListAdapter adapter;
	
	/** The review planner. */
	private ReviewPlanner planner;
	
	/**
	 * On create.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Portrait orientation is requested before super.onCreate, while the activity is being set
		// up.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		// The root is inflated as a WordListLayout so that its editMode field and toggleEditMode
		// can be used by the listeners below.
		layout = (WordListLayout) this.getLayoutInflater().inflate(R.layout.wordlist_activity, null);
		this.setContentView(layout);
		
		planner = ReviewPlanner.instance;
		audioPlayer = new AudioPlayer(this);
		
		Bundle extras = getIntent().getExtras();
		// Without extras, level stays 0, items stays the empty list, the list view gets no
		// adapter, and the final showItem(0) does nothing.
		if (extras != null)
		{
			level = extras.getInt("Level");		
			items = planner.getItemsInBox(level);
			ListView list= (ListView) findViewById(R.id.lvWordList);
			adapter = new WordListAdapter(this, items, layout);
			list.setAdapter(adapter);
			list.setOnScrollListener(scrollListener);
		}
		// With firstLoad set, the showItem(0) call at the end of onCreate fills the panel without
		// auto-playing audio.
		firstLoad = true;
		wordGuideText = (TextView) layout.findViewById(R.id.tvWordGuide);
		totalTimeText = (TextView) layout.findViewById(R.id.tvTotalTimeGuide);
		accuracyText = (TextView) layout.findViewById(R.id.tvAccuracyRate);
		meanText = (TextView) layout.findViewById(R.id.tvEMean);
		meanDetailText = (TextView) layout.findViewById(R.id.tvMeanWordDetail);
		phoneticsText = (TextView) layout.findViewById(R.id.tvPhonetics);
		posText = (TextView) layout.findViewById(R.id.tvPos);
		levelText = (TextView) layout.findViewById(R.id.tvLevel);
		exampleText = (TextView) layout.findViewById(R.id.tveExample);
		exampleMeaningText = (TextView) layout.findViewById(R.id.tvpExample);
		progressBar = (ProgressBar) layout.findViewById(R.id.pbWordDetail);
		levelColorView = (RelativeLayout) layout.findViewById(R.id.rlLevelColor);
		// For level 7 the delete button is hidden and its container gets no click listener, so
		// items cannot be deleted at that level.
		if (level == 7)
			findViewById(R.id.btnDeleteItem).setVisibility(View.INVISIBLE);
		else
			layout.findViewById(R.id.llDeleteItem).setOnClickListener(deleteClickListener);	
		layout.findViewById(R.id.llWordTitle).setOnClickListener(wordTitleClickListener);
		
		TextView levelLabel = (TextView)findViewById(R.id.txtMainTitle);
		// Picks singular or plural by count, giving for example "Level 3 (1 Item)" or "Level 3 (5
		// Items)", with the count in small text.
		String itemsSuffix = items.size() == 1 ? " Item)" : " Items)";
		levelLabel.setText(Html.fromHtml("Level " + level + " <small>(" + items.size()  + itemsSuffix + "</small>"));
		
		TextView txtTitle = (TextView)findViewById(R.id.txtButtonTitle);
		txtTitle.setText(R.string.TEXT_RETURN);
		// The return text and the exit icon share closeClickListener, so both finish the activity.
		txtTitle.setOnClickListener(closeClickListener);
		
		((ImageView)findViewById(R.id.ivPlay)).setVisibility(View.GONE);
		
		ImageView exitButton = (ImageView)findViewById(R.id.ivNext);
		exitButton.setImageResource(R.drawable.exit_b);
		exitButton.setOnClickListener(closeClickListener);
		
		findViewById(R.id.llMenuButton).setOnClickListener(menuClickListener);
		// Shows the first item when the list is not empty; on an empty list showItem rejects index
		// 0.
		this.showItem(0);
	}
	
	/** The scroll listener. */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
        @Override
        public final void onScrollStateChanged(AbsListView view, int scrollState) {
        	// Any change in scroll state leaves edit mode if it is active, so edit mode never
        	// stays on while the list moves.
        	if (layout.editMode == WordListLayout.EditMode.ACTIVE)
        		layout.toggleEditMode();
        };
        
        @Override
        public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {};                    
    };
    
    /** The menu click listener. */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			layout.toggleEditMode();
		}
	};
	
    /** The close click listener. */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			finish();
		}
	};
	
	/** The word title click listener. */
	View.OnClickListener wordTitleClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{
			// playMedia returns false when the clip failed to play, so the toast shows then; an empty
			// level has no current item.
			if (currentItem != null && !playMedia(currentItem.audioFile)) Toast.makeText(v.getContext(), R.string.MSG_NO_MEDIA, Toast.LENGTH_SHORT).show();			
		}
	};
	
	/** The delete click listener. */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) 
		{					
			// Only an item with a positive id can be deleted.
			if (currentItem != null && currentItem.id > 0)
			{
				// The id and position are captured at click time, so the dialog acts on the item
				// that was shown when delete was pressed.
				final int itemId = currentItem.id;
				final int position = WordListActivity.this.position;
				ExitDialog dialog = new ExitDialog(v.getContext(), getString(R.string.TEXT_CONFIRM_DEL_NOW));
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// The reset and removal run from the dialog's cancel callback.
						ReviewPlanner.instance.resetItem(itemId);
						// The bounds check guards against a list that changed after the dialog
						// opened.
						if (position >= 0 && position < items.size())
						{
							items.remove(position);
							adapter.notifyDataSetChanged();
							// If the removed item was last, the previous one is shown. For
							// example, removing index 4 of 5 leaves size 4 and shows index 3,
							// while removing index 2 shows the item that moved into index 2.
							// Removing the only item calls showItem(-1), which does nothing.
							showItem(position == items.size()? position - 1: position);
						}
					}
				});
				dialog.show();
			}
		}
	};
	
	
	
	/**
	 * Show item.
	 *
	 * @param index the index
	 */
	public final void showItem(int index)
	{
		// Indexes outside the list are ignored, leaving position, currentItem and the panel
		// unchanged.
		if (index >= 0 && index < items.size())
		{
			this.position = index;
			ItemGuideSummary itemGuide = items.get(index);
			currentItem = ReviewPlanner.instance.loadItem(itemGuide.id);
			
			// Accuracy is level1 as a whole percentage of level1 plus level2, using integer
			// division; 7 and 3 give 70. With no tests it stays 0, which avoids dividing by zero.
			int totalTest = currentItem.level1 + currentItem.level2;
			int accuracyPercent = 0;
			if (totalTest > 0)
				accuracyPercent = (currentItem.level1 * 100) / totalTest;
			// Words longer than 30 characters are wrapped in small tags to fit the title.
			String guideWord = currentItem.word.length() > 30? "<small>" + currentItem.word + "</small>" : currentItem.word;
			wordGuideText.setText(Html.fromHtml(guideWord));
			totalTimeText.setText(Html.fromHtml(PersianFormat.formatDuration(currentItem.level3)));
			accuracyText.setText("Accuracy: " + accuracyPercent + "%");
			meanText.setText(Html.fromHtml(currentItem.meaning));
			meanDetailText.setText(Html.fromHtml(currentItem.sentenceMeaning));
			phoneticsText.setText(currentItem.pronunciation);
			posText.setText(currentItem.category);
			levelText.setText(String.valueOf(currentItem.box));			
			exampleText.setText(Html.fromHtml(currentItem.example));
			exampleMeaningText.setText(Html.fromHtml(currentItem.exampleMeaning));
			progressBar.setProgress(accuracyPercent);
			levelColorView.setBackgroundColor(LevelColors.getColor(currentItem.box));
			ImageView imageView = (ImageView) findViewById(R.id.ivImageItemGuide);
			String mediaName = currentItem.imageFile;
			// An empty image name hides the image view but keeps its space, since INVISIBLE is
			// used rather than GONE.
			if (mediaName.isEmpty())
				imageView.setVisibility(View.INVISIBLE);
			else
			{
				imageView.setVisibility(View.VISIBLE);
				// The asset stream is closed by try-with-resources, and a failed open leaves the
				// view's current drawable in place.
				try (InputStream image = this.getAssets().open("media-g/" + mediaName)) {
					imageView.setImageDrawable(Drawable.createFromStream(image, null));
				} catch (IOException e) {}
			}
			
			// Only the first showItem after onCreate skips auto-play; every later call may play
			// the clip.
			if (firstLoad)
				firstLoad = false;
			else
			{
				// Auto-play needs the activation flag to be unset and the user's autoPlay setting
				// to be on.
				if (!ActivationManager.getInstance().isFlagged() && UserSettings.getInstance().autoPlay)
					playMedia(currentItem.audioFile);
			}
		}
	}
	
	/**
	 * Play media.
	 *
	 * @param fileName the file name
	 * @return the boolean
	 */
	private boolean playMedia(String fileName)
	{
		// Returns false only when audioPlayer.play reports a failure; when flagged (after an
		// upgrade toast) or when the file name is empty it returns true, as after a played clip.
		boolean played = true;
		if (ActivationManager.getInstance().isFlagged())
			Toast.makeText(this, getString(R.string.MSG_UPGRADE_ME), Toast.LENGTH_LONG).show();
		else
		{
			if (!fileName.isEmpty())
				played = audioPlayer.play(fileName);
		}
		return played;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override 
    public boolean onTouchEvent(MotionEvent event)
    {
		 // Touch events that reach the activity are always reported as consumed.
		 return true;
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
 	public void onBackPressed() 
	{
		// With edit mode active, the first back press only leaves edit mode; a second press closes
		// the activity.
		if (layout.editMode == WordListLayout.EditMode.ACTIVE) layout.toggleEditMode(); else super.onBackPressed();
	}
}
