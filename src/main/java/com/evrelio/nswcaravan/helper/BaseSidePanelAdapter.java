/*
 * Backs the side-panel ListView with a list of hub categories, drawing each row as an HTML icon in
 * a WebView or a capital letter beside a title. Callers fill it through reload, which copies the
 * items into the adapter's own list and calls notifyDataSetChanged. That override also restyles
 * the drawer divider from the preview app's settings. A row click finds its item through the
 * ViewHolder tag and scrolls the article fragment to that section. highlightCell paints one
 * visible row at a time and remembers it in lastHighlightedView, so the previous row can be reset.
 */
package com.evrelio.nswcaravan.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrelio.nswcaravan.R;
import com.evrelio.nswcaravan.builder.PreviewApp;
import com.evrelio.nswcaravan.content.AppDetails;
import com.evrelio.nswcaravan.content.CustomEventTracker;
import com.evrelio.nswcaravan.hubs.HubsCategoryInterface;
import com.evrelio.nswcaravan.hubs.HubsSection;
import com.evrelio.nswcaravan.tdi.TdiPublication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Array Adapter for the Side Menu
 */
public class BaseSidePanelAdapter extends ArrayAdapter<HubsSection> {

    /**
     * The adapter's own copy of the rows, filled only by reload; it is null until the first
     * reload, and getCount reports zero until then.
     */
    public ArrayList<HubsCategoryInterface> objects;
    Context mContext;
    int textViewResourceId;
    /**
     * Base row colour, restored on rows that are not highlighted; it starts with a zero alpha
     * channel, so rows show whatever is behind them.
     */
    private int backgroundColor;
    /**
     * The one row view currently highlighted, or null; reload clears it because its view may be
     * recycled for another item.
     */
    private View lastHighlightedView;
    /**
     * These two point at the views of the row most recently bound in getView, not at any fixed
     * row.
     */
    public WebView mLImage;
    public TextView rtxt;


    public BaseSidePanelAdapter(Context context) {
        // No list is handed to the superclass; getCount and getView read objects instead.
        super(context, R.layout.sidepanel_row);
        backgroundColor = Color.parseColor("#00FFFFFF");
        mContext = context;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        AppDetails.baseViewController.setPanelTextColor();

        // The divider is restyled on every data change, so it follows the latest preview colours;
        // nothing happens if the drawer list is not in the current layout.
        ListView listView = (ListView) AppDetails.baseViewController.findViewById(R.id.left_drawer);
        if (listView != null) {
            PreviewApp appInfo = PreviewApp.getInstance();
            String spdiv = (appInfo.getSPDivColor() == null) ? "#ffffff" : appInfo.getSPDivColor();
            //get transparency / alpha setting here
            spdiv = spdiv.replace("#", "#CC");

            int divColour;
            // The replace above adds an alpha prefix to a six-digit colour, so "#ffffff" becomes
            // "#CCffffff"; a value that parseColor rejects falls back to that same colour.
            try {
                divColour = Color.parseColor(spdiv);
            } catch (Exception e) {
                divColour = Color.parseColor("#CCffffff");
            }

            ColorDrawable divider = new ColorDrawable(divColour);

            // setDividerHeight has to come after setDivider, because setDivider resets the height
            // from the drawable's intrinsic height, which a ColorDrawable lacks.
            listView.setDivider(divider);
            listView.setDividerHeight(1);
        }
    }

    /**
     * Paints the row for hc in the item's own colour only if that row is on screen, and returns
     * whether it did. The adapter position from indexOf is turned into a child index, since only
     * visible rows exist as ListView children. An item not in the list gives -1 and normally a
     * negative index, so nothing changes. Any exception, such as a missing list view, is swallowed
     * and yields false.
     */
    public boolean highlightCell(HubsSection hc) {
        boolean highlighted = false;
        if (getCount() == 0) {
            highlighted = false;
        } else {

            int position = objects.indexOf(hc);
            try {
                ListView lv = (ListView) AppDetails.baseViewController.findViewById(R.id.left_drawer);
                int firstPosition = lv.getFirstVisiblePosition()
                        - lv.getHeaderViewsCount(); // This is the same as child
                // #0
                int wantedChild = position - firstPosition;
                // Say, first visible position is 8, you want position 10, wantedChild will now be 2
                // So that means your view is child #2 in the ViewGroup:
                if (wantedChild >= 0) {
                    // That means that the wanted position is actually on the visible screen
                    if (wantedChild < lv.getChildCount()) {

                        View wantedView = lv.getChildAt(wantedChild);
                        // The previous highlight is reset first, so at most one row stays painted.
                        if (lastHighlightedView != null)
                            lastHighlightedView.setBackgroundColor(backgroundColor);
                        wantedView.setBackgroundColor(hc.color);
                        lastHighlightedView = wantedView;
                        highlighted = true;
                    }
                }
            } catch (Exception e) {

            }
        }
        return highlighted;
    }

    /**
     * Same visible-row lookup as the HubsSection version, but it uses the controller's listView
     * field and a fixed colour instead of the item's own.
     */
    public boolean highlightCell(TdiPublication pub) {
        boolean highlighted = false;
        if (getCount() == 0) {
            highlighted = false;
        } else {

            int position = objects.indexOf(pub);
            try {
                int firstPosition = AppDetails.baseViewController.listView.getFirstVisiblePosition()
                        - AppDetails.baseViewController.listView.getHeaderViewsCount(); // This is the same as child
                // #0
                int wantedChild = position - firstPosition;
                // Say, first visible position is 8, you want position 10, wantedChild will now be 2
                // So that means your view is child #2 in the ViewGroup:
                if (wantedChild >= 0) {
                    // That means that the wanted position is actually on the visible screen
                    if (wantedChild < AppDetails.baseViewController.listView.getChildCount()) {

                        View wantedView = AppDetails.baseViewController.listView.getChildAt(wantedChild);
                        if (lastHighlightedView != null)
                            lastHighlightedView.setBackgroundColor(backgroundColor);
                        wantedView.setBackgroundColor(Color.parseColor("#80000000"));
                        lastHighlightedView = wantedView;
                        highlighted = true;
                    }
                }


            } catch (Exception e) {

            }

        }
        return highlighted;
    }

    /**
     * Replaces the contents with a copy of obj and keeps the same list instance once it exists;
     * obj must not be null. The closing notifyDataSetChanged redraws the rows and restyles the
     * divider.
     */
    public void reload(ArrayList<HubsCategoryInterface> obj) {
        lastHighlightedView = null;
        if (objects != null)
            objects.clear();
        else
            objects = new ArrayList<HubsCategoryInterface>();
        for (HubsCategoryInterface c : obj) {
            objects.add(c);
        }
        notifyDataSetChanged();
    }

    /**
     * One listener is shared by every row; the clicked view's ViewHolder tag gives the position.
     * Each item is cast to HubsSection here, so a click works only when the list holds sections.
     */
    View.OnClickListener tileListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            int position = holder.position;
            HubsSection cat = (HubsSection) objects.get(position);
            AppDetails.hubsArticleFragment.scrollToCategory(cat);
            if (AppDetails.trackingOn) {
                CustomEventTracker eventTracker = new CustomEventTracker();
                eventTracker.trackEvent("item_sidepanel_pressed", "User UI Action", "Section id: " + cat.cat_id + ",Section name: " + cat.title);
            }
            if (AppDetails.baseViewController.sliding_pane_layout.isOpen()) {
                AppDetails.baseViewController.sliding_pane_layout.closePane();
                AppDetails.googleScreen = "menu_view";
            }
        }
    };

    /**
     * Caches a row's child views so recycled rows skip findViewById; position is rewritten on each
     * bind.
     */
    static public class ViewHolder {
        public int position;
        public TextView displayItem;
        public WebView imgItem;
        public TextView letterItem;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New rows are inflated with the click listener attached once; recycled rows find their
        // holder in the tag.
        HubsCategoryInterface item = objects.get(position);

        ViewHolder vh;
        View v = null;
        if (convertView == null) {

            // new view to inflate
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.sidepanel_row, parent, false);
            v.setOnClickListener(tileListener);

            vh = new ViewHolder();
            vh.displayItem = (TextView) v.findViewById(R.id.menuListTitle);
            vh.imgItem = (WebView) v.findViewById(R.id.menuListImage);

            vh.letterItem = ((TextView) v.findViewById(R.id.textIcon));

            // Software rendering for the icon WebView below API 19
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
                vh.imgItem.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            vh.imgItem.setBackgroundColor(Color.TRANSPARENT);
        } else {
            v = convertView;
            vh = (ViewHolder) v.getTag();
        }

        mLImage = (WebView) v.findViewById(R.id.menuListImage);

        PreviewApp appInfo = PreviewApp.getInstance();

        // Image and SVG items show their HTML icon when it exists; other icon types, or a missing
        // icon, show the item's capital letter instead.
        if (item.iconType() == HubsCategoryInterface.IconType.IMAGE || item.iconType() == HubsCategoryInterface.IconType.SVG) {
            // icon markup available? otherwise fall back to the capital letter
            String html = item.getSmallIcon();
            if (html != null) {
                String mimeType = "text/html";
                String encoding = "utf-8";
                // The asset base URL lets the markup refer to files bundled in the app's assets.
                vh.imgItem.loadDataWithBaseURL("file:///android_asset/", html, mimeType, encoding, null);
                vh.imgItem.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden slot's space in the layout.
                vh.letterItem.setVisibility(View.INVISIBLE);
            } else {
                vh.imgItem.setVisibility(View.INVISIBLE);
                vh.letterItem.setVisibility(View.VISIBLE);
                vh.letterItem.setText(item.getCapitalLetter().toUpperCase(Locale.getDefault()));
            }
        } else {
            vh.imgItem.setVisibility(View.INVISIBLE);
            vh.letterItem.setVisibility(View.VISIBLE);
            vh.letterItem.setText(item.getCapitalLetter().toUpperCase(Locale.getDefault()));
        }

        vh.displayItem.setText(item.getTitle());
        if (appInfo.isPreview()) {
            rtxt = (TextView) v.findViewById(R.id.menuListTitle);
            rtxt.setTextColor(Color.parseColor(appInfo.getSPTextColor()));

        }


        // The position is stored on every bind, because a recycled row may now show a different
        // item.
        vh.position = position;
        v.setTag(vh);
        if (backgroundColor == -1)
            backgroundColor = v.getDrawingCacheBackgroundColor();
        // Every bound row is reset to the base colour, which clears any highlight carried over by
        // a recycled view.
        v.setBackgroundColor(backgroundColor);
        return v;
    }

    /**
     * Returns its own copy of the circle drawable filled with one colour, or null on any failure,
     * such as the resource not being a GradientDrawable. Calling mutate means recolouring does not
     * change other uses of the resource. From Jelly Bean on, a two-stop gradient of the same
     * colour is set; older versions use setColor.
     */
    @SuppressLint("NewApi")
    private GradientDrawable getCircleWithColor(Resources res, int color) {
        GradientDrawable circle = null;
        try {
            circle = (GradientDrawable) res.getDrawable(R.drawable.circle);
            circle.mutate();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                circle.setColors(new int[]{
                        color, color
                });
            else
                circle.setColor(color);
        } catch (Exception e) {
            circle = null;
        }
        return circle;
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }
}
