/*
 * Lets the user search the book's text and jump to a hit. A query from the button or from the
 * keyboard's search action is lowercased and passed to the SearchProvider given through
 * setProvider. The returned results replace the field the adapter reads, and the list is
 * refreshed. Each row shows its page number and an HTML snippet with the query in bold, and
 * tapping a row moves the hosting FullScreenViewActivity to that page and closes the pop-up.
 * Nothing is searched until the provider reports it is ready.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.SearchProvider;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchPanelFragment extends Fragment {

    private ListView searchResults;
    private EditText searchBar;
    private Button searchButton;
    private SearchAdapter adapter;
    /**
     * Latest search results, null before the first search, which getCount reports as zero rows;
     * each search replaces the whole list.
     */
    private List<SearchProvider.SearchResult> results;
    /**
     * A weak reference does not keep the provider alive, and getProvider returns null if it was
     * never set or has been collected.
     */
    private WeakReference<SearchProvider> searchProviderWeakReference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The query is lowercased before searching, but the highlighting in getView uses the
            // bar's text as typed.
            String searchQuery = searchBar.getText().toString().toLowerCase();
            if (getProvider().isReady()) {
                results = getProvider().findStringInData(searchQuery);
                Toast.makeText(getContext(), "Got " + results.size() + " results", Toast.LENGTH_SHORT).show();
                // The list is refreshed only after results has been replaced, because the adapter
                // reads that field directly.
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getContext(), "Still building search", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.feature_search, container, false);

        searchBar = (EditText) viewLayout.findViewById(R.id.searchBar);
        searchResults = (ListView) viewLayout.findViewById(R.id.searchResultsLV);

        adapter = new SearchAdapter(getContext(), R.layout.feature_search_result_cell);
        searchResults.setAdapter(adapter);

        searchButton = (Button) viewLayout.findViewById(R.id.searchPanelSearchButton);
        searchButton.setOnClickListener(searchListener);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling. Unlike the button, a search made before the
                // provider is ready shows no message here.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = searchBar.getText().toString().toLowerCase();
                    if (getProvider().isReady()) {
                        results = getProvider().findStringInData(searchQuery);
                        Toast.makeText(getContext(), "Got " + results.size() + " results",
                                Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        return viewLayout;
    }

    public void setProvider(SearchProvider provider) {
        this.searchProviderWeakReference = new WeakReference<>(provider);
    }

    private SearchProvider getProvider() {
        return this.searchProviderWeakReference != null ? this.searchProviderWeakReference.get() : null;
    }

    /**
     * The adapter's own storage stays empty; getCount and getView read the fragment's results list
     * instead.
     */
    private class SearchAdapter extends ArrayAdapter<String> {

        public SearchAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return SearchPanelFragment.this.results != null?
                    SearchPanelFragment.this.results.size() : 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchProvider.SearchResult result = results.get(position);
            if (convertView == null) {
                LayoutInflater viewInflator = LayoutInflater.from(getContext());
                convertView = viewInflator.inflate(R.layout.feature_search_result_cell, null, false);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.snippit = (TextView) convertView.findViewById(R.id.pageResultSR);
                holder.page = (TextView) convertView.findViewById(R.id.pageNumSR);
                // The listener is attached once per cell, when it first gets a holder; recycled
                // cells keep it through the tag.
                convertView.setOnClickListener(selectionListener);
            }
            // Only LIGHT_THEME gets black snippet text, and any other theme gets white.
            if (BookInfo.getSavedInstance().getSkinTheme() == BookInfo.SkinTheme.LIGHT_THEME) {
                holder.snippit.setTextColor(Color.BLACK);

            } else {
                holder.snippit.setTextColor(Color.WHITE);
            }
            // Every exact, case-sensitive occurrence of the bar's current text is wrapped in bold
            // and the result parsed as HTML; if the bar was edited after the search, highlighting
            // follows the new text.
            String htmlString = result.snippit.replace(searchBar.getText(),
                    "<b>" + searchBar.getText() + "</b>");
            holder.snippit.setText(Html.fromHtml(htmlString));
            holder.page.setText(Html.fromHtml("<b>Page " + result.pageNumber + ":</b> "));
            holder.position = position;
            // Result page numbers start at 1 and the activity's pages at 0: a hit on page 12 is
            // labelled "Page 12:" and stores index 11.
            holder.pageIndex = result.pageNumber - 1;

            convertView.setTag(holder);
            return convertView;
        }
    }

    private View.OnClickListener selectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with no holder is ignored; otherwise the activity is moved to the page before
            // the pop-up is closed.
            ViewHolder h = (ViewHolder)v.getTag();
            if (h != null) {
                FullScreenViewActivity activity = (FullScreenViewActivity)getContext();
                activity.setPage(h.pageIndex);
                // Close this popup panel
                activity.closePopUpPanel();
            }
        }
    };

    /**
     * Row state kept as the cell's tag, so the shared selection listener can read the page index
     * from the tapped view.
     */
    private class ViewHolder
    {
        public int position;
        public int pageIndex;
        public TextView snippit;
        public TextView page;
    }
}
