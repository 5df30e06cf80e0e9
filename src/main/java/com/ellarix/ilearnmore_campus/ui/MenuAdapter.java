/*
 * List adapter for a menu whose rows are MenuItem objects. getView inflates one of two layouts,
 * depending on whether the item's type is 100. Only ordinary rows get a tagged ViewHolder caching
 * their label and icon views, and those rows are then filled with the item's title and icon.
 */
package com.ellarix.ilearnmore_campus.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellarix.ilearnmore_campus.R;
import com.ellarix.ilearnmore_campus.model.MenuItem;

import java.util.List;

public final class MenuAdapter extends ArrayAdapter {

    /**
     * This must be an Activity, since getView casts it to reach the layout inflater.
     */
    Context context;
    private List<MenuItem> items;

    @SuppressWarnings("unchecked")
    public MenuAdapter(Context context, List<MenuItem> items) {
        // The base adapter is given no objects, so getCount and getItem are overridden to read
        // items instead.
        super(context, R.layout.menu_item);
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        MenuItem item = items.get(position);

        // A recycled row of the other kind (full-version rows carry no holder tag) is not reused.
        if (convertView == null || (convertView.getTag() == null) != (item.type == 100)) {

            // Type 100 marks the full-version entry, which has its own layout and no holder.
            if (item.type == 100) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.menu_item_fullversion, parent, false);
                holder = null;
            } else {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.menu_item, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.txtMenu);
                holder.icon = (ImageView) convertView.findViewById(R.id.ivMenu);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Full-version rows have no holder and take no title or icon.
        if (item.type != 100 && holder != null) {
            holder.label.setText(item.title);
            holder.icon.setImageResource(item.iconRes);
        }

        return convertView;
    }

    /**
     * Caches a row's views so that a reused row is filled without looking them up again.
     */
    private final class ViewHolder {
        public ImageView icon;
        public TextView label;
    }

}
