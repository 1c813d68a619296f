/*
 * Shows RSS items, taken from the list given at construction, as rows of title and publish date.
 * Each row is inflated once and its holder is stored in the tag for reuse. Every bind sets the
 * title, formats the date as day/month/two-digit year in the default locale, and picks white or
 * black text by the dark flag.
 */
package net.elbenia.sermonnet.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import net.elbenia.sermonnet.R;
import net.elbenia.sermonnet.utils.FontManager;
import net.elbenia.sermonnet.utils.saxRssReader.RssItem;

public class RSSAdapter extends BaseAdapter {

    private Context context;
    private List<RssItem> rss;
    private DateFormat dateFormat;
    private boolean isDark = false;

    public void setDark(boolean dark) {
        isDark = dark;
    }

    public RSSAdapter(Context context, List<RssItem> rss) {
        this.context = context;
        this.rss = rss;
        // Built once and reused for every row rather than created on each bind.
        dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    }

    @Override
    public int getCount() {
        return rss.size();
    }

    @Override
    public RssItem getItem(int position) {
        return rss.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    static class ViewHolder {
        TextView rssText;
        TextView rssDate;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.rss_viewer_item, parent, false);
            holder = new ViewHolder();
            holder.rssDate = (TextView) convertView.findViewById(R.id.rssDate);
            holder.rssText = (TextView) convertView.findViewById(R.id.rssText);
            holder.rssDate.setTypeface(FontManager.get(context, "fonts/roboto_light.ttf"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.rssText.setText(rss.get(position).getTitle());
        // getPubDate must return a Date, since DateFormat.format cannot format null. The date view
        // keeps the light font set at inflation.
        holder.rssDate.setText(dateFormat.format(rss.get(position).getPubDate()));

        // Colors are reapplied on each bind because a recycled row may hold the other theme's
        // colors.
        if (isDark){
            holder.rssDate.setTextColor(Color.WHITE);
            holder.rssText.setTextColor(Color.WHITE);
        } else {
            holder.rssDate.setTextColor(Color.BLACK);
            holder.rssText.setTextColor(Color.BLACK);
        }

        return convertView;
    }

}
