/*
 * Shows the current flipbook's bookmarked pages as a thumbnail grid and keeps the bookmarks of
 * every flipbook in one serialized list file in the app's files directory. onCreateView loads that
 * file and copies the entries whose URL matches the delegate's into currentBookmarks, which is
 * what the adapter displays. The add button appends to both lists, and a long press deletes a
 * bookmark after confirmation. onPause writes the full list back. When the file exists, the
 * delegate must be set before onCreateView, because loading queries it.
 */
package com.evrelio.nativeapp.tdiflipbook.featurepanel.featurepanels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrelio.nativeapp.FullScreenViewActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class BookmarksPanelFragment extends Fragment {

    /**
     * Log tag for load and save messages.
     */
    private final String TAG = "BookmarksPanelFragment";

    private GridView gridView;
    private ThumbsAdapter adapter;
    private Button addPageToBookmarks;
    /**
     * Every flipbook's bookmarks; this exact list is what saveBookmarks writes.
     */
    private ArrayList<Bookmark> allBookmarks; // will be loaded from permanent storage
    /**
     * Holds the same Bookmark objects as allBookmarks, so deleting one object removes it from both
     * lists by identity, since Bookmark does not override equals.
     */
    private ArrayList<Bookmark> currentBookmarks; // these are in fact loaded from allBookmarks
    /**
     * Weak, so the panel does not keep its host alive.
     */
    private WeakReference<BookmarkPanelDelegate> delegate;
    /**
     * Set in onCreateView; saveBookmarks writes to it, so saving relies on onCreateView having
     * run.
     */
    private String filePath;


    public void BookmarksPanelFragment(WeakReference<BookmarkPanelDelegate> delegate) {
        this.delegate = delegate;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // setup file path
        String basePath = getContext().getApplicationContext().getFilesDir().getAbsolutePath();
        // One file for all flipbooks; entries are told apart by their flipbookUrl.
        filePath = basePath + "/bookmarks.save";

        // attempt to read all saved bookmarks, if any
        File bFile = new File(filePath);
        // When the file is missing, both lists start empty and the delegate is not queried.
        if (bFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(filePath);
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The file holds what saveBookmarks wrote, an ArrayList of Bookmark. If reading or
                // casting fails, the catch starts with an empty list, which the next onPause
                // writes over the file.
                allBookmarks = (ArrayList<Bookmark>) ois.readObject();
                ois.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to load bookmarks; " + e.getMessage());
                e.printStackTrace();
                allBookmarks = new ArrayList<Bookmark>();
            }
            // Created before filtering, because loadBookmarksForCurrentFlipbook only appends to
            // it.
            currentBookmarks = new ArrayList<Bookmark>();
            // find bookmarks for current flipbook
            loadBookmarksForCurrentFlipbook();
        } else {
            currentBookmarks = new ArrayList<Bookmark>();
            allBookmarks = new ArrayList<Bookmark>();
        }

        // setup ui
        View viewLayout = inflater.inflate(R.layout.feature_bookmarks, container, false);
        gridView = (GridView) viewLayout.findViewById(R.id.grid_view_bookmarks);
        // The adapter is given no items; getCount reads currentBookmarks instead, and getView
        // inflates its own cell layout.
        adapter = new ThumbsAdapter(getContext(), R.layout.thumbnail_cell);
        gridView.setAdapter(adapter);
        // add current bookmark btn
        addPageToBookmarks = (Button) viewLayout.findViewById(R.id.addPageBMBtn);
        addPageToBookmarks.setOnClickListener(addListener);

        // customize appearance by theme
        if (BookInfo.getSavedInstance().getSkinTheme().equals(BookInfo.SkinTheme.DARK_THEME)) {
            gridView.setBackgroundColor(Color.parseColor("#000000"));
        } else {
            gridView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        return viewLayout;
    }


    // --- BOOKMARKS SAVING / STORAGE

    private void saveBookmarks() {
        // Overwrites the whole file with allBookmarks; failures are only logged.
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(allBookmarks);
            oos.close();
            Log.i(TAG, "Flipbook bookmarks saved");
        } catch (Exception e) {
            Log.e(TAG, "Failed to save bookmarks; " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void loadBookmarksForCurrentFlipbook() {
        // The URL is matched case-insensitively, so "…/Book" and "…/book" select the same
        // bookmarks.
        String flipbookUrl = getDelegate().filesUrlOfCurrentFlipbook(BookmarksPanelFragment.this);
        for (Bookmark b : allBookmarks) {
            if (b.flipbookUrl.equalsIgnoreCase(flipbookUrl)) {
                currentBookmarks.add(b);
            }
        }
    }


    /**
     * Linear scan of the current flipbook's bookmarks only; the same page index saved for another
     * flipbook does not count.
     */
    private boolean bookmarkExists(int pageIndex) {
        for (Bookmark b : currentBookmarks) {
            if (b.pageIndex == pageIndex) {
                return true;
            }
        }
        return false;
    }


    // --- OVERRIDES

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Passing null clears the delegate instead of wrapping null.
     */
    public void setDelegate(BookmarkPanelDelegate d) {
        if (d != null) {
            delegate = new WeakReference<BookmarkPanelDelegate>(d);
        } else {
            delegate = null;
        }
    }

    private BookmarkPanelDelegate getDelegate() {
        // Null when the delegate was never set, was cleared, or has been garbage-collected.
        return (delegate != null) ? delegate.get() : null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Nothing is written when a bookmark is added or deleted, so those changes reach the file
        // only through this save on pause.
        saveBookmarks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the host link when the fragment is destroyed.
        if (delegate != null) {
            delegate.clear();
        }
        delegate = null;
    }

    // --- EVENTS

    private View.OnClickListener addListener = new View.OnClickListener() {
        public void onClick(View view) {
            // A second press on an already bookmarked page does nothing. Otherwise the Bookmark
            // stores index i and page number i + 1, so index 4 is saved as page 5.
            int i = getDelegate().indexOfCurrentPage(BookmarksPanelFragment.this);
            if (!bookmarkExists(i)) {
                String flipbookUrl = getDelegate().filesUrlOfCurrentFlipbook(BookmarksPanelFragment.this);
                Bookmark b = new Bookmark(flipbookUrl, i);
                // Added to both lists, so the grid shows it now and the next save keeps it.
                allBookmarks.add(b);
                currentBookmarks.add(b);
                adapter.notifyDataSetChanged();
            }
        }
    };


    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The ViewHolder tag is set in getView; its pageIndex names the page to open.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                // call click delegate
                getDelegate().bookmarkPanelSelectedPageAtIndex(holder.pageIndex, BookmarksPanelFragment.this);

                // close popup window, if we're in one
                FullScreenViewActivity fva = (FullScreenViewActivity) delegate.get();
                fva.closePopUpPanel();
            }
        }
    };


    private View.OnLongClickListener deletePress = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            if (holder != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BookmarksPanelFragment.this.getActivity());
                // The message shows the one-based page, so pageIndex 4 reads "page 5".
                builder.setMessage("Delete bookmark for page " + (holder.pageIndex + 1))
                        .setTitle("Are you sure");
                
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // holder.position is the currentBookmarks index from the view's last
                        // binding. The same object is then removed from allBookmarks by identity.
                        Bookmark b = currentBookmarks.get(holder.position);
                        allBookmarks.remove(b);
                        currentBookmarks.remove(b);
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
                builder.create().show();
            }
            // Returning true consumes the long press, so the click listener does not also fire.
            return true;
        }
    };


    // --- Thumbnails Adapter Class

    private class ThumbsAdapter extends ArrayAdapter<String> {

        public ThumbsAdapter(Context context, int resource) {
            super(context, resource);
        }


        @Override
        public int getCount() {
            // Overridden so the count follows currentBookmarks rather than the adapter's own empty
            // item list.
            return currentBookmarks.size();
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // valid bookmark for this view?
            Bookmark b = currentBookmarks.get(position);
            // fetch image path
            final String imagePath = getDelegate().imagePathForPageThumbnailAtIndex(b.pageIndex, BookmarksPanelFragment.this);

            // setup view
            if (view == null) {
                LayoutInflater viewInflator = LayoutInflater.from(getContext());
                // Inflates only when no recycled view is offered.
                view = viewInflator.inflate(R.layout.thumbnailpager_cell, null, false);
            }


            // setup view holder
            ViewHolder holder = (ViewHolder) view.getTag();
            // A holder and both listeners are attached once per new view; recycled views keep
            // them.
            if (holder == null) {
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.thumbnailImageView);
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(deletePress);
            }

            // update text/image
            holder.imageView.setImageURI(Uri.parse("file://" + imagePath));
            // Refreshed on every bind, because a recycled view may now show a different bookmark.
            holder.position = position;
            holder.pageIndex = b.pageIndex;

            // The delegate's height is truncated to int, so 120.7 gives 120-pixel rows.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getDelegate().heightForThumbnails(BookmarksPanelFragment.this)));

            // save holder
            view.setTag(holder);

            return view;
        }
    }

    // --- Thumbnail UI

    private class ViewHolder {
        public ImageView imageView;
        /**
         * Index into currentBookmarks at the last bind; the delete dialog reads it.
         */
        public int position;
        public int pageIndex;
        public int pageNumber;
    }

}
