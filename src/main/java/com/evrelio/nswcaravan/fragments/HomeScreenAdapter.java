/*
 * Supplies grid cells for a list of HubsSection items, each showing the section title and either a
 * WebView icon loaded from HTML or a single capital letter. getView inflates or reuses a cell and
 * keeps a ViewHolder in its tag. It refills the cell only when the holder's recorded position
 * differs from the one requested. Icon HTML is loaded after a delay through a handler that
 * notifyDataSetChanged creates on the main looper, and later positions wait longer. The title
 * colour comes from AppDetails.hsTitleColor and falls back to white.
 */
package com.evrelio.nswcaravan.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.hubs.HubsCategoryInterface;
import com.evrelio.nswcaravan.hubs.HubsSection;

import java.util.ArrayList;
import java.util.Locale;

public class HomeScreenAdapter extends ArrayAdapter<HubsSection> {
    ArrayList<HubsSection> cat;
    Context context;
    private Handler mainHandler;
    private Runnable task;
    Resources resources;

    public HomeScreenAdapter(Context context, ArrayList<HubsSection> objects) {
        // The list passed in is also kept as cat, which getView and getCount read.
        super(context, R.id.pager_grid_view, objects);
        cat = objects;
        this.context = context;


        Log.d("HS ADAPTER CREATED", "count: " + this.getCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // Creates the handler that loadIcons posts icon loads to, on the context's main looper.
        mainHandler = new Handler(context.getMainLooper());
        super.notifyDataSetChanged();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        HubsSection category = cat.get(position);


        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.baseview_hubs_pager_grid_cell, parent, false);

            holder = new ViewHolder();
            // -1 matches no position, so a fresh cell always goes through the fill branch below,
            // which is also where its tag is set.
            holder.position = -1;
            holder.cellIcon = (IconView) convertView.findViewById(R.id.homescreen_cell_image);
            // Below API 19 the icon WebView draws in a software layer.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                holder.cellIcon.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
            holder.cellIcon.setBackgroundColor(Color.TRANSPARENT);
            holder.cellTitle = (TextView) convertView.findViewById(R.id.homescreen_cell_title);
            holder.letterItem = (TextView) convertView.findViewById(R.id.letterIcon);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Skips refilling when the reused cell was last filled for this same position.
        if (holder.position != position) {
            holder.position = position;
            String categoryIDENT = category.getTitle().toString();

            // If loading the icon fails, the stack trace is printed and the rest of the cell is
            // still filled.
            try {
                loadIcons(category.iconType(), category.getLargeIcon(), holder, category, categoryIDENT, position);
            } catch (Exception ex) {
                ex.printStackTrace();

            }

            if (holder.letterItem != null) {
                holder.letterItem.setTextColor(AppDetails.sidepanelTextColor);
            }

            // An unparsable colour string also falls back to white.
            if (AppDetails.hsTitleColor != null) {
                try {
                    holder.cellTitle.setTextColor(Color.parseColor(AppDetails.hsTitleColor));
                } catch (Exception e) {
                    holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
                }

            } else {
                holder.cellTitle.setTextColor(Color.parseColor("#ffffff"));
            }


            holder.cellTitle.setText(category.getTitle());
            holder.position = position;
            convertView.setTag(holder);

        }


        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return cat == null ? 0 : cat.size();
    }

    /**
     * SVG and IMAGE types with non-empty HTML show the WebView and hide the letter. Empty HTML
     * shows the letter, and any other type hides the WebView and shows the letter. The HTML is
     * loaded as the WebView's content with the app assets folder as base URL.
     */
    public void loadIcons(HubsCategoryInterface.IconType iconType, final String html, final ViewHolder holder, final HubsSection categoryIn, String CatIDIn, final int position) {
        if ((iconType == HubsCategoryInterface.IconType.SVG) || (iconType == HubsCategoryInterface.IconType.IMAGE)) {

            if (html != null && !html.equalsIgnoreCase("")) {

                // Each cell waits 100 ms plus 50 ms per position, so position 4 loads after 300
                // ms; task keeps only the most recent runnable.
                task = new Runnable() {
                    @Override
                    public void run() {
                        holder.cellIcon.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
                    }
                };
                // Stagger icon loading by cell position
                mainHandler.postDelayed(task, 100 + (position * 50));


                holder.cellIcon.setClickable(false);
                holder.letterItem.setVisibility(View.INVISIBLE);
                holder.cellIcon.setVisibility(View.VISIBLE);
            } else {

                // Empty HTML falls back to the section's capital letter, upper-cased in the
                // default locale.
                holder.letterItem.setText(categoryIn.getCapitalLetter().toUpperCase(Locale.getDefault()));
                holder.letterItem.setVisibility(View.VISIBLE);

            }

        } else {


            holder.letterItem.setText(categoryIn.getCapitalLetter().toUpperCase(Locale.getDefault()));

            holder.cellIcon.setVisibility(View.INVISIBLE);
            holder.letterItem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cached child views of one cell, stored as its tag; position records which item the cell was
     * last filled for.
     */
    private static class ViewHolder {
        public WebView cellIcon;
        public TextView cellTitle;
        public TextView letterItem;
        public int position;
    }

}
