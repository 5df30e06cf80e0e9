/*
 * Fills one vocabulary card from a WordItem handed in through setItem. setItem must be called
 * before onCreateView, because the view reads the item only at creation. Text fields are rendered
 * as HTML and empty ones are hidden, the image is loaded from the app assets, and tapping the word
 * title plays its audio unless the host activity reports demo mode. Unless the card is view-only,
 * a bin icon opens a confirmation dialog whose cancel listener resets the item through
 * ReviewPlanner.
 */
package com.ellarix.ilearnmore_campus.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.database.AudioPlayer;
import com.ellarix.ilearnmore_campus.database.ReviewPlanner;
import com.ellarix.ilearnmore_campus.dialog.ExitDialog;
import com.ellarix.ilearnmore_campus.model.LevelColors;
import com.ellarix.ilearnmore_campus.model.WordItem;

import java.io.IOException;
import java.io.InputStream;

/**
 * The guide card for a single vocabulary item, showing:
 *   - Level-colored header with POS and phonetics
 *   - Word title (tap to play audio)
 *   - English and Persian meanings
 *   - Example sentences in both languages
 */
public final class ItemGuideFragment extends Fragment {

    /** The item being displayed. */
    private WordItem guideItem;

    /**
     * Created anew each time the view is built, and used only by wordClickListener.
     */
    private AudioPlayer audioPlayer;

    /** When true, hides the delete button. */
    private boolean viewOnly;

    /** Sets an HTML string to a TextView, or hides it if the string is empty. */
    private static void setTextOrHide(TextView view, String htmlContent) {
        // Precondition: htmlContent must not be null, since isEmpty() is called on it directly.
        if (htmlContent.isEmpty())
            view.setVisibility(View.GONE);
        else {
            view.setVisibility(View.VISIBLE);
            view.setText(Html.fromHtml(htmlContent));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View guideView = inflater.inflate(R.layout.main_itemguide_fragment, null);
        audioPlayer = new AudioPlayer(getActivity());

        // With no item set, the inflated layout is returned with none of its fields filled and no
        // listeners attached.
        if (guideItem != null) {
            // --- Header: level color, POS, phonetics ---
            int headerColor = LevelColors.getColor(guideItem.box);
            guideView.findViewById(R.id.rlLevelColorItemGuide).setBackgroundColor(headerColor);

            TextView posText = (TextView) guideView.findViewById(R.id.tvPOSItemGuide);
            posText.setText(guideItem.category);

            TextView phoneticsText = (TextView) guideView.findViewById(R.id.tvPhoneticsItemGuide);
            phoneticsText.setText(guideItem.pronunciation);

            // --- Level number badge ---
            TextView levelBadge = (TextView) guideView.findViewById(R.id.tvLevelNumber);
            levelBadge.setText(String.valueOf(guideItem.box));

            // --- Word separation hints ---
            TextView separatedText = (TextView) guideView.findViewById(R.id.tvSeperatedItemGudie);
            separatedText.setText(guideItem.sentence);

            // --- Word title with auto-scaled font ---
            String wordHtml = guideItem.word;
            // The second check measures the string after the first wrap, so a title over 30
            // characters is shrunk twice. A 35-character word gets two small tags, a 25-character
            // word one, and a 15-character word none.
            if (wordHtml.length() > 30)
                wordHtml = "<small>" + wordHtml + "</small>";
            if (wordHtml.length() > 20)
                wordHtml = "<small>" + wordHtml + "</small>";
            TextView wordText = (TextView) guideView.findViewById(R.id.tvWordEnItemGuide);
            wordText.setText(Html.fromHtml(wordHtml));

            // --- Meanings and examples (hide if empty) ---
            setTextOrHide((TextView) guideView.findViewById(R.id.tvMeanEnItemGuide), guideItem.meaning);
            setTextOrHide((TextView) guideView.findViewById(R.id.tvMeanFaItemGuide), guideItem.sentenceMeaning);
            setTextOrHide((TextView) guideView.findViewById(R.id.tvExampleEnItemGuide), guideItem.example);
            setTextOrHide((TextView) guideView.findViewById(R.id.tvExampleFaItemGuide), guideItem.exampleMeaning);

            // --- Tap word title to play pronunciation audio ---
            guideView.findViewById(R.id.llWordTitle).setOnClickListener(wordClickListener);

            // --- Associated image ---
            ImageView imageView = (ImageView) guideView.findViewById(R.id.ivImageItemGuide);
            String imagePath = guideItem.imageFile;
            // An empty file name hides the image but keeps its space, unlike the text fields,
            // which collapse.
            if (imagePath.isEmpty())
                imageView.setVisibility(View.INVISIBLE);
            else {
                // Files are looked up under the media-g folder of the assets, and
                // try-with-resources closes the stream afterwards.
                try (InputStream image = getActivity().getAssets().open("media-g/" + imagePath)) {
                    imageView.setImageDrawable(Drawable.createFromStream(image, null));
                } catch (IOException e) {
                    // Image file is missing or corrupt — skip silently
                }
            }

            // --- Delete button (hidden in view-only mode) ---
            if (viewOnly)
                guideView.findViewById(R.id.ivBin).setVisibility(View.INVISIBLE);
            else
                guideView.findViewById(R.id.ivBin).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();
                        // Id captured at tap time for use in the cancel callback.
                        final int itemId = guideItem.id;

                        ExitDialog confirmDialog = new ExitDialog(context, getString(R.string.TEXT_CONFIRM_DEL_LATER));
                        // The reset runs only when the dialog is cancelled, not when it is shown.
                        confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ReviewPlanner.instance.resetItem(itemId);
                            }
                        });
                        confirmDialog.show();
                    }
                });
        }
        return guideView;
    }

    /** Plays the word's audio file when tapped. */
    OnClickListener wordClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Assumes the host activity is a MainItemGuideActivity; any other host makes this cast
            // throw.
            if (((MainItemGuideActivity) getActivity()).isDemoMode())
                Toast.makeText(getActivity(), getString(R.string.MSG_UPGRADE_ME), Toast.LENGTH_LONG).show();
            else {
                String audioFilename = guideItem.audioFile;
                // An empty audio name does nothing and shows no toast. The no-media toast appears
                // only when play() returns false.
                if (!audioFilename.isEmpty() && !audioPlayer.play(audioFilename))
                    Toast.makeText(v.getContext(), R.string.MSG_NO_MEDIA, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Stores the item and mode for the next onCreateView. Calling this after the view exists does
     * not refresh the card.
     */
    public final void setItem(final WordItem item, boolean viewOnly) {
        guideItem = item;
        this.viewOnly = viewOnly;
    }
}
