/*
 * Feeds the bottom-sheet list of UPI apps: each row shows a label and icon from a (label,
 * drawable) pair, and row views are reused through a ViewHolder kept in the view's tag.
 */
package com.cashfree.pg.ui.simulator;

import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cashfree.pg.R;

import java.util.List;

public class UpiAppListTestAdapter extends BaseAdapter {
    private static final String TAG = "UpiAppListAdapter";
    private List<Pair<String, Drawable>> upiAppList;

    public UpiAppListTestAdapter(List<Pair<String, Drawable>> appList) {
        upiAppList = appList;
    }

    @Override
    public int getCount() {
        return upiAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return upiAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are unique only within the current list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its holder stored only when there is no view to reuse; a
        // recycled view already carries its holder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.cf_item_upi_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        Pair<String, Drawable> app = (Pair<String, Drawable>) getItem(position);

        // The label is padded with seven leading spaces, giving for example "       Test Upi App".
        holder.txtViewTitle.setText(String.format("       %s", app.first));
        holder.imgViewIcon.setImageDrawable(app.second);
        return convertView;
    }

    public static class ViewHolder {
        public TextView txtViewTitle;
        public ImageView imgViewIcon;
        public View view;

        public ViewHolder(View convertView) {
            txtViewTitle = convertView.findViewById(R.id.appName);
            imgViewIcon = convertView.findViewById(R.id.logoIcon);
            view = convertView.findViewById(R.id.upiListItem);
        }
    }
}
