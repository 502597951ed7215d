/*
 * Shows one level of a table of contents as a list and acts on a tapped entry. The fragment's
 * arguments, read in onStart, supply the entries and say whether the back button works. The
 * adapter reads those entries straight from the items field rather than from its own storage.
 * Tapping an entry with children asks the enclosing ContentsPanelFragment to push a deeper list. A
 * leaf with a url closes the whole pop-up and hands the link to the system; any other leaf closes
 * the pop-up and turns the book to its page, while back removes only this list.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.ContentsItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContentsPanelListFragment extends Fragment {

    private ListView listView;
    private Button backButton;
    private ContentsAdapter adapter;
    private WeakReference<ContentsPanelFragment> parentFragment;

    private RelativeLayout contentsHolder;

    /**
     * Entries for this level, set from the "items" argument; while null, getCount reports zero
     * rows.
     */
    private ArrayList<ContentsItem> items;

    private final String TAG = "ContentsPanelListFragm";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.contents_panel_list, container, false);
        // The root stays black; the list and its holder get the theme colours each time a cell is
        // bound in getView.
        viewLayout.setBackgroundColor(Color.BLACK);
        listView = (ListView) viewLayout.findViewById(R.id.contents_list);
        backButton = (Button) viewLayout.findViewById(R.id.contents_list_back);
        contentsHolder = (RelativeLayout) viewLayout.findViewById(R.id.contents_holder);
        // The adapter holds no entries of its own, because getCount and getView read the items
        // field, so that field must be set before rows are drawn.
        adapter = new ContentsAdapter(viewLayout.getContext(), R.layout.contents_panel_cell);
        listView.setAdapter(adapter);
        return viewLayout;
    }

    public void setParentFragmentRef(ContentsPanelFragment frag) {
        this.parentFragment = new WeakReference<>(frag);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Arguments must be set before the fragment starts, since getArguments() is used without a
        // null check.
        Bundle args = getArguments();
        // A missing "back" key reads as false and hides the button; INVISIBLE rather than GONE
        // keeps its space in the layout, so the list does not shift.
        boolean goBackEnabled = args.getBoolean("back");
        if (goBackEnabled) {
           backButton.setOnClickListener(backButtonClick);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        // The cast is unchecked, so the "items" entry must hold an ArrayList of ContentsItem.
        ArrayList<ContentsItem> items = (ArrayList<ContentsItem>)args.getSerializable("items");
        setItems(items);
    }

    public void setItems(ArrayList<ContentsItem> items) { this.items = items; }

    /**
     * Per-row state kept as the cell's tag, so the one shared click listener can recover the
     * tapped entry from the view alone.
     */
    private class ViewHolder
    {
        public TextView text;
        public int position;
        public ContentsItem item;
    }

    /**
     * Removes only this list from the manager that holds it, leaving whatever level lies beneath
     * it on screen.
     */
    private View.OnClickListener backButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(ContentsPanelListFragment.this);
            fragmentTransaction.commit();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder h = (ViewHolder)v.getTag();
            // An item with a non-empty child list opens a nested level through the parent
            // fragment, and its url and page number are ignored. The panel is this list's parent
            // fragment, also after the lists were restored with it.
            if (h.item.getChildren() != null && h.item.getChildren().size() > 0) {
                ((ContentsPanelFragment) getParentFragment()).pushContentView(h.item.getChildren());
            } else {
                if (h.item.url != null) {
                    try {
                        // The panel is closed before the intent starts, so if no app can open the
                        // url the pop-up is already gone and the failure is only logged.
                        closeEntirePanel();
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(h.item.url));
                        startActivity(i);
                    } catch (Exception e) {
                        Log.e("ContentsPanelListFragm", "Failed to open contents menu url");
                    }
                } else {
                    closeEntirePanel();
                    FullScreenViewActivity act = (FullScreenViewActivity) getContext();
                    // Entry page numbers start at 1 and the activity's pages at 0: an entry for
                    // page 5 gives index 4, used only when the book has more than 4 pages.
                    int pNum = h.item.pageNumber - 1;
                    if (BookInfo.getSavedInstance().getNumPages() > pNum)
                        act.goToPage(h.item.pageNumber - 1);
                }
            }
        }
    };

    /**
     * Removes the fragment tagged "feature" from the activity's manager, then lets the activity
     * close the pop-up; the host context must be a FullScreenViewActivity or the cast throws
     * ClassCastException.
     */
    private void closeEntirePanel() {
        FullScreenViewActivity act = (FullScreenViewActivity) getContext();
        FragmentManager fragmentManager = getActivity().
                getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        final Fragment feature = fragmentManager.findFragmentByTag("feature");
        fragmentTransaction.remove(feature);
        fragmentTransaction.commit();
        act.closePopUpPanel();
    }

    private class ContentsAdapter extends ArrayAdapter<ContentsItem> {
        public ContentsAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater viewInflator = LayoutInflater.from(getContext());
                convertView = viewInflator.inflate(R.layout.contents_panel_cell, null, false);
            }

            // A recycled cell keeps its holder in the tag, so the click listener is attached only
            // once, when a cell first gets a holder.
            ViewHolder holder = (ViewHolder)convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                convertView.setOnClickListener(clickListener);
                holder.text = (TextView) convertView.findViewById(R.id.contents_cell_text);
            }

            // The holder is refreshed on every bind because a recycled cell may have shown a
            // different entry before.
            ContentsItem c = items.get(position);

            holder.position = position;
            holder.text.setText(c.title);
            holder.item = c;

            convertView.setTag(holder);
            // Colours are reapplied on every bind, including the list and holder backgrounds; any
            // theme other than DARK_THEME gets the light colours.
            if(BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
                holder.text.setBackgroundColor(Color.parseColor("#000000"));
                listView.setBackgroundColor(Color.parseColor("#000000"));
                contentsHolder.setBackgroundColor(Color.parseColor("#000000"));
                holder.text.setTextColor(Color.parseColor("#FFFFFF"));
            }else {
                holder.text.setBackgroundColor(Color.parseColor("#FFFFFF"));
                listView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                contentsHolder.setBackgroundColor(Color.parseColor("#FFFFFF"));
                holder.text.setTextColor(Color.parseColor("#000000"));
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return ContentsPanelListFragment.this.items != null ?
                    ContentsPanelListFragment.this.items.size() : 0;
        }
    }

}
