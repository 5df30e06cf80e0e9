/*
 * Shows one help image as the background of the layout's image view. The caller must set
 * imageResId before the view is created, because onCreateView reads it only once.
 */
package com.ellarix.ilearnmore_campus.main;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellarix.ilearnmore_campus.R;

public final class HelpFragment extends Fragment {

    /**
     * Drawable resource id. If left at 0, setBackgroundResource removes the background.
     */
    int imageResId;

    /** Inflates the help layout and shows the help image. */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View helpView = inflater.inflate(R.layout.help_fragment, null);
        ImageView helpImage = (ImageView) helpView.findViewById(R.id.ivHelpItem);
        helpImage.setBackgroundResource(imageResId);
        return helpView;
    }
}
