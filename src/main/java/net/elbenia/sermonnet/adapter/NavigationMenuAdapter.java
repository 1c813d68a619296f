/*
 * Backs a navigation drawer list whose rows have a title, an icon and a badge count. These are
 * kept in three parallel lists that share one index per row. Items are inserted or removed by
 * position across all three lists together. getView fills a recycled or newly inflated row from
 * that index, and the lookups by title or icon id return the row's index.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.elbenia.sermonnet.R;

/**
 * Custom adapter to handle menu items for NavigationDrawer
 *
 */

public class NavigationMenuAdapter extends BaseAdapter {

    private Context context;
    /**
     * The three lists are parallel: entry i of each describes row i, so every change must touch
     * all three at the same index.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<Integer> drawableIds = new ArrayList<>();
    private ArrayList<Integer> badgeNumbers = new ArrayList<>();

    public NavigationMenuAdapter(Context context) {
        this.context = context;
    }

    /**
     * Updates the badge of an existing row. An index at or beyond the row count is silently
     * ignored, so a badge can only be set after its row was added.
     */
    public void setBadgeNumber(int i, int number) {
        if (i < badgeNumbers.size())
            badgeNumbers.set(i, number);
    }

    /**
     * Position must lie between 0 and the current row count, otherwise ArrayList throws. Rows at
     * and after it shift down by one. The title is resolved from its string resource once, at
     * insertion.
     */
    public void addMenuItem(int position, int titleResId, int drawableId, int badgeNumber) {
        titles.add(position, context.getResources().getString(titleResId));
        drawableIds.add(position, drawableId);
        badgeNumbers.add(position, badgeNumber);
    }

  public void addMenuItem(int position, String title, int drawableId, int badgeNumber) {
        titles.add(position, title);
        drawableIds.add(position, drawableId);
        badgeNumbers.add(position, badgeNumber);
    }


    /**
     * Removes the row from all three lists so they stay aligned. Later rows shift up by one, so
     * their indexes change.
     */
    public void removeMenuItem(int position) {
        titles.remove(position);
        drawableIds.remove(position);
        badgeNumbers.remove(position);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public String getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids change when rows are inserted or removed.
        return position;
    }

    static class ViewHolder {
        ImageView menuItemIcon;
        TextView menuItemTitle;
        TextView menuItemBadge;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up child views only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);

            holder = new ViewHolder();
            holder.menuItemIcon = (ImageView) convertView.findViewById(R.id.menuItemIcon);
            holder.menuItemTitle = (TextView) convertView.findViewById(R.id.menuItemTitle);
            holder.menuItemBadge = (TextView) convertView.findViewById(R.id.menuItemBadge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.menuItemTitle.setText(titles.get(position));
        holder.menuItemIcon.setImageDrawable(context.getResources().getDrawable(drawableIds.get(position)));

        // A badge of zero or less shows empty text: 3 shows "3" and 0 shows nothing.
        if (badgeNumbers.get(position) > 0) {
            holder.menuItemBadge.setText(badgeNumbers.get(position).toString());
        } else {
            holder.menuItemBadge.setText("");
        }

        return convertView;
    }

    /**
     * Returns the index of the first row with exactly this title, or -1 if none matches.
     */
    public int findMenuItem(String title) {
        return titles.indexOf(title);
    }

    /**
     * Matches by icon resource id. An int argument picks this overload rather than the title one.
     */
    public int findMenuItem(int drawableId) {
        return drawableIds.indexOf(drawableId);
    }

}
